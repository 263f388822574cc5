package com.tortavik.bsp_rankup.client;

import net.minecraft.client.resources.language.I18n;

/**
 * The texts drawn on the screens, through the client's language: {@code screen.bsp_rankup.KEY}
 * with its arguments filled in.
 */
final class Tr {
    private static final String PREFIX = "screen.bsp_rankup.";

    private Tr() {}

    /** The screen text for a key, with its arguments. */
    static String t(String key, Object... args) {
        return I18n.m_118938_(PREFIX + key, args);
    }

    /** The singular key ({@code KEY_one}) for a count of one, else the plural ({@code KEY_other});
     *  the count is the argument. */
    static String n(String key, long count) {
        return t(key + (count == 1 ? "_one" : "_other"), count);
    }
}
