/*
 * Holds every rank-up rule as one read-only snapshot: ladders, awards, per-signal settings, the
 * kill cooldown, the announce scope, prefix images and notes, and a few switches. Instances come
 * only from Builder, either fresh through defaults() or from an existing snapshot through
 * toBuilder(), so an edit is always copy, change, then build. The constructor makes sure there is
 * at least one ladder, and the single-ladder shorthands (track, ranks, titlePriority and the
 * builder's rank setters) all act on that first ladder. save() and load() turn the snapshot into a
 * CompoundTag and back, writing the first ladder a second time in flat fields that load() falls
 * back to when no "Ladders" list exists.
 */
package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.progress.Signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/** Every admin-editable rule in one immutable snapshot. */
public final class Settings {

    /**
     * Saved by its constant name and read back case-insensitively in load(); a stored name that
     * matches no constant leaves the builder's SERVER default in place.
     */
    public enum Announce {
        OFF,
        SERVER,
        NETWORK
    }

    /**
     * Used as both the name and the track of the fallback ladder that is made when no ladder was
     * given.
     */
    public static final String DEFAULT_TRACK = "rankup";
    public static final int DEFAULT_TITLE_PRIORITY = 1000;
    public static final int DEFAULT_KILL_COOLDOWN_MINUTES = 10;

    /** The ladders, in order. */
    private final List<Ladder> ladders;
    /**
     * Kept in insertion order; lookups by group ignore case and return the first match.
     */
    private final List<Award> awards;

    /**
     * After build() this holds an entry for every Signal, because the builder seeds all of them,
     * and it is a private copy that later builder edits cannot reach.
     */
    private final EnumMap<Signal, SignalSetting> signals;

    private final int killCooldownMinutes;
    private final Announce announce;
    private final boolean rewardsAgainEachSeason;
    /** Key → prefix image. */
    private final Map<String, PrefixImage> prefixImages;
    /** Key → prefix note. */
    private final Map<String, String> prefixNotes;
    private final boolean showPrefixes;
    private final boolean tellOtherServers;

    /** A builder without ladders gets one default ladder. */
    private Settings(Builder builder) {
        // This is what keeps first() and the shorthands from failing on an empty list: a builder
        // with no ladders, including one whose ladders were all removed, still yields one ladder.
        this.ladders = builder.ladders.isEmpty()
                ? List.of(Ladder.of(DEFAULT_TRACK, DEFAULT_TRACK))
                : List.copyOf(builder.ladders);
        this.awards = List.copyOf(builder.awards);
        this.signals = new EnumMap<>(builder.signals);
        this.killCooldownMinutes = builder.killCooldownMinutes;
        this.announce = builder.announce;
        this.rewardsAgainEachSeason = builder.rewardsAgainEachSeason;
        // Both maps are copied into TreeMaps, so their keys stay sorted and save() writes entries
        // in key order.
        this.prefixImages = Collections.unmodifiableMap(new TreeMap<>(builder.prefixImages));
        this.prefixNotes = Collections.unmodifiableMap(new TreeMap<>(builder.prefixNotes));
        this.showPrefixes = builder.showPrefixes;
        this.tellOtherServers = builder.tellOtherServers;
    }

    public static Settings defaults() {
        return new Builder().build();
    }

    // --- Ladders -------------------------------------------------------------------------------

    public List<Ladder> ladders() {
        return ladders;
    }

    /** The first ladder. */
    public Ladder first() {
        // Cannot fail, because the constructor never leaves the list empty.
        return ladders.get(0);
    }

    @Nullable
    public Ladder ladder(String name) {
        for (Ladder ladder : ladders) {
            // Names match without regard to case, so "Rankup" finds a ladder named "rankup"; if
            // several names match, the earliest one wins.
            if (ladder.name().equalsIgnoreCase(name)) return ladder;
        }
        return null;
    }

