package com.tortavik.bsp_rankup.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The smallest player {@link GameTestHelper} can fabricate.
 *
 * <p>A fake player is built around an {@link EmbeddedChannel} (the netty
 * in-memory transport). It has no socket: everything it does happens in this
 * process.
 */
final class TestPlayers {

    /**
     * The counter is unsynchronized, so names are only unique while fake players are built on one
     * thread.
     */
    private static int counter;

    private TestPlayers() {
    }

    /**
     * A {@link ServerPlayer} with a unique name and a connection behind it.
     */
    static ServerPlayer mockServerPlayer(GameTestHelper h) {
        // A Connection backed by an in-memory channel.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Putting the Connection into an EmbeddedChannel registers it with a channel, so sends do
        // not hit a null channel. The channel object itself is not kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        String name = "ru_test_" + (++counter);
        UUID uuid = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(
                h.m_177100_().m_7654_(), h.m_177100_(), new GameProfile(uuid, name));
        // The listener is assigned by hand so code that reaches the player's connection finds one.
        player.f_8906_ = new ServerGamePacketListenerImpl(
                h.m_177100_().m_7654_(), connection, player);
        if (LuckPermsBridge.isPresent()) {
            // Load the LuckPerms user and fire the player-file event, as a
            // real login would.
            LuckPermsProvider.get().getUserManager().loadUser(uuid, name).join();
            // This is the players' data directory that LoadFromFile handlers expect, as on a real
            // login.
            File playerDir = h.m_177100_().m_7654_().m_129843_(LevelResource.f_78176_).toFile();
            MinecraftForge.EVENT_BUS.post(
                    new PlayerEvent.LoadFromFile(player, playerDir, uuid.toString()));
        }
        return player;
    }
}
