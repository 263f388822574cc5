// Stand-in for Minecraft 1.20.1's EntityType.
package net.minecraft.world.entity;

/**
 * Holds only an id, unlike the game's EntityType, which can create entities.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = new EntityType<>("zombie"); // ZOMBIE

    private final String id;

    private EntityType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
