// Stand-in for brigadier's LongArgumentType: a whole number within its bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }

    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        return readBounded(reader, minimum, maximum, "Long");
    }

    /** A whole number within [min, max]; outside them the cursor goes back and the bound is named. */
    static long readBounded(StringReader reader, long min, long max, String kind) throws CommandSyntaxException {
        int start = reader.getCursor();
        long read = reader.readLong();
        if (read < min || read > max) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, read < min
                    ? kind + " must not be less than " + min + ", found " + read
                    : kind + " must not be more than " + max + ", found " + read);
        }
        return read;
    }
}
