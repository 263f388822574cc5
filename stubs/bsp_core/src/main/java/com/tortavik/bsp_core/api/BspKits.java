// Stand-in for BSP-Core's kits api: a kit goes into an online player's inventory, or is owed until
// the player is next online.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.CoreData;
import com.tortavik.bsp_core.kit.Kit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BspKits {
    private BspKits() {}

    public record KitInfo(String id, String name) {}

    public static List<KitInfo> kits(MinecraftServer server) {
        List<KitInfo> out = new ArrayList<>();
        for (Kit k : CoreData.get(server).kits.values()) out.add(new KitInfo(k.id, k.name));
        return out;
    }

    public static boolean give(MinecraftServer server, UUID player, String kitId) {
        CoreData data = CoreData.get(server);
        Kit kit = data.kits.get(kitId);
        if (kit == null) return false;
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online == null) {
            data.owed.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(kitId);
            data.m_77762_();
            return true;
        }
        for (ItemStack s : kit.items) {
            ItemStack copy = s.m_41777_();
            if (!online.m_150109_().m_36054_(copy)) online.m_36176_(copy, false);
        }
        return true;
    }

    public static Set<String> owed(MinecraftServer server, UUID player) {
        return CoreData.get(server).owed.getOrDefault(player, Set.of());
    }

    /** Hands over what is owed to a player who has come online. */
    public static void payOwed(ServerPlayer player) {
        CoreData data = CoreData.get(player.f_8924_);
        Set<String> owed = data.owed.remove(player.m_20148_());
        if (owed == null) return;
        data.m_77762_();
        for (String id : owed) give(player.f_8924_, player.m_20148_(), id);
    }
}
