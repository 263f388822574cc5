package com.tortavik.bsp_rankup.settings;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * An image shown as a prefix, drawn {@code width} by {@code height}. It is stored
 * under a key that names a title, a group or a suffix.
 */
public record PrefixImage(String id, String file, int width, int height) {
    /** The three kinds of key, told apart by what sits in front. */
    public static final String TITLE = "title:";
    public static final String GROUP = "group:";
    public static final String SUFFIX = "suffix:";

    public static String titleKey(String group) {
        // Lower-cased so the same group always yields the same key.
        return TITLE + group.toLowerCase(Locale.ROOT);
    }

    public static String groupKey(String group) {
        return GROUP + group.toLowerCase(Locale.ROOT);
    }

    public static String suffixKey(String group) {
        return SUFFIX + group.toLowerCase(Locale.ROOT);
    }

    public static boolean isKey(String key) {
        // There must be something after the colon: "title:" is not a key, while "title:x" is.
        return (key.startsWith(TITLE) || key.startsWith(GROUP) || key.startsWith(SUFFIX)) && key.indexOf(':') < key.length() - 1;
    }

    /** Whether the key names a LuckPerms group or suffix rather than a title. */
    public static boolean isLuckPerms(String key) {
        // Title keys are the only kind that does not name LuckPerms.
        return key.startsWith(GROUP) || key.startsWith(SUFFIX);
    }

    /** What a key names: everything after its first colon. */
    public static String groupOf(String key) {
        // "group:vip" gives "vip", and "suffix:a:b" gives "a:b".
        return key.substring(key.indexOf(':') + 1);
    }

    public CompoundTag save(String key) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Key", key);
        tag.m_128359_("Id", id);
        tag.m_128359_("File", file);
        tag.m_128405_("Width", width);
        tag.m_128405_("Height", height);
        return tag;
    }

    public static PrefixImage load(CompoundTag tag) {
        // The key is written by save but not read back here; the caller keeps it.
        return new PrefixImage(tag.m_128461_("Id"), tag.m_128461_("File"),
                tag.m_128451_("Width"), tag.m_128451_("Height"));
    }
}
