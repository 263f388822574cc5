// Stand-in for Minecraft 1.20.1's Connection: a player's link to its client. Packets and chat go to
// the client in this process where there is one; a console player's are printed instead.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraftforge.network.simple.SimpleChannel;

public class Connection extends ChannelInboundHandlerAdapter {
    /** The client end of the link. */
    public interface Receiver {
        void chat(Component message);

        void packet(SimpleChannel channel, byte[] bytes);
    }

    private Receiver receiver;
    /** Who is at the other end, for the printed lines. */
    public String owner = "?";

    public Connection(PacketFlow receiving) {}

    public void setReceiver(Receiver receiver) { this.receiver = receiver; }

    public void send(SimpleChannel channel, byte[] bytes) {
        if (receiver != null) receiver.packet(channel, bytes);
        else System.out.println("[to " + owner + "] packet " + channel.describe(bytes) + " (" + bytes.length + " bytes)");
    }

    public boolean hasReceiver() { return receiver != null; }

    public void chat(Component message) {
        if (receiver != null) receiver.chat(message);
        else System.out.println("[to " + owner + "] " + message.getString());
    }
}
