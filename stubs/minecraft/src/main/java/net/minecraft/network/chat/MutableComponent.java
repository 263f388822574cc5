// Stand-in for Minecraft 1.20.1's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public Style m_7383_() { return style; }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6270_(Style s) { style = s; return this; } // setStyle

    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; } // append

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); } // append

    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); } // withStyle

    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); } // withStyle

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style)
                && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Gives the plain text here, while the game's toString describes contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
