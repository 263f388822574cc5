// Stand-in for Minecraft 1.20.1's Style: colour, formats, hover text and font of a chat piece.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default"); // DEFAULT_FONT
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null); // EMPTY

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final HoverEvent hoverEvent;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public TextColor m_131135_() { return color; } // getColor

    public boolean m_131154_() { return bold == Boolean.TRUE; } // isBold

    public HoverEvent m_131186_() { return hoverEvent; } // getHoverEvent

    public ResourceLocation m_131192_() { return font != null ? font : f_131100_; } // getFont

    public Style m_131148_(TextColor c) { // withColor
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font);
    }

    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); } // withColor

    public Style m_131140_(ChatFormatting f) { return m_131140_(f, false); } // withColor(ChatFormatting)/applyFormat

    public Style m_131144_(HoverEvent h) { // withHoverEvent
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, h, font);
    }

    public Style m_131150_(ResourceLocation f) { // withFont
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, f);
    }

    /** A legacy code as the game's chat reads it: a colour clears the formats before it. */
    public Style m_131157_(ChatFormatting f) { return m_131140_(f, true); } // applyLegacyFormat

    private Style m_131140_(ChatFormatting f, boolean legacy) {
        TextColor c = color;
        Boolean b = bold, i = italic, u = underlined, s = strikethrough, o = obfuscated;
        switch (f) {
            case BOLD -> b = true;
            case ITALIC -> i = true;
            case UNDERLINE -> u = true;
            case STRIKETHROUGH -> s = true;
            case OBFUSCATED -> o = true;
            case RESET -> { return f_131099_; }
            default -> {
                if (legacy) { b = i = u = s = o = false; }
                c = TextColor.m_131270_(f);
            }
        }
        return new Style(c, b, i, u, s, o, hoverEvent, font);
    }

    /** This style with unset parts taken from the parent. */
    public Style m_131146_(Style parent) { // applyTo
        if (this == f_131099_) return parent;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, font != null ? font : parent.font);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
                && Objects.equals(s.hoverEvent, hoverEvent) && Objects.equals(s.font, font);
    }

    @Override public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font);
    }

    @Override public String toString() {
        // Names only colour, bold, italic and font here, while the game's toString lists each
        // other part that is set too.
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", font=" + font + "}";
    }
}
