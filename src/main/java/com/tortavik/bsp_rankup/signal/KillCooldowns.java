package com.tortavik.bsp_rankup.signal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The kill cooldown: a repeat kill of the same victim within the cooldown doesn't count for the killer.
 * State lives here, in memory only.
 */
public final class KillCooldowns {

    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms. The L makes the product a long.
     */
    public static final long DEFAULT_MS = 10 * 60 * 1000L;

    /** Stale entries are trimmed once the killer has tracked this many victims. */
    private static final int TRIM_AT = 64;

    private static long cooldownMs = DEFAULT_MS;

    /** killer -> (victim -> time of the last kill). */
    private static final Map<UUID, Map<UUID, Long>> LAST = new HashMap<>();

    private KillCooldowns() {}

    /** Set the cooldown; clamped at 0 (no cooldown, every kill counts). */
    public static void setCooldownMs(long ms) {
        cooldownMs = Math.max(0L, ms);
    }

    public static long cooldownMs() {
        return cooldownMs;
    }

    /**
     * Record a kill. True when it should grant score: first time, cooldown disabled, or the cooldown has
     * elapsed. Always writes the current time so the next repeat gets measured from here. Stale entries
     * are trimmed when the map grows: an entry older than the cooldown can only read as "may count"
     * anyway, so dropping it doesn't change the grant decision.
     */
    public static boolean record(UUID killer, UUID victim, long nowMs) {
        Map<UUID, Long> byVictim = LAST.computeIfAbsent(killer, k -> new HashMap<>());
        // Trimming runs only at 64 or more tracked victims, and never with the cooldown at 0, when
        // every kill counts anyway.
        if (byVictim.size() >= TRIM_AT && cooldownMs > 0) {
            byVictim.values().removeIf(at -> nowMs - at >= cooldownMs);
        }
        Long last = byVictim.get(victim);
        // The time is written even for a kill that won't count, so a repeat inside the cooldown
        // pushes the window back out.
        byVictim.put(victim, nowMs);
        // With a 600000 ms cooldown, a kill at 1000 after one at 0 reads false; one at 600000
        // reads true.
        return cooldownMs == 0 || last == null || nowMs - last >= cooldownMs;
    }

    /** Forget everything. */
    public static void clear() {
        LAST.clear();
    }

    /** How many victims the killer is currently tracking. */
    public static int tracked(UUID killer) {
        Map<UUID, Long> byVictim = LAST.get(killer);
        return byVictim == null ? 0 : byVictim.size();
    }

    /** Forget a player, in either role: if it comes back, the kill is new again. */
    public static void forget(UUID player) {
        LAST.remove(player);
        // The player may be tracked as a victim under any killer, so every inner map is searched.
        LAST.values().forEach(m -> m.remove(player));
    }
}
