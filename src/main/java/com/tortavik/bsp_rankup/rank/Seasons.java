package com.tortavik.bsp_rankup.rank;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.api.event.RankChangedEvent;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.signal.ScoreSignal;
import com.tortavik.bsp_rankup.util.Players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Turns seasons over. When a season ends, every seasonal rung a player holds falls
 * back to the highest non-seasonal rung below it (or off the track when there is
 * none) and every seasonal award is taken back. Online players roll at once, the
 * rest on their next login.
 */
public final class Seasons {
    /**
     * The players whose season roll is still waiting on LuckPerms. Server thread
     * only, never saved: a player already here is skipped until that roll finishes.
     */
    private static final Set<UUID> IN_FLIGHT = new HashSet<>();

    private Seasons() {
    }

    /**
     * Close season {@code endedNumber} and roll every online player into the next one.
     */
    public static void endSeason(MinecraftServer server, int endedNumber) {
        ProgressLedger ledger = ProgressLedger.get(server);
        // An older number returns here too, so the last ended season only ever rises and a stale
        // call cannot roll players backwards.
        if (endedNumber <= ledger.lastEndedSeason()) {
            // This season has already ended: a repeat must not move anyone.
            return;
        }
        // Recorded before any player rolls, because apply reads the last ended season to know what
        // to stamp.
        ledger.setLastEndedSeason(endedNumber);

        List<UUID> online = new ArrayList<>();
        // Only online players roll now; the others roll on their next login.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer p : level.m_6907_()) {
                online.add(p.m_20148_());
            }
        }
        BSPRankUp.LOGGER.info("Season {} ended: seasonal ranks fall back for {} players online, the rest on their next login",
                endedNumber, online.size());
        for (UUID player : online) {
            apply(server, player);
        }
    }

    /**
     * Whether a season has ended since {@code progress} was last rolled.
     */
    public static boolean due(MinecraftServer server, Progress progress) {
        // Strictly less: a player stamped 3 is due once season 4 has ended, and a player stamped 4
        // is not.
        return progress.season() < ProgressLedger.get(server).lastEndedSeason();
    }

    /**
     * Roll {@code player} into the last ended season: stamp the new season, let
     * seasonal rungs fall and take seasonal awards back.
     */
    public static void apply(MinecraftServer server, UUID player) {
        ProgressLedger ledger = ProgressLedger.get(server);
        int season = ledger.lastEndedSeason();
        Settings settings = SettingsLedger.settings(server);
        Progress progress = ledger.peek(player);

        if (progress == null) {
            // Nothing earned, so nothing to fall: a bare stamp is the whole change.
            ledger.setSeason(player, season, 0L, Map.of());
            // With no progress there is no rung to fall, so ranks are checked at once rather than
            // after LuckPerms calls.
            RankEngine.check(server, player);
            server.execute(() -> ScoreSignal.check(server, player));
            return;
        }

        // Already rolled, or a roll for this player is still in flight.
        if (progress.season() >= season || !IN_FLIGHT.add(player)) {
            // The add only runs once the season check has passed, so a player already rolled is
            // never claimed and never needs releasing.
            return;
        }

        // Every rung held is read before anything is stamped, so the falls below start from the
        // ranks as the season closed; -1 means no rung on that ladder.
        Map<String, Integer> held = new LinkedHashMap<>();
        for (Ladder l : settings.ladders()) {
            held.put(l.name(), l.indexOf(RankEngine.rankOn(settings, l, progress)));
        }

        // The points each other ladder and each seasonal award stood at as the season closed.
        Map<String, Long> bases = new LinkedHashMap<>();
        for (Ladder l : settings.ladders()) {
            // The first ladder is left out of bases; its points go to setSeason as their own
            // argument.
            if (!RankEngine.isFirst(settings, l)) {
                bases.put(l.name(), RankEngine.points(settings, l, progress));
            }
        }

        List<Award> takenBack = new ArrayList<>();
        for (Award a : settings.awards()) {
            if (a.seasonal()) {
                // Every seasonal award gets a base whether held or not; only held ones are taken
                // back.
                bases.put(Progress.awardKey(a.group()), RankEngine.points(settings, a, progress));
                if (progress.hasAward(a.group())) {
                    takenBack.add(a);
                }
            }
        }

        // Only a player with some progress counts as having survived a season.
        boolean active = !progress.counts().isEmpty() || progress.bonus() != 0L
                || progress.rank() != null || !progress.otherRanks().isEmpty();

        // Stamped before any LuckPerms call, so a second roll sees the new season.
        ledger.setSeason(player, season, RankEngine.points(settings, settings.first(), progress), bases);
        server.execute(() -> ScoreSignal.check(server, player));
        if (active) {
            // The season guard above keeps this to one count per season.
            ledger.add(player, Signal.SEASONS_SURVIVED, 1L);
        }

        // Captured now; every callback compares it and drops its work if a season reset ran in
        // between.
        int reset = SeasonReset.generation();
        List<CompletableFuture<?>> moves = new ArrayList<>();
        for (Ladder ladder : settings.ladders()) {
            // Never null: held was filled from the same ladder list.
            int current = held.get(ladder.name());
            // Only a seasonal rung falls.
            if (current >= 0 && ladder.ranks().get(current).seasonal()) {
                // Each fall completes normally even when LuckPerms fails, so allOf below always
                // completes.
                moves.add(fall(server, player, season, settings, ladder, current, reset));
            }
        }

        // A seasonal award is dropped from the ledger once LuckPerms has removed its group.
        for (Award award : takenBack) {
            // Without LuckPerms the removal counts as done, so the ledger still drops the award.
            CompletableFuture<Boolean> remove = LuckPermsBridge.isPresent()
                    ? LuckPermsBridge.removeGroup(player, award.group())
                    : CompletableFuture.completedFuture(true);
            // Errors are swallowed here, so allOf completes and IN_FLIGHT is always cleared.
            moves.add(remove.handle((ok, err) -> {
                // Ledger and prefix changes run as server tasks, whatever thread completes the
                // future.
                server.execute(() -> {
                    if (reset != SeasonReset.generation()) {
                        return;
                    }
                    // A null or false result counts as a failure, just like an error.
                    if (err == null && ok != null && ok) {
                        ledger.setAward(player, award.group(), false, 0L);
                        dropAwardTitle(server, settings, player, award);
                    } else {
                        BSPRankUp.LOGGER.warn("Season {}: LuckPerms did not take the award '{}' back from {}",
                                season, award.group(), Players.name(server, player));
                    }
                });
                return null;
            }));
        }

        // Once every move is done, the player may roll again and their ranks are rechecked. The check
        // is queued from a worker, so it runs after the moves' own server tasks even when the moves
        // were done before this was attached.
        CompletableFuture.allOf(moves.toArray(new CompletableFuture[0]))
                .whenCompleteAsync((v, err) -> server.execute(() -> {
                    IN_FLIGHT.remove(player);
                    RankEngine.check(server, player);
                }), net.minecraft.Util.m_183991_());
    }

    /**
     * The title of the highest rung at or below {@code index} on {@code ladder}
     * that has one, or null.
     */
    @Nullable
    static String titleAt(Ladder ladder, int index) {
        // An index of -1 skips the loop and gives null, and an index past the top is clamped to
        // the last rung.
        for (int i = Math.min(index, ladder.ranks().size() - 1); i >= 0; i--) {
            String title = PrefixDisplay.titleOf(ladder.ranks().get(i).rewards());
            if (title != null) {
                return title;
            }
        }
        return null;
    }

    /**
     * Awards share one prefix, showing the latest-earned award with a title, so
     * taking an award back moves that prefix on to the next one.
     */
    static void dropAwardTitle(MinecraftServer server, Settings settings, UUID player, Award gone) {
        String title = PrefixDisplay.titleOf(gone.rewards());
        int priority = RankEngine.awardTitlePriority(settings);
        // The prefix has to match the dropped title exactly, so a prefix set some other way is
        // left alone.
        if (title == null || !LuckPermsBridge.isPresent()
                || !LuckPermsBridge.prefixOf(player, priority).equals(Optional.of(title))) {
            // Only a prefix equal to the dropped award's title is replaced.
            return;
        }
        Progress p = ProgressLedger.get(server).peek(player);
        String next = null;
        long latest = Long.MIN_VALUE;
        // Strict: on a tie the award listed first keeps the prefix.
        for (Award a : settings.awards()) {
            Long at = p == null ? null : p.awards().get(a.group());
            String t = PrefixDisplay.titleOf(a.rewards());
            // When no remaining award has a title, next stays null.
            if (at != null && t != null && at > latest) {
                latest = at;
                next = t;
            }
        }
        LuckPermsBridge.setPrefix(player, priority, next);
    }

    /**
     * Move {@code player} off the seasonal rung {@code current} of {@code ladder},
     * down to the highest non-seasonal rung below it, or off the track when there
     * is none.
     */
    private static CompletableFuture<?> fall(MinecraftServer server, UUID player, int season,
                                             Settings settings, Ladder ladder, int current, int reset) {
        // For example, with rungs [A, B seasonal, C seasonal] and current 2, the target is 0 (A);
        // if A were seasonal too it would be -1.
        int target = -1;
        for (int i = current - 1; i >= 0; i--) {
            if (!ladder.ranks().get(i).seasonal()) {
                target = i;
                break;
            }
        }
        int to = target;
        CompletableFuture<Boolean> move = !LuckPermsBridge.isPresent()
                ? CompletableFuture.completedFuture(true)
                : (to < 0 ? LuckPermsBridge.clearTrack(player, ladder.track())
                          : LuckPermsBridge.setGroup(player, ladder.track(), ladder.ranks().get(to).group()));
        return move.handle((ok, err) -> {
            server.execute(() -> {
                if (reset != SeasonReset.generation()) {
                    // A season reset ran while this was in flight, so this move is stale.
                    return;
                }
                // The ledger moves only after LuckPerms confirms, so the two never disagree about
                // the rung.
                if (err == null && ok != null && ok) {
                    Rank reached = to < 0 ? null : ladder.ranks().get(to);
                    RankEngine.setRung(server, settings, ladder, player, reached == null ? null : reached.group());
                    if (LuckPermsBridge.isPresent()) {
                        // The title of the rung now held.
                        LuckPermsBridge.setPrefix(player, ladder.titlePriority(), titleAt(ladder, to));
                    }
                    ServerPlayer online = Players.online(server, player);
                    if (online != null) {
                        online.m_213846_(reached == null
                                ? Component.m_237110_("message.bsp_rankup.season.reset_off",
                                        new Object[]{season})
                                : Component.m_237110_("message.bsp_rankup.season.reset",
                                        new Object[]{season, reached.displayName()}));
                    }
                    // SEASON: nothing the player did took the rung off.
                    RankEngine.post(server, player, settings, ladder, current, to, RankChangedEvent.Cause.SEASON);
                } else {
                    // The group change did not land, so the ledger is not moved either.
                    BSPRankUp.LOGGER.warn("Season {}: LuckPerms did not move {} off the seasonal rung of {}; they keep it until the next login",
                            season, Players.name(server, player), ladder.name());
                }
            });
            return null;
        });
    }
}
