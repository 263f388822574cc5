// Stand-in for Minecraft 1.20.1's NBT tag: only what the mod calls, plus the binary form saved data is kept in.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_COMPOUND = 10;

    byte m_7060_(); // getId

    Tag m_6426_(); // copy

    void write(DataOutput out) throws IOException;

    default String m_7916_() { return toString(); } // getAsString

    /** Reads the payload of a tag of this id. */
    static Tag read(byte id, DataInput in) throws IOException {
        // Ids 2, 5 and 12 (short, float, long array) fall to the default and throw here, though
        // the game reads them.
        switch (id) {
            case 1: return ByteTag.m_128266_(in.readByte());
            case 3: return IntTag.m_128679_(in.readInt());
            case 4: return LongTag.m_128882_(in.readLong());
            case 6: return DoubleTag.m_128500_(in.readDouble());
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new ByteArrayTag(b); }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(type, in));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.m_128365_(key, read(t, in));
                }
                return c;
            }
            default: throw new IOException("Unknown NBT tag id " + id);
        }
    }
}
