// Stand-in for Minecraft 1.20.1's LocalPlayer: the player at this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_; // connection

    /**
     * Unlike the game's constructor, this one takes no client, stats or recipe book.
     */
    public LocalPlayer(Level level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    @Override public void m_36176_(ItemStack stack, boolean traceItem) {}
}
