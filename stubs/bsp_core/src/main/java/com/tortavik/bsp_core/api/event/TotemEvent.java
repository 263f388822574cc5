// Stand-in for BSP-Core's totem events.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class TotemEvent extends Event {
    private final MinecraftServer server;
    private final GlobalPos where;

    protected TotemEvent(MinecraftServer server, GlobalPos where) {
        this.server = server;
        this.where = where;
    }

    public MinecraftServer getServer() { return server; }

    public GlobalPos getWhere() { return where; }

    /** A steal ended; owner is null for an unclaimed totem. */
    public static class StealEnded extends TotemEvent {
        private final UUID owner, thief;
        private final String thiefName, reasonKey;
        private final boolean success;

        public StealEnded(MinecraftServer server, GlobalPos where, UUID owner, UUID thief, String thiefName,
                          boolean success, String reasonKey) {
            super(server, where);
            this.owner = owner;
            this.thief = thief;
            this.thiefName = thiefName;
            this.success = success;
            this.reasonKey = reasonKey;
        }

        public UUID getOwner() { return owner; }

        public UUID getThief() { return thief; }

        public String getThiefName() { return thiefName; }

        public boolean isSuccess() { return success; }

        public String getReasonKey() { return reasonKey; }
    }

    public static class Placed extends TotemEvent {
        private final UUID owner;

        public Placed(MinecraftServer server, GlobalPos where, UUID owner) {
            super(server, where);
            this.owner = owner;
        }

        public UUID getOwner() { return owner; }
    }
}
