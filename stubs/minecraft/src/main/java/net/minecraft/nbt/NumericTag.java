// Stand-in for Minecraft 1.20.1's numeric NBT tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_(); // getAsNumber

    public long m_7046_() { return m_8103_().longValue(); } // getAsLong

    public int m_7047_() { return m_8103_().intValue(); } // getAsInt

    public byte m_7063_() { return m_8103_().byteValue(); } // getAsByte

    @Override public Tag m_6426_() { return this; }

    /**
     * Gives the bare number here, e.g. 5, while the game gives SNBT text with a type suffix, as
     * 5L.
     */
    @Override public String toString() { return String.valueOf(m_8103_()); }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override public int hashCode() { return m_8103_().hashCode(); }
}
