/*
 * Tests the update checker against a local HTTP server that returns a one-entry JSON version list.
 * serve starts that server on a free port and sends every https request in the JVM to it, keeping
 * the path. joinAfterCheck enables the checker and joins a staff player. It confirms there is no
 * notice 59 ticks after the join, so a notice seen one tick later arrived at tick 60.
 */
package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Routes https in this JVM to a local server that answers with a version list.
 */
class UpdateCheckTest extends PluginTest {

    /**
     * Volatile because the HTTP server's handler thread reads it on each request, while each
     * test's serve writes it.
     */
    private static volatile String served;
    private static int port;
    private HttpServer versions;

    private void serve(String version) throws IOException {
        served = "[{\"name\":\"x\",\"version_number\":\"" + version + "\"}]";
        // Port 0 lets the system pick a free port, which is read back once the server starts.
        versions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        versions.createContext("/", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        versions.start();
        port = versions.getAddress().getPort();
        synchronized (UpdateCheckTest.class) {
            try {
                // Returning null for any other protocol leaves that protocol's default handler in
                // place.
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // The factory can be set once per JVM; the one set first reads the current port.
            }
        }
    }

    @AfterEach
    void stopVersions() {
        // Every test calls serve through joinAfterCheck, so versions is set by now; a delay of 0
        // stops the server at once.
        versions.stop(0);
    }

    private StandInPlayer joinAfterCheck(String version) throws IOException {
        serve(version);
        restartWith("update-checker.enabled", true);
        server.tick(1);
        StandInPlayer admin = staff("Admin");
        server.tick(59);
        assertFalse(got(admin.messages(), "Outdated version"));
        server.tick(1);
        return admin;
    }

    @Test
    void anOlderInstalledVersionIsAnnouncedSixtyTicksAfterJoining() throws IOException {
        // The installed 1.0.0 against a served 1.2.0 gives the notice with both numbers.
        assertGot(joinAfterCheck("1.2.0").messages(), "Outdated version detected. Current: 1.0.0, Latest: 1.2.0.");
    }

    @Test
    void theCurrentVersionIsNotAnnounced() throws IOException {
        // A served 1.0 against the installed 1.0.0 gives no notice.
        assertFalse(got(joinAfterCheck("1.0").messages(), "Outdated version"));
    }
}
