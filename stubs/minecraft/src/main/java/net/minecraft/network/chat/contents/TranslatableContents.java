// Stand-in for Minecraft 1.20.1's TranslatableContents: a language key with its arguments, filled in
// through the current Language (%s and %1$s, %% for a percent sign).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() { return key; } // getKey

    public Object[] m_237523_() { return args; } // getArgs

    @Override
    public String text() {
        StringBuilder out = new StringBuilder();
        visit(net.minecraft.network.chat.Style.f_131099_, (s, t) -> out.append(t));
        return out.toString();
    }

    @Override
    public void visit(net.minecraft.network.chat.Style style, java.util.function.BiConsumer<net.minecraft.network.chat.Style, String> sink) {
        Language lang = Language.m_128107_();
        String pattern = fallback != null ? lang.m_118919_(key, fallback) : lang.m_6834_(key);
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, at = 0;
        while (m.find()) {
            sink.accept(style, pattern.substring(at, m.start()));
            // Any letter is filled like %s here, while the game accepts only s and % and otherwise
            // shows the translated pattern unfilled.
            if (m.group(2).equals("%")) {
                sink.accept(style, "%");
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives empty text here, while the game then shows the
                // whole translated pattern unfilled.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                if (a instanceof Component c) c.visit(style, sink);
                else sink.accept(style, String.valueOf(a));
            }
            at = m.end();
        }
        sink.accept(style, pattern.substring(at));
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
