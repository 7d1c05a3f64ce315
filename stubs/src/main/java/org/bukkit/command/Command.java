// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

/** A command with its usage text and aliases. */
public class Command {
    private final String name;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    /** Sent when the executor returns false, with <command> replaced by the label. */
    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
