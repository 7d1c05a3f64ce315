/*
 * Implements the staff moderation commands of a Paper server and the event handlers that enforce
 * their effects. onCommand turns the typed command into a key through resolveCommandAlias, checks
 * that key's permission in commandPermissions, and passes the arguments to a handler. Punishment
 * handlers check the target with canPunish and the punishment manager, store the record, kick
 * where needed, and then call broadcastPunishment and logAction. Vanish and chat-toggle state live
 * in in-memory sets that the listeners read, while scheduler timers drive the vanish action bar,
 * menu refreshes and cross-server chat polling. When the plugin exposes a menu manager, menus open
 * through it; otherwise the local inventory views here are used, recognised by custom holders or
 * exact titles and kept read-only by the click and drag listeners.
 */
package me.solvavik.litestaff;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.solvavik.litestaff.database.PunishmentDatabase.ChangeResult;
import me.solvavik.litestaff.database.PunishmentDatabase.ChatMessage;
import me.solvavik.litestaff.database.PunishmentDatabase.Infraction;
import me.solvavik.litestaff.database.PunishmentDatabase.IpBan;
import me.solvavik.litestaff.database.PunishmentDatabase.PlayerLocation;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance acts as command executor, tab completer and event listener at once: the constructor
 * binds it to every command named in commandPermissions and registers its listeners, so all state
 * below is shared by commands and events alike.
 */
public class StaffCommands implements CommandExecutor, TabCompleter, Listener
{
    /**
     * Formats issue and expiry times in menu lore with the pattern year-month-day hour:minute in
     * the JVM's default zone, so the same stored epoch value can show a different clock time on
     * servers set to different zones.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * These strings are only tab-completion suggestions for the duration argument; any other text
     * that Durations.parseDuration accepts still works when typed by hand.
     */
    private static final List<String> DURATION_PRESETS = List.of("30m", "1h", "12h", "1d", "7d", "30d");
    /**
     * Suggestions for the single /chat argument; handleChat accepts exactly these three words,
     * compared case-insensitively, and prints usage for anything else.
     */
    private static final List<String> CHAT_ARGS = List.of("on", "off", "clear");

    /**
     * Used for configuration, messages, the database and the optional menu manager, staff list and
     * staff mode listener; each access goes through the plugin, so values swapped in by a reload
     * are picked up.
     */
    private final Litestaff plugin;
    /**
     * Taken once in the constructor; /litestaff reload calls reload() on this same object instead
     * of fetching a new one, so the reference stays valid across reloads.
     */
    private final PunishmentManager punishmentManager;
    /**
     * Toggle states live only in memory, so they are lost on restart; onPlayerQuit clears them per
     * player. They are concurrent sets because the chat handlers read them off the main thread.
     */
    private final Set<UUID> staffChatPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> adminChatPlayers = ConcurrentHashMap.newKeySet();
    /**
     * A plain HashSet where membership means vanished: setVanished adds and removes entries, the
     * action bar timer and the join handler iterate it, and the vanish protection listeners cancel
     * block, item and combat actions for members.
     */
    private final Set<UUID> vanishedPlayers = new HashSet<>();
    /**
     * Maps a player to the scheduler task id of their single menu refresh timer; startMenuRefresh
     * always cancels an existing entry before adding a new one, so at most one refresh timer runs
     * per player.
     */
    private final Map<UUID, Integer> menuTasks = new HashMap<>();
    private final Set<UUID> trackedPlayers = new HashSet<>();
    /**
     * Epoch milliseconds of each player's last accepted staff hub click, used by onStaffHubClick
     * to drop clicks that come within 600 ms; being static, it is shared by every instance of this
     * class.
     */
    private static final Map<UUID, Long> lastClickTimes = new HashMap<>();
    /**
     * Set by /chat on the main thread and read by onGlobalChatMute on the asynchronous chat
     * thread; volatile makes a change visible to the chat thread on its next read.
     */
    private volatile boolean chatMuted = false;
    /**
     * Tags outgoing synced chat rows, lets the poll skip rows this server wrote itself, and fills
     * {server} in staff join and leave notices; loadServerId sets it at startup and again on
     * /litestaff reload.
     */
    private String serverId;
    /**
     * Highest synced chat id already handled for each channel: loadSyncCursors seeds them with the
     * newest stored id and each poll raises them to the largest id it fetched, so a row is
     * normally shown only once.
     */
    private int staffChatCursor = 0;
    private int adminChatCursor = 0;

    // Minimal custom InventoryHolders to identify our custom views
    private static final class InfractionsHolder implements InventoryHolder {
        /**
         * The target's id and name travel with the view so the click handler and the refresh timer
         * can rebuild the same player's menus later without another name lookup.
         */
        private final UUID playerId;
        private final String playerName;
        private InfractionsHolder(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
        }
        /**
         * Returns null because the holder only marks the view type: code here tests it with
         * instanceof and reads its fields, and never asks it for an inventory.
         */
        @Override
        public Inventory getInventory() { return null; }
    }

