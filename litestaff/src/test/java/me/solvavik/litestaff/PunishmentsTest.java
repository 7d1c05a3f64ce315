/*
 * Drives the punishment commands as an operator against joined players. Each outcome is checked
 * both in what players see (kick screens, messages, clickable and hover components) and in the
 * rows the database and punishment manager return. History IDs start at #1 here because each
 * test's database is new. Time changes are checked as exact millisecond offsets from the earlier
 * expiry. A ban given with no duration reads back with a negative expiry.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PunishmentsTest extends PluginTest {

    /**
     * Reads the active punishment's expiry for ban or mute. Any other type reads the warn.
     */
    private long expiry(String type, UUID uuid) {
        return switch (type) {
            case "ban" -> plugin.getDatabase().getBan(uuid).expiresAt;
            case "mute" -> plugin.getDatabase().getMute(uuid).expiresAt;
            default -> plugin.getDatabase().getWarn(uuid).expiresAt;
        };
    }

    @Test
    void banKicksWithScreenNotifiesStaffAndRefusesTheNextLogin() {
        // The operator staff player sees every notice. The reader below only holds the ban notify
        // permission.
        StandInPlayer mod = staff("Mod");
        StandInPlayer reader = join("Reader", "10.0.0.2");
        reader.grant("litestaff.notify.ban");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "ban Target griefing");
        assertFalse(target.isOnline());
        // The kick screen carries both the reason and the history ID of this first infraction.
        assertTrue(target.kickMessage().contains("griefing") && target.kickMessage().contains("#1"), target.kickMessage());
        assertGot(mod.messages(), "Banned Target (ID #1).");
        // The operator's notice is a component that runs the infractions command for the target
        // when clicked.
        Component notice = mod.components().get(mod.components().size() - 1);
        assertEquals(ClickEvent.runCommand("/infractions Target"), notice.clickEvent());
        assertGot(reader.messages(), "banned");
        // Without further permissions the reader gets the plain line but no components.
        assertTrue(reader.components().isEmpty());
        assertNull(server.join("Target", "10.0.0.5"));
        assertTrue(server.lastRefusal().contains("griefing"));
        // A name that never joined can still be banned, and the default reason text fills in.
        run(mod, "ban Carol");
        assertGot(mod.messages(), "Mod banned Carol (No reason provided)");
    }

    @Test
    void tempbanEndsAndAnEndedBanLetsThePlayerIn() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "tempban Target 1h spam");
        // Just after a 1h ban, slightly under an hour remains, shown as 59 minutes.
        assertTrue(target.kickMessage().contains("59 minutes"), target.kickMessage());
        assertNull(server.join("Target", "10.0.0.5"));
        // Stores a ban whose expiry is already past. The join below must succeed, so an ended ban
        // no longer refuses the player.
        plugin.getPunishmentManager().addBan(target.getUniqueId(), "Target", "old", "Mod", System.currentTimeMillis() - 1);
        join("Target", "10.0.0.5");
    }

    @Test
    void punishmentsAreRefusedForSelfProtectedRepeatedBadDurationBannedIpOrNoPermission() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer exempt = join("Exempt", "10.0.0.3");
        exempt.grant("litestaff.exempt.ban");
        StandInPlayer bypass = join("Bypass", "10.0.0.4");
        bypass.grant("litestaff.bypass.mute");
        StandInPlayer target = join("Target", "10.0.0.5");
        StandInPlayer helper = join("Helper", "10.0.0.6");
        // Any punishment aimed at oneself is refused.
        run(mod, "ban Mod");
        assertGot(mod.messages(), "You cannot punish yourself.");
        run(mod, "ban Exempt");
        run(mod, "mute Bypass");
        // The exempt permission guards against ban and the bypass permission against mute. Both
        // refusals use the same protection message, so it is counted twice.
        assertEquals(2, mod.messages().stream().filter(m -> m.contains("is protected from this punishment")).count());
        // The unit x is not accepted, so the duration is rejected.
        run(mod, "tempban Target 5x");
        assertGot(mod.messages(), "Invalid duration.");
        // A player with no granted permissions is refused.
        run(helper, "ban Target");
        assertGot(helper.messages(), "No permission.");
        assertTrue(exempt.isOnline() && bypass.isOnline() && target.isOnline());
        // With the target's address IP-banned, a player ban is refused.
        run(mod, "ipban 10.0.0.5");
        run(mod, "ban Target");
        assertGot(mod.messages(), "Target's IP is already banned.");
        run(mod, "unipban 10.0.0.5");
        run(mod, "ban Target");
        // Once the IP ban is lifted the first ban goes through, and the second is refused as a
        // duplicate.
        run(mod, "ban Target");
        assertGot(mod.messages(), "Target is already banned.");
        // Neither refused punishment left a row behind.
        assertFalse(plugin.getDatabase().isBanned(exempt.getUniqueId()) || plugin.getDatabase().isMuted(bypass.getUniqueId()));
    }

    @Test
    void unbanLiftsTheBanOrElseTheIpBanOfThePlayersIp() {
        StandInPlayer mod = staff("Mod");
        join("Target", "10.0.0.5");
        run(mod, "ban Target");
        run(mod, "unban Target");
        assertGot(mod.messages(), "Unbanned Target.");
        // Joining and quitting records the address, which the name-based ipban then resolves while
        // the player is offline.
        server.quit(join("Target", "10.0.0.5"));
        run(mod, "ipban Target");
        assertNull(server.join("Target", "10.0.0.5"));
        // With no player ban, unban lifts the IP ban on the player's recorded address.
        run(mod, "unban Target");
        assertGot(mod.messages(), "Removed IP ban for 10.0.0.5");
        join("Target", "10.0.0.5");
        // Nothing is left to lift on either path.
        run(mod, "unban Target");
        assertGot(mod.messages(), "That player or IP is not currently banned.");
    }

    @Test
    void extendAndReduceMoveATemporaryBanAndReducingPastNowLiftsIt() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        UUID id = target.getUniqueId();
        run(mod, "tempban Target 1h");
        long before = expiry("ban", id);
        run(mod, "extend-ban Target 1d");
        // Extending by 1d adds 86,400,000 ms.
        assertEquals(before + 86_400_000L, expiry("ban", id));
        run(mod, "reduce-ban Target 1h");
        // 1d minus 1h is 23h, or 82,800,000 ms past the original expiry.
        assertEquals(before + 82_800_000L, expiry("ban", id));
        assertGot(mod.messages(), "Reduced ban for Target.");
        // About 24h remain, so cutting 2d puts the expiry in the past, and the ban is lifted.
        run(mod, "reduce-ban Target 2d");
        assertFalse(plugin.getDatabase().isBanned(id));
        join("Target", "10.0.0.5");
        // A ban without duration is permanent and so cannot be extended.
        run(mod, "ban Target");
        run(mod, "extend-ban Target 1d");
        assertGot(mod.messages(), "That player is not temporarily banned.");
    }

    @Test
    void ipbanKicksEveryoneOnTheAddressRecordsHistoryAndRefusesItUntilLifted() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        StandInPlayer sameIp = join("Second", "10.0.0.5");
        StandInPlayer other = join("Other", "10.0.0.6");
        run(mod, "ipban Target evading");
        // Both accounts on the banned address are kicked, while an account on another address
        // stays.
        assertFalse(target.isOnline() || sameIp.isOnline());
        assertTrue(other.isOnline());
        // The kick screen masks the address but keeps the reason.
        assertTrue(sameIp.kickMessage().contains("###.###.###.###") && sameIp.kickMessage().contains("evading"), sameIp.kickMessage());
        // The IP ban also goes into the named player's history.
        assertEquals("IPBAN", plugin.getDatabase().getInfractions(target.getUniqueId()).get(0).type);
        // A name never seen before is refused from that address too.
        assertNull(server.join("Third", "10.0.0.5"));
        run(mod, "unipban 10.0.0.5");
        join("Third", "10.0.0.5");
        // Staff without litestaff.showip see a raw address target masked, in the line and the hover.
        other.grant("litestaff.notify.ipban");
        other.grant("litestaff.infractions");
        run(mod, "ipban 10.0.0.7 proxy");
        Component notice = other.components().get(other.components().size() - 1);
        PlainTextComponentSerializer text = PlainTextComponentSerializer.plainText();
        // Joins the line's text with its hover text, so the masking check covers both.
        String shown = text.serialize(notice) + text.serialize((Component) notice.hoverEvent().value());
        assertTrue(shown.contains("###.###.###.###") && !shown.contains("10.0.0.7"), shown);
        // Given a name, tempipban bans that player's current address with a future expiry.
        run(mod, "tempipban Other 1d");
        assertFalse(other.isOnline());
        assertTrue(plugin.getDatabase().getIpBan("10.0.0.6").expiresAt > System.currentTimeMillis());
    }

    @Test
    void ipbanOfAnOfflinePlayerUsesTheLastRecordedIp() {
        StandInPlayer mod = staff("Mod");
        server.quit(join("Target", "10.0.0.5"));
        // For an offline player the address comes from the last join.
        run(mod, "ipban Target");
        assertNull(server.join("Target", "10.0.0.5"));
        // A name with no recorded address cannot be IP-banned.
        run(mod, "ipban Nobody");
        assertGot(mod.messages(), "Could not resolve IP for Nobody.");
    }

    @Test
    void altsListsOtherAccountsOnTheSameLastIp() {
        StandInPlayer mod = staff("Mod");
        // The first account leaves after joining, so only its last address links it to the second.
        // The third account's address differs.
        server.quit(join("Main", "10.0.0.7"));
        join("Alt", "10.0.0.7");
        join("Stranger", "10.0.0.8");
        run(mod, "alts Alt");
        assertGot(mod.messages(), "Found 1 alt(s): Main");
        run(mod, "alts Stranger");
        assertGot(mod.messages(), "No alts found.");
    }

    @Test
    void muteBlocksChatAndListedCommandsUntilUnmuted() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "mute Target spam");
        // Clears earlier lines so the muted count below starts at zero.
        target.clearMessages();
        server.chat(target, "hello");
        assertFalse(got(mod.messages(), "<Target> hello"));
        assertGot(target.messages(), "You are muted.");
        // A namespaced msg command is blocked too, which makes the count two, one for chat and one
        // for the command.
        server.command(target, "/minecraft:msg Mod hi");
        assertEquals(2, target.messages().stream().filter(m -> m.contains("You are muted.")).count());
        run(mod, "mute Target");
        assertGot(mod.messages(), "Target is already muted.");
        run(mod, "unmute Target");
        // After unmute, chat reaches other players again.
        server.chat(target, "back");
        assertGot(mod.messages(), "<Target> back");
        run(mod, "unmute Target");
        assertGot(mod.messages(), "That player is not currently muted.");
    }

    @Test
    void tempmuteCanBeExtendedAndReduced() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "tempmute Target 30m");
        long before = expiry("mute", target.getUniqueId());
        run(mod, "extend-mute Target 1h");
        // Extending by 1h adds exactly 3,600,000 ms.
        assertEquals(before + 3_600_000L, expiry("mute", target.getUniqueId()));
        // About 1h30m remains, so cutting 2h lifts the mute.
        run(mod, "reduce-mute Target 2h");
        assertFalse(plugin.getDatabase().isMuted(target.getUniqueId()));
        // With no mute left, the reduce is refused.
        run(mod, "reduce-mute Target 1h");
        assertGot(mod.messages(), "That player is not temporarily muted.");
    }

    @Test
    void warnsStackAndUnwarnLiftsByReasonOrTheNewest() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        UUID id = target.getUniqueId();
        run(mod, "warn Target spam");
        run(mod, "warn Target Spam");
        run(mod, "tempwarn Target 1d caps");
        assertGot(target.messages(), "You have been warned by Mod: caps");
        // Active reasons come newest first, and reasons that differ only in case are kept as
        // separate warns.
        assertEquals(List.of("caps", "Spam", "spam"), plugin.getPunishmentManager().getActiveWarnReasons(id));
        long before = expiry("warn", id);
        run(mod, "extend-warn Target 1d");
        run(mod, "reduce-warn Target 12h");
        // Adding 1d and removing 12h nets 12h, or 43,200,000 ms.
        assertEquals(before + 43_200_000L, expiry("warn", id));
        // Reason matching ignores case, so SPAM lifts both spam warns.
        run(mod, "unwarn Target SPAM");
        assertGot(mod.messages(), "Removed 2 warning(s) for Target with reason: SPAM");
        run(mod, "unwarn Target spam");
        assertGot(mod.messages(), "No active warning found with that reason.");
        // Without a reason, the newest active warn is lifted, which is the last one left.
        run(mod, "unwarn Target");
        assertTrue(plugin.getPunishmentManager().getActiveWarnReasons(id).isEmpty());
        run(mod, "unwarn Target");
        assertGot(mod.messages(), "That player has no active warning.");
    }

    @Test
    void unwarnPassesAnExpiredNewerWarnAndLiftsAnOlderActiveOne() throws InterruptedException {
        StandInPlayer mod = staff("Mod");
        StandInPlayer dave = join("Dave", "10.0.0.5");
        run(mod, "warn Dave kept");
        // The pause gives the second warn a strictly later timestamp.
        Thread.sleep(5);
        // This is the newest warn, but it has already expired.
        plugin.getPunishmentManager().addWarn(dave.getUniqueId(), "Dave", "short", "Mod", System.currentTimeMillis() - 1);
        // unwarn passes the expired warn and lifts the older active one, leaving none active.
        run(mod, "unwarn Dave");
        assertGot(mod.messages(), "Removed latest warning for Dave.");
        assertTrue(plugin.getPunishmentManager().getActiveWarnReasons(dave.getUniqueId()).isEmpty());
    }

    @Test
    void kickShowsTheHistoryIdAndKickallSparesTheSenderAndExemptPlayers() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        StandInPlayer exempt = join("Exempt", "10.0.0.6");
        exempt.grant("litestaff.exempt.kick");
        StandInPlayer other = join("Other", "10.0.0.7");
        run(mod, "kick Target afk");
        assertTrue(target.kickMessage().contains("afk") && target.kickMessage().contains("#1"), target.kickMessage());
        // The kick is history entry 1.
        assertEquals("KICK", plugin.getDatabase().getInfraction(1).type);
        // kickall spares the sender and the kick-exempt player, kicking only the one remaining
        // player. The sender is not reported as a self-punishment.
        run(mod, "kickall server restart");
        assertFalse(other.isOnline());
        assertTrue(other.kickMessage().contains("server restart"), other.kickMessage());
        assertTrue(mod.isOnline() && exempt.isOnline());
        assertGot(mod.messages(), "Kicked 1 player(s).");
        assertFalse(got(mod.messages(), "You cannot punish yourself."), mod.messages().toString());
    }

    @Test
    void punishRunsThePresetWithThatCommandsPermission() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        StandInPlayer helper = join("Helper", "10.0.0.6");
        // The punish permission alone is refused, because the preset's own command permission is
        // also checked.
        helper.grant("litestaff.punish");
        run(helper, "punish Target spam");
        assertGot(helper.messages(), "No permission.");
        run(mod, "punish Target spam");
        assertTrue(plugin.getDatabase().isMuted(target.getUniqueId()));
        // The spam preset mutes with its configured reason and a future expiry.
        assertEquals("Spamming", plugin.getDatabase().getMute(target.getUniqueId()).reason);
        assertTrue(expiry("mute", target.getUniqueId()) > System.currentTimeMillis());
        run(mod, "punish Target cheating");
        assertFalse(target.isOnline());
        // The cheating preset bans with a negative expiry.
        assertTrue(expiry("ban", target.getUniqueId()) < 0);
    }

    @Test
    void presetTypesResolveToTheirCommands() throws Exception {
        // Writes four presets: a 7d ban, a temporary IP ban, a tempmute without duration and an
        // unknown type. The reload applies them.
        setConfig("punishment-presets.week.type", "ban", "punishment-presets.week.duration", "7d",
                "punishment-presets.addr.type", "temp_ip_ban", "punishment-presets.addr.duration", "1d",
                "punishment-presets.nodur.type", "tempmute", "punishment-presets.odd.type", "jail");
        StandInPlayer mod = staff("Mod");
        run(mod, "litestaff reload");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "punish Target week");
        // An expiry more than six days ahead shows the 7d duration was applied.
        assertTrue(expiry("ban", target.getUniqueId()) > System.currentTimeMillis() + 6 * 86_400_000L);
        // temp_ip_ban runs the IP command, which needs a recorded address for a name that never
        // joined.
        run(mod, "punish Other addr");
        assertGot(mod.messages(), "Could not resolve IP for Other.");
        run(mod, "punish Target nodur");
        assertGot(mod.messages(), "Punishment preset 'nodur' needs a duration.");
        run(mod, "punish Target odd");
        assertGot(mod.messages(), "Invalid punishment preset type: jail");
        run(mod, "punish Target none");
        assertGot(mod.messages(), "Unknown punishment preset: none");
    }

    @Test
    void changeReasonUpdatesHistoryAndTheLivePunishment() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer target = join("Target", "10.0.0.5");
        run(mod, "mute Target spam");
        run(mod, "change-reason 1 advertising links");
        // The history entry and the live mute both take the new reason.
        assertGot(mod.messages(), "Changed reason for #1 (MUTE / Target).");
        assertEquals("advertising links", plugin.getDatabase().getInfraction(1).reason);
        assertEquals("advertising links", plugin.getDatabase().getMute(target.getUniqueId()).reason);
        // An unknown ID changes nothing, and the mute stays active.
        run(mod, "change-reason 99 x");
        assertGot(mod.messages(), "No punishment history found with ID #99.");
        assertNotNull(plugin.getDatabase().getMute(target.getUniqueId()));
    }
}
