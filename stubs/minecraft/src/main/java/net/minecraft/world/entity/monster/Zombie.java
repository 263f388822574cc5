// Stand-in for Minecraft 1.20.1's Zombie: a mob that a player can kill.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Zombie extends LivingEntity {
    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, Level level) { super(level, UUID.randomUUID()); }

    @Override public Component m_7755_() { return Component.m_237115_("entity.minecraft.zombie"); }
}
