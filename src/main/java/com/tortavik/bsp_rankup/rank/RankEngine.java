package com.tortavik.bsp_rankup.rank;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.api.RankInfo;
import com.tortavik.bsp_rankup.api.event.RankChangedEvent;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.util.Players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a player's points, works out what rank on each ladder they have earned, and carries the player
 * there — handing out rewards on the way.
 */
public final class RankEngine {

    /** A rank-up on a ladder, passed to rank-up listeners. */
    public record RankUp(MinecraftServer server, UUID player, Ladder ladder, @Nullable Rank from, Rank to) {
        /** The rank before this, or {@code null} when the player had none on the ladder. */
        @Nullable
        public Rank from() {
            return from;
        }
    }

    /** A milestone reached, passed to award listeners. */
    public record AwardReached(MinecraftServer server, UUID player, Award award) {
    }

    /**
     * Copy-on-write lists let listeners be added or removed while a notification is running
     * through them.
     */
    private static final List<Consumer<RankUp>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AwardReached>> AWARD_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Component>> ANNOUNCE_LISTENERS = new CopyOnWriteArrayList<>();

    /** Keys ({@code "<uuid>/<ladder>"} or {@code "<uuid>/award:<group>"}) of LuckPerms calls still in flight. */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    private static long lastWarnMs;

    private RankEngine() {
    }

    /** Hooks the engine to progress and settings changes, and to player rows read from storage. */
    public static void init() {
        ProgressLedger.onChange(RankEngine::onChange);
        SettingsLedger.onChange(RankEngine::onSettingsChanged);
        // A login waiting for its row runs its login-time checks once the row is read.
        Storage.onPlayerRead((server, player) -> {
            var online = Players.online(server, player);
            // The mark must be removed before onLogin runs, because check returns at once for any
            // player still in AWAITING_ROW.
            if (AWAITING_ROW.remove(player)) {
                if (online != null) onLogin(online);
            } else if (online != null) {
                // A row read for a player already online: hand out any rewards waiting for them.
                Rewards.givePending(online, SettingsLedger.settings(server), false);
            }
        });
    }

    /** Adds a listener for rank-ups on any ladder. */
    public static void onRankUp(Consumer<RankUp> listener) {
        LISTENERS.add(listener);
    }

    /** Removes a rank-up listener. */
    public static void removeListener(Consumer<RankUp> listener) {
        LISTENERS.remove(listener);
    }

    /** Adds a listener for milestones reached. */
    public static void onAward(Consumer<AwardReached> listener) {
        AWARD_LISTENERS.add(listener);
    }

    /** Removes a milestone listener. */
    public static void removeAwardListener(Consumer<AwardReached> listener) {
        AWARD_LISTENERS.remove(listener);
    }

    /** Adds a listener that receives every announcement broadcast by the engine. */
    public static void onAnnounce(Consumer<Component> listener) {
        ANNOUNCE_LISTENERS.add(listener);
    }

    /** Removes an announcement listener. */
    public static void removeAnnounceListener(Consumer<Component> listener) {
        ANNOUNCE_LISTENERS.remove(listener);
    }

    /**
     * Whether {@code player} gets their rank-ups broadcast: announcements are not switched off and the
     * player is online.
     */
    public static boolean announces(MinecraftServer server, Settings settings, UUID player) {
        // Only OFF switches announcements off; any other setting announces for online players.
        return settings.announce() != Settings.Announce.OFF && Players.isOnline(server, player);
    }

