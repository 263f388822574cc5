// Stand-in for BSP-Core's bank: balances in pieces, kept in the core's world data.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.CoreData;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

public final class BspBank {
    private BspBank() {}

    public static void credit(MinecraftServer server, UUID player, long pieces, String party, String reason, Consumer<Boolean> then) {
        CoreData data = CoreData.get(server);
        data.bank.merge(player, pieces, Long::sum);
        data.m_77762_();
        org.slf4j.LoggerFactory.getLogger(BspBank.class).info("Bank: {} credited to {} by {} ({})", format(pieces), player, party, reason);
        then.accept(true);
    }

    public static long balance(MinecraftServer server, UUID player) {
        return CoreData.get(server).bank.getOrDefault(player, 0L);
    }

    public static String format(long pieces) {
        return pieces + (pieces == 1 ? " piece" : " pieces");
    }
}
