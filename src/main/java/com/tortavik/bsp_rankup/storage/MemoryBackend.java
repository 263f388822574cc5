/*
 * Keeps player progress, the settings row, images and notices in plain maps and lists guarded by
 * this object's monitor, so tests can run the storage contract without a database. Each player
 * field lives in its own map keyed by player id, and a player counts as stored once any of those
 * maps holds the id. Batch writes reuse the interface's default write, which calls back into the
 * per-field methods here, then record the success count and the last batch. While the failing flag
 * is set, every overridden operation except describe and close throws before touching state; the
 * test read-back helpers and insertNotice still work.
 */
package com.tortavik.bsp_rankup.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory {@link StorageBackend} for tests, with a {@link #setFailing(boolean)} switch to
 * simulate a database outage.
 */
public final class MemoryBackend implements StorageBackend {

    private final Map<UUID, Map<String, Long>> counts = new HashMap<>();
    /**
     * Index 0 holds the summed bonus and index 1 the rankedAt time, so addBonus and setRank share
     * one array; whichever runs first creates it with the other slot at 0.
     */
    private final Map<UUID, long[]> bonusAndRankedAt = new HashMap<>();
    private final Map<UUID, String> ranks = new HashMap<>();
    private final Map<UUID, String> pending = new HashMap<>();
    /**
     * Holds season, seasonBase and scorePeak in that order; season is widened to long here and
     * narrowed back to int in loadPlayer.
     */
    private final Map<UUID, long[]> seasons = new HashMap<>();
    private final Map<UUID, String> rewarded = new HashMap<>();
    private final Map<UUID, LadderValue> ladders = new HashMap<>();
    private final Map<UUID, Integer> resets = new HashMap<>();
    private @Nullable SettingsRow settings;
    private final java.util.List<Notice> notices = new java.util.ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * Highest notice id seen; publish pre-increments it, so the first published notice gets id 1.
     */
    private long lastNoticeId;

    private boolean failing;
    private int writes;
    private java.util.List<PlayerWrite> lastWrite = java.util.List.of();

    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    private void check() throws Exception {
        if (failing) throw new Exception("database down (test)");
    }

    @Override
    public synchronized void init() throws Exception {
        check();
    }

    @Override
    public synchronized java.util.List<UUID> write(java.util.List<PlayerWrite> batch)
            throws Exception {
        check();
        // The default write checks admission per player through loadPlayer before calling the
        // setters below, all reentrant on this monitor. If a call throws partway, earlier players
        // in the batch stay applied while writes and lastWrite are left unchanged.
        java.util.List<UUID> written = StorageBackend.super.write(batch);
        writes++;
        lastWrite = java.util.List.copyOf(batch);
        return written;
    }

    @Override
    public synchronized void markReset(UUID player, int season) throws Exception {
        check();
        // Taking the max keeps the fence from dropping: stored 3 then markReset 2 stays 3, while
        // an absent entry becomes 2.
        resets.merge(player, season, Math::max);
    }

    /** Number of {@link #write} calls that completed without an error. */
    public synchronized int writes() {
        return writes;
    }

    /** The most recent batch that {@link #write} completed. */
    public synchronized java.util.List<PlayerWrite> lastWrite() {
        return lastWrite;
    }

    @Override
    public synchronized void addCount(UUID player, String signal, long delta) throws Exception {
        check();
        // Deltas accumulate per signal, e.g. 5 then -2 gives 3; a sum of 0 stays stored and still
        // marks the player as persisted.
        counts.computeIfAbsent(player, k -> new HashMap<>()).merge(signal, delta, Long::sum);
    }

    @Override
    public synchronized void addBonus(UUID player, long delta) throws Exception {
        check();
        bonusAndRankedAt.computeIfAbsent(player, k -> new long[2])[0] += delta;
    }

    @Override
    public synchronized void setRank(UUID player, @Nullable String rank, long rankedAt)
            throws Exception {
        check();
        // Clearing the rank still writes rankedAt below, so the player remains stored through the
        // shared bonus array.
        if (rank == null) ranks.remove(player);
        else ranks.put(player, rank);
        bonusAndRankedAt.computeIfAbsent(player, k -> new long[2])[1] = rankedAt;
    }

    @Override
    public synchronized void setPending(UUID player, @Nullable String pendingJson) throws Exception {
        check();
        if (pendingJson == null) pending.remove(player);
        else pending.put(player, pendingJson);
    }

    @Override
    public synchronized void setSeason(UUID player, int season, long seasonBase, long scorePeak)
            throws Exception {
        check();
        seasons.put(player, new long[] {season, seasonBase, scorePeak});
    }

    @Override
    public synchronized void setRewarded(UUID player, @Nullable String groups) throws Exception {
        check();
        if (groups == null) rewarded.remove(player);
        else rewarded.put(player, groups);
    }

    @Override
    public synchronized void setLadders(UUID player, LadderValue value) throws Exception {
        check();
        ladders.put(player, value);
    }

    @Override
    public synchronized void deletePlayer(UUID player) throws Exception {
        check();
        ladders.remove(player);
        counts.remove(player);
        bonusAndRankedAt.remove(player);
        ranks.remove(player);
        pending.remove(player);
        seasons.remove(player);
        rewarded.remove(player);
        // Removes the id from every per-player map so loadPlayer returns null afterwards;
        // settings, images and notices are untouched.
        resets.remove(player);
    }

    @Override
    public synchronized @Nullable PlayerRow loadPlayer(UUID player) throws Exception {
        check();
        if (!counts.containsKey(player)
                && !bonusAndRankedAt.containsKey(player)
                && !ranks.containsKey(player)
                && !pending.containsKey(player)
                && !seasons.containsKey(player)
                && !ladders.containsKey(player)
                && !rewarded.containsKey(player)
                && !resets.containsKey(player)) {
            return null;
        }
        // Missing fields fall back to zeros, so a player with only a rank reads back bonus 0,
        // rankedAt 0 and season 0.
        long[] br = bonusAndRankedAt.getOrDefault(player, new long[2]);
        long[] se = seasons.getOrDefault(player, new long[3]);
        return new PlayerRow(
                player,
                Map.copyOf(counts.getOrDefault(player, Map.of())),
                br[0],
                ranks.get(player),
                br[1],
                pending.get(player),
                (int) se[0],
                se[1],
                se[2],
                rewarded.get(player),
                ladders.get(player),
                resets.getOrDefault(player, 0));
    }

    @Override
    public synchronized Map<UUID, PlayerRow> loadAllPlayers() throws Exception {
        check();
        // Any player with at least one stored field counts as persisted.
        Set<UUID> ids = new java.util.LinkedHashSet<>();
        // The set merges ids from all maps so a player stored in several appears once; its order
        // follows the hash maps' key order.
        ids.addAll(counts.keySet());
        ids.addAll(bonusAndRankedAt.keySet());
        ids.addAll(ranks.keySet());
        ids.addAll(pending.keySet());
        ids.addAll(seasons.keySet());
        ids.addAll(rewarded.keySet());
        ids.addAll(ladders.keySet());
        ids.addAll(resets.keySet());
        Map<UUID, PlayerRow> out = new LinkedHashMap<>();
        for (UUID id : ids) {
            PlayerRow row = loadPlayer(id);
            if (row != null) out.put(id, row);
        }
        return out;
    }

    /** Read back a persisted count (0 if absent) — for asserting what reached the store. */
    public synchronized long count(UUID player, String signal) {
        return counts.getOrDefault(player, Map.of()).getOrDefault(signal, 0L);
    }

    @Override
    public synchronized void saveSettings(String json, long version) throws Exception {
        check();
        settings = new SettingsRow(json, version);
    }

    @Override
    public synchronized @Nullable SettingsRow loadSettings() throws Exception {
        check();
        return settings;
    }

    @Override
    public synchronized void saveImage(String id, byte[] png) throws Exception {
        check();
        // The first image stored under an id wins and later saves are ignored; cloning keeps later
        // changes to the caller's array from reaching the store.
        images.putIfAbsent(id, png.clone());
    }

    @Override
    public synchronized @Nullable byte[] loadImage(String id) throws Exception {
        check();
        byte[] png = images.get(id);
        // Returns a copy so the caller cannot alter the stored bytes.
        return png == null ? null : png.clone();
    }

    @Override
    public synchronized long publish(Notice n) throws Exception {
        check();
        long id = ++lastNoticeId;
        // Any id on the incoming notice is discarded and replaced by the newly issued one.
        notices.add(new Notice(id, n.uid(), n.createdAt(), n.source(), n.kind(), n.payload()));
        return id;
    }

    /** Insert a notice with its own id, as if another node had written it. */
    public synchronized void insertNotice(Notice n) {
        notices.add(n);
        // Sorting after the append keeps the list in ascending id order even when the inserted id
        // is lower than existing ones, which fetchNoticesAfter relies on.
        notices.sort(java.util.Comparator.comparingLong(Notice::id));
        lastNoticeId = Math.max(lastNoticeId, n.id());
    }

    @Override
    public synchronized java.util.List<Notice> fetchNoticesAfter(long id, int limit)
            throws Exception {
        check();
        java.util.List<Notice> out = new java.util.ArrayList<>();
        for (Notice n : notices) {
            // Scans the whole list but stops adding at the limit: ids 1 to 5 with cursor 2 and
            // limit 2 give 3 and 4.
            if (n.id() > id && out.size() < limit) out.add(n);
        }
        return out;
    }

    @Override
    public synchronized long latestNoticeId() throws Exception {
        check();
        // Deleting notices does not lower this value, so ids are not reissued after a purge.
        return lastNoticeId;
    }

    @Override
    public synchronized int deleteNoticesBefore(long createdAtMs) throws Exception {
        check();
        int before = notices.size();
        // The comparison is strict, so a notice created exactly at createdAtMs is kept.
        notices.removeIf(n -> n.createdAt() < createdAtMs);
        return before - notices.size();
    }

    @Override
    public String describe() {
        return "memory";
    }

    @Override
    public void close() {}
}
