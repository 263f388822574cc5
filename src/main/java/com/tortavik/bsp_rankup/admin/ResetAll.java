package com.tortavik.bsp_rankup.admin;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.util.Players;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The soft reset: every player's progress and rank forgotten at once.
 *
 * Asking hands out a four-digit code and starts a minute; only confirming WITH
 * that code inside the minute does anything. Nothing in the settings is
 * touched.
 */
public final class ResetAll {
    /** How long an asked-for code stays valid. */
    public static final long CODE_MS = 60_000;

    /**
     * Codes and issue times are kept per admin, so two admins can each hold their own code. The
     * plain HashMaps are not synchronized.
     */
    private static final java.util.Map<UUID, String> CODES = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Long> ISSUED = new java.util.HashMap<>();
    private static final java.util.Random RANDOM = new java.util.Random();

    private ResetAll() {
    }

    /** Hands out a fresh code, valid for CODE_MS. */
    public static String request(UUID admin) {
        // Always four digits, 1000 to 9999.
        var code = Integer.toString(1000 + RANDOM.nextInt(9000));
        CODES.put(admin, code);
        ISSUED.put(admin, System.currentTimeMillis());
        return code;
    }

    /** The code if one is waiting and still inside its minute, else empty. */
    public static String pending(UUID admin) {
        var at = ISSUED.get(admin);
        // A code older than CODE_MS is dropped here, so expiry happens when the code is next
        // looked at.
        if (at == null || System.currentTimeMillis() - at > CODE_MS) {
            CODES.remove(admin);
            ISSUED.remove(admin);
            return "";
        }
        return CODES.getOrDefault(admin, "");
    }

    public static int secondsLeft(UUID admin) {
        var at = ISSUED.get(admin);
        // Rounds down and never goes below 0; with 60000 ms and 59500 ms gone it answers 0.
        return at == null ? 0 : (int) Math.max(0, (CODE_MS - (System.currentTimeMillis() - at)) / 1000);
    }

    public static Reply confirm(MinecraftServer server, UUID admin, String code) {
        // pending also clears an expired code, so late confirms fail the same way as confirms with
        // no request.
        var expected = pending(admin);
        if (expected.isEmpty()) {
            return Reply.no("No reset is waiting; ask for a code first");
        }
        // The typed code is trimmed and upper-cased before the compare.
        if (!expected.equals(code.trim().toUpperCase(Locale.ROOT))) {
            return Reply.no("That is not the code");
        }
        // Cleared before resetting, so the same code cannot trigger a second reset.
        CODES.remove(admin);
        ISSUED.remove(admin);
        var ledger = ProgressLedger.get(server);
        // Copies the keys first, because reset may change the map being walked.
        var players = new java.util.ArrayList<>(ledger.all().keySet());
        for (var p : players) {
            ledger.reset(p);
        }
        BSPRankUp.LOGGER.info("{} reset every player's RankUp progress ({} players)", Players.name(server, admin), players.size());
        return Reply.ok("Every player starts over: " + players.size()
                + " players' counts, bonus and ranks forgotten");
    }

    public static void cancel(UUID admin) {
        CODES.remove(admin);
        ISSUED.remove(admin);
    }
}
