// Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkMeta).
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void setPower(int power);
    int getPower();
}
