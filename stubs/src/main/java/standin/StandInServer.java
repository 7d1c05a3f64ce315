// Stand-in for the Paper server API (not a rebuilt server): the host that runs the plug-in.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs the one plug-in that plugin.yml on the class path names, with players, a console, worlds,
 * commands, events and a tick-driven scheduler. Everything runs on the calling thread. Players
 * are offline-mode: a name's UUID is derived from the name.
 */
public final class StandInServer {
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> playersByName = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> playersById = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    /** Label (name or alias, lower case) to command. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final Consumer<String> echo;
    private JavaPlugin plugin;
    private String lastRefusal;

    private StandInServer(Consumer<String> echo) {
        this.echo = echo;
        addWorld("world");
    }

    // ---- lifecycle

    public static StandInServer start(File dataFolder) {
        return start(dataFolder, null);
    }

    /**
     * Loads and enables the plug-in. The echo, if not null, gets every line players and the
     * console receive ("[to NAME] ..."), action bars, kicks and log lines.
     */
    public static StandInServer start(File dataFolder, Consumer<String> echo) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new PluginDescriptionFile(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        StandInServer server = new StandInServer(echo);
        Bukkit.setServer(server);
        try {
            server.enable(description, loader, dataFolder);
        } catch (RuntimeException ex) {
            Bukkit.setServer(null);
            throw ex;
        }
        return server;
    }

