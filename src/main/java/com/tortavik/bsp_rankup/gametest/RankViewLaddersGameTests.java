package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.network.RankSync;
import com.tortavik.bsp_rankup.network.RankViewPacket;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The rank view carries a standing per ladder, each scored by its own signals,
 * and every award with the player's progress toward it; both lists survive
 * the packet.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class RankViewLaddersGameTests {

    private static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY, m_177043_ = "rank-view-ladders")
    public void the_rank_view_has_every_ladders_standing_and_every_award(final GameTestHelper h) {
        // No player entity is made here; the ledger and the view work from bare ids.
        MinecraftServer server = h.m_177100_().m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);
        // Random ids keep this test's holder counts apart from other tests' players.
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();

        // A ladder scored by playtime only.
        Ladder play = new Ladder("ru_rv_play", "ru_rv_ptrack",
                Set.of(Signal.PLAYTIME),
                List.of(Rank.of("ru_rv_p1", "Settler", 0),
                        Rank.of("ru_rv_p2", "Scout", 600)), 1000);
        // A second ladder scored by player kills only.
        Ladder raid = new Ladder("ru_rv_raid", "ru_rv_rtrack",
                Set.of(Signal.PLAYER_KILLS),
                List.of(Rank.of("ru_rv_r1", "Cutpurse", 0),
                        Rank.of("ru_rv_r2", "Raider", 750)), 999);

        // One award the player has reached, one still open.
        Award picked = Award.of("ru_rv_picked", "Picked", Set.of(Signal.MOB_KILLS), 3);
        Award open = Award.of("ru_rv_open", "Open", Set.of(Signal.MOB_KILLS), 10);

        // This replaces the settings wholesale; the outer finally puts the defaults back.
        SettingsLedger.get(server).set(Settings.defaults().toBuilder()
                .ladders(List.of(play, raid)).awards(List.of(picked, open))
                // A minute of play is a point, a kill 25, a mob 1.
                .signal(Signal.PLAYTIME, new SignalSetting(true, 1, 1))
                .signal(Signal.PLAYER_KILLS, new SignalSetting(true, 25, 1))
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1, 1))
                .build());
        // The finally clears both ids and the settings even when a check throws.
        try {
            // This stamps the player the way a login does: with the last ended season and a zero
            // base.
            ledger.setSeason(player, ledger.lastEndedSeason(), 0);
            ledger.add(player, Signal.PLAYTIME, 300);
            ledger.add(player, Signal.PLAYER_KILLS, 2);
            ledger.add(player, Signal.MOB_KILLS, 4);
            // The last argument is the time the rung was reached, read back as rankedAt.
            ledger.setRank(player, "ru_rv_p1", 5);
            // A rung on the second ladder, for the player and for one other.
            ledger.setOtherRank(player, "ru_rv_raid", "ru_rv_r1", 6);
            // A second holder makes ru_rv_r1's holder count 2 and not 1.
            ledger.setOtherRank(other, "ru_rv_raid", "ru_rv_r1", 6);
            // The award is marked reached directly, with reachedAt 7.
            ledger.setAward(player, "ru_rv_picked", true, 7);

            RankViewPacket v = RankSync.view(server, player, false);

            h.m_246336_(v.ladders().size() == 2,
                    "a standing per ladder: " + v.ladders());
            // Ladders come back in the order they were given to the settings.
            RankViewPacket.LadderView p = v.ladders().get(0);
            RankViewPacket.LadderView r = v.ladders().get(1);

            // 300 minutes at one point a minute, and 2 kills at 25 is 50.
            h.m_246336_(p.name().equals("ru_rv_play") && p.rank().equals("ru_rv_p1")
                    && p.points() == 300, "the playtime ladder counts only minutes: " + p);
            // 2 kills at 25 is 50; the minutes and mobs are ignored. Raider at 750 leaves a gap of
            // 700, which is 28 kills.
            h.m_246336_(r.name().equals("ru_rv_raid") && r.rank().equals("ru_rv_r1")
                    && r.rankedAt() == 6 && r.points() == 50, "the raid ladder only kills: " + r);

            // Each ladder's fastest ways use only its own signals.
            h.m_246336_(r.fastest().stream().allMatch(f -> f.signal().equals("player_kills"))
                    && !r.fastest().isEmpty(), "its fastest way is its own signal: " + r.fastest());
            // allMatch alone also passes on an empty list, which is why the raid check also
            // requires a non-empty list.
            h.m_246336_(p.fastest().stream().allMatch(f -> f.signal().equals("playtime")),
                    "and the playtime ladder's: " + p.fastest());

            // Both awards: the reached one with its time, the open one with the points toward it.
            RankViewPacket.AwardView a1 = v.awards().get(0);
            // Awards come back in the order they were given.
            RankViewPacket.AwardView a2 = v.awards().get(1);
            h.m_246336_(a1.group().equals("ru_rv_picked") && a1.reached()
                    && a1.reachedAt() == 7, "a reached award: " + a1);
            // The 4 mob kills count toward the open award's 10; its points are read from mob kills
            // only.
            h.m_246336_(a2.group().equals("ru_rv_open") && !a2.reached()
                    && a2.have() == 4, "an open award with the points toward it: " + a2);

            // Holder counts cover a later ladder's rungs and the awards.
            h.m_246336_(v.holders().getOrDefault("ru_rv_r1", 0) == 2
                    && v.holders().getOrDefault("ru_rv_picked", 0) == 1,
                    "holders on a later ladder and an award: " + v.holders());

            // Both lists must survive the packet.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Unpooled buffers are reference-counted; releasing in finally frees the buffer even
            // if decode throws.
            try {
                RankViewPacket.encode(v, buf);
                RankViewPacket back = RankViewPacket.decode(buf);
                h.m_246336_(back.ladders().equals(v.ladders())
                        && back.awards().equals(v.awards()), "both lists survive the packet");
            } finally {
                buf.release();
            }
        } finally {
            // Both ids wrote to the ledger, so both are reset.
            ledger.reset(player);
            ledger.reset(other);
            SettingsLedger.get(server).set(Settings.defaults());
        }
        h.m_177412_();
    }
}
