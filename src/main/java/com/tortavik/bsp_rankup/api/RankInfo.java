package com.tortavik.bsp_rankup.api;

/**
 * A rank on the ladder, as the API exposes it to other mods. This is a read-only snapshot of a
 * resolved rank; it carries no reference to the underlying settings.
 *
 * @param group the group id of this rank.
 * @param displayName the human-readable name.
 * @param index the rank's 0-based position in the ladder.
 * @param points the points configured for this rank.
 * @param seasonal whether the rank is marked seasonal.
 */
public record RankInfo(
    String group,
    String displayName,
    int index,
    long points,
    boolean seasonal) {}
