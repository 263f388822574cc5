package com.tortavik.bsp_rankup.settings;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A reward as it is stored: what kind it is, a text value and an amount.
 */
public record Reward(Reward.Kind kind, String value, long amount) {
    public enum Kind {
        /** Economy money; {@code amount} is a copper value. */
        COINS,
        /** Coin pieces; {@code amount} is how many. */
        PIECES,
        /** {@link #value} holds an item id, granted {@code amount} times. */
        ITEM,
        /** Prefix text. */
        TITLE,
        /** A server command. */
        COMMAND,
        /** A kit id. */
        KIT,
        /**
         * A note of what was reached. {@link #value} is {@code rank \t name} (with
         * {@code \t ladder} when given) for a rank, or {@code award \t name} for an award.
         */
        NOTE
    }

    public static Reward coins(long copperValue) {
        return new Reward(Kind.COINS, "", copperValue);
    }

    public static Reward pieces(long pieces) {
        return new Reward(Kind.PIECES, "", pieces);
    }

    public static Reward item(String itemId, int count) {
        return new Reward(Kind.ITEM, itemId, count);
    }

    public static Reward title(String text) {
        return new Reward(Kind.TITLE, text, 0);
    }

    public static Reward command(String command) {
        return new Reward(Kind.COMMAND, command, 0);
    }

    public static Reward kit(String kitId) {
        return new Reward(Kind.KIT, kitId, 0);
    }

    public static Reward reachedNote(String rankName, String ladderLabel) {
        // reachedNote("Gold", "") gives "rank\tGold", and with "Mining" it gives
        // "rank\tGold\tMining".
        return new Reward(Kind.NOTE, "rank\t" + rankName + (ladderLabel.isEmpty() ? "" : "\t" + ladderLabel), 0);
    }

    public static Reward earnedNote(String awardName) {
        return new Reward(Kind.NOTE, "award\t" + awardName, 0);
    }

    /** Whether this can only be paid out while the player is online to receive it. */
    public boolean needsPlayerOnline() {
        // PIECES, TITLE and KIT are not listed, so they do not wait for the player to be online.
        return kind == Kind.COINS || kind == Kind.ITEM || kind == Kind.COMMAND || kind == Kind.NOTE;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        // An empty value and a zero amount are left out; load reads missing keys back as empty and
        // zero.
        if (!value.isEmpty()) {
            tag.m_128359_("Value", value);
        }
        if (amount != 0) {
            tag.m_128356_("Amount", amount);
        }
        return tag;
    }

    /** Null for a kind this version does not know, so the caller leaves that reward out. */
    @Nullable
    public static Reward load(CompoundTag tag) {
        Kind kind;
        try {
            // valueOf is case-sensitive, and this matches because save writes name().
            kind = Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing kind is not loaded: its text is never run as a command.
            return null;
        }
        return new Reward(kind, tag.m_128461_("Value"), tag.m_128454_("Amount"));
    }
}
