// Stand-in for Minecraft 1.20.1's FormattedCharSequence: text laid out for drawing, in styled pieces.
package net.minecraft.util;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Every piece in drawing order, with its style. */
    void visit(BiConsumer<Style, String> out);

    /** The plain text. */
    default String text() {
        StringBuilder sb = new StringBuilder();
        visit((style, piece) -> sb.append(piece));
        return sb.toString();
    }
}
