/*
 * Sets up the mod's single Forge SimpleChannel, registers five packet types on it with their
 * encode, decode and handle methods, and offers sendTo for server-to-one-player sends. register
 * must run before any packet is sent, because a packet class only gets its id there.
 */
package com.tortavik.bsp_rankup.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The rankup mod's one packet channel. */
public final class RankUpNetwork {

    /** Bump when a packet's shape changes; mismatched peers then won't connect. */
    private static final String PROTOCOL = "4";

    /**
     * The version supplier and both acceptance checks use PROTOCOL, so a client and server connect
     * on this channel only when their strings are equal.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("bsp_rankup", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private RankUpNetwork() {}

    public static void register() {
        // Ids come from registration order: AdminView 0, AdminAction 1, RankView 2, RankAction 3,
        // PrefixImage 4. Both sides must register in this same order, since inserting or moving a
        // block renumbers every later packet.
        int id = 0;
        CHANNEL.messageBuilder(AdminViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminViewPacket::encode)
                .decoder(AdminViewPacket::decode)
                .consumerMainThread(AdminViewPacket::handle)
                .add();
        CHANNEL.messageBuilder(AdminActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminActionPacket::encode)
                .decoder(AdminActionPacket::decode)
                .consumerMainThread(AdminActionPacket::handle)
                .add();
        CHANNEL.messageBuilder(RankViewPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RankViewPacket::encode)
                .decoder(RankViewPacket::decode)
                .consumerMainThread(RankViewPacket::handle)
                .add();
        CHANNEL.messageBuilder(RankActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RankActionPacket::encode)
                .decoder(RankActionPacket::decode)
                .consumerMainThread(RankActionPacket::handle)
                .add();
        CHANNEL.messageBuilder(PrefixImagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PrefixImagePacket::encode)
                .decoder(PrefixImagePacket::decode)
                .consumerMainThread(PrefixImagePacket::handle)
                .add();
    }

    /** Sends {@code packet} to one player. */
    public static void sendTo(ServerPlayer player, Object packet) {
        // The PLAYER target delivers the packet to this one player's connection only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
