package com.tortavik.bsp_rankup.rank;

import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * How many players hold each rank and award group. A player counts towards
 * their current rank, each of their other held ranks, and every award group
 * they hold. The census is memoised per server, keyed by the identity of the
 * {@link Settings} record; a {@link ProgressLedger#onChange} listener clears
 * the memo whenever progress changes.
 */
public final class Holders {

    private record Counted(Settings settings, Map<String, Integer> counts) {}

    private static final Map<MinecraftServer, Counted> COUNTED = new WeakHashMap<>();
    /** How many times the memo was cleared; a census begun before a clear is not stored. */
    private static long cleared;

    private Holders() {}

    /** Wire the census's invalidation. */
    public static void init() {
        ProgressLedger.onChange(c -> {
            switch (c.kind()) {
                // Change kinds not listed here keep the memo.
                case RANK, AWARD, SEASON, LOAD, RESET, START_OVER -> {
                    synchronized (COUNTED) {
                        COUNTED.clear();
                        cleared++;
                    }
                }
            }
        });
    }

    /**
     * Group name → number of players holding it, for every group the settings
     * reference, zero-counted, in rank-then-award order. An unmodifiable
     * snapshot.
     */
    public static Map<String, Integer> of(MinecraftServer server) {
        Settings settings = SettingsLedger.settings(server);
        long seen;
        synchronized (COUNTED) {
            seen = cleared;
            Counted c = COUNTED.get(server);
            // Compares by identity, so reloading settings into a new record recomputes the census
            // even when no progress changed.
            if (c != null && c.settings() == settings) {
                return c.counts();
            }
        }
        // The census is built outside the lock, so two callers may both compute it; the last one
        // stored wins, unless progress changed meanwhile.
        Map<String, Integer> holders = new LinkedHashMap<>();
        for (Ladder l : settings.ladders()) {
            for (Rank r : l.ranks()) {
                // A group shared by several ranks or awards keeps one entry at its first position.
                holders.put(r.group(), 0);
            }
        }
        for (Award a : settings.awards()) {
            holders.put(a.group(), 0);
        }
        // Tally every player's current rank, other held ranks and awards.
        ProgressLedger.get(server).forEach((id, p) -> {
            // A player with no current rank adds nothing here.
            if (p.rank() != null) {
                holders.merge(p.rank(), 1, Integer::sum);
            }
            p.otherRanks().values().forEach(held -> holders.merge(held.group(), 1, Integer::sum));
            p.awards().keySet().forEach(g -> holders.merge(g, 1, Integer::sum));
        });
        Map<String, Integer> counts = Collections.unmodifiableMap(holders);
        synchronized (COUNTED) {
            if (cleared == seen) {
                COUNTED.put(server, new Counted(settings, counts));
            }
        }
        return counts;
    }
}
