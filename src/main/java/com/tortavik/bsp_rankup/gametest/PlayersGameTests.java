/*
 * Game tests for the admin screen's players page, built on a fixture of two ladders and two awards
 * that each test installs through SettingsLedger under its own name suffix. The first test writes
 * progress straight into ProgressLedger for a random id and reads the lines back through
 * AdminSync.detail. It then checks them again after RESET, and once more after an AdminViewPacket
 * encode and decode, including strings cut to the wire's length limits. The second test logs in a
 * mock server player, applies a player-set action through AdminSync.apply, and checks that only
 * the raid ladder moved. Both tests share server-wide ledgers, so each finishes by resetting the
 * player and restoring default settings.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.track.Track;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests of the screen's players page: the line per ladder and award of the selected player,
 * SET on a later ladder, RESET forgetting every ladder, and the lines crossing the wire.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class PlayersGameTests {

    /**
     * Passed in every test annotation below, so both tests share one value.
     */
    private static final String EMPTY = "empty";

    /** Each test's group names, suffixed so the tests use distinct groups. */
    private record Names(String sfx) {
        /**
         * With sfx "_1" this returns "ru_plt_play_1", so the first test's groups never collide
         * with the second's "_2" groups.
         */
        String playTrack() { return "ru_plt_play" + sfx; }
        String raidTrack() { return "ru_plt_raid" + sfx; }
        String pa() { return "ru_plp_a" + sfx; }
        String pb() { return "ru_plp_b" + sfx; }
        String ra() { return "ru_plr_a" + sfx; }
        String rb() { return "ru_plr_b" + sfx; }
        String award() { return "ru_plaw_x" + sfx; }
        String seasonal() { return "ru_plaw_y" + sfx; }
    }

    /** The fixture: two ladders, each earning from its own signal, and two awards earning
     * from mob kills — one for life, one for the season. */
    private static Settings settings(Names n) {
        // The first ladder in list order is the one AdminSync.detail reports first and copies into
        // the detail's header fields.
        Ladder play = new Ladder("ru_pl_play", n.playTrack(), Set.of(Signal.PLAYTIME), List.of(
                Rank.of(n.pa(), "Play A", 0L),
                Rank.of(n.pb(), "Play B", 100L)), 1000);
        Ladder raid = new Ladder("ru_pl_raid", n.raidTrack(), Set.of(Signal.PLAYER_KILLS), List.of(
                Rank.of(n.ra(), "Raid A", 0L),
                Rank.of(n.rb(), "Raid B", 50L)), 990);
        // Both awards need 100 points, far above the 7 the first test gives, so Award X shows
        // reached only because setAward marks it.
        Award award = new Award(n.award(), "Award X", Set.of(Signal.MOB_KILLS), 100L, false, List.of());
        Award seasonal = new Award(n.seasonal(), "Award Y", Set.of(Signal.MOB_KILLS), 100L, true, List.of());
        // The PLAYER_KILLS setting is what makes 2 kills count as 50 points in the first test's
        // raid line (2 x 25).
        return Settings.defaults().toBuilder()
                .ladders(List.of(play, raid))
                .awards(List.of(award, seasonal))
                .signal(Signal.PLAYTIME, new SignalSetting(true, 1L, 1L))
                .signal(Signal.PLAYER_KILLS, new SignalSetting(true, 25L, 1L))
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1L, 1L))
                .build();
    }

    /** The selected player's details hold a line per ladder and per award, in load order. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "players-ladders")
    public void the_selected_player_shows_every_ladder_and_award(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Names n = new Names("_1");
        // A random id that never logs in, so the detail built for it reports the player as away.
        UUID id = UUID.randomUUID();
        ProgressLedger ledger = ProgressLedger.get(server);
        // The fixture is installed before any progress is added, and the finally block puts the
        // defaults back even when a check throws.
        SettingsLedger.get(server).set(settings(n));
        try {
            // Worked totals: playtime 120 + bonus 5 = 125 on the play ladder, kills 2 x 25 + 5 =
            // 55 on the raid ladder, and mob kills 2 + 5 = 7 for each award.
            ledger.add(id, Signal.PLAYTIME, 120L);
            ledger.add(id, Signal.PLAYER_KILLS, 2L);
            ledger.add(id, Signal.MOB_KILLS, 2L);
            ledger.addBonus(id, 5L);
            long now = System.currentTimeMillis();
            // The first ladder's rung goes through setRank, while later ladders are set through
            // setOtherRank, keyed by the ladder's id.
            ledger.setRank(id, n.pb(), now);
            ledger.setOtherRank(id, "ru_pl_raid", n.rb(), now);
            ledger.setAward(id, n.award(), true, now);
            // Marks 4 of the seasonal award's points as earned before this season.
            ledger.setSeason(id, ledger.progress(id).season(), 0L, Map.of(Progress.awardKey(n.seasonal()), 4L));

            // The ladder and award lines come back in the settings' load order, which is why the
            // checks below read them by index.
            AdminViewPacket.PlayerDetail d = AdminSync.detail(server, id);
            h.m_246336_(d.ladders().size() == 2, "a line per ladder: " + d.ladders());
            AdminViewPacket.LadderLine play = d.ladders().get(0);
            AdminViewPacket.LadderLine raid = d.ladders().get(1);
            h.m_246336_(play.ladder().equals("ru_pl_play") && play.rank().equals(n.pb())
                            && play.points() == 125L,
                    "the first ladder: its rung and its own signals plus the bonus (120 + 5): " + play);
            // The raid ladder's season points equal its total here, because no earlier-season
            // figure was recorded for the ladder.
            h.m_246336_(raid.ladder().equals("ru_pl_raid") && raid.rank().equals(n.rb())
                            && raid.points() == 55L && raid.seasonPoints() == 55L,
                    "the later ladder: its rung and its own signals plus the bonus (2 kills x 25 + 5): " + raid);
            // The header fields answer for the first ladder.
            h.m_246336_(d.rank().equals(n.pb()) && d.points() == 125L, "the first ladder's fields are kept for the list: " + d);
            // The id has no player entity on this server, so the online flag must be false
            // regardless of any list state.
            h.m_277053_(d.online(), "a player not on this server is away, whatever the list shows (AU-2b)");
            h.m_246336_(d.awards().size() == 2, "a line per award: " + d.awards());
            AdminViewPacket.AwardLine x = d.awards().get(0);
            AdminViewPacket.AwardLine y = d.awards().get(1);
            h.m_246336_(x.group().equals(n.award()) && x.points() == 7L && x.reached(), "an award reached, with its points (2 + 5): " + x);
            // Seasonal points subtract the 4 recorded for earlier seasons from the 7 earned,
            // giving 3, which is still short of 100.
            h.m_246336_(y.group().equals(n.seasonal()) && y.points() == 3L && !y.reached(),
                    "a seasonal award counts this season's points only (7 - 4): " + y);

            // RESET forgets every ladder and award.
            ledger.reset(id);
            // After the reset, a new detail is built from the emptied ledger, so every ladder line
            // should have no rank and zero points.
            AdminViewPacket.PlayerDetail fresh = AdminSync.detail(server, id);
            h.m_246336_(fresh.ladders().stream().allMatch(l -> l.rank().isEmpty() && l.points() == 0L)
                            && fresh.awards().stream().noneMatch(AdminViewPacket.AwardLine::reached),
                    "RESET forgets every ladder and award (D104): " + fresh);

            // Every line crosses the wire.
            AdminViewPacket view = new AdminViewPacket(new CompoundTag(), Map.of(), List.of(),
                    d, List.of(), "", 0, "", true, false, Map.of(), List.of(), List.of(), List.of());
            // An unpooled heap buffer; encode writes to it and decode reads the same bytes back
            // from its start.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            AdminViewPacket.encode(view, buf);
            AdminViewPacket back = AdminViewPacket.decode(buf);
            h.m_246336_(back.selected().ladders().equals(d.ladders()) && back.selected().awards().equals(d.awards()),
                    "the lines survive the wire: " + back.selected());
            // The empty detail used when no player is selected must carry empty line lists, so
            // encoding it writes no lines.
            h.m_246336_(AdminViewPacket.PlayerDetail.none().ladders().isEmpty()
                    && AdminViewPacket.PlayerDetail.none().awards().isEmpty(), "nobody selected: no lines");

            // Long strings decode back cut to the wire's own limits.
            String longGroup = "ru_plaw_" + "z".repeat(70);
            // The 78-character group (8 + 70) and 60-character name go in unchecked; after
            // decoding, the test expects 64 and 48 characters.
            AdminViewPacket.PlayerDetail wide = new AdminViewPacket.PlayerDetail(id, "n".repeat(60),
                    Map.of(), 0L, longGroup, 0L, 0, 0L, 0L, true,
                    List.of(new AdminViewPacket.LadderLine("ru_pl_play", longGroup, 1L, 1L)),
                    List.of(new AdminViewPacket.AwardLine(longGroup, 1L, false, false)));
            FriendlyByteBuf wideBuf = new FriendlyByteBuf(Unpooled.buffer());
            AdminViewPacket.encode(new AdminViewPacket(new CompoundTag(), Map.of(), List.of(),
                    wide, List.of(), "", 0, "", true, false, Map.of(), List.of(), List.of(), List.of()), wideBuf);
            AdminViewPacket.PlayerDetail cut = AdminViewPacket.decode(wideBuf).selected();
            // The online flag was built as true, so this also checks that the flag survives the
            // trip.
            h.m_246336_(cut.online() && cut.rank().length() == 64 && cut.name().length() == 48
                            && cut.ladders().get(0).rank().length() == 64
                            && cut.awards().get(0).group().length() == 64,
                    "long names cut to the wire's limits: " + cut);
        } finally {
            // Runs whether the checks pass or throw, so no progress for this id is left in the
            // server-wide ledger.
            ledger.reset(id);
            SettingsLedger.get(server).set(Settings.defaults());
        }
        // Reached only when no check above has thrown.
        h.m_177412_();
    }

    /**
     * SET on a rung of a later ladder moves the player on that ladder only and pays no rewards.
     * With LuckPerms present, the test makes real tracks and removes them afterwards.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "players-set")
    public void set_on_a_later_ladder_moves_the_player_on_that_ladder_only(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        // A mock player, so its UUID also keys the progress ledger and the LuckPerms user.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();
        Names n = new Names("_2");

        // Without LuckPerms the test still runs, relying only on the ledger; join blocks until
        // each track exists before the settings refer to it.
        if (LuckPermsBridge.isPresent()) {
            // Every ladder is a track of its own, ordered lowest to highest.
            LuckPermsBridge.ensureTrack(n.playTrack(), List.of(n.pa(), n.pb())).join();
            LuckPermsBridge.ensureTrack(n.raidTrack(), List.of(n.ra(), n.rb())).join();
        }
        SettingsLedger.get(server).set(settings(n));
        // Puts the mock player's name in the admin list for the action below; the returned
        // previous list is restored in the last step.
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(player.m_36316_().getName()));
        level.m_8834_(player);
        // Login places the player on each ladder's first rung, which the first step checks.
        RankEngine.onLogin(player);
        ProgressLedger ledger = ProgressLedger.get(server);

        // The steps run in order: check the starting rungs, apply SET, check the result, then
        // clean up.
        h.m_177425_().m_177552_(() -> {
            // Start: every ladder's first rung.
            Progress p = ledger.progress(id);
            // The null check on the raid entry comes first, so a missing entry fails the check
            // instead of throwing.
            h.m_246336_(n.pa().equals(p.rank()) && p.otherRank("ru_pl_raid") != null
                    && n.ra().equals(p.otherRank("ru_pl_raid").group()), "each ladder's first rung (0 points): " + p);
        }).m_177562_(() -> AdminSync.apply(player, AdminActionPacket.of("player-set", id.toString(), n.rb())))
                .m_177552_(() -> {
            Progress p = ledger.progress(id);
            h.m_246336_(n.rb().equals(p.otherRank("ru_pl_raid").group()), "SET on the raid ladder (D100): " + p);
            h.m_246336_(n.pa().equals(p.rank()), "the first ladder is where it was: " + p);
            AdminViewPacket.PlayerDetail detail = AdminSync.detail(server, id);
            h.m_246336_(detail.online(), "a player on this server shows online");
            // Index 1 is the raid ladder because lines follow the settings' load order.
            AdminViewPacket.LadderLine raid = detail.ladders().get(1);
            h.m_246336_(raid.rank().equals(n.rb()), "the screen's raid line shows it: " + raid);
            // No reward was paid for the SET.
            h.m_246336_(p.pending().isEmpty(), "no rewards, as before");
        }).m_177562_(() -> {
            // Cleanup undoes the setup: it removes the player, restores the admin names and
            // default settings, and clears the ledger entry.
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            BspCore.setAdminNames(List.copyOf(previousAdmins));
            SettingsLedger.get(server).set(Settings.defaults());
            ledger.reset(id);
            if (LuckPermsBridge.isPresent()) {
                // Remove the user, the tracks and every group the test made.
                LuckPerms lp = LuckPermsProvider.get();
                // The user is cleaned up only if LuckPerms has it loaded, since getUser can return
                // null.
                User user = lp.getUserManager().getUser(id);
                if (user != null) {
                    lp.getUserManager().cleanupUser(user);
                }
                // Tracks are deleted before the groups they list, and each delete is joined so the
                // next test starts from a clean state.
                for (String t : List.of(n.playTrack(), n.raidTrack())) {
                    Track track = lp.getTrackManager().getTrack(t);
                    if (track != null) {
                        lp.getTrackManager().deleteTrack(track).join();
                    }
                }
                // Every group the test's tracks named is deleted if it exists, so repeated runs do
                // not build up groups.
                for (String g : List.of(n.pa(), n.pb(), n.ra(), n.rb())) {
                    Group group = lp.getGroupManager().getGroup(g);
                    if (group != null) {
                        lp.getGroupManager().deleteGroup(group).join();
                    }
                }
            }
        }).m_177543_();
    }
}
