/*
 * Client wiring on the mod bus. It registers the open-rank key, adds the prefix font pack for
 * client resources, and on client setup attaches tick, screen-init and logout listeners to the
 * game bus. The key and the inventory button both call openRank, which only sends an "open"
 * RankActionPacket to the server. Each client tick also drives PrefixFont.tick, and logging out
 * calls RankUpClient.clear.
 */
package com.tortavik.bsp_rankup.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_rankup.RankUpClientConfig;
import com.tortavik.bsp_rankup.RankUpConfig;
import com.tortavik.bsp_rankup.network.RankActionPacket;
import com.tortavik.bsp_rankup.network.RankUpNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring. */
@Mod.EventBusSubscriber(modid = "bsp_rankup", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    public static final KeyMapping OPEN_RANK = new KeyMapping(
            "key.bsp_rankup.open_rank",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            85, // U
            "key.categories.bsp_rankup"
    );

    private ClientSetup() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_RANK);
    }

    /** The prefix image font ships as a client resource pack. */
    @SubscribeEvent
    public static void onAddPacks(AddPackFindersEvent event) {
        if (event.getPackType() == PackType.CLIENT_RESOURCES) {
            // Only client resource discovery gets the pack, since server data packs have no use
            // for a font.
            event.addRepositorySource(add -> add.accept(PrefixPack.pack()));
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // These events fire on MinecraftForge.EVENT_BUS, not on the mod bus this class subscribes
        // to, so they are added by hand here.
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onScreenInit);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onLoggingOut);
    }

    /** Ask the server to open the rank screen. */
    public static void openRank() {
        RankUpNetwork.CHANNEL.sendToServer(new RankActionPacket("open"));
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both the START and END phases, so filtering to END runs this
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Loops while m_90859_() returns true and sends one request per true result, so several
        // presses within a tick each send.
        while (OPEN_RANK.m_90859_()) {
            openRank();
        }
        // Keeps the language wrapped and reloads fonts once image additions go quiet.
        PrefixFont.tick();
    }

    /** A rank button beside the inventory screen, if enabled in the client config. */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inv)) return;
        // If the config cannot supply a value, getOr falls back to true, which shows the button.
        if (!RankUpConfig.getOr(RankUpClientConfig.INVENTORY_BUTTON, true)) return;

        int dx = RankUpConfig.getOr(RankUpClientConfig.INVENTORY_BUTTON_X, 128);
        int dy = RankUpConfig.getOr(RankUpClientConfig.INVENTORY_BUTTON_Y, 61);
        // The button is 20 by 14, placed at the inventory's corner plus the configured offsets
        // (128, 61 by default).
        Button.Builder builder = Button.m_253074_(
                        Component.m_237113_(Tr.t("inventory_button")), b -> openRank())
                .m_252987_(inv.getGuiLeft() + dx, inv.getGuiTop() + dy, 20, 14)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(Tr.t("your_rank_tooltip"))));
        // The position is fixed when the button is built, so the subclass re-applies it whenever
        // getGuiLeft or getGuiTop change after init.
        event.addListener(new InventoryButton(builder, inv, dx, dy));
    }

    /** A button that keeps its offset from the inventory's corner whenever it renders. */
    private static final class InventoryButton extends Button {
        private final InventoryScreen inv;
        private final int dx;
        private final int dy;

        InventoryButton(Builder builder, InventoryScreen inv, int dx, int dy) {
            super(builder);
            this.inv = inv;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // The button moves to the inventory's current corner plus the offsets before super
            // draws it, so it never draws at a stale position.
            m_264152_(inv.getGuiLeft() + dx, inv.getGuiTop() + dy);
            super.m_87963_(g, mouseX, mouseY, partial);
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RankUpClient.clear();
    }
}
