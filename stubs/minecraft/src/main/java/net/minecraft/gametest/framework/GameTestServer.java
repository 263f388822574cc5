// Stand-in for Minecraft 1.20.1's GameTest server with Forge's @GameTestHolder registration: loads the
// mods as the dedicated server does, then runs every @GameTest of the holders of the namespaces given
// (forge.enabledGameTestNamespaces, else all), batch by batch with their @BeforeBatch/@AfterBatch, the
// tests of a batch side by side, at 20 ticks per second. Each result is printed, then
// "N passed, N failed"; the exit code is 1 when a required test failed.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.gametest.GameTestHolder;

public final class GameTestServer {
    private record TestFunction(String name, String batch, int timeout, boolean required, Method method) {}

    private GameTestServer() {}

    public static void main(String[] args) throws Exception {
        Path world = Path.of("world");
        if (Files.exists(world)) {
            try (var files = Files.walk(world)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(Path.of(""));
        server.startUp();
        String enabled = System.getProperty("forge.enabledGameTestNamespaces", "");
        Map<String, List<TestFunction>> batches = new LinkedHashMap<>();
        for (String holder : ModLoader.GAME_TEST_HOLDERS) {
            Class<?> cls = Class.forName(holder);
            GameTestHolder h = cls.getAnnotation(GameTestHolder.class);
            if (h == null || !enabled.isEmpty() && !List.of(enabled.split(",")).contains(h.value())) continue;
            Method[] methods = cls.getDeclaredMethods();
            java.util.Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                GameTest t = m.getAnnotation(GameTest.class);
                if (t == null) continue;
                String name = cls.getSimpleName().toLowerCase(java.util.Locale.ROOT) + "." + m.getName().toLowerCase(java.util.Locale.ROOT);
                batches.computeIfAbsent(t.m_177043_(), k -> new ArrayList<>())
                        .add(new TestFunction(name, t.m_177043_(), t.m_177042_(), t.m_177045_(), m));
            }
        }
        int passed = 0, failed = 0;
        for (var batch : batches.entrySet()) {
            runBatchHooks(BeforeBatch.class, batch.getKey(), server.m_129783_());
            for (Map.Entry<TestFunction, Throwable> r : runBatch(server, batch.getValue()).entrySet()) {
                if (r.getValue() == null) {
                    passed++;
                    System.out.println("PASS " + r.getKey().name());
                } else {
                    if (r.getKey().required()) failed++;
                    System.out.println("FAIL " + r.getKey().name() + ": " + r.getValue());
                }
            }
            runBatchHooks(AfterBatch.class, batch.getKey(), server.m_129783_());
        }
        server.stopServer();
        System.out.println(passed + " passed, " + failed + " failed");
        System.exit(failed > 0 ? 1 : 0);
    }

    private static void runBatchHooks(Class<? extends java.lang.annotation.Annotation> type, String batch, ServerLevel level) throws Exception {
        for (String holder : ModLoader.GAME_TEST_HOLDERS) {
            for (Method m : Class.forName(holder).getDeclaredMethods()) {
                var a = m.getAnnotation(type);
                String b = a instanceof BeforeBatch bb ? bb.m_177037_() : a instanceof AfterBatch ab ? ab.m_177036_() : null;
                if (!batch.equals(b)) continue;
                m.setAccessible(true);
                m.invoke(Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getDeclaredConstructor().newInstance(), level);
            }
        }
    }

    /** Starts every test of the batch, then ticks until each has passed, failed or run out of time. */
    private static Map<TestFunction, Throwable> runBatch(MinecraftServer server, List<TestFunction> tests) {
        Map<TestFunction, GameTestHelper> running = new LinkedHashMap<>();
        Map<TestFunction, Throwable> results = new LinkedHashMap<>();
        // Each test gets a helper over the server's one level and is invoked at once. The template
        // named in its @GameTest is never read, whereas Minecraft first places that structure and
        // runs the test inside it. Since absolutePos also returns positions unchanged, the tests
        // of a batch act on the same blocks.
        for (TestFunction t : tests) {
            GameTestHelper helper = new GameTestHelper(server.m_129783_());
            running.put(t, helper);
            try {
                t.method().setAccessible(true);
                Object self = Modifier.isStatic(t.method().getModifiers()) ? null
                        : t.method().getDeclaringClass().getDeclaredConstructor().newInstance();
                t.method().invoke(self, helper);
            } catch (InvocationTargetException e) {
                helper.fail(e.getCause());
            } catch (ReflectiveOperationException e) {
                helper.fail(e);
            }
        }
        long next = System.nanoTime();
        while (results.size() < tests.size()) {
            server.tick();
            for (var e : running.entrySet()) {
                TestFunction t = e.getKey();
                GameTestHelper h = e.getValue();
                if (results.containsKey(t)) continue;
                h.tick++;
                try {
                    for (GameTestSequence s : List.copyOf(h.sequences)) s.tick(h.tick);
                } catch (RuntimeException | Error ex) {
                    h.fail(ex);
                }
                if (!h.done() && h.tick >= t.timeout()) {
                    GameTestAssertException why = h.sequences.stream().map(GameTestSequence::lastFailure)
                            .filter(java.util.Objects::nonNull).findFirst().orElse(null);
                    h.fail(why != null ? why : new GameTestAssertException("Didn't succeed or fail within " + t.timeout() + " ticks"));
                }
                if (h.done()) results.put(t, h.succeeded() ? null : h.error());
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return results;
    }
}
