// Stand-in for Mojang's PoseStack: a stack of transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    /**
     * There is only one matrix here; Minecraft's Pose also carries a normal matrix.
     */
    public record Pose(Matrix4f m_252922_) {} // pose

    public void m_85836_() { stack.push(new Pose(new Matrix4f(stack.peek().m_252922_()))); } // pushPose

    public void m_85849_() { stack.pop(); } // popPose

    public Pose m_85850_() { return stack.peek(); } // last

    public void m_252880_(float x, float y, float z) { stack.peek().m_252922_().translate(x, y, z); } // translate

    public void m_85841_(float x, float y, float z) { stack.peek().m_252922_().scale(x, y, z); } // scale
}
