// Stand-in for Minecraft 1.20.1's ComponentContents: what a chat piece says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = () -> ""; // EMPTY

    /** The text, translated through the current language. */
    String text();
}
