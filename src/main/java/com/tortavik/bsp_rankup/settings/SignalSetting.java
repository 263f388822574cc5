package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.progress.Signal;

import net.minecraft.nbt.CompoundTag;

/**
 * One signal's switches. {@code per} is the count per pay-out, {@code points}
 * what that pay-out is worth; off means the signal yields no points.
 */
public record SignalSetting(boolean on, long points, long per) {
	/** The signal's default setting. */
	public static SignalSetting defaults(Signal signal) {
		return new SignalSetting(signal.defaultOn(), signal.defaultPoints(), signal.defaultPer());
	}

	/**
	 * Points for {@code count} events at this setting: one pay-out per full
	 * {@code per}, 0 when off.
	 */
	public long pointsFor(long count) {
		// per <= 0 would divide by zero. A non-positive count pays nothing instead of a negative
		// amount.
		if (!on || per <= 0 || points == 0 || count <= 0) return 0;
		// Divides before multiplying, so leftover events pay nothing. For example, per 3, points 5
		// and count 7 give 7 / 3 * 5 = 10.
		return count / per * points;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128379_("On", on);
		tag.m_128356_("Points", points);
		tag.m_128356_("Per", per);
		return tag;
	}

	/**
	 * Reads one signal's setting, or its {@link #defaults} if the tag has no
	 * {@code Per}. A stored {@code Per} below 1 reads as 1.
	 */
	public static SignalSetting load(CompoundTag tag, Signal signal) {
		// Without Per, the whole default is used, even if On or Points are stored.
		if (!tag.m_128441_("Per")) return defaults(signal);
		return new SignalSetting(
			tag.m_128471_("On"),
			tag.m_128454_("Points"),
			Math.max(1, tag.m_128454_("Per"))
		);
	}
}
