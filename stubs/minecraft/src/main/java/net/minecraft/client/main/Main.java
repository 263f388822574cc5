// Stand-in for the game client's start with its integrated server (single player): loads the mods for
// the client side as Forge does (ClientSetup and the other client subscribers included), offers the
// mods' resource packs and key mappings, starts the server on its own thread with the local player
// joined, and reads lines from standard input. Packets pass through the channel as encoded bytes both
// ways. Client lines: key CODE, inventory, click X Y, type TEXT, screen FILE.png, close, /COMMAND (typed
// by the local player); any other line goes to the server console (rankup ..., join NAME, tick N, stop).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Main {
    public final Minecraft mc;
    public final MinecraftServer server;
    public ServerPlayer player;
    private int mouseX = -1, mouseY = -1;
    private Thread serverThread;
    /** The chat lines the player got, newest last, as the chat overlay shows them. */
    public final List<Component> chat = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final BufferedImage frame = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);

    private Main(Path dir) {
        server = new MinecraftServer(dir);
        mc = new Minecraft((channel, bytes) -> server.execute(() -> channel.receive(bytes, NetworkDirection.PLAY_TO_SERVER, player)));
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 1 && args[0].equals("--username") ? args[1] : "Dev";
        Main client = start(name, Path.of(""));
        System.out.println("Playing as " + name + ". Client lines: key CODE, inventory, click X Y, type TEXT, screen FILE.png, close, /COMMAND; other lines go to the server console");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null && client.server.m_129918_(); ) {
                try {
                    if (!line.isBlank()) client.handle(line.strip());
                } catch (RuntimeException e) {
                    System.out.println("Cannot run '" + line.strip() + "': " + e);
                }
            }
        }
        client.quit();
        System.exit(0);
    }

    /** Loads the mods for the client, starts the integrated server and joins the local player. */
    public static Main start(String name, Path dir) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        Main client = new Main(dir);
        for (var bus : ModLoader.MOD_BUSES.values()) {
            bus.post(new RegisterKeyMappingsEvent());
            bus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, source -> source.m_7686_(pack -> client.mc.m_91098_().packs.add(pack.m_10445_()))));
            bus.post(new FMLClientSetupEvent());
        }
        client.mc.reloadResources();
        CountDownLatch started = new CountDownLatch(1);
        Thread serverThread = new Thread(() -> {
            client.server.startUp();
            client.join(name);
            started.countDown();
            client.server.runServer();
            client.server.stopServer();
        }, "Server thread");
        serverThread.start();
        client.serverThread = serverThread;
        started.await();
        client.settle();
        return client;
    }

    private void join(String name) {
        GameProfile profile = new GameProfile(net.minecraft.server.Main.offlineId(name), name);
        server.addOp(profile.getId());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.setReceiver(new Connection.Receiver() {
            @Override public void chat(Component message) {
                mc.execute(() -> {
                    chat.add(message);
                    System.out.println("[chat] " + message.getString());
                });
            }

            @Override public void packet(SimpleChannel channel, byte[] bytes) {
                mc.execute(() -> channel.receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null));
            }
        });
        player = new ServerPlayer(server, server.m_129783_(), profile);
        player.f_8906_ = new ServerGamePacketListenerImpl(server, connection, player);
        server.m_6846_().m_11262_(player);
        mc.f_91074_ = new LocalPlayer(new ClientLevel(), profile, new ClientPacketListener(command ->
                server.execute(() -> server.m_129892_().m_230957_(net.minecraft.server.Main.source(server, player), command))));
    }

    /** One client tick: its queued work, the tick events and the open screen's tick. */
    public void tick() {
        mc.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        // A frame: the open screen is drawn every tick, as the game draws it every frame.
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(new GuiGraphics(frame), mouseX, mouseY, 0);
    }

    /** Lets what a line set off go through: the server's queue, then a few client ticks. */
    public void settle() {
        for (int i = 0; i < 4; i++) {
            if (server.m_129918_()) CompletableFuture.runAsync(() -> {}, server).join();
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void handle(String line) throws Exception {
        String[] w = line.split(" ", 2);
        var screen = mc.f_91080_;
        switch (w[0]) {
            case "key" -> {
                int code = Integer.parseInt(w[1]);
                if (screen != null) screen.m_7933_(code, 0, 0);
                else for (KeyMapping k : KeyMapping.ALL) if (k.key() == code) k.press();
            }
            case "inventory" -> mc.m_91152_(new InventoryScreen(mc.f_91074_));
            case "click" -> {
                String[] xy = w[1].split(" ");
                mouseX = Integer.parseInt(xy[0]);
                mouseY = Integer.parseInt(xy[1]);
                if (screen != null) {
                    screen.m_6375_(mouseX, mouseY, 0);
                    screen.m_6348_(mouseX, mouseY, 0);
                }
            }
            case "type" -> {
                if (screen != null) for (char c : w[1].toCharArray()) screen.m_5534_(c, 0);
            }
            case "screen" -> {
                List<String> drawn = render(Path.of(w[1]));
                System.out.println("[screen] " + (screen == null ? "no screen open" : screen.getClass().getSimpleName()) + " drawn to " + w[1]);
                drawn.forEach(t -> System.out.println("  " + t));
            }
            case "close" -> {
                if (screen != null) screen.m_7379_();
            }
            default -> {
                if (line.startsWith("/")) mc.f_91074_.f_108617_.m_246623_(line.substring(1));
                else CompletableFuture.runAsync(() -> net.minecraft.server.Main.handle(server, line), server).join();
            }
        }
        settle();
    }

    /** Draws the open screen into a PNG and returns the texts it drew. */
    public List<String> render(Path png) throws Exception {
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(image);
        g.m_280509_(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF3A5F2A);
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(g, mouseX, mouseY, 0);
        else {
            // No screen: the chat overlay, its last ten lines at the bottom left.
            List<Component> last = chat.subList(Math.max(0, chat.size() - 10), chat.size());
            for (int i = 0; i < last.size(); i++) {
                int y = Minecraft.GUI_HEIGHT - 40 - (last.size() - i) * 9;
                g.m_280509_(2, y - 1, 322, y + 8, 0x80000000);
                g.m_280614_(mc.f_91062_, last.get(i), 4, y, 0xFFFFFFFF, true);
            }
        }
        ImageIO.write(image, "png", png.toFile());
        return g.drawnText;
    }

    public void quit() throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.execute(() -> server.m_7570_(false));
        serverThread.join();
    }

    /** The level as the client sees it. */
    private final class ClientLevel extends Level {
        @Override public boolean m_5776_() { return true; }

        @Override public ResourceKey<Level> m_46472_() { return Level.f_46428_; }

        @Override public List<? extends Player> m_6907_() { return mc.f_91074_ == null ? List.of() : List.of(mc.f_91074_); }

        @Override public MinecraftServer m_7654_() { return null; }

        @Override public Scoreboard m_6188_() { return server.m_129896_(); }
    }
}
