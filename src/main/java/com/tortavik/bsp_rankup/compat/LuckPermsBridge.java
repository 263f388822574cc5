package com.tortavik.bsp_rankup.compat;

import com.tortavik.bsp_rankup.BSPRankUp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Reads groups, tracks and prefixes from LuckPerms and edits a player's ranks
 * through LuckPerms's own API.
 *
 * <p>The API is called through reflection so the module still loads when
 * LuckPerms is missing.
 *
 * <p>LuckPerms is looked for on this mod's own class path first (the Forge
 * edition); when it is not there, the LuckPerms plugin is asked for through
 * Bukkit and its class loader is used. Both editions answer by the same method
 * names, so one calling side serves both.
 *
 * <p>Everything that touches LuckPerms should check {@link #isPresent()} first.
 */
public final class LuckPermsBridge {

    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";
    private static final String CONTEXT_SET = "net.luckperms.api.context.ImmutableContextSet";
    private static final String INHERITANCE_NODE = "net.luckperms.api.node.types.InheritanceNode";
    private static final String PREFIX_NODE = "net.luckperms.api.node.types.PrefixNode";
    private static final String WEIGHT_NODE = "net.luckperms.api.node.types.WeightNode";

    /** Weight step between successive groups created by {@link #ensureTrack}. */
    public static final int WEIGHT_STEP = 10;

    /** How the API was reached. */
    public enum Route { NONE, FORGE, BUKKIT }

    private static final long RETRY_NANOS = 5_000_000_000L;

    /**
     * Where the instance came from, or NONE while LuckPerms is not reachable.
     *
     * <p>Cached so a lookup does not pay for class loading each time. A NONE is
     * looked at again after {@link #RETRY_NANOS}, in case LuckPerms becomes
     * reachable later; a route once found is kept until {@link #reset()}.
     */
    @Nullable
    private static Route route;
    @Nullable
    private static Object api;
    @Nullable
    private static ClassLoader loader;
    private static long lastMiss;

    private LuckPermsBridge() { }

    public static boolean isPresent() {
        return route() != Route.NONE;
    }

    public static Route route() {
        // The first call always detects. A NONE is looked at again only once more than five
        // seconds (5,000,000,000 ns) have passed since the last miss. The subtraction form keeps
        // the comparison right across nanoTime wrap-around.
        if (route == null || (route == Route.NONE && System.nanoTime() - lastMiss > RETRY_NANOS)) {
            route = detect();
            if (route != Route.NONE) {
                BSPRankUp.LOGGER.info("LuckPerms reached through the {} edition",
                        route == Route.FORGE ? "Forge" : "Bukkit");
            } else {
                // Only a miss is timed; a route once found is not detected again until reset.
                lastMiss = System.nanoTime();
            }
        }
        return route;
    }

    /**
     * IllegalStateException is caught because LuckPermsProvider.get() throws it while the API is
     * not loaded yet. NoClassDefFoundError covers the direct reference to LuckPermsProvider when
     * its class is absent. Both fall through to the Bukkit route.
     */
    private static Route detect() {
        try {
            Class<?> provider = Class.forName(PROVIDER);
            api = LuckPermsProvider.get();
            loader = provider.getClassLoader();
            return Route.FORGE;
        } catch (ClassNotFoundException | NoClassDefFoundError | IllegalStateException notHere) {
            // Not reachable from this class path: ask Bukkit for the LuckPerms
            // plugin and load the API through the plugin's class loader.
            try {
                // Bukkit is reached by name only, so this class still loads on a server without
                // it; a missing Bukkit ends in the catch below as NONE.
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
                if (pluginManager == null) return Route.NONE;
                Object plugin = pluginManager.getClass()
                        .getMethod("getPlugin", String.class)
                        .invoke(pluginManager, "LuckPerms");
                if (plugin == null) return Route.NONE;

                ClassLoader pluginLoader = plugin.getClass().getClassLoader();
                // The provider class comes from the plugin's loader, not this mod's, since only
                // that loader sees the plugin's copy of the API.
                Class<?> provider = pluginLoader.loadClass(PROVIDER);
                api = provider.getMethod("get").invoke(null);
                loader = pluginLoader;
                return api == null ? Route.NONE : Route.BUKKIT;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                BSPRankUp.LOGGER.debug("LuckPerms not reachable through Bukkit: {}",
                        absent.toString());
                api = null;
                loader = null;
                return Route.NONE;
            }
        }
    }

    /** Forget what was found, so that the next look asks again. */
    public static void reset() {
        route = null;
        api = null;
        loader = null;
        // Cached methods belong to the classes of the API that was reached, so they are dropped
        // along with it.
        METHODS.clear();
    }

    // ---- reading ----

    /**
     * Every group the player is in, primary and inherited, lower-cased. Empty
     * when the user is not loaded or LuckPerms is missing.
     */
    public static Set<String> groupsOf(UUID player) {
        if (!isPresent()) return Collections.emptySet();
        try {
            Object user = loadedUser(player);
            if (user == null) return Collections.emptySet();

            // A sorted set, so the primary group and the inherited ones merge without duplicates
            // and in name order.
            Set<String> out = new TreeSet<>();
            // A null primary group ends in a NullPointerException, which is caught below and
            // answered with the empty set.
            out.add(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));

            // then everything inherited, which includes direct inheritances
            Object queryOptions = call(user, "getQueryOptions");
            Collection<?> groups = (Collection<?>) call(user, "getInheritedGroups", queryOptions);
            for (Object group : groups) {
                out.add(((String) call(group, "getName")).toLowerCase(Locale.ROOT));
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("user lookup", lpMissing);
            return Collections.emptySet();
        }
    }

    /** The player's primary group, lower-cased. */
    public static Optional<String> primaryGroupOf(UUID player) {
        if (!isPresent()) return Optional.empty();
        try {
            Object user = loadedUser(player);
            return user == null
                    ? Optional.empty()
                    : Optional.of(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("primary group lookup", lpMissing);
            return Optional.empty();
        }
    }

    /** Every loaded group's name, sorted. */
    public static List<String> groupNames() {
        if (!isPresent()) return Collections.emptyList();
        try {
            Object groupManager = call(api, "getGroupManager");
            Collection<?> groups = (Collection<?>) call(groupManager, "getLoadedGroups");

            Set<String> out = new TreeSet<>();
            for (Object group : groups) {
                out.add((String) call(group, "getName"));
            }
            // Unmodifiable and in case-sensitive name order; unlike the other lookups, names here
            // keep their case.
            return List.copyOf(out);
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("group lookup", lpMissing);
            return Collections.emptyList();
        }
    }

    /** The groups a loaded track holds, in LuckPerms's order; empty when there is no such track. */
    public static List<String> trackGroups(String track) {
        if (!isPresent()) return Collections.emptyList();
        try {
            Object trackManager = call(api, "getTrackManager");
            Object t = call(trackManager, "getTrack", track);
            return t == null ? Collections.emptyList() : groupsOfTrack(t);
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("track lookup", lpMissing);
            return Collections.emptyList();
        }
    }

    /**
     * The highest rank of {@code track} the player is in, counting inherited
     * groups as well as the primary one.
     */
    public static Optional<String> rankOn(UUID player, String track) {
        return rankOn(groupsOf(player), track);
    }

    /** The highest rank of {@code track} among the lower-cased group names in {@code mine}. */
    public static Optional<String> rankOn(Set<String> mine, String track) {
        List<String> order = trackGroups(track);

        String best = null;
        for (String g : order) {
            // Later groups on the track are higher ranks, so the last match wins. For the track a,
            // b, c and mine holding a and c, the answer is c, spelled as the track spells it.
            // Names in mine must already be lower-cased; only the track side is lowered here.
            if (mine.contains(g.toLowerCase(Locale.ROOT))) best = g;
        }
        return Optional.ofNullable(best);
    }

    /** The TEXT of the player's {@code prefix.<priority>} node, if they hold one. */
    public static Optional<String> prefixOf(UUID player, int priority) {
        if (!isPresent()) return Optional.empty();
        try {
            Object user = loadedUser(player);
            if (user == null) return Optional.empty();

            String head = "prefix." + priority + ".";

            for (Object n : nodesOf(user)) {
                String key = (String) call(n, "getKey");
                // When several nodes share the priority, the first in the collection's order is
                // returned.
                if (key.startsWith(head)) return Optional.of(unescape(key.substring(head.length())));
            }
            return Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("prefix lookup", lpMissing);
            return Optional.empty();
        }
    }

    /**
     * The prefix LuckPerms resolves for the player, the CachedData
     * {@code getMetaData().getPrefix()} answer. Empty when there is none.
     */
    public static Optional<String> shownPrefix(UUID player) {
        if (!isPresent()) return Optional.empty();
        try {
            Object user = loadedUser(player);
            if (user == null) return Optional.empty();

            Object metaData = call(call(user, "getCachedData"), "getMetaData");
            Object prefix = call(metaData, "getPrefix");
            // Covers both null and the empty string, which are answered alike as no prefix.
            return prefix instanceof String s && !s.isEmpty() ? Optional.of(s) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("shown prefix lookup", lpMissing);
            return Optional.empty();
        }
    }

    /**
     * The suffix LuckPerms resolves for the player, the CachedData
     * {@code getMetaData().getSuffix()} answer. Empty when there is none.
     */
    public static Optional<String> shownSuffix(UUID player) {
        if (!isPresent()) return Optional.empty();
        try {
            Object user = loadedUser(player);
            if (user == null) return Optional.empty();

            Object metaData = call(call(user, "getCachedData"), "getMetaData");
            Object suffix = call(metaData, "getSuffix");
            return suffix instanceof String s && !s.isEmpty() ? Optional.of(s) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("shown suffix lookup", lpMissing);
            return Optional.empty();
        }
    }

    /** A prefix a group carries, and the priority that decides when it is chosen. */
    public record Prefix(int priority, String text) { }

    /**
     * The highest-priority prefix of every loaded group, keyed by lower-cased
     * group name. A group with no prefix is absent from the map.
     */
    public static Map<String, Prefix> groupPrefixes() {
        return groupMeta("prefix.");
    }

    /**
     * The suffix (if any) every loaded group would impose, keyed by group
     * name, with the same highest-priority reduction as {@link #groupPrefixes}.
     */
    public static Map<String, Prefix> groupSuffixes() {
        return groupMeta("suffix.");
    }

    private static Map<String, Prefix> groupMeta(String head) {
        if (!isPresent()) return Collections.emptyMap();
        try {
            Map<String, Prefix> out = new TreeMap<>();

            Object groupManager = call(api, "getGroupManager");
            Collection<?> groups = (Collection<?>) call(groupManager, "getLoadedGroups");
            for (Object group : groups) {
                Prefix best = null;
                Collection<?> nodes = (Collection<?>) call(call(group, "data"), "toCollection");
                for (Object n : nodes) {
                    Prefix p = parseMeta(head, (String) call(n, "getKey"));
                    // Strictly greater, so among prefixes of equal priority the first in the
                    // group's node collection is kept.
                    if (p != null && (best == null || p.priority() > best.priority())) best = p;
                }
                // Keys are lower-cased, so two groups whose names differ only in case share one
                // key and the later one wins.
                if (best != null) out.put(((String) call(group, "getName")).toLowerCase(Locale.ROOT), best);
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            // Turns the head into the label: prefix. gives "group prefix lookup".
            warn("group " + head.substring(0, head.length() - 1) + " lookup", lpMissing);
            return Collections.emptyMap();
        }
    }

    /**
     * Parses a {@code prefix.<priority>.<text>} node key into its priority and
     * text. The text is the rest of the key after the priority, unescaped.
     * Returns {@code null} for any other key or a malformed one.
     */
    @Nullable
    static Prefix parsePrefix(String key) {
        return parseMeta("prefix.", key);
    }

    /** {@link #parsePrefix} for any node type - the shape does not depend on it. */
    @Nullable
    static Prefix parseMeta(String head, String key) {
        if (!key.startsWith(head)) return null;
        // Only the first dot after the priority ends it, so the text may hold dots.
        // prefix.100.&aVIP gives priority 100 and text &aVIP; prefix.5 has no second dot and gives
        // null; prefix.x.y fails to parse and gives null; prefix.-5.y gives priority -5.
        int dot = key.indexOf('.', head.length());
        if (dot < 0) return null;
        try {
            return new Prefix(Integer.parseInt(key.substring(head.length(), dot)),
                    unescape(key.substring(dot + 1)));
        } catch (NumberFormatException badPriority) {
            return null;
        }
    }

    /**
     * Removes the backslash LuckPerms puts before the key separators
     * ({@code .} {@code -} {@code /} {@code $}). Any other backslash is taken
     * literally, in a single pass.
     */
    static String unescape(String keyText) {
        StringBuilder out = new StringBuilder(keyText.length());
        for (int i = 0; i < keyText.length(); i++) {
            char c = keyText.charAt(i);
            // A backslash is dropped only before one of the four separators, and the escaped
            // character is stepped past so it is never read again as the start of an escape. A
            // backslash, a backslash and a dot become one backslash and a dot; a trailing
            // backslash stays.
            if (c == '\\' && i + 1 < keyText.length() && ".-/$".indexOf(keyText.charAt(i + 1)) >= 0) {
                c = keyText.charAt(++i);
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---- acting on it ----

    /** The outcome of a promotion or demotion. */
    public enum Outcome {
        PROMOTED, ADDED_TO_FIRST, DEMOTED, REMOVED_FROM_FIRST, END_OF_TRACK, NOT_ON_TRACK, NO_TRACK,
        NO_LUCKPERMS, FAILED;

        /** True when the player's rank actually moved. */
        public boolean changed() {
            // ADDED_TO_FIRST and REMOVED_FROM_FIRST count as moves: the player was put on or taken
            // off the track's first group.
            return this == PROMOTED || this == ADDED_TO_FIRST || this == DEMOTED || this == REMOVED_FROM_FIRST;
        }
    }

    /** What a promotion or demotion did: the outcome and the groups it moved from and to, if any. */
    public record RankChange(Outcome outcome, @Nullable String from, @Nullable String to) {
        public boolean changed() { return outcome.changed(); }
    }

    /** Moves the player one step up {@code track}, the way LuckPerms defines it. */
    public static CompletableFuture<RankChange> promote(UUID player, String track) {
        return move(player, track, true);
    }

    /** Moves the player one step down {@code track}, through LuckPerms's own {@code demote}. */
    public static CompletableFuture<RankChange> demote(UUID player, String track) {
        return move(player, track, false);
    }

    private static CompletableFuture<RankChange> move(UUID player, String track, boolean up) {
        if (!isPresent()) return CompletableFuture.completedFuture(new RankChange(Outcome.NO_LUCKPERMS, null, null));

        try {
            return loadTrack(track).thenCompose(t -> {
                // A track that loadTrack cannot find is reported as NO_TRACK without touching the
                // user.
                if (t == null) return CompletableFuture.completedFuture(new RankChange(Outcome.NO_TRACK, null, null));

                // Starts as FAILED, so an edit that throws, or a user edit that never runs,
                // completes the move as FAILED.
                AtomicReference<RankChange> out = new AtomicReference<>(new RankChange(Outcome.FAILED, null, null));

                Consumer<Object> edit = user -> {
                    try {
                        // ImmutableContextSet.empty(): the rank applies in
                        // every context
                        Object contexts = callStatic(CONTEXT_SET, "empty");
                        Object result = call(t, up ? "promote" : "demote", user, contexts);

                        // Read by name, so the LuckPerms status enum type need not be known here.
                        String status = ((Enum<?>) call(result, "getStatus")).name();
                        String from = optionalString(call(result, "getGroupFrom"));
                        String to = optionalString(call(result, "getGroupTo"));

                        out.set(new RankChange(outcomeOf(status, up), from, to));
                    } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                        warn(up ? "promotion" : "demotion", lpMissing);
                    }
                };

                return modifyUser(player, edit).thenApply(v -> out.get());
            });
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn(up ? "promotion" : "demotion", lpMissing);
            return CompletableFuture.completedFuture(new RankChange(Outcome.FAILED, null, null));
        }
    }

    private static Outcome outcomeOf(String status, boolean up) {
        return switch (status) {
            case "SUCCESS" -> up ? Outcome.PROMOTED : Outcome.DEMOTED;
            case "ADDED_TO_FIRST_GROUP" -> Outcome.ADDED_TO_FIRST;
            case "REMOVED_FROM_FIRST_GROUP" -> Outcome.REMOVED_FROM_FIRST;
            case "END_OF_TRACK" -> Outcome.END_OF_TRACK;
            case "NOT_ON_TRACK" -> Outcome.NOT_ON_TRACK;
            // Any status not listed answers FAILED.
            default -> Outcome.FAILED;
        };
    }

    /**
     * Puts the player on exactly {@code group} within {@code track}, removing
     * whichever other track group they held, and makes it their primary group.
     *
     * <p>Completes with false when the track is missing or does not hold
     * {@code group}, or when the edit failed.
     */
    public static CompletableFuture<Boolean> setGroup(UUID player, String track, String group) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        try {
            return loadTrack(track).thenCompose(t -> {
                List<String> onTrack;
                try {
                    onTrack = t == null ? List.of() : groupsOfTrack(t);
                } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                    warn("set group", lpMissing);
                    return CompletableFuture.completedFuture(false);
                }

                // Also covers a missing track, whose group list is empty. The match is exact and
                // case-sensitive.
                if (!onTrack.contains(group)) return CompletableFuture.completedFuture(false);

                AtomicBoolean ok = new AtomicBoolean(false);

                Consumer<Object> edit = user -> {
                    try {
                        Object data = call(user, "data");

                        // Iterates over a copy, so removing from the user's nodes does not disturb
                        // the walk.
                        for (Object n : new ArrayList<>(nodesOf(user))) {
                            String key = (String) call(n, "getKey");
                            if (key.startsWith("group.")) {
                                String g = key.substring("group.".length());
                                // Every other group of the track is removed, whatever context its
                                // node has; groups off the track are kept.
                                if (onTrack.contains(g) && !g.equals(group)) call(data, "remove", n);
                            }
                        }

                        Object node = call(callStatic(INHERITANCE_NODE, "builder", group), "build");

                        call(data, "add", node);
                        call(user, "setPrimaryGroup", group);
                        ok.set(true);
                    } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                        warn("set group", lpMissing);
                    }
                };

                return modifyUser(player, edit).thenApply(v -> ok.get());
            });
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("set group", lpMissing);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * What adding a group achieved: added, already held, or failed (including
     * a group LuckPerms does not have).
     */
    public enum Added { ADDED, ALREADY, FAILED }

    /**
     * Adds a group node to the player WITHOUT touching any track or the
     * primary group.
     */
    public static CompletableFuture<Added> addGroup(UUID player, String group) {
        if (!isPresent()) return CompletableFuture.completedFuture(Added.FAILED);

        try {
            Object groupManager = call(api, "getGroupManager");
            // Checked once, before the edit is queued; a null from getGroup counts as a missing
            // group.
            if (call(groupManager, "getGroup", group) == null) {
                // the group is not created here; the caller is told it failed
                BSPRankUp.LOGGER.warn("LuckPerms has no group '{}': the award waits until it exists", group);
                return CompletableFuture.completedFuture(Added.FAILED);
            }

            AtomicReference<Added> result = new AtomicReference<>(Added.FAILED);

            Consumer<Object> edit = user -> {
                try {
                    for (Object n : nodesOf(user)) {
                        // Any node with the key group.<name> counts, whatever its context, and the
                        // edit then returns without changing the user, so nothing is pushed.
                        if (("group." + group).equals(call(n, "getKey"))) {
                            result.set(Added.ALREADY);
                            return;
                        }
                    }

                    Object node = call(callStatic(INHERITANCE_NODE, "builder", group), "build");
                    call(call(user, "data"), "add", node);
                    result.set(Added.ADDED);
                } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                    warn("add group", lpMissing);
                }
            };

            return modifyUser(player, edit).thenApply(v -> result.get());
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("add group", lpMissing);
            return CompletableFuture.completedFuture(Added.FAILED);
        }
    }

    /** Takes every node of {@code group} off the player. */
    public static CompletableFuture<Boolean> removeGroup(UUID player, String group) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        AtomicBoolean ok = new AtomicBoolean(false);

        Consumer<Object> edit = user -> {
            try {
                Object data = call(user, "data");
                for (Object n : new ArrayList<>(nodesOf(user))) {
                    if (("group." + group).equals(call(n, "getKey"))) call(data, "remove", n);
                }
                // Completes with true even when the player held no node of the group.
                ok.set(true);
            } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                warn("remove group", lpMissing);
            }
        };

        return modifyUser(player, edit).thenApply(v -> ok.get());
    }

    /**
     * One season reset, applied inside one LuckPerms edit.
     *
     * <p>{@code off} are the groups to take off, {@code on} the groups to put
     * on. {@code titles} maps prefix priorities to the text to set there, or
     * empty to only clear them. When the award priority is not among
     * {@code titles}, a prefix there whose text is in {@code awardTitlesGone}
     * is removed and replaced by {@code awardTitleNext}, if that is given.
     */
    public record StartOver(Set<String> off, List<String> on, Map<Integer, Optional<String>> titles,
                            int awardPriority, Set<String> awardTitlesGone, @Nullable String awardTitleNext) {
        public StartOver {
            // an immutable snapshot: the plan is used later by an async edit
            off = Set.copyOf(off);
            on = List.copyOf(on);
            titles = Map.copyOf(titles);
            awardTitlesGone = Set.copyOf(awardTitlesGone);
        }

        @Nullable
        public String awardTitleNext() { return awardTitleNext; }
    }

    /**
     * Applies a {@link StartOver} plan to the player. When the primary group is
     * one of those taken off, it becomes the first group put on, or
     * {@code default} when none is.
     */
    public static CompletableFuture<Boolean> startOver(UUID player, StartOver plan) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        AtomicBoolean ok = new AtomicBoolean(false);

        Consumer<Object> edit = user -> {
            try {
                Object data = call(user, "data");
                boolean awardTitleGone = false;

                String awardHead = "prefix." + plan.awardPriority() + ".";

                for (Object n : new ArrayList<>(nodesOf(user))) {
                    String key = (String) call(n, "getKey");

                    if (key.startsWith("group.")) {
                        if (plan.off().contains(key.substring("group.".length()))) {
                            call(data, "remove", n);
                        }
                        // Group nodes are never checked as prefixes.
                        continue;
                    }

                    // every listed priority is cleared, whether or not a new
                    // text goes back there
                    for (Integer priority : plan.titles().keySet()) {
                        if (key.startsWith("prefix." + priority + ".")) call(data, "remove", n);
                    }

                    // Only when titles does not already clear the award priority. The node text is
                    // compared after unescaping, in the same form as awardTitlesGone.
                    if (!plan.titles().containsKey(plan.awardPriority())
                            && key.startsWith(awardHead)
                            && plan.awardTitlesGone().contains(unescape(key.substring(awardHead.length())))) {
                        call(data, "remove", n);
                        awardTitleGone = true;
                    }
                }

                // Additions come after the whole removal pass, so nothing added here is taken off
                // by it.
                for (String group : plan.on()) {
                    call(data, "add", call(callStatic(INHERITANCE_NODE, "builder", group), "build"));
                }

                for (Map.Entry<Integer, Optional<String>> t : plan.titles().entrySet()) {
                    if (t.getValue().isPresent()) {
                        call(data, "add", call(callStatic(PREFIX_NODE, "builder", t.getValue().get(), t.getKey()),
                                "build"));
                    }
                }

                // a removed award title is replaced at the same priority
                if (awardTitleGone && plan.awardTitleNext() != null) {
                    call(data, "add", call(callStatic(PREFIX_NODE, "builder",
                            plan.awardTitleNext(), plan.awardPriority()), "build"));
                }

                // Checked after the groups have changed, and compared case-sensitively with off.
                // With primary vip in off and on = [member], the primary becomes member; with on
                // empty, it becomes default.
                Object primary = call(user, "getPrimaryGroup");
                if (primary instanceof String p && plan.off().contains(p)) {
                    call(user, "setPrimaryGroup", plan.on().isEmpty() ? "default" : plan.on().get(0));
                }

                ok.set(true);
            } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                warn("season reset", lpMissing);
            }
        };

        try {
            return modifyUser(player, edit).thenApply(v -> ok.get());
        } catch (RuntimeException lpMissing) {
            warn("season reset", lpMissing);
            return CompletableFuture.completedFuture(false);
        }
    }

    /** Takes every group of {@code track} off the player. */
    public static CompletableFuture<Boolean> clearTrack(UUID player, String track) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        try {
            return loadTrack(track).thenCompose(t -> {
                List<String> onTrack;
                try {
                    // A missing track gives an empty list: the edit still runs, removes nothing
                    // and completes with true.
                    onTrack = t == null ? List.of() : groupsOfTrack(t);
                } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                    warn("clear track", lpMissing);
                    return CompletableFuture.completedFuture(false);
                }

                AtomicBoolean ok = new AtomicBoolean(false);

                Consumer<Object> edit = user -> {
                    try {
                        Object data = call(user, "data");
                        for (Object n : new ArrayList<>(nodesOf(user))) {
                            String key = (String) call(n, "getKey");
                            if (key.startsWith("group.") && onTrack.contains(key.substring("group.".length()))) {
                                call(data, "remove", n);
                            }
                        }
                        ok.set(true);
                    } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                        warn("clear track", lpMissing);
                    }
                };

                return modifyUser(player, edit).thenApply(v -> ok.get());
            });
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("clear track", lpMissing);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Replaces the player's prefix at {@code priority} with {@code prefix};
     * {@code null} only removes it. Prefixes at other priorities are not
     * touched.
     */
    public static CompletableFuture<Boolean> setPrefix(UUID player, int priority, @Nullable String prefix) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        try {
            AtomicBoolean ok = new AtomicBoolean(false);
            String head = "prefix." + priority + ".";

            Consumer<Object> edit = user -> {
                try {
                    Object data = call(user, "data");

                    for (Object n : new ArrayList<>(nodesOf(user))) {
                        // Every node at this priority is removed before the new one is added, so
                        // the player ends with at most this one prefix there.
                        if (((String) call(n, "getKey")).startsWith(head)) call(data, "remove", n);
                    }

                    if (prefix != null) {
                        Object node = call(callStatic(PREFIX_NODE, "builder", prefix, priority), "build");
                        call(data, "add", node);
                    }

                    ok.set(true);
                } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                    warn("set prefix", lpMissing);
                }
            };

            return modifyUser(player, edit).thenApply(v -> ok.get());
        } catch (RuntimeException lpMissing) {
            warn("set prefix", lpMissing);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Makes {@code track} hold exactly {@code groups}, in that order. Groups
     * that do not exist are created with a weight of {@link #WEIGHT_STEP}
     * times their position; the track is created when missing. Runs on a
     * background executor.
     */
    public static CompletableFuture<Boolean> ensureTrack(String track, List<String> groups) {
        if (!isPresent()) return CompletableFuture.completedFuture(false);

        return CompletableFuture.supplyAsync(() -> {
            try {
                Object groupManager = call(api, "getGroupManager");

                List<Object> groupObjects = new ArrayList<>();
                for (int i = 0; i < groups.size(); i++) {
                    String name = groups.get(i);

                    // join blocks, which is why this work runs on the executor rather than the
                    // caller's thread. A failed LuckPerms future throws a CompletionException,
                    // which the catch below handles.
                    Optional<?> loaded = (Optional<?>) join(call(groupManager, "loadGroup", name));
                    if (loaded.isPresent()) {
                        groupObjects.add(loaded.get());
                        continue;
                    }

                    Object created = join(call(groupManager, "createAndLoadGroup", name));

                    // The weight follows the position in groups, counting from one: for a, b, c
                    // with only b missing, b is created with weight 20. Groups that already exist
                    // keep their weight.
                    Object weight = call(callStatic(WEIGHT_NODE, "builder", WEIGHT_STEP * (i + 1)),
                            "build");
                    call(call(created, "data"), "add", weight);
                    join(call(groupManager, "saveGroup", created));

                    groupObjects.add(created);
                }

                Object trackManager = call(api, "getTrackManager");
                Optional<?> loaded = (Optional<?>) join(call(trackManager, "loadTrack", track));
                Object t = loaded.isPresent() ? loaded.get() : join(call(trackManager, "createAndLoadTrack", track));

                // the whole track is rewritten, dropping any group not listed
                call(t, "clearGroups");
                // Appended in the order given, so the list order becomes the track order, lowest
                // rank first.
                for (Object g : groupObjects) call(t, "appendGroup", g);

                join(call(trackManager, "saveTrack", t));
                return true;
            } catch (ReflectiveOperationException | RuntimeException lpMissing) {
                warn("ensure track", lpMissing);
                return false;
            }
        }, Util.m_183991_());
    }

    // ---- plumbing ----

    @Nullable
    private static Object loadedUser(UUID player) throws ReflectiveOperationException {
        Object userManager = call(api, "getUserManager");
        return call(userManager, "getUser", player);
    }

    /** The user's own nodes. */
    private static Collection<?> nodesOf(Object user) throws ReflectiveOperationException {
        return (Collection<?>) call(call(user, "data"), "toCollection");
    }

    /**
     * The user's nodes and primary group, copied, for comparing before and
     * after an edit. {@code null} when they cannot be read.
     */
    @Nullable
    private static List<Object> snapshot(Object user) {
        try {
            // The nodes are copied into a new set, so the before snapshot stays fixed while the
            // edit changes the user. Equality then rests on the node objects' own equals.
            return Arrays.asList(new HashSet<>(nodesOf(user)), call(user, "getPrimaryGroup"));
        } catch (ReflectiveOperationException | RuntimeException noData) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> groupsOfTrack(Object track) throws ReflectiveOperationException {
        // Copied, so later changes to the track do not show in the list; List.copyOf also throws
        // on a null group name.
        return List.copyOf((List<String>) call(track, "getGroups"));
    }

    @SuppressWarnings("unchecked")
    private static CompletableFuture<Object> loadTrack(String name) throws ReflectiveOperationException {
        Object trackManager = call(api, "getTrackManager");
        CompletableFuture<Optional<Object>> f = (CompletableFuture<Optional<Object>>)
                call(trackManager, "loadTrack", name);

        // An absent track becomes null, which callers read as a missing track; a failed load
        // completes their futures exceptionally.
        return f.thenApply(o -> o.orElse(null));
    }

    /**
     * Edits one player's user through LuckPerms's {@code modifyUser}, which
     * loads, edits and saves it.
     *
     * <p>Edits of one player are queued: each starts only once the one before
     * it has finished, whether that one succeeded or not.
     */
    private static CompletableFuture<Void> modifyUser(UUID player, Consumer<Object> edit) {
        synchronized (EDITS) {
            CompletableFuture<Void> previous = EDITS.getOrDefault(player, CompletableFuture.completedFuture(null));

            // The previous edit's outcome, failure included, is dropped by handle, so one failed
            // edit does not stop the edits queued behind it for the same player.
            CompletableFuture<Void> next = previous
                    .handle((v, err) -> (Void) null)
                    .thenCompose(v -> startEdit(player, edit));

            EDITS.put(player, next);
            // Registered after the put, so an edit that has already finished still removes its own
            // entry instead of leaving it behind. The nested lock is the same monitor, and Java
            // monitors are re-entrant.
            next.whenComplete((v, err) -> {
                synchronized (EDITS) {
                    // The two-argument remove drops the entry only while it is still this edit;
                    // when a later edit has already been queued behind it, that later one stays in
                    // the map.
                    EDITS.remove(player, next);
                }
            });
            return next;
        }
    }

    /**
     * Guarded by synchronizing on the map itself; every read and write happens inside such a
     * block. It holds at most the latest pending edit for each player.
     */
    private static final Map<UUID, CompletableFuture<Void>> EDITS = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static CompletableFuture<Void> startEdit(UUID player, Consumer<Object> edit) {
        try {
            Object userManager = call(api, "getUserManager");

            AtomicReference<Object> edited = new AtomicReference<>();

            Consumer<Object> keeping = user -> {
                // the user is only pushed to other servers when the edit left
                // it different, or when that cannot be told
                List<Object> before = snapshot(user);

                edit.accept(user);

                // A null snapshot means the comparison cannot be made, so the user is treated as
                // changed.
                if (before == null || !before.equals(snapshot(user))) {
                    edited.set(user);
                }
            };

            CompletableFuture<Void> saved = (CompletableFuture<Void>)
                    call(userManager, "modifyUser", player, keeping);

            // The push happens only after LuckPerms has finished saving. When nothing was recorded
            // in edited, push is handed null and sends nothing.
            return saved.thenApply(v -> {
                push(edited.get());
                return v;
            });
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            warn("user edit", lpMissing);
            // A failure here still completes normally, so the queue moves on; the callers' result
            // flags stay at their failing defaults.
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Whether changes are pushed to other servers through LuckPerms messaging. On by default. */
    private static volatile boolean tellOtherServers = true;

    /**
     * Whether a failure to push has been reported. Only the first failure is
     * logged until a push works again.
     */
    private static final AtomicBoolean PUSH_FAILING = new AtomicBoolean();

    /**
     * A messaging service to address instead of LuckPerms's, for tests.
     * {@link #messaging()} falls back to the API only when this is absent.
     */
    @Nullable
    private static volatile Supplier<Optional<?>> testMessaging;

    public static void setTellOtherServers(boolean tell) {
        tellOtherServers = tell;
    }

    public static boolean tellsOtherServers() {
        return tellOtherServers;
    }

    /** Reach a messaging service directly, for tests. Resets the failure note. */
    public static void useMessagingForTests(@Nullable Supplier<Optional<?>> messaging) {
        testMessaging = messaging;
        PUSH_FAILING.set(false);
    }

    /** Whether the last push failed. */
    public static boolean pushFailing() {
        return PUSH_FAILING.get();
    }

    /** The name of the messaging service LuckPerms uses, if any. */
    public static Optional<String> messagingName() {
        try {
            Object messaging = messaging();
            return messaging == null ? Optional.empty() : Optional.of(String.valueOf(call(messaging, "getName")));
        } catch (ReflectiveOperationException | RuntimeException lpMissing) {
            return Optional.empty();
        }
    }

    /** @return the messaging service, or {@code null} when there is none */
    @Nullable
    private static Object messaging() throws ReflectiveOperationException {
        Supplier<Optional<?>> stand = testMessaging;
        // The test supplier is used even when LuckPerms is absent.
        if (stand != null) return stand.get().orElse(null);

        // Without a reached API there is no service to ask.
        if (!isPresent() || api == null) return null;

        return ((Optional<?>) call(api, "getMessagingService")).orElse(null);
    }

    /**
     * Tells the other servers through LuckPerms's messaging service that this
     * user changed. Returns whether the push was sent; without a messaging
     * service, or when telling is turned off, nothing is sent and the change
     * still stands.
     */
    static boolean push(@Nullable Object user) {
        // With telling turned off or an unchanged user, the answer is false without reaching the
        // messaging service.
        if (!tellOtherServers || user == null) return false;

        try {
            Object messaging = messaging();
            if (messaging == null) return false;

            call(messaging, "pushUserUpdate", user);
            PUSH_FAILING.set(false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException messageBroken) {
            // Only the switch from not failing to failing logs, so a broken service logs once; the
            // next successful push clears the flag.
            if (PUSH_FAILING.compareAndSet(false, true)) {
                // the cause, when there is one: reflection wraps the real
                // failure in InvocationTargetException
                Throwable cause = messageBroken instanceof InvocationTargetException ite
                        && ite.getCause() != null ? ite.getCause() : messageBroken;

                BSPRankUp.LOGGER.warn("LuckPerms could not tell the other servers about a "
                        + "rank change: {}. They see it at the player's next login. Further "
                        + "failures are not logged until a push works again.", cause.toString());
            }
            return false;
        }
    }

    /** Waits for a future returned by LuckPerms. */
    private static Object join(Object future) {
        return ((CompletableFuture<?>) future).join();
    }

    @Nullable
    private static String optionalString(Object optional) {
        return (String) ((Optional<?>) optional).orElse(null);
    }

    private static void warn(String what, Exception e) {
        // the real failure, not the reflection wrapper
        Throwable cause = e instanceof InvocationTargetException ite && ite.getCause() != null
                ? ite.getCause()
                : e;

        BSPRankUp.LOGGER.warn("LuckPerms {} failed: {}", what, cause.toString());
    }

    private static Object call(Object target, String method, Object... args)
            throws ReflectiveOperationException {
        Method m = find(target.getClass(), method, args);
        return m.invoke(target, args);
    }

    private static Object callStatic(String className, String method, Object... args)
            throws ReflectiveOperationException {
        // IllegalStateException is a RuntimeException, so every caller's catch handles it like any
        // other failure to reach LuckPerms.
        if (loader == null) throw new IllegalStateException("LuckPerms not reached");

        Method m = find(loader.loadClass(className), method, args);
        return m.invoke(null, args);
    }

    /** What a method is asked for by: the class, the name, and the argument types. */
    private record MethodKey(Class<?> type, String name, List<Class<?>> args) { }

    /** Methods already looked up, by that key. */
    private static final Map<MethodKey, Method> METHODS = new ConcurrentHashMap<>();

    /**
     * Finds a public method of {@code type} by name whose parameters take
     * {@code args}, caching the answer by the arguments' classes.
     */
    private static Method find(Class<?> type, String name, Object[] args)
            throws NoSuchMethodException {
        // A null argument is recorded as a null type, so a call with null and one with a value are
        // looked up and cached separately.
        List<Class<?>> argTypes = new ArrayList<>(args.length);
        for (Object a : args) {
            argTypes.add(a == null ? null : a.getClass());
        }

        // Keyed by the target's runtime class, so copies of an API class from different class
        // loaders never share an entry.
        MethodKey key = new MethodKey(type, name, argTypes);
        Method known = METHODS.get(key);
        if (known != null) return known;

        Method m = lookUp(type, name, args);
        METHODS.put(key, m);
        return m;
    }

    /**
     * The first public method in getMethods order that accepts the arguments is taken. That order
     * is not specified, so overloads that both accept the same arguments are not told apart.
     */
    private static Method lookUp(Class<?> type, String name, Object[] args)
            throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() != args.length) continue;
            if (!accepts(m.getParameterTypes(), args)) continue;

            try {
                // A public method declared by a non-public class cannot be invoked from outside
                // unless opened. When the module system refuses, setAccessible throws, the method
                // is used as it is, and any failure at invoke reaches the caller's catch.
                m.setAccessible(true);
            } catch (RuntimeException notOpened) {
                // used as it is when it cannot be opened
            }
            return m;
        }

        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " arguments");
    }

    /** Whether the method's parameters take these arguments. */
    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Only int, long and boolean parameters take a boxed argument; a parameter of any other
        // primitive type never matches.
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            Class<?> t = types[i];

            if (a == null) {
                // null matches anything but a primitive
                if (t.isPrimitive()) return false;
            } else if (t.isPrimitive()) {
                // an argument is boxed: look once more at what box
                boolean ok =
                        (t == int.class && a instanceof Integer)
                                || (t == long.class && a instanceof Long)
                                || (t == boolean.class && a instanceof Boolean);
                if (!ok) return false;
            } else if (!t.isInstance(a)) {
                return false;
            }
        }
        return true;
    }
}
