/*
 * Hands out rank and award rewards to a player, queues the ones that must wait for them to be
 * online, and turns each reward into a chat component. give settles the title priority, applies
 * what it can through apply and stores the rest as pending in ProgressLedger, then passes a
 * description of each given reward to the online player. givePending later takes that queue back,
 * sends the real rewards through give again and shows the NOTE entries through loginLines.
 * describe, stack, kitName and note build the text shown for each kind of reward.
 */
package com.tortavik.bsp_rankup.rank;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.Legacy;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.util.Players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class Rewards {

    private Rewards() {}

    /**
     * Uses the title priority of the ladder that owns the rank's group, and falls back to the
     * settings-wide priority when no ladder owns that group.
     */
    public static List<Reward> give(MinecraftServer server, UUID player, Rank rank, Settings settings) {
        Ladder ladder = settings.ladderOf(rank.group());
        return give(server, player, rank.displayName(), rank.rewards(), settings,
                ladder == null ? settings.titlePriority() : ladder.titlePriority());
    }

    /**
     * Callers without a rank, such as the pending path, get the settings-wide title priority.
     */
    public static List<Reward> give(MinecraftServer server, UUID player, String forWhat,
                                    List<Reward> rewards, Settings settings) {
        return give(server, player, forWhat, rewards, settings, settings.titlePriority());
    }

    /**
     * Returns only the rewards applied now; queued and failed rewards are left out, so the result
     * is not the full list that was passed in.
     */
    public static List<Reward> give(MinecraftServer server, UUID player, String forWhat,
                                    List<Reward> rewards, Settings settings, int titlePriority) {
        ServerPlayer online = Players.online(server, player);

        List<Reward> given = new ArrayList<>();
        List<Reward> pending = new ArrayList<>();
        for (Reward r : rewards) {
            // A reward marked as needing the player is queued rather than tried while they are
            // offline.
            if (r.needsPlayerOnline() && online == null) {
                // A TITLE with amount 0 is queued with the resolved priority as its amount,
                // because apply prefers a non-zero amount and the pending path later passes only
                // settings.titlePriority(); e.g. a ladder priority of 20 is kept as amount 20,
                // while a resolved priority of 0 is still stored as 0.
                pending.add(r.kind() == Reward.Kind.TITLE && r.amount() == 0L
                        ? new Reward(Reward.Kind.TITLE, r.value(), titlePriority)
                        : r);
                continue;
            }
            // A reward that apply reports false for, including one that threw, is neither given
            // nor queued.
            if (apply(server, player, online, r, forWhat, titlePriority)) {
                given.add(r);
            }
        }

        if (!pending.isEmpty()) {
            // Pending rewards are added in one call after the loop, in their original order.
            ProgressLedger.get(server).addPending(player, pending);
        }
        if (online != null && !given.isEmpty()) {
            for (Reward r : given) online.m_213846_(describe(r));
        }
        return given;
    }


    /**
     * Caps how many NOTE lines loginLines shows before it sums up the rest.
     */
    static final int MAX_NOTES = 5;

    public static List<Reward> givePending(ServerPlayer player, Settings settings) {
        return givePending(player, settings, true);
    }

    public static List<Reward> givePending(ServerPlayer player, Settings settings, boolean tellNotes) {
        // NOTE entries are split off because apply never counts them as given; the rest go back
        // through give with "earlier" as the reason.
        List<Reward> pending = ProgressLedger.get(player.f_8924_).takePending(player.m_20148_());

        List<Reward> rewards = new ArrayList<>();
        List<Reward> notes = new ArrayList<>();
        for (Reward r : pending) (r.kind() == Reward.Kind.NOTE ? notes : rewards).add(r);

        List<Reward> given = List.of();
        if (!rewards.isEmpty()) {
            player.m_213846_(Component.m_237115_("message.bsp_rankup.reward.kept"));
            given = give(player.f_8924_, player.m_20148_(), "earlier", rewards, settings);
        }

        // Notes are shown only when tellNotes is true, and the returned list never includes them.
        if (tellNotes) loginLines(notes).forEach(player::m_213846_);
        return given;
    }

    public static List<Component> loginLines(List<Reward> notes) {
        List<Component> out = new ArrayList<>();
        // Shows the first MAX_NOTES notes and then one summary line for the rest; e.g. 8 notes
        // give 5 lines plus away_more with 3, while exactly 5 notes give no summary line.
        for (int i = 0; i < notes.size() && i < MAX_NOTES; i++) {
            out.add(describe(notes.get(i)));
        }
        if (notes.size() > MAX_NOTES) {
            out.add(Component.m_237110_(
                    "message.bsp_rankup.away_more", notes.size() - MAX_NOTES));
        }
        return out;
    }

    /**
     * Returns true when the reward counts as given. COINS, ITEM and COMMAND return false without
     * the online player, and NOTE always returns false.
     */
    private static boolean apply(MinecraftServer server, UUID player, @Nullable ServerPlayer online,
                                 Reward r, String forWhat, int titlePriority) {
        try {
            switch (r.kind()) {
                case COINS -> {
                    if (online == null) return false;
                    BspCore.giveCoins(online, r.amount());
                }
                case PIECES -> {
                    // Counted as given as soon as the credit is requested; a later refusal in the
                    // callback is only logged.
                    BspCore.creditPieces(server, player, r.amount(), "Rank " + forWhat, ok -> {
                        if (!ok) BSPRankUp.LOGGER.warn("Bank refused {} pieces for {} ({})",
                                r.amount(), player, forWhat);
                    });
                }
                case ITEM -> {
                    if (online == null) return false;
                    ItemStack stack = stack(r);
                    if (stack.m_41619_()) {
                        BSPRankUp.LOGGER.warn("Reward item {} does not exist; skipped for {}", r.value(), player);
                        return false;
                    }
                    if (!online.m_150109_().m_36054_(stack)) online.m_36176_(stack, false);
                }
                case TITLE -> {
                    // Without LuckPerms a TITLE still returns true even though no prefix is set.
                    if (LuckPermsBridge.isPresent()) {
                        LuckPermsBridge.setPrefix(
                                player, r.amount() != 0L ? (int) r.amount() : titlePriority, r.value());
                    }
                }
                case COMMAND -> {
                    if (online == null) return false;
                    CommandSourceStack source = server.m_129893_().m_81324_();
                    // %player% in the command text is replaced with the online player's name
                    // before the command is dispatched.
                    String command = r.value().replace("%player%", online.m_36316_().getName());
                    server.m_129892_().m_230957_(source, command);
                }
                case NOTE -> { return false; }
                case KIT -> {
                    if (!BspCore.giveKit(server, player, r.value())) {
                        BSPRankUp.LOGGER.warn("Kit {} is unknown to BSP-Core (or this BSP-Core has no kits); skipped for {}",
                                r.value(), player);
                        return false;
                    }
                }
                default -> {}
            }
            return true;
        } catch (RuntimeException e) {
            BSPRankUp.LOGGER.warn("Reward {} failed for {}: {}", r, player, e.toString());
            return false;
        }
    }

    /**
     * Returns ItemStack.f_41583_ when the id does not parse, names no registered item, or resolves
     * to Items.f_41852_.
     */
    public static ItemStack stack(Reward r) {
        ResourceLocation id = ResourceLocation.m_135820_(r.value());
        if (id == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        // The count is clamped to at least 1 and at most 36 times item.m_41459_(), then cast to
        // int; e.g. an amount of 0 or less becomes 1.
        return new ItemStack(item, (int) Math.max(1, Math.min(r.amount(), (long) item.m_41459_() * 36)));
    }

    /**
     * Falls back to the raw id when no server is running or no kit from BspCore.kits has that id.
     */
    private static String kitName(String id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (BspCore.KitInfo kit : BspCore.kits(server)) {
                if (kit.id().equals(id)) return kit.name();
            }
        }
        return id;
    }

    public static Component describe(Reward r) {
        return switch (r.kind()) {
            case COINS -> Component.m_237110_("message.bsp_rankup.reward.coins", r.amount());
            case PIECES -> Component.m_237110_(
                    "message.bsp_rankup.reward.pieces", BspCore.formatPieces(r.amount()));
            case ITEM -> {
                ItemStack stack = stack(r);
                // When the item cannot be resolved, the reward's own amount and raw id text are
                // shown instead of values read from the stack.
                yield Component.m_237110_(
                        "message.bsp_rankup.reward.item", stack.m_41619_() ? r.amount() : stack.m_41613_(),
                        stack.m_41619_() ? Component.m_237113_(r.value()) : stack.m_41786_());
            }
            case TITLE -> Component.m_237110_(
                    "message.bsp_rankup.reward.title", Legacy.parse(r.value().strip()));
            case COMMAND -> Component.m_237115_("message.bsp_rankup.reward.command");
            case NOTE -> note(r.value());
            case KIT -> Component.m_237110_(
                    "message.bsp_rankup.reward.kit", kitName(r.value()));
        };
    }

    private static Component note(String value) {
        // The value is split on tabs into at most three parts. "award\tX" gives away_earned with
        // X. Otherwise the second part, or the whole value when there is no tab, is the name, and
        // a third part selects away_reached_on; e.g. "r\tGold\tS2" gives Gold and S2.
        String[] parts = value.split("\t", 3);
        if (parts.length >= 2 && parts[0].equals("award")) {
            return Component.m_237110_("message.bsp_rankup.away_earned", parts[1]);
        }
        String name = parts.length >= 2 ? parts[1] : value;
        return parts.length == 3
                ? Component.m_237110_("message.bsp_rankup.away_reached_on", name, parts[2])
                : Component.m_237110_("message.bsp_rankup.away_reached", name);
    }
}
