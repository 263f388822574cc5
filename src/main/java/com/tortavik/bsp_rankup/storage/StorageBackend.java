package com.tortavik.bsp_rankup.storage;

import com.tortavik.bsp_rankup.progress.Progress;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Persistence backend for player progress, the settings row, imported images and notices.
 *
 * <p>Progress mutations are increments ({@link #addCount}, {@link #addBonus}) or absolute
 * overwrites of discrete fields ({@link #setRank}, {@link #setPending}, {@link #setSeason}).
 */
public interface StorageBackend {

    /** Loaded, denormalised view of one player's persisted state. */
    record PlayerRow(UUID player, Map<String, Long> counts, long bonus,
                     @Nullable String rank, long rankedAt, @Nullable String pendingJson,
                     int season, long seasonBase, long scorePeak, @Nullable String rewarded,
                     @Nullable LadderValue ladders, int resetSeason) {

        /** A row without a reset fence. */
        public PlayerRow(UUID player, Map<String, Long> counts, long bonus,
                         @Nullable String rank, long rankedAt, @Nullable String pendingJson,
                         int season, long seasonBase, long scorePeak, @Nullable String rewarded,
                         @Nullable LadderValue ladders) {
            // A reset season of 0 means no fence.
            this(player, counts, bonus, rank, rankedAt, pendingJson, season, seasonBase, scorePeak,
                    rewarded, ladders, 0);
        }
    }

    /**
     * A player's cross-ladder memory as three flattened columns: one line per entry,
     * tab-separated fields.
     */
    record LadderValue(String ranks, String bases, String awards) {

        /** Nothing remembered. */
        public static final LadderValue NONE = new LadderValue("", "", "");

        /** Flatten a player's whole cross-ladder memory into the three columns the row carries. */
        public static LadderValue of(Progress p) {
            StringBuilder r = new StringBuilder();
            // One line per entry, "ladder TAB group TAB atMs". Keys and groups must not contain
            // tab or newline, or lines() will drop or misread the entry.
            p.otherRanks().forEach((ladder, held) -> r.append(ladder).append('\t')
                    .append(held.group()).append('\t').append(held.atMs()).append('\n'));
            StringBuilder b = new StringBuilder();
            p.otherBases().forEach((key, base) -> b.append(key).append('\t').append(base).append('\n'));
            StringBuilder a = new StringBuilder();
            p.awardMarks().forEach((group, at) -> a.append(group).append('\t').append(at).append('\n'));
            return new LadderValue(r.toString(), b.toString(), a.toString());
        }

        /** Every rank held on any ladder. */
        public Map<String, Progress.Held> rankMap() {
            Map<String, Progress.Held> out = new LinkedHashMap<>();
            for (String[] parts : lines(ranks, 3)) {
                // parts[2] is read leniently, so an unreadable time loads as 0.
                out.put(parts[0], new Progress.Held(parts[1], number(parts[2])));
            }
            return out;
        }

        /** The stored base score for each key. */
        public Map<String, Long> baseMap() {
            return pairs(bases);
        }

        /** The stored award time for each group. */
        public Map<String, Long> awardMap() {
            return pairs(awards);
        }

        private static Map<String, Long> pairs(String text) {
            Map<String, Long> out = new LinkedHashMap<>();
            for (String[] parts : lines(text, 2)) {
                out.put(parts[0], number(parts[1]));
            }
            return out;
        }

        /** Split a flattened column into rows of exactly {@code n} fields, junk lines skipped. */
        private static java.util.List<String[]> lines(String text, int n) {
            java.util.List<String[]> out = new java.util.ArrayList<>();
            // An empty column splits to a single empty line, which is skipped, so NONE yields
            // empty maps. The trailing newline adds no extra line.
            for (String line : text.split("\n")) {
                // Limit -1 keeps trailing empty fields: "a\t" gives ["a", ""], which has two parts
                // and reads its number as 0.
                String[] parts = line.split("\t", -1);
                // A line with the wrong field count or an empty key is dropped rather than failing
                // the whole load.
                if (parts.length == n && !parts[0].isEmpty()) out.add(parts);
            }
            return out;
        }

        /** Read one stored number, treating anything unreadable as zero. */
        private static long number(String s) {
            try {
                // Overflowing values also throw NumberFormatException and so load as 0.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Persisted copy of the settings row. */
    record SettingsRow(String json, long version) {}

    /** A published notice: identity, origin, and payload. */
    record Notice(long id, String uid, long createdAt, String source, String kind,
                  String payload) {}

    /**
     * One player's changes in a write batch. A {@code null} field means "do not touch"; a
     * {@link Text} or {@link RankValue} holding {@code null} clears the column.
     */
    record PlayerWrite(UUID player, boolean delete, Map<String, Long> counts, long bonus,
                       @Nullable RankValue rank, @Nullable Text pending,
                       @Nullable SeasonValue season, @Nullable Text rewarded,
                       @Nullable LadderValue ladders, int resetSeason, boolean startOver) {

        /** A write without a reset season and without {@code startOver}. */
        public PlayerWrite(UUID player, boolean delete, Map<String, Long> counts, long bonus,
                           @Nullable RankValue rank, @Nullable Text pending,
                           @Nullable SeasonValue season, @Nullable Text rewarded,
                           @Nullable LadderValue ladders) {
            this(player, delete, counts, bonus, rank, pending, season, rewarded, ladders, 0, false);
        }
    }

    /**
     * Whether a write may be applied to a row carrying reset fence {@code rowReset}. A missing
     * row ({@code -1}) admits everything; a row with a newer fence than the write refuses it; a
     * {@code startOver} write is admitted only when its reset season is newer than the row's.
     */
    static boolean admits(int rowReset, PlayerWrite w) {
        // Examples for a row fenced at 3: a plain write at 2 is refused and a plain write at 3 is
        // admitted. A startOver write at 3 is refused and one at 4 is admitted. A missing row
        // admits even startOver.
        if (rowReset < 0) return true;
        if (rowReset > w.resetSeason()) return false;
        return !w.startOver() || rowReset < w.resetSeason();
    }

    /**
     * Whether an applied write should move the stored reset fence: only a write with a reset
     * season, and only when it deletes the row or the row did not exist yet.
     */
    static boolean marks(int rowReset, PlayerWrite w) {
        // A plain write to an existing row never raises the fence, even when its reset season is
        // higher.
        return w.resetSeason() > 0 && (w.delete() || rowReset < 0);
    }

    void init() throws Exception;

    /**
     * Apply a batch of player writes. A write refused by {@link #admits} is skipped.
     *
     * @return the players whose writes were admitted and applied
     */
    default java.util.List<UUID> write(java.util.List<PlayerWrite> writes) throws Exception {
        java.util.List<UUID> written = new java.util.ArrayList<>();
        for (PlayerWrite w : writes) {
            // The row is reloaded for each write, so a later write for the same player in the
            // batch sees the earlier ones. The batch is not atomic: an exception leaves earlier
            // writes applied.
            PlayerRow now = loadPlayer(w.player());
            int rowReset = now == null ? -1 : now.resetSeason();
            if (!admits(rowReset, w)) continue;
            // Deleting first makes the writes that follow rebuild the player from empty. Counts
            // then start at zero, and marks() re-stores the fence that the delete cleared.
            if (w.delete()) deletePlayer(w.player());
            for (java.util.Map.Entry<String, Long> e : w.counts().entrySet()) {
                addCount(w.player(), e.getKey(), e.getValue());
            }
            // A zero bonus is skipped, so it neither changes the sum nor creates a row by itself.
            if (w.bonus() != 0) addBonus(w.player(), w.bonus());
            if (w.rank() != null) setRank(w.player(), w.rank().rank(), w.rank().rankedAt());
            if (w.pending() != null) setPending(w.player(), w.pending().text());
            if (w.season() != null) {
                setSeason(w.player(), w.season().season(), w.season().seasonBase(), w.season().scorePeak());
            }
            if (w.rewarded() != null) setRewarded(w.player(), w.rewarded().text());
            if (w.ladders() != null) setLadders(w.player(), w.ladders());
            // The fence is set last, after the data it guards.
            if (marks(rowReset, w)) markReset(w.player(), w.resetSeason());
            // Only admitted players are reported; refused writes are left out of the result.
            written.add(w.player());
        }
        return written;
    }

    /** Single {@code rank} write (absolute overwrite). */
    record RankValue(@Nullable String rank, long rankedAt) {}

    /** A nullable text column; distinguishing "do not touch" from "clear" needs the indirection. */
    record Text(@Nullable String text) {}

    /** The player's season state, carried together. */
    record SeasonValue(int season, long seasonBase, long scorePeak) {}

    /** Raise the player's stored reset fence to {@code season}, never lowering it. */
    void markReset(UUID player, int season) throws Exception;

    void addCount(UUID player, String signal, long delta) throws Exception;

    void addBonus(UUID player, long delta) throws Exception;

    void setRank(UUID player, @Nullable String rank, long rankedAt) throws Exception;

    void setPending(UUID player, @Nullable String pendingJson) throws Exception;

    void setSeason(UUID player, int season, long seasonBase, long scorePeak) throws Exception;

    /** Overwrite the rewarded groups. */
    void setRewarded(UUID player, @Nullable String groups) throws Exception;

    /** Overwrite the cross-ladder memory, three flattened columns at once. */
    void setLadders(UUID player, LadderValue value) throws Exception;

    void deletePlayer(UUID player) throws Exception;

    @Nullable PlayerRow loadPlayer(UUID player) throws Exception;

    /** Every persisted player. */
    Map<UUID, PlayerRow> loadAllPlayers() throws Exception;

    /** Store the single settings row. */
    void saveSettings(String json, long version) throws Exception;

    @Nullable SettingsRow loadSettings() throws Exception;

    void saveImage(String id, byte[] png) throws Exception;

    @Nullable byte[] loadImage(String id) throws Exception;

    /** Publish a notice and return the id assigned to it. */
    long publish(Notice n) throws Exception;

    /** Notices with id above the cursor, oldest first, at most {@code limit}. */
    java.util.List<Notice> fetchNoticesAfter(long id, int limit) throws Exception;

    /** The highest notice id issued so far. */
    long latestNoticeId() throws Exception;

    /** Delete notices older than {@code createdAtMs} and return how many were removed. */
    int deleteNoticesBefore(long createdAtMs) throws Exception;

    /** Human label for logs. */
    String describe();

    void close() throws Exception;
}
