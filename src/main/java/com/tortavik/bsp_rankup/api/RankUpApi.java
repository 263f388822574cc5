/*
 * Static entry points for reading the server's rank settings and player progress, plus two that
 * change state. Lookups fetch SettingsLedger.settings(server) and
 * ProgressLedger.get(server).peek(player) afresh on each call. They turn Ladder, Rank and Award
 * objects into RankInfo, LadderInfo and AwardInfo records through the info and keys helpers at the
 * end of the class. Methods without a ladder argument use the default ladder, while the
 * named-ladder versions look the ladder up by name and work out the player's rung with RankEngine.
 * addPoints stores bonus points on progress, and setTeamProvider passes a team check to Teams.
 */
package com.tortavik.bsp_rankup.api;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.signal.Teams;
import com.tortavik.bsp_rankup.storage.Storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The surface other mods call into.
 */
public final class RankUpApi {

    public static final int API_VERSION = 2;

    private RankUpApi() {}

    public static int apiVersion() { return API_VERSION; }

    // ---- the ladder, as configured --------------------------------------

    public static String track(MinecraftServer server) {
        return SettingsLedger.settings(server).track();
    }

    /** The default ladder's ranks, lowest to highest. */
    public static List<RankInfo> ladder(MinecraftServer server) {
        Settings settings = SettingsLedger.settings(server);
        List<RankInfo> out = new ArrayList<>();
        // The loop position i becomes RankInfo.index, so indexes follow list order from lowest to
        // highest, and hasRank compares them.
        for (int i = 0; i < settings.ranks().size(); i++) out.add(info(settings.ranks().get(i), i));
        return out;
    }

    public static Optional<RankInfo> rank(MinecraftServer server, String group) {
        Settings settings = SettingsLedger.settings(server);
        int i = settings.indexOf(group);
        // A negative indexOf means the group is not a rung of the default ladder, so the result is
        // empty.
        return i < 0 ? Optional.empty() : Optional.of(info(settings.ranks().get(i), i));
    }

    // ---- players ---------------------------------------------------------

    /** The player's stored rank, looked up on the default ladder. */
    public static Optional<RankInfo> rankOf(MinecraftServer server, UUID player) {
        // Unlike the named-ladder rankOf, this reads the rank stored on progress rather than
        // computing it with RankEngine. A null stored rank is looked up as an empty string instead
        // of null.
        Progress progress = ProgressLedger.get(server).peek(player);
        return progress == null ? Optional.empty()
                : rank(server, progress.rank() == null ? "" : progress.rank());
    }

    /**
     * Held-at-or-above check. For example, a held index of 2 against an asked index of 1 gives
     * true. If either rank is missing, the result is false.
     */
    public static boolean hasRank(MinecraftServer server, UUID player, String group) {
        Optional<RankInfo> held = rankOf(server, player);
        Optional<RankInfo> asked = rank(server, group);
        return held.isPresent() && asked.isPresent()
                && held.get().index() >= asked.get().index();
    }

    public static ProgressInfo progressOf(MinecraftServer server, UUID player) {
        // Delegates to the named-ladder version using settings.first().name(). orElseThrow throws
        // NoSuchElementException if settings.ladder() does not resolve that name.
        return progressOf(server, player, SettingsLedger.settings(server).first().name()).orElseThrow();
    }

    // ---- ladders are first-class -----------------------------------------

    /** Every ladder the server runs. */
    public static List<LadderInfo> ladders(MinecraftServer server) {
        List<LadderInfo> out = new ArrayList<>();
        for (Ladder l : SettingsLedger.settings(server).ladders()) out.add(info(l));
        return out;
    }

    public static Optional<LadderInfo> ladderNamed(MinecraftServer server, String name) {
        Ladder l = SettingsLedger.settings(server).ladder(name);
        return l == null ? Optional.empty() : Optional.of(info(l));
    }

    /** A group's rung on one named ladder. */
    public static Optional<RankInfo> rank(MinecraftServer server, String ladder, String group) {
        Ladder l = SettingsLedger.settings(server).ladder(ladder);
        // A missing ladder maps to -1, so the ternary below never reaches l.ranks() with a null l.
        int i = l == null ? -1 : l.indexOf(group);
        return i < 0 ? Optional.empty() : Optional.of(info(l.ranks().get(i), i));
    }

    /** The player's rung on one named ladder. */
    public static Optional<RankInfo> rankOf(MinecraftServer server, UUID player, String ladder) {
        Settings settings = SettingsLedger.settings(server);
        Ladder l = settings.ladder(ladder);
        Progress progress = ProgressLedger.get(server).peek(player);
        if (l == null || progress == null) return Optional.empty();
        // Here the rung comes from RankEngine.rankOn(settings, l, progress), not from
        // progress.rank().
        int i = l.indexOf(RankEngine.rankOn(settings, l, progress));
        return i < 0 ? Optional.empty() : Optional.of(info(l.ranks().get(i), i));
    }

    public static boolean hasRank(MinecraftServer server, UUID player, String ladder, String group) {
        Optional<RankInfo> held = rankOf(server, player, ladder);
        Optional<RankInfo> asked = rank(server, ladder, group);
        return held.isPresent() && asked.isPresent()
                && held.get().index() >= asked.get().index();
    }

