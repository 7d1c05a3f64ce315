// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit;

/** Item types. Only the materials the plug-in uses. */
public enum Material {
    AIR, ARROW, BARRIER, BOOK, CHEST, COMPASS, ENDER_EYE, FEATHER, GRAY_STAINED_GLASS_PANE, HOPPER,
    LIME_DYE, NETHER_STAR, PACKED_ICE, PAPER, PLAYER_HEAD, REDSTONE, RED_DYE, YELLOW_DYE
}
