// Stand-in for the Paper server API (not a rebuilt server): the host's player.
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * One object per name for the server's lifetime, online or not; what it receives while online is
 * kept for tests. Inventory, ender chest and location survive a rejoin; flight, hidden players,
 * the open view and the cursor start fresh.
 */
public final class StandInPlayer implements Player {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    /** The view when no menu is open: the 5 crafting slots over the player's inventory. */
    private final InventoryView ownView = new InventoryView(this, new Inventory(this, 5, "Crafting"));
    private final Set<String> permissions = new HashSet<>();
    /** Hidden player's UUID to the plug-ins hiding it. */
    private final Map<UUID, Set<Plugin>> hiddenBy = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private InventoryView openView;
    private ItemStack cursor;
    private Location location;
    private InetSocketAddress address;
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean allowFlight;
    private boolean flying;
    private long lastSeen;
    private String kickMessage;

    StandInPlayer(StandInServer server, String name, UUID uniqueId, Location spawn) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = spawn;
    }

    // ---- identity and state

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getLastSeen() {
        return online ? System.currentTimeMillis() : lastSeen;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    /** Full health; nothing in the stand-in hurts players. */
    @Override
    public double getHealth() {
        return 20.0;
    }

    /** Full food; nothing in the stand-in makes players hungry. */
    @Override
    public int getFoodLevel() {
        return 20;
    }

    // ---- permissions: an operator has every permission, others only those granted

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public void grant(String permission) {
        permissions.add(permission.toLowerCase(Locale.ROOT));
    }

    public void revoke(String permission) {
        permissions.remove(permission.toLowerCase(Locale.ROOT));
    }

    // ---- what the player receives (dropped while offline, as on a server)

    @Override
    public void sendMessage(String message) {
        if (online) {
            messages.add(message);
            server.echo("[to " + name + "] " + message);
        }
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            components.add(message);
            messages.add(PLAIN.serialize(message));
            server.echo("[to " + name + "] " + PLAIN.serialize(message));
        }
    }

    @Override
    public void sendActionBar(Component message) {
        if (online) {
            actionBars.add(PLAIN.serialize(message));
            server.echo("[actionbar " + name + "] " + PLAIN.serialize(message));
        }
    }

    /** Every message received, String ones as they are and Components as plain text, oldest first. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** The Component messages themselves, oldest first. */
    public List<Component> components() {
        return Collections.unmodifiableList(components);
    }

    /** Action bars as plain text, oldest first. */
    public List<String> actionBars() {
        return Collections.unmodifiableList(actionBars);
    }

    /** The message of the last kick, or null if never kicked. */
    public String kickMessage() {
        return kickMessage;
    }

    public void clearMessages() {
        messages.clear();
        components.clear();
        actionBars.clear();
    }

    @Override
    public void kickPlayer(String message) {
        if (online) {
            kickMessage = message;
            server.echo("[kicked " + name + "] " + message);
            server.disconnect(this);
        }
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    // ---- visibility

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            hiddenBy.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> plugins = hiddenBy.get(player.getUniqueId());
        if (plugins != null) {
            plugins.remove(plugin);
            if (plugins.isEmpty()) {
                hiddenBy.remove(player.getUniqueId());
            }
        }
    }

    /** False while any plug-in hides that player from this one. */
    @Override
    public boolean canSee(Player player) {
        return !hiddenBy.containsKey(player.getUniqueId());
    }

    // ---- flight and position

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Forbidding flight also ends flying. */
    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeView();
        openView = new InventoryView(this, top);
        return openView;
    }

    @Override
    public void closeInventory() {
        closeView();
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    /** The open menu's view, or null when none is open. */
    InventoryView openMenu() {
        return openView;
    }

    /** Nothing to resend: there is no client. */
    @Override
    public void updateInventory() {
    }

    /** The item held on the mouse cursor, or null. */
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    /** Fires the close event for an open menu; the cursor item goes back to the first free slot (lost if full). */
    private void closeView() {
        InventoryView closing = openView;
        openView = null;
        if (cursor != null) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, cursor);
                    break;
                }
            }
            cursor = null;
        }
        if (closing != null) {
            server.callEvent(new InventoryCloseEvent(closing));
        }
    }

    // ---- sessions, driven by the host

    void goOnline(InetSocketAddress from) {
        online = true;
        address = from;
        allowFlight = false;
        flying = false;
        hiddenBy.clear();
        openView = null;
        cursor = null;
    }

    void goOffline() {
        online = false;
        lastSeen = System.currentTimeMillis();
    }

    void markPlayed() {
        playedBefore = true;
    }

    @Override
    public String toString() {
        return name;
    }
}
