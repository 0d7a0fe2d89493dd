/*
 * Loads island templates and builds a player's starting island from one of them. When this object
 * is built, bundled templates are copied out of the plugin jar into the data folder's schematics,
 * end and nether subfolders if none are there yet. Each template named in the island config is
 * then read as a WorldEdit clipboard when WorldEdit can parse it, or otherwise by SchematicLoader,
 * and is recorded by name with its size and island type. generateIsland picks a template name,
 * reserves a center in the islands world, creates the player's world record, pastes the template
 * through WorldEdit or the built-in parser, fills a starter chest, works out a spawn and teleports
 * the player. The clipboard, transform and paste-origin maps written during a paste are read back
 * by the spawn search, all keyed by template name. A thread-local holds the generating player so
 * chest filling can notify that player once per generation.
 */
package org.zalrano.ZalraNoIsland.island;

import io.papermc.lib.PaperLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;
import org.zalrano.ZalraNoIsland.config.Lang;
import org.zalrano.ZalraNoIsland.config.SchematicConfig;
import org.zalrano.ZalraNoIsland.config.SettingsConfig;
import org.zalrano.ZalraNoIsland.log.LogManager;
import org.zalrano.ZalraNoIsland.world.PlayerWorldData;
import org.zalrano.ZalraNoIsland.world.WorldDataManager;
import org.zalrano.ZalraNoIsland.world.WorldManager;

/**
 * All template maps are keyed by bare template name with no folder part. A main, end and nether
 * template that share a name therefore share one entry, and the first one loaded wins.
 */
public class IslandGenerator {
    
    private final ZalraNoIsland plugin;
    /**
     * Maps template name to its size and island type. It is filled while this object is built and
     * again when generateIsland loads a template on demand. getAvailableSchematics and the
     * end/nether lookups read its keys.
     */
    private final Map<String, SchematicData> schematics;
    /**
     * Holds the built-in parser's result per template name. On the config path a name gets an
     * entry only when WorldEdit could not read the file. Whether an entry exists decides where
     * sizes, the chest scan box, the Y clamp and the spawn fallback take their numbers from.
     */
    private final Map<String, SchematicLoader> schematicLoaders;
    // resident clipboards for the WorldEdit-paste path
    private final ConcurrentMap<String, com.sk89q.worldedit.extent.clipboard.Clipboard> weClipboards = new ConcurrentHashMap<>();
    /**
     * Holds, per template name, the holder transform used for the last WorldEdit paste.
     * findSpawnOnSchematic maps the region center through it, so the spawn column follows the same
     * rotation or mirror as the pasted blocks.
     */
    private final ConcurrentMap<String, com.sk89q.worldedit.math.transform.Transform> weTransforms = new ConcurrentHashMap<>();
    // paste origins for the WorldEdit path to map regions back to Bukkit coords
    private final ConcurrentMap<String, com.sk89q.worldedit.math.BlockVector3> wePasteAts = new ConcurrentHashMap<>();
    private final List<Location> generatedIslands;
    /**
     * Per-player task handle. startParticleBarrier and stopParticleBarrier both remove the entry
     * before cancelling it.
     */
    private final Map<UUID, BukkitTask> boundaryTasks = new ConcurrentHashMap<>();
    private final WorldManager worldManager;
    private final WorldDataManager worldDataManager;
    /**
     * Set at the start of generateIsland on the calling thread. setDefaultContainerItems can
     * therefore name the player to notify only when it runs on that same thread while a generation
     * is in progress.
     */
    private final ThreadLocal<UUID> currentGeneratingPlayer = new ThreadLocal<>();
    // Track starter-chest notifications per generating player to avoid spamming
    // the message every time a chest is filled. Cleared when generation ends.
    private final java.util.Set<UUID> starterChestNotified = java.util.concurrent.ConcurrentHashMap.newKeySet();
    
    /**
     * Templates are loaded eagerly inside the constructor. The plugin's data folder, the language
     * strings and the plugin register's SchematicConfig must all be usable before this object is
     * created.
     */
    public IslandGenerator(ZalraNoIsland plugin, WorldManager worldManager, WorldDataManager worldDataManager) {
        this.plugin = plugin;
        this.worldManager = worldManager;
        this.worldDataManager = worldDataManager;
        this.schematics = new HashMap<>();
        this.schematicLoaders = new ConcurrentHashMap<>();
        this.generatedIslands = new ArrayList<>();
        loadSchematics();
    }
    
    /**
     * 加载岛屿模板文件
     */
    private void loadSchematics() {
        // 首先尝试从JAR包中释放模板文件到文件夹
        extractSchematicsFromJar();
        
        // 然后从文件夹加载模板文件
        loadSchematicsFromDataFolder();
        
        // 总结模板加载状态
        int totalSchematics = schematics.size();
        int totalLoaders = schematicLoaders.size();
        
        // The three counts are logged before the per-template list. Every message text comes from
        // Lang keys, with placeholders filled by plain string replace.
        LogManager.info(Lang.t("log-schematic-load-complete"));
        LogManager.detail(Lang.t("log-schematic-loaded-count").replace("{count}", String.valueOf(totalSchematics)));
        LogManager.detail(Lang.t("log-schematic-loaders-count").replace("{count}", String.valueOf(totalLoaders)));
        
        if (totalSchematics > 0) {
            LogManager.detail(Lang.t("log-schematic-loaded-list"));
            // The list follows HashMap iteration order, so it can come out in a different order
            // from one run to the next.
            for (String name : schematics.keySet()) {
                SchematicData data = schematics.get(name);
                LogManager.detail(Lang.t("log-schematic-item").replace("{name}", name).replace("{width}", String.valueOf(data.getWidth())).replace("{height}", String.valueOf(data.getHeight())).replace("{length}", String.valueOf(data.getLength())));
            }
        }
        
        // The two counts differ whenever WorldEdit read some templates, because those get no
        // SchematicLoader entry. For example, three templates with only one parsed by
        // SchematicLoader log 3 against 1.
        if (totalSchematics != totalLoaders) {
            LogManager.detail(Lang.t("log-schematic-count-mismatch").replace("{schematics}", String.valueOf(totalSchematics)).replace("{loaders}", String.valueOf(totalLoaders)));
            LogManager.detail(Lang.t("log-schematic-mismatch-warning"));
        }
        
        if (totalSchematics > 0) {
            LogManager.success(Lang.t("log-schematic-load-success").replace("{count}", String.valueOf(totalSchematics)));
        } else {
            LogManager.warning(Lang.t("log-schematic-load-warning"));
        }
    }
    
    /**
     * 首次运行时从JAR内的resources/schematics/释放文件到文件夹（异常处理，不影响主流程）
     */
    private void extractSchematicsFromJar() {
        // The folder checks make repeated runs harmless. The whole body sits in one try so that a
        // filesystem error is logged and template loading still goes on.
        try {
            // 检查并创建三层schematics文件夹结构
            File schematicsFolder = new File(plugin.getDataFolder(), "schematics");
            if (!schematicsFolder.exists()) {
                schematicsFolder.mkdirs();
            }
            
            File endFolder = new File(schematicsFolder, "end");
            if (!endFolder.exists()) {
                endFolder.mkdirs();
            }
            
            File netherFolder = new File(schematicsFolder, "nether");
            if (!netherFolder.exists()) {
                netherFolder.mkdirs();
            }
            
            // 检查是否已经有模板文件：只要任一文件夹中有.schematic文件，就不再释放
            boolean hasAny = hasAnySchematicFile(schematicsFolder) ||
                           hasAnySchematicFile(endFolder) ||
                           hasAnySchematicFile(netherFolder);
            
            // One .schematic file in any of the three folders stops all copying, and .schem files
            // do not count toward that check. A deleted bundled template therefore comes back only
            // when loadSchematicByName asks for it by name and extracts it on demand.
            if (hasAny) {
                LogManager.detail(Lang.t("log-schematics-already-exist"));
                return;
            }
            
            // 从JAR包释放常见的模板文件（精确释放到正确文件夹）
            String[] mainWorldSchematics = {
                "desert", "mycel", "normal"
            };
            
            // Counts only files actually written. extractResource returns false both for a target
            // that already exists and for a resource missing from the jar, so the summary can show
            // zeros on a partial first run.
            int mainWorldCount = 0;
            for (String name : mainWorldSchematics) {
                String resourcePath = "schematics/" + name + ".schematic";
                String targetPath = schematicsFolder.getPath() + File.separator + name + ".schematic";
                if (extractResource(resourcePath, targetPath)) {
                    mainWorldCount++;
                }
            }
            
            // 末地模板文件
            String[] endSchematics = {
                "normal_the_end"
            };
            
            int endCount = 0;
            for (String name : endSchematics) {
                String resourcePath = "schematics/end/" + name + ".schematic";
                String targetPath = endFolder.getPath() + File.separator + name + ".schematic";
                if (extractResource(resourcePath, targetPath)) {
                    endCount++;
                }
            }
            
            // 下界模板文件
            String[] netherSchematics = {
                "normal_nether"
            };
            
            int netherCount = 0;
            for (String name : netherSchematics) {
                String resourcePath = "schematics/nether/" + name + ".schematic";
                String targetPath = netherFolder.getPath() + File.separator + name + ".schematic";
                if (extractResource(resourcePath, targetPath)) {
                    netherCount++;
                }
            }
            
            // 首次释放只在控制台输出汇总
            LogManager.detail(Lang.t("log-first-run-schematics").replace("{main}", String.valueOf(mainWorldCount)).replace("{end}", String.valueOf(endCount)).replace("{nether}", String.valueOf(netherCount)));
            
        } catch (Exception e) {
            LogManager.error(Lang.t("log-extract-schematics-failed").replace("{error}", e.getMessage()));
            // 异常处理：即使出错也不影响插件继续运行
        }
    }
    
    /**
     * 检查文件夹是否包含任何.schematic文件
     * @param folder 要检查的文件夹
     * @return 是否包含.schematic文件
     */
    private boolean hasAnySchematicFile(File folder) {
        // listFiles returns null when the path is not a readable directory, and that is treated
        // the same as a folder with no templates.
        if (folder == null || !folder.exists()) {
            return false;
        }
        File[] files = folder.listFiles((dir, name) -> name != null && name.endsWith(".schematic"));
        return files != null && files.length > 0;
    }
    
    /**
     * 从JAR包中释放单个资源文件（异常处理）
     * @param resourcePath 资源路径
     * @param targetPath 目标路径
     * @return 是否成功释放
     */
    private boolean extractResource(String resourcePath, String targetPath) {
        // Never overwrites anything. An existing target counts as not extracted, so an edited copy
        // in the data folder survives restarts unchanged.
        try {
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                return false; // 文件已存在，跳过
            }

            // The path goes through the plugin's class loader, so it is relative to the jar root
            // and uses forward slashes, for example schematics/end/normal_the_end.schematic.
            InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (inputStream == null) {
                LogManager.detail(Lang.t("log-resource-not-found").replace("{path}", resourcePath));
                return false;
            }

            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                // Copies in 1 KB chunks. read returns -1 at end of stream, and the
                // greater-than-zero test ends the loop there.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (java.io.IOException e) {
                // A failed copy closes the resource and deletes the partial file, so a later run
                // extracts it again.
                inputStream.close();
                targetFile.delete();
                throw e;
            }

