// Stand-in for BSP-Core's score events.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ScoreEvent extends Event {
    private final MinecraftServer server;

    protected ScoreEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** A player's points changed: the new total, the previous one, the rank and the previous rank. */
    public static class Changed extends ScoreEvent {
        private final UUID player;
        private final String name;
        private final int points, previous, rank, previousRank;

        public Changed(MinecraftServer server, UUID player, String name, int points, int previous, int rank, int previousRank) {
            super(server);
            this.player = player;
            this.name = name;
            this.points = points;
            this.previous = previous;
            this.rank = rank;
            this.previousRank = previousRank;
        }

        public UUID getPlayer() { return player; }

        public String getName() { return name; }

        public int getPoints() { return points; }

        public int getPrevious() { return previous; }

        public int getRank() { return rank; }

        public int getPreviousRank() { return previousRank; }
    }
}
