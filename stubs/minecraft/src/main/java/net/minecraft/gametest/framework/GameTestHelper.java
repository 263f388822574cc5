// Stand-in for Minecraft 1.20.1's GameTestHelper: what a test gets: the level, checks, success and
// failure, and sequences that run tick by tick.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    final List<GameTestSequence> sequences = new ArrayList<>();
    int tick;
    private boolean succeeded;
    private Throwable error;

    public GameTestHelper(ServerLevel level) { this.level = level; }

    public ServerLevel m_177100_() { return level; } // getLevel

    /**
     * Returns the position unchanged, whereas Minecraft offsets it by the test structure's
     * position and turns it by the structure's rotation.
     */
    public BlockPos m_177449_(BlockPos relative) { return relative; } // absolutePos

    public void m_246336_(boolean condition, String message) { // assertTrue
        if (!condition) throw new GameTestAssertException(message);
    }

    public void m_277053_(boolean condition, String message) { // assertFalse
        if (condition) throw new GameTestAssertException(message);
    }

    public void m_177284_(String message) { throw new GameTestAssertException(message); } // fail

    public void m_177412_() { if (error == null) succeeded = true; } // succeed

    public GameTestSequence m_177425_() { // startSequence
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }

    void fail(Throwable t) { if (!succeeded && error == null) error = t; }

    boolean done() { return succeeded || error != null; }

    boolean succeeded() { return succeeded; }

    Throwable error() { return error; }
}
