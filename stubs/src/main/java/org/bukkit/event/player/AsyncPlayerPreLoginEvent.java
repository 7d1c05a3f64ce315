// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

/** Fired before a player joins; a disallowed login never joins. */
public class AsyncPlayerPreLoginEvent extends Event {
    /** Outcome of the login. */
    public enum Result {
        ALLOWED, KICK_BANNED
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    /** The message shown to a refused player. */
    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
