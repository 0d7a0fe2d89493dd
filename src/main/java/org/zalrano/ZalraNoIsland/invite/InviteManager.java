/*
 * Keeps at most one pending invite per invitee in memory, keyed by the invitee's UUID, so a newer
 * invite to the same player replaces the older one whoever sent it. Expiry is checked lazily:
 * getInvite drops an expired entry and notifies both players only when it looks that entry up.
 */
package org.zalrano.ZalraNoIsland.invite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.zalrano.ZalraNoIsland.config.Lang;

/**
 * 邀请管理：记录某受邀者的一条有效邀请。支持无限期邀请。
 */
public class InviteManager {
    public static class Invite {
        public final UUID inviter;
        public final UUID invitee;
        public final long expireAt; // <=0 表示永不过期
        public Invite(UUID inviter, UUID invitee, long ttlMillis) {
            this.inviter = inviter;
            this.invitee = invitee;
            // A ttl of 0 or less stores -1, which expired never treats as past; otherwise a ttl of
            // 60000 sets the expiry one minute after construction.
            if (ttlMillis <= 0) this.expireAt = -1L; else this.expireAt = System.currentTimeMillis() + ttlMillis;
        }
        /**
         * Only a time strictly after expireAt counts as expired, so the invite is still valid at
         * the exact expiry millisecond.
         */
        public boolean expired() { return expireAt > 0 && System.currentTimeMillis() > expireAt; }
    }

    // 每个受邀者仅保留一条有效邀请
    private final Map<UUID, Invite> inviteByInvitee = new HashMap<>();

    public void sendInvite(UUID inviter, UUID invitee, long ttlMillis) {
        inviteByInvitee.put(invitee, new Invite(inviter, invitee, ttlMillis));
    }

    /**
     * 永久邀请：无过期，覆盖旧条目。
     */
    public void sendPermanentInvite(UUID inviter, UUID invitee) {
        inviteByInvitee.put(invitee, new Invite(inviter, invitee, 0L));
    }

    public Invite getInvite(UUID invitee) {
        Invite inv = inviteByInvitee.get(invitee);
        if (inv == null) return null;
        if (inv.expired()) {
            // The entry is removed before the messages go out, so each stored invite triggers its
            // expiry notices once; later lookups just return null.
            inviteByInvitee.remove(invitee);
            // Notify both players if online: invite expired
            try {
                Player p = Bukkit.getPlayer(invitee);
                if (p != null && p.isOnline()) {
                    p.sendMessage(Lang.t("invite-expired"));
                }
            } catch (Throwable ignored) {}
            try {
                Player inviterP = Bukkit.getPlayer(inv.inviter);
                if (inviterP != null && inviterP.isOnline()) {
                    inviterP.sendMessage(Lang.t("invite-expired-notify-inviter"));
                }
            } catch (Throwable ignored) {}
            return null;
        }
        return inv;
    }

    public void removeInvite(UUID invitee) {
        inviteByInvitee.remove(invitee);
    }
}
