// Stand-in for Minecraft 1.20.1's Team.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract String m_5758_(); // getName

    public abstract ChatFormatting m_7414_(); // getColor

    public abstract MutableComponent m_6870_(Component name); // getFormattedName
}
