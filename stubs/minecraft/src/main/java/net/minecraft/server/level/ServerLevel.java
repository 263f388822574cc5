// Stand-in for Minecraft 1.20.1's ServerLevel: a server's level, its players and its saved data.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionDataStorage dataStorage;
    final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, java.io.File dataDir) {
        this.server = server;
        this.dimension = dimension;
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    @Override public ResourceKey<Level> m_46472_() { return dimension; } // dimension

    @Override public boolean m_5776_() { return false; }

    @Override public List<ServerPlayer> m_6907_() { return players; } // players

    @Override public MinecraftServer m_7654_() { return server; }

    @Override public Scoreboard m_6188_() { return server.m_129896_(); }

    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage

    public void m_8834_(ServerPlayer player) { // addNewPlayer
        if (!players.contains(player)) players.add(player);
    }

    /**
     * The reason is ignored here; Minecraft passes it on to the player's own removal.
     */
    public void m_143261_(ServerPlayer player, net.minecraft.world.entity.Entity.RemovalReason reason) { // removePlayerImmediately
        players.remove(player);
    }
}
