// Stand-in for Minecraft 1.20.1's Player with Forge's name events: the display name is built through
// PlayerEvent.NameFormat and the player's team.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private Component displayname;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.gameProfile = profile;
    }

    public GameProfile m_36316_() { return gameProfile; } // getGameProfile

    public Inventory m_150109_() { return inventory; } // getInventory

    @Override public ItemStack m_21205_() { return inventory.f_35974_.get(0); }

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); } // getName

    @Override
    public Component m_5446_() { // getDisplayName
        if (displayname == null) refreshDisplayName();
        return PlayerTeam.m_83348_(m_5647_(), displayname);
    }

    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    public boolean m_20310_(int level) { return false; } // hasPermissions

    /** Drops a stack on the ground in front of the player. */
    public abstract void m_36176_(ItemStack stack, boolean traceItem); // drop

    public void m_5661_(Component message, boolean actionBar) { m_213846_(message); } // displayClientMessage

    /** Told when items are added to the inventory. */
    public void onInventoryChanged(ItemStack added) {}
}
