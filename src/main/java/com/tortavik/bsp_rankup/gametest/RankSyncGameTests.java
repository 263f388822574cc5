package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.RankActionPacket;
import com.tortavik.bsp_rankup.network.RankSync;
import com.tortavik.bsp_rankup.network.RankViewPacket;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The view packet and the fastest-ways math, against a real server. */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class RankSyncGameTests {

    /**
     * Names the template every test here uses. The "empty" value is passed to the test annotation
     * and is not explained further in this file.
     */
    private static final String EMPTY = "empty";

    // -------------------------------------------------------------- the math

    /** The fastest ways to cover a gap of points, the heaviest signals first.
     * Disabled signals are not ways. */
    @GameTest(m_177046_ = EMPTY)
    public void the_fastest_ways_come_from_the_heaviest_signals(final GameTestHelper h) {
        // Deaths gets weight 100, which would outrank player kills at 25. It is the only disabled
        // signal, so kills coming third shows disabled signals are skipped.
        Settings s = Settings.defaults().toBuilder()
                .signal(Signal.PLAYTIME, new SignalSetting(true, 1, 10))
                .signal(Signal.PLAYER_KILLS, new SignalSetting(true, 25, 1))
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1, 1))
                .signal(Signal.TOTEMS_STOLEN, new SignalSetting(true, 150, 1))
                .signal(Signal.TOTEMS_PROTECTED, new SignalSetting(true, 60, 1))
                .signal(Signal.DEATHS, new SignalSetting(false, 100, 1))
                .build();

        // 1000 points to go: seven totems at 150, seventeen protected at 60,
        // forty kills at 25. Only three ways are listed.
        List<RankViewPacket.Fastest> f = RankSync.fastest(s, 1000);
        // Units round up. 1000/150 is 6.67, so 7 totems. 1000/60 is 16.67, so 17 protected.
        // 1000/25 is exactly 40 kills. Playtime and mob kills are lighter and fall outside the
        // three listed.
        h.m_246336_(f.size() == 3, "three ways: " + f);
        h.m_246336_(f.get(0).signal().equals("totems_stolen")
                && f.get(0).units() == 7, "7 totems for 1000 points: " + f.get(0));
        h.m_246336_(f.get(1).signal().equals("totems_protected")
                && f.get(1).units() == 17, "17 protected: " + f.get(1));
        h.m_246336_(f.get(2).signal().equals("player_kills")
                && f.get(2).units() == 40, "40 kills: " + f.get(2));

        // No points left to go, no ways to list.
        h.m_246336_(RankSync.fastest(s, 0).isEmpty(), "nothing to go, nothing listed");

        // Playtime is priced in minutes: 25 points at 1 per 10 minutes is 250.
        Settings.Builder only = Settings.defaults().toBuilder();
        // Every signal except playtime is disabled, so playtime must be the only way listed.
        for (Signal sig : Signal.values()) {
            only.signal(sig, new SignalSetting(sig == Signal.PLAYTIME, 1, 10));
        }
        List<RankViewPacket.Fastest> p = RankSync.fastest(only.build(), 25);
        h.m_246336_(p.size() == 1 && p.get(0).signal().equals("playtime")
                && p.get(0).units() == 250, "25 points of playtime at 1 per 10 minutes is 250 minutes: " + p);

        h.m_177412_();
    }

    // ----------------------------------------------------------- the projector

    /** The view for a real player: rung, points, counts, holder counts and the
     * fastest ways to the next rung. Then the view and action packets
     * round-trip through a buffer. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "rank-sync")
    public void the_view_reports_the_ladder_and_a_players_standing(final GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        // The player is created here and is discarded in the last step, so later tests do not see
        // it.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();
        // Installs the three-rung ladder that the holder and settings checks count on; the last
        // step uninstalls it.
        LadderGameTests.install(server);
        level.m_8834_(player);
        RankEngine.onLogin(player);
        ProgressLedger ledger = ProgressLedger.get(server);

        // A fresh player's view: the open flag, no points, a holder count per rung.
        RankViewPacket fresh = RankSync.view(server, id, true);
        h.m_246336_(fresh.open() && fresh.points() == 0
                && fresh.holders().size() == 3, "a fresh player: open flag, no points, three rungs: " + fresh.holders());

        // One kill, 25 points, keeps the player on the first rung.
        ledger.add(id, Signal.PLAYER_KILLS, 1);
        h.m_177425_().m_177552_(() -> {
            h.m_246336_("ru_l_a".equals(ledger.progress(id).rank()),
                    "on the first rung: " + ledger.progress(id));
        }).m_177562_(() -> {
            RankViewPacket v = RankSync.view(server, id, false);
            // One kill at 25 gives 25 points, below ru_l_b's threshold of 50.
            h.m_246336_(v.rank().equals("ru_l_a") && v.points() == 25
                    && v.counts().get("player_kills") == 1L && !v.open(),
                    "rung, points and counts: " + v.rank() + " " + v.points());
            // The check is at least one rather than exactly one, because the count covers every
            // holder of the rung, not only this player.
            h.m_246336_(v.holders().get("ru_l_a") >= 1,
                    "the player is counted as holding it: " + v.holders());

            // 25 points short of ru_l_b: one kill or one totem away.
            h.m_246336_(v.fastest().stream().anyMatch(f ->
                    f.signal().equals("player_kills") && f.units() == 1),
                    "one more kill reaches the second rung: " + v.fastest());
            // One totem is enough because any totem weight of 25 or more covers the 25-point gap
            // in a single unit.
            h.m_246336_(v.fastest().stream().anyMatch(f ->
                    f.signal().equals("totems_stolen") && f.units() == 1),
                    "or one totem: " + v.fastest());

            // No title, no pending reward, no shared storage.
            h.m_246336_(v.title().isEmpty() && v.pending() == 0 && v.server().isEmpty(),
                    "no title, nothing waiting, no shared storage");

            // The whole view must survive the hop through a packet buffer.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Encode and decode read the same buffer in order, so decode must consume fields in
            // the order encode wrote them.
            RankViewPacket.encode(v, buf);
            RankViewPacket back = RankViewPacket.decode(buf);
            // The settings cross the packet in a form that Settings.load turns back into settings,
            // so the rung count is checked after loading.
            h.m_246336_(back.rank().equals("ru_l_a") && back.points() == 25
                    && back.fastest().equals(v.fastest())
                    && back.holders().equals(v.holders())
                    // The settings travel with the view and still hold three rungs.
                    && Settings.load(back.settings()).ranks().size() == 3,
                    "the view packet round-trips");

            // A separate buffer keeps the action bytes from following the view's bytes.
            FriendlyByteBuf buf2 = new FriendlyByteBuf(Unpooled.buffer());
            RankActionPacket.encode(new RankActionPacket("refresh"), buf2);
            h.m_246336_(RankActionPacket.decode(buf2).action().equals("refresh"),
                    "the action packet round-trips");

            // Another 25 points reaches the second rung.
            ledger.addBonus(id, 25);
        }).m_177552_(() -> {
            // The earlier 25 plus the 25-point bonus is 50, exactly ru_l_b's threshold.
            h.m_246336_("ru_l_b".equals(ledger.progress(id).rank()),
                    "on the second rung: " + ledger.progress(id));
            // The title comes from LuckPerms, so it is only checked where LuckPerms is loaded.
            if (LuckPermsBridge.isPresent()) {
                // The expected title keeps its trailing space.
                h.m_246336_(RankSync.view(server, id, false).title().equals("[B] "),
                        "the title comes from LuckPerms: '" + RankSync.view(server, id, false).title() + "'");
                // The first ladder is the installed one, whose own title has to match the player's
                // title.
                h.m_246336_(RankSync.view(server, id, false).ladders().get(0)
                        .title().equals("[B] "),
                        "and is the ladder's own title (D76): "
                        + RankSync.view(server, id, false).ladders().get(0));
            }
        }).m_177562_(() -> {
            // Cleanup runs as the last step, so it does not run if an earlier step fails.
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            LadderGameTests.uninstall(server, id);
        }).m_177543_();
    }
}
