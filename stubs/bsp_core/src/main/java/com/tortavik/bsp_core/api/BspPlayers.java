// Stand-in for BSP-Core's player api: the admin list and coins (copper, silver and gold coin items).
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BspPlayers {
    private BspPlayers() {}

    /** The coin items, most valuable first, with their worth in copper. */
    public static final Item GOLD_COIN = coin("gold_coin"), SILVER_COIN = coin("silver_coin"), COPPER_COIN = coin("copper_coin");
    private static final Item[] COINS = {GOLD_COIN, SILVER_COIN, COPPER_COIN};
    private static final int[] WORTH = {10_000, 100, 1};

    private static Item coin(String name) {
        Item item = new Item("item.bsp_core." + name, 64);
        ForgeRegistries.ITEMS.register("bsp_core:" + name, item);
        return item;
    }

    public static boolean isAdmin(Player player) {
        String name = player.m_36316_().getName();
        for (String admin : BSPConfig.ADMINS.get()) if (admin.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Coins worth copper, the fewest coins first; what does not fit falls at the player's feet. */
    public static void giveCoins(ServerPlayer player, int copper) {
        for (int i = 0; i < COINS.length; i++) {
            int n = copper / WORTH[i];
            copper -= n * WORTH[i];
            while (n > 0) {
                ItemStack stack = new ItemStack(COINS[i], Math.min(64, n));
                n -= stack.m_41613_();
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
        }
    }

    public static int coinValue(Player player) {
        int value = 0;
        for (int i = 0; i < COINS.length; i++) value += player.m_150109_().m_18947_(COINS[i]) * WORTH[i];
        return value;
    }
}
