// Stand-in for the LuckPerms plugin: an in-memory permission store behind the served API's
// interfaces: groups with weight, prefix and suffix nodes, tracks with promote and demote, users who
// inherit groups, their cached prefix, suffix and primary group, and a messaging service.
package net.luckperms.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.DemotionResult;
import net.luckperms.api.track.PromotionResult;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;

public final class Store {
    private final Map<UUID, User> users = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Map<UUID, String> primary = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<Object, Set<Node>> nodes = new java.util.IdentityHashMap<>();
    private final Map<String, List<String>> trackGroups = new LinkedHashMap<>();
    public final LuckPerms api;

    /** Loads, saves and deletes complete on a storage thread of their own, as in LuckPerms. */
    private static final java.util.concurrent.ExecutorService STORAGE = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LuckPerms stand-in storage");
        t.setDaemon(true);
        return t;
    });

    private static <T> CompletableFuture<T> async(java.util.function.Supplier<T> body) {
        return CompletableFuture.supplyAsync(() -> Proxies.locked(body), STORAGE);
    }

    public Store() {
        // Loading a user only creates it in memory, and saving and cleanup do nothing. LuckPerms
        // reads and writes its storage for these calls, and the group and track managers below
        // behave the same way here.
        UserManager um = Proxies.of(UserManager.class, "UserManager", new Proxies.Members()
                .on("loadUser", 2, a -> async(() -> user((UUID) a[0], (String) a[1])))
                .on("getUser(UUID)", a -> users.get((UUID) a[0]))
                .on("getUser(String)", a -> users.values().stream().filter(u -> ((String) a[0]).equalsIgnoreCase(u.getUsername())).findFirst().orElse(null))
                .on("getLoadedUsers", 0, a -> new LinkedHashSet<>(users.values()))
                .on("isLoaded", 1, a -> users.containsKey((UUID) a[0]))
                .on("saveUser", 1, a -> async(() -> null))
                .on("cleanupUser", 1, a -> null));
        GroupManager gm = Proxies.of(GroupManager.class, "GroupManager", new Proxies.Members()
                .on("createAndLoadGroup", 1, a -> async(() -> group((String) a[0])))
                .on("loadGroup", 1, a -> async(() -> Optional.ofNullable(groups.get(lower(a[0])))))
                .on("getGroup", 1, a -> groups.get(lower(a[0])))
                .on("getLoadedGroups", 0, a -> new LinkedHashSet<>(groups.values()))
                .on("isLoaded", 1, a -> groups.containsKey(lower(a[0])))
                .on("saveGroup", 1, a -> async(() -> null))
                .on("loadAllGroups", 0, a -> async(() -> null))
                .on("deleteGroup", 1, a -> {
                    groups.remove(((Group) a[0]).getName());
                    return async(() -> null);
                }));
        TrackManager tm = Proxies.of(TrackManager.class, "TrackManager", new Proxies.Members()
                .on("createAndLoadTrack", 1, a -> async(() -> track((String) a[0])))
                .on("loadTrack", 1, a -> async(() -> Optional.ofNullable(tracks.get(lower(a[0])))))
                .on("getTrack", 1, a -> tracks.get(lower(a[0])))
                .on("getLoadedTracks", 0, a -> new LinkedHashSet<>(tracks.values()))
                .on("isLoaded", 1, a -> tracks.containsKey(lower(a[0])))
                .on("saveTrack", 1, a -> async(() -> null))
                .on("loadAllTracks", 0, a -> async(() -> null))
                .on("deleteTrack", 1, a -> {
                    tracks.remove(((Track) a[0]).getName());
                    trackGroups.remove(((Track) a[0]).getName());
                    return async(() -> null);
                }));
        NodeBuilderRegistry builders = Proxies.of(NodeBuilderRegistry.class, "NodeBuilderRegistry", new Proxies.Members()
                .on("forKey", 1, a -> Nodes.builder(net.luckperms.api.node.NodeBuilder.class, Map.of("key", a[0])))
                .on("forInheritance", 0, a -> Nodes.builder(InheritanceNode.Builder.class, Map.of()))
                .on("forPrefix", 0, a -> Nodes.builder(PrefixNode.Builder.class, Map.of("prefix", "")))
                .on("forSuffix", 0, a -> Nodes.builder(SuffixNode.Builder.class, Map.of("suffix", "")))
                .on("forWeight", 0, a -> Nodes.builder(WeightNode.Builder.class, Map.of()))
                .on("forMeta", 0, a -> Nodes.builder(MetaNode.Builder.class, Map.of())));
        MessagingService messaging = Proxies.of(MessagingService.class, "MessagingService", new Proxies.Members()
                .on("getName", 0, a -> "stand-in")
                .on("pushUpdate", 0, a -> null)
                .on("pushUserUpdate", 1, a -> {
                    // One server here: the update has nobody to reach, so it is only logged.
                    org.slf4j.LoggerFactory.getLogger(Store.class).info("LuckPerms: update of user {} pushed to the other servers",
                            ((User) a[0]).getUsername());
                    return null;
                }));
        // The server name is fixed at "global" and a messaging service is always present.
        // LuckPerms instead takes the name from its config and returns an empty Optional when no
        // messaging service is set up.
        api = Proxies.of(LuckPerms.class, "LuckPerms", new Proxies.Members()
                .on("getServerName", 0, a -> "global")
                .on("getUserManager", 0, a -> um)
                .on("getGroupManager", 0, a -> gm)
                .on("getTrackManager", 0, a -> tm)
                .on("getNodeBuilderRegistry", 0, a -> builders)
                .on("getContextManager", 0, a -> Context.MANAGER)
                .on("getMessagingService", 0, a -> Optional.of(messaging)));
        group("default");
    }

    private static String lower(Object name) { return String.valueOf(name).toLowerCase(Locale.ROOT); }

    /** The user, made with the default group on first sight. */
    public User user(UUID id, String name) {
        if (name != null) names.put(id, name);
        return users.computeIfAbsent(id, k -> {
            Object[] self = new Object[1];
            User u = Proxies.of(User.class, "User(" + names.get(id) + ")", holder(new Proxies.Members()
                    .on("getUniqueId", 0, a -> id)
                    .on("getUsername", 0, a -> names.get(id))
                    .on("getFriendlyName", 0, a -> names.getOrDefault(id, id.toString()))
                    .on("getPrimaryGroup", 0, a -> primaryGroup(users.get(id)))
                    .on("setPrimaryGroup", 1, a -> setPrimary(users.get(id), lower(a[0]))), id, self));
            self[0] = u;
            nodes.put(u, new LinkedHashSet<>(List.of(Nodes.node("group.default", true, Context.EMPTY))));
            return u;
        });
    }

    public Group group(String name) {
        String n = lower(name);
        return groups.computeIfAbsent(n, k -> {
            Object[] self = new Object[1];
            // getDisplayName always returns the name here. In LuckPerms it is null unless the
            // group has a display name of its own.
            Group g = Proxies.of(Group.class, "Group(" + n + ")", holder(new Proxies.Members()
                    .on("getName", 0, a -> n)
                    .on("getFriendlyName", 0, a -> n)
                    .on("getDisplayName", 0, a -> n)
                    .on("getWeight", 0, a -> weight(groups.get(n))), n, self));
            self[0] = g;
            nodes.put(g, new LinkedHashSet<>());
            return g;
        });
    }

    public Track track(String name) {
        String n = lower(name);
        return tracks.computeIfAbsent(n, k -> {
            List<String> list = trackGroups.computeIfAbsent(n, x -> new ArrayList<>());
            return Proxies.of(Track.class, "Track(" + n + ")", new Proxies.Members()
                    .on("getName", 0, a -> n)
                    .on("getGroups", 0, a -> List.copyOf(list))
                    .on("appendGroup", 1, a -> {
                        String g = ((Group) a[0]).getName();
                        if (list.contains(g)) return DataMutateResult.FAIL_ALREADY_HAS;
                        list.add(g);
                        return DataMutateResult.SUCCESS;
                    })
                    .on("removeGroup(Group)", a -> list.remove(((Group) a[0]).getName()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS)
                    .on("removeGroup(String)", a -> list.remove(lower(a[0])) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS)
                    .on("containsGroup(Group)", a -> list.contains(((Group) a[0]).getName()))
                    .on("containsGroup(String)", a -> list.contains(lower(a[0])))
                    .on("clearGroups", 0, a -> { list.clear(); return null; })
                    .on("promote", 2, a -> promote(list, (User) a[0]))
                    .on("demote", 2, a -> demote(list, (User) a[0])));
        });
    }

    /**
     * getInheritedGroups ignores its query options, and nodes count in every context. LuckPerms
     * applies only nodes whose contexts fit the query.
     */
    private Proxies.Members holder(Proxies.Members m, Object key, Object[] self) {
        return m.on("data", 0, a -> nodeMap(self[0]))
                .on("getNodes", 0, a -> List.copyOf(nodes.get(self[0])))
                .on("getNodes", 1, a -> {
                    NodeType<?> type = (NodeType<?>) a[0];
                    return nodes.get(self[0]).stream().filter(type::matches).map(type::cast).toList();
                })
                .on("getQueryOptions", 0, a -> Context.OPTIONS)
                .on("getInheritedGroups", 1, a -> inherited(self[0]))
                .on("getCachedData", 0, a -> cached(self[0]))
                .on("hashCode", 0, a -> key.hashCode());
    }

    private NodeMap nodeMap(Object holder) {
        Set<Node> set = nodes.get(holder);
        return Proxies.of(NodeMap.class, "NodeMap", new Proxies.Members()
                .on("add", 1, a -> { synchronized (Proxies.LOCK) { return set.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS; } })
                .on("remove", 1, a -> { synchronized (Proxies.LOCK) { return set.removeIf(n -> n.getKey().equals(((Node) a[0]).getKey())) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS; } })
                .on("clear", 0, a -> { set.clear(); return null; })
                .on("clear(Predicate)", a -> {
                    @SuppressWarnings("unchecked") Predicate<Node> p = (Predicate<Node>) a[0];
                    set.removeIf(p);
                    return null;
                })
                .on("toCollection", 0, a -> List.copyOf(set)));
    }

    /** The groups a holder inherits, directly and through its groups, in that order. */
    private List<Group> inherited(Object holder) {
        List<Group> out = new ArrayList<>();
        collect(holder, out);
        return out;
    }

    private void collect(Object holder, List<Group> out) {
        for (Node n : nodes.getOrDefault(holder, Set.of())) {
            if (n instanceof InheritanceNode in && n.getValue()) {
                Group g = groups.get(in.getGroupName());
                if (g != null && !out.contains(g)) {
                    out.add(g);
                    collect(g, out);
                }
            }
        }
    }

    private OptionalInt weight(Group g) {
        for (Node n : nodes.get(g)) if (n instanceof WeightNode w) return OptionalInt.of(w.getWeight());
        return OptionalInt.empty();
    }

    /** The stored primary group while the user still has it, else the heaviest group held. */
    private String primaryGroup(User u) {
        String stored = primary.get(u.getUniqueId());
        List<Group> held = inherited(u);
        if (stored != null && held.stream().anyMatch(g -> g.getName().equals(stored))) return stored;
        return held.stream().max(java.util.Comparator.comparingInt(g -> weight(g).orElse(0)))
                .map(Group::getName).orElse("default");
    }

    private DataMutateResult setPrimary(User u, String group) {
        if (group.equals(primaryGroup(u))) return DataMutateResult.FAIL_ALREADY_HAS;
        if (nodes.get(u).stream().noneMatch(n -> n.getKey().equals("group." + group))) return DataMutateResult.FAIL;
        primary.put(u.getUniqueId(), group);
        return DataMutateResult.SUCCESS;
    }

    /** Computed from the nodes each time: the highest-priority prefix and suffix among all inherited. */
    private CachedDataManager cached(Object holder) {
        // getMetaData ignores any query options and invalidate does nothing. LuckPerms keeps meta
        // data for each set of query options until it is invalidated.
        CachedMetaData meta = Proxies.of(CachedMetaData.class, "CachedMetaData", new Proxies.Members()
                .on("getPrefix", 0, a -> top(chat(holder, "prefix")))
                .on("getSuffix", 0, a -> top(chat(holder, "suffix")))
                .on("getPrefixes", 0, a -> chat(holder, "prefix"))
                .on("getSuffixes", 0, a -> chat(holder, "suffix"))
                .on("getPrimaryGroup", 0, a -> holder instanceof User u ? primaryGroup(u) : null));
        return Proxies.of(CachedDataManager.class, "CachedDataManager", new Proxies.Members()
                .on("getMetaData", 0, a -> meta).on("getMetaData", 1, a -> meta)
                .on("invalidate", 0, a -> null));
    }

    private static String top(SortedMap<Integer, String> byPriority) {
        return byPriority.isEmpty() ? null : byPriority.get(byPriority.lastKey());
    }

    private SortedMap<Integer, String> chat(Object holder, String kind) {
        SortedMap<Integer, String> out = new TreeMap<>();
        List<Object> all = new ArrayList<>(List.of(holder));
        all.addAll(inherited(holder));
        for (Object h : all) {
            for (Node n : nodes.get(h)) {
                if (n instanceof net.luckperms.api.node.types.ChatMetaNode<?, ?> c && n.getKey().startsWith(kind + ".")) {
                    out.putIfAbsent(c.getPriority(), c.getMetaValue());
                }
            }
        }
        return out;
    }

    private List<String> held(List<String> track, User u) {
        return track.stream().filter(g -> nodes.get(u).stream().anyMatch(n -> n.getKey().equals("group." + g))).toList();
    }

    /**
     * The second argument, the context set, is ignored, and group nodes are matched in any
     * context. LuckPerms promotes only within the given contexts.
     */
    private PromotionResult promote(List<String> track, User u) {
        if (track.stream().anyMatch(g -> !groups.containsKey(g))) return promotion(PromotionResult.Status.MALFORMED_TRACK, null, null);
        List<String> on = held(track, u);
        if (on.size() > 1) return promotion(PromotionResult.Status.AMBIGUOUS_CALL, null, null);
        if (on.isEmpty()) {
            if (track.isEmpty()) return promotion(PromotionResult.Status.MALFORMED_TRACK, null, null);
            nodeMap(u).add(Nodes.node("group." + track.get(0), true, Context.EMPTY));
            return promotion(PromotionResult.Status.ADDED_TO_FIRST_GROUP, null, track.get(0));
        }
        int at = track.indexOf(on.get(0));
        if (at + 1 >= track.size()) return promotion(PromotionResult.Status.END_OF_TRACK, on.get(0), null);
        String to = track.get(at + 1);
        nodeMap(u).remove(Nodes.node("group." + on.get(0), true, Context.EMPTY));
        nodeMap(u).add(Nodes.node("group." + to, true, Context.EMPTY));
        if (on.get(0).equals(primary.get(u.getUniqueId()))) primary.put(u.getUniqueId(), to);
        return promotion(PromotionResult.Status.SUCCESS, on.get(0), to);
    }

    /**
     * As in promote, the context set is ignored.
     */
    private DemotionResult demote(List<String> track, User u) {
        if (track.stream().anyMatch(g -> !groups.containsKey(g))) return demotion(DemotionResult.Status.MALFORMED_TRACK, null, null);
        List<String> on = held(track, u);
        if (on.isEmpty()) return demotion(DemotionResult.Status.NOT_ON_TRACK, null, null);
        if (on.size() > 1) return demotion(DemotionResult.Status.AMBIGUOUS_CALL, null, null);
        int at = track.indexOf(on.get(0));
        nodeMap(u).remove(Nodes.node("group." + on.get(0), true, Context.EMPTY));
        if (at == 0) return demotion(DemotionResult.Status.REMOVED_FROM_FIRST_GROUP, on.get(0), null);
        String to = track.get(at - 1);
        nodeMap(u).add(Nodes.node("group." + to, true, Context.EMPTY));
        if (on.get(0).equals(primary.get(u.getUniqueId()))) primary.put(u.getUniqueId(), to);
        return demotion(DemotionResult.Status.SUCCESS, on.get(0), to);
    }

    private static PromotionResult promotion(PromotionResult.Status status, String from, String to) {
        return Proxies.of(PromotionResult.class, "PromotionResult(" + status + ")", new Proxies.Members()
                .on("getStatus", 0, a -> status).on("wasSuccessful", 0, a -> status.wasSuccessful())
                .on("getGroupFrom", 0, a -> Optional.ofNullable(from)).on("getGroupTo", 0, a -> Optional.ofNullable(to)));
    }

    private static DemotionResult demotion(DemotionResult.Status status, String from, String to) {
        return Proxies.of(DemotionResult.class, "DemotionResult(" + status + ")", new Proxies.Members()
                .on("getStatus", 0, a -> status).on("wasSuccessful", 0, a -> status.wasSuccessful())
                .on("getGroupFrom", 0, a -> Optional.ofNullable(from)).on("getGroupTo", 0, a -> Optional.ofNullable(to)));
    }

    public Collection<Group> groupsOf(User u) { return inherited(u); }
}
