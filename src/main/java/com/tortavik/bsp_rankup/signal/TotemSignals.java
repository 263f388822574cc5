package com.tortavik.bsp_rankup.signal;

import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.util.Players;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The totem signals: outcomes of steals and placed totems, credited to the ledger.
 */
public final class TotemSignals {

    private TotemSignals() {}

    /**
     * A steal ended. On success the thief gets a stolen totem and the owner, if another player, a lost
     * one. On failure the owner, if another player and online, gets a protected totem. A null owner is
     * an unclaimed totem: there is nothing to lose or defend.
     */
    public static void stealEnded(MinecraftServer server, @Nullable UUID owner, UUID thief, boolean success) {
        ProgressLedger ledger = ProgressLedger.get(server);
        if (success) {
            ledger.add(thief, Signal.TOTEMS_STOLEN, 1L);
            // If the owner and thief are the same player, the steal is credited but no loss is
            // recorded.
            if (owner != null && !owner.equals(thief)) {
                ledger.add(owner, Signal.TOTEMS_LOST, 1L);
            }
        } else if (owner != null && !owner.equals(thief) && Players.isOnline(server, owner)) {
            ledger.add(owner, Signal.TOTEMS_PROTECTED, 1L);
        }
    }

    /** Counts a totem placed by its owner. */
    public static void placed(MinecraftServer server, UUID owner) {
        // Every call adds one placed totem; nothing here checks for repeats.
        ProgressLedger.get(server).add(owner, Signal.TOTEMS_PLACED, 1L);
    }
}
