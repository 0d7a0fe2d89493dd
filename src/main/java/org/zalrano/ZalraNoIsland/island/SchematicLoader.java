/*
 * Parses a gzip-compressed NBT schematic into in-memory blocks, plus the containers and signs
 * found among its tile entities. loadSchematic resets all state and decodes the root compound with
 * readTag. It then turns either legacy numeric IDs, looked up in the static TABLE built from
 * LEGACY at class load, or Sponge palette indices stored as varints into Materials. Blocks are
 * grouped as solid, attachable or fluid, and the getters expose the result of the last load. After
 * a failed load every size is zero and every collection is empty.
 */
package org.zalrano.ZalraNoIsland.island;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bukkit.Material;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 内置模板解析器：WorldEdit 不可用或读不了文件时，用它读取岛屿模板与 PvP 场地。
 * 读取 gzip 压缩的 NBT：MCEdit/Alpha 的 .schematic（旧数字 ID + 数据值，经内置对照表换成 Material）
 * 以及 Sponge v2/v3 的 .schem（方块状态调色板）。坐标以模板最小角为原点，X/Y/Z 对应 Width/Height/Length。
 */
public class SchematicLoader {

    /**
     * The sixteen dye colours in legacy data-value order, so in a list built by colours(suffix)
     * each name's position equals its data value 0–15.
     */
    private static final String[] COLOURS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};
    /**
     * Material names whose tile entities are recorded as containers; shulker boxes are matched by
     * name suffix instead.
     */
    private static final Set<String> CONTAINERS = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "FURNACE", "BLAST_FURNACE",
            "SMOKER", "DISPENSER", "DROPPER", "HOPPER", "BREWING_STAND");
    /** 旧数字 ID → 名称；逗号分隔的多个名称按数据值（取模）挑选，如羊毛颜色、木板种类。 */
    private static final String[] LEGACY = new String[256];
    /** LEGACY 解析后的 Material，名称在当前服务端不存在时为 null（跳过）。 */
    private static final Material[][] TABLE = new Material[256][];

    static {
        // put fills consecutive IDs from the given start, so each argument's position sets its ID:
        // here AIR is 0 and the two WATER entries are 8 and 9.
        put(0, "AIR", "STONE,GRANITE,POLISHED_GRANITE,DIORITE,POLISHED_DIORITE,ANDESITE,POLISHED_ANDESITE", "GRASS_BLOCK",
                "DIRT,COARSE_DIRT,PODZOL", "COBBLESTONE", wood("_PLANKS"), wood("_SAPLING") + ",OAK_SAPLING,OAK_SAPLING",
                "BEDROCK", "WATER", "WATER");
        put(10, "LAVA", "LAVA", "SAND,RED_SAND", "GRAVEL", "GOLD_ORE", "IRON_ORE", "COAL_ORE",
                "OAK_LOG,SPRUCE_LOG,BIRCH_LOG,JUNGLE_LOG", "OAK_LEAVES,SPRUCE_LEAVES,BIRCH_LEAVES,JUNGLE_LEAVES", "SPONGE,WET_SPONGE");
        put(20, "GLASS", "LAPIS_ORE", "LAPIS_BLOCK", "DISPENSER", "SANDSTONE,CHISELED_SANDSTONE,CUT_SANDSTONE", "NOTE_BLOCK",
                "RED_BED", "POWERED_RAIL", "DETECTOR_RAIL", "STICKY_PISTON");
        // The null arguments leave IDs 34 and 36 without a Material, so blocks with those IDs are
        // skipped.
        put(30, "COBWEB", "DEAD_BUSH,GRASS,FERN", "DEAD_BUSH", "PISTON", null, colours("_WOOL"), null, "DANDELION",
                "POPPY,BLUE_ORCHID,ALLIUM,AZURE_BLUET,RED_TULIP,ORANGE_TULIP,WHITE_TULIP,PINK_TULIP,OXEYE_DAISY", "BROWN_MUSHROOM");
        put(40, "RED_MUSHROOM", "GOLD_BLOCK", "IRON_BLOCK",
                "SMOOTH_STONE,SANDSTONE,OAK_PLANKS,COBBLESTONE,BRICKS,STONE_BRICKS,NETHER_BRICKS,QUARTZ_BLOCK",
                "SMOOTH_STONE_SLAB,SANDSTONE_SLAB,PETRIFIED_OAK_SLAB,COBBLESTONE_SLAB,BRICK_SLAB,STONE_BRICK_SLAB,NETHER_BRICK_SLAB,QUARTZ_SLAB",
                "BRICKS", "TNT", "BOOKSHELF", "MOSSY_COBBLESTONE", "OBSIDIAN");
        // With six names, the data value picks the torch form: data 1 to 4 give a wall torch, and
        // 0 or 5 a standing one.
        put(50, "TORCH,WALL_TORCH,WALL_TORCH,WALL_TORCH,WALL_TORCH,TORCH", "FIRE", "SPAWNER", "OAK_STAIRS", "CHEST",
                "REDSTONE_WIRE", "DIAMOND_ORE", "DIAMOND_BLOCK", "CRAFTING_TABLE", "WHEAT");
        put(60, "FARMLAND", "FURNACE", "FURNACE", "OAK_SIGN", "OAK_DOOR", "LADDER", "RAIL", "COBBLESTONE_STAIRS",
                "OAK_WALL_SIGN", "LEVER");
        String redstoneTorch = "REDSTONE_TORCH,REDSTONE_WALL_TORCH,REDSTONE_WALL_TORCH,REDSTONE_WALL_TORCH,REDSTONE_WALL_TORCH,REDSTONE_TORCH";
        put(70, "STONE_PRESSURE_PLATE", "IRON_DOOR", "OAK_PRESSURE_PLATE", "REDSTONE_ORE", "REDSTONE_ORE", redstoneTorch,
                redstoneTorch, "STONE_BUTTON", "SNOW", "ICE");
        put(80, "SNOW_BLOCK", "CACTUS", "CLAY", "SUGAR_CANE", "JUKEBOX", "OAK_FENCE", "CARVED_PUMPKIN", "NETHERRACK",
                "SOUL_SAND", "GLOWSTONE");
        put(90, "NETHER_PORTAL", "JACK_O_LANTERN", "CAKE", "REPEATER", "REPEATER", colours("_STAINED_GLASS"), "OAK_TRAPDOOR",
                "INFESTED_STONE,INFESTED_COBBLESTONE,INFESTED_STONE_BRICKS,INFESTED_MOSSY_STONE_BRICKS,INFESTED_CRACKED_STONE_BRICKS,INFESTED_CHISELED_STONE_BRICKS",
                "STONE_BRICKS,MOSSY_STONE_BRICKS,CRACKED_STONE_BRICKS,CHISELED_STONE_BRICKS", "BROWN_MUSHROOM_BLOCK");
        put(100, "RED_MUSHROOM_BLOCK", "IRON_BARS", "GLASS_PANE", "MELON", "PUMPKIN_STEM", "MELON_STEM", "VINE",
                "OAK_FENCE_GATE", "BRICK_STAIRS", "STONE_BRICK_STAIRS");
        put(110, "MYCELIUM", "LILY_PAD", "NETHER_BRICKS", "NETHER_BRICK_FENCE", "NETHER_BRICK_STAIRS", "NETHER_WART",
                "ENCHANTING_TABLE", "BREWING_STAND", "CAULDRON", "END_PORTAL");
        put(120, "END_PORTAL_FRAME", "END_STONE", "DRAGON_EGG", "REDSTONE_LAMP", "REDSTONE_LAMP", wood("_PLANKS"),
                wood("_SLAB") + ",OAK_SLAB,OAK_SLAB", "COCOA", "SANDSTONE_STAIRS", "EMERALD_ORE");
        put(130, "ENDER_CHEST", "TRIPWIRE_HOOK", "TRIPWIRE", "EMERALD_BLOCK", "SPRUCE_STAIRS", "BIRCH_STAIRS", "JUNGLE_STAIRS",
                "COMMAND_BLOCK", "BEACON", "COBBLESTONE_WALL,MOSSY_COBBLESTONE_WALL");
        put(140, "FLOWER_POT", "CARROTS", "POTATOES", "OAK_BUTTON", "SKELETON_SKULL", "ANVIL", "TRAPPED_CHEST",
                "LIGHT_WEIGHTED_PRESSURE_PLATE", "HEAVY_WEIGHTED_PRESSURE_PLATE", "COMPARATOR");
        put(150, "COMPARATOR", "DAYLIGHT_DETECTOR", "REDSTONE_BLOCK", "NETHER_QUARTZ_ORE", "HOPPER",
                "QUARTZ_BLOCK,CHISELED_QUARTZ_BLOCK,QUARTZ_PILLAR,QUARTZ_PILLAR,QUARTZ_PILLAR", "QUARTZ_STAIRS", "ACTIVATOR_RAIL",
                "DROPPER", colours("_TERRACOTTA"));
        put(160, colours("_STAINED_GLASS_PANE"), "ACACIA_LEAVES,DARK_OAK_LEAVES", "ACACIA_LOG,DARK_OAK_LOG", "ACACIA_STAIRS",
                "DARK_OAK_STAIRS", "SLIME_BLOCK", "BARRIER", "IRON_TRAPDOOR", "PRISMARINE,PRISMARINE_BRICKS,DARK_PRISMARINE",
                "SEA_LANTERN");
        put(170, "HAY_BLOCK", colours("_CARPET"), "TERRACOTTA", "COAL_BLOCK", "PACKED_ICE", null, null, null,
                "DAYLIGHT_DETECTOR", "RED_SANDSTONE,CHISELED_RED_SANDSTONE,CUT_RED_SANDSTONE");
        put(180, "RED_SANDSTONE_STAIRS", "RED_SANDSTONE", "RED_SANDSTONE_SLAB", "SPRUCE_FENCE_GATE", "BIRCH_FENCE_GATE",
                "JUNGLE_FENCE_GATE", "DARK_OAK_FENCE_GATE", "ACACIA_FENCE_GATE", "SPRUCE_FENCE", "BIRCH_FENCE");
        put(190, "JUNGLE_FENCE", "DARK_OAK_FENCE", "ACACIA_FENCE", "SPRUCE_DOOR", "BIRCH_DOOR", "JUNGLE_DOOR", "ACACIA_DOOR",
                "DARK_OAK_DOOR", "END_ROD", "CHORUS_PLANT");
        put(200, "CHORUS_FLOWER", "PURPUR_BLOCK", "PURPUR_PILLAR", "PURPUR_STAIRS", "PURPUR_BLOCK", "PURPUR_SLAB",
                "END_STONE_BRICKS", "BEETROOTS", "DIRT_PATH", "END_GATEWAY");
        put(210, "REPEATING_COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "FROSTED_ICE", "MAGMA_BLOCK", "NETHER_WART_BLOCK",
                "RED_NETHER_BRICKS", "BONE_BLOCK", "STRUCTURE_VOID", "OBSERVER");
        // IDs 219–234 and 235–250 are filled in a loop, one per colour, instead of through put.
        for (int i = 0; i < 16; i++) {
            LEGACY[219 + i] = COLOURS[i] + "_SHULKER_BOX";
            LEGACY[235 + i] = COLOURS[i] + "_GLAZED_TERRACOTTA";
        }
        // Starting at 251, these five entries reach ID 255, the last index LEGACY holds.
        put(251, colours("_CONCRETE"), colours("_CONCRETE_POWDER"), null, null, "STRUCTURE_BLOCK");
        // Resolves every name once at class load. matchMaterial gives null for names the running
        // server lacks, so those variants load as nothing instead of failing.
        for (int id = 0; id < 256; id++) {
            if (LEGACY[id] == null) continue;
            String[] names = LEGACY[id].split(",");
            TABLE[id] = new Material[names.length];
            for (int i = 0; i < names.length; i++) TABLE[id][i] = Material.matchMaterial(names[i]);
        }
    }

    private static void put(int first, String... names) {
        for (int i = 0; i < names.length; i++) LEGACY[first + i] = names[i];
    }

    /**
     * Six wood types in data-value order. The sapling and slab entries add two more OAK names, so
     * data values 6 and 7 also resolve to oak.
     */
    private static String wood(String suffix) {
        return "OAK" + suffix + ",SPRUCE" + suffix + ",BIRCH" + suffix + ",JUNGLE" + suffix + ",ACACIA" + suffix + ",DARK_OAK" + suffix;
    }

    /**
     * Example: colours("_WOOL") gives WHITE_WOOL,ORANGE_WOOL,…,BLACK_WOOL. join puts the suffix
     * between names, and the final + adds it to the last name.
     */
    private static String colours(String suffix) {
        return String.join(suffix + ",", COLOURS) + suffix;
    }

    /**
     * Sizes from the last successful load; zero before any load and after a failure.
     */
    private int width;
    private int height;
    private int length;
    /**
     * Keyed "solid", "attachable" and "fluid", in that insertion order; a group with no blocks
     * gets no key.
     */
    private final Map<String, List<BlockInfo>> blockInfos = new LinkedHashMap<>();
    private final List<ContainerInfo> containers = new ArrayList<>();
    private final List<SignInfo> signs = new ArrayList<>();

    /**
     * 读取模板文件；文件缺失、不是 gzip NBT 或结构不对时返回 false，不抛异常。
     */
    @SuppressWarnings("unchecked")
    public boolean loadSchematic(File file) {
        // State is cleared first, so nothing from an earlier file survives this call.
        width = height = length = 0;
        blockInfos.clear();
        containers.clear();
        signs.clear();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            // The root must be a compound tag (type 10); its name is read and discarded.
            if (in.readByte() != 10) return false;
            in.readUTF();
            Map<String, Object> root = (Map<String, Object>) readTag(in, 10);
            // Sponge v3 把内容放在 "Schematic" 子标签下，方块数据再放在 "Blocks" 下
            if (root.get("Schematic") instanceof Map) root = (Map<String, Object>) root.get("Schematic");
            // Sizes are stored as NBT shorts, so masking with 0xFFFF reads them as unsigned: a
            // stored -1 becomes 65535.
            int w = ((Number) root.get("Width")).intValue() & 0xFFFF;
            int h = ((Number) root.get("Height")).intValue() & 0xFFFF;
            int l = ((Number) root.get("Length")).intValue() & 0xFFFF;
            // Both formats share one cell order, with x changing fastest, then z, then y. The
            // coordinate split and the tile-entity lookup below rely on this order.
            int n = w * h * l;
            Material[] mats = new Material[n];
            // Data values stay 0 for Sponge files, which do not carry them.
            int[] data = new int[n];
            List<Object> tiles;
            if (root.get("Blocks") instanceof byte[]) {
                // MCEdit/Alpha：索引 (y*Length+z)*Width+x，AddBlocks 提供 ID 的高 4 位
                byte[] ids = (byte[]) root.get("Blocks");
                byte[] add = (byte[]) root.get("AddBlocks");
                byte[] dat = (byte[]) root.get("Data");
                for (int i = 0; i < n; i++) {
                    int id = ids[i] & 0xFF;
                    // AddBlocks packs two cells per byte: even cells take the low nibble and odd
                    // cells the high one. Example: cell 3 with add[1]=0x20 and a Blocks byte of 5
                    // gives id 2<<8|5 = 517.
                    if (add != null && (i >> 1) < add.length) id |= ((i & 1) == 0 ? add[i >> 1] & 0x0F : (add[i >> 1] >> 4) & 0x0F) << 8;
                    data[i] = dat != null ? dat[i] & 0x0F : 0;
                    // IDs of 256 and above have no table entry and stay null, as do IDs that
                    // LEGACY leaves unmapped.
                    Material[] variants = id < 256 ? TABLE[id] : null;
                    // The data value picks a variant modulo the list length. Data 14 on wool (16
                    // names) gives RED_WOOL, while data 9 on dirt (3 names) wraps to index 0,
                    // DIRT.
                    if (variants != null) mats[i] = variants[data[i] % variants.length];
                }
                tiles = (List<Object>) root.get("TileEntities");
            } else {
                // Version 2 keeps Palette and BlockData on the root, while version 3 nests them
                // under a Blocks compound. Either data key is accepted.
                Map<String, Object> blocks = root.get("Blocks") instanceof Map ? (Map<String, Object>) root.get("Blocks") : root;
                Map<String, Object> palette = (Map<String, Object>) blocks.get("Palette");
                byte[] raw = (byte[]) (blocks.containsKey("BlockData") ? blocks.get("BlockData") : blocks.get("Data"));
                Map<Integer, Material> byIndex = new HashMap<>();
                for (Map.Entry<String, Object> e : palette.entrySet()) {
                    String name = e.getKey();
                    int bracket = name.indexOf('[');
                    // Block-state properties from '[' onward are dropped, so
                    // minecraft:oak_stairs[facing=east] resolves to OAK_STAIRS without its facing.
                    byIndex.put(((Number) e.getValue()).intValue(), Material.matchMaterial(bracket >= 0 ? name.substring(0, bracket) : name));
                }
                int pos = 0;
                for (int i = 0; i < n; i++) {
                    // Each palette index is a varint: 7 bits per byte, lowest bits first, with the
                    // high bit set when another byte follows. Example: bytes 0x81 0x02 give 1 |
                    // 2<<7 = 257.
                    int v = 0, shift = 0, b;
                    do {
                        b = raw[pos++];
                        v |= (b & 0x7F) << shift;
                        shift += 7;
                    } while ((b & 0x80) != 0);
                    // An index absent from the palette, or a name the server lacks, leaves the
                    // cell null, and the cell is skipped later.
                    mats[i] = byIndex.get(v);
                }
                tiles = (List<Object>) blocks.get("BlockEntities");
            }

            // 放置顺序：先实体方块，再依附类（火把、告示牌、植物），最后流体
            List<BlockInfo> solid = new ArrayList<>();
            List<BlockInfo> attachable = new ArrayList<>();
            List<BlockInfo> fluid = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                Material m = mats[i];
                if (m == null || m.isAir()) continue;
                // Splits the flat index back into coordinates. With w=3 and l=4, index 17 gives
                // x=17%3=2, y=17/12=1 and z=(17/3)%4=1.
                BlockInfo bi = new BlockInfo(i % w, i / (w * l), (i / w) % l, m, data[i]);
                // isSolid is tested first. Non-solid blocks other than water and lava, such as
                // torches and flowers, count as attachable.
                if (m.isSolid()) solid.add(bi);
                else if (m == Material.WATER || m == Material.LAVA) fluid.add(bi);
                else attachable.add(bi);
            }
            // The LinkedHashMap keeps solid, then attachable, then fluid for callers that iterate
            // it.
            if (!solid.isEmpty()) blockInfos.put("solid", solid);
            if (!attachable.isEmpty()) blockInfos.put("attachable", attachable);
            if (!fluid.isEmpty()) blockInfos.put("fluid", fluid);

            if (tiles != null) {
                for (Object o : tiles) {
                    Map<String, Object> te = (Map<String, Object>) o;
                    int x, y, z;
                    // Sponge entries store an int-array Pos; legacy entries store separate x, y
                    // and z tags.
                    if (te.get("Pos") instanceof int[]) {
                        int[] p = (int[]) te.get("Pos");
                        x = p[0];
                        y = p[1];
                        z = p[2];
                    } else {
                        x = ((Number) te.get("x")).intValue();
                        y = ((Number) te.get("y")).intValue();
                        z = ((Number) te.get("z")).intValue();
                    }
                    // Tile entities outside the bounds are dropped before they can index past the
                    // arrays.
                    if (x < 0 || y < 0 || z < 0 || x >= w || y >= h || z >= l) continue;
                    Material m = mats[(y * l + z) * w + x];
                    if (m == null) continue;
                    // Signs are matched by material-name suffix, which also covers wall and
                    // hanging variants whose names end in SIGN.
                    if (m.name().endsWith("SIGN")) {
                        // Version 3 block entities keep their fields under a Data compound; older
                        // entries keep them at the top level.
                        Map<String, Object> fields = te.get("Data") instanceof Map ? (Map<String, Object>) te.get("Data") : te;
                        signs.add(new SignInfo(x, y, z, m, signLines(fields)));
                    } else if (CONTAINERS.contains(m.name()) || m.name().endsWith("SHULKER_BOX")) {
                        containers.add(new ContainerInfo(x, y, z, m));
                    }
                }
            }
            // Sizes are set only after everything has parsed, so a throw part way through leaves
            // them at zero.
            width = w;
            height = h;
            length = l;
            return true;
        } catch (Throwable e) {
            width = height = length = 0;
            blockInfos.clear();
            containers.clear();
            signs.clear();
            return false;
        }
    }

    /** 读取一个 NBT 标签的内容（不含类型与名称）。 */
    private static Object readTag(DataInputStream in, int type) throws IOException {
        // Type numbers follow the NBT format: 1–6 are numbers, 7 a byte array, 8 a string, 9 a
        // list, 10 a compound, 11 an int array and 12 a long array.
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            // readUTF reads modified UTF-8 with a two-byte length prefix, the same layout NBT uses
            // for strings.
            case 8: return in.readUTF();
            case 9: {
                // An empty list may declare element type 0; with size 0 the loop makes no readTag
                // call, so that type is never rejected.
                int elementType = in.readByte();
                int size = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(readTag(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                int t;
                // A compound ends at an End tag (type 0). Entry order is kept, and a repeated name
                // keeps its last value.
                while ((t = in.readByte()) != 0) {
                    String name = in.readUTF();
                    map.put(name, readTag(in, t));
                }
                return map;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            // An unknown type aborts the read, and loadSchematic turns that into a false result.
            default: throw new IOException("bad NBT tag " + type);
        }
    }

    /** 告示牌四行：旧格式 Text1..Text4，新格式 front_text.messages；JSON 文本取其纯文字。 */
    @SuppressWarnings("unchecked")
    private static String[] signLines(Map<String, Object> te) {
        // When front_text is present its messages list is used; otherwise the legacy keys Text1 to
        // Text4 are read.
        List<Object> messages = te.get("front_text") instanceof Map ? (List<Object>) ((Map<String, Object>) te.get("front_text")).get("messages") : null;
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            // Missing lines and non-string values become empty strings, so every one of the four
            // entries is set.
            Object raw = messages != null ? (i < messages.size() ? messages.get(i) : null) : te.get("Text" + (i + 1));
            lines[i] = raw instanceof String ? plainText((String) raw) : "";
        }
        return lines;
    }

    private static String plainText(String raw) {
        String s = raw.trim();
        // Only text that starts like JSON is parsed; other text is returned as it was, without
        // trimming.
        if (!s.startsWith("{") && !s.startsWith("\"") && !s.startsWith("[")) return raw;
        try {
            return plain(JsonParser.parseString(s));
        } catch (RuntimeException e) {
            return raw;
        }
    }

    private static String plain(JsonElement e) {
        // A bare string or number gives its own text. An object gives text followed by extra, and
        // an array joins its elements. Example: {"text":"A","extra":[{"text":"B"}]} gives AB.
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder sb = new StringBuilder();
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) sb.append(plain(c));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) sb.append(plain(o.get("text")));
            if (o.has("extra")) sb.append(plain(o.get("extra")));
        }
        return sb.toString();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getLength() { return length; }

    /** 分类 → 方块，按放置顺序排列；不含空气。 */
    public Map<String, List<BlockInfo>> getBlockInfos() { return blockInfos; }

    public List<ContainerInfo> getContainers() { return containers; }

    public List<SignInfo> getSigns() { return signs; }

    /** 模板中的一个方块，坐标相对最小角。 */
    public static class BlockInfo {
        private final int x, y, z;
        private final Material material;
        private final int data;

        BlockInfo(int x, int y, int z, Material material, int data) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.data = data;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public Material getMaterial() { return material; }
        /** 旧格式的数据值（0–15）；Sponge 格式为 0。 */
        public int getData() { return data; }
    }

    /** 带物品栏的方块（箱子、熔炉等）的位置与材质。 */
    public static class ContainerInfo {
        private final int x, y, z;
        private final Material material;

        ContainerInfo(int x, int y, int z, Material material) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public Material getMaterial() { return material; }
    }

    /** 告示牌的位置、材质与四行纯文本。 */
    public static class SignInfo {
        private final int x, y, z;
        private final Material material;
        private final String[] lines;

        SignInfo(int x, int y, int z, Material material, String[] lines) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.lines = lines;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public Material getMaterial() { return material; }
        /**
         * Returns the stored array itself, so a caller's changes to it show up in this SignInfo.
         */
        public String[] getLines() { return lines; }
    }
}
