/*
 * Checks that a reload applies edits to config.yml, that tab completion offers the right values,
 * and that staff command logging follows the configured command list and categories. Edits are
 * written with setConfig and take effect only after the reload command runs.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import me.solvavik.litestaff.database.PunishmentDatabase.StaffLog;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class SettingsTest extends PluginTest {

    @Test
    void reloadAppliesNewServerIdMessagesScreensAndStaffList() throws Exception {
        StandInPlayer mod = staff("Mod");
        StandInPlayer player = join("Player", "10.0.0.3");
        // The ban screen is configured as a list of lines with a {reason} placeholder.
        setConfig("server-id", "lobby", "messages.no-permission", "&cNope.", "messages.screens.ban", List.of("Gone: {reason}"));
        run(mod, "litestaff reload");
        assertGot(mod.messages(), "Configuration reloaded successfully!");
        run(player, "ban Mod");
        // The new message applies, with its colour code stripped by the check.
        assertGot(player.messages(), "Nope.");
        run(mod, "ban Player rude");
        assertEquals("Gone: rude", player.kickMessage());
        // New rows and the staff list both carry the new server id.
        assertEquals("lobby", plugin.getDatabase().getBan(player.getUniqueId()).serverId);
        assertEquals("lobby", plugin.getDatabase().getStaffMembers().get(0).serverId);
    }

    @Test
    void tabCompletesPlayersPresetsDurationsChatArgumentsAndWarnReasons() {
        StandInPlayer mod = staff("Mod");
        // Players who joined earlier and left still complete by name.
        server.quit(join("Tobias", "10.0.0.4"));
        join("Target", "10.0.0.5");
        assertEquals(List.of("Target", "Tobias"), server.tabComplete(mod, "ban T").stream().sorted().toList());
        assertEquals(List.of("Target"), server.tabComplete(mod, "invsee Ta"));
        assertEquals(List.of("spam"), server.tabComplete(mod, "punish Target s"));
        // Only the suggested durations starting with 1 remain.
        assertEquals(List.of("1h", "12h", "1d"), server.tabComplete(mod, "tempban Target 1"));
        assertEquals(List.of("on", "off"), server.tabComplete(mod, "chat o"));
        run(mod, "warn Target spam");
        run(mod, "warn Target caps");
        // Completion after unwarn offers the target's active warn reasons.
        assertEquals(List.of("caps", "spam"), server.tabComplete(mod, "unwarn Target "));
    }

    @Test
    void commandsEnabledInConfigAreLoggedWithTheirCategory() throws Exception {
        StandInPlayer mod = staff("Mod");
        join("Target", "10.0.0.5");
        run(mod, "warn Target spam");
        run(mod, "fly");
        // The tick lets the pending log write land before the read.
        server.tick(1);
        List<StaffLog> logs = plugin.getDatabase().getStaffLogs("all", 10);
        // Before the edit, only the warn is logged and fly is not.
        assertEquals(1, logs.size());
        assertEquals("/warn Target spam", logs.get(0).details);
        assertEquals("punishment", logs.get(0).category);
        assertEquals("Mod", logs.get(0).staffName);
        // Enables fly logging under its own category.
        setConfig("staff-action-logs.commands.fly", Map.of("enabled", true, "category", "movement"));
        run(mod, "litestaff reload");
        run(mod, "fly");
        server.tick(1);
        assertEquals("/fly", plugin.getDatabase().getStaffLogs("movement", 10).get(0).details);
    }
}
