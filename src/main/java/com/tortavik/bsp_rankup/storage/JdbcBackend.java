/*
 * Stores per-player signal counts, player state, one settings document, PNG images and a notice
 * log in MySQL tables that share a configurable name prefix. Every operation goes through conn(),
 * which keeps one lazily opened connection, probes it after it has sat idle, and throttles
 * reconnects after a failure. open() obtains that connection through the driver that the static
 * driver() lookup resolves once. init() must run first to create the tables and to add columns
 * that older tables lack. Single-field setters each run one upsert, while write() applies a list
 * of player writes in one transaction after checking them against each player's stored
 * reset_season.
 */
package com.tortavik.bsp_rankup.storage;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.compat.BspCore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * MySQL storage. All tables are prefixed: <prefix>counts (one row per signal, written by atomic upsert
 * so concurrent servers on one database never lose counts), <prefix>players (bonus, rank, pending,
 * season, rewarded, ladder and reset state), <prefix>settings, <prefix>images and <prefix>notices.
 */
public final class JdbcBackend implements StorageBackend {

    /** Driver class candidates, most preferred first: the shaded copy, then the original package name. */
    public static final List<String> DRIVERS = List.of(
            "com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver",
            "com.mysql.cj.jdbc.Driver");
    /** Cached instance, or null once the lookup fails (then the jdbc URL is driven by DriverManager). */
    @Nullable
    private static Driver driver;
    /** The URL scheme the driver answers to: plain mysql's own by default, BSP-Core's for its copy. The
     * configured URL is always the standard one; only this prefix gets swapped before the driver sees it. */
    private static String scheme = "jdbc:mysql://";
    /** True once the selection ran, whether or not it found a driver. */
    private static boolean driverLooked;

    /** Reconnect throttle after a failed connect: a dead database path is not retried faster than once per this interval. */
    static final long RETRY_MS = 10_000;

    /** A connection unused this long is checked with isValid() before reuse. */
    private static final long TRUST_MS = 30_000;

    /**
     * Built once by the constructor with the standard scheme; open() swaps only that scheme
     * prefix, and describe() prints the part before '?'.
     */
    private final String url;
    private final String user;
    private final String password;
    /**
     * Prepended to every table name in every statement, so backends with different prefixes use
     * separate tables in the same database.
     */
    private final String prefix;
    /**
     * The upsert texts embed the prefix, so they are built once per instance; write() reuses these
     * same strings for its batches, which gives the single-row and batched paths identical SQL.
     */
    private final String addCountSql;
    private final String addBonusSql;
    private final String setRankSql;
    private final String setPendingSql;
    private final String setSeasonSql;
    private final String setRewardedSql;
    private final String setLaddersSql;
    private final String markResetSql;
    /** One connection, lazily opened and reused. */
    private Connection connection;
    /** Last use of {@link #connection} -- decides whether reuse needs a validity probe. */
    private long lastUsedMs;
    /** When the last connect attempt failed: together with {@link #RETRY_MS} it throttles retries to a dead database. */
    private long failedAtMs;

