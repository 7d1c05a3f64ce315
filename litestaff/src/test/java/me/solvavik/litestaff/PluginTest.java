package me.solvavik.litestaff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Enables the plug-in in the stand-in host the way a server does (plugin.yml, onEnable) with a
 * fresh data folder, so each test starts on an empty SQLite database.
 */
abstract class PluginTest {

    @TempDir
    Path dataFolder;
    StandInServer server;
    Litestaff plugin;

    @BeforeEach
    void enable() {
        start();
    }

    @AfterEach
    void disable() {
        if (server != null) {
            server.stop();
        }
    }

    void start() {
        server = StandInServer.start(dataFolder.toFile());
        plugin = (Litestaff) server.plugin();
    }

    /** Stops the plug-in, applies the settings to config.yml in the data folder and enables it again. */
    void restartWith(Object... pathsAndValues) throws IOException {
        server.stop();
        setConfig(pathsAndValues);
        start();
    }

    @SuppressWarnings("unchecked")
    void setConfig(Object... pathsAndValues) throws IOException {
        Path file = dataFolder.resolve("config.yml");
        Map<String, Object> root;
        try (Reader in = Files.newBufferedReader(file)) {
            root = new Yaml().load(in);
        }
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            String[] keys = ((String) pathsAndValues[i]).split("\\.");
            Map<String, Object> section = root;
            for (int k = 0; k < keys.length - 1; k++) {
                section = (Map<String, Object>) section.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
            }
            section.put(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        try (Writer out = Files.newBufferedWriter(file)) {
            new Yaml().dump(root, out);
        }
    }

    StandInPlayer join(String name, String ip) {
        StandInPlayer player = server.join(name, ip);
        assertTrue(player != null, name + " was refused: " + server.lastRefusal());
        return player;
    }

    /** A player with every permission from before joining. */
    StandInPlayer staff(String name) {
        server.getOfflinePlayer(name).setOp(true);
        return join(name, "10.9.9.9");
    }

    void run(CommandSender sender, String line) {
        server.command(sender, line);
    }

    void console(String line) {
        server.command(server.console(), line);
    }

    /** Whether a message, colour codes left out, holds the text. */
    static boolean got(List<String> messages, String text) {
        return messages.stream().anyMatch(message -> ChatColor.stripColor(message).contains(text));
    }

    static void assertGot(List<String> messages, String text) {
        assertTrue(got(messages, text), "expected a message with \"" + text + "\" in " + messages);
    }
}
