package com.tortavik.bsp_rankup.signal;

import java.util.UUID;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.Nullable;

/**
 * Team membership check, without coupling the core to a team plugin. Unregistered, no two players
 * share a team, so the teammate rule applies to nobody.
 */
public final class Teams {

    @Nullable
    private static volatile BiPredicate<UUID, UUID> provider;

    private Teams() {
    }

    /** Register the provider; null removes it. */
    public static void setProvider(@Nullable BiPredicate<UUID, UUID> sameTeam) {
        provider = sameTeam;
    }

    public static boolean isRegistered() {
        return provider != null;
    }

    @Nullable
    public static BiPredicate<UUID, UUID> provider() {
        return provider;
    }

    /** True if both share a team. False without a provider. */
    public static boolean sameTeam(UUID a, UUID b) {
        // The field is read once into a local, so a concurrent setProvider(null) between the check
        // and the call can't cause a null dereference.
        BiPredicate<UUID, UUID> p = provider;
        return p != null && p.test(a, b);
    }
}
