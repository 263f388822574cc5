// Stand-in for Minecraft 1.20.1's Component: a chat text made of contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    Style m_7383_(); // getStyle

    ComponentContents m_214077_(); // getContents

    List<Component> m_7360_(); // getSiblings

    /** The whole text, contents then siblings, translated. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().text());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }

    /** Every piece of text with the style it is drawn in, this component's style over the parent's. */
    @Override
    default void visit(Style parent, java.util.function.BiConsumer<Style, String> out) {
        Style style = m_7383_().m_131146_(parent);
        m_214077_().visit(style, out);
        for (Component c : m_7360_()) c.visit(style, out);
    }

    default MutableComponent m_6881_() { // copy
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component c : m_7360_()) copy.m_7220_(c.m_6881_());
        return copy;
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); } // literal

    static MutableComponent m_237119_() { return new MutableComponent(ComponentContents.f_237124_); } // empty

    static MutableComponent m_237115_(String key) { return m_237110_(key); } // translatable

    static MutableComponent m_237110_(String key, Object... args) { // translatable
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) { // translatableWithFallback
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }
}
