/*
 * Registers, once at mod construction, the server, common and client config specs, the network
 * channel and the Forge event listeners that drive the rest of the mod. It registers and
 * initialises but does not act itself: each step runs later, when its event fires. At server
 * start, RankEngine is started first, then Storage, then PrefixImages. When the server stops,
 * Storage stops first, then the same two follow. On logout, seven helpers each drop their state
 * for the departing player.
 */
package com.tortavik.bsp_rankup;

import com.mojang.logging.LogUtils;
import com.tortavik.bsp_rankup.command.AdminCommands;
import com.tortavik.bsp_rankup.command.RankCommand;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.RegionGuard;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.RankSync;
import com.tortavik.bsp_rankup.network.RankUpNetwork;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.rank.Holders;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.signal.KillCooldowns;
import com.tortavik.bsp_rankup.signal.KillSignals;
import com.tortavik.bsp_rankup.signal.Playtime;
import com.tortavik.bsp_rankup.signal.ScoreSignal;
import com.tortavik.bsp_rankup.storage.Storage;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Mod entry point: registers the configs, the network channel and every event listener.
 */
@Mod(BSPRankUp.MODID)
public class BSPRankUp {

    public static final String MODID = "bsp_rankup";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Forge builds this once with its loading context; every line below only registers or
     * initialises and returns, so nothing here waits for a world or a server.
     */
    public BSPRankUp(FMLJavaModLoadingContext context) {
        // Registered as SERVER, so it holds the mode, server id and polling intervals; its
        // connection values are now only leftovers for the one-time move.
        context.registerConfig(ModConfig.Type.SERVER, RankUpConfig.SPEC);
        // Forge sends the server config to joining players, so the network file
        // (database/Redis credentials) is registered as COMMON and sits in config/.
        context.registerConfig(ModConfig.Type.COMMON, RankUpNetworkConfig.SPEC, RankUpNetworkConfig.FILE);
        // Early, so a database/Redis value still in the server config lands in config/ before
        // storage starts.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) ->
            RankUpNetworkConfig.onServerAboutToStart());
        // CLIENT config, read on the player's side only.
        context.registerConfig(ModConfig.Type.CLIENT, RankUpClientConfig.SPEC);
        // The channel is set up during construction, before any of the listeners below can fire.
        RankUpNetwork.register();

        // Added as a plain listener with no priority, so it runs at normal priority.
        MinecraftForge.EVENT_BUS.addListener(Playtime::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(KillSignals::onDeath);
        ScoreSignal.init();
        MinecraftForge.EVENT_BUS.addListener(ScoreSignal::onLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(BSPRankUp::onLoggedOut);
        RankEngine.init();
        Holders.init();
        MinecraftForge.EVENT_BUS.addListener(RankEngine::onLoggedIn);
        // Order matters within this listener: RankEngine sees the server before Storage starts,
        // and PrefixImages starts last.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            RankEngine.onServerStarted(event.getServer());
            Storage.start(event.getServer());
            PrefixImages.onServerStarted(event.getServer());
        });
        // Storage is stopped before RankEngine and PrefixImages get their stop call, the opposite
        // of the start order for Storage.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            Storage.stop();
            RankEngine.onServerStopping(event.getServer());
            PrefixImages.onServerStopping(event.getServer());
        });
        // High priority: storage handles the login before the normal-priority login listeners.
        MinecraftForge.EVENT_BUS.addListener(
            net.minecraftforge.eventbus.api.EventPriority.HIGH, Storage::onLoggedIn);
        // Initialised before its login listener is added on the next line.
        PrefixImages.init();
        MinecraftForge.EVENT_BUS.addListener(PrefixImages::onLoggedIn);
        // Low priority: the prefix is applied after other name rewriters have run.
        MinecraftForge.EVENT_BUS.addListener(
            net.minecraftforge.eventbus.api.EventPriority.LOW, PrefixDisplay::onNameFormat);
        MinecraftForge.EVENT_BUS.addListener(
            net.minecraftforge.eventbus.api.EventPriority.LOW, PrefixDisplay::onTabListNameFormat);
        // A second tick listener beside Playtime's; both run at normal priority.
        MinecraftForge.EVENT_BUS.addListener(PrefixDisplay::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(RankCommand::onRegister);
        MinecraftForge.EVENT_BUS.addListener(AdminCommands::onRegister);
        // BspCore and RegionGuard are initialised last, after every listener above is in place.
        BspCore.init();
        RegionGuard.init();
        LOGGER.info("BSP RankUp loaded");
    }

    /** Drops every per-player entry on disconnect. */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The id from m_20148_ is the one key passed to each forget call below, so each helper
        // must store its per-player entries under that same id.
        var uuid = event.getEntity().m_20148_();
        Playtime.forget(uuid);
        KillCooldowns.forget(uuid);
        AdminSync.forget(uuid);
        RankSync.forget(uuid);
        RankEngine.forget(uuid);
        PrefixImages.forget(uuid);
        PrefixDisplay.forget(uuid);
    }
}
