// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

/** A world, known by its name. */
public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
