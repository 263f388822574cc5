package com.tortavik.bsp_rankup.client;

import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.network.RankViewPacket;
import com.tortavik.bsp_rankup.settings.Settings;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state for the admin and rank views, as last received from the
 * server.
 */
public final class RankUpClient {
    @Nullable
    private static AdminViewPacket adminView;
    @Nullable
    private static Settings adminSettings;

    @Nullable
    private static RankViewPacket rankView;
    @Nullable
    private static Settings rankSettings;
    @Nullable
    private static String rankChip;

    private RankUpClient() {
    }

    // ----- settings editor --------------------------------------------------

    public static @Nullable AdminViewPacket adminView() {
        return adminView;
    }

    public static @Nullable Settings adminSettings() {
        return adminSettings;
    }

    /** Stores the admin view and opens or refreshes the admin screen. */
    public static void receive(AdminViewPacket msg) {
        adminView = msg;
        // The settings are parsed once on receipt, and both accessors return that same parsed
        // copy.
        adminSettings = Settings.load(msg.settings());

        // When not asked to open, only an admin screen that is already showing is updated.
        Minecraft mc = Minecraft.m_91087_();
        if (msg.open()) {
            // Opening always builds a new screen instead of reusing one already showing.
            mc.m_91152_(new AdminScreen());
        } else if (mc.f_91080_ instanceof AdminScreen screen) {
            screen.onView(msg);
        }
    }

    // ----- rank view --------------------------------------------------------

    public static @Nullable RankViewPacket rankView() {
        return rankView;
    }

    public static @Nullable Settings rankSettings() {
        return rankSettings;
    }

    /** The currently selected chip, or null. */
    public static @Nullable String rankChip() {
        return rankChip;
    }

    /** Sets the selected chip. */
    static void setRankChip(@Nullable String chip) {
        rankChip = chip;
    }

    public static void receive(RankViewPacket msg) {
        rankView = msg;
        rankSettings = Settings.load(msg.settings());

        Minecraft mc = Minecraft.m_91087_();
        // Unlike the admin view, a rank screen that is already showing is not refreshed when open
        // is false; the data is only stored.
        if (msg.open()) {
            mc.m_91152_(new RankScreen());
        }
    }

    /**
     * The selected chip is not reset here, so it outlasts a clear.
     */
    public static void clear() {
        adminView = null;
        adminSettings = null;
        rankView = null;
        rankSettings = null;
    }
}
