/*
 * A Forge event describing one player's move between two rungs of a named ladder, with the reason
 * in Cause. Either rung may be null, for example when no rung was held before or none is held
 * after.
 */
package com.tortavik.bsp_rankup.api.event;

import com.tortavik.bsp_rankup.api.RankInfo;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/** A player's rank changed on one ladder. */
public class RankChangedEvent extends Event {

    public enum Cause { EARNED, ADMIN, SEASON }

    private final MinecraftServer server;
    private final UUID player;
    private final String ladder;
    @Nullable private final RankInfo from;
    @Nullable private final RankInfo to;
    private final Cause cause;

    public RankChangedEvent(MinecraftServer server, UUID player, String ladder,
                            @Nullable RankInfo from, @Nullable RankInfo to, Cause cause) {
        this.server = server;
        this.player = player;
        this.ladder = ladder;
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public MinecraftServer getServer() { return server; }

    public UUID getPlayer() { return player; }

    /** The ladder whose rank changed. */
    public String getLadder() { return ladder; }

    @Nullable public RankInfo getFrom() { return from; }

    @Nullable public RankInfo getTo() { return to; }

    public Cause getCause() { return cause; }

    /** True when {@link #getTo()} sits above {@link #getFrom()} on the ladder. */
    public boolean isPromotion() {
        // A null to never counts as a promotion. A null from with a non-null to always does.
        // Otherwise the indexes are compared: going from 1 to 3 is true, and equal indexes are
        // false.
        return to != null && (from == null || to.index() > from.index());
    }
}
