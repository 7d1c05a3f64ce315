/*
 * Tests the staff, admin and cross-server chat channels, the global chat mute and clear, and the
 * staff join and leave notices. Each test joins players, runs commands as them and then checks the
 * chat lines each player received. Players made with staff(...) act as staff; players made with
 * join(...) hold only the permissions the test grants them.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ChatTest extends PluginTest {

    @Test
    void staffChatReachesStaffMembersAndItsToggleTakesPlainChat() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer member = join("Member", "10.0.0.2");
        member.grant("litestaff.staff.member");
        StandInPlayer player = join("Player", "10.0.0.3");
        run(mod, "staffchat raid at spawn");
        assertGot(member.messages(), "Mod: raid at spawn");
        // Player holds no litestaff.staff.member, so nothing from the staff channel reaches them,
        // whether it was sent as a command or through the toggle.
        assertFalse(got(player.messages(), "raid at spawn"));
        run(mod, "staffchat");
        server.chat(mod, "quiet words");
        assertGot(member.messages(), "Mod: quiet words");
        assertFalse(got(player.messages(), "quiet words"));
        run(mod, "staffchat");
        server.chat(mod, "public words");
        assertGot(player.messages(), "<Mod> public words");
    }

    @Test
    void adminChatReachesAdminsOnly() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer admin = join("Admin", "10.0.0.2");
        admin.grant("litestaff.chat.admin");
        StandInPlayer member = join("Member", "10.0.0.3");
        member.grant("litestaff.staff.member");
        run(mod, "adminchat");
        server.chat(mod, "config change");
        assertGot(admin.messages(), "Mod: config change");
        assertFalse(got(member.messages(), "config change"));
    }

    @Test
    void crossServerChatIsWrittenAndOtherServersMessagesArePolled() throws Exception {
        // Turns on database sync for staff chat and sets the poll interval to 40 ticks. tick(40)
        // below therefore covers exactly one poll.
        restartWith("staff-chat.database-sync.enabled", true, "database-sync.poll-interval-ticks", 40);
        StandInPlayer mod = staff("Mod");
        server.tick(1);
        run(mod, "staffchat local line");
        server.tick(1);
        // Writes a row as if another server named survival had sent it. The poll is expected to
        // show it with a "[survival]" prefix.
        plugin.getDatabase().sendChatMessage("STAFF", "Remote", "remote line", "survival");
        server.tick(40);
        // Reading from id 0 shows that the local line was also written to the shared table.
        assertEquals("local line", plugin.getDatabase().getChatMessages("STAFF", 0).get(0).message);
        assertGot(mod.messages(), "[survival] Remote: remote line");
        // Exactly one copy means the poll does not deliver this server's own row back to it.
        assertEquals(1, mod.messages().stream().filter(m -> m.contains("local line")).count());
    }

    @Test
    void chatOffBlocksPlainChatExceptBypassAndStaffChannelsAndClearBlanksIt() {
        StandInPlayer mod = staff("Mod");
        StandInPlayer player = join("Player", "10.0.0.3");
        StandInPlayer vip = join("Vip", "10.0.0.4");
        vip.grant("litestaff.chat.bypass");
        run(mod, "chat off");
        assertGot(player.messages(), "Chat has been muted by Mod");
        server.chat(player, "anyone?");
        assertGot(player.messages(), "Chat is currently muted.");
        server.chat(vip, "vip line");
        assertGot(player.messages(), "<Vip> vip line");
        run(mod, "staffchat");
        server.chat(mod, "channel line");
        assertFalse(got(player.messages(), "channel line"));
        run(mod, "chat on");
        server.chat(player, "free again");
        assertGot(mod.messages(), "<Player> free again");
        int before = player.messages().size();
        run(mod, "chat clear");
        // The clear adds 101 lines for Player. One of them is the announcement checked on the next
        // line.
        assertEquals(before + 101, player.messages().size());
        assertGot(player.messages(), "Chat has been cleared by Mod");
    }

    @Test
    void staffJoinAndLeaveAreAnnouncedToThoseWithTheNotifyPermissions() {
        StandInPlayer watcher = join("Watcher", "10.0.0.2");
        watcher.grant("litestaff.notify.staffjoin");
        watcher.grant("litestaff.notify.staffleave");
        StandInPlayer mod = staff("Mod");
        join("Player", "10.0.0.3");
        server.quit(mod);
        assertGot(watcher.messages(), "Staff Join >> [default-server] Mod");
        assertGot(watcher.messages(), "Staff Leave >> [default-server] Mod");
        assertFalse(got(watcher.messages(), "Staff Join >> [default-server] Player"));
    }
}
