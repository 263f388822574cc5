// Stand-in for Minecraft 1.20.1's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); } // fromRgb

    /**
     * Builds a new colour on each call here, while the game hands back one shared colour per
     * format.
     */
    public static TextColor m_131270_(ChatFormatting f) { // fromLegacyFormat
        return f.m_126664_() ? new TextColor(f.m_126665_(), f.m_126666_()) : null;
    }

    public int m_131265_() { return value; } // getValue

    public String m_131274_() { return name != null ? name : String.format("#%06X", value); } // serialize

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return m_131274_(); }
}
