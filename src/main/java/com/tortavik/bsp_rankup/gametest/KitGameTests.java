package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_core.api.BspKits;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.Rewards;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class KitGameTests {

    private static final String EMPTY = "empty";
    private static final String KIT = "ru_test_kit";

    /**
     * A kit reward through BSP-Core: the reward survives save and load and needs no player online,
     * the adapter lists the real kits, the editor and the giver refuse a kit that is not there, and a
     * known kit is given at the level-up, either landing in the inventory or owed by BSP-Core. The
     * kit this test files is deleted after.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "kits")
    public void a_kit_reward_is_given_through_bsp_core_and_an_unknown_kit_is_refused(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        UUID id = player.m_20148_();

        h.m_246336_(BspCore.hasKits(), "this BSP-Core has kits");

        // pure: the reward survives a round trip, and declares it needs nothing online
        Reward kit = Reward.kit(KIT);
        // A kit reward needs no online player, since BSP-Core holds a kit it cannot hand over yet.
        h.m_246336_(Reward.load(kit.save()).equals(kit) && !kit.needsPlayerOnline(),
                "a kit reward survives NBT and needs no online player");

        // file a real kit the adapter can offer
        Kit made = new Kit(KIT, "RankUp Test Kit", System.currentTimeMillis());
        made.items.add(new ItemStack(Items.f_42398_, 2));
        Kits.Outcome put = Kits.put(server, made);
        h.m_246336_(put.ok(), "BSP-Core takes the test kit: " + put.message());

        LadderGameTests.install(server);
        // the second rung gives the test kit
        SettingsLedger.get(server).update(b -> b.setRank(1,
                Rank.of("ru_l_b", "B", 50L).withRewards(List.of(kit))));
        level.m_8834_(player);
        RankEngine.onLogin(player);
        ProgressLedger ledger = ProgressLedger.get(server);

        try {
            h.m_246336_(BspCore.kits(server).stream()
                            .anyMatch(k -> k.id().equals(KIT) && k.name().equals("RankUp Test Kit")),
                    "the adapter lists the kit: " + BspCore.kits(server));

            // An unknown kit must be refused when it is added, not only when the reward is given.
            h.m_277053_(AdminEdits.rewardAdd(server, "ru_l_a", Reward.kit("no_such_kit")).ok(),
                    "an unknown kit is refused by the editor");
            h.m_246336_(AdminEdits.rewardAdd(server, "ru_l_a", Reward.kit(KIT)).ok(),
                    "a known kit is taken: " + AdminEdits.rewardAdd(server, "ru_l_a", Reward.kit(KIT)).text());
            h.m_246336_(Rewards.give(server, id, "test",
                            List.of(Reward.kit("no_such_kit")), SettingsLedger.settings(server)).isEmpty(),
                    "an unknown kit is skipped by the giver, nothing waits");
            // A kit never waits in the player's pending list, because BSP-Core keeps the debt
            // instead.
            h.m_246336_(ledger.progress(id).pending().isEmpty(),
                    "nothing pends for a kit: BSP-Core owes it");
        } catch (RuntimeException e) {
            // The test kit is filed with BSP-Core outside the test, so it is deleted even when a
            // check fails before the sequence starts.
            cleanup(server, level, player);
            throw e;
        }

        // 60 points reach the second rung at 50, which carries the kit
        ledger.addBonus(id, 60L);
        h.m_177425_()
                .m_177552_(() -> {
                    h.m_246336_("ru_l_b".equals(ledger.progress(id).rank()),
                            "on the second rung: " + ledger.progress(id));
                    // either the kit is in the inventory or BSP-Core still owes it
                    boolean landed = player.m_150109_().m_18947_(Items.f_42398_) >= 2;
                    boolean owed = BspKits.owed(server, id).contains(KIT);
                    h.m_246336_(landed || owed, "the kit landed or BSP-Core owes it"
                            + " (landed " + landed + ", owed " + owed + ")");
                })
                .m_177562_(() -> cleanup(server, level, player))
                .m_177543_();
    }

    private static void cleanup(MinecraftServer server, ServerLevel level, ServerPlayer player) {
        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        LadderGameTests.uninstall(server, player.m_20148_());
        Kits.delete(server, KIT);
    }
}
