// Stand-in for Minecraft 1.20.1's IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Makes a new tag on each call; Minecraft caches -128 to 1024.
     */
    public static IntTag m_128679_(int value) { return new IntTag(value); } // valueOf

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 3; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
