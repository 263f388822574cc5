/*
 * Game tests for the rank ladder. Each test puts a three-rung fixture ladder into the server's
 * settings ledger and feeds points into the progress ledger directly. It then checks the rung
 * recorded, the rank-up events a registered listener saw, rewards in the inventory and bank, a
 * scoreboard score and, when LuckPerms is loaded, the track and prefix. Server tests call install
 * first and end with a step that removes their listeners, discards the mock player and calls
 * uninstall, so the next test starts from default settings and no progress. Two tests need no
 * player: one works out points and rung indexes, the other round-trips the settings through a tag.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.track.Track;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The ladder under game conditions: points from the settings, rank-ups that walk the rungs
 * one at a time with their rewards and announcements, and players who are away.
 *
 * <p>The tests feed the ledger directly and check what the engine made of it.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LadderGameTests {

    /**
     * Name of the structure template every test here runs in.
     */
    private static final String EMPTY = "empty";
    /**
     * LuckPerms track the fixture ladder uses; install creates it and uninstall deletes it.
     */
    private static final String TRACK = "ru_ladder_track";
    /**
     * The three rung groups in ladder order, A, B, C; install puts them on the track and uninstall
     * deletes each one.
     */
    private static final List<String> GROUPS = List.of("ru_l_a", "ru_l_b", "ru_l_c");
    /**
     * Scoreboard objective the second rung's command writes to; the rank-up test reads the
     * player's score back from it.
     */
    private static final String OBJECTIVE = "ru_test_cmd";

    // ---------------------------------------------------------------- points and index

    /** Rungs need 0, 50 and 100 points. */
    @GameTest(m_177046_ = EMPTY)
    public void points_and_rank_index_follow_the_settings(GameTestHelper h) {
        // Signal settings read as (on, points, per): playtime gives 3 points per full 10 units, a
        // player kill 25 each, and mob kills are switched off so any count adds nothing.
        Settings s = ladder().toBuilder()
                .signal(Signal.PLAYTIME, new SignalSetting(true, 3L, 10L))
                .signal(Signal.PLAYER_KILLS, new SignalSetting(true, 25L, 1L))
                .signal(Signal.MOB_KILLS, new SignalSetting(false, 100L, 1L)) // off
                .build();

        // A fresh ledger bound to no server, so the arithmetic is checked without the engine or
        // the settings ledger.
        var scratch = new ProgressLedger();
        var p = UUID.randomUUID();
        scratch.add(p, Signal.PLAYTIME, 29L);     // 29 / 10 = 2, times 3 = 6 points
        scratch.add(p, Signal.PLAYER_KILLS, 2L);  // 2 * 25 = 50 points
        scratch.add(p, Signal.MOB_KILLS, 500L);   // switched off: worth nothing
        scratch.addBonus(p, 4L);                  // manual bonus is added as is
        var pr = scratch.progress(p);

        // 6 from playtime, 50 from kills, 0 from mob kills and the 4 bonus make 60, the input the
        // index checks below build on.
        h.m_246336_(RankEngine.points(s, pr) == 60L,
                "points: 6 + 50 + 4 = " + RankEngine.points(s, pr));

        // The index is the highest rung reachable, -1 if none.
        h.m_246336_(RankEngine.rankIndex(s, 0L) == 0, "0 points reach the first rung (threshold 0)");
        // 60 is at least 50 but below 100, so the index stops at 1.
        h.m_246336_(RankEngine.rankIndex(s, 60L) == 1, "60 points reach the second rung (50)");
        h.m_246336_(RankEngine.rankIndex(s, 100L) == 2, "100 points reach the third (100)");
        // The default settings carry no ranks, so even 1000 points give -1.
        h.m_246336_(RankEngine.rankIndex(Settings.defaults(), 1000L) == -1, "no ladder, no rung");
        // A rung above a higher threshold is never skipped to, however many points arrive.
        Settings odd = ladder().toBuilder().setRank(1, Rank.of("ru_l_b", "B", 500L)).build();
        // With B raised to 500 the thresholds run 0, 500, 100; 100 points meet C's 100 but not B's
        // 500, and the expected index is 0, so the walk ends at the first rung not reached instead
        // of taking the highest threshold met.
        h.m_246336_(RankEngine.rankIndex(odd, 100L) == 0,
                "a rung above a higher threshold is never skipped to: " + RankEngine.rankIndex(odd, 100L));

        // pointsFor guards its denominator and ignores a negative count.
        h.m_246336_(new SignalSetting(true, 5L, 0L).pointsFor(10L) == 0L
                        && new SignalSetting(true, 5L, 3L).pointsFor(-1L) == 0L,
                "a zero 'per' or a negative count is worth nothing");

        h.m_177412_();
    }

    // ---------------------------------------------------------------------- the record

    /** The whole settings record survives a save and a load. */
    @GameTest(m_177046_ = EMPTY)
    public void settings_save_and_load(GameTestHelper h) {
        // Options get distinct values (track "other" against the default "rankup", priority 77,
        // cooldown 3) so a field lost in save or load shows as a mismatch; DEATHS gets -5 so the
        // sign must survive too.
        Settings s = ladder().toBuilder()
                .track("other")
                .announce(Settings.Announce.NETWORK)
                .titlePriority(77)
                .killCooldownMinutes(3)
                .rewardsAgainEachSeason(false)
                .signal(Signal.DEATHS, new SignalSetting(true, -5L, 1L))
                .build();

        CompoundTag tag = s.save();
        // Settings.load rebuilds the whole record from the tag alone, with no reference back to s.
        Settings back = Settings.load(tag);

        h.m_246336_(back.track().equals("other")
                        && back.announce() == Settings.Announce.NETWORK
                        && back.titlePriority() == 77
                        && back.killCooldownMinutes() == 3
                        && !back.rewardsAgainEachSeason(),
                "options survive");
        // The counts come straight from ladder(): three rungs, B at 50 with five rewards, and C
        // marked seasonal.
        h.m_246336_(back.ranks().size() == 3
                        && back.ranks().get(1).points() == 50L
                        && back.ranks().get(1).rewards().size() == 5
                        && back.ranks().get(2).seasonal(),
                "ranks and rewards survive: " + back.ranks());
        // A single reward comes back exactly as it was saved.
        h.m_246336_(back.ranks().get(1).rewards().get(2)
                        .equals(Reward.item("minecraft:stick", 3)),
                "a reward survives exactly: " + back.ranks().get(1).rewards().get(2));
        // DEATHS was built as on, -5 points, per 1, so both the value and the flag are compared.
        h.m_246336_(back.signal(Signal.DEATHS).points() == -5L
                        && back.signal(Signal.DEATHS).on(),
                "a signal setting survives");
        // TOTEMS_STOLEN is never set on the builder, so it must come back equal to
        // SignalSetting.defaults for that signal.
        h.m_246336_(back.signal(Signal.TOTEMS_STOLEN).equals(
                        SignalSetting.defaults(Signal.TOTEMS_STOLEN)),
                "an untouched signal keeps its default");

        // And an empty tag is a ladder off, not a crash.
        h.m_246336_(Settings.load(new CompoundTag()).ranks().isEmpty()
                        && Settings.load(new CompoundTag()).track()
                        .equals("rankup"),
                "an empty tag loads the defaults");

        h.m_177412_();
    }

    // ------------------------------------------------------------------ the rank-up

    /**
     * Points alone bring the player up the rungs one at a time, each with its own rewards.
     * Then more points at the top change nothing.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "ladder-up")
    public void reaching_a_rung_moves_the_player_there_with_rewards_and_an_announcement(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        var player = TestPlayers.mockServerPlayer(h);
        // The profile name is what %player% in the second rung's command turns into, so the score
        // is later read under it.
        String name = player.m_36316_().getName();

        // Rank-ups for this player, in the order they fire.
        List<RankEngine.RankUp> ups = new ArrayList<>();
        Consumer<RankEngine.RankUp> listener = u -> {
            // Only this mock player's events are kept, so a rank-up for anyone else reaching the
            // same listener leaves the counts untouched.
            if (u.player().equals(player.m_20148_())) ups.add(u);
        };
        RankEngine.onRankUp(listener);

        // The objective is looked up first and created only when absent, so one already on the
        // server from an earlier run is reused instead of created twice.
        var objective = server.m_129896_().m_83477_(OBJECTIVE) != null
                ? server.m_129896_().m_83477_(OBJECTIVE)
                : server.m_129896_().m_83436_(OBJECTIVE, ObjectiveCriteria.f_83588_,
                        Component.m_237113_(OBJECTIVE), ObjectiveCriteria.RenderType.INTEGER);

        // The fixture ladder is set before level.m_8834_(player) and before any points arrive, so
        // the first rank-up is worked out against it.
        install(server);
        level.m_8834_(player);
        var ledger = ProgressLedger.get(server);
        // The bank balance is read before any reward so the check compares a difference of 10, not
        // an absolute sum that earlier runs could have changed.
        long balanceBefore = BspCore.balance(server, player.m_20148_());

        // Two player kills are worth 50 points; the engine climbs the rungs one at a time.
        ledger.add(player.m_20148_(), Signal.PLAYER_KILLS, 2L);
        // The checks sit in steps chained on h.m_177425_() rather than straight after ledger.add,
        // so they see whatever state the engine reaches in the sequence.
        h.m_177425_()
                .m_177552_(() -> {
                    h.m_246336_(
                            "ru_l_b".equals(ledger.progress(player.m_20148_()).rank()),
                            "the ledger holds the second rung: " + ledger.progress(player.m_20148_()));
                    // 50 points reach index 1, and the engine passes through A (threshold 0) on
                    // the way: first from no rank (from is null) to A, then A to B, exactly two
                    // events.
                    h.m_246336_(ups.size() == 2
                                    && ups.get(0).from() == null
                                    && ups.get(0).to().group().equals("ru_l_a")
                                    && ups.get(1).to().group().equals("ru_l_b"),
                            "two rank-ups, first then second rung: " + ups);

                    // B's item reward is three sticks and A has no rewards, so every stick here
                    // came from B.
                    h.m_246336_(player.m_150109_().m_18947_(Items.f_42398_) == 3,
                            "the second rung's sticks arrived: "
                                    + player.m_150109_().m_18947_(Items.f_42398_));
                    // Reward.pieces(10) lands in the bank balance, not the inventory.
                    h.m_246336_(BspCore.balance(server, player.m_20148_()) == balanceBefore + 10L,
                            "10 pieces into the bank: " + BspCore.balance(server, player.m_20148_()));
                    // Reward.coins(5) lands as coins in the player's hand, checked by their total
                    // value.
                    h.m_246336_(BspCore.coinValue(player) == 5,
                            "coins worth 5 Copper in hand: " + BspCore.coinValue(player));

                    // The command sets the player's score on OBJECTIVE to 7, so a 7 under the
                    // profile name shows it ran and that %player% became this player.
                    h.m_246336_(server.m_129896_().m_83471_(name, objective).m_83400_() == 7,
                            "the command ran with %player% replaced");

                    // The LuckPerms checks run only when the bridge reports LuckPerms loaded;
                    // everything above must hold either way.
                    if (LuckPermsBridge.isPresent()) {
                        h.m_246336_(LuckPermsBridge.rankOn(player.m_20148_(), TRACK)
                                        .equals(Optional.of("ru_l_b")),
                                "LuckPerms holds the second rung: "
                                        + LuckPermsBridge.rankOn(player.m_20148_(), TRACK));
                        // The title is set as a prefix.
                        h.m_246336_(LuckPermsBridge.prefixOf(player.m_20148_(), 1000)
                                        .equals(Optional.of("[B] ")),
                                "the title is a prefix: "
                                        + LuckPermsBridge.prefixOf(player.m_20148_(), 1000));
                    }
                })

                // 100 bonus points reach the top rung.
                .m_177562_(() -> ledger.addBonus(player.m_20148_(), 100L))
                .m_177552_(() -> {
                    // 50 kill points plus the 100 bonus make 150, past C's 100.
                    h.m_246336_("ru_l_c".equals(ledger.progress(player.m_20148_()).rank()),
                            "the ledger holds the top rung: " + ledger.progress(player.m_20148_()));
                    // The third event starts from B, not A, so the climb continued from where the
                    // player stood.
                    h.m_246336_(ups.size() == 3 && ups.get(2).from().group().equals("ru_l_b"),
                            "a third rank-up from the second rung: " + ups);
                    // One loaf of bread is C's only reward.
                    h.m_246336_(player.m_150109_().m_18947_(Items.f_42406_) == 1,
                            "the top rung's bread arrived");
                })

                // More points at the top change nothing.
                .m_177562_(() -> {
                    // One more kill adds 25 points, but no rung lies above C, so the event count
                    // stays at 3.
                    ledger.add(player.m_20148_(), Signal.PLAYER_KILLS, 1L);
                    h.m_246336_(ups.size() == 3, "more points at the top change nothing");
                })

                .m_177562_(() -> {
                    // The listener, the mock player and the ladder go last, so later tests start
                    // with default settings and no extra listener still collecting.
                    RankEngine.removeListener(listener);
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    uninstall(server, player.m_20148_());
                })
                .m_177543_();
    }

    // -------------------------------------------------------------------- no going back

    /** A rank is never taken away when the points fall below its threshold. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200, m_177043_ = "ladder-hold")
    public void a_rank_is_never_taken_away_by_falling_points(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        var player = TestPlayers.mockServerPlayer(h);

        List<RankEngine.RankUp> ups = new ArrayList<>();
        Consumer<RankEngine.RankUp> listener = u -> {
            if (u.player().equals(player.m_20148_())) ups.add(u);
        };
        RankEngine.onRankUp(listener);

        install(server);
        level.m_8834_(player);
        // The player is in the level and logged in before the rank is set, so the check below runs
        // for an online player.
        RankEngine.onLogin(player);
        var ledger = ProgressLedger.get(server);
        // The player holds the top rung with far fewer points than it needs.
        ledger.setRank(player.m_20148_(), "ru_l_c", 1L);
        ledger.add(player.m_20148_(), Signal.MOB_KILLS, 1L);

        // An explicit check makes the engine weigh the stored rank against the points; the
        // expected outcome is that C stays and no event fires, because the engine only moves a
        // player up.
        RankEngine.check(server, player.m_20148_());
        h.m_177425_()
                .m_177546_(
                        20, () -> {
                            h.m_246336_(
                                    "ru_l_c".equals(
                                            ledger.progress(player.m_20148_()).rank()),
                                    "the top rung stays with 1 point: "
                                            + ledger.progress(player.m_20148_()));
                            // An empty list after the step given 20 means the check neither
                            // lowered the rank nor fired a rank-up late.
                            h.m_246336_(ups.isEmpty(), "no rank-up fired: " + ups);

                        })
                .m_177562_(() -> {
                    // Same cleanup as the rank-up test: listener, player, then the ladder and
                    // progress.
                    RankEngine.removeListener(listener);
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    uninstall(server, player.m_20148_());
                })
                .m_177543_();
    }

    // ------------------------------------------------------------------ while away

    /**
     * A rung reached while the player is away is kept; pieces go into the bank at once, and
     * the other rewards wait until the player logs in.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "ladder-away")
    public void rewards_wait_for_a_player_who_is_away_and_arrive_on_login(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        // The mock player is not put into the level here, so the points below arrive while the
        // player is away.
        var player = TestPlayers.mockServerPlayer(h);

        install(server);
        var ledger = ProgressLedger.get(server);
        // Balance read up front so the pieces are checked as a difference.
        long balanceBefore = BspCore.balance(server, player.m_20148_());

        // Points arrive with the player away: the rung is taken, and the rewards wait.
        ledger.addBonus(player.m_20148_(), 60L); // enough for the second rung
        h.m_177425_()
                .m_177552_(() -> {
                    var p = ledger.progress(player.m_20148_());
                    // 60 points clear B's 50, so the rung is recorded in the ledger with no player
                    // present.
                    h.m_246336_("ru_l_b".equals(p.rank()),
                            "ranked while away: " + p);
                    // Pieces need no player, so they land in the bank straight away instead of
                    // waiting.
                    h.m_246336_(BspCore.balance(server, player.m_20148_()) == balanceBefore + 10L,
                            "pieces go into the bank at once");
                    // Coins, item, command and the line for the login are all still waiting.
                    h.m_246336_(p.pending().size() == 4,
                            "coins, item and command wait, and the line for the login (D119): "
                                    + p.pending());
                    // The pending list holds the note Reward.reachedNote builds for title B, the
                    // line shown when the player comes back.
                    h.m_246336_(p.pending().contains(Reward.reachedNote("B", "")),
                            "the line names the rung: " + p.pending());
                    // Items wait with the rest, so the inventory still has no sticks.
                    h.m_246336_(player.m_150109_().m_18947_(Items.f_42398_) == 0,
                            "nothing in the inventory yet");
                })

                // The player logs in: the rewards arrive.
                .m_177562_(() -> {
                    // level.m_8834_(player) followed by RankEngine.onLogin is this test's login;
                    // the waiting rewards are expected right after onLogin.
                    level.m_8834_(player);
                    RankEngine.onLogin(player);
                    // 3 sticks and coins worth 5, the same as an online rank-up to B delivers.
                    h.m_246336_(player.m_150109_().m_18947_(Items.f_42398_) == 3,
                            "the sticks arrive on login: "
                                    + player.m_150109_().m_18947_(Items.f_42398_));
                    h.m_246336_(BspCore.coinValue(player) == 5,
                            "and the coins: " + BspCore.coinValue(player));
                    // After delivery nothing is pending, so the same rewards are not held for a
                    // later login.
                    h.m_246336_(ledger.progress(player.m_20148_()).pending().isEmpty(),
                            "nothing left waiting");
                })

                .m_177562_(() -> {
                    // No listener was registered here, so only the player and the ladder need
                    // removing.
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    uninstall(server, player.m_20148_());
                })
                .m_177543_();
    }

    // ---------------------------------------------------------- away, but not silent

    /**
     * A rank-up or award made while the player is away is announced nowhere; a rank-up made
     * while the player is online is announced here and to the other servers.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "ladder-away-quiet")
    public void a_player_who_is_away_ranks_up_without_an_announcement(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        var player = TestPlayers.mockServerPlayer(h);
        String name = player.m_36316_().getName();
        // Group the award below points at; it is created in LuckPerms only when LuckPerms is
        // loaded.
        String awardGroup = "ru_l_quiet_award";

        install(server);
        // The fixture ladder gains an award for one mob kill, mob kills worth 1 point each, and
        // network-wide announcements, so a rank-up made online reaches the other servers.
        SettingsLedger.get(server).set(ladder().toBuilder()
                .award(Award.of(awardGroup, "Quiet Award", Set.of(Signal.MOB_KILLS), 1L))
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1L, 1L))
                .announce(Settings.Announce.NETWORK)
                .build());
        if (LuckPermsBridge.isPresent()) {
            // join blocks until the award group exists, before any points arrive.
            LuckPermsProvider.get().getGroupManager().createAndLoadGroup(awardGroup).join();
        }

        // In-memory backend that holds the notices Storage writes, so the test reads them back
        // with fetchNoticesAfter.
        var db = new MemoryBackend();
        // Storage starts for this server under the name alpha on that backend and is drained once
        // before the listeners are set up.
        var alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        List<Component> heard = new ArrayList<>();
        Consumer<Component> listener = c -> {
            // Announcements are kept only when their text names this player.
            if (c.toString().contains(name)) heard.add(c);
        };
        RankEngine.onAnnounce(listener);
        // The notices sent to the other servers that name this player.
        Supplier<List<StorageBackend.Notice>>
                sent = () -> {
                    // Each call drains alpha, then reads up to 50 notices after 0 and keeps those
                    // whose payload starts with the player's name and a tab: the announcements to
                    // other servers. Notices meant for the player's own server start with the
                    // UUID, so they never land here.
                    alpha.drain();
                    try {
                        return db.fetchNoticesAfter(0L, 50).stream()
                                .filter(n -> n.payload().startsWith(name + "\t"))
                                .toList();
                    } catch (Exception e) {
                        // Backend exceptions are rethrown unchecked because Supplier.get cannot
                        // throw checked ones.
                        throw new RuntimeException(e);
                    }
                };

        var ledger = ProgressLedger.get(server);
        // One mob kill earns the award, and the bonus brings the second rung, with the player away.
        ledger.add(player.m_20148_(), Signal.MOB_KILLS, 1L);
        // The mob kill is worth 1 point and meets the award's 1, and the 60 bonus brings the total
        // to 61, past B's 50.
        ledger.addBonus(player.m_20148_(), 60L);

        h.m_177425_()
                .m_177552_(() -> {
                    var p = ledger.progress(player.m_20148_());
                    // Both the rung and the award are recorded while the player is away.
                    h.m_246336_("ru_l_b".equals(p.rank()) && p.hasAward(awardGroup),
                            "ranked and awarded while away: " + p);
                })

                .m_177562_(() -> {
                    // The player is away, so the announce listener must have heard nothing.
                    h.m_246336_(heard.isEmpty(),
                            "nothing announced here for a player who is away: " + heard);
                    h.m_246336_(sent.get().isEmpty(),
                            "nor announced to the other servers: " + sent.get());
                    // The server the player is on hears of the rung and the award, and re-reads
                    // their row.
                    List<StorageBackend.Notice> toThem;
                    try {
                        // Notices whose payload starts with the player's UUID are those for the
                        // server the player plays on.
                        toThem = db.fetchNoticesAfter(0L, 50).stream()
                                .filter(n -> n.payload().startsWith(player.m_20148_().toString()))
                                .toList();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Three kinds must be present: away-rankup ending in the rung title B,
                    // away-award ending in the award name, and progress, which makes that server
                    // re-read the player's row.
                    h.m_246336_(toThem.stream().anyMatch(n -> n.kind().equals("away-rankup")
                                    && n.payload().startsWith(player.m_20148_() + "\t")
                                    && n.payload().endsWith("\tB"))
                                    && toThem.stream().anyMatch(n -> n.kind().equals("away-award")
                                            && n.payload().endsWith("\tQuiet Award"))
                                    && toThem.stream().anyMatch(n -> n.kind().equals("progress")),
                            "the rung and the award go to the server they play on, and their row"
                                    + " is re-read there: " + toThem);
                })

                // The player logs in and reaches the top rung while online.
                .m_177562_(() -> {
                    level.m_8834_(player);
                    RankEngine.onLogin(player);
                    // 61 + 150 = 211 points, past C's 100, with the player now online.
                    ledger.addBonus(player.m_20148_(), 150L);
                })

                .m_177552_(() -> {
                    h.m_246336_("ru_l_c".equals(ledger.progress(player.m_20148_()).rank()),
                            "the top rung: " + ledger.progress(player.m_20148_()));
                })

                // The rank-up made online is announced here, and on the other servers too.
                .m_177562_(() -> {
                    // Exactly one announcement names the player and mentions C; the away rank-up
                    // and award added none.
                    h.m_246336_(heard.size() == 1 && heard.get(0).toString().contains("C"),
                            "the rank-up made online is announced here: " + heard);
                    // Exactly one name-keyed notice, of kind rankup; the away notices are keyed by
                    // UUID and stay out of this list.
                    h.m_246336_(sent.get().size() == 1 && sent.get().get(0).kind().equals("rankup"),
                            "and to the other servers: " + sent.get());
                })

                .m_177562_(() -> {
                    // Besides the usual cleanup, storage is closed and the award group deleted
                    // here, since uninstall only removes the groups in GROUPS.
                    RankEngine.removeAnnounceListener(listener);
                    alpha.close();
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    uninstall(server, player.m_20148_());
                    if (LuckPermsBridge.isPresent()) {
                        var lp = LuckPermsProvider.get();
                        var g = lp.getGroupManager().getGroup(awardGroup);
                        if (g != null) lp.getGroupManager().deleteGroup(g).join();
                    }
                })
                .m_177543_();
    }

    // --------------------------------------------------------------------- helpers

    /** The fixture ladder: three rungs at 0, 50 and 100 points. */
    static Settings ladder() {
        // B's five rewards in order: 5 coins, 10 pieces, 3 sticks, the title "[B] " and a command
        // setting the player's score on OBJECTIVE to 7; settings_save_and_load expects the sticks
        // at index 2.
        List<Reward> second = List.of(
                Reward.coins(5L),
                Reward.pieces(10L),
                Reward.item("minecraft:stick", 3),
                Reward.title("[B] "),
                Reward.command("scoreboard players set %player% " + OBJECTIVE + " 7"));
        // Built on the defaults, so every signal setting and option not named here keeps its
        // default; the rungs go in ascending thresholds, A at 0 so any player reaches it at once.
        return Settings.defaults().toBuilder()
                .track(TRACK)
                .addRank(Rank.of("ru_l_a", "A", 0L))
                .addRank(Rank.of("ru_l_b", "B", 50L).withRewards(second))
                .addRank(Rank.of("ru_l_c", "C", 100L)
                        .withSeasonal(true)
                        .withRewards(List.of(Reward.item("minecraft:bread", 1))))
                .build();
    }

    /**
     * Puts the fixture ladder on the server, first creating the LuckPerms track with the three
     * rung groups when LuckPerms is loaded.
     */
    static void install(MinecraftServer server) {
        if (LuckPermsBridge.isPresent()) {
            // join blocks until the track and groups exist, so no rank-up under the new settings
            // finds them missing.
            LuckPermsBridge.ensureTrack(TRACK, GROUPS).join();
        }
        SettingsLedger.get(server).set(ladder());
    }

    /** Restores the default settings, resets the player's progress and removes the LuckPerms track and groups. */
    static void uninstall(MinecraftServer server, UUID player) {
        // The defaults carry no ranks, so the ladder is off for whatever runs next.
        SettingsLedger.get(server).set(Settings.defaults());
        // Clears this player's progress so a later test with the same setup starts from nothing.
        ProgressLedger.get(server).reset(player);

        if (LuckPermsBridge.isPresent()) {
            var lp = LuckPermsProvider.get();
            User user = lp.getUserManager().getUser(player);
            // getUser can return null when the user is not loaded, hence the check before
            // cleanupUser.
            if (user != null) lp.getUserManager().cleanupUser(user);
            Track track = lp.getTrackManager().getTrack(TRACK);
            // Each delete is joined, so the track and groups are gone before the next test's
            // install creates them again.
            if (track != null) lp.getTrackManager().deleteTrack(track).join();
            for (String name : GROUPS) {
                var group = lp.getGroupManager().getGroup(name);
                if (group != null) lp.getGroupManager().deleteGroup(group).join();
            }
        }
    }
}
