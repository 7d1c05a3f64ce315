// Stand-in for the Paper server API (not a rebuilt server): only what the plug-in calls.
package org.bukkit.inventory;

/** The hand an interaction came from. */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
