package com.tortavik.bsp_rankup.api;

import java.util.List;

/**
 * An award catalogue entry, frozen for handing out. {@code counts} are the
 * signal keys the award watches.
 */
public record AwardInfo(String group, String displayName, List<String> counts,
                        long points, boolean seasonal) {}
