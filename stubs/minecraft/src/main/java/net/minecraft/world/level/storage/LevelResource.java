// Stand-in for Minecraft 1.20.1's LevelResource: folders inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String m_78187_) {
    public static final LevelResource f_78176_ = new LevelResource("playerdata"); // PLAYER_DATA_DIR
}
