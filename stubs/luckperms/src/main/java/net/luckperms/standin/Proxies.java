// Part of the LuckPerms stand-in: objects behind the served API's interfaces, built as proxies that
// answer the members the callers use and run the interfaces' own default methods for the rest.
package net.luckperms.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

final class Proxies {
    private Proxies() {}

    /** Members by "name/arity", or by "name(Type,Type)" where overloads share an arity. */
    static final class Members {
        final Map<String, Function<Object[], Object>> byKey = new HashMap<>();

        Members on(String name, int arity, Function<Object[], Object> body) {
            byKey.put(name + "/" + arity, body);
            return this;
        }

        Members on(String signature, Function<Object[], Object> body) {
            byKey.put(signature, body);
            return this;
        }
    }

    /** One lock for the whole store: LuckPerms is called from the server thread and from futures. */
    static final Object LOCK = new Object();

    /** Runs under the store's lock. */
    static <T> T locked(java.util.function.Supplier<T> body) {
        synchronized (LOCK) {
            return body.get();
        }
    }

    static <T> T of(Class<T> type, String label, Members members, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        InvocationHandler h = (proxy, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            StringBuilder sig = new StringBuilder(method.getName()).append('(');
            for (Class<?> t : method.getParameterTypes()) sig.append(sig.charAt(sig.length() - 1) == '(' ? "" : ",").append(t.getSimpleName());
            var body = members.byKey.get(sig.append(')').toString());
            if (body == null) body = members.byKey.get(method.getName() + "/" + a.length);
            if (body != null) {
                synchronized (LOCK) {
                    return body.apply(a);
                }
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            switch (method.getName()) {
                case "toString": return label;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                default: throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + method.getName());
            }
        };
        return type.cast(Proxy.newProxyInstance(Proxies.class.getClassLoader(), types, h));
    }
}
