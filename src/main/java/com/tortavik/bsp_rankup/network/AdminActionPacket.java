package com.tortavik.bsp_rankup.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: one admin edit. Every edit arrives as text typed by the admin, so the
 * server re-checks permission and validates everything again itself — a hand-crafted packet
 * gains nothing. {@code target} names the thing edited (ladder/award group, player UUID);
 * {@code value} carries the numbers, names and flags; {@code extra} carries the few edits that
 * need a second field (a reward's value, a rung's cost plus display name).
 */
public record AdminActionPacket(String action, String target, String value, String extra) {

    // The actions. Anything not listed here is rejected by the server.
    public static final String OPEN              = "open";
    public static final String REFRESH           = "refresh";
    public static final String LADDER_ADD        = "ladder-add";
    public static final String LADDER_REMOVE     = "ladder-remove";
    public static final String LADDER_POINTS     = "ladder-points";
    public static final String LADDER_NAME       = "ladder-name";
    public static final String LADDER_SEASONAL   = "ladder-seasonal";
    public static final String LADDER_MOVE       = "ladder-move";
    public static final String LADDER_IMPORT     = "ladder-import";
    public static final String LADDER_SELECT     = "ladder-select";
    public static final String REWARD_ADD        = "reward-add";
    public static final String REWARD_HAND       = "reward-hand";
    public static final String REWARD_REMOVE     = "reward-remove";
    public static final String SIGNAL_ON         = "signal-on";
    public static final String SIGNAL_POINTS     = "signal-points";
    public static final String OPTION            = "option";
    public static final String PLAYER_SEARCH     = "player-search";
    public static final String PLAYER_SELECT     = "player-select";
    public static final String PLAYER_SET        = "player-set";
    public static final String PLAYER_ADD        = "player-add";
    public static final String PLAYER_RESET      = "player-reset";
    public static final String RESET_ALL_REQUEST = "reset-all-request";
    public static final String RESET_ALL_CONFIRM = "reset-all-confirm";
    public static final String RESET_ALL_CANCEL  = "reset-all-cancel";
    public static final String MAKE_TRACK        = "make-track";
    public static final String EXPORT            = "export";
    public static final String IMPORT            = "import";
    /**
     * The plural ladders-* actions are a separate set from the singular ladder-* ones. The two
     * import actions reach different AdminEdits overloads: ladder-import takes no target,
     * ladders-import does.
     */
    public static final String LADDERS_ADD      = "ladders-add";
    public static final String LADDERS_REMOVE   = "ladders-remove";
    public static final String LADDERS_RENAME   = "ladders-rename";
    public static final String LADDERS_TRACK    = "ladders-track";
    public static final String LADDERS_COUNTS   = "ladders-counts";
    public static final String LADDERS_PRIORITY = "ladders-priority";
    public static final String LADDERS_IMPORT   = "ladders-import";
    public static final String RUNG_ADD         = "rung-add";         // target = ladder, value = rung, extra = cost + display
    public static final String AWARD_ADD        = "award-add";
    public static final String AWARD_REMOVE     = "award-remove";
    public static final String AWARD_POINTS     = "award-points";
    public static final String AWARD_NAME       = "award-name";
    public static final String AWARD_COUNTS     = "award-counts";
    public static final String AWARD_SEASONAL   = "award-seasonal";
    public static final String PREFIX_SET     = "prefix-set";     // target = group, value = image file name
    public static final String PREFIX_CLEAR   = "prefix-clear";   // target = group
    public static final String PREFIX_SCAN    = "prefix-scan";
    public static final String PREFIX_NOTE    = "prefix-note";    // target = group, value = the note
    public static final String AWARD_GIVE     = "award-give";     // target = player, value = the award's group
    public static final String AWARD_TAKE     = "award-take";     // target = player, value = the award's group

    /**
     * Fields not supplied are sent as empty strings. For ladder-add and award-add the server
     * counts a blank value as 0.
     */
    public static AdminActionPacket of(String action) { return new AdminActionPacket(action, "", "", ""); }
    public static AdminActionPacket of(String action, String target) { return new AdminActionPacket(action, target, "", ""); }
    public static AdminActionPacket of(String action, String target, String value) {
        return new AdminActionPacket(action, target, value, "");
    }

    /**
     * Field order and each length cap must match decode pair for pair: 32, 256, 1024, 256. The
     * value field has the widest cap, 1024, because it carries names, notes and reward text.
     */
    public static void encode(AdminActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.action, 32);
        buf.m_130072_(msg.target, 256);
        buf.m_130072_(msg.value, 1024);
        buf.m_130072_(msg.extra, 256);
    }

    /**
     * Reads the fields in the same order and with the same caps as encode.
     */
    public static AdminActionPacket decode(FriendlyByteBuf buf) {
        return new AdminActionPacket(buf.m_130136_(32), buf.m_130136_(256), buf.m_130136_(1024), buf.m_130136_(256));
    }

    public static void handle(AdminActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is null when no server player sent the packet. The packet is still marked
        // handled, but nothing is applied.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) AdminSync.handle(player, msg);
        ctx.get().setPacketHandled(true);
    }
}
