// Stand-in for Minecraft 1.20.1's ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] m_128227_() { return data; } // getAsByteArray

    @Override public byte m_7060_() { return 7; }

    @Override public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }

    /**
     * Shows only the length, as [B;3 bytes], whereas Minecraft lists the values, as [B;1B,2B,3B].
     */
    @Override public String toString() { return "[B;" + data.length + " bytes]"; }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag b && Arrays.equals(b.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
