// Stand-in for Minecraft 1.20.1's ServerPlayer with Forge's tab-list name event.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel

    @Override public boolean m_20310_(int level) { return f_8924_.m_129944_(m_36316_()) >= level; } // hasPermissions

    @Override
    public void m_213846_(Component message) { // sendSystemMessage
        if (f_8906_ != null) f_8906_.f_9742_.chat(message);
    }

    /**
     * Always true in this stub; Minecraft returns the sendCommandFeedback game rule of the
     * player's level.
     */
    @Override public boolean m_6999_() { return true; } // acceptsSuccess

    @Override public boolean m_7028_() { return true; } // acceptsFailure

    @Override public boolean m_6102_() { return true; } // shouldInformAdmins

    @Override
    public void m_36176_(ItemStack stack, boolean traceItem) { // drop
        // Prints a line in this stub instead of spawning the stack into the world as an item
        // entity, as Minecraft does.
        System.out.println("[" + m_36316_().getName() + " drops] " + stack.m_41613_() + " " + stack.m_41786_().getString());
    }

    @Override
    public void onInventoryChanged(ItemStack added) {
        System.out.println("[" + m_36316_().getName() + "'s inventory] +" + added.m_41613_() + " " + added.m_41786_().getString());
    }

    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        Component before = tabListDisplayName;
        // Minecraft sends the changed entry to every client rather than printing it.
        tabListDisplayName = event.getDisplayName();
        // The tab list every player sees: printed when this player's entry changes.
        String now = tabListDisplayName == null ? m_36316_().getName() : tabListDisplayName.getString();
        if (!now.equals(before == null ? m_36316_().getName() : before.getString())) {
            System.out.println("[tab list] " + m_36316_().getName() + " shows as " + now);
        }
    }

    public Component m_8957_() { return tabListDisplayName; } // getTabListDisplayName
}
