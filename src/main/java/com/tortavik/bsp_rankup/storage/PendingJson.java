package com.tortavik.bsp_rankup.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.tortavik.bsp_rankup.settings.Reward;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * {@link Reward} lists as JSON text.
 *
 * <p>The reward codecs speak NBT, so the lists are converted through
 * {@code NbtOps} into JSON and back.
 */
public final class PendingJson {
    private static final Gson GSON = new Gson();

    private PendingJson() {
    }

    /** Returns null for an empty list. */
    public static @Nullable String toJson(List<Reward> rewards) {
        // An empty list stores null, so loading gives back an empty list rather than a JSON "[]".
        if (rewards.isEmpty()) return null;
        ListTag list = new ListTag();
        for (Reward r : rewards) list.add(r.save());
        // NbtOps converts the NBT list to a JSON tree, which Gson then turns into text.
        return GSON.toJson(NbtOps.f_128958_.convertTo(JsonOps.INSTANCE, list));
    }

    public static List<Reward> fromJson(@Nullable String text) {
        List<Reward> out = new ArrayList<>();
        // Null or blank text yields an empty list, the inverse of toJson returning null.
        if (text == null || text.isBlank()) return out;
        try {
            JsonElement json = JsonParser.parseString(text);
            Tag tag = JsonOps.INSTANCE.convertTo(NbtOps.f_128958_, json);
            // A top-level value that does not convert to a list tag yields an empty list.
            if (tag instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) {
                    // A Reward.load failure on one entry stops the loop; entries before it are
                    // kept and later ones dropped.
                    Reward r = Reward.load(list.m_128728_(i));
                    if (r != null) out.add(r);
                }
            }
        } catch (RuntimeException ignored) {
            // Unparseable text keeps whatever was read before the failure.
        }
        return out;
    }
}
