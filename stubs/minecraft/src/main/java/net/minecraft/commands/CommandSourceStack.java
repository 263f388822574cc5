// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, with what rights, and where
// the answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        // Position and rotation are dropped, unlike Minecraft, which keeps them.
        this(source, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, ServerLevel level, int permission, String textName,
                               Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack m_81324_() { // withSuppressedOutput
        return new CommandSourceStack(source, level, permission, textName, displayName, server, entity, true);
    }

    public boolean m_6761_(int level) { return permission >= level; } // hasPermission

    public Entity m_81373_() { return entity; } // getEntity

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    public MinecraftServer m_81377_() { return server; } // getServer

    public String m_81368_() { return textName; } // getTextName

    public void m_288197_(Supplier<Component> message, boolean informAdmins) { // sendSuccess
        // informAdmins is ignored; Minecraft also relays the message to operators when it is set
        // and the source informs admins.
        if (source.m_6999_() && !silent) source.m_213846_(message.get());
    }

    public void m_81352_(Component message) { // sendFailure
        if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
