// Stand-in for the Paper server API (not a rebuilt server): a console to drive the host by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starts the host with the plug-in that plugin.yml on the class path names (args[0] = data folder,
 * default "run") and reads lines until end of input. Words: join NAME IP, quit NAME, op NAME,
 * perm NAME PERMISSION, as NAME COMMAND LINE, chat NAME MESSAGE, click NAME RAWSLOT, look NAME,
 * give NAME MATERIAL [COUNT], move NAME X Y Z, use NAME SLOT [PLAYER], hit NAME PLAYER, drop NAME,
 * break NAME, place NAME, pickup NAME, tab NAME LINE, tick [N]; any other line, or one starting
 * with a slash, is a console command. Everything players and the console receive is printed with
 * whom it reached, as are log lines, and a player's menu whenever another one opens.
 */
public final class Console {
    private final StandInServer server;
    /** The menu last printed for each player. */
    private final Map<Player, InventoryView> shown = new HashMap<>();
    /** Dropped items not picked up yet, newest last. */
    private final Deque<ItemStack> ground = new ArrayDeque<>();

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    console.run(line.strip(), line.stripLeading());
                } catch (RuntimeException ex) {
                    System.out.println("[error] " + ex);
                }
                console.showNewMenus();
            }
        }
        server.stop();
        System.exit(0);
    }

    /** The raw line keeps its trailing space, so that tab can complete an empty last word. */
    private void run(String line, String raw) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                if (server.join(words[1], words[2]) == null) {
                    System.out.println("[refused " + words[1] + "] " + server.lastRefusal());
                }
            }
            case "quit" -> server.quit(online(words[1]));
            case "op" -> server.getOfflinePlayer(words[1]).setOp(true);
            case "perm" -> server.getOfflinePlayer(words[1]).grant(words[2]);
            case "as" -> server.command(online(words[1]), words[2]);
            case "chat" -> server.chat(online(words[1]), words[2]);
            case "click" -> {
                server.click(online(words[1]), Integer.parseInt(words[2]));
                // A click's work often waits for the next tick, such as the menu it opens.
                server.tick(1);
            }
            case "look" -> show(online(words[1]));
            case "give" -> give(online(words[1]), words[2].split(" "));
            case "move" -> move(online(words[1]), words[2].split(" "));
            case "use" -> use(online(words[1]), words[2].split(" "));
            case "hit" -> report("hit", words[1], server.callEvent(new EntityDamageByEntityEvent(online(words[1]), online(words[2]))));
            case "drop" -> drop(online(words[1]));
            case "break" -> report("break", words[1], server.callEvent(new BlockBreakEvent(online(words[1]))));
            case "place" -> report("place", words[1], server.callEvent(new BlockPlaceEvent(online(words[1]))));
            case "pickup" -> pickup(online(words[1]));
            case "tab" -> {
                String[] rawWords = raw.split(" ", 3);
                System.out.println("[tab " + rawWords[1] + "] " + String.join(", ", server.tabComplete(online(rawWords[1]), rawWords[2])));
            }
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> server.command(server.console(), line);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void report(String action, String name, Cancellable event) {
        System.out.println("[" + action + " " + name + "] " + (event.isCancelled() ? "cancelled by the plug-in" : "done"));
    }

    // ---- menus

    /** Prints the menu of each online player whose open menu is another one than last printed. */
    private void showNewMenus() {
        for (StandInPlayer player : server.getOnlinePlayers()) {
            InventoryView menu = player.openMenu();
            if (menu != shown.get(player)) {
                shown.put(player, menu);
                if (menu != null) {
                    show(player);
                }
            }
        }
    }

    /** The title, then each non-empty slot: raw slot, name (or material) and lore; blank-named filler is left out. */
    private static void show(Player player) {
        InventoryView menu = ((StandInPlayer) player).openMenu();
        if (menu == null) {
            System.out.println("[menu " + player.getName() + "] none open");
            return;
        }
        System.out.println("[menu " + player.getName() + "] " + menu.getTitle());
        Inventory top = menu.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (item == null || meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).isBlank()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + " " + (meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name()));
            if (item.getAmount() > 1) {
                line.append(" x").append(item.getAmount());
            }
            if (meta.hasLore()) {
                meta.getLore().forEach(lore -> line.append(" | ").append(lore));
            }
            System.out.println(line);
        }
    }

    // ---- what players do in the world

    private static void give(Player player, String[] args) {
        ItemStack item = new ItemStack(Material.valueOf(args[0].toUpperCase(Locale.ROOT)), args.length > 1 ? Integer.parseInt(args[1]) : 1);
        System.out.println("[give " + player.getName() + "] " + (store(player.getInventory(), item) ? item : "inventory full"));
    }

    /** Puts the item into the first free storage slot; false when there is none. */
    private static boolean store(PlayerInventory inventory, ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                return true;
            }
        }
        return false;
    }

    private void move(Player player, String[] xyz) {
        Location to = new Location(player.getWorld(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
        server.move(player, to);
        Location at = player.getLocation();
        System.out.println("[at " + player.getName() + "] " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    /** Holds the hotbar slot, then right-clicks the air or, when named, a player. */
    private void use(Player player, String[] args) {
        PlayerInventory inventory = player.getInventory();
        inventory.setHeldItemSlot(Integer.parseInt(args[0]));
        Cancellable event = args.length > 1
                ? server.callEvent(new PlayerInteractEntityEvent(player, online(args[1]), EquipmentSlot.HAND))
                : server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, inventory.getItem(inventory.getHeldItemSlot())));
        report("use", player.getName(), event);
    }

    /** Drops the held item onto the ground unless the plug-in cancels it. */
    private void drop(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        if (held == null) {
            System.out.println("[drop " + player.getName() + "] nothing held");
            return;
        }
        PlayerDropItemEvent event = server.callEvent(new PlayerDropItemEvent(player, () -> held));
        if (!event.isCancelled()) {
            inventory.setItem(inventory.getHeldItemSlot(), null);
            ground.addLast(held);
        }
        report("drop", player.getName(), event);
    }

    /** Picks up the item dropped last unless the plug-in cancels it. */
    private void pickup(Player player) {
        ItemStack item = ground.peekLast();
        if (item == null) {
            System.out.println("[pickup " + player.getName() + "] nothing lies on the ground");
            return;
        }
        EntityPickupItemEvent event = server.callEvent(new EntityPickupItemEvent(player, () -> item));
        if (!event.isCancelled() && store(player.getInventory(), item)) {
            ground.removeLast();
        }
        report("pickup", player.getName(), event);
    }
}
