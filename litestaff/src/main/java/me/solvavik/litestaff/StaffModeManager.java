/*
 * Runs a per-player staff mode that swaps the player's inventory for a row of tool items and
 * forces vanish, then puts back the inventory, vanish and flight state on exit. It also keeps a
 * freeze set that pins players in place. Commands enter through handleStaffModeCommand and
 * handleFreezeCommand. Tool clicks are dispatched by reading the marker lore line that makeTool
 * writes and getToolKey reads back. All state sits in UUID-keyed sets and maps that
 * enableStaffMode fills and disableStaffMode empties, so the two must stay paired; quitting runs
 * the disable path and bans frozen players, while a repeating task warns frozen players every 20
 * ticks.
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

public class StaffModeManager implements Listener {
    /**
     * Prefix of the hidden lore marker; makeTool writes it and getToolKey searches for it, so both
     * sides must use this same constant.
     */
    private static final String STAFF_MODE_ITEM_KEY = "staffmode-item";
    /**
     * The tool keys are compared against the lower-cased suffix returned by getToolKey, so they
     * must stay lower-case or they will never match.
     */
    private static final String ITEM_HUB = "hub";
    private static final String ITEM_VANISH = "vanish";
    private static final String ITEM_RANDOM_TP = "randomtp";
    private static final String ITEM_INSPECT = "inspect";
    private static final String ITEM_FREEZE = "freeze";
    private static final String ITEM_STAFFLIST = "stafflist";
    private static final String ITEM_INFRACTIONS = "infractions";

    private final Litestaff plugin;
    /**
     * Membership here is the only check the event handlers use to decide whether a player's clicks
     * and drops are treated as staff tool use.
     */
    private final Set<UUID> staffModePlayers = new HashSet<>();
    private final Set<UUID> frozenPlayers = new HashSet<>();
    /**
     * These snapshots are taken in enableStaffMode and removed in disableStaffMode; a missing
     * entry reads as false on restore.
     */
    private final Map<UUID, Boolean> wasVanishedBeforeStaffMode = new HashMap<>();
    private final Map<UUID, Boolean> wasFlightAllowedBeforeStaffMode = new HashMap<>();
    private final Map<UUID, Boolean> wasFlyingBeforeStaffMode = new HashMap<>();
    /**
     * Saved gear is kept only in memory, keyed by player, until disableStaffMode hands it back.
     */
    private final Map<UUID, ItemStack[]> storedInventories = new HashMap<>();
    private final Map<UUID, ItemStack[]> storedArmor = new HashMap<>();
    private final Map<UUID, ItemStack> storedOffhands = new HashMap<>();

    /**
     * Each construction registers another listener and starts another timer, so only one instance
     * should be made per plugin.
     */
    public StaffModeManager(Litestaff plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startFrozenIndicatorTask();
    }

    /**
     * Always returns true, so the command framework never prints its own usage; every usage
     * message is sent from here.
     */
    public boolean handleStaffModeCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players can use staff mode."));
            return true;
        }
        // Any argument at all is rejected, because the command only toggles the caller's own mode.
        if (args.length > 0) {
            sender.sendMessage(Messages.message("\u00a77Usage: \u00a7a/staffmode"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (staffModePlayers.contains(uuid)) {
            disableStaffMode(player);
        } else {
            enableStaffMode(player);
        }
        return true;
    }

    /**
     * Works from the console as well, but the actor is passed by name, so toggleFreeze finds no
     * player for it and sends no confirmation.
     */
    public boolean handleFreezeCommand(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(Messages.message("\u00a77Usage: \u00a7a/freeze <player>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Messages.error("Player not found."));
            return true;
        }
        toggleFreeze(target, sender.getName());
        return true;
    }

    private void enableStaffMode(Player player) {
        UUID uuid = player.getUniqueId();
        // The player is added before the snapshots are taken, so the event handlers treat them as
        // in staff mode from this point on.
        staffModePlayers.add(uuid);

        // With no command manager the player counts as not vanished, which also makes
        // disableStaffMode pass false when it restores vanish.
        boolean wasVanished = plugin.getCommandManager() != null && plugin.getCommandManager().isVanished(uuid);
        wasVanishedBeforeStaffMode.put(uuid, wasVanished);
        wasFlightAllowedBeforeStaffMode.put(uuid, player.getAllowFlight());
        wasFlyingBeforeStaffMode.put(uuid, player.isFlying());

        // The snapshot must come before inv.clear() below, or the saved gear would be empty.
        PlayerInventory inv = player.getInventory();
        storedInventories.put(uuid, inv.getContents());
        storedArmor.put(uuid, inv.getArmorContents());
        storedOffhands.put(uuid, inv.getItemInOffHand());

        inv.clear();
        inv.setArmorContents(null);
        inv.setItemInOffHand(null);

        // Slots 0 to 6 of the hotbar each hold one tool, and every tool carries its key as a
        // hidden lore line.
        inv.setItem(0, makeTool(Material.NETHER_STAR, "\u00a7aStaff Hub", ITEM_HUB, List.of("\u00a77Open the staff hub")));
        inv.setItem(1, makeTool(Material.ENDER_EYE, "\u00a7aToggle Vanish", ITEM_VANISH, List.of("\u00a77Toggle vanish mode")));
        inv.setItem(2, makeTool(Material.COMPASS, "\u00a7aRandom Teleport", ITEM_RANDOM_TP, List.of("\u00a77Teleport to a random online player")));
        inv.setItem(3, makeTool(Material.CHEST, "\u00a7aInventory Inspect", ITEM_INSPECT, List.of("\u00a77Right click a player to inspect")));
        inv.setItem(4, makeTool(Material.PACKED_ICE, "\u00a7bFreeze Player", ITEM_FREEZE, List.of("\u00a77Right click a player to freeze/unfreeze")));
        inv.setItem(5, makeTool(Material.PLAYER_HEAD, "\u00a7aStaff List", ITEM_STAFFLIST, List.of("\u00a77Open the staff list menu")));
        inv.setItem(6, makeTool(Material.BOOK, "\u00a7aInfractions", ITEM_INFRACTIONS, List.of("\u00a77Right click a player to view infractions")));

        // Vanish is switched on only if it was off, and disableStaffMode later sets it back to the
        // recorded value.
        if (!wasVanished && plugin.getCommandManager() != null) {
            plugin.getCommandManager().setVanished(player, true, player);
        }

        player.sendMessage(Messages.info("Staff mode enabled."));
    }

    private void disableStaffMode(Player player) {
        UUID uuid = player.getUniqueId();
        staffModePlayers.remove(uuid);

        PlayerInventory inv = player.getInventory();
        inv.clear();

        // remove both fetches and discards the saved gear, so a second disable cannot restore it
        // twice; when nothing was saved the inventory simply stays cleared.
        ItemStack[] contents = storedInventories.remove(uuid);
        ItemStack[] armor = storedArmor.remove(uuid);
        ItemStack offhand = storedOffhands.remove(uuid);

        if (contents != null) {
            inv.setContents(contents);
        }
        if (armor != null) {
            inv.setArmorContents(armor);
        }
        // A missing offhand is written as AIR so the staff tool state cannot linger in that slot.
        inv.setItemInOffHand(offhand == null ? new ItemStack(Material.AIR) : offhand);

        // Vanish returns to its state before staff mode, even if the player toggled vanish while
        // in staff mode.
        boolean wasVanished = wasVanishedBeforeStaffMode.getOrDefault(uuid, false);
        wasVanishedBeforeStaffMode.remove(uuid);

        if (plugin.getCommandManager() != null) {
            plugin.getCommandManager().setVanished(player, wasVanished, player);
        }

        boolean allowFlight = wasFlightAllowedBeforeStaffMode.getOrDefault(uuid, false);
        boolean wasFlying = wasFlyingBeforeStaffMode.getOrDefault(uuid, false);
        wasFlightAllowedBeforeStaffMode.remove(uuid);
        wasFlyingBeforeStaffMode.remove(uuid);
        // Flying is cleared whenever flight is no longer allowed, because a player cannot keep
        // flying without permission to fly.
        player.setAllowFlight(allowFlight);
        if (!allowFlight) {
            player.setFlying(false);
        } else {
            player.setFlying(wasFlying);
        }

        player.sendMessage(Messages.warning("Staff mode disabled."));
    }

    /**
     * The same call both freezes and unfreezes, and the actor is looked up again by exact name
     * only to send a confirmation.
     */
    private void toggleFreeze(Player target, String actor) {
        UUID uuid = target.getUniqueId();
        if (frozenPlayers.contains(uuid)) {
            frozenPlayers.remove(uuid);
            target.sendMessage(Messages.warning("You are no longer frozen."));
            Player staff = Bukkit.getPlayerExact(actor);
            if (staff != null) {
                staff.sendMessage(Messages.info("Unfroze " + target.getName() + "."));
            }
            return;
        }

        frozenPlayers.add(uuid);
        target.sendMessage(Messages.error("You are frozen. Do not log out."));
        Player staff = Bukkit.getPlayerExact(actor);
        if (staff != null) {
            staff.sendMessage(Messages.info("Froze " + target.getName() + "."));
        }
    }

    private void startFrozenIndicatorTask() {
        // Runs on the server thread with no delay and a 20-tick period, resending the action-bar
        // warning to every frozen player who is online.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (UUID uuid : frozenPlayers) {
                Player frozen = Bukkit.getPlayer(uuid);
                if (frozen != null && frozen.isOnline()) {
                    frozen.sendActionBar(Component.text("You are frozen. Do not log out.", NamedTextColor.RED));
                }
            }
        }, 0L, 20L);
    }

    /**
     * For the key "freeze", the lore ends with the line "§8staffmode-item:freeze". If the item has
     * no meta, no marker is written and getToolKey will never recognise the item.
     */
    private ItemStack makeTool(Material material, String name, String key, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> loreWithMarker = new ArrayList<>(lore);
            // Hidden marker line used by getToolKey to identify staff tools
            loreWithMarker.add("\u00a78" + STAFF_MODE_ITEM_KEY + ":" + key);
            meta.setDisplayName(name);
            meta.setLore(loreWithMarker);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Strips colour codes and returns the suffix of the first lore line that starts with the
     * marker, in lower case; "staffmode-item:Freeze" gives "freeze". Any item with such a line
     * counts as a tool, wherever it came from.
     */
    private String getToolKey(ItemStack item) {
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
            String plain = ChatColor.stripColor(line);
            if (plain != null && plain.startsWith(STAFF_MODE_ITEM_KEY + ":")) {
                return plain.substring((STAFF_MODE_ITEM_KEY + ":").length()).toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * Inspect, freeze and infractions fall through to the empty default, because they need a
     * clicked player and are handled in onStaffModeEntityUse.
     */
    private void useTool(Player player, String key) {
        switch (key) {
            case ITEM_HUB -> player.performCommand("staffhub");
            case ITEM_VANISH -> player.performCommand("vanish");
            case ITEM_RANDOM_TP -> randomTeleport(player);
            case ITEM_STAFFLIST -> player.performCommand("stafflist");
            default -> {
            }
        }
    }

    /**
     * Picks uniformly among every online player except the caller, and refuses when the caller is
     * alone on the server.
     */
    private void randomTeleport(Player player) {
        List<Player> options = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.getUniqueId().equals(player.getUniqueId())) {
                options.add(online);
            }
        }
        if (options.isEmpty()) {
            player.sendMessage(Messages.error("No other online players to teleport to."));
            return;
        }
        Player target = options.get(new Random().nextInt(options.size()));
        player.teleport(target.getLocation());
        player.sendMessage(Messages.info("Teleported to " + target.getName() + "."));
    }

    /**
     * Only right clicks with a tagged item in staff mode reach useTool. The event is cancelled for
     * every tool, so the item's normal use, such as placing the chest, does not also happen.
     */
    @EventHandler
    public void onStaffModeUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!staffModePlayers.contains(player.getUniqueId())) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        String key = getToolKey(event.getItem());
        if (key == null) {
            return;
        }

        event.setCancelled(true);
        // These tools act on a clicked player and are handled in onStaffModeEntityUse
        if (ITEM_INSPECT.equals(key) || ITEM_FREEZE.equals(key) || ITEM_INFRACTIONS.equals(key)) {
            return;
        }

        useTool(player, key);
    }

    /**
     * This event fires once for each hand, so the off-hand pass is skipped to keep one click from
     * acting twice.
     */
    @EventHandler
    public void onStaffModeEntityUse(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        if (!staffModePlayers.contains(player.getUniqueId())) {
            return;
        }

        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }

        // The tool is read from the main hand rather than from the event, which matches the hand
        // check above.
        String key = getToolKey(player.getInventory().getItemInMainHand());
        if (key == null) {
            return;
        }

        if (ITEM_INSPECT.equals(key)) {
            event.setCancelled(true);
            player.performCommand("invsee " + target.getName());
            return;
        }

        if (ITEM_FREEZE.equals(key)) {
            event.setCancelled(true);
            toggleFreeze(target, player.getName());
            return;
        }

        if (ITEM_INFRACTIONS.equals(key)) {
            event.setCancelled(true);
            player.performCommand("infractions " + target.getName());
        }
    }

    /**
     * Only x, y and z are compared, so a frozen player can still turn their head. Any change in
     * position snaps the player back to where they were.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenMove(PlayerMoveEvent event) {
        if (!frozenPlayers.contains(event.getPlayer().getUniqueId())) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        // A null destination is left alone, because there is no position to compare against.
        if (to == null) {
            return;
        }

        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setTo(from);
        }
    }

    /**
     * Frozen players cannot hurt other entities, but this handler does nothing to stop others from
     * damaging them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFrozenDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (frozenPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only tagged tools are protected, and only while the player is in staff mode.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStaffModeDrop(PlayerDropItemEvent event) {
        if (!staffModePlayers.contains(event.getPlayer().getUniqueId())) {
            return;
        }
        if (getToolKey(event.getItemDrop().getItemStack()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The player is removed from the frozen set before banning, so the ban is issued once. The
        // ban lasts one hour from the moment they quit and is recorded as issued by "Console".
        if (frozenPlayers.remove(uuid)) {
            long expiresAt = System.currentTimeMillis() + Durations.parseDuration("1h");
            plugin.getPunishmentManager().addBan(uuid, player.getName(), "logged out while freezed", "Console", expiresAt);
        }
        // Restoring on quit puts the player's real gear back before they leave, so the tools are
        // not what remains in their inventory.
        if (staffModePlayers.contains(uuid)) {
            disableStaffMode(player);
        }
    }
}
