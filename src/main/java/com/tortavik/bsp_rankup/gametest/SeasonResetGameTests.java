package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.SeasonReset;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests of the season reset: every player started over on one server, and the shared rows on a network, where only
 * the server the reset came from rewrites them.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class SeasonResetGameTests {

    private static final String EMPTY = "empty";
    private static final String TRACK = "ru_ladder_track";
    private static final String PERM = "ru_sr_perm";
    private static final String SEASONAL = "ru_sr_seasonal";
    private static final String VIP = "ru_sr_vip";

    /** A season end that reports itself as a season reset, either from this server or heard from another. */
    public static final class ResetEnded extends SeasonEvent.Ended {
        private final boolean origin;

        public ResetEnded(MinecraftServer server, int endedNumber, boolean origin) {
            super(server, endedNumber, true, "test");
            this.origin = origin;
        }

        /**
         * BspCore.flag finds these getters by name, so they must keep exactly these names.
         */
        public boolean isSeasonReset() { return true; }
        public boolean isOrigin() { return origin; }
    }

    /** The reset getters are read by reflection, so a missing one reads as false rather than failing. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "season-reset-flags")
    public void the_reset_flags_are_read_by_reflection(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();

        // A plain season end has no such getter, and that must read as false rather than throw.
        h.m_246336_(!BspCore.flag(new SeasonEvent.Ended(server, 1, true, "test"), "isSeasonReset"),
                "a plain season end (or an older BSP-Core) is no season reset");
        h.m_246336_(!BspCore.flag(new SeasonEvent.Ended(server, 1, true, "test"), "isNoSuchGetter"),
                "a missing getter reads as false");
        // Any object without the getter reads false as well, not only a season end.
        h.m_246336_(!BspCore.flag(new Object(), "isOrigin"), "an object without the getter reads as false");

        h.m_246336_(BspCore.flag(new ResetEnded(server, 1, true), "isSeasonReset")
                        && BspCore.flag(new ResetEnded(server, 1, true), "isOrigin"),
                "a reset typed here reads both");
        h.m_246336_(BspCore.flag(new ResetEnded(server, 1, false), "isSeasonReset")
                        && !BspCore.flag(new ResetEnded(server, 1, false), "isOrigin"),
                "a reset heard from another server");
        h.m_177412_();
    }

    /** Adds a permanent and a seasonal award to the ladder, each with its own title. */
    private static Settings withAwards(Settings ladder) {
        // The numbers appear to be the points each award needs: 20 points earn only the permanent
        // award, and 60 earn both.
        return ladder.toBuilder()
                .award(Award.of(PERM, "Perm", Set.of(), 10L).withRewards(List.of(Reward.title("[P] "))))
                .award(Award.of(SEASONAL, "Seasonal", Set.of(), 55L).withSeasonal(true)
                        .withRewards(List.of(Reward.title("[S] "))))
                .build();
    }

    private static void createGroups() {
        if (LuckPermsBridge.isPresent()) {
            for (String g : List.of(PERM, SEASONAL, VIP)) {
                // The join makes sure the groups exist before any award or rung moves a player
                // into them.
                LuckPermsProvider.get().getGroupManager().createAndLoadGroup(g).join();
            }
        }
    }

    private static void deleteGroups(UUID... players) {
        if (!LuckPermsBridge.isPresent()) return;
        LuckPerms lp = LuckPermsProvider.get();
        for (UUID p : players) {
            var u = lp.getUserManager().getUser(p);
            // Only users LuckPerms has loaded are cleaned up; others have nothing cached.
            if (u != null) lp.getUserManager().cleanupUser(u);
        }
        for (String g : List.of(PERM, SEASONAL, VIP)) {
            var group = lp.getGroupManager().getGroup(g);
            if (group != null) lp.getGroupManager().deleteGroup(group).join();
        }
    }

    private static User user(UUID player) {
        UserManager users = LuckPermsProvider.get().getUserManager();
        User loaded = users.getUser(player);
        // Users who are not loaded, such as players who are not online, are loaded and waited for.
        return loaded != null ? loaded : users.loadUser(player).join();
    }

    private static Set<String> groups(UUID player) {
        return user(player).getNodes(NodeType.INHERITANCE).stream()
                .map(InheritanceNode::getGroupName).collect(Collectors.toSet());
    }

    private static Optional<String> prefix(UUID player, int priority) {
        return user(player).getNodes(NodeType.PREFIX).stream()
                .filter(n -> n.getPriority() == priority)
                .map(ChatMetaNode::getMetaValue)
                .findFirst();
    }

    /** Each batch starts and ends with no reset remembered by the ledger. */
    @BeforeBatch(m_177037_ = "season-reset")
    public static void beforeReset(ServerLevel level) {
        // Remembered resets live in the server's ledger, so one left over would turn the next
        // test's reset into a duplicate.
        ProgressLedger.get(level.m_7654_()).forgetResetsForTests();
    }

    @AfterBatch(m_177036_ = "season-reset")
    public static void afterReset(ServerLevel level) {
        ProgressLedger.get(level.m_7654_()).forgetResetsForTests();
    }

    @BeforeBatch(m_177037_ = "season-reset-network")
    public static void beforeNetwork(ServerLevel level) {
        ProgressLedger.get(level.m_7654_()).forgetResetsForTests();
    }

    @AfterBatch(m_177036_ = "season-reset-network")
    public static void afterNetwork(ServerLevel level) {
        ProgressLedger.get(level.m_7654_()).forgetResetsForTests();
    }

    /** The season the next reset ends: one past any season already ended or reset. */
    private static int nextReset(ProgressLedger ledger) {
        // A reset for a season the ledger already ended or reset counts as heard and is applied
        // once, so each test takes the next one. For example, last ended 4 and last reset 3 gives
        // 5.
        return Math.max(ledger.lastEndedSeason(), ledger.lastResetSeason()) + 1;
    }

    /**
     * The whole reset on one server: progress, rungs, rewards and the seasonal award are taken back, the seasons
     * survived and the permanent award kept, for the player online and one away alike; afterwards everything is
     * earned again.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 1200, m_177043_ = "season-reset")
    public void a_season_reset_starts_every_player_over(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();
        UUID away = UUID.randomUUID();
        LadderGameTests.install(server);
        createGroups();
        Settings settings = withAwards(SettingsLedger.settings(server));
        SettingsLedger.get(server).set(settings);
        // The priority is taken from the settings with the two awards added, the same ones just
        // set.
        int awardPriority = RankEngine.awardTitlePriority(settings);

        level.m_8834_(player);
        ProgressLedger ledger = ProgressLedger.get(server);
        // Resets remembered by any earlier work on this server would make this season look already
        // applied.
        ledger.forgetResetsForTests();
        RankEngine.onLogin(player);
        // The steps are lambdas and need an effectively final holder. The season is filled in only
        // when the reset is posted, from the ledger state at that tick.
        int[] season = new int[1];

        // A group outside the ladders, given before the climb, shows that the reset leaves such
        // groups in place.
        if (LuckPermsBridge.isPresent()) LuckPermsBridge.addGroup(id, VIP).join();
        // 20 points earn the permanent award.
        ledger.addBonus(id, 20L);
        h.m_177425_().m_177552_(() -> h.m_246336_(ledger.progress(id).hasAward(PERM),
                "the permanent award: " + ledger.progress(id)))
        // 60 points reach rung b and the seasonal award.
        .m_177562_(() -> ledger.addBonus(id, 40L))
        .m_177552_(() -> {
            Progress p = ledger.progress(id);
            // 20 plus 40 makes 60 points, enough for rung b and the seasonal award.
            h.m_246336_("ru_l_b".equals(p.rank()) && p.hasAward(SEASONAL)
                            && player.m_150109_().m_18947_(Items.f_42398_) == 3,
                    "on b with both awards and b's sticks: " + p);
            if (LuckPermsBridge.isPresent()) {
                // The award's title and b's title each show at their own priority.
                h.m_246336_(prefix(id, awardPriority).equals(Optional.of("[S] ")),
                        "the seasonal award's title shows: " + prefix(id, awardPriority));
                // Rung titles show at priority 1000, apart from the award title priority the
                // settings give.
                h.m_246336_(prefix(id, 1000).equals(Optional.of("[B] ")),
                        "and b's title: " + prefix(id, 1000));
            }
        })
        // Counts the reset keeps or takes back, and a second player who is not online.
        .m_177562_(() -> {
            ledger.add(id, Signal.SEASONS_SURVIVED, 2L);
            ledger.add(id, Signal.PLAYTIME, 7L);
            // This player is never online, so the reset has to reach them through the ledger
            // alone.
            ledger.addBonus(away, 60L);
        })
        .m_177552_(() -> h.m_246336_("ru_l_b".equals(ledger.progress(away).rank())
                        && ledger.progress(away).hasAward(SEASONAL),
                "the player away climbed too: " + ledger.progress(away)))
        .m_177562_(() -> cleanOnFailure(ledger, () -> {
        // The season is read from the ledger at the moment of posting, not when the sequence is
        // built.
        season[0] = nextReset(ledger);
        MinecraftForge.EVENT_BUS.post(new ResetEnded(server, season[0], true));

        Progress p = ledger.progress(id);
        // Only the seasons survived are kept, counting the season just ended.
        h.m_246336_(p.counts().equals(Map.of(Signal.SEASONS_SURVIVED, 3L)),
                "only the seasons survived are kept, one more: " + p.counts());
        h.m_246336_(p.bonus() == 0 && p.rank() == null && p.otherRanks().isEmpty()
                        && p.rewarded().isEmpty() && p.pending().isEmpty(),
                "no bonus, rung, rewards had or waiting: " + p);
        h.m_246336_(p.season() == season[0] && p.seasonBase() == 0 && p.otherBases().isEmpty(),
                "the season ended is recorded, every base at zero: " + p);
        h.m_246336_(p.hasAward(PERM) && !p.hasAward(SEASONAL),
                "the permanent award is kept, the seasonal one taken back: " + p.awards());

        // Players not online are reset too.
        Progress q = ledger.progress(away);
        // The player away had survived no season before, so the reset leaves them with 1.
        h.m_246336_(q.rank() == null && q.bonus() == 0 && q.count(Signal.SEASONS_SURVIVED) == 1
                        && q.hasAward(PERM) && !q.hasAward(SEASONAL),
                "the player away too: " + q);

        h.m_246336_(ledger.lastResetSeason() == season[0] && ledger.lastEndedSeason() == season[0],
                "the reset is remembered");
        }))
        .m_177552_(() -> {
            if (LuckPermsBridge.isPresent()) {
                Set<String> mine = groups(id);
                h.m_246336_(mine.contains("ru_l_a") && !mine.contains("ru_l_b")
                                && !mine.contains(SEASONAL),
                        "LuckPerms: back to the first rung, the seasonal award gone: " + mine);
                // The permanent award is kept and nothing granted outside the ladders is taken away.
                h.m_246336_(mine.contains(PERM) && mine.contains(VIP),
                        "the permanent award and the group off the ladders stay: " + mine);
                // b's title goes with b, and the kept award's title shows again.
                h.m_246336_(prefix(id, 1000).isEmpty(), "b's title went with b: " + prefix(id, 1000));
                // With the seasonal award gone, the award title priority shows the permanent
                // award's title instead.
                h.m_246336_(prefix(id, awardPriority).equals(Optional.of("[P] ")),
                        "the kept award's title shows again: " + prefix(id, awardPriority));

                Set<String> theirs = groups(away);
                h.m_246336_(theirs.contains("ru_l_a") && !theirs.contains("ru_l_b")
                                && !theirs.contains(SEASONAL) && theirs.contains(PERM),
                        "the player away is moved too: " + theirs);
            }
        })
        // The same reset heard again is applied only once.
        .m_177562_(() -> cleanOnFailure(ledger, () -> {
        // The same season posted again, this time as heard from another server, must not count a
        // fourth season.
        MinecraftForge.EVENT_BUS.post(new ResetEnded(server, season[0], false));
        h.m_246336_(ledger.progress(id).count(Signal.SEASONS_SURVIVED) == 3,
                "a reset heard twice counts once: " + ledger.progress(id));

        // The next check climbs back to the first rung.
        RankEngine.check(server, id);
        })).m_177552_(() -> {
            h.m_246336_("ru_l_a".equals(ledger.progress(id).rank())
                            && ledger.progress(id).rewarded().contains("ru_l_a"),
                    "the next check climbs to the first rung: " + ledger.progress(id));
        })
        .m_177562_(() -> ledger.addBonus(id, 60L))
        .m_177552_(() -> {
            Progress p = ledger.progress(id);
            // b reached again runs its rewards again.
            h.m_246336_("ru_l_b".equals(p.rank()) && player.m_150109_().m_18947_(Items.f_42398_) == 6,
                    "b reached again gives its rewards again: " + p + ", sticks "
                            + player.m_150109_().m_18947_(Items.f_42398_));
            h.m_246336_(p.hasAward(SEASONAL),
                    "the seasonal award is earned again on this season's points: " + p.awards());
        })
        // Clean up for the next test.
        .m_177562_(() -> {
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            // The player away is not online, so they are cleared from the ledger here directly.
            ledger.reset(away);
            ledger.forgetResetsForTests();
            LadderGameTests.uninstall(server, id);
            deleteGroups(id, away);
        })
        .m_177543_();
    }

    /**
     * On a network only the server the reset came from rewrites the shared rows; another server starts over its own
     * copy, and a stale row read there starts over as it is read. A failed pass is tried again, writes from before the
     * reset are refused, and a player whose LuckPerms move was lost is put right at their login.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 600, m_177043_ = "season-reset-network")
    public void only_the_origin_rewrites_the_shared_rows(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        LadderGameTests.install(server);
        createGroups();
        Settings settings = withAwards(SettingsLedger.settings(server));
        SettingsLedger.get(server).set(settings);
        ProgressLedger ledger = ProgressLedger.get(server);
        ledger.forgetResetsForTests();

        MemoryBackend db = new MemoryBackend();
        UUID row = UUID.randomUUID();
        UUID local = UUID.randomUUID();
        UUID later = UUID.randomUUID();
        UUID stray = UUID.randomUUID();

        // The network steps run before the sequence is built, so a failure here would skip its
        // cleanup. The remembered resets are forgotten before it is thrown on.
        try {
            networkSteps(h, server, settings, ledger, db, row, local, later, stray);
        } catch (RuntimeException | Error e) {
            ledger.forgetResetsForTests(); // never leave another test a season to be told of
            throw e;
        }

        // The LuckPerms moves are checked a tick later, then everything is cleaned up.
        h.m_177425_()
                .m_177552_(() -> {
                    if (LuckPermsBridge.isPresent()) {
                        Set<String> theirs = groups(row);
                        h.m_246336_(theirs.contains("ru_l_a") && !theirs.contains("ru_l_b"),
                                "a player only the rows know is moved in LuckPerms: " + theirs);
                        // A player whose move was lost is put right at their login.
                        Set<String> strays = groups(stray);
                        h.m_246336_(strays.contains("ru_l_a") && !strays.contains("ru_l_b")
                                        && !strays.contains(SEASONAL),
                                "a player whose move was lost is put right at their login: " + strays);
                    }
                })
                .m_177562_(() -> {
                    ledger.reset(row);
                    ledger.reset(local);
                    ledger.reset(later);
                    ledger.reset(stray);
                    ledger.forgetResetsForTests();
                    LadderGameTests.uninstall(server, local);
                    deleteGroups(row, local, later, stray);
                })
                .m_177543_();
    }

    /** Runs the checks; if one fails, the remembered resets are forgotten before the failure is thrown on. */
    private static void cleanOnFailure(ProgressLedger ledger, Runnable checks) {
        try {
            checks.run();
        } catch (RuntimeException | Error e) {
            ledger.forgetResetsForTests();
            throw e;
        }
    }

    /**
     * The network steps on a memory database shared by two storages: "beta" hears the first reset from elsewhere,
     * "alpha" is the origin of the second and rewrites the shared rows.
     */
    private static void networkSteps(GameTestHelper h, MinecraftServer server, Settings settings,
            ProgressLedger ledger, MemoryBackend db, UUID row, UUID local, UUID later, UUID stray) throws Exception {
        int first = nextReset(ledger);
        int second = first + 1;

        // A shared row from the season before the first reset, with a rung, rewards and both awards.
        db.addCount(row, Signal.PLAYTIME.key(), 100);
        // One season survived becomes 2 when beta starts the row over. It stays 2 after the second
        // reset because the row played no season in between.
        db.addCount(row, Signal.SEASONS_SURVIVED.key(), 1);
        db.addBonus(row, 5);
        db.setRank(row, "ru_l_b", 7L);
        db.setRewarded(row, "ru_l_a,ru_l_b");
        // The row's season is one before the first reset, which makes it stale as soon as beta
        // hears that reset.
        db.setSeason(row, first - 1, 3L, 4L);
        // The ladders column is written as lines of award name, a tab and a number. The row holds
        // both awards here, and after the origin's pass only the permanent one with its 9 is left.
        db.setLadders(row, new StorageBackend.LadderValue("", "", PERM + '\t' + 9 + '\n' + SEASONAL + '\t' + 10 + '\n'));

        Storage beta = Storage.startWith(server, db, "beta");
        // The drain clears whatever starting the storage queued, so later checks see only what the
        // steps write.
        beta.drain();
        try {
            ledger.addBonus(local, 5);
            // Heard from elsewhere, beta starts over only this server's copy and leaves the shared
            // rows to the origin.
            SeasonReset.apply(server, first, false, beta);

            h.m_246336_(ledger.progress(local).bonus() == 0, "this server's copy started over: " + ledger.progress(local));
            beta.drain();
            // The bonus added before the reset is dropped from the queue rather than written after
            // it.
            h.m_246336_(db.loadPlayer(local) == null,
                    "the change from before the reset was never written: " + db.loadPlayer(local));

            StorageBackend.PlayerRow untouched = db.loadPlayer(row);
            h.m_246336_(untouched != null && "ru_l_b".equals(untouched.rank()) && untouched.season() == first - 1,
                    "the shared row is not this server's to change: " + untouched);

            // Read by beta, the stale row starts over as it is read.
            beta.loadPlayer(row);
            beta.drain();

            Progress read = ledger.progress(row);
            h.m_246336_(read.rank() == null && read.bonus() == 0 && read.count(Signal.PLAYTIME) == 0
                            && read.count(Signal.SEASONS_SURVIVED) == 2,
                    "a stale row read here starts over as it is read: " + read);
            h.m_246336_(read.hasAward(PERM) && !read.hasAward(SEASONAL)
                            && read.rewarded().isEmpty() && read.season() == first,
                    "with its permanent award only: " + read);

            // The row is put right too, so the next read does not start it over again.
            StorageBackend.PlayerRow fixed = db.loadPlayer(row);
            h.m_246336_(fixed != null && fixed.rank() == null && fixed.resetSeason() == first
                            && fixed.counts().equals(Map.of(Signal.SEASONS_SURVIVED.key(), 2L))
                            && fixed.rewarded() == null,
                    "and put right in the row, so the next read does not start it over again: " + fixed);

            // A second read must leave the count at 2, which shows the row is not started over
            // again.
            beta.loadPlayer(row);
            beta.drain();
            h.m_246336_(ledger.progress(row).count(Signal.SEASONS_SURVIVED) == 2
                            && db.loadPlayer(row).counts().equals(Map.of(Signal.SEASONS_SURVIVED.key(), 2L)),
                    "read again: as it is");
        } finally {
            // The storage is closed even after a failed check, so alpha later works on the same
            // database alone.
            beta.close();
        }

        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        try {
            // The origin's pass over the shared rows fails once and is tried again.
            db.setFailing(true);
            SeasonReset.apply(server, second, true, alpha);
            // The pending season is set as soon as the pass is started, before any drain.
            h.m_246336_(ledger.pendingSharedReset() == second,
                    "the pass over the rows is remembered until it is written");
            alpha.drain();
            h.m_246336_(alpha.sharedResetWaiting(), "a failed pass waits to be tried again");

            db.setFailing(false);
            alpha.drain();
            h.m_246336_(!alpha.sharedResetWaiting() && ledger.pendingSharedReset() == 0, "tried again and written");

            StorageBackend.PlayerRow r = db.loadPlayer(row);
            h.m_246336_(r != null && r.rank() == null && r.rankedAt() == 0 && r.bonus() == 0
                            && r.rewarded() == null && r.pendingJson() == null, "the row starts over: " + r);
            // The seasons survived are not counted again for a season this row did not play.
            h.m_246336_(r.counts().equals(Map.of(Signal.SEASONS_SURVIVED.key(), 2L)),
                    "only the seasons survived, not counted again for a season not played: " + r.counts());
            h.m_246336_(r.resetSeason() == second && r.season() == second
                            && r.seasonBase() == 0 && r.scorePeak() == 0,
                    "marked with the season the reset ended: " + r);

            // A write marked with an earlier reset is refused; one marked with this reset is written.
            StorageBackend.PlayerWrite behind = new StorageBackend.PlayerWrite(row, false,
                    Map.of(Signal.PLAYTIME.key(), 50L), 0L, new StorageBackend.RankValue("ru_l_c", 1L),
                    null, null, null, null, first, false);
            // The returned list holds the writes that were applied, so empty means refused and one
            // entry means written.
            h.m_246336_(db.write(List.of(behind)).isEmpty() && db.loadPlayer(row).rank() == null
                            && db.count(row, Signal.PLAYTIME.key()) == 0,
                    "an old rank from a server that has not heard yet is refused: " + db.loadPlayer(row));

            StorageBackend.PlayerWrite heard = new StorageBackend.PlayerWrite(row, false,
                    Map.of(Signal.PLAYTIME.key(), 2L), 0L, null, null, null, null, null, second, false);
            h.m_246336_(db.write(List.of(heard)).size() == 1 && db.count(row, Signal.PLAYTIME.key()) == 2,
                    "a change made after the reset is written");

            // r was read before the two writes above, so it shows the ladders as the reset left
            // them.
            h.m_246336_(r.ladders() != null && r.ladders().rankMap().isEmpty() && r.ladders().baseMap().isEmpty()
                            && r.ladders().awardMap().equals(Map.of(PERM, 9L)),
                    "no later rung or base, the permanent award kept: " + r.ladders());

            // A row first written after the reset carries the reset's marker.
            db.write(List.of(new StorageBackend.PlayerWrite(later, false,
                    Map.of(Signal.PLAYTIME.key(), 4L), 0L, null, null, null, null, null, second, false)));
            h.m_246336_(db.loadPlayer(later).resetSeason() == second,
                    "a row first written after the reset carries its marker");

            // The reset's rewrite of a row already started over for it is left out.
            alpha.startOverShared(second, settings);
            alpha.drain();
            // A rewrite flagged as the reset's own, marked with the season this row was already
            // started over for, must be refused. Otherwise the seasons survived would be counted
            // twice and the playtime written since would be wiped.
            StorageBackend.PlayerWrite again = new StorageBackend.PlayerWrite(row, true,
                    Map.of(), 0L, null, null, new StorageBackend.SeasonValue(second, 0L, 0L), null, null, second, true);
            h.m_246336_(db.write(List.of(again)).isEmpty(),
                    "the reset's rewrite of a row already started over for it is left out");
            h.m_246336_(db.count(row, Signal.SEASONS_SURVIVED.key()) == 2
                            && db.count(row, Signal.PLAYTIME.key()) == 2,
                    "no second season counted, the change since kept: " + db.loadPlayer(row).counts());
            h.m_246336_(db.count(later, Signal.PLAYTIME.key()) == 4,
                    "a row from after the reset keeps its playtime");
        } finally {
            alpha.close();
        }

        // A player started over in the ledger whose LuckPerms groups were never moved; their login puts them right.
        ledger.startOver(stray, new Progress().startedOver(second, Set.of()));
        if (LuckPermsBridge.isPresent()) {
            h.m_246336_(LuckPermsBridge.setGroup(stray, TRACK, "ru_l_b").join(), "set up: b in LuckPerms");
            h.m_246336_(LuckPermsBridge.addGroup(stray, SEASONAL).join() != LuckPermsBridge.Added.FAILED,
                    "set up: the seasonal award in LuckPerms");
            h.m_246336_(groups(stray).containsAll(Set.of("ru_l_b", SEASONAL)), "set up: both held " + groups(stray));
        }

        // The groups are checked a tick later, in the sequence run by the caller.
        SeasonReset.atLogin(server, stray);
    }

}
