/*
 * Carries the admin dashboard state from server to client. encode writes the settings tag, holder
 * counts, player rows, one selected player's detail, info lines, reset code and countdown,
 * message, flags, kits, groups, prefix rows and file rows in a fixed order. decode reads them back
 * in that order, and handle passes the record to the client receiver on the client only. The
 * nested records are the row types of those lists. PlayerDetail.none() fills the detail slot when
 * no player is chosen.
 */
package com.tortavik.bsp_rankup.network;

import com.tortavik.bsp_rankup.client.RankUpClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: everything the admin dashboard renders. Long lists are capped before
 * sending and every string is written with a length limit.
 */
public record AdminViewPacket(
        CompoundTag settings,
        Map<String, Integer> holders,
        List<AdminViewPacket.PlayerRow> players,
        AdminViewPacket.PlayerDetail selected,
        List<String> info,
        String resetCode,
        int resetSeconds,
        String message,
        boolean ok,
        boolean open,
        Map<String, String> kits,
        List<String> groups,
        List<AdminViewPacket.PrefixRow> prefixes,
        List<AdminViewPacket.FileRow> files) {

    /**
     * The write order here is the wire format, and decode reads the same sequence, so one extra or
     * missing write shifts every later field. Maps (holders, counts, kits) go out whole, while
     * lists are trimmed with subList to their first N entries.
     */
    public static void encode(AdminViewPacket m, FriendlyByteBuf b) {
        b.m_130079_(m.settings);
        b.m_236831_(m.holders, (f, k) -> f.m_130072_(k, 64), (f, v) -> f.m_130130_(v));
        // At most 100 player rows go out: with 150 rows, indices 0 to 99 are sent and the rest are
        // dropped.
        b.m_236828_(m.players.size() > 100 ? m.players.subList(0, 100) : m.players, (f, p) -> {
            f.m_130077_(p.uuid);
            f.m_130072_(p.name, 48);
            f.m_130072_(p.rank, 64);
            f.m_130103_(p.points);
            f.writeBoolean(p.online);
        });
        // selected is read field by field, so callers with nothing to show pass
        // PlayerDetail.none().
        PlayerDetail d = m.selected;
        b.m_130077_(d.uuid);
        // The name is cut to the same length passed to the write, e.g. a 60-character name keeps
        // its first 48 characters.
        b.m_130072_(RankSync.cut(d.name, 48), 48);
        b.m_236831_(d.counts, (f, k) -> f.m_130072_(k, 32), (f, v) -> f.m_130103_(v));
        b.m_130103_(d.bonus);
        b.m_130072_(RankSync.cut(d.rank, 64), 64);
        b.m_130103_(d.rankedAt);
        b.m_130130_(d.pending);
        b.m_130103_(d.points);
        b.m_130103_(d.seasonPoints);
        b.writeBoolean(d.online);
        // Ladders and awards each keep at most their first 64 entries.
        b.m_236828_(d.ladders.size() > 64 ? d.ladders.subList(0, 64) : d.ladders, (f, l) -> {
            f.m_130072_(RankSync.cut(l.ladder, 64), 64);
            f.m_130072_(RankSync.cut(l.rank, 64), 64);
            f.m_130103_(l.points);
            f.m_130103_(l.seasonPoints);
        });
        b.m_236828_(d.awards.size() > 64 ? d.awards.subList(0, 64) : d.awards, (f, a) -> {
            f.m_130072_(RankSync.cut(a.group, 64), 64);
            f.m_130103_(a.points);
            f.writeBoolean(a.reached);
            f.writeBoolean(a.taken);
        });
        // Info keeps at most MAX_LINES (64) lines, each written with a 512 limit, the same value
        // decode reads with.
        b.m_236828_(m.info.size() > MAX_LINES ? m.info.subList(0, MAX_LINES) : m.info, (f, s) -> f.m_130072_(s, 512));
        // resetCode uses 8 and message uses 512, and decode uses the same pairs, so changing one
        // side alone breaks reading.
        b.m_130072_(m.resetCode, 8);
        b.m_130130_(m.resetSeconds);
        b.m_130072_(m.message, 512);
        b.writeBoolean(m.ok);
        b.writeBoolean(m.open);
        b.m_236831_(m.kits, (f, k) -> f.m_130072_(k, 64), (f, v) -> f.m_130072_(v, 64));
        b.m_236828_(m.groups.size() > MAX_GROUPS ? m.groups.subList(0, MAX_GROUPS) : m.groups,
                (f, g) -> f.m_130072_(g, 64));
        b.m_236828_(m.prefixes.size() > MAX_PREFIXES
                        ? m.prefixes.subList(0, MAX_PREFIXES) : m.prefixes, (f, p) -> {
            f.m_130072_(p.key, 72);
            f.m_130072_(p.text, 128);
            f.m_130072_(p.rankName, 128);
        });
        b.m_236828_(
                m.files.size() > MAX_FILES ? m.files.subList(0, MAX_FILES) : m.files, (f, p) -> {
                    f.m_130072_(p.name, 128);
                    f.m_130130_(p.width);
                    f.m_130130_(p.height);
                    f.m_130130_(p.bytes);
                    f.m_130072_(p.id, 40);
                    f.m_130072_(p.problem, 128);
                });
    }

    /**
     * These caps are applied only in encode; decode does not refer to them.
     */
    public static final int MAX_GROUPS = 500;

    public static final int MAX_PREFIXES = 500;

    public static final int MAX_FILES = 100;

    public static final int MAX_LINES = 64;

    /**
     * Each nested row is built from constructor arguments, which Java evaluates left to right, so
     * the reads inside new PlayerRow(...) follow the write order in encode's lambda.
     */
    public static AdminViewPacket decode(FriendlyByteBuf b) {
        CompoundTag settings = b.m_130260_();
        Map<String, Integer> holders =
                b.m_236847_(f -> f.m_130136_(64), FriendlyByteBuf::m_130242_);
        List<PlayerRow> players = b.m_236845_(f ->
                new PlayerRow(f.m_130259_(), f.m_130136_(48), f.m_130136_(64),
                        f.m_130258_(), f.readBoolean()));
        // The same left-to-right rule orders these reads: uuid, name, counts, bonus, rank,
        // rankedAt, pending, points, seasonPoints, online, ladders, awards, matching encode.
        PlayerDetail d = new PlayerDetail(
                b.m_130259_(),
                b.m_130136_(48),
                b.m_236847_(f -> f.m_130136_(32), FriendlyByteBuf::m_130258_),
                b.m_130258_(),
                b.m_130136_(64),
                b.m_130258_(),
                b.m_130242_(),
                b.m_130258_(),
                b.m_130258_(),
                b.readBoolean(),
                b.m_236845_(f ->
                        new LadderLine(f.m_130136_(64), f.m_130136_(64), f.m_130258_(),
                                f.m_130258_())),
                b.m_236845_(f ->
                        new AwardLine(f.m_130136_(64), f.m_130258_(), f.readBoolean(),
                                f.readBoolean())));
        List<String> info = b.m_236845_(f -> f.m_130136_(512));
        String code = b.m_130136_(8);
        int seconds = b.m_130242_();
        String message = b.m_130136_(512);
        boolean ok = b.readBoolean();
        boolean open = b.readBoolean();
        Map<String, String> kits = b.m_236847_(f -> f.m_130136_(64), f -> f.m_130136_(64));
        List<String> groups = b.m_236845_(f -> f.m_130136_(64));
        List<PrefixRow> prefixes = b.m_236845_(f ->
                new PrefixRow(f.m_130136_(72),
                        f.m_130136_(128),
                        f.m_130136_(128)));
        List<FileRow> files = b.m_236845_(f ->
                new FileRow(f.m_130136_(128),
                        f.m_130242_(), f.m_130242_(), f.m_130242_(),
                        f.m_130136_(40), f.m_130136_(128)));
        // A null settings tag becomes an empty CompoundTag before the record is built.
        return new AdminViewPacket(settings == null ? new CompoundTag() : settings, holders,
                players, d, info, code, seconds, message, ok, open, kits, groups,
                prefixes, files);
    }

    public static void handle(AdminViewPacket m, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs RankUpClient.receive only on the client distribution, so that
        // client class is not loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RankUpClient.receive(m));
        // Registered with consumerMainThread in RankUpNetwork, so this runs on the main thread.
        ctx.get().setPacketHandled(true);
    }

    public record PrefixRow(String key, String text, String rankName) {}

    public record FileRow(String name, int width, int height, int bytes, String id,
                          String problem) {}

    public record PlayerRow(UUID uuid, String name, String rank, long points, boolean online) {}

    public record PlayerDetail(
            UUID uuid,
            String name,
            Map<String, Long> counts,
            long bonus,
            String rank,
            long rankedAt,
            int pending,
            long points,
            long seasonPoints,
            boolean online,
            List<LadderLine> ladders,
            List<AwardLine> awards) {
        /** No player selected. */
        public static PlayerDetail none() {
            // Every collection is empty and every number zero; the name is what isEmpty checks.
            return new PlayerDetail(new UUID(0L, 0L), "", Map.of(), 0L, "", 0L, 0, 0L, 0L,
                    false, List.of(), List.of());
        }

        /**
         * Only name is tested, so any detail with an empty name counts as no selection, whatever
         * its uuid.
         */
        public boolean isEmpty() {
            return name.isEmpty();
        }
    }

    /** One row of a player's per-ladder detail view. */
    public record LadderLine(String ladder, String rank, long points, long seasonPoints) {}

    /** One row of a player's per-award detail view. */
    public record AwardLine(String group, long points, boolean reached, boolean taken) {}
}
