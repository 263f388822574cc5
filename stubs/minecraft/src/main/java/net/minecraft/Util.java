// Stand-in for Minecraft 1.20.1's Util: the background worker pool.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
                // All threads share this name; the game numbers them.
                Thread t = new Thread(r, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    public static ExecutorService m_183991_() { return BACKGROUND; } // backgroundExecutor
}
