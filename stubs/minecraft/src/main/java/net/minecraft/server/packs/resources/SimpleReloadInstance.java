// Stand-in for Minecraft 1.20.1's SimpleReloadInstance: reloads the listeners off the main thread.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.Unit;

public final class SimpleReloadInstance {
    private final CompletableFuture<Unit> done;

    private SimpleReloadInstance(CompletableFuture<Unit> done) { this.done = done; }

    public static SimpleReloadInstance m_203834_(ResourceManager manager, List<? extends PreparableReloadListener> listeners,
                                                  Executor background, Executor main, CompletableFuture<Unit> waitFor,
                                                  boolean profiled) { // create
        // Each listener runs whole on the background executor here and the main executor goes
        // unused; Minecraft runs each listener's apply step on the main executor.
        return new SimpleReloadInstance(waitFor.thenApplyAsync(u -> {
            listeners.forEach(l -> l.reload(manager));
            return Unit.INSTANCE;
        }, background));
    }

    public CompletableFuture<?> m_7237_() { return done; } // done
}
