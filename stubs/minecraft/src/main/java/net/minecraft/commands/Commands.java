// Stand-in for Minecraft 1.20.1's Commands: the server's command dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands that the mod's rewards use (say, scoreboard players set), and team add and join. */
    public Commands() {
        dispatcher.register(m_82127_("say").requires(s -> s.m_6761_(2))
                .then(m_82129_("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).executes(ctx -> {
                    // The text is used as typed; Minecraft's message argument also resolves
                    // selectors such as @a.
                    String text = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message");
                    ctx.getSource().m_81377_().m_6846_().m_240416_(Component.m_237113_("[" + ctx.getSource().m_81368_() + "] " + text), false);
                    return 1;
                })));
        dispatcher.register(m_82127_("scoreboard").requires(s -> s.m_6761_(2))
                .then(m_82127_("players").then(m_82127_("set").then(m_82129_("target", com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(m_82129_("objective", com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(m_82129_("score", com.mojang.brigadier.arguments.IntegerArgumentType.integer()).executes(ctx -> {
                    var board = ctx.getSource().m_81377_().m_129896_();
                    // Target is one plain word, not a selector or *, and read-only objectives are
                    // not refused as in Minecraft.
                    String target = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "target");
                    var objective = board.m_83477_(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "objective"));
                    if (objective == null) throw new CommandSyntaxException("Unknown scoreboard objective", null, -1);
                    int score = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "score");
                    board.m_83471_(target, objective).m_83402_(score);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set [" + objective.m_83320_() + "] for " + target + " to " + score), true);
                    return score;
                })))))));
        dispatcher.register(m_82127_("team").requires(s -> s.m_6761_(2))
                .then(m_82127_("add").then(m_82129_("team", com.mojang.brigadier.arguments.StringArgumentType.word()).executes(ctx -> {
                    String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "team");
                    var board = ctx.getSource().m_81377_().m_129896_();
                    if (board.m_83489_(name) != null) throw new CommandSyntaxException("A team already exists by that name", null, -1);
                    board.m_83492_(name);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Created team [" + name + "]"), true);
                    return 1;
                })))
                .then(m_82127_("join").then(m_82129_("team", com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(m_82129_("member", com.mojang.brigadier.arguments.StringArgumentType.word()).executes(ctx -> {
                    var board = ctx.getSource().m_81377_().m_129896_();
                    var team = board.m_83489_(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "team"));
                    if (team == null) throw new CommandSyntaxException("Unknown team", null, -1);
                    // member is required; Minecraft lets it be omitted to add the executing
                    // entity.
                    String member = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "member");
                    board.m_6546_(member, team);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Added " + member + " to team [" + team.m_5758_() + "]"), true);
                    return 1;
                })))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; } // getDispatcher

    /** Runs a command line, a leading slash allowed; a failure is told to the source. */
    public int m_230957_(CommandSourceStack source, String command) { // performPrefixedCommand
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            // No Forge CommandEvent is posted first, so listeners cannot cancel or change the
            // command.
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent; Minecraft also shows the input up to the error.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
