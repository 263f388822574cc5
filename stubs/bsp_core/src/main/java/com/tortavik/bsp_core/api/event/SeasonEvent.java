// Stand-in for BSP-Core's season events.
package com.tortavik.bsp_core.api.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class SeasonEvent extends Event {
    private final MinecraftServer server;

    protected SeasonEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** A season ended: its number, whether an admin ended it early, and who. */
    public static class Ended extends SeasonEvent {
        private final int endedNumber;
        private final boolean forced;
        private final String by;

        public Ended(MinecraftServer server, int endedNumber, boolean forced, String by) {
            super(server);
            this.endedNumber = endedNumber;
            this.forced = forced;
            this.by = by;
        }

        public int getEndedNumber() { return endedNumber; }

        public boolean isForced() { return forced; }

        public String getBy() { return by; }
    }

    /** A season reset: the end of a season that also resets it, here (origin) or heard from another server. */
    public static class Reset extends Ended {
        private final boolean origin;

        public Reset(MinecraftServer server, int endedNumber, boolean origin, String by) {
            super(server, endedNumber, true, by);
            this.origin = origin;
        }

        public boolean isSeasonReset() { return true; }

        public boolean isOrigin() { return origin; }
    }
}
