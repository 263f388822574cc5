// Stand-in for Minecraft 1.20.1's Level.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(new ResourceLocation("dimension"),
            new ResourceLocation("overworld")); // OVERWORLD

    public abstract boolean m_5776_(); // isClientSide

    public abstract ResourceKey<Level> m_46472_(); // dimension

    /**
     * Builds a new DamageSources on each call in this stub, while the game's level makes one from
     * its registries and returns that each time.
     */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { // damageSources
        return new net.minecraft.world.damagesource.DamageSources();
    }

    public abstract List<? extends Player> m_6907_(); // players

    public abstract MinecraftServer m_7654_(); // getServer

    public abstract Scoreboard m_6188_(); // getScoreboard

    public Player m_46003_(UUID id) { // getPlayerByUUID
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
}
