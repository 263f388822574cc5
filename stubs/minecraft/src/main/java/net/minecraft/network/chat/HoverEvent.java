// Stand-in for Minecraft 1.20.1's HoverEvent: text shown when the pointer rests on a chat piece.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> a) { return action == a ? (T) value : null; } // getValue

    @Override public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value);
    }

    @Override public int hashCode() { return Objects.hash(action, value); }

    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>(); // SHOW_TEXT

        private Action() {}
    }
}
