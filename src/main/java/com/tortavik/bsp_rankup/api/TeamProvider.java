package com.tortavik.bsp_rankup.api;

import java.util.UUID;

/** Pluggable team lookup for integrators who already run a team mod. */
@FunctionalInterface
public interface TeamProvider {

  /** True when the two players are on the same team. */
  boolean sameTeam(UUID a, UUID b);
}
