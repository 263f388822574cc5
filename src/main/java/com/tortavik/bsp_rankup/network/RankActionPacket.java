package com.tortavik.bsp_rankup.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Player requests → server. {@code open} asks for the full packet with the open flag set;
 * any other action is a refresh, which is rate-limited server-side.
 */
public record RankActionPacket(String action) {

    public static final String OPEN = "open";
    public static final String REFRESH = "refresh";

    public static void encode(RankActionPacket msg, FriendlyByteBuf buf) {
        // The 16-char cap must match the one in decode, or the two sides disagree on the limit.
        buf.m_130072_(msg.action, 16);
    }

    public static RankActionPacket decode(FriendlyByteBuf buf) {
        return new RankActionPacket(buf.m_130136_(16));
    }

    public static void handle(RankActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A null sender means the packet did not come from a connected player, so it is ignored
        // but still marked handled.
        if (player != null) {
            // Any action other than OPEN, including an unknown string, falls through to the
            // rate-limited refresh.
            if (msg.action.equals(OPEN)) RankSync.send(player, true);
            else RankSync.refresh(player);
        }
        ctx.get().setPacketHandled(true);
    }
}
