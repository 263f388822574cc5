/*
 * Admin commands for the rank-up settings: ladders and their rungs, awards, rewards, signals,
 * options, prefix images and notes, player ranks and points, and the settings file. Most methods
 * read the current Settings snapshot from SettingsLedger and check the input. They then build a
 * changed copy of a ladder, award or value and hand it to SettingsLedger.get(server).update
 * through a builder lambda, answering with Reply.ok or Reply.no. Shared helpers find things by
 * group: usedBy, edit, editAward, noRung and noLadder. Player changes that go through LuckPerms
 * answer later, through a Consumer<Reply> or a CompletableFuture, not as a return value.
 */
package com.tortavik.bsp_rankup.admin;

import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.Rewards;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.PrefixImage;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.util.Players;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * What the OP panel does: writes to the ladders, awards, players, rewards,
 * signals and options. Every change is one {@link SettingsLedger#update}, and
 * each one explains itself back to the admin in the chat line.
 */
public final class AdminEdits {

    /** The longest a prefix note may be, in characters. */
    public static final int NOTE_MAX = 120;

    /**
     * Only static methods live here, so the private constructor stops anyone making an instance.
     */
    private AdminEdits() {}

    // --- the ladder -----------------------------------------------------

    /** The short way: a rung on the first ladder. */
    public static Reply ladderAdd(MinecraftServer server, String group, long points, @Nullable String name) {
        // Resolves the first ladder's name from the settings and delegates, so the full overload
        // does the same checks either way.
        return ladderAdd(server, SettingsLedger.settings(server).first().name(), group, points, name);
    }

    public static Reply ladderAdd(MinecraftServer server, String ladderName, String group, long points,
            @Nullable String name) {
        // The group is trimmed and lower-cased before the pattern test, so " VIP " becomes "vip"
        // and passes. The pattern allows 1 to 64 lower-case letters, digits, hyphens and
        // underscores.
        String g = group.toLowerCase(Locale.ROOT).trim();
        if (!g.matches("[a-z0-9_-]{1,64}")) return Reply.no("A group name is letters, digits, - and _");
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(ladderName);
        if (ladder == null) return noLadder(ladderName);
        // usedBy looks across every ladder and the awards. Through this method, a group becomes a
        // rung of one ladder only and is never a rung and an award at once.
        String taken = usedBy(settings, g);
        if (taken != null) return Reply.no(g + " is already " + taken);
        // A null or blank display name falls back to the group key.
        String shown = name != null && !name.isBlank() ? name.trim() : g;
        List<Rank> ranks = new ArrayList<>(ladder.ranks());
        // The new rung is appended at the end, whatever its points, and negative points are
        // clamped to 0. An input of -5 saves a rung at 0 and the reply says 0 points, but the
        // "silent start" hint appears only when the input was exactly 0.
        ranks.add(Rank.of(g, shown, Math.max(0, points)));
        // The builder gets the ladder carrying the extended rank list, built from the snapshot
        // read at the top of this method.
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withRanks(ranks)));
        return Reply.ok("Added rung " + shown + " (" + g + ") to " + ladder.name()
                + " at " + Math.max(0, points) + " points"
                + (points == 0 ? "; a rung at 0 is the silent start" : ""));
    }

    /**
     * What a group is already used for: a rung of some ladder, or an award;
     * null when it is free.
     */
    @Nullable
    private static String usedBy(Settings settings, String group) {
        // Ladders are checked before awards, so the message names the rung when a group is found
        // as a rung.
        Ladder on = settings.ladderOf(group);
        return on != null ? "a rung of ladder " + on.name()
                : settings.award(group) != null ? "an award" : null;
    }

    /**
     * The change function returns null, which edit takes as removal; the reply is built from the
     * rung as it was before removal.
     */
    public static Reply ladderRemove(MinecraftServer server, String group) {
        return edit(server, group, r -> null,
                r -> "Removed rung " + r.displayName() + " (" + r.group() + "); players keep their points");
    }

    /**
     * Negative points clamp to 0 in both the stored rung and the reply, so -10 is saved and shown
     * as 0.
     */
    public static Reply ladderPoints(MinecraftServer server, String group, long points) {
        return edit(server, group, r -> r.withPoints(Math.max(0, points)),
                r -> r.displayName() + " now needs " + Math.max(0, points) + " points");
    }

    /**
     * The blank test runs before edit, so an empty name never reaches the rung.
     */
    public static Reply ladderName(MinecraftServer server, String group, String name) {
        if (name.isBlank()) return Reply.no("A name cannot be empty");
        // Only the display name changes: group, points, seasonal flag and rewards are copied from
        // the old rung into a new Rank.
        return edit(server, group, r -> new Rank(r.group(), name.trim(), r.points(), r.seasonal(), r.rewards()),
                r -> r.group() + " is shown as " + name.trim());
    }

    /**
     * Flips only the seasonal flag through withSeasonal and leaves points and rewards as they are.
     */
    public static Reply ladderSeasonal(MinecraftServer server, String group, boolean seasonal) {
        return edit(server, group, r -> r.withSeasonal(seasonal),
                r -> r.displayName() + (seasonal ? " resets each season" : " is permanent"));
    }

    /** Order: rung number, 1 is the first. */
    public static Reply ladderMove(MinecraftServer server, String group, int rung) {
        // The rung is found in whichever ladder holds the group, so no ladder name is needed.
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladderOf(group);
        if (ladder == null) return noRung(group);
        int i = ladder.indexOf(group);
        // The rung number is 1-based; j is the 0-based target, checked against the current count
        // before anything moves.
        int j = rung - 1;
        if (j < 0 || j >= ladder.ranks().size()) {
            return Reply.no("Ladder " + ladder.name() + " has " + ladder.ranks().size() + " rungs");
        }
        List<Rank> ranks = new ArrayList<>(ladder.ranks());
        // Remove, then insert at j. For [a, b, c], moving a to rung 3 gives i=0 and j=2: the
        // removal leaves [b, c] and add(2, a) gives [b, c, a]. Points are not touched, so the
        // order may no longer rise with points, which the reply warns about.
        Rank r = ranks.remove(i);
        ranks.add(j, r);
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withRanks(ranks)));
        return Reply.ok(r.displayName() + " is now rung " + (j + 1) + " (mind the points order)");
    }

    // --- import from LuckPerms ------------------------------------------

    /** The short way: into the first ladder. */
    public static Reply ladderImport(MinecraftServer server) {
        // Resolves the first ladder's name and delegates to the full import.
        return ladderImport(server, SettingsLedger.settings(server).first().name());
    }

    /**
     * Append the groups of the ladder's LuckPerms track as rungs at 0 points,
     * each shown under its group name with a capital first letter. Existing
     * rungs keep their places.
     */
    public static Reply ladderImport(MinecraftServer server, String ladderName) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(ladderName);
        if (ladder == null) return noLadder(ladderName);
        if (!LuckPermsBridge.isPresent()) return Reply.no("LuckPerms is not reachable");
        // An empty list covers both a missing track and a track with no groups, which the next
        // message names together.
        List<String> groups = LuckPermsBridge.trackGroups(ladder.track());
        if (groups.isEmpty()) return Reply.no("LuckPerms has no track called " + ladder.track() + " (or it is empty)");
        List<Rank> ranks = new ArrayList<>(ladder.ranks());
        // Counts only the rungs really appended, for the reply; skipped groups are not counted.
        int added = 0;
        for (String g : groups) {
            // A group already in use anywhere is skipped; the same ladder
            // counts too, or a second import doubles the ladder.
            if (usedBy(settings, g) != null) continue;
            // The shown name is the group with its first character upper-cased, so "knight" is
            // shown as "Knight"; points start at 0.
            ranks.add(Rank.of(g, g.substring(0, 1).toUpperCase(Locale.ROOT) + g.substring(1), 0));
            added++;
        }
        // The update is sent even when every group was skipped; the ladder is then stored with its
        // old rungs.
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withRanks(ranks)));
        return Reply.ok("Imported " + added + " rung" + (added == 1 ? "" : "s")
                + " from track " + ladder.track() + " into " + ladder.name()
                + " at 0 points; set their points next");
    }

    // --- the book of ladders --------------------------------------------

    /** Make a ladder on a track, counting every signal, its titles one priority below the lowest. */
    public static Reply laddersAdd(MinecraftServer server, String name, String track) {
        // Name and track are both trimmed and lower-cased before their pattern checks, so "Main"
        // and "main" are the same ladder.
        String n = name.toLowerCase(Locale.ROOT).trim();
        String t = track.toLowerCase(Locale.ROOT).trim();
        if (!n.matches(Ladder.NAME_PATTERN)) {
            return Reply.no("A ladder name is up to 24 lower-case letters, digits and _");
        }
        if (!t.matches("[a-z0-9_-]{1,64}")) return Reply.no("A track name is letters, digits, - and _");
        Settings settings = SettingsLedger.settings(server);
        if (settings.ladder(n) != null) return Reply.no("There is a ladder called " + n + " already");
        // A track may back only one ladder; the comparison ignores case.
        for (Ladder l : settings.ladders()) {
            if (l.track().equalsIgnoreCase(t)) {
                return Reply.no("Ladder " + l.name() + " follows track " + t + " already");
            }
        }
        // The new ladder's titles sit one priority below the lowest existing ladder. With ladders
        // at 1000 and 995 the new one gets 994; with no ladders, orElse(1001) gives 1000.
        int priority = settings.ladders().stream().mapToInt(Ladder::titlePriority).min().orElse(1001) - 1;
        // Ladder.of starts the ladder with no rungs, and the reply says it counts every signal.
        SettingsLedger.get(server).update(b -> b.addLadder(Ladder.of(n, t).withTitlePriority(priority)));
        return Reply.ok("Added ladder " + n + " on track " + t + ", counting every signal, titles at"
                + " priority " + priority + "; add rungs with /rankup ladders addrung " + n);
    }

    /**
     * Removes a ladder by name; its players keep points and groups, per the reply.
     */
    public static Reply laddersRemove(MinecraftServer server, String name) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(name);
        if (ladder == null) return noLadder(name);
        // RankEngine.isFirst decides which ladder is protected; that ladder can only be renamed or
        // emptied.
        if (RankEngine.isFirst(settings, ladder)) {
            return Reply.no("The first ladder cannot be removed: it holds the ranks from before several"
                    + " ladders. Rename it, or empty it");
        }
        SettingsLedger.get(server).update(b -> b.removeLadder(ladder.name()));
        return Reply.ok("Removed ladder " + ladder.name()
                + "; players keep their points and their LuckPerms groups");
    }

    public static Reply laddersRename(MinecraftServer server, String name, String newName) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(name);
        // The new name is normalised before the checks, the same way laddersAdd does it.
        String n = newName.toLowerCase(Locale.ROOT).trim();
        if (ladder == null) return noLadder(name);
        // Renaming is refused for every ladder but the first, as the reply explains.
        if (!RankEngine.isFirst(settings, ladder)) {
            return Reply.no("Only the first ladder can be renamed: the others keep what players hold"
                    + " under their names");
        }
        if (!n.matches(Ladder.NAME_PATTERN)) {
            return Reply.no("A ladder name is up to 24 lower-case letters, digits and _");
        }
        if (settings.ladder(n) != null) return Reply.no("There is a ladder called " + n + " already");
        List<Ladder> ladders = new ArrayList<>(settings.ladders());
        // The renamed ladder is written into position 0 of the ladder list, the slot this method
        // replaces for the first ladder, and the whole list is handed to the builder.
        ladders.set(0, ladder.withName(n));
        SettingsLedger.get(server).update(b -> b.ladders(ladders));
        return Reply.ok("Ladder " + ladder.name() + " is now called " + n);
    }

    /**
     * Points a ladder at another LuckPerms track after normalising the name the same way
     * laddersAdd does.
     */
    public static Reply laddersTrack(MinecraftServer server, String name, String track) {
        String t = track.toLowerCase(Locale.ROOT).trim();
        if (!t.matches("[a-z0-9_-]{1,64}")) return Reply.no("A track name is letters, digits, - and _");
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(name);
        if (ladder == null) return noLadder(name);
        for (Ladder l : settings.ladders()) {
            // The ladder itself is skipped, so setting a ladder to the track it already follows is
            // allowed, whatever the case.
            if (!l.name().equals(ladder.name()) && l.track().equalsIgnoreCase(t)) {
                return Reply.no("Ladder " + l.name() + " follows track " + t + " already");
            }
        }
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withTrack(t)));
        return Reply.ok("Ladder " + ladder.name() + " follows the LuckPerms track " + t);
    }

    /** What counts toward the ladder: every signal, or just the ones named. */
    public static Reply laddersCounts(MinecraftServer server, String name, String signals) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(name);
        if (ladder == null) return noLadder(name);
        Set<Signal> counts;
        try {
            // parseSignals reports a bad key by throwing; its message goes back to the admin and
            // nothing is saved.
            counts = parseSignals(signals);
        } catch (IllegalArgumentException e) {
            return Reply.no(e.getMessage());
        }
        // An empty set is stored as it is and means every signal; describeCounts words it that
        // way.
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withCounts(counts)));
        return Reply.ok("Ladder " + ladder.name() + " counts " + describeCounts(counts));
    }

    /**
     * Sets one ladder's title priority; any int is accepted, with no range check here.
     */
    public static Reply laddersTitlePriority(MinecraftServer server, String name, int priority) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladder(name);
        if (ladder == null) return noLadder(name);
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withTitlePriority(priority)));
        return Reply.ok("Ladder " + ladder.name() + "'s titles are LuckPerms prefixes at priority "
                + priority);
    }

    // --- the awards -----------------------------------------------------

    /**
     * Add an award: a LuckPerms group given to whoever earns it, counting every
     * signal. LuckPerms is not changed; a group it lacks is only pointed out.
     */
    public static Reply awardAdd(MinecraftServer server, String group, long points, @Nullable String name) {
        // Same normalisation and pattern as a rung's group, and usedBy then keeps awards and rungs
        // apart.
        String g = group.toLowerCase(Locale.ROOT).trim();
        if (!g.matches("[a-z0-9_-]{1,64}")) return Reply.no("A group name is letters, digits, - and _");
        Settings settings = SettingsLedger.settings(server);
        String taken = usedBy(settings, g);
        if (taken != null) return Reply.no(g + " is already " + taken);
        String shown = name != null && !name.isBlank() ? name.trim() : g;
        // The award starts with an empty counts set, which stands for every signal, and points
        // clamped to 0.
        SettingsLedger.get(server).update(b -> b.award(Award.of(g, shown, Set.of(), Math.max(0, points))));
        // The award is saved either way. The warning shows only when LuckPerms is present and has
        // no group matching without regard to case; when LuckPerms is absent, inLuckPerms is true
        // and nothing is pointed out.
        boolean inLuckPerms = !LuckPermsBridge.isPresent()
                || LuckPermsBridge.groupNames().stream().anyMatch(n -> n.equalsIgnoreCase(g));
        return Reply.ok("Added award " + shown + " (" + g + ") at " + Math.max(0, points)
                + " points from every signal; set what it counts with /rankup award counts " + g
                + (inLuckPerms ? "" : ". LuckPerms has no group " + g + " yet: the award waits until it exists"));
    }

    /**
     * Looks the award up by the group as typed and removes it under its stored key; players keep
     * the LuckPerms group, per the reply.
     */
    public static Reply awardRemove(MinecraftServer server, String group) {
        Award a = SettingsLedger.settings(server).award(group);
        if (a == null) return noAward(group);
        SettingsLedger.get(server).update(b -> b.removeAward(a.group()));
        return Reply.ok("Stopped awarding " + a.displayName() + "; players who have " + a.group()
                + " keep it");
    }

    /**
     * Clamps negative points to 0, the same as the rung version.
     */
    public static Reply awardPoints(MinecraftServer server, String group, long points) {
        return editAward(server, group, a -> a.withPoints(Math.max(0, points)),
                a -> a.displayName() + " now needs " + Math.max(0, points) + " points");
    }

    /**
     * Changes only the display name; the reply shows the unchanged group and the trimmed new name.
     */
    public static Reply awardName(MinecraftServer server, String group, String name) {
        if (name.isBlank()) return Reply.no("A name cannot be empty");
        return editAward(server, group, a -> a.withDisplayName(name.trim()),
                a -> a.group() + " is shown as " + name.trim());
    }

    /**
     * Flips only the seasonal flag of the award; the two replies give the meaning of each value.
     */
    public static Reply awardSeasonal(MinecraftServer server, String group, boolean seasonal) {
        return editAward(server, group, a -> a.withSeasonal(seasonal),
                a -> a.displayName() + (seasonal
                        ? " is taken back at each season's end and earned again"
                        : " is kept once reached"));
    }

    /** What an award counts toward: every signal, or just the ones named. */
    public static Reply awardCounts(MinecraftServer server, String group, String signals) {
        Set<Signal> counts;
        try {
            // A bad signal key ends the command here, before the award is looked up, so an unknown
            // award with a bad list reports the signal first.
            counts = parseSignals(signals);
        } catch (IllegalArgumentException e) {
            return Reply.no(e.getMessage());
        }
        return editAward(server, group, a -> a.withCounts(counts),
                a -> a.displayName() + " counts " + describeCounts(counts));
    }

    /**
     * The counterpart of edit for awards. The reply function gets the award as it was before the
     * change, so replies must not read a changed field from it; the callers take new values from
     * their own arguments.
     */
    private static Reply editAward(MinecraftServer server, String group,
            java.util.function.UnaryOperator<Award> change, Function<Award, String> reply) {
        Award a = SettingsLedger.settings(server).award(group);
        if (a == null) return noAward(group);
        SettingsLedger.get(server).update(b -> b.award(change.apply(a)));
        return Reply.ok(reply.apply(a));
    }

    private static Reply noAward(String group) {
        return Reply.no("No award called " + group + ". The awards: see /rankup award");
    }

    /**
     * The signals named in a line: keys separated by commas or spaces. A blank
     * line or "all" gives the empty set, which means every signal.
     */
    public static Set<Signal> parseSignals(String text) {
        // Input is trimmed and lower-cased, so "ALL", " all " and an empty line all give the empty
        // set.
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty() || t.equals("all")) return Set.of();
        Set<Signal> out = new LinkedHashSet<>();
        // Commas and whitespace both separate keys, in runs, so "kills, mining" and "kills mining"
        // give the same two keys.
        for (String key : t.split("[,\\s]+")) {
            // A line starting with a comma, such as ",kills", splits into an empty first piece and
            // "kills"; the empty piece is skipped.
            if (key.isEmpty()) continue;
            Signal s = Signal.byKey(key);
            // One unknown key fails the whole line, so no partial set is ever returned.
            if (s == null) {
                throw new IllegalArgumentException("No signal called " + key
                        + "; the signals: /rankup signal");
            }
            // The LinkedHashSet drops repeats and keeps the order of first mention.
            out.add(s);
        }
        return out;
    }

    /** "every signal", or the named signals: what a line saying "it counts" shows. */
    public static String describeCounts(Set<Signal> counts) {
        // Keys are sorted, so "mining, kills" and "kills, mining" are both shown as "kills,
        // mining".
        return counts.isEmpty() ? "every signal"
                : counts.stream().map(Signal::key).sorted().collect(Collectors.joining(", "));
    }

    // --- rewards --------------------------------------------------------

    /** Add a reward to a rung or an award, and say what now happens. */
    public static Reply rewardAdd(MinecraftServer server, String group, Reward reward) {
        // Each kind is checked before the settings are read. An ITEM reward whose stack from
        // Rewards.stack answers m_41619_ true is refused as an unknown item.
        if (reward.kind() == Reward.Kind.ITEM && Rewards.stack(reward).m_41619_()) {
            return Reply.no("No item called " + reward.value());
        }
        // Coin and piece rewards need an amount of at least 1; zero and negatives are refused.
        if ((reward.kind() == Reward.Kind.COINS || reward.kind() == Reward.Kind.PIECES)
                && reward.amount() <= 0) {
            return Reply.no("The amount must be above 0");
        }
        if ((reward.kind() == Reward.Kind.TITLE || reward.kind() == Reward.Kind.COMMAND)
                && reward.value().isBlank()) {
            return Reply.no("The text cannot be empty");
        }
        // A kit needs a BSP-Core that has kits, and then an id equal to one of its kits; equals
        // makes the match case-sensitive.
        if (reward.kind() == Reward.Kind.KIT) {
            if (!BspCore.hasKits()) {
                return Reply.no("This BSP-Core has no kits (needs 1.3.0 or newer)");
            }
            if (BspCore.kits(server).stream().noneMatch(k -> k.id().equals(reward.value()))) {
                return Reply.no("No kit called " + reward.value()
                        + ". Kits are made in BSP-Core's admin panel, KITS tab");
            }
        }
        Settings settings = SettingsLedger.settings(server);
        com.tortavik.bsp_rankup.settings.Award award = settings.award(group);
        // An award with this group wins over a rung. rewardRemove, rewardClear and rewardsOf check
        // in the same order.
        if (award != null) {
            // The new list is built from the award read here. The lambda ignores its argument and
            // stores this list on the award editAward finds again.
            List<Reward> rewards = new ArrayList<>(award.rewards());
            rewards.add(reward);
            return editAward(server, group, a -> a.withRewards(rewards),
                    a -> a.displayName() + " now also gives " + describe(reward));
        }
        // With no award, edit finds the rung in any ladder and appends the reward; if there is no
        // rung either, edit answers with noRung.
        return edit(server, group, r -> {
            List<Reward> updated = new ArrayList<>(r.rewards());
            updated.add(reward);
            return r.withRewards(updated);
        }, r -> r.displayName() + " now also gives " + describe(reward));
    }

    /** The stack in the admin's main hand, its whole count, as an item reward. */
    public static Reply rewardFromHand(ServerPlayer admin, String group) {
        // Calls m_21205_ on the admin, and the item reward is made from the result.
        ItemStack held = admin.m_21205_();
        if (held.m_41619_()) return Reply.no("Hold the item in your main hand");
        // The item's registry key, passed through String.valueOf, becomes the reward's value and
        // m_41613_ its amount. The reward then goes through rewardAdd's checks like a typed one,
        // on the server held in f_8924_.
        return rewardAdd(admin.f_8924_, group,
                Reward.item(String.valueOf(ForgeRegistries.ITEMS.getKey(held.m_41720_())), held.m_41613_()));
    }

    /** Remove reward {@code number}, counted from 1. */
    public static Reply rewardRemove(MinecraftServer server, String group, int number) {
        Settings settings = SettingsLedger.settings(server);
        com.tortavik.bsp_rankup.settings.Award award = settings.award(group);
        Ladder ladder = settings.ladderOf(group);
        // One lookup for each side: an award if there is one, otherwise the ladder holding the
        // rung.
        if (award == null && ladder == null) return noRung(group);
        String shown = award != null ? award.displayName() : ladder.rank(group).displayName();
        List<Reward> rewards = new ArrayList<>(award != null ? award.rewards() : ladder.rank(group).rewards());
        // The number is 1-based and checked against the current list. With no rewards the size is
        // 0, so every number is refused with "has 0 rewards".
        if (number < 1 || number > rewards.size()) {
            return Reply.no(shown + " has " + rewards.size() + " reward"
                    + (rewards.size() == 1 ? "" : "s"));
        }
        // For 3 rewards, number 2 removes index 1 and leaves the first and third.
        Reward removed = rewards.remove(number - 1);
        if (award != null) {
            SettingsLedger.get(server).update(b -> b.award(award.withRewards(rewards)));
        } else {
            // edit finds the rung again and stores the shortened list. Its reply text is thrown
            // away because this method builds its own.
            edit(server, group, r -> r.withRewards(rewards), r -> "");
        }
        return Reply.ok("Removed from " + shown + ": " + describe(removed));
    }

    /**
     * Empties the reward list with List.of(), the award first if one has the group, otherwise the
     * rung.
     */
    public static Reply rewardClear(MinecraftServer server, String group) {
        if (SettingsLedger.settings(server).award(group) != null) {
            return editAward(server, group, a -> a.withRewards(List.of()),
                    a -> "Cleared the rewards of " + a.displayName());
        }
        return edit(server, group, r -> r.withRewards(List.of()),
                r -> "Cleared the rewards of " + r.displayName());
    }

    /** A rung's or an award's rewards, whichever the key names (the panel edits both). */
    @Nullable
    public static Map.Entry<String, List<Reward>> rewardsOf(Settings settings, String group) {
        // Returns the display name as the key and the reward list as the value, or null when the
        // group is neither an award nor a rung.
        com.tortavik.bsp_rankup.settings.Award award = settings.award(group);
        if (award != null) return Map.entry(award.displayName(), award.rewards());
        Ladder ladder = settings.ladderOf(group);
        return ladder == null ? null
                : Map.entry(ladder.rank(group).displayName(), ladder.rank(group).rewards());
    }

    /** A reward as the panel prints it: "3 x bsp_core:copper", "a line for the next login". */
    public static String describe(Reward r) {
        // The switch expression has no default, so it must cover every Reward.Kind constant; a new
        // kind does not compile until it gets a case here.
        return switch (r.kind()) {
            case COINS -> "coins worth " + r.amount() + " Copper";
            case PIECES -> r.amount() + " pieces into the bank";
            case ITEM -> r.amount() + " x " + r.value();
            case TITLE -> "the title " + r.value();
            case COMMAND -> "the command /" + r.value();
            case KIT -> "the kit " + r.value();
            case NOTE -> "a line for the next login";
        };
    }

    // --- the signals ----------------------------------------------------

    /** Turn a signal on or off, or change its points. {@code change} returns the new value. */
    public static Reply signal(MinecraftServer server, String key,
            java.util.function.UnaryOperator<com.tortavik.bsp_rankup.settings.SignalSetting> change) {
        // The key is lower-cased before the lookup. change gets the current setting and returns
        // the one to store.
        Signal s = Signal.byKey(key.toLowerCase(Locale.ROOT));
        if (s == null) return Reply.no("No signal called " + key);
        var next = change.apply(SettingsLedger.settings(server).signal(s));
        // A 'per' below 1 is refused before saving; with a per of 0 the points-per-unit wording
        // would make no sense.
        if (next.per() < 1) return Reply.no("'per' must be at least 1");
        SettingsLedger.get(server).update(b -> b.signal(s, next));
        return Reply.ok(s.key() + ": " + describe(s, next));
    }

    public static String describe(Signal s, com.tortavik.bsp_rankup.settings.SignalSetting v) {
        // The unit gets a plural s when per is not 1: points 5 with per 10 reads "5 points per 10"
        // and the unit with an s.
        return v.on() ? "on, " + v.points() + " points per " + v.per() + " " + s.unit()
                + (v.per() == 1 ? "" : "s") : "off";
    }

    // --- the options ----------------------------------------------------

    public static Reply optionTrack(MinecraftServer server, String track) {
        // Writes the settings-wide track, the one makeTrack reads; a ladder's own track is set
        // through laddersTrack.
        String t = track.toLowerCase(Locale.ROOT).trim();
        if (!t.matches("[a-z0-9_-]{1,64}")) return Reply.no("A track name is letters, digits, - and _");
        SettingsLedger.get(server).update(b -> b.track(t));
        return Reply.ok("The ladder follows the LuckPerms track " + t);
    }

    public static Reply optionAnnounce(MinecraftServer server, String value) {
        Settings.Announce a;
        try {
            // The value is upper-cased and looked up by enum name. An unknown name makes valueOf
            // throw IllegalArgumentException, which becomes the refusal below.
            a = Settings.Announce.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Reply.no("announce is off, server or network");
        }
        SettingsLedger.get(server).update(b -> b.announce(a));
        return Reply.ok("Rank-ups are announced: " + a.name().toLowerCase(Locale.ROOT));
    }

    public static Reply optionCooldown(MinecraftServer server, int minutes) {
        // 0 is allowed and means repeat kills always count; only negatives are refused.
        if (minutes < 0) return Reply.no("Minutes cannot be negative");
        SettingsLedger.get(server).update(b -> b.killCooldownMinutes(minutes));
        return Reply.ok(minutes == 0 ? "Every kill counts, even the same player again"
                : "A repeat kill of the same player counts again after " + minutes + " minutes");
    }

    /**
     * Sets the title priority in the settings; any int is accepted.
     */
    public static Reply optionTitlePriority(MinecraftServer server, int priority) {
        SettingsLedger.get(server).update(b -> b.titlePriority(priority));
        return Reply.ok("Titles are LuckPerms prefixes at priority " + priority);
    }

    /**
     * Stores the flag for seasonal ranks; the reply gives its meaning either way.
     */
    public static Reply optionRewardsAgain(MinecraftServer server, boolean again) {
        SettingsLedger.get(server).update(b -> b.rewardsAgainEachSeason(again));
        return Reply.ok(again ? "Seasonal ranks reward again each season" : "Seasonal ranks reward once");
    }

    // --- players, from the panel or a command ---------------------------

    /** The player a name or id points at, if any. */
    public static Optional<UUID> find(MinecraftServer server, String who) {
        // Delegates to Players.find, so panel and commands resolve a name or id the same way.
        return Players.find(server, who);
    }

    // --- players --------------------------------------------------------

    /**
     * Put a player on a rung, without the rewards. Asynchronous because it
     * talks to LuckPerms.
     */
    public static void playerSet(MinecraftServer server, UUID player, String group,
            Consumer<Reply> then) {
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladderOf(group);
        // Only a rung can be set here; an award's group gives no ladder, so it gets noRung.
        Rank rank = ladder == null ? null : ladder.rank(group);
        if (rank == null) {
            // A refusal goes through then before returning, so the caller always gets its answer
            // through the consumer, early or late.
            then.accept(noRung(group));
            return;
        }
        // The name is looked up before the asynchronous call, so both replies can use it.
        String name = Players.name(server, player);
        RankEngine.assign(server, player, rank).thenAccept(ok -> then.accept(ok
                ? Reply.ok(name + " is now " + rank.displayName() + " (" + rank.group()
                        + ") on " + ladder.name() + ", without rewards")
                : Reply.no("LuckPerms did not put " + name + " on " + rank.group()
                        + ". Is the group on track " + ladder.track() + "?")));
    }

    /** Give a player an award: its group, without rewards. */
    public static void awardGive(MinecraftServer server, UUID player, String group,
            Consumer<Reply> then) {
        // The group is trimmed and lower-cased before the lookup, so " Hero " finds the award
        // "hero".
        com.tortavik.bsp_rankup.settings.Award award = SettingsLedger.settings(server)
                .award(group.trim().toLowerCase(Locale.ROOT));
        if (award == null) {
            then.accept(noAward(group));
            return;
        }
        String name = Players.name(server, player);
        // peek may give null for a player with no progress. Null counts as not holding the award,
        // so the give goes ahead.
        Progress p = ProgressLedger.get(server).peek(player);
        if (p != null && p.hasAward(award.group())) {
            then.accept(Reply.no(name + " has " + award.displayName() + " already"));
            return;
        }
        RankEngine.giveAward(server, player, award).thenAccept(ok -> then.accept(ok
                ? Reply.ok(name + " has " + award.displayName() + " now, without rewards")
                : Reply.no("LuckPerms did not add group " + award.group() + " to "
                        + name + ". Does the group exist?")));
    }

    /** Take an award back from a player who has it. */
    public static void awardTake(MinecraftServer server, UUID player, String group, Consumer<Reply> then) {
        com.tortavik.bsp_rankup.settings.Award award = SettingsLedger.settings(server)
                .award(group.trim().toLowerCase(Locale.ROOT));
        if (award == null) {
            then.accept(noAward(group));
            return;
        }
        String name = Players.name(server, player);
        Progress p = ProgressLedger.get(server).peek(player);
        // Null progress or no award means there is nothing to take. isAwardTaken then tells "taken
        // already" apart from "never reached".
        if (p == null || !p.hasAward(award.group())) {
            then.accept(Reply.no(name + (p != null && p.isAwardTaken(award.group())
                    ? " had " + award.displayName() + " taken already"
                    : " hasn't reached " + award.displayName())));
            return;
        }
        RankEngine.takeAward(server, player, award).thenAccept(ok -> then.accept(ok
                ? Reply.ok(award.displayName() + " taken from " + name
                        + "; it isn't given again until you give it back")
                : Reply.no("LuckPerms did not take group " + award.group() + " from " + name)));
    }

    /** A gift or a clawback, in points. */
    public static Reply playerAdd(MinecraftServer server, UUID player, long points) {
        // Zero is refused. A negative amount takes points away, so -50 is answered "Took 50
        // points".
        if (points == 0) return Reply.no("0 points changes nothing");
        ProgressLedger ledger = ProgressLedger.get(server);
        ledger.addBonus(player, points);
        // The total is computed after addBonus from the ledger's progress for this player, so it
        // includes the change just made.
        long total = RankEngine.points(SettingsLedger.settings(server), ledger.progress(player));
        String name = Players.name(server, player);
        return Reply.ok((points > 0 ? "Added " + points + " points to " : "Took " + (-points) + " points from ")
                + name + ": " + total + " points now");
    }

    /** A do-over: erase every count, bonus and rank the player has. */
    public static Reply playerReset(MinecraftServer server, UUID player) {
        // The "first rung" note is added only when settings.ranks() has rungs.
        ProgressLedger.get(server).reset(player);
        return Reply.ok(Players.name(server, player)
                + " starts over: every count, bonus and rank forgotten"
                + (SettingsLedger.settings(server).ranks().isEmpty()
                        ? "" : "; they land on the first rung"));
    }

    // --- the images under a prefix --------------------------------------

    /**
     * Show an image from the prefix image folder in place of a prefix's text.
     * The file's bytes are kept with the server.
     */
    public static Reply prefixImage(MinecraftServer server, String key, String fileName) {
        // The key is trimmed and lower-cased, then checkPrefixKey must accept it before any file
        // is looked at.
        String k = key.trim().toLowerCase(Locale.ROOT);
        Reply bad = checkPrefixKey(server, k);
        if (bad != null) return bad;
        String name = fileName.trim();
        // A file name only: the folder is the whole answer, whatever was typed
        if (!name.matches("[^/\\\\]{1,128}") || name.startsWith(".")) {
            return Reply.no("A file name only, from " + PrefixImages.folder().getFileName() + "/");
        }
        // an unknown name gets one rescan of the folder before it is refused
        PrefixImages.FileInfo file = PrefixImages.file(name);
        if (file == null) {
            PrefixImages.scan();
            file = PrefixImages.file(name);
        }
        if (file == null) return Reply.no("No file " + name + " in config/bsp_rankup/prefix_images/");
        if (!file.usable()) return Reply.no(file.name() + " can't be used: " + file.problem());
        // The bytes are read again here. A null answer is taken as a failed read and nothing is
        // stored.
        byte[] png = PrefixImages.folderBytes(file.id());
        if (png == null) return Reply.no(file.name() + " could not be read; press REFRESH");
        // The bytes are kept first, then the settings record the image's id, file name, width and
        // height under the key.
        PrefixImages.keep(server, file.id(), png);
        PrefixImage image = new PrefixImage(file.id(), file.name(), file.width(), file.height());
        SettingsLedger.get(server).update(b -> b.prefixImage(k, image));
        return Reply.ok(describeKey(k) + " now shows " + file.name() + " in chat and the tab list");
    }

    public static Reply prefixClear(MinecraftServer server, String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        // No key check runs here, so any key with a stored image can be cleared, even one whose
        // group is gone.
        if (SettingsLedger.settings(server).prefixImage(k) == null) {
            return Reply.no(describeKey(k) + " has no image");
        }
        // Passing null as the image is how the builder is told to clear the key.
        SettingsLedger.get(server).update(b -> b.prefixImage(k, null));
        return Reply.ok(describeKey(k) + " shows its text again");
    }

    /**
     * The line a prefix shows on hover. An empty note clears it, and needs no
     * key check when there is a note to clear.
     */
    public static Reply prefixNote(MinecraftServer server, String key, String note) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        // Line breaks become spaces so a note stays on one line, and the length check below counts
        // the result.
        String n = note.strip().replace('\n', ' ').replace('\r', ' ');
        // a key that names nothing can still have its stored note cleared
        boolean removing = n.isEmpty() && !SettingsLedger.settings(server).prefixNote(k).isEmpty();
        Reply bad = removing ? null : checkPrefixKey(server, k);
        if (bad != null) return bad;
        // NOTE_MAX is 120, so a 121-character note is refused and the reply gives its length.
        if (n.length() > NOTE_MAX) {
            return Reply.no("A note is at most " + NOTE_MAX + " characters (that one is " + n.length() + ")");
        }
        // nothing stored and nothing asked to be stored
        if (n.isEmpty() && SettingsLedger.settings(server).prefixNote(k).isEmpty()) {
            return Reply.no(describeKey(k) + " has no note");
        }
        // An empty note is stored like any other, and the reply treats it as cleared.
        SettingsLedger.get(server).update(b -> b.prefixNote(k, n));
        return Reply.ok(n.isEmpty() ? describeKey(k) + " has no note now"
                : "Hovering " + describeKey(k) + " shows: " + n);
    }

    /**
     * Null when a prefix key names something there: a title key needs a rung or
     * an award, a group or suffix key a LuckPerms group (not checked without
     * LuckPerms). Otherwise the reason why not.
     */
    @Nullable
    private static Reply checkPrefixKey(MinecraftServer server, String key) {
        // A key that fails PrefixImage.isKey gets the message with the three accepted shapes.
        if (!PrefixImage.isKey(key)) {
            return Reply.no("A prefix is title:<group> (a rung's or an award's title), group:<group>"
                    + " (a LuckPerms group's own prefix) or suffix:<group> (its own suffix)");
        }
        String group = PrefixImage.groupOf(key);
        Settings settings = SettingsLedger.settings(server);
        // Title keys are checked against the settings: a rung of any ladder, or an award. Group
        // and suffix keys are checked against LuckPerms without regard to case, and only while
        // LuckPerms is present.
        if (key.startsWith("title:")) {
            if (settings.ladderOf(group) == null && settings.award(group) == null) return noRung(group);
        } else if (LuckPermsBridge.isPresent()
                && LuckPermsBridge.groupNames().stream().noneMatch(g -> g.equalsIgnoreCase(group))) {
            return Reply.no("LuckPerms has no group " + group);
        }
        return null;
    }

    /** "steve's title", "Group steve's prefix", "Group steve's suffix": what the key means. */
    public static String describeKey(String key) {
        // A key that is not well formed is used whole as the group and, unless it starts with
        // "group:" or "suffix:", gets the title wording. "title:knight" reads "knight's title".
        String group = PrefixImage.isKey(key) ? PrefixImage.groupOf(key) : key;
        return key.startsWith("group:") ? "Group " + group + "'s prefix"
                : key.startsWith("suffix:") ? "Group " + group + "'s suffix" : group + "'s title";
    }

    /**
     * Stores whether names are decorated; the reply gives the meaning of each value.
     */
    public static Reply optionShowPrefixes(MinecraftServer server, boolean show) {
        SettingsLedger.get(server).update(b -> b.showPrefixes(show));
        return Reply.ok(show ? "Prefixes and suffixes show around names in chat and the tab list"
                : "RankUp leaves names alone; prefixes and suffixes are not shown by RankUp");
    }

    /** Whether a rank change is pushed over LuckPerms' messaging service. */
    public static Reply optionTellOtherServers(MinecraftServer server, boolean tell) {
        // Stores whether rank changes are pushed; the reply says what each value means for the
        // proxy and the other servers.
        SettingsLedger.get(server).update(b -> b.tellOtherServers(tell));
        return Reply.ok(tell
                ? "Rank changes are pushed to the proxy and the other servers through LuckPerms'"
                        + " messaging service"
                : "Rank changes are not pushed: the proxy and the other servers see them at the"
                        + " player's next login");
    }

    // --- the track, in one button ---------------------------------------

    /**
     * Build the LuckPerms track the ladder follows from every rung's group,
     * in ladder order.
     */
    public static CompletableFuture<Reply> makeTrack(MinecraftServer server) {
        // Reads the settings-wide rung list and track, not a chosen ladder's.
        Settings settings = SettingsLedger.settings(server);
        if (!LuckPermsBridge.isPresent()) {
            // Early refusals come back as completed futures, so callers handle one return type
            // whether or not LuckPerms is called.
            return CompletableFuture.completedFuture(Reply.no("LuckPerms is not reachable"));
        }
        if (settings.ranks().isEmpty()) {
            return CompletableFuture.completedFuture(Reply.no("The ladder is empty; add rungs first"));
        }
        // Groups are taken in the order settings.ranks() gives them, and that order is handed to
        // the track.
        List<String> groups = settings.ranks().stream().map(Rank::group).toList();
        // ensureTrack answers with a boolean. True gives the ok reply listing the groups joined by
        // " > ", false the refusal.
        return LuckPermsBridge.ensureTrack(settings.track(), groups).thenApply(ok -> ok
                ? Reply.ok("LuckPerms track " + settings.track() + " now holds "
                        + String.join(" > ", groups) + "; groups that were missing were made with"
                        + " rising weights")
                : Reply.no("LuckPerms refused to make the track; see the log"));
    }

    // --- the file on disk -----------------------------------------------

    /** Write the settings to a named file. */
    public static Reply export(MinecraftServer server, String name) {
        try {
            // SettingsFiles.export gives back the path written, which the reply shows.
            Path path = SettingsFiles.export(SettingsLedger.settings(server), name);
            return Reply.ok("Settings written to " + path);
        } catch (IOException | IllegalArgumentException e) {
            return Reply.no("Could not write " + name + ": " + e.getMessage());
        }
    }

    /**
     * Read a settings file and make it the settings. A file that cannot be
     * read changes nothing and says why.
     */
    public static Reply importFile(MinecraftServer server, String name) {
        try {
            // The file is read before set is called, so a read that throws leaves the settings as
            // they were.
            Settings settings = SettingsFiles.read(name);
            SettingsLedger.get(server).set(settings);
            // The reply counts the rungs in settings.ranks() and names the settings-wide track of
            // the imported settings.
            return Reply.ok("Settings read from " + SettingsFiles.file(name).getFileName()
                    + ": " + settings.ranks().size() + " rungs on track " + settings.track()
                    + "; everyone online re-checked");
        } catch (IOException | RuntimeException e) {
            return Reply.no("Could not read " + name + ": " + e.getMessage());
        }
    }

    // --- helpers --------------------------------------------------------

    /** Change one rung by group, whichever ladder it is in; null result = remove. */
    private static Reply edit(MinecraftServer server, String group,
            Function<Rank, Rank> change, Function<Rank, String> reply) {
        // Finds the rung in whichever ladder holds the group; no rung gives noRung before any
        // change.
        Settings settings = SettingsLedger.settings(server);
        Ladder ladder = settings.ladderOf(group);
        if (ladder == null) return noRung(group);
        int i = ladder.indexOf(group);
        Rank r = ladder.ranks().get(i);
        // The change function gets the current rung; a null result removes the rung, anything else
        // replaces it at the same index, so its position is kept.
        Rank next = change.apply(r);
        // The change is made to a new ArrayList, and the ladder from the snapshot is then rebuilt
        // with it through withRanks.
        List<Rank> ranks = new ArrayList<>(ladder.ranks());
        if (next == null) ranks.remove(i);
        else ranks.set(i, next);
        SettingsLedger.get(server).update(b -> b.ladder(ladder.withRanks(ranks)));
        // The reply gets the rung as it was before the change, which ladderRemove needs because
        // the rung is gone after removal.
        return Reply.ok(reply.apply(r));
    }

    private static Reply noRung(String group) {
        // Shared by every lookup that can mean a rung or an award; it names both listing commands.
        return Reply.no("No rung or award called " + group + ". See /rankup ladders and /rankup award");
    }

    private static Reply noLadder(String name) {
        // Shared by every method that takes a ladder name.
        return Reply.no("No ladder called " + name + ". See /rankup ladders");
    }

    /** A player's points; 0 for a player with no progress. */
    public static long pointsOf(MinecraftServer server, UUID player) {
        // A player with no progress gives 0 without calling RankEngine.points.
        Progress p = ProgressLedger.get(server).peek(player);
        return p == null ? 0 : RankEngine.points(SettingsLedger.settings(server), p);
    }
}
