/*
 * Starts every player's RankUp progress over when a season ends, then moves their LuckPerms groups
 * and titles to match. apply runs once per ended season and starts over the local ledger. When the
 * reset was made here with storage present, it stores the local restarts in LOCAL_AT_RESET and
 * asks storage to start the shared rows over. sharedDone then moves LuckPerms only for stored
 * players missing from those rows, while sharedWritten moves the shared rows' players.
 * moveLuckPerms applies the per-player edit that plan builds, and atLogin applies that plan again
 * to players untouched since the reset.
 */
package com.tortavik.bsp_rankup.rank;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.signal.Playtime;
import com.tortavik.bsp_rankup.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class SeasonReset {

    private SeasonReset() {}

    /**
     * Keeps a player's progress from before and after the restart; plan is built from after.
     */
    public record Restart(UUID player, Progress before, Progress after) {}

    // Restarts made here for a shared reset, kept until the shared rows report back.
    private static final Map<Integer, Map<UUID, Restart>> LOCAL_AT_RESET = new HashMap<>();

    /**
     * Raised each time apply carries out a reset, but not for a repeated notice of a season that
     * was already reset.
     */
    private static volatile int generation = 0;

    public static int generation() { return generation; }

    /**
     * Groups of the awards flagged seasonal, in settings order with duplicates dropped; passed to
     * startedOver.
     */
    public static Set<String> seasonalAwards(Settings settings) {
        Set<String> out = new LinkedHashSet<>();
        for (Award a : settings.awards()) {
            if (a.seasonal()) out.add(a.group());
        }
        return out;
    }

    public static void apply(MinecraftServer server, int endedSeason, boolean local) {
        apply(server, endedSeason, local, Storage.active());
    }

    public static void apply(MinecraftServer server, int endedSeason, boolean local,
                             @Nullable Storage storage) {
        ProgressLedger ledger = ProgressLedger.get(server);

        // A season at or below the last one reset here is ignored, so hearing the same reset
        // twice, e.g. season 4 after 4 was done, changes nothing.
        if (endedSeason <= ledger.lastResetSeason()) {
            BSPRankUp.LOGGER.info("Season reset (season {}) heard again: already done here",
                    endedSeason);
            return;
        }

        Settings settings = SettingsLedger.settings(server);
        Set<String> seasonal = seasonalAwards(settings);

        generation++;

        Playtime.clear();

        // shared needs both storage and a local reset. A reset heard from elsewhere only starts
        // the local ledger over and leaves the rows and LuckPerms to the server it was typed on.
        boolean shared = storage != null && local;
        boolean today = local;

        // The pending marker is set before storage is touched; sharedDone clears it only if it
        // still names this season.
        if (shared) ledger.setPendingSharedReset(endedSeason);
        if (storage != null) storage.startOver(endedSeason);
        ledger.setLastEndedSeason(endedSeason);

        // The reset season is recorded before players are started over, so the guard above holds
        // even if some players fail below.
        ledger.setLastResetSeason(endedSeason);

        Map<UUID, Restart> localRestarts = new LinkedHashMap<>();
        for (Map.Entry<UUID, Progress> e : ledger.all().entrySet()) {
            try {
                // A player whose restart throws keeps their old progress and is left out of
                // localRestarts, so no LuckPerms move is made for them.
                Progress next = e.getValue().startedOver(endedSeason, seasonal);
                localRestarts.put(e.getKey(), new Restart(e.getKey(), e.getValue(), next));
                ledger.startOver(e.getKey(), next);
            } catch (RuntimeException ex) {
                BSPRankUp.LOGGER.error("Season reset: {}'s RankUp progress could not be started over here",
                        e.getKey(), ex);
            }
        }

        BSPRankUp.LOGGER.info("Season reset (season {} ended{}"
                        + "): {} players' RankUp progress started over here{}",
                endedSeason, local ? ", typed here" : "", localRestarts.size(),
                shared ? "; the shared rows and LuckPerms follow"
                        : today ? "; LuckPerms follows"
                        : "; the server it was typed on moves the shared rows and LuckPerms");

        if (shared) {
            // Clearing first keeps only this season's restarts, and they are stored before
            // startOverShared is called so that sharedDone can find them.
            synchronized (LOCAL_AT_RESET) {
                LOCAL_AT_RESET.clear();
                LOCAL_AT_RESET.put(endedSeason, localRestarts);
            }
            storage.startOverShared(endedSeason, settings);
        } else if (today) {
            moveLuckPerms(server, endedSeason, settings, localRestarts.values(), "this server's players");
        }
    }

    /**
     * Only stored local players missing from inRows are moved in LuckPerms here.
     */
    public static void sharedDone(MinecraftServer server, int endedSeason, Settings settings,
                                  Set<UUID> inRows, int restored) {
        ProgressLedger ledger = ProgressLedger.get(server);
        if (ledger.pendingSharedReset() == endedSeason) ledger.setPendingSharedReset(0);

        Map<UUID, Restart> local;
        // remove leaves nothing behind, so a second call for the same season finds null and moves
        // no one.
        synchronized (LOCAL_AT_RESET) { local = LOCAL_AT_RESET.remove(endedSeason); }
        List<Restart> rest = new ArrayList<>();
        if (local != null) {
            local.forEach((player, restart) -> { if (!inRows.contains(player)) rest.add(restart); });
        }

        // restored counts the rows started over now; e.g. 10 rows with 7 restored logs 3 as
        // already started over.
        BSPRankUp.LOGGER.info("Season reset (season {}): {} shared rows started over ({} already were){}",
                endedSeason, restored, inRows.size() - restored,
                rest.isEmpty() ? "" : "; " + rest.size()
                        + " players known only here follow in LuckPerms");
        if (!rest.isEmpty()) {
            moveLuckPerms(server, endedSeason, settings, rest, "players known only here");
        }
    }

    public static void sharedWritten(MinecraftServer server, int endedSeason, Settings settings,
                                     List<Restart> restarts) {
        moveLuckPerms(server, endedSeason, settings, restarts, "the shared rows' players");
    }

    public static void moveLuckPerms(MinecraftServer server, int endedSeason, Settings settings,
                                     Collection<Restart> restarts, String who) {
        if (restarts.isEmpty()) return;
        if (!LuckPermsBridge.isPresent()) {
            BSPRankUp.LOGGER.info("Season reset (season {}): no LuckPerms here, so no group moved for {} ({})",
                    endedSeason, who, restarts.size());
            return;
        }
        // Each edit future is turned into a counted result by handle, so one failure does not fail
        // allOf; a null or false result counts as failed, as does an exception.
        AtomicInteger failed = new AtomicInteger();
        List<CompletableFuture<?>> edits = new ArrayList<>(restarts.size());
        for (Restart r : restarts) {
            edits.add(LuckPermsBridge.startOver(r.player(), plan(settings, r.after()))
                    .handle((ok, err) -> {
                        if (err != null || ok == null || !ok) failed.incrementAndGet();
                        return null;
                    }));
        }
        CompletableFuture.allOf(edits.toArray(CompletableFuture[]::new)).whenComplete((v, err) ->
                server.execute(() -> {
                    if (failed.get() == 0) {
                        BSPRankUp.LOGGER.info(
                                "Season reset (season {}): LuckPerms moved {} ({})",
                                endedSeason, who, restarts.size());
                    } else {
                        BSPRankUp.LOGGER.warn(
                                "Season reset (season {}): LuckPerms did not move {} of {}"
                                        + " ({}); each is put right on their ladders at their next login",
                                endedSeason, failed.get(), restarts.size(), who);
                    }
                }));
    }

    public static void atLogin(MinecraftServer server, UUID player) {
        ProgressLedger ledger = ProgressLedger.get(server);
        int season = ledger.lastResetSeason();
        Progress p = ledger.peek(player);
        // Acts only when the player's progress belongs to the last reset season and still has no
        // rank, other ranks or rewarded entries, that is, nothing earned since the restart; a
        // season of 0 or less means no reset has been recorded.
        if (season <= 0 || p == null || p.season() != season || p.rank() != null
                || !p.otherRanks().isEmpty() || !p.rewarded().isEmpty()) return;
        if (!LuckPermsBridge.isPresent()) return;

        LuckPermsBridge.startOver(player, plan(SettingsLedger.settings(server), p));
    }

    /**
     * For each ladder the rank at the computed target index is switched on and every other rank is
     * switched off; if target matches no index, every rank of that ladder goes off. Titles are
     * keyed by ladder title priority, so a later ladder with the same priority replaces an earlier
     * one, and an empty Optional means no title at that rank.
     */
    public static LuckPermsBridge.StartOver plan(Settings settings, Progress after) {
        Set<String> off = new LinkedHashSet<>();
        List<String> on = new ArrayList<>();
        Map<Integer, Optional<String>> titles = new LinkedHashMap<>();
        for (Ladder ladder : settings.ladders()) {
            int target = RankEngine.rankIndex(ladder,
                    RankEngine.points(settings, ladder, after),
                    RankEngine.seasonPoints(settings, ladder, after));
            for (int i = 0; i < ladder.ranks().size(); i++) {
                Rank rank = ladder.ranks().get(i);
                if (i == target) on.add(rank.group()); else off.add(rank.group());
            }
            titles.put(ladder.titlePriority(), Optional.ofNullable(Seasons.titleAt(ladder, target)));
        }
        Set<String> titlesGone = new LinkedHashSet<>();
        // Seasonal awards the player no longer holds, whose group belongs to no ladder, are
        // switched off, and their titles are listed as gone.
        for (Award award : settings.awards()) {
            if (award.seasonal() && !after.hasAward(award.group())
                    && settings.ladderOf(award.group()) == null) {
                off.add(award.group());
                String title = PrefixDisplay.titleOf(award.rewards());
                if (title != null) titlesGone.add(title);
            }
        }
        // A group that one ladder switches on stays on even if another ladder or an award switches
        // it off.
        off.removeAll(on);
        return new LuckPermsBridge.StartOver(off, on, titles,
                RankEngine.awardTitlePriority(settings), titlesGone, latestAwardTitle(settings, after));
    }

    /**
     * Picks the title of the held award with the largest stored value. Ties keep the first award
     * in settings order, and the result is null when no held award has a title.
     */
    private static @Nullable String latestAwardTitle(Settings settings, Progress after) {
        String next = null;
        long latest = Long.MIN_VALUE;
        Map<String, Long> held = after.awards();
        for (Award a : settings.awards()) {
            Long at = held.get(a.group());
            String t = PrefixDisplay.titleOf(a.rewards());
            if (at != null && t != null && at > latest) { latest = at; next = t; }
        }
        return next;
    }
}