    /**
     * Tells an online player about a rank reached elsewhere, with the message a rank earned here gets, and
     * announces it when announcements are on. Returns whether the player is online.
     *
     * <p>{@code ladderLabel} is the ladder's label, or empty to leave it out.
     */
    public static boolean reachedElsewhere(MinecraftServer server, UUID player, String rankName, String ladderLabel) {
        ServerPlayer online = Players.online(server, player);
        if (online == null) return false;
        // An empty label picks the message without a ladder.
        boolean on = !ladderLabel.isEmpty();
        online.m_213846_(on ? Component.m_237110_("message.bsp_rankup.reached_on", rankName, ladderLabel)
                : Component.m_237110_("message.bsp_rankup.reached", rankName));
        if (announces(server, SettingsLedger.settings(server), player)) {
            announce(server, on
                    ? Component.m_237110_("message.bsp_rankup.announce_on", Players.name(server, player), rankName, ladderLabel)
                    : Component.m_237110_("message.bsp_rankup.announce", Players.name(server, player), rankName));
        }
        return true;
    }

    /** {@link #reachedElsewhere} for a milestone. */
    public static boolean awardReachedElsewhere(MinecraftServer server, UUID player, String awardName) {
        ServerPlayer online = Players.online(server, player);
        if (online == null) return false;
        online.m_213846_(Component.m_237110_("message.bsp_rankup.award", awardName));
        if (announces(server, SettingsLedger.settings(server), player)) {
            announce(server, Component.m_237110_("message.bsp_rankup.award_announce", Players.name(server, player), awardName));
        }
        return true;
    }

    /** Broadcasts the message to all players and passes it to the announcement listeners. */
    private static void announce(MinecraftServer server, Component message) {
        server.m_6846_().m_240416_(message, false);
        for (Consumer<Component> l : ANNOUNCE_LISTENERS) l.accept(message);
    }

    /** A player's total points on a ladder: their bonus, plus whatever the counted signals are worth. */
    public static long points(Settings settings, Ladder ladder, Progress progress) {
        // The bonus counts once, whatever signals the ladder counts.
        long total = progress.bonus();
        for (Signal s : Signal.values()) {
            if (ladder.counts(s)) total += settings.signal(s).pointsFor(progress.count(s));
        }
        return total;
    }

    /** A player's total points towards a milestone: their bonus plus whatever its counted signals are worth. */
    public static long points(Settings settings, Award award, Progress progress) {
        long total = progress.bonus();
        for (Signal s : Signal.values()) {
            if (award.counts(s)) total += settings.signal(s).pointsFor(progress.count(s));
        }
        return total;
    }

    /** Same as {@link #points(Settings, Ladder, Progress)} for the first ladder. */
    public static long points(Settings settings, Progress progress) {
        return points(settings, settings.first(), progress);
    }

    /** Whether {@code ladder} is the first ladder, whose rank is kept in the legacy progress fields. */
    public static boolean isFirst(Settings settings, Ladder ladder) {
        // Compared by name, so ladders from a reloaded Settings still match.
        return settings.first().name().equals(ladder.name());
    }

    /**
     * The group a player holds on {@code ladder}, or {@code null} when none. The first ladder reads the
     * legacy field; any other reads its own entry.
     */
    @Nullable
    public static String rankOn(Settings settings, Ladder ladder, Progress progress) {
        if (isFirst(settings, ladder)) return progress.rank();
        Progress.Held held = progress.otherRank(ladder.name());
        return held == null ? null : held.group();
    }

    /** When the player took their group on {@code ladder}, or {@code 0} when they never have. */
    public static long rankedAtOn(Settings settings, Ladder ladder, Progress progress) {
        if (isFirst(settings, ladder)) return progress.rankedAtMs();
        Progress.Held held = progress.otherRank(ladder.name());
        return held == null ? 0L : held.atMs();
    }

    /**
     * The points at which {@code ladder}'s season began. The first ladder reads the legacy field; the
     * others read their own entry.
     */
    public static long seasonBase(Settings settings, Ladder ladder, Progress progress) {
        return isFirst(settings, ladder) ? progress.seasonBase() : progress.otherBase(ladder.name());
    }

    /** The points earned on {@code ladder} this season, never below zero. */
    public static long seasonPoints(Settings settings, Ladder ladder, Progress progress) {
        // Clamped so points below the season's base read as zero: 40 points on a base of 100 gives
        // 0, not -60.
        return Math.max(0L, points(settings, ladder, progress) - seasonBase(settings, ladder, progress));
    }

