// Stand-in for Minecraft 1.20.1's CommandSource: who hears a command's answers.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** The server console: answers are printed. */
    CommandSource CONSOLE = new CommandSource() {
        @Override public void m_213846_(Component message) { System.out.println(message.getString()); }

        @Override public boolean m_6999_() { return true; }

        @Override public boolean m_7028_() { return true; }

        @Override public boolean m_6102_() { return false; }
    };

    void m_213846_(Component message); // sendSystemMessage

    boolean m_6999_(); // acceptsSuccess

    boolean m_7028_(); // acceptsFailure

    boolean m_6102_(); // shouldInformAdmins
}
