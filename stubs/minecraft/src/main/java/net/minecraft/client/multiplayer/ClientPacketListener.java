// Stand-in for Minecraft 1.20.1's ClientPacketListener: the client's side of the connection.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commands;

    public ClientPacketListener(Consumer<String> commands) { this.commands = commands; }

    /** Sends a command (no slash) to the server, as typed in chat. */
    public void m_246623_(String command) { commands.accept(command); } // sendCommand
}
