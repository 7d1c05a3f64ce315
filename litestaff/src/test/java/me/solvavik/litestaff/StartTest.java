/*
 * Checks that enabling the plug-in writes config.yml and data.db to its data folder, connects the
 * database and logs no missing command, and that stopping the server disconnects the database.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartTest extends PluginTest {

    @Test
    void enableSavesConfigConnectsRegistersEveryCommandAndDisableCloses() {
        assertTrue(Files.exists(dataFolder.resolve("config.yml")));
        assertTrue(Files.exists(dataFolder.resolve("data.db")));
        assertTrue(plugin.getDatabase().isConnected());
        // The log lines serve as the failure message, so a failure shows which command was
        // missing.
        assertFalse(got(server.logLines(), "Missing command"), server.logLines().toString());
        StandInPlayer admin = staff("Admin");
        run(admin, "fly");
        assertTrue(admin.getAllowFlight());
        server.stop();
        assertFalse(plugin.getDatabase().isConnected());
        // Cleared because the server was already stopped above.
        server = null;
    }
}
