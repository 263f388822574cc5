package com.tortavik.bsp_rankup.util;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * How to address players: by name or bare UUID string, resolved to a UUID.
 */
public final class Players {

    private Players() {}

    /** A player by UUID who is currently online (anywhere in the world), or null. */
    @Nullable
    public static ServerPlayer online(MinecraftServer server, UUID player) {
        ServerPlayer p = server.m_6846_().m_11259_(player);
        if (p != null) return p;
        // This is a fallback scan of every level; a Player that is not a ServerPlayer is skipped.
        for (ServerLevel level : server.m_129785_()) {
            Player inLevel = level.m_46003_(player);
            if (inLevel instanceof ServerPlayer sp) return sp;
        }
        return null;
    }

    public static boolean isOnline(MinecraftServer server, UUID player) {
        return online(server, player) != null;
    }

    /** Resolve a command argument (username or bare UUID, online or cached) to a UUID. */
    public static Optional<UUID> find(MinecraftServer server, String nameOrUuid) {
        Optional<UUID> here = findHere(server, nameOrUuid);
        if (here.isPresent()) return here;
        // The cache may be null; then only local matches count.
        if (server.m_129927_() != null) {
            Optional<GameProfile> cached = server.m_129927_().m_10996_(nameOrUuid);
            if (cached.isPresent()) return Optional.of(cached.get().getId());
        }
        return Optional.empty();
    }

    /** Like {@link #find} but without the profile cache: players on this server, or a bare UUID. */
    public static Optional<UUID> findHere(MinecraftServer server, String nameOrUuid) {
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer p : level.m_6907_()) {
                // Names match case-insensitively.
                if (p.m_36316_().getName().equalsIgnoreCase(nameOrUuid)) {
                    return Optional.of(p.m_20148_());
                }
            }
        }
        ServerPlayer listed = server.m_6846_().m_11255_(nameOrUuid);
        if (listed != null) return Optional.of(listed.m_20148_());
        // Parsing is tried last, so a name match wins. Any well-formed UUID string yields a result
        // even for a player never seen, so find never reaches the profile cache for it.
        try {
            return Optional.of(UUID.fromString(nameOrUuid));
        } catch (IllegalArgumentException ignored) {}
        return Optional.empty();
    }

    /** Display name: the live name when online, else the cache. */
    public static String name(MinecraftServer server, UUID player) {
        ServerPlayer p = online(server, player);
        return p != null ? p.m_36316_().getName() : offlineName(server, player);
    }

    /** The cached name, or a short UUID fragment if we never knew this player. */
    public static String offlineName(MinecraftServer server, UUID player) {
        if (server.m_129927_() != null) {
            Optional<GameProfile> cached = server.m_129927_().m_11002_(player);
            if (cached.isPresent()) return cached.get().getName();
        }
        // UUID.toString is always 36 characters, so this keeps the first hex group, e.g.
        // "123e4567-e89b-12d3-..." gives "123e4567". It is reached when the cache is null or has
        // no entry.
        return player.toString().substring(0, 8);
    }
}