    /** The points earned towards {@code award} this season, measured from the award's own base. */
    public static long seasonPoints(Settings settings, Award award, Progress progress) {
        // Each milestone's base is kept under its own key from Progress.awardKey.
        return Math.max(0L, points(settings, award, progress) - progress.otherBase(Progress.awardKey(award.group())));
    }

    /** The points earned on the first ladder this season. */
    public static long seasonPoints(Settings settings, Progress progress) {
        return seasonPoints(settings, settings.first(), progress);
    }

    /**
     * The highest rung on {@code ladder} that {@code points} reach without a gap, or {@code -1} before any.
     * Seasonal rungs test {@code seasonPoints}.
     */
    public static int rankIndex(Ladder ladder, long points, long seasonPoints) {
        int best = -1;
        List<Rank> ranks = ladder.ranks();
        for (int i = 0; i < ranks.size(); i++) {
            Rank r = ranks.get(i);
            // Rungs are climbed in order and the first one out of reach ends the climb, so a later
            // rung with a lower threshold is never skipped to. With thresholds 0, 100 and 50 and
            // 60 points, this returns 0: rung 1 needs 100, so rung 2 is never tested.
            if ((r.seasonal() ? seasonPoints : points) < r.points()) break;
            best = i;
        }
        return best;
    }

    /** The rung on the first ladder that {@code points} earn, or {@code -1} before any. */
    public static int rankIndex(Settings settings, long points, long seasonPoints) {
        return rankIndex(settings.first(), points, seasonPoints);
    }

    /** Same as {@code rankIndex(settings, points, points)}. */
    public static int rankIndex(Settings settings, long points) {
        // Seasonal rungs are tested against total points here.
        return rankIndex(settings, points, points);
    }