    /** The ladder carrying {@code group}, if any. */
    @Nullable
    public Ladder ladderOf(@Nullable String group) {
        for (Ladder ladder : ladders) {
            // The group, which may be null, is passed to each ladder's indexOf, and the first
            // ladder that reports a position of zero or more is returned.
            if (ladder.indexOf(group) >= 0) return ladder;
        }
        return null;
    }

    // --- Awards --------------------------------------------------------------------------------

    public List<Award> awards() {
        return awards;
    }

    /** The award for {@code group}, matched case-insensitively, if any. */
    @Nullable
    public Award award(@Nullable String group) {
        // A null group returns null straight away, so equalsIgnoreCase is never called with null.
        if (group == null) return null;
        for (Award award : awards) {
            if (award.group().equalsIgnoreCase(group)) return award;
        }
        return null;
    }

    // --- Shorthands for the first ladder -------------------------------------------------------

    public String track() {
        // Each shorthand reads only the first ladder, so a group held only by a later ladder gives
        // nothing here; use ladderOf() for such a group.
        return first().track();
    }

    public List<Rank> ranks() {
        return first().ranks();
    }

    public int indexOf(@Nullable String group) {
        return first().indexOf(group);
    }

    @Nullable
    public Rank rank(String group) {
        return first().rank(group);
    }

    public int titlePriority() {
        return first().titlePriority();
    }

    /** The setting for {@code signal}, or its default when absent. */
    public SignalSetting signal(Signal signal) {
        // The fallback builds a fresh default setting each time it is used.
        return signals.getOrDefault(signal, SignalSetting.defaults(signal));
    }

    public Map<Signal, SignalSetting> signals() {
        // Returns a new map on every call, filled for each Signal through signal(), so callers may
        // change it without touching this snapshot.
        Map<Signal, SignalSetting> out = new EnumMap<>(Signal.class);
        for (Signal signal : Signal.values()) out.put(signal, signal(signal));
        return out;
    }

    public int killCooldownMinutes() {
        return killCooldownMinutes;
    }

    public Announce announce() {
        return announce;
    }

    public boolean rewardsAgainEachSeason() {
        return rewardsAgainEachSeason;
    }

    public Map<String, PrefixImage> prefixImages() {
        return prefixImages;
    }

    @Nullable
    public PrefixImage prefixImage(String key) {
        // The lookup is an exact, case-sensitive match on the TreeMap key.
        return prefixImages.get(key);
    }

    public Map<String, String> prefixNotes() {
        return prefixNotes;
    }

    /** The note for {@code key}, or "" when unset. */
    public String prefixNote(String key) {
        return prefixNotes.getOrDefault(key, "");
    }

    public boolean showPrefixes() {
        return showPrefixes;
    }

    public boolean tellOtherServers() {
        return tellOtherServers;
    }

    // --- Persistence ---------------------------------------------------------------------------

