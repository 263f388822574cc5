// Stand-in for Minecraft 1.20.1's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override public Tag get(int i) { return items.get(i); }

    @Override public int size() { return items.size(); }

    @Override public Tag set(int i, Tag t) { return items.set(i, t); }

    /**
     * Accepts a tag of any type, whereas Minecraft throws UnsupportedOperationException when its
     * type differs from that of the list's elements.
     */
    @Override public void add(int i, Tag t) { items.add(i, t); }

    @Override public Tag remove(int i) { return items.remove(i); }

    /** The element type, 0 while empty. */
    public int m_7264_() { return items.isEmpty() ? 0 : items.get(0).m_7060_(); } // getElementType

    public CompoundTag m_128728_(int i) { // getCompound
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) { // getString
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t.m_7060_() == 8 ? t.m_7916_() : t.toString();
    }

    @Override public byte m_7060_() { return 9; }

    @Override public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(m_7264_());
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.items.equals(items); }

    @Override public int hashCode() { return items.hashCode(); }
}
