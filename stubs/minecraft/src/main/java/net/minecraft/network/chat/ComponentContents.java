// Stand-in for Minecraft 1.20.1's ComponentContents: what a chat piece says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = () -> ""; // EMPTY

    /** The text, translated through the current language. */
    String text();

    /** The text in styled pieces: an argument that is a component keeps its own style. */
    default void visit(Style style, java.util.function.BiConsumer<Style, String> out) { out.accept(style, text()); }
}
