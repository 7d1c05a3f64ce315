// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

/** Item types. Only the materials the plug-in uses, and a few for the console's give word. */
public enum Material {
    AIR, ARROW, BARRIER, BOOK, BREAD, CHEST, COMPASS, DIAMOND, DIRT, ENDER_EYE, FEATHER, GRAY_STAINED_GLASS_PANE,
    HOPPER, IRON_SWORD, LIME_DYE, NETHER_STAR, PACKED_ICE, PAPER, PLAYER_HEAD, REDSTONE, RED_DYE, STONE, YELLOW_DYE
}
