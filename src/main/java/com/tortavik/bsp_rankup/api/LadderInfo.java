package com.tortavik.bsp_rankup.api;

import java.util.List;

/**
 * A ladder definition, frozen for reading: its watched signal keys and its rungs,
 * lowest to highest.
 */
public record LadderInfo(String name, String track, List<String> counts, List<RankInfo> rungs,
                         int titlePriority) {}
