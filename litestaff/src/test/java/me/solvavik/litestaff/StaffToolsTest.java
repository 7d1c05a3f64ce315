/*
 * Exercises freeze, vanish, fly, teleport and staff mode by running commands and firing Bukkit
 * events through the test server. Each test then reads back location, visibility, inventory and
 * whether each event was cancelled. The helpers build locations in the main world and compare them
 * by world and coordinates. They also turn an event's cancel flag into a boolean, so each
 * listener's decision can be asserted directly.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import me.solvavik.litestaff.database.PunishmentDatabase;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StaffToolsTest extends PluginTest {

    /**
     * One item shared by the pickup and drop events.
     */
    private static final ItemStack PAPER = new ItemStack(Material.PAPER);

    private Location at(double x, double y, double z) {
        return new Location(server.getWorld("world"), x, y, z);
    }

    /**
     * Compares world name and x, y, z in one string and ignores yaw and pitch, naming the player
     * on failure.
     */
    private static void assertAt(Location expected, StandInPlayer player) {
        Location actual = player.getLocation();
        assertEquals(expected.getWorld().getName() + " " + expected.getX() + " " + expected.getY() + " " + expected.getZ(),
                actual.getWorld().getName() + " " + actual.getX() + " " + actual.getY() + " " + actual.getZ(), player.getName());
    }

    /**
     * Every player made here joins from the same address.
     */
    private StandInPlayer player(String name, String... permissions) {
        StandInPlayer player = join(name, "10.0.0.2");
        Arrays.stream(permissions).forEach(player::grant);
        return player;
    }

    private static void assertTitle(String expected, StandInPlayer player) {
        String title = ChatColor.stripColor(player.getOpenInventory().getTitle());
        assertTrue(title.contains(expected), title);
    }

    /**
     * Fires the event through the registered listeners. The cast requires a cancellable event.
     */
    private boolean cancelled(Event event) {
        return ((Cancellable) server.callEvent(event)).isCancelled();
    }

    /**
     * Right-clicks air holding whatever sits in that hotbar slot.
     */
    private boolean rightClick(StandInPlayer player, int slot) {
        return cancelled(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(slot)));
    }

    /**
     * Selects the slot and right-clicks the other player, and the tool must cancel that
     * interaction.
     */
    private void clickPlayerWith(StandInPlayer player, int slot, StandInPlayer clicked) {
        player.getInventory().setHeldItemSlot(slot);
        assertTrue(cancelled(new PlayerInteractEntityEvent(player, clicked, EquipmentSlot.HAND)));
    }

    /**
     * Builds a fresh event per call for each restricted action, keyed by the suffix of the
     * permission that later allows it.
     */
    private Map<String, Supplier<Event>> vanishActions(StandInPlayer player, StandInPlayer other) {
        Map<String, Supplier<Event>> actions = new LinkedHashMap<>();
        actions.put("break", () -> new BlockBreakEvent(player));
        actions.put("place", () -> new BlockPlaceEvent(player));
        actions.put("interact", () -> new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null));
        actions.put("hit", () -> new EntityDamageByEntityEvent(player, other));
        actions.put("pickup", () -> new EntityPickupItemEvent(player, () -> PAPER));
        actions.put("drop", () -> new PlayerDropItemEvent(player, () -> PAPER));
        return actions;
    }

    @Test
    void frozenPlayerWhoQuitsIsBannedForAnHourByConsoleUnlessStaffBannedThem() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer bob = player("Bob");
        run(mod, "freeze Bob");
        server.quit(bob);
        PunishmentDatabase.Ban ban = plugin.getDatabase().getBan(bob.getUniqueId());
        assertEquals("Console", ban.staff);
        // The expiry lies about an hour ahead, with a minute of slack.
        assertTrue(Math.abs(ban.expiresAt - System.currentTimeMillis() - 3_600_000L) < 60_000L, "expires " + ban.expiresAt);
        assertNull(server.join("Bob", "10.0.0.2"));
        assertTrue(server.lastRefusal().contains("Console"), server.lastRefusal());
        StandInPlayer frosty = player("Frosty");
        run(mod, "freeze Frosty");
        run(mod, "ban Frosty hacking");
        ban = plugin.getDatabase().getBan(frosty.getUniqueId());
        // When staff ban a frozen player first, their permanent ban and reason stand instead of
        // the one-hour console ban.
        assertEquals("hacking " + -1L, ban.reason + " " + ban.expiresAt);
    }

    @Test
    void vanishHidesFromPlayersWithoutSeeOthersAnnouncesFakeLinesAndShowsActionBar() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer viewer = player("Viewer");
        StandInPlayer seer = player("Seer", "litestaff.vanish.seeothers");
        run(mod, "vanish");
        assertFalse(viewer.canSee(mod));
        assertTrue(seer.canSee(mod));
        // Players who cannot see the vanished player get a fake quit line.
        assertGot(viewer.messages(), "Mod left the game");
        // Twenty ticks give the action bar time to appear.
        server.tick(20);
        assertGot(mod.actionBars(), "VANISHED");
        // A player who joins later is hidden from as well.
        StandInPlayer late = player("Late");
        assertFalse(late.canSee(mod));
        run(mod, "vanish");
        assertTrue(viewer.canSee(mod) && late.canSee(mod));
        assertGot(viewer.messages(), "Mod joined the game");
    }

    @Test
    void flyTogglesOwnAndOthersFlight() {
        StandInPlayer pilot = player("Pilot", "litestaff.fly");
        run(pilot, "fly");
        assertTrue(pilot.getAllowFlight());
        pilot.setFlying(true);
        run(pilot, "fly");
        // Turning flight off also stops flight in progress.
        assertFalse(pilot.getAllowFlight() || pilot.isFlying());
        run(staff("Mod"), "fly Pilot");
        assertTrue(pilot.getAllowFlight());
        assertGot(pilot.messages(), "Flight enabled");
    }

    @Test
    void tpToPlayerCoordinatesPlayerToPlayerPlayerToCoordinatesAndOfflineSavedLocation() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer bob = player("Bob");
        StandInPlayer carl = player("Carl");
        bob.teleport(at(10, 65, 10));
        carl.teleport(at(-30, 70, 40));
        run(mod, "tp Bob");
        assertAt(at(10, 65, 10), mod);
        // Three numbers teleport the sender to coordinates.
        run(mod, "tp 100 64 -200");
        assertAt(at(100, 64, -200), mod);
        run(mod, "tp Bob Carl");
        assertAt(at(-30, 70, 40), bob);
        assertGot(bob.messages(), "You were teleported to Carl");
        run(mod, "tp Bob 5 6 7");
        assertAt(at(5, 6, 7), bob);
        World nether = server.addWorld("world_nether");
        // Sets a position in another world with yaw 90 and pitch 10, so the offline saved location
        // keeps both world and rotation.
        carl.teleport(new Location(nether, 300.5, 80, -40.25, 90f, 10f));
        server.quit(carl);
        run(mod, "tp Carl");
        assertAt(new Location(nether, 300.5, 80, -40.25), mod);
        // assertAt ignores rotation, so yaw is checked on its own.
        assertEquals(90f, mod.getLocation().getYaw());
    }

    @Test
    void staffModeSwapsInventoryForWorkingToolsAndRestoresEverythingOnLeave() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer bob = player("Bob");
        bob.teleport(at(50, 70, 50));
        PlayerInventory inventory = mod.getInventory();
        inventory.setItem(0, new ItemStack(Material.ARROW, 5));
        inventory.setItem(20, new ItemStack(Material.REDSTONE));
        inventory.setHelmet(new ItemStack(Material.HOPPER));
        run(mod, "fly");
        run(mod, "staffmode");
        // Staff mode fills hotbar slots 0 to 6 with tools in this order.
        assertEquals(List.of(Material.NETHER_STAR, Material.ENDER_EYE, Material.COMPASS, Material.CHEST,
                Material.PACKED_ICE, Material.PLAYER_HEAD, Material.BOOK),
                IntStream.range(0, 7).mapToObj(slot -> inventory.getItem(slot).getType()).toList());
        // The rest of the main inventory and all armour slots are emptied.
        assertTrue(IntStream.range(7, 36).allMatch(slot -> inventory.getItem(slot) == null));
        assertTrue(Arrays.stream(inventory.getArmorContents()).allMatch(item -> item == null));
        // Entering staff mode also vanishes the player.
        assertFalse(bob.canSee(mod));

        // Slot 0 opens the hub and slot 5 the staff list. Slot 2 teleports to the only other
        // player's position.
        assertTrue(rightClick(mod, 0));
        assertTitle("StaffHub", mod);
        rightClick(mod, 5);
        assertTitle("Staff List", mod);
        rightClick(mod, 2);
        assertAt(at(50, 70, 50), mod);
        // On another player, slot 3 opens invsee, slot 6 infractions and slot 4 freezes.
        clickPlayerWith(mod, 3, bob);
        assertTitle("Invsee » Bob", mod);
        clickPlayerWith(mod, 6, bob);
        assertTitle("Infractions » Bob", mod);
        clickPlayerWith(mod, 4, bob);
        // The frozen player's move is undone.
        server.move(bob, at(60, 70, 60));
        assertAt(at(50, 70, 50), bob);
        // Slot 1 toggles vanish off, and again further down back on.
        rightClick(mod, 1);
        assertTrue(bob.canSee(mod));
        // Tools cannot be used on blocks or dropped.
        assertTrue(cancelled(new PlayerInteractEvent(mod, Action.RIGHT_CLICK_BLOCK, inventory.getItem(3))));
        assertTrue(cancelled(new PlayerDropItemEvent(mod, () -> inventory.getItem(4))));
        rightClick(mod, 1);
        assertFalse(bob.canSee(mod));
        // fly still toggles in staff mode, turning off the flight enabled before entering.
        run(mod, "fly");
        assertFalse(mod.getAllowFlight());

        // Leaving restores items with their amounts and slots, the helmet at armour index 3,
        // visibility and the flight state from before entering.
        run(mod, "staffmode");
        assertEquals(Material.ARROW, inventory.getItem(0).getType());
        assertEquals(5, inventory.getItem(0).getAmount());
        assertEquals(Material.REDSTONE, inventory.getItem(20).getType());
        assertNull(inventory.getItem(1));
        assertEquals(Material.HOPPER, inventory.getArmorContents()[3].getType());
        assertTrue(bob.canSee(mod));
        assertTrue(mod.getAllowFlight());
    }

    @Test
    void frozenPlayerCannotMoveOrHitAndSeesActionBarButExemptPlayerIsRefused() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer bob = player("Bob");
        StandInPlayer guard = player("Guard", "litestaff.exempt.freeze");
        Location start = bob.getLocation();
        run(mod, "freeze Bob");
        server.move(bob, at(20, 64, 20));
        // The frozen player's move is reverted.
        assertAt(start, bob);
        // Damage dealt by the frozen player is cancelled.
        assertTrue(cancelled(new EntityDamageByEntityEvent(bob, mod)));
        server.tick(20);
        assertGot(bob.actionBars(), "You are frozen");
        // An exempt player is refused and can still move and hit.
        run(mod, "freeze Guard");
        assertGot(mod.messages(), "Guard is protected from freeze");
        server.move(guard, at(20, 64, 20));
        assertAt(at(20, 64, 20), guard);
        assertFalse(cancelled(new EntityDamageByEntityEvent(guard, mod)));
        // A second freeze on the same player lifts it.
        run(mod, "freeze Bob");
        server.move(bob, at(20, 64, 20));
        assertAt(at(20, 64, 20), bob);
    }

    @Test
    void vanishedPlayerIsBlockedFromEachActionUnlessPermissionOrConfigAllowsIt() throws Exception {
        // Restarting with pickup allowed leaves pickup as the only action not cancelled.
        restartWith("vanish.allow-pickup", true);
        StandInPlayer ghost = player("Ghost", "litestaff.vanish");
        StandInPlayer other = player("Other");
        run(ghost, "vanish");
        Map<String, Supplier<Event>> actions = vanishActions(ghost, other);
        actions.forEach((action, event) -> assertEquals(!action.equals("pickup"), cancelled(event.get()), action));
        // The same actions by a visible player are not blocked, even against the vanished one.
        vanishActions(other, ghost).forEach((action, event) -> assertFalse(cancelled(event.get()), "visible " + action));
        // Granting litestaff.vanish.<action> for each key lifts that block.
        actions.keySet().forEach(action -> ghost.grant("litestaff.vanish." + action));
        actions.forEach((action, event) -> assertFalse(cancelled(event.get()), "granted " + action));
    }

    @Test
    void vanishEndsOnQuitSoTheRejoinedPlayerIsSeenAgainAlsoFromStaffMode() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer viewer = player("Viewer");
        run(mod, "vanish");
        // Quitting ends vanish, so the rejoined player is visible.
        server.quit(mod);
        mod = join("Mod", "10.9.9.9");
        assertTrue(viewer.canSee(mod));
        run(mod, "vanish");
        // Vanish together with staff mode must also be cleared on quit.
        run(mod, "staffmode");
        server.quit(mod);
        assertFalse(plugin.getCommandManager().isVanished(mod.getUniqueId()));
        mod = join("Mod", "10.9.9.9");
        assertTrue(viewer.canSee(mod));
    }

    @Test
    void vanishingOthersNeedsVanishOthers() {
        StandInPlayer helper = player("Helper", "litestaff.vanish");
        StandInPlayer bob = player("Bob");
        StandInPlayer viewer = player("Viewer");
        // Without the others permission the target stays visible.
        run(helper, "vanish Bob");
        assertGot(helper.messages(), "permission to vanish others");
        assertTrue(viewer.canSee(bob));
        helper.grant("litestaff.vanish.others");
        run(helper, "vanish Bob");
        assertFalse(viewer.canSee(bob));
        assertGot(helper.messages(), "Vanished Bob");
    }

    @Test
    void tpToOfflineSavedLocationNeedsTpOffline() {
        StandInPlayer helper = player("Helper", "litestaff.tp", "litestaff.tp.others");
        StandInPlayer carl = player("Carl");
        carl.teleport(at(300, 80, 300));
        server.quit(carl);
        Location start = helper.getLocation();
        // The tp and tp.others permissions are not enough for offline saved locations. Both forms
        // are refused and the sender stays put.
        run(helper, "tp Carl");
        assertGot(helper.messages(), "permission to teleport to offline locations");
        run(helper, "tp Helper Carl");
        assertGot(helper.messages(), "permission to use offline saved locations");
        assertAt(start, helper);
    }
}
