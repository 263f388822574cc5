/*
 * Holds one player's tracked state: per-signal counts, bonus points, a rank with the time it was
 * set, queued rewards, a season number and base, a score peak, rewarded groups, ranks and bases
 * kept per other ladder, and award marks. Mutators are package-private, so outside code changes
 * state through the ledger in the same package, while collection getters return copies. Counts
 * keep only positive values and other bases skip zero, so a missing key and a cleared one read
 * alike. save writes only non-default fields for load to read back, and restored and startedOver
 * build new instances instead of changing this one.
 */
package com.tortavik.bsp_rankup.progress;

import com.tortavik.bsp_rankup.settings.Reward;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.jetbrains.annotations.Nullable;

public final class Progress {

    /**
     * The record's fields cannot be reassigned, so handing one out does not expose the map entry
     * to edits.
     */
    public record Held(String group, long atMs) {}

    /**
     * Only positive counts are stored, because add and set remove any entry at zero or below, so
     * count returns 0 for both missing and cleared signals.
     */
    private final EnumMap<Signal, Long> counts = new EnumMap<>(Signal.class);

    /**
     * Signed, since the ledger's addBonus adds any amount to it.
     */
    private long bonus;
    @Nullable
    private String rank;
    /**
     * Paired with rank and written by save only while rank is non-null.
     */
    private long rankedAtMs;
    private final List<Reward> pending = new ArrayList<>();

    private int season;
    /**
     * Written by save only while season is non-zero, so a base kept with season 0 does not survive
     * a save and load.
     */
    private long seasonBase;
    private long scorePeak;
    private final Set<String> rewarded = new LinkedHashSet<>();
    /**
     * Keyed by ladder; a null group removes the entry rather than storing it.
     */
    private final Map<String, Held> otherRanks = new LinkedHashMap<>();

    /**
     * setOtherBases skips zero values and otherBase returns 0 for missing keys, so both cases read
     * the same.
     */
    private final Map<String, Long> otherBases = new LinkedHashMap<>();
    // Award group -> time reached; a negative value (TAKEN) marks an award that was taken away.
    private final Map<String, Long> awards = new LinkedHashMap<>();

    /**
     * hasAward and isAwardTaken test the sign, so any negative time counts as taken, not only this
     * value.
     */
    public static final long TAKEN = -1L;

    /**
     * Prefixes the group with a fixed tag, e.g. group gold gives award:gold.
     */
    public static String awardKey(String group) {
        return "award:" + group;
    }

    public long count(Signal signal) {
        return counts.getOrDefault(signal, 0L);
    }

    public Map<Signal, Long> counts() {

        return Map.copyOf(counts);
    }

    /**
     * Merges first, then drops the entry if the sum is zero or below, e.g. count 3 plus -5 gives
     * -2, which is removed and later reads as 0. Long::sum wraps on overflow.
     */
    void add(Signal signal, long amount) {
        counts.merge(signal, amount, Long::sum);
        if (counts.get(signal) <= 0) {
            counts.remove(signal);
        }
    }

    /**
     * Non-positive counts clear the signal, which keeps the positive-only rule of counts.
     */
    void set(Signal signal, long count) {
        if (count <= 0) {
            counts.remove(signal);
        } else {
            counts.put(signal, count);
        }
    }

    public long bonus() {
        return bonus;
    }

    void setBonus(long bonus) {
        this.bonus = bonus;
    }

    @Nullable
    public String rank() {
        return rank;
    }

    public long rankedAtMs() {
        return rankedAtMs;
    }

    /**
     * Rank and time are replaced together; a null rank clears the rank but still stores atMs.
     */
    void setRank(@Nullable String rank, long atMs) {
        this.rank = rank;
        this.rankedAtMs = atMs;
    }

    @Nullable
    public Held otherRank(String ladder) {
        return otherRanks.get(ladder);
    }

    public Map<String, Held> otherRanks() {
        return Map.copyOf(otherRanks);
    }

    void setOtherRank(String ladder, @Nullable String group, long atMs) {
        if (group == null) otherRanks.remove(ladder);
        else otherRanks.put(ladder, new Held(group, atMs));
    }

    public long otherBase(String key) {
        return otherBases.getOrDefault(key, 0L);
    }

    public Map<String, Long> otherBases() {
        return Map.copyOf(otherBases);
    }

    /**
     * Replaces the whole map and skips zeros, e.g. {a=5, b=0} leaves only a=5.
     */
    void setOtherBases(Map<String, Long> bases) {
        otherBases.clear();
        bases.forEach((k, v) -> {
            if (v != 0L) otherBases.put(k, v);
        });
    }

    /**
     * Held only when a non-negative time is stored; a negative mark means taken, and no entry
     * means never reached.
     */
    public boolean hasAward(String group) {
        Long at = awards.get(group);
        return at != null && at >= 0;
    }

