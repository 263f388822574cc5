// Stand-in for Minecraft 1.20.1's Font: text widths of the game's default font (6 pixels a character
// with the narrow ones narrower), and of bitmap glyphs scaled to the line height.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class Font {
    private final FontManager fonts;

    public Font(FontManager fonts) { this.fonts = fonts; }

    public FontManager fonts() { return fonts; }

    public static int charWidth(int c) {
        if ("!,.:;i|'".indexOf(c) >= 0) return 2;
        if ("l`".indexOf(c) >= 0) return 3;
        if ("It[] ".indexOf(c) >= 0) return 4;
        if ("fk<>{}()\"*".indexOf(c) >= 0) return 5;
        if (c == '@' || c == '~') return 7;
        return c < 0x20 ? 0 : 6;
    }

    public int m_92895_(String s) { // width
        int w = 0;
        boolean code = false;
        for (int c : s.codePoints().toArray()) {
            if (code) { code = false; continue; }
            if (c == '\u00a7') { code = true; continue; }
            w += charWidth(c);
        }
        return w;
    }

    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); } // width

    public String m_92834_(String s, int maxWidth) { // plainSubstrByWidth
        int w = 0, i = 0;
        while (i < s.length()) {
            int cw = charWidth(s.codePointAt(i));
            if (w + cw > maxWidth) break;
            w += cw;
            i += Character.charCount(s.codePointAt(i));
        }
        return s.substring(0, i);
    }

    /** The text cut to the width, each piece kept in its own style. */
    public FormattedText m_92854_(FormattedText text, int maxWidth) { // substrByWidth
        MutableComponent cut = Component.m_237119_();
        int[] room = {maxWidth};
        text.visit(Style.f_131099_, (style, piece) -> {
            String kept = m_92834_(piece, room[0]);
            // Once a piece is cut, nothing after it fits.
            room[0] = kept.length() < piece.length() ? -1 : room[0] - m_92895_(kept);
            if (!kept.isEmpty()) cut.m_7220_(Component.m_237113_(kept).m_6270_(style));
        });
        return cut;
    }
}
