package com.tortavik.bsp_rankup.prefix;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Parses legacy chat prefix syntax into a coloured Component. Handles &4 / &l style codes plus
 * &#RRGGBB and &x&R&R&G&G&B&B hex. The section sign is accepted in place of &.
 */
public final class Legacy {

    private Legacy() {}

    /** Build the component. Unknown sequences render literally rather than throwing. */
    public static MutableComponent parse(String in) {
        MutableComponent out = Component.m_237119_();
        Style style = Style.f_131099_;
        StringBuilder run = new StringBuilder();

        int i = 0;
        while (i < in.length()) {
            char c = in.charAt(i);
            // A marker as the last character has no code after it and is kept as literal text.
            if ((c == '&' || c == '\u00a7') && i + 1 < in.length()) {
                // Hex forms are tried before single-letter codes, so '&#' and '&x' sequences take
                // priority.
                TextColor hex = hexAt(in, i);
                if (hex != null) {
                    flush(out, run, style);
                    // A hex colour starts from an empty style, dropping earlier bold or italic,
                    // just as a letter colour code does.
                    style = Style.f_131099_.m_131148_(hex);
                    // '&#RRGGBB' is 8 chars; '&x' + 6 x '&d' pairs is 14.
                    i += in.charAt(i + 1) == '#' ? 8 : 14;
                    continue;
                }
                ChatFormatting f = ChatFormatting.m_126645_(Character.toLowerCase(in.charAt(i + 1)));
                if (f != null) {
                    flush(out, run, style);
                    // Colour codes start a fresh style, format codes stack on the current one, so
                    // "&l&4" gives plain red while "&4&l" gives bold red.
                    style = f == ChatFormatting.RESET ? Style.f_131099_
                            : f.m_126664_() ? Style.f_131099_.m_131140_(f) : style.m_131157_(f);
                    i += 2;
                    continue;
                }
            }
            run.append(c);
            i++;
        }
        flush(out, run, style);
        return out;
    }

    /** Plain text of the prefix with all formatting stripped. */
    public static String strip(String in) {
        // Going through parse means stripping removes exactly what rendering hides; unknown
        // sequences stay in the text.
        return parse(in).getString();
    }

    private static void flush(MutableComponent out, StringBuilder run, Style style) {
        // Empty runs are skipped so back-to-back codes add no empty siblings.
        if (run.length() > 0) {
            out.m_7220_(Component.m_237113_(run.toString()).m_6270_(style));
            run.setLength(0);
        }
    }

    /** Recognise &#RRGGBB or the &x&R&R&G&G&B&B form at position i; null if not present.
     *  Accepts both '&' and '§' per pair. */
    private static TextColor hexAt(String in, int i) {
        char next = in.charAt(i + 1);
        // Too few characters left means no hex, and the caller falls back to a single-letter code.
        if (next == '#' && i + 8 <= in.length()) {
            return hex(in.substring(i + 2, i + 8));
        }
        if ((next == 'x' || next == 'X') && i + 14 <= in.length()) {
            StringBuilder digits = new StringBuilder();
            for (int k = 0; k < 6; k++) {
                // Markers sit at i+2, i+4, up to i+12, with the digits after each, and each marker
                // may be either sign.
                char code = in.charAt(i + 2 + k * 2);
                if (code != '&' && code != '\u00a7') return null;
                digits.append(in.charAt(i + 3 + k * 2));
            }
            return hex(digits.toString());
        }
        return null;
    }

    private static TextColor hex(String digits) {
        // Bad digits give null, so the sequence is tried as a normal code instead.
        return digits.matches("[0-9a-fA-F]{6}") ? TextColor.m_131266_(Integer.parseInt(digits, 16)) : null;
    }
}
