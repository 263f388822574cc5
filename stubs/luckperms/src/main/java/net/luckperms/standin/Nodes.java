// Part of the LuckPerms stand-in: nodes (group.X, prefix.P.TEXT, suffix.P.TEXT, weight.N, meta.K.V or a
// permission) and their builders.
package net.luckperms.standin;

import java.util.HashMap;
import java.util.Map;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.ChatMetaType;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;

final class Nodes {
    private Nodes() {}

    static Node node(String key, boolean value, ImmutableContextSet contexts) {
        String[] p = key.split("\\.", 3);
        // Nodes made here never expire and count as equal by key and value alone, whereas
        // LuckPerms nodes can carry an expiry and its node equality also weighs expiry and
        // contexts.
        Proxies.Members m = new Proxies.Members()
                .on("getKey", 0, a -> key)
                .on("getValue", 0, a -> value)
                .on("hasExpiry", 0, a -> false)
                .on("hasExpired", 0, a -> false)
                .on("getExpiry", 0, a -> null)
                .on("getContexts", 0, a -> contexts)
                .on("toBuilder", 0, a -> builder(NodeBuilder.class, Map.of("key", key)))
                .on("hashCode", 0, a -> key.hashCode())
                .on("equals", 1, a -> a[0] instanceof Node n && n.getKey().equals(key) && n.getValue() == value);
        String label = "Node(" + key + (value ? "" : "=false") + ")";
        switch (p[0]) {
            case "group":
                m.on("getGroupName", 0, a -> p[1]).on("getType", 0, a -> NodeType.INHERITANCE);
                return Proxies.of(InheritanceNode.class, label, m);
            case "prefix":
            case "suffix":
                boolean prefix = p[0].equals("prefix");
                m.on("getPriority", 0, a -> Integer.parseInt(p[1])).on("getMetaValue", 0, a -> p[2])
                        .on("getMetaType", 0, a -> prefix ? ChatMetaType.PREFIX : ChatMetaType.SUFFIX)
                        .on("getType", 0, a -> prefix ? NodeType.PREFIX : NodeType.SUFFIX);
                return prefix ? Proxies.of(PrefixNode.class, label, m) : Proxies.of(SuffixNode.class, label, m);
            case "weight":
                m.on("getWeight", 0, a -> Integer.parseInt(p[1])).on("getType", 0, a -> NodeType.WEIGHT);
                return Proxies.of(WeightNode.class, label, m);
            case "meta":
                m.on("getMetaKey", 0, a -> p[1]).on("getMetaValue", 0, a -> p.length > 2 ? p[2] : "")
                        .on("getType", 0, a -> NodeType.META);
                return Proxies.of(MetaNode.class, label, m);
            default:
                m.on("getPermission", 0, a -> key).on("getType", 0, a -> NodeType.PERMISSION);
                return Proxies.of(PermissionNode.class, label, m);
        }
    }

    /** A builder of one node type; its parts are kept by name until build. */
    @SuppressWarnings("unchecked")
    static <B> B builder(Class<B> type, Map<String, Object> start) {
        Map<String, Object> parts = new HashMap<>(start);
        parts.putIfAbsent("value", true);
        Object[] self = new Object[1];
        Proxies.Members m = new Proxies.Members();
        for (String part : new String[]{"prefix", "suffix", "priority", "weight", "key", "value"}) {
            m.on(part, 1, a -> { parts.put(part, a[0]); return self[0]; });
        }
        m.on("group", 1, a -> { parts.put("group", a[0] instanceof Group g ? g.getName() : a[0]); return self[0]; });
        m.on("negated", 1, a -> { parts.put("value", !(Boolean) a[0]); return self[0]; });
        // Expiry, context and metadata calls are accepted but dropped, so every built node has no
        // expiry and the empty context set, unlike LuckPerms' builders, which keep each of these
        // on the node.
        for (String ignored : new String[]{"expiry", "clearExpiry", "context", "withContext", "withMetadata"}) {
            for (int n = 0; n <= 2; n++) m.on(ignored, n, a -> self[0]);
        }
        m.on("build", 0, a -> node(key(parts), (Boolean) parts.get("value"), Context.EMPTY));
        self[0] = Proxies.of(type, type.getSimpleName(), m);
        return (B) self[0];
    }

    private static String key(Map<String, Object> p) {
        if (p.containsKey("prefix")) return "prefix." + p.getOrDefault("priority", 0) + "." + p.get("prefix");
        if (p.containsKey("suffix")) return "suffix." + p.getOrDefault("priority", 0) + "." + p.get("suffix");
        if (p.containsKey("group")) return "group." + String.valueOf(p.get("group")).toLowerCase(java.util.Locale.ROOT);
        if (p.containsKey("weight")) return "weight." + p.get("weight");
        return String.valueOf(p.get("key"));
    }
}
