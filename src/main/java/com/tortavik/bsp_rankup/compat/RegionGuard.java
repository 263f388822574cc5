package com.tortavik.bsp_rankup.compat;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * What Region Guard tells us when it sells ground. An optional mod: every call here is
 * guarded and inert when it is absent.
 * <p>
 * Region Guard's types are only named inside the nested {@code Api} class, which is
 * only touched behind an {@code isLoaded()} check.
 */
public final class RegionGuard {
    private RegionGuard() {}

    private static boolean listening;

    public static boolean isLoaded() {
        return ModList.get().isLoaded("bsp_region_guard");
    }

    /**
     * Listen for claim purchases, once, if Region Guard is there. A Region Guard without
     * the event costs the claim signal only.
     */
    public static void init() {
        // The listening flag keeps a second init() from registering the listener twice, which
        // would count every purchase twice.
        if (!isLoaded() || listening) return;
        try {
            Api.listen();
            listening = true;
        } catch (LinkageError | RuntimeException e) {
            BSPRankUp.LOGGER.debug(
                    "Region Guard's claim event not reachable (an older Region Guard?): {}",
                    e.toString());
        }
    }

    /** Was the claim event hooked — i.e. is that signal real on this server? */
    public static boolean isListening() {
        return listening;
    }

    /**
     * Region Guard's server id, or null where Region Guard is absent or the id can't
     * be read.
     */
    public static @Nullable String serverId() {
        if (!isLoaded()) return null;
        try {
            return Api.serverId();
        } catch (LinkageError | RuntimeException e) {
            BSPRankUp.LOGGER.debug(
                    "Region Guard's server id not readable: {}", e.toString());
            return null;
        }
    }

    /**
     * Count a claim purchase toward the claims-bought signal; enlarging an existing claim
     * does not count.
     */
    public static void claimBought(MinecraftServer server,
                                   UUID buyer, boolean enlarged) {
        // Enlarging an existing claim adds nothing, so the signal counts distinct purchases only.
        if (!enlarged) {
            ProgressLedger.get(server).add(
                    buyer, Signal.CLAIMS_BOUGHT, 1L);
        }
    }

    /**
     * Region Guard classes are only resolved when a method of this class runs, so referencing
     * RegionGuard alone never needs the mod.
     */
    private static final class Api {
        static String serverId() {
            return RegionGuardApi.get().serverId();
        }

        static void listen() {
            MinecraftForge.EVENT_BUS.addListener(Api::onClaimPurchased);
        }

        private static void onClaimPurchased(ClaimPurchasedEvent event) {
            // Purchases not made by a server player are ignored.
            if (!(event.getEntity() instanceof ServerPlayer buyer)) return;
            claimBought(buyer.f_8924_, buyer.m_20148_(), event.enlarged());
        }
    }
}
