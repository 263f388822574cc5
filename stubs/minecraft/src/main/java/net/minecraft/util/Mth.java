// Stand-in for Minecraft 1.20.1's Mth.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); } // clamp

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
}