    public Builder toBuilder() {
        // The builder gets new lists and maps, so adding to or removing from them leaves this
        // snapshot unchanged.
        Builder builder = new Builder();
        builder.ladders = new ArrayList<>(ladders);
        builder.awards = new ArrayList<>(awards);
        builder.signals = new EnumMap<>(signals);
        builder.killCooldownMinutes = killCooldownMinutes;
        builder.announce = announce;
        builder.rewardsAgainEachSeason = rewardsAgainEachSeason;
        builder.prefixImages = new TreeMap<>(prefixImages);
        builder.prefixNotes = new TreeMap<>(prefixNotes);
        builder.showPrefixes = showPrefixes;
        builder.tellOtherServers = tellOtherServers;
        return builder;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag ladderList = new ListTag();
        // Each ladder writes its own compound; load() reads this list back in the same order, so
        // ladder #1 stays first.
        for (Ladder ladder : ladders) ladderList.add(ladder.save());
        tag.m_128365_("Ladders", ladderList);
        ListTag awardList = new ListTag();
        for (Award award : awards) awardList.add(award.save());
        tag.m_128365_("Awards", awardList);
        // The first ladder is also written in the flat single-ladder fields.
        tag.m_128359_("Track", first().track());
        ListTag list = new ListTag();
        // Together with "Track" and "TitlePriority", this gives the flat shape that load() reads
        // as the first ladder when "Ladders" is absent.
        for (Rank rank : first().ranks()) list.add(rank.save());
        tag.m_128365_("Ranks", list);
        tag.m_128405_("TitlePriority", first().titlePriority());
        CompoundTag sig = new CompoundTag();
        // Each setting is nested under its signal's key, which is the same key load() looks up.
        signals.forEach((signal, setting) -> sig.m_128365_(signal.key(), setting.save()));
        tag.m_128365_("Signals", sig);
        tag.m_128405_("KillCooldownMinutes", killCooldownMinutes);
        // Written as the constant name, for example "NETWORK", which load() upper-cases before
        // matching.
        tag.m_128359_("Announce", announce.name());
        tag.m_128379_("RewardsAgainEachSeason", rewardsAgainEachSeason);
        ListTag images = new ListTag();
        // The key is handed to the image's own save, and load() reads it back from that entry's
        // "Key" field.
        prefixImages.forEach((key, image) -> images.add(image.save(key)));
        tag.m_128365_("PrefixImages", images);
        ListTag notes = new ListTag();
        // Each note becomes a small compound of Key and Note, written in sorted key order.
        prefixNotes.forEach((key, note) -> {
            CompoundTag noteTag = new CompoundTag();
            noteTag.m_128359_("Key", key);
            noteTag.m_128359_("Note", note);
            notes.add(noteTag);
        });
        tag.m_128365_("PrefixNotes", notes);
        tag.m_128379_("ShowPrefixes", showPrefixes);
        tag.m_128379_("TellOtherServers", tellOtherServers);
        return tag;
    }

