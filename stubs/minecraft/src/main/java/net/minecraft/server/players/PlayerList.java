// Stand-in for Minecraft 1.20.1's PlayerList: who is online, joining and leaving as Forge fires it.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] m_11291_() { // getPlayerNamesArray
        return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new);
    }

    /** Printed once on the console, as the server logs it, and told to every player. */
    public void m_240416_(Component message, boolean overlay) { // broadcastSystemMessage
        System.out.println(message.getString());
        for (ServerPlayer p : players) if (p.f_8906_ != null && p.f_8906_.f_9742_.hasReceiver()) p.m_213846_(message);
    }

    public void m_11262_(ServerPlayer player) { // placeNewPlayer
        server.m_129927_().m_11010_(player.m_36316_());
        players.add(player);
        player.m_284548_().m_8834_(player);
        // Minecraft uses multiplayer.player.joined.renamed instead when the player's cached name
        // differs.
        m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_5446_()).m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * The left message is broadcast here; in Minecraft the connection's disconnect handler sends
     * it, so remove itself stays silent.
     */
    public void m_11286_(ServerPlayer player) { // remove
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.m_284548_().m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        m_240416_(Component.m_237110_("multiplayer.player.left", player.m_5446_()).m_130940_(ChatFormatting.YELLOW), false);
    }
}
