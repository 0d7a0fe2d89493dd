// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): name, lore and tags of an item; the stand-in server implements it.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, Serializable, PersistentDataHolder {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasLocalizedName();
    String getLocalizedName();
    void setLocalizedName(String name);
    void setCustomModelData(Integer data);
    ItemMeta clone();
}
