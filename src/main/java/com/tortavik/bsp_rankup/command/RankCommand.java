/*
 * Registers the /rank command tree and builds a player's progress summary as chat lines. The bare
 * command hands off to RankSync.open. The "text" branch and the admin-only name branch both call
 * summary and send each returned component as a separate message. summary reads the current
 * settings and the stored progress, falling back to an empty Progress. With exactly one ladder it
 * uses the compact oneLadder layout; otherwise it writes one line per ladder. Both layouts add
 * signal lines, bonus and pending lines, and the awards line, in different orders.
 */
package com.tortavik.bsp_rankup.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.network.RankSync;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.util.Players;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * The player's own rank.
 *
 * {@code /rank} opens the rank window, {@code /rank text} prints the same
 * summary to chat, and admins can look up another player by name.
 */
public final class RankCommand {
    private RankCommand() {
    }

    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        d.register(Commands.m_82127_("rank")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    RankSync.open(player);
                    return 1;
                })
                .then(Commands.m_82127_("text")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            for (Component line : summary(player.f_8924_, player.m_20148_())) {
                                // Each component goes out as its own message, so lines keep their
                                // own colours.
                                ctx.getSource().m_288197_(() -> line, false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .requires(AdminCommands::isAdmin)
                        .executes(ctx -> {
                            MinecraftServer server = ctx.getSource().m_81377_();
                            String name = StringArgumentType.getString(ctx, "player");
                            Optional<UUID> who = Players.find(server, name);
                            // An unknown name returns 0 with an error message and sends no
                            // summary.
                            if (who.isEmpty()) {
                                ctx.getSource().m_81352_(Component.m_237113_("No player called " + name));
                                return 0;
                            }
                            for (Component line : summary(server, who.get())) {
                                ctx.getSource().m_288197_(() -> line, false);
                            }
                            return 1;
                        })));
    }

    public static List<Component> summary(MinecraftServer server, UUID player) {
        Settings settings = SettingsLedger.settings(server);
        // peek can return null for a player with no record. A new Progress is used here so the
        // summary still prints zero-point lines.
        Progress progress = ProgressLedger.get(server).peek(player);
        if (progress == null) {
            progress = new Progress();
        }
        String name = Players.name(server, player);

        // A single ladder gets the compact summary instead of a per-ladder list.
        if (settings.ladders().size() == 1) {
            // In this layout, oneLadder has already appended bonus and pending, so the awards line
            // comes last, after them.
            List<Component> out = oneLadder(settings, progress, name);
            awardsLine(settings, progress, out);
            return out;
        }

        List<Component> out = new ArrayList<>();
        out.add(Component.m_237110_("message.bsp_rankup.rank.title", name)
                .m_130940_(ChatFormatting.AQUA));

        for (Ladder ladder : settings.ladders()) {
            long points = RankEngine.points(settings, ladder, progress);
            // indexOf gives a negative index when rankOn returns no rank on this ladder, which
            // selects the ladder_none wording.
            int current = ladder.indexOf(RankEngine.rankOn(settings, ladder, progress));

            MutableComponent line;
            if (current < 0) {
                line = Component.m_237110_("message.bsp_rankup.rank.ladder_none",
                        RankEngine.label(ladder), points);
            } else {
                Rank rank = ladder.ranks().get(current);
                line = Component.m_237110_("message.bsp_rankup.rank.ladder",
                        RankEngine.label(ladder), rank.displayName(),
                        current + 1, ladder.ranks().size(), points);
            }

            // With no rank, current is -1, so the next rank is the ladder's first. If that rank
            // needs 100 and the player has 40, the line shows 60 to go. Math.max stops the
            // shortfall from going negative once the points already cover the threshold.
            if (current + 1 < ladder.ranks().size()) {
                Rank next = ladder.ranks().get(current + 1);
                // A seasonal rank is measured against this ladder's season points.
                long have = next.seasonal() ? RankEngine.seasonPoints(settings, ladder, progress) : points;
                line.m_7220_(Component.m_237110_("message.bsp_rankup.rank.ladder_next",
                        next.displayName(), next.points(), Math.max(0, next.points() - have)));
            } else if (!ladder.ranks().isEmpty()) {
                // An empty ladder has current -1 and size 0, so it gets neither a next-rank line
                // nor a top line.
                line.m_7220_(Component.m_237115_("message.bsp_rankup.rank.ladder_top"));
            }
            out.add(line.m_130940_(ChatFormatting.AQUA));
        }

        // Signals are listed once, after all ladders.
        signalLines(settings, progress, out);
        awardsLine(settings, progress, out);
        tail(progress, out);
        return out;
    }

    /** The awards line, however many ladders the rest is split across. */
    private static void awardsLine(Settings settings, Progress progress, List<Component> out) {
        List<String> names = new ArrayList<>();
        // Award groups the settings no longer define are shown by their raw key. Names follow the
        // key order of the awards map.
        for (String group : progress.awards().keySet()) {
            Award a = settings.award(group);
            names.add(a == null ? group : a.displayName());
        }
        if (!names.isEmpty()) {
            out.add(Component.m_237110_("message.bsp_rankup.rank.awards", String.join(", ", names))
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /** One line per signal that is earning or counting something. */
    private static void signalLines(Settings settings, Progress progress, List<Component> out) {
        for (Signal s : Signal.values()) {
            var setting = settings.signal(s);
            long count = progress.count(s);
            // A disabled signal is never shown. An enabled one needs a nonzero count or a nonzero
            // points setting, so a signal worth 5 points with count 0 still gets a line.
            if (setting.on() && (count != 0 || setting.points() != 0)) {
                MutableComponent line = Component.m_237110_("message.bsp_rankup.rank.signal",
                        Component.m_237115_("signal.bsp_rankup." + s.key()), count, setting.pointsFor(count));
                out.add(line.m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /** Bonus points and pending entries, which belong to no single ladder. */
    private static void tail(Progress progress, List<Component> out) {
        // Any nonzero bonus is printed, negative values included.
        if (progress.bonus() != 0) {
            out.add(Component.m_237110_("message.bsp_rankup.rank.bonus", progress.bonus())
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (!progress.pending().isEmpty()) {
            out.add(Component.m_237110_("message.bsp_rankup.rank.pending", progress.pending().size())
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    private static List<Component> oneLadder(Settings settings, Progress progress, String name) {
        long points = RankEngine.points(settings, progress);
        // The single-ladder layout uses the one stored rank and looks it up in settings.ranks(),
        // rather than asking RankEngine for a per-ladder rank.
        int current = settings.indexOf(progress.rank());
        List<Component> out = new ArrayList<>();

        if (current < 0) {
            MutableComponent line = Component.m_237110_("message.bsp_rankup.rank.none", name, points);
            out.add(line.m_130940_(ChatFormatting.AQUA));
        } else {
            Rank rank = settings.ranks().get(current);
            MutableComponent line = Component.m_237110_("message.bsp_rankup.rank.header", name,
                    rank.displayName(), current + 1, settings.ranks().size(), points);
            out.add(line.m_130940_(ChatFormatting.AQUA));
        }

        if (current + 1 < settings.ranks().size()) {
            Rank next = settings.ranks().get(current + 1);
            // A seasonal next rank is compared against season points instead of the overall total.
            long have = next.seasonal() ? RankEngine.seasonPoints(settings, progress) : points;
            MutableComponent line = Component.m_237110_("message.bsp_rankup.rank.next",
                    next.displayName(), next.points(), Math.max(0, next.points() - have));
            out.add(line.m_130940_(ChatFormatting.GRAY));
        } else if (!settings.ranks().isEmpty()) {
            out.add(Component.m_237115_("message.bsp_rankup.rank.top").m_130940_(ChatFormatting.GOLD));
        }

        signalLines(settings, progress, out);

        // The season line is only shown when some rank is seasonal.
        if (settings.ranks().stream().anyMatch(Rank::seasonal) && progress.seasonBase() != 0) {
            // Besides a seasonal rank, a nonzero seasonBase is also required before the season
            // total is printed.
            MutableComponent line = Component.m_237110_("message.bsp_rankup.rank.season",
                    RankEngine.seasonPoints(settings, progress));
            out.add(line.m_130940_(ChatFormatting.GRAY));
        }

        tail(progress, out);
        return out;
    }

    static boolean canSee(CommandSourceStack source) {
        // A player source passes only through BspCore.isAdmin, whatever its permission level. Any
        // other source, such as the console, falls back to m_6761_(2).
        return source.m_81373_() instanceof ServerPlayer p
                ? BspCore.isAdmin(p) : source.m_6761_(2);
    }

}
