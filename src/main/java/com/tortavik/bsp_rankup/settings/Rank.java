package com.tortavik.bsp_rankup.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One step of a track. {@code group} is the permission group of the rank,
 * {@code points} the points needed to reach it, {@code seasonal} a flag for
 * seasonal ranks and {@code rewards} what reaching the rank pays out.
 */
public record Rank(
	String group,
	String displayName,
	long points,
	boolean seasonal,
	List<Reward> rewards
) {
	/**
	 * Copies into an unmodifiable list, so later changes to the caller's list never reach the
	 * rank. A null list or a null reward throws here.
	 */
	public Rank {
		rewards = List.copyOf(rewards);
	}

	/** A non-seasonal step without rewards. */
	public static Rank of(String group, String displayName, long points) {
		return new Rank(group, displayName, points, false, List.of());
	}

	public Rank withRewards(List<Reward> rewards) {
		return new Rank(group, displayName, points, seasonal, rewards);
	}

	public Rank withSeasonal(boolean seasonal) {
		return new Rank(group, displayName, points, seasonal, rewards);
	}

	public Rank withPoints(long points) {
		return new Rank(group, displayName, points, seasonal, rewards);
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Group", group);
		tag.m_128359_("Name", displayName);
		tag.m_128356_("Points", points);
		tag.m_128379_("Seasonal", seasonal);
		ListTag list = new ListTag();
		for (Reward reward : rewards) list.add(reward.save());
		tag.m_128365_("Rewards", list);
		return tag;
	}

	/**
	 * Reads the keys that save writes. Rewards come back in their saved order.
	 */
	public static Rank load(CompoundTag tag) {
		List<Reward> rewards = new ArrayList<>();
		// 10 is the compound tag type
		ListTag list = tag.m_128437_("Rewards", 10);
		// A saved rank has its rewards rebuilt through Reward.load; a reward of an unknown kind
		// is left out.
		for (int i = 0; i < list.size(); i++) {
			Reward r = Reward.load(list.m_128728_(i));
			if (r != null) rewards.add(r);
		}
		return new Rank(
			tag.m_128461_("Group"),
			tag.m_128461_("Name"),
			tag.m_128454_("Points"),
			tag.m_128471_("Seasonal"),
			rewards
		);
	}
}
