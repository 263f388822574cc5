// Stand-in for Minecraft 1.20.1's Unit.
package net.minecraft.util;

public enum Unit { INSTANCE }
