// Stand-in for Forge's SimpleChannel: packets by index, encoded into a FriendlyByteBuf on one side and
// decoded and handled on the main thread of the other. The bytes go through the player's Connection.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final List<Message<?>> messages = new ArrayList<>();

    private record Message<M>(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    /** Both sides run the same mods here, so every peer speaks this channel's version. */
    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // Forge tests both predicates against the peer's version at login; here they are never
        // stored or called.
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> e) { encoder = e; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> d) { decoder = d; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> h) { handler = h; return this; }

        public void add() { messages.add(new Message<>(type, index, direction, encoder, decoder, handler)); }
    }

    /** The packet as the bytes that cross the connection: its index, then its encoding. */
    @SuppressWarnings("unchecked")
    public <M> byte[] encode(M packet) {
        for (Message<?> m : messages) {
            if (m.type == packet.getClass()) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.writeByte(m.index);
                ((Message<M>) m).encoder.accept(packet, buf);
                byte[] out = new byte[buf.readableBytes()];
                buf.readBytes(out);
                return out;
            }
        }
        throw new IllegalArgumentException("Unregistered packet " + packet.getClass());
    }

    /** The packet type the bytes hold. */
    public String describe(byte[] bytes) {
        for (Message<?> m : messages) if (bytes.length > 0 && m.index == bytes[0]) return m.type.getSimpleName();
        return "#" + (bytes.length > 0 ? bytes[0] : -1);
    }

    /** Decodes the bytes and runs their handler; sender is null on the client. */
    public void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int index = buf.readUnsignedByte();
        for (Message<?> m : messages) if (m.index == index) { handle(m, buf, direction, sender); return; }
        throw new IllegalArgumentException("Unknown packet index " + index + " on " + name);
    }

    private <M> void handle(Message<M> m, FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        if (m.direction != direction) throw new IllegalStateException("Packet " + m.type.getSimpleName() + " sent the wrong way");
        M packet = m.decoder.apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        // The handler runs at once on the calling thread, whereas Forge's consumerMainThread
        // queues it onto the main thread and marks the packet handled itself.
        m.handler.accept(packet, () -> ctx);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M packet) {
        target.player().f_8906_.f_9742_.send(this, encode(packet));
    }

    /** From the client to the server. */
    public <M> void sendToServer(M packet) {
        net.minecraft.client.Minecraft.m_91087_().sendToServer(this, encode(packet));
    }
}
