/*
 * Sends one prefix image to the client as an id plus raw PNG bytes; handle passes both to
 * PrefixFont.receive on the client only.
 */
package com.tortavik.bsp_rankup.network;

import com.tortavik.bsp_rankup.client.PrefixFont;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: one prefix image's bytes. */
public record PrefixImagePacket(String id, byte[] png) {

    /** Largest PNG accepted when decoding. */
    private static final int MAX_PNG_BYTES = 256 * 1024;

    public static void encode(PrefixImagePacket m, FriendlyByteBuf b) {
        b.m_130072_(m.id, 40);
        b.m_130087_(m.png);
    }

    public static PrefixImagePacket decode(FriendlyByteBuf b) {
        // The id limit of 40 matches encode and the file-row ids in AdminViewPacket, and the byte
        // read is capped at MAX_PNG_BYTES, 262144 bytes.
        return new PrefixImagePacket(b.m_130136_(40), b.m_130101_(MAX_PNG_BYTES));
    }

    public static void handle(PrefixImagePacket m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PrefixFont.receive(m.id(), m.png()));
        ctx.get().setPacketHandled(true);
    }
}