    /**
     * Only builds strings; no connection is opened until the first database call reaches conn().
     */
    public JdbcBackend(String host, int port, String database, String user, String password, String prefix) {
        // rewriteBatchedStatements turns each per-table batch into one multi-row statement instead of one round
        // trip per row; the timeouts keep a stalled database from blocking a writer thread indefinitely.
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?sslMode=PREFERRED&allowPublicKeyRetrieval=true&characterEncoding=utf8"
                + "&rewriteBatchedStatements=true&connectTimeout=5000&socketTimeout=15000";
        this.user = user;
        this.password = password;
        this.prefix = prefix;
        // GREATEST(0, ...) clamps a merged count at zero: a row at 5 that receives delta -8 ends
        // at 0, not -3. A first insert stores the delta exactly as given, so a negative first
        // delta is kept.
        this.addCountSql = "INSERT INTO " + prefix + "counts (uuid, signal_key, count) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE count = GREATEST(0, count + VALUES(count))";
        // Bonus accumulates without clamping: a stored 10 plus a delta of -15 gives -5.
        this.addBonusSql = "INSERT INTO " + prefix + "players (uuid, bonus, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE bonus = bonus + VALUES(bonus), updated_at = VALUES(updated_at)";
        // rank_group may be bound to null, which clears the rank while still stamping ranked_at
        // and updated_at.
        this.setRankSql = "INSERT INTO " + prefix
                + "players (uuid, rank_group, ranked_at, updated_at) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE rank_group = VALUES(rank_group), ranked_at = VALUES(ranked_at), updated_at = VALUES(updated_at)";
        // The whole pending text is replaced; binding null stores SQL NULL.
        this.setPendingSql = "INSERT INTO " + prefix
                + "players (uuid, pending, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE pending = VALUES(pending), updated_at = VALUES(updated_at)";
        // reset_season only ever rises: a lower value written later never undoes a higher one.
        this.markResetSql = "INSERT INTO " + prefix
                + "players (uuid, reset_season, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE reset_season = GREATEST(reset_season, VALUES(reset_season)), "
                + "updated_at = VALUES(updated_at)";
        // All three season columns are replaced together; none of them is merged with its stored
        // value.
        this.setSeasonSql = "INSERT INTO " + prefix
                + "players (uuid, season, season_base, score_peak, updated_at) VALUES (?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE season = VALUES(season), season_base = VALUES(season_base), "
                + "score_peak = VALUES(score_peak), updated_at = VALUES(updated_at)";
        this.setRewardedSql = "INSERT INTO " + prefix
                + "players (uuid, rewarded, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE rewarded = VALUES(rewarded), updated_at = VALUES(updated_at)";
        // The three ladder text columns are replaced as a set, so changing one of them still needs
        // all three values.
        this.setLaddersSql = "INSERT INTO " + prefix
                + "players (uuid, ladder_ranks, season_bases, awards, updated_at) VALUES (?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE ladder_ranks = VALUES(ladder_ranks), season_bases = VALUES(season_bases), "
                + "awards = VALUES(awards), updated_at = VALUES(updated_at)";
    }