    /** The player's progress on one named ladder — empty unless that ladder exists. */
    public static Optional<ProgressInfo> progressOf(MinecraftServer server, UUID player, String ladder) {
        Settings settings = SettingsLedger.settings(server);
        Ladder l = settings.ladder(ladder);
        if (l == null) return Optional.empty();

        Progress progress = ProgressLedger.get(server).peek(player);
        // A player with no stored progress is reported from a fresh Progress instead of as empty,
        // so the only empty case is an unknown ladder.
        if (progress == null) progress = new Progress();  // no progress yet

        long points = RankEngine.points(settings, l, progress);

        // When no rung is held, current is -1, so rank is null and next becomes rung 0 of a
        // non-empty ladder. On a 3-rung ladder with current 2, next is null.
        int current = l.indexOf(RankEngine.rankOn(settings, l, progress));
        RankInfo rank = current < 0 ? null : info(l.ranks().get(current), current);
        RankInfo next = current + 1 < l.ranks().size()
                ? info(l.ranks().get(current + 1), current + 1)
                : null;
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Signal s : Signal.values()) {
            long n = progress.count(s);
            // Zero counts are left out. The LinkedHashMap keeps Signal declaration order.
            if (n != 0L) counts.put(s.key(), n);
        }
        // Points still needed are the next rung's points minus seasonPoints when that rung is
        // seasonal, or minus points otherwise, floored at 0. For example, 500 - 320 gives 180, and
        // 500 - 600 gives 0. With no next rung the value is 0.
        return Optional.of(new ProgressInfo(points, rank,
                next,
                next == null ? 0L : Math.max(0L, next.points()
                        - (next.seasonal() ? RankEngine.seasonPoints(settings, l, progress) : points)),
                counts,
                progress.bonus()));
    }

    // ---- awards ---------------------------------------------------------

    public static List<AwardInfo> awards(MinecraftServer server) {
        List<AwardInfo> out = new ArrayList<>();
        for (Award a : SettingsLedger.settings(server).awards()) {
            // keys() turns the award's signal set into a list ordered by Signal declaration.
            out.add(new AwardInfo(a.group(), a.displayName(), keys(a.counts()), a.points(), a.seasonal()));
        }
        return out;
    }

    public static boolean hasAward(MinecraftServer server, UUID player, String group) {
        Progress progress = ProgressLedger.get(server).peek(player);
        // The lookup uses the group lowercased under Locale.ROOT, so mixed-case input matches only
        // awards stored under lowercase keys.
        return progress != null && progress.hasAward(group.toLowerCase(Locale.ROOT));
    }

    public static List<String> awardsOf(MinecraftServer server, UUID player) {
        Progress progress = ProgressLedger.get(server).peek(player);
        // List.copyOf returns an unmodifiable list, in the order of the award map's key set.
        return progress == null ? List.of() : List.copyOf(progress.awards().keySet());
    }

    // ---- mutations -------------------------------------------------------

    public static long pointsOf(MinecraftServer server, UUID player) {
        // Goes through the default ladder's progressOf, so the value is RankEngine.points for that
        // ladder, and it throws if that ladder cannot be resolved.
        return progressOf(server, player).points();
    }

    /** Positive or negative; zero does nothing. */
    public static void addPoints(MinecraftServer server, UUID player, long points, String reason) {
        // Zero returns before both the log line and the write.
        if (points == 0L) return;
        // The reason only reaches the debug log and is not stored.
        BSPRankUp.LOGGER.debug("{} points for {}: {}", points, player, reason);
        // Stored as bonus points on the player's progress.
        ProgressLedger.get(server).addBonus(player, points);
    }

    // ---- teams & server identity ------------------------------------------

    /** Every signal key, in declaration order. */
    public static List<String> signalKeys() {
        List<String> out = new ArrayList<>();
        for (Signal s : Signal.values()) out.add(s.key());
        return out;
    }

    /** Register (or clear, with null) this network's definition of "same team". */
    public static void setTeamProvider(@Nullable TeamProvider provider) {
        // The method reference adapts TeamProvider to the form Teams.setProvider takes, and null
        // is passed through unchanged.
        Teams.setProvider(provider == null ? null : provider::sameTeam);
    }

    /** True if a team provider is registered. */
    public static boolean hasTeamProvider() {
        return Teams.isRegistered();
    }

    /** Whether shared storage is enabled (see {@link #serverId()}). */
    public static boolean isShared() {
        return Storage.enabled();
    }

    /** This server's identity in the shared store — null when no store is active. */
    @Nullable
    public static String serverId() {
        Storage s = Storage.active();
        // Returns null when Storage.active() has no store.
        return s == null ? null : s.serverId();
    }

    // ---- internals --------------------------------------------------------

    static LadderInfo info(Ladder l) {
        List<RankInfo> rungs = new ArrayList<>();
        for (int i = 0; i < l.ranks().size(); i++) rungs.add(info(l.ranks().get(i), i));
        // The rungs' indexes are their positions in l.ranks(), which matches what the rank lookups
        // return.
        return new LadderInfo(l.name(), l.track(), keys(l.counts()), rungs, l.titlePriority());
    }

    private static List<String> keys(Set<Signal> signals) {
        List<String> out = new ArrayList<>();
        // Iterating Signal.values() instead of the set gives declaration order whatever order the
        // set iterates in.
        for (Signal s : Signal.values()) if (signals.contains(s)) out.add(s.key());
        return out;
    }

    static RankInfo info(Rank rank, int index) {
        // The index comes from the caller's list position, because Rank does not carry one.
        return new RankInfo(rank.group(), rank.displayName(), index, rank.points(), rank.seasonal());
    }
}
