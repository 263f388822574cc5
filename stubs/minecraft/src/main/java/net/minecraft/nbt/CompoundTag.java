// Stand-in for Minecraft 1.20.1's CompoundTag: named tags, with the typed getters and setters the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, so getAllKeys, write and toString give keys in the order they were
     * put; Minecraft's HashMap sets no order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); } // put

    public Tag m_128423_(String key) { return tags.get(key); } // get

    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); } // putString

    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); } // putInt

    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); } // putLong

    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128266_((byte) (value ? 1 : 0))); } // putBoolean

    public void m_128382_(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); } // putByteArray

    public void m_128362_(String key, UUID id) { // putUUID: four ints
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) { // getUUID
        // A missing tag, or one that is not an int array, gives a UUID of zeros here, whereas
        // Minecraft throws an exception.
        int[] a = tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[4];
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    /** contains with a type: 99 matches any number. */

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys

    public void m_128473_(String key) { tags.remove(key); } // remove

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); } // getInt

    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7046_(); } // getLong

    public boolean m_128471_(String key) { NumericTag n = number(key); return n != null && n.m_7063_() != 0; } // getBoolean

    public String m_128461_(String key) { // getString
        Tag t = tags.get(key);
        return t != null && t.m_7060_() == 8 ? t.m_7916_() : "";
    }

    public byte[] m_128463_(String key) { // getByteArray
        return tags.get(key) instanceof ByteArrayTag b ? b.m_128227_() : new byte[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) { // getList: empty unless its elements are of that type
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    @Override public byte m_7060_() { return 10; }

    @Override public CompoundTag m_6426_() { // copy
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (var e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /**
     * Prints Java map text such as {a=1, b=x}, not Minecraft's SNBT form such as {a:1,b:"x"}.
     */
    @Override public String toString() { return tags.toString(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }
}
