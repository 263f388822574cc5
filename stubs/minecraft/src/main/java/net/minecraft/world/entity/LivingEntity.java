// Stand-in for Minecraft 1.20.1's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }

    /**
     * Always gives the empty stack in this stub, unlike the game, which returns what the entity
     * holds in its main hand.
     */
    public ItemStack m_21205_() { return ItemStack.f_41583_; } // getMainHandItem
}