    /** The shared connection. A connection whose last use is recent is trusted after the driver's cheap closed-flag;
     * once it has been idle longer than {@link #TRUST_MS} it is probed with isValid(). Otherwise a new one is opened,
     * refused outright inside {@link #RETRY_MS} of the previous failure so a dead database costs one SQLException per
     * interval instead of a connect timeout per call. */
    private Connection conn() throws SQLException {
        // One timestamp serves the trust window, the throttle check and the stamps written below.
        long now = System.currentTimeMillis();
        // isClosed() is checked first because the driver answers it without a round trip.
        // isValid(2) waits up to 2 seconds and runs only when the connection has been idle 30
        // seconds or more. Example: last use at t, so a call at t+20000 reuses without probing and
        // a call at t+45000 probes.
        if (connection != null && !connection.isClosed()
                && (now - lastUsedMs < TRUST_MS || connection.isValid(2))) {
            lastUsedMs = now;
            return connection;
        }
        // A connection that failed the checks is closed and dropped before any reconnect, so a
        // throttled call below leaves connection null rather than a dead handle.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // already dead; about to be replaced
            }
            connection = null;
        }
        // Example: a connect failed at t. A call at t+4000 throws here without touching the
        // network, and the first call at t+10000 or later tries open() again. failedAtMs starts at
        // 0, so the very first connect is never throttled.
        if (now - failedAtMs < RETRY_MS) {
            throw new SQLException("MySQL unreachable; the next connect is tried within " + (RETRY_MS / 1000) + " seconds");
        }
        try {
            connection = open();
        } catch (SQLException e) {
            // Only a failing open() starts the throttle window; a failed isValid() probe alone
            // does not.
            failedAtMs = now;
            throw e;
        }
        // Clearing the failure time means the next failure starts a fresh window.
        failedAtMs = 0;
        lastUsedMs = now;
        return connection;
    }

    /** Opens one connection, through the resolved MySQL driver when there is one (handed to it directly, past
     * DriverManager) and through DriverManager otherwise. */
    private Connection open() throws SQLException {
        // driver() returns null when neither the BspCore hook nor any DRIVERS name resolved.
        Driver drv = driver();
        if (drv == null) {
            // With no resolved driver, the standard URL goes to DriverManager, which uses
            // whichever registered driver accepts it.
            return DriverManager.getConnection(url, user, password);
        }
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        // the driver answers to its own URL scheme, not the standard one; everything after it is kept
        java.sql.Connection conn = drv.connect(scheme.equals("jdbc:mysql://") ? url
                : scheme + url.substring("jdbc:mysql://".length()), props);
        // Driver.connect returns null instead of throwing when the URL is not one it handles, so
        // null is turned into an explicit SQLException that names the driver.
        if (conn == null) {
            throw new java.sql.SQLException("The MySQL driver " + drv.getClass().getName()
                    + " does not accept " + url);
        }
        return conn;
    }

    /** The driver to use, resolved once: BSP-Core's when it offers one, else the first loadable candidate of
     * {@link #DRIVERS}. A miss is logged once and answered with null, which open() turns into the DriverManager
     * fallback. */
    @Nullable
    public static synchronized Driver driver() {
        // The method is synchronized and guarded by driverLooked, so the lookup runs at most once
        // per class load however many backends or threads call it. These fields are static and
        // shared by every instance. A failed lookup is not retried; later calls keep returning the
        // cached null.
        if (!driverLooked) {
            driverLooked = true;
            // The BspCore hook wins when present and also replaces scheme, because that driver
            // answers to its own URL prefix.
            Optional<BspCore.JdbcDriver> core = BspCore.jdbcDriver();
            if (core.isPresent()) {
                driver = core.get().driver();
                scheme = core.get().urlPrefix();
                BSPRankUp.LOGGER.info("MySQL driver: {} (from BSP-Core)", driver.getClass().getName());
                return driver;
            }
            // Candidates are tried in list order. The first whose class loads, instantiates and
            // casts to Driver is kept, and the default scheme stays unchanged.
            for (String name : DRIVERS) {
                try {
                    driver = (Driver) Class.forName(name).getDeclaredConstructor().newInstance();
                    BSPRankUp.LOGGER.info("MySQL driver: {}", name);
                    return driver;
                } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
                    // this name is not present; try the next candidate
                }
            }
            // Reached only after every candidate failed; driver stays null, which is exactly what
            // open() tests for.
            BSPRankUp.LOGGER.warn("No MySQL driver found among {}; falling back to DriverManager", DRIVERS);
        }
        return driver;
    }

    @Override
    public void init() throws SQLException {
        // All schema setup runs on one Statement. CREATE TABLE IF NOT EXISTS leaves existing
        // tables untouched, so later columns are patched in by the SHOW COLUMNS checks below.
        // Running init() again on an up-to-date schema changes nothing.
        try (Statement st = conn().createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "counts ("
                    + "uuid CHAR(36) NOT NULL, signal_key VARCHAR(32) NOT NULL, "
                    + "count BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, signal_key))");
            // This full column list applies to new tables only; an older players table keeps its
            // layout until the checks below add what it lacks.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "players ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, bonus BIGINT NOT NULL DEFAULT 0, "
                    + "rank_group VARCHAR(64) NULL, ranked_at BIGINT NOT NULL DEFAULT 0, "
                    + "pending MEDIUMTEXT NULL, season INT NOT NULL DEFAULT 0, "
                    + "season_base BIGINT NOT NULL DEFAULT 0, "
                    + "score_peak BIGINT NOT NULL DEFAULT 0, "
                    + "rewarded TEXT NULL, "
                    + "ladder_ranks TEXT NULL, season_bases TEXT NULL, awards TEXT NULL, "
                    + "updated_at BIGINT NOT NULL DEFAULT 0, "
                    + "reset_season INT NOT NULL DEFAULT 0)");
            boolean hasPeak;
            // SHOW COLUMNS ... LIKE returns a row only when the column exists, so rs.next() serves
            // as the existence test.
            try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM " + prefix + "players LIKE 'score_peak'")) {
                hasPeak = rs.next();
            }
            if (!hasPeak) {
                // AFTER season_base puts the column where a fresh table has it. The position only
                // affects column order, because every query here names its columns.
                st.executeUpdate("ALTER TABLE " + prefix + "players "
                        + "ADD COLUMN score_peak BIGINT NOT NULL DEFAULT 0 AFTER season_base");
            }
            // The three ladder columns are checked one by one, so a table missing only some of
            // them gains only those.
            for (String column : new String[]{"ladder_ranks", "season_bases", "awards"}) {
                boolean has;
                try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM " + prefix + "players LIKE '" + column + "'")) {
                    has = rs.next();
                }
                if (!has) {
                    st.executeUpdate("ALTER TABLE " + prefix + "players "
                            + "ADD COLUMN " + column + " TEXT NULL AFTER rewarded");
                }
            }
            // An existing table gains the column here; legacy rows stay 0.
            boolean hasReset;
            try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM " + prefix + "players LIKE 'reset_season'")) {
                hasReset = rs.next();
            }
            if (!hasReset) {
                // There is no AFTER clause, so the column is appended last, matching where a fresh
                // table declares it.
                st.executeUpdate("ALTER TABLE " + prefix + "players "
                        + "ADD COLUMN reset_season INT NOT NULL DEFAULT 0");
            }
            // Holds a single row, id 1, written by saveSettings and read by loadSettings.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "settings ("
                    + "id INT NOT NULL PRIMARY KEY, data MEDIUMTEXT NOT NULL, "
                    + "version BIGINT NOT NULL)");
            // Keyed by a 40-character id; saveImage ignores a repeated id, so a stored image is
            // never replaced.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "images ("
                    + "id CHAR(40) NOT NULL PRIMARY KEY, png MEDIUMBLOB NOT NULL, "
                    + "created_at BIGINT NOT NULL)");
            // Notices get increasing auto-increment ids, which fetchNoticesAfter uses as a paging
            // cursor.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "notices ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, uid VARCHAR(36) NOT NULL, "
                    + "created_at BIGINT NOT NULL, source VARCHAR(64) NOT NULL, "
                    + "kind VARCHAR(32) NOT NULL, payload TEXT)");
        }
    }

    /**
     * Runs one autocommit statement. The upsert merges with the stored count, so concurrent
     * callers each add their delta instead of overwriting one another.
     */
    @Override
    public void addCount(UUID player, String signalKey, long delta) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(addCountSql)) {
            ps.setString(1, player.toString());
            ps.setString(2, signalKey);
            ps.setLong(3, delta);
            ps.executeUpdate();
        }
    }

    /**
     * Creates the players row with bonus equal to delta if none exists, and stamps updated_at with
     * this server's clock at call time.
     */
    @Override
    public void addBonus(UUID player, long delta) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(addBonusSql)) {
            ps.setString(1, player.toString());
            ps.setLong(2, delta);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * rankedAt is stored exactly as given, while updated_at is always the current time. A null
     * rank stores SQL NULL in rank_group.
     */
    @Override
    public void setRank(UUID player, @Nullable String rank, long rankedAt) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(setRankSql)) {
            ps.setString(1, player.toString());
            ps.setString(2, rank);
            ps.setLong(3, rankedAt);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * A null pendingJson clears the column; any other text replaces it whole.
     */
    @Override
    public void setPending(UUID player, @Nullable String pendingJson) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(setPendingSql)) {
            ps.setString(1, player.toString());
            ps.setString(2, pendingJson);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Writes the season number, base and peak in one upsert. A new players row gets column
     * defaults for everything else.
     */
    @Override
    public void setSeason(UUID player, int seasonNumber, long seasonBase, long scorePeak) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(setSeasonSql)) {
            ps.setString(1, player.toString());
            ps.setInt(2, seasonNumber);
            ps.setLong(3, seasonBase);
            ps.setLong(4, scorePeak);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * A null rewardedJson clears the column; any other text replaces it whole.
     */
    @Override
    public void setRewarded(UUID player, @Nullable String rewardedJson) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(setRewardedSql)) {
            ps.setString(1, player.toString());
            ps.setString(2, rewardedJson);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** Chunk size for the reset-marker prefetch, keeping each IN(...) list bounded. */
    private static final int MARKER_CHUNK = 1000;

    /** Applies all writes on one connection as one transaction: either every row commits or none does.
     * Returns the players whose writes were admitted. */
    @Override
    public List<UUID> write(List<PlayerWrite> writes) throws SQLException {
        // Autocommit is switched off on the one shared connection. No other call should run on
        // this backend while the transaction is open, because every method uses that same
        // connection and would execute inside it.
        Connection c = conn();
        c.setAutoCommit(false);
        try {
            // The list is built before commit but is handed back only once commit succeeds.
            List<UUID> written = writeIn(c, writes);
            c.commit();
            return written;
        } catch (SQLException | RuntimeException e) {
            try {
                // RuntimeException is rolled back too, so a batch lambda that throws leaves no
                // partial rows. A failure of the rollback itself is swallowed so that the first
                // error is the one thrown.
                c.rollback();
            } catch (SQLException ignored) {
                // the original error propagates
            }
            throw e;
        } finally {
            try {
                // Restoring autocommit in finally returns the shared connection to
                // single-statement mode for the other methods, on success and failure alike.
                c.setAutoCommit(true);
            } catch (SQLException ignored) {
                // connection already unusable; conn() replaces it next time
            }
        }
    }

    private List<UUID> writeIn(Connection c, List<PlayerWrite> all) throws SQLException {
        // An empty list returns before any query, so an IN () with zero placeholders is never
        // built.
        if (all.isEmpty()) {
            return List.of();
        }
        // Reset-marker metadata first, chunked so each IN(...) list stays bounded.
        Map<String, Integer> markers = new HashMap<>();
        // Example: 2500 writes form chunks of 1000, 1000 and 500 players. Each chunk runs its own
        // pair of lookups, and both lookups share one placeholder string.
        for (int from = 0; from < all.size(); from += MARKER_CHUNK) {
            List<PlayerWrite> part = all.subList(from, Math.min(all.size(), from + MARKER_CHUNK));
            // One ? per write in the chunk; a player that appears twice in the list is simply
            // bound twice.
            String marks = String.join(",", Collections.nCopies(part.size(), "?"));
            // A player with counts rows but no players row is recorded with reset_season 0
            // instead of being left unknown.
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid FROM " + prefix
                    + "counts WHERE uuid IN (" + marks + ") GROUP BY uuid")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setString(i + 1, part.get(i).player().toString());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // 0 marks a player known only from counts rows. The players query runs
                        // after this one, so a stored reset_season replaces this 0.
                        markers.put(rs.getString(1), 0);
                    }
                }
            }
            // players rows override with their stored value; FOR UPDATE locks them for the transaction's duration.
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, reset_season FROM " + prefix
                    + "players WHERE uuid IN (" + marks + ") FOR UPDATE")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setString(i + 1, part.get(i).player().toString());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        markers.put(rs.getString(1), rs.getInt(2));
                    }
                }
            }
        }
        List<PlayerWrite> writes = new ArrayList<>();
        List<PlayerWrite> marking = new ArrayList<>();
        for (PlayerWrite w : all) {
            // -1: no row of this player exists in either table
            int rowReset = markers.getOrDefault(w.player().toString(), -1);
            // A write that is not admitted is left out of every batch below, including the
            // deletes, and out of the returned list.
            if (StorageBackend.admits(rowReset, w)) {
                writes.add(w);
                // Among the admitted writes, marks() picks those that also get a reset_season
                // upsert in the final batch.
                if (StorageBackend.marks(rowReset, w)) {
                    marking.add(w);
                }
            }
        }
        // One timestamp for the whole transaction, so every updated_at written in this call
        // carries the same value.
        long now = System.currentTimeMillis();
        // Table-grouped batches, deletes first.
        batch(c, "DELETE FROM " + prefix + "counts WHERE uuid = ?", writes,
                (ps, w) -> { if (w.delete()) { ps.setString(1, w.player().toString()); ps.addBatch(); } });
        // Both delete batches run before any upsert, so a write that deletes and also carries
        // values ends with only the values it carries, on top of column defaults.
        batch(c, "DELETE FROM " + prefix + "players WHERE uuid = ?", writes,
                (ps, w) -> { if (w.delete()) { ps.setString(1, w.player().toString()); ps.addBatch(); } });
        // Each entry of counts() adds its own row, so one write can contribute several rows. An
        // empty map contributes none, and the batch still executes with zero rows.
        batch(c, addCountSql, writes, (ps, w) -> {
            for (Map.Entry<String, Long> e : w.counts().entrySet()) {
                ps.setString(1, w.player().toString());
                ps.setString(2, e.getKey());
                ps.setLong(3, e.getValue());
                ps.addBatch();
            }
        });
        // A zero bonus is skipped, because adding 0 would only create or touch a players row.
        batch(c, addBonusSql, writes, (ps, w) -> {
            if (w.bonus() != 0) {
                ps.setString(1, w.player().toString());
                ps.setLong(2, w.bonus());
                ps.setLong(3, now);
                ps.addBatch();
            }
        });
        // A null rank() skips the player; otherwise the rank value and rankedAt replace the stored
        // ones.
        batch(c, setRankSql, writes, (ps, w) -> {
            if (w.rank() != null) {
                ps.setString(1, w.player().toString());
                ps.setString(2, w.rank().rank());
                ps.setLong(3, w.rank().rankedAt());
                ps.setLong(4, now);
                ps.addBatch();
            }
        });
        // A null pending() leaves the stored column as it is, unlike setPending(null), which
        // clears it.
        batch(c, setPendingSql, writes, (ps, w) -> {
            if (w.pending() != null) {
                ps.setString(1, w.player().toString());
                ps.setString(2, w.pending().text());
                ps.setLong(3, now);
                ps.addBatch();
            }
        });
        // A null season() leaves all three season columns untouched; otherwise all three are
        // replaced together.
        batch(c, setSeasonSql, writes, (ps, w) -> {
            if (w.season() != null) {
                ps.setString(1, w.player().toString());
                ps.setInt(2, w.season().season());
                ps.setLong(3, w.season().seasonBase());
                ps.setLong(4, w.season().scorePeak());
                ps.setLong(5, now);
                ps.addBatch();
            }
        });
        // A null rewarded() leaves the column as it is, unlike setRewarded(null), which clears it.
        batch(c, setRewardedSql, writes, (ps, w) -> {
            if (w.rewarded() != null) {
                ps.setString(1, w.player().toString());
                ps.setString(2, w.rewarded().text());
                ps.setLong(3, now);
                ps.addBatch();
            }
        });
        // A null ladders() leaves all three ladder columns untouched.
        batch(c, setLaddersSql, writes, (ps, w) -> {
            if (w.ladders() != null) {
                ps.setString(1, w.player().toString());
                ps.setString(2, w.ladders().ranks());
                ps.setString(3, w.ladders().bases());
                ps.setString(4, w.ladders().awards());
                ps.setLong(5, now);
                ps.addBatch();
            }
        });
        // The reset marker goes last, after the data rows; ON DUPLICATE KEY GREATEST keeps it monotonic.
        batch(c, markResetSql, marking, (ps, w) -> {
            // marking holds only admitted writes that marks() selected, so every entry gets a
            // marker row without further checks.
            ps.setString(1, w.player().toString());
            ps.setInt(2, w.resetSeason());
            ps.setLong(3, now);
            ps.addBatch();
        });
        // Returns the admitted players in input order, with duplicates kept.
        return writes.stream().map(PlayerWrite::player).toList();
    }

    /**
     * A standalone marker outside write(). GREATEST means a lower season never lowers the stored
     * value: stored 4 and a call with 2 keeps 4.
     */
    @Override
    public void markReset(UUID player, int resetSeason) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(markResetSql)) {
            ps.setString(1, player.toString());
            ps.setInt(2, resetSeason);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** Runs one table's batch, filled by {@code rows} from each write. */
    private static void batch(Connection c, String sql, List<PlayerWrite> writes, Rows rows)
            throws SQLException {
        // The statement is prepared for each call and closed after executeBatch, even when no row
        // was added.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (PlayerWrite w : writes) {
                rows.add(ps, w);
            }
            ps.executeBatch();
        }
    }

    /** Adds the batch rows one write contributes to a table. */
    private interface Rows {
        /**
         * An implementation may add zero, one or many rows for one write.
         */
        void add(PreparedStatement ps, PlayerWrite w) throws SQLException;
    }

    /**
     * Runs on autocommit, outside write()'s transaction and its reset_season check.
     */
    @Override
    public void setLadders(UUID player, LadderValue value) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(setLaddersSql)) {
            ps.setString(1, player.toString());
            ps.setString(2, value.ranks());
            ps.setString(3, value.bases());
            ps.setString(4, value.awards());
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes from counts and then from players, each as its own autocommit statement. If the
     * second statement fails, the counts rows are already gone and the players row remains.
     */
    @Override
    public void deletePlayer(UUID player) throws SQLException {
        for (String table : new String[]{"counts", "players"}) {
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + prefix + table + " WHERE uuid = ?")) {
                ps.setString(1, player.toString());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns null only when the player has neither a players row nor any counts rows.
     */
    @Override
    @Nullable
    public PlayerRow loadPlayer(UUID player) throws SQLException {
        Map<String, Long> counts = new HashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT signal_key, count FROM " + prefix + "counts WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    counts.put(rs.getString(1), rs.getLong(2));
                }
            }
        }
        // A second query; the counts map from the first query is attached to whatever this one
        // finds.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT bonus, rank_group, ranked_at, pending, season, season_base, score_peak, rewarded, ladder_ranks, season_bases, awards, reset_season FROM "
                        + prefix + "players WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A LadderValue is built only when at least one of the three ladder columns is
                    // non-null; the others become empty strings through nz().
                    return new PlayerRow(player, counts, rs.getLong(1), rs.getString(2),
                            rs.getLong(3), rs.getString(4), rs.getInt(5), rs.getLong(6), rs.getLong(7),
                            rs.getString(8),
                            rs.getString(9) == null && rs.getString(10) == null && rs.getString(11) == null
                                    ? null : new LadderValue(nz(rs.getString(9)), nz(rs.getString(10)), nz(rs.getString(11))),
                            rs.getInt(12));
                }
            }
        }
        // A player with counts but no players row still loads, with zero and null defaults for
        // every players column.
        return counts.isEmpty() ? null
                : new PlayerRow(player, counts, 0, null, 0, null, 0, 0, 0, null, null);
    }

    @Override
    public Map<UUID, PlayerRow> loadAllPlayers() throws SQLException {
        // Reads both tables fully into memory. Counts are grouped by player first, so each players
        // row picks up its map with one lookup.
        Map<UUID, Map<String, Long>> counts = new HashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                        "SELECT uuid, signal_key, count FROM " + prefix + "counts");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Rows whose uuid text does not parse are skipped, here and in the players pass,
                // instead of failing the whole load.
                UUID id = uuidOrNull(rs.getString(1));
                if (id != null) {
                    counts.computeIfAbsent(id, k -> new HashMap<>()).put(rs.getString(2), rs.getLong(3));
                }
            }
        }
        // Players-table rows come first in result-set order, followed by counts-only players in
        // hash-map order.
        Map<UUID, PlayerRow> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                        "SELECT uuid, bonus, rank_group, ranked_at, pending, season, season_base, score_peak, rewarded, ladder_ranks, season_bases, awards, reset_season FROM "
                                + prefix + "players");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = uuidOrNull(rs.getString(1));
                if (id != null) {
                    // Players with no counts rows get Map.of(), an empty immutable map.
                    out.put(id, new PlayerRow(id, counts.getOrDefault(id, Map.of()), rs.getLong(2),
                            rs.getString(3), rs.getLong(4), rs.getString(5), rs.getInt(6), rs.getLong(7), rs.getLong(8),
                            rs.getString(9),
                            rs.getString(10) == null && rs.getString(11) == null && rs.getString(12) == null
                                    ? null : new LadderValue(nz(rs.getString(10)), nz(rs.getString(11)), nz(rs.getString(12))),
                            rs.getInt(13)));
                }
            }
        }
        // putIfAbsent adds only players missing from the players table, with the same defaults as
        // loadPlayer's counts-only case.
        counts.forEach((id, signals) ->
                out.putIfAbsent(id, new PlayerRow(id, signals, 0, null, 0, null, 0, 0, 0, null, null)));
        return out;
    }

    /**
     * Trims surrounding spaces before parsing; null or unparsable text yields null.
     */
    @Nullable private static UUID uuidOrNull(@Nullable String s) {
        try { return s == null ? null : UUID.fromString(s.trim()); } catch (IllegalArgumentException e) { return null; }
    }

    /** A nullable text column read back as the empty string instead of null. */
    private static String nz(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * Always writes row id 1, so each save replaces the previous document and version together.
     * The version is stored as given and is not compared with the old one.
     */
    @Override
    public void saveSettings(String json, long version) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "settings (id, data, version) VALUES (1, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE data = VALUES(data), version = VALUES(version)")) {
            ps.setString(1, json);
            ps.setLong(2, version);
            ps.executeUpdate();
        }
    }

    @Override
    @Nullable
    public SettingsRow loadSettings() throws SQLException {
        // Returns null when no settings have been saved yet.
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT data, version FROM " + prefix + "settings WHERE id = 1")) {
            return rs.next() ? new SettingsRow(rs.getString(1), rs.getLong(2)) : null;
        }
    }

    /**
     * INSERT IGNORE keeps the first png stored for an id; a later save with the same id and
     * different bytes is dropped without an error.
     */
    @Override
    public void saveImage(String id, byte[] png) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT IGNORE INTO " + prefix + "images (id, png, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, id);
            ps.setBytes(2, png);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    @Nullable
    public byte[] loadImage(String id) throws SQLException {
        // Returns null when no image has that id.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT png FROM " + prefix + "images WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    /**
     * The id carried by n is not written; the database assigns it. The returned value is that
     * generated key, or 0 if the driver reports none.
     */
    @Override
    public long publish(Notice n) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix
                        + "notices (uid, created_at, source, kind, payload) VALUES (?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, n.uid());
            ps.setLong(2, n.createdAt());
            ps.setString(3, n.source());
            ps.setString(4, n.kind());
            ps.setString(5, n.payload());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    @Override
    public List<Notice> fetchNoticesAfter(long afterId, int limit) throws SQLException {
        List<Notice> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, uid, created_at, source, kind, payload FROM " + prefix
                        + "notices WHERE id > ? ORDER BY id LIMIT ?")) {
            ps.setLong(1, afterId);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Notice(rs.getLong(1), rs.getString(2), rs.getLong(3),
                            rs.getString(4), rs.getString(5), rs.getString(6)));
                }
            }
        }
        return out;
    }

    @Override
    public long latestNoticeId() throws SQLException {
        // COALESCE turns MAX over an empty table, which is NULL, into 0. A reader starting from
        // that id then receives every notice published later.
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + prefix + "notices")) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    @Override
    public int deleteNoticesBefore(long cutoffMs) throws SQLException {
        // Age is judged by created_at as publish stored it, so cutoffMs must use the same
        // millisecond scale. Returns the number of rows removed.
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "notices WHERE created_at < ?")) {
            ps.setLong(1, cutoffMs);
            return ps.executeUpdate();
        }
    }

    @Override
    public String describe() {
        return "mysql " + url.substring(0, url.indexOf('?')) + " as " + user + ", prefix " + prefix;
    }

    @Override
    public void close() throws SQLException {
        // Closes only the shared connection. The static driver and scheme stay cached, and a later
        // call reopens a connection through conn().
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
