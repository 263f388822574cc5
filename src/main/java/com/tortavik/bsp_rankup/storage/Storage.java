package com.tortavik.bsp_rankup.storage;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.RankUpConfig;
import com.tortavik.bsp_rankup.RankUpNetworkConfig;
import com.tortavik.bsp_rankup.compat.RegionGuard;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.SeasonReset;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.util.Players;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shares the RankUp mod's data between servers through a database: progress is written from
 * this server and read back when a player logs in, settings are shared, and notices (rank-ups,
 * awards, changed settings) go out to the other servers.
 *
 * Every database call is a queued task that runs on one worker thread, so the game thread
 * never waits for the database. Redis, if enabled, only speeds up notice delivery: the
 * database still carries every notice, and the notices poll keeps running.
 */
public final class Storage {

    /** Notice kinds. */
    public static final String KIND_SETTINGS = "settings";
    public static final String KIND_RANKUP = "rankup";
    public static final String KIND_PROGRESS = "progress";
    public static final String KIND_AWARD = "award";
    /** Reached while the player is not on this server: a server where they are may announce it. */
    public static final String KIND_AWAY_RANKUP = "away-rankup";
    public static final String KIND_AWAY_AWARD = "away-award";

    /**
     * A poll reads at most this many notices; any beyond wait for the next poll, which starts from
     * the advanced cursor.
     */
    private static final int NOTICE_BATCH = 100;
    /**
     * The set keeps insertion order, so once it holds more than this many uids the oldest is
     * dropped first.
     */
    private static final int SEEN_LIMIT = 20_000;
    /** The poll rereads this many ids before its cursor, so a notice committed late just
     *  behind it is not skipped; the seen uids drop the repeats. */
    private static final int NOTICE_OVERLAP = 20;
    private static final long FLUSH_MS = 5_000L;
    /** Pending changes are written at most this often, unless a reset asks for a write sooner. */
    private static final long WRITE_EVERY_MS = 5_000L;
    /**
     * Backoff after failed writes goes 10 s, 20 s, 40 s, then stays at this cap until a write
     * succeeds.
     */
    private static final long BACKOFF_MAX_MS = 60_000L;
    private static final long PRUNE_EVERY_MS = 60 * 60_000L;
    /**
     * Notices older than a day are deleted by the hourly prune.
     */
    private static final long NOTICE_KEEP_MS = 24 * 60 * 60 * 1000L;

    /**
     * Compared by identity as the worker's stop marker and never run; drain skips it.
     */
    private static final Runnable STOP = () -> {
    };

    private static final List<ReadListener> READ_LISTENERS = new CopyOnWriteArrayList<>();

    @Nullable
    private static Storage active;

    private final MinecraftServer server;
    private final StorageBackend backend;
    private final String serverId;
    private final int pollSeconds;

    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    @Nullable
    private final Thread worker;

    /**
     * Stays -1 until the init task reads the newest id. The first poll is queued behind that task,
     * so it starts from there instead of from the start of the table; if that task failed, the
     * poll reads the newest id itself.
     */
    private volatile long lastNoticeId = -1;
    /** The newest id at the start: the overlap never reads back past it, so the notices written
     *  before this server started are not handled again. */
    private volatile long startNoticeId;
    private volatile long lastPollMs;
    private volatile String lastError = "";
    private volatile int errors;

    private volatile long settingsVersion;
    /** Set while the storage applies what IT read, so those apply calls are not written back. */
    private boolean applying;

    @Nullable
    private volatile RedisLink redis;
    private volatile int safetyPollSeconds = 30;

