package org.zalrano.ZalraNoIsland.nms;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.util.AdventureBridge;

/**
 * 兼容的动作栏消息发送。
 * 通过 AdventureBridge 找到的服务端方法发送；桥接未就绪时不发送，且从不抛出异常。
 */
public final class CompatActionBar {

    private CompatActionBar() {}

    public static void send(Player player, String text) {
        if (player == null || text == null) return;
        Method m = AdventureBridge.getActionBarMethod();
        if (m == null) return;
        try {
            m.invoke(player, text);
        } catch (Throwable ignored) {}
    }
}
