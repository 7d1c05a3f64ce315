/*
 * Runs one tempban and one round of staff chat sync against the database named in the environment,
 * checking the refused rejoin, the history menu and the remote message. A second server is
 * simulated by writing a chat row under a different server id, and the test then waits for the
 * poll to deliver it.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import standin.StandInPlayer;

/**
 * Runs on the MySQL-compatible server that LITESTAFF_MYSQL_* name (.ci/run starts MariaDB). Names
 * and the server id are new on each run, so earlier rows do not matter.
 */
@EnabledIfEnvironmentVariable(named = "LITESTAFF_MYSQL_HOST", matches = ".+")
class MysqlTest extends PluginTest {

    /**
     * Prefixes the key, so HOST reads LITESTAFF_MYSQL_HOST.
     */
    private static String env(String key) {
        return System.getenv("LITESTAFF_MYSQL_" + key);
    }

    @Test
    void tempbanHistoryAndCrossServerStaffChatRunOnMysql() throws Exception {
        // The first eight hex characters of a random UUID, shared by the player name, this server
        // id and the simulated remote id.
        String run = UUID.randomUUID().toString().substring(0, 8);
        // The restart rewrites config.yml with the connection, this run's server id and staff chat
        // sync polling every 40 ticks, which is the wait used further down.
        restartWith("database.enabled", true, "database.mysql.host", env("HOST"),
                "database.mysql.port", Integer.parseInt(env("PORT")), "database.mysql.database", env("DATABASE"),
                "database.mysql.username", env("USER"), "database.mysql.password", env("PASSWORD"),
                "server-id", "ci-" + run, "staff-chat.database-sync.enabled", true, "database-sync.poll-interval-ticks", 40);
        assertGot(server.logLines(), "Database connected (MYSQL).");
        StandInPlayer mod = staff("Mod");
        String name = "T" + run;
        join(name, "10.0.0.5");
        run(mod, "tempban " + name + " 1h cheating");
        // A null join means the login was refused, so the tempban was stored and read back.
        assertNull(server.join(name, "10.0.0.5"));
        run(mod, "history " + name);
        // Slot 10 of the history menu holds the newest entry, whose name carries a colour prefix.
        assertEquals("\u00a7aBAN", mod.getOpenInventory().getTopInventory().getItem(10).getItemMeta().getDisplayName());
        // One tick before and after the local message lets its database write run.
        server.tick(1);
        run(mod, "staffchat from ci-" + run);
        server.tick(1);
        // Writes a staff chat row under another server id, so it can only reach the staff player
        // through the sync poll.
        plugin.getDatabase().sendChatMessage("STAFF", "Remote", "reply to " + run, "other-" + run);
        // Forty ticks match the poll interval set above.
        server.tick(40);
        assertGot(mod.messages(), "[other-" + run + "] Remote: reply to " + run);
        // The local line appears exactly once, so the poll does not deliver a row this server
        // wrote itself.
        assertEquals(1, mod.messages().stream().filter(m -> m.contains("from ci-" + run)).count());
        // Fails on any SEVERE log line and prints the whole log.
        assertFalse(got(server.logLines(), "SEVERE"), server.logLines().toString());
    }
}
