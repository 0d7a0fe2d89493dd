package org.zalrano.ZalraNoIsland.boss;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;

public class ActiveBossFight {
    // 存储BOSS战斗相关的数据
    public final UUID islandOwnerUuid; // 岛屿所有者UUID
    public final int level; // BOSS等级
    public final Location center; // 战斗发生的中心位置
    public final int regionRadius; // 战斗区域的半径
    /**
     * Both boss fields can be reassigned after construction, unlike the fight's owner, level and
     * area.
     */
    public UUID bossUuid; // 实际的BOSS实体UUID
    public LivingEntity bossEntity; // BOSS实体
    public final Set<UUID> minionIds = new HashSet<>(); // 召唤的小怪ID集合
    public BossBar bossBar; // BOSS血条显示
    /**
     * A value of -1 in either task field means no task has been stored.
     */
    public int taskHeartbeatId = -1; // 心跳检测任务ID
    public int taskMinionId = -1; // 召唤小怪任务ID
    public long startTimeMs; // 战斗开始时间（毫秒）
    /**
     * Ticks, unlike startTimeMs; at the normal 20 ticks per second, 6000 ticks is five minutes.
     */
    public long timeLimitTicks; // 战斗时间限制（Tick单位）

    /**
     * 构造函数
     * @param islandOwnerUuid 岛屿所有者UUID
     * @param level BOSS等级
     * @param center 战斗中心位置
     * @param regionRadius 战斗区域半径
     */
    public ActiveBossFight(UUID islandOwnerUuid, int level, Location center, int regionRadius) {
        this.islandOwnerUuid = islandOwnerUuid;
        this.level = level;
        this.center = center;
        this.regionRadius = regionRadius;
    }
}