    /**
     * Holds the uids of notices this server published or already handled, so a notice that arrives
     * both by Redis and by the poll is handled once.
     */
    private final Set<String> seen = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > SEEN_LIMIT;
        }
    });
    private final List<Consumer<StorageBackend.Notice>> noticeListeners = new CopyOnWriteArrayList<>();
    private final Consumer<ProgressLedger.Change> changeListener = this::onChange;
    private final Consumer<Settings> settingsListener = this::onSettingsChanged;
    private final Consumer<RankEngine.RankUp> rankUpListener = this::onRankUp;
    private final Consumer<RankEngine.AwardReached> awardListener = this::onAward;
    private volatile int delivered;

    /**
     * What this server changed since it last wrote, per player: counter deltas and the newest
     * rank, pending, season, rewarded and ladder values. A field no change touched stays null.
     */
    private final Map<UUID, Unsent> unsent = new HashMap<>();
    /** Changes recorded while a player's database read is in flight, so the apply can add
     *  them to the row it read. */
    private final Map<UUID, List<Unsent>> reading = new HashMap<>();
    private volatile boolean writeSoon;
    private long nextWriteMs;
    private long backoffMs;
    private long lastPruneMs;

    /** Bumped by a season reset: a failed write or a read begun before it is not carried over. */
    private volatile int resetGeneration;
    /** Season reset stamped on the rows this server writes. */
    private volatile int resetSeason;
    /** Season of a shared reset still going through the rows, zero when there is none.
     *  The worker runs it and retries it after a failure. */
    private volatile int sharedResetSeason;
    @Nullable
    private volatile Settings sharedResetSettings;
    private volatile long nextSharedResetMs;
    private static final long SHARED_RESET_RETRY_MS = 30_000L;
    /** Rows rewritten per backend write. */
    static final int SHARED_RESET_BATCH = 500;

    /**
     * With threaded false, nothing runs the queue except a call to drain.
     */
    private Storage(MinecraftServer server, StorageBackend backend, String serverId, int pollSeconds, boolean threaded) {
        this.server = server;
        this.backend = backend;
        this.serverId = serverId;
        this.pollSeconds = pollSeconds;
        // Starts from the ledger's last reset season, so rows written before any reset here carry
        // that marker.
        this.resetSeason = ProgressLedger.get(server).lastResetSeason();
        ProgressLedger.onChange(changeListener);
        SettingsLedger.onChange(settingsListener);
        RankEngine.onRankUp(rankUpListener);
        RankEngine.onAward(awardListener);
        if (threaded) {
            // A daemon thread, so a worker that is still running does not keep the JVM alive.
            this.worker = new Thread(this::loop, "bsp-rankup-storage");
            this.worker.setDaemon(true);
            this.worker.start();
        } else {
            this.worker = null;
        }
    }

    /** Stops any running storage, then connects according to the config if the mode is mysql. */
    public static void start(MinecraftServer server) {
        // Removes the old instance's listeners first, so one ledger change is never recorded
        // twice.
        stop();
        if (!"mysql".equalsIgnoreCase(RankUpConfig.getOr(RankUpConfig.STORAGE_MODE, "none"))) {
            if (RankUpConfig.getOr(RankUpConfig.REDIS_ENABLED, false)) {
                BSPRankUp.LOGGER.warn("storage.redis.enabled is on but storage.mode is not mysql: Redis is not used");
            }
            return;
        }
        var backend = new JdbcBackend(
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_HOST, "localhost"),
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_PORT, 3306),
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_DATABASE, "bsp"),
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_USER, "bsp"),
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_PASSWORD, ""),
                RankUpConfig.getOr(RankUpNetworkConfig.STORAGE_TABLE_PREFIX, "bsp_ru_"));
        var id = RankUpConfig.getOr(RankUpConfig.STORAGE_SERVER_ID, "");
        if (id.isBlank()) {
            var rg = RegionGuard.serverId();
            // Order: the configured id, then the RegionGuard id, then "server-1". Two servers that
            // share an id drop each other's notices as their own.
            id = rg != null && !rg.isBlank() ? rg : "server-1";
        }
        var s = new Storage(server, backend, id, RankUpConfig.getOr(RankUpConfig.STORAGE_POLL_SECONDS, 5), true);
        active = s;
        // The queue runs in order, so every task submitted after this one finds the backend
        // initialised.
        s.submit(() -> {
            backend.init();
            s.lastNoticeId = s.startNoticeId = backend.latestNoticeId();
            BSPRankUp.LOGGER.info("RankUp storage connected: {} (this server is '{}')", backend.describe(), s.serverId);
        });
        s.loadSettingsFromShared();
        // A shared reset typed here earlier that did not reach every row runs again;
        // rows already started over are skipped.
        var pendingReset = ProgressLedger.get(server).pendingSharedReset();
        if (pendingReset > 0) {
            BSPRankUp.LOGGER.warn(
                    "The season reset of season {} was typed here but the shared rows were not all started over: trying again",
                    pendingReset);
            s.startOverShared(pendingReset, SettingsLedger.settings(server));
        }
        if (RankUpConfig.getOr(RankUpConfig.REDIS_ENABLED, false)) {
            // Set before the link connects, because the loop reads it as soon as the link reports
            // it is subscribed.
            s.safetyPollSeconds = RankUpConfig.getOr(RankUpConfig.REDIS_SAFETY_POLL_SECONDS, 30);
            s.connectRedis(new RedisLink.Settings(
                    RankUpConfig.getOr(RankUpNetworkConfig.REDIS_HOST, "localhost"),
                    RankUpConfig.getOr(RankUpNetworkConfig.REDIS_PORT, 6379),
                    RankUpConfig.getOr(RankUpNetworkConfig.REDIS_USERNAME, ""),
                    RankUpConfig.getOr(RankUpNetworkConfig.REDIS_PASSWORD, ""),
                    RankUpConfig.getOr(RankUpConfig.REDIS_CHANNEL, "messages")));
        }
    }

    /** Starts with the given backend and no worker thread: the queue runs on {@link #drain}. */
    public static Storage startWith(MinecraftServer server, StorageBackend backend, String serverId) {
        var s = new Storage(server, backend, serverId, 5, false);
        s.submit(() -> {
            backend.init();
            s.lastNoticeId = s.startNoticeId = backend.latestNoticeId();
        });
        return s;
    }

    public static void stop() {
        var s = active;
        active = null;
        if (s != null) {
            s.close();
        }
    }

    public static boolean enabled() {
        return active != null;
    }

    @Nullable
    public static Storage active() {
        return active;
    }

    public String serverId() {
        return serverId;
    }

    public void connectRedis(RedisLink.Settings settings) {
        var old = redis;
        // A second call replaces the link; the old one is closed first, so only one connection
        // delivers messages.
        if (old != null) {
            old.close();
        }
        redis = new RedisLink(settings, this::onRedisMessage);
    }

    @Nullable
    public RedisLink redis() {
        return redis;
    }

    public void close() {
        ProgressLedger.removeListener(changeListener);
        SettingsLedger.removeListener(settingsListener);
        RankEngine.removeListener(rankUpListener);
        RankEngine.removeAwardListener(awardListener);
        var r = redis;
        if (r != null) {
            r.close();
            redis = null;
        }
        if (worker != null) {
            // Tasks queued after the stop marker are not run. The join waits at most 5 s, and the
            // backend is closed afterwards even if the worker has not finished.
            work.add(STOP);
            try {
                worker.join(FLUSH_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            drain();
        }
        // Close the database last, after the queue has run.
        running.set(false);
        try {
            backend.close();
        } catch (Exception e) {
            BSPRankUp.LOGGER.debug("closing the storage: {}", e.toString());
        }
    }

    public String status() {
        var r = redis;
        var waiting = unsentPlayers();
        return backend.describe() + ", this server '" + serverId + "', "
                + (lastError.isEmpty() ? "no errors" : errors + " errors, last: " + lastError)
                + (waiting == 0 ? "" : ", " + waiting + " players' changes waiting to be written")
                + ", " + delivered + " notices handled"
                + (r == null ? ", no Redis" : "; " + r.status());
    }

    /** Queues a database task; never blocks the caller. */
    public void submit(Task task) {
        // An exception from the task is counted and logged, so it never ends the worker thread.
        work.add(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failed(e);
            }
        });
    }

    private void failed(Exception e) {
        // Every failure is counted, but the same message is logged only when it differs from the
        // last one, so a database that stays down does not flood the log.
        errors++;
        var message = e.toString();
        if (!message.equals(lastError)) {
            BSPRankUp.LOGGER.warn("RankUp storage: {}", message);
        }
        lastError = message;
    }

    // ---- worker -------------------------------------------------------------------------

    /** Runs the queue, the shared reset and the pending writes from the calling thread until
     *  the queue is empty. */
    public void drain() {
        Runnable r;
        // The writes and the reset below can lead to new tasks being queued; the recursion at the
        // end runs those too.
        while ((r = work.poll()) != null) {
            if (r != STOP) {
                r.run();
            }
        }
        if (sharedResetSeason != 0) {
            runSharedReset();
        }
        // Pending writes wait until the shared reset has passed over every row.
        if (sharedResetSeason == 0) {
            writeUnsent();
        }
        if (!work.isEmpty()) {
            drain();
        }
    }

    private void loop() {
        while (running.get()) {
            try {
                // The one-second timeout keeps the timers below running while the queue is empty.
                var r = work.poll(1, TimeUnit.SECONDS);
                if (r == STOP) {
                    // One last write attempt at stop; anything it cannot write is left in this
                    // server's ledger.
                    writeUnsent();
                    var left = unsentPlayers();
                    if (left > 0) {
                        BSPRankUp.LOGGER.warn("RankUp storage closed with {} players' changes unwritten (the database is unreachable); this server's own copy keeps them until those players' next login", left);
                    }
                    return;
                }
                if (r != null) {
                    r.run();
                }
                long now = System.currentTimeMillis();
                if (sharedResetSeason != 0 && now >= nextSharedResetMs) {
                    runSharedReset();
                }
                // An early write is only taken when no backoff is running; after a failure the
                // worker waits until nextWriteMs.
                if (sharedResetSeason == 0 && (now >= nextWriteMs || (writeSoon && backoffMs == 0))) {
                    writeUnsent();
                }
                if (now - lastPruneMs >= PRUNE_EVERY_MS) {
                    lastPruneMs = now;
                    pruneNotices();
                }
                // Example: while Redis is subscribed the database is polled every 30 s instead of
                // every 5 s.
                long every = (redis != null && redis.subscribed() ? safetyPollSeconds : pollSeconds) * 1000L;
                if (System.currentTimeMillis() - lastPollMs >= every) {
                    lastPollMs = System.currentTimeMillis();
                    pollNotices();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                BSPRankUp.LOGGER.warn("RankUp storage worker: {}", e.toString());
            }
        }
    }

    // ---- progress -----------------------------------------------------------------------

    /** Records a change to this server's ledger for the next write. Changes applied from the
     *  database come in while {@link #applying} is set and are skipped. */
    private void onChange(ProgressLedger.Change c) {
        // Changes that belong to another server instance are left to that instance's storage.
        if (applying || c.server() != server) {
            return;
        }
        var player = c.player();
        var amount = c.amount();
        switch (c.kind()) {
            case COUNT -> {
                var signal = c.signal();
                // Zero deltas are not recorded, so they never create an empty entry.
                if (signal != null && amount != 0) {
                    record(player, u -> u.counts.merge(signal.key(), amount, Long::sum));
                }
            }
            case BONUS -> {
                if (amount != 0) {
                    record(player, u -> u.bonus += amount);
                }
            }
            case RANK -> {
                var rank = new StorageBackend.RankValue(c.progress().rank(), c.progress().rankedAtMs());
                var ladders = StorageBackend.LadderValue.of(c.progress());
                record(player, u -> {
                    u.rank = rank;
                    u.ladders = ladders;
                });
            }
            case AWARD -> {
                var ladders = StorageBackend.LadderValue.of(c.progress());
                record(player, u -> u.ladders = ladders);
            }
            case PENDING -> {
                var pending = new StorageBackend.Text(PendingJson.toJson(c.progress().pending()));
                record(player, u -> u.pending = pending);
            }
            case SEASON -> {
                var season = new StorageBackend.SeasonValue(c.progress().season(), c.progress().seasonBase(), c.progress().scorePeak());
                var ladders = StorageBackend.LadderValue.of(c.progress());
                record(player, u -> {
                    u.season = season;
                    u.ladders = ladders;
                });
            }
            case REWARDED -> {
                var rewarded = new StorageBackend.Text(c.progress().rewarded().isEmpty() ? null
                        : String.join(",", c.progress().rewarded()));
                record(player, u -> u.rewarded = rewarded);
            }
            case RESET -> {
                // A reset drops the player's earlier unsent changes and asks for an early write.
                record(player, Unsent::reset);
                writeSoon = true;
            }
            default -> {
            }
        }
    }

    private void record(UUID player, Consumer<Unsent> change) {
        // The change goes to the unsent entry and also to every read still in flight for the
        // player, so each apply sees changes made after its copy.
        synchronized (unsent) {
            change.accept(unsent.computeIfAbsent(player, k -> new Unsent()));
            var reads = reading.get(player);
            if (reads != null) {
                reads.forEach(change);
            }
        }
    }

    private void writeUnsent() {
        Map<UUID, Unsent> batch;
        int generation, marker;
        synchronized (unsent) {
            if (unsent.isEmpty()) {
                return;
            }
            // The pending changes are taken and cleared under the lock; changes made while the
            // write runs start fresh entries.
            batch = new HashMap<>(unsent);
            unsent.clear();
            generation = resetGeneration;
            marker = resetSeason;
        }
        writeSoon = false;
        var writes = new ArrayList<StorageBackend.PlayerWrite>(batch.size());
        // Each row is stamped with the reset season as it was when the batch was taken.
        batch.forEach((player, u) -> writes.add(u.toWrite(player, marker)));
        try {
            var written = backend.write(writes);
            if (written.size() < writes.size()) {
                BSPRankUp.LOGGER.info(
                        "RankUp storage: {} players' changes were left out: their rows were started over by a season reset this server has not heard of yet",
                        writes.size() - written.size());
            }
            backoffMs = 0;
            nextWriteMs = System.currentTimeMillis() + WRITE_EVERY_MS;
            // Other servers are told to reread these rows: always after a delete, otherwise
            // only for players not online here.
            var told = writes.stream().filter(w -> w.delete()
                    || w.rank() != null || w.pending() != null || w.rewarded() != null
                    || w.ladders() != null || w.bonus() != 0L).toList();
            if (!told.isEmpty()) {
                // The online check runs on the server thread.
                server.execute(() -> told.forEach(w -> {
                    if (w.delete() || !Players.isOnline(server, w.player())) {
                        publish(KIND_PROGRESS, w.player().toString());
                    }
                }));
            }
        } catch (Exception e) {
            // A season reset came after this batch was taken, so the failed batch is dropped
            // instead of being put back.
            if (generation != resetGeneration) {
                failed(e);
                return;
            }
            // The failed batch goes back, with any newer changes folded onto it, and the
            // next write waits longer each time.
            synchronized (unsent) {
                batch.forEach((player, older) -> {
                    var newer = unsent.get(player);
                    if (newer != null) {
                        // The older batch takes the newer changes on top: deltas add up and set
                        // fields are replaced. Example: +3 kills that failed and +2 made since go
                        // back as +5.
                        older.then(newer);
                    }
                    unsent.put(player, older);
                });
            }
            backoffMs = Math.min(BACKOFF_MAX_MS, backoffMs == 0 ? 10_000 : backoffMs * 2);
            nextWriteMs = System.currentTimeMillis() + backoffMs;
            failed(e);
        }
    }

    /** How many players' changes are waiting to be written -- zero when the database holds
     *  everything this server knows. */
    public int unsentPlayers() {
        synchronized (unsent) {
            return unsent.size();
        }
    }

    public interface Task {
        void run() throws Exception;
    }

    /**
     * The unwritten changes of one player: counter deltas and bonus are added when written,
     * the other fields replace the row's when set. A reset marks the row for deletion and
     * drops what came before it.
     */
    private static final class Unsent {
        /**
         * Set by reset(). Written with it, the row's stored values are not kept.
         */
        boolean delete;
        /** The row is started over by a season reset. */
        boolean startOver;
        final Map<String, Long> counts = new HashMap<>();
        long bonus;
        @Nullable StorageBackend.RankValue rank;
        @Nullable StorageBackend.Text pending;
        @Nullable StorageBackend.Text rewarded;
        @Nullable StorageBackend.SeasonValue season;
        @Nullable StorageBackend.LadderValue ladders;

        void reset() {
            delete = true;
            startOver = false;
            counts.clear();
            bonus = 0;
            rank = null;
            pending = null;
            rewarded = null;
            season = null;
            ladders = null;
        }

        /** Folds a LATER change onto this one. */
        void then(Unsent newer) {
            // A later delete wipes everything before it; the later change's own fields are then
            // added on top.
            if (newer.delete) {
                reset();
            }
            newer.counts.forEach((key, n) -> counts.merge(key, n, Long::sum));
            bonus += newer.bonus;
            if (newer.rank != null) {
                rank = newer.rank;
            }
            if (newer.pending != null) {
                pending = newer.pending;
            }
            if (newer.season != null) {
                season = newer.season;
            }
            if (newer.rewarded != null) {
                rewarded = newer.rewarded;
            }
            if (newer.ladders != null) {
                ladders = newer.ladders;
            }
            if (newer.startOver) {
                startOver = true;
            }
        }

        Unsent copy() {
            var u = new Unsent();
            // Folding into an empty entry gives an entry with its own counts map.
            u.then(this);
            return u;
        }

        StorageBackend.PlayerWrite toWrite(UUID player, int resetSeason) {
            var deltas = new HashMap<String, Long>();
            // Deltas that summed to zero are not sent. Example: +3 then -3 writes nothing for that
            // key.
            counts.forEach((key, n) -> {
                if (n != 0) {
                    deltas.put(key, n);
                }
            });
            return new StorageBackend.PlayerWrite(player, delete, deltas, bonus, rank, pending, season, rewarded,
                    ladders, resetSeason, startOver);
        }
    }

    /** Called on the server thread when a player's database read is done. */
    public interface ReadListener {
        void read(MinecraftServer server, UUID player);
    }

    // ---- settings -----------------------------------------------------------------------

    private void onSettingsChanged(Settings settings) {
        if (applying) {
            return;
        }
        // Versions always rise, even if the clock repeats or goes back. Example: last version 1000
        // and clock 990 gives 1001.
        long version = Math.max(System.currentTimeMillis(), settingsVersion + 1);
        settingsVersion = version;
        var json = SettingsFiles.toJson(settings);
        submit(() -> {
            backend.saveSettings(json, version);
            // Announced only after the save returns, so a server that rereads on the notice finds
            // the new row.
            server.execute(() -> publish(KIND_SETTINGS, Long.toString(version)));
        });
    }

    // ---- notices -------------------------------------------------------------------------

    private void onAward(RankEngine.AwardReached reached) {
        if (reached.server() != server) {
            return;
        }
        var settings = SettingsLedger.settings(server);
        var name = Players.name(server, reached.player());
        // A player not online here is left to the servers where they are.
        if (!Players.isOnline(server, reached.player())) {
            // Tab-separated payload of player uuid, name and award display name; onReachedAway
            // splits it.
            publish(KIND_AWAY_AWARD, reached.player() + "\t" + name + "\t" + reached.award().displayName());
        } else if (settings.announce() == Settings.Announce.NETWORK
                && RankEngine.announces(server, settings, reached.player())) {
            publish(KIND_AWARD, name + "\t" + reached.award().displayName());
        }
    }

    private void onRankUp(RankEngine.RankUp up) {
        // A first rank with no earlier rank that is the bottom group of its ladder is only a join,
        // so it is not announced.
        if (up.server() != server || (up.from() == null && up.ladder().indexOf(up.to().group()) == 0)) {
            return;
        }
        var settings = SettingsLedger.settings(server);
        // The ladder label is added only when there is more than one ladder, and it always goes
        // last in the payload.
        var ladder = settings.ladders().size() > 1 ? "\t" + RankEngine.label(up.ladder()) : "";
        var name = Players.name(server, up.player());
        // A player not online here is left to the servers where they are.
        if (!Players.isOnline(server, up.player())) {
            publish(KIND_AWAY_RANKUP, up.player() + "\t" + name + "\t" + up.to().displayName() + ladder);
        } else if (settings.announce() == Settings.Announce.NETWORK
                && RankEngine.announces(server, settings, up.player())) {
            publish(KIND_RANKUP, name + "\t" + up.to().displayName() + ladder);
        }
    }

    /** A rank or award another server reached for a player not online there: if it is taken
     *  up here, it is announced to the network. */
    private void onReachedAway(StorageBackend.Notice n, boolean award) {
        // The split limit keeps the last field whole: 3 fields for awards (uuid, name, award), 4
        // for rank-ups (uuid, name, rank, ladder).
        var parts = n.payload().split("\t", award ? 3 : 4);
        UUID player;
        try {
            player = UUID.fromString(parts[0]);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (parts.length < 3) {
            return;
        }
        var ladder = parts.length == 4 ? parts[3] : "";
        var here = award
                ? RankEngine.awardReachedElsewhere(server, player, parts[2])
                : RankEngine.reachedElsewhere(server, player, parts[2], ladder);
        var settings = SettingsLedger.settings(server);
        if (here && settings.announce() == Settings.Announce.NETWORK) {
            // The name carried in the notice is not used; it is looked up again here.
            var name = Players.name(server, player);
            publish(award ? KIND_AWARD : KIND_RANKUP, name + "\t" + parts[2]
                    + (ladder.isEmpty() ? "" : "\t" + ladder));
        }
    }

    /**
     * A season reset typed on THIS server: pending changes are dropped, except pending
     * deletes, and writes or reads begun before it are not carried over.
     */
    public void startOver(int endedSeason) {
        boolean deletes;
        synchronized (unsent) {
            // Pending deletes survive as fresh delete-only entries. Everything else pending is
            // dropped.
            var kept = new HashMap<UUID, Unsent>();
            unsent.forEach((player, u) -> {
                if (u.delete) {
                    var d = new Unsent();
                    d.reset();
                    kept.put(player, d);
                }
            });
            unsent.clear();
            unsent.putAll(kept);
            deletes = !kept.isEmpty();
            // A generation change makes in-flight reads retry and failed writes be dropped.
            resetGeneration++;
            // The stamped season only rises.
            resetSeason = Math.max(resetSeason, endedSeason);
        }
        writeSoon = deletes;
    }

    /** Starts over every shared row from before the given season; the worker runs it in
     *  batches and retries it after a failure. */
    public void startOverShared(int endedSeason, Settings settings) {
        // A later call replaces the season and settings. A zero next time means the worker runs it
        // on its next turn.
        this.sharedResetSettings = settings;
        this.sharedResetSeason = endedSeason;
        this.nextSharedResetMs = 0;
    }

    /** Is a shared season reset still going through the rows? */
    public boolean sharedResetWaiting() {
        return sharedResetSeason != 0;
    }

    /** Starts over every row whose reset season is older than the shared reset's, written in
     *  batches. Rows already started over are skipped, so a retry is safe. */
    private void runSharedReset() {
        var season = sharedResetSeason;
        var settings = sharedResetSettings;
        if (season == 0 || settings == null) {
            return;
        }
        var seasonal = SeasonReset.seasonalAwards(settings);
        try {
            var rows = backend.loadAllPlayers();
            var writes = new ArrayList<StorageBackend.PlayerWrite>();
            var restarts = new ArrayList<SeasonReset.Restart>();
            for (var row : rows.values()) {
                // Rows already at or past this season are skipped, so after a failure part-way
                // through, the retry only redoes the rest.
                if (row.resetSeason() >= season) {
                    continue;
                }
                var before = progressOf(row);
                var after = before.startedOver(season, seasonal);
                var u = startedOver(after);
                writes.add(u.toWrite(row.player(), season));
                restarts.add(new SeasonReset.Restart(row.player(), before, after));
            }
            var started = 0;
            // Example: 1200 rows are written as 500, 500 and 200.
            for (int from = 0; from < writes.size(); from += SHARED_RESET_BATCH) {
                int to = Math.min(writes.size(), from + SHARED_RESET_BATCH);
                // Only the rows the backend reports as written are passed on, on the server thread.
                var written = Set.copyOf(backend.write(writes.subList(from, to)));
                started += written.size();
                var done = restarts.subList(from, to).stream()
                        .filter(r -> written.contains(r.player())).toList();
                server.execute(() -> SeasonReset.sharedWritten(server, season, settings, done));
            }
            // A newer shared reset started meanwhile stays waiting.
            if (sharedResetSeason == season) {
                sharedResetSeason = 0;
            }
            // sharedDone receives every player that had a row, and not only the ones started over.
            Set<UUID> inRows = Set.copyOf(rows.keySet());
            int startedOver = started;
            server.execute(() -> SeasonReset.sharedDone(server, season, settings, inRows, startedOver));
        } catch (Exception e) {
            nextSharedResetMs = System.currentTimeMillis() + SHARED_RESET_RETRY_MS;
            failed(e);
            BSPRankUp.LOGGER.warn("RankUp storage: the season reset's pass over the shared rows failed ({}); trying again in {} s",
                    e.toString(), SHARED_RESET_RETRY_MS / 1000);
        }
    }

    /** The write that starts a row over into the given progress. */
    private static Unsent startedOver(Progress after) {
        var u = new Unsent();
        fillStartedOver(u, after);
        return u;
    }

    private static void fillStartedOver(Unsent u, Progress after) {
        // Every field is set, so the written row drops the ended season's values.
        u.reset();
        u.startOver = true;
        var survived = after.count(Signal.SEASONS_SURVIVED);
        if (survived > 0) {
            u.counts.put(Signal.SEASONS_SURVIVED.key(), survived);
        }
        u.rank = new StorageBackend.RankValue(null, 0);
        // A Text holding null is a set value that clears the column, while a null field leaves the
        // column untouched.
        u.pending = new StorageBackend.Text(null);
        u.rewarded = new StorageBackend.Text(null);
        u.season = new StorageBackend.SeasonValue(after.season(), 0, 0);
        u.ladders = StorageBackend.LadderValue.of(after);
    }

    /** A database row read as a progress picture. */
    private static Progress progressOf(StorageBackend.PlayerRow row) {
        var counts = new EnumMap<Signal, Long>(Signal.class);
        row.counts().forEach((key, n) -> {
            var signal = Signal.byKey(key);
            // Unknown keys and counts of zero or less are dropped.
            if (signal != null && n > 0) {
                counts.put(signal, n);
            }
        });
        var rewarded = new LinkedHashSet<String>();
        if (row.rewarded() != null && !row.rewarded().isBlank()) {
            rewarded.addAll(List.of(row.rewarded().split(",")));
        }
        var l = row.ladders();
        return Progress.restored(counts, row.bonus(), row.rank(), row.rankedAt(),
                row.season(), row.seasonBase(), row.scorePeak(), rewarded,
                l == null ? Map.of() : l.rankMap(),
                l == null ? Map.of() : l.baseMap(),
                l == null ? Map.of() : l.awardMap());
    }

    // ---- login reads --------------------------------------------------------------------

    /** Reads a player's row from the database when they log in. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        var s = active;
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            s.loadPlayer(player.m_20148_());
        }
    }

    /** Registers a listener called when a player's database read is done. */
    public static void onPlayerRead(ReadListener listener) {
        READ_LISTENERS.add(listener);
    }

    private void readDone(UUID player) {
        for (var l : READ_LISTENERS) {
            l.read(server, player);
        }
    }

    /** Reads one player's row on the worker and applies it on the server thread. The pending
     *  changes are copied once the row is read, and changes made after that are collected
     *  until the apply. */
    public void loadPlayer(UUID player) {
        work.add(() -> {
            // The generation is read before the row, so a reset during the read is caught below.
            int generation;
            StorageBackend.PlayerRow row;
            try {
                generation = resetGeneration;
                row = backend.loadPlayer(player);
            } catch (Exception e) {
                failed(e);
                // The read listeners are also called when the read fails or finds no row, so they
                // are never left waiting.
                server.execute(() -> readDone(player));
                return;
            }
            if (row == null) {
                server.execute(() -> readDone(player));
                return;
            }
            // Copy and registration happen under one lock, so no change slips between them.
            Unsent since = new Unsent();
            Unsent before;
            synchronized (unsent) {
                var u = unsent.get(player);
                before = u == null ? new Unsent() : u.copy();
                // The same since entry is removed again in apply, or before the reread.
                reading.computeIfAbsent(player, k -> new ArrayList<>()).add(since);
            }
            server.execute(() -> {
            // A season reset since the read began: read again.
            if (generation != resetGeneration) {
                synchronized (unsent) {
                    var reads = reading.get(player);
                    if (reads != null) {
                        reads.remove(since);
                        if (reads.isEmpty()) {
                            reading.remove(player);
                        }
                    }
                }
                // A reread is queued. The copied changes stay in unsent, so nothing is lost.
                loadPlayer(player);
                return;
            }
            apply(row, before, since);
            readDone(player);
            });
        });
    }

    /**
     * Applies a database row plus what this server changed that the row does not carry yet:
     * the pending changes when the read was done and those made since.
     */
    private void apply(StorageBackend.PlayerRow row, Unsent before, Unsent since) {
        synchronized (unsent) {
            // Removed first, so record no longer feeds this since entry; later changes go to
            // unsent only.
            var reads = reading.get(row.player());
            if (reads != null) {
                reads.remove(since);
                if (reads.isEmpty()) {
                    reading.remove(row.player());
                }
            }
        }
        applying = true;
        try {
            Unsent extra = before;
            // This changes the copy taken at read time, not the unsent entry.
            extra.then(since);
            // When a delete is pending, the row's stored values are ignored and only this server's
            // changes count.
            var rowCounts = new HashMap<>(extra.delete ? Map.<String, Long>of() : row.counts());
            extra.counts.forEach((key, n) -> rowCounts.merge(key, n, Long::sum));
            var counts = new EnumMap<Signal, Long>(Signal.class);
            rowCounts.forEach((key, n) -> {
                var signal = Signal.byKey(key);
                if (signal != null) {
                    // Counts are clamped at zero, and unknown keys are dropped. Example: a row of
                    // 10 with a pending -12 loads as 0.
                    counts.put(signal, Math.max(0, n));
                }
            });
            var bonus = (extra.delete ? 0L : row.bonus()) + extra.bonus;
            var rank = extra.rank != null ? extra.rank.rank() : (extra.delete ? null : row.rank());
            var rankedAt = extra.rank != null ? extra.rank.rankedAt() : (extra.delete ? 0L : row.rankedAt());
            var pending = extra.pending != null ? extra.pending.text() : (extra.delete ? null : row.pendingJson());
            var season = extra.season != null ? extra.season.season() : (extra.delete ? 0 : row.season());
            var seasonBase = extra.season != null ? extra.season.seasonBase() : (extra.delete ? 0L : row.seasonBase());
            var scorePeak = extra.season != null ? extra.season.scorePeak() : (extra.delete ? 0L : row.scorePeak());
            var ladders = extra.ladders != null ? extra.ladders : (extra.delete ? StorageBackend.LadderValue.NONE : row.ladders());
            var rewardedCsv = extra.rewarded != null ? extra.rewarded.text() : (extra.delete ? null : row.rewarded());
            var rewarded = new LinkedHashSet<String>();
            if (rewardedCsv != null && !rewardedCsv.isBlank()) {
                rewarded.addAll(List.of(rewardedCsv.split(",")));
            }
            var ledger = ProgressLedger.get(server);
            int resetSeason = ledger.lastResetSeason();
            // A row from before this server's last season reset is started over as read,
            // and the restart is written back.
            if (!extra.delete && row.resetSeason() < resetSeason) {
                var read = Progress.restored(counts, bonus, rank, rankedAt, season, seasonBase, scorePeak,
                        rewarded, ladders == null ? Map.of() : ladders.rankMap(),
                        ladders == null ? Map.of() : ladders.baseMap(),
                        ladders == null ? Map.of() : ladders.awardMap());
                var settings = SettingsLedger.settings(server);
                var after = read.startedOver(resetSeason, SeasonReset.seasonalAwards(settings));
                ledger.startOver(row.player(), after);
                SeasonReset.moveLuckPerms(server, resetSeason, settings,
                        List.of(new SeasonReset.Restart(row.player(), read, after)),
                        Players.name(server, row.player()));
                // The restart also goes into unsent, so the database row catches up on the next
                // write.
                record(row.player(), u -> fillStartedOver(u, after));
                writeSoon = true;
                BSPRankUp.LOGGER.info(
                        "RankUp storage: {}'s row was still from before the season reset of season {}: started over as read",
                        Players.name(server, row.player()), resetSeason);
                // The started-over progress replaces the load below.
                return;
            }
            ledger.load(row.player(), counts, bonus, rank, rankedAt,
                    PendingJson.fromJson(pending), season, seasonBase, scorePeak, rewarded,
                    ladders == null ? null : ladders.rankMap(),
                    ladders == null ? null : ladders.baseMap(),
                    ladders == null ? null : ladders.awardMap());
        } finally {
            applying = false;
        }
    }

    public void loadSettingsFromShared() {
        submit(() -> {
            var row = backend.loadSettings();
            if (row == null) {
                // Nothing shared yet: this server's own settings become the shared copy.
                var local = SettingsLedger.settings(server);
                // The version is built the same way as for a local change, so it is newer than any
                // this server has used.
                long version = Math.max(System.currentTimeMillis(), settingsVersion + 1);
                backend.saveSettings(SettingsFiles.toJson(local), version);
                this.settingsVersion = version;
            } else {
                // Applied on the server thread, where the ledger is changed.
                server.execute(() -> applySettings(row));
            }
        });
    }

    /** Only strictly newer settings are applied. */
    private void applySettings(StorageBackend.SettingsRow row) {
        // Equal versions are also skipped, so this server's own saved settings are not applied
        // again.
        if (row.version() <= settingsVersion) {
            return;
        }
        try {
            var settings = SettingsFiles.fromJson(row.json());
            // Set only around the ledger update, so the listener does not save these settings back
            // or publish them.
            applying = true;
            try {
                SettingsLedger.get(server).set(settings);
            } finally {
                applying = false;
            }
            // The version is raised only after a successful apply; a row that fails to parse
            // leaves it as it was.
            this.settingsVersion = row.version();
            BSPRankUp.LOGGER.info("RankUp settings read from the shared storage (version {}): {} rungs on track {}",
                    row.version(), settings.ranks().size(), settings.track());
        } catch (IOException | RuntimeException e) {
            BSPRankUp.LOGGER.warn("Shared RankUp settings could not be read: {}", e.toString());
        }
    }

    public long settingsVersion() {
        return settingsVersion;
    }

    /** Forgets the version, so the next shared settings read applies. */
    public void forgetSettingsVersion() {
        // Zero is below any version the storage writes, so the next read applies.
        this.settingsVersion = 0;
    }

    // ---- images -------------------------------------------------------------------------

    public void saveImage(String id, byte[] png) {
        submit(() -> backend.saveImage(id, png));
    }

    public void loadImage(String id, Consumer<byte[]> then) {
        work.add(() -> {
            // The callback is always called on the server thread, with null when the read failed.
            byte[] png = null;
            try {
                png = backend.loadImage(id);
            } catch (Exception e) {
                failed(e);
            }
            var found = png;
            server.execute(() -> then.accept(found));
        });
    }

    // ---- notices -------------------------------------------------------------------------

    public void publish(String kind, String payload) {
        var n = new StorageBackend.Notice(0, UUID.randomUUID().toString(), System.currentTimeMillis(),
                serverId, kind, payload);
        // Marked seen before sending, so this server drops its own notice when it comes back by
        // Redis or by the poll.
        seen.add(n.uid());
        var r = redis;
        if (r != null) {
            // Redis is only a faster path; the database write below still carries the notice for
            // the poll.
            r.publish(encode(n));
        }
        submit(() -> backend.publish(n));
    }

    public void pruneNotices() {
        submit(() -> {
            int gone = backend.deleteNoticesBefore(System.currentTimeMillis() - NOTICE_KEEP_MS);
            if (gone > 0) {
                BSPRankUp.LOGGER.debug("RankUp storage: {} old notices deleted", gone);
            }
        });
    }

    public void onNotice(Consumer<StorageBackend.Notice> listener) {
        noticeListeners.add(listener);
    }

    private static String encode(StorageBackend.Notice n) {
        // The payload is the last field, so splitting with a limit keeps it whole.
        return n.uid() + "\n" + n.createdAt() + "\n" + n.source() + "\n" + n.kind() + "\n" + n.payload();
    }

    @Nullable
    private static StorageBackend.Notice decode(String message) {
        var parts = message.split("\n", 5);
        // A message with fewer than 5 fields, or a time that is not a number, is dropped.
        if (parts.length < 5) {
            return null;
        }
        try {
            return new StorageBackend.Notice(0, parts[0], Long.parseLong(parts[1]), parts[2], parts[3], parts[4]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void onRedisMessage(String message) {
        var n = decode(message);
        if (n != null) {
            // Handled on the server thread, the same as notices from the poll.
            server.execute(() -> handle(n));
        }
    }

    public void pollNotices() {
        submit(() -> {
            // An init task that failed left the cursor at -1: start from the newest id now instead.
            if (lastNoticeId < 0) lastNoticeId = startNoticeId = backend.latestNoticeId();
            var rows = backend.fetchNoticesAfter(Math.max(startNoticeId, lastNoticeId - NOTICE_OVERLAP), NOTICE_BATCH);
            for (var n : rows) {
                // The cursor only moves forward, even though the overlap reads some ids again.
                lastNoticeId = Math.max(lastNoticeId, n.id());
                server.execute(() -> handle(n));
            }
        });
    }

    private void handle(StorageBackend.Notice n) {
        // The uid is checked first, so a repeat is dropped, whichever path it came by. Own notices
        // are also marked seen before being skipped.
        if (!seen.add(n.uid()) || n.source().equals(serverId)) {
            return;
        }
        // Counts only notices from other servers that have not been handled before.
        delivered++;
        switch (n.kind()) {
            // Reads the shared row again instead of trusting the version in the payload; older
            // rows are skipped in applySettings.
            case KIND_SETTINGS -> loadSettingsFromShared();
            case KIND_AWARD -> {
                var parts = n.payload().split("\t", 2);
                // Only a name and an award are expected; payloads without a tab are dropped.
                if (parts.length == 2) {
                    if (SettingsLedger.settings(server).announce() == Settings.Announce.NETWORK) {
                        server.m_6846_().m_240416_(Component.m_237110_("message.bsp_rankup.award_announce",
                                parts[0], parts[1]), false);
                    }
                }
            }
            case KIND_AWAY_RANKUP, KIND_AWAY_AWARD -> onReachedAway(n, KIND_AWAY_AWARD.equals(n.kind()));
            case KIND_RANKUP -> {
                var parts = n.payload().split("\t", 3);
                if (parts.length >= 2) {
                    if (SettingsLedger.settings(server).announce() == Settings.Announce.NETWORK) {
                        server.m_6846_().m_240416_(parts.length == 3
                                        ? Component.m_237110_("message.bsp_rankup.announce_on",
                                                parts[0], parts[1], parts[2])
                                        : Component.m_237110_("message.bsp_rankup.announce", parts[0], parts[1]),
                                false);
                    }
                }
            }
            case KIND_PROGRESS -> {
                try {
                    // A payload that is not a uuid is ignored.
                    var player = UUID.fromString(n.payload());
                    // Only players online here are reread.
                    if (Players.isOnline(server, player)) {
                        loadPlayer(player);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            default -> {
            }
        }
        // Listeners get every notice handled, including kinds not known here, after the built-in
        // handling.
        for (var l : noticeListeners) {
            l.accept(n);
        }
    }

    /** Notices from other servers handled since start. */
    public int delivered() {
        return delivered;
    }

    /** Tasks waiting in the worker queue. */
    public int queued() {
        return work.size();
    }
}
