package com.tortavik.bsp_rankup.network;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.rank.Holders;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.Storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Server side: builds the rank view packets the client renders and sends them.
 */
public final class RankSync {

    private RankSync() {}

    /**
     * Resync a player after a state change — unless one went out within
     * {@link #MIN_REFRESH_TICKS}.
     */
    static void refresh(ServerPlayer player) {
        // Throttled per player UUID by the server tick counter. A refused refresh is dropped, not
        // queued.
        if (allowRefresh(player.m_20148_(), player.f_8924_.m_129921_())) {
            send(player, false);
        }
    }

    /** Server ticks between two refreshes of one player. */
    public static final int MIN_REFRESH_TICKS = 10;

    private static final java.util.Map<java.util.UUID, Integer> LAST_REFRESH =
            new java.util.HashMap<>();

    /**
     * Whether {@code player} may be refreshed now, claiming the slot if so. A tick count
     * behind the stored one always allows the refresh.
     */
    public static boolean allowRefresh(java.util.UUID player, int now) {
        Integer last = LAST_REFRESH.get(player);
        // The cooldown applies only when the stored tick is at or before now. With last = 100: now
        // = 105 is refused, now = 110 is allowed, and now = 50 (counter behind) is allowed.
        if (last != null && now - last >= 0 && now - last < MIN_REFRESH_TICKS) {
            return false;
        }
        // Each allowed refresh restarts the 10-tick window.
        LAST_REFRESH.put(player, now);
        return true;
    }

    /** Forget a player's cooldown once they log out. */
    public static void forget(java.util.UUID player) {
        // Without this call, an entry stays in the map for as long as the server runs.
        LAST_REFRESH.remove(player);
    }

    /**
     * Bypasses the cooldown and does not record a tick, so opening the view always sends.
     */
    public static void open(ServerPlayer player) {
        send(player, true);
    }

    static void send(ServerPlayer player, boolean open) {
        RankUpNetwork.sendTo(player, view(player.f_8924_, player.m_20148_(), open));
    }

    /** The view packet for {@code player}. */
    public static RankViewPacket view(MinecraftServer server, UUID player, boolean open) {
        Settings settings = SettingsLedger.settings(server);
        ProgressLedger ledger = ProgressLedger.get(server);
        // A player with no stored progress is shown as a fresh Progress, not skipped.
        Progress p = ledger.peek(player);
        if (p == null) {
            p = new Progress();
        }
        Map<String, Integer> holders = Holders.of(server);

        Map<String, Long> counts = new LinkedHashMap<>();
        for (com.tortavik.bsp_rankup.progress.Signal s
                : com.tortavik.bsp_rankup.progress.Signal.values()) {
            counts.put(s.key(), p.count(s));
        }

        long points = RankEngine.points(settings, p);
        long seasonPoints = RankEngine.seasonPoints(settings, p);
        // If indexOf returns -1, the "next" rank below is the first rank.
        int current = settings.indexOf(p.rank());
        List<RankViewPacket.Fastest> fastest = new ArrayList<>();
        if (current + 1 < settings.ranks().size()) {
            Rank next = settings.ranks().get(current + 1);
            // A seasonal next rank is measured against season points. A negative gap is clamped to
            // 0, which yields an empty shortlist.
            long toGo = next.points() - (next.seasonal() ? seasonPoints : points);
            fastest = fastest(settings, Math.max(0, toGo));
        }

        // Per-ladder standings, in settings order.
        List<RankViewPacket.LadderView> ladders = new ArrayList<>();
        for (Ladder l : settings.ladders()) {
            long lp = RankEngine.points(settings, l, p);
            long ls = RankEngine.seasonPoints(settings, l, p);
            int at = l.indexOf(RankEngine.rankOn(settings, l, p));
            List<RankViewPacket.Fastest> ways = List.of();
            if (at + 1 < l.ranks().size()) {
                Rank next = l.ranks().get(at + 1);
                ways = fastest(settings, l,
                        Math.max(0, next.points() - (next.seasonal() ? ls : lp)));
            }
            // No rank on this ladder shows an empty group.
            String held = at < 0 ? "" : l.ranks().get(at).group();
            // The LuckPerms prefix at the ladder's own title priority.
            String title = LuckPermsBridge.isPresent()
                    ? LuckPermsBridge.prefixOf(player, l.titlePriority()).orElse("")
                    : "";
            ladders.add(new RankViewPacket.LadderView(cut(l.name(), 32), held,
                    RankEngine.rankedAtOn(settings, l, p), lp, ls, ways, cut(title, 64),
                    PrefixDisplay.imageIdFor(server, title)));
        }

        // Awards in settings order, reached or not.
        List<RankViewPacket.AwardView> awards = new ArrayList<>();
        for (com.tortavik.bsp_rankup.settings.Award a : settings.awards()) {
            Long reachedAt = p.awards().get(a.group());
            long have = a.seasonal()
                    ? RankEngine.seasonPoints(settings, a, p)
                    : RankEngine.points(settings, a, p);
            awards.add(new RankViewPacket.AwardView(a.group(), reachedAt != null,
                    reachedAt == null ? 0 : reachedAt, have));
        }

        // The image lookup uses the untruncated title, so a title longer than 64 characters still
        // finds its image.
        String fullTitle = shownTitle(settings, player);
        String title = cut(fullTitle, 64);
        // Image id for the full title, taken before the text is cut.
        String titleImage = PrefixDisplay.imageIdFor(server, fullTitle);
        // A null active storage sends an empty server id.
        String serverId = cut(Storage.active() == null ? "" : Storage.active().serverId(), 64);
        Map<String, String> kits = new LinkedHashMap<>();
        for (com.tortavik.bsp_rankup.compat.BspCore.KitInfo k
                : com.tortavik.bsp_rankup.compat.BspCore.kitsForViews(server)) {
            kits.put(cut(k.id(), 64), cut(k.name(), 64));
        }
        return new RankViewPacket(settingsTag(settings), holders, counts, p.bonus(),
                points, seasonPoints, p.seasonBase() != 0 || p.season() != 0,
                p.rank() == null ? "" : p.rank(), p.rankedAtMs(),
                title, titleImage, p.pending().size(), fastest, serverId,
                ledger.lastEndedSeason() + 1, open, kits, ladders, awards);
    }

