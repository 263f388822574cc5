package com.tortavik.bsp_rankup.signal;

import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

/**
 * Playing time counts in minutes, for every online player who is not a spectator. With 20 ticks per
 * second, a minute is 1200 ticks. The partially elapsed minute is kept in memory only.
 */
public final class Playtime {

    /**
     * 20 ticks per second * 60 seconds = 1200 ticks.
     */
    public static final int TICKS_PER_MINUTE = 20 * 60;

    /** Ticks lived since the last full minute credited, per player. */
    private static final Map<UUID, Integer> TICKS = new HashMap<>();

    private Playtime() {}

    /** The Forge tick handler: only on the END phase. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END is handled; each server tick fires both phases, so counting both would double
        // every minute.
        if (event.phase == TickEvent.Phase.END) {
            tick(event.getServer());
        }
    }

    /** One server tick: adds up for everyone online; on each full minute, grants the signal. */
    public static void tick(MinecraftServer server) {
        ProgressLedger ledger = null;
        // Every level is walked, so a player in any dimension counts.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                // Spectators skip the counter entirely, so their partial minute neither grows nor
                // resets.
                if (player.m_5833_()) { // isSpectator
                    continue;
                }
                int ticks = TICKS.merge(player.m_20148_(), 1, Integer::sum);
                if (ticks >= TICKS_PER_MINUTE) {
                    // The overflow above 1200 is carried into the next minute rather than dropped.
                    TICKS.put(player.m_20148_(), ticks - TICKS_PER_MINUTE);
                    if (ledger == null) {
                        // Most ticks grant nothing, so the ledger lookup happens at most once per
                        // tick and only when a minute is due.
                        ledger = ProgressLedger.get(server); // only looked up when a minute is due
                    }
                    ledger.add(player.m_20148_(), Signal.PLAYTIME, 1L);
                }
            }
        }
    }

    /** The partially elapsed minute, in ticks. */
    public static int pendingTicks(UUID player) {
        return TICKS.getOrDefault(player, 0);
    }

    /** Forget the player: the partial minute is not kept. */
    public static void forget(UUID player) {
        TICKS.remove(player);
    }

    /** Forget everything. */
    public static void clear() {
        TICKS.clear();
    }
}
