package com.tortavik.bsp_rankup.signal;

import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.Seasons;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.util.Players;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Bridge between bsp-core's score and the {SCORE} signal. The peak kept in the ledger never goes down:
 * only score above the highest value seen is granted, so spending points is not counted as negative.
 */
public final class ScoreSignal {

    private ScoreSignal() {
    }

    /** Listener of the store: after a load, recheck the loaded player. */
    public static void init() {
        ProgressLedger.onChange(c -> {
            // Only a LOAD with a server is acted on. The check is queued on the server thread
            // instead of running inside the listener.
            if (c.kind() == ProgressLedger.Kind.LOAD && c.server() != null) {
                MinecraftServer server = c.server();
                server.execute(() -> check(server, c.player()));
            }
        });
    }

    /** Whoever just logged in gets checked, when no storage is active. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // With a storage active, the check comes from the LOAD listener instead, so the login
        // check runs only without one.
        if (Storage.active() == null && event.getEntity() instanceof ServerPlayer player) {
            check(player.f_8924_, player.m_20148_()); // server
        }
    }

    /** "The score of this player changed": counted only while the player is online. */
    public static void changed(MinecraftServer server, UUID player, long points) {
        if (Players.isOnline(server, player)) {
            count(server, player, points);
        }
    }

    /** Read the score of a player, if bsp-core responds: best effort. */
    public static void check(MinecraftServer server, UUID player) {
        // When bsp-core returns nothing, no score is counted and the peak stays as it is.
        BspCore.scorePoints(server, player).ifPresent(points -> changed(server, player, points));
    }

    /** Grant the {SCORE} above the previous peak. Returns the amount granted. */
    public static long count(MinecraftServer server, UUID player, long points) {
        ProgressLedger ledger = ProgressLedger.get(server);
        Progress current = ledger.peek(player);
        // A missing record is checked as a fresh Progress. When a season is due, nothing is
        // granted; the season is applied only if the player is online.
        if (Seasons.due(server, current == null ? new Progress() : current)) {
            if (Players.isOnline(server, player)) {
                Seasons.apply(server, player);
            }
            return 0;
        }
        long peak = current == null ? 0 : current.scorePeak();
        // A score equal to the peak, or a drop from spending points, grants nothing and leaves the
        // peak untouched.
        if (points <= peak) {
            return 0; // not above the peak: nothing granted
        }
        // The peak is raised before the grant, so the same points cannot be granted twice.
        // Example: peak 100, score 150, grants 50 and the peak becomes 150.
        ledger.setScorePeak(player, points);
        ledger.add(player, Signal.SCORE, points - peak);
        return points - peak;
    }
}