    /** A ladder's name with underscores as spaces and the first letter upper-cased. */
    public static String label(Ladder ladder) {
        String n = ladder.name().replace('_', ' ');
        // An empty name is returned as is, since charAt(0) would throw on it. For example,
        // "gold_tier" becomes "Gold tier".
        return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** The title priority for milestones: one below every ladder's. */
    public static int awardTitlePriority(Settings settings) {
        int lowest = Integer.MAX_VALUE;
        for (Ladder l : settings.ladders()) lowest = Math.min(lowest, l.titlePriority());
        // With priorities 10 and 5 this gives 4. With no ladders it gives Integer.MAX_VALUE - 1.
        return lowest - 1;
    }

    // ---- automatic rank-ups ----

    private static void onChange(ProgressLedger.Change change) {
        ProgressLedger.Kind k = change.kind();
        // Changes of these kinds bring no new points, and many are the engine's own writes; re-checking
        // them would loop.
        if (change.server() == null || k == ProgressLedger.Kind.RANK || k == ProgressLedger.Kind.PENDING
                || k == ProgressLedger.Kind.SEASON || k == ProgressLedger.Kind.REWARDED || k == ProgressLedger.Kind.AWARD
                || k == ProgressLedger.Kind.START_OVER) {
            return;
        }
        check(change.server(), change.player());
    }

    /** After a settings change, re-checks every online player on every running server. */
    private static void onSettingsChanged(Settings settings) {
        // Each server is re-checked on its own thread through execute.
        for (MinecraftServer server : SERVERS) server.execute(() -> checkOnline(server));
    }

    /** The servers now running, so a reload reaches every one of them. */
    private static final Set<MinecraftServer> SERVERS = new HashSet<>();

    public static void onServerStarted(MinecraftServer server) {
        SERVERS.add(server);
    }

    public static void onServerStopping(MinecraftServer server) {
        SERVERS.remove(server);
        // Calls still out when the server stops may never come back to remove their keys; clearing
        // them keeps a later start from treating them as in flight.
        IN_FLIGHT.clear();
    }

    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // With a store active the player's row arrives later; its arrival runs the login checks.
            if (Storage.active() != null) {
                awaitRow(player.m_20148_());
            } else {
                onLogin(player);
            }
        }
    }

    /** Players whose row is still on its way, so the read answering first knows whose checks to run. */
    private static final Set<UUID> AWAITING_ROW = new HashSet<>();

    /** Marks a login whose row arrives later, so its login-time checks wait for it. */
    public static void awaitRow(UUID player) {
        AWAITING_ROW.add(player);
    }

    /** Clears a mark a player left behind, so it cannot run a check for someone who has gone. */
    public static void forget(UUID player) {
        AWAITING_ROW.remove(player);
    }

    /** Hands out pending rewards, runs a due season reset and checks for rank-ups. */
    public static void onLogin(ServerPlayer player) {
        var settings = SettingsLedger.settings(player.f_8924_);
        Rewards.givePending(player, settings);
        // The reset runs before the check so the check measures against the new season's base.
        SeasonReset.atLogin(player.f_8924_, player.m_20148_());
        check(player.f_8924_, player.m_20148_());
    }

    // ---- setting a rank ----

    /**
     * Puts the player on {@code rank}, whichever ladder holds it, setting the LuckPerms group first when
     * LuckPerms is present. Points stay where they are and no rewards are given.
     *
     * <p>Resolves to whether it succeeded. A group no ladder recognises is left alone.
     */
    public static CompletableFuture<Boolean> assign(MinecraftServer server, UUID player, Rank rank) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladderOf(rank.group());
        // A group no ladder holds ends here, before any LuckPerms call.
        if (ladder == null) return CompletableFuture.completedFuture(false);

        // Without LuckPerms the group step counts as done.
        CompletableFuture<Boolean> apply = LuckPermsBridge.isPresent()
                ? LuckPermsBridge.setGroup(player, ladder.track(), rank.group())
                : CompletableFuture.completedFuture(true);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        apply.whenComplete((ok, err) -> server.execute(() -> {
            // The result may be null, so it is tested before unboxing.
            boolean success = err == null && ok != null && ok;
            if (success) {
                ProgressLedger ledger = ProgressLedger.get(server);
                // Read the rung before the write, for the event's starting rank.
                Progress before = ledger.peek(player);
                // A missing record is treated as holding no rung on the ladder.
                int from = ladder.indexOf(before == null ? null : rankOn(settings, ladder, before));
                setRung(server, settings, ladder, player, rank.group());
                // Only the Forge event fires here; rank-up listeners registered through onRankUp
                // are not called for an assign.
                post(server, player, settings, ladder, from, ladder.indexOf(rank.group()), RankChangedEvent.Cause.ADMIN);
            }
            // done completes on the server thread on every outcome, false included.
            done.complete(success);
        }));
        return done;
    }

    /**
     * Gives a player a milestone's group and marks the milestone held and rewarded, without handing out
     * its rewards. Resolves to whether the group was added or already held.
     */
    public static CompletableFuture<Boolean> giveAward(MinecraftServer server, UUID player, Award award) {
        CompletableFuture<LuckPermsBridge.Added> apply = LuckPermsBridge.isPresent()
                ? LuckPermsBridge.addGroup(player, award.group())
                : CompletableFuture.completedFuture(LuckPermsBridge.Added.ADDED);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        apply.whenComplete((added, err) -> server.execute(() -> {
            // ALREADY counts as success, like ADDED; only FAILED, an error or a null result fails.
            boolean ok = err == null && added != null && added != LuckPermsBridge.Added.FAILED;
            if (ok) {
                ProgressLedger ledger = ProgressLedger.get(server);
                // An earlier taking no longer holds once the milestone is given.
                ledger.setAwardTaken(player, award.group(), false);
                // ALREADY is not told apart from ADDED.
                ledger.setAward(player, award.group(), true, System.currentTimeMillis());
                // Marked rewarded so a later earning pays nothing for this group unless rewards
                // repeat each season.
                ledger.addRewarded(player, award.group());
                ServerPlayer online = Players.online(server, player);
                if (online != null) {
                    online.m_213846_(Component.m_237110_("message.bsp_rankup.award_given", award.displayName()));
                }
            }
            done.complete(ok);
        }));
        return done;
    }

    /**
     * Removes a milestone's group from a player and marks it taken, so the earning check does not give it
     * back. The player keeps their points. Resolves to whether the group was removed.
     */
    public static CompletableFuture<Boolean> takeAward(MinecraftServer server, UUID player, Award award) {
        CompletableFuture<Boolean> apply = LuckPermsBridge.isPresent()
                ? LuckPermsBridge.removeGroup(player, award.group())
                : CompletableFuture.completedFuture(true);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        apply.whenComplete((removed, err) -> server.execute(() -> {
            boolean ok = err == null && removed != null && removed;
            if (ok) {
                // The taken mark is what makes checkAward skip this milestone from now on.
                ProgressLedger.get(server).setAwardTaken(player, award.group(), true);
                // The milestone's title goes with it.
                Seasons.dropAwardTitle(server, SettingsLedger.settings(server), player, award);
                ServerPlayer online = Players.online(server, player);
                if (online != null) {
                    online.m_213846_(Component.m_237110_("message.bsp_rankup.award_taken", award.displayName()));
                }
            }
            done.complete(ok);
        }));
        return done;
    }

    /**
     * Records {@code group} as the player's rung on {@code ladder}: the first ladder in the legacy fields,
     * any other in its own entry.
     */
    static void setRung(MinecraftServer server, Settings settings, Ladder ladder, UUID player, @Nullable String group) {
        ProgressLedger ledger = ProgressLedger.get(server);
        if (isFirst(settings, ladder)) {
            ledger.setRank(player, group, System.currentTimeMillis());
        } else {
            ledger.setOtherRank(player, ladder.name(), group, System.currentTimeMillis());
        }
    }

    /** Checks every online player against every ladder. Run after a settings reload. */
    public static void checkOnline(MinecraftServer server) {
        for (var level : server.m_129785_()) {
            // The player list is copied first, so players joining or leaving during the loop do
            // not disturb it.
            for (var p : new ArrayList<>(level.m_6907_())) check(server, p.m_20148_());
        }
    }

    /**
     * Works out the rank a player's progress earns on each ladder and, for any ladder now past their
     * record, carries them there — set the group first, and only then pay its rewards out. Hands out
     * nothing when a group cannot be set. Then runs the same course over the milestones. A due season
     * reset for an online player runs instead.
     */
    public static void check(MinecraftServer server, UUID player) {
        Settings settings = SettingsLedger.settings(server);
        ProgressLedger ledger = ProgressLedger.get(server);
        // While the row is still loading its points are not known; the row's arrival runs the checks.
        if (AWAITING_ROW.contains(player)) return;
        Progress progress = ledger.peek(player);
        // With no record, an empty Progress is used, so a player never seen is checked from
        // nothing held.
        if (progress == null) progress = new Progress();

        // A due reset for an online player replaces this check. An offline player is still checked
        // against the old season; the reset then runs at their next login.
        if (Seasons.due(server, progress) && Players.isOnline(server, player)) {
            Seasons.apply(server, player);
            return;
        }
        // The player's LuckPerms groups, looked up at most once per check.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Set<String>[] groups = new Set[1];
        for (Ladder ladder : settings.ladders()) {
            checkLadder(server, settings, ladder, player, progress, groups);
        }
        for (Award award : settings.awards()) {
            checkAward(server, settings, award, player, progress);
        }
    }

    private static void checkLadder(MinecraftServer server, Settings settings, Ladder ladder, UUID player,
                                    Progress progress, Set<String>[] lookedUp) {
        int current = ladder.indexOf(rankOn(settings, ladder, progress));
        int target = rankIndex(ladder, points(settings, ladder, progress), seasonPoints(settings, ladder, progress));
        // This also covers points that fell below the held rung: the check only ever moves a
        // player up, never down.
        if (target <= current) {
            // Already where their points earn them — make sure LuckPerms still agrees.
            reapply(server, settings, ladder, player, current, lookedUp);
            return;
        }

        String key = player + "/" + ladder.name();
        // add returns false when the key is already present, so at most one LuckPerms call per
        // player and ladder is out at once. The key is removed in the callback, whatever the
        // outcome.
        if (!IN_FLIGHT.add(key)) return;

        // LuckPerms is set straight to the target group; the rungs in between are only recorded
        // and paid in complete.
        Rank to = ladder.ranks().get(target);
        // Captured before the call so the callback can tell whether a season reset ran while it
        // was out.
        int reset = SeasonReset.generation();
        CompletableFuture<Boolean> apply = LuckPermsBridge.isPresent()
                ? LuckPermsBridge.setGroup(player, ladder.track(), to.group())
                : CompletableFuture.completedFuture(true);
        apply.whenComplete((ok, err) -> server.execute(() -> {
            IN_FLIGHT.remove(key);
            // A season began while this was out, and the target was measured against the old one.
            if (reset != SeasonReset.generation()) return;
            if (err == null && ok != null && ok) {
                // current is the rung seen when this check ran; complete reads the held rung again
                // and starts from whichever is higher.
                complete(server, player, ladder.name(), current, target);
            } else {
                // Say so rather than sit silent: a track that does not hold the next rung would otherwise
                // never rank the player, with nothing in the log to say why.
                warn("LuckPerms did not put " + Players.name(server, player) + " on group '" + to.group()
                        + "' of track '" + ladder.track() + "'; the rank-up waits. Does the track hold that group?");
            }
        }));
    }

    /** Marks each rung up to {@code target} reached on {@code ladderName}, hands out its rewards, then check again. */
    private static void complete(MinecraftServer server, UUID player, String ladderName, int from, int target) {
        Settings settings = SettingsLedger.settings(server);
        // The ladder is looked up by name in the current settings, since a reload may have
        // replaced or removed it.
        Ladder ladder = settings.ladder(ladderName);
        if (ladder == null) return; // reloaded away while the LuckPerms call was out
        ProgressLedger ledger = ProgressLedger.get(server);
        List<Rank> ranks = ladder.ranks();

        // The rung held now may be further on than when the check ran; start from whichever is higher.
        Progress held = ledger.peek(player);
        int heldIndex = ladder.indexOf(held == null ? null : rankOn(settings, ladder, held));
        // Another completion or an assign may already have carried the player to or past the
        // target; nothing is paid twice.
        if (heldIndex >= target) return;
        from = Math.max(from, heldIndex);
        // With a single ladder, messages leave the ladder label out.
        boolean several = settings.ladders().size() > 1;
        // The rung being left, or null when the player had none.
        Rank previous = (from >= 0 && from < ranks.size()) ? ranks.get(from) : null;

        // The size bound covers a reload that shortened the ladder while the call was out.
        for (int i = from + 1; i <= target && i < ranks.size(); i++) {
            Rank rank = ranks.get(i);
            setRung(server, settings, ladder, player, rank.group());
            ServerPlayer online = Players.online(server, player);
            // Reaching the bottom rung from no rank is neither told nor announced; its rewards are still
            // handed over.
            boolean quiet = previous == null && i == 0;
            if (online != null && !quiet) {
                online.m_213846_(several
                        ? Component.m_237110_("message.bsp_rankup.reached_on", rank.displayName(), label(ladder))
                        : Component.m_237110_("message.bsp_rankup.reached", rank.displayName()));
            } else if (!quiet) {
                // An offline player gets a note to read later.
                ledger.addPending(player, List.of(Reward.reachedNote(rank.displayName(),
                        several ? label(ladder) : "")));
            }

            // Handed out rung by rung, only the first time a group is reached unless rewards are set to
            // be given again each season.
            Progress now = ledger.progress(player);
            // The progress is read again after setRung, so the rewarded set reflects this pass.
            if (settings.rewardsAgainEachSeason() || !now.rewarded().contains(rank.group())) {
                Rewards.give(server, player, rank.displayName(), rank.rewards(), settings, ladder.titlePriority());
                ledger.addRewarded(player, rank.group());
            }

            if (!quiet && announces(server, settings, player)) {
                announce(server, several
                        ? Component.m_237110_("message.bsp_rankup.announce_on",
                        Players.name(server, player), rank.displayName(), label(ladder))
                        : Component.m_237110_("message.bsp_rankup.announce", Players.name(server, player),
                        rank.displayName()));
            }

            RankUp up = new RankUp(server, player, ladder, previous, rank);
            for (Consumer<RankUp> l : LISTENERS) l.accept(up);
            // Each rung fires its own event, from the rung below it; leaving no rank gives a from
            // index of -1, which info turns into null.
            post(server, player, settings, ladder, i - 1, i, RankChangedEvent.Cause.EARNED);
            previous = rank;
        }

        // More may be earned already (a large points leap) — go again immediately.
        check(server, player);
    }

    /**
     * When the player holds a rung on {@code ladder} but LuckPerms shows no group on its track, sets the
     * recorded group again. Only for online players, with LuckPerms present and no call already in flight;
     * nothing is completed and nothing paid.
     */
    private static void reapply(MinecraftServer server, Settings settings, Ladder ladder, UUID player,
                                int current, Set<String>[] lookedUp) {
        String key = player + "/" + ladder.name();
        if (current < 0 || !LuckPermsBridge.isPresent() || !Players.isOnline(server, player)
                || IN_FLIGHT.contains(key)) return;
        if (lookedUp[0] == null) lookedUp[0] = LuckPermsBridge.groupsOf(player);
        Set<String> groups = lookedUp[0];
        // No groups at all is left alone.
        if (groups.isEmpty() || LuckPermsBridge.rankOn(groups, ladder.track()).isPresent()) return;

        Rank rank = ladder.ranks().get(current);
        IN_FLIGHT.add(key);
        // The key is dropped once the call ends, success or not; nothing is retried until a later
        // check.
        LuckPermsBridge.setGroup(player, ladder.track(), rank.group()).whenComplete((ok, err) -> server.execute(() -> IN_FLIGHT.remove(key)));
    }

    /** Awards one milestone when the player has earned it: grant the group first, then mark it and pay out. */
    private static void checkAward(MinecraftServer server, Settings settings, Award award, UUID player, Progress progress) {
        // Held, or taken off the player: not offered again by the earning check.
        if (progress.hasAward(award.group()) || progress.isAwardTaken(award.group())) return;
        // A group a ladder holds is not granted as a milestone.
        if (settings.ladderOf(award.group()) != null) return;
        // Seasonal milestones test this season's points, the rest total points; below the
        // threshold nothing happens.
        if ((award.seasonal() ? seasonPoints(settings, award, progress) : points(settings, award, progress)) < award.points()) return;

        String key = player + "/award:" + award.group();
        if (!IN_FLIGHT.add(key)) return;

        ProgressLedger ledger = ProgressLedger.get(server);
        int reset = SeasonReset.generation();
        CompletableFuture<LuckPermsBridge.Added> apply = LuckPermsBridge.isPresent()
                ? LuckPermsBridge.addGroup(player, award.group())
                : CompletableFuture.completedFuture(LuckPermsBridge.Added.ADDED);
        apply.whenComplete((added, err) -> server.execute(() -> {
            IN_FLIGHT.remove(key);
            // A season began while the add was out, so a seasonal milestone was measured against the old
            // season: take back a group this call added.
            if (reset != SeasonReset.generation() && award.seasonal()) {
                if (added == LuckPermsBridge.Added.ADDED && LuckPermsBridge.isPresent()) {
                    LuckPermsBridge.removeGroup(player, award.group());
                }
                return;
            }
            if (err == null && added != null && added != LuckPermsBridge.Added.FAILED) {
                // A reload may have swapped the settings while the call was out — the award may be gone.
                Settings now = SettingsLedger.settings(server);
                Award current = now.award(award.group());
                // Marked or taken while the call was out: nothing more to do.
                if (current == null || ledger.progress(player).hasAward(award.group())
                        || ledger.progress(player).isAwardTaken(award.group())) return;
                ledger.setAward(player, current.group(), true, System.currentTimeMillis());

                // This return also skips the AWARD_LISTENERS below, so listeners only hear of
                // milestones whose group this call added.
                if (added == LuckPermsBridge.Added.ALREADY) {
                    // The player already held the group: mark it rewarded without paying out.
                    ledger.addRewarded(player, current.group());
                    return;
                } else {
                    // A group rewarded before is not paid again unless rewards are set to repeat
                    // each season.
                    if (now.rewardsAgainEachSeason() || !ledger.progress(player).rewarded().contains(current.group())) {
                        Rewards.give(server, player, current.displayName(), current.rewards(), now, awardTitlePriority(now));
                        ledger.addRewarded(player, current.group());
                    }

                    ServerPlayer online = Players.online(server, player);
                    if (online != null) {
                        online.m_213846_(Component.m_237110_("message.bsp_rankup.award", current.displayName()));
                    } else {
                        ledger.addPending(player, List.of(Reward.earnedNote(current.displayName())));
                    }
                    if (announces(server, now, player)) {
                        announce(server, Component.m_237110_("message.bsp_rankup.award_announce",
                                Players.name(server, player), current.displayName()));
                    }
                }

                AwardReached reached = new AwardReached(server, player, current);
                for (Consumer<AwardReached> l : AWARD_LISTENERS) l.accept(reached);
            } else {
                // Say so rather than sit silent: a group LuckPerms never adds would otherwise leave the
                // player without the milestone, with nothing in the log to say why.
                warn("LuckPerms did not add group '" + award.group() + "' to " + Players.name(server, player)
                        + "; the award waits. Does the group exist?");
            }
        }));
    }

    /** Fires a {@link RankChangedEvent} on the Forge event bus. */
    public static void post(MinecraftServer server, UUID player, Settings settings,
                            Ladder ladder, int fromIdx, int toIdx, RankChangedEvent.Cause cause) {
        MinecraftForge.EVENT_BUS.post(new RankChangedEvent(
                server, player, ladder.name(),
                info(ladder, fromIdx), info(ladder, toIdx),
                cause));
    }

    /** {@link #post} for the first ladder. */
    public static void post(MinecraftServer server, UUID player, Settings settings,
                            int fromIdx, int toIdx, RankChangedEvent.Cause cause) {
        post(server, player, settings, settings.first(), fromIdx, toIdx, cause);
    }

    /** Builds the public {@link RankInfo} for a rank by index, or {@code null} for "unranked". */
    @Nullable
    private static RankInfo info(Ladder ladder, int index) {
        // Out-of-range indexes, -1 included, stand for no rank.
        if (index < 0 || index >= ladder.ranks().size()) return null;
        Rank r = ladder.ranks().get(index);
        return new RankInfo(r.group(), r.displayName(), index, r.points(), r.seasonal());
    }

    /** Warns at most once a minute, so a mis-pointed track cannot flood the log every check. */
    private static void warn(String message) {
        long now = System.currentTimeMillis();
        // lastWarnMs starts at 0, so the first warning always logs. Any warning within a minute of
        // a logged one is dropped, whatever its text.
        if (now - lastWarnMs > 60_000L) {
            lastWarnMs = now;
            BSPRankUp.LOGGER.warn(message);
        }
    }
}
