// Stand-in for the BSP-Core mod: its config, its login hand-over of owed kits, and console commands
// that do what the real mod does in play (a totem stolen or placed, a season ending, a score changing)
// by posting the same events.
package com.tortavik.bsp_core;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspKits;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.event.ScoreEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.Kits;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("bsp_core")
public class BSPCore {
    public BSPCore(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, BSPConfig.SPEC);
        BspPlayers.class.getName();
        MinecraftForge.EVENT_BUS.addListener(BSPCore::onRegister);
        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.server.ServerStartedEvent e) -> registerTeams(e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) BspKits.payOwed(p);
        });
    }

    /**
     * BSP-Core's teams are the server's scoreboard teams; it hands RankUp, when present, the rule
     * that two players on one team are teammates. RankUp is optional, so it is reached by name.
     */
    private static void registerTeams(MinecraftServer server) {
        if (!net.minecraftforge.fml.ModList.get().isLoaded("bsp_rankup")) return;
        try {
            Class<?> provider = Class.forName("com.tortavik.bsp_rankup.api.TeamProvider");
            Object teams = java.lang.reflect.Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "sameTeam" -> sameTeam(server, (UUID) args[0], (UUID) args[1]);
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> "BSP-Core teams";
                    });
            Class.forName("com.tortavik.bsp_rankup.api.RankUpApi").getMethod("setTeamProvider", provider).invoke(null, teams);
        } catch (ReflectiveOperationException e) {
            org.slf4j.LoggerFactory.getLogger(BSPCore.class).warn("Could not hand RankUp the teams: {}", e.toString());
        }
    }

    private static boolean sameTeam(MinecraftServer server, UUID a, UUID b) {
        var cache = server.m_129927_();
        var board = server.m_129896_();
        var ta = cache.m_11002_(a).map(p -> board.m_83500_(p.getName())).orElse(null);
        var tb = cache.m_11002_(b).map(p -> board.m_83500_(p.getName())).orElse(null);
        return ta != null && ta == tb;
    }

    private static UUID player(CommandContext<CommandSourceStack> ctx, String arg) {
        String name = StringArgumentType.getString(ctx, arg);
        MinecraftServer server = ctx.getSource().m_81377_();
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return online.m_20148_();
        return server.m_129927_().m_10996_(name).map(p -> p.getId()).orElseGet(() -> UUID.fromString(name));
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    /** A season's end (or reset) starts every score total again, then tells the other mods. */
    private static int endSeason(CommandContext<CommandSourceStack> ctx, SeasonEvent.Ended event, String text) {
        CoreData data = CoreData.get(ctx.getSource().m_81377_());
        data.scores.clear();
        data.m_77762_();
        MinecraftForge.EVENT_BUS.post(event);
        return say(ctx, text);
    }

    /**
     * Every totem event these commands post names block 0, 0, 0 of the overworld, a fixed place in
     * this stub, whereas a totem stolen or placed in play carries its own position.
     */
    private static GlobalPos where() { return GlobalPos.m_122643_(Level.f_46428_, BlockPos.f_121853_); }

    private static void onRegister(RegisterCommandsEvent event) {
        var name = StringArgumentType.word();
        event.getDispatcher().register(Commands.m_82127_("bspcore").requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("admin")
                .then(Commands.m_82127_("add").then(Commands.m_82129_("name", name).executes(ctx -> {
                    List<String> admins = new ArrayList<>(BSPConfig.ADMINS.get());
                    admins.add(StringArgumentType.getString(ctx, "name"));
                    BSPConfig.ADMINS.set(admins);
                    BSPConfig.SPEC.save();
                    return say(ctx, "Admins: " + admins);
                })))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("name", name).executes(ctx -> {
                    List<String> admins = new ArrayList<>(BSPConfig.ADMINS.get());
                    admins.removeIf(a -> a.equalsIgnoreCase(StringArgumentType.getString(ctx, "name")));
                    BSPConfig.ADMINS.set(admins);
                    BSPConfig.SPEC.save();
                    return say(ctx, "Admins: " + admins);
                }))))
            .then(Commands.m_82127_("coins").then(Commands.m_82129_("player", name).executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11255_(StringArgumentType.getString(ctx, "player"));
                return say(ctx, p == null ? "Not online" : p.m_36316_().getName() + " carries coins worth " + BspPlayers.coinValue(p) + " copper");
            })))
            .then(Commands.m_82127_("bank").then(Commands.m_82129_("player", name).executes(ctx ->
                say(ctx, "Balance: " + BspBank.format(BspBank.balance(ctx.getSource().m_81377_(), player(ctx, "player")))))))
            .then(Commands.m_82127_("kit")
                .then(Commands.m_82127_("add").then(Commands.m_82129_("id", name).then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                    .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64)).then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> {
                        var item = ForgeRegistries.ITEMS.getValue(ResourceLocationArgument.m_107011_(ctx, "item"));
                        if (item == null) return say(ctx, "No such item");
                        Kit kit = new Kit(StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "name"), System.currentTimeMillis());
                        kit.items.add(new ItemStack(item, IntegerArgumentType.getInteger(ctx, "count")));
                        return say(ctx, Kits.put(ctx.getSource().m_81377_(), kit).message());
                    }))))))
                .then(Commands.m_82127_("list").executes(ctx -> say(ctx, "Kits: " + BspKits.kits(ctx.getSource().m_81377_())))))
            .then(Commands.m_82127_("totem")
                .then(Commands.m_82127_("steal").then(Commands.m_82129_("owner", name).then(Commands.m_82129_("thief", name)
                    .then(Commands.m_82129_("success", BoolArgumentType.bool()).executes(ctx -> {
                        boolean success = BoolArgumentType.getBool(ctx, "success");
                        String owner = StringArgumentType.getString(ctx, "owner");
                        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(ctx.getSource().m_81377_(), where(),
                                owner.equals("none") ? null : player(ctx, "owner"), player(ctx, "thief"),
                                StringArgumentType.getString(ctx, "thief"), success, success ? "" : "message.bsp_core.steal.failed_dead"));
                        return say(ctx, "Totem steal ended");
                    })))))
                .then(Commands.m_82127_("place").then(Commands.m_82129_("owner", name).executes(ctx -> {
                    MinecraftForge.EVENT_BUS.post(new TotemEvent.Placed(ctx.getSource().m_81377_(), where(), player(ctx, "owner")));
                    return say(ctx, "Totem placed");
                }))))
            .then(Commands.m_82127_("season")
                .then(Commands.m_82127_("end").then(Commands.m_82129_("number", IntegerArgumentType.integer(1)).executes(ctx ->
                    endSeason(ctx, new SeasonEvent.Ended(ctx.getSource().m_81377_(), IntegerArgumentType.getInteger(ctx, "number"), true, "console"), "Season ended"))))
                .then(Commands.m_82127_("reset").then(Commands.m_82129_("number", IntegerArgumentType.integer(1)).executes(ctx ->
                    endSeason(ctx, new SeasonEvent.Reset(ctx.getSource().m_81377_(), IntegerArgumentType.getInteger(ctx, "number"), true, "console"), "Season reset")))))
            .then(Commands.m_82127_("score").then(Commands.m_82129_("player", name).then(Commands.m_82129_("points", IntegerArgumentType.integer(0)).executes(ctx -> {
                MinecraftServer server = ctx.getSource().m_81377_();
                UUID id = player(ctx, "player");
                CoreData data = CoreData.get(server);
                int points = IntegerArgumentType.getInteger(ctx, "points");
                Integer before = data.scores.put(id, points);
                data.m_77762_();
                // The rank and previous rank are always 0 in this stub rather than the player's
                // standing, and a player with no score yet reports a previous total of 0.
                MinecraftForge.EVENT_BUS.post(new ScoreEvent.Changed(server, id, StringArgumentType.getString(ctx, "player"),
                        points, before == null ? 0 : before, 0, 0));
                return say(ctx, "Score set to " + points);
            })))));
    }
}