    /**
     * The strongest title the player carries: the LuckPerms prefix at the highest ladder
     * or award title priority that has one.
     */
    static String shownTitle(Settings settings, UUID player) {
        if (!LuckPermsBridge.isPresent()) {
            return "";
        }
        // Highest priority first. The set merges equal priorities, so each is queried once.
        java.util.TreeSet<Integer> priorities =
                new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
        for (Ladder l : settings.ladders()) {
            priorities.add(l.titlePriority());
        }
        if (!settings.awards().isEmpty()) {
            priorities.add(RankEngine.awardTitlePriority(settings));
        }
        for (int priority : priorities) {
            java.util.Optional<String> t = LuckPermsBridge.prefixOf(player, priority);
            if (t.isPresent()) {
                return t.get();
            }
        }
        return "";
    }

    /**
     * The settings' NBT, built once per settings instance.
     */
    @Nullable
    private static Settings taggedFor;
    @Nullable
    private static CompoundTag tag;

    /**
     * The cache is keyed by object identity. A new Settings instance rebuilds the tag, but the
     * same instance changed in place keeps returning the old tag. All callers share the returned
     * tag.
     */
    public static synchronized CompoundTag settingsTag(Settings settings) {
        if (settings != taggedFor) {
            tag = settings.save();
            taggedFor = settings;
        }
        return tag;
    }

    /** The shortlist: up to three fastest ways to cover {@code toGo} points. */
    public static List<RankViewPacket.Fastest> fastest(Settings settings, long toGo) {
        return fastest(settings, null, toGo);
    }

    /** {@code null} counts everything; a ladder restricts the ways to its own tallies. */
    public static List<RankViewPacket.Fastest> fastest(Settings settings,
            @Nullable com.tortavik.bsp_rankup.settings.Ladder ladder, long toGo) {
        List<RankViewPacket.Fastest> out = new ArrayList<>();
        // Nothing left to earn gives an empty list.
        if (toGo <= 0) {
            return out;
        }
        List<com.tortavik.bsp_rankup.progress.Signal> on = new ArrayList<>();
        for (com.tortavik.bsp_rankup.progress.Signal s
                : com.tortavik.bsp_rankup.progress.Signal.values()) {
            SignalSetting v = settings.signal(s);
            // Zero points or zero per would break the ratio sort and the step division below, so
            // such signals are excluded.
            if (v.on() && v.points() > 0 && v.per() > 0
                    && (ladder == null || ladder.counts(s))) {
                on.add(s);
            }
        }
        // Most points per unit of work first — the signal that advances you fastest.
        on.sort(java.util.Comparator.comparingDouble(
                (com.tortavik.bsp_rankup.progress.Signal s) ->
                        (double) settings.signal(s).points() / settings.signal(s).per()).reversed());
        // After the descending points-per-unit sort, the first three are the fastest.
        for (var s : on.subList(0, Math.min(3, on.size()))) {
            SignalSetting v = settings.signal(s);
            // Ceiling division, then scaled by per. Example: toGo = 25, points = 10, per = 2 gives
            // steps = 3 and an amount of 6.
            long steps = (toGo + v.points() - 1) / v.points();
            out.add(new RankViewPacket.Fastest(s.key(), steps * v.per()));
        }
        return out;
    }

    /**
     * Returns s unchanged when it fits, otherwise its first max chars. A null s throws.
     */
    public static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
