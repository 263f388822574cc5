package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.progress.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * A ladder of ranks on a LuckPerms track, climbed on points from the signals it
 * counts; an empty set counts every signal.
 */
public record Ladder(String name, String track, Set<Signal> counts, List<Rank> ranks, int titlePriority) {
    /** The shape a ladder name takes. */
    public static final String NAME_PATTERN = "[a-z0-9_]{1,24}";

    public Ladder {
        // Only lower-cased here; NAME_PATTERN is not checked.
        name = name.toLowerCase(Locale.ROOT);
        counts = Counts.copyOf(counts);
        ranks = List.copyOf(ranks);
    }

    public static Ladder of(String name, String track) {
        return new Ladder(name, track, Set.of(), List.of(), Settings.DEFAULT_TITLE_PRIORITY);
    }

    /** A ladder name derived from a track, reduced to what {@link #NAME_PATTERN} will accept. */
    public static String nameFor(String track) {
        // For example, "Staff-Track" becomes "staff_track"; a name over 24 characters is cut to
        // 24, and an empty track gives "ladder".
        String n = track.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        n = n.length() > 24 ? n.substring(0, 24) : n;
        return n.isEmpty() ? "ladder" : n;
    }

    public boolean counts(Signal signal) {
        return Counts.counts(counts, signal);
    }

    /**
     * The index of the rung whose LuckPerms group is {@code group}, or -1 if none is.
     */
    public int indexOf(@Nullable String group) {
        // A null group is treated the same as no match.
        if (group == null) {
            return -1;
        }
        for (int i = 0; i < ranks.size(); i++) {
            // Case-insensitive; if two rungs share a group, the lower one wins.
            if (ranks.get(i).group().equalsIgnoreCase(group)) {
                return i;
            }
        }
        return -1;
    }

    /** Which rung a LuckPerms group names on this ladder, or null if it names none. */
    @Nullable
    public Rank rank(String group) {
        int i = indexOf(group);
        return i < 0 ? null : ranks.get(i);
    }

    public Ladder withTrack(String track) {
        return new Ladder(name, track, counts, ranks, titlePriority);
    }

    public Ladder withCounts(Set<Signal> counts) {
        return new Ladder(name, track, counts, ranks, titlePriority);
    }

    public Ladder withRanks(List<Rank> ranks) {
        return new Ladder(name, track, counts, ranks, titlePriority);
    }

    public Ladder withTitlePriority(int priority) {
        return new Ladder(name, track, counts, ranks, priority);
    }

    public Ladder withName(String name) {
        return new Ladder(name, track, counts, ranks, titlePriority);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128359_("Track", track);
        tag.m_128365_("Counts", Counts.save(counts));
        tag.m_128405_("TitlePriority", titlePriority);
        ListTag list = new ListTag();
        for (Rank r : ranks) {
            list.add(r.save());
        }
        tag.m_128365_("Ranks", list);
        return tag;
    }

    public static Ladder load(CompoundTag tag) {
        List<Rank> ranks = new ArrayList<>();
        ListTag list = tag.m_128437_("Ranks", 10);
        for (int i = 0; i < list.size(); i++) {
            ranks.add(Rank.load(list.m_128728_(i)));
        }
        // A ladder saved without a name is named after its track.
        String track = tag.m_128441_("Track") ? tag.m_128461_("Track") : "rankup";
        String name = tag.m_128441_("Name") ? tag.m_128461_("Name") : nameFor(track);
        int priority = tag.m_128441_("TitlePriority") ? tag.m_128451_("TitlePriority") : Settings.DEFAULT_TITLE_PRIORITY;
        return new Ladder(name, track, Counts.load(tag, "Counts"), ranks, priority);
    }
}
