/*
 * Picks one NmsBridge for the running server by matching the detected version string, caches it in
 * a static field and hands back that same object on later calls.
 */
package org.zalrano.ZalraNoIsland.nms;

public final class NmsFactory {
    private static NmsBridge instance;

    private NmsFactory() {}

    public static NmsBridge get() {
        if (instance != null) return instance;
        String ver = NmsAdapter.detectServerVersion();
        try {
            if (ver.contains("v1_8")) {
                instance = new NmsBridge_v1_8();
            } else if (ver.contains("v1_12")) {
                instance = new NmsBridge_v1_12();
            } else if (ver.contains("v1_16")) {
                instance = new NmsBridge_v1_16();
            } else if (ver.contains("v1_20") || ver.contains("v1_21")) {
                instance = new NmsBridge_v1_20();
            } else if (ver.startsWith("v1_")) {
                instance = new NmsBridgeGeneric();
            } else {
                instance = new NmsBridge_v1_20();
            }
        } catch (Throwable ignored) {
            instance = new NmsBridgeGeneric();
        }
        return instance;
    }
}
