// Stand-in for Minecraft 1.20.1's LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Always builds a new object here, while the game reuses cached ones for small values.
     */
    public static LongTag m_128882_(long value) { return new LongTag(value); } // valueOf

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 4; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
}
