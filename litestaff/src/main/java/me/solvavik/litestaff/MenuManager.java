/*
 * Builds and runs the staff chest menus: a hub, a paged staff list, paged action logs and
 * active-punishment lists with cycling filters, a per-player infractions view with paged history,
 * and live inventory and ender-chest inspectors. Each menu is tagged either by its title or by a
 * private InventoryHolder that carries its page, filter, target and slot-to-player maps. The click
 * and drag handlers dispatch on that tag and cancel item movement. Paged menus start a 20-tick
 * refresh timer that redraws the open inventory in place. Inspector views are pulled from the
 * target every ten ticks and pushed back after each edit and on close; each pull and push keeps
 * both the viewer's edits and what the target did since the last sync.
 */
package me.solvavik.litestaff;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.solvavik.litestaff.database.PunishmentDatabase;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class MenuManager implements Listener {

    /**
     * Renders every timestamp in lore as year-month-day hour:minute in the server's default time
     * zone, so the same epoch value can read differently on servers in different zones.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Last accepted hub click per player UUID, in epoch milliseconds. It is static, so all
     * MenuManager instances share it, and each accepted click overwrites the player's entry.
     */
    private static final Map<UUID, Long> STAFFHUB_LAST_CLICK = new HashMap<>();
    /**
     * The 28 slots of a 54-slot chest that lie inside its one-slot border: rows 1 to 4, columns 1
     * to 7, with slot = row * 9 + column. So 10 is row 1, column 1 and 43 is row 4, column 7. This
     * length, 28, is the page size for every paged list.
     */
    private static final int[] CONTENT_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Built-in log filter cycle. getLogFilters appends config categories after these, and the
     * first entry, all, is the fallback for any filter that is not recognised.
     */
    private static final List<String> DEFAULT_LOG_FILTERS = List.of("all", "punishment", "staff", "chat", "inventory", "teleport", "admin");
    /**
     * Punishment list filter cycle in click order. normalizeFilter falls back to all, and
     * nextFilter wraps from warns back to all.
     */
    private static final List<String> PUNISHMENT_FILTERS = List.of("all", "bans", "mutes", "warns");
    private final Litestaff plugin;
    private final PunishmentManager punishmentManager;
    /**
     * Maps a viewer UUID to the Bukkit task id of that viewer's refresh timer.
     * startMenuAutoRefresh cancels the old task first, so there is at most one entry per viewer.
     */
    private final Map<UUID, Integer> menuRefreshTasks = new HashMap<>();
    /**
     * Per open inspector view, the items it last held in step with its target: set when the view
     * opens and after each write-back, and slot by slot on each pull. A slot that differs from it
     * holds an edit of the viewer's not written back yet. Weak keys let closed views go.
     */
    private final Map<Inventory, ItemStack[]> inspectorSynced = new WeakHashMap<>();

    /**
     * Registers this object for every handler below and starts the shared ten-tick inspector sync.
     * The punishment manager is captured once here, so the plugin has to have created it before
     * this constructor runs.
     */
    public MenuManager(Litestaff plugin) {
        this.plugin = plugin;
        this.punishmentManager = plugin.getPunishmentManager();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startLiveInspectSyncTask();
    }

    /**
     * Tags the main infractions view and carries the target for the refresh task and the history
     * button. getInventory returns null; the holder only serves as a type tag and state carrier
     * that the handlers read back through Inventory.getHolder.
     */
    private static final class InfractionsMainHolder implements InventoryHolder {
        private final UUID targetUuid;
        private final String targetName;

        private InfractionsMainHolder(UUID targetUuid, String targetName) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Tags a history page. page is the index already clamped by openHistoryMenu, and both the
     * refresh task and the arrow clicks reuse it.
     */
    private static final class InfractionsHistoryHolder implements InventoryHolder {
        private final UUID targetUuid;
        private final String targetName;
        private final int page;

        private InfractionsHistoryHolder(UUID targetUuid, String targetName, int page) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Tags an inventory inspector view. editable is fixed when the view opens, from the viewer's
     * litestaff.invsee.edit permission. It decides whether clicks are cancelled and whether
     * changes are written back to the target.
     */
    private static final class InvseeHolder implements InventoryHolder {
        private final UUID targetUuid;
        private final boolean editable;

        private InvseeHolder(UUID targetUuid, boolean editable) {
            this.targetUuid = targetUuid;
            this.editable = editable;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Same role for the 27-slot ender chest view, with editable taken from litestaff.ecsee.edit.
     */
    private static final class EcseeHolder implements InventoryHolder {
        private final UUID targetUuid;
        private final boolean editable;

        private EcseeHolder(UUID targetUuid, boolean editable) {
            this.targetUuid = targetUuid;
            this.editable = editable;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Tags a staff list page. slotTargets and serverByStaff are the same map objects the render
     * methods fill. Clearing and refilling them on refresh therefore changes what a click on a
     * head resolves to, without replacing the holder.
     */
    private static final class StaffListHolder implements InventoryHolder {
        private final int page;
        private final int maxPage;
        private final Map<Integer, UUID> slotTargets;
        private final Map<UUID, String> serverByStaff;

        private StaffListHolder(int page, int maxPage, Map<Integer, UUID> slotTargets, Map<UUID, String> serverByStaff) {
            this.page = page;
            this.maxPage = maxPage;
            this.slotTargets = slotTargets;
            this.serverByStaff = serverByStaff;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Tags a logs page. page is clamped when the view opens; if the log count later shrinks,
     * renderLogsInventory clamps again for drawing while the holder keeps the old index.
     */
    private static final class LogsHolder implements InventoryHolder {
        private final int page;
        private final String filter;

        private LogsHolder(int page, String filter) {
            this.page = page;
            this.filter = filter;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Tags a punishment list page. slotTargets maps each drawn content slot to the punished
     * player's UUID, and renderPunishmentListInventory clears and refills it in place.
     */
    private static final class PunishmentListHolder implements InventoryHolder {
        private final int page;
        private final String filter;
        private final Map<Integer, UUID> slotTargets;

        private PunishmentListHolder(int page, String filter, Map<Integer, UUID> slotTargets) {
            this.page = page;
            this.filter = filter;
            this.slotTargets = slotTargets;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Opens the three-button hub with the viewer as holder, so onStaffHubClick recognises it by
     * its exact title rather than by holder type. That handler picks the command from the clicked
     * item's material, so the three materials here must stay distinct. Always returns true.
     */
    public boolean openStaffHub(Player player) {
        Inventory inv = Bukkit.createInventory(player, 27, "§8StaffHub");
        inv.setItem(11, item(Material.PLAYER_HEAD, "§bStaff List", List.of("§7Click to open /stafflist")));
        inv.setItem(13, item(Material.BOOK, "§ePunishmentList", List.of("§7View active bans, mutes, and warns")));
        inv.setItem(15, item(Material.PAPER, "§aLogs", List.of("§7View logged LiteStaff command actions")));
        player.openInventory(inv);
        return true;
    }

    public boolean openStaffList(Player viewer) {
        return openStaffList(viewer, 0);
    }

    /**
     * Opens the logs menu on the first page with the all filter.
     */
    public boolean openLogs(Player viewer) {
        return openLogs(viewer, 0, "all");
    }

    private boolean openLogs(Player viewer, int page, String filter) {
        // The filter is checked against the current list, built-in entries plus config categories.
        // A value that no longer exists after a reload falls back to all.
        String safeFilter = normalizeFilter(filter, getLogFilters());
        // Logs are fetched at most 500 at a time, so (500 - 1) / 28 = 17 gives at most 18 pages.
        // An empty result gives (0 - 1) / 28 = 0 in integer division, so there is always at least
        // one page.
        int maxPage = Math.max(0, (plugin.getDatabase().getStaffLogs(safeFilter, 500).size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, maxPage));
        Inventory inv = Bukkit.createInventory(new LogsHolder(safePage, safeFilter), 54,
                "§8Logs » §a" + displayFilter(safeFilter) + " §8(Page " + (safePage + 1) + "/" + (maxPage + 1) + ")");
        renderLogsInventory(inv, safePage, safeFilter, maxPage);
        viewer.openInventory(inv);
        // The inventory is opened before the timer starts because openInventory fires the close
        // event of the previous view. onInventoryClose cancels this viewer's timer, so a timer
        // started earlier would be cancelled at once.
        startMenuAutoRefresh(viewer);
        return true;
    }

    public boolean openPunishmentList(Player viewer) {
        return openPunishmentList(viewer, 0, "all");
    }

    /**
     * Works like openLogs but with the fixed punishment filters. slotTargets starts empty and is
     * shared with the holder, so the render can record which player each drawn slot belongs to.
     */
    private boolean openPunishmentList(Player viewer, int page, String filter) {
        String safeFilter = normalizeFilter(filter, PUNISHMENT_FILTERS);
        // These rows only size the page count. renderPunishmentListInventory queries again to
        // draw, so each open reads the active punishments twice.
        List<PunishmentDatabase.PunishmentEntry> rows = plugin.getDatabase().getActivePunishments(safeFilter);
        int maxPage = Math.max(0, (rows.size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, maxPage));
        Map<Integer, UUID> slotTargets = new HashMap<>();
        Inventory inv = Bukkit.createInventory(new PunishmentListHolder(safePage, safeFilter, slotTargets), 54,
                "§8PunishmentList » §a" + displayFilter(safeFilter) + " §8(Page " + (safePage + 1) + "/" + (maxPage + 1) + ")");
        renderPunishmentListInventory(inv, viewer, safePage, safeFilter, maxPage, slotTargets);
        viewer.openInventory(inv);
        startMenuAutoRefresh(viewer);
        return true;
    }

    private boolean openStaffList(Player viewer, int page) {
        List<OfflinePlayer> staff = getStaffMembers();
        int perPage = CONTENT_SLOTS.length;
        // With 30 staff, (30 - 1) / 28 = 1, so there are two pages. Page 0 shows entries 0 to 27,
        // and page 1 shows entries 28 and 29 in slots 10 and 11.
        int maxPage = Math.max(0, (staff.size() - 1) / perPage);
        int safePage = Math.max(0, Math.min(page, maxPage));
        Map<Integer, UUID> slotTargets = new HashMap<>();
        Map<UUID, String> serverByStaff = getStaffServerMap();
        Inventory inv = Bukkit.createInventory(new StaffListHolder(safePage, maxPage, slotTargets, serverByStaff), 54, "§8Staff List §7(Page " + (safePage + 1) + "/" + (maxPage + 1) + ")");

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        // Every slot gets an inert pane first, so any position not overwritten below stays filler
        // and does nothing when clicked.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // The empty case returns before startMenuAutoRefresh, so this view is not redrawn until it
        // is opened again.
        if (staff.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "§cNo staff members found", List.of("§7No staff members matched.")));
            viewer.openInventory(inv);
            return true;
        }

        int start = safePage * perPage;
        int end = Math.min(start + perPage, staff.size());
        int idx = 0;
        // idx walks the slot array from its start while i walks the staff list, so every page
        // begins at slot 10. slotTargets records which UUID sits in which raw slot, for the
        // teleport click.
        for (int i = start; i < end; i++) {
            int slot = CONTENT_SLOTS[idx++];
            OfflinePlayer member = staff.get(i);
            inv.setItem(slot, staffHead(viewer, member, serverByStaff.get(member.getUniqueId())));
            slotTargets.put(slot, member.getUniqueId());
        }

        // Arrow lore shows one-based page numbers. On page index 1, the Previous arrow says page 1
        // and the Next arrow says page 3.
        if (safePage > 0) inv.setItem(45, item(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + safePage)));
        if (safePage < maxPage) inv.setItem(53, item(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (safePage + 2))));
        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to staff hub")));

        viewer.openInventory(inv);
        startMenuAutoRefresh(viewer);
        return true;
    }

    public boolean openInfractions(Player viewer, String targetInput) {
        return openTarget(viewer, targetInput, false);
    }

    /**
     * Resolves the name or infraction ID the same way as openInfractions, then opens the history
     * menu at its first page.
     */
    public boolean openHistory(Player viewer, String targetInput) {
        return openTarget(viewer, targetInput, true);
    }

    private boolean openTarget(Player viewer, String targetInput, boolean history) {
        // A purely numeric input is treated as an infraction ID and resolved to its player
        if (targetInput.matches("\\d+")) {
            // The regex accepts digit strings too large for an int, such as 99999999999. parseInt
            // rejects those, and the case is reported as an invalid ID.
            int infractionId;
            try {
                infractionId = Integer.parseInt(targetInput);
            } catch (NumberFormatException ex) {
                viewer.sendMessage(Messages.error("Invalid infraction ID."));
                return false;
            }

            PunishmentDatabase.Infraction entry = plugin.getDatabase().getInfraction(infractionId);
            if (entry == null) {
                viewer.sendMessage(Messages.error("Infraction ID not found."));
                return false;
            }

            // From here the ID path continues exactly like a name lookup, using the player name
            // stored on that history entry.
            targetInput = entry.playerName;
        }

        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetInput);
        UUID targetUuid = target.getUniqueId();
        String targetName = safeName(target, targetInput);
        if (history) {
            openHistoryMenu(viewer, targetUuid, targetName, 0);
            return true;
        }

        // The holder keeps the UUID and display name, so the history and back buttons can reopen
        // views without another name lookup.
        Inventory inv = Bukkit.createInventory(new InfractionsMainHolder(targetUuid, targetName), 54, "§8Infractions » §a" + targetName);
        renderMainInventory(inv, targetUuid);
        viewer.openInventory(inv);
        startMenuAutoRefresh(viewer);
        return true;
    }

    public boolean openInvsee(Player viewer, Player target) {
        // editable is read once, at open. Gaining or losing the permission while the view is open
        // does not change it.
        boolean editable = viewer.hasPermission("litestaff.invsee.edit");
        Inventory inv = Bukkit.createInventory(new InvseeHolder(target.getUniqueId(), editable), 54, "§8Invsee » §a" + target.getName());

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        // Filler covers slots 27 to 53 first, and the content loop then overwrites 27 to 35. Panes
        // therefore remain only on 36 to 46, 52 and 53, which are the top slots onInvseeClick
        // refuses.
        for (int slot = 27; slot < 54; slot++) inv.setItem(slot, filler);

        ItemStack[] contents = target.getInventory().getContents();
        // Slots 0 to 35 mirror the target's storage indices one to one. Each stack is cloned, so
        // moving items in the view alone does not touch the target until a sync writes them back.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = slot < contents.length ? contents[slot] : null;
            inv.setItem(slot, stack == null ? null : stack.clone());
        }

        // Armor goes to slots 47-50 (helmet to boots), offhand to 51
        ItemStack[] armor = target.getInventory().getArmorContents();
        inv.setItem(47, armor.length > 3 && armor[3] != null ? armor[3].clone() : null);
        inv.setItem(48, armor.length > 2 && armor[2] != null ? armor[2].clone() : null);
        inv.setItem(49, armor.length > 1 && armor[1] != null ? armor[1].clone() : null);
        inv.setItem(50, armor.length > 0 && armor[0] != null ? armor[0].clone() : null);

        ItemStack offhand = target.getInventory().getItemInOffHand();
        // The off hand goes to slot 51. onInventoryClose and syncEditableView read it back from
        // the same slot.
        inv.setItem(51, offhand == null ? null : offhand.clone());
        rememberSynced(inv);
        viewer.openInventory(inv);
        return true;
    }

    /**
     * Copies the ender chest by index into a 27-slot view; indices past the source array become
     * empty. No refresh timer is started here; the ten-tick sync task keeps this view current
     * instead.
     */
    public boolean openEcsee(Player viewer, Player target) {
        boolean editable = viewer.hasPermission("litestaff.ecsee.edit");
        Inventory inv = Bukkit.createInventory(new EcseeHolder(target.getUniqueId(), editable), 27, "§8ECSee » §a" + target.getName());
        ItemStack[] ec = target.getEnderChest().getContents();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = i < ec.length ? ec[i] : null;
            inv.setItem(i, stack == null ? null : stack.clone());
        }
        rememberSynced(inv);
        viewer.openInventory(inv);
        return true;
    }

    /**
     * Draws up to 28 names of players with an active BAN or MUTE record into the bordered slots,
     * with no paging, so names past the 28th are not shown. The viewer is the holder, and
     * onActivePunishmentsClick handles the view by its title.
     */
    private void openActivePunishments(Player player, boolean bans) {
        List<String> names = bans
                ? plugin.getDatabase().getActivePunishmentPlayers("BAN")
                : plugin.getDatabase().getActivePunishmentPlayers("MUTE");

        Inventory inv = Bukkit.createInventory(player, 54, bans ? "§8Active Bans" : "§8Active Mutes");
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        if (!names.isEmpty()) {
            int idx = 0;
            for (String name : names) {
                if (idx >= CONTENT_SLOTS.length) {
                    break;
                }
                inv.setItem(CONTENT_SLOTS[idx++], item(Material.PAPER, "§a" + name, List.of("§7Click to view infractions")));
            }
        } else {
            inv.setItem(22, item(Material.BARRIER, "§cNone", List.of("§7No active " + (bans ? "bans" : "mutes") + ".")));
        }

        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to staffhub")));
        player.openInventory(inv);
    }

    /**
     * Redraws the status and history buttons from scratch, both when the view opens and on every
     * refresh tick. Both status checks are scoped to this server's configured server-id, which
     * falls back to default-server.
     */
    private void renderMainInventory(Inventory inv, UUID targetUuid) {
        String localServerId = plugin.getConfig().getString("server-id", "default-server");
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        inv.setItem(11, item(punishmentManager.isBanActiveOnServer(targetUuid, localServerId) ? Material.BARRIER : Material.LIME_DYE,
                "§aBan Status", punishmentManager.getCompactBanInfoLinesOnServer(targetUuid, localServerId)));

        inv.setItem(15, item(punishmentManager.isMuteActiveOnServer(targetUuid, localServerId) ? Material.RED_DYE : Material.LIME_DYE,
                "§aMute Status", punishmentManager.getCompactMuteInfoLinesOnServer(targetUuid, localServerId)));

        // Slot 31 is the only position onInfractionsMenuClick reacts to in the main view.
        inv.setItem(31, item(Material.BOOK, "§aPunishment History", List.of("§7Click to open history")));
    }

    /**
     * Each record is split on the pipe with a limit of 7, so at most seven fields come out and any
     * further pipes stay inside the last one. The type is compared upper-cased, so ban and BAN
     * both pass. Other types are dropped, and getHistory's order is kept.
     */
    private List<String> getPunishOnlyHistory(UUID targetUuid) {
        List<String> out = new ArrayList<>();
        for (String raw : punishmentManager.getHistory(targetUuid)) {
            String[] p = raw.split("\\|", 7);
            String type = p.length > 0 ? p[0].toUpperCase(Locale.ROOT) : "UNKNOWN";
            if (type.equals("BAN") || type.equals("MUTE") || type.equals("KICK") || type.equals("WARN") || type.equals("IPBAN") || type.equals("IPUNBAN")) {
                out.add(raw);
            }
        }
        return out;
    }

    private void openHistoryMenu(Player viewer, UUID targetUuid, String targetName, int page) {
        // Pages hold CONTENT_SLOTS.length entries, as in renderHistoryInventory. For
        // example, 29 entries give (29 - 1) / 28 = 1, so there are two pages.
        int maxPage = Math.max(0, (getPunishOnlyHistory(targetUuid).size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, maxPage));
        Inventory inv = Bukkit.createInventory(new InfractionsHistoryHolder(targetUuid, targetName, safePage), 54,
                "§8History » §a" + targetName + " §8(Page " + (safePage + 1) + "/" + (maxPage + 1) + ")");
        renderHistoryInventory(inv, targetUuid, safePage, maxPage);
        viewer.openInventory(inv);
        startMenuAutoRefresh(viewer);
    }

    /**
     * page is used as given. If it lies past the list, for example because the history shrank
     * since the holder was made, start is at or beyond the size and no entries are drawn.
     */
    private void renderHistoryInventory(Inventory inv, UUID targetUuid, int page, int maxPage) {
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        List<String> punishOnly = getPunishOnlyHistory(targetUuid);
        // The empty case places only Back, so neither arrow appears regardless of page.
        if (punishOnly.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "§cNo punishment history", List.of("§7No punishments logged.")));
            inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to infractions menu")));
            return;
        }

        int perPage = CONTENT_SLOTS.length;
        int start = page * perPage;
        int end = Math.min(start + perPage, punishOnly.size());
        int slotIndex = 0;
        for (int i = start; i < end; i++) {
            String raw = punishOnly.get(i);
            // Entry format: type|issuer|reason|issuedAt|expiresAt|server|id
            String[] p = raw.split("\\|", 7);
            // The title uses the type exactly as stored, not the upper-cased form
            // getPunishOnlyHistory compared.
            String type = p.length > 0 ? p[0] : "UNKNOWN";
            String issuer = p.length > 1 ? p[1] : "Unknown";
            String reason = p.length > 2 ? p[2] : "No reason";
            // Each field has its own fallback when it is missing or unparseable. A bad issue time
            // shows as the current time, a bad expiry becomes -1 and so reads as permanent, and a
            // bad or absent id shows as #-1.
            long issuedAt = p.length > 3 ? parseLong(p[3], System.currentTimeMillis()) : System.currentTimeMillis();
            long expiresAt = p.length > 4 ? parseLong(p[4], -1L) : -1L;
            String sourceServer = p.length > 5 ? p[5] : "default-server";
            int punishId = (int) parseLong(p.length > 6 ? p[6] : "-1", -1L);

            List<String> lore = new ArrayList<>();
            lore.add("§8• §7Server: §f" + sourceServer);
            lore.add("§8• §7ID: §f#" + punishId);
            lore.add("§8• §7Issuer: §f" + issuer);
            lore.add("§8• §7Reason: §f" + reason);
            lore.add("§8• §7Issued: §f" + DATE_FORMAT.format(Instant.ofEpochMilli(issuedAt)));
            // An expiry of 0 or below means permanent. A future expiry passes the remaining
            // milliseconds to Durations.formatDuration, for example 3,600,000 when one hour is left. A
            // past expiry shows its date under Expired.
            if (expiresAt <= 0L) {
                lore.add("§8• §7Duration: §fPermanent");
            } else if (System.currentTimeMillis() < expiresAt) {
                lore.add("§8• §7Duration: §f" + Durations.formatDuration(expiresAt - System.currentTimeMillis()));
            } else {
                lore.add("§8• §7Expired: §f" + DATE_FORMAT.format(Instant.ofEpochMilli(expiresAt)));
            }

            inv.setItem(CONTENT_SLOTS[slotIndex++], item(Material.PAPER, "§a" + type, lore));
        }

        if (page > 0) inv.setItem(45, item(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + page)));
        if (page < maxPage) inv.setItem(53, item(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (page + 2))));
        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to infractions menu")));
    }

    /**
     * Re-fetches the logs on every call and clamps the page against that fresh count, so a redraw
     * after the log count dropped still draws a valid page. The caller's maxPage only affects the
     * Next arrow, which shows while the page is below the larger of the two maxima.
     */
    private void renderLogsInventory(Inventory inv, int page, String filter, int maxPage) {
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        List<PunishmentDatabase.StaffLog> logs = plugin.getDatabase().getStaffLogs(filter, 500);
        int safeMaxPage = Math.max(0, (logs.size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, safeMaxPage));
        if (logs.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "§cNo logs found", List.of("§7No LiteStaff command logs matched.")));
        } else {
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, logs.size());
            int slotIndex = 0;
            for (int i = start; i < end; i++) {
                PunishmentDatabase.StaffLog log = logs.get(i);
                // Each log becomes a paper item titled with a slash and its command. A null
                // category displays as All through displayFilter.
                inv.setItem(CONTENT_SLOTS[slotIndex++], item(Material.PAPER, "§a/" + log.command, List.of(
                        "§8• §7Staff: §f" + log.staffName,
                        "§8• §7Category: §f" + displayFilter(log.category),
                        "§8• §7Server: §f" + log.serverId,
                        "§8• §7At: §f" + DATE_FORMAT.format(Instant.ofEpochMilli(log.createdAt)),
                        "§8• §7Command: §f" + log.details
                )));
            }
        }

        // The hopper at slot 4 is the filter button; onLogsClick matches it by raw slot alone.
        inv.setItem(4, item(Material.HOPPER, "§eFilter: §f" + displayFilter(filter), List.of("§7Click to switch filter")));
        if (safePage > 0) inv.setItem(45, item(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + safePage)));
        if (safePage < Math.max(maxPage, safeMaxPage)) inv.setItem(53, item(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (safePage + 2))));
        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to staff hub")));
    }

    /**
     * Clears slotTargets before drawing, so a refresh never leaves a slot pointing at a player who
     * has moved to another position. Like the logs render, it re-queries and re-clamps on every
     * call.
     */
    private void renderPunishmentListInventory(Inventory inv, Player viewer, int page, String filter, int maxPage, Map<Integer, UUID> slotTargets) {
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        slotTargets.clear();
        List<PunishmentDatabase.PunishmentEntry> rows = plugin.getDatabase().getActivePunishments(filter);
        int safeMaxPage = Math.max(0, (rows.size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, safeMaxPage));
        if (rows.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "§cNo active punishments", List.of("§7No active punishments matched.")));
        } else {
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, rows.size());
            int slotIndex = 0;
            for (int i = start; i < end; i++) {
                PunishmentDatabase.PunishmentEntry row = rows.get(i);
                int slot = CONTENT_SLOTS[slotIndex++];
                // Does one getLastIp lookup per drawn row. The result goes through visibleIpFor,
                // so viewers without litestaff.showip only see a mask or [hidden].
                String ip = plugin.getDatabase().getLastIp(row.uuid);
                List<String> lore = new ArrayList<>();
                lore.add("§8• §7Target: §f" + row.playerName);
                lore.add("§8• §7Staff: §f" + row.staff);
                lore.add("§8• §7Reason: §f" + row.reason);
                lore.add("§8• §7Server: §f" + row.serverId);
                lore.add("§8• §7IP: §f" + visibleIpFor(viewer, ip));
                lore.add("§8• §7Issued: §f" + DATE_FORMAT.format(Instant.ofEpochMilli(row.issuedAt)));
                if (row.expiresAt <= 0L) {
                    lore.add("§8• §7Duration: §fPermanent");
                } else {
                    // Remaining time is floored at zero, so a row past its expiry that is still
                    // returned as active shows zero rather than a negative duration.
                    lore.add("§8• §7Remaining: §f" + Durations.formatDuration(Math.max(0L, row.expiresAt - System.currentTimeMillis())));
                }
                lore.add("§8• §7Click to view infractions");
                // The item title carries the type and database id, and the material comes from
                // punishmentMaterial, for example a barrier for BAN.
                inv.setItem(slot, item(punishmentMaterial(row.type), "§a" + row.type + " §7#" + row.id, lore));
                slotTargets.put(slot, row.uuid);
            }
        }

        inv.setItem(4, item(Material.HOPPER, "§eFilter: §f" + displayFilter(filter), List.of("§7Click to switch filter")));
        if (safePage > 0) inv.setItem(45, item(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + safePage)));
        if (safePage < Math.max(maxPage, safeMaxPage)) inv.setItem(53, item(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (safePage + 2))));
        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to staff hub")));
    }

    /**
     * Replaces any earlier timer for this viewer. After a first 20-tick delay, the timer then
     * redraws the viewer's current top inventory every 20 ticks, according to its holder type. The
     * lambda keeps the Player object. If the player is offline or the top inventory is not one of
     * these five menu types, the task cancels itself.
     */
    private void startMenuAutoRefresh(Player player) {
        stopMenuAutoRefresh(player.getUniqueId());
        int taskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopMenuAutoRefresh(player.getUniqueId());
                return;
            }

            Inventory top = player.getOpenInventory().getTopInventory();
            InventoryHolder holder = top.getHolder();
            if (holder instanceof InfractionsMainHolder main) {
                renderMainInventory(top, main.targetUuid);
            } else if (holder instanceof InfractionsHistoryHolder history) {
                // maxPage is recomputed on every tick from the current history, so the Next arrow
                // follows newly added records.
                int maxPage = Math.max(0, (getPunishOnlyHistory(history.targetUuid).size() - 1) / CONTENT_SLOTS.length);
                renderHistoryInventory(top, history.targetUuid, history.page, maxPage);
            } else if (holder instanceof StaffListHolder staffList) {
                // Passes the holder's own maps, which the render clears and refills in place for
                // the next click.
                renderStaffListInventory(top, player, staffList.page, staffList.maxPage, staffList.slotTargets, staffList.serverByStaff);
            } else if (holder instanceof LogsHolder logs) {
                int maxPage = Math.max(0, (plugin.getDatabase().getStaffLogs(logs.filter, 500).size() - 1) / CONTENT_SLOTS.length);
                renderLogsInventory(top, logs.page, logs.filter, maxPage);
            } else if (holder instanceof PunishmentListHolder list) {
                int maxPage = Math.max(0, (plugin.getDatabase().getActivePunishments(list.filter).size() - 1) / CONTENT_SLOTS.length);
                renderPunishmentListInventory(top, player, list.page, list.filter, maxPage, list.slotTargets);
            } else {
                stopMenuAutoRefresh(player.getUniqueId());
            }
        }, 20L, 20L).getTaskId();
        menuRefreshTasks.put(player.getUniqueId(), taskId);
    }

    private void stopMenuAutoRefresh(UUID viewerUuid) {
        // Removing before cancelling leaves the map without the entry even when the task had
        // already ended. A null result means no timer was registered.
        Integer taskId = menuRefreshTasks.remove(viewerUuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    private void startLiveInspectSyncTask() {
        // Every 10 ticks, for every online player, pulls the target's live items into any open
        // inspector view, keeping the viewer's edits not written back yet. Views without a holder
        // are skipped, and other holder types pass through syncTargetToViewer unchanged. This runs
        // for read-only and editable views alike.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                Inventory top = viewer.getOpenInventory().getTopInventory();
                InventoryHolder holder = top.getHolder();
                if (holder == null) {
                    continue;
                }

                pullKeepingEdits(holder, top);
            }
        }, 10L, 10L);
    }

    @EventHandler
    public void onStaffHubClick(InventoryClickEvent event) {
        // The hub is matched by exact title because its holder is the player. The event is
        // cancelled before any other check, so no item can be moved even by a click in the
        // viewer's own inventory.
        if (!event.getView().getTitle().equals("§8StaffHub")) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getClickedInventory() == null) {
            return;
        }

        // Clicks in the bottom inventory stay cancelled but trigger nothing.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Ignore repeated clicks within 600 ms
        long now = System.currentTimeMillis();
        // A second click 400 ms after the last accepted one is dropped. One at 600 ms or later is
        // accepted and becomes the new reference time.
        long last = STAFFHUB_LAST_CLICK.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 600L) {
            return;
        }
        STAFFHUB_LAST_CLICK.put(player.getUniqueId(), now);

        Material type = clicked.getType();
        // Closes the hub now and runs the command in a scheduled task, after this click event has
        // finished. The material captured beforehand picks among stafflist, punishmentlist and
        // logs.
        player.closeInventory();
        Bukkit.getScheduler().runTask(plugin, () -> {
            switch (type) {
                case PLAYER_HEAD ->
                    player.performCommand("stafflist");
                case BOOK ->
                    player.performCommand("punishmentlist");
                case PAPER ->
                    player.performCommand("logs");
                default -> {
                }
            }
        });
    }

    @EventHandler
    public void onActivePunishmentsClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (!title.equals("§8Active Bans") && !title.equals("§8Active Mutes")) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Back is recognised by material and raw slot 49 together, so a book anywhere else does
        // nothing.
        if (clicked.getType() == Material.BOOK && event.getRawSlot() == 49) {
            openStaffHub(player);
            return;
        }

        if (clicked.getType() == Material.PAPER && clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
            // The paper's display name, stripped of colour codes, is passed to openInfractions as
            // the player name. A name made only of digits would take the infraction-ID branch
            // there.
            String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            openInfractions(player, name);
        }
    }

    @EventHandler
    public void onActivePunishmentsDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        // Dragging is cancelled in both titled lists, so no item can be dropped into or spread
        // across them.
        if (title.equals("§8Active Bans") || title.equals("§8Active Mutes")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onStaffListClick(InventoryClickEvent event) {
        // Identified by holder type. Raw slots below 54 are positions in this top inventory, so
        // 45, 49 and 53 are the arrow and Back positions set by the render.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof StaffListHolder staffList)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // The arrows are drawn only where a page lies beyond, and openStaffList clamps again, so a
        // list that grew or shrank since it opened still opens a valid page.
        if (clicked.getType() == Material.ARROW && event.getRawSlot() == 45 && staffList.page > 0) {
            openStaffList(player, staffList.page - 1);
            return;
        }

        if (clicked.getType() == Material.ARROW && event.getRawSlot() == 53) {
            openStaffList(player, staffList.page + 1);
            return;
        }

        if (clicked.getType() == Material.BOOK && event.getRawSlot() == 49) {
            openStaffHub(player);
            return;
        }

        if (clicked.getType() != Material.PLAYER_HEAD) {
            return;
        }

        // The permission is checked before the slot lookup, so a viewer without litestaff.tp gets
        // the message for any head.
        if (!player.hasPermission("litestaff.tp")) {
            player.sendMessage(Messages.error("You don't have permission to teleport."));
            return;
        }

        // Uses the slot map filled by the last render, so the head shown in a slot and the UUID
        // looked up for it come from the same pass.
        UUID targetUuid = staffList.slotTargets.get(event.getRawSlot());
        if (targetUuid == null) {
            return;
        }

        // Bukkit.getPlayer only finds players on this server, so staff listed from the database on
        // another server get the offline message.
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            player.teleport(target.getLocation());
            player.sendMessage(Messages.info("Teleported to " + target.getName() + "."));
        } else {
            player.sendMessage(Messages.error("That staff member is offline on this server."));
        }
    }

    @EventHandler
    public void onStaffListDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof StaffListHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onLogsClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof LogsHolder logs)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Slot 53 asks for the next page without checking the bound, and openLogs clamps it, so on
        // the last page the same page reopens. The filter button always returns to the first page
        // of the next filter; after the last entry it wraps back to all.
        if (event.getRawSlot() == 45 && logs.page > 0) {
            openLogs(player, logs.page - 1, logs.filter);
        } else if (event.getRawSlot() == 53) {
            openLogs(player, logs.page + 1, logs.filter);
        } else if (event.getRawSlot() == 4) {
            openLogs(player, 0, nextFilter(logs.filter, getLogFilters()));
        } else if (event.getRawSlot() == 49) {
            openStaffHub(player);
        }
    }

    @EventHandler
    public void onLogsDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof LogsHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPunishmentListClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof PunishmentListHolder list)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Same slot layout as the logs menu, and openPunishmentList clamps the requested page the
        // same way. Clicks on filler and in the viewer's own inventory are cancelled and fall
        // through to the slot lookup below.
        if (event.getRawSlot() == 45 && list.page > 0) {
            openPunishmentList(player, list.page - 1, list.filter);
        } else if (event.getRawSlot() == 53) {
            openPunishmentList(player, list.page + 1, list.filter);
        } else if (event.getRawSlot() == 4) {
            openPunishmentList(player, 0, nextFilter(list.filter, PUNISHMENT_FILTERS));
        } else if (event.getRawSlot() == 49) {
            openStaffHub(player);
        } else {
            // Slots without an entry, such as filler panes or the lower inventory, return here
            // without effect.
            UUID targetUuid = list.slotTargets.get(event.getRawSlot());
            if (targetUuid == null) {
                return;
            }
            // Opens the infractions of that UUID, titled with the server's name for it, or with
            // the UUID string when it has none.
            String targetName = safeName(Bukkit.getOfflinePlayer(targetUuid), targetUuid.toString());
            Inventory main = Bukkit.createInventory(new InfractionsMainHolder(targetUuid, targetName), 54, "§8Infractions » §a" + targetName);
            renderMainInventory(main, targetUuid);
            player.openInventory(main);
            startMenuAutoRefresh(player);
        }
    }

    @EventHandler
    public void onPunishmentListDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof PunishmentListHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInfractionsMenuClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // One handler serves both infractions views. Every click in them is cancelled, and the
        // main view reacts only to the history book at raw slot 31.
        if (!(holder instanceof InfractionsMainHolder) && !(holder instanceof InfractionsHistoryHolder)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (holder instanceof InfractionsMainHolder mainHolder) {
            if (event.getRawSlot() == 31) {
                openHistoryMenu(player, mainHolder.targetUuid, mainHolder.targetName, 0);
            }
            return;
        }

        // The earlier guard leaves only the history holder at this point, so the cast cannot fail.
        InfractionsHistoryHolder historyHolder = (InfractionsHistoryHolder) holder;
        if (event.getRawSlot() == 45 && historyHolder.page > 0) {
            openHistoryMenu(player, historyHolder.targetUuid, historyHolder.targetName, historyHolder.page - 1);
        } else if (event.getRawSlot() == 53) {
            openHistoryMenu(player, historyHolder.targetUuid, historyHolder.targetName, historyHolder.page + 1);
        } else if (event.getRawSlot() == 49) {
            // Rebuilds the main view from the holder's UUID and name rather than resolving the
            // name again through openInfractions.
            Inventory main = Bukkit.createInventory(new InfractionsMainHolder(historyHolder.targetUuid, historyHolder.targetName), 54,
                    "§8Infractions » §a" + historyHolder.targetName);
            renderMainInventory(main, historyHolder.targetUuid);
            player.openInventory(main);
            startMenuAutoRefresh(player);
        }
    }

    @EventHandler
    public void onInfractionsMenuDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof InfractionsMainHolder || holder instanceof InfractionsHistoryHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvseeClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // Read-only views cancel every click. Editable inventory views cancel only clicks on top
        // slots outside 0 to 35 and 47 to 51, which are the filler panes. Clicks in the viewer's
        // own inventory, raw slot 54 and above, go through.
        if (!(holder instanceof InvseeHolder) && !(holder instanceof EcseeHolder)) {
            return;
        }

        if (holder instanceof InvseeHolder invsee) {
            if (!invsee.editable) {
                event.setCancelled(true);
                return;
            }

            if (event.getClickedInventory() == null) {
                return;
            }

            int topSize = event.getView().getTopInventory().getSize();
            int slot = event.getRawSlot();
            if (slot >= 0 && slot < topSize) {
                boolean allowed = (slot >= 0 && slot <= 35) || slot == 47 || slot == 48 || slot == 49 || slot == 50 || slot == 51;
                if (!allowed) {
                    event.setCancelled(true);
                }
            }

            // The click has not yet been applied while this handler runs. The write-back is
            // therefore scheduled for a later tick, when the view holds the result, and the holder
            // and inventory are re-read from the view at that time.
            if (!event.isCancelled()) {
                Bukkit.getScheduler().runTask(plugin, () -> syncEditableView(event.getView().getTopInventory().getHolder(), event.getView().getTopInventory()));
            }
            return;
        }

        // In the ender chest view every one of the 27 slots maps to a real ender chest slot, so
        // editable views allow any click and then schedule the same write-back.
        if (holder instanceof EcseeHolder ec) {
            if (!ec.editable) {
                event.setCancelled(true);
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> syncEditableView(event.getView().getTopInventory().getHolder(), event.getView().getTopInventory()));
        }
    }

    @EventHandler
    public void onInvseeDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof InvseeHolder invsee) {
            if (!invsee.editable) {
                event.setCancelled(true);
                return;
            }

            // A drag that touches any forbidden top slot is cancelled whole, even if its other
            // slots were allowed. Slots in the bottom inventory are not checked.
            int topSize = event.getView().getTopInventory().getSize();
            for (int slot : event.getRawSlots()) {
                if (slot >= 0 && slot < topSize) {
                    boolean allowed = (slot >= 0 && slot <= 35) || slot == 47 || slot == 48 || slot == 49 || slot == 50 || slot == 51;
                    if (!allowed) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            Bukkit.getScheduler().runTask(plugin, () -> syncEditableView(event.getView().getTopInventory().getHolder(), event.getView().getTopInventory()));
            return;
        }

        if (holder instanceof EcseeHolder ec) {
            if (!ec.editable) {
                event.setCancelled(true);
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> syncEditableView(event.getView().getTopInventory().getHolder(), event.getView().getTopInventory()));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Stops the viewer's refresh timer on every close, including the close fired when another
        // inventory is opened over this one. That is why the open methods start the timer only
        // after openInventory.
        if (event.getPlayer() instanceof Player player) {
            stopMenuAutoRefresh(player.getUniqueId());
        }

        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // Editable inspector views are written to the target one last time, with the same slot
        // mapping as syncEditableView, after taking in what the target did since the last sync.
        // Nothing is written when the target is no longer online.
        if (holder instanceof InvseeHolder invsee && invsee.editable) {
            Player target = Bukkit.getPlayer(invsee.targetUuid);
            if (target != null && target.isOnline()) {
                Inventory top = event.getView().getTopInventory();
                pullKeepingEdits(holder, top);
                for (int slot = 0; slot < 36; slot++) {
                    target.getInventory().setItem(slot, cloneOrNull(top.getItem(slot)));
                }
                target.getInventory().setHelmet(cloneOrNull(top.getItem(47)));
                target.getInventory().setChestplate(cloneOrNull(top.getItem(48)));
                target.getInventory().setLeggings(cloneOrNull(top.getItem(49)));
                target.getInventory().setBoots(cloneOrNull(top.getItem(50)));
                target.getInventory().setItemInOffHand(cloneOrNull(top.getItem(51)));
                target.updateInventory();
            }
        } else if (holder instanceof EcseeHolder ec && ec.editable) {
            Player target = Bukkit.getPlayer(ec.targetUuid);
            if (target != null && target.isOnline()) {
                Inventory top = event.getView().getTopInventory();
                pullKeepingEdits(holder, top);
                for (int i = 0; i < 27; i++) {
                    target.getEnderChest().setItem(i, cloneOrNull(top.getItem(i)));
                }
                target.updateInventory();
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting also drops the viewer's timer; the timer itself stops once it sees the player
        // offline.
        stopMenuAutoRefresh(event.getPlayer().getUniqueId());
    }

    @SuppressWarnings("deprecation")
    private String safeName(OfflinePlayer player, String fallback) {
        return player.getName() == null ? fallback : player.getName();
    }

    /**
     * Meta can be null for materials that carry none. In that case the stack is returned without a
     * name or lore.
     */
    private ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Catches any exception, including the one thrown for a null input, and returns the given
     * fallback instead.
     */
    private long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private ItemStack cloneOrNull(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Pushes an editable view into the online target. For inventory views, slots 0 to 35 go by
     * index, 47 to 50 go to helmet, chestplate, leggings and boots, and 51 goes to the off hand.
     * For ender chest views, slots 0 to 26 go by index. Every stack is cloned, so view and target
     * never share an ItemStack object.
     */
    private void syncEditableView(InventoryHolder holder, Inventory top) {
        if (holder instanceof InvseeHolder invsee && invsee.editable) {
            Player target = Bukkit.getPlayer(invsee.targetUuid);
            if (target == null || !target.isOnline()) {
                return;
            }

            pullKeepingEdits(holder, top);
            for (int slot = 0; slot < 36; slot++) {
                target.getInventory().setItem(slot, cloneOrNull(top.getItem(slot)));
            }
            target.getInventory().setHelmet(cloneOrNull(top.getItem(47)));
            target.getInventory().setChestplate(cloneOrNull(top.getItem(48)));
            target.getInventory().setLeggings(cloneOrNull(top.getItem(49)));
            target.getInventory().setBoots(cloneOrNull(top.getItem(50)));
            target.getInventory().setItemInOffHand(cloneOrNull(top.getItem(51)));
            target.updateInventory();
            rememberSynced(top);
            return;
        }

        if (holder instanceof EcseeHolder ec && ec.editable) {
            Player target = Bukkit.getPlayer(ec.targetUuid);
            if (target == null || !target.isOnline()) {
                return;
            }

            pullKeepingEdits(holder, top);
            for (int i = 0; i < 27; i++) {
                target.getEnderChest().setItem(i, cloneOrNull(top.getItem(i)));
            }
            target.updateInventory();
            rememberSynced(top);
        }
    }

    /**
     * Pulls the target's items into the view like syncTargetToViewer, then puts back each slot the
     * viewer changed since the last sync. So a pull does not undo an edit still waiting for its
     * write-back, and a write-back carries the viewer's edits but no stale copy of the target's
     * other items. Views with no record here are pulled whole.
     */
    private void pullKeepingEdits(InventoryHolder holder, Inventory top) {
        ItemStack[] synced = inspectorSynced.get(top);
        ItemStack[] view = top.getContents();
        syncTargetToViewer(holder, top);
        for (int slot = 0; synced != null && slot < view.length; slot++) {
            if (Objects.equals(view[slot], synced[slot])) {
                synced[slot] = cloneOrNull(top.getItem(slot));
            } else {
                top.setItem(slot, view[slot]);
            }
        }
    }

    private void rememberSynced(Inventory top) {
        ItemStack[] contents = top.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = cloneOrNull(contents[slot]);
        }
        inspectorSynced.put(top, contents);
    }

    /**
     * Runs in the opposite direction to syncEditableView, through pullKeepingEdits, overwriting
     * the view's slots with copies of the target's current items. Armor contents come back boots
     * first, so index 3 lands in slot 47 and index 0 in slot 50. That matches what
     * syncEditableView writes back. Filler slots are never touched.
     */
    private void syncTargetToViewer(InventoryHolder holder, Inventory top) {
        if (holder instanceof InvseeHolder invsee) {
            Player target = Bukkit.getPlayer(invsee.targetUuid);
            if (target == null || !target.isOnline()) {
                return;
            }

            ItemStack[] contents = target.getInventory().getContents();
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = slot < contents.length ? contents[slot] : null;
                top.setItem(slot, cloneOrNull(stack));
            }

            ItemStack[] armor = target.getInventory().getArmorContents();
            top.setItem(47, armor.length > 3 && armor[3] != null ? armor[3].clone() : null);
            top.setItem(48, armor.length > 2 && armor[2] != null ? armor[2].clone() : null);
            top.setItem(49, armor.length > 1 && armor[1] != null ? armor[1].clone() : null);
            top.setItem(50, armor.length > 0 && armor[0] != null ? armor[0].clone() : null);

            ItemStack offhand = target.getInventory().getItemInOffHand();
            top.setItem(51, cloneOrNull(offhand));
            return;
        }

        if (holder instanceof EcseeHolder ec) {
            Player target = Bukkit.getPlayer(ec.targetUuid);
            if (target == null || !target.isOnline()) {
                return;
            }

            ItemStack[] ecContents = target.getEnderChest().getContents();
            for (int i = 0; i < 27; i++) {
                ItemStack stack = i < ecContents.length ? ecContents[i] : null;
                top.setItem(i, cloneOrNull(stack));
            }
        }
    }

    /**
     * Online holders of litestaff.staff.member come first, in the server's online-player order,
     * followed by database staff not already present. Keying by UUID means someone online here
     * appears once, as the live Player. Database entries are listed whether or not they still hold
     * the permission.
     */
    private List<OfflinePlayer> getStaffMembers() {
        Map<UUID, OfflinePlayer> out = new LinkedHashMap<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.hasPermission("litestaff.staff.member")) {
                continue;
            }
            out.put(online.getUniqueId(), online);
        }

        for (PunishmentDatabase.StaffMember member : plugin.getDatabase().getStaffMembers()) {
            out.putIfAbsent(member.uuid, Bukkit.getOfflinePlayer(member.uuid));
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Database server ids go in first, with null or blank shown as Unknown. Online staff then
     * overwrite their entry with this server's server-id, so someone online here shows this server
     * even if the database records another.
     */
    private Map<UUID, String> getStaffServerMap() {
        Map<UUID, String> out = new HashMap<>();
        String localServer = plugin.getConfig().getString("server-id", "default-server");

        for (PunishmentDatabase.StaffMember member : plugin.getDatabase().getStaffMembers()) {
            out.put(member.uuid, (member.serverId == null || member.serverId.isBlank()) ? "Unknown" : member.serverId);
        }

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.hasPermission("litestaff.staff.member")) {
                continue;
            }
            out.put(online.getUniqueId(), localServer);
        }

        return out;
    }

    private ItemStack staffHead(Player viewer, OfflinePlayer member, String serverId) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta raw = item.getItemMeta();
        // When the meta is not skull meta, a bare head is returned without owner, name or lore.
        if (!(raw instanceof SkullMeta meta)) {
            return item;
        }

        meta.setOwningPlayer(member);
        String name = safeName(member, "Unknown");
        Player online = member.getPlayer();
        boolean isOnline = online != null && online.isOnline();
        // Vanish is only checked for players online here, and only when the command manager
        // exists; otherwise the status is ONLINE or OFFLINE.
        boolean vanished = isOnline
                && plugin.getCommandManager() != null
                && plugin.getCommandManager().isVanished(online.getUniqueId());

        String status = isOnline ? (vanished ? "VANISHED" : "ONLINE") : "OFFLINE";
        String world = (isOnline && online.getWorld() != null) ? online.getWorld().getName() : "N/A";
        // Uses the root locale, so health always prints with a dot and one decimal, for example
        // 19.5, whatever the server's default locale.
        String health = isOnline ? String.format(Locale.ROOT, "%.1f", online.getHealth()) : "N/A";
        String hunger = isOnline ? String.valueOf(online.getFoodLevel()) : "N/A";
        String ip;
        // Prefers the live connection address and falls back to the last IP stored for the UUID
        // when the player is offline or the address is unavailable.
        if (isOnline && online.getAddress() != null && online.getAddress().getAddress() != null) {
            ip = online.getAddress().getAddress().getHostAddress();
        } else {
            ip = plugin.getDatabase().getLastIp(member.getUniqueId());
        }

        meta.setDisplayName("§a" + name);
        meta.setLore(List.of(
                "§8• §7Status: §f" + status,
                "§8• §7Server: §f" + ((serverId == null || serverId.isBlank()) ? "Unknown" : serverId),
                "§8• §7World: §f" + world,
                "§8• §7Health: §f" + health,
                "§8• §7Hunger: §f" + hunger,
                "§8• §7UUID: §f" + member.getUniqueId(),
                "§8• §7Last Seen: §f" + formatLastSeen(member),
                "§8• §7IP: §f" + visibleIpFor(viewer, ip)
        ));
        item.setItemMeta(meta);
        return item;
    }

    private String formatLastSeen(OfflinePlayer member) {
        // Online players show Now. A last-seen value of zero or below counts as unrecorded and
        // shows Unknown.
        if (member.isOnline()) {
            return "Now";
        }
        long lastSeen = member.getLastSeen();
        if (lastSeen <= 0L) {
            return "Unknown";
        }
        return DATE_FORMAT.format(Instant.ofEpochMilli(lastSeen));
    }

    private String visibleIpFor(Player viewer, String ip) {
        // Viewers with litestaff.showip see the address, or Unknown when none is stored. Others
        // see [hidden] when nothing is stored and the fixed mask otherwise, so they can tell an
        // address exists without seeing it.
        if (viewer.hasPermission("litestaff.showip")) {
            return (ip == null || ip.isBlank()) ? "Unknown" : ip;
        }
        if (ip == null || ip.isBlank()) {
            return "[hidden]";
        }
        return "###.###.###.###";
    }

    /**
     * Lower-cases before matching, so Bans becomes bans. Null, or anything not in the list, falls
     * back to the list's first entry, which is all for both lists.
     */
    private String normalizeFilter(String filter, List<String> allowed) {
        if (filter == null) {
            return allowed.get(0);
        }
        String normalized = filter.toLowerCase(Locale.ROOT);
        return allowed.contains(normalized) ? normalized : allowed.get(0);
    }

    /**
     * Advances one step and wraps. For the punishment filters, warns at index 3 gives (3 + 1) % 4
     * = 0, so all. An unknown value first normalises to all at index 0 and so yields bans.
     */
    private String nextFilter(String current, List<String> allowed) {
        String normalized = normalizeFilter(current, allowed);
        int idx = allowed.indexOf(normalized);
        return allowed.get((idx + 1) % allowed.size());
    }

    /**
     * Rebuilt from the config on each call, so categories added by a reload join the cycle. The
     * LinkedHashSet keeps the built-in order first and drops duplicates, so a category of Chat
     * adds nothing while Moderation adds moderation at the end.
     */
    private List<String> getLogFilters() {
        Set<String> filters = new LinkedHashSet<>(DEFAULT_LOG_FILTERS);
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("staff-action-logs.commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                String category = plugin.getConfig().getString("staff-action-logs.commands." + command + ".category");
                if (category != null && !category.isBlank()) {
                    filters.add(category.toLowerCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(filters);
    }

    /**
     * Lower-cases and then capitalises the first letter, so TELEPORT becomes Teleport. Null or
     * blank shows All.
     */
    private String displayFilter(String filter) {
        if (filter == null || filter.isBlank()) {
            return "All";
        }
        String normalized = filter.toLowerCase(Locale.ROOT);
        return normalized.substring(0, 1).toUpperCase(Locale.ROOT) + normalized.substring(1);
    }

    /**
     * Matches case-insensitively. Any other type, such as KICK or a null type, gets paper.
     */
    private Material punishmentMaterial(String type) {
        return switch (type == null ? "" : type.toUpperCase(Locale.ROOT)) {
            case "BAN" ->
                Material.BARRIER;
            case "MUTE" ->
                Material.RED_DYE;
            case "WARN" ->
                Material.YELLOW_DYE;
            default ->
                Material.PAPER;
        };
    }

    /**
     * Refresh counterpart of openStaffList. It re-reads the staff and their servers, refills the
     * holder's two maps in place, and redraws the page clamped against the fresh count. The Next
     * arrow shows while the page is below the larger of the stored and fresh maximum. An empty
     * list leaves only the barrier notice.
     */
    private void renderStaffListInventory(Inventory inv, Player viewer, int page, int maxPage, Map<Integer, UUID> slotTargets, Map<UUID, String> serverByStaff) {
        List<OfflinePlayer> staff = getStaffMembers();
        serverByStaff.clear();
        serverByStaff.putAll(getStaffServerMap());

        int perPage = CONTENT_SLOTS.length;
        int safeMaxPage = Math.max(0, (staff.size() - 1) / perPage);
        int safePage = Math.max(0, Math.min(page, safeMaxPage));

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "§8", List.of());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        slotTargets.clear();
        if (staff.isEmpty()) {
            inv.setItem(22, item(Material.BARRIER, "§cNo staff members found", List.of("§7No staff members matched.")));
            return;
        }

        int start = safePage * perPage;
        int end = Math.min(start + perPage, staff.size());
        int idx = 0;
        for (int i = start; i < end; i++) {
            int slot = CONTENT_SLOTS[idx++];
            OfflinePlayer member = staff.get(i);
            inv.setItem(slot, staffHead(viewer, member, serverByStaff.get(member.getUniqueId())));
            slotTargets.put(slot, member.getUniqueId());
        }

        if (safePage > 0) inv.setItem(45, item(Material.ARROW, "§aPrevious Page", List.of("§7Go to page " + safePage)));
        if (safePage < Math.max(maxPage, safeMaxPage)) inv.setItem(53, item(Material.ARROW, "§aNext Page", List.of("§7Go to page " + (safePage + 2))));
        inv.setItem(49, item(Material.BOOK, "§aBack", List.of("§7Return to staff hub")));
    }
}
