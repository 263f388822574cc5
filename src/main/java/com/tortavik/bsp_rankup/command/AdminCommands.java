/*
 * Builds the admin command tree under /rankup, through which server admins inspect and edit
 * ladders, rungs, awards, rewards, signals, options, chat prefixes and player progress. onRegister
 * creates one literal root guarded by isAdmin and attaches every subcommand to it. Edit leaves
 * read their arguments from the context, pass them to AdminEdits, and turn the returned Reply into
 * a message and a result of 1 or 0 through reply. Listing leaves read the current Settings from
 * SettingsLedger each time they run and print one line per entry. The static suggestion providers
 * also re-read settings on every completion, so newly added groups and ladders show up without
 * registering the commands again.
 */
package com.tortavik.bsp_rankup.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.prefix.Legacy;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The admin commands under {@code /rankup}.
 */
public final class AdminCommands {

    /** Groups from every ladder and every award, so any of them tab-completes. */
    private static final SuggestionProvider<CommandSourceStack> GROUPS = (ctx, b) -> {
        // Settings are fetched on each completion request, not when the provider is created, so
        // suggestions follow edits made after registration.
        Settings settings = SettingsLedger.settings(ctx.getSource().m_81377_());
        List<String> groups = new ArrayList<>();
        // A group used on more than one ladder, or as both a rung and an award, is added once per
        // use; the list is not de-duplicated here.
        settings.ladders().forEach(l -> l.ranks().forEach(r -> groups.add(r.group())));
        settings.awards().forEach(a -> groups.add(a.group()));
        return SharedSuggestionProvider.m_82970_(groups, b);
    };

    /**
     * Only rung groups from the ladders, no awards; it serves /rankup set, which accepts only
     * groups that some ladder contains.
     */
    private static final SuggestionProvider<CommandSourceStack> RUNGS = (ctx, b) -> {
        List<String> names = new ArrayList<>();
        SettingsLedger.settings(ctx.getSource().m_81377_()).ladders()
                .forEach(l -> l.ranks().forEach(r -> names.add(r.group())));
        return SharedSuggestionProvider.m_82970_(names, b);
    };

    /**
     * Suggests the names of the configured ladders, in settings order.
     */
    private static final SuggestionProvider<CommandSourceStack> LADDERS = (ctx, b) -> SharedSuggestionProvider.m_82981_(SettingsLedger
            .settings(ctx.getSource().m_81377_()).ladders().stream().map(Ladder::name), b);

    /**
     * Suggests award groups only, for the award subcommands that take an existing award.
     */
    private static final SuggestionProvider<CommandSourceStack> AWARDS = (ctx, b) -> SharedSuggestionProvider.m_82981_(SettingsLedger
            .settings(ctx.getSource().m_81377_()).awards().stream().map(Award::group), b);

    /**
     * Offers the word all ahead of every signal key; it serves the greedy signals argument of the
     * two counts commands.
     */
    private static final SuggestionProvider<CommandSourceStack> COUNTS = (ctx, b) -> {
        List<String> options = new ArrayList<>(List.of("all"));
        for (Signal sig : Signal.values()) options.add(sig.key());
        return SharedSuggestionProvider.m_82970_(options, b);
    };

    /**
     * Signal keys alone, without all, because each signal subcommand edits one signal.
     */
    private static final SuggestionProvider<CommandSourceStack> SIGNALS = (ctx, b) -> SharedSuggestionProvider.m_82981_(Arrays.stream(Signal.values())
            .map(Signal::key), b);

    /**
     * Every item id registered in the Forge item registry, for reward add item.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEMS = (ctx, b) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ITEMS.getKeys(),
            b);

    /**
     * Kit ids as BspCore reports them for this server.
     */
    private static final SuggestionProvider<CommandSourceStack> KITS = (ctx, b) -> SharedSuggestionProvider.m_82981_(
            BspCore.kits(ctx.getSource().m_81377_()).stream().map(BspCore.KitInfo::id), b);

    /**
     * Suggestions come from the server's player list, but the player argument is a plain word, so
     * names outside that list are still accepted and resolved later by find.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, b) -> SharedSuggestionProvider.m_82967_(
            ctx.getSource().m_81377_().m_6846_().m_11291_(), b);

    private AdminCommands() {}

    /** Players are checked through BspCore; other sources need permission level 2. */
    public static boolean isAdmin(CommandSourceStack source) {
        // A source whose entity is a ServerPlayer is judged only by BspCore, whatever its
        // permission level; the console and other non-player sources need level 2. Because the
        // root requires this, the check gates every subcommand.
        return (source.m_81373_() instanceof ServerPlayer p) ? BspCore.isAdmin(p) : source.m_6761_(2);
    }

    /**
     * Builds the whole tree and registers it once at the end. Each signal edit passes
     * AdminEdits.signal a function that rebuilds the SignalSetting, replacing only on, points, or
     * points and per, and copying the rest from the current setting s.
     */
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // A requirement on the root covers all children, since Brigadier has to pass the root
        // before it reaches them.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("rankup")
                .requires(AdminCommands::isAdmin);

        // Opens the admin panel.
        root.then(Commands.m_82127_("admin")
                .executes(ctx -> { AdminSync.open(ctx.getSource().m_81375_()); return 1; }));

        // Info and reload.
        root.then(Commands.m_82127_("info").executes(ctx -> info(ctx.getSource())));
        // Looks LuckPerms up again and re-checks online players; it does not reload the settings.
        root.then(Commands.m_82127_("reload").executes(ctx -> reload(ctx.getSource())));

