package org.zalrano.ZalraNoIsland.util;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.ZalraNoIsland;

/**
 * Adventure API 桥接器。
 * 启动时查找服务端提供的动作栏发送方法（带 Adventure 的服务端有 Player#sendActionBar），
 * 关闭时释放；未就绪时 getActionBarMethod 返回 null。
 */
public final class AdventureBridge {
    private static volatile Method actionBar;

    private AdventureBridge() {}

    public static void init(ZalraNoIsland plugin) throws NoSuchMethodException {
        actionBar = null;
        actionBar = Player.class.getMethod("sendActionBar", String.class);
    }

    public static void shutdown() {
        actionBar = null;
    }

    /** The server's action-bar method, or null while the bridge is not ready. */
    public static Method getActionBarMethod() {
        return actionBar;
    }
}