    /** Missing fields keep their defaults. Without a "Ladders" key, the flat single-ladder
     *  fields load as the first ladder. */
    public static Settings load(CompoundTag tag) {
        // Every field starts at the builder default and is replaced only when the tag holds it.
        Builder b = new Builder();
        if (tag.m_128441_("Ladders")) {
            ListTag ladderList = tag.m_128437_("Ladders", 10); // 10 = compound
            for (int i = 0; i < ladderList.size(); i++) {
                b.ladders.add(Ladder.load(ladderList.m_128728_(i)));
            }
        } else {
            b.ladders.add(Ladder.load(tag)); // the old single-ladder shape reads as ladder #1
        }
        // Read without a presence check, unlike "Ladders"; every compound in the list becomes one
        // award, in order.
        ListTag awardList = tag.m_128437_("Awards", 10); // 10 = compound
        for (int i = 0; i < awardList.size(); i++) {
            b.awards.add(Award.load(awardList.m_128728_(i)));
        }
        CompoundTag sig = tag.m_128469_("Signals");
        // Only signals whose key is present replace the seeded defaults, and keys in the tag that
        // match no Signal are never read.
        for (Signal signal : Signal.values()) {
            if (sig.m_128441_(signal.key())) {
                b.signals.put(signal, SignalSetting.load(sig.m_128469_(signal.key()), signal));
            }
        }
        if (tag.m_128441_("KillCooldownMinutes")) b.killCooldownMinutes = tag.m_128451_("KillCooldownMinutes");
        if (tag.m_128441_("Announce")) {
            try {
                // Upper-casing with Locale.ROOT lets "server" load as SERVER on any system locale;
                // a name matching no constant throws, and the catch keeps the default.
                b.announce = Announce.valueOf(tag.m_128461_("Announce").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // A bad value keeps the default.
            }
        }
        if (tag.m_128441_("RewardsAgainEachSeason")) {
            b.rewardsAgainEachSeason = tag.m_128471_("RewardsAgainEachSeason");
        }
        ListTag images = tag.m_128437_("PrefixImages", 10); // 10 = compound
        for (int i = 0; i < images.size(); i++) {
            CompoundTag image = images.m_128728_(i);
            String key = image.m_128461_("Key");
            // An entry loads only when its key passes PrefixImage.isKey and it has a non-empty
            // "Id"; other entries are dropped without notice.
            if (PrefixImage.isKey(key) && !image.m_128461_("Id").isEmpty()) {
                b.prefixImages.put(key, PrefixImage.load(image));
            }
        }
        ListTag notes = tag.m_128437_("PrefixNotes", 10); // 10 = compound
        for (int i = 0; i < notes.size(); i++) {
            CompoundTag noteTag = notes.m_128728_(i);
            // Blank notes and invalid keys are skipped, but a kept note is stored as read, without
            // the strip() that the builder's prefixNote applies.
            if (PrefixImage.isKey(noteTag.m_128461_("Key")) && !noteTag.m_128461_("Note").isBlank()) {
                b.prefixNotes.put(noteTag.m_128461_("Key"), noteTag.m_128461_("Note"));
            }
        }
        if (tag.m_128441_("ShowPrefixes")) b.showPrefixes = tag.m_128471_("ShowPrefixes");
        if (tag.m_128441_("TellOtherServers")) b.tellOtherServers = tag.m_128471_("TellOtherServers");
        // If "Ladders" was present but empty, build() supplies the default ladder.
        return b.build();
    }

    /**
     * A mutable working copy that starts at the defaults used by defaults() and load(); every
     * setter returns this so calls can be chained.
     */
    public static final class Builder {
        private List<Ladder> ladders = new ArrayList<>();
        private List<Award> awards = new ArrayList<>();
        private EnumMap<Signal, SignalSetting> signals = new EnumMap<>(Signal.class);
        private int killCooldownMinutes = DEFAULT_KILL_COOLDOWN_MINUTES;
        private Announce announce = Announce.SERVER;
        private boolean rewardsAgainEachSeason = true;
        private Map<String, PrefixImage> prefixImages = new TreeMap<>();
        private Map<String, String> prefixNotes = new TreeMap<>();
        private boolean showPrefixes = true;
        private boolean tellOtherServers = true;

        public Builder() {
            // Seeding every signal is what makes a built Settings hold an entry for each Signal.
            for (Signal signal : Signal.values()) signals.put(signal, SignalSetting.defaults(signal));
        }

        public Builder ladders(List<Ladder> ladders) {
            // The given list is copied, so the caller's list can change later without affecting
            // the builder.
            this.ladders = new ArrayList<>(ladders);
            return this;
        }

        public Builder addLadder(Ladder ladder) {
            // Appends without checking names, so duplicates can appear, and Settings.ladder() then
            // returns the earliest one.
            this.ladders.add(ladder);
            return this;
        }

        /** Upserts by ladder name. */
        public Builder ladder(Ladder ladder) {
            for (int i = 0; i < ladders.size(); i++) {
                // Matching here uses exact, case-sensitive equals, so "Rankup" does not replace
                // "rankup"; a match is replaced in place and keeps its position.
                if (ladders.get(i).name().equals(ladder.name())) {
                    ladders.set(i, ladder);
                    return this;
                }
            }
            ladders.add(ladder);
            return this;
        }

        public Builder removeLadder(String name) {
            // Removes every ladder whose name matches, ignoring case; removing all of them is
            // allowed, because build() brings back the default ladder.
            ladders.removeIf(ladder -> ladder.name().equalsIgnoreCase(name));
            return this;
        }

        /** The first ladder, added with defaults if there is none. */
        private Ladder firstLadder() {
            // Creates the default ladder on demand, so the first-ladder shorthands work on a
            // builder that has none.
            if (ladders.isEmpty()) ladders.add(Ladder.of(DEFAULT_TRACK, DEFAULT_TRACK));
            return ladders.get(0);
        }

        /** Replace ladder #1 with {@code edit} applied to it — the first-ladder shorthands below. */
        private Builder editFirst(UnaryOperator<Ladder> edit) {
            Ladder first = firstLadder();
            // Stores whatever the edit returns in slot 0, so edits that produce a new ladder
            // object take effect.
            ladders.set(0, edit.apply(first));
            return this;
        }

        public Builder track(String track) {
            return editFirst(l -> l.withTrack(track));
        }

        public Builder ranks(List<Rank> ranks) {
            return editFirst(l -> l.withRanks(ranks));
        }

        public Builder addRank(Rank rank) {
            return editFirst(l -> {
                // Changes a fresh copy of the rank list and passes it to withRanks, instead of
                // changing the list the ladder exposes.
                List<Rank> ranks = new ArrayList<>(l.ranks());
                ranks.add(rank);
                return l.withRanks(ranks);
            });
        }

        public Builder setRank(int index, Rank rank) {
            return editFirst(l -> {
                List<Rank> ranks = new ArrayList<>(l.ranks());
                // The index must be from 0 to size-1 of the first ladder's ranks; anything else
                // makes ArrayList throw IndexOutOfBoundsException.
                ranks.set(index, rank);
                return l.withRanks(ranks);
            });
        }

        public Builder removeRank(int index) {
            return editFirst(l -> {
                List<Rank> ranks = new ArrayList<>(l.ranks());
                // Because index is an int, this calls remove(int), which removes by position and
                // not by value.
                ranks.remove(index);
                return l.withRanks(ranks);
            });
        }

        public Builder titlePriority(int priority) {
            return editFirst(l -> l.withTitlePriority(priority));
        }

        public Builder awards(List<Award> awards) {
            this.awards = new ArrayList<>(awards);
            return this;
        }

        /** Upserts by group. */
        public Builder award(Award award) {
            for (int i = 0; i < awards.size(); i++) {
                // Group matching here is case-sensitive, but Settings.award() and removeAward()
                // ignore case, so "VIP" and "vip" can both be stored, and award() returns
                // whichever comes first.
                if (awards.get(i).group().equals(award.group())) {
                    awards.set(i, award);
                    return this;
                }
            }
            awards.add(award);
            return this;
        }

        public Builder removeAward(String group) {
            // Removes every award whose group matches, ignoring case.
            awards.removeIf(a -> a.group().equalsIgnoreCase(group));
            return this;
        }

        public Builder signal(Signal signal, SignalSetting setting) {
            // Replaces the seeded default for this signal.
            signals.put(signal, setting);
            return this;
        }

        /** Negative values clamp to zero. */
        public Builder killCooldownMinutes(int minutes) {
            // For example, -5 becomes 0 and 15 stays 15.
            this.killCooldownMinutes = Math.max(0, minutes);
            return this;
        }

        public Builder announce(Announce announce) {
            this.announce = announce;
            return this;
        }

        public Builder rewardsAgainEachSeason(boolean rewardsAgainEachSeason) {
            this.rewardsAgainEachSeason = rewardsAgainEachSeason;
            return this;
        }

        public Builder prefixImage(String key, @Nullable PrefixImage image) {
            // Passing null deletes the key's image, so one method both sets and clears it.
            if (image == null) {
                prefixImages.remove(key);
            } else {
                prefixImages.put(key, image);
            }
            return this;
        }

        /** A blank note clears it. */
        public Builder prefixNote(String key, String note) {
            if (note.isBlank()) {
                prefixNotes.remove(key);
            } else {
                // Stored after stripping, so "  Gold  " is saved as "Gold".
                prefixNotes.put(key, note.strip());
            }
            return this;
        }

        public Builder showPrefixes(boolean showPrefixes) {
            this.showPrefixes = showPrefixes;
            return this;
        }

        public Builder tellOtherServers(boolean tellOtherServers) {
            this.tellOtherServers = tellOtherServers;
            return this;
        }

        public Settings build() {
            // Hands this builder to the private constructor, which copies every collection, so
            // reusing the builder afterwards leaves the built snapshot unchanged.
            return new Settings(this);
        }
    }
}