        // Player edits.
        root.then(Commands.m_82127_("set")
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                        .then(Commands.m_82129_("group", StringArgumentType.word()).suggests(RUNGS)
                                .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "group"))))));
        // longArg has no lower bound here, so a negative amount reaches playerAdd unchanged and
        // can take points away.
        root.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                        .then(Commands.m_82129_("points", LongArgumentType.longArg())
                                .executes(ctx -> withPlayer(ctx, who -> AdminEdits.playerAdd(ctx.getSource().m_81377_(), who,
                                        LongArgumentType.getLong(ctx, "points")))))));
        // Takes only the player; what gets reset is up to playerReset.
        root.then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                        .executes(ctx -> withPlayer(ctx, who -> AdminEdits.playerReset(ctx.getSource().m_81377_(), who)))));

        // Rungs, without naming a ladder.
        LiteralArgumentBuilder<CommandSourceStack> ladder = Commands.m_82127_("ladder");
        // Lists settings.ranks(), which info reports as the rungs of the first ladder, so this
        // branch works on that ladder without naming it.
        ladder.then(Commands.m_82127_("list").executes(ctx -> ladderList(ctx.getSource())));
        // The optional display name is a second executes branch on a greedy string, so it may hold
        // spaces and must come last; leaving it off passes null to ladderAdd.
        ladder.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("newgroup", StringArgumentType.word())
                        .then(Commands.m_82129_("points", LongArgumentType.longArg(0))
                                .executes(ctx -> reply(ctx, AdminEdits.ladderAdd(ctx.getSource().m_81377_(),
                                        StringArgumentType.getString(ctx, "newgroup"), LongArgumentType.getLong(ctx, "points"), null)))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(ctx -> reply(ctx, AdminEdits.ladderAdd(ctx.getSource().m_81377_(),
                                                StringArgumentType.getString(ctx, "newgroup"),
                                                LongArgumentType.getLong(ctx, "points"),
                                                StringArgumentType.getString(ctx, "name"))))))));
        // group(ctx) lower-cases the input, so a group typed as Knight is removed as knight.
        ladder.then(Commands.m_82127_("remove").then(group().executes(
                ctx -> reply(ctx, AdminEdits.ladderRemove(server(ctx), group(ctx))))));
        // longArg(0) rejects negative thresholds before ladderPoints is called.
        ladder.then(Commands.m_82127_("points").then(group()
                .then(Commands.m_82129_("points", LongArgumentType.longArg(0))
                        .executes(ctx -> reply(ctx, AdminEdits.ladderPoints(server(ctx), group(ctx),
                                LongArgumentType.getLong(ctx, "points")))))));
        // The name is a greedy string, so the whole rest of the line becomes the display name.
        ladder.then(Commands.m_82127_("name").then(group()
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(ctx -> reply(ctx, AdminEdits.ladderName(server(ctx), group(ctx),
                                StringArgumentType.getString(ctx, "name")))))));
        // Marks a rung as seasonal or not; ladderList shows the flag as ", seasonal".
        ladder.then(Commands.m_82127_("seasonal").then(group()
                .then(Commands.m_82129_("seasonal", BoolArgumentType.bool())
                        .executes(ctx -> reply(ctx, AdminEdits.ladderSeasonal(server(ctx), group(ctx),
                                BoolArgumentType.getBool(ctx, "seasonal")))))));
        // The rung position is 1-based with minimum 1, matching the numbers ladderList prints; any
        // upper bound is left to ladderMove.
        ladder.then(Commands.m_82127_("move").then(group()
                .then(Commands.m_82129_("rung", IntegerArgumentType.integer(1))
                        .executes(ctx -> reply(ctx, AdminEdits.ladderMove(server(ctx), group(ctx),
                                IntegerArgumentType.getInteger(ctx, "rung")))))));
        // Takes no argument and calls the one-argument ladderImport; ladders import <ladder> below
        // calls the overload with a ladder name.
        ladder.then(Commands.m_82127_("import")
                .executes(ctx -> reply(ctx, AdminEdits.ladderImport(server(ctx)))));
        // Brigadier's then builds the child node at the moment it is attached, so a builder must
        // receive all its children first; the same holds for ladders, award, reward, rewardAdd,
        // option, announce, image, clear, note and prefix below.
        root.then(ladder);

        // Named ladders.
        LiteralArgumentBuilder<CommandSourceStack> ladders = Commands.m_82127_("ladders")
                .executes(ctx -> laddersList(ctx.getSource()));
        // A bare /rankup ladders runs laddersList; add takes the new ladder's name and a track
        // word, both single words.
        ladders.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("newladder", StringArgumentType.word())
                        .then(Commands.m_82129_("track", StringArgumentType.word())
                                .executes(ctx -> reply(ctx, AdminEdits.laddersAdd(server(ctx),
                                        StringArgumentType.getString(ctx, "newladder"),
                                        StringArgumentType.getString(ctx, "track")))))));
        // ladderName(ctx) lower-cases the ladder argument, as group(ctx) does for groups.
        ladders.then(Commands.m_82127_("remove")
                .then(ladderArg().executes(ctx -> reply(ctx, AdminEdits.laddersRemove(server(ctx), ladderName(ctx))))));
        // The new name is passed as typed, without lower-casing, unlike the ladder it renames.
        ladders.then(Commands.m_82127_("rename")
                .then(ladderArg().then(Commands.m_82129_("newname", StringArgumentType.word())
                        .executes(ctx -> reply(ctx, AdminEdits.laddersRename(server(ctx), ladderName(ctx),
                                StringArgumentType.getString(ctx, "newname")))))));
        // Points an existing ladder at another track by name.
        ladders.then(Commands.m_82127_("track")
                .then(ladderArg().then(Commands.m_82129_("track", StringArgumentType.word())
                        .executes(ctx -> reply(ctx, AdminEdits.laddersTrack(server(ctx), ladderName(ctx),
                                StringArgumentType.getString(ctx, "track")))))));
        // A greedy string, so several signal keys separated by spaces fit in one command; parsing
        // them is left to laddersCounts.
        ladders.then(Commands.m_82127_("counts")
                .then(ladderArg().then(Commands.m_82129_("signals", StringArgumentType.greedyString())
                        .suggests(COUNTS)
                        .executes(ctx -> reply(ctx, AdminEdits.laddersCounts(server(ctx), ladderName(ctx),
                                StringArgumentType.getString(ctx, "signals")))))));
        // IntegerArgumentType.integer() has no bounds, so negative priorities are allowed.
        ladders.then(Commands.m_82127_("titlepriority")
                .then(ladderArg().then(Commands.m_82129_("priority", IntegerArgumentType.integer())
                        .executes(ctx -> reply(ctx, AdminEdits.laddersTitlePriority(server(ctx), ladderName(ctx),
                                IntegerArgumentType.getInteger(ctx, "priority")))))));
        // Prints the rungs of the named ladder through rungList.
        ladders.then(Commands.m_82127_("rungs")
                .then(ladderArg().executes(ctx -> rungList(ctx.getSource(), ladderName(ctx)))));
        // The same as ladder add, except that the ladder name comes first and goes to the
        // ladderAdd overload that takes it.
        ladders.then(Commands.m_82127_("addrung")
                .then(ladderArg().then(Commands.m_82129_("newgroup", StringArgumentType.word())
                        .then(Commands.m_82129_("points", LongArgumentType.longArg(0))
                                .executes(ctx -> reply(ctx, AdminEdits.ladderAdd(server(ctx), ladderName(ctx),
                                        StringArgumentType.getString(ctx, "newgroup"),
                                        LongArgumentType.getLong(ctx, "points"), null)))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(ctx -> reply(ctx, AdminEdits.ladderAdd(server(ctx), ladderName(ctx),
                                                StringArgumentType.getString(ctx, "newgroup"),
                                                LongArgumentType.getLong(ctx, "points"),
                                                StringArgumentType.getString(ctx, "name")))))))));
        // Imports into the named ladder.
        ladders.then(Commands.m_82127_("import")
                .then(ladderArg().executes(ctx -> reply(ctx, AdminEdits.ladderImport(server(ctx), ladderName(ctx))))));
        // Attached only after all its children are in place.
        root.then(ladders);

        // Awards.
        LiteralArgumentBuilder<CommandSourceStack> award = Commands.m_82127_("award")
                .executes(ctx -> awardList(ctx.getSource()));
        // A bare /rankup award lists awards; add mirrors ladder add, with null for a missing name.
        award.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("newgroup", StringArgumentType.word())
                        .then(Commands.m_82129_("points", LongArgumentType.longArg(0))
                                .executes(ctx -> reply(ctx, AdminEdits.awardAdd(server(ctx),
                                        StringArgumentType.getString(ctx, "newgroup"), LongArgumentType.getLong(ctx, "points"), null)))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(ctx -> reply(ctx, AdminEdits.awardAdd(server(ctx),
                                                StringArgumentType.getString(ctx, "newgroup"),
                                                LongArgumentType.getLong(ctx, "points"),
                                                StringArgumentType.getString(ctx, "name"))))))));
        // awardGroup(ctx) lower-cases the award argument before the lookup.
        award.then(Commands.m_82127_("remove").then(awardArg().executes(
                ctx -> reply(ctx, AdminEdits.awardRemove(server(ctx), awardGroup(ctx))))));
        // Registers give and take from one template; the enhanced-for variable is a fresh
        // effectively final variable on each pass, so each lambda keeps its own value of give.
        for (boolean give : new boolean[] { true, false }) {
            award.then(Commands.m_82127_(give ? "give" : "take")
                    .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                            .then(awardArg().executes(ctx -> awardByHand(ctx, give)))));
        }
        // longArg(0) keeps award thresholds at zero or more.
        award.then(Commands.m_82127_("points").then(awardArg()
                .then(Commands.m_82129_("points", LongArgumentType.longArg(0))
                        .executes(ctx -> reply(ctx, AdminEdits.awardPoints(server(ctx), awardGroup(ctx),
                                LongArgumentType.getLong(ctx, "points")))))));
        // The whole rest of the line becomes the award's display name.
        award.then(Commands.m_82127_("name").then(awardArg()
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(ctx -> reply(ctx, AdminEdits.awardName(server(ctx), awardGroup(ctx),
                                StringArgumentType.getString(ctx, "name")))))));
        // Same greedy signal list as ladders counts, parsed by awardCounts.
        award.then(Commands.m_82127_("counts").then(awardArg()
                .then(Commands.m_82129_("signals", StringArgumentType.greedyString()).suggests(COUNTS)
                        .executes(ctx -> reply(ctx, AdminEdits.awardCounts(server(ctx), awardGroup(ctx),
                                StringArgumentType.getString(ctx, "signals")))))));
        // awardList shows a seasonal award as taken back each season.
        award.then(Commands.m_82127_("seasonal").then(awardArg()
                .then(Commands.m_82129_("seasonal", BoolArgumentType.bool())
                        .executes(ctx -> reply(ctx, AdminEdits.awardSeasonal(server(ctx), awardGroup(ctx),
                                BoolArgumentType.getBool(ctx, "seasonal")))))));
        // Attached after give and take were added in the loop.
        root.then(award);

        // Rewards, attached to a rung or an award by its group.
        LiteralArgumentBuilder<CommandSourceStack> reward = Commands.m_82127_("reward");
        // rewardList takes the context itself, so it is passed as a method reference.
        reward.then(Commands.m_82127_("list").then(group().executes(AdminCommands::rewardList)));
        // Removes every reward of the rung or award.
        reward.then(Commands.m_82127_("clear").then(group()
                .executes(ctx -> reply(ctx, AdminEdits.rewardClear(server(ctx), group(ctx))))));
        // The number is 1-based and matches the numbering rewardList prints.
        reward.then(Commands.m_82127_("remove").then(group()
                .then(Commands.m_82129_("number", IntegerArgumentType.integer(1))
                        .executes(ctx -> reply(ctx, AdminEdits.rewardRemove(server(ctx), group(ctx),
                                IntegerArgumentType.getInteger(ctx, "number")))))));
        // Built as its own builder so the long branch chain can be assembled before it is attached
        // at the next step.
        LiteralArgumentBuilder<CommandSourceStack> rewardAdd = Commands.m_82127_("add");
        // Takes one group, then a literal for each reward kind. Coins and pieces need at least 1.
        // An item without a count gets 1, and an explicit count runs from 1 to 64 * 9 * 4 = 2304.
        // The item id is stored as its resource location string. item hand reads the item from the
        // command's player instead of an argument. title and command take the rest of the line as
        // text.
        rewardAdd.then(group()
                .then(Commands.m_82127_("coins").then(Commands.m_82129_("copper", LongArgumentType.longArg(1))
                        .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                Reward.coins(LongArgumentType.getLong(ctx, "copper")))))))
                .then(Commands.m_82127_("pieces").then(Commands.m_82129_("pieces", LongArgumentType.longArg(1))
                        .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                Reward.pieces(LongArgumentType.getLong(ctx, "pieces")))))))
                .then(Commands.m_82127_("item")
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_()).suggests(ITEMS)
                                .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                        Reward.item(ResourceLocationArgument.m_107011_(ctx, "item").toString(), 1))))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64 * 9 * 4))
                                        .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                                Reward.item(ResourceLocationArgument.m_107011_(ctx, "item").toString(),
                                                        IntegerArgumentType.getInteger(ctx, "count")))))))
                        .then(Commands.m_82127_("hand")
                                .executes(ctx -> reply(ctx, AdminEdits.rewardFromHand(ctx.getSource().m_81375_(), group(ctx))))))
                .then(Commands.m_82127_("title")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                        Reward.title(StringArgumentType.getString(ctx, "text")))))))
                .then(Commands.m_82127_("command")
                        .then(Commands.m_82129_("command", StringArgumentType.greedyString())
                                .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                        Reward.command(StringArgumentType.getString(ctx, "command")))))))
                .then(Commands.m_82127_("kit")
                        .then(Commands.m_82129_("kit", StringArgumentType.word()).suggests(KITS)
                                .executes(ctx -> reply(ctx, AdminEdits.rewardAdd(server(ctx), group(ctx),
                                        Reward.kit(StringArgumentType.getString(ctx, "kit"))))))));
        // Attached only now, after all reward kinds are in place.
        reward.then(rewardAdd);
        // The reward branch is complete at this point.
        root.then(reward);

        // Signals.
        root.then(Commands.m_82127_("signal")
                .executes(ctx -> signalList(ctx.getSource()))
                .then(Commands.m_82129_("signal", StringArgumentType.word()).suggests(SIGNALS)
                        .then(Commands.m_82127_("on").executes(ctx -> reply(ctx, AdminEdits.signal(server(ctx),
                                signal(ctx), s -> new SignalSetting(true, s.points(), s.per())))))
                        .then(Commands.m_82127_("off").executes(ctx -> reply(ctx, AdminEdits.signal(server(ctx),
                                signal(ctx), s -> new SignalSetting(false, s.points(), s.per())))))
                        .then(Commands.m_82127_("points").then(Commands.m_82129_("points", LongArgumentType.longArg())
                                .executes(ctx -> reply(ctx, AdminEdits.signal(server(ctx), signal(ctx),
                                        s -> new SignalSetting(s.on(),
                                                LongArgumentType.getLong(ctx, "points"), s.per()))))
                                .then(Commands.m_82127_("per").then(Commands.m_82129_("per", LongArgumentType.longArg(1))
                                        .executes(ctx -> reply(ctx, AdminEdits.signal(server(ctx), signal(ctx),
                                                s -> new SignalSetting(s.on(),
                                                        LongArgumentType.getLong(ctx, "points"),
                                                        LongArgumentType.getLong(ctx, "per")))))))))));

        // Options.
        LiteralArgumentBuilder<CommandSourceStack> option = Commands.m_82127_("option");
        // Sets the option's track word as typed, without lower-casing.
        option.then(Commands.m_82127_("track").then(Commands.m_82129_("track", StringArgumentType.word())
                .executes(ctx -> reply(ctx, AdminEdits.optionTrack(server(ctx), StringArgumentType.getString(ctx, "track"))))));
        // One literal per Settings.Announce constant, so a new constant gets its own subcommand
        // without a change here.
        LiteralArgumentBuilder<CommandSourceStack> announce = Commands.m_82127_("announce");
        // Locale.ROOT keeps the literal the same whatever the server's default locale; the
        // constant's own name, not the lower-cased one, goes to optionAnnounce.
        for (Settings.Announce a : Settings.Announce.values()) {
            announce.then(Commands.m_82127_(a.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> reply(ctx, AdminEdits.optionAnnounce(server(ctx), a.name()))));
        }
        // Attached after the loop has added every announce literal.
        option.then(announce);
        // Minutes run from 0 up, with no upper bound.
        option.then(Commands.m_82127_("cooldown").then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0))
                .executes(ctx -> reply(ctx, AdminEdits.optionCooldown(server(ctx), IntegerArgumentType.getInteger(ctx, "minutes"))))));
        // Unbounded integer, like the ladder-level title priority.
        option.then(Commands.m_82127_("titlepriority").then(Commands.m_82129_("priority", IntegerArgumentType.integer())
                .executes(ctx -> reply(ctx, AdminEdits.optionTitlePriority(server(ctx), IntegerArgumentType.getInteger(ctx, "priority"))))));
        // A true/false switch passed straight to optionRewardsAgain.
        option.then(Commands.m_82127_("rewardsagain").then(Commands.m_82129_("again", BoolArgumentType.bool())
                .executes(ctx -> reply(ctx, AdminEdits.optionRewardsAgain(server(ctx),
                        BoolArgumentType.getBool(ctx, "again"))))));
        // A true/false switch passed straight to optionShowPrefixes.
        option.then(Commands.m_82127_("showprefixes").then(Commands.m_82129_("show", BoolArgumentType.bool())
                .executes(ctx -> reply(ctx, AdminEdits.optionShowPrefixes(server(ctx),
                        BoolArgumentType.getBool(ctx, "show"))))));
        // The tellservers literal calls optionTellOtherServers; info shows the result through
        // AdminSync.messagingLine.
        option.then(Commands.m_82127_("tellservers").then(Commands.m_82129_("tell", BoolArgumentType.bool())
                .executes(ctx -> reply(ctx, AdminEdits.optionTellOtherServers(server(ctx),
                        BoolArgumentType.getBool(ctx, "tell"))))));
        // All option branches are built at this point.
        root.then(option);

        // Prefixes and PNG chat images.
        LiteralArgumentBuilder<CommandSourceStack> prefix = Commands.m_82127_("prefix");
        // Lists every prefix source with its image, through prefixList.
        prefix.then(Commands.m_82127_("list").executes(ctx -> prefixList(ctx.getSource())));
        // Scans the image folder through prefixFiles.
        prefix.then(Commands.m_82127_("files").executes(ctx -> prefixFiles(ctx.getSource())));
        // Collects one child per kind in the loop below.
        LiteralArgumentBuilder<CommandSourceStack> image = Commands.m_82127_("image");
        // Collects one child per kind in the loop below.
        LiteralArgumentBuilder<CommandSourceStack> clear = Commands.m_82127_("clear");
        // Collects one child per kind in the loop below.
        LiteralArgumentBuilder<CommandSourceStack> note = Commands.m_82127_("note");
        // For each kind, the key passed on is kind + ":" + group, so /rankup prefix image title
        // vip crown.png sends key title:vip and file crown.png. This group argument is neither
        // suggested nor lower-cased, unlike group().
        for (String kind : new String[] { "title", "group", "suffix" }) {
            image.then(Commands.m_82127_(kind)
                    .then(Commands.m_82129_("group", StringArgumentType.word())
                            .then(Commands.m_82129_("file", StringArgumentType.greedyString())
                                    .executes(ctx -> reply(ctx, AdminEdits.prefixImage(server(ctx), kind + ":"
                                            + StringArgumentType.getString(ctx, "group"), StringArgumentType.getString(ctx, "file")))))));
            // Clears by the same kind:group key that image sets.
            clear.then(Commands.m_82127_(kind)
                    .then(Commands.m_82129_("group", StringArgumentType.word())
                            .executes(ctx -> reply(ctx, AdminEdits.prefixClear(server(ctx), kind + ":"
                                    + StringArgumentType.getString(ctx, "group"))))));
            // Leaving the text off sets an empty note.
            note.then(Commands.m_82127_(kind)
                    .then(Commands.m_82129_("group", StringArgumentType.word())
                            .executes(ctx -> reply(ctx, AdminEdits.prefixNote(server(ctx), kind + ":"
                                    + StringArgumentType.getString(ctx, "group"), "")))
                            .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                    .executes(ctx -> reply(ctx, AdminEdits.prefixNote(server(ctx), kind + ":"
                                            + StringArgumentType.getString(ctx, "group"),
                                            StringArgumentType.getString(ctx, "text")))))));
        }
        // Attached after the loop has added all three kinds.
        prefix.then(image);
        // Attached after the loop has added all three kinds.
        prefix.then(clear);
        // Attached after the loop has added all three kinds.
        prefix.then(note);
        // The prefix branch is complete at this point.
        root.then(prefix);

        // Export and import by name.
        root.then(Commands.m_82127_("export")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> reply(ctx, AdminEdits.export(server(ctx), StringArgumentType.getString(ctx, "name"))))));
        // Both export and import take a single-word name, so names with spaces cannot be given.
        root.then(Commands.m_82127_("import")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> reply(ctx, AdminEdits.importFile(server(ctx),
                                StringArgumentType.getString(ctx, "name"))))));

        // Registration comes last, once the tree is complete.
        d.register(root);
    }

    // ---------------------------------------------------------------- prefixes

    /** Every prefix that can show up in chat, and the image on it if it has one. */
    private static int prefixList(CommandSourceStack source) {
        // Collects prefixes from rung and award TITLE rewards and from LuckPerms group prefixes
        // and suffixes, then prints one line per source.
        MinecraftServer server = source.m_81377_();
        Settings settings = SettingsLedger.settings(server);
        // Settings supply the reward titles; the LuckPerms group prefix and suffix maps are passed
        // in beside them.
        List<PrefixDisplay.Source> sources = PrefixDisplay.sources(settings,
                PrefixDisplay.groupPrefixes(), PrefixDisplay.groupSuffixes());
        // Returns 0 when there is nothing to list, after telling the admin the three ways to
        // create a prefix.
        if (sources.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No prefixes: give a rung or an award a TITLE reward, or a LuckPerms group a prefix or suffix"), false);
            return 0;
        }
        for (PrefixDisplay.Source s : sources) {
            // Shows "text" when a source has no image; otherwise the file name, followed by (not
            // in folder) when the image id is not found in the prefix folder.
            String shown = s.image() == null ? "text"
                    : s.image().file() + (PrefixImages.inFolder(s.image().id()) ? "" : " (not in folder)");
            // A key such as title:vip is printed as title vip, the way it is typed after prefix
            // image.
            String key = s.key().replace(':', ' ');
            // Quotes the note only when it is not empty, so a cleared note adds nothing to the
            // line.
            final String note = s.note().isEmpty() ? "" : "  \"" + s.note() + "\"";
            // The prefix text goes through Legacy.parse, so it appears as it does in chat rather
            // than as the raw stored string.
            source.m_288197_(() -> Component.m_237113_(key + "  ")
                    .m_7220_(Legacy.parse(s.text()))
                    .m_7220_(Component.m_237113_("  " + s.rankName() + ": " + shown + note)), false);
        }
        // The result is the number of listed sources.
        return sources.size();
    }

    /** The PNGs in the prefix folder, and whether each one is usable. */
    private static int prefixFiles(CommandSourceStack source) {
        // Each entry is already marked usable or carries a problem text.
        List<PrefixImages.FileInfo> files = PrefixImages.scan();
        // Names the folder so the admin knows where to put files.
        if (files.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No PNG files in " + PrefixImages.folder()), false);
            return 0;
        }
        for (PrefixImages.FileInfo f : files) {
            // A usable file shows its size and the width it takes in chat, such as 16 x 16 with
            // the width from PrefixImages.drawnWidth; an unusable one shows its problem.
            source.m_288197_(() -> Component.m_237113_(f.name() + ": " + (f.usable()
                    ? f.width() + " x " + f.height() + ", "
                            + PrefixImages.drawnWidth(f.width(), f.height()) + " px wide in chat"
                    : f.problem())), false);
        }
        // The result counts all files, usable or not.
        return files.size();
    }

    // ------------------------------------------------------------------ player

    /** playerSet answers through a callback, so the reply is sent from there. */
    private static int set(CommandSourceStack source, String who, String group) {
        // find has already reported the error if the player was not found.
        Optional<UUID> player = find(source, who);
        if (player.isEmpty()) return 0;
        // Only groups on some ladder are accepted, so an award group is refused here before any
        // edit starts.
        if (SettingsLedger.settings(source.m_81377_()).ladderOf(group) == null) {
            source.m_81352_(Component.m_237113_("No rung called " + group + ". /rankup ladders shows the ladders."));
            return 0;
        }
        // The result comes later through the callback, so the 1 returned below means the request
        // was handed on, not that it succeeded.
        AdminEdits.playerSet(source.m_81377_(), player.get(), group, reply -> {
            // This callback handles ok and failed replies the way reply does, but sends nothing
            // back as a result value.
            if (reply.ok()) source.m_288197_(() -> Component.m_237113_(reply.text()), true);
            else source.m_81352_(Component.m_237113_(reply.text()));
        });
        return 1;
    }

    /** award give / take: the player is looked up by name, then the reply comes through the callback. */
    private static int awardByHand(CommandContext<CommandSourceStack> ctx, boolean give) {
        // Follows the same steps as set: resolve the player, then let the callback report.
        CommandSourceStack source = ctx.getSource();
        Optional<UUID> player = find(source, StringArgumentType.getString(ctx, "player"));
        if (player.isEmpty()) return 0;
        // One callback serves both give and take.
        Consumer<Reply> answer = reply -> {
            if (reply.ok()) source.m_288197_(() -> Component.m_237113_(reply.text()), true);
            else source.m_81352_(Component.m_237113_(reply.text()));
        };
        // awardGroup(ctx) lower-cases the award argument in either branch.
        if (give) AdminEdits.awardGive(source.m_81377_(), player.get(), awardGroup(ctx), answer);
        else AdminEdits.awardTake(source.m_81377_(), player.get(), awardGroup(ctx), answer);
        // Returning 1 only means the edit was handed on; failure is reported through the callback.
        return 1;
    }

    /** Resolve the player argument (online here, known here, or a uuid), then edit. */
    private static int withPlayer(CommandContext<CommandSourceStack> ctx, Function<UUID, Reply> edit) {
        // Resolves the player through find, which reports a miss itself.
        Optional<UUID> player = find(ctx.getSource(), StringArgumentType.getString(ctx, "player"));
        // A missing player gives 0 without running the edit; otherwise the edit's Reply decides
        // between 1 and 0.
        return player.isEmpty() ? 0 : reply(ctx, edit.apply(player.get()));
    }

    /** Looks the player up and reports it when none is found. */
    private static Optional<UUID> find(CommandSourceStack source, String who) {
        // AdminEdits.find does the lookup; this wrapper only adds the message on a miss.
        Optional<UUID> player = AdminEdits.find(source.m_81377_(), who);
        // The message lists the three forms the lookup takes, so the admin can retry with a uuid.
        if (player.isEmpty()) source.m_81352_(Component.m_237113_(
                "No player called " + who + " (online here, known to this server, or a uuid)"));
        // Callers only test for empty; the message has already gone out.
        return player;
    }

    // ----------------------------------------------------------------- ladder

    private static int ladderList(CommandSourceStack source) {
        // Reads the first ladder through settings.ranks() and settings.track().
        Settings settings = SettingsLedger.settings(source.m_81377_());
        // An empty ladder still returns 1, since the command ran and gave guidance.
        if (settings.ranks().isEmpty()) {
            // Names the first ladder's track in the import hint.
            source.m_288197_(() -> Component.m_237113_(
                    "The ladder is empty. /rankup ladder add <group> <points> [name], or /rankup ladder import from track "
                            + settings.track()), false);
            // The empty case counts as success.
            return 1;
        }
        // A header with the track and rung count comes before the rungs.
        source.m_288197_(() -> Component.m_237113_("Ladder on track " + settings.track() + ", "
                + settings.ranks().size() + " rungs:"), false);
        // Numbering starts at 1 to match the rung argument of ladder move.
        for (int i = 0; i < settings.ranks().size(); i++) {
            // Rungs are read in list order.
            Rank r = settings.ranks().get(i);
            // A rung prints as, for example, 1. Knight (knight) at 100 points, 1 reward, seasonal;
            // the s is dropped only for exactly one reward.
            String line = (i + 1) + ". " + r.displayName() + " (" + r.group() + ") at " + r.points() + " points, "
                    + r.rewards().size() + " reward" + (r.rewards().size() == 1 ? "" : "s")
                    + (r.seasonal() ? ", seasonal" : "");
            // Each line is sent on its own.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of rungs.
        return settings.ranks().size();
    }

    /** reward list, by rung or award group. */
    private static int rewardList(CommandContext<CommandSourceStack> ctx) {
        // Reads the current settings for the lookup.
        Settings settings = SettingsLedger.settings(server(ctx));
        // rewardsOf looks the group up among rungs and awards; a null result means neither has it,
        // and the entry key is the label printed above the list.
        Map.Entry<String, List<Reward>> entry = AdminEdits.rewardsOf(settings, group(ctx));
        // An unknown group gives 0 and points to the two listing commands.
        if (entry == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No rung or award called " + group(ctx)
                    + ". /rankup ladders and /rankup award show them."));
            return 0;
        }
        // The label printed in the header comes from the entry key.
        String shown = entry.getKey();
        // The reward list attached to that rung or award.
        List<Reward> rewards = entry.getValue();
        // No rewards still counts as success and shows the syntax of reward add.
        if (rewards.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(shown + " gives nothing. /rankup reward add "
                    + group(ctx) + " coins|pieces|item|title|command|kit ..."), false);
            // The empty case counts as success.
            return 1;
        }
        // A header comes before the numbered rewards.
        ctx.getSource().m_288197_(() -> Component.m_237113_(shown + " gives:"), false);
        // Loops over the rewards in stored order.
        for (int i = 0; i < rewards.size(); i++) {
            // The 1-based number is the one reward remove takes.
            String line = (i + 1) + ". " + AdminEdits.describe(rewards.get(i));
            // Each line is sent on its own.
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of rewards.
        return rewards.size();
    }

    /**
     * Lists every ladder in settings order, marking the one at index 0 as first.
     */
    private static int laddersList(CommandSourceStack source) {
        // Reads the current settings.
        Settings settings = SettingsLedger.settings(source.m_81377_());
        // The header reads, for example, 1 ladder: or 3 ladders:.
        source.m_288197_(() -> Component.m_237113_(settings.ladders().size() + " ladder"
                + (settings.ladders().size() == 1 ? "" : "s") + ":"), false);
        // Loops over the ladders in settings order.
        for (int i = 0; i < settings.ladders().size(); i++) {
            // The ladder printed on this line.
            Ladder l = settings.ladders().get(i);
            // Each line gives the ladder's track, rung count, counted signals through
            // describeCounts, and title priority.
            String line = (i + 1) + ". " + l.name() + (i == 0 ? " (first)" : "") + " on track " + l.track()
                    + ", " + l.ranks().size() + " rung" + (l.ranks().size() == 1 ? "" : "s")
                    + ", counts " + AdminEdits.describeCounts(l.counts())
                    + ", titles at priority " + l.titlePriority();
            // Each line is sent on its own.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        // With no ladders only the header is printed and the result is 0.
        return settings.ladders().size();
    }

    /**
     * Same line format as ladderList, for a ladder given by name.
     */
    private static int rungList(CommandSourceStack source, String ladderName) {
        // Looks the ladder up by its lower-cased name.
        Ladder l = SettingsLedger.settings(source.m_81377_()).ladder(ladderName);
        // An unknown ladder gives 0 with a pointer to /rankup ladders.
        if (l == null) {
            source.m_81352_(Component.m_237113_("No ladder called " + ladderName + ". /rankup ladders shows them."));
            return 0;
        }
        // An empty ladder returns 1 and suggests addrung or import for that ladder.
        if (l.ranks().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Ladder " + l.name() + " is empty. /rankup ladders addrung "
                    + l.name() + " <group> <points> [name], or /rankup ladders import " + l.name()), false);
            // The empty case counts as success.
            return 1;
        }
        // A header with the ladder's name, track and rung count.
        source.m_288197_(() -> Component.m_237113_("Ladder " + l.name() + " on track " + l.track() + ", "
                + l.ranks().size() + " rungs:"), false);
        // Numbering starts at 1.
        for (int i = 0; i < l.ranks().size(); i++) {
            // The rung printed on this line.
            Rank r = l.ranks().get(i);
            // Same format as in ladderList.
            String line = (i + 1) + ". " + r.displayName() + " (" + r.group() + ") at " + r.points()
                    + " points, " + r.rewards().size() + " reward" + (r.rewards().size() == 1 ? "" : "s")
                    + (r.seasonal() ? ", seasonal" : "");
            // Each line is sent on its own.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of rungs.
        return l.ranks().size();
    }

    // ------------------------------------------------------------ award, signal

    private static int awardList(CommandSourceStack source) {
        // Reads the current settings.
        Settings settings = SettingsLedger.settings(source.m_81377_());
        // No awards still returns 1 and explains how to add one.
        if (settings.awards().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_(
                    "No awards. /rankup award add <group> <points> [name] makes a LuckPerms group on no ladder an award."), false);
            // The empty case counts as success.
            return 1;
        }
        // The header reads, for example, 1 award: or 2 awards:.
        source.m_288197_(() -> Component.m_237113_(settings.awards().size() + " award"
                + (settings.awards().size() == 1 ? "" : "s") + ":"), false);
        // Awards are printed without numbers, since no award command takes a position.
        for (Award a : settings.awards()) {
            // Each line shows the threshold, the counted signals, the reward count and, if
            // seasonal, that the award is taken back each season.
            String line = a.displayName() + " (" + a.group() + ") at " + a.points() + " points from "
                    + AdminEdits.describeCounts(a.counts()) + ", " + a.rewards().size() + " reward"
                    + (a.rewards().size() == 1 ? "" : "s")
                    + (a.seasonal() ? ", taken back each season" : "");
            // Each line is sent on its own.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of awards.
        return settings.awards().size();
    }

    /**
     * Prints every signal with its current setting.
     */
    private static int signalList(CommandSourceStack source) {
        // Reads the current settings.
        Settings settings = SettingsLedger.settings(source.m_81377_());
        // Every Signal constant is listed, whether it is on or off.
        for (Signal s : Signal.values()) {
            // Signals whose source is RANKUP get no tag; others get their source name lower-cased
            // with underscores as spaces, so a source named ABC_DEF shows as (abc def).
            String line = s.key() + ": " + AdminEdits.describe(s, settings.signal(s))
                    + (s.source() == Signal.Source.RANKUP ? "" : " (" + s.source().name().toLowerCase(Locale.ROOT).replace('_', ' ') + ")");
            // Each line is sent on its own.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of Signal constants.
        return Signal.values().length;
    }

    // --------------------------------------------------------------- info, reload

    /** A short status report: what is configured and what is reachable. */
    private static int info(CommandSourceStack source) {
        // Gathers settings, the progress ledger, LuckPerms and storage into five lines of status.
        MinecraftServer server = source.m_81377_();
        // Reads the current settings.
        Settings settings = SettingsLedger.settings(server);
        // Supplies the count of players with progress on this server.
        ProgressLedger ledger = ProgressLedger.get(server);
        // Counts the signals whose setting has on set, for the "N of M signals on" part.
        long onSignals = settings.signals().values().stream().filter(SignalSetting::on).count();
        // The first line gives ladder, award and signal counts, with the first ladder's track and
        // rung count.
        String summary = "BSP RankUp: "
                + settings.ladders().size() + " ladder" + (settings.ladders().size() == 1 ? "" : "s")
                + " (first: track " + settings.track() + ", " + settings.ranks().size() + " rungs), "
                + settings.awards().size() + " award" + (settings.awards().size() == 1 ? "" : "s") + ", "
                + onSignals + " of " + Signal.values().length + " signals on";
        // Holds the LuckPerms route in words for the second line.
        String route;
        // Any route other than FORGE or BUKKIT is reported as not reachable.
        switch (LuckPermsBridge.route()) {
            case FORGE -> route = "Forge edition";
            case BUKKIT -> route = "Bukkit plugin";
            default -> route = "not reachable (ranks are recorded here only)";
        }
        // The track part is added only when LuckPerms is present; an empty group list from
        // trackGroups is shown as missing or empty, and otherwise the groups are joined with >.
        List<String> lines = List.of(summary, "LuckPerms: " + route
                + (LuckPermsBridge.isPresent()
                ? ", track " + settings.track() + (LuckPermsBridge.trackGroups(settings.track()).isEmpty()
                        ? " missing or empty" : ": " + String.join(" > ", LuckPermsBridge.trackGroups(settings.track())))
                : ""),
                LuckPermsBridge.isPresent()
                        ? AdminSync.messagingLine(LuckPermsBridge.messagingName(), settings.tellOtherServers())
                        : "LuckPerms messaging: not reachable",
                "Players with progress on this server: " + ledger.all().size()
                        + "; announcements: " + settings.announce().name().toLowerCase(Locale.ROOT)
                        + "; kill cooldown " + settings.killCooldownMinutes() + " min"
                        + "; titles at priority " + settings.titlePriority(),
                "Storage: " + (Storage.active() == null
                ? "this server only (storage.mode is none)" : Storage.active().status()));
        // Each status line is sent on its own.
        for (String line : lines) source.m_288197_(() -> Component.m_237113_(line), false);
        // info always returns 1.
        return 1;
    }

    /**
     * Repeats the LuckPerms lookup and re-checks everyone online.
     */
    private static int reload(CommandSourceStack source) {
        // The route is reset first so the re-check and the message that follows both use the new
        // lookup.
        LuckPermsBridge.reset();
        // Re-checks the online players against their progress and ranks.
        RankEngine.checkOnline(source.m_81377_());
        // The message names the route just found, lower-cased.
        source.m_288197_(() -> Component.m_237113_("LuckPerms looked up again ("
                + LuckPermsBridge.route().name().toLowerCase(Locale.ROOT) + "); everyone online re-checked"), true);
        // reload always returns 1.
        return 1;
    }

    // ----------------------------------------------------------------- helpers

    private static RequiredArgumentBuilder<CommandSourceStack, String> group() {
        // A fresh builder each time, since one builder cannot be attached under several parents
        // once built; it suggests every rung and award group.
        return Commands.m_82129_("group", StringArgumentType.word()).suggests(GROUPS);
    }

    /**
     * Lower-cased with Locale.ROOT, so lookups ignore the case of what was typed.
     */
    private static String group(CommandContext<CommandSourceStack> ctx) {
        // Lower-casing this way also keeps the result the same on every server locale.
        return StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
    }

    /**
     * A fresh ladder argument each time, with ladder name suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> ladderArg() {
        // The argument is named ladder, the name ladderName reads.
        return Commands.m_82129_("ladder", StringArgumentType.word()).suggests(LADDERS);
    }

    /**
     * Lower-cased like group(ctx).
     */
    private static String ladderName(CommandContext<CommandSourceStack> ctx) {
        // Reads the argument that ladderArg creates.
        return StringArgumentType.getString(ctx, "ladder").toLowerCase(Locale.ROOT);
    }

    /**
     * A fresh award argument each time, with award group suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> awardArg() {
        // The argument is named award, the name awardGroup reads.
        return Commands.m_82129_("award", StringArgumentType.word()).suggests(AWARDS);
    }

    /**
     * Lower-cased like group(ctx).
     */
    private static String awardGroup(CommandContext<CommandSourceStack> ctx) {
        // Reads the argument that awardArg creates.
        return StringArgumentType.getString(ctx, "award").toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike the other readers, this one keeps the signal key's case as typed.
     */
    private static String signal(CommandContext<CommandSourceStack> ctx) {
        // Reads the argument that the signal subcommand creates.
        return StringArgumentType.getString(ctx, "signal");
    }

    /**
     * Shortens the server lookup that most edit leaves need.
     */
    private static MinecraftServer server(CommandContext<CommandSourceStack> ctx) {
        // The server comes from the command's source.
        return ctx.getSource().m_81377_();
    }

    /**
     * Turns a Reply into a message and a result: 1 when ok, 0 otherwise.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, Reply reply) {
        // An ok reply takes the path the listings use, with the flag set to true.
        if (reply.ok()) {
            // Unlike the listing lines, which pass false.
            ctx.getSource().m_288197_(() -> Component.m_237113_(reply.text()), true);
            // An ok reply gives 1.
            return 1;
        }
        // A failed reply goes out through the path find uses for a missing player.
        ctx.getSource().m_81352_(Component.m_237113_(reply.text()));
        // A failed reply gives 0.
        return 0;
    }
}