    public boolean isAwardTaken(String group) {
        Long at = awards.get(group);
        return at != null && at < 0;
    }

    /**
     * A new ordered map holding reached awards only; taken marks are filtered out, unlike
     * awardMarks.
     */
    public Map<String, Long> awards() {
        Map<String, Long> out = new LinkedHashMap<>();
        awards.forEach((group, at) -> {
            if (at >= 0) out.put(group, at);
        });
        return out;
    }

    /**
     * Includes taken marks, so copying state through this keeps taken awards.
     */
    public Map<String, Long> awardMarks() {
        return Map.copyOf(awards);
    }

    /**
     * Reaching stores the time and overwrites any taken mark; not reaching removes the entry,
     * which clears a taken mark too.
     */
    void setAward(String group, boolean reached, long atMs) {
        if (reached) awards.put(group, atMs);
        else awards.remove(group);
    }

    /**
     * Taking overwrites a reached time with TAKEN; clearing removes the entry only when it is a
     * taken mark, so a reached award stays.
     */
    void setAwardTaken(String group, boolean taken) {
        if (taken) awards.put(group, TAKEN);
        else if (isAwardTaken(group)) awards.remove(group);
    }

    public List<Reward> pending() {
        return List.copyOf(pending);
    }

    void addPending(List<Reward> rewards) {
        pending.addAll(rewards);
    }

    /**
     * Copies before clearing, so the caller gets the queued rewards and the queue starts empty.
     */
    List<Reward> takePending() {
        List<Reward> out = List.copyOf(pending);
        pending.clear();
        return out;
    }

    public int season() {
        return season;
    }

    public long seasonBase() {
        return seasonBase;
    }

    void setSeason(int season, long base) {
        this.season = season;
        this.seasonBase = base;
    }

    public long scorePeak() {
        return scorePeak;
    }

    /**
     * Clamped at zero, e.g. -7 is stored as 0.
     */
    void setScorePeak(long peak) {
        scorePeak = Math.max(0L, peak);
    }

    public Set<String> rewarded() {
        return Set.copyOf(rewarded);
    }

    void setRewarded(Set<String> groups) {
        rewarded.clear();
        rewarded.addAll(groups);
    }

    /**
     * Goes through the setters, so counts and bases get their zero filtering and the peak its
     * clamp, while award marks are copied raw with taken marks kept. Pending rewards are not a
     * parameter, so the queue starts empty.
     */
    public static Progress restored(
            Map<Signal, Long> counts, long bonus, @Nullable String rank, long rankedAtMs,
            int season, long seasonBase, long scorePeak, Set<String> rewarded,
            Map<String, Held> otherRanks, Map<String, Long> otherBases, Map<String, Long> awardMarks) {
        Progress p = new Progress();
        counts.forEach(p::set);
        p.setBonus(bonus);
        p.setRank(rank, rankedAtMs);
        p.setSeason(season, seasonBase);
        p.setScorePeak(scorePeak);
        p.setRewarded(rewarded);
        otherRanks.forEach((ladder, held) -> p.setOtherRank(ladder, held.group(), held.atMs()));
        p.setOtherBases(otherBases);
        p.awards.putAll(awardMarks);
        return p;
    }

    /**
     * Active means any count besides SEASONS_SURVIVED, a non-zero bonus, a rank or any
     * other-ladder rank; a player whose only count is seasons survived is inactive.
     */
    public boolean isActive() {

        for (Signal s : counts.keySet()) {
            if (s != Signal.SEASONS_SURVIVED) return true;
        }
        return bonus != 0 || rank != null || !otherRanks.isEmpty();
    }

    /**
     * Leaves this instance untouched and keeps only the seasons-survived count, the ended season
     * with base 0, and the surviving award marks. The count rises by one only when this progress
     * was active, e.g. 2 survived plus an active season gives 3, an inactive one stays 2. Bonus,
     * rank, pending, ladder ranks and bases start empty.
     */
    public Progress startedOver(int endedSeason, Set<String> seasonalAwards) {
        Progress p = new Progress();
        long survived = count(Signal.SEASONS_SURVIVED) + (isActive() ? 1 : 0);
        p.set(Signal.SEASONS_SURVIVED, survived);
        p.setSeason(endedSeason, 0L);

        // Keep taken marks and non-seasonal awards; seasonal awards are dropped.
        awards.forEach((group, at) -> {
            if (at < 0 || !seasonalAwards.contains(group)) p.awards.put(group, at);
        });

        return p;
    }

    /**
     * rankedAtMs and seasonBase are not checked, as save writes them only alongside rank and
     * season.
     */
    public boolean isEmpty() {
        return counts.isEmpty() && bonus == 0 && rank == null && pending.isEmpty()
                && season == 0 && scorePeak == 0 && rewarded.isEmpty()
                && otherRanks.isEmpty() && otherBases.isEmpty() && awards.isEmpty();
    }

