// Stand-in for Minecraft 1.20.1's Entity: an id, a level and a name.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

public abstract class Entity {
    private final UUID uuid;
    private Level level;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() { return uuid; } // getUUID

    public Level m_9236_() { return level; } // level

    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer

    /**
     * Always the origin here; Minecraft returns the entity's own position.
     */
    public Vec3 m_20182_() { return Vec3.f_82478_; } // position

    public abstract Component m_7755_(); // getName

    public String m_6302_() { return m_7755_().getString(); } // getScoreboardName

    public Team m_5647_() { // getTeam
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    public Component m_5446_() { return PlayerTeam.m_83348_(m_5647_(), m_7755_()); } // getDisplayName

    public boolean m_5833_() { return false; } // isSpectator

    public void m_213846_(Component message) {} // sendSystemMessage

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** Takes the entity out of its level. */
    public void m_146870_() { // discard
        // Only server players in a server level are affected here; Minecraft marks any entity
        // removed as discarded.
        if (level instanceof net.minecraft.server.level.ServerLevel sl && this instanceof net.minecraft.server.level.ServerPlayer p) {
            sl.m_143261_(p, RemovalReason.DISCARDED);
        }
    }
}
