/*
 * Keeps every player's Progress by UUID as world saved data, together with ledger-wide season
 * markers. get fetches the ledger from the overworld's data storage and records the server, which
 * each change event then carries. Each player mutator edits the Progress, calls m_77762_ and
 * notifies the registered listeners with a Change naming the kind of edit; the season-marker
 * setters and no-op cases do not notify. Listeners are static, so they are shared by all ledger
 * instances. m_7176_ writes the non-empty entries, and load reads them back through Progress.load.
 */
package com.tortavik.bsp_rankup.progress;

import com.tortavik.bsp_rankup.settings.Reward;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class ProgressLedger extends SavedData {

    public static final String NAME = "bsp_rankup_progress";

    /**
     * COUNT carries the signal and a delta and BONUS the points added; every other kind reports
     * amount 0.
     */
    public enum Kind { COUNT, BONUS, RANK, PENDING, SEASON, REWARDED, AWARD, RESET, LOAD, START_OVER }

    /**
     * progress is the stored object itself for most kinds, so listeners see later edits to it;
     * RESET carries a new empty one.
     */
    public record Change(@Nullable MinecraftServer server, UUID player, Kind kind,
                         @Nullable Signal signal, long amount, Progress progress) {}

    /**
     * Copy-on-write, so a listener can add or remove listeners during notify without disturbing
     * the loop in progress.
     */
    private static final List<Consumer<Change>> LISTENERS = new CopyOnWriteArrayList<>();

    private final Map<UUID, Progress> players = new HashMap<>();
    /**
     * Only raised, never lowered, by setLastEndedSeason.
     */
    private int lastEndedSeason;
    /**
     * Only raised by setLastResetSeason; forgetResetsForTests sets it back to 0.
     */
    private int lastResetSeason;
    /**
     * Unlike the other two markers, any different value is stored, lower values and 0 included.
     */
    private int pendingSharedReset;
    /**
     * Null until get runs on this instance, so Changes from a ledger made only by load carry a
     * null server.
     */
    @Nullable
    private MinecraftServer server;

    /**
     * Hands load, the constructor and NAME to the overworld's data storage and then records the
     * server; throws when there is no overworld.
     */
    public static ProgressLedger get(MinecraftServer server) {

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) throw new IllegalStateException("no overworld");
        ProgressLedger ledger = overworld.m_8895_()
                .m_164861_(ProgressLedger::load, ProgressLedger::new, NAME);
        ledger.server = server;
        return ledger;
    }

    public static void onChange(Consumer<Change> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<Change> listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Creates and stores an empty entry on first access, so even a read through this adds the
     * player; peek and has do not.
     */
    public Progress progress(UUID player) {
        return players.computeIfAbsent(player, k -> new Progress());
    }

    @Nullable
    public Progress peek(UUID player) {
        return players.get(player);
    }

    public boolean has(UUID player) {
        return players.containsKey(player);
    }

    public Map<UUID, Progress> all() {
        return Map.copyOf(players);
    }

    /**
     * Visits the live map, not a copy; adding or removing players from inside the visitor can
     * throw a ConcurrentModificationException.
     */
    public void forEach(BiConsumer<UUID, Progress> visitor) {
        players.forEach(visitor);
    }

    public int size() {
        return players.size();
    }

    /**
     * A zero amount returns before an entry is created. The Change reports the requested amount,
     * not the applied one, e.g. count 3 plus -5 clears the entry but reports -5.
     */
    public void add(UUID player, Signal signal, long amount) {
        if (amount == 0) return;
        Progress p = progress(player);
        p.add(signal, amount);
        m_77762_();
        notify(new Change(server, player, Kind.COUNT, signal, amount, p));
    }

    /**
     * Reports the real delta as read back, e.g. count 4 set to -2 clears it and reports -4.
     */
    public void set(UUID player, Signal signal, long count) {
        Progress p = progress(player);
        long before = p.count(signal);
        p.set(signal, count);
        m_77762_();
        notify(new Change(server, player, Kind.COUNT, signal, p.count(signal) - before, p));
    }

    /**
     * Has no zero check, so adding 0 still marks and notifies.
     */
    public void addBonus(UUID player, long points) {
        Progress p = progress(player);
        p.setBonus(p.bonus() + points);
        m_77762_();
        notify(new Change(server, player, Kind.BONUS, null, points, p));
    }

    public void setRank(UUID player, @Nullable String rank, long atMs) {
        Progress p = progress(player);
        p.setRank(rank, atMs);
        m_77762_();
        notify(new Change(server, player, Kind.RANK, null, 0, p));
    }

    // Ladder ranks, bases and awards are kept from the local entry when the loaded data has none.
    public void load(UUID player, Map<Signal, Long> counts, long bonus, @Nullable String rank,
                     long rankedAtMs, java.util.List<Reward> pending, int season, long seasonBase,
                     long scorePeak, Set<String> rewarded,
                     @Nullable Map<String, Progress.Held> otherRanks,
                     @Nullable Map<String, Long> otherBases,
                     @Nullable Map<String, Long> awards) {
        // Builds a new entry rather than editing the old one, so the old pending queue and other
        // fields are replaced by what is passed in.
        Progress p = new Progress();
        counts.forEach(p::set);
        p.setBonus(bonus);
        p.setRank(rank, rankedAtMs);
        p.addPending(pending);
        p.setSeason(season, seasonBase);
        p.setScorePeak(scorePeak);
        p.setRewarded(rewarded);
        Progress local = players.get(player);
        // The three maps are used only when all are present; if any is null, all three come from
        // the local entry, and with no local entry they stay empty.
        if (otherRanks != null && otherBases != null && awards != null) {
            otherRanks.forEach((ladder, held) -> p.setOtherRank(ladder, held.group(), held.atMs()));
            p.setOtherBases(otherBases);
            // Reaching with the given time stores it unchanged, so negative taken marks pass
            // through.
            awards.forEach((group, at) -> p.setAward(group, true, at));
        } else if (local != null) {
            local.otherRanks().forEach((ladder, held) -> p.setOtherRank(ladder, held.group(), held.atMs()));
            p.setOtherBases(local.otherBases());
            local.awardMarks().forEach((group, at) -> p.setAward(group, true, at));
        }
        // An empty result removes the player, yet the LOAD Change still carries it.
        if (p.isEmpty()) players.remove(player);
        else players.put(player, p);
        m_77762_();
        notify(new Change(server, player, Kind.LOAD, null, 0, p));
    }

    /**
     * Also resets the score peak to 0 but leaves the other-ladder bases as they were.
     */
    public void setSeason(UUID player, int season, long base) {
        Progress p = progress(player);
        p.setSeason(season, base);
        p.setScorePeak(0L);
        m_77762_();
        notify(new Change(server, player, Kind.SEASON, null, 0, p));
    }

    public void setOtherRank(UUID player, String ladder, @Nullable String group, long atMs) {
        Progress p = progress(player);
        p.setOtherRank(ladder, group, atMs);
        m_77762_();
        notify(new Change(server, player, Kind.RANK, null, 0, p));
    }

    /**
     * Like the three-argument overload, but also replaces the other-ladder bases, dropping zero
     * entries.
     */
    public void setSeason(UUID player, int season, long base, Map<String, Long> others) {
        Progress p = progress(player);
        p.setSeason(season, base);
        p.setOtherBases(others);
        p.setScorePeak(0L);
        m_77762_();
        notify(new Change(server, player, Kind.SEASON, null, 0, p));
    }

    /**
     * Returns without marking or notifying when the held state already matches, so a held award
     * keeps its first time. A taken mark counts as not held, so reaching overwrites it.
     */
    public void setAward(UUID player, String group, boolean reached, long atMs) {
        Progress p = progress(player);
        if (p.hasAward(group) == reached) return;
        p.setAward(group, reached, atMs);
        m_77762_();
        notify(new Change(server, player, Kind.AWARD, null, 0, p));
    }

    /**
     * Compares only the taken state; clearing the taken state of a held award changes nothing.
     */
    public void setAwardTaken(UUID player, String group, boolean taken) {
        Progress p = progress(player);
        if (p.isAwardTaken(group) == taken) return;
        p.setAwardTaken(group, taken);
        m_77762_();
        notify(new Change(server, player, Kind.AWARD, null, 0, p));
    }

    /**
     * Reported as a SEASON change; Progress clamps the value at zero.
     */
    public void setScorePeak(UUID player, long peak) {
        Progress p = progress(player);
        p.setScorePeak(peak);
        m_77762_();
        notify(new Change(server, player, Kind.SEASON, null, 0, p));
    }

    /**
     * Marks and notifies only when the group is new; a duplicate does nothing.
     */
    public void addRewarded(UUID player, String group) {
        Progress p = progress(player);
        Set<String> set = new LinkedHashSet<>(p.rewarded());
        if (set.add(group)) {
            p.setRewarded(set);
            m_77762_();
            notify(new Change(server, player, Kind.REWARDED, null, 0, p));
        }
    }

    public int lastEndedSeason() {
        return lastEndedSeason;
    }

    /**
     * Only moves forward; an equal or lower season is ignored without calling m_77762_.
     */
    public void setLastEndedSeason(int season) {
        if (season > lastEndedSeason) {
            lastEndedSeason = season;
            m_77762_();
        }
    }

    public void addPending(UUID player, java.util.List<Reward> rewards) {
        if (rewards.isEmpty()) return;
        Progress p = progress(player);
        p.addPending(rewards);
        m_77762_();
        notify(new Change(server, player, Kind.PENDING, null, 0, p));
    }

    /**
     * Checks has first so an absent player is not created by a read; an empty queue returns
     * without marking or notifying.
     */
    public java.util.List<Reward> takePending(UUID player) {
        if (!has(player)) return List.of();
        Progress p = progress(player);
        java.util.List<Reward> out = p.takePending();
        if (!out.isEmpty()) {
            m_77762_();
            notify(new Change(server, player, Kind.PENDING, null, 0, p));
        }
        return out;
    }

    public int lastResetSeason() {
        return lastResetSeason;
    }

    public void setLastResetSeason(int season) {
        if (season > lastResetSeason) {
            lastResetSeason = season;
            m_77762_();
        }
    }

    /**
     * Clears both reset markers but leaves lastEndedSeason.
     */
    public void forgetResetsForTests() {
        lastResetSeason = 0;
        pendingSharedReset = 0;
        m_77762_();
    }

    public int pendingSharedReset() {
        return pendingSharedReset;
    }

    public void setPendingSharedReset(int season) {
        if (season != pendingSharedReset) {
            pendingSharedReset = season;
            m_77762_();
        }
    }

    /**
     * Stores the given Progress as it is; an empty one removes the player instead.
     */
    public void startOver(UUID player, Progress after) {
        if (after.isEmpty()) players.remove(player);
        else players.put(player, after);
        m_77762_();
        notify(new Change(server, player, Kind.START_OVER, null, 0, after));
    }

    /**
     * The notified Progress is a new empty object, not the removed entry.
     */
    public void reset(UUID player) {
        players.remove(player);
        m_77762_();
        notify(new Change(server, player, Kind.RESET, null, 0, new Progress()));
    }

    /**
     * Runs on the calling thread in registration order; an exception from one listener skips the
     * rest and reaches the mutator after m_77762_ has already run.
     */
    private static void notify(Change change) {
        for (Consumer<Change> l : LISTENERS) l.accept(change);
    }

    /**
     * Skips empty entries and adds the UUID under Player to each saved one; LastEndedSeason is
     * always written, the other markers only when non-zero.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        players.forEach((uuid, p) -> {
            if (p.isEmpty()) return;
            CompoundTag entry = p.save();
            entry.m_128362_("Player", uuid);
            list.add(entry);
        });
        tag.m_128365_("Players", list);
        tag.m_128405_("LastEndedSeason", lastEndedSeason);
        if (lastResetSeason != 0) tag.m_128405_("LastResetSeason", lastResetSeason);
        if (pendingSharedReset != 0) tag.m_128405_("PendingSharedReset", pendingSharedReset);
        return tag;
    }

    /**
     * Entries whose Player check fails are skipped, and empty entries are kept until the next save
     * drops them. server stays null until get sets it.
     */
    public static ProgressLedger load(CompoundTag tag) {
        ProgressLedger ledger = new ProgressLedger();
        ledger.lastEndedSeason = tag.m_128451_("LastEndedSeason");
        ledger.lastResetSeason = tag.m_128451_("LastResetSeason");
        ledger.pendingSharedReset = tag.m_128451_("PendingSharedReset");
        ListTag list = tag.m_128437_("Players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (!entry.m_128403_("Player")) continue;
            ledger.players.put(entry.m_128342_("Player"), Progress.load(entry));
        }
        return ledger;
    }
}
