// Stand-in for Minecraft 1.20.1's Minecraft (the client): its player, open screen, font and resource
// packs, a task queue run on the client thread, and the link to its server.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.network.simple.SimpleChannel;

public class Minecraft implements Executor {
    private static Minecraft instance;

    /** The GUI's size, as a 1920 by 1080 window at GUI scale 3. */
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;

    public LocalPlayer f_91074_; // player
    public Screen f_91080_; // screen
    private final FontManager f_91045_ = new FontManager(); // fontManager
    public final Font f_91062_ = new Font(f_91045_); // font
    private final ResourceManager resources = new ResourceManager();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final BiConsumer<SimpleChannel, byte[]> toServer;

    public Minecraft(BiConsumer<SimpleChannel, byte[]> toServer) {
        this.toServer = toServer;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; } // getInstance

    public ResourceManager m_91098_() { return resources; } // getResourceManager

    public void m_91152_(Screen screen) { // setScreen
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    @Override public void execute(Runnable task) { tasks.add(task); }

    /** The client's tick: its queued tasks. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public void sendToServer(SimpleChannel channel, byte[] bytes) { toServer.accept(channel, bytes); }

    /** Rebuilds what comes from the resource packs: the fonts. */
    public void reloadResources() { f_91045_.reload(resources); }
}
