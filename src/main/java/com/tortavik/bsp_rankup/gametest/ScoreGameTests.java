package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_core.api.event.ScoreEvent;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.signal.ScoreSignal;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for how BSP-Core's score total turns into the SCORE count, one seasonal peak at a
 * time.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class ScoreGameTests {

    private static final String EMPTY = "empty";

    /**
     * Only points past the season's peak count, and a new season starts the
     * peak again. A figure that dips and climbs back up (a BSP-Core total
     * that moves when a totem is stolen and put back) must not count any
     * point twice.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "score-peak")
    public void only_points_past_this_seasons_peak_count_and_a_new_season_starts_the_peak_again(
            GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID p = UUID.randomUUID();
        try {
            // Starts the player in the last ended season with a base of 0, so the steps below are
            // not held back by a season's end still to be applied.
            ledger.setSeason(p, ledger.lastEndedSeason(), 0L);

            h.m_246336_(ScoreSignal.count(server, p, 300L) == 300L,
                    "the first points count in full");
            // Once 300 is counted, the peak stays at 300 and any total at or below it adds 0.
            h.m_246336_(ScoreSignal.count(server, p, 250L) == 0L,
                    "a drop (a totem stolen) takes nothing back");
            h.m_246336_(ScoreSignal.count(server, p, 300L) == 0L,
                    "climbing back to the peak (a totem put back) gains nothing");
            // 400 passes the peak of 300 by 100, so 100 is counted and the peak moves up to 400.
            h.m_246336_(ScoreSignal.count(server, p, 400L) == 100L,
                    "only what passes the peak counts");

            Progress in = ledger.progress(p);
            h.m_246336_(in.count(Signal.SCORE) == 400L && in.scorePeak() == 400L,
                    "count 400, peak 400: " + in);

            // While a season's end is still to be applied, nothing is counted.
            if (ledger.lastEndedSeason() > 0) {
                // A season one short of the last ended one means that season's end is still to be
                // applied.
                ledger.setSeason(p, ledger.lastEndedSeason() - 1, 0L);
                h.m_246336_(ScoreSignal.count(server, p, 900L) == 0L,
                        "nothing counts while a season's end is still to be applied");
            }

            // A new season starts its own peak, and the points count from 0 again.
            ledger.setSeason(p, Math.max(1, ledger.lastEndedSeason()), 0L);
            // Nothing was counted in the new season yet, so its peak reads 0 even though the last
            // season peaked at 400.
            h.m_246336_(ledger.progress(p).scorePeak() == 0L, "a season's end starts the peak again");
            // 150 is above the new peak of 0, so all of it counts.
            h.m_246336_(ScoreSignal.count(server, p, 150L) == 150L,
                    "the new season's points count from 0");

            // Both seasons' peaks add up in the count.
            h.m_246336_(ledger.progress(p).count(Signal.SCORE) == 550L,
                    "both seasons' peaks add up: " + ledger.progress(p));
        } finally {
            // Runs even when a check fails, so the random player's progress does not stay in the
            // ledger shared by the other tests.
            ledger.reset(p);
        }
        h.m_177412_();
    }

    /**
     * A change from BSP-Core for a player on another server is not counted
     * here, and a change for a player here is.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "score-online")
    public void bsp_cores_change_counts_only_on_the_server_the_player_is_on(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID away = UUID.randomUUID();
        ServerPlayer here = TestPlayers.mockServerPlayer(h);
        h.m_177100_().m_8834_(here);
        try {
            h.m_246336_(BspCore.hasScores(), "this BSP-Core (1.4.5) has the scores api");

            // The player id is random and never added to the level, so the server has nobody
            // online under it.
            ScoreSignal.changed(server, away, 500L);   // a player who is not on this server
            h.m_277053_(ledger.has(away), "a player on another server is not counted here");

            // A player here with a season's end still to be applied has it
            // applied first, and nothing is counted.
            if (ledger.lastEndedSeason() > 0) {
                // 999 would pass any peak, so a result of 0 can only mean the season's end was
                // applied first.
                h.m_246336_(ScoreSignal.count(server, here.m_20148_(), 999L) == 0L
                                && ledger.progress(here.m_20148_()).season() == ledger.lastEndedSeason(),
                        "a player here with a season's end still to apply has it applied"
                                + " first and nothing counted: " + ledger.progress(here.m_20148_()));
            } else {
                // With no season ended yet there is nothing to apply, so the player starts with a
                // peak of 0.
                ledger.setSeason(here.m_20148_(), 0, 0L);
            }

            // 220 is the first total this player reports, so all of it is counted and it becomes
            // the peak.
            MinecraftForge.EVENT_BUS.post(new ScoreEvent.Changed(server, here.m_20148_(),
                    here.m_36316_().getName(), 220, 220, 2, 1));   // the event BSP-Core posts
            Progress in = ledger.progress(here.m_20148_());
            h.m_246336_(in.count(Signal.SCORE) == 220L && in.scorePeak() == 220L,
                    "BSP-Core's event counts for a player here: " + in);
        } finally {
            ledger.reset(away);
            ledger.reset(here.m_20148_());
            // Takes the mock player out of the level so it does not carry over into later tests.
            h.m_177100_().m_143261_(here, Entity.RemovalReason.DISCARDED);
        }
        h.m_177412_();
    }

    /**
     * With several servers on one database, each only sees BSP-Core's change
     * for its own players, so the peak is shared through the storage and no
     * server counts the same points again.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "score-storage")
    public void the_peak_is_shared_through_the_storage_with_the_season_values(
            GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);
        MemoryBackend db = new MemoryBackend();
        UUID p = UUID.randomUUID();
        Storage alpha = Storage.startWith(server, db, "alpha");
        // Drains work queued at startup first, so the writes checked below come only from this
        // test.
        alpha.drain();
        try {
            // Earn 700 points here and let the storage write them.
            ledger.setSeason(p, ledger.lastEndedSeason(), 0L);
            ScoreSignal.count(server, p, 700L);
            // Writes are checked only after a drain, so the database is read once the 700 has been
            // stored.
            alpha.drain();
            StorageBackend.PlayerRow row = db.loadPlayer(p);
            h.m_246336_(row != null && row.scorePeak() == 700L && db.count(p, "score") == 700L,
                    "the peak and the count are written: " + row);
            alpha.close();
            // After the reset, the only way the peak of 700 can come back is from the database.
            ledger.reset(p);   // a second server starts from nothing

            // Another server starts: it reads the peak, so it does NOT count
            // these same points again from 0.
            Storage beta = Storage.startWith(server, db, "beta");
            beta.drain();
            try {
                // Loading works through the storage queue, so the drain afterwards lets the ledger
                // pick up the row.
                beta.loadPlayer(p);
                beta.drain();
                Progress in = ledger.progress(p);
                h.m_246336_(in.scorePeak() == 700L && in.count(Signal.SCORE) == 700L,
                        "another server reads the peak back, so it does not count the"
                                + " same points again: " + in);

                // The total is still 700, which does not pass the peak that was read back, so
                // nothing is counted twice.
                h.m_246336_(ScoreSignal.count(server, p, 700L) == 0L,
                        "the same points on the other server count nothing");
            } finally {
                beta.close();
            }
        } finally {
            // Closes alpha again on every path, including a failure before the close above.
            alpha.close();
            ledger.reset(p);
        }
        h.m_177412_();
    }
}
