// Stand-in for Minecraft 1.20.1's Objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record Objective(String m_83320_, Component m_83322_) {} // getName, getDisplayName
