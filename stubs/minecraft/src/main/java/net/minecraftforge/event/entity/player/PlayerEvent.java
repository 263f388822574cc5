// Stand-in for Forge's PlayerEvent and the player events the mod listens to.
package net.minecraftforge.event.entity.player;

import java.io.File;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * Extends EntityEvent directly here, while Forge's PlayerEvent extends LivingEvent.
 */
public class PlayerEvent extends EntityEvent {
    public PlayerEvent(Player player) { super(player); }

    @Override public Player getEntity() { return (Player) super.getEntity(); }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class LoadFromFile extends PlayerEvent {
        private final File playerDirectory;
        private final String uuid;

        public LoadFromFile(Player player, File playerDirectory, String uuid) {
            super(player);
            this.playerDirectory = playerDirectory;
            this.uuid = uuid;
        }

        public File getPlayerDirectory() { return playerDirectory; }

        public String getPlayerUUID() { return uuid; }
    }

    /** The name shown in chat, built on each refresh. */
    public static class NameFormat extends PlayerEvent {
        private final Component username;
        private Component displayname;

        public NameFormat(Player player, Component username) {
            super(player);
            this.username = username;
            this.displayname = username;
        }

        public Component getUsername() { return username; }

        public Component getDisplayname() { return displayname; }

        public void setDisplayname(Component displayname) { this.displayname = displayname; }
    }

    /** The name shown in the tab list; null keeps the plain one. */
    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;

        public TabListNameFormat(Player player) { super(player); }

        public Component getDisplayName() { return displayName; }

        public void setDisplayName(Component displayName) { this.displayName = displayName; }
    }
}
