package com.tortavik.bsp_rankup.progress;

import java.util.Locale;

/**
 * Everything the ladder can count, with its default scoring and the source that reports it.
 */
public enum Signal {
    // from this mod's own tracking
    PLAYTIME("playtime", "minute", true, 1, 10, Source.RANKUP),
    /**
     * At 25 points per single kill, each player kill is worth 25 points by default.
     */
    PLAYER_KILLS("player_kills", "kill", true, 25, 1, Source.RANKUP),
    MOB_KILLS("mob_kills", "kill", true, 1, 1, Source.RANKUP),
    DEATHS("deaths", "death", false, 0, 1, Source.RANKUP),
    // from bsp-core
    TOTEMS_STOLEN("totems_stolen", "totem", true, 150, 1, Source.BSP_CORE),
    TOTEMS_PROTECTED("totems_protected", "totem", true, 60, 1, Source.BSP_CORE),
    TOTEMS_LOST("totems_lost", "totem", false, 0, 1, Source.BSP_CORE),
    TOTEMS_PLACED("totems_placed", "totem", false, 0, 1, Source.BSP_CORE),
    SEASONS_SURVIVED("seasons_survived", "season", false, 0, 1, Source.BSP_CORE),
    /**
     * Scoring is points per interval of occurrences: with 1 point per 100, a count of 250 yields 2
     * points if partial intervals are dropped.
     */
    SCORE("score", "point", false, 1, 100, Source.BSP_CORE),
    COINS_EARNED("coins_earned", "piece", false, 1, 1000, Source.BSP_CORE),
    // from region guard
    CLAIMS_BOUGHT("claims_bought", "claim", false, 0, 1, Source.REGION_GUARD);

    /** Where a signal comes from. */
    public enum Source { RANKUP, BSP_CORE, REGION_GUARD }

    private final String key;
    private final String unit;
    private final boolean defaultOn;
    private final int defaultPoints;
    private final int defaultPer;
    private final Source source;

    Signal(String key, String unit, boolean defaultOn, int defaultPoints, int defaultPer, Source source) {
        this.key = key;
        this.unit = unit;
        this.defaultOn = defaultOn;
        this.defaultPoints = defaultPoints;
        this.defaultPer = defaultPer;
        this.source = source;
    }

    /** Stable id, also used in storage. */
    public String key() {
        return key;
    }

    /** The unit name for this signal's counts. */
    public String unit() {
        return unit;
    }

    /** Whether this signal is enabled by default. */
    public boolean defaultOn() {
        return defaultOn;
    }

    /** Points granted per interval in the default ladder. */
    public int defaultPoints() {
        return defaultPoints;
    }

    /** Occurrences per grant interval in the default ladder. */
    public int defaultPer() {
        return defaultPer;
    }

    public Source source() {
        return source;
    }

    /**
     * Returns null for an unknown key; Progress.load relies on that to drop counters for removed
     * signals.
     */
    public static Signal byKey(String key) {
        for (Signal s : values()) {
            if (s.key.equals(key)) return s;
        }
        return null;
    }

    /** Readable name derived from the key. */
    public String displayName() {
        // The key is already lower case with underscores, so for example "player_kills" displays
        // as "player kills".
        return key.replace('_', ' ').toLowerCase(Locale.ROOT);
    }
}
