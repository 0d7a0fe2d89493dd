/*
 * Shows a 54-slot menu of biome choices for an island owner and chooses the list by the dimension
 * the viewing player is in. Three static maps, filled once when the class loads, map biome names
 * to icon materials; being LinkedHashMaps, they keep the order the entries were put in.
 * resolveEnvironment matches the world name against the plugin's islands world and its "_nether"
 * and "_end" names, and otherwise uses the world's own environment. Icons are placed row by row
 * inside a border, and a back item goes in the last slot.
 */
package org.zalrano.ZalraNoIsland.gui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.world.WorldManager;

public class BiomeSelectGUI {
    private final ZalraNoIsland plugin;

    /**
     * The owner UUID is fixed at construction; the inventory is attached afterwards with
     * setInventory.
     */
    public static class Holder implements InventoryHolder {
        public final UUID ownerUuid;
        private Inventory inventory;

        public Holder(UUID ownerUuid) { this.ownerUuid = ownerUuid; }

        @Override
        public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    public BiomeSelectGUI(ZalraNoIsland plugin) { this.plugin = plugin; }

    /**
     * Resolved once at class load, so this menu keeps the title text that Lang.t returned at that
     * moment.
     */
    private static final String TITLE = Lang.t("gui-biome-select-title");

    private static final LinkedHashMap<String, Material> OVERWORLD_ITEMS = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Material> NETHER_ITEMS;
    private static final LinkedHashMap<String, Material> END_ITEMS;

    static {
        OVERWORLD_ITEMS.put("PLAINS", Material.GRASS_BLOCK);
        OVERWORLD_ITEMS.put("DESERT", Material.SAND);
        OVERWORLD_ITEMS.put("JUNGLE", Material.JUNGLE_LOG);
        OVERWORLD_ITEMS.put("TAIGA", Material.SPRUCE_LOG);
        OVERWORLD_ITEMS.put("SAVANNA", Material.ACACIA_LOG);
        OVERWORLD_ITEMS.put("SNOWY_PLAINS", Material.SNOW_BLOCK);
        OVERWORLD_ITEMS.put("MUSHROOM_FIELDS", Material.MYCELIUM);
        OVERWORLD_ITEMS.put("BADLANDS", Material.RED_SAND);
        OVERWORLD_ITEMS.put("SWAMP", Material.SLIME_BLOCK);
        // If the server's Material enum lacks this constant, the resulting linkage error is caught
        // and the entry is simply left out.
        try {
            OVERWORLD_ITEMS.put("MANGROVE_SWAMP", Material.MANGROVE_LOG);
        } catch (Throwable ignored) {}

        NETHER_ITEMS = new LinkedHashMap<>();
        NETHER_ITEMS.put("NETHER_WASTES", Material.NETHERRACK);
        // On a server without this constant the error is caught and the fallback icon is used
        // instead.
        try {
            NETHER_ITEMS.put("CRIMSON_FOREST", Material.CRIMSON_STEM);
        } catch (Throwable ignored) {
            NETHER_ITEMS.put("CRIMSON_FOREST", Material.NETHER_WART_BLOCK);
        }
        try {
            NETHER_ITEMS.put("WARPED_FOREST", Material.WARPED_STEM);
        } catch (Throwable ignored) {
            NETHER_ITEMS.put("WARPED_FOREST", Material.WARPED_WART_BLOCK);
        }
        NETHER_ITEMS.put("SOUL_SAND_VALLEY", Material.SOUL_SAND);
        NETHER_ITEMS.put("BASALT_DELTAS", Material.BASALT);

        END_ITEMS = new LinkedHashMap<>();
        END_ITEMS.put("THE_END", Material.END_STONE);
        END_ITEMS.put("END_MIDLANDS", Material.PURPUR_BLOCK);
        END_ITEMS.put("END_HIGHLANDS", Material.PURPUR_PILLAR);
        END_ITEMS.put("END_BARRENS", Material.END_STONE_BRICKS);
        END_ITEMS.put("SMALL_END_ISLANDS", Material.OBSIDIAN);
    }

    public void open(Player player, UUID ownerUuid) {
        Holder holder = new Holder(ownerUuid);
        Inventory inv = Bukkit.createInventory(holder, 54, TITLE);
        holder.setInventory(inv);

        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);

        World.Environment env = resolveEnvironment(player);
        Map<String, Material> items;
        switch (env) {
            case NETHER:
                items = NETHER_ITEMS;
                break;
            case THE_END:
                items = END_ITEMS;
                break;
            case NORMAL:
            default:
                items = OVERWORLD_ITEMS;
                break;
        }

        // Placement starts at slot 10 (row 2, column 2). When the next slot would be the last
        // column of a row, two slots are skipped to reach column 2 of the next row. Trace: after
        // slot 16, slot becomes 17, and since 18 % 9 == 0 it jumps to 19. Ten overworld entries
        // therefore land in slots 10 to 16 and 19 to 21.
        int slot = 10;
        for (Map.Entry<String, Material> e : items.entrySet()) {
            inv.setItem(slot, create(e.getKey(), e.getValue()));
            slot++;
            if ((slot + 1) % 9 == 0) slot += 2;
            // Guard against running past the inventory; with these list sizes it is never reached.
            if (slot >= inv.getSize()) break;
        }

        try {
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta im = back.getItemMeta(); im.setDisplayName(Lang.t("gui-back")); back.setItemMeta(im);
            // Slot 53, the last slot of the 54-slot menu.
            inv.setItem(inv.getSize() - 1, back);
        } catch (Throwable ignored) {}

        player.openInventory(inv);
    }

    /**
     * Any failure reading the world gives NORMAL. If looking up the plugin's islands world fails,
     * the world's own environment is used, and that is also used for worlds whose names don't
     * match the islands world.
     */
    private World.Environment resolveEnvironment(Player player) {
        try {
            World w = player.getWorld();
            if (w == null) return World.Environment.NORMAL;
            String wn = w.getName();
            try {
                WorldManager wm = plugin.getPluginRegister().getWorldDataManager().getWorldManager();
                String base = wm.getIslandsWorld().getName();
                if (wn.equals(base)) return World.Environment.NORMAL;
                if (wn.equals(base + "_nether")) return World.Environment.NETHER;
                if (wn.equals(base + "_end")) return World.Environment.THE_END;
            } catch (Throwable ignored) {}
            return w.getEnvironment();
        } catch (Throwable t) {
            return World.Environment.NORMAL;
        }
    }

    private ItemStack create(String biomeName, Material mat) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // The display name is the raw map key with the §a colour code in front; no localized-name
        // tag is set.
        im.setDisplayName("§a" + biomeName);
        im.setLore(Arrays.asList(Lang.t("gui-biome-select-lore")));
        it.setItemMeta(im);
        return it;
    }

    private void fillDecorations(Inventory inv) {
        GuiUtils.fillBackground(inv, Material.GRAY_STAINED_GLASS_PANE);
    }
}
