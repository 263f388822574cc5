// Stand-in for Minecraft 1.20.1's ObjectiveCriteria.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria(); // DUMMY

    public enum RenderType { INTEGER, HEARTS }
}
