package com.tortavik.bsp_rankup.api;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A player's current progress.
 *
 * @param points the player's current points.
 * @param rank the rank currently held, or {@code null} if the player holds none on the ladder.
 * @param next the next rank to aim for, or {@code null} when at the top of the ladder.
 * @param pointsToNext points still needed to reach {@code next}, or 0 when there is none.
 * @param counts the player's non-zero per-signal counts (signal key to count).
 * @param bonus the points granted from external sources.
 */
public record ProgressInfo(
    long points,
    @Nullable RankInfo rank,
    @Nullable RankInfo next,
    long pointsToNext,
    Map<String, Long> counts,
    long bonus) {

  /**
   * The explicit accessor only restates the nullable contract on the getter; it returns the
   * component unchanged.
   */
  @Nullable
  public RankInfo rank() {
    return rank;
  }

  @Nullable
  public RankInfo next() {
    return next;
  }
}
