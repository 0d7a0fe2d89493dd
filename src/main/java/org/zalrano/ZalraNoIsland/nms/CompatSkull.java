package org.zalrano.ZalraNoIsland.nms;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

/**
 * 兼容的玩家头颅创建：按所有者名或纹理 URL 生成指定数量的头颅。
 */
public final class CompatSkull {

    private CompatSkull() {}

    public static ItemStack createSkull(String owner, String textureUrl, Integer amount) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD, amount != null ? Math.max(1, amount) : 1);
        try {
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            if (owner != null && !owner.isEmpty()) {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            } else if (textureUrl != null && !textureUrl.isEmpty()) {
                // The texture goes into SkullMeta's "profile" field as a GameProfile, as ShopGUI does.
                var profileField = meta.getClass().getDeclaredField("profile");
                profileField.setAccessible(true);
                GameProfile profile = new GameProfile(UUID.randomUUID(), null);
                String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}";
                profile.getProperties().put("textures", new Property("textures",
                        Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
                profileField.set(meta, profile);
            }
            skull.setItemMeta(meta);
        } catch (Throwable ignored) {}
        return skull;
    }
}
