// Stand-in for Minecraft 1.20.1's BlockPos.
package net.minecraft.core;

public record BlockPos(int m_123341_, int m_123342_, int m_123343_) { // x, y, z
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO
}
