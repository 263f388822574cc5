// Stand-in for Minecraft 1.20.1's FormattedCharSequence: text laid out for drawing (here its plain text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
