// Stand-in for the BSP Region Guard mod: its server id (config/bsp_region_guard-common.toml) and a
// console command that stands for a player buying a claim, posting the same event.
package com.tortavik.bsp_region_guard;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("bsp_region_guard")
public class RegionGuardMod {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.ConfigValue<String> SERVER_ID;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        SERVER_ID = b.comment("This server's name across the network.").define("serverId", "server-1");
        SPEC = b.build();
    }

    public RegionGuardMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, SPEC);
        MinecraftForge.EVENT_BUS.addListener(RegionGuardMod::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("regionguard").requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("buy").then(Commands.m_82129_("player", StringArgumentType.word())
                .then(Commands.m_82129_("enlarged", BoolArgumentType.bool()).executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11255_(StringArgumentType.getString(ctx, "player"));
                    if (p == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("Not online"));
                        return 0;
                    }
                    MinecraftForge.EVENT_BUS.post(new ClaimPurchasedEvent(p, "claim", p.m_9236_() == null ? null
                            : ((net.minecraft.server.level.ServerLevel) p.m_9236_()).m_46472_(), 100L,
                            BoolArgumentType.getBool(ctx, "enlarged"), null));
                    ctx.getSource().m_288197_(() -> Component.m_237113_(p.m_36316_().getName() + " bought a claim"), false);
                    return 1;
                })))));
    }
}