            inputStream.close();
            LogManager.detail(Lang.t("log-file-extracted").replace("{resource}", resourcePath).replace("{target}", targetPath));
            return true;

        } catch (Exception e) {
            LogManager.warning(Lang.t("log-extract-file-failed").replace("{resource}", resourcePath).replace("{error}", e.getMessage()));
            // 异常处理：单个文件释放失败不影响其他文件
            return false;
        }
    }

    // 更宽松的资源查找（在资源文件夹的任意子路径中按文件名匹配）
    private boolean extractResourceLoose(String resourceFolder, String fileName, String targetPath) {
        // 1) JAR 资源：遍历条目按文件名匹配
        try {
            // Asking for the folder itself shows whether the classpath copy lives inside a jar.
            // Only a jar URL leads to walking the entries; any other protocol goes to the
            // exact-path attempt further down.
            java.net.URL url = plugin.getClass().getClassLoader().getResource(resourceFolder);
            if (url != null && "jar".equalsIgnoreCase(url.getProtocol())) {
                // The jar is opened from the plugin's code-source path, so this branch depends on
                // the plugin running from a jar file on local disk.
                java.util.jar.JarFile jarFile = new java.util.jar.JarFile(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
                java.util.Enumeration<java.util.jar.JarEntry> entries = jarFile.entries();
                String targetEntry = resourceFolder + "/" + fileName;
                while (entries.hasMoreElements()) {
                    java.util.jar.JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Directory entries and anything outside resourceFolder are skipped. The match
                    // uses only the last path segment, so schematics/extra/foo.schematic satisfies
                    // fileName foo.schematic under schematics.
                    if (!name.startsWith(resourceFolder + "/") || name.endsWith("/")) continue;
                    int idx = name.lastIndexOf('/');
                    String base = idx >= 0 ? name.substring(idx + 1) : name;
                    if (base.equals(fileName)) {
                        jarFile.close();
                        // The JarFile is closed before copying because extractJarResource reads
                        // the entry again through the class loader, not through this handle. The
                        // first entry whose base name matches is the one used.
                        return extractJarResource(name, targetPath);
                    }
                }
                jarFile.close();
                return false;
            }
            // 2) 文件系统资源精确
            return extractResource(resourceFolder + "/" + fileName, targetPath);
        } catch (Throwable ignored) {}
        return false;
    }
    
    /**
     * 从指定资源文件夹中提取并复制所有模板文件到目标文件夹（异常处理）
     * @param resourceFolderPath 资源文件夹路径
     * @param targetFolder 目标文件夹
     * @return 复制的模板数量
     */
    private int extractSchematicsFromResourceFolder(String resourceFolderPath, File targetFolder) {
        int count = 0;
        try {
            // 获取JAR中的资源文件夹
            java.net.URL resourceUrl = plugin.getClass().getClassLoader().getResource(resourceFolderPath);
            
            // A null URL means the folder does not exist on the classpath, so the count stays 0
            // and nothing is scanned.
            if (resourceUrl == null) {
                LogManager.detail(Lang.f("log-jar-resource-folder-not-found", Map.of("path", resourceFolderPath)));
                return 0;
            }
            
            // Protocol jar means the plugin runs from a packaged jar. Any other protocol, such as
            // file when run from unpacked build output, is read as a plain directory.
            if (resourceUrl.getProtocol().equals("jar")) {
                // 从JAR包中读取
                count = scanJarResources(resourceFolderPath, targetFolder);
            } else {
                // 从文件系统读取
                count = scanFileResources(resourceFolderPath, targetFolder);
            }
            
        } catch (Exception e) {
            LogManager.detail(Lang.f("log-scan-resource-folder-failed", Map.of("path", resourceFolderPath, "error", e.getMessage())));
            // 异常处理：扫描失败不影响其他功能
        }
        return count;
    }
    
    /**
     * 从JAR包扫描并提取资源文件
     * @param resourceFolderPath 资源文件夹路径
     * @param targetFolder 目标文件夹
     * @return 提取的文件数量
     */
    private int scanJarResources(String resourceFolderPath, File targetFolder) {
        int count = 0;
        try {
            // 获取JAR文件系统
            java.util.jar.JarFile jarFile = new java.util.jar.JarFile(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            java.util.Enumeration<java.util.jar.JarEntry> entries = jarFile.entries();
            
            // Walks every entry in the jar. The filter keeps .schematic entries at any depth below
            // the folder.
            while (entries.hasMoreElements()) {
                java.util.jar.JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                
                // 检查是否是源文件夹中的.schematic文件
                if (entryName.startsWith(resourceFolderPath + "/") && entryName.endsWith(".schematic") &&
                    !entryName.equals(resourceFolderPath + "/")) {
                    
                    // 获取相对于源文件夹的文件名
                    String fileName = entryName.substring(resourceFolderPath.length() + 1);
                    // The relative name keeps subfolders. For example, schematics/end/a.schematic
                    // under schematics becomes end/a.schematic inside targetFolder, and that write
                    // fails and counts as not extracted unless the end folder already exists.
                    String targetPath = targetFolder.getPath() + File.separator + fileName;
                    
                    if (extractJarResource(entryName, targetPath)) {
                        count++;
                        LogManager.detail(Lang.f("log-jar-extract", Map.of("entry", entryName, "file", fileName)));
                    }
                }
            }
            
            jarFile.close();
            
        } catch (Exception e) {
            LogManager.detail(Lang.f("log-scan-jar-resources-failed", Map.of("error", e.getMessage())));
            // 异常处理：JAR扫描失败不影响其他功能
        }
        return count;
    }
    
    /**
     * 从文件系统扫描并提取资源文件
     * @param resourceFolderPath 资源文件夹路径
     * @param targetFolder 目标文件夹
     * @return 提取的文件数量
     */
    private int scanFileResources(String resourceFolderPath, File targetFolder) {
        int count = 0;
        try {
            // 获取资源文件夹
            File resourceFolder = new File(plugin.getClass().getClassLoader()
                    .getResource(resourceFolderPath).toURI());
            
            if (resourceFolder.exists() && resourceFolder.isDirectory()) {
                // Only direct children ending in .schematic are copied; .schem files and
                // subfolders are left alone.
                File[] files = resourceFolder.listFiles((dir, name) ->
                    name.endsWith(".schematic"));
                
                if (files != null) {
                    for (File file : files) {
                        String targetPath = targetFolder.getPath() + File.separator + file.getName();
                        if (extractFileResource(file.getPath(), targetPath)) {
                            count++;
                            LogManager.detail(Lang.f("log-filesystem-extract", Map.of("file", file.getName())));
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            LogManager.detail(Lang.f("log-scan-filesystem-resources-failed", Map.of("error", e.getMessage())));
            // 异常处理：文件系统扫描失败不影响其他功能
        }
        return count;
    }
    
    /**
     * 从JAR包中提取单个资源文件（异常处理）
     * @param resourcePath 资源路径
     * @param targetPath 目标路径
     * @return 是否成功提取
     */
    private boolean extractJarResource(String resourcePath, String targetPath) {
        // Does the same copy as extractResource, but stays silent when the resource is missing and
        // reports errors through Lang.f instead of Lang.t.
        try {
            File targetFile = new File(targetPath);
            
            if (targetFile.exists()) {
                return false; // 文件已存在，跳过
            }
            
            InputStream inputStream = plugin.getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (inputStream == null) {
                return false;
            }
            
            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (java.io.IOException e) {
                // A failed copy closes the resource and deletes the partial file, so a later run
                // extracts it again.
                inputStream.close();
                targetFile.delete();
                throw e;
            }
            
            inputStream.close();
            return true;
            
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-jar-extract-file-failed", Map.of("path", resourcePath, "error", e.getMessage())));
            return false;
        }
    }
    
    /**
     * 从文件系统提取单个资源文件（异常处理）
     * @param sourcePath 源路径
     * @param targetPath 目标路径
     * @return 是否成功提取
     */
    private boolean extractFileResource(String sourcePath, String targetPath) {
        try {
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);
            
            if (targetFile.exists()) {
                return false; // 文件已存在，跳过
            }
            
            // 直接复制文件
            Files.copy(sourceFile.toPath(), targetFile.toPath());
            return true;
            
        } catch (Exception e) {
            LogManager.warning(Lang.f("log-filesystem-copy-failed", Map.of("path", sourcePath, "error", e.getMessage())));
            return false;
        }
    }
    
    /**
     * 从文件夹加载模板文件（按配置选择性加载）
     */
    private void loadSchematicsFromDataFolder() {
        // A folder created here means there is nothing to load yet, so the config pass is skipped.
        // Normally extractSchematicsFromJar has already created the folder, so this branch is
        // rare.
        File schematicsFolder = new File(plugin.getDataFolder(), "schematics");
        if (!schematicsFolder.exists()) {
            schematicsFolder.mkdirs();
            LogManager.info(Lang.t("log-create-schematics-folder"));
            return;
        }
        
        // 从配置文件加载
        loadSchematicsFromConfig();
    }
    
    /**
     * 从配置文件加载模板文件
     */
    private void loadSchematicsFromConfig() {
        // With no config loaded, every .schematic file in the main folder is loaded by its file
        // name instead. The end and nether subfolders are not read on that path.
        SchematicConfig config = plugin.getPluginRegister().getSchematicConfig();
        if (config == null) {
            LogManager.warning(Lang.t("log-cannot-get-island-config"));
            // 配置文件未加载，回退到文件夹扫描
            loadSchematicsFromFolder(new File(plugin.getDataFolder(), "schematics"), "");
            return;
        }
        
        int newCount = 0;
        int reusedCount = 0;
        int errorCount = 0;
        
        // 从配置文件中获取所有岛屿类型和其模板文件
        for (Map.Entry<String, SchematicConfig.IslandConfig> entry : config.getIslands().entrySet()) {
            // Each island entry can lead to as many as three loads: its main template, an end
            // template and a nether template.
            String islandKey = entry.getKey();
            SchematicConfig.IslandConfig islandConfig = entry.getValue();
            String schematicName = islandConfig.getSchematic();
            
            // 加载主世界模板（如果已存在则跳过）
            boolean wasLoadedBefore = schematics.containsKey(schematicName);
            boolean ok = loadSchematicByName(schematicName, "");
            if (!ok) {
                errorCount++;
            } else {
                boolean isLoadedNow = schematics.containsKey(schematicName);
                if (!wasLoadedBefore && isLoadedNow) {
                    newCount++;
                } else {
                    reusedCount++;
                }
            }
            
            // 尝试加载配置中指定的末地模板
            String effectiveEnd = resolveEndName(islandKey, islandConfig);
            // An end template is loaded only when the config names one explicitly; no end name is
            // worked out from the main template's name.
            if (effectiveEnd != null) {
                boolean endLoadedBefore = schematics.containsKey(effectiveEnd);
                boolean endOk = loadSchematicByName(effectiveEnd, "end/");
                if (!endOk) {
                    errorCount++;
                } else {
                    boolean endLoadedNow = schematics.containsKey(effectiveEnd);
                    if (!endLoadedBefore && endLoadedNow) {
                        newCount++;
                    } else {
                        reusedCount++;
                    }
                }
            }
            
            // 尝试加载配置中指定的下界模板
            String effectiveNether = resolveNetherName(islandKey, islandConfig);
            // Same rule for nether: with no nether name in the entry, nothing is tried and no
            // error is counted.
            if (effectiveNether != null) {
                boolean netherLoadedBefore = schematics.containsKey(effectiveNether);
                boolean netherOk = loadSchematicByName(effectiveNether, "nether/");
                if (!netherOk) {
                    errorCount++;
                } else {
                    boolean netherLoadedNow = schematics.containsKey(effectiveNether);
                    if (!netherLoadedBefore && netherLoadedNow) {
                        newCount++;
                    } else {
                        reusedCount++;
                    }
                }
            }
        }
    }
    
    /**
     * 解析末地模板名（仅取配置中显式给出的名称，否则返回null）
     */
    private String resolveEndName(String islandKey, SchematicConfig.IslandConfig islandConfig) {
        // islandKey is not consulted. An empty string counts the same as a missing value, so an
        // entry with an empty end name yields null.
        String endName = islandConfig.getEnd();
        if (endName != null && !endName.isEmpty()) {
            return endName;
        }
        return null;
    }
    
    /**
     * 解析下界模板名（仅取配置中显式给出的名称，否则返回null）
     */
    private String resolveNetherName(String islandKey, SchematicConfig.IslandConfig islandConfig) {
        // Mirrors resolveEndName for the nether field; an empty or missing value yields null.
        String netherName = islandConfig.getNether();
        if (netherName != null && !netherName.isEmpty()) {
            return netherName;
        }
        return null;
    }
    
    /**
     * 加载末地模板文件
     */
    private boolean loadEndWithFallback(String islandKey, SchematicConfig.IslandConfig islandConfig) {
        // Passes the end/ prefix to loadSchematicByName, so the file is looked for under
        // schematics/end in both the data folder and the jar.
        String endName = islandConfig.getEnd();
        if (endName != null && !endName.isEmpty()) {
            // 使用配置文件中指定的末地模板
            return loadSchematicByName(endName, "end/");
        }
        
        // 返回true表示没有错误，但实际上没有加载末地模板
        return true;
    }
    
    /**
     * 加载下界模板文件
     */
    private boolean loadNetherWithFallback(String islandKey, SchematicConfig.IslandConfig islandConfig) {
        // Passes the nether/ prefix, so the lookup goes to schematics/nether in the data folder
        // and then in the jar.
        String netherName = islandConfig.getNether();
        if (netherName != null && !netherName.isEmpty()) {
            // 使用配置文件中指定的下界模板
            return loadSchematicByName(netherName, "nether/");
        }
        
        // 返回true表示没有错误，但实际上没有加载下界模板
        return true;
    }
    
    /**
     * 按名称加载模板文件
     */
    private boolean loadSchematicByName(String schematicName, String prefix) {
        // Loading order: data-folder file, with .schematic before .schem; then jar extraction by
        // exact and loose name; then WorldEdit parsing; then SchematicLoader. The first success is
        // recorded under schematicName.
        try {
            // 检查是否已经加载过这个模板
            if (schematics.containsKey(schematicName)) {
                // 模板已存在，不需要重复加载
                return true;
            }
            
            // 确定模板文件路径
            String folderPath;
            // Any prefix other than end/ or nether/ falls back to the main folder, the same as an
            // empty prefix.
            if (prefix.isEmpty()) {
                folderPath = "schematics";
            } else if ("end/".equals(prefix)) {
                folderPath = "schematics/end";
            } else if ("nether/".equals(prefix)) {
                folderPath = "schematics/nether";
            } else {
                folderPath = "schematics";
            }
            
            // 首先尝试从插件数据文件夹中查找模板文件
            File fileSchematic = new File(plugin.getDataFolder(), folderPath + "/" + schematicName + ".schematic");
            File fileSchem = new File(plugin.getDataFolder(), folderPath + "/" + schematicName + ".schem");
            // .schematic wins when both extensions exist. With normal.schematic and normal.schem
            // both present, normal.schematic is used.
            File schematicFile = fileSchematic.exists() ? fileSchematic : (fileSchem.exists() ? fileSchem : null);
            
            // 如果插件数据文件夹中没有，尝试从JAR包中查找并释放
            if (schematicFile == null) {
                // 确定资源路径
                String resourceFolder;
                // resourceFolder mirrors folderPath because the jar's resources are laid out the
                // same way as the data folder.
                if ("".equals(prefix)) {
                    resourceFolder = "schematics";
                } else if ("end/".equals(prefix)) {
                    resourceFolder = "schematics/end";
                } else if ("nether/".equals(prefix)) {
                    resourceFolder = "schematics/nether";
                } else {
                    resourceFolder = "schematics";
                }
                
                // 尝试从JAR包中释放.schematic文件
                boolean extracted = false;
                String resSchematic = resourceFolder + "/" + schematicName + ".schematic";
                String dstSchematic = new File(plugin.getDataFolder(), folderPath + "/" + schematicName + ".schematic").getPath();
                
                LogManager.info(Lang.f("log-try-extract-schematic", Map.of("path", resSchematic)));
                extracted = extractResource(resSchematic, dstSchematic);
                
                // 宽松搜索
                if (!extracted) {
                    // The loose search can find the file anywhere under the resource folder, but
                    // it still writes to the exact destination path, so the next lookup finds it
                    // directly.
                    extracted = extractResourceLoose(resourceFolder, schematicName + ".schematic", dstSchematic);
                }
                
                if (extracted) {
                    schematicFile = new File(dstSchematic);
                }
                
                // 如果还没找到，尝试.schem文件
                if (schematicFile == null) {
                    String resSchem = resourceFolder + "/" + schematicName + ".schem";
                    String dstSchem = new File(plugin.getDataFolder(), folderPath + "/" + schematicName + ".schem").getPath();
                    
                    LogManager.info(Lang.f("log-try-extract-schematic", Map.of("path", resSchem)));
                    boolean ok = extractResource(resSchem, dstSchem);
                    if (!ok) {
                        ok = extractResourceLoose(resourceFolder, schematicName + ".schem", dstSchem);
                    }
                    if (ok) {
                        schematicFile = new File(dstSchem);
                    }
                }
                
                // 最终检查
                if (schematicFile == null) {
                    // The path in the warning has no extension because either .schematic or .schem
                    // would have been accepted.
                    LogManager.warning(Lang.f("log-schematic-not-exist", Map.of("path", new File(plugin.getDataFolder(), folderPath + "/" + schematicName).getPath())));
                    return false;
                }
            }
            
            // 优先尝试使用 WorldEdit 核心读取（如果服务器存在 WE + 支持该格式）
            try {
                // Probing the class first makes a server without WorldEdit throw here. Control
                // then lands in the catch and moves on to the built-in parser.
                Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats");
                com.sk89q.worldedit.extent.clipboard.Clipboard cb = readClipboardFromFile(schematicFile);
                // For a file WorldEdit can read, no SchematicLoader is stored, so sizes for this
                // name come from the clipboard stored here.
                if (cb != null) {
                    // 将 clipboard 存入 map，供后续 WE 路径生成使用
                    weClipboards.put(schematicName, cb);

                    // Built after the clipboard is stored, so createSchematicData measures width,
                    // height and length from the clipboard region.
                    SchematicData data = createSchematicData(schematicName, prefix);
                    if (data == null) {
                        LogManager.warning(Lang.f("log-create-schematic-data-failed", Map.of("name", schematicName)));
                        return false;
                    }
                    
                    schematics.put(schematicName, data);
                    return true;
                }
            } catch (Throwable ignored) {
                // WE 没有这个类或读取失败：回退到非WE的自制解析器
            }
            
            // 创建 SchematicLoader 实例（保底逻辑 - 仅在WE不可用或读取失败时执行）
            SchematicLoader loader = new SchematicLoader();
            // Reaching here means WorldEdit is absent, could not pick a format, or failed to read
            // the file. The Throwable catch above also covers linkage errors from missing
            // WorldEdit classes.
            if (!loader.loadSchematic(schematicFile)) {
                LogManager.warning(Lang.f("log-schematic-load-failed", Map.of("name", schematicName)));
                return false;
            }
            
            // 存入schematicLoaders
            schematicLoaders.put(schematicName, loader);
            
            // 创建 SchematicData 以保持兼容性
            SchematicData data = createSchematicData(schematicName, prefix);
            // The loader has to be in schematicLoaders before createSchematicData runs; otherwise
            // the size would come from a clipboard or from the 16-block defaults.
            if (data == null) {
                LogManager.warning(Lang.f("log-create-schematic-data-failed", Map.of("name", schematicName)));
                return false;
            }
            
            schematics.put(schematicName, data);
            return true;
            
        } catch (Exception e) {
            LogManager.error(Lang.f("log-load-schematic-failed", Map.of("name", schematicName, "error", e.getMessage())));
            return false;
        }
    }
    
    /**
     * 从指定文件夹加载模板文件
     */
    private void loadSchematicsFromFolder(File folder, String prefix) {
        // Only .schematic files are listed here; a .schem file in the folder is not loaded on this
        // path.
        File[] schematicFiles = folder.listFiles((dir, name) -> name.endsWith(".schematic"));
        if (schematicFiles == null || schematicFiles.length == 0) {
            LogManager.detail(Lang.f("log-folder-no-schematics", Map.of("folder", folder.getName())));
            return;
        }
        
        LogManager.detail(Lang.f("log-start-load-folder", Map.of("folder", folder.getName(), "count", String.valueOf(schematicFiles.length))));
        int successCount = 0;
        int skipCount = 0; // 跳过计数
        int errorCount = 0; // 错误计数
        
        for (File file : schematicFiles) {
            try {
                // replace removes every occurrence of the extension text, so a.schematic.schematic
                // becomes a. The result is the key used in all the maps.
                String schematicName = file.getName().replace(".schematic", "");
                
                // 检查是否已经加载过
                if (schematics.containsKey(schematicName)) {
                    skipCount++;
                    continue;
                }
                
                // 创建schematic数据
                SchematicData data = createSchematicData(schematicName, prefix);
                // The data is built before any loader for this file is registered, so it is made
                // again below once the parsed loader gives the template's size.
                if (data == null) {
                    LogManager.warning(Lang.f("log-create-schematic-data-failed-continue", Map.of("name", schematicName)));
                    errorCount++;
                    continue;
                }
                
                // Put before parsing, so the name is in schematics even if the parse that follows
                // throws and is counted as an error.
                schematics.put(schematicName, data);
                
                // 已知的文件名与其他文件一样通过 SchematicLoader 解析
                if (isKnownSchematicFile(schematicName)) {
                    // 对于已知的schematic，标记为已处理
                    SchematicLoader loader = new SchematicLoader();
                    // Known names are parsed as well, so the built-in path can build them.
                    loader.loadSchematic(file);
                    schematicLoaders.put(schematicName, loader);
                    schematics.put(schematicName, createSchematicData(schematicName, prefix));
                    LogManager.detail(Lang.f("log-load-known-schematic", Map.of("name", schematicName)));
                    successCount++;
                } else {
                    // 对于新增的schematic，使用SchematicLoader加载
                    SchematicLoader loader = new SchematicLoader();
                    // On success the entry is replaced with one built from the loader, so the
                    // dimensions logged and stored come from the parsed file.
                    if (loader.loadSchematic(file)) {
                        schematicLoaders.put(schematicName, loader);
                        schematics.put(schematicName, createSchematicData(schematicName, prefix));
                        LogManager.detail(Lang.f("log-load-new-schematic", Map.of("name", schematicName)));
                        LogManager.detail(Lang.f("log-schematic-dimensions", Map.of("width", String.valueOf(loader.getWidth()), "height", String.valueOf(loader.getHeight()), "length", String.valueOf(loader.getLength()))));
                        successCount++;
                    } else {
                        LogManager.warning(Lang.f("log-new-schematic-load-failed", Map.of("name", schematicName)));
                        errorCount++; // 加载失败计入错误
                    }
                }
                
            } catch (Exception e) {
                LogManager.error(Lang.f("log-folder-load-failed", Map.of("folder", folder.getName(), "file", file.getName(), "error", e.getMessage())));
                errorCount++;
            }
        }
        LogManager.detail(Lang.f("log-folder-load-complete", Map.of("folder", folder.getName(), "success", String.valueOf(successCount), "skip", String.valueOf(skipCount), "error", String.valueOf(errorCount))));
    }
    
    /**
     * 检查是否是已知的schematic文件名模式
     */
    private boolean isKnownSchematicFile(String schematicName) {
        // The comparison ignores case, so Normal1_16 matches. The list covers the bundled main,
        // end and nether names along with their versioned variants.
        switch (schematicName.toLowerCase()) {
            case "desert":
            case "desert1_16":
            case "mycel":
            case "mycel1_16":
            case "normal":
            case "normal1_16":
            case "normal_the_end":
            case "normal_the_end1_12":
            case "normal_the_end1_16":
            case "normal_nether":
            case "normal_nether1_16":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 创建SchematicData对象
     */
    private SchematicData createSchematicData(String schematicName, String prefix) {
        // Size precedence: SchematicLoader dimensions first, then the WorldEdit clipboard region,
        // then 16 on every axis.
        SchematicData data = new SchematicData();
        data.setName(schematicName);
        
        // 从SchematicLoader获取实际尺寸，而不是使用默认值
        SchematicLoader loader = schematicLoaders.get(schematicName);
        if (loader != null) {
            data.setWidth(loader.getWidth());
            data.setHeight(loader.getHeight());
            data.setLength(loader.getLength());
        } else {
            // 使用WE剪贴板尺寸
            com.sk89q.worldedit.extent.clipboard.Clipboard cb = weClipboards.get(schematicName);
            if (cb != null) {
                com.sk89q.worldedit.regions.Region r = cb.getRegion();
                com.sk89q.worldedit.math.BlockVector3 min = r.getMinimumPoint();
                com.sk89q.worldedit.math.BlockVector3 max = r.getMaximumPoint();
                // Region bounds are inclusive, hence the +1. For example, min x 0 and max x 10
                // give width 11. Math.max keeps every axis at 1 or more.
                int width = Math.max(1, max.getBlockX() - min.getBlockX() + 1);
                int height = Math.max(1, max.getBlockY() - min.getBlockY() + 1);
                int length = Math.max(1, max.getBlockZ() - min.getBlockZ() + 1);
                data.setWidth(width);
                data.setHeight(height);
                data.setLength(length);
            } else {
                // 如果都没有，使用默认值
                data.setWidth(16);
                data.setHeight(16);
                data.setLength(16);
            }
        }
        
        // 设置类型（根据文件名和目录前缀判断）
        if (prefix.equals("end/")) {
            // 末地模板
            switch (schematicName.toLowerCase()) {
                case "normal_the_end":
                case "normal_the_end1_12":
                case "normal_the_end1_16":
                    data.setType(IslandType.NORMAL);
                    break;
                default:
                    data.setType(IslandType.NORMAL);
                    break;
            }
        } else if (prefix.equals("nether/")) {
            // 下界模板
            switch (schematicName.toLowerCase()) {
                case "normal_nether":
                case "normal_nether1_16":
                    data.setType(IslandType.NORMAL);
                    break;
                default:
                    data.setType(IslandType.NORMAL);
                    break;
            }
        } else if (prefix.isEmpty()) {
            // 主世界根目录
            switch (schematicName.toLowerCase()) {
                case "desert":
                case "desert1_16":
                    data.setType(IslandType.DESERT);
                    break;
                case "mycel":
                case "mycel1_16":
                    data.setType(IslandType.MYCEL);
                    break;
                case "normal":
                case "normal1_16":
                default:
                    data.setType(IslandType.NORMAL);
                    break;
            }
        }
        
        return data;
    }
    
    /**
     * 生成岛屿
     */
    public void generateIsland(Player player, String schematicName) {
        // Blocks are written straight through the Bukkit world API, and the entire build finishes
        // before the method returns, so the call belongs on the server's main thread.
        try {
            // 记录本次岛屿生成的玩家上下文（供箱子填充时通知该玩家）
            UUID genUuid = player.getUniqueId();
            // This UUID is what setDefaultContainerItems reads when it sends the one-time
            // starter-chest message. Clearing the notified flag first lets a new generation notify
            // the player again.
            currentGeneratingPlayer.set(genUuid);
            // reset starter-chest notification flag for this generation
            starterChestNotified.remove(genUuid);
            // 检查玩家是否已有岛屿
            if (worldDataManager.hasPlayerWorld(player.getUniqueId())) {
                player.sendMessage(Lang.t("already-has-island"));
                player.sendMessage(Lang.t("create-tip-delete"));
                player.sendMessage(Lang.t("delete-command-usage"));
                player.sendMessage(Lang.t("delete-warning"));
                return;
            }
            
            // 若传入的是候选列表（以 ';' ',' 空白分隔），在此随机选择一个
            schematicName = chooseSchematicVariant(schematicName);
            
            // 获取schematic数据
            SchematicData schematic = schematics.get(schematicName);
            if (schematic == null) {
                // 最后一层兜底：尝试即时加载该schematic（主世界）
                boolean loadedNow = false;
                try { loadedNow = loadSchematicByName(schematicName, ""); } catch (Throwable ignored) {}
                if (loadedNow) {
                    schematic = schematics.get(schematicName);
                }
                if (schematic == null) {
                    // 兼容：配置里可能把岛屿名作为 key，schematicName 是别的值
                    // 尝试根据岛屿配置映射到对应的 schematic 名称
                    try {
                        SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                        if (cfg != null) {
                            for (java.util.Map.Entry<String, SchematicConfig.IslandConfig> e : cfg.getIslands().entrySet()) {
                                // The config key is matched without regard to case. The loop stops
                                // at the first matching key whether or not that key's template
                                // loaded.
                                if (schematicName.equalsIgnoreCase(e.getKey())) {
                                    String mapped = e.getValue() != null ? e.getValue().getSchematic() : null;
                                    if (mapped != null && !mapped.isEmpty()) {
                                        if (loadSchematicByName(mapped, "")) {
                                            schematic = schematics.get(mapped);
                                            if (schematic != null) {
                                                schematicName = mapped; // 用真实的 schematic 名称继续生成
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                if (schematic == null) {
                    player.sendMessage(Lang.t("unsupported-island-type").replace("{type}", schematicName));
                    return;
                }
            }
            
            // 保存玩家背包
            worldDataManager.getInventoryManager().savePlayerInventory(player);

            // 分配一个独立的新中心（按间距在当前岛屿世界内查找空位）
            int spacingX = 2000;
            int spacingZ = 2000;
            try {
                SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                if (cfg != null) {
                    spacingX = cfg.getIslandSpacingX();
                    spacingZ = cfg.getIslandSpacingZ();
                }
            } catch (Exception ignored) {}

            String targetWorldName = worldManager.getIslandsWorld().getName();
            // A center reserved here must be handed back with freeCenter on failure, as happens
            // when createPlayerWorld returns null.
            int[] allocatedCenter = worldDataManager.allocateNewCenter(targetWorldName, Math.max(spacingX, spacingZ));
            int islandX = allocatedCenter[0];
            int islandZ = allocatedCenter[1];
            // 分配的中心坐标保存在局部变量中，以便失败时释放

            // 确保目标区块已加载，然后基于该块的最高点设定Y
            World targetWorld = worldManager.getIslandsWorld();
            if (targetWorld == null) {
                // 兜底：尝试使用任何可用世界
                targetWorld = Bukkit.getWorlds().get(0);
            }
            if (targetWorld != null) {
                // islandX >> 4 is the chunk index, and the shift rounds toward negative infinity:
                // x 2000 gives chunk 125, x -1 gives -1, and x -17 gives -2.
                targetWorld.getChunkAt(islandX >> 4, islandZ >> 4).load();
            }
            // 在最高方块之上抬高6格，并限制在64~90之间
            int highestY = (targetWorld != null) ? targetWorld.getHighestBlockYAt(islandX, islandZ) : 64;
            // Examples: a highest block at 63 gives 69; at 30 the result is raised to 64; at 100
            // it is capped at 90.
            int islandY = Math.min(90, Math.max(64, highestY + 6));

            // 按模板高度钳制岛屿Y，避免超出世界高度范围
            try {
                SchematicLoader hLoader = schematicLoaders.get(schematicName);
                if (hLoader != null && targetWorld != null) {
                    // Keeps the template's top below the build limit. With max height 320 and a
                    // template 20 tall, Y is capped at 298, and it never goes below min height +
                    // 5. Only templates with a built-in loader are clamped.
                    int h = Math.max(1, hLoader.getHeight());
                    islandY = Math.min(islandY, targetWorld.getMaxHeight() - h - 2);
                    islandY = Math.max(islandY, targetWorld.getMinHeight() + 5);
                }
            } catch (Throwable ignored) {}

            // 解析最终的岛屿类型键名（用于映射名称/本地化）——用 schematic 文件名反查对应的 island key
            String islandTypeKey = schematicName; // default fallback
            try {
                SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
                if (cfg != null) {
                    for (java.util.Map.Entry<String, SchematicConfig.IslandConfig> e : cfg.getIslands().entrySet()) {
                        SchematicConfig.IslandConfig ic = e.getValue();
                        if (ic != null && schematicName.equalsIgnoreCase(ic.getSchematic())) {
                            islandTypeKey = e.getKey();
                            break;
                        }
                    }
                    if (cfg.getIslands().containsKey(islandTypeKey)) {
                    }
                }
            } catch (Throwable ignored) {}

            // 创建玩家世界数据
            PlayerWorldData worldData = worldDataManager.createPlayerWorld(
                player.getUniqueId(),
                player.getName(),
                islandX, islandY, islandZ,
                islandTypeKey  // 使用解析后的 key
            );

            if (worldData == null) {
                // 分配的中心释放（生成失败），防止中心被永久占用
                try {
                    worldDataManager.freeCenter(targetWorldName, islandX, islandZ);
                } catch (Throwable ignored) {}
                player.sendMessage(Lang.t("island-creation-failed"));
                return;
            }
            
            // 创建独立的岛屿世界
            worldManager.createPlayerWorldFolder(player.getUniqueId());
            
            // 生成岛屿结构
            if (generateIslandStructure(worldData, schematic)) {
                // 岛屿生成成功
                // 确保玩家到达岛屿出生点
                World world = Bukkit.getWorld(worldData.getWorldName());
                if (world == null) {
                    world = Bukkit.getWorlds().get(0); // 使用第一个世界作为备用
                }
                if (world != null) {
                    // 先加载中心与schematic范围内的区块，避免读到AIR
                    world.getChunkAt(worldData.getIslandX() >> 4, worldData.getIslandZ() >> 4).load();
                    // A null loader means the template was read by WorldEdit. Then only the center
                    // chunk is force-loaded here, since the paste itself has already touched the
                    // rest.
                    SchematicLoader loader = schematicLoaders.get(schematicName);
                    Location center = new Location(world, worldData.getIslandX(), worldData.getIslandY(), worldData.getIslandZ());
                    if (loader != null) {
                        // Loads every chunk the template footprint touches. For center x 100 and
                        // width 31, halfW is 15, the blocks run from 85 to 115, and chunks 5 to 7
                        // are loaded.
                        int halfW = Math.max(1, loader.getWidth()) / 2;
                        int halfL = Math.max(1, loader.getLength()) / 2;
                        int minChunkX = (center.getBlockX() - halfW) >> 4;
                        int maxChunkX = (center.getBlockX() + halfW) >> 4;
                        int minChunkZ = (center.getBlockZ() - halfL) >> 4;
                        int maxChunkZ = (center.getBlockZ() + halfL) >> 4;
                        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                                world.getChunkAt(cx, cz).load();
                            }
                        }
                    }
                    // 若中心周围没有实体方块，则立即搭建一个紧急平台并补一个箱子，确保可落脚
                    try {
                        // Checked after the chunks are loaded, so a pasted island is not mistaken
                        // for empty air. The check covers radius 3 around the center and two
                        // blocks above and below it.
                        if (!hasSolidBlocksNear(center.getWorld(), center, 3)) {
                            buildEmergencyPlatform(center.getWorld(), center);
                        }
                    } catch (Throwable ignored) {}
                    // 计算出生点（优先 WE 路径，其次保底结构定位）
                    Location spawn = findSpawnOnSchematic(schematicName, loader, center);
                    try {
                        LogManager.info(Lang.f("log-drop-candidate", Map.of("width", String.valueOf(loader != null ? loader.getWidth() : -1), "length", String.valueOf(loader != null ? loader.getLength() : -1))) + ", centerY=" + center.getBlockY() + ", spawn=" + (spawn!=null? (spawn.getBlockX()+","+spawn.getBlockY()+","+spawn.getBlockZ()):"null"));
                    } catch (Throwable ignored) {}
                    // A spawn is kept only if the block under its feet is solid. A spawn from the
                    // scan path sits at minSolidY + 6.5, so the block tested is minSolidY + 5, and
                    // that block must itself be solid for the spawn to be kept.
                    if (spawn == null || !world.getBlockAt(spawn.getBlockX(), spawn.getBlockY() - 1, spawn.getBlockZ()).getType().isSolid()) {
                        // Fallback：生成一个3x3的玻璃平台在岛屿中心
                        int y = center.getBlockY() - 1;
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                org.bukkit.block.Block bl = world.getBlockAt(center.getBlockX() + dx, y, center.getBlockZ() + dz);
                                // Only air is replaced, with physics off, so blocks that already
                                // sit under the center stay as they are.
                                if (bl.getType() == Material.AIR) bl.setType(Material.GLASS, false);
                            }
                        }
                        // Feet go to center Y + 1 on the block's middle, while the glass sits at
                        // center Y - 1, so the player stands on whatever fills center Y or drops
                        // one block onto the glass.
                        spawn = center.clone().add(0.5, 1.0, 0.5);
                    }
                    // 先记录玩家的出生坐标（方块坐标），以便重生时使用
                    try {
                        // 将计算到的视觉行走面保存为玩家的家/出生坐标，后续传送逻辑以此为准
                        worldDataManager.updatePlayerSpawn(player.getUniqueId(), spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ());
                    } catch (Throwable ignored) {}

                    // 使用 PaperLib 异步传送玩家到出生点，失败时回退到同步传送
                    try {
                        // PaperLib uses Paper's asynchronous teleport when it is available. A
                        // false result or an exception schedules a plain teleport back on the main
                        // thread through runTask.
                        CompletableFuture<Boolean> tf = PaperLib.teleportAsync(player, spawn);
                        final Player p = player;
                        final Location s = spawn;
                        tf.whenComplete((ok, ex) -> {
                            if (ex != null || !Boolean.TRUE.equals(ok)) {
                                try { Bukkit.getScheduler().runTask(plugin, () -> { try { p.teleport(s); } catch (Throwable ignored2) {} }); } catch (Throwable ignored3) {}
                            }
                        });
                    } catch (Throwable t) {
                        // 回退到同步传送
                        player.teleport(spawn);
                    }

                    // 启动粒子屏障（使用 WorldDataManager 中的中心点与半径以与其它逻辑一致）
                    Location islandCenter = new Location(world, worldData.getIslandX() + 0.5, worldData.getIslandY(), worldData.getIslandZ() + 0.5);
                    startParticleBarrier(worldData.getPlayerUUID(), islandCenter, worldData.getIslandRadius());

                    // 立即对该玩家应用岛屿出生点的世界边界
                    try {
                        plugin.getPluginRegister().getBorderManager().applyForPlayer(player, worldData);
                    } catch (Throwable ignored) {}
                }
                
                player.sendMessage(Lang.t("island-created-success"));

                // 更新最后访问时间
                worldDataManager.updateLastVisitTime(player.getUniqueId());
                
                LogManager.success(Lang.t("log-island-created-success").replace("{player}", player.getName()).replace("{schematic}", schematicName));

                // 发送首次创建/每次创建公告
                try {
                    SettingsConfig sc = plugin.getPluginRegister().getSettingsConfig();
                    if (sc != null) {
                        String typeName = resolveIslandDisplayName(islandTypeKey, schematicName);
                        // 判定是否首次创建
                        boolean isFirstCreation = false;
                        try {
                            int createdCount = plugin.getDatabaseManager().getPlayerCreatedCount(player.getUniqueId());
                            isFirstCreation = createdCount <= 0;
                        } catch (Throwable ignored) {}
                        if (isFirstCreation && sc.isFirstIslandAnnounceEnabled()) {
                            String firstMsg = sc.getFirstIslandAnnounceMessage();
                            if (firstMsg != null && !firstMsg.isEmpty()) {
                                // %player% and %type% are the placeholders. typeName comes from
                                // the island config name, falling back to the type's display name
                                // or the raw template name.
                                String msg = firstMsg
                                        .replace("%player%", player.getName())
                                        .replace("%type%", typeName);
                                // broadcastMessage sends the text to every online player and to
                                // the console.
                                Bukkit.getServer().broadcastMessage(msg);
                            }
                        }
                        if (sc.isEveryIslandAnnounceEnabled()) {
                            String everyMsg = sc.getEveryIslandAnnounceMessage();
                            if (everyMsg != null && !everyMsg.isEmpty()) {
                                String msg = everyMsg
                                        .replace("%player%", player.getName())
                                        .replace("%type%", typeName);
                                Bukkit.getServer().broadcastMessage(msg);
                            }
                        }
                    }
                    // 生成完成后累计创建次数
                    try { plugin.getDatabaseManager().incrementPlayerCreatedCount(player.getUniqueId()); } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}

            } else {
                player.sendMessage(Lang.t("island-generation-failed"));
                // 清理岛屿世界文件
                worldDataManager.deletePlayerWorld(player.getUniqueId());
            }
            
            // 结束时移除 ThreadLocal，防止泄露到后续任务
            currentGeneratingPlayer.remove();
            starterChestNotified.remove(genUuid);
            
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing the replace.
            LogManager.error(Lang.t("log-island-generation-error").replace("{error}", String.valueOf(e.getMessage())));
            player.sendMessage(Lang.t("island-generation-error"));
            try {
                UUID genUuid = player.getUniqueId();
                starterChestNotified.remove(genUuid);
            } catch (Throwable ignored) {}
            try {
                currentGeneratingPlayer.remove();
            } catch (Throwable ignored2) {}
        }
    }
    
    /**
     * 生成岛屿结构
     */
    private boolean generateIslandStructure(PlayerWorldData worldData, SchematicData schematic) {
        try {
            // 获取世界（如果找不到，尝试使用岛屿世界）
            World world = Bukkit.getWorld(worldData.getWorldName());
            if (world == null) {
                world = worldManager.getIslandsWorld();
            }
            if (world == null) {
                LogManager.error(Lang.t("log-cannot-get-world"));
                return false;
            }
            
            // 获取岛屿中心点
            int centerX = worldData.getIslandX();
            int centerY = worldData.getIslandY();
            int centerZ = worldData.getIslandZ();
            
            Location center = new Location(world, centerX, centerY, centerZ);
            
            // 尝试从schematic文件生成
            if (generateFromSchematic(schematic, center)) {
                LogManager.success(Lang.t("log-schematic-generation-success").replace("{name}", schematic.getName()));
                // 模板生成完成后，补全箱子与告示牌内容，确保初始即有物品与可交互对象
                try {
                    SchematicLoader loader = schematicLoaders.get(schematic.getName());
                    if (loader != null) {
                        generateSchematicContainers(loader, center);
                        generateSchematicSigns(loader, center);
                    }
                } catch (Throwable ignored) {}
                startParticleBarrier(worldData.getPlayerUUID(), center, worldData.getIslandRadius());
                return true;
            } else {
                LogManager.warning(Lang.t("log-schematic-generation-failed"));
                // On failure createIslandStructure calls generateFromSchematic once more and then
                // tries the built-in loader; either way this method reports success.
                createIslandStructure(schematic, center);
                startParticleBarrier(worldData.getPlayerUUID(), center, worldData.getIslandRadius());
                return true;
            }
            
        } catch (Exception e) {
            LogManager.error(Lang.t("log-island-structure-generation-failed").replace("{error}", String.valueOf(e.getMessage())));
            return false;
        }
    }
    
    /**
     * 从schematic文件生成岛屿结构（优先使用 WorldEdit 粘贴，失败再回退到内置解析器）
     */
    public boolean generateFromSchematic(SchematicData schematic, Location center) {
        // Only a file found by resolveSchematicFile goes through WorldEdit. A null file skips
        // straight to the built-in loader.
        File file = resolveSchematicFile(schematic.getName());
        if (file != null && file.exists()) {
            try {
                // 先尝试用 WorldEdit 核心（如果存在）加载并粘贴
                boolean weCoreAvailable = true;
                try {
                    // This probe checks WorldEdit's core classes. The Bukkit adapter is checked
                    // separately below, which picks between the adapter paste and the manual
                    // block-by-block copy.
                    Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats");
                } catch (ClassNotFoundException notFound) {
                    weCoreAvailable = false;
                }
                if (weCoreAvailable) {
                    // findByFile detects the format from the file. A null format skips WorldEdit
                    // without a message and falls through to the built-in path.
                    com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat format = com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats.findByFile(file);
                    if (format != null) {
                        try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
                             com.sk89q.worldedit.extent.clipboard.io.ClipboardReader reader = format.getReader(fis)) {
                            // Every paste reads the file into a new clipboard, so its holder
                            // transform starts out empty. After the paste this clipboard replaces
                            // the one cached when the template was loaded.
                            com.sk89q.worldedit.extent.clipboard.Clipboard clipboard = reader.read();
                            // 判定 WorldEdit(Bukkit 适配) 是否可用
                            boolean weBukkitAvailable = true;
                            try {
                                Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                            } catch (ClassNotFoundException cnfe) {
                                weBukkitAvailable = false;
                            }
                            if (weBukkitAvailable) {
                                com.sk89q.worldedit.world.World weWorld = com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(center.getWorld());
                                // The edit session collects block changes, and they reach the
                                // world when Operations.complete runs and the session is closed.
                                com.sk89q.worldedit.EditSession editSession = com.sk89q.worldedit.WorldEdit.getInstance().newEditSession(weWorld);
                                com.sk89q.worldedit.session.ClipboardHolder holder = new com.sk89q.worldedit.session.ClipboardHolder(clipboard);
                                // --- 应用随机旋转/镜像 ---
                                try {
                                    java.util.concurrent.ThreadLocalRandom rnd = java.util.concurrent.ThreadLocalRandom.current();
                                    com.sk89q.worldedit.math.transform.AffineTransform affine = new com.sk89q.worldedit.math.transform.AffineTransform();
                                    // 90° 角度：0,90,180,270
                                    int rot = rnd.nextInt(4);
                                    if (rot > 0) {
                                        affine = affine.rotateY(rot * 90);
                                    }
                                    // 偶尔镜像（20%概率），沿X或Z轴翻转
                                    if (rnd.nextInt(5) == 0) {
                                        if (rnd.nextBoolean()) {
                                            affine = affine.scale(-1, 1, 1);
                                        } else {
                                            affine = affine.scale(1, 1, -1);
                                        }
                                    }
                                    // Only a real rotation or mirror is combined into the holder.
                                    // The holder's transform is cached on the next line either
                                    // way, so the spawn search sees the identity after an
                                    // unrotated paste instead of an older rotation.
                                    if (!affine.isIdentity()) {
                                        holder.setTransform(holder.getTransform().combine(affine));
                                    }
                                    // 缓存本次实际使用的变换，供坐标计算复用
                                    weTransforms.put(schematic.getName(), holder.getTransform());
                                } catch (Throwable ignored) {}
                                // --- 使用“区域中心对齐”策略：将 clipboard 的几何中心对齐到传入的 center ---
                                // 1) 原始坐标上的区域中心（区域的最小/最大点的中心，取整到方块点）
                                com.sk89q.worldedit.regions.Region rcReg = clipboard.getRegion();
                                com.sk89q.worldedit.math.BlockVector3 rcMin = rcReg.getMinimumPoint();
                                com.sk89q.worldedit.math.BlockVector3 rcMax = rcReg.getMaximumPoint();
                                // Integer division truncates toward zero. Min x -5 with max x 4
                                // gives 0, while min x -6 with max x 4 gives -1.
                                com.sk89q.worldedit.math.BlockVector3 rc = com.sk89q.worldedit.math.BlockVector3.at(
                                        (rcMin.getBlockX() + rcMax.getBlockX()) / 2,
                                        (rcMin.getBlockY() + rcMax.getBlockY()) / 2,
                                        (rcMin.getBlockZ() + rcMax.getBlockZ()) / 2);
                                // 2) 计算从原点(clipboard.getOrigin())到区域中心的相对位移，然后按当前变换做正向映射，得到“中心相对原点”的 Δ'（含旋转/镜像）
                                com.sk89q.worldedit.math.BlockVector3 origin = clipboard.getOrigin();
                                // The offset is measured from the clipboard origin because a
                                // WorldEdit paste places the origin at the target point and
                                // applies the transform around it.
                                com.sk89q.worldedit.math.Vector3 deltaV = com.sk89q.worldedit.math.Vector3.at(
                                        rc.getBlockX() - origin.getBlockX(),
                                        rc.getBlockY() - origin.getBlockY(),
                                        rc.getBlockZ() - origin.getBlockZ());
                                com.sk89q.worldedit.math.transform.Transform curT = holder.getTransform();
                                com.sk89q.worldedit.math.Vector3 deltaTV = (curT != null ? curT.apply(deltaV) : deltaV);
                                // 转为方块点
                                com.sk89q.worldedit.math.BlockVector3 deltaB = deltaTV.toBlockPoint();
                                // 3) 反推粘贴原点：使变换后的中心与传入的 center 重合
                                com.sk89q.worldedit.math.BlockVector3 pasteAt = com.sk89q.worldedit.math.BlockVector3.at(
                                        center.getBlockX() - deltaB.getBlockX(),
                                        center.getBlockY() - deltaB.getBlockY(),
                                        center.getBlockZ() - deltaB.getBlockZ());
                                try { LogManager.info(Lang.f("log-we-paste", Map.of("name", schematic.getName())) + ", center=" + center.getBlockX()+","+center.getBlockY()+","+center.getBlockZ() + ", origin=" + origin.getBlockX()+","+origin.getBlockY()+","+origin.getBlockZ() + ", regionCenter=" + rc.getBlockX()+","+rc.getBlockY()+","+rc.getBlockZ() + ", deltaT=" + deltaB.getBlockX()+","+deltaB.getBlockY()+","+deltaB.getBlockZ() + ", pasteAt=" + pasteAt.getBlockX()+","+pasteAt.getBlockY()+","+pasteAt.getBlockZ()); } catch (Throwable ignored) {}

                                // ignoreAirBlocks(false) also writes the template's air, so
                                // anything inside its bounding box is cleared.
                                com.sk89q.worldedit.function.operation.Operation op = holder
                                        .createPaste(editSession)
                                        .to(pasteAt)
                                        .ignoreAirBlocks(false)
                                        .build();
                                // The session is closed after Operations.complete has run the whole
                                // paste, or has thrown. The chest scan below reads the world after
                                // both steps.
                                try {
                                    com.sk89q.worldedit.function.operation.Operations.complete(op);
                                } finally {
                                    editSession.close();
                                }
                                // 记录该 schematic 使用的实际 paste 原点与剪贴板，供出生点解析复用
                                wePasteAts.put(schematic.getName(), pasteAt);
                                weClipboards.put(schematic.getName(), clipboard);

                                // 粘贴完成后：扫描箱子并注入默认物品，优先填充离中心最近的箱子
                                try {
                                    World bWorld = center.getWorld();
                                    if (bWorld != null) {
                                        java.util.List<org.bukkit.block.Block> candidates = new java.util.ArrayList<>();
                                        com.sk89q.worldedit.math.transform.Transform tApplied = holder.getTransform();
                                        com.sk89q.worldedit.regions.Region regionScan = clipboard.getRegion();
                                        com.sk89q.worldedit.math.BlockVector3 orig = clipboard.getOrigin();
                                        // Chests are found in the clipboard, then mapped to world
                                        // coordinates with the same origin offset and transform as
                                        // the paste. Each one is kept only if the world block at
                                        // that spot really is a chest or trapped chest.
                                        for (com.sk89q.worldedit.math.BlockVector3 pos : regionScan) {
                                            com.sk89q.worldedit.world.block.BlockState block = clipboard.getBlock(pos);
                                            if (block == null) continue;
                                            Material mat = toBukkitMaterial(block.getBlockType().getId());
                                            if (mat != Material.CHEST && mat != Material.TRAPPED_CHEST) continue;
                                            com.sk89q.worldedit.math.BlockVector3 delta = com.sk89q.worldedit.math.BlockVector3.at(
                                                    pos.getBlockX() - orig.getBlockX(),
                                                    pos.getBlockY() - orig.getBlockY(),
                                                    pos.getBlockZ() - orig.getBlockZ());
                                            if (tApplied != null) {
                                                com.sk89q.worldedit.math.Vector3 v = tApplied.apply(delta.toVector3());
                                                delta = v.toBlockPoint();
                                            }
                                            int wx = pasteAt.getBlockX() + delta.getBlockX();
                                            int wy = pasteAt.getBlockY() + delta.getBlockY();
                                            int wz = pasteAt.getBlockZ() + delta.getBlockZ();
                                            Block wb = bWorld.getBlockAt(wx, wy, wz);
                                            if (wb.getType() == Material.CHEST || wb.getType() == Material.TRAPPED_CHEST) {
                                                candidates.add(wb);
                                            }
                                        }
                                        if (!candidates.isEmpty()) {
                                            org.bukkit.block.Block nearest = candidates.stream()
                                                    .min((a, b) -> {
                                                        // Squared distances are computed in long.
                                                        // Coordinates about 30 million blocks apart would
                                                        // overflow an int when squared.
                                                        long da = ((long)(a.getX()-center.getBlockX())*(a.getX()-center.getBlockX())
                                                                + (long)(a.getY()-center.getBlockY())*(a.getY()-center.getBlockY())
                                                                + (long)(a.getZ()-center.getBlockZ())*(a.getZ()-center.getBlockZ()));
                                                        long db = ((long)(b.getX()-center.getBlockX())*(b.getX()-center.getBlockX())
                                                                + (long)(b.getY()-center.getBlockY())*(b.getY()-center.getBlockY())
                                                                + (long)(b.getZ()-center.getBlockZ())*(b.getZ()-center.getBlockZ()));
                                                        return Long.compare(da, db);
                                                    })
                                                    .orElse(null);
                                            if (nearest != null) {
                                                try {
                                                    // The nearest chest is filled whatever it holds, and
                                                    // setItem replaces whatever the template put in
                                                    // those slots.
                                                    org.bukkit.block.Chest chest = (org.bukkit.block.Chest) nearest.getState();
                                                    setDefaultContainerItems(chest.getInventory(), nearest.getType(), chest.getWorld() != null ? chest.getWorld().getEnvironment() : World.Environment.NORMAL);
                                                    try {
                                                        LogManager.info(Lang.f("log-filled-schematic-chest-we", Map.of("x", String.valueOf(nearest.getX()), "y", String.valueOf(nearest.getY()), "z", String.valueOf(nearest.getZ()), "type", nearest.getType().toString())));
                                                    } catch (Throwable ignored2) {}
                                                } catch (Throwable ignored) {}
                                            }
                                        } else {
                                            // 未找到箱子，注入最小启动箱
                                            try {
                                                // With no chest in the template, ensureStarterChest
                                                // looks near the center and places one if none is
                                                // there.
                                                ensureStarterChest(center.getWorld(), center);
                                            } catch (Throwable ignored) {}
                                        }
                                    }
                                } catch (Throwable ignored) {}
                                LogManager.success(Lang.f("log-we-paste-success", Map.of("name", schematic.getName())));
                                return true;
                            } else {
                                // 没有 WorldEdit Bukkit 适配层：使用核心 API 手动遍历区域写入每个方块（保持相对坐标偏移到 center）
                                World bWorld = center.getWorld();
                                if (bWorld == null) return false;
                                // Here the clipboard origin lands on the center, unlike the
                                // adapter path, which centers the region. For example, origin
                                // (0,64,0) and center (100,70,200) shift every block by
                                // (100,6,200).
                                int offsetX = center.getBlockX() - clipboard.getOrigin().getBlockX();
                                int offsetY = center.getBlockY() - clipboard.getOrigin().getBlockY();
                                int offsetZ = center.getBlockZ() - clipboard.getOrigin().getBlockZ();
                                com.sk89q.worldedit.regions.Region region = clipboard.getRegion();
                                for (com.sk89q.worldedit.math.BlockVector3 pos : region) {
                                    com.sk89q.worldedit.world.block.BlockState block = clipboard.getBlock(pos);
                                    if (block == null) continue;
                                    Material mat = toBukkitMaterial(block.getBlockType().getId());
                                    // An id that matches no Bukkit Material is skipped, so that
                                    // spot keeps its current block.
                                    if (mat == null) continue;
                                    int bx = pos.getBlockX() + offsetX;
                                    int by = pos.getBlockY() + offsetY;
                                    int bz = pos.getBlockZ() + offsetZ;
                                    // Blocks that would fall outside the world's height range are
                                    // dropped, and the rest are still placed.
                                    if (by < bWorld.getMinHeight() || by >= bWorld.getMaxHeight()) continue; // 安全限制
                                    bWorld.getBlockAt(bx, by, bz).setType(mat, false);
                                }
                                try {
                                    java.util.List<org.bukkit.block.Block> candidates = new java.util.ArrayList<>();
                                    for (com.sk89q.worldedit.math.BlockVector3 pos : region) {
                                        com.sk89q.worldedit.world.block.BlockState block = clipboard.getBlock(pos);
                                        if (block == null) continue;
                                        Material mat = toBukkitMaterial(block.getBlockType().getId());
                                        if (mat != Material.CHEST && mat != Material.TRAPPED_CHEST) continue;
                                        int wx = pos.getBlockX() + offsetX;
                                        int wy = pos.getBlockY() + offsetY;
                                        int wz = pos.getBlockZ() + offsetZ;
                                        Block wb = bWorld.getBlockAt(wx, wy, wz);
                                        if (wb.getType() == Material.CHEST || wb.getType() == Material.TRAPPED_CHEST) {
                                            candidates.add(wb);
                                        }
                                    }
                                    if (!candidates.isEmpty()) {
                                        org.bukkit.block.Block nearest = candidates.stream()
                                                .min((a, b) -> {
                                                    long da = ((long)(a.getX()-center.getBlockX())*(a.getX()-center.getBlockX())
                                                            + (long)(a.getY()-center.getBlockY())*(a.getY()-center.getBlockY())
                                                            + (long)(a.getZ()-center.getBlockZ())*(a.getZ()-center.getBlockZ()));
                                                    long db = ((long)(b.getX()-center.getBlockX())*(b.getX()-center.getBlockX())
                                                            + (long)(b.getY()-center.getBlockY())*(b.getY()-center.getBlockY())
                                                            + (long)(b.getZ()-center.getBlockZ())*(b.getZ()-center.getBlockZ()));
                                                    return Long.compare(da, db);
                                                })
                                                .orElse(null);
                                        if (nearest != null) {
                                            try {
                                                org.bukkit.block.Chest chest = (org.bukkit.block.Chest) nearest.getState();
                                                setDefaultContainerItems(chest.getInventory(), nearest.getType(), chest.getWorld() != null ? chest.getWorld().getEnvironment() : World.Environment.NORMAL);
                                                try {
                                                    LogManager.info(Lang.f("log-filled-schematic-chest-core", Map.of("x", String.valueOf(nearest.getX()), "y", String.valueOf(nearest.getY()), "z", String.valueOf(nearest.getZ()), "type", nearest.getType().toString())));
                                                } catch (Throwable ignored2) {}
                                            } catch (Throwable ignored) {}
                                        }
                                    } else {
                                        // 未找到箱子，注入最小启动箱
                                        try { ensureStarterChest(center.getWorld(), center); } catch (Throwable ignored) {}
                                    }
                                } catch (Throwable ignored) {}
                                // 记录与 WE 路径相同的结构（供出生点解析参考）
                                weClipboards.put(schematic.getName(), clipboard);
                                // The clipboard was stored just above, so the spawn search reads
                                // its region even though this path writes no transform or paste
                                // origin.
                                LogManager.success(Lang.f("log-core-parse-success", Map.of("name", schematic.getName())));
                                return true;
                            }
                        }
                    }
                } else {
                    // Without WorldEdit's core, control goes on to the built-in loader below.
                    LogManager.info(Lang.t("log-no-we-core-api"));
                }

            } catch (Throwable weError) {
                // 只输出 WE 报错的简要信息，不打印堆栈
                LogManager.warning(Lang.f("log-we-parse-paste-failed-fallback", Map.of("error", weError.getClass().getSimpleName()+": "+ (weError.getMessage()==null?"<no message>":weError.getMessage()))));
                // 继续走内置解析器
            }
        }

        // 保底：使用内置 SchematicLoader 路径
        SchematicLoader loader = schematicLoaders.get(schematic.getName());
        // Reached when WorldEdit is missing, cannot identify the format, or threw; a null file
        // also lands here.
        if (loader == null) {
            LogManager.warning(Lang.f("log-schematic-loader-not-found", Map.of("name", schematic.getName())));
            return false;
        }
        try {
            LogManager.info(Lang.f("log-start-builtin-schematic", Map.of("name", schematic.getName())));
            // Blocks are placed first, then containers and signs, so the container pass finds the
            // placed blocks already in the world.
            generateSchematicBlocks(loader, center);
            generateSchematicContainers(loader, center);
            generateSchematicSigns(loader, center);
            LogManager.success(Lang.t("log-builtin-schematic-complete"));
            return true;
        } catch (Exception e) {
            LogManager.error(Lang.f("log-builtin-schematic-failed", Map.of("error", String.valueOf(e.getMessage()))));
            return false;
        }
    }

    // 解析实际文件路径，兼容多级目录与 .schem/.schematic 扩展名
    private File resolveSchematicFile(String name) {
        // 优先主目录
        File f1 = new File(plugin.getDataFolder(), "schematics/" + name + ".schematic");
        // Search order: .schematic in main, end and nether, then .schem in the same order, then
        // matches that ignore case. A name present in two folders resolves to the main folder's
        // copy.
        if (f1.exists()) return f1;
        File f2 = new File(plugin.getDataFolder(), "schematics/end/" + name + ".schematic");
        if (f2.exists()) return f2;
        File f3 = new File(plugin.getDataFolder(), "schematics/nether/" + name + ".schematic");
        if (f3.exists()) return f3;
        // .schem 变体
        File f4 = new File(plugin.getDataFolder(), "schematics/" + name + ".schem");
        if (f4.exists()) return f4;
        File f5 = new File(plugin.getDataFolder(), "schematics/end/" + name + ".schem");
        if (f5.exists()) return f5;
        File f6 = new File(plugin.getDataFolder(), "schematics/nether/" + name + ".schem");
        if (f6.exists()) return f6;
        // 宽松搜索：在目录内按大小写无关匹配 name.schematic/.schem
        File base = new File(plugin.getDataFolder(), "schematics");
        File end = new File(base, "end");
        File nether = new File(base, "nether");
        File match = findCaseInsensitive(base, name);
        if (match != null) return match;
        match = findCaseInsensitive(end, name);
        if (match != null) return match;
        match = findCaseInsensitive(nether, name);
        if (match != null) return match;
        return null;
    }

    // 解析候选变体：支持以 ';' ',' 空白分隔的多个 schematic 名称，统一在此做一次最终随机
    private String chooseSchematicVariant(String raw) {
        if (raw == null) return null;
        // Splits on runs of ';', ',' or whitespace, so "a, b;c" gives a, b and c.
        String[] parts = raw.split("[;,\\s]+");
        // With one part the trimmed raw string is returned, so " normal " becomes "normal".
        if (parts.length <= 1) return raw.trim();
        // Uniform choice among the parts; the choice is logged together with the raw list.
        int idx = java.util.concurrent.ThreadLocalRandom.current().nextInt(parts.length);
        String chosen = parts[idx].trim();
        try { LogManager.info(Lang.f("log-choose-candidate-schematic", Map.of("chosen", chosen, "raw", raw))); } catch (Throwable ignored) {}
        return chosen;
    }

    private File findCaseInsensitive(File folder, String nameNoExt) {
        try {
            if (folder == null || !folder.exists()) return null;
            File[] files = folder.listFiles((dir, n) -> n != null && (
                    n.toLowerCase(java.util.Locale.ROOT).equals(nameNoExt.toLowerCase(java.util.Locale.ROOT) + ".schematic") ||
                    n.toLowerCase(java.util.Locale.ROOT).equals(nameNoExt.toLowerCase(java.util.Locale.ROOT) + ".schem")));
            // listFiles gives no guaranteed order, so when both Name.schematic and name.schem are
            // present either one may be returned.
            if (files != null && files.length > 0) return files[0];
        } catch (Throwable ignored) {}
        return null;
    }

    // 读取 clipboard（按文件识别格式，失败时按扩展名别名查找）
    private com.sk89q.worldedit.extent.clipboard.Clipboard readClipboardFromFile(File file) {
        try {
            com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat fmt = com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats.findByFile(file);
            // When detection fails, the file extension picks a format alias: "schematic" for
            // .schematic and "sponge" for .schem.
            if (fmt == null) {
                String lower = file.getName().toLowerCase(java.util.Locale.ROOT);
                if (lower.endsWith(".schematic")) fmt = com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats.findByAlias("schematic");
                else if (lower.endsWith(".schem")) fmt = com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats.findByAlias("sponge");
            }
            if (fmt == null) return null;
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
                 com.sk89q.worldedit.extent.clipboard.io.ClipboardReader reader = fmt.getReader(fis)) {
                return reader.read();
            }
        } catch (Throwable t) {
            // Every failure, including a missing WorldEdit class, yields null, which the caller
            // treats as a signal to use the built-in parser.
            return null;
        }
    }

    // 尝试把 WorldEdit 方块ID映射到 Bukkit Material
    private org.bukkit.Material toBukkitMaterial(String weId) {
        try {
            // WE 可能返回带命名空间的 ID（如 minecraft:chest）
            String key = weId;
            int idx = key.indexOf(':');
            // Drops the namespace, so "minecraft:oak_log" becomes OAK_LOG. matchMaterial returns
            // null for an unknown name, and callers skip such blocks.
            if (idx >= 0) key = key.substring(idx + 1);
            return org.bukkit.Material.matchMaterial(key.toUpperCase(java.util.Locale.ROOT));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 生成schematic中的方块
     */
    private void generateSchematicBlocks(SchematicLoader loader, Location center) {
        // Blocks are placed relative to the template's X/Z middle and its bottom layer. A block at
        // (10,0,4) in a template 21 wide and 21 long, at center (100,70,200), goes to
        // (100,70,194).
        Map<String, java.util.List<SchematicLoader.BlockInfo>> blockInfos = loader.getBlockInfos();
        
        for (Map.Entry<String, java.util.List<SchematicLoader.BlockInfo>> entry : blockInfos.entrySet()) {
            String category = entry.getKey();
            java.util.List<SchematicLoader.BlockInfo> blocks = entry.getValue();
            
            // Blocks are grouped by the loader's category key, and each category logs its count
            // before its blocks are placed.
            LogManager.info(Lang.f("log-generate-category-blocks", Map.of("category", category, "count", String.valueOf(blocks.size()))));
            
            for (SchematicLoader.BlockInfo blockInfo : blocks) {
                // 计算在世界中的位置
                Location blockLocation = center.clone().add(
                    blockInfo.getX() - loader.getWidth() / 2,
                    blockInfo.getY(),
                    blockInfo.getZ() - loader.getLength() / 2
                );
                
                // 设置方块
                blockLocation.getBlock().setType(blockInfo.getMaterial());
                
                if (blockInfo.getData() > 0) {
                }
            }
        }
    }

    // 基于剪贴板与变换，取结构X/Z中心处最高的实体顶面+1作为出生点；
    // 若该处不是实体则向上扫描首个实心面并抬高；再回退到中心附近3x3范围内最高的实体顶面
    private Location findSpawnOnSchematic(String schematicName, SchematicLoader loader, Location center) {
        try {
            World world = center.getWorld();
            if (world == null) return null;
            // 优先用 paste 所在的剪贴板/变换/粘贴原点解析 - 用于 WE 路径
            com.sk89q.worldedit.extent.clipboard.Clipboard cb = null;
            try {
                if (schematicName != null) cb = weClipboards.get(schematicName);
                // Another template's clipboard is used only when no built-in loader has this one.
                if (cb == null && loader == null && !weClipboards.isEmpty()) cb = weClipboards.values().stream().reduce((f, s) -> s).orElse(null);
            } catch (Throwable ignored) {}

            if (cb != null) {
                com.sk89q.worldedit.math.transform.Transform t = weTransforms.get(schematicName);
                com.sk89q.worldedit.math.BlockVector3 pasteAt = wePasteAts.get(schematicName);
                // 仅依据剪贴板几何区域计算行走面（考虑旋转/镜像）
                com.sk89q.worldedit.regions.Region reg = cb.getRegion();
                com.sk89q.worldedit.math.BlockVector3 min = reg.getMinimumPoint();
                com.sk89q.worldedit.math.BlockVector3 max = reg.getMaximumPoint();
                // 原始坐标上的“区域中心”
                // It is taken relative to the clipboard origin, as the paste places it.
                com.sk89q.worldedit.math.BlockVector3 centerBlock = com.sk89q.worldedit.math.BlockVector3.at(
                        (min.getBlockX() + max.getBlockX()) / 2 - cb.getOrigin().getBlockX(),
                        (min.getBlockY() + max.getBlockY()) / 2 - cb.getOrigin().getBlockY(),
                        (min.getBlockZ() + max.getBlockZ()) / 2 - cb.getOrigin().getBlockZ());
                // 将该点按变换得到坐标偏移
                if (t != null) {
                    // The same transform as the paste is applied, so the offset points at where
                    // the region center actually landed.
                    centerBlock = t.apply(centerBlock.toVector3()).toBlockPoint();
                }
                // 计算世界坐标（使用 paste 的世界原点）
                int sx = (pasteAt != null ? pasteAt.getBlockX() : center.getBlockX()) + centerBlock.getBlockX();
                int sz = (pasteAt != null ? pasteAt.getBlockZ() : center.getBlockZ()) + centerBlock.getBlockZ();
                // 取该列最高方块作为行走面Y
                int ty = world.getHighestBlockYAt(sx, sz) - 1;
                try { LogManager.info(Lang.f("log-drop-point-parse", Map.of("sx", String.valueOf(sx), "sz", String.valueOf(sz), "ty", String.valueOf(ty)))); } catch (Throwable ignoredDbg) {}
                // 若就是实体，则优先直接使用（玩家站在顶面+1）；否则回退到“自底向上首个实心面”+6抬高
                if (ty >= world.getMinHeight() && world.getBlockAt(sx, ty, sz).getType().isSolid()) {
                    return new Location(world, sx + 0.5, ty + 1.0, sz + 0.5);
                }
                int minSolidY = Integer.MAX_VALUE;
                // The scan runs from 64 below to 128 above the center, clipped to the world's
                // height range, and stops at the first solid block from the bottom.
                int scanMinY = Math.max(world.getMinHeight(), center.getBlockY() - 64);
                int scanMaxY = Math.min(world.getMaxHeight() - 1, center.getBlockY() + 128);
                for (int y = scanMinY; y <= scanMaxY; y++) {
                    if (world.getBlockAt(sx, y, sz).getType().isSolid()) { minSolidY = y; break; }
                }
                if (minSolidY != Integer.MAX_VALUE) {
                    // Six blocks above the lowest solid block, capped two below the build limit:
                    // the lowest solid block at 60 gives Y 66.5.
                    int spawnY = Math.min(world.getMaxHeight() - 2, minSolidY + 6);
                    return new Location(world, sx + 0.5, (double)spawnY + 0.5, sz + 0.5);
                }
            }

            // BlockInfo 路径作为剩余兜底
            if (loader == null) return null;
            int width = Math.max(1, loader.getWidth());
            int length = Math.max(1, loader.getLength());
            int cx = center.getBlockX();
            int cz = center.getBlockZ();
            int bestY = Integer.MIN_VALUE;
            int bestX = cx;
            int bestZ = cz;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = cx + dx;
                    int z = cz + dz;
                    int ty = world.getHighestBlockYAt(x, z);
                    if (ty >= world.getMinHeight() && world.getBlockAt(x, ty, z).getType().isSolid()) {
                        // Picks the tallest solid column in the 3×3 area. On ties the first one
                        // found wins, scanning dx and then dz. Tops at 70 and 72 give 72, with
                        // feet at 73.
                        if (ty > bestY) { bestY = ty; bestX = x; bestZ = z; }
                    }
                }
            }
            // No solid column in the 3×3 area gives null, and the caller then builds the glass
            // pad.
            if (bestY == Integer.MIN_VALUE) return null;
            return new Location(world, bestX + 0.5, (double) bestY + 1.0, bestZ + 0.5);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 生成schematic中的容器内容
     */
    private void generateSchematicContainers(SchematicLoader loader, Location center) {
        java.util.List<SchematicLoader.ContainerInfo> containers = loader.getContainers();
        
        // A template with no containers still gets one filled chest at the center column, so a
        // player always starts with supplies.
        if (containers.isEmpty()) {
            LogManager.info(Lang.t("log-no-container-blocks"));
            // 兜底：放入一个保底箱子
            World w = center.getWorld();
            if (w != null) {
                int y = center.getBlockY();
                // 向下找到实体面，将箱子放在其上一格
                for (int yy = y; yy >= w.getMinHeight(); yy--) {
                    // Walks down from center Y until the block below is solid, then puts the chest
                    // on it: solid ground at 65 with center Y 70 puts the chest at 66. If nothing
                    // solid is found, y stays at center Y.
                    if (w.getBlockAt(center.getBlockX(), yy - 1, center.getBlockZ()).getType().isSolid()) { y = yy; break; }
                }
                Location chestLoc = new Location(w, center.getBlockX(), y, center.getBlockZ());
                chestLoc.getBlock().setType(Material.CHEST, false);
                try {
                    org.bukkit.block.BlockState state = chestLoc.getBlock().getState();
                    if (state instanceof Chest) {
                        Chest chest = (Chest) state;
                        setDefaultContainerItems(chest.getInventory(), Material.CHEST, chest.getWorld() != null ? chest.getWorld().getEnvironment() : World.Environment.NORMAL);
                        LogManager.info(Lang.f("log-emergency-chest-placed", Map.of("location", chestLoc.toString())));
                    }
                } catch (Throwable ignored) {}
            }
            return;
        }
        
        LogManager.info(Lang.f("log-generate-container-blocks", Map.of("count", String.valueOf(containers.size()))));
        
        for (SchematicLoader.ContainerInfo containerInfo : containers) {
            // 计算在世界中的位置
            Location containerLocation = center.clone().add(
                containerInfo.getX() - loader.getWidth() / 2,
                containerInfo.getY(),
                containerInfo.getZ() - loader.getLength() / 2
            );
            
            // 设置容器方块
            containerLocation.getBlock().setType(containerInfo.getMaterial());
            
            // 获取容器并设置内容
            try {
                org.bukkit.block.BlockState state = containerLocation.getBlock().getState();
                if (state instanceof org.bukkit.block.Container) {
                    org.bukkit.block.Container container = (org.bukkit.block.Container) state;
                    Inventory inventory = container.getInventory();
                    
                    // 箱子在下方单独处理（只填充离中心最近的空箱子），这里只填充其他容器
                    if (containerInfo.getMaterial() != Material.CHEST && containerInfo.getMaterial() != Material.TRAPPED_CHEST) {
                        setDefaultContainerItems(inventory, containerInfo.getMaterial(), center.getWorld() != null ? center.getWorld().getEnvironment() : World.Environment.NORMAL);
                    }
                    LogManager.info(Lang.f("log-set-container-content", Map.of("material", containerInfo.getMaterial().toString(), "location", containerLocation.toString())));
                }
            } catch (Exception e) {
                LogManager.warning(Lang.f("log-set-container-content-failed", Map.of("material", containerInfo.getMaterial().toString(), "location", containerLocation.toString())));
            }
        }
        // schematic的容器生成完成后，补充将“离岛中心最近”的一个箱子注入默认物品
        try {
            World w = center.getWorld();
            if (w != null) {
                java.util.List<org.bukkit.block.Block> chests = new java.util.ArrayList<>();
                // 遍历schematic范围内方块，找到CHEST或TRAPPED_CHEST
                int halfW = Math.max(1, loader.getWidth()) / 2;
                int halfL = Math.max(1, loader.getLength()) / 2;
                for (int dx = -halfW; dx <= halfW; dx++) {
                    for (int dz = -halfL; dz <= halfL; dz++) {
                        for (int dy = -3; dy <= 3; dy++) {
                            org.bukkit.block.Block b = w.getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                            if (b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST) chests.add(b);
                        }
                    }
                }
                if (!chests.isEmpty()) {
                    org.bukkit.block.Block nearest = chests.stream().min((a,b)->{
                        long da=(long)(a.getX()-center.getBlockX())*(a.getX()-center.getBlockX())+(long)(a.getY()-center.getBlockY())*(a.getY()-center.getBlockY())+(long)(a.getZ()-center.getBlockZ())*(a.getZ()-center.getBlockZ());
                        long db=(long)(b.getX()-center.getBlockX())*(b.getX()-center.getBlockX())+(long)(b.getY()-center.getBlockY())*(b.getY()-center.getBlockY())+(long)(b.getZ()-center.getBlockZ())*(b.getZ()-center.getBlockZ());
                        return Long.compare(da, db);
                    }).orElse(null);
                    if (nearest != null) {
                        try {
                            org.bukkit.block.Chest c = (org.bukkit.block.Chest) nearest.getState();
                            // Only an empty chest is filled here, so items the template's own
                            // chest data put in are kept.
                            if (c.getInventory().isEmpty()) {
                                setDefaultContainerItems(c.getInventory(), nearest.getType(), c.getWorld() != null ? c.getWorld().getEnvironment() : World.Environment.NORMAL);
                            }
                        } catch (Throwable ignored) {}
                    }
                } else {
                    // No chest anywhere in the footprint means ensureStarterChest checks the
                    // smaller center box and places one.
                    ensureStarterChest(center.getWorld(), center);
                }
            }
        } catch (Throwable ignored) {}
    }

    // 确保至少有一个可用的箱子：优先用模板箱；若缺失则向下找实地落空间并放置最小箱子
    private void ensureStarterChest(World world, Location center) {
        if (world == null) return;
        // 在中心3x3x7范围内找已有箱子
        java.util.List<org.bukkit.block.Block> found = new java.util.ArrayList<>();
        // Looks in a 3×3×7 box. A chest found there is filled only if empty, and no new chest is
        // placed in that case.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    org.bukkit.block.Block b = world.getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    if (b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST) found.add(b);
                }
            }
        }
        if (!found.isEmpty()) {
            org.bukkit.block.Block nearest = found.stream().min((a, b) -> {
                long da = (long)(a.getX()-center.getBlockX())*(a.getX()-center.getBlockX()) + (long)(a.getY()-center.getBlockY())*(a.getY()-center.getBlockY()) + (long)(a.getZ()-center.getBlockZ())*(a.getZ()-center.getBlockZ());
                long db = (long)(b.getX()-center.getBlockX())*(b.getX()-center.getBlockX()) + (long)(b.getY()-center.getBlockY())*(b.getY()-center.getBlockY()) + (long)(b.getZ()-center.getBlockZ())*(b.getZ()-center.getBlockZ());
                return Long.compare(da, db);
            }).orElse(null);
            if (nearest != null) {
                try {
                    org.bukkit.block.Chest c = (org.bukkit.block.Chest) nearest.getState();
                    org.bukkit.inventory.Inventory inv = c.getInventory();
                    if (inv.isEmpty()) {
                        setDefaultContainerItems(inv, Material.CHEST, c.getWorld() != null ? c.getWorld().getEnvironment() : World.Environment.NORMAL);
                        try { LogManager.info(Lang.f("log-fill-empty-chest", Map.of("x", String.valueOf(nearest.getX()), "y", String.valueOf(nearest.getY()), "z", String.valueOf(nearest.getZ())))); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
            return;
        }
        // 找合适放置点（向下寻找实方块顶面上放置）
        int y = center.getBlockY();
        // Same downward walk as the container fallback, so the chest ends up resting on the first
        // solid surface below the center.
        for (int yy = y; yy >= world.getMinHeight(); yy--) {
            if (world.getBlockAt(center.getBlockX(), yy - 1, center.getBlockZ()).getType().isSolid()) { y = yy; break; }
        }
        Location chestLoc = new Location(world, center.getBlockX(), y, center.getBlockZ());
        // Physics off, so placing the chest does not trigger updates on the blocks next to it.
        chestLoc.getBlock().setType(Material.CHEST, false);
        try {
            org.bukkit.block.Chest chest = (org.bukkit.block.Chest) chestLoc.getBlock().getState();
            setDefaultContainerItems(chest.getInventory(), Material.CHEST, chest.getWorld() != null ? chest.getWorld().getEnvironment() : World.Environment.NORMAL);
            try { LogManager.info(Lang.f("log-emergency-chest-filled", Map.of("location", chestLoc.toString()))); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    // 检测中心周围是否有可用地面（任意一个实心方块）
    private boolean hasSolidBlocksNear(World world, Location center, int radius) {
        if (world == null) return false;
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        // Radius 3 gives a 7×7×5 box of 245 blocks, minus any outside the world's height range.
        // The first solid block ends the search.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                for (int y = cy - 2; y <= cy + 2; y++) {
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                    if (world.getBlockAt(x, y, z).getType().isSolid()) return true;
                }
            }
        }
        return false;
    }

    // 紧急平台保底：在中心下方/同层铺草并放置补给箱（保证落脚与资源）
    private void buildEmergencyPlatform(World world, Location center) {
        if (world == null) return;
        // The pad sits at center Y - 1, but never lower than min height + 1. It is a 5×5 layer of
        // grass that replaces only air.
        int baseY = Math.max(world.getMinHeight() + 1, center.getBlockY() - 1);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                org.bukkit.block.Block b = world.getBlockAt(center.getBlockX() + dx, baseY, center.getBlockZ() + dz);
                if (b.getType() == Material.AIR) b.setType(Material.GRASS_BLOCK, false);
            }
        }
        // 在上方一格放一个补给箱（若该位是空气）
        Location chest = new Location(world, center.getBlockX(), baseY + 1, center.getBlockZ());
        // The chest goes on the center column one above the pad, and only if that spot is air.
        if (chest.getBlock().getType() == Material.AIR) {
            chest.getBlock().setType(Material.CHEST, false);
            try {
                org.bukkit.block.Chest c = (org.bukkit.block.Chest) chest.getBlock().getState();
                setDefaultContainerItems(c.getInventory(), Material.CHEST, c.getWorld() != null ? c.getWorld().getEnvironment() : World.Environment.NORMAL);
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * 生成schematic中的告示牌
     */
    private void generateSchematicSigns(SchematicLoader loader, Location center) {
        java.util.List<SchematicLoader.SignInfo> signs = loader.getSigns();
        
        if (signs.isEmpty()) {
            LogManager.info(Lang.t("log-no-signs"));
            return;
        }
        
        LogManager.info(Lang.f("log-generate-signs", Map.of("count", String.valueOf(signs.size()))));
        
        for (SchematicLoader.SignInfo signInfo : signs) {
            // 计算在世界中的位置
            Location signLocation = center.clone().add(
                signInfo.getX() - loader.getWidth() / 2,
                signInfo.getY(),
                signInfo.getZ() - loader.getLength() / 2
            );
            
            // 设置告示牌方块
            signLocation.getBlock().setType(signInfo.getMaterial());
            
            // 获取告示牌并设置文本
            try {
                org.bukkit.block.BlockState state = signLocation.getBlock().getState();
                if (state instanceof Sign) {
                    Sign sign = (Sign) state;
                    
                    String[] lines = signInfo.getLines();
                    // At most four lines are written. A null or empty line keeps whatever the
                    // newly placed sign already shows.
                    for (int i = 0; i < lines.length && i < 4; i++) {
                        if (lines[i] != null && !lines[i].isEmpty()) {
                            sign.setLine(i, lines[i]);
                        }
                    }
                    
                    // update() writes the edited snapshot state back to the world block; without
                    // it the new lines would not appear.
                    sign.update();
                    LogManager.info(Lang.f("log-set-sign-text", Map.of("material", signInfo.getMaterial().toString(), "location", signLocation.toString())));
                }
            } catch (Exception e) {
                LogManager.warning(Lang.f("log-set-sign-text-failed", Map.of("material", signInfo.getMaterial().toString(), "location", signLocation.toString())));
            }
        }
    }
    
    private void setDefaultContainerItems(Inventory inventory, Material containerType, org.bukkit.World.Environment env) {
        // Matched by Material name. Chests get a kit chosen by environment in fixed slots, and
        // those slots are overwritten while the others are left alone.
        switch (containerType.name()) {
            case "CHEST":
            case "TRAPPED_CHEST":
                if (env == World.Environment.NETHER) {
                    // 下界启动箱
                    inventory.setItem(0, new ItemStack(Material.GOLDEN_SWORD, 1));
                    inventory.setItem(1, new ItemStack(Material.CRIMSON_FUNGUS, 4));
                    inventory.setItem(2, new ItemStack(Material.WARPED_FUNGUS, 4));
                    inventory.setItem(3, new ItemStack(Material.NETHERRACK, 32));
                    inventory.setItem(4, new ItemStack(Material.BONE_MEAL, 8));
                    inventory.setItem(5, new ItemStack(Material.GOLDEN_CARROT, 8));
                } else if (env == World.Environment.THE_END) {
                    // 末地启动箱
                    inventory.setItem(0, new ItemStack(Material.END_STONE, 32));
                    inventory.setItem(1, new ItemStack(Material.CHORUS_FRUIT, 8));
                    inventory.setItem(2, new ItemStack(Material.TORCH, 16));
                    inventory.setItem(3, new ItemStack(Material.WATER_BUCKET, 1));
                    inventory.setItem(4, new ItemStack(Material.OAK_SAPLING, 2));
                } else {
                    // 主世界启动箱
                    inventory.setItem(0, new ItemStack(Material.ICE, 1));
                    inventory.setItem(1, new ItemStack(Material.LAVA_BUCKET, 1));
                    inventory.setItem(2, new ItemStack(Material.WHEAT_SEEDS, 8));
                    inventory.setItem(3, new ItemStack(Material.BEETROOT_SEEDS, 4));
                    inventory.setItem(4, new ItemStack(Material.PUMPKIN_SEEDS, 2));
                    inventory.setItem(5, new ItemStack(Material.MELON_SEEDS, 2));
                    inventory.setItem(6, new ItemStack(Material.SUGAR_CANE, 4));
                    inventory.setItem(7, new ItemStack(Material.CACTUS, 2));
                    inventory.setItem(8, new ItemStack(Material.OAK_SAPLING, 4));
                    inventory.setItem(9, new ItemStack(Material.BONE_MEAL, 16));
                    inventory.setItem(10, new ItemStack(Material.WOODEN_PICKAXE));
                    inventory.setItem(11, new ItemStack(Material.WOODEN_AXE));
                    inventory.setItem(12, new ItemStack(Material.WOODEN_SHOVEL));
                    inventory.setItem(13, new ItemStack(Material.COBBLESTONE, 32));
                    inventory.setItem(14, new ItemStack(Material.BREAD, 64));
                }
                // 仅在箱子实际被填充时通知一次（按当前生成玩家做节流）
                try {
                    UUID uuid = currentGeneratingPlayer.get();
                    // The message goes out only during a generation on this thread and only for
                    // the first filled chest. Later fills in the same generation find the UUID
                    // already in the set.
                    if (uuid != null && starterChestNotified.add(uuid)) {
                        Player p = plugin.getServer().getPlayer(uuid);
                        // An offline player is skipped, but the UUID stays marked, so this
                        // generation sends no further message.
                        if (p != null && p.isOnline()) {
                            p.sendMessage(Lang.t("starter-chest-filled"));
                        }
                    }
                } catch (Throwable ignored) {}
                break;
                
            case "FURNACE":
                inventory.setItem(0, new ItemStack(Material.COAL, 8));
                inventory.setItem(1, new ItemStack(Material.IRON_ORE, 4));
                break;
                
            case "CRAFTING_TABLE":
                // 工作台不需要默认物品
                break;
                
            case "HOPPER":
                inventory.setItem(0, new ItemStack(Material.WHEAT_SEEDS, 16));
                break;
                
            // Any other container gets a single stack of bread in its first slot.
            default:
                // 通用容器默认物品
                inventory.setItem(0, new ItemStack(Material.BREAD, 64));
                break;
        }
    }
    
    /**
     * 创建岛屿基础结构（schematic 生成失败时的回退入口）
     */
    private void createIslandStructure(SchematicData schematic, Location center) {
        // 首先尝试加载schematic文件
        if (generateFromSchematic(schematic, center)) {
            LogManager.info(Lang.t("log-schematic-structure-complete"));
            return;
        }
        
        LogManager.warning(Lang.t("log-schematic-generation-failed-fallback"));
        
        // 如果schematic加载失败，尝试使用SchematicLoader作为备用方案
        SchematicLoader loader = schematicLoaders.get(schematic.getName());
        // Failures of the built-in build are logged rather than thrown, so the caller still goes
        // on to spawn the player.
        if (loader != null) {
            try {
                generateSchematicBlocks(loader, center);
                generateSchematicContainers(loader, center);
                generateSchematicSigns(loader, center);
                LogManager.success(Lang.t("log-builtin-schematic-complete"));
            } catch (Throwable t) {
                LogManager.error(Lang.f("log-builtin-schematic-failed", Map.of("error", t.getMessage())));
            }
        }
        
        // 不生成硬编码的结构，只依赖schematic文件
        LogManager.info(Lang.t("log-island-structure-creation-complete"));
    }
    
    /**
     * 启动粒子屏障
     */
    private void startParticleBarrier(UUID playerId, Location center, int radius) {
        // 清除之前的任务（如果存在）
        BukkitTask old = boundaryTasks.remove(playerId);
        // The entry is removed before being cancelled, and ConcurrentHashMap.remove hands the task
        // to one caller only, so a task is never cancelled twice by concurrent calls.
        if (old != null) {
            old.cancel();
        }
    }
    
    public void stopParticleBarrier(UUID playerId) {
        // A player with no stored task is left as is.
        BukkitTask task = boundaryTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * 设置玩家出生点
     */
    private void setPlayerSpawn(Location center, Player player) {
        // 确保出生点在岛屿中心坐标上
        Location spawnLocation = center.clone().add(0, 1, 0);
        // Yaw 0 faces south in Minecraft, and pitch 0 is level; the spawn sits one block above the
        // center.
        spawnLocation.setYaw(0);
        spawnLocation.setPitch(0);
        // 设置床位置（真实重生点）
        player.setBedSpawnLocation(spawnLocation, true);
        LogManager.info(Lang.f("log-set-player-spawn", Map.of("player", player.getName(), "location", spawnLocation.toString())));
        LogManager.info(Lang.f("log-island-center-coords", Map.of("x", String.valueOf(center.getBlockX()), "y", String.valueOf(center.getBlockY()), "z", String.valueOf(center.getBlockZ()))));
    }
    
    /**
     * 完成岛屿生成
     */
    private void completeIslandGeneration(Location center, Player player, SchematicData schematic, boolean canTeleport) {
        // 创建玩家世界数据
        PlayerWorldData worldData = worldDataManager.createPlayerWorld(
            player.getUniqueId(),
            player.getName(),
            center.getBlockX(),
            center.getBlockY(),
            center.getBlockZ(),
            schematic.getName()
        );
        
        if (worldData == null) {
            player.sendMessage(Lang.t("island-creation-failed"));
            LogManager.error(Lang.f("log-player-island-creation-failed", Map.of("player", player.getName())));
            return;
        }
        
        // 发送成功消息
        LogManager.success(Lang.t("log-island-generation-complete"));
        player.sendMessage(Lang.t("island-generation-complete"));
        player.sendMessage(Lang.f("island-type-info", Map.of("type", schematic.getType().getDisplayName())));
        player.sendMessage(Lang.f("island-location-info", Map.of("x", String.valueOf(center.getBlockX()), "y", String.valueOf(center.getBlockY()), "z", String.valueOf(center.getBlockZ()))));
        player.sendMessage(Lang.f("island-world-info", Map.of("world", worldData.getWorldName())));
        
        // 如果允许传送，传送玩家到岛屿
        if (canTeleport) {
            Location spawnLocation = worldData.getSpawnLocation();
            if (spawnLocation != null) {
                player.teleport(spawnLocation);
                player.sendMessage(Lang.t("island-teleport-success"));
                // 将刚传送后的精确位置记录为玩家的安全/家位置（用于重生时返回）
                try {
                    // Delayed 20 ticks, one second at the normal tick rate, so the stored spawn
                    // reflects where the player stands once the teleport has completed.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        try {
                            Location at = player.getLocation();
                            int sx = at.getBlockX();
                            int sy = at.getBlockY();
                            int sz = at.getBlockZ();
                            worldDataManager.updatePlayerSpawn(player.getUniqueId(), sx, sy, sz);
                            // 同时更新游戏内床位置（用于vanilla重生）
                            try { player.setBedSpawnLocation(new Location(at.getWorld(), sx + 0.5, sy, sz + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch()), true); } catch (Throwable ignored2) {}
                        } catch (Throwable ignored) {}
                    }, 20L);
                } catch (Throwable ignored) {}
            }
        }
        
        // 给予新玩家初始物品
        giveStarterItems(player);
        
        // 更新最后访问时间
        worldDataManager.updateLastVisitTime(player.getUniqueId());
    }
    
    /**
     * 给予新玩家启动物品
     */
    private void giveStarterItems(Player player) {
        // 只给面包，其他物品通过schematic箱子生成
        player.getInventory().addItem(new ItemStack(Material.BREAD, 64));
        
        // addItem returns any stack that did not fit, and that return value is not used.
        LogManager.info(Lang.f("log-give-player-initial-items", Map.of("player", player.getName())));
    }
    
    /**
     * 获取可用的schematic列表
     */
    public List<String> getAvailableSchematics() {
        // A copy of the keys, so callers cannot change the map through it. It includes end and
        // nether templates as well as main-world ones.
        return new ArrayList<>(schematics.keySet());
    }
    
    /**
     * 获取schematic数据
     */
    public SchematicData getSchematic(String name) {
        // Exact, case-sensitive key lookup; a template that is not loaded gives null.
        return schematics.get(name);
    }
    
    /**
     * 获取岛屿的末地版本
     */
    public String getIslandEndVersion(String baseIslandName) {
        // Only normal and normal1_16 have end counterparts, and only when that template was
        // loaded. The input is lowercased first, so NORMAL gives normal_the_end.
        switch (baseIslandName.toLowerCase()) {
            case "normal":
                // 检查 normal_the_end 是否存在
                return schematics.containsKey("normal_the_end") ? "normal_the_end" : null;
            case "normal1_16":
                // 检查 normal_the_end1_16 是否存在
                return schematics.containsKey("normal_the_end1_16") ? "normal_the_end1_16" : null;
            default:
                return null;
        }
    }
    
    /**
     * 获取岛屿的下界版本
     */
    public String getIslandNetherVersion(String baseIslandName) {
        // Same mapping for nether: normal to normal_nether and normal1_16 to normal_nether1_16,
        // each only when it is loaded.
        switch (baseIslandName.toLowerCase()) {
            case "normal":
                // 检查 normal_nether 是否存在
                return schematics.containsKey("normal_nether") ? "normal_nether" : null;
            case "normal1_16":
                // 检查 normal_nether1_16 是否存在
                return schematics.containsKey("normal_nether1_16") ? "normal_nether1_16" : null;
            default:
                return null;
        }
    }
    
    /**
     * 检查是否有末地版本
     */
    public boolean hasEndVersion(String baseIslandName) {
        // True exactly when getIslandEndVersion finds a loaded end template for the base name.
        return getIslandEndVersion(baseIslandName) != null;
    }
    
    /**
     * 检查是否有下界版本
     */
    public boolean hasNetherVersion(String baseIslandName) {
        return getIslandNetherVersion(baseIslandName) != null;
    }
    
    /**
     * 岛屿类型枚举
     */
    public enum IslandType {
        NORMAL,
        DESERT,
        MYCEL;
        
        /**
         * The text is looked up through Lang on each call, so it follows the currently loaded
         * language.
         */
        public String getDisplayName() {
            switch (this) {
                case NORMAL:
                    return Lang.t("type-normal");
                case DESERT:
                    return Lang.t("type-desert");
                case MYCEL:
                    return Lang.t("type-mycel");
                default:
                    return Lang.t("type-normal");
            }
        }
    }
    
    /**
     * Schematic数据类
     */
    public static class SchematicData {
        /**
         * Plain mutable holder. createSchematicData sets every field, with width, height and
         * length counted in blocks.
         */
        private String name;
        private int width;
        private int height;
        private int length;
        private IslandType type;
        
        // Getters and Setters
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        
        public int getLength() { return length; }
        public void setLength(int length) { this.length = length; }
        
        public IslandType getType() { return type; }
        public void setType(IslandType type) { this.type = type; }
    }

    // 从当前配置中解析岛屿显示名称（islands.*.name），若不存在则回退到类型/ schematic 名称
    private String resolveIslandDisplayName(String islandTypeKey, String schematicName) {
        // Order: the name configured for the island key, then the name of any island whose
        // schematic field matches, then the type's display name, then the raw template name, then
        // the unknown-island text.
        try {
            SchematicConfig cfg = plugin.getPluginRegister().getSchematicConfig();
            if (cfg != null) {
                // 优先按 islandKey
                SchematicConfig.IslandConfig icByKey = cfg.getIslands().get(islandTypeKey);
                if (icByKey != null && icByKey.getName() != null && !icByKey.getName().isEmpty()) {
                    return icByKey.getName();
                }
                // 再按 schematic 名称映射
                for (java.util.Map.Entry<String, SchematicConfig.IslandConfig> e : cfg.getIslands().entrySet()) {
                    SchematicConfig.IslandConfig ic = e.getValue();
                    if (ic != null && schematicName != null && schematicName.equalsIgnoreCase(ic.getSchematic())) {
                        String n = ic.getName();
                        if (n != null && !n.isEmpty()) return n;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 回退到 SchematicData 中的类型名
        try {
            SchematicData d = schematics.get(schematicName);
            if (d != null && d.getType() != null) return d.getType().getDisplayName();
        } catch (Throwable ignored2) {}
        // Reached only when the config gives no name and the template is unknown or has no type.
        return (schematicName != null ? schematicName : Lang.t("island-unknown"));
    }
}
