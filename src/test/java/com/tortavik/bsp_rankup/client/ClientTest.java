/*
 * Starts one client named Dev with its integrated server before all tests and quits it after them,
 * so every test shares that client and its ladder. The setup builds a settler rung at 0 points and
 * a scout rung at 3, and puts Dev on the BSP admin list. Tests open a screen through a typed
 * command, check what was drawn or stored, and close the screen so the next test starts with none
 * open. The prefix image test sends a packet from the server thread and waits a few settles for it
 * to arrive.
 */
package com.tortavik.bsp_rankup.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_rankup.network.PrefixImagePacket;
import com.tortavik.bsp_rankup.network.RankUpNetwork;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import net.minecraft.locale.Language;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client with its integrated server, started as the README's client start does. */
class ClientTest {
    private static Main client;

    @BeforeAll
    static void start() throws Exception {
        client = Main.start("Dev", Files.createTempDirectory("rankup-client"));
        for (String line : List.of("lp creategroup settler", "lp creategroup scout", "lp createtrack rankup",
                "lp track rankup append settler", "lp track rankup append scout")) {
            client.handle(line);
        }
        client.handle("rankup ladder add settler 0 Settler");
        // Scout at 3 points is what the three kills in the rank screen test reach.
        client.handle("rankup ladder add scout 3 Scout");
        client.handle("bspcore admin add Dev");
    }

    @AfterAll
    static void stop() throws Exception {
        client.quit();
    }

    @Test
    void rank_opens_the_rank_screen_with_the_players_rung_and_points() throws Exception {
        // Three kills, matching the "3 points" and scout rung the assertion expects.
        for (int i = 0; i < 3; i++) client.handle("kill Dev zombie");
        client.handle("/rank");
        assertInstanceOf(RankScreen.class, client.mc.f_91080_);
        // Draws the open screen into a temporary image and returns the texts it drew.
        List<String> drawn = client.render(Files.createTempFile("rank", ".png"));
        assertTrue(drawn.contains("Scout") && drawn.contains("3 points") && !drawn.contains("No rank yet"), "drawn: " + drawn);
        // Closes the screen because the client is shared with the other tests.
        client.handle("close");
    }

    @Test
    void a_rung_added_in_the_admin_screen_reaches_the_server_and_comes_back_in_a_fresh_view() throws Exception {
        client.handle("/rankup admin");
        assertInstanceOf(AdminScreen.class, client.mc.f_91080_);
        client.handle("click 65 319");
        client.handle("type knight 50 Knight");
        client.handle("key 257");
        // Checked on the server's stored settings and, on the next line, in the admin view the
        // client received back.
        assertNotNull(SettingsLedger.settings(client.server).first().rank("knight"), "on the server");
        assertNotNull(RankUpClient.adminSettings().first().rank("knight"), "in the view the client got back");
        client.handle("close");
    }

    @Test
    void a_prefix_image_sent_by_the_server_becomes_a_glyph_of_the_prefix_font() throws Exception {
        // An 8 by 8 image with one opaque pixel, sent as PNG bytes.
        BufferedImage star = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        star.setRGB(3, 3, 0xFFFFCC00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(star, "png", png);
        // A 40-character hex id that names the image.
        String id = "0123456789abcdef0123456789abcdef01234567";
        // The packet is sent from the server's own thread.
        client.server.execute(() -> RankUpNetwork.sendTo(client.player, new PrefixImagePacket(id, png.toByteArray())));
        // Gives the client several passes to receive and handle the packet before checking.
        for (int i = 0; i < 5; i++) client.settle();
        assertTrue(PrefixFont.has(id), "the font lists the image");
        // The text stored under bsp_rankup.prefix_image.<id>; its first code point is the
        // character that must have a glyph in the prefix font.
        String glyph = Language.m_128107_().m_6834_("bsp_rankup.prefix_image." + id);
        assertNotNull(client.mc.f_91062_.fonts().glyph(PrefixDisplay.FONT, glyph.codePointAt(0)), "glyph " + glyph);
    }
}
