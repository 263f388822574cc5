// Stand-in for the dedicated server's start: loads the mods as Forge does, starts the server in the
// working directory, ticks it at 20 per second and reads console lines from standard input. A line is
// a command run by the console, or one of the lines that stand for what players do:
//   join NAME | leave NAME | as NAME COMMAND | chat NAME TEXT | kill KILLER VICTIM|zombie | tick N | stop
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.loading.ModLoader;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(Path.of(""));
        server.startUp();
        System.out.println("Done! Type a command, or join NAME, leave NAME, as NAME COMMAND, chat NAME TEXT, kill KILLER VICTIM, tick N, stop");
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line.strip();
                    // One line at a time, each on the server thread before the next is read.
                    if (!l.isEmpty()) java.util.concurrent.CompletableFuture.runAsync(() -> handle(server, l), server).join();
                }
            } catch (java.io.IOException ignored) {
                // the console is gone
            }
            server.execute(() -> server.m_7570_(false));
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.runServer();
        server.stopServer();
        System.out.println("Stopped");
        System.exit(0);
    }

    /** One console line. */
    public static void handle(MinecraftServer server, String line) {
        String[] w = line.split(" ", 3);
        try {
            switch (w[0]) {
                case "join" -> join(server, w[1]);
                case "leave" -> server.m_6846_().m_11286_(online(server, w[1]));
                case "as" -> {
                    ServerPlayer p = online(server, w[1]);
                    server.m_129892_().m_230957_(source(server, p), w[2]);
                }
                case "chat" -> {
                    ServerPlayer p = online(server, w[1]);
                    server.m_6846_().m_240416_(Component.m_237110_("chat.type.text", p.m_5446_(), w[2]), false);
                }
                case "kill" -> kill(server, w[1], w[2]);
                case "tick" -> {
                    int n = Integer.parseInt(w[1]);
                    // A real tick leaves the rest of its 50 ms to other threads; a millisecond here lets
                    // what the mods handed to them (LuckPerms' storage, say) land between the ticks.
                    for (int i = 0; i < n; i++) {
                        server.tick();
                        java.util.concurrent.locks.LockSupport.parkNanos(1_000_000L);
                    }
                    System.out.println("Ran " + n + " ticks (tick " + server.m_129921_() + ")");
                }
                case "stop" -> server.m_7570_(false);
                default -> server.m_129892_().m_230957_(server.m_129893_(), line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("Cannot run '" + line + "': " + (e.getMessage() == null ? "missing words" : e.getMessage()));
        }
    }

    /** A player's offline-mode id, as a server without sign-in gives it. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static ServerPlayer join(MinecraftServer server, String name) {
        if (server.m_6846_().m_11255_(name) != null) throw new IllegalArgumentException(name + " is already online");
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(offlineId(name), name));
        player.f_8906_ = new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), player);
        server.m_6846_().m_11262_(player);
        return player;
    }

    private static ServerPlayer online(MinecraftServer server, String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** The source of a command typed by a player. */
    public static CommandSourceStack source(MinecraftServer server, ServerPlayer p) {
        return new CommandSourceStack(p, p.m_20182_(), Vec2.f_82462_, p.m_284548_(), server.m_129944_(p.m_36316_()),
                p.m_36316_().getName(), p.m_5446_(), server, p);
    }

    private static void kill(MinecraftServer server, String killerName, String victimName) {
        ServerPlayer killer = online(server, killerName);
        LivingEntity victim = victimName.equals("zombie") ? new Zombie(net.minecraft.world.entity.EntityType.f_20501_, server.m_129783_()) : online(server, victimName);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer)))) {
            server.m_6846_().m_240416_(Component.m_237110_("death.attack.player", victim.m_5446_(), killer.m_5446_()), false);
        }
    }
}
