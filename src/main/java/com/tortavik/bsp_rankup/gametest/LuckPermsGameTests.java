/*
 * Exercises LuckPermsBridge against the loaded LuckPerms API. It makes a three-group track and
 * walks a new mock player up it one promotion at a time, past the top, and then down once. It then
 * sets, refuses, clears and restores the player's group, writes and reads prefixes at one
 * priority, and asks for an unknown track. Each bridge call that returns a future is joined at
 * once, so each step sees the previous one's result. The finally block removes the user, track and
 * groups so they are not left in LuckPerms; when LuckPerms is absent the test only logs a warning.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.track.Track;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Drives the LuckPerms bridge against the real API: a track and its groups are made,
 * a player is promoted and demoted along it and stops at its ends, each change is
 * reported back, and titles are set and read as prefixes.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LuckPermsGameTests {

    private static final String TRACK = "ru_test_track";
    /**
     * The list's order is the track's order: the first promotion lands on ru_test_a and ru_test_c
     * is the top.
     */
    private static final List<String> LADDER = List.of("ru_test_a", "ru_test_b", "ru_test_c");
    private static final int TITLE_PRIORITY = 1000;

    @GameTest(m_177046_ = "empty", m_177042_ = 600)
    public void ranks_move_along_a_track_and_titles_are_prefixes(GameTestHelper h) {
        // Without LuckPerms none of the bridge calls below have anything to act on, so the test
        // ends after logging.
        if (!LuckPermsBridge.isPresent()) {
            // Nothing to check without LuckPerms.
            BSPRankUp.LOGGER.warn("LuckPerms is not loaded in this run; the LuckPerms test did nothing.");
            h.m_177412_();
            return;
        }
        h.m_246336_(LuckPermsBridge.route() == LuckPermsBridge.Route.FORGE,
                "dev runs reach the Forge edition: " + LuckPermsBridge.route());

        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();
        LuckPerms lp = LuckPermsProvider.get();
        try {
            h.m_246336_(LuckPermsBridge.ensureTrack(TRACK, LADDER).join(),
                    "ensureTrack makes the track and groups");
            h.m_246336_(LuckPermsBridge.trackGroups(TRACK).equals(LADDER),
                    "the track's groups in order: " + LuckPermsBridge.trackGroups(TRACK));
            h.m_246336_(LuckPermsBridge.groupNames().containsAll(LADDER),
                    "the groups exist: " + LuckPermsBridge.groupNames());
            // The mock player is new, so it holds none of the track's groups yet.
            h.m_246336_(LuckPermsBridge.rankOn(id, TRACK).isEmpty(), "a new player is on no rank");

            // From no rank the first promotion reports ADDED_TO_FIRST with ru_test_a as its
            // target; there is no previous group to check.
            LuckPermsBridge.RankChange first = LuckPermsBridge.promote(id, TRACK).join();
            h.m_246336_(first.outcome() == LuckPermsBridge.Outcome.ADDED_TO_FIRST
                            && "ru_test_a".equals(first.to()), "first promotion lands on the first group: " + first);
            h.m_246336_(LuckPermsBridge.rankOn(id, TRACK).equals(Optional.of("ru_test_a")),
                    "rankOn after the first promotion: " + LuckPermsBridge.rankOn(id, TRACK));

            // Moving from a to b must also take a away, which the groupsOf check after it
            // confirms.
            LuckPermsBridge.RankChange second = LuckPermsBridge.promote(id, TRACK).join();
            h.m_246336_(second.outcome() == LuckPermsBridge.Outcome.PROMOTED
                            && "ru_test_a".equals(second.from()) && "ru_test_b".equals(second.to()),
                    "second promotion moves a to b: " + second);
            h.m_246336_(LuckPermsBridge.groupsOf(id).contains("ru_test_b")
                            && !LuckPermsBridge.groupsOf(id).contains("ru_test_a"),
                    "the old group is left behind: " + LuckPermsBridge.groupsOf(id));

            // The third promotion, b to c, is not checked; the fourth starts at the top, reports
            // END_OF_TRACK and leaves the player on c.
            LuckPermsBridge.promote(id, TRACK).join();
            LuckPermsBridge.RankChange top = LuckPermsBridge.promote(id, TRACK).join();
            h.m_246336_(top.outcome() == LuckPermsBridge.Outcome.END_OF_TRACK,
                    "a promotion from the top is END_OF_TRACK: " + top);
            h.m_246336_(LuckPermsBridge.rankOn(id, TRACK).equals(Optional.of("ru_test_c")),
                    "still on the top rank: " + LuckPermsBridge.rankOn(id, TRACK));

            // One step down from the top, c, lands on b.
            LuckPermsBridge.RankChange down = LuckPermsBridge.demote(id, TRACK).join();
            h.m_246336_(down.outcome() == LuckPermsBridge.Outcome.DEMOTED
                            && "ru_test_b".equals(down.to()), "a demotion moves c to b: " + down);

            // Setting c while the player is on b must remove b and make c the primary group.
            h.m_246336_(LuckPermsBridge.setGroup(id, TRACK, "ru_test_c").join(), "setGroup puts the player on c");
            h.m_246336_(LuckPermsBridge.rankOn(id, TRACK).equals(Optional.of("ru_test_c"))
                            && !LuckPermsBridge.groupsOf(id).contains("ru_test_b"),
                    "only c remains of the track: " + LuckPermsBridge.groupsOf(id));
            h.m_246336_(LuckPermsBridge.primaryGroupOf(id).equals(Optional.of("ru_test_c")),
                    "the primary group follows: " + LuckPermsBridge.primaryGroupOf(id));
            // ru_test_nowhere is not in LADDER, so setGroup is expected to refuse it.
            h.m_277053_(LuckPermsBridge.setGroup(id, TRACK, "ru_test_nowhere").join(),
                    "a group off the track is refused");

            h.m_246336_(LuckPermsBridge.clearTrack(id, TRACK).join() && LuckPermsBridge.rankOn(id, TRACK).isEmpty(),
                    "clearTrack takes the player off every group of the track: " + LuckPermsBridge.groupsOf(id));
            // The player is put back on c before the prefix checks.
            h.m_246336_(LuckPermsBridge.setGroup(id, TRACK, "ru_test_c").join(),
                    "and setGroup puts them back");

            // The priority 1000 is the same value as TITLE_PRIORITY.
            h.m_246336_(LuckPermsBridge.setPrefix(id, 1000, "[Hero] ").join(), "setPrefix adds the title");
            h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).equals(Optional.of("[Hero] ")),
                    "prefixOf reads it back: " + LuckPermsBridge.prefixOf(id, 1000));
            // A second setPrefix at the same priority replaces the first, so only one prefix is
            // read back at 1000.
            h.m_246336_(LuckPermsBridge.setPrefix(id, 1000, "[Legend] ").join(), "setPrefix replaces the title");
            h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).equals(Optional.of("[Legend] ")),
                    "one prefix at the priority: " + LuckPermsBridge.prefixOf(id, 1000));
            // Dots and spaces in a title must come back from prefixOf exactly as written, and
            // shownPrefix must show the same text.
            h.m_246336_(LuckPermsBridge.setPrefix(id, 1000, "[Lv.5 St. Ive] ").join(), "a title with dots");
            h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).equals(Optional.of("[Lv.5 St. Ive] ")),
                    "reads back without LuckPerms' key escapes: " + LuckPermsBridge.prefixOf(id, 1000));
            h.m_246336_(LuckPermsBridge.shownPrefix(id).equals(Optional.of("[Lv.5 St. Ive] ")),
                    "and is the prefix LuckPerms shows: " + LuckPermsBridge.shownPrefix(id));
            // A null title takes the prefix away instead of writing one.
            h.m_246336_(LuckPermsBridge.setPrefix(id, 1000, null).join(), "a null prefix clears the title");
            h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).isEmpty(), "no prefix left");

            // A track name LuckPerms does not know is reported as NO_TRACK rather than failing the
            // future.
            LuckPermsBridge.RankChange missing = LuckPermsBridge.promote(id, "ru_no_such_track").join();
            h.m_246336_(missing.outcome() == LuckPermsBridge.Outcome.NO_TRACK,
                    "an unknown track is NO_TRACK: " + missing);
        } finally {
            // Runs even when a check throws, so the test user, its track and each of the three
            // groups are removed from LuckPerms.
            User user = lp.getUserManager().getUser(id);
            if (user != null) lp.getUserManager().cleanupUser(user);
            Track track = lp.getTrackManager().getTrack(TRACK);
            if (track != null) lp.getTrackManager().deleteTrack(track).join();
            for (String name : LADDER) {
                Group group = lp.getGroupManager().getGroup(name);
                if (group != null) lp.getGroupManager().deleteGroup(group).join();
            }
            player.m_146870_();
        }

        h.m_177412_();
    }

}
