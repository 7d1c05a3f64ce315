// Stand-in for the Paper server API (not a rebuilt server): a console to drive the host by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

/**
 * Starts the host with the plug-in that plugin.yml on the class path names (args[0] = data folder,
 * default "run") and reads lines until end of input. Words: join NAME IP, quit NAME, op NAME,
 * as NAME COMMAND LINE, chat NAME MESSAGE, click NAME RAWSLOT, tick [N]; any other line, or one
 * starting with a slash, is a console command. Everything players and the console receive is
 * printed with whom it reached, as are log lines.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    run(server, line.strip());
                } catch (RuntimeException ex) {
                    System.out.println("[error] " + ex);
                }
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                if (server.join(words[1], words[2]) == null) {
                    System.out.println("[refused " + words[1] + "] " + server.lastRefusal());
                }
            }
            case "quit" -> server.quit(online(server, words[1]));
            case "op" -> server.getOfflinePlayer(words[1]).setOp(true);
            case "as" -> server.command(online(server, words[1]), words[2]);
            case "chat" -> server.chat(online(server, words[1]), words[2]);
            case "click" -> server.click(online(server, words[1]), Integer.parseInt(words[2]));
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> server.command(server.console(), line);
        }
    }

    private static Player online(StandInServer server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
