// Stand-in for Minecraft 1.20.1's MinecraftServer with Forge's lifecycle events: one overworld, its
// players, commands and saved data, ticking at 20 per second on its own thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private static final int AUTOSAVE_TICKS = 6000;

    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<java.util.UUID> ops = ConcurrentHashMap.newKeySet();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world").toAbsolutePath();
        this.overworld = new ServerLevel(this, Level.f_46428_, worldDir.resolve("data").toFile());
        this.profileCache = new GameProfileCache(gameDir.resolve("usercache.json"));
    }

    /** Loads the server configs and fires Forge's start events in their order. */
    public void startUp() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.setServer(this);
        ModLoader.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One tick: the queued tasks, then the tick events around the tick itself. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        if (tickCount % AUTOSAVE_TICKS == 0) saveAll();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Ticks at 20 per second until halted. */
    public void runServer() {
        serverThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Fires ServerStopping, writes the saved data and forgets the server config. */
    public void stopServer() {
        running = false;
        for (var p : List.copyOf(playerList.m_11314_())) playerList.m_11286_(p);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
        ModLoader.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setServer(null);
    }

    /**
     * The wait argument is ignored here; in Minecraft, halt(true) also joins the server thread
     * until it has stopped.
     */
    public void m_7570_(boolean wait) { running = false; } // halt

    public boolean m_129918_() { return running; } // isRunning

    public void saveAll() { overworld.m_8895_().m_78151_(); }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /**
     * Only the overworld exists in this stub, so the Nether and End keys give null here, where a
     * default Minecraft server returns their levels.
     */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return key.equals(Level.f_46428_) ? overworld : null; } // getLevel

    public ServerLevel m_129783_() { return overworld; } // overworld

    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); } // getAllLevels

    public PlayerList m_6846_() { return playerList; } // getPlayerList

    public GameProfileCache m_129927_() { return profileCache; } // getProfileCache

    public Commands m_129892_() { return commands; } // getCommands

    public Scoreboard m_129896_() { return scoreboard; } // getScoreboard

    public int m_129921_() { return tickCount; } // getTickCount

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); } // getWorldPath

    public void addOp(java.util.UUID player) { ops.add(player); }

    /**
     * Every op gets level 4 here; Minecraft reads each op's own level from its ops list entry.
     */
    public int m_129944_(GameProfile profile) { return ops.contains(profile.getId()) ? 4 : 0; } // getProfilePermissions

    /** The console's command source, at permission level 4. */
    public CommandSourceStack m_129893_() { // createCommandSourceStack
        // The console sits at the origin here; Minecraft places it at the overworld's spawn
        // position.
        return new CommandSourceStack(CommandSource.CONSOLE, Vec3.f_82478_, Vec2.f_82462_, overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }
}
