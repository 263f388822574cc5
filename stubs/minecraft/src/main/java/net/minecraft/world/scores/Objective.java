// Stand-in for Minecraft 1.20.1's Objective.
package net.minecraft.world.scores;

public record Objective(String m_83320_) {} // getName