    /**
     * Counts are always written, even when empty; every other field only when it differs from its
     * default.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag c = new CompoundTag();
        counts.forEach((s, n) -> c.m_128356_(s.key(), n));
        tag.m_128365_("Counts", c);
        if (bonus != 0) tag.m_128356_("Bonus", bonus);
        if (rank != null) {
            tag.m_128359_("Rank", rank);
            tag.m_128356_("RankedAt", rankedAtMs);
        }
        if (!pending.isEmpty()) {
            ListTag list = new ListTag();
            // Each reward writes its own tag through Reward.save.
            for (Reward r : pending) list.add(r.save());
            tag.m_128365_("Pending", list);
        }
        if (season != 0) {
            tag.m_128405_("Season", season);
            tag.m_128356_("SeasonBase", seasonBase);
        }
        if (scorePeak != 0) tag.m_128356_("ScorePeak", scorePeak);
        if (!rewarded.isEmpty()) {
            ListTag list = new ListTag();
            for (String g : rewarded) list.add(StringTag.m_129297_(g));
            tag.m_128365_("Rewarded", list);
        }
        if (!otherRanks.isEmpty()) {
            CompoundTag r = new CompoundTag();
            otherRanks.forEach((ladder, held) -> {
                CompoundTag e = new CompoundTag();
                e.m_128359_("Group", held.group());
                e.m_128356_("At", held.atMs());
                r.m_128365_(ladder, e);
            });
            tag.m_128365_("LadderRanks", r);
        }
        if (!otherBases.isEmpty()) {
            CompoundTag b = new CompoundTag();
            // Map keys become tag names as they are.
            otherBases.forEach(b::m_128356_);
            tag.m_128365_("SeasonBases", b);
        }
        if (!awards.isEmpty()) {
            CompoundTag a = new CompoundTag();
            awards.forEach(a::m_128356_);
            tag.m_128365_("Awards", a);
        }
        return tag;
    }

    /**
     * Reads the layout save writes. Counts with a key that Signal.byKey does not match are
     * skipped, and the rest pass through set, so non-positive values are dropped. Pending entries
     * for which Reward.load returns null are skipped, and the other fields are assigned directly,
     * not through the setters.
     */
    public static Progress load(CompoundTag tag) {
        Progress p = new Progress();
        CompoundTag c = tag.m_128469_("Counts");
        for (String key : c.m_128431_()) {
            Signal s = Signal.byKey(key);
            if (s != null) p.set(s, c.m_128454_(key));
        }
        p.bonus = tag.m_128454_("Bonus");
        if (tag.m_128441_("Rank")) {
            p.rank = tag.m_128461_("Rank");
            p.rankedAtMs = tag.m_128454_("RankedAt");
        }
        ListTag list = tag.m_128437_("Pending", 10);
        for (int i = 0; i < list.size(); i++) {
            Reward r = Reward.load(list.m_128728_(i));
            if (r != null) p.pending.add(r);
        }
        p.season = tag.m_128451_("Season");
        p.seasonBase = tag.m_128454_("SeasonBase");
        p.scorePeak = tag.m_128454_("ScorePeak");
        ListTag rewarded = tag.m_128437_("Rewarded", 8);
        for (int i = 0; i < rewarded.size(); i++) p.rewarded.add(rewarded.m_128778_(i));
        CompoundTag r = tag.m_128469_("LadderRanks");
        for (String ladder : r.m_128431_()) {
            CompoundTag e = r.m_128469_(ladder);
            p.otherRanks.put(ladder, new Held(e.m_128461_("Group"), e.m_128454_("At")));
        }
        CompoundTag b = tag.m_128469_("SeasonBases");
        for (String key : b.m_128431_()) p.otherBases.put(key, b.m_128454_(key));
        CompoundTag a = tag.m_128469_("Awards");
        // Values are copied raw, so negative taken marks survive a reload.
        for (String group : a.m_128431_()) p.awards.put(group, a.m_128454_(group));
        return p;
    }

    @Override
    public String toString() {
        // Shows only non-default fields; awards are shown by group name, taken ones included.
        return "Progress" + counts
                + (bonus != 0 ? " bonus " + bonus : "")
                + (rank != null ? " rank " + rank : "")
                + (pending.isEmpty() ? "" : " pending " + pending.size())
                + (season == 0 ? "" : " season " + season + " base " + seasonBase)
                + (scorePeak == 0 ? "" : " score peak " + scorePeak)
                + (otherRanks.isEmpty() ? "" : " ladders " + otherRanks)
                + (otherBases.isEmpty() ? "" : " bases " + otherBases)
                + (awards.isEmpty() ? "" : " awards " + awards.keySet());
    }
}