    /**
     * Holds the target plus the zero-based page this view shows; the click handler derives the
     * previous and next page from it and the refresh timer redraws exactly that page.
     */
    private static final class HistoryHolder implements InventoryHolder {
        private final UUID playerId;
        private final String playerName;
        /**
         * Zero-based: page 0 is shown to players as page 1 in the title and lore.
         */
        private final int page;
        private HistoryHolder(UUID playerId, String playerName, int page) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.page = page;
        }
        @Override
        public Inventory getInventory() { return null; }
    }
    
    /**
     * Carries no data; a view whose top inventory has this holder gets every click and drag
     * cancelled by onInvseeClick and onInvseeDrag, which keeps the copied items from being taken
     * or moved.
     */
    private static final class InvseeHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() { return null; }
    }
    
    /**
     * Same marker role as InvseeHolder, for the 27-slot ender chest copy opened by
     * openEnderChestView.
     */
    private static final class EnderChestHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() { return null; }
    }

    // Command name to required permission; also drives command registration
    private final Map<String, String> commandPermissions = Map.ofEntries(
        Map.entry("vanish", "litestaff.vanish"),
        Map.entry("ipban", "litestaff.ban.ipban"),
        Map.entry("tempipban", "litestaff.ban.tempipban"),
        Map.entry("unipban", "litestaff.ban.unipban"),
        Map.entry("alts", "litestaff.altcheck"),
        Map.entry("ban", "litestaff.ban.ban"),
        Map.entry("tempban", "litestaff.ban.tempban"),
        Map.entry("unban", "litestaff.ban.unban"),
        Map.entry("extend-ban", "litestaff.ban.extend"),
        Map.entry("reduce-ban", "litestaff.ban.reduce"),
        Map.entry("punish", "litestaff.punish"),
        Map.entry("mute", "litestaff.mute.mute"),
        Map.entry("tempmute", "litestaff.mute.tempmute"),
        Map.entry("unmute", "litestaff.mute.unmute"),
        Map.entry("warn", "litestaff.warn.warn"),
        Map.entry("tempwarn", "litestaff.warn.tempwarn"),
        Map.entry("unwarn", "litestaff.warn.unwarn"),
        Map.entry("extend-warn", "litestaff.warn.extend"),
        Map.entry("reduce-warn", "litestaff.warn.reduce"),
        Map.entry("extend-mute", "litestaff.mute.extend"),
        Map.entry("reduce-mute", "litestaff.mute.reduce"),
        Map.entry("kick", "litestaff.kick.kick"),
        Map.entry("kickall", "litestaff.kick.kickall"),
        Map.entry("staffhub", "litestaff.staffhub"),
        Map.entry("stafflist", "litestaff.stafflist"),
        Map.entry("logs", "litestaff.logs"),
        Map.entry("punishmentlist", "litestaff.punishmentlist"),
        Map.entry("infractions", "litestaff.infractions"),
        Map.entry("history", "litestaff.history"),
        Map.entry("change-reason", "litestaff.changereason"),
        Map.entry("fly", "litestaff.fly"),
        Map.entry("staffchat", "litestaff.chat.staff"),
        Map.entry("adminchat", "litestaff.chat.admin"),
        Map.entry("chat", "litestaff.chat.manage"),
        Map.entry("inventory", "litestaff.invsee"),
        Map.entry("enderchest", "litestaff.ecsee"),
        Map.entry("tp", "litestaff.tp"),
        Map.entry("staffmode", "litestaff.staffmode"),
        Map.entry("freeze", "litestaff.freeze"),
        Map.entry("litestaff", "litestaff.reload")
    );

    /**
     * The order of steps matters: commands and listeners are bound first, then loadServerId sets
     * the id that the chat poll compares against, and loadSyncCursors is scheduled before
     * startChatSync so that the first poll, which waits at least 40 ticks, normally begins from
     * the newest stored message instead of replaying old ones.
     */
    public StaffCommands(Litestaff plugin) {
        this.plugin = plugin;
        this.punishmentManager = plugin.getPunishmentManager();
        registerCommands();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        loadServerId();
        loadSyncCursors();
        startChatSync();
        startVanishActionBar();
    }

    /**
     * Falls back to "default-server" when the key is unset. Two servers both left at that value
     * get the same id, so each poll treats the other server's rows as its own; for example, a
     * staff message written by server B with id default-server is skipped on server A.
     */
    private void loadServerId() {
        serverId = plugin.getConfig().getString("server-id", "default-server");
    }

    /**
     * Repeats every 20 ticks starting at once, sending the bar to each online vanished player; the
     * configured text is read on every pass, so a config reload changes the bar within about a
     * second.
     */
    private void startVanishActionBar() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (UUID uuid : vanishedPlayers) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    p.sendActionBar(Component.text(ChatColors.colorize(plugin, plugin.getConfig().getString("vanish.actionbar", "&aVANISHED"))));
                }
            }
        }, 0L, 20L); // Update every second
    }

    /**
     * Binds this object to every key of commandPermissions. A key that plugin.yml does not declare
     * makes getCommand return null; it is logged and skipped so the remaining commands still
     * register. Map.ofEntries gives no iteration order, so the order of such log lines can differ
     * between runs.
     */
    private void registerCommands() {
        for (String name : commandPermissions.keySet()) {
            PluginCommand command = plugin.getCommand(name);
            if (command == null) {
                plugin.getLogger().severe("Missing command in plugin.yml: " + name);
                continue;
            }
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String key = resolveCommandAlias(command.getName(), label);
        String permission = commandPermissions.get(key);
        // A key with no permission entry skips this check; such a key also matches no case below,
        // so it ends in the default branch.
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(plugin.getMessages().get("no-permission", "&cNo permission."));
            return true;
        }

        // Most handlers print their own usage and errors and still return true, so Bukkit adds
        // nothing; only an unknown key returns false directly.
        switch (key) {
            case "vanish": return handleVanish(sender, args);
            case "ipban": return handleIpBan(sender, args, false);
            case "tempipban": return handleIpBan(sender, args, true);
            case "unipban": return handleUnIpBan(sender, args);
            case "alts": return handleAlts(sender, args);
            case "ban": return handleBan(sender, args, false);
            case "tempban": return handleBan(sender, args, true);
            case "unban": return handleUnban(sender, args);
            case "extend-ban": return handleBanDuration(sender, args, true);
            case "reduce-ban": return handleBanDuration(sender, args, false);
            case "punish":
                return handlePunishPreset(sender, args);
            case "mute":
                return handleMute(sender, args, false);
            case "tempmute":
                return handleMute(sender, args, true);
            case "unmute":
                return handleUnmute(sender, args);
            case "warn":
                return handleWarn(sender, args, false);
            case "tempwarn":
                return handleWarn(sender, args, true);
            case "unwarn":
                return handleUnwarn(sender, args);
            case "extend-warn":
                return handleWarnDuration(sender, args, true);
            case "reduce-warn":
                return handleWarnDuration(sender, args, false);
            case "extend-mute":
                return handleMuteDuration(sender, args, true);
            case "reduce-mute":
                return handleMuteDuration(sender, args, false);
            case "change-reason":
                return handleChangeReason(sender, args);
            case "kick":
                return handleKick(sender, args);
            case "kickall":
                return handleKickAll(sender, args);
            case "infractions":
                if (sender instanceof Player player) {
                    if (args.length < 1) {
                        sendUsage(sender, "/infractions <player|id>");
                        return true;
                    }
                    // When getMenuManager() returns an object, that object opens the menu; otherwise the
                    // local fallback menus in this class are used. Only a successful open is
                    // logged.
                    boolean opened = plugin.getMenuManager() != null ? plugin.getMenuManager().openInfractions(player, args[0]) : openInfractions(sender, args);
                    if (opened) logAction(sender, key, args);
                    return true;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.infractions", "Only players can open the infractions menu.")));
                return true;
            case "history":
                if (sender instanceof Player player) {
                    if (args.length < 1) {
                        sendUsage(sender, "/history <player|id>");
                        return true;
                    }
                    boolean opened = plugin.getMenuManager() != null ? plugin.getMenuManager().openHistory(player, args[0]) : openHistory(sender, args);
                    if (opened) logAction(sender, key, args);
                    return true;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.history", "Only players can open the history menu.")));
                return true;
            case "fly":
                return handleFly(sender, args);
            case "staffchat":
                return handleStaffChat(sender, args);
            case "adminchat":
                return handleAdminChat(sender, args);
            case "chat":
                return handleChat(sender, args);
            case "tp":
                return handleTeleport(sender, args);
            case "inventory":
                // The target is looked up here so both the menu manager path and the local
                // fallback get an online player; returning opened means a failed open lets Bukkit
                // show the plugin.yml usage.
                if (sender instanceof Player player) {
                    if (args.length != 1) {
                        sendUsage(sender, "/inventory <player>");
                        return true;
                    }
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target == null) {
                        sender.sendMessage(Messages.error(getMessage("player-not-found", "Player not found.")));
                        return true;
                    }
                    boolean opened = plugin.getMenuManager() != null ? plugin.getMenuManager().openInvsee(player, target) : openInventoryView(sender, args);
                    if (opened) logAction(sender, key, args);
                    return opened;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.inventory", "Only players can use inventory.")));
                return true;
            case "enderchest":
                if (sender instanceof Player player) {
                    if (args.length != 1) {
                        sendUsage(sender, "/enderchest <player>");
                        return true;
                    }
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target == null) {
                        sender.sendMessage(Messages.error(getMessage("player-not-found", "Player not found.")));
                        return true;
                    }
                    boolean opened = plugin.getMenuManager() != null ? plugin.getMenuManager().openEcsee(player, target) : openEnderChestView(sender, args);
                    if (opened) logAction(sender, key, args);
                    return opened;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.enderchest", "Only players can use enderchest.")));
                return true;
            case "staffmode":
                // Only a player toggling their own staff mode with no arguments is logged; console
                // calls and forms with arguments still reach toggleStaffMode, which handles and
                // reports them, but are not logged here.
                if (sender instanceof Player && args.length <= 0) {
                    boolean toggled = plugin.getStaffModeListener().toggleStaffMode(sender, args);
                    if (toggled) logAction(sender, key, args);
                    return toggled;
                }
                return plugin.getStaffModeListener().toggleStaffMode(sender, args);
            // Logged only when exactly one argument names an online player and the toggle
            // succeeds; every other form is passed unchanged to toggleFreeze so it can print its
            // own usage or errors.
            case "freeze": {
                if (args.length == 1) {
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target != null) {
                        boolean toggled = plugin.getStaffModeListener().toggleFreeze(sender, args);
                        if (toggled) logAction(sender, key, args);
                        return toggled;
                    }
                }
                return plugin.getStaffModeListener().toggleFreeze(sender, args);
            }
            case "staffhub":
                if (sender instanceof Player player) {
                    boolean opened = plugin.getMenuManager() != null ? plugin.getMenuManager().openStaffHub(player) : openStaffHub(sender);
                    if (opened) logAction(sender, key, args);
                    return opened;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.staffhub", "Only players can use staffhub.")));
                return true;
            // Unlike the staff hub there is no local fallback view, so without a menu manager the
            // command only reports that the menu is unavailable; logs and punishmentlist below
            // behave the same way.
            case "stafflist":
                if (sender instanceof Player player) {
                    if (plugin.getMenuManager() != null) {
                        boolean opened = plugin.getMenuManager().openStaffList(player);
                        if (opened) logAction(sender, key, args);
                        return opened;
                    }
                    sender.sendMessage(Messages.error(getMessage("commands.menu-unavailable.stafflist", "Staff list menu is unavailable.")));
                    return true;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.stafflist", "Only players can use stafflist.")));
                return true;
            case "logs":
                if (sender instanceof Player player) {
                    if (plugin.getMenuManager() != null) {
                        boolean opened = plugin.getMenuManager().openLogs(player);
                        if (opened) logAction(sender, key, args);
                        return opened;
                    }
                    sender.sendMessage(Messages.error(getMessage("commands.menu-unavailable.logs", "Logs menu is unavailable.")));
                    return true;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.logs", "Only players can use logs.")));
                return true;
            case "punishmentlist":
                if (sender instanceof Player player) {
                    if (plugin.getMenuManager() != null) {
                        boolean opened = plugin.getMenuManager().openPunishmentList(player);
                        if (opened) logAction(sender, key, args);
                        return opened;
                    }
                    sender.sendMessage(Messages.error(getMessage("commands.menu-unavailable.punishmentlist", "PunishmentList menu is unavailable.")));
                    return true;
                }
                sender.sendMessage(Messages.error(getMessage("commands.only-players.punishmentlist", "Only players can use punishmentlist.")));
                return true;
            case "litestaff":
                // The plugin's config is reloaded first so that punishmentManager.reload and
                // loadServerId read the new values. The chat sync timer is started only in the
                // constructor, so turning database sync on or off in config does not start or stop
                // polling here.
                if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                    plugin.reload();
                    punishmentManager.reload();
                    loadServerId();
                    if (plugin.getStaffList() != null) plugin.getStaffList().refresh();
                    sender.sendMessage(Messages.info("Configuration reloaded successfully!"));
                    logAction(sender, key, args);
                    return true;
                }
                sendUsage(sender, "/litestaff reload");
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the fallback 27-slot hub titled "§8StaffHub". onStaffHubClick recognises it by that
     * exact title and picks the action from the clicked item's material, so every icon here needs
     * a distinct material and the title must match the string checked there.
     */
    private boolean openStaffHub(CommandSender sender) {
        if (sender instanceof Player player) {
            Inventory inventory = Bukkit.createInventory(player, 27, "§8StaffHub");
            inventory.setItem(10, createItem(Material.ENDER_EYE, "§aToggle Vanish", List.of("§7Click to toggle vanish", "§7Permission: §f§olitestaff.vanish")));
            inventory.setItem(11, createItem(Material.FEATHER, "§aToggle Fly", List.of("§7Click to toggle flight", "§7Permission: §f§olitestaff.fly")));
            inventory.setItem(12, createItem(Material.PAPER, "§aToggle Staff Chat", List.of("§7Click to toggle /staffchat", "§7Permission: §f§olitestaff.chat.staff")));
            inventory.setItem(13, createItem(Material.REDSTONE, "§cToggle Admin Chat", List.of("§7Click to toggle /adminchat", "§7Permission: §f§olitestaff.chat.admin")));
            inventory.setItem(14, createItem(Material.PLAYER_HEAD, "§bStaff List", List.of("§7Click to open /stafflist", "§7Permission: §f§olitestaff.stafflist")));
            inventory.setItem(15, createItem(Material.BARRIER, "§cActive Bans", List.of("§7View currently banned players")));
            inventory.setItem(16, createItem(Material.BOOK, "§eActive Mutes", List.of("§7View currently muted players")));
            player.openInventory(inventory);
            return true;
        }
        sender.sendMessage(Messages.error("Only players can use staffhub."));
        return true;
    }

    /**
     * Lists active bans or mutes in the 28 interior slots: player names first, then, for bans
     * only, IP bans. Anything beyond 28 entries is not shown; for example 30 banned players and 2
     * IP bans show the first 28 names and no IP bans.
     */
    private void openPunishmentList(Player player, boolean bans) {
        List<String> names = bans ? plugin.getDatabase().getActivePunishmentPlayers("BAN") : plugin.getDatabase().getActivePunishmentPlayers("MUTE");
        List<IpBan> ipBans = bans ? plugin.getDatabase().getActiveIpBans() : List.of();
        Inventory inventory = Bukkit.createInventory(player, 54, bans ? "§8Active Bans" : "§8Active Mutes");
        // Every slot is first set to a grey pane so the unused border and empty interior slots
        // look uniform; the entries and the back book are placed over it afterwards.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }

        // When both lists are empty, a single barrier in the centre slot 22 says so.
        if (names.isEmpty() && ipBans.isEmpty()) {
            inventory.setItem(22, createItem(Material.BARRIER, "§cNone", List.of("§7No active " + (bans ? "bans" : "mutes") + ".")));
        } else {
            // The four middle rows of a 54-slot chest without their first and last columns, 7
            // slots per row, 28 in total; fillHistoryPage uses the same layout.
            int[] slots = {
                10,11,12,13,14,15,16,
                19,20,21,22,23,24,25,
                28,29,30,31,32,33,34,
                37,38,39,40,41,42,43
            };
            int index = 0;
            for (String name : names) {
                // The shared index continues from the player entries into the IP bans, so IP bans
                // fill only the slots the names left over.
                if (index >= slots.length) break;
                inventory.setItem(slots[index++], createItem(Material.PAPER, "§a" + name, List.of("§7Click to view infractions")));
            }
            for (IpBan ipBan : ipBans) {
                if (index >= slots.length) break;
                // The address in the item name is masked unless the viewer has litestaff.showip;
                // maskIp decides per viewer.
                inventory.setItem(slots[index++], createItem(Material.BARRIER, "§cIP Ban: " + maskIp(player, ipBan.ip), buildIpBanLore(ipBan)));
            }
        }
        // Slot 49 holds the back book; onActivePunishmentsClick checks both the material and this
        // slot before reopening the hub.
        inventory.setItem(49, createItem(Material.BOOK, "§aBack", List.of("§7Return to staffhub")));
        player.openInventory(inventory);
    }

    /**
     * A null staff name shows as Console. An expiry of zero or below means permanent; otherwise
     * the remaining time is clamped at zero, so a ban that has passed its expiry but is still
     * listed shows a zero duration rather than a negative one.
     */
    private List<String> buildIpBanLore(IpBan ipBan) {
        List<String> lore = new ArrayList<>();
        lore.add("§8• §7Type: §fIPBAN");
        lore.add("§8• §7Issuer: §f" + (ipBan.staff == null ? "Console" : ipBan.staff));
        lore.add("§8• §7Reason: §f" + defaultReason(ipBan.reason));
        lore.add("§8• §7Issued: §f" + TIME_FORMAT.format(Instant.ofEpochMilli(ipBan.issuedAt)));
        if (ipBan.expiresAt <= 0) {
            lore.add("§8• §7Duration: §fPermanent");
        } else {
            lore.add("§8• §7Duration: §f" + Durations.formatDuration(Math.max(0L, ipBan.expiresAt - System.currentTimeMillis())));
        }
        return lore;
    }

    /**
     * With no arguments a player toggles their own vanish and console is refused; with an argument
     * the sender also needs litestaff.vanish.others and the named player must be online. Both
     * forms are logged as vanish.
     */
    private boolean handleVanish(CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                setVanished(player, sender);
                logAction(sender, "vanish", args);
                return true;
            }
            sender.sendMessage(Messages.error(getMessage("commands.console-must-specify-player", "Console must specify a player.")));
            return true;
        }

        if (!sender.hasPermission("litestaff.vanish.others")) {
            sender.sendMessage(Messages.error(getMessage("vanish.no-permission-others", "You don't have permission to vanish others.")));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Messages.error("Player not found."));
            return true;
        }

        setVanished(target, sender);
        logAction(sender, "vanish", args);
        return true;
    }

    /**
     * Toggles from the current membership of vanishedPlayers. Vanishing hides the target from
     * online players lacking litestaff.vanish.seeothers; unvanishing shows the target to every
     * online player. With vanish.fake-leave-join at its default of true, a fake leave or join line
     * is broadcast so other players see the usual message.
     */
    private void setVanished(Player target, CommandSender sender) {
        UUID uuid = target.getUniqueId();
        boolean vanish = !vanishedPlayers.contains(uuid);

        boolean fakeMessages = plugin.getConfig().getBoolean("vanish.fake-leave-join", true);

        if (vanish) {
            vanishedPlayers.add(uuid);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.hasPermission("litestaff.vanish.seeothers")) {
                    // The hide is recorded against this plugin, and the matching showPlayer call
                    // with the same plugin reverses it.
                    online.hidePlayer(plugin, target);
                }
            }
            if (fakeMessages) {
                Bukkit.broadcastMessage(colorize(plugin.getConfig().getString("vanish.fake-leave-message", "&e{player} left the server.").replace("{player}", target.getName())));
            }
            target.sendMessage(Messages.info(getMessage("vanish.enabled", "Vanish enabled.")));
            // A reference comparison is enough here: a player vanishing themselves is both sender
            // and target, so they get only the first message, not a duplicate.
            if (sender != target) sender.sendMessage(Messages.info(formatMessage("vanish.enabled-other", "Vanished {player}.", Map.of("player", target.getName()))));
        } else {
            vanishedPlayers.remove(uuid);
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.showPlayer(plugin, target);
            }
            if (fakeMessages) {
                Bukkit.broadcastMessage(colorize(plugin.getConfig().getString("vanish.fake-join-message", "&e{player} joined the server.").replace("{player}", target.getName())));
            }
            target.sendMessage(Messages.warning(getMessage("vanish.disabled", "Vanish disabled.")));
            if (sender != target) sender.sendMessage(Messages.info(formatMessage("vanish.disabled-other", "Unvanished {player}.", Map.of("player", target.getName()))));
        }
    }

    /**
     * Shared by /ipban and /tempipban. The target may be a dotted address or a player name, and
     * the checks run in this order: duration, address lookup, exemption for named players, missing
     * address, an IP ban already present, and an existing player ban. Only after all pass are the
     * ban and the record stored, matching players kicked, and the action broadcast and logged.
     */
    private boolean handleIpBan(CommandSender sender, String[] args, boolean temp) {
        if (temp ? args.length < 2 : args.length < 1) {
            sendUsage(sender, temp ? "/tempipban <player|ip> <duration> [reason]" : "/ipban <player|ip> [reason]");
            return true;
        }

        String target = args[0];
        // -1 stands for permanent; buildIpBanLore and fillHistoryPage both treat any expiry of
        // zero or below as permanent.
        long expiresAt = -1L;
        String reason;
        if (temp) {
            long duration = Durations.parseDuration(args[1]);
            // A zero or negative parse result is rejected, which covers text parseDuration cannot
            // read as long as it reports that with a value of zero or below.
            if (duration <= 0) {
                sender.sendMessage(Messages.error(getMessage("punishment.invalid-duration-example", "Invalid duration. Example: 30m, 12h, 7d, 1h30m")));
                return true;
            }
            expiresAt = System.currentTimeMillis() + duration;
            // For the temporary form the reason starts after the duration: /tempipban Steve 7d alt
            // abuse gives the reason "alt abuse"; with no reason words the configured default is
            // used.
            reason = defaultReason(args.length >= 3 ? joinArgs(args, 2) : "");
        } else {
            reason = defaultReason(args.length >= 2 ? joinArgs(args, 1) : "");
        }

        String ip = resolveIp(target);
        UUID targetUuid = null;
        if (!target.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(target);
            targetUuid = offlineTarget.getUniqueId();
            // The exemption is checked before the IP is validated, so a protected player is refused
            // even when no IP is known.
            if (!canPunish(sender, offlineTarget, "litestaff.exempt.ban")) {
                return true;
            }
        }
        if (ip == null || ip.isBlank()) {
            sender.sendMessage(Messages.error(formatMessage("punishment.could-not-resolve-ip", "Could not resolve IP for {target}.", Map.of("target", target))));
            return true;
        }
        if (plugin.getDatabase().isIpBanned(ip)) {
            sender.sendMessage(Messages.error(getMessage("punishment.ip-already-banned", "That IP is already banned.")));
            return true;
        }
        // A named player who already has a normal ban is refused, so one player does not end up
        // with both a player ban and an IP ban from this command.
        if (targetUuid != null && punishmentManager.isBanned(targetUuid)) {
            sender.sendMessage(Messages.error(formatMessage(
                    "punishment.player-already-banned-before-ipban",
                    "{player} is already banned. Use /unban before IP-banning.",
                    Map.of("player", target)
            )));
            return true;
        }

        // An address target is shown as the address itself; a name target is shown as the server's
        // known name for that player, or the typed text when the server has none.
        String displayName = target.matches("^\\d{1,3}(\\.\\d{1,3}){3}$") ? ip : displayName(Bukkit.getOfflinePlayer(target), target);
        // Two writes: the active IP ban that blocks the address, and a record tied to the player,
        // or to no player when a raw address was given, for the history views.
        plugin.getDatabase().addIpBan(ip, reason, sender.getName(), expiresAt);
        plugin.getDatabase().addIpBanRecord(targetUuid, displayName, sender.getName(), reason, expiresAt);
        // Every online player whose current address equals the banned one is kicked, not only the
        // named player; the kick screen shows the address only to players holding
        // litestaff.showip.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() != null && online.getAddress().getAddress() != null && ip.equals(online.getAddress().getAddress().getHostAddress())) {
                online.kickPlayer(plugin.getPunishmentManager().formatIpBanScreen(ip, online.hasPermission("litestaff.showip")));
            }
        }
        sender.sendMessage(Messages.info(formatMessage("punishment.ipban-success", "IP banned: {ip}", Map.of("ip", maskIp(sender, ip), "target", target))));
        // Broadcast under the ipban key for both permanent and temporary bans, with id -1 so {id}
        // renders as N/A. The address is passed separately from the target so a raw-address target
        // is masked per viewer.
        broadcastPunishment(sender, "ipban", target, -1, reason, ip, "§4{staff} §7IP-banned §c{target} §8(§7{reason}§8) §7IP: §f{ip}");
        // Logged under the key of the command actually used, so a temporary ban is logged as
        // tempipban even though it was broadcast as ipban.
        logAction(sender, temp ? "tempipban" : "ipban", args);
        return true;
    }

    /**
     * Needs exactly one argument. The address is resolved the same way as when banning, so a
     * player name lifts the ban on that player's current or last recorded address.
     */
    private boolean handleUnIpBan(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sendUsage(sender, "/unipban <player|ip>");
            return true;
        }

        String target = args[0];
        String ip = resolveIp(target);
        // A raw address has no player, so the record removal gets a null UUID and the typed
        // address as its name.
        UUID targetUuid = target.matches("^\\d{1,3}(\\.\\d{1,3}){3}$") ? null : Bukkit.getOfflinePlayer(target).getUniqueId();
        if (ip == null || ip.isBlank()) {
            sender.sendMessage(Messages.error(formatMessage("punishment.could-not-resolve-ip", "Could not resolve IP for {target}.", Map.of("target", args[0]))));
            return true;
        }
        if (!plugin.getDatabase().isIpBanned(ip)) {
            sender.sendMessage(Messages.error(getMessage("punishment.ip-not-banned", "That IP is not currently banned.")));
            return true;
        }
        plugin.getDatabase().unbanIp(ip);
        plugin.getDatabase().removeIpBanRecord(targetUuid, target, sender.getName());
        sender.sendMessage(Messages.info(formatMessage("punishment.unipban-success", "Removed IP ban for {ip}", Map.of("ip", maskIp(sender, ip)))));
        // The address is passed as both target and ip, so broadcastPunishment masks it per viewer
        // in the line and the hover.
        broadcastPunishment(sender, "unipban", ip, -1, "", ip, "§a{staff} §7removed IP ban for §f{ip}");
        logAction(sender, "unipban", args);
        return true;
    }

    /**
     * Looks up accounts sharing the target's address through the database. The address comes from
     * resolveIp, so a name or a raw address both work; the target's UUID is passed along with it.
     * The check is logged whether or not alts are found.
     */
    private boolean handleAlts(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sendUsage(sender, "/alts <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String ip = resolveIp(args[0]);
        if (ip == null || ip.isBlank()) {
            sender.sendMessage(Messages.error(formatMessage("alts.no-ip-data", "No IP data found for {player}.", Map.of("player", displayName(target, args[0])))));
            return true;
        }

        List<String> alts = plugin.getDatabase().getAlts(ip, target.getUniqueId());
        sender.sendMessage(Messages.message("§7Alt check for §a" + displayName(target, args[0]) + " §8(§7" + maskIp(sender, ip) + "§8)"));
        if (alts.isEmpty()) {
            sender.sendMessage(Messages.warning(getMessage("alts.none", "No alts found.")));
            logAction(sender, "alts", args);
            return true;
        }

        sender.sendMessage(Messages.warning("Found " + alts.size() + " alt(s): §a" + String.join("§7, §a", alts)));
        logAction(sender, "alts", args);
        return true;
    }

    /**
     * Tries three sources in order: text already shaped like an address is returned unchanged, an
     * online player's live connection address comes next, and otherwise the last address stored
     * for that name's UUID. The result can be null or blank, which every caller checks.
     */
    private String resolveIp(String target) {
        if (target.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
            return target;
        }

        Player online = Bukkit.getPlayerExact(target);
        if (online != null && online.getAddress() != null && online.getAddress().getAddress() != null) {
            return online.getAddress().getAddress().getHostAddress();
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        return plugin.getDatabase().getLastIp(offline.getUniqueId());
    }

    /**
     * Returns true when the sender may punish the target; when it returns false it has already
     * told the sender why. Permissions can only be checked on an online Player, so an offline
     * target always passes the exemption step.
     */
    private boolean canPunish(CommandSender sender, OfflinePlayer target, String exemptPermission) {
        String targetName = displayName(target, "Unknown");
        // The self check compares names case-insensitively, so console, named CONSOLE, can be
        // refused only for a target with that name.
        if (sender.getName().equalsIgnoreCase(targetName)) {
            sender.sendMessage(Messages.error(getMessage("punishment.cannot-punish-self", "You cannot punish yourself.")));
            return false;
        }

        Player onlineTarget = Bukkit.getPlayer(target.getUniqueId());
        if (onlineTarget == null) {
            return true;
        }

        // The bypass node is derived from the exempt node, for example litestaff.exempt.ban
        // becomes litestaff.bypass.ban; either node protects the target.
        String bypassPermission = exemptPermission.replace(".exempt.", ".bypass.");
        if (onlineTarget.hasPermission(exemptPermission) || onlineTarget.hasPermission(bypassPermission)) {
            sender.sendMessage(Messages.error(formatMessage("punishment.target-protected", "{player} is protected from this punishment.", Map.of("player", targetName))));
            return false;
        }
        return true;
    }

    /**
     * Shared by /ban and /tempban. The checks run in order: exemption, an existing ban, then an IP
     * ban on the target's address, so a player whose address is already banned is not banned a
     * second time by name.
     */
    private boolean handleBan(CommandSender sender, String[] args, boolean temp) {
        if (temp ? args.length < 2 : args.length < 1) {
            sendUsage(sender, temp ? "/tempban <player> <duration> [reason]" : "/ban <player> [reason]");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!canPunish(sender, target, "litestaff.exempt.ban")) {
            return true;
        }
        if (punishmentManager.isBanned(target.getUniqueId())) {
            sender.sendMessage(Messages.error(formatMessage("punishment.already-banned", "{player} is already banned. Use /unban first.", Map.of("player", displayName(target, args[0])))));
            return true;
        }
        String targetIp = resolveIp(args[0]);
        if (targetIp != null && !targetIp.isBlank() && plugin.getDatabase().isIpBanned(targetIp)) {
            sender.sendMessage(Messages.error(formatMessage(
                    "punishment.target-ip-already-banned",
                    "{player}'s IP is already banned. Use /unipban before banning.",
                    Map.of("player", displayName(target, args[0]))
            )));
            return true;
        }
        long expiresAt = -1L;
        String reason ;
        if (temp) {
            long duration = Durations.parseDuration(args[1]);
            if (duration <= 0) {
                sender.sendMessage(Messages.error(getMessage("punishment.invalid-duration-example", "Invalid duration. Example: 30m, 12h, 7d, 1h30m")));
                return true;
            }
            expiresAt = System.currentTimeMillis() + duration;
            // joinArgs returns an empty string when no words follow, so /tempban Steve 1d gets the
            // configured default reason.
            reason = defaultReason(joinArgs(args, 2));
        } else {
            reason = defaultReason(joinArgs(args, 1));
        }

        // The returned id is what {id} and the success message show; the kick screen is then built
        // from the stored ban, so it matches what the player sees on their next login attempt.
        int id = punishmentManager.addBan(target.getUniqueId(), target.getName(), reason, sender.getName(), expiresAt);
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null && online.isOnline()) {
            online.kickPlayer(punishmentManager.banScreen(target.getUniqueId()));
        }
        sender.sendMessage(Messages.info(formatMessage(temp ? "punishment.tempban-success" : "punishment.ban-success", temp ? "Temp-banned {player} (ID #{id})." : "Banned {player} (ID #{id}).", Map.of("player", displayName(target, args[0]), "id", String.valueOf(id)))));
        // The default template is built with the names already filled in; a configured
        // punishments.ban entry replaces it and is filled from the placeholders instead.
        broadcastPunishment(sender, "ban", displayName(target, args[0]), id, reason, "§c" + sender.getName() + " §7banned §c" + displayName(target, args[0]) + " §8(§7" + reason + "§8)");
        logAction(sender, temp ? "tempban" : "ban", args);
        return true;
    }

    /**
     * When the player has no active ban, the command falls back to lifting an IP ban on the
     * player's resolved address, so /unban also works for a target that was only IP-banned.
     */
    private boolean handleUnban(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/unban <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!punishmentManager.isBanned(target.getUniqueId())) {
            String targetIp = resolveIp(args[0]);
            if (targetIp != null && !targetIp.isBlank() && plugin.getDatabase().isIpBanned(targetIp)) {
                plugin.getDatabase().unbanIp(targetIp);
                UUID targetUuid = args[0].matches("^\\d{1,3}(\\.\\d{1,3}){3}$") ? null : target.getUniqueId();
                plugin.getDatabase().removeIpBanRecord(targetUuid, args[0], sender.getName());
                sender.sendMessage(Messages.info(formatMessage("punishment.unipban-success", "Removed IP ban for {ip}", Map.of("ip", maskIp(sender, targetIp)))));
                broadcastPunishment(sender, "unipban", targetIp, -1, "", targetIp, "§a{staff} §7removed IP ban for §f{ip}");
                // Logged as unban because the command used was /unban, even though an IP ban was
                // lifted and the broadcast uses the unipban key.
                logAction(sender, "unban", args);
                return true;
            }
            sender.sendMessage(Messages.error(getMessage("punishment.not-banned", "That player or IP is not currently banned.")));
            return true;
        }
        punishmentManager.unban(target.getUniqueId(), sender.getName());
        sender.sendMessage(Messages.info(formatMessage("punishment.unban-success", "Unbanned {player}.", Map.of("player", displayName(target, args[0])))));
        broadcastPunishment(sender, "unban", displayName(target, args[0]), -1, "", "§a" + sender.getName() + " §7unbanned §a" + displayName(target, args[0]));
        logAction(sender, "unban", args);
        return true;
    }

    /**
     * The amount must parse to a positive value. The punishment manager decides whether the change
     * applies, and a false result is reported as the player having no temporary ban; only a
     * successful change is logged.
     */
    private boolean handleBanDuration(CommandSender sender, String[] args, boolean extend) {
        if (args.length < 2) {
            sendUsage(sender, "/" + (extend ? "extend-ban" : "reduce-ban") + " <player> <duration>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        long amount = Durations.parseDuration(args[1]);
        if (amount <= 0) {
            sender.sendMessage(Messages.error("Invalid duration."));
            return true;
        }

        boolean ok = extend ? punishmentManager.extendBan(target.getUniqueId(), amount) : punishmentManager.reduceBan(target.getUniqueId(), amount);
        sender.sendMessage(ok ? Messages.info((extend ? "Extended" : "Reduced") + " ban for " + displayName(target, args[0]) + ".") : Messages.error("That player is not temporarily banned."));
        if (ok) logAction(sender, extend ? "extend-ban" : "reduce-ban", args);
        return true;
    }

    /**
     * The id must be an integer; the new reason is every word after it, and a blank reason becomes
     * the configured default. The database result supplies the punishment type and player name for
     * the confirmation.
     */
    private boolean handleChangeReason(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/change-reason <id> <new reason>");
            return true;
        }

        int id;
        try {
            id = Integer.parseInt(args[0]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(Messages.error(plugin.getMessages().get("change-reason.invalid-id", "Invalid punishment ID.")));
            return true;
        }

        String newReason = defaultReason(joinArgs(args, 1));
        ChangeResult result = plugin.getDatabase().changePunishmentReason(id, newReason);
        if (!result.success) {
            sender.sendMessage(Messages.error(plugin.getMessages().getWithPlaceholders("change-reason.not-found", "No punishment history found with ID #{id}.", Map.of("id", String.valueOf(id)))));
            return true;
        }

        sender.sendMessage(Messages.info(plugin.getMessages().getWithPlaceholders("change-reason.success", "Changed reason for #{id} ({type} / {player}).", Map.of("id", String.valueOf(id), "type", result.type, "player", result.playerName))));
        logAction(sender, "change-reason", args);
        return true;
    }

    /**
     * Runs a named preset from punishment-presets. The preset's type and duration choose the
     * concrete command, the sender also needs that command's permission, and the preset is then
     * run through the normal handler with rebuilt arguments, so all of that handler's checks,
     * broadcast and logging apply.
     */
    private boolean handlePunishPreset(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sendUsage(sender, "/punish <player> <preset>");
            return true;
        }

        String player = args[0];
        String presetName = args[1].toLowerCase(Locale.ROOT);
        ConfigurationSection preset = plugin.getConfig().getConfigurationSection("punishment-presets." + presetName);
        if (preset == null) {
            sender.sendMessage(Messages.error(plugin.getMessages().getWithPlaceholders("punish.unknown-preset", "Unknown punishment preset: {preset}", Map.of("preset", args[1]))));
            return true;
        }

        // The type is lower-cased and underscores become hyphens, so a config value TEMP_IP_BAN
        // becomes temp-ip-ban, which resolvePresetType accepts as tempipban.
        String rawType = preset.getString("type", "").toLowerCase(Locale.ROOT).replace("_", "-");
        String duration = preset.getString("duration", "");
        String reason = defaultReason(preset.getString("reason", ""));
        String type = resolvePresetType(rawType, duration);
        if (type == null) {
            sender.sendMessage(Messages.error(plugin.getMessages().getWithPlaceholders("punish.invalid-type", "Invalid punishment preset type: {type}", Map.of("type", rawType))));
            return true;
        }
        // An explicitly temporary type needs a duration; a plain type with a duration has already
        // been turned into its temporary form by resolvePresetType.
        if (type.startsWith("temp") && (duration == null || duration.isBlank())) {
            sender.sendMessage(Messages.error(plugin.getMessages().getWithPlaceholders("punish.missing-duration", "Punishment preset '{preset}' needs a duration.", Map.of("preset", presetName))));
            return true;
        }

        // Holding litestaff.punish alone is not enough: a preset that resolves to tempban also
        // requires litestaff.ban.tempban.
        String permission = commandPermissions.get(type);
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(plugin.getMessages().get("no-permission", "&cNo permission."));
            return true;
        }

        String[] delegateArgs = buildPresetArgs(player, duration, reason, type);
        // The delegate's result is ignored and true is returned, because each handler reports its
        // own errors. The delegate logs under its own key such as tempban, so /punish itself is
        // not logged.
        switch (type) {
            case "ban" -> handleBan(sender, delegateArgs, false);
            case "tempban" -> handleBan(sender, delegateArgs, true);
            case "ipban" -> handleIpBan(sender, delegateArgs, false);
            case "tempipban" -> handleIpBan(sender, delegateArgs, true);
            case "mute" -> handleMute(sender, delegateArgs, false);
            case "tempmute" -> handleMute(sender, delegateArgs, true);
            case "warn" -> handleWarn(sender, delegateArgs, false);
            case "tempwarn" -> handleWarn(sender, delegateArgs, true);
            case "kick" -> handleKick(sender, delegateArgs);
        }
        return true;
    }

    /**
     * A non-blank duration upgrades a base type to its temporary form: type ban with duration 7d
     * gives tempban, while ban with an empty duration stays ban. Kick ignores the duration, and
     * any type not listed gives null, which the caller reports as invalid.
     */
    private String resolvePresetType(String rawType, String duration) {
        boolean temporary = duration != null && !duration.isBlank();
        return switch (rawType) {
            case "ban" -> temporary ? "tempban" : "ban";
            case "tempban" -> "tempban";
            case "ipban", "ip-ban" -> temporary ? "tempipban" : "ipban";
            case "tempipban", "temp-ipban", "temp-ip-ban" -> "tempipban";
            case "mute" -> temporary ? "tempmute" : "mute";
            case "tempmute" -> "tempmute";
            case "warn" -> temporary ? "tempwarn" : "warn";
            case "tempwarn" -> "tempwarn";
            case "kick" -> "kick";
            default -> null;
        };
    }

    /**
     * Rebuilds the argument array the handler expects: the player, the duration only for temporary
     * types, then the reason split on whitespace. For example Steve, 7d, "Spam  links" and tempban
     * give Steve, 7d, Spam, links; the handler later joins the reason back with single spaces.
     */
    private String[] buildPresetArgs(String player, String duration, String reason, String type) {
        List<String> args = new ArrayList<>();
        args.add(player);
        if (type.startsWith("temp")) {
            args.add(duration);
        }
        if (reason != null && !reason.isBlank()) {
            args.addAll(Arrays.asList(reason.split("\\s+")));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Shared by /mute and /tempmute. An existing mute is refused instead of replaced, and nobody
     * is kicked; onMutedPlayerCommand is where this class blocks commands for muted players.
     */
    private boolean handleMute(CommandSender sender, String[] args, boolean temp) {
        if (temp ? args.length < 2 : args.length < 1) {
            sendUsage(sender, temp ? "/tempmute <player> <duration> [reason]" : "/mute <player> [reason]");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!canPunish(sender, target, "litestaff.exempt.mute")) {
            return true;
        }
        if (punishmentManager.isMuted(target.getUniqueId())) {
            sender.sendMessage(Messages.error(formatMessage("punishment.already-muted", "{player} is already muted. Use /unmute first.", Map.of("player", displayName(target, args[0])))));
            return true;
        }
        // -1 again means permanent; the reason starts after the duration for the temporary form.
        long expiresAt = -1L;
        String reason ;
        if (temp) {
            long duration = Durations.parseDuration(args[1]);
            if (duration <= 0) {
                sender.sendMessage(Messages.error(getMessage("punishment.invalid-duration", "Invalid duration.")));
                return true;
            }
            expiresAt = System.currentTimeMillis() + duration;
            reason = defaultReason(args.length >= 3 ? joinArgs(args, 2) : "");
        } else {
            reason = defaultReason(args.length >= 2 ? joinArgs(args, 1) : "");
        }

        int id = punishmentManager.addMute(target.getUniqueId(), target.getName(), reason, sender.getName(), expiresAt);
        sender.sendMessage(Messages.info(formatMessage(temp ? "punishment.tempmute-success" : "punishment.mute-success", temp ? "Temp-muted {player} (ID #{id})." : "Muted {player} (ID #{id}).", Map.of("player", displayName(target, args[0]), "id", String.valueOf(id)))));
        broadcastPunishment(sender, "mute", displayName(target, args[0]), id, reason, "§6" + sender.getName() + " §7muted §6" + displayName(target, args[0]) + " §8(§7" + reason + "§8)");
        logAction(sender, temp ? "tempmute" : "mute", args);
        return true;
    }

    private boolean handleUnmute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/unmute <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!punishmentManager.isMuted(target.getUniqueId())) {
            sender.sendMessage(Messages.error(getMessage("punishment.not-muted", "That player is not currently muted.")));
            return true;
        }
        punishmentManager.unmute(target.getUniqueId(), sender.getName());
        sender.sendMessage(Messages.info(formatMessage("punishment.unmute-success", "Unmuted {player}.", Map.of("player", displayName(target, args[0])))));
        broadcastPunishment(sender, "unmute", displayName(target, args[0]), -1, "", "§a" + sender.getName() + " §7unmuted §a" + displayName(target, args[0]));
        logAction(sender, "unmute", args);
        return true;
    }

    /**
     * Unlike bans and mutes there is no check for an existing warning, so warnings add up;
     * handleUnwarn depends on that when it removes either the latest one or all with a given
     * reason.
     */
    private boolean handleWarn(CommandSender sender, String[] args, boolean temp) {
        if (temp ? args.length < 2 : args.length < 1) {
            sendUsage(sender, temp ? "/tempwarn <player> <duration> [reason]" : "/warn <player> [reason]");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!canPunish(sender, target, "litestaff.exempt.warn")) {
            return true;
        }
        long expiresAt = -1L;
        String reason ;
        if (temp) {
            long duration = Durations.parseDuration(args[1]);
            if (duration <= 0) {
                sender.sendMessage(Messages.error(getMessage("punishment.invalid-duration-example", "Invalid duration. Example: 30m, 12h, 7d, 1h30m")));
                return true;
            }
            expiresAt = System.currentTimeMillis() + duration;
            reason = defaultReason(args.length >= 3 ? joinArgs(args, 2) : "");
        } else {
            reason = defaultReason(args.length >= 2 ? joinArgs(args, 1) : "");
        }

        int id = punishmentManager.addWarn(target.getUniqueId(), target.getName(), reason, sender.getName(), expiresAt);
        sender.sendMessage(Messages.info(formatMessage(temp ? "punishment.tempwarn-success" : "punishment.warn-success", temp ? "Temporarily warned {player} (ID #{id})." : "Warned {player} (ID #{id}).", Map.of("player", displayName(target, args[0]), "id", String.valueOf(id)))));
        broadcastPunishment(sender, "warn", displayName(target, args[0]), id, reason, "§e" + sender.getName() + " §7warned §e" + displayName(target, args[0]) + " §8(§7" + reason + "§8)");
        logAction(sender, temp ? "tempwarn" : "warn", args);
        return true;
    }

    /**
     * With only a player name the latest warning is removed; with extra words they are joined into
     * a reason and every active warning with that reason is removed, and a count of zero is
     * reported as an error.
     */
    private boolean handleUnwarn(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/unwarn <player> [reason]");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!punishmentManager.isWarned(target.getUniqueId())) {
            sender.sendMessage(Messages.error(getMessage("punishment.no-active-warning", "That player has no active warning.")));
            return true;
        }
        if (args.length >= 2) {
            String reason = joinArgs(args, 1);
            int removed = punishmentManager.removeWarnByReason(target.getUniqueId(), reason, sender.getName());
            if (removed <= 0) {
                sender.sendMessage(Messages.error(getMessage("punishment.no-warning-with-reason", "No active warning found with that reason.")));
                return true;
            }
            sender.sendMessage(Messages.info(formatMessage("punishment.unwarn-reason-success", "Removed {count} warning(s) for {player} with reason: {reason}", Map.of("count", String.valueOf(removed), "player", displayName(target, args[0]), "reason", reason))));
            broadcastPunishment(sender, "unwarn", displayName(target, args[0]), -1, reason, "§e" + sender.getName() + " §7removed warning(s) from §e" + displayName(target, args[0]) + " §8(§7" + reason + "§8)");
            logAction(sender, "unwarn", args);
            return true;
        }
        punishmentManager.unwarn(target.getUniqueId(), sender.getName());
        sender.sendMessage(Messages.info(formatMessage("punishment.unwarn-success", "Removed latest warning for {player}.", Map.of("player", displayName(target, args[0])))));
        broadcastPunishment(sender, "unwarn", displayName(target, args[0]), -1, "", "§e" + sender.getName() + " §7removed latest warning from §e" + displayName(target, args[0]));
        logAction(sender, "unwarn", args);
        return true;
    }

    /**
     * Same flow as handleBanDuration, applied to mutes: a positive amount is required and only a
     * successful change is logged.
     */
    private boolean handleMuteDuration(CommandSender sender, String[] args, boolean extend) {
        if (args.length < 2) {
            sendUsage(sender, "/" + (extend ? "extend-mute" : "reduce-mute") + " <player> <duration>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        long amount = Durations.parseDuration(args[1]);
        if (amount <= 0) {
            sender.sendMessage(Messages.error("Invalid duration."));
            return true;
        }

        boolean ok = extend ? punishmentManager.extendMute(target.getUniqueId(), amount) : punishmentManager.reduceMute(target.getUniqueId(), amount);
        sender.sendMessage(ok ? Messages.info((extend ? "Extended" : "Reduced") + " mute for " + displayName(target, args[0]) + ".") : Messages.error("That player is not temporarily muted."));
        if (ok) logAction(sender, extend ? "extend-mute" : "reduce-mute", args);
        return true;
    }

    /**
     * Same flow as handleBanDuration, applied to warnings.
     */
    private boolean handleWarnDuration(CommandSender sender, String[] args, boolean extend) {
        if (args.length < 2) {
            sendUsage(sender, "/" + (extend ? "extend-warn" : "reduce-warn") + " <player> <duration>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        long amount = Durations.parseDuration(args[1]);
        if (amount <= 0) {
            sender.sendMessage(Messages.error("Invalid duration."));
            return true;
        }

        boolean ok = extend ? punishmentManager.extendWarn(target.getUniqueId(), amount) : punishmentManager.reduceWarn(target.getUniqueId(), amount);
        sender.sendMessage(ok ? Messages.info((extend ? "Extended" : "Reduced") + " warning for " + displayName(target, args[0]) + ".") : Messages.error("That player is not temporarily warned."));
        if (ok) logAction(sender, extend ? "extend-warn" : "reduce-warn", args);
        return true;
    }

    /**
     * Only online players can be kicked, matched by exact name. The kick is stored first so its id
     * can be shown on the kick screen and in the broadcast.
     */
    private boolean handleKick(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/kick <player> [reason]");
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Messages.error(getMessage("commands.player-not-online", "Player not found or not online.")));
            return true;
        }
        if (!canPunish(sender, target, "litestaff.exempt.kick")) {
            return true;
        }

        String reason = defaultReason(args.length >= 2 ? joinArgs(args, 1) : "");
        int id = plugin.getDatabase().addKick(target.getUniqueId(), target.getName(), sender.getName(), reason);
        target.kickPlayer(punishmentManager.kickScreen(reason, sender.getName(), id));
        sender.sendMessage(Messages.info(formatMessage("punishment.kick-success", "Kicked {player} (ID #{id}).", Map.of("player", target.getName(), "id", String.valueOf(id)))));
        broadcastPunishment(sender, "kick", target.getName(), id, reason, "§c" + sender.getName() + " §7kicked §c" + target.getName() + " §8(§7" + reason + "§8)");
        logAction(sender, "kick", args);
        return true;
    }

    /**
     * Every argument forms the reason. No record is stored and the kick screen gets id -1; nothing
     * is broadcast, and the sender hears only the count or, when nobody was kicked, an error.
     */
    private boolean handleKickAll(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/kickall <reason>");
            return true;
        }

        String reason = joinArgs(args, 0);
        int kicked = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The sender is skipped, and canPunish skips any online player with an exempt or bypass
            // permission.
            if (online.getName().equalsIgnoreCase(sender.getName()) || !canPunish(sender, online, "litestaff.exempt.kick")) {
                continue;
            }
            online.kickPlayer(punishmentManager.kickScreen(reason, sender.getName(), -1));
            kicked++;
        }
        if (kicked == 0) {
            sender.sendMessage(Messages.error(getMessage("punishment.kickall-none", "No players were kicked.")));
            return true;
        }
        sender.sendMessage(Messages.info(formatMessage("punishment.kickall-success", "Kicked {count} player(s).", Map.of("count", String.valueOf(kicked)))));
        logAction(sender, "kickall", args);
        return true;
    }

    /**
     * Fallback infractions view. An argument made only of digits is taken as an infraction id and
     * replaced by that record's player name, so a player whose name is all digits cannot be looked
     * up by name here. The false returns keep onCommand from logging a failed lookup.
     */
    private boolean openInfractions(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/infractions <player|id>");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players can open the infractions menu."));
            return true;
        }

        String target = args[0];
        if (target.matches("\\d+")) {
            final int id;
            try {
                id = Integer.parseInt(target);
            } catch (NumberFormatException e) {
                sender.sendMessage(Messages.error("Invalid infraction ID."));
                return false;
            }
            Infraction infraction = plugin.getDatabase().getInfraction(id);
            if (infraction == null) {
                sender.sendMessage(Messages.error("Infraction ID not found."));
                return false;
            }
            target = infraction.playerName;
        }

        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(target);
        UUID uuid = offlineTarget.getUniqueId();
        String name = displayName(offlineTarget, target);
        // The holder carries the target so clicks and refreshes know whose data to show; the title
        // is coloured through translateText like the item names.
        Inventory inventory = Bukkit.createInventory(new InfractionsHolder(uuid, name), 54, translateText("§8Infractions » §a" + name));
        fillInfractionsMenu(inventory, uuid);
        player.openInventory(inventory);
        // The refresh starts after the view opens: opening a new inventory fires a close event for
        // the previous one, and onInventoryClose would otherwise cancel a timer that had just been
        // started.
        startMenuRefresh(player);
        return true;
    }

    /**
     * Resolves the target the same way as openInfractions and opens the history view at its first
     * page.
     */
    private boolean openHistory(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/history <player|id>");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players can open the history menu."));
            return true;
        }

        String target = args[0];
        if (target.matches("\\d+")) {
            final int id;
            try {
                id = Integer.parseInt(target);
            } catch (NumberFormatException e) {
                sender.sendMessage(Messages.error("Invalid infraction ID."));
                return false;
            }
            Infraction infraction = plugin.getDatabase().getInfraction(id);
            if (infraction == null) {
                sender.sendMessage(Messages.error("Infraction ID not found."));
                return false;
            }
            target = infraction.playerName;
        }

        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(target);
        openHistoryMenu(player, offlineTarget.getUniqueId(), displayName(offlineTarget, target), 0);
        return true;
    }

    /**
     * Redraws the whole view each time it is called, from openInfractions, the back button and
     * every refresh tick. The server id is read from config again rather than from the field, and
     * the ban and mute icons show only punishments active on that server.
     */
    private void fillInfractionsMenu(Inventory inv, UUID uuid) {
        String serverId = plugin.getConfig().getString("server-id", "default-server");
        ItemStack decoration = createItem(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, decoration);
        }
        // The icon material gives a quick status: a barrier or red dye for an active ban or mute,
        // lime dye otherwise; the lore lines come from the punishment manager.
        inv.setItem(11, createItem(punishmentManager.isBanActiveOnServer(uuid, serverId) ? Material.BARRIER : Material.LIME_DYE, "§aBan Status", punishmentManager.getCompactBanInfoLinesOnServer(uuid, serverId)));
        inv.setItem(15, createItem(punishmentManager.isMuteActiveOnServer(uuid, serverId) ? Material.RED_DYE : Material.LIME_DYE, "§aMute Status", punishmentManager.getCompactMuteInfoLinesOnServer(uuid, serverId)));
        // Slot 31 is the link that onInfractionsMenuClick watches to open the history view.
        inv.setItem(31, createItem(Material.BOOK, "§aPunishment History", List.of("§7Click to open history")));
    }

    /**
     * Each history line has the form type|staff|reason|issued|expires|server|id. Only ban, mute,
     * kick, warn and IP ban lines are kept, with the type compared upper-cased, while the line
     * itself is returned unchanged.
     */
    private List<String> getPunishmentHistory(UUID uuid) {
        List<String> out = new ArrayList<>();
        for (String line : punishmentManager.getHistory(uuid)) {
            // The limit of 7 keeps any extra pipe characters inside the last field instead of
            // producing more parts.
            String[] parts = line.split("\\|", 7);
            String type = parts.length > 0 ? parts[0].toUpperCase(Locale.ROOT) : "UNKNOWN";
            if (type.equals("BAN") || type.equals("MUTE") || type.equals("KICK") || type.equals("WARN") || type.equals("IPBAN")) out.add(line);
        }
        return out;
    }

    /**
     * With 28 entries per page the last page index is (count - 1) / 28: no entries gives 0 because
     * Java integer division truncates toward zero, 28 entries give 0, 29 give 1. The requested
     * page is clamped into that range, so a page past the end shows the last one.
     */
    private void openHistoryMenu(Player player, UUID uuid, String name, int page) {
        List<String> history = getPunishmentHistory(uuid);
        int maxPage = Math.max(0, (history.size() - 1) / 28);
        page = Math.max(0, Math.min(page, maxPage));
        // The title is built once with the page; the refresh timer redraws only the contents, so
        // the title keeps the page count from when the view opened.
        Inventory inventory = Bukkit.createInventory(new HistoryHolder(uuid, name, page), 54, translateText("§8History » §a" + name + " §8(Page " + (page + 1) + "/" + (maxPage + 1) + ")"));
        fillHistoryPage(inventory, uuid, page, maxPage);
        player.openInventory(inventory);
        startMenuRefresh(player);
    }

    private void fillHistoryPage(Inventory inv, UUID uuid, int page, int maxPage) {
        ItemStack decoration = createItem(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, decoration);
        }

        int[] slots = {
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43
        };
        // The history is fetched again here rather than passed in, so each refresh shows the
        // current records.
        List<String> history = getPunishmentHistory(uuid);
        if (history.isEmpty()) {
            inv.setItem(22, createItem(Material.BARRIER, "§cNo punishment history", List.of("§7No punishments logged.")));
            inv.setItem(49, createItem(Material.BOOK, "§aBack", List.of("§7Return to infractions menu")));
            return;
        }

        // Page 1 shows entries 28 to 55; the end index is capped at the list size, so the last
        // page can be partly filled and slotIndex never passes 27.
        int start = page * slots.length;
        int end = Math.min(start + slots.length, history.size());
        int slotIndex = 0;
        for (int i = start; i < end; i++) {
            String raw = history.get(i);
            String[] parts = raw.split("\\|", 7);
            String type = parts.length > 0 ? parts[0] : "UNKNOWN";
            String staff = parts.length > 1 ? parts[1] : "Unknown";
            String reason = parts.length > 2 ? parts[2] : "No reason";
            // A missing or unreadable issue time falls back to the current time, and a missing
            // expiry falls back to -1, which is shown as permanent.
            long issuedAt = parts.length > 3 ? parseLongOr(parts[3], System.currentTimeMillis()) : System.currentTimeMillis();
            long expiresAt = parts.length > 4 ? parseLongOr(parts[4], -1L) : -1;
            String sid = parts.length > 5 ? parts[5] : "default-server";
            // The id is read as a long and cast to int; a missing or unreadable id shows as #-1.
            int id = (int) parseLongOr(parts.length > 6 ? parts[6] : "-1", -1L);
            List<String> lore = new ArrayList<>();
            lore.add("§8• §7ID: §f#" + id);
            lore.add("§8• §7Server: §f" + sid);
            lore.add("§8• §7Issuer: §f" + staff);
            lore.add("§8• §7Reason: §f" + reason);
            lore.add("§8• §7Issued: §f" + TIME_FORMAT.format(Instant.ofEpochMilli(issuedAt)));
            if (expiresAt <= 0) {
                lore.add("§8• §7Duration: §fPermanent");
            } else {
                // A timed record still running shows its remaining time; one that has passed shows
                // when it expired.
                if (System.currentTimeMillis() < expiresAt) {
                    lore.add("§8• §7Duration: §f" + Durations.formatDuration(expiresAt - System.currentTimeMillis()));
                } else {
                    lore.add("§8• §7Expired: §f" + TIME_FORMAT.format(Instant.ofEpochMilli(expiresAt)));
                }
            }
            inv.setItem(slots[slotIndex++], createItem(Material.PAPER, "§a" + type, lore));
        }

        // Lore page numbers are one-based while page is zero-based: on page index 1 (shown as 2)
        // Previous says page 1 and Next says page 3.
        if (page > 0) {
            inv.setItem(45, createItem(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + page)));
        }
        if (page < maxPage) {
            inv.setItem(53, createItem(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (page + 2))));
        }
        inv.setItem(49, createItem(Material.BOOK, "§aBack", List.of("§7Return to infractions menu")));
    }

    /**
     * Redraws the open fallback menu once a second after a one-second delay, so status changes
     * made elsewhere show up. The timer stops itself when the player goes offline or has any other
     * view open.
     */
    private void startMenuRefresh(Player player) {
        stopMenuRefresh(player.getUniqueId());
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopMenuRefresh(player.getUniqueId());
                return;
            }
            // The open view is read on every tick, so after navigating between the infractions and
            // history views the same timer would keep redrawing whichever of them is on top.
            Inventory top = player.getOpenInventory().getTopInventory();
            InventoryHolder holder = top.getHolder();
            if (holder instanceof InfractionsHolder infractionsHolder) {
                fillInfractionsMenu(top, infractionsHolder.playerId);
                return;
            }
            if (holder instanceof HistoryHolder historyHolder) {
                // The last page index is recomputed from the current history, while the holder's
                // page stays fixed; if entries disappear, fillHistoryPage simply finds fewer of
                // them for that page.
                List<String> history = getPunishmentHistory(historyHolder.playerId);
                int maxPage = Math.max(0, (history.size() - 1) / 28);
                fillHistoryPage(top, historyHolder.playerId, historyHolder.page, maxPage);
                return;
            }
            stopMenuRefresh(player.getUniqueId());
        }, 20L, 20L).getTaskId();
        menuTasks.put(player.getUniqueId(), taskId);
    }

    /**
     * Removing and cancelling together keeps menuTasks from holding an id for a timer that no
     * longer runs.
     */
    private void stopMenuRefresh(UUID uuid) {
        Integer taskId = menuTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Toggles allowFlight for the sender or, with an argument and litestaff.fly.others, for a
     * named online player. Turning flight off also stops active flying, so a player in the air
     * starts to fall instead of staying airborne.
     */
    private boolean handleFly(CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                boolean newState = !player.getAllowFlight();
                player.setAllowFlight(newState);
                if (!newState && player.isFlying()) {
                    player.setFlying(false);
                }
                sender.sendMessage(newState ? "§aFlight enabled!" : "§cFlight disabled!");
                logAction(sender, "fly", args);
                return true;
            }
            sender.sendMessage(Messages.error(getMessage("commands.console-must-specify-player", "Console must specify a player.")));
            return true;
        }

        if (!sender.hasPermission("litestaff.fly.others")) {
            sender.sendMessage(Messages.error(getMessage("fly.no-permission-others", "You don't have permission to toggle flight for others.")));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Messages.error("Player not found."));
            return true;
        }

        boolean newState = !target.getAllowFlight();
        target.setAllowFlight(newState);
        if (!newState && target.isFlying()) {
            target.setFlying(false);
        }
        target.sendMessage(newState ? "§aFlight enabled!" : "§cFlight disabled!");
        sender.sendMessage(Messages.info("Set flight " + (newState ? "enabled" : "disabled") + " for " + target.getName() + "."));
        logAction(sender, "fly", args);
        return true;
    }

    /**
     * With no arguments a player toggles routing of their normal chat into staff chat; with
     * arguments the joined words are sent as a single staff message and the toggle is left
     * unchanged.
     */
    private boolean handleStaffChat(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length == 0) {
                UUID uuid = player.getUniqueId();
                if (staffChatPlayers.remove(uuid)) {
                    sender.sendMessage(Messages.warning(getMessage("staff-chat.toggled-off", "Staff chat toggled off.")));
                } else {
                    // Staff and admin routing are kept exclusive: switching staff chat on clears
                    // admin chat for the same player, and handleAdminChat does the reverse.
                    adminChatPlayers.remove(uuid);
                    staffChatPlayers.add(uuid);
                    sender.sendMessage(Messages.info(getMessage("staff-chat.toggled-on", "Staff chat toggled on.")));
                }
                logAction(sender, "staffchat", args);
                return true;
            }
            broadcastStaffChat(player, joinArgs(args, 0));
            logAction(sender, "staffchat", args);
            return true;
        }

        sender.sendMessage(Messages.error(getMessage("commands.only-players.staff-chat", "Only players can use staff chat.")));
        return true;
    }

    private boolean handleAdminChat(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length == 0) {
                UUID uuid = player.getUniqueId();
                if (adminChatPlayers.remove(uuid)) {
                    sender.sendMessage(Messages.warning(getMessage("admin-chat.toggled-off", "Admin chat toggled off.")));
                } else {
                    staffChatPlayers.remove(uuid);
                    adminChatPlayers.add(uuid);
                    sender.sendMessage(Messages.info(getMessage("admin-chat.toggled-on", "Admin chat toggled on.")));
                }
                logAction(sender, "adminchat", args);
                return true;
            }

            broadcastAdminChat(player, joinArgs(args, 0));
            logAction(sender, "adminchat", args);
            return true;
        }

        sender.sendMessage(Messages.error(getMessage("commands.only-players.admin-chat", "Only players can use admin chat.")));
        return true;
    }

    /**
     * The clear option pushes old lines off screen by broadcasting 100 blank lines and then a
     * notice; off and on flip chatMuted and refuse a change to the state already in place.
     */
    private boolean handleChat(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sendUsage(sender, "/chat <on|off|clear>");
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "clear" -> {
                int lines = 100;
                for (int index = 0; index < lines; index++) {
                    Bukkit.broadcastMessage(" ");
                }
                Bukkit.broadcastMessage(plugin.getMessages().getWithPlaceholders("chat.clear", "&7Chat has been cleared by &e{player}", Map.of("player", sender.getName())));
                logAction(sender, "chat", args);
                return true;
            }
            case "off" -> {
                if (chatMuted) {
                    sender.sendMessage(Messages.warning(getMessage("chat.already-muted", "Chat is already muted.")));
                    return true;
                }
                chatMuted = true;
                Bukkit.broadcastMessage(plugin.getMessages().getWithPlaceholders("chat.mute", "&7Chat has been &cmuted&7 by &e{player}", Map.of("player", sender.getName())));
                logAction(sender, "chat", args);
                return true;
            }
            case "on" -> {
                if (!chatMuted) {
                    sender.sendMessage(Messages.warning(getMessage("chat.already-unmuted", "Chat is already unmuted.")));
                    return true;
                }
                chatMuted = false;
                Bukkit.broadcastMessage(plugin.getMessages().getWithPlaceholders("chat.unmute", "&7Chat has been &aunmuted&7 by &e{player}", Map.of("player", sender.getName())));
                logAction(sender, "chat", args);
                return true;
            }
            default -> {
                sendUsage(sender, "/chat <on|off|clear>");
                return true;
            }
        }
    }

    /**
     * Public read of the vanish set for other parts of the plugin.
     */
    public boolean isVanished(UUID uuid) {
        return vanishedPlayers.contains(uuid);
    }

    /**
     * Sets an explicit state rather than toggling: it returns early when the player is already in
     * the requested state, otherwise the toggle applies and sends its usual messages and fake join
     * or leave line.
     */
    public void setVanished(Player player, boolean vanished, CommandSender sender) {
        boolean currentlyVanished = vanishedPlayers.contains(player.getUniqueId());
        if (vanished == currentlyVanished) {
            return;
        }
        setVanished(player, sender);
    }

    /**
     * Picks the form by argument count: 3 moves the sender to coordinates, 4 moves a named player
     * to coordinates, 1 moves the sender to a player or their saved location, and 2 moves the
     * first player to the second or to the second's saved location. Forms that move someone else
     * need litestaff.tp.others, and saved locations need litestaff.tp.offline.
     */
    private boolean handleTeleport(CommandSender sender, String[] args) {
        if (args.length == 3) {
            if (sender instanceof Player player) {
                Double x = parseDoubleOrNull(args[0]);
                Double y = parseDoubleOrNull(args[1]);
                Double z = parseDoubleOrNull(args[2]);
                if (x == null || y == null || z == null) {
                    sender.sendMessage(Messages.error("Invalid coordinates. Use numbers like: /tp 100 64 -200"));
                    return true;
                }
                Location current = player.getLocation();
                // Coordinate teleports keep the current world and facing, so /tp 100 64 -200 moves
                // the player within the world they are in.
                player.teleport(new Location(current.getWorld(), x, y, z, current.getYaw(), current.getPitch()));
                sender.sendMessage(Messages.info("Teleported to coordinates: " + x + ", " + y + ", " + z + "."));
                logAction(sender, "tp", args);
                return true;
            }
            sender.sendMessage(Messages.error("Only players can use /tp <x> <y> <z>."));
            return true;
        }

        if (args.length == 4) {
            if (!sender.hasPermission("litestaff.tp.others")) {
                sender.sendMessage(Messages.error("You don't have permission to teleport other players."));
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(Messages.error("Player not found or not online."));
                return true;
            }
            Double x = parseDoubleOrNull(args[1]);
            Double y = parseDoubleOrNull(args[2]);
            Double z = parseDoubleOrNull(args[3]);
            if (x == null || y == null || z == null) {
                sender.sendMessage(Messages.error("Invalid coordinates. Use numbers like: /tp <player> 100 64 -200"));
                return true;
            }
            Location current = target.getLocation();
            target.teleport(new Location(current.getWorld(), x, y, z, current.getYaw(), current.getPitch()));
            sender.sendMessage(Messages.info("Teleported " + target.getName() + " to coordinates: " + x + ", " + y + ", " + z + "."));
            target.sendMessage(Messages.warning("You were teleported to coordinates: " + x + ", " + y + ", " + z + "."));
            logAction(sender, "tp", args);
            return true;
        }

        if (args.length == 1) {
            if (sender instanceof Player player) {
                String targetName = args[0];
                Player onlineTarget = Bukkit.getPlayerExact(targetName);
                // An online target needs no extra permission; only the saved location used for an
                // offline target needs litestaff.tp.offline.
                if (onlineTarget != null) {
                    player.teleport(onlineTarget.getLocation());
                    sender.sendMessage(Messages.info("Teleported to " + onlineTarget.getName() + "."));
                    logAction(sender, "tp", args);
                    return true;
                }

                if (!sender.hasPermission("litestaff.tp.offline")) {
                    sender.sendMessage(Messages.error("You don't have permission to teleport to offline locations."));
                    return true;
                }

                OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                PlayerLocation saved = plugin.getDatabase().getPlayerLocation(offlineTarget.getUniqueId());
                if (saved == null) {
                    sender.sendMessage(Messages.error("No saved location found for " + targetName + "."));
                    return true;
                }
                // The saved world is looked up by name and may no longer be loaded, which is
                // reported instead of teleporting.
                World world = Bukkit.getWorld(saved.world);
                if (world == null) {
                    sender.sendMessage(Messages.error("Saved world not found for " + targetName + "."));
                    return true;
                }
                player.teleport(new Location(world, saved.x, saved.y, saved.z, saved.yaw, saved.pitch));
                sender.sendMessage(Messages.info("Teleported to saved location of " + targetName + "."));
                logAction(sender, "tp", args);
                return true;
            }
            sender.sendMessage(Messages.error("Only players can use /tp <target>."));
            return true;
        }

        if (args.length == 2) {
            if (!sender.hasPermission("litestaff.tp.others")) {
                sender.sendMessage(Messages.error("You don't have permission to teleport other players."));
                return true;
            }
            Player firstPlayer = Bukkit.getPlayerExact(args[0]);
            if (firstPlayer == null) {
                sender.sendMessage(Messages.error("First player not found or not online."));
                return true;
            }

            String secondTarget = args[1];
            Player onlineSecond = Bukkit.getPlayerExact(secondTarget);
            if (onlineSecond != null) {
                firstPlayer.teleport(onlineSecond.getLocation());
                sender.sendMessage(Messages.info("Teleported " + firstPlayer.getName() + " to " + onlineSecond.getName() + "."));
                // A player teleported onto themselves is not told about it.
                if (!firstPlayer.equals(onlineSecond)) {
                    firstPlayer.sendMessage(Messages.warning("You were teleported to " + onlineSecond.getName() + "."));
                }
                logAction(sender, "tp", args);
                return true;
            }

            if (!sender.hasPermission("litestaff.tp.offline")) {
                sender.sendMessage(Messages.error("You don't have permission to use offline saved locations."));
                return true;
            }
            OfflinePlayer offlineSecond = Bukkit.getOfflinePlayer(secondTarget);
            PlayerLocation saved = plugin.getDatabase().getPlayerLocation(offlineSecond.getUniqueId());
            if (saved == null) {
                sender.sendMessage(Messages.error("No saved location found for " + secondTarget + "."));
                return true;
            }
            World world = Bukkit.getWorld(saved.world);
            if (world == null) {
                sender.sendMessage(Messages.error("Saved world not found for " + secondTarget + "."));
                return true;
            }
            firstPlayer.teleport(new Location(world, saved.x, saved.y, saved.z, saved.yaw, saved.pitch));
            sender.sendMessage(Messages.info("Teleported " + firstPlayer.getName() + " to saved location of " + secondTarget + "."));
            firstPlayer.sendMessage(Messages.warning("You were teleported to saved location of " + secondTarget + "."));
            logAction(sender, "tp", args);
            return true;
        }

        sendUsage(sender, "/tp <target> OR /tp <x> <y> <z> OR /tp <player> <target> OR /tp <player> <x> <y> <z>");
        return true;
    }

    private boolean openInventoryView(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length != 1) {
                sendUsage(sender, "/inventory <player>");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(Messages.error(getMessage("player-not-found", "Player not found.")));
                return true;
            }
            // The copy lives in a new inventory with an InvseeHolder, so the click and drag
            // listeners make it read-only; the target's real inventory is never handed to the
            // viewer.
            Inventory inv = Bukkit.createInventory(new InvseeHolder(), 54, translateText("§8Inventory » §a" + target.getName()));

            ItemStack decoration = createItem(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
            // Slots 27 to 53 are filled first. Storage slots 0 to 35 then overwrite 27 to 35, so
            // only slots 36 to 53 stay as the border, with the equipment in 47 to 51.
            for (int i = 27; i < 54; i++) {
                inv.setItem(i, decoration);
            }

            ItemStack[] contents = target.getInventory().getContents();
            for (int i = 0; i < 36; i++) {
                ItemStack item = i < contents.length ? contents[i] : null;
                // Items are cloned, so the view is a snapshot that does not follow later changes
                // to the target's inventory.
                inv.setItem(i, item == null ? null : item.clone());
            }

            ItemStack[] armor = target.getInventory().getArmorContents();
            // Bukkit returns armour as boots, leggings, chestplate and helmet, so reading the
            // array backwards places helmet, chestplate, leggings and boots left to right in slots
            // 47 to 50, with the off hand in 51.
            inv.setItem(47, (armor.length > 3 && armor[3] != null) ? armor[3].clone() : null);
            inv.setItem(48, (armor.length > 2 && armor[2] != null) ? armor[2].clone() : null);
            inv.setItem(49, (armor.length > 1 && armor[1] != null) ? armor[1].clone() : null);
            inv.setItem(50, (armor.length > 0 && armor[0] != null) ? armor[0].clone() : null);

            ItemStack offhand = target.getInventory().getItemInOffHand();
            inv.setItem(51, offhand == null ? null : offhand.clone());
            player.openInventory(inv);
            return true;
        }

        sender.sendMessage(Messages.error(getMessage("commands.only-players.inventory", "Only players can use inventory.")));
        return true;
    }

    private boolean openEnderChestView(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length != 1) {
                sendUsage(sender, "/enderchest <player>");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(Messages.error(getMessage("player-not-found", "Player not found.")));
                return true;
            }
            // A 27-slot snapshot of the ender chest; each item is cloned and any slot beyond the
            // source array is left empty.
            Inventory inv = Bukkit.createInventory(new EnderChestHolder(), 27, translateText("§8EnderChest » §a" + target.getName()));
            ItemStack[] contents = target.getEnderChest().getContents();
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = i < contents.length ? contents[i] : null;
                inv.setItem(i, item == null ? null : item.clone());
            }
            player.openInventory(inv);
            return true;
        }

        sender.sendMessage(Messages.error(getMessage("commands.only-players.enderchest", "Only players can use enderchest.")));
        return true;
    }

    /**
     * Delivers a staff message to every online holder of litestaff.staff.member and to the
     * console. The {rank} placeholder is filled with an empty string. When
     * staff-chat.database-sync.enabled is true the message is also written to the database on an
     * async task for other servers to poll.
     */
    private void broadcastStaffChat(Player sender, String message) {
        String formatted = plugin.getMessages().getWithPlaceholders("staff-chat.format", "&bstaffchat &8>> &7{player}&f: &b{message}", Map.of("rank", "", "player", sender.getName(), "message", message));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("litestaff.staff.member")) {
                player.sendMessage(formatted);
            }
        }
        Bukkit.getConsoleSender().sendMessage(formatted);
        if (plugin.getConfig().getBoolean("staff-chat.database-sync.enabled", false)) {
            // The name, message and server id are captured before the async task runs, so the
            // database write does not touch the Player object off the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getDatabase().sendChatMessage("STAFF", sender.getName(), message, serverId));
        }
    }

    /**
     * The admin counterpart of broadcastStaffChat: recipients need litestaff.chat.admin, the same
     * node that guards the command, and rows are written to the ADMIN channel.
     */
    private void broadcastAdminChat(Player sender, String message) {
        String formatted = plugin.getMessages().getWithPlaceholders("admin-chat.format", "&cadminchat &8>> &7{player}&f: &c{message}", Map.of("rank", "", "player", sender.getName(), "message", message));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("litestaff.chat.admin")) {
                player.sendMessage(formatted);
            }
        }
        Bukkit.getConsoleSender().sendMessage(formatted);
        if (plugin.getConfig().getBoolean("admin-chat.database-sync.enabled", false)) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getDatabase().sendChatMessage("ADMIN", sender.getName(), message, serverId));
        }
    }

    /**
     * Starts one repeating async poll for both channels if either has sync enabled. Because the
     * check runs only here, enabling sync later in config has no effect until restart, while each
     * pass re-checks which channel is enabled.
     */
    private void startChatSync() {
        if (!isChatSyncEnabled()) {
            return;
        }

        // Poll interval in ticks, at least 40 whatever the config says; the default of 100 is
        // about five seconds at 20 ticks per second.
        long interval = Math.max(40L, plugin.getConfig().getLong("database-sync.poll-interval-ticks", 100L));
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (plugin.getConfig().getBoolean("staff-chat.database-sync.enabled", false)) {
                for (ChatMessage chat : plugin.getDatabase().getChatMessages("STAFF", staffChatCursor)) {
                    // The cursor is raised before the own-server check, so rows this server wrote
                    // also move it forward; they are skipped because broadcastStaffChat already
                    // showed them locally.
                    staffChatCursor = Math.max(staffChatCursor, chat.id);
                    if (serverId.equalsIgnoreCase(chat.serverId)) continue;
                    receiveStaffChat(chat.senderName, chat.message, chat.serverId);
                }
            }
            if (plugin.getConfig().getBoolean("admin-chat.database-sync.enabled", false)) {
                for (ChatMessage chat : plugin.getDatabase().getChatMessages("ADMIN", adminChatCursor)) {
                    adminChatCursor = Math.max(adminChatCursor, chat.id);
                    if (serverId.equalsIgnoreCase(chat.serverId)) continue;
                    receiveAdminChat(chat.senderName, chat.message, chat.serverId);
                }
            }
        }, interval, interval);
    }

    /**
     * Seeds both cursors with the newest stored ids on an async task, so messages written before
     * startup are not replayed. Nothing runs when sync is off for both channels.
     */
    private void loadSyncCursors() {
        if (!isChatSyncEnabled()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            staffChatCursor = plugin.getDatabase().getLatestChatId("STAFF");
            adminChatCursor = plugin.getDatabase().getLatestChatId("ADMIN");
        });
    }

    private boolean isChatSyncEnabled() {
        return plugin.getConfig().getBoolean("staff-chat.database-sync.enabled", false)
                || plugin.getConfig().getBoolean("admin-chat.database-sync.enabled", false);
    }

    /**
     * Formats on the polling thread, then hands delivery to the main thread with runTask, so
     * online players are iterated and messaged from the server thread.
     */
    private void receiveStaffChat(String sender, String message, String server) {
        String formatted = plugin.getMessages().getWithPlaceholders("staff-chat.receive-format", "&bStaff &8>> &7[{server}] {player}&f: &b{message}", Map.of("server", server, "player", sender, "message", message));
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("litestaff.staff.member")) {
                    player.sendMessage(formatted);
                }
            }
            Bukkit.getConsoleSender().sendMessage(formatted);
        });
    }

    private void receiveAdminChat(String sender, String message, String server) {
        String formatted = plugin.getMessages().getWithPlaceholders("admin-chat.receive-format", "&cAdmin &8>> &7[{server}] {player}&f: &c{message}", Map.of("server", server, "player", sender, "message", message));
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("litestaff.chat.admin")) {
                    player.sendMessage(formatted);
                }
            }
            Bukkit.getConsoleSender().sendMessage(formatted);
        });
    }

    /**
     * Notifies holders of litestaff.notify.staffjoin and the console when a player with
     * litestaff.staff.member joins, including this server's id so networked staff can tell servers
     * apart.
     */
    private void announceStaffJoin(Player player) {
        if (!player.hasPermission("litestaff.staff.member")) {
            return;
        }
        String message = plugin.getMessages().getWithPlaceholders("staff-join-notify", "{theme}Staff Join &8>> &7[{server}] &f{player}", Map.of("server", serverId, "player", player.getName()));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("litestaff.notify.staffjoin")) {
                online.sendMessage(message);
            }
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onToggledStaffOrAdminChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        boolean adminChat = adminChatPlayers.contains(uuid);
        boolean staffChat = staffChatPlayers.contains(uuid);
        if (!adminChat && !staffChat) {
            return;
        }

        // Uses the plain text of originalMessage, so colour and formatting are dropped and changes
        // other listeners made to the event's message are not picked up.
        String message = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(event.originalMessage());
        event.setCancelled(true);
        if (adminChat) {
            broadcastAdminChat(player, message);
        } else {
            broadcastStaffChat(player, message);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGlobalChatMute(AsyncChatEvent event) {
        if (!chatMuted) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (staffChatPlayers.contains(uuid) || adminChatPlayers.contains(uuid)) {
            return;
        }

        if (player.hasPermission("litestaff.chat.bypass")) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage(Messages.error("Chat is currently muted."));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMutedPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!punishmentManager.isMuted(player.getUniqueId())) {
            return;
        }

        String commandName = extractCommandName(event.getMessage());
        if (commandName.isBlank()) {
            return;
        }

        for (String blocked : plugin.getConfig().getStringList("mute.blocked-commands")) {
            if (commandName.equals(normalizeCommand(blocked))) {
                event.setCancelled(true);
                player.sendMessage(punishmentManager.muteScreen(player.getUniqueId()));
                return;
            }
        }
    }

    /**
     * Takes the first word after an optional slash and normalises it: "/minecraft:msg Bob hi"
     * gives "msg", and a blank or null message gives an empty string, which the caller ignores.
     */
    private String extractCommandName(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return "";
        }
        String message = rawMessage.startsWith("/") ? rawMessage.substring(1) : rawMessage;
        int firstSpace = message.indexOf(' ');
        String token = firstSpace >= 0 ? message.substring(0, firstSpace) : message;
        return normalizeCommand(token);
    }

    /**
     * Trims, lower-cases, drops a leading slash and any namespace prefix: " /Essentials:MSG" gives
     * "msg". Null gives an empty string.
     */
    private String normalizeCommand(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("/")) {
            value = value.substring(1);
        }
        int namespaceSeparator = value.indexOf(':');
        if (namespaceSeparator >= 0) {
            value = value.substring(namespaceSeparator + 1);
        }
        return value;
    }

    @EventHandler
    public void onPlayerJoinVanishSync(PlayerJoinEvent event) {
        Player joining = event.getPlayer();
        
        // Hide existing vanished players from the joiner
        for (UUID vanishedId : vanishedPlayers) {
            Player vanished = Bukkit.getPlayer(vanishedId);
            if (vanished != null) {
                if (!joining.hasPermission("litestaff.vanish.seeothers")) {
                    joining.hidePlayer(plugin, vanished);
                }
            }
        }
        
        // Suppress the join message for a vanished joiner
        if (vanishedPlayers.contains(joining.getUniqueId())) {
            event.setJoinMessage(null);
        }

        announceStaffJoin(joining);
    }

    /**
     * Mirror of announceStaffJoin for leaving staff, sent to holders of
     * litestaff.notify.staffleave; onPlayerQuit calls it before clearing the player's state.
     */
    private void announceStaffLeave(Player player) {
        if (!player.hasPermission("litestaff.staff.member")) {
            return;
        }
        String message = plugin.getMessages().getWithPlaceholders("staff-leave-notify", "{theme}Staff Leave &8>> &7[{server}] &f{player}", Map.of("server", serverId, "player", player.getName()));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("litestaff.notify.staffleave")) {
                online.sendMessage(message);
            }
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }
    // ═══════════════════════════════════════════
    // VANISH PROTECTION
    // ═══════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedBreak(BlockBreakEvent event) {
        // Each of the six vanish protection listeners follows the same steps: ignore players who
        // are not vanished, let canBypassVanish allow the action, otherwise cancel. Running at
        // HIGHEST with ignoreCancelled means events already cancelled are left alone and this
        // cancel comes after lower priorities.
        if (!vanishedPlayers.contains(event.getPlayer().getUniqueId())) return;
        if (canBypassVanish(event.getPlayer(), "break")) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedPlace(BlockPlaceEvent event) {
        if (!vanishedPlayers.contains(event.getPlayer().getUniqueId())) return;
        if (canBypassVanish(event.getPlayer(), "place")) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedInteract(PlayerInteractEvent event) {
        if (!vanishedPlayers.contains(event.getPlayer().getUniqueId())) return;
        if (canBypassVanish(event.getPlayer(), "interact")) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedHit(EntityDamageByEntityEvent event) {
        // Only damage dealt directly by a player entity is considered; other damagers pass through
        // untouched.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (!vanishedPlayers.contains(player.getUniqueId())) return;
        if (canBypassVanish(player, "hit")) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!vanishedPlayers.contains(player.getUniqueId())) return;
        if (canBypassVanish(player, "pickup")) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedDrop(PlayerDropItemEvent event) {
        if (!vanishedPlayers.contains(event.getPlayer().getUniqueId())) return;
        if (canBypassVanish(event.getPlayer(), "drop")) return;
        event.setCancelled(true);
    }

    /**
     * The action word builds both checks, for example break gives the permission
     * litestaff.vanish.break and the config key vanish.allow-break; either one allows the action,
     * and the config key defaults to false.
     */
    private boolean canBypassVanish(Player player, String action) {
        return player.hasPermission("litestaff.vanish." + action) || 
               plugin.getConfig().getBoolean("vanish.allow-" + action, false);
    }

    // ═══════════════════════════════════════════
    // STAFFHUB / STATUS MENUS
    // ═══════════════════════════════════════════

    @EventHandler
    public void onStaffHubClick(InventoryClickEvent event) {
        // These fallback listeners return early whenever getMenuManager() is present, because those
        // menus are then opened by that object instead.
        if (plugin.getMenuManager() != null) return;
        // The fallback hub has no custom holder, so it is recognised only by its exact title; any
        // view with that title is made read-only.
        if (!event.getView().getTitle().equals("§8StaffHub")) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() == null) return;
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        // Raw slot bounds keep clicks in the player's own inventory section from being handled,
        // even when the clicked inventory check passes.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        // Only plain left and right clicks go further; shift, number key and other click types are
        // cancelled and ignored.
        switch (event.getClick()) {
            case LEFT, RIGHT -> {}
            default -> { return; }
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Ignore clicks within 600 ms of the previous accepted click
        long now = System.currentTimeMillis();
        long last = lastClickTimes.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 600) return;
        lastClickTimes.put(player.getUniqueId(), now);

        Material type = clicked.getType();
        // The hub closes first and the action runs on the next tick, which keeps inventory opening
        // and closing out of the click event being handled.
        player.closeInventory();

        Bukkit.getScheduler().runTask(plugin, () -> {
            switch (type) {
                case ENDER_EYE -> handleVanish(player, new String[0]);
                case FEATHER -> handleFly(player, new String[0]);
                case PAPER -> handleStaffChat(player, new String[0]);
                case REDSTONE -> handleAdminChat(player, new String[0]);
                case PLAYER_HEAD -> {
                    // Without a menu manager the player runs /stafflist, which in that case only
                    // reports that the menu is unavailable.
                    if (plugin.getMenuManager() != null) plugin.getMenuManager().openStaffList(player);
                    else player.performCommand("stafflist");
                }
                case BARRIER -> openPunishmentList(player, true);
                case BOOK -> openPunishmentList(player, false);
                default -> {}
            }
        });
    }

    @EventHandler
    public void onActivePunishmentsClick(InventoryClickEvent event) {
        if (plugin.getMenuManager() != null) return;
        String title = event.getView().getTitle();
        if (!title.equals("§8Active Bans") && !title.equals("§8Active Mutes")) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() == null) return;
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }
        if (clicked.getType() == Material.BOOK && event.getRawSlot() == 49) {
            openStaffHub(player);
            return;
        }
        if (clicked.getType() == Material.PAPER && clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
            // The colour codes are stripped from the display name, leaving the plain player name
            // that openInfractions looks up.
            String target = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            openInfractions(player, new String[]{target});
        }
    }

    @EventHandler
    public void onActivePunishmentsDrag(InventoryDragEvent event) {
        if (plugin.getMenuManager() != null) return;
        String title = event.getView().getTitle();
        if (title.equals("§8Active Bans") || title.equals("§8Active Mutes")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvseeClick(InventoryClickEvent event) {
        if (plugin.getMenuManager() != null) return;
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof InvseeHolder || holder instanceof EnderChestHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvseeDrag(InventoryDragEvent event) {
        if (plugin.getMenuManager() != null) return;
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof InvseeHolder || holder instanceof EnderChestHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInfractionsMenuClick(InventoryClickEvent event) {
        if (plugin.getMenuManager() != null) return;
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof InfractionsHolder) && !(holder instanceof HistoryHolder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        if (holder instanceof InfractionsHolder infractions) {
            if (event.getRawSlot() == 31) {
                openHistoryMenu(player, infractions.playerId, infractions.playerName, 0);
            }
            return;
        }

        HistoryHolder history = (HistoryHolder) holder;
        // Next (slot 53) is accepted without an upper-bound check here because openHistoryMenu
        // clamps the page.
        if (event.getRawSlot() == 45 && history.page > 0) {
            openHistoryMenu(player, history.playerId, history.playerName, history.page - 1);
        } else if (event.getRawSlot() == 53) {
            openHistoryMenu(player, history.playerId, history.playerName, history.page + 1);
        } else if (event.getRawSlot() == 49) {
            // Back builds a new infractions view instead of reopening an old one, so the status is
            // current; the refresh starts after opening for the same reason as in openInfractions.
            Inventory inv = Bukkit.createInventory(new InfractionsHolder(history.playerId, history.playerName), 54, translateText("§8Infractions » §a" + history.playerName));
            fillInfractionsMenu(inv, history.playerId);
            player.openInventory(inv);
            startMenuRefresh(player);
        }
    }

    @EventHandler
    public void onInfractionsMenuDrag(InventoryDragEvent event) {
        if (plugin.getMenuManager() != null) return;
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof InfractionsHolder || holder instanceof HistoryHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (plugin.getMenuManager() != null) return;
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        stopMenuRefresh(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        stopMenuRefresh(uuid);
        announceStaffLeave(event.getPlayer());
        // The quit line is hidden only for players who were vanished, and removing them ends their
        // vanish state, so they are shown again to those who had them hidden.
        if (vanishedPlayers.remove(uuid)) {
            event.setQuitMessage(null);
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.showPlayer(plugin, event.getPlayer());
            }
        }
        staffChatPlayers.remove(uuid);
        adminChatPlayers.remove(uuid);
        trackedPlayers.remove(uuid);
    }

    /**
     * Joins arguments from the given index with single spaces: ["Steve", "1d", "spam", "links"]
     * from 2 gives "spam links". An index at or past the end gives an empty string, which
     * defaultReason turns into the configured reason.
     */
    private String joinArgs(String[] args, int fromIndex) {
        StringBuilder builder = new StringBuilder();
        for (int i = fromIndex; i < args.length; i++) {
            if (i > fromIndex) {
                builder.append(" ");
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Any failure, including null or non-numeric text, returns the default; the history view
     * relies on this for malformed fields.
     */
    private long parseLongOr(String raw, long def) {
        try {
            return Long.parseLong(raw);
        } catch (Exception exception) {
            return def;
        }
    }

    /**
     * Returns null rather than a number on failure, which the teleport handler treats as invalid
     * coordinates; catching Exception also covers the NullPointerException that Double.parseDouble
     * throws for null.
     */
    private Double parseDoubleOrNull(String raw) {
        try {
            return Double.parseDouble(raw);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * getName can be null for an account the server has never seen, in which case the typed text
     * is shown instead.
     */
    private String displayName(OfflinePlayer player, String fallback) {
        return player.getName() == null ? fallback : player.getName();
    }

    /**
     * Display name and lore go through translateText, so the § colours written in these menus
     * follow the theme colour. When the item has no meta the bare item is returned without a name
     * or lore.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(translateText(name));
            meta.setLore(lore.stream().map(this::translateText).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Swaps the § a and § b colour codes for the {theme} placeholder before colorizing, so
     * "§aBack" is coloured with the configured theme colour rather than fixed green; null becomes
     * an empty string.
     */
    private String translateText(String value) {
        if (value == null) {
            return "";
        }
        return ChatColors.colorize(plugin, value
                .replace("§a", "{theme}")
                .replace("§b", "{theme}"));
    }

    /**
     * Wraps the usage text in the configurable usage message, whose default puts {theme} before
     * the usage text.
     */
    private void sendUsage(CommandSender sender, String text) {
        sender.sendMessage(Messages.message(plugin.getMessages().getWithPlaceholders("usage", "&7Usage: {theme}{usage}", Map.of("usage", text))));
    }

    private String getMessage(String path, String fallback) {
        return plugin.getMessages().get(path, fallback);
    }

    private String formatMessage(String path, String fallback, Map<String, String> placeholders) {
        return plugin.getMessages().getWithPlaceholders(path, fallback, placeholders);
    }

    /**
     * Writes a staff action to the database when logging is enabled for that key; unknown keys are
     * ignored. The entry records the key, not the typed alias, so /ec Steve is stored as
     * /enderchest Steve.
     */
    private void logAction(CommandSender sender, String action, String[] args) {
        if (!commandPermissions.containsKey(action)) {
            return;
        }

        String key = "staff-action-logs.commands." + action;
        // Both config shapes are accepted: a section with an enabled flag, or a plain boolean
        // stored directly at the command's key. A missing entry counts as disabled.
        boolean enabled = plugin.getConfig().contains(key + ".enabled")
                ? plugin.getConfig().getBoolean(key + ".enabled", false)
                : plugin.getConfig().getBoolean(key, false);
        if (!enabled) {
            return;
        }

        UUID senderId = sender instanceof Player player ? player.getUniqueId() : null;
        String fullCommand = "/" + action + (args.length == 0 ? "" : " " + joinArgs(args, 0));
        // A category set in config overrides the built-in grouping from actionCategory.
        String category = plugin.getConfig().getString(key + ".category", actionCategory(action));
        String senderName = sender.getName();
        // Sender id and name are read on the main thread and only plain values go into the async
        // database write.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                plugin.getDatabase().logStaffAction(senderId, senderName, action, category, fullCommand));
    }

    /**
     * Default log category per key; anything not listed, such as litestaff, falls into admin.
     */
    private String actionCategory(String action) {
        return switch (action) {
            case "ban", "tempban", "unban", "extend-ban", "reduce-ban", "mute", "tempmute", "unmute", "extend-mute", "reduce-mute", "warn", "tempwarn", "unwarn", "extend-warn", "reduce-warn", "kick", "kickall", "ipban", "tempipban", "unipban", "punish" -> "punishment";
            case "staffmode", "freeze", "vanish", "fly" -> "staff";
            case "staffchat", "adminchat", "chat" -> "chat";
            case "inventory", "enderchest", "alts" -> "inventory";
            case "tp" -> "teleport";
            case "staffhub", "stafflist", "logs", "punishmentlist", "infractions", "history" -> "admin";
            default -> "admin";
        };
    }

    private String colorize(String text) {
        return ChatColors.colorize(plugin, text);
    }

    /**
     * A null or blank reason becomes punishments.default-reason, which defaults to "No reason
     * provided"; every punishment path and the broadcast formatter use this.
     */
    private String defaultReason(String reason) {
        return reason == null || reason.isBlank() ? plugin.getConfig().getString("punishments.default-reason", "No reason provided") : reason;
    }

    /**
     * Holders of litestaff.showip see the address; others see "[hidden]" when there is no address
     * and a fixed mask otherwise, so the real digits are not shown.
     */
    private String maskIp(CommandSender sender, String ip) {
        if (sender.hasPermission("litestaff.showip")) {
            return ip;
        }
        return ip == null || ip.isBlank() ? "[hidden]" : "###.###.###.###";
    }

    /**
     * Passes no address, so {ip} renders as "Unknown".
     */
    private void broadcastPunishment(CommandSender sender, String actionKey, String target, int id, String reason, String defaultTemplate) {
        broadcastPunishment(sender, actionKey, target, id, reason, null, defaultTemplate);
    }

    /**
     * Sends a punishment notice to each online player holding litestaff.notify.<key>, then to the
     * console. Each viewer gets a line built for them, so address masking follows that viewer's
     * permissions. Viewers who may use /infractions get a component with hover and click, others a
     * plain line.
     */
    private void broadcastPunishment(CommandSender sender, String actionKey, String target, int id, String reason, String ip, String defaultTemplate) {
        // A multi-line message template is joined with newlines; defaultTemplate is used only when no
        // entry is configured.
        String template = String.join("\n", plugin.getMessages().getList("punishments." + actionKey, defaultTemplate));
        boolean hoverEnabled = plugin.getConfig().getBoolean("punishments.hover-enabled", true);
        // The key is lower-cased for the node, so a ban notice needs litestaff.notify.ban and both
        // IP ban forms need litestaff.notify.ipban.
        String permission = "litestaff.notify." + actionKey.toLowerCase(Locale.ROOT);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(permission)) {
                continue;
            }

            // A raw address as the target is masked per viewer like {ip}, in the line and the hover.
            String shownTarget = target != null && target.equals(ip) ? maskIp(player, target) : target;
            String line = formatPunishmentMessage(template, sender, actionKey, shownTarget, id, reason, ip, player);
            Component component = buildChatComponent(line, hoverEnabled, shownTarget, actionKey, id);
            // Only viewers who could run /infractions get the clickable version, since its click
            // runs that command.
            if (player.hasPermission("litestaff.infractions")) {
                player.sendMessage(component);
            } else {
                player.sendMessage(line);
            }
        }

        // The console line uses the raw target without per-viewer masking, and {ip} is masked
        // according to the console sender's own permissions.
        String consoleLine = formatPunishmentMessage(template, sender, actionKey, target, id, reason, ip, Bukkit.getConsoleSender());
        Bukkit.getConsoleSender().sendMessage(consoleLine);
    }

    /**
     * Fills each placeholder in turn and colorizes the result: {id} becomes "#42" for a positive
     * id and "N/A" otherwise, {ip} becomes "Unknown" when there is no address, and {reason} goes
     * through defaultReason again.
     */
    private String formatPunishmentMessage(String template, CommandSender sender, String actionKey, String target, int id, String reason, String ip, CommandSender viewer) {
        String shownIp = ip == null || ip.isBlank() ? "Unknown" : maskIp(viewer, ip);
        String message = template
                .replace("{staff}", sender.getName())
                .replace("{target}", target == null ? "Unknown" : target)
                .replace("{reason}", defaultReason(reason))
                .replace("{ip}", shownIp)
                .replace("{id}", id > 0 ? "#" + id : "N/A")
                .replace("{action}", actionKey.toUpperCase(Locale.ROOT));
        return colorize(message);
    }

    /**
     * Adds a hover with target, action and, for positive ids, the id, plus a click that runs
     * /infractions for the target. With hovers disabled or no target, the plain text component is
     * returned.
     */
    private Component buildChatComponent(String line, boolean hoverEnabled, String target, String actionKey, int id) {
        Component component = Component.text(line);
        if (hoverEnabled && target != null && !target.isBlank()) {
            component = component.hoverEvent(HoverEvent.showText(Component.text("§eTarget: §f" + target + "\n§eAction: §f" + actionKey.toUpperCase(Locale.ROOT) + (id > 0 ? "\n§eID: §f#" + id : "") + "\n§7Click for infractions")))
                    .clickEvent(ClickEvent.runCommand("/infractions " + target));
        }
        return component;
    }

    /**
     * Matches case-insensitively but returns values in their original case and order: prefix "st"
     * keeps "Steve" and "STAFF".
     */
    private List<String> filterByPrefix(Collection<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Online names come first, then offline players the server has seen; the LinkedHashSet drops
     * duplicates while keeping that order. Offline accounts without a stored name are skipped.
     */
    private List<String> playerCompletions(String prefix) {
        Set<String> names = new LinkedHashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && (offline.hasPlayedBefore() || offline.isOnline())) {
                names.add(name);
            }
        }
        return filterByPrefix(names, prefix);
    }

    /**
     * Suggests the top-level preset names under punishment-presets; without that section there are
     * no suggestions.
     */
    private List<String> presetCompletions(String prefix) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("punishment-presets");
        if (section == null) {
            return Collections.emptyList();
        }
        return filterByPrefix(section.getKeys(false), prefix);
    }

    /**
     * An alias from either the command name or the typed label maps to inventory or enderchest.
     * Otherwise the lower-cased command name is returned, not the label, so any other plugin.yml
     * alias resolves to its command's key.
     */
    private String resolveCommandAlias(String commandName, String typedLabel) {
        String normalizedCommand = commandName == null ? "" : commandName.toLowerCase(Locale.ROOT);
        String normalizedLabel = typedLabel == null ? "" : typedLabel.toLowerCase(Locale.ROOT);
        if (isInventoryAlias(normalizedCommand) || isInventoryAlias(normalizedLabel)) {
            return "inventory";
        }
        if (isEnderChestAlias(normalizedCommand) || isEnderChestAlias(normalizedLabel)) {
            return "enderchest";
        }
        return normalizedCommand;
    }

    /**
     * Labels treated as the inventory view command; the list is matched exactly against
     * lower-cased text.
     */
    private boolean isInventoryAlias(String value) {
        return switch (value) {
            case "invsee", "inv", "invview", "viewinv", "viewinventory", "openinv", "openinventory", "playerinventory", "playerinv", "inventorysee", "inspectinv", "inspectinventory" -> true;
            default -> false;
        };
    }

    /**
     * Labels treated as the ender chest view command, matched the same way.
     */
    private boolean isEnderChestAlias(String value) {
        return switch (value) {
            case "ecsee", "ec", "echest", "ender", "endersee", "viewec", "viewender", "viewenderchest", "openec", "openender", "openenderchest", "playerenderchest", "playerec", "echestsee", "inspectec", "inspectenderchest" -> true;
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String key = resolveCommandAlias(command.getName(), label);
        if (args.length == 1) {
            if (key.equals("chat")) {
                return filterByPrefix(CHAT_ARGS, args[0]);
            }
            if (key.equals("litestaff")) {
                return filterByPrefix(List.of("reload"), args[0]);
            }
            if (key.equals("ban") || key.equals("tempban") || key.equals("unban")
                    || key.equals("extend-ban") || key.equals("reduce-ban")
                    || key.equals("mute") || key.equals("tempmute") || key.equals("unmute")
                    || key.equals("warn") || key.equals("tempwarn") || key.equals("unwarn")
                    || key.equals("extend-warn") || key.equals("reduce-warn")
                    || key.equals("extend-mute") || key.equals("reduce-mute")
                    || key.equals("punish")
                    || key.equals("infractions") || key.equals("history")
                    || key.equals("fly") || key.equals("kick")
                    || key.equals("vanish") || key.equals("ipban") || key.equals("tempipban")
                    || key.equals("alts") || key.equals("inventory") || key.equals("enderchest") || key.equals("tp") || key.equals("freeze")) {
                return playerCompletions(args[0]);
            }
        }

        // The second argument of /unwarn completes from the target's active warn reasons, which fits
        // the reason-matching form of the command.
        if (args.length == 2 && key.equals("unwarn")) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            return filterByPrefix(punishmentManager.getActiveWarnReasons(target.getUniqueId()), args[1]);
        }
        if (args.length == 2) {
            if (key.equals("punish")) {
                return presetCompletions(args[1]);
            }
            if (key.equals("tp")) {
                return playerCompletions(args[1]);
            }
        }

        // /tempipban reaches this branch because its second argument is the duration; the other
        // commands listed all take a duration second as well.
        if (args.length == 2 && (key.equals("tempban") || key.equals("tempipban") || key.equals("tempmute")
                || key.equals("tempwarn")
                || key.equals("extend-ban") || key.equals("reduce-ban") || key.equals("extend-warn")
                || key.equals("reduce-warn") || key.equals("extend-mute") || key.equals("reduce-mute"))) {
            return filterByPrefix(DURATION_PRESETS, args[1]);
        }

        // An empty list rather than null, so Bukkit adds no default player-name suggestions for
        // positions not handled above.
        return Collections.emptyList();
    }
}
