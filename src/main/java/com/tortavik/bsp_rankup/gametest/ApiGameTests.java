/*
 * Game tests that drive the rank API the way an outside mod would, reading the ladder, a player's
 * standing and the rank-change events rather than the engine underneath. The ladder test installs
 * a three-rung fixture, gives one player a kill and bonus points, then checks the reported rung,
 * progress and events before an admin set moves the player to the top. A listener shared across
 * the test's steps collects that player's events in order, and the last step removes the listener,
 * the player and the fixture. The team test swaps in a pairing rule and always restores the
 * earlier provider.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.api.ProgressInfo;
import com.tortavik.bsp_rankup.api.RankUpApi;
import com.tortavik.bsp_rankup.api.event.RankChangedEvent;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.signal.Teams;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The mod-facing API, end to end — an addon is third-party code, so
 * what it reads and what the event says are checked through the API's
 * own surface, not through {@link RankEngine} underneath.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class ApiGameTests {

    /**
     * Structure template name both tests use, so each runs on the same empty plot.
     */
    private static final String EMPTY = "empty";

    /** One earned promotion reaches the API and the event, and so does a manual set. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "api-ladder")
    public void the_api_reports_the_ladder_a_players_standing_and_fires_the_event(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        UUID id = player.m_20148_();

        // Copy-on-write because events may be added on the server thread while the later steps
        // read the list.
        List<RankChangedEvent> events = new CopyOnWriteArrayList<>();
        Consumer<RankChangedEvent> listener = e -> {
            if (e.getPlayer().equals(id)) events.add(e); // other players' events on this server are not ours
        };
        // Registered before the fixture is installed so the very first earned rung is captured.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false, RankChangedEvent.class, listener);

        // Before the setup: no fixture, no rank.
        helper.m_246336_(RankUpApi.ladder(server).isEmpty() && RankUpApi.rankOf(server, id).isEmpty(),
                "no ladder, no rank before the setup");

        // The fixture must be in place before login; the emptiness check just above relies on
        // running before it.
        LadderGameTests.install(server);
        level.m_8834_(player);
        // Login runs the rank check, which can award the first rung and fire the first event.
        RankEngine.onLogin(player);
        ProgressLedger ledger = ProgressLedger.get(server);

        helper.m_246336_(RankUpApi.apiVersion() == 2, "api version 2");
        helper.m_246336_(RankUpApi.track(server).equals("ru_ladder_track"),
                "the track: " + RankUpApi.track(server));
        helper.m_246336_(RankUpApi.ladder(server).size() == 3
                && RankUpApi.ladder(server).get(2).seasonal()
                && RankUpApi.ladder(server).get(1).points() == 50,
                "three rungs with their flags: " + RankUpApi.ladder(server));
        helper.m_246336_(RankUpApi.rank(server, "ru_l_b").isPresent()
                && RankUpApi.rank(server, "ru_l_b").get().index() == 1
                && RankUpApi.rank(server, "nope").isEmpty(), "a rung by group");

        // Fresh player: nothing on them, the first rung next.
        ProgressInfo fresh = RankUpApi.progressOf(server, id);
        // A player with no points has no rung yet, and the next rung reported is index 0.
        helper.m_246336_(fresh.points() == 0 && fresh.rank() == null
                && fresh.next() != null && fresh.next().index() == 0
                && fresh.counts().isEmpty(),
                "a fresh player: nothing yet, the first rung next: " + fresh);
        // peek may return null for an unknown player; either that or empty counts proves that
        // reading progress stored nothing.
        helper.m_246336_(ledger.peek(id) == null || ledger.peek(id).counts().isEmpty(),
                "asking did not create counts");

        // The kill is counted straight in the ledger, while the 35 bonus points go through the API
        // with a reason.
        ledger.add(id, Signal.PLAYER_KILLS, 1);
        RankUpApi.addPoints(server, id, 35, "api test");
        // The first step confirms the API reports the second rung, and only then do the detailed
        // checks run on that settled standing.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        RankUpApi.rankOf(server, id).map(r -> r.group()).orElse("").equals("ru_l_b"),
                        "the api sees the second rung: " + RankUpApi.rankOf(server, id)))
                .m_177562_(() -> {
                    ProgressInfo info = RankUpApi.progressOf(server, id);
                    // The expected 60 total is 35 bonus plus 25 from the single kill under the
                    // fixture's rules.
                    helper.m_246336_(info.points() == 60 && info.bonus() == 35
                            && Long.valueOf(1L).equals(info.counts().get("player_kills")),
                            "points, bonus and counts: " + info);
                    // With 60 points the second rung, at 50, is held, and 40 more reach the third,
                    // so its threshold is expected at 100.
                    helper.m_246336_(info.rank().index() == 1 && info.next().group().equals("ru_l_c")
                            && info.pointsToNext() == 40,
                            "rung, next rung and the points to go: " + info);
                    // hasRank is true for the held rung and every lower one, never for a higher
                    // one.
                    helper.m_246336_(RankUpApi.hasRank(server, id, "ru_l_a")
                            && RankUpApi.hasRank(server, id, "ru_l_b")
                            && !RankUpApi.hasRank(server, id, "ru_l_c"),
                            "hasRank means this rung or higher");

                    // Two earned events are expected: null to rung 0, then rung 0 to rung 1, in
                    // that order.
                    helper.m_246336_(events.size() == 2
                            && events.get(0).getFrom() == null && events.get(0).getTo().index() == 0
                            && events.get(1).getFrom().index() == 0 && events.get(1).getTo().index() == 1,
                            "two EARNED events, first rung then second: " + events.size());
                    helper.m_246336_(events.stream().allMatch(e -> e.getCause() == RankChangedEvent.Cause.EARNED
                            && e.isPromotion() && e.getServer() == server),
                            "earned, promotions, on this server");

                    // An admin's set fires the event too.
                    RankEngine.assign(server, id, SettingsLedger.settings(server).ranks().get(2));
                })
                .m_177552_(() -> helper.m_246336_(events.size() == 3, "an admin's set fires too: " + events.size()))
                .m_177562_(() -> {
                    // The third event must be the admin move from index 1 to 2, caused by assign
                    // rather than earned.
                    helper.m_246336_(events.get(2).getCause() == RankChangedEvent.Cause.ADMIN
                            && events.get(2).getFrom().index() == 1 && events.get(2).getTo().index() == 2,
                            "ADMIN from the second to the third: " + String.valueOf(events.get(2)));
                    // At the top rung no next rung exists and the points to go are reported as
                    // zero.
                    helper.m_246336_(RankUpApi.progressOf(server, id).next() == null
                            && RankUpApi.progressOf(server, id).pointsToNext() == 0,
                            "at the top there is no next rung");
                    // Expects the API to report no shared storage for this run.
                    helper.m_277053_(RankUpApi.isShared(), "no shared storage in this run");
                    helper.m_246336_(RankUpApi.signalKeys().contains("totems_stolen"),
                            "the signal keys are listed");
                })
                .m_177562_(() -> {
                    // Cleanup runs as the last step so earlier steps still see the listener and
                    // the player.
                    MinecraftForge.EVENT_BUS.unregister(listener);
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    LadderGameTests.uninstall(server, id);
                })
                .m_177543_();
    }

    /** A mod plugs the team rule into the kill signal. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "api-teams")
    public void a_team_provider_registered_through_the_api_answers_the_kill_rule(GameTestHelper helper) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        // The current provider is saved so the finally block can put it back for other tests.
        BiPredicate<UUID, UUID> registered = Teams.provider();
        try {
            // The rule pairs only a and b, in either order, so c is on no one's team.
            RankUpApi.setTeamProvider((x, y) ->
                    (x.equals(a) && y.equals(b)) || (x.equals(b) && y.equals(a)));
            helper.m_246336_(RankUpApi.hasTeamProvider()
                    && Teams.sameTeam(a, b) && Teams.sameTeam(b, a) && !Teams.sameTeam(a, c),
                    "the kill rule asks the provider");

            // Passing null clears the provider, after which a and b are expected to be on
            // different teams again.
            RankUpApi.setTeamProvider(null);
            helper.m_277053_(RankUpApi.hasTeamProvider() || Teams.sameTeam(a, b),
                    "removed again");
        } finally {
            // Restored even when a check throws, so a failed run does not leave this test's rule
            // installed.
            Teams.setProvider(registered);
        }
        helper.m_177412_();
    }
}
