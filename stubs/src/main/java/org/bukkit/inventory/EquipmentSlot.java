// Stands in for Paper's EquipmentSlot.
package org.bukkit.inventory;

public enum EquipmentSlot
{
    BODY
}
