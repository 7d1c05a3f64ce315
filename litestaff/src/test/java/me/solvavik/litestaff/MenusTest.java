/*
 * Drives the staff menus end to end: commands and clicks open inventories, and the test reads back
 * the top inventory's title, item types, display names and lore. Several menus fill or refresh a
 * tick or more after a change, so many assertions follow server.tick calls.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MenusTest extends PluginTest {

    /**
     * Each helper reads one slot of the viewer's open top inventory. type and name return null for
     * an empty slot, while lore expects an item to be in the slot.
     */
    private static ItemStack item(StandInPlayer viewer, int slot) {
        return viewer.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static Material type(StandInPlayer viewer, int slot) {
        ItemStack stack = item(viewer, slot);
        return stack == null ? null : stack.getType();
    }

    private static String name(StandInPlayer viewer, int slot) {
        ItemStack stack = item(viewer, slot);
        return stack == null ? null : stack.getItemMeta().getDisplayName();
    }

    private static List<String> lore(StandInPlayer viewer, int slot) {
        return item(viewer, slot).getItemMeta().getLore();
    }

    private static String title(StandInPlayer viewer) {
        return viewer.getOpenInventory().getTitle();
    }

    private static Set<String> names(StandInPlayer viewer, int... slots) {
        Set<String> out = new HashSet<>();
        for (int slot : slots) {
            out.add(name(viewer, slot));
        }
        return out;
    }

    /**
     * Scans all 54 slots of a six-row menu and counts the items whose name starts with "§a/", the
     * form that log entries take in the logs test.
     */
    private static int logEntries(StandInPlayer viewer) {
        int count = 0;
        for (int slot = 0; slot < 54; slot++) {
            String name = name(viewer, slot);
            count += name != null && name.startsWith("§a/") ? 1 : 0;
        }
        return count;
    }

    @Test
    void staffHubButtonsRunStaffListPunishmentListAndLogs() {
        String[][] cases = {{"MenusHubHead", "11", "§8Staff List"}, {"MenusHubBook", "13", "§8PunishmentList"}, {"MenusHubPaper", "15", "§8Logs"}};
        for (String[] c : cases) {
            StandInPlayer staff = staff(c[0]);
            run(staff, "staffhub");
            assertEquals("§8StaffHub", title(staff));
            assertEquals(List.of("§bStaff List", "§ePunishmentList", "§aLogs"), List.of(name(staff, 11), name(staff, 13), name(staff, 15)));
            assertTrue(server.click(staff, Integer.parseInt(c[1])).isCancelled());
            assertFalse(title(staff).startsWith("§8StaffHub"));
            server.tick(1);
            assertTrue(title(staff).startsWith(c[2]), title(staff));
        }
    }

    @Test
    void staffListShowsOnlineStaffWithServerStatusAndIp() {
        StandInPlayer admin = staff("Admin");
        run(staff("Mod"), "vanish");
        join("Guest", "10.1.1.1");
        run(admin, "stafflist");
        assertEquals("§8Staff List §7(Page 1/1)", title(admin));
        assertEquals("§aAdmin", name(admin, 10));
        List<String> lore = lore(admin, 10);
        assertGot(lore, "Status: ONLINE");
        assertGot(lore, "Server: default-server");
        assertGot(lore, "IP: 10.9.9.9");
        assertEquals("§aMod", name(admin, 11));
        assertGot(lore(admin, 11), "Status: VANISHED");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, type(admin, 12));
    }

    @Test
    void logsShowConfiguredStaffCommandsAndRefresh() {
        StandInPlayer admin = staff("Admin");
        join("Target", "10.1.1.1");
        // fly is not logged by default, so only the freeze appears. The tick lets the logged
        // command reach the menu before it is opened.
        run(admin, "fly");
        run(admin, "freeze Target");
        server.tick(1);
        run(admin, "logs");
        assertEquals("§8Logs » §aAll §8(Page 1/1)", title(admin));
        assertEquals(Material.HOPPER, type(admin, 4));
        assertEquals("§a/freeze", name(admin, 10));
        List<String> lore = lore(admin, 10);
        assertGot(lore, "Staff: Admin");
        assertGot(lore, "Category: Staff");
        assertGot(lore, "Command: /freeze Target");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, type(admin, 11));
        // The logs menu stays open. After tick(20) it shows the second freeze in slot 11, so the
        // open menu refreshes itself.
        run(admin, "freeze Target");
        server.tick(20);
        assertEquals("§a/freeze", name(admin, 11));
    }

    @Test
    void punishmentListShowsActivePunishmentsAndClickOpensInfractions() {
        StandInPlayer admin = staff("Admin");
        join("Banned", "10.2.2.2");
        run(admin, "ban Banned cheating");
        run(admin, "punishmentlist");
        assertEquals("§8PunishmentList » §aAll §8(Page 1/1)", title(admin));
        assertEquals(Material.BARRIER, type(admin, 10));
        assertTrue(name(admin, 10).startsWith("§aBAN §7#"), name(admin, 10));
        List<String> lore = lore(admin, 10);
        assertGot(lore, "Target: Banned");
        assertGot(lore, "Staff: Admin");
        assertGot(lore, "Reason: cheating");
        assertGot(lore, "IP: 10.2.2.2");
        assertGot(lore, "Duration: Permanent");
        // Clicking an entry opens that target's infractions menu. Slot 11 carries the ban status.
        server.click(admin, 10);
        assertEquals("§8Infractions » §aBanned", title(admin));
        assertEquals(Material.BARRIER, type(admin, 11));

        // After a restart the server knows no name for a player banned before joining.
        console("ban Ghost spam");
        server.stop();
        start();
        admin = staff("Admin");
        run(admin, "punishmentlist");
        server.click(admin, 11);
        assertEquals(Material.BARRIER, type(admin, 11), title(admin));
        assertGot(lore(admin, 11), "Banned: Yes");
    }

    @Test
    void infractionsShowBanAndMuteStatusAndHistoryByNameAndById() {
        StandInPlayer admin = staff("Admin");
        join("Target", "10.3.3.3");
        run(admin, "mute Target spam");
        run(admin, "ban Target cheating");
        // Takes the id of the BAN history row so that infractions and history can be opened by
        // number later in the test.
        int banId = plugin.getDatabase().getInfractions(server.getOfflinePlayer("Target").getUniqueId()).stream()
                .filter(infraction -> infraction.type.equals("BAN")).findFirst().orElseThrow().id;
        run(admin, "infractions Target");
        assertEquals("§8Infractions » §aTarget", title(admin));
        assertEquals(Material.BARRIER, type(admin, 11));
        assertGot(lore(admin, 11), "Banned: Yes");
        assertGot(lore(admin, 11), "Reason: cheating");
        assertEquals(Material.RED_DYE, type(admin, 15));
        assertGot(lore(admin, 15), "Muted: Yes");
        // Slot 31 opens the history and slot 49 goes back. Both punishments appear in slots 10 and
        // 11 in either order.
        server.click(admin, 31);
        assertEquals("§8History » §aTarget §8(Page 1/1)", title(admin));
        assertEquals(Set.of("§aBAN", "§aMUTE"), names(admin, 10, 11));
        server.click(admin, 49);
        assertEquals("§8Infractions » §aTarget", title(admin));
        run(admin, "unban Target");
        // The infractions menu is still open, and within 20 ticks it switches the ban slot to
        // LIME_DYE and "Banned: No".
        server.tick(20);
        assertEquals(Material.LIME_DYE, type(admin, 11));
        assertGot(lore(admin, 11), "Banned: No");

        admin.closeInventory();
        // A numeric argument resolves to the player who owns that infraction. An unknown id such
        // as 999 sends a message and opens no menu.
        run(admin, "infractions " + banId);
        assertEquals("§8Infractions » §aTarget", title(admin));
        run(admin, "history " + banId);
        assertEquals("§8History » §aTarget §8(Page 1/1)", title(admin));
        admin.closeInventory();
        run(admin, "history 999");
        assertGot(admin.messages(), "Infraction ID not found.");
        assertFalse(title(admin).startsWith("§8History"));
    }

    @Test
    void inventoryAndEnderChestAliasesShowLiveItemsAndWriteBackWithEditPermission() {
        StandInPlayer admin = staff("Admin");
        StandInPlayer target = join("Target", "10.4.4.4");
        target.getInventory().setItem(0, new ItemStack(Material.COMPASS));
        target.getInventory().setHelmet(new ItemStack(Material.FEATHER));
        target.getEnderChest().setItem(0, new ItemStack(Material.ENDER_EYE));

        run(admin, "invsee Target");
        assertEquals("§8Invsee » §aTarget", title(admin));
        assertEquals(Material.COMPASS, type(admin, 0));
        // The helmet shows in slot 47 of the view. Slot 0 can be edited, while slot 40 refuses
        // clicks.
        assertEquals(Material.FEATHER, type(admin, 47));
        // The first click lifts the compass from slot 0 and the click on 5 puts it down. tick(1)
        // writes the view back to the target.
        assertFalse(server.click(admin, 0).isCancelled());
        server.click(admin, 5);
        assertTrue(server.click(admin, 40).isCancelled());
        server.tick(1);
        assertNull(target.getInventory().getItem(0));
        assertEquals(Material.COMPASS, target.getInventory().getItem(5).getType());
        target.getInventory().setItem(8, new ItemStack(Material.BOOK));
        // Target-side changes reach the open view within 10 ticks.
        server.tick(10);
        assertEquals(Material.BOOK, type(admin, 8));
        // What the target gains or drops between pulls outlives the viewer's next edit and the close.
        target.getInventory().setItem(9, new ItemStack(Material.DIRT));
        target.getInventory().setItem(8, null);
        server.click(admin, 5);
        server.click(admin, 6);
        server.tick(1);
        assertEquals(Material.DIRT, target.getInventory().getItem(9).getType());
        assertNull(target.getInventory().getItem(8));
        // Ten clicks on slot 6, an even number, leave the compass in slot 6 and the cursor empty.
        for (int i = 0; i < 10; i++) {
            server.click(admin, 6);
            server.tick(1);
        }
        assertNull(admin.getItemOnCursor());
        target.getInventory().setItem(10, new ItemStack(Material.STONE));

        // Switching to the ender chest view must keep the STONE the target got meanwhile and the
        // compass from the earlier edit.
        run(admin, "ecsee Target");
        assertEquals(Material.STONE, target.getInventory().getItem(10).getType());
        assertEquals(Material.COMPASS, target.getInventory().getItem(6).getType());
        assertEquals("§8ECSee » §aTarget", title(admin));
        assertEquals(Material.ENDER_EYE, type(admin, 0));
        // The ender eye is lifted into the cursor and the view is closed. The eye leaves the ender
        // chest and ends up in the viewer's own inventory.
        server.click(admin, 0);
        admin.closeInventory();
        assertNull(target.getEnderChest().getItem(0));
        assertTrue(Arrays.stream(admin.getInventory().getContents()).anyMatch(s -> s != null && s.getType() == Material.ENDER_EYE));
    }

    @Test
    void inspectorsAreReadOnlyWithoutEditPermission() {
        StandInPlayer target = join("Target", "10.4.4.4");
        target.getInventory().setItem(0, new ItemStack(Material.COMPASS));
        target.getEnderChest().setItem(0, new ItemStack(Material.ENDER_EYE));
        StandInPlayer viewer = join("Viewer", "10.5.5.5");
        viewer.grant("litestaff.invsee");
        viewer.grant("litestaff.ecsee");
        // inventory and enderchest are aliases of invsee and ecsee. Without the edit permission
        // every click is cancelled and nothing reaches the cursor.
        for (String command : List.of("inventory Target", "enderchest Target")) {
            run(viewer, command);
            assertTrue(server.click(viewer, 0).isCancelled(), command);
            assertNull(viewer.getItemOnCursor());
            viewer.closeInventory();
            server.tick(1);
        }
        assertEquals(Material.COMPASS, target.getInventory().getItem(0).getType());
        assertEquals(Material.ENDER_EYE, target.getEnderChest().getItem(0).getType());
    }

    @Test
    void everyPagedMenuPutsEntriesPast28OnPage2() {
        StandInPlayer admin = staff("Admin");
        join("Target", "10.6.6.6");
        // 29 staff players and 29 warns make each list one entry longer than the 28 that fit on a
        // page.
        for (int i = 0; i < 29; i++) {
            staff("Staff" + i);
            console("warn Target rule " + i);
        }
        server.tick(1);
        for (String command : List.of("stafflist", "punishmentlist", "logs", "history Target")) {
            run(admin, command);
            assertTrue(title(admin).contains("(Page 1/2)"), command + ": " + title(admin));
            // Slot 53 holds the next-page arrow and slot 45 goes back. Page 2 starts with a real
            // entry in slot 10 and has no arrow in 53.
            assertEquals(Material.ARROW, type(admin, 53), command);
            server.click(admin, 53);
            assertTrue(title(admin).contains("(Page 2/2)"), command + ": " + title(admin));
            assertFalse(type(admin, 10) == Material.GRAY_STAINED_GLASS_PANE, command);
            assertFalse(type(admin, 53) == Material.ARROW, command);
            server.click(admin, 45);
            assertTrue(title(admin).contains("(Page 1/2)"), command + ": " + title(admin));
            admin.closeInventory();
        }
    }

    @Test
    void filterButtonsCycleLogCategoriesAndPunishmentTypesAndWrap() throws Exception {
        // The restart enables logging of fly in a custom Moderation category. The filter cycle
        // then includes Moderation after the built-in categories.
        restartWith("staff-action-logs.commands.fly", Map.of("enabled", true, "category", "Moderation"));
        StandInPlayer admin = staff("Admin");
        join("Warned", "10.7.7.1");
        join("Muted", "10.7.7.2");
        join("Banned", "10.7.7.3");
        run(admin, "warn Warned rude");
        run(admin, "mute Muted spam");
        run(admin, "ban Banned cheating");
        run(admin, "ipban 10.7.7.9 proxy");
        run(admin, "fly");
        server.tick(1);

        run(admin, "logs");
        // The menu opens on All, so the first click selects Punishment. Warn, mute, ban and ipban
        // count as 4 there, fly as 1 under Moderation, and all five appear back on All.
        Object[][] logSteps = {{"Punishment", 4}, {"Staff", 0}, {"Chat", 0}, {"Inventory", 0}, {"Teleport", 0},
            {"Admin", 0}, {"Moderation", 1}, {"All", 5}};
        for (Object[] step : logSteps) {
            server.click(admin, 4);
            assertTrue(title(admin).startsWith("§8Logs » §a" + step[0] + " "), title(admin));
            assertEquals("§eFilter: §f" + step[0], name(admin, 4));
            assertEquals(step[1], logEntries(admin), String.valueOf(step[0]));
            if (step[0].equals("Moderation")) {
                assertEquals("§a/fly", name(admin, 10));
            }
        }
        run(admin, "punishmentlist");
        // Bans include the IP ban as PAPER beside the player ban's BARRIER. Mutes show RED_DYE and
        // warns YELLOW_DYE, and All shows all four.
        List<Set<Material>> listSteps = List.of(Set.of(Material.BARRIER, Material.PAPER), Set.of(Material.RED_DYE), Set.of(Material.YELLOW_DYE),
                Set.of(Material.BARRIER, Material.PAPER, Material.RED_DYE, Material.YELLOW_DYE));
        String[] filters = {"Bans", "Mutes", "Warns", "All"};
        for (int i = 0; i < filters.length; i++) {
            server.click(admin, 4);
            assertTrue(title(admin).startsWith("§8PunishmentList » §a" + filters[i] + " "), title(admin));
            Set<Material> shown = new HashSet<>();
            for (int slot : new int[]{10, 11, 12, 13, 14}) {
                shown.add(type(admin, slot));
            }
            shown.remove(Material.GRAY_STAINED_GLASS_PANE);
            assertEquals(listSteps.get(i), shown, filters[i]);
        }
        // IP bans have no history id, so the entry is numbered -1.
        assertEquals("§aIPBAN §7#-1", name(admin, 13));
    }

    @Test
    void staffListMasksIpWithoutShowIpAndShowsItWithIt() {
        staff("Mod");
        StandInPlayer viewer = join("Viewer", "10.8.8.8");
        viewer.grant("litestaff.stafflist");
        run(viewer, "stafflist");
        assertEquals("§aMod", name(viewer, 10));
        // Without litestaff.showip the address is masked. Once the permission is granted, the open
        // menu shows the real address within 20 ticks.
        assertGot(lore(viewer, 10), "IP: ###.###.###.###");
        assertFalse(got(lore(viewer, 10), "10.9.9.9"));
        viewer.grant("litestaff.showip");
        server.tick(20);
        assertGot(lore(viewer, 10), "IP: 10.9.9.9");
    }

    @Test
    void staffRecordedInDatabaseStayListedWhenOffline() {
        // Mod stays recorded after quitting. Former rejoins with op cleared, which takes Former
        // off the table, so only Mod and the online Admin remain.
        server.quit(staff("Mod"));
        StandInPlayer former = staff("Former");
        server.quit(former);
        former.setOp(false);
        server.quit(join("Former", "10.9.9.8"));
        StandInPlayer admin = staff("Admin");

        assertEquals(Set.of("Mod", "Admin"), new HashSet<>(plugin.getDatabase().getStaffMembers().stream().map(m -> m.playerName).toList()));
        run(admin, "stafflist");
        // Online staff come first: Admin in 10, the offline Mod in 11 with OFFLINE status and the
        // last recorded server and IP.
        assertEquals("§aAdmin", name(admin, 10));
        assertEquals("§aMod", name(admin, 11));
        List<String> lore = lore(admin, 11);
        assertGot(lore, "Status: OFFLINE");
        assertGot(lore, "Server: default-server");
        assertGot(lore, "IP: 10.9.9.9");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, type(admin, 12));
    }

    @Test
    void clickingStaffHeadTeleportsOnlyWithTpPermission() {
        StandInPlayer mod = staff("Mod");
        mod.teleport(new Location(server.getWorld("world"), 100, 70, -100));
        StandInPlayer viewer = join("Viewer", "10.8.8.8");
        viewer.grant("litestaff.stafflist");
        run(viewer, "stafflist");
        assertTrue(server.click(viewer, 10).isCancelled());
        assertGot(viewer.messages(), "You don't have permission to teleport.");
        // The viewer stays at the spawn X of 0.5 without litestaff.tp. With it, the click moves
        // the viewer to Mod at X 100, and once Mod quits the click sends the offline message
        // instead.
        assertEquals(0.5, viewer.getLocation().getX());
        viewer.grant("litestaff.tp");
        server.click(viewer, 10);
        assertEquals(100, viewer.getLocation().getX());
        assertGot(viewer.messages(), "Teleported to Mod.");
        server.quit(mod);
        server.click(viewer, 10);
        assertGot(viewer.messages(), "That staff member is offline on this server.");
    }
}
