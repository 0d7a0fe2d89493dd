/*
 * Keeps at most one pending teleport request per target player, keyed by the target's UUID, so a
 * new request to the same target replaces the earlier one. Expiry is checked lazily. getRequest
 * drops an expired entry, messages whichever of the two players is online, and then reports no
 * request. The map is a plain HashMap with no locking.
 */
package org.zalrano.ZalraNoIsland.tpa;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TpaManager {
    public static class Request {
        public final UUID requester;
        public final UUID target;
        /**
         * Absolute expiry time in epoch milliseconds, or -1 when the request never expires.
         */
        public final long expireAt;

        public Request(UUID requester, UUID target, long ttlMillis) {
            this.requester = requester;
            this.target = target;
            // A TTL of zero or less stores -1, which expired() treats as never expiring because it
            // only compares positive deadlines.
            if (ttlMillis <= 0) {
                this.expireAt = -1L;
            } else {
                this.expireAt = System.currentTimeMillis() + ttlMillis;
            }
        }

        public boolean expired() {
            return expireAt > 0 && System.currentTimeMillis() > expireAt;
        }
    }

    private final Map<UUID, Request> requestByTarget = new HashMap<>();

    public void sendRequest(UUID requester, UUID target, long ttlMillis) {
        requestByTarget.put(target, new Request(requester, target, ttlMillis));
    }

    public Request getRequest(UUID target) {
        Request req = requestByTarget.get(target);
        // The entry is removed before any message is sent, so each expired request produces its
        // expiry messages once.
        if (req != null && req.expired()) {
            requestByTarget.remove(target);
            // Notify both sides if still online
            try {
                Player targetP = Bukkit.getPlayer(target);
                if (targetP != null && targetP.isOnline()) {
                    targetP.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("tpa-expired"));
                }
            } catch (Throwable ignore) {}
            try {
                if (req != null) {
                    Player requesterP = Bukkit.getPlayer(req.requester);
                    if (requesterP != null && requesterP.isOnline()) {
                        requesterP.sendMessage(org.zalrano.ZalraNoIsland.config.Lang.t("tpa-expired-notify-requester"));
                    }
                }
            } catch (Throwable ignore) {}
            return null;
        }
        return req;
    }

    public void removeRequest(UUID target) {
        requestByTarget.remove(target);
    }
}
