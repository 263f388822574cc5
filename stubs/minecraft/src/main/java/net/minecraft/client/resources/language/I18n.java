// Stand-in for Minecraft 1.20.1's I18n: a key translated through the current language, with its arguments.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}

    public static String m_118938_(String key, Object... args) { // get
        return Component.m_237110_(key, args).getString();
    }
}
