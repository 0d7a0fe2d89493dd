// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    OfflinePlayer getOwningPlayer();
}
