// Stand-in for Minecraft 1.20.1's ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * Makes a new tag on each call; Minecraft reuses one per value.
     */
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); } // valueOf

    @Override public Number m_8103_() { return value; }

    @Override public byte m_7060_() { return 1; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
