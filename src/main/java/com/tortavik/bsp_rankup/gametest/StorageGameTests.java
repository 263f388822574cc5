/*
 * Tests the rank-up storage layer against an in-memory backend, one game test per behaviour. Each
 * test builds a MemoryBackend, starts one or more Storage instances under a server name such as
 * "alpha" or "beta", and makes changes through the server's shared ProgressLedger or
 * SettingsLedger. It then calls drain() to run the queued storage work before checking the
 * backend's rows, counters and notice table. Notices are how servers talk: one Storage publishes
 * into the backend, and another reads them with pollNotices() or through Redis and applies them.
 * Each test closes its Storage and resets the ledger entries or settings it touched in finally
 * blocks, because the ledgers belong to the game test server that every test shares.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.JdbcBackend;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.PendingJson;
import com.tortavik.bsp_rankup.storage.RedisLink;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for BSP RankUp's storage: changes are merged into one write per server, and servers see each other's notices. Run against in-memory backends. */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class StorageGameTests {
    /**
     * Template name given in every test annotation below.
     */
    private static final String EMPTY = "empty";

    /**
     * Follows one player's changes from server memory into the backend row, then has a second
     * Storage on the same backend read that row back into the ledger, as a login on another server
     * would.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-counts")
    public void changes_are_written_through_as_deltas_and_a_row_comes_back_on_login(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain(); // let the poller's first (empty) read finish
        try {
            ledger.add(player, Signal.PLAYTIME, 3);
            ledger.add(player, Signal.PLAYER_KILLS, 2);
            // The two kill changes cancel in part, so the merged delta is 2 - 1 = 1; negative
            // deltas are summed like positive ones.
            ledger.add(player, Signal.PLAYER_KILLS, -1);
            ledger.addBonus(player, 5);
            ledger.setRank(player, "ru_s_x", 7);
            ledger.addPending(player, List.of(Reward.coins(9)));
            // Six changes were made but unsentPlayers is 1, because all of them belong to one
            // player; playtime is still 0 in the backend because nothing is written before a
            // drain.
            h.m_246336_(alpha.unsentPlayers() == 1 && db.count(player, "playtime") == 0,
                    "the changes wait in memory, merged, until the next write: " + alpha.unsentPlayers());
            alpha.drain();
            h.m_246336_(db.count(player, "playtime") == 3 && db.count(player, "player_kills") == 1,
                    "counts written as deltas: " + db.loadPlayer(player));
            StorageBackend.PlayerRow row = db.loadPlayer(player);
            h.m_246336_(row != null && row.bonus() == 5 && "ru_s_x".equals(row.rank()) && row.rankedAt() == 7
                            && row.pendingJson() != null && row.pendingJson().contains("COINS"),
                    "bonus, rank and waiting rewards written: " + row);
            // another server adds minutes to the same row meanwhile
            db.addCount(player, "playtime", 4);
            // Alpha is closed before the reset, so the reset only clears the ledger and does not
            // queue a delete; the row must survive for beta to read.
            alpha.close();
            ledger.reset(player);
            h.m_277053_(ledger.has(player), "local copy cleared");
            // A second Storage on the same backend plays the server the player logs in to next.
            Storage beta = Storage.startWith(server, db, "beta");
            beta.drain();
            try {
                // loadPlayer only queues the read; the following drain runs it and applies the row
                // to the ledger.
                beta.loadPlayer(player);
                beta.drain();
                Progress p = ledger.progress(player);
                // Seven minutes is alpha's 3 written as a delta plus the 4 added straight to the
                // row.
                h.m_246336_(p.count(Signal.PLAYTIME) == 7 && p.count(Signal.PLAYER_KILLS) == 1,
                        "the row read on login holds both servers' minutes: " + p);
                h.m_246336_(p.bonus() == 5 && "ru_s_x".equals(p.rank()) && p.rankedAtMs() == 7
                                && p.pending().equals(List.of(Reward.coins(9))),
                        "bonus, rank and waiting rewards back: " + p);
                // applying what was read must not write it back as a change
                beta.drain();
                // If applying the row had been recorded as a local change, this drain would have
                // added 7 more and the row would hold 14.
                h.m_246336_(db.count(player, "playtime") == 7,
                        "applying the row did not write it back: " + db.count(player, "playtime"));
                ledger.reset(player); // a reset deletes the row
                beta.drain();
                h.m_246336_(db.loadPlayer(player) == null, "a reset deletes the row");
                // Only notices whose source is beta are kept, so anything alpha published earlier
                // does not count toward the single reset notice.
                List<StorageBackend.Notice> fromBeta = db.fetchNoticesAfter(0, 10).stream()
                        .filter(x -> x.source().equals("beta")).toList();
                h.m_246336_(fromBeta.size() == 1 && fromBeta.get(0).kind().equals("progress"),
                        "and tells the other servers: " + db.fetchNoticesAfter(0, 10));
            } finally {
                beta.close();
            }
        } finally {
            // Runs on every path, including a failed check, so alpha is always closed and the
            // player's ledger entry cleared; on the normal path alpha was already closed earlier.
            alpha.close();
            ledger.reset(player);
        }
        h.m_177412_();
    }

    /**
     * Feeds beta the "away-" notices another server sends about a player, and checks that beta
     * announces them locally, passes them on, and picks up the rank and rewards written to the
     * player's row.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-away")
    public void a_rank_up_reached_elsewhere_reaches_the_player_where_they_play(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger settings = SettingsLedger.get(server);
        Settings before = settings.settings();
        // Network announcements are switched on because the passed-on notices checked below depend
        // on them; the old settings are kept in before and restored in the finally block.
        settings.set(before.toBuilder().announce(Settings.Announce.NETWORK).build());
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        // The mock player stands for someone online on this server; id is theirs, while away
        // belongs to nobody here.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();
        UUID away = UUID.randomUUID(); // a player who is not on this server
        String name = player.m_36316_().getName();
        h.m_177100_().m_8834_(player);
        Storage beta = Storage.startWith(server, db, "beta");
        beta.drain();
        List<Component> heard = new CopyOnWriteArrayList<>();
        Consumer<Component> listener = c -> {
            if (c.toString().contains(name)) heard.add(c); // shared test server: only ours
        };
        // The listener must be removed in the finally block, or it would keep collecting
        // announcements in later tests.
        RankEngine.onAnnounce(listener);
        long now = System.currentTimeMillis();
        try {
            // what another server reached, delivered the way notices arrive
            db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now, "alpha", "away-rankup", id + "\t" + name + "\tCaptain\tPvp"));
            db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now, "alpha", "away-award", id + "\t" + name + "\tHeadhunter"));
            // This notice names a player who is not on this server, so it must produce neither an
            // announcement nor a passed-on notice.
            db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now, "alpha", "away-rankup", away + "\tSomeone\tCaptain"));
            beta.pollNotices();
            beta.drain();
            // Exactly two announcements, in arrival order: the rank-up first, then the award; the
            // notice for the absent player adds none.
            h.m_246336_(heard.size() == 2 && heard.get(0).toString().contains("Captain")
                            && heard.get(1).toString().contains("Headhunter"),
                    "announced here, where the player plays: " + heard);
            // ...and passed on to the rest of the network
            List<StorageBackend.Notice> passed = db.fetchNoticesAfter(0, 50).stream()
                    .filter(n -> n.source().equals("beta")).toList();
            // The passed-on notices drop the "away-" prefix from the kind and the leading id from
            // the payload, so "id\tname\tCaptain\tPvp" becomes "name\tCaptain\tPvp".
            h.m_246336_(passed.size() == 2
                            && passed.get(0).kind().equals("rankup") && passed.get(0).payload().equals(name + "\tCaptain\tPvp")
                            && passed.get(1).kind().equals("award") && passed.get(1).payload().equals(name + "\tHeadhunter"),
                    "and passed on to the network (announcements network-wide), nothing for a player who is nowhere: " + passed);
            // ...and the live player's row shows what reached them, so nobody acts on an old rank
            db.setRank(id, "ru_st_away", now);
            db.setPending(id, PendingJson.toJson(List.of(Reward.coins(9), Reward.reachedNote("Captain", "Pvp"))));
            db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now, "alpha", "progress", id.toString()));
            beta.pollNotices();
            beta.drain();
            Progress p = ledger.progress(id);
            h.m_246336_("ru_st_away".equals(p.rank()),
                    "the row read again: beta's copy has alpha's rank, so it never ranks them again from an old one: " + p);
            // The pending list read from the row is emptied because the player is online: the
            // coins are given at once and the note is dropped.
            h.m_246336_(p.pending().isEmpty(), "the kept reward given at once, not at the next login; the line dropped, they were told live (D122): " + p.pending());
        } finally {
            RankEngine.removeAnnounceListener(listener);
            beta.close();
            player.m_146870_();
            // Clears the ledger entry, whether or not the checks passed, so later tests on the
            // shared server start without this player's progress.
            ledger.reset(id);
            // back to the world's own settings
            settings.set(before);
        }
        h.m_177412_();
    }

    /**
     * Makes backend writes fail, keeps changing two players, then lets writes succeed and checks
     * that every kept change lands in one write, in the right order.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-outage")
    public void changes_made_during_an_outage_are_kept_and_written_when_the_database_returns(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();
        UUID wiped = UUID.randomUUID();
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();
        try {
            // This player has a 5-kill row before the outage, so the later reset has something to
            // delete.
            ledger.add(wiped, Signal.PLAYER_KILLS, 5);
            s.drain();
            h.m_246336_(db.count(wiped, "player_kills") == 5, "written before the outage");
            // From here every write attempt fails until the flag is cleared.
            db.setFailing(true);
            // writes fail from here on; the changes must be kept
            ledger.add(player, Signal.PLAYTIME, 3);
            ledger.addBonus(player, 2);
            ledger.setRank(player, "ru_out", 9);
            ledger.reset(wiped); // a reset is a change too, and must survive it
            ledger.add(wiped, Signal.PLAYER_KILLS, 1);
            s.drain();
            // Two players have unsent changes, the player and the reset one; writes() stays at 1,
            // so the failed attempt is not counted as a write.
            h.m_246336_(s.unsentPlayers() == 2 && db.writes() == 1,
                    "the failed write is kept: " + s.unsentPlayers() + " players, " + db.writes() + " writes");
            // and keep changing while it is down
            ledger.add(player, Signal.PLAYTIME, 4);
            s.drain();
            // The new 4 minutes join the player's kept changes, so the count of unsent players
            // stays 2.
            h.m_246336_(s.unsentPlayers() == 2, "a second failure keeps both the old and the new changes");
            db.setFailing(false);
            s.drain();
            // Both players' kept changes, old and new, go out in a single successful write once
            // the backend works again.
            h.m_246336_(s.unsentPlayers() == 0 && db.writes() == 2, "everything went in one write once the database returned: " + db.writes());
            StorageBackend.PlayerRow row = db.loadPlayer(player);
            // Playtime 7 is the 3 minutes from before the second failure plus the 4 minutes after
            // it.
            h.m_246336_(db.count(player, "playtime") == 7 && row != null && row.bonus() == 2
                            && "ru_out".equals(row.rank()) && row.rankedAt() == 9,
                    "no minute, point or rank lost: " + row);
            // the reset's delete went before the newer kill, so the row still has that kill
            h.m_246336_(db.count(wiped, "player_kills") == 1, "a reset in the outage deletes the old row before the newer kill: " + db.count(wiped, "player_kills"));
            List<StorageBackend.Notice> notices = db.fetchNoticesAfter(0, 10).stream()
                    .filter(n -> n.kind().equals("progress") && n.payload().equals(wiped.toString())).toList();
            // Although writes failed twice, only one progress notice names the reset player, so
            // nothing is published for an attempt that failed.
            h.m_246336_(notices.size() == 1 && notices.get(0).payload().equals(wiped.toString()),
                    "the reset is announced once, after its delete is written: " + notices);
        } finally {
            s.close();
            ledger.reset(player);
            ledger.reset(wiped);
        }
        h.m_177412_();
    }

    /**
     * Checks that many ledger changes queue no separate tasks and reach the backend as one batch,
     * with one entry per player.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-merge")
    public void many_changes_are_merged_into_one_write(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();
        try {
            // Ten single kills and five single minutes, then -2 minutes, should merge into deltas
            // of 10 kills and 3 minutes.
            for (int i = 0; i < 10; i++) ledger.add(player, Signal.PLAYER_KILLS, 1);
            for (int i = 0; i < 5; i++) ledger.add(player, Signal.PLAYTIME, 1);
            ledger.add(player, Signal.PLAYTIME, -2);
            // Two ranks are set in a row; only the second should reach the write.
            ledger.setRank(player, "ru_first", 1);
            ledger.setRank(player, "ru_second", 2);
            ledger.add(other, Signal.MOB_KILLS, 3);
            // queued() is 0 after all these changes, so changes are gathered in memory rather than
            // each enqueuing its own write.
            h.m_246336_(s.queued() == 0, "no task per change: " + s.queued());
            s.drain();
            // One write covers both players, even though they changed different signals.
            h.m_246336_(db.writes() == 1, "one write for every change of both players: " + db.writes());
            List<StorageBackend.PlayerWrite> batch = db.lastWrite();
            StorageBackend.PlayerWrite mine = batch.stream().filter(w -> w.player().equals(player)).findFirst().orElse(null);
            h.m_246336_(batch.size() == 2 && mine != null, "one entry per player: " + batch);
            // The map holds only the signals this player changed; mob kills belong to the other
            // player's entry.
            h.m_246336_(mine.counts().equals(Map.of("player_kills", 10L, "playtime", 3L)),
                    "the deltas are summed per signal: " + mine.counts());
            // the ledger's local rank is the latest one set
            String latest = ledger.progress(player).rank();
            h.m_246336_(mine.rank() != null && Objects.equals(mine.rank().rank(), latest),
                    "the rank is the latest one set: " + mine.rank() + " vs " + latest);
            h.m_246336_(db.count(player, "player_kills") == 10 && db.count(player, "playtime") == 3
                            && db.count(other, "mob_kills") == 3,
                    "and stored");
            // A drain with nothing unsent makes no write, so the count stays at 1.
            s.drain();
            h.m_246336_(db.writes() == 1, "nothing unsent, nothing written");
        } finally {
            s.close();
            ledger.reset(player);
            ledger.reset(other);
        }
        h.m_177412_();
    }

    /**
     * Reads a player's row at login while older changes are still unsent, and checks that those
     * changes sit on top of the row and are written exactly once.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-login")
    public void a_row_read_at_login_gets_the_unsent_changes_on_top(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();
        // The row starts with 10 minutes and a bonus of 1, as if written by another server before
        // this Storage started.
        db.addCount(player, "playtime", 10); // another server wrote these
        db.addBonus(player, 1);
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();
        try {
            // Writes fail, so the 4 minutes and the local rank stay unsent until the backend
            // returns.
            db.setFailing(true);
            ledger.add(player, Signal.PLAYTIME, 4); // not yet written
            ledger.setRank(player, "ru_local", 5);
            s.drain();
            h.m_246336_(s.unsentPlayers() == 1, "kept through the outage");
            db.setFailing(false);
            // The row is read after the backend recovers, while the 4 minutes are still unsent.
            s.loadPlayer(player);
            s.drain();
            Progress p = ledger.progress(player);
            // the kept delta rides on top of the row, and nothing is counted a second time
            // when it is written
            h.m_246336_(p.count(Signal.PLAYTIME) == 14,
                    "the row's 10 minutes plus the 4 not yet written: " + p.count(Signal.PLAYTIME));
            // The row holds no rank, so the local rank and its time of 5 remain next to the row's
            // bonus.
            h.m_246336_(p.bonus() == 1 && "ru_local".equals(p.rank()) && p.rankedAtMs() == 5,
                    "the row's bonus, the newer local rank: " + p);
            // The backend also reaches 14, not 18, so the 4 minutes were sent once and not folded
            // into the row and then sent again.
            h.m_246336_(db.count(player, "playtime") == 14 && s.unsentPlayers() == 0,
                    "the 4 minutes then reached the database once: " + db.count(player, "playtime"));
        } finally {
            s.close();
            ledger.reset(player);
        }
        h.m_177412_();
    }

    /**
     * Publishes one notice two days old and one a minute old, then checks that pruning keeps only
     * the newer one.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-prune")
    public void notices_older_than_a_day_are_deleted(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        long now = System.currentTimeMillis();
        // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, two days before now, past the one-day limit.
        db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now - 2 * 24 * 60 * 60 * 1000L, "beta", "rankup", "Old\tHero"));
        db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now - 60_000L, "beta", "rankup", "New\tHero"));
        Storage s = Storage.startWith(server, db, "alpha");
        try {
            // Like the other Storage calls, pruneNotices only queues the work; the drain runs it.
            s.pruneNotices();
            s.drain();
            List<StorageBackend.Notice> left = db.fetchNoticesAfter(0, 10);
            h.m_246336_(left.size() == 1 && left.get(0).payload().equals("New\tHero"),
                    "only the old notice went: " + left);
            // the id keeps counting
            h.m_246336_(db.latestNoticeId() == 2, "notice ids keep counting: " + db.latestNoticeId());
        } finally {
            s.close();
        }
        h.m_177412_();
    }

    /**
     * Checks that JdbcBackend finds the MySQL driver relocated under a shaded package and that
     * connecting really goes through it.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-driver")
    public void the_mysql_driver_in_bsp_cores_full_jar_is_found_and_used(GameTestHelper h) throws Exception {
        // BSP Core's full jar carries a MySQL driver relocated under its own package
        Driver driver = JdbcBackend.driver();
        // The driver returned must be the first class named in DRIVERS.
        h.m_246336_(driver != null && driver.getClass().getName().equals(JdbcBackend.DRIVERS.get(0)),
                "BSP Core's relocated driver is picked first: " + (driver == null ? "none" : driver.getClass().getName()));
        // nothing listens on a fresh port, so a failure from inside the driver shows it was
        // found and used; without a driver DriverManager fails with "No suitable driver"
        int port;
        // Port 0 makes the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there afterwards.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The connection details only need to reach the driver; the closed port makes init fail
        // inside it.
        JdbcBackend db = new JdbcBackend("127.0.0.1", port, "bsp", "bsp", "", "bsp_ru_test_");
        try {
            db.init();
            // Reaching this line means init connected to a port with no listener, which the test
            // treats as a failure.
            h.m_177284_("a connection to a closed port succeeded");
        } catch (SQLException e) {
            h.m_277053_(String.valueOf(e.getMessage()).contains("No suitable driver"), "the driver was found: " + e);
            // The exception's class must lie in the relocated driver's package, proving the error
            // came from that driver and not from DriverManager.
            h.m_246336_(e.getClass().getName().startsWith("com.tortavik.bsp_core.shaded.mysql."),
                    "the failure comes from inside BSP Core's driver (the port is closed): "
                            + e.getClass().getName() + ": " + e.getMessage());
        } finally {
            // Closed even when init threw, so a partly opened backend does not linger.
            db.close();
        }
        h.m_177412_();
    }

    /**
     * Checks that settings are seeded into an empty backend, that local edits are written and
     * announced, and that a newer version announced by another server replaces the local settings.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "storage-settings")
    public void settings_are_shared_through_the_database_and_reloaded_on_a_notice(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        try {
            // With no settings row yet, the local settings are written so a later server has
            // something to read.
            alpha.loadSettingsFromShared();
            alpha.drain();
            // with no row the local settings are written, so any later server has something
            // to read
            h.m_246336_(db.loadSettings() != null && db.loadSettings().version() == alpha.settingsVersion(),
                    "with no row the local settings are written: " + db.loadSettings());
            // a change here goes down and is heard about
            SettingsLedger.get(server).update(b -> b.track("shared_t"));
            // The drain writes the edited settings and publishes one "settings" notice;
            // latestNoticeId of 1 below shows the first seeding published none.
            alpha.drain();
            h.m_246336_(db.loadSettings().json().contains("shared_t"),
                    "an edit is written through: " + db.loadSettings().json().length() + " chars");
            h.m_246336_(db.latestNoticeId() == 1 && db.fetchNoticesAfter(0, 10).get(0).kind().equals("settings"),
                    "and announced: " + db.fetchNoticesAfter(0, 10));
            // another server's newer settings reach here through a notice
            long newer = alpha.settingsVersion() + 1000;
            db.saveSettings(SettingsFiles.toJson(Settings.defaults().toBuilder().track("from_beta").build()), newer);
            // The notice payload carries the new version number as text.
            db.publish(new StorageBackend.Notice(0, UUID.randomUUID().toString(), System.currentTimeMillis(), "beta", "settings", Long.toString(newer)));
            alpha.pollNotices();
            alpha.drain(); // the apply runs on the tick
            // Two drains are needed: the first runs the read that pollNotices queued, the second
            // runs the apply that read hands on.
            alpha.drain();
            h.m_246336_(SettingsLedger.settings(server).track().equals("from_beta"),
                    "the newer settings replaced the local ones: " + SettingsLedger.settings(server).track());
            // delivered() counts notices from other servers that alpha acted on; only beta's one
            // notice qualifies.
            h.m_246336_(alpha.delivered() == 1, "one notice from another server acted: " + alpha.delivered());
            // applying what was read must not be announced or written again
            h.m_246336_(db.latestNoticeId() == 2, "applying shared settings did not write or announce again: " + db.latestNoticeId());
        } finally {
            alpha.close();
            SettingsLedger.get(server).set(Settings.defaults());
        }
        h.m_177412_();
    }

    /**
     * Connects two Storage instances to a local fake Redis, checks that notices travel over it,
     * that the table copy of the same notice is dropped, and that the table carries notices while
     * Redis is down.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 300, m_177043_ = "storage-redis")
    public void notices_arrive_through_redis_and_through_the_table_when_redis_is_down(GameTestHelper h) throws IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        // The fake server requires the password that the settings below pass.
        FakeRedis redis = FakeRedis.start("secret");
        Storage alpha = Storage.startWith(server, db, "alpha");
        Storage beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        // Both servers use the same settings and so share one channel; the check below expects two
        // subscribers on it.
        RedisLink.Settings settings = new RedisLink.Settings("127.0.0.1", redis.port(), "", "secret", "test-rankup");
        alpha.connectRedis(settings);
        beta.connectRedis(settings);
        List<StorageBackend.Notice> got = new CopyOnWriteArrayList<>();
        // Beta records every notice it acts on; got is a copy-on-write list because notices may be
        // added from another thread while the steps read it.
        beta.onNotice(got::add);
        // The chained steps run in order over ticks; connection and subscription are checked
        // before any publish, so the first notice can travel over Redis.
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(redis.subscribers(settings.fullChannel()) == 2
                        && alpha.redis().publishing() && beta.redis().subscribed(), "both connect and subscribe"))
                .m_177562_(() -> alpha.publish("rankup", "Someone\tHero"))
                // beta does not read the table here, so this can only come through Redis
                .m_177552_(() -> h.m_246336_(got.size() == 1,
                        "the other server gets it through Redis (no table read happened): " + got))
                .m_177562_(() -> {
                    h.m_246336_(got.get(0).source().equals("alpha") && got.get(0).payload().equals("Someone\tHero"),
                            "source and payload carried: " + got.get(0));
                    // Alpha sent the notice, so it must not count it as delivered.
                    h.m_246336_(alpha.delivered() == 0, "the sender does not act on its own notice");
                    // the table notice for the same publish follows — dropped as already heard
                    alpha.drain();
                    // Alpha's drain writes the table copy, and beta then reads the table; got
                    // stays at one because beta already heard that notice through Redis.
                    beta.pollNotices();
                    beta.drain();
                    h.m_246336_(got.size() == 1, "the table's copy of the same notice is dropped: " + got.size());
                    // Redis goes down
                    redis.stop();
                })
                .m_177552_(() -> h.m_246336_(!beta.redis().subscribed(),
                        "the receiver notices the outage (its read fails); the sender only notices on its next send"))
                .m_177562_(() -> {
                    // Redis is down: the table is the fallback
                    alpha.publish("rankup", "Other\tLegend");
                    // The drain writes the notice to the table; with Redis down nothing reaches
                    // beta until it polls.
                    alpha.drain();
                    h.m_246336_(got.size() == 1, "nothing arrived through Redis");
                    beta.pollNotices();
                    beta.drain();
                    // The second notice arrives only after beta reads the table, so the table is
                    // the fallback path.
                    h.m_246336_(got.size() == 2 && got.get(1).payload().equals("Other\tLegend"), "the table carried it: " + got);
                })
                .m_177552_(() -> h.m_246336_(!alpha.redis().publishing(), "the sender noticed when it tried to send"))
                .m_177562_(() -> {
                    // Both Storage instances and the fake Redis are closed in the last step.
                    alpha.close();
                    beta.close();
                    redis.close();
                })
                .m_177543_();
    }
}