    private void enable(PluginDescriptionFile description, ClassLoader loader, File dataFolder) {
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dataFolder);
        }
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            Map<String, List<String>> aliases = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
                String name = entry.getKey();
                Object usage = entry.getValue().get("usage");
                aliases.put(name, textList(entry.getValue().get("aliases")));
                commands.put(name.toLowerCase(Locale.ROOT),
                        new PluginCommand(name, plugin, usage == null ? "/" + name : usage.toString(), aliases.get(name)));
            }
            // A command's own name wins over another command's alias.
            aliases.forEach((name, list) -> list.forEach(alias ->
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), commands.get(name.toLowerCase(Locale.ROOT)))));
            Method init = JavaPlugin.class.getDeclaredMethod("init", File.class, PluginDescriptionFile.class, Logger.class, Map.class);
            init.setAccessible(true);
            init.invoke(plugin, dataFolder, description, pluginLogger(description.getName()), Collections.unmodifiableMap(commands));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot load " + description.getMain(), ex);
        }
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
    }

    private static List<String> textList(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(value.toString());
    }

    /** Disables the plug-in, cancels its tasks and listeners, and clears the Bukkit facade. */
    public void stop() {
        try {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.onDisable();
        } finally {
            scheduler.cancelAll();
            pluginManager.clear();
            Bukkit.setServer(null);
        }
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    // ---- logging and echo

    /** The plug-in's logger: lines go to logLines() as "[LEVEL] [Name] message". */
    private Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final Formatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + name + "] " + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Records a log line "[LEVEL] message"; a stack trace also goes to standard error. */
    void log(Level level, String message, Throwable thrown) {
        String line = "[" + level.getName() + "] " + message + (thrown == null ? "" : ": " + thrown);
        logLines.add(line);
        echo(line);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    /** Every log line of the plug-in's logger and of the host, oldest first. */
    public List<String> logLines() {
        return Collections.unmodifiableList(logLines);
    }

    void echo(String line) {
        if (echo != null) {
            echo.accept(line);
        }
    }

    // ---- players joining and leaving

    /**
     * Fires AsyncPlayerPreLoginEvent; a refused player does not join, null is returned and the
     * message is kept in lastRefusal(). Otherwise the player comes online, PlayerJoinEvent fires
     * and its join message (null for none) is broadcast.
     */
    public StandInPlayer join(String name, String ip) {
        StandInPlayer player = known(name);
        if (player.isOnline()) {
            throw new IllegalStateException(name + " is already online");
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Bad address: " + ip, ex);
        }
        AsyncPlayerPreLoginEvent login = callEvent(new AsyncPlayerPreLoginEvent(player.getName(), address, player.getUniqueId()));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            lastRefusal = login.getKickMessage();
            return null;
        }
        lastRefusal = null;
        player.goOnline(new InetSocketAddress(address, 0));
        online.add(player);
        PlayerJoinEvent event = callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
        player.markPlayed();
        if (event.getJoinMessage() != null) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    /** The message of the last refused join, or null if the last join succeeded. */
    public String lastRefusal() {
        return lastRefusal;
    }

    /** Closes the open view, fires PlayerQuitEvent, takes the player offline, broadcasts the quit message. */
    public void quit(Player player) {
        if (player.isOnline()) {
            disconnect((StandInPlayer) player);
        }
    }

    void disconnect(StandInPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player);
        player.goOffline();
        if (event.getQuitMessage() != null) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    /** The player object for a name, made (never played) if the name is new. */
    private StandInPlayer known(String name) {
        StandInPlayer player = playersByName.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new StandInPlayer(this, name, id, spawn());
            playersByName.put(name.toLowerCase(Locale.ROOT), player);
            playersById.put(id, player);
        }
        return player;
    }

    private Location spawn() {
        return new Location(worlds.values().iterator().next(), 0.5, 64, 0.5);
    }

    // ---- commands and chat

    /**
     * Runs a command line (leading slash optional). For a player, PlayerCommandPreprocessEvent
     * fires first and a cancelled one runs nothing.
     */
    public void command(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player player && callEvent(new PlayerCommandPreprocessEvent(player, "/" + text)).isCancelled()) {
            return;
        }
        dispatch(sender, text);
    }

    /**
     * Finds the command by name or alias; unknown ones get "Unknown command.". When the executor
     * returns false, the usage is sent with <command> replaced by the label.
     */
    boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] words = text.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, args)) && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log(Level.SEVERE, "Unhandled exception executing command '" + text + "' in plugin " + plugin.getName(), ex);
        }
        return true;
    }

    /**
     * Completes the last word of a line. The first word completes to command labels; later ones go
     * through the command's TabCompleter, and when it gives null, to the names of online players
     * the sender can see.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] words = text.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        if (words.length == 1) {
            return commands.keySet().stream().filter(name -> name.startsWith(label)).sorted().toList();
        }
        PluginCommand command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> result;
        try {
            TabCompleter completer = command.getTabCompleter();
            result = completer == null ? null : completer.onTabComplete(sender, command, label, args);
        } catch (RuntimeException ex) {
            log(Level.SEVERE, "Unhandled exception during tab completion of '" + text + "' in plugin " + plugin.getName(), ex);
            return List.of();
        }
        if (result != null) {
            return result;
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (StandInPlayer player : online) {
            boolean visible = !(sender instanceof Player viewer) || viewer.canSee(player);
            if (visible && player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    /** Fires AsyncChatEvent; unless cancelled, every online player and the console get "<name> message". */
    public void chat(Player player, String message) {
        AsyncChatEvent event = callEvent(new AsyncChatEvent(player, Component.text(message)));
        if (event.isCancelled()) {
            return;
        }
        Component line = Component.text("<" + player.getName() + "> ").append(event.message());
        for (StandInPlayer viewer : List.copyOf(online)) {
            viewer.sendMessage(line);
        }
        console.sendMessage(line);
    }

    // ---- ticks, events, inventories, movement

    /** Advances n ticks, running the tasks that fall due. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    public <T extends Event> T callEvent(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    public InventoryClickEvent click(Player player, int rawSlot) {
        return click(player, rawSlot, ClickType.LEFT);
    }

    /**
     * Fires InventoryClickEvent on the player's open view. Unless cancelled (or the view changed),
     * a left click swaps the slot's item with the item on the player's cursor.
     */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType click) {
        StandInPlayer clicker = (StandInPlayer) player;
        InventoryView view = clicker.getOpenInventory();
        InventoryClickEvent event = callEvent(new InventoryClickEvent(view, rawSlot, click));
        Inventory inventory = view.getInventory(rawSlot);
        if (!event.isCancelled() && click == ClickType.LEFT && inventory != null && clicker.getOpenInventory() == view) {
            int slot = view.convertSlot(rawSlot);
            ItemStack inSlot = inventory.getItem(slot);
            inventory.setItem(slot, clicker.getItemOnCursor());
            clicker.setItemOnCursor(inSlot);
        }
        return event;
    }

    /** Fires InventoryDragEvent on the player's open view; unless cancelled, a copy of the item goes into each slot. */
    public InventoryDragEvent drag(Player player, ItemStack item, int... rawSlots) {
        InventoryView view = player.getOpenInventory();
        Set<Integer> slots = new LinkedHashSet<>();
        for (int rawSlot : rawSlots) {
            slots.add(rawSlot);
        }
        InventoryDragEvent event = callEvent(new InventoryDragEvent(view, slots));
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            for (int rawSlot : rawSlots) {
                Inventory inventory = view.getInventory(rawSlot);
                if (inventory != null) {
                    inventory.setItem(view.convertSlot(rawSlot), item);
                }
            }
        }
        return event;
    }

    /** Fires PlayerMoveEvent; unless cancelled the player ends up at the event's destination. */
    public PlayerMoveEvent move(Player player, Location to) {
        PlayerMoveEvent event = callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled() && event.getTo() != null) {
            player.teleport(event.getTo());
        }
        return event;
    }

    // ---- worlds and the console

    /** Adds a world (or returns the one with that name). A world named "world" always exists. */
    public World addWorld(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new World(name));
    }

    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    public StandInConsole console() {
        return console;
    }

    public StandInConsole getConsoleSender() {
        return console;
    }

    // ---- what the Bukkit facade asks for

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public StandInPlayer getPlayer(UUID id) {
        StandInPlayer player = playersById.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** A snapshot in join order, so kicking while iterating is safe. */
    public List<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online);
    }

    /** The online player of that name, else the known one, else a new never-played one. */
    public StandInPlayer getOfflinePlayer(String name) {
        StandInPlayer player = getPlayerExact(name);
        return player != null ? player : known(name);
    }

    /** The known player with that UUID, else a new never-played one whose name is null. */
    public StandInPlayer getOfflinePlayer(UUID id) {
        return playersById.computeIfAbsent(id, key -> new StandInPlayer(this, null, key, spawn()));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return playersById.values().stream().filter(StandInPlayer::hasPlayedBefore).toArray(OfflinePlayer[]::new);
    }

    public int broadcastMessage(String message) {
        List<StandInPlayer> receivers = List.copyOf(online);
        for (StandInPlayer player : receivers) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return receivers.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new Inventory(holder, size, title == null ? "Chest" : title);
    }
}
