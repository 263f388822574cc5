/*
 * Three end-to-end checks on a started server: a rung added at the console appears in a player's
 * rank text, a seasonal next rung counts only points earned after a season ends, and settings JSON
 * with an unknown reward kind loads without it. The first two drive the server through its
 * commands and read back chat or the rank summary; the third parses JSON directly. Each server is
 * stopped in a finally block so a failed assertion does not leave it running.
 */
package com.tortavik.bsp_rankup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_rankup.command.RankCommand;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;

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
            // Collects every chat line sent to Alice and ignores channel packets, so the test can
            // search what the command printed.
            alice.f_8906_.f_9742_.setReceiver(new Connection.Receiver() {
                @Override public void chat(Component message) { seen.add(message.getString()); }

                @Override public void packet(SimpleChannel channel, byte[] bytes) {}
            });
            // Run as Alice's own command source so the reply goes through the receiver set above.
            server.m_129892_().m_230957_(Main.source(server, alice), "rank text");
            assertTrue(seen.stream().anyMatch(l -> l.contains("Scout")), "rank text: " + seen);
        } finally {
            server.stopServer();
        }
    }

    @Test
    void a_seasonal_next_rung_is_measured_against_this_seasons_points() throws Exception {
        MinecraftServer server = TestServers.start();
        try {
            // Builds a two-group track, puts scout at 0 points and hunter at 50, marks hunter as
            // seasonal, then joins Alice.
            for (String line : List.of("lp creategroup scout", "lp creategroup hunter", "lp createtrack rankup",
                    "lp track rankup append scout", "lp track rankup append hunter",
                    "rankup ladder add scout 0 Scout", "rankup ladder add hunter 50 Hunter",
                    "rankup ladder seasonal hunter true", "join Alice")) {
                Main.handle(server, line);
            }
            // The rung given at the join is recorded once LuckPerms' storage thread has written it.
            for (int i = 0; i < 200 && RankCommand.summary(server, Main.offlineId("Alice")).get(0).getString()
                    .contains("no rung yet"); i++) {
                // Each pass advances one tick; at most 200 passes before going on.
                Main.handle(server, "tick 1");
            }
            // Alice gets 40 points and then season 1 ends. If the hunter rung counted all-time
            // points the line would read 10 to go; counting from the season's end it reads 50 to
            // go.
            for (String line : List.of("rankup add Alice 40", "bspcore season end 1", "tick 5")) {
                Main.handle(server, line);
            }
            List<Component> summary = RankCommand.summary(server, Main.offlineId("Alice"));
            assertTrue(summary.stream().anyMatch(l -> l.getString().equals("Next: Hunter at 50 points, 50 to go")),
                    "rank Alice: " + summary.stream().map(Component::getString).toList());
        } finally {
            server.stopServer();
        }
    }

    @Test
    void a_saved_reward_of_a_kind_this_version_does_not_know_is_left_out() throws Exception {
        // Two rewards: GIFT is a kind the settings do not know, COINS is one they do.
        Settings settings = SettingsFiles.fromJson("{\"Ranks\": [{\"Group\": \"hunter\", \"Name\": \"Hunter\", \"Points\": 50,"
                + " \"Rewards\": [{\"Kind\": \"GIFT\", \"Value\": \"say hello\"}, {\"Kind\": \"COINS\", \"Amount\": 5}]}]}");
        // Only the coins reward is left, so the unknown kind is dropped while the rest of the rung
        // still loads.
        assertEquals(List.of(Reward.coins(5)), settings.ranks().get(0).rewards());
    }
}
