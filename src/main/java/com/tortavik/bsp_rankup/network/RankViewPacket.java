/*
 * Carries the data the client rank screen shows in one record, with nested records for fastest
 * entries, per-ladder slices and award standings. encode writes the components in declaration
 * order, writing nested lists element by element. decode reads them back in exactly that order to
 * rebuild the record, so the two methods must change together. Ladder and award lists are cut to
 * fixed caps when written. handle passes the decoded record to the client receiver only on the
 * client distribution.
 */
package com.tortavik.bsp_rankup.network;

import com.tortavik.bsp_rankup.client.RankUpClient;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything for the rank GUI, bundled into one packet.
 */
public record RankViewPacket(
        CompoundTag settings,
        Map<String, Integer> holders, Map<String, Long> counts,
        long bonus, long points, long seasonPoints, boolean seasonStarted,
        String rank, long rankedAt, String title, String titleImage, int pending,
        List<Fastest> fastest, String server, int season, boolean open, Map<String, String> kits,
        List<LadderView> ladders, List<AwardView> awards) {

    /** A signal and a unit count. */
    public record Fastest(String signal, long units) {}

    /** One ladder's own slice: its rank and points there. */
    public record LadderView(String name, String rank, long rankedAt, long points, long seasonPoints,
                             List<Fastest> fastest, String title, String titleImage) {}

    /**
     * One award and where you stand against it: whether it is reached, when, and the {@code have} figure.
     */
    public record AwardView(String group, boolean reached, long reachedAt, long have) {}

    /**
     * Every write here has a matching read at the same position in decode. Inserting, removing or
     * reordering one without the other shifts every later field.
     */
    public static void encode(RankViewPacket m, FriendlyByteBuf buf) {
        buf.m_130079_(m.settings);
        // Maps take one writer for keys and one for values. Each pair must mirror the reader pair
        // at the same position in decode, including the numeric second argument.
        buf.m_236831_(m.holders, (b, k) -> b.m_130072_(k, 64), (b, i) -> b.m_130130_(i));
        buf.m_236831_(m.counts, (b, k) -> b.m_130072_(k, 32), (b, v) -> b.m_130103_(v));
        buf.m_130103_(m.bonus);
        buf.m_130103_(m.points);
        buf.m_130103_(m.seasonPoints);
        buf.writeBoolean(m.seasonStarted);
        buf.m_130072_(m.rank, 64);
        buf.m_130103_(m.rankedAt);
        buf.m_130072_(m.title, 64);
        buf.m_130072_(m.titleImage, 40);
        buf.m_130130_(m.pending);
        buf.m_236828_(m.fastest, (b, f) -> { b.m_130072_(f.signal, 32); b.m_130103_(f.units); });
        buf.m_130072_(m.server, 64);
        buf.m_130130_(m.season);
        buf.writeBoolean(m.open);
        buf.m_236831_(m.kits, (b, k) -> b.m_130072_(k, 64), (b, v) -> b.m_130072_(v, 64));
        // Only the first MAX_LADDERS entries are sent. For example, 40 ladders pass through
        // subList(0, 32), so entries 0 through 31 are written. Each ladder also writes its own
        // nested fastest list.
        buf.m_236828_(m.ladders.size() > MAX_LADDERS ? m.ladders.subList(0, MAX_LADDERS) : m.ladders, (b, l) -> {
            b.m_130072_(l.name, 32);
            b.m_130072_(l.rank, 64);
            b.m_130103_(l.rankedAt);
            b.m_130103_(l.points);
            b.m_130103_(l.seasonPoints);
            b.m_236828_(l.fastest, (bb, f) -> { bb.m_130072_(f.signal, 32); bb.m_130103_(f.units); });
            b.m_130072_(l.title, 64);
            b.m_130072_(l.titleImage, 40);
        });
        // Awards get the same cut, so 250 awards become the first 200.
        buf.m_236828_(m.awards.size() > MAX_AWARDS ? m.awards.subList(0, MAX_AWARDS) : m.awards, (b, a) -> {
            b.m_130072_(a.group, 64);
            b.writeBoolean(a.reached);
            b.m_130103_(a.reachedAt);
            b.m_130103_(a.have);
        });
    }

    public static RankViewPacket decode(FriendlyByteBuf buf) {
        CompoundTag s = buf.m_130260_();
        // A null settings tag becomes an empty CompoundTag, so the record never holds null there.
        // Java evaluates constructor arguments left to right, which keeps the reads in the same
        // order as the writes in encode.
        return new RankViewPacket(
                s == null ? new CompoundTag() : s,
                buf.m_236847_(b -> b.m_130136_(64), b -> b.m_130242_()),
                buf.m_236847_(b -> b.m_130136_(32), b -> b.m_130258_()),
                buf.m_130258_(), buf.m_130258_(), buf.m_130258_(), buf.readBoolean(), buf.m_130136_(64),
                buf.m_130258_(), buf.m_130136_(64), buf.m_130136_(40),
                buf.m_130242_(), buf.m_236845_(b -> new Fastest(b.m_130136_(32), b.m_130258_())),
                buf.m_130136_(64), buf.m_130242_(), buf.readBoolean(),
                buf.m_236847_(b -> b.m_130136_(64), b -> b.m_130136_(64)),
                buf.m_236845_(b -> new LadderView(b.m_130136_(32), b.m_130136_(64),
                        b.m_130258_(), b.m_130258_(), b.m_130258_(),
                        b.m_236845_(bb -> new Fastest(bb.m_130136_(32), bb.m_130258_())),
                        b.m_130136_(64), b.m_130136_(40))),
                buf.m_236845_(b -> new AwardView(b.m_130136_(64), b.readBoolean(),
                        b.m_130258_(), b.m_130258_())));
    }

    public static void handle(RankViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn takes a supplier of a Runnable, so RankUpClient is only touched on the
        // client distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RankUpClient.receive(msg));
        // The packet is marked handled on either side, whether or not the client branch ran.
        ctx.get().setPacketHandled(true);
    }

    /** Caps on how many ladders and awards are written into one packet. */
    public static final int MAX_LADDERS = 32;
    public static final int MAX_AWARDS = 200;
}
