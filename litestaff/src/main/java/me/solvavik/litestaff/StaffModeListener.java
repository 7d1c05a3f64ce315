/*
 * Runs a toggleable staff mode and a freeze feature for a Bukkit server. Turning staff mode on
 * saves a player's vanish state, flight flags and inventory into maps keyed by UUID, then fills
 * the hotbar with tool items whose action is hidden in a lore tag. Turning it off restores from
 * those maps and removes the entries, so the maps and staffModeUsers must change together;
 * quitting also goes through disableStaffMode. Right-click handlers read the tag on the held item:
 * clicks on air or blocks run executeStaffAction, and clicks on a player run inspect, freeze or
 * infractions. Frozen players are snapped back when they move, reminded every second by a
 * repeating task, and given a punishment entry if they quit.
 */
package me.solvavik.litestaff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class StaffModeListener implements Listener {

    /**
     * Marker written into every tool's lore as tag:action. getStaffItemAction finds this line
     * after stripping colors, and that is how a staff tool is told apart from an ordinary item
     * with the same material or name.
     */
    private static final String STAFF_ITEM_TAG = "staffmode-item";
    /**
     * Action names stored after the tag. They must stay lowercase, because getStaffItemAction
     * lowercases what it reads before it is compared with these constants.
     */
    private static final String HUB_ACTION = "hub";
    private static final String VANISH_ACTION = "vanish";
    private static final String RANDOM_TP_ACTION = "randomtp";
    private static final String INSPECT_ACTION = "inspect";
    private static final String FREEZE_ACTION = "freeze";
    private static final String STAFF_LIST_ACTION = "stafflist";
    private static final String INFRACTIONS_ACTION = "infractions";

    private final Litestaff plugin;
    /**
     * UUIDs now in staff mode. Membership decides which way the command toggles and lets the
     * interact, drop and quit handlers act.
     */
    private final Set<UUID> staffModeUsers = new HashSet<>();
    /**
     * Shared by the repeating action-bar task and the move, damage and quit handlers. An entry
     * leaves only on unfreeze or on quit.
     */
    private final Set<UUID> frozenPlayers = new HashSet<>();
    /**
     * Snapshots taken in enableStaffMode and removed in disableStaffMode. When an entry is
     * missing, disable falls back to false or to an empty inventory.
     */
    private final Map<UUID, Boolean> previousVanishStates = new HashMap<>();
    private final Map<UUID, Boolean> previousAllowFlight = new HashMap<>();
    private final Map<UUID, Boolean> previousFlyingStates = new HashMap<>();
    private final Map<UUID, ItemStack[]> savedContents = new HashMap<>();
    private final Map<UUID, ItemStack[]> savedArmorContents = new HashMap<>();
    private final Map<UUID, ItemStack> savedOffHandItems = new HashMap<>();

    /**
     * Registers the handlers and starts the freeze reminder timer. All state lives in this
     * instance, so it is meant to be built once.
     */
    public StaffModeListener(Litestaff plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        scheduleFrozenActionBar();
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text. Any argument gets
     * this method's usage line instead.
     */
    public boolean toggleStaffMode(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Messages.error(getMessage("staff-mode.only-players", "Only players can use staff mode.")));
            return true;
        }

        if (args.length > 0) {
            sender.sendMessage(Messages.message("\u00a77Usage: \u00a7a/staffmode"));
            return true;
        }

        UUID id = p.getUniqueId();
        if (staffModeUsers.contains(id)) {
            disableStaffMode(p);
        } else {
            enableStaffMode(p);
        }
        return true;
    }

    /**
     * Can be run by a player or by the console. The target must be online and match the name
     * exactly. Only the sender's name is passed on, and toggleFreeze looks the staff player up
     * again by that name to send feedback.
     */
    public boolean toggleFreeze(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(Messages.message("\u00a77Usage: \u00a7a/freeze <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Messages.error(getMessage("player-not-found", "Player not found.")));
            return true;
        }

        toggleFreeze(target, sender.getName());
        return true;
    }

    private void enableStaffMode(Player p) {
        UUID id = p.getUniqueId();
        staffModeUsers.add(id);
        // With no command manager, vanish is recorded as false and is never changed on
        // enable or disable.
        boolean wasVanished = plugin.getCommandManager() != null && plugin.getCommandManager().isVanished(id);
        previousVanishStates.put(id, wasVanished);
        previousAllowFlight.put(id, p.getAllowFlight());
        previousFlyingStates.put(id, p.isFlying());

        PlayerInventory inv = p.getInventory();
        // The snapshot must be taken before clear() below, otherwise there would be nothing to
        // restore on disable.
        savedContents.put(id, inv.getContents());
        savedArmorContents.put(id, inv.getArmorContents());
        savedOffHandItems.put(id, inv.getItemInOffHand());

        // Empties the contents, armor and off hand so that only the tools placed below remain.
        inv.clear();
        inv.setArmorContents(null);
        inv.setItemInOffHand(null);

        // Hotbar slots 0 to 6 hold the tools. Handlers identify each tool only by the action in
        // its lore tag, not by its material or display name.
        inv.setItem(0, createStaffItem(Material.NETHER_STAR, "\u00a7aStaff Hub", HUB_ACTION, List.of("\u00a77Open the staff hub")));
        inv.setItem(1, createStaffItem(Material.ENDER_EYE, "\u00a7aToggle Vanish", VANISH_ACTION, List.of("\u00a77Toggle vanish mode")));
        inv.setItem(2, createStaffItem(Material.COMPASS, "\u00a7aRandom Teleport", RANDOM_TP_ACTION, List.of("\u00a77Teleport to a random online player")));
        inv.setItem(3, createStaffItem(Material.CHEST, "\u00a7aInventory Inspect", INSPECT_ACTION, List.of("\u00a77Right click a player to inspect")));
        inv.setItem(4, createStaffItem(Material.PACKED_ICE, "\u00a7bFreeze Player", FREEZE_ACTION, List.of("\u00a77Right click a player to freeze/unfreeze")));
        inv.setItem(5, createStaffItem(Material.PLAYER_HEAD, "\u00a7aStaff List", STAFF_LIST_ACTION, List.of("\u00a77Open the staff list menu")));
        inv.setItem(6, createStaffItem(Material.BOOK, "\u00a7aInfractions", INFRACTIONS_ACTION, List.of("\u00a77Right click a player to view infractions")));

        // Vanishes the player only if they were not already vanished, so disable can put back
        // exactly the earlier state.
        if (!wasVanished && plugin.getCommandManager() != null) {
            plugin.getCommandManager().setVanished(p, true, p);
        }
        p.sendMessage(Messages.info(getMessage("staff-mode.enabled", "Staff mode enabled.")));
    }

    /**
     * Reverses enableStaffMode. It is called from the command toggle and from onQuit.
     */
    private void disableStaffMode(Player p) {
        UUID id = p.getUniqueId();
        staffModeUsers.remove(id);

        PlayerInventory inv = p.getInventory();
        // Clears first so the tools never survive. With no saved snapshot the player is left with
        // an empty inventory.
        inv.clear();
        ItemStack[] contents = savedContents.remove(id);
        ItemStack[] armor = savedArmorContents.remove(id);
        ItemStack offHand = savedOffHandItems.remove(id);

        if (contents != null) {
            inv.setContents(contents);
        }
        if (armor != null) {
            inv.setArmorContents(armor);
        }
        // The off hand is always overwritten, with air when nothing was saved.
        inv.setItemInOffHand(offHand == null ? new ItemStack(Material.AIR) : offHand);

        // Puts vanish back to its state before enable. With no record this defaults to not
        // vanished.
        boolean wasVanished = previousVanishStates.getOrDefault(id, false);
        previousVanishStates.remove(id);
        if (plugin.getCommandManager() != null) {
            plugin.getCommandManager().setVanished(p, wasVanished, p);
        }

        boolean prevAllow = previousAllowFlight.getOrDefault(id, false);
        boolean prevFlying = previousFlyingStates.getOrDefault(id, false);
        previousAllowFlight.remove(id);
        previousFlyingStates.remove(id);
        p.setAllowFlight(prevAllow);
        // Flying is forced off when flight is not allowed. Otherwise the saved flying flag is
        // restored.
        if (!prevAllow) {
            p.setFlying(false);
        } else {
            p.setFlying(prevFlying);
        }

        p.sendMessage(Messages.warning(getMessage("staff-mode.disabled", "Staff mode disabled.")));
    }

    /**
     * Unfreezing needs no permission check. Only freezing a target that is not already frozen
     * checks the exempt permission. Staff feedback goes to the player whose exact name matches
     * staffName; only the protected case falls back to the console when no such player is found.
     */
    private void toggleFreeze(Player target, String staffName) {
        UUID targetId = target.getUniqueId();
        if (frozenPlayers.contains(targetId)) {
            frozenPlayers.remove(targetId);
            target.sendMessage(Messages.warning(getMessage("freeze.unfrozen-target", "You are no longer frozen.")));
            Player staff = Bukkit.getPlayerExact(staffName);
            if (staff != null) {
                staff.sendMessage(Messages.info(getFormattedMessage("freeze.unfrozen-staff", "Unfroze {player}.", Map.of("player", target.getName()))));
            }
            return;
        }

        if (target.hasPermission("litestaff.exempt.freeze")) {
            Player staff = Bukkit.getPlayerExact(staffName);
            if (staff != null) {
                staff.sendMessage(Messages.error(getFormattedMessage("freeze.protected", "{player} is protected from freeze.", Map.of("player", target.getName()))));
            } else {
                Bukkit.getConsoleSender().sendMessage(Messages.error(getFormattedMessage("freeze.protected", "{player} is protected from freeze.", Map.of("player", target.getName()))));
            }
            return;
        }

        frozenPlayers.add(targetId);
        target.sendMessage(Messages.error(getMessage("freeze.frozen-target", "You are frozen. Do not log out.")));
        Player staff = Bukkit.getPlayerExact(staffName);
        if (staff != null) {
            staff.sendMessage(Messages.info(getFormattedMessage("freeze.frozen-staff", "Froze {player}.", Map.of("player", target.getName()))));
        }
    }

    /**
     * Every 20 ticks, starting at once, shows the red reminder on the action bar of each online
     * frozen player. Offline UUIDs are skipped but stay in the set.
     */
    private void scheduleFrozenActionBar() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (UUID id : frozenPlayers) {
                Player target = Bukkit.getPlayer(id);
                if (target != null && target.isOnline()) {
                    target.sendActionBar(Component.text("You are frozen. Do not log out.", NamedTextColor.RED));
                }
            }
        }, 0L, 20L);
    }

    /**
     * Adds the tag line after the visible lore, then themes the name and every lore line. If the
     * item has no meta it is returned untagged, and then no handler treats it as a staff tool.
     */
    private ItemStack createStaffItem(Material material, String name, String action, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> loreWithTag = new ArrayList<>(lore);
            // For example, the freeze action gives a lore line that reads staffmode-item:freeze
            // once its color code is stripped.
            loreWithTag.add("\u00a78" + STAFF_ITEM_TAG + ":" + action);
            meta.setDisplayName(applyTheme(name));
            meta.setLore(loreWithTag.stream().map(this::applyTheme).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Replaces the two color codes used by the tool names with the {theme} placeholder and passes
     * the result to ChatColors.colorize. A null input becomes an empty string.
     */
    private String applyTheme(String input) {
        if (input == null) {
            return "";
        }
        return ChatColors.colorize(plugin, input
                .replace("\u00a7a", "{theme}")
                .replace("\u00a7b", "{theme}"));
    }

    private String getMessage(String path, String fallback) {
        return plugin.getMessages().get(path, fallback);
    }

    private String getFormattedMessage(String path, String fallback, Map<String, String> placeholders) {
        return plugin.getMessages().getWithPlaceholders(path, fallback, placeholders);
    }

    /**
     * Returns the text after the tag on the first tagged lore line, lowercased. Returns null for a
     * null item, missing meta, no lore or no tagged line. Colors are stripped before the
     * startsWith check, so the color prefix on the tag line does not block the match; a line
     * reading staffmode-item:Freeze yields freeze.
     */
    private String getStaffItemAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) {
            return null;
        }
        for (String line : meta.getLore()) {
            if (line == null) {
                continue;
            }
            String stripped = ChatColor.stripColor(line);
            if (stripped == null || !stripped.startsWith(STAFF_ITEM_TAG + ":")) {
                continue;
            }
            return stripped.substring((STAFF_ITEM_TAG + ":").length()).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Runs only the tools that need no target. Hub, vanish and staff list are dispatched as
     * commands issued by the player. Any other action, including the three target tools, does
     * nothing here.
     */
    private void executeStaffAction(Player p, String action) {
        switch (action) {
            case HUB_ACTION -> p.performCommand("staffhub");
            case VANISH_ACTION -> p.performCommand("vanish");
            case RANDOM_TP_ACTION -> teleportToRandomPlayer(p);
            case STAFF_LIST_ACTION -> p.performCommand("stafflist");
            default -> {
            }
        }
    }

    /**
     * Chooses uniformly among all online players except the caller, using a new Random on each
     * call.
     */
    private void teleportToRandomPlayer(Player p) {
        List<Player> candidates = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.getUniqueId().equals(p.getUniqueId())) {
                candidates.add(online);
            }
        }
        if (candidates.isEmpty()) {
            p.sendMessage(Messages.error(getMessage("staff-mode.random-tp-none", "No other online players to teleport to.")));
            return;
        }

        Player target = candidates.get(new Random().nextInt(candidates.size()));
        p.teleport(target.getLocation());
        p.sendMessage(Messages.info(getFormattedMessage("staff-mode.random-tp-success", "Teleported to {player}.", Map.of("player", target.getName()))));
    }

    @EventHandler
    public void onStaffModeUse(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        if (!staffModeUsers.contains(p.getUniqueId())) {
            return;
        }
        Action action = event.getAction();
        // Only right clicks trigger tools; left clicks pass through untouched.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        String staffAction = getStaffItemAction(event.getItem());
        if (staffAction == null) {
            return;
        }
        // Cancelled so that the held item's normal use does not also happen, such as throwing the
        // ender eye or placing the chest.
        event.setCancelled(true);
        // These items act on a right-clicked player, handled in onStaffModeEntityUse
        if (INSPECT_ACTION.equals(staffAction) || FREEZE_ACTION.equals(staffAction) || INFRACTIONS_ACTION.equals(staffAction)) {
            return;
        }
        executeStaffAction(p, staffAction);
    }

    @EventHandler
    public void onStaffModeEntityUse(PlayerInteractEntityEvent event) {
        // This event fires once for each hand, so only the main-hand event goes on and a single
        // click acts once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player p = event.getPlayer();
        if (!staffModeUsers.contains(p.getUniqueId())) {
            return;
        }
        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }
        // Reads the main-hand item, matching the hand filter above.
        String staffAction = getStaffItemAction(p.getInventory().getItemInMainHand());
        if (staffAction == null) {
            return;
        }

        if (INSPECT_ACTION.equals(staffAction)) {
            event.setCancelled(true);
            p.performCommand("inventory " + target.getName());
            return;
        }

        if (FREEZE_ACTION.equals(staffAction)) {
            event.setCancelled(true);
            toggleFreeze(target, p.getName());
            return;
        }

        if (INFRACTIONS_ACTION.equals(staffAction)) {
            event.setCancelled(true);
            p.performCommand("infractions " + target.getName());
        }
    }

    /**
     * HIGHEST priority with ignoreCancelled means it runs after the other handlers and skips moves
     * that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenMove(PlayerMoveEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (!frozenPlayers.contains(id)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Only x, y and z are compared, so a frozen player may still turn their head. Any change
        // of position sends them back to the from location.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }
        event.setTo(from);
    }

    /**
     * Cancels damage dealt by a frozen player. Damage dealt to a frozen player is left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p)) {
            return;
        }
        if (frozenPlayers.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * While in staff mode, tagged tools cannot be dropped; other items still can.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStaffModeDrop(PlayerDropItemEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (!staffModeUsers.contains(id)) {
            return;
        }
        if (getStaffItemAction(event.getItemDrop().getItemStack()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Quitting while frozen removes the freeze and adds a punishment entry credited to
        // Console. Its expiry is now plus parseDuration("1h"), which is 3,600,000 ms. A ban that
        // staff gave, whose kick is this quit, stays.
        if (frozenPlayers.remove(id) && !plugin.getPunishmentManager().isBanned(id)) {
            long expiry = System.currentTimeMillis() + Durations.parseDuration("1h");
            plugin.getPunishmentManager().addBan(id, player.getName(), "logged out while freezed", "Console", expiry);
        }
        // Disables staff mode so the saved inventory and flight states are put back before the
        // player leaves. Vanish is not: quitting ends it.
        if (staffModeUsers.contains(id)) {
            previousVanishStates.remove(id);
            disableStaffMode(player);
        }
    }
}
