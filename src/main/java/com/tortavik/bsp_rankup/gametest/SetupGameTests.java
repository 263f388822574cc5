/*
 * Checks that the bsp_rankup and bsp_core mods are loaded and that a mock server player with a
 * non-empty profile name can be made, failing the test with a message at the first check that does
 * not hold.
 */
package com.tortavik.bsp_rankup.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class SetupGameTests {

    static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY)
    public void mod_and_bsp_core_are_loaded_and_a_mock_player_can_be_made(GameTestHelper h) {
        // Each failed check returns at once, so one test reports only the first missing piece.
        if (!ModList.get().isLoaded("bsp_rankup")) {
            h.m_177284_("bsp_rankup is not loaded");
            return;
        }
        if (!ModList.get().isLoaded("bsp_core")) {
            h.m_177284_("bsp_core is not loaded");
            return;
        }

        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        if (player.m_36316_().getName().isEmpty()) {
            h.m_177284_("mock player has no name");
            return;
        }
        // Reached only when all three checks pass.
        h.m_177412_();
    }
}
