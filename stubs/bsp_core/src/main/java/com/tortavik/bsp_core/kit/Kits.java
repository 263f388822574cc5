// Stand-in for BSP-Core's kit store.
package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.CoreData;
import net.minecraft.server.MinecraftServer;

public final class Kits {
    private Kits() {}

    public record Outcome(boolean ok, String message) {}

    public static Outcome put(MinecraftServer server, Kit kit) {
        if (kit.id.isBlank()) return new Outcome(false, "A kit needs an id");
        CoreData data = CoreData.get(server);
        data.kits.put(kit.id, kit);
        data.m_77762_();
        return new Outcome(true, "Kit " + kit.id + " saved");
    }

    public static boolean delete(MinecraftServer server, String id) {
        CoreData data = CoreData.get(server);
        boolean had = data.kits.remove(id) != null;
        data.m_77762_();
        return had;
    }
}
