// Stand-in for Minecraft 1.20.1's GameTestSequence: steps run tick by tick. A step that waits is tried
// every tick until its checks pass; one that executes runs once and fails the test if a check fails.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private record Step(int delay, boolean waits, Runnable body) {}

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private int lastTick;
    private GameTestAssertException lastFailure;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.lastTick = helper.tick;
    }

    public GameTestSequence m_177552_(Runnable check) { // thenWaitUntil
        steps.add(new Step(0, true, check));
        return this;
    }

    public GameTestSequence m_177562_(Runnable action) { // thenExecute
        steps.add(new Step(0, false, action));
        return this;
    }

    public GameTestSequence m_177546_(int ticks, Runnable action) { // thenExecuteAfter
        steps.add(new Step(ticks, false, action));
        return this;
    }

    public void m_177543_() { // thenSucceed
        steps.add(new Step(0, false, helper::m_177412_));
    }

    /** Runs what is due this tick. */
    void tick(int now) {
        while (!steps.isEmpty() && !helper.done()) {
            Step s = steps.peek();
            if (now - lastTick < s.delay) return;
            try {
                s.body.run();
            } catch (GameTestAssertException e) {
                if (!s.waits) {
                    helper.fail(e);
                    return;
                }
                lastFailure = e;
                return;
            }
            steps.poll();
            lastTick = now;
            lastFailure = null;
        }
    }

    /** Why the sequence was still waiting when time ran out. */
    GameTestAssertException lastFailure() { return lastFailure; }
}
