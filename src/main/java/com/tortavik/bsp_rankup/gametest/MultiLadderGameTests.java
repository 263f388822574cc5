/*
 * Game tests that run two ladders and three awards side by side, checking progress records,
 * inventory rewards and, when LuckPerms is loaded, the tracks and groups on the player. Each test
 * builds its settings through settings(), calls install() to create the tracks and groups and
 * store the settings, then adds a mock player to the level and logs it in through
 * RankEngine.onLogin. It feeds signals into the shared ProgressLedger and checks the results in a
 * chain of helper steps. The last step of every chain discards the player and calls uninstall().
 * That restores default settings, resets the player's progress and deletes this test's LuckPerms
 * tracks and groups, so install has to come before login and uninstall has to come last.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.Seasons;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Several ladders running at once: each on its own track, each keeping its own
 * points, and awards adding groups on top of them.
 *
 * Every test installs its ladders (the tracks and groups in LuckPerms, and the
 * settings) and logs a player in onto them, so the grants are asserted in the
 * player's permissions, not only in our files.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class MultiLadderGameTests {

    private static final String EMPTY = "empty";

    // The raid ladder's priority; its title is read back at it below.
    private static final int RAID_PRIORITY = 990;

    /** One set of names per test, so the tests leave nothing for each other. */
    private record Names(String sfx) {
        /**
         * Each test passes its own suffix (_1, _2 or _3), so tracks and groups such as
         * ru_mt_play_1 and ru_mp_a_2 never clash between tests, and one test's leftovers cannot
         * satisfy another test's checks.
         */
        String playTrack() { return "ru_mt_play" + sfx; }
        String raidTrack() { return "ru_mt_raid" + sfx; }
        String pa() { return "ru_mp_a" + sfx; }
        String pb() { return "ru_mp_b" + sfx; }
        String ra() { return "ru_mr_a" + sfx; }
        String rb() { return "ru_mr_b" + sfx; }
        String award() { return "ru_maw_x" + sfx; }
        String held() { return "ru_maw_y" + sfx; }
    }

    /**
     * Builds the settings all three tests share. seasonalRaid marks Raid B seasonal and
     * seasonalAward does the same for Award X; only the season test turns both on.
     */
    private static Settings settings(Names n, boolean seasonalRaid, boolean seasonalAward) {
        // The play ladder counts only playtime: Play A at 0 points and Play B at 100. Its last
        // argument, 1000, sits where the raid ladder passes RAID_PRIORITY.
        var play = new Ladder("ru_m_play", n.playTrack(), Set.of(Signal.PLAYTIME),
                List.of(Rank.of(n.pa(), "Play A", 0), Rank.of(n.pb(), "Play B", 100)), 1000);
        // The raid ladder counts only player kills. Raid B needs 50 points and carries the title
        // reward "[R] ", which the first test reads back at RAID_PRIORITY.
        var raid = new Ladder("ru_m_raid", n.raidTrack(), Set.of(Signal.PLAYER_KILLS),
                List.of(Rank.of(n.ra(), "Raid A", 0),
                        Rank.of(n.rb(), "Raid B", 50).withSeasonal(seasonalRaid)
                                .withRewards(List.of(Reward.title("[R] ")))),
                RAID_PRIORITY);
        // Award X needs 3 mob-kill points and gives two sticks, so the tests can count sticks to
        // see that it was granted exactly once.
        var award = new Award(n.award(), "Award X", Set.of(Signal.MOB_KILLS), 3, seasonalAward,
                List.of(Reward.item("minecraft:stick", 2)));
        // Award Y has the same threshold but gives bread. The second test hands the player this
        // group beforehand and then expects no bread at all.
        var held = new Award(n.held(), "Award Y", Set.of(Signal.MOB_KILLS), 3, false,
                List.of(Reward.item("minecraft:bread", 1)));
        // This GROUP is also a rung of the play ladder. It must not award.
        var onLadder = new Award(n.pb(), "Not an award", Set.of(), 0, false,
                List.of(Reward.item("minecraft:apple", 1)));
        // Player kills carry 25 in their signal setting where the others carry 1, which is how two
        // kills make the 50 points the tests assert. Playtime and mob kills count one to one.
        return Settings.defaults().toBuilder()
                .ladders(List.of(play, raid))
                .awards(List.of(award, held, onLadder))
                .signal(Signal.PLAYTIME, new SignalSetting(true, 1, 1))
                .signal(Signal.PLAYER_KILLS, new SignalSetting(true, 25, 1))
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1, 1))
                .build();
    }

    /** A ladder by hand: the track, the groups, the settings - all of it. */
    private static void install(MinecraftServer server, Names n, Settings settings) {
        // Without LuckPerms only the settings are installed, and every LuckPerms check in the
        // tests below is skipped behind the same isPresent test.
        if (LuckPermsBridge.isPresent()) {
            // Each track lists its rung groups lowest first, in the same order as the ladder's
            // ranks.
            LuckPermsBridge.ensureTrack(n.playTrack(), List.of(n.pa(), n.pb())).join();
            LuckPermsBridge.ensureTrack(n.raidTrack(), List.of(n.ra(), n.rb())).join();
            var groups = LuckPermsProvider.get().getGroupManager();
            // The award groups sit on no track, so they are created directly.
            groups.createAndLoadGroup(n.award()).join();
            groups.createAndLoadGroup(n.held()).join();
        }
        // The settings are stored after the LuckPerms side exists, so the login that follows sees
        // both the ladders and their tracks.
        SettingsLedger.get(server).set(settings);
    }

    /** Put everything back: settings, counter, LuckPerms. */
    private static void uninstall(MinecraftServer server, Names n, UUID player) {
        // Restoring the defaults takes both ladders and all three awards out of the settings
        // before their groups are deleted below.
        SettingsLedger.get(server).set(Settings.defaults());
        // Clears the player's counters and records, so a rerun starts again at zero points.
        ProgressLedger.get(server).reset(player);
        if (LuckPermsBridge.isPresent()) {
            var lp = LuckPermsProvider.get();
            var user = lp.getUserManager().getUser(player);
            // Unloads the player's user from LuckPerms. A user that is not loaded comes back as
            // null and is skipped.
            if (user != null) lp.getUserManager().cleanupUser(user);
            for (String t : List.of(n.playTrack(), n.raidTrack())) {
                var track = lp.getTrackManager().getTrack(t);
                if (track != null) lp.getTrackManager().deleteTrack(track).join();
            }
            // Deletes every group this test's Names produce, including pb, which is both a play
            // rung and the name of the award that must never be granted.
            for (String g : List.of(n.pa(), n.pb(), n.ra(), n.rb(), n.award(), n.held())) {
                var group = lp.getGroupManager().getGroup(g);
                if (group != null) lp.getGroupManager().deleteGroup(group).join();
            }
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "multi-ladder")
    public void each_ladder_counts_its_own_signals_and_moves_along_its_own_track(GameTestHelper helper) {
        var level = helper.m_177100_();
        var server = level.m_7654_();
        var me = TestPlayers.mockServerPlayer(helper);
        UUID id = me.m_20148_();
        var n = new Names("_1");
        var s = settings(n, false, false);

        // The order matters: settings and tracks first, then the player joins the level, then
        // onLogin, so the login sees these ladders.
        install(server, n, s);
        level.m_8834_(me);
        RankEngine.onLogin(me);

        var ledger = ProgressLedger.get(server);
        var play = s.ladder("ru_m_play");
        var raid = s.ladder("ru_m_raid");

        // Points ride on ONE ladder: two kills are 50 here, and 0 of the other
        // ladder's points. Each ladder counts what its own base signals say.
        ledger.add(id, Signal.PLAYER_KILLS, 2);
        // Worked example: two kills give the raid ladder 50 points, while the play ladder counts
        // only playtime and still has 0.
        var p0 = ledger.progress(id);
        helper.m_246336_(RankEngine.points(s, raid, p0) == 50 && RankEngine.points(s, play, p0) == 0,
                "each ladder counts only its signals: raid " + RankEngine.points(s, raid, p0)
                        + ", play " + RankEngine.points(s, play, p0));

        // The first step checks the placement that the login and the kills produce: Play A on the
        // play ladder at 0 points, and Raid B, the raid ladder's top rung, at 50.
        helper.m_177425_()
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    helper.m_246336_(n.pa().equals(p.rank()), "the first ladder's first rung (0 points): " + p);
                    helper.m_246336_(p.otherRank("ru_m_raid") != null
                                    && n.rb().equals(p.otherRank("ru_m_raid").group()),
                            "the raid ladder's second rung: " + p);
                    if (LuckPermsBridge.isPresent()) {
                        helper.m_246336_(LuckPermsBridge.rankOn(id, n.playTrack()).equals(Optional.of(n.pa()))
                                        && LuckPermsBridge.rankOn(id, n.raidTrack()).equals(Optional.of(n.rb())),
                                "LuckPerms holds a rung on each track: "
                                        + LuckPermsBridge.rankOn(id, n.playTrack()) + " "
                                        + LuckPermsBridge.rankOn(id, n.raidTrack()));
                        // The raid rung's title, read back at the raid ladder's priority.
                        helper.m_246336_(LuckPermsBridge.prefixOf(id, RAID_PRIORITY).equals(Optional.of("[R] ")),
                                "the raid ladder's title at its own priority: "
                                        + LuckPermsBridge.prefixOf(id, RAID_PRIORITY));
                    }
                })
                // Playtime and a bonus reach the play ladder's second rung.
                .m_177562_(() -> {
                    // A bonus of 50 plus 50 playtime make 100 on the play ladder, exactly Play B's
                    // threshold. The raid ladder is already on its top rung, so it cannot move.
                    ledger.addBonus(id, 50);
                    ledger.add(id, Signal.PLAYTIME, 50);
                })
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    helper.m_246336_(n.pb().equals(p.rank()),
                            "playtime 50 and the bonus 50 reach the first ladder's second rung: " + p);
                    helper.m_246336_(n.rb().equals(p.otherRank("ru_m_raid").group()),
                            "the raid ladder is where it was (its top rung)");
                    // A group on a ladder is never an award, and its rewards are never given.
                    helper.m_277053_(p.hasAward(n.pb()) || me.m_150109_().m_18947_(Items.f_42410_) > 0,
                            "a group on a ladder is never an award");
                })
                .m_177562_(() -> {
                    // Removes the mock player from the level before uninstall cleans up its
                    // LuckPerms user.
                    level.m_143261_(me, Entity.RemovalReason.DISCARDED);
                    uninstall(server, n, id);
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "multi-award")
    public void an_award_adds_its_group_once_reached_and_a_group_already_held_gives_no_rewards(GameTestHelper helper) {
        var level = helper.m_177100_();
        var server = level.m_7654_();
        var me = TestPlayers.mockServerPlayer(helper);
        UUID id = me.m_20148_();
        var n = new Names("_2");
        var s = settings(n, false, false);

        install(server, n, s);
        level.m_8834_(me);
        RankEngine.onLogin(me);
        var ledger = ProgressLedger.get(server);

        // This player already HOLDS the group: they must receive it as a fact,
        // and not a single reward - their items come with OUR grant, nothing else.
        if (LuckPermsBridge.isPresent()) {
            // Granted after login and outside the engine. The check later wants it recorded as an
            // award with no bread given.
            LuckPermsBridge.addGroup(id, n.held()).join();
        }

        // The mob kills arrive in two parts. 2 points leave Award X unreached at the delayed
        // check, and the third point reaches its threshold of 3.
        helper.m_177425_()
                .m_177562_(() -> ledger.add(id, Signal.MOB_KILLS, 2))
                .m_177546_(10, () -> helper.m_277053_(ledger.progress(id).hasAward(n.award()),
                        "2 of 3 points: not yet"))
                .m_177562_(() -> ledger.add(id, Signal.MOB_KILLS, 1))
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    helper.m_246336_(p.hasAward(n.award()), "3 points: reached: " + p);
                    helper.m_246336_(me.m_150109_().m_18947_(Items.f_42398_) == 2,
                            "its rewards arrived: " + me.m_150109_().m_18947_(Items.f_42398_));
                    if (LuckPermsBridge.isPresent()) {
                        // Ask LuckPerms: is the group on the player.
                        var lp = LuckPermsProvider.get();
                        // Loads the user from LuckPerms, so the check looks at the group.<award>
                        // node LuckPerms holds and not only at the engine's own record.
                        var user = lp.getUserManager().loadUser(id).join();
                        helper.m_246336_(user.getNodes().stream()
                                        .anyMatch(node -> node.getKey().equals("group." + n.award())),
                                "the group is on the player in LuckPerms");
                        // The group was already on them: counted as a fact, granted nothing.
                        helper.m_246336_(p.hasAward(n.held()) && me.m_150109_().m_18947_(Items.f_42406_) == 0,
                                "the group already held is recorded, with no rewards: " + p);
                    }
                })
                // Reaching it again is a no-op rather than a second grant.
                .m_177562_(() -> {
                    // This makes 8 points in all, well past 3. check is called directly so the
                    // engine runs now, and the stick count must stay at 2.
                    ledger.add(id, Signal.MOB_KILLS, 5);
                    RankEngine.check(server, id);
                })
                .m_177546_(10, () ->
                        helper.m_246336_(me.m_150109_().m_18947_(Items.f_42398_) == 2,
                                "reaching it again gives nothing more"))
                .m_177562_(() -> {
                    level.m_143261_(me, Entity.RemovalReason.DISCARDED);
                    uninstall(server, n, id);
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "multi-season")
    public void a_seasons_end_works_per_ladder_and_takes_seasonal_awards_back(GameTestHelper helper) {
        var level = helper.m_177100_();
        var server = level.m_7654_();
        var me = TestPlayers.mockServerPlayer(helper);
        UUID id = me.m_20148_();
        var n = new Names("_3");
        // Both seasonal flags are on, so Raid B and Award X depend on the points earned since the
        // season's bases.
        var s = settings(n, true, true);

        install(server, n, s);
        level.m_8834_(me);
        RankEngine.onLogin(me);
        var ledger = ProgressLedger.get(server);

        // Worked numbers: 2 kills × 25 = 50 reach the seasonal Raid B, and 3 mob kills reach the
        // seasonal Award X.
        ledger.add(id, Signal.PLAYER_KILLS, 2);  // 50: the seasonal rung
        ledger.add(id, Signal.MOB_KILLS, 3);     // 3: the seasonal award

        helper.m_177425_()
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    helper.m_246336_(p.otherRank("ru_m_raid") != null
                                    && n.rb().equals(p.otherRank("ru_m_raid").group()) && p.hasAward(n.award()),
                            "the seasonal rung and award reached: " + p);
                })
                .m_177562_(() -> Seasons.endSeason(server, ledger.lastEndedSeason() + 1))
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    // The season is ended under the next number after the last ended one, so the
                    // player's season matching lastEndedSeason shows the end reached this player.
                    // The bases then hold 50 and 3, the points at that moment, so the raid ladder
                    // drops to Raid A and Award X is taken back.
                    helper.m_246336_(p.season() == ledger.lastEndedSeason(), "the season's end was applied: " + p);
                    helper.m_246336_(p.otherRank("ru_m_raid") != null
                                    && n.ra().equals(p.otherRank("ru_m_raid").group()),
                            "the raid ladder fell back to its permanent rung: " + p);
                    // A seasonal award lives by its season's points.
                    helper.m_277053_(p.hasAward(n.award()), "the seasonal award was taken back");
                    // The bases are what these signals count past.
                    helper.m_246336_(p.otherBase("ru_m_raid") == 50 && p.otherBase(Progress.awardKey(n.award())) == 3,
                            "the bases are this moment's points: " + p);
                    // LuckPerms must agree with the records: the raid track is back on Raid A, and
                    // the award group is gone from the player.
                    if (LuckPermsBridge.isPresent()) {
                        helper.m_246336_(LuckPermsBridge.rankOn(id, n.raidTrack()).equals(Optional.of(n.ra()))
                                        && !LuckPermsBridge.groupsOf(id).contains(n.award()),
                                "and LuckPerms with it: " + LuckPermsBridge.groupsOf(id));
                    }
                })
                // New season, new points: both come back, both as groups.
                .m_177562_(() -> {
                    // The same 50 and 3 points again, now counted past the bases, earn back both
                    // Raid B and Award X.
                    ledger.add(id, Signal.PLAYER_KILLS, 2);
                    ledger.add(id, Signal.MOB_KILLS, 3);
                })
                .m_177552_(() -> {
                    var p = ledger.progress(id);
                    helper.m_246336_(n.rb().equals(p.otherRank("ru_m_raid").group()) && p.hasAward(n.award()),
                            "this season's points earn both back: " + p);
                })
                .m_177562_(() -> {
                    level.m_143261_(me, Entity.RemovalReason.DISCARDED);
                    uninstall(server, n, id);
                })
                .m_177543_();
    }
}
