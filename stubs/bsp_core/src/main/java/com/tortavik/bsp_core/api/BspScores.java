// Stand-in for BSP-Core's scores api: each player's points.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.CoreData;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public final class BspScores {
    private BspScores() {}

    public static int points(MinecraftServer server, UUID player) {
        return CoreData.get(server).scores.getOrDefault(player, 0);
    }
}
