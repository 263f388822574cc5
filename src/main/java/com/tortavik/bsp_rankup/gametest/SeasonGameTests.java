package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_rankup.api.event.RankChangedEvent;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Season ends, against a real server. */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class SeasonGameTests {

    private static final String EMPTY = "empty";

    // ------------------------------------------------------- the season ends

    /** At a season's end a player on a seasonal rung falls to the highest
     * permanent rung, and the season's points restart from a recorded base. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 600, m_177043_ = "season")
    public void a_seasons_end_drops_seasonal_rungs_and_restarts_their_points(final GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // This player is never added to the level until later, so it stays "away" while the
        // seasons end.
        ServerPlayer away = TestPlayers.mockServerPlayer(h);
        java.util.UUID id = player.m_20148_();

        // Records the test player's rank changes caused by a season end.
        List<RankChangedEvent> events = new CopyOnWriteArrayList<>();
        // The event bus is shared, so only this player's season-caused changes are kept.
        Consumer<RankChangedEvent> listener = e -> {
            if (e.getPlayer().equals(id) && e.getCause() == RankChangedEvent.Cause.SEASON) events.add(e);
        };
        // The listener is registered with its own reference, and the same reference is
        // unregistered in the last step.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RankChangedEvent.class, listener);

        LadderGameTests.install(server);
        // The top rung is seasonal and rewards bread and a title.
        SettingsLedger.get(server).update(b -> b.setRank(2, Rank.of("ru_l_c", "C", 100)
                .withSeasonal(true).withRewards(List.of(
                        Reward.item("minecraft:bread", 1), Reward.title("[C] ")))));
        level.m_8834_(player);

        ProgressLedger ledger = ProgressLedger.get(server);

        // A player logging in after earlier seasons ended is stamped with the
        // last ended season and no base.
        int base = ledger.lastEndedSeason();
        RankEngine.onLogin(player);
        h.m_246336_(ledger.progress(id).season() == base
                && ledger.progress(id).seasonBase() == 0,
                "logged in after the earlier seasons: " + ledger.progress(id));

        // A second player already on the seasonal top, away while the season ends.
        ledger.setSeason(away.m_20148_(), base, 0);
        ledger.addBonus(away.m_20148_(), 150);
        ledger.setRank(away.m_20148_(), "ru_l_c", 1);

        // 150 points clear the top rung's 100.
        ledger.addBonus(id, 150);

        h.m_177425_().m_177552_(() -> {
            h.m_246336_("ru_l_c".equals(ledger.progress(id).rank())
                    && player.m_150109_().m_18947_(Items.f_42406_) == 1,
                    "on the seasonal top with its bread: " + ledger.progress(id));
            if (LuckPermsBridge.isPresent()) {
                h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).equals(Optional.of("[C] ")),
                        "and its title: " + LuckPermsBridge.prefixOf(id, 1000));
            }
        }).m_177562_(() -> {
            // The season ends.
            MinecraftForge.EVENT_BUS.post(new SeasonEvent.Ended(server, base + 1, false, "test"));
        }).m_177552_(() -> {
            Progress p = ledger.progress(id);
            // ru_l_c is seasonal and ru_l_b is not, so the player lands on b.
            h.m_246336_("ru_l_b".equals(p.rank()), "fell back to the highest permanent rung: " + p);
            // The base is the 150 points held when the season ended, so season points restart at
            // 0.
            h.m_246336_(p.season() == base + 1 && p.seasonBase() == 150, "the season and the base are recorded: " + p);
            h.m_246336_(p.count(Signal.SEASONS_SURVIVED) == 1, "one season survived: " + p);

            // The fall is posted as one SEASON event, not a promotion.
            h.m_246336_(events.size() == 1 && events.get(0).getFrom().index() == 2
                    && events.get(0).getTo().index() == 1 && !events.get(0).isPromotion(),
                    "one SEASON event, c to b: " + events);

            if (LuckPermsBridge.isPresent()) {
                h.m_246336_(LuckPermsBridge.rankOn(id, "ru_ladder_track").equals(Optional.of("ru_l_b")),
                        "LuckPerms agrees: " + LuckPermsBridge.rankOn(id, "ru_ladder_track"));
                // The title follows the rung back down.
                h.m_246336_(LuckPermsBridge.prefixOf(id, 1000).equals(Optional.of("[B] ")),
                         "the title follows the rung back to b's (D75): " + LuckPermsBridge.prefixOf(id, 1000));
            }
        }).m_177546_(10, () -> {
            // Lifetime points do not lift the player back up, and the away
            // player is untouched until they log in.
            h.m_246336_("ru_l_b".equals(ledger.progress(id).rank()),
                    "the lifetime points do not climb back up: " + ledger.progress(id));
            h.m_246336_("ru_l_c".equals(ledger.progress(away.m_20148_()).rank())
                    && ledger.progress(away.m_20148_()).season() == base,
                    "the player who is away is untouched until they log in: "
                    + ledger.progress(away.m_20148_()));

            // Earn the seasonal rung again in this season.
            ledger.addBonus(id, 100);
        }).m_177552_(() -> {
            h.m_246336_("ru_l_c".equals(ledger.progress(id).rank())
                    && player.m_150109_().m_18947_(Items.f_42406_) == 2,
                    "earned the seasonal rung again, rewarded again: " + ledger.progress(id)
                    + ", bread " + player.m_150109_().m_18947_(Items.f_42406_));
        }).m_177562_(() -> {
            // Seasonal rungs now reward only once; then the next season ends.
            SettingsLedger.get(server).update(b -> b.rewardsAgainEachSeason(false));
            MinecraftForge.EVENT_BUS.post(new SeasonEvent.Ended(server, base + 2, false, "test"));
        }).m_177552_(() -> {
            // 250 is the lifetime total when the second season ended.
            h.m_246336_("ru_l_b".equals(ledger.progress(id).rank())
                    && ledger.progress(id).seasonBase() == 250, "fell again with the new base: " + ledger.progress(id));
        }).m_177562_(() -> {
            // Earn the seasonal rung a third time.
            ledger.addBonus(id, 100);
        }).m_177552_(() -> {
            h.m_246336_("ru_l_c".equals(ledger.progress(id).rank()),
                    "c a third time: " + ledger.progress(id));
        }).m_177546_(5, () -> {
            h.m_246336_(player.m_150109_().m_18947_(Items.f_42406_) == 2,
                    "no bread when seasonal rungs reward once: " + player.m_150109_().m_18947_(Items.f_42406_));

            // The away player comes back.
            level.m_8834_(away);
            // The away player missed both season ends; the catch-up happens here, on login.
            RankEngine.onLogin(away);
        }).m_177552_(() -> {
            // Caught up on login: the missed seasons are handled once.
            Progress p = ledger.progress(away.m_20148_());
            // Two seasons were missed, but the catch-up counts one season survived. The base is
            // 150, the points the player held.
            h.m_246336_("ru_l_b".equals(p.rank()) && p.season() == base + 2 && p.seasonBase() == 150
                    && p.count(Signal.SEASONS_SURVIVED) == 1,
                    "handled once on login, falling to b: " + p);

        }).m_177562_(() -> {
            MinecraftForge.EVENT_BUS.unregister(listener);
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            level.m_143261_(away, Entity.RemovalReason.DISCARDED);
            LadderGameTests.uninstall(server, id);
            // uninstall resets only the test player's id, so the away player is reset here.
            ledger.reset(away.m_20148_());
            // Drop the away player's loaded LuckPerms user.
            if (LuckPermsBridge.isPresent()) {
                // getUser gives null when the user is not loaded, so cleanup runs only for a
                // loaded user.
                User u = LuckPermsProvider.get().getUserManager().getUser(away.m_20148_());
                if (u != null) LuckPermsProvider.get().getUserManager().cleanupUser(u);
            }
        }).m_177543_();
    }

    // ------------------------------------------------- restart == fresh start

    /** With every rung seasonal, a season's end drops the player back to the
     * first rung, which zero season points reach. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 300, m_177043_ = "season-off")
    public void a_player_on_a_seasonal_first_rung_leaves_the_ladder(final GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        java.util.UUID id = player.m_20148_();

        LadderGameTests.install(server);
        // Both lower rungs seasonal.
        SettingsLedger.get(server).update(b -> b.setRank(0, Rank.of("ru_l_a", "A", 0).withSeasonal(true))
                .setRank(1, Rank.of("ru_l_b", "B", 50).withSeasonal(true)));
        level.m_8834_(player);

        ProgressLedger ledger = ProgressLedger.get(server);
        int base = ledger.lastEndedSeason();
        RankEngine.onLogin(player);
        // 60 points clear b's 50 but not c's 100.
        ledger.addBonus(id, 60);

        h.m_177425_().m_177552_(() -> {
            h.m_246336_("ru_l_b".equals(ledger.progress(id).rank()), "on b: " + ledger.progress(id));
        }).m_177562_(() -> {
            MinecraftForge.EVENT_BUS.post(new SeasonEvent.Ended(server, base + 1, true, "test"));
        }).m_177552_(() -> {
            Progress p = ledger.progress(id);
            // The null check comes first so that a player left with no rung fails the check
            // instead of throwing.
            h.m_246336_(p.season() == base + 1 && p.rank() != null && p.rank().equals("ru_l_a"),
                    "with every rung seasonal the player lands on the first again, since 0 season "
                    + "points reach it: " + p);

            if (LuckPermsBridge.isPresent()) {
                h.m_246336_(LuckPermsBridge.rankOn(id, "ru_ladder_track").equals(Optional.of("ru_l_a")),
                        "LuckPerms: " + LuckPermsBridge.rankOn(id, "ru_ladder_track"));
            }
        }).m_177562_(() -> {
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            LadderGameTests.uninstall(server, id);
        }).m_177543_();
    }
}
