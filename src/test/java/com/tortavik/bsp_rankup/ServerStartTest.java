package com.tortavik.bsp_rankup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

/** The start: the mod built through its loading context on the stand-in server. */
class ServerStartTest {

    @Test
    void a_rung_added_from_the_console_shows_in_a_joined_players_rank_text() throws Exception {
        MinecraftServer server = TestServers.start();
        try {
            server.m_129892_().m_230957_(server.m_129893_(), "rankup ladder add scout 0 Scout");
            ServerPlayer alice = Main.join(server, "Alice");
            List<String> seen = new ArrayList<>();
            alice.f_8906_.f_9742_.setReceiver(new Connection.Receiver() {
                @Override public void chat(Component message) { seen.add(message.getString()); }

                @Override public void packet(SimpleChannel channel, byte[] bytes) {}
            });
            server.m_129892_().m_230957_(Main.source(server, alice), "rank text");
            assertTrue(seen.stream().anyMatch(l -> l.contains("Scout")), "rank text: " + seen);
        } finally {
            server.stopServer();
        }
    }
}
