package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.progress.Signal;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * The one rule for a scope, shared by {@link Ladder} and {@link Award} so they
 * cannot drift apart: an empty set means "count everything".
 */
public final class Counts {
    private Counts() {
    }

    public static boolean counts(Set<Signal> chosen, Signal signal) {
        // A set holding one signal counts only that signal.
        return chosen.isEmpty() || chosen.contains(signal);
    }

    /** Normalises a scope before it is stored. */
    public static Set<Signal> copyOf(Set<Signal> chosen) {
        // Empty is handled first because EnumSet.copyOf throws on an empty collection that is not
        // already an EnumSet.
        return chosen.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(chosen));
    }

    public static ListTag save(Set<Signal> chosen) {
        ListTag list = new ListTag();
        // Written in declaration order, not insertion order: the same scope must
        // always produce the same NBT.
        for (Signal s : Signal.values()) {
            if (chosen.contains(s)) {
                list.add(StringTag.m_129297_(s.key()));
            }
        }
        return list;
    }

    /**
     * Reads a scope back, silently dropping any key it does not recognise.
     */
    public static Set<Signal> load(ListTag list) {
        EnumSet<Signal> out = EnumSet.noneOf(Signal.class);
        for (int i = 0; i < list.size(); i++) {
            Signal s = Signal.byKey(list.m_128778_(i));
            if (s != null) {
                out.add(s);
            }
        }
        // If every key was unknown the result is empty, which then counts everything.
        return copyOf(out);
    }

    public static Set<Signal> load(CompoundTag tag, String key) {
        return load(tag.m_128437_(key, 8));
    }
}
