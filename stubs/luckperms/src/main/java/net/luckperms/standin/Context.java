// Part of the LuckPerms stand-in: the empty context set (every node here holds in every context),
// and the query options built on it.
package net.luckperms.standin;

import java.util.Collections;
import java.util.Optional;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.query.QueryOptions;

final class Context {
    private Context() {}

    static final ImmutableContextSet EMPTY;
    static final QueryOptions OPTIONS;
    static final ContextManager MANAGER;

    static {
        Object[] self = new Object[1];
        EMPTY = Proxies.of(ImmutableContextSet.class, "{}", new Proxies.Members()
                .on("isEmpty", 0, a -> true).on("size", 0, a -> 0).on("isImmutable", 0, a -> true)
                .on("immutableCopy", 0, a -> self[0]).on("iterator", 0, a -> Collections.emptyIterator())
                .on("toSet", 0, a -> Collections.emptySet()).on("toMap", 0, a -> Collections.emptyMap())
                .on("toFlattenedMap", 0, a -> Collections.emptyMap()).on("containsKey", 1, a -> false)
                .on("contains", 2, a -> false).on("getValues", 1, a -> Collections.emptySet())
                .on("isSatisfiedBy", 2, a -> true));
        self[0] = EMPTY;
        OPTIONS = Proxies.of(QueryOptions.class, "QueryOptions", new Proxies.Members().on("context", 0, a -> EMPTY));
        ContextSetFactory factory = Proxies.of(ContextSetFactory.class, "ContextSetFactory",
                new Proxies.Members().on("immutableEmpty", 0, a -> EMPTY));
        // Every lookup of a user's or player's context or query options yields the empty set here,
        // whereas LuckPerms builds them from its context calculators, such as world or gamemode.
        MANAGER = Proxies.of(ContextManager.class, "ContextManager", new Proxies.Members()
                .on("getContextSetFactory", 0, a -> factory)
                .on("getStaticContext", 0, a -> EMPTY)
                .on("getStaticQueryOptions", 0, a -> OPTIONS)
                .on("getQueryOptions(User)", a -> Optional.of(OPTIONS)).on("getQueryOptions(Object)", a -> OPTIONS)
                .on("getContext(User)", a -> Optional.of(EMPTY)).on("getContext(Object)", a -> EMPTY));
    }
}
