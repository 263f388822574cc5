/*
 * Describes one prize as an immutable value: a LuckPerms group, a display name, the signals whose
 * points count towards it, the points needed, whether a season's end takes it back, and its
 * rewards. The compact constructor normalises every instance. Each with-method builds a new Award,
 * so it is normalised again. save and load carry it to and from NBT.
 */
package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.progress.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A prize: a LuckPerms group and the rewards that come with it, earned on points
 * from the signals it counts. A seasonal award is taken back when the season ends.
 */
public record Award(String group, String displayName, Set<Signal> counts, long points, boolean seasonal,
                    List<Reward> rewards) {
    /**
     * The group is lowercased with the root locale so lookups do not depend on the server's
     * language. The scope goes through Counts.copyOf, and rewards become an unmodifiable copy.
     */
    public Award {
        group = group.toLowerCase(Locale.ROOT);
        counts = Counts.copyOf(counts);
        rewards = List.copyOf(rewards);
    }

    /**
     * A non-seasonal award that pays no rewards.
     */
    public static Award of(String group, String displayName, Set<Signal> counts, long points) {
        return new Award(group, displayName, counts, points, false, List.of());
    }

    /**
     * An empty scope counts every signal.
     */
    public boolean counts(Signal signal) {
        return Counts.counts(counts, signal);
    }

    public Award withDisplayName(String name) {
        return new Award(group, name, counts, points, seasonal, rewards);
    }

    public Award withCounts(Set<Signal> counts) {
        return new Award(group, displayName, counts, points, seasonal, rewards);
    }

    public Award withPoints(long points) {
        return new Award(group, displayName, counts, points, seasonal, rewards);
    }

    public Award withSeasonal(boolean seasonal) {
        return new Award(group, displayName, counts, points, seasonal, rewards);
    }

    public Award withRewards(List<Reward> rewards) {
        return new Award(group, displayName, counts, points, seasonal, rewards);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Group", group);
        tag.m_128359_("Name", displayName);
        tag.m_128365_("Counts", Counts.save(counts));
        tag.m_128356_("Points", points);
        tag.m_128379_("Seasonal", seasonal);
        ListTag list = new ListTag();
        for (Reward r : rewards) {
            list.add(r.save());
        }
        tag.m_128365_("Rewards", list);
        return tag;
    }

    public static Award load(CompoundTag tag) {
        List<Reward> rewards = new ArrayList<>();
        // Type 10 reads compound entries. Reward.load returns null for an unknown kind, and that
        // reward is left out so the rest still load.
        ListTag list = tag.m_128437_("Rewards", 10);
        for (int i = 0; i < list.size(); i++) {
            Reward r = Reward.load(list.m_128728_(i));
            if (r != null) rewards.add(r);
        }
        String group = tag.m_128461_("Group");
        // An award saved without a name shows its group instead.
        return new Award(group, tag.m_128441_("Name") ? tag.m_128461_("Name") : group,
                Counts.load(tag, "Counts"), tag.m_128454_("Points"),
                tag.m_128471_("Seasonal"), rewards);
    }
}
