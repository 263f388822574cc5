/*
 * Checks, with a new MemoryBackend per test as the database, three things about Storage. A
 * player's later ladders, their bases and their awards are written to the row and read back by a
 * second Storage under another name. A row holding only the first ladder's rank leaves the local
 * copy alone, while a row whose ladder value is present but empty clears it. A reached award is
 * written out as a notice. Each test changes state through the server's ProgressLedger and calls
 * drain before it reads the backend or the ledger. It then closes its Storage and resets the
 * player, since the ledger comes from the server and would otherwise keep this test's player.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Storage of the later ladders, their bases and the awards, built on {@link MemoryBackend}:
 * what one server writes another reads back, an old row without ladders leaves this
 * server's copy alone, and a reached award goes out as a notice.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LadderStorageGameTests {

    private static final String EMPTY = "empty";

    /**
     * The ladders you climb on this server and the awards you reach are stored — not
     * only the rank — and another server loads them back from the row.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladder-storage")
    public void later_ladders_bases_and_awards_travel_to_another_server(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        // A random id, so nothing stored for another test's player can match the row read below.
        UUID player = UUID.randomUUID();

        // The name alpha is what this Storage gives as its server name; the award test below
        // expects it back as a notice's source.
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        try {
            // A later ladder stood on over here, its bases, and an award this server reached.
            ledger.setOtherRank(player, "raider", "ru_ls_raider", 11L);
            ledger.setSeason(player, ledger.lastEndedSeason(), 40L,
                    java.util.Map.of("raider", 75L, Progress.awardKey("ru_ls_award"), 3L));
            ledger.setAward(player, "ru_ls_award", true, 22L);
            // The row is read only after this second drain, so the ledger changes just above are
            // what the checks expect to find in it.
            alpha.drain();

            // What was written is what another server can read.
            StorageBackend.PlayerRow row = db.loadPlayer(player);
            // The null checks come first so that a missing row or ladder value fails here, with
            // the row in the message, instead of throwing in the next checks.
            h.m_246336_(row != null && row.ladders() != null, "the ladders are written: " + row);
            h.m_246336_(row.ladders().rankMap().equals(java.util.Map.of("raider", new Progress.Held("ru_ls_raider", 11L))),
                    "the later ladder's rung: " + row.ladders());
            h.m_246336_(row.ladders().baseMap().equals(
                            java.util.Map.of("raider", 75L, Progress.awardKey("ru_ls_award"), 3L))
                            && row.seasonBase() == 40L,
                    "the bases, the first ladder's in its own column: " + row);
            h.m_246336_(row.ladders().awardMap().equals(java.util.Map.of("ru_ls_award", 22L)),
                    "the award: " + row.ladders());

            // Another server loading the player from the row finds all of it.
            alpha.close();
            // Clearing this server's copy before beta loads means every value found below must
            // have come from the row; without the reset the checks could pass on what alpha left
            // in memory.
            ledger.reset(player);
            Storage beta = Storage.startWith(server, db, "beta");
            beta.drain();
            try {
                // The player is loaded and beta drained before the ledger is read, the same order
                // alpha used for writing.
                beta.loadPlayer(player);
                beta.drain();
                Progress p = ledger.progress(player);
                h.m_246336_(p.otherRank("raider") != null
                                && p.otherRank("raider").group().equals("ru_ls_raider")
                                && p.otherRank("raider").atMs() == 11L,
                        "another server reads the rung back: " + p);
                // Both bases are read through otherBase, the award's under the same awardKey it
                // was stored with, and the first ladder's 40 through seasonBase.
                h.m_246336_(p.otherBase("raider") == 75L
                                && p.otherBase(Progress.awardKey("ru_ls_award")) == 3L
                                && p.seasonBase() == 40L,
                        "and the bases: " + p);
                h.m_246336_(p.hasAward("ru_ls_award") && p.awards().get("ru_ls_award") == 22L,
                        "and the award: " + p);
            } finally {
                beta.close();
            }
        } finally {
            // Runs whether or not a check above threw, so on every path alpha is closed and the
            // test's player leaves the ledger.
            alpha.close();
            ledger.reset(player);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladder-storage-old")
    public void a_row_from_before_several_ladders_keeps_this_servers_copy(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        // This backend starts empty, so the row written next is the only thing it holds for the
        // player.
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();

        // A row as an older RankUp writes it: only the first ladder's rank.
        db.setRank(player, "ru_ls_first", 5L);

        Storage beta = Storage.startWith(server, db, "beta");
        beta.drain();
        try {
            // A later ladder and an award held on this server.
            ledger.setOtherRank(player, "raider", "ru_ls_kept", 9L);
            ledger.setAward(player, "ru_ls_kept_award", true, 10L);
            // Drained so the later ladder and award are in place before the row is rebuilt below.
            beta.drain();

            // Rewrite the row without any ladders, holding the first ladder's rank only.
            db.setLadders(player, StorageBackend.LadderValue.NONE);
            db.deletePlayer(player);
            db.setRank(player, "ru_ls_first", 5L);

            beta.loadPlayer(player);
            beta.drain();
            Progress p = ledger.progress(player);
            // The first ladder's rank comes from the row, while the raider ladder and the award
            // survive only because the row carried no ladder value.
            h.m_246336_("ru_ls_first".equals(p.rank()), "the row's first ladder: " + p);
            h.m_246336_(p.otherRank("raider") != null && p.hasAward("ru_ls_kept_award"),
                    "an old row leaves this server's later ladders and awards: " + p);

            // An empty column, written by a RankUp that carries the ladders, is the
            // truth: the player really climbs nowhere else any more.
            db.setLadders(player, StorageBackend.LadderValue.NONE);
            // The load and drain are the same as before; the only change is that the row now has a
            // ladder value, even though it is the empty NONE.
            beta.loadPlayer(player);
            beta.drain();
            Progress q = ledger.progress(player);
            // Both the raider rung and the award kept on this server are gone, because a present
            // ladder value replaces the local copy entirely.
            h.m_246336_(q.otherRank("raider") == null && !q.hasAward("ru_ls_kept_award"),
                    "a row that holds the ladders, even empty, is the truth: " + q);
        } finally {
            // The player is reset even when a check fails, so the kept ladder and award do not
            // stay on the server.
            beta.close();
            ledger.reset(player);
        }
        h.m_177412_();
    }

    /**
     * An award reached here goes out as a notice, so the other servers learn of it.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "ladder-storage-award")
    public void an_award_reached_here_is_announced_on_the_other_servers(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        String group = "ru_ls_netaward";
        // The award's group is ru_ls_netaward, it is shown as Net Award, it counts MOB_KILLS only,
        // and its need is 1.
        Award award = Award.of(group, "Net Award", Set.of(Signal.MOB_KILLS), 1L);
        SettingsLedger.get(server).set(Settings.defaults().toBuilder()
                .award(award)
                .announce(Settings.Announce.NETWORK)
                .signal(Signal.MOB_KILLS, new SignalSetting(true, 1L, 1L))
                .build());
        // The award names a LuckPerms group, so that group is created when LuckPerms is loaded;
        // without LuckPerms the test runs without the group.
        if (LuckPermsBridge.isPresent()) {
            LuckPermsProvider.get().getGroupManager().createAndLoadGroup(group).join();
        }

        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        level.m_8834_(player);
        // The player is logged in to the rank engine before any progress is added, so the kill
        // below counts for a player the engine knows.
        RankEngine.onLogin(player);

        ProgressLedger ledger = ProgressLedger.get(server);
        ledger.add(player.m_20148_(), Signal.MOB_KILLS, 1L);

        // The steps run in order: first the award must be held, then a notice is looked for, and
        // last everything the test set up is undone.
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(
                        ledger.progress(player.m_20148_()).hasAward(group), "the award was reached"))
                .m_177562_(() -> {
                    // Drained first, so a notice queued when the award was reached is in the
                    // backend before it is fetched.
                    alpha.drain();
                    List<StorageBackend.Notice> notices;
                    try {
                        // The lambda cannot throw a checked exception, so a failed fetch from the
                        // start, asking for up to 50 notices, is rethrown unchecked.
                        notices = db.fetchNoticesAfter(0L, 50);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The notice must be of kind award, end its payload with a tab and the award's
                    // shown name, and come from alpha, the name this Storage was started with.
                    h.m_246336_(notices.stream().anyMatch(n -> n.kind().equals("award")
                                    && n.payload().endsWith("\tNet Award")
                                    && n.source().equals("alpha")),
                            "an award notice went out for the other servers: " + notices);
                })
                .m_177562_(() -> {
                    alpha.close();
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    ledger.reset(player.m_20148_());
                    // The defaults go back so the network announce and the award do not carry into
                    // other tests, and the LuckPerms user and group made for this test are then
                    // removed.
                    SettingsLedger.get(server).set(Settings.defaults());
                    if (LuckPermsBridge.isPresent()) {
                        LuckPerms lp = LuckPermsProvider.get();
                        User user = lp.getUserManager().getUser(player.m_20148_());
                        if (user != null) lp.getUserManager().cleanupUser(user);
                        Group g = lp.getGroupManager().getGroup(group);
                        if (g != null) lp.getGroupManager().deleteGroup(g).join();
                    }
                })
                .m_177543_();
    }

}
