// Stand-in for the LuckPerms mod on Forge: registers the in-memory store with LuckPermsProvider when
// the server is about to start, and offers a few console commands in LuckPerms' own words to set up
// and see what the mods read and write:
//   lp creategroup NAME | lp createtrack NAME | lp track TRACK append GROUP
//   lp group GROUP meta setprefix|setsuffix PRIORITY TEXT | lp group GROUP setweight N | lp user NAME info
package net.luckperms.standin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.lang.reflect.Method;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;

@Mod("luckperms")
public class LuckPermsMod {
    public static final Store STORE = new Store();

    public LuckPermsMod() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerAboutToStartEvent e) -> register(STORE.api));
        // A joining player's user is loaded before the mods hear of the login, as LuckPerms does.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedInEvent e) ->
                STORE.user(e.getEntity().m_20148_(), e.getEntity().m_36316_().getName()));
        MinecraftForge.EVENT_BUS.addListener(LuckPermsMod::onRegister);
    }

    /** LuckPermsProvider.register is the plugin's own door; it is package-private in the API. */
    static void register(LuckPerms api) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register the LuckPerms stand-in", e);
        }
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    private static Group existing(CommandContext<CommandSourceStack> ctx) {
        return STORE.api.getGroupManager().getGroup(StringArgumentType.getString(ctx, "group"));
    }

    private static void onRegister(RegisterCommandsEvent event) {
        var word = StringArgumentType.word();
        // These commands need vanilla operator level 4 here, whereas LuckPerms checks its own
        // luckperms permission nodes for each command instead.
        event.getDispatcher().register(Commands.m_82127_("lp").requires(s -> s.m_6761_(4))
            .then(Commands.m_82127_("creategroup").then(Commands.m_82129_("name", word).executes(ctx ->
                say(ctx, "Created group " + STORE.group(StringArgumentType.getString(ctx, "name")).getName()))))
            .then(Commands.m_82127_("createtrack").then(Commands.m_82129_("name", word).executes(ctx ->
                say(ctx, "Created track " + STORE.track(StringArgumentType.getString(ctx, "name")).getName()))))
            .then(Commands.m_82127_("track").then(Commands.m_82129_("track", word).then(Commands.m_82127_("append")
                .then(Commands.m_82129_("group", word).executes(ctx -> {
                    var track = STORE.api.getTrackManager().getTrack(StringArgumentType.getString(ctx, "track"));
                    Group g = existing(ctx);
                    if (track == null || g == null) return say(ctx, "No such track or group");
                    return say(ctx, track.appendGroup(g).wasSuccessful()
                            ? "Track " + track.getName() + ": " + String.join(" -> ", track.getGroups())
                            : track.getName() + " already has " + g.getName());
                })))))
            .then(Commands.m_82127_("group").then(Commands.m_82129_("group", word)
                .then(Commands.m_82127_("meta")
                    .then(Commands.m_82127_("setprefix").then(Commands.m_82129_("priority", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(ctx -> {
                            Group g = existing(ctx);
                            if (g == null) return say(ctx, "No such group");
                            g.data().add(PrefixNode.builder(StringArgumentType.getString(ctx, "text"), IntegerArgumentType.getInteger(ctx, "priority")).build());
                            return say(ctx, g.getName() + " now has the prefix " + StringArgumentType.getString(ctx, "text"));
                        }))))
                    .then(Commands.m_82127_("setsuffix").then(Commands.m_82129_("priority", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(ctx -> {
                            Group g = existing(ctx);
                            if (g == null) return say(ctx, "No such group");
                            g.data().add(SuffixNode.builder(StringArgumentType.getString(ctx, "text"), IntegerArgumentType.getInteger(ctx, "priority")).build());
                            return say(ctx, g.getName() + " now has the suffix " + StringArgumentType.getString(ctx, "text"));
                        })))))
                .then(Commands.m_82127_("setweight").then(Commands.m_82129_("weight", IntegerArgumentType.integer()).executes(ctx -> {
                    Group g = existing(ctx);
                    if (g == null) return say(ctx, "No such group");
                    g.data().clear(n -> n instanceof WeightNode);
                    g.data().add(WeightNode.builder(IntegerArgumentType.getInteger(ctx, "weight")).build());
                    return say(ctx, g.getName() + " now weighs " + IntegerArgumentType.getInteger(ctx, "weight"));
                })))))
            .then(Commands.m_82127_("user").then(Commands.m_82129_("name", word).then(Commands.m_82127_("info").executes(ctx -> {
                User u = STORE.api.getUserManager().getUser(StringArgumentType.getString(ctx, "name"));
                if (u == null) return say(ctx, "No such user");
                var groups = STORE.groupsOf(u).stream().map(Group::getName).toList();
                var meta = u.getCachedData().getMetaData();
                return say(ctx, u.getUsername() + ": primary group " + u.getPrimaryGroup() + ", groups " + groups
                        + ", prefix " + meta.getPrefix() + ", suffix " + meta.getSuffix());
            })))));
    }
}
