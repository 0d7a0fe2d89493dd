// Part of the stand-in server: the meta of an item stack (name, lore, skull owner, firework), one class for every kind.
package org.zalrano.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Stores an item's name, lore, model data, data container, skull owner and firework fields.
 */
public class SItemMeta implements SkullMeta, FireworkMeta {
    private String displayName, localizedName;
    private List<String> lore;
    private Integer customModelData;
    private PersistentDataContainer data = new PersistentDataContainer();
    private transient OfflinePlayer owner;
    /** A skull's profile, which plug-ins may set by reflection. */
    private transient Object profile;
    private transient List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    /**
     * The material is ignored, so every item gets this same kind of meta, unlike Bukkit, which
     * picks the meta class by material.
     */
    public SItemMeta(Material material) {}

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasLocalizedName() { return localizedName != null; }
    @Override public String getLocalizedName() { return localizedName == null ? "" : localizedName; }
    @Override public void setLocalizedName(String name) { localizedName = name; }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    @Override public OfflinePlayer getOwningPlayer() { return owner; }
    @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }
    @Override public void setPower(int power) { this.power = power; }
    @Override public int getPower() { return power; }

    @Override
    public SItemMeta clone() {
        try {
            // The clone shares the original's data container, whereas Bukkit gives a cloned meta
            // its own copy.
            SItemMeta c = (SItemMeta) super.clone();
            if (lore != null) c.lore = new ArrayList<>(lore);
            c.effects = new ArrayList<>(effects == null ? List.of() : effects);
            if (c.data == null) c.data = new PersistentDataContainer();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(localizedName, m.localizedName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData) && Objects.equals(owner, m.owner);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, localizedName, lore, customModelData); }

    @Override
    public String toString() {
        return (displayName != null ? "\"" + displayName + "\"" : "") + (lore != null && !lore.isEmpty() ? " " + lore : "")
                + (owner != null ? " owner " + owner.getName() : "");
    }
}
