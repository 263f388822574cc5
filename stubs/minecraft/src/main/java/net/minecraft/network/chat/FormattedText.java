// Stand-in for Minecraft 1.20.1's FormattedText: text with styles.
package net.minecraft.network.chat;

public interface FormattedText {

    String getString();

    /** Every piece of text with the style it is drawn in; plain text is one piece in the parent's style. */
    default void visit(Style parent, java.util.function.BiConsumer<Style, String> out) { out.accept(parent, getString()); }
}
