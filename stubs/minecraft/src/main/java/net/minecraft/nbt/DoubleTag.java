// Stand-in for Minecraft 1.20.1's DoubleTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Always a new tag; the game returns one shared tag for 0.0.
     */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); } // valueOf

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 6; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
}
