/*
 * Draws the player's rank screen each frame from the latest view packet and the settings held by
 * RankUpClient, and asks the server for a fresh view every 20 ticks. Each draw resolves the chosen
 * chip, the remembered ladder or the awards tab, and lays out the chip bar through ChipRows. That
 * layout also moves and shrinks the ladder pane through ladderY and ladderH, and then either the
 * ladder and standing panes or the award cards are drawn into that area. Clicks are tested against
 * the chip boxes recorded during the last draw, and scrolling shifts the ladder or award offsets,
 * which the next draw clamps. Reward lines are cached per view packet object.
 */
package com.tortavik.bsp_rankup.client;

import com.tortavik.bsp_rankup.network.RankActionPacket;
import com.tortavik.bsp_rankup.network.RankUpNetwork;
import com.tortavik.bsp_rankup.network.RankViewPacket;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The player's rank screen. Two panes: the ladder on the left with your rung
 * marked, and where you stand on the right - current rank, points, the next
 * rank's bar, and the ledger of the signals that count on this ladder.
 * An awards tab shows the award track instead.
 */
public class RankScreen extends HoloScreen {

    /**
     * Panel size; left() and top() centre it, and every other offset is relative to its top-left
     * corner.
     */
    static final int W = 520;
    static final int H = 300;

    // The ladder pane; it scrolls when the rungs don't fit.
    private static final int LADDER_X = 8;
    private static final int LADDER_Y = 36;
    private static final int LADDER_W = 172;
    /**
     * These are base values only; drawChips recomputes ladderY and ladderH from them on every
     * frame.
     */
    private static final int LADDER_H = 248;

    // When the ladders don't all fit on one chip line, the bar wraps:
    // up to three lines of chips, then "+N" for the rest. The ladder pane
    // moves down and shrinks to give the lines room.
    private static final int CHIP_ROWS = 3;
    /**
     * Vertical spacing between chip lines; chips are 11 high, so lines are 2 px apart.
     */
    private static final int CHIP_ROW = 13;
    /**
     * Written by drawChips before either pane draws; onScroll hit-tests with whatever the last
     * frame left here. Example: two chip lines give extra 13, so ladderY is 49 and ladderH is 235.
     */
    private int ladderY = LADDER_Y;
    private int ladderH = LADDER_H;

    // The ladder-picker row. AWARDS is the target of the awards chip,
    // whose tab shows award cards CARD_STEP apart.
    private static final int CHIPS_Y = 22;
    /**
     * Cards are 40 high, so consecutive cards leave a 6 px gap.
     */
    private static final int CARD_STEP = 46;
    /**
     * Stored through setRankChip just like a ladder name, and compared against before any ladder
     * lookup in chosen and onScroll.
     */
    static final String AWARDS = "\0awards";

    /**
     * With the constants above, PANE_X is 8 + 172 + 10 = 190 and PANE_W is 520 - 190 - 8 = 322.
     */
    private static final int PANE_X = LADDER_X + LADDER_W + 10;
    private static final int PANE_W = W - PANE_X - 8;

    // The server is authority and progress moves while you watch - re-ask it
    // every second.
    private static final int REFRESH_TICKS = 20;
    /**
     * Counts ticks since the screen opened, so the first refresh goes out on tick 20, not on open.
     */
    private int ticks;

    /**
     * Rungs scrolled away from the top of the ladder; 0 puts the highest rank in the first row. It
     * can go out of range in onScroll and is clamped when the ladder draws.
     */
    private int ladderScroll;
    /**
     * Index of the first award card shown; reset to 0 whenever a chip is clicked.
     */
    private int awardScroll;
    // The chip boxes recorded during layout and the target each one selects.
    private final java.util.List<int[]> chipBoxes = new java.util.ArrayList<>();
    /**
     * Parallel to chipBoxes: entry i is what box i selects. Each box is {x, y, width, height}.
     */
    private final java.util.List<String> chipTargets = new java.util.ArrayList<>();
    // The first view scrolls to where "you" stand; after that the player's
    // own scrolling wins.
    private boolean ladderPlaced;
    /**
     * Group of the rung under the mouse, cleared at the start of each draw and read once the rung
     * loop ends to fill the footer line.
     */
    @Nullable private String hovered;
    // Each reward's one line. describeRewards resolves item ids through the
    // registry and kit ids through a lookup, so the text is cached instead of
    // rebuilt every frame. Cleared when the view packet changes.
    private final java.util.Map<String, String> rewardText = new java.util.HashMap<>();
    /**
     * Compared by reference, so any new packet object empties the cache, even one with identical
     * contents.
     */
    @Nullable private RankViewPacket rewardTextFor;

    public RankScreen() {
        super(Component.m_237113_(Tr.t("your_rank")), W, H);
    }

    @Nullable
    private RankViewPacket view() { return RankUpClient.rankView(); }

    /**
     * Half the leftover width and height, which centres the panel.
     */
    private int left() { return (this.f_96543_ - W) / 2; }
    private int top() { return (this.f_96544_ - H) / 2; }

    @Override public boolean m_7043_() { return false; }

    // ===== draw =====

    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        AdminScreen.text(g, this.f_96547_, s, x, y, colour, scale);
    }

    /**
     * Measures the unscaled width, scales it, and starts that far left of right so the text ends
     * there. Example: a 40 px string at 0.6 starts 24 px left of right.
     */
    private void textRight(GuiGraphics g, String s, int right, int y, int colour, float scale) {
        text(g, s, right - (int) (this.f_96547_.m_92895_(s) * scale), y, colour, scale);
    }

    /**
     * The font measures unscaled text, so the limit is divided by the scale. Example: 90 px at
     * 0.75 allows 120 unscaled pixels.
     */
    private String clip(String s, int maxW, float scale) {
        return this.f_96547_.m_92834_(s, (int) (maxW / scale));
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        int x = left();
        int y = top();
        g.m_280509_(x, y, x + W, y + H, 0xf010151c);
        AdminScreen.frame(g, x, y, W, H, 0xff19d3b0);

        text(g, Tr.t("your_rank"), x + 10, y + 8, 0xff19d3b0, 1.0f);
        var v = view();
        // Before the first view packet arrives, only the title and a waiting line are drawn.
        if (v == null) {
            text(g, Tr.t("waiting_for_the_server"), x + 10, y + 40, 0xff9aa3b5, 0.75f);
            super.draw(g, mouseX, mouseY, partial);
            return;
        }
        Settings s = RankUpClient.rankSettings();
        if (s == null) return;

        // Player name, server and season in the header.
        String who = Minecraft.m_91087_().f_91074_ == null
                ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        String head = Tr.t("name_server_season", who,
                v.server().isEmpty() ? Tr.t("this_server") : v.server(), v.season());
        // Clipped to the room past the title, so it never walks over it.
        int headRoom = W - 20 - this.f_96547_.m_92895_(Tr.t("your_rank")) - 8;
        textRight(g, clip(head, headRoom, 0.6f), x + W - 10, y + 10, 0xff9aa3b5, 0.6f);

        // Only drawLadder sets it again, so the awards tab and an empty ladder both leave no
        // hover.
        hovered = null;
        // Resolved every frame, so a chip whose ladder or awards vanish from new settings falls
        // back on the next draw.
        String chosen = chosen(s);
        drawChips(g, x, y, s, chosen);
        if (chosen.equals(AWARDS)) {
            drawAwards(g, x, y, mouseX, mouseY, s, v);
        } else {
            var ladder = s.ladder(chosen);
            var lv = ladderView(v, ladder);
            drawLadder(g, x, y, mouseX, mouseY, ladder, lv, v);
            drawStanding(g, x, y, s, ladder, lv, v);
        }
        super.draw(g, mouseX, mouseY, partial);
    }

    /** The chip this screen is showing: the remembered one if it still exists, else the first ladder. */
    private String chosen(Settings s) {
        String last = RankUpClient.rankChip();
        // The awards chip stays valid only while settings list at least one award; a ladder name
        // stays valid while s.ladder still finds it.
        if (last != null
                && (last.equals(AWARDS) ? !s.awards().isEmpty() : s.ladder(last) != null)) return last;
        return s.first().name();
    }

    /** The view packet holds every ladder's numbers; the screen wants one's. */
    private static RankViewPacket.LadderView ladderView(
            RankViewPacket v, Ladder ladder) {
        // Linear scan matching by ladder name.
        for (var lv : v.ladders()) if (lv.name().equals(ladder.name())) return lv;
        // No numbers for this ladder: a placeholder with zero points and empty rank and title
        // strings, so the panes still draw.
        return new RankViewPacket.LadderView(
                ladder.name(), "", 0, 0, 0, java.util.List.of(), "", "");
    }

    private void drawChips(GuiGraphics g, int x, int y, Settings s, String chosen) {
        // drawChip appends, so without clearing, boxes from earlier frames would pile up and stale
        // boxes would catch clicks.
        chipBoxes.clear();
        chipTargets.clear();
        var all = s.ladders();
        String[] labels = new String[all.size()];
        int[] widths = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            // Labels are upper-cased and clipped to 90 px at 0.75 scale before widths are taken,
            // so the layout sizes what is actually drawn.
            labels[i] = clip(RankEngine.label(all.get(i)).toUpperCase(java.util.Locale.ROOT), 90, 0.75f);
            widths[i] = chipWidth(labels[i]);
        }
        String awards = Tr.t("awards_tab");
        // Width 0 means there are no awards; the awards chip is then skipped below.
        int awardsW = s.awards().isEmpty() ? 0 : chipWidth(awards);
        ChipRows.Layout lay = ChipRows.lay(widths, awardsW, x + LADDER_X,
                x + W - LADDER_X, CHIP_ROWS, CHIPS_Y, 3);
        for (ChipRows.Placed p : lay.chips()) {
            // Each placed chip carries its index into s.ladders(), which picks its label, width
            // and target.
            String target = all.get(p.index()).name();
            drawChip(g, p.x(), y + CHIPS_Y + p.row() * CHIP_ROW,
                    widths[p.index()], labels[p.index()], target, target.equals(chosen), 0xff19d3b0);
        }
        if (lay.hidden() > 0) {   // ladders that didn't fit
            // The "+N" text is centred in a 22 px slot at moreX. Example: text 12 px wide unscaled
            // is 9 px scaled and starts 6 px into the slot.
            String more = "+" + lay.hidden();
            text(g, more, lay.moreX() + (22
                    - (int) (f_96547_.m_92895_(more) * 0.75f)) / 2,
                    y + CHIPS_Y + lay.moreRow() * CHIP_ROW + 2, 0xff9aa3b5, 0.75f);
        }
        if (awardsW > 0) {   // last chip, same line as wherever that landed
            drawChip(g, lay.tailX(), y + CHIPS_Y + lay.tailRow() * CHIP_ROW, awardsW, awards,
                    AWARDS, AWARDS.equals(chosen), 0xffffd23a);
        }
        // The ladder pane gives up exactly as many rows as the bar grew.
        int extra = (lay.rows() - 1) * CHIP_ROW;
        ladderY = LADDER_Y + extra;
        ladderH = LADDER_H - extra;
    }

    private int chipWidth(String label) {
        // Scaled label width plus 10 px padding, never below 40. Example: a 60 px label gives 55,
        // and a 20 px label gives 25, raised to 40.
        return Math.max(40, (int) (f_96547_.m_92895_(label) * 0.75f) + 10);
    }

    private void drawChip(GuiGraphics g, int cx, int cy, int w, String label,
                          String target, boolean on, int colour) {
        // A selected chip is filled with its own RGB at alpha 0x22, a faint tint of the frame
        // colour.
        g.m_280509_(cx, cy, cx + w, cy + 11, on ? (0x22000000 | (colour & 0xffffff)) : 0xff0c0e12);
        AdminScreen.frame(g, cx, cy, w, 11, on ? colour : 0xff2a2f3a);
        text(g, label, cx + (w - (int) (f_96547_.m_92895_(label) * 0.75f)) / 2, cy + 2,
                on ? colour : 0xff9aa3b5, 0.75f);
        // Recorded in draw order; onClick takes the first box that matches.
        chipBoxes.add(new int[] {cx, cy, w, 11});
        chipTargets.add(target);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        for (int i = 0; i < chipBoxes.size(); i++) {
            int[] b = chipBoxes.get(i);
            // The box is half-open: the right and bottom edges lie outside it.
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                // Clearing ladderPlaced makes the newly chosen ladder open scrolled to the player,
                // and the award list starts at its first card.
                RankUpClient.setRankChip(chipTargets.get(i));   // remembered: next open starts here
                ladderPlaced = false;
                awardScroll = 0;
                return true;
            }
        }
        return super.onClick(mx, my, button);
    }

    // ===== keeping the view honest =====

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (++ticks % REFRESH_TICKS == 0) {
            // Ask the server for a fresh view.
            RankUpNetwork.CHANNEL.sendToServer(new RankActionPacket("refresh"));
        }
    }

    private void drawLadder(GuiGraphics g, int x, int y, int mouseX, int mouseY,
                            Ladder ladder, RankViewPacket.LadderView lv,
                            RankViewPacket v) {
        int lx = x + LADDER_X;
        int ly = y + ladderY;
        AdminScreen.inset(g, lx, ly, LADDER_W, ladderH);

        List<Rank> ranks = ladder.ranks();
        if (ranks.isEmpty()) {
            text(g, Tr.t("no_ladder_yet"), lx + 8, ly + 10, 0xff9aa3b5, 0.75f);
            text(g, clip(Tr.t("an_admin_sets_the_ranks_up"), LADDER_W - 16, 0.6f),
                    lx + 8, ly + 22, 0xff9aa3b5, 0.6f);
            return;
        }

        // If current is -1, no rung is marked as yours, and rung 0 is treated as the next one.
        int current = ladder.indexOf(lv.rank());
        // Fit as many rungs as the pane allows, each between 30 and 44 high.
        int n = ranks.size();
        // Example: a 248 px pane leaves 236 px. Five ranks give 47, clamped to 44, and all five
        // fit. Ten ranks give 23, raised to 30; seven show and the rest scroll.
        int step = Mth.m_14045_((ladderH - 12) / n, 30, 44);
        int visible = Math.max(1, (ladderH - 12) / step);
        if (!ladderPlaced) {
            ladderPlaced = true;
            // The next rank is placed about half a pane above the top row's rank, so your rung and
            // the one above it are in view. Example: n 10, visible 7, current 2 gives top 6,
            // scroll 3, rows 6 down to 0.
            int top = Math.min(n - 1, Math.max(current + 1, 0) + visible / 2);
            ladderScroll = n - 1 - top;
        }
        // Clamped on every frame, because onScroll changes it without bounds and the pane can
        // shrink when chips wrap.
        ladderScroll = Mth.m_14045_(ladderScroll, 0, Math.max(0, n - visible));

        int trackX = lx + 16;
        // Rows run downward from firstShown, so higher ranks sit above lower ones.
        int firstShown = n - 1 - ladderScroll;
        int lastShown = Math.max(0, firstShown - visible + 1);
        int top = ly + 6 + step / 2;
        // The track runs from the centre of the first visible rung to the centre of the last one.
        int bottom = ly + 6 + (firstShown - lastShown) * step + step / 2;
        g.m_280509_(trackX - 1, top, trackX + 1, bottom, 0xff2a2f3a);
        // The lit part runs from your rung, or from the top row if your rung is scrolled above the
        // view, down to the bottom. It is skipped when your rung is below the view.
        if (current >= lastShown) {
            int litTop = ly + 6 + (firstShown - Math.min(current, firstShown)) * step + step / 2;
            g.m_280509_(trackX - 1, litTop, trackX + 1, bottom, 0xff19d3b0);
        }

        for (int row = 0; row < visible; row++) {
            int i = firstShown - row;
            if (i < 0) break;
            Rank r = ranks.get(i);
            int cy = ly + 6 + row * step;
            boolean mine = i == current;
            boolean below = i < current;

            // Colour precedence: your rung, then rungs below it, then seasonal ranks, then the
            // rest.
            int nodeColour = mine ? 0xffffd23a : below ? 0xff19d3b0 : r.seasonal() ? 0xffb58cff : 0xff2a2f3a;
            g.m_280509_(trackX - 3, cy + step / 2 - 3, trackX + 3, cy + step / 2 + 3, nodeColour);

            int cx = trackX + 10;
            // 172 less the track indent, the gap and the right margin gives 138 px per card.
            int cw = LADDER_W - (16 + 10) - 8;
            int ch = step - 6;
            boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + ch;
            g.m_280509_(cx, cy, cx + cw, cy + ch,
                    mine ? 0x22ffd23a : (hover ? 0x14ffffff : 0xff0c0e12));
            AdminScreen.frame(g, cx, cy, cw, ch, mine ? 0xffffd23a : hover ? 0xffe6eaf2 : 0xff2a2f3a);

            String threshold = String.valueOf(r.points());
            // The threshold is right-aligned at the card edge. The name gets what is left after a
            // 4 px gap, and loses more room when a season tag sits between them.
            int pointsLeft = cx + cw - 4 - (int) (f_96547_.m_92895_(threshold) * 0.7f);
            int nameRight = pointsLeft - 4;
            if (r.seasonal()) {
                textRight(g, Tr.t("season_short"), pointsLeft - 3, cy + 4,
                        0xffb58cff, 0.6f);
                nameRight -= 3 + (int) (f_96547_.m_92895_(Tr.t("season_short")) * 0.6f);
            }
            text(g, clip(r.displayName(), nameRight - cx - 4, 0.85f), cx + 4, cy + 3,
                    mine ? 0xffffd23a : below ? 0xffe6eaf2 : 0xff9aa3b5, 0.85f);
            textRight(g, threshold, cx + cw - 4, cy + 4, 0xffffd23a, 0.7f);

            // Player counts are keyed by rank group; a missing group counts as 0.
            int holders = v.holders().getOrDefault(r.group(), 0);
            String line;
            if (mine) {
                line = lv.rankedAt() > 0 ? Tr.t("you_since", ago(lv.rankedAt())) : Tr.t("you");
            } else if (i == current + 1) {
                // A seasonal rank is measured against this season's points, other ranks against
                // lifetime points; a threshold already passed shows 0.
                long toGo = r.points() - (r.seasonal() ? lv.seasonPoints() : lv.points());
                line = Tr.t("next_to_go", Math.max(0L, toGo));
            } else {
                line = Tr.n("players_hold_it", holders);
            }
            if (ch > 20) {
                text(g, clip(line, cw - 8, 0.6f), cx + 4, cy + 14,
                        mine ? 0xffffd23a : 0xff9aa3b5, 0.6f);
            }
            // The group is stored, not the Rank; after the loop it is looked up again to build the
            // footer.
            if (hover) hovered = r.group();
        }

        // Scrollbar showing which part of the ladder is in view.
        if (n > visible) {
            // The bar's height is the visible share of the track, with a 6 px minimum. Example:
            // 246 px, 7 of 10 rungs visible gives 172. Its offset is scroll over maximum scroll.
            int barH = Math.max(6, (ladderH - 2) * visible / n);
            int barY = ly + 1 + (ladderH - 2 - barH) * ladderScroll / Math.max(1, n - visible);
            g.m_280509_(lx + LADDER_W - 3, barY, lx + LADDER_W - 1, barY + barH, 0xff2a2f3a);
        }

        Rank h = hovered == null ? null : ladder.rank(hovered);
        if (h != null) {
            String gives = h.rewards().isEmpty() ? Tr.t("gives_nothing")
                    : Tr.t("gives", rewards(h));
            text(g, clip(h.displayName() + ": " + gives, W - 20, 0.6f),
                    x + 10, y + H - 10, 0xff9aa3b5, 0.6f);
        } else {
            text(g, Tr.t("hover_a_rung_esc_closes"), x + 10, y + H - 10, 0xff9aa3b5, 0.6f);
        }
    }

    private static String ago(long ms) {
        // Whole days since the epoch-millisecond time, rounded down; anything under one day reads
        // as today.
        long days = (System.currentTimeMillis() - ms) / 86_400_000L;
        return days < 1 ? Tr.t("today") : Tr.n("days", days);
    }

    /** A rank's reward line, built once per view packet rather than on every repaint. */
    private String rewards(Rank r) {
        var v = view();
        // A new view object means the kit names may have changed, so every cached line is dropped.
        if (v != rewardTextFor) {
            rewardText.clear();
            rewardTextFor = v;
        }
        // Cached under the rank's group, so ranks sharing a group share a line.
        return rewardText.computeIfAbsent(r.group(), k -> describeRewards(r, v));
    }

    /**
     * One phrase per reward, joined with " - ". Command rewards show only a generic phrase. Kit
     * ids map to names through the view's kits, keeping the raw id when there is no packet or no
     * entry.
     */
    private static String describeRewards(Rank r, @Nullable RankViewPacket v) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (Reward rw : r.rewards()) {
            parts.add(switch (rw.kind()) {
                case COINS -> Tr.t("coins_worth_copper", rw.amount());
                case PIECES -> Tr.t("pieces_into_the_bank", rw.amount());
                case ITEM -> rw.amount() + " x " + itemName(rw.value());
                case TITLE -> Tr.t("the_title", rw.value());
                case COMMAND -> Tr.t("a_reward_from_the_server");
                case KIT -> Tr.t("the_kit", v == null ? rw.value() : v.kits().getOrDefault(rw.value(), rw.value()));
                case NOTE -> rw.value();
            });
        }
        return String.join(" - ", parts);
    }

    private static String itemName(String id) {
        var item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        // The raw id is shown when the registry returns null or the Items constant it is compared
        // with; otherwise the stack's name.
        return item == null || item == Items.f_41852_ ? id : new ItemStack(item).m_41786_().getString();
    }

    private void drawStanding(GuiGraphics g, int x, int y, Settings s,
                              Ladder ladder,
                              RankViewPacket.LadderView lv,
                              RankViewPacket v) {
        int px = x + PANE_X;
        int py = y + ladderY + 2;

        // Current rank.
        List<Rank> ranks = ladder.ranks();
        int current = ladder.indexOf(lv.rank());
        // mine is null when the ladder has no rank matching lv.rank().
        Rank mine = current < 0 ? null : ranks.get(current);
        String big = mine == null ? Tr.t("no_rank_yet") : mine.displayName().toUpperCase(java.util.Locale.ROOT);
        text(g, clip(big, 200, 1.5f), px, py,
                mine == null ? 0xff9aa3b5 : 0xffe6eaf2, 1.5f);
        // bx moves past the big name and then past the "rank i of n" text, so the title follows
        // both.
        int bx = px + (int) (f_96547_.m_92895_(clip(big, 200, 1.5f)) * 1.5f) + 6;
        if (mine != null) {
            text(g, Tr.t("rank_i_of_n", current + 1, ranks.size()), bx, py + 6, 0xff9aa3b5, 0.6f);
            bx += (int) (f_96547_.m_92895_(Tr.t("rank_i_of_n", current + 1, ranks.size())) * 0.6f) + 6;
        }
        var image = lv.titleImage().isEmpty()
                ? null : PrefixFont.component(lv.titleImage(), lv.title());
        // The image title is drawn only when PrefixFont knows the image and it ends at least 6 px
        // short of the pane edge; otherwise the text pill below is used.
        if (image != null && PrefixFont.has(lv.titleImage())
                && bx + f_96547_.m_92852_(image) <= px + PANE_W - 6) {
            g.m_280614_(f_96547_, image, bx, py + 4, 0xffffffff, false);
        } else if (!lv.title().isEmpty()) {
            // Titles without an image get a plain pill, with their colour
            // codes stripped rather than shown raw.
            String t = clip(lv.title().replaceAll("[&§]#[0-9a-fA-F]{6}", "")
                    .replaceAll("[&§].", "").trim(), PANE_W - (bx - px) - 6, 0.6f);
            int tw = (int) (f_96547_.m_92895_(t) * 0.6f) + 6;
            AdminScreen.frame(g, bx, py + 3, tw, 11, 0xffb58cff);
            text(g, t, bx + 3, py + 5, 0xffb58cff, 0.6f);
        }

        // Lifetime points, with this season's alongside once a season has started.
        String pts = v.seasonStarted()
                ? Tr.t("points_lifetime_season", lv.points(), lv.seasonPoints())
                : Tr.n("points", lv.points());
        text(g, pts, px, py + 18, 0xffffd23a, 0.75f);

        int ny = py + 34;
        // Next rank + the bar that says how far.
        if (current + 1 < ranks.size()) {
            Rank next = ranks.get(current + 1);
            long have = next.seasonal() ? lv.seasonPoints() : lv.points();
            text(g, clip(Tr.t("next_rank_at_points", next.displayName().toUpperCase(java.util.Locale.ROOT), next.points())
                            + (next.seasonal() ? "  " + Tr.t("this_season_counts") : ""),
                    PANE_W, 0.6f), px, ny, 0xff19d3b0, 0.6f);
            int bw = PANE_W, bh = 12;
            AdminScreen.inset(g, px, ny + 9, bw, bh);
            // Example: have 150 of 400 gives 0.375 × 320 = 120 px. The Math.max guard keeps a zero
            // threshold from dividing by zero, and the clamp caps overshoot at a full bar.
            int fill = (int) ((bw - 2) * Mth.m_14008_((double) have / Math.max(1, next.points()), 0.0, 1.0));
            g.m_280509_(px + 1, ny + 10, px + 1 + fill, ny + 9 + bh - 1, 0xcc19d3b0);
            String label = have + " / " + next.points();
            text(g, label, px + (bw - (int) (f_96547_.m_92895_(label) * 0.7f)) / 2,
                    ny + 12, 0xffe6eaf2, 0.7f);
            String gives = next.rewards().isEmpty() ? Tr.t("gives_nothing")
                    : Tr.t("gives", rewards(next));
            text(g, clip(next.displayName() + " " + gives, PANE_W, 0.6f),
                    px, ny + 24, 0xffe6eaf2, 0.6f);
            if (!lv.fastest().isEmpty()) {
                java.util.List<String> ways = new java.util.ArrayList<>();
                for (var f : lv.fastest()) {
                    // Each entry reads as its unit count followed by the signal's unit name from
                    // the language file.
                    ways.add(f.units() + " " + net.minecraft.client.resources.language.I18n.m_118938_("signal.bsp_rankup." + f.signal() + ".unit"));
                }
                text(g, clip(Tr.t("fastest", String.join(Tr.t("or"), ways)), PANE_W, 0.6f),
                        px, ny + 33, 0xff9aa3b5, 0.6f);
            }
        } else if (mine != null) {
            text(g, Tr.t("top_of_the_ladder"), px, ny, 0xffffd23a, 0.75f);
        }

        // --- the ledger: where the points came from -------------------------
        int cy = ny + 46;
        text(g, Tr.t("what_counts"), px, cy, 0xff19d3b0, 0.6f);
        int ly = cy + 8;
        // Example: with a single chip line the ledger box starts at y + 130 and is 154 px tall.
        int lh = y + H - 16 - ly;   // the ledger runs to the bottom
        AdminScreen.inset(g, px, ly, PANE_W, lh);
        // Column anchors for the ledger rows. Signal names are clipped to a
        // fixed width so they never run into the numbers.
        final int colCount = px + 150;     // right edge of the count column
        final int colWorth = px + 214;     // right edge of the worth column

        text(g, Tr.t("signal"), px + 6, ly + 3, 0xff9aa3b5, 0.5f);
        textRight(g, Tr.t("count"), colCount, ly + 3, 0xff9aa3b5, 0.5f);
        textRight(g, Tr.t("worth"), colWorth, ly + 3, 0xff9aa3b5, 0.5f);
        textRight(g, Tr.t("points_header"), px + PANE_W - 6, ly + 3, 0xff9aa3b5, 0.5f);
        // Points minus the admin bonus, floored at 1 so bar division is defined. Example: 500
        // points with a 100 bonus gives 400, and a signal earning 100 fills a quarter of its bar.
        long total = Math.max(1, lv.points() - v.bonus());
        int ry = ly + 11;
        final int rowH = 10;
        java.util.List<Signal> shown = new java.util.ArrayList<>();
        for (Signal sig : Signal.values()) {
            SignalSetting ss = s.signal(sig);
            long count = v.counts().getOrDefault(sig.key(), 0L);
            // Signals this ladder does not count are skipped, even with a count.
            if (!ladder.counts(sig)) continue;   // not on THIS ladder - it can't score here
            if (ss.on() || count > 0) shown.add(sig);   // signals that are on, or that you have a count in
        }
        for (Signal sig : shown) {
            // Rows stop before the 22 px kept for the footer; signals beyond that are not drawn,
            // and the ledger does not scroll.
            if (ry + rowH > ly + lh - 22) break;   // room for the footer rows below
            SignalSetting ss = s.signal(sig);
            long count = v.counts().getOrDefault(sig.key(), 0L);
            // Points come from the signal setting's own rule applied to the count.
            long earned = ss.pointsFor(count);
            int colour = ss.on() ? 0xffe6eaf2 : 0xff9aa3b5;
            text(g, clip(net.minecraft.client.resources.language.I18n.m_118938_("signal.bsp_rankup." + sig.key()), 100, 0.6f),
                    px + 6, ry + 1, colour, 0.6f);
            textRight(g, String.valueOf(count), colCount, ry + 1,
                    ss.on() ? 0xff9aa3b5 : 0xff2a2f3a, 0.6f);
            textRight(g, ss.on() ? Tr.t("n_per_m", ss.points(), ss.per()) : Tr.t("off"),
                    colWorth, ry + 1, 0xff9aa3b5, 0.6f);
            // The bar: what share of your points, bonus aside, this one signal earned.
            int barX = colWorth + 8;
            int barW = 60;
            g.m_280509_(barX, ry + 2, barX + barW, ry + 6, 0x1a19d3b0);
            if (ss.on() && earned > 0) {
                // The filled part is 60 px times the earned share of total, clamped to the full
                // bar.
                g.m_280509_(barX, ry + 2, barX + (int) (barW * Mth.m_14008_((double) earned / total, 0.0, 1.0)),
                        ry + 6, 0xff19d3b0);
            }
            textRight(g, String.valueOf(earned), px + PANE_W - 6, ry + 1,
                    ss.on() ? 0xffffd23a : 0xff2a2f3a, 0.6f);
            ry += rowH;
        }

        // Admin bonus, total, and any rewards waiting.
        int fy = ly + lh - 20;   // pinned to the ledger's bottom, rows or no rows
        g.m_280509_(px + 1, fy - 2, px + PANE_W - 1, fy - 1, 0xff2a2f3a);
        // The bonus line appears only when the bonus is non-zero, and its number is red when
        // negative.
        if (v.bonus() != 0) {
            text(g, Tr.t("bonus_from_admins"), px + 6, fy + 1, 0xff9aa3b5, 0.6f);
            textRight(g, String.valueOf(v.bonus()), px + PANE_W - 6, fy + 1,
                    v.bonus() < 0 ? 0xffff6b5c : 0xffffd23a, 0.6f);
        }
        text(g, Tr.t("total"), px + 6, fy + 10, 0xff19d3b0, 0.6f);
        textRight(g, String.valueOf(lv.points()), px + PANE_W - 6, fy + 10, 0xffffd23a, 0.6f);
        if (v.pending() > 0) {
            // The waiting-rewards text runs from px + 60 to 4 px short of where the total starts,
            // and is clipped to that gap.
            int totalLeft = px + PANE_W - 6 - (int) (f_96547_.m_92895_(String.valueOf(lv.points())) * 0.6f);
            text(g, clip(Tr.n("rewards_waiting_for_you", v.pending()),
                            totalLeft - 4 - (px + 60), 0.6f), px + 60, fy + 10,
                    0xffffd23a, 0.6f);
        }
    }

    // ===== the awards tab =====

    private void drawAwards(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s,
                            RankViewPacket v) {
        // Awards use the same top and height as the ladder pane, but span the full panel width.
        int ax = x + LADDER_X;
        int ay = y + ladderY;
        int aw = W - LADDER_X * 2;
        AdminScreen.inset(g, ax, ay, aw, ladderH);
        List<Award> awards = s.awards();
        // Example: a 248 px area gives 242 / 46 = 5 cards.
        int visible = Math.max(1, (ladderH - 6) / CARD_STEP);
        awardScroll = Mth.m_14045_(awardScroll, 0, Math.max(0, awards.size() - visible));
        int reached = 0;
        // Counted over all awards, not just visible cards, for the summary line.
        for (Award a : awards) if (awardView(v, a).reached()) reached++;
        for (int i = 0; i < visible && i + awardScroll < awards.size(); i++) {
            Award a = awards.get(i + awardScroll);
            var av = awardView(v, a);
            int cx = ax + 6, cy = ay + 6 + i * CARD_STEP, cw = aw - 12, ch = 40;
            g.m_280509_(cx, cy, cx + cw, cy + ch, av.reached() ? 0x22ffd23a : 0xff0c0e12);
            AdminScreen.frame(g, cx, cy, cw, ch, av.reached() ? 0xffffd23a : 0xff2a2f3a);
            String state = av.reached() ? Tr.t("reached")
                    : a.seasonal() ? Tr.t("have_of_need_season", av.have(), a.points())
                    : Tr.t("have_of_need", av.have(), a.points());
            // Where the right-aligned state text starts; the name and sub-line are clipped to stop
            // 8 px before it.
            int stateLeft = cx + cw - 6 - (int) (f_96547_.m_92895_(state) * 0.6f);
            textRight(g, state, cx + cw - 6, cy + 6,
                    av.reached() ? 0xffffd23a : 0xff9aa3b5, 0.6f);
            // At most 200 px, and less when the state text leaves less room.
            String name = clip(a.displayName(), Math.min(200, stateLeft - 8 - (cx + 6)), 0.85f);
            text(g, name, cx + 6, cy + 5, av.reached() ? 0xffffd23a : 0xffe6eaf2, 0.85f);
            int subX = cx + 6 + (int) (f_96547_.m_92895_(name) * 0.85f) + 8;
            String sub = av.reached()
                    ? (Tr.t("reached_ago", av.reachedAt() > 0 ? ago(av.reachedAt()) : Tr.t("today")))
                    : Tr.t("counts_list",
                            a.counts().isEmpty() ? Tr.t("every_signal") : countNames(a));
            text(g, clip(sub, stateLeft - 8 - subX, 0.6f), subX, cy + 7, 0xff9aa3b5, 0.6f);
            int bw = cw - 12;
            AdminScreen.inset(g, cx + 6, cy + 17, bw, 8);
            // A reached award shows a full bar whatever its have count is.
            int fill = (int) ((bw - 2) * Mth.m_14008_(av.reached() ? 1.0
                    : (double) av.have() / Math.max(1, a.points()), 0.0, 1.0));
            g.m_280509_(cx + 7, cy + 18, cx + 7 + fill, cy + 24, av.reached() ? 0xccffd23a : 0xcc19d3b0);
            String gives = a.rewards().isEmpty() ? Tr.t("gives_nothing")
                    : Tr.t("gives", awardRewards(a, v));
            text(g, clip(gives, bw, 0.6f), cx + 6, cy + 29, 0xff9aa3b5, 0.6f);
        }
        if (awards.size() > visible) {
            int barH = Math.max(6, (ladderH - 2) * visible / awards.size());
            // Same proportional scrollbar as the ladder, driven by awardScroll.
            int barY = ay + 1 + (ladderH - 2 - barH) * awardScroll / Math.max(1, awards.size() - visible);
            g.m_280509_(ax + aw - 3, barY, ax + aw - 1, barY + barH, 0xff2a2f3a);
        }
        text(g, clip(Tr.t("awards_summary", reached, awards.size()), W - 20, 0.6f),
                x + 10, y + H - 10, 0xff9aa3b5, 0.6f);
    }

    private static RankViewPacket.AwardView awardView(
            RankViewPacket v, Award a) {
        for (var av : v.awards()) if (av.group().equals(a.group())) return av;
        // An award with no entry in the view reads as not reached with zero progress.
        return new RankViewPacket.AwardView(a.group(), false, 0, 0);
    }

    private static String countNames(Award a) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names are listed in Signal's declared order, not the award's own order.
        for (Signal sig : Signal.values()) {
            if (a.counts().contains(sig)) names.add(net.minecraft.client.resources.language.I18n.m_118938_("signal.bsp_rankup." + sig.key()));
        }
        return String.join(", ", names);
    }

    private String awardRewards(Award a,
                                RankViewPacket v) {
        if (v != rewardTextFor) {
            rewardText.clear();
            rewardTextFor = v;
        }
        // Shares the rank cache; the "award:" prefix keeps award keys apart from rank groups.
        // Wrapping the award as a Rank lets describeRewards build its line.
        return rewardText.computeIfAbsent("award:" + a.group(),
                k -> describeRewards(new Rank(a.group(), a.displayName(), a.points(),
                        a.seasonal(), a.rewards()), v));
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        int x = left(), y = top();
        Settings s = RankUpClient.rankSettings();
        // On the awards tab the wheel scrolls the list wherever the mouse is; on a ladder it only
        // scrolls inside the ladder pane.
        if (s != null && chosen(s).equals(AWARDS)) {
            // Only the sign of delta is used, so each event moves exactly one card or rung;
            // wheel-up (positive) moves toward the top, and the draw clamps the result.
            awardScroll -= (int) Math.signum(delta);
            return true;
        }
        if (mx >= x + LADDER_X && mx < x + LADDER_X + LADDER_W
                && my >= y + ladderY && my < y + ladderY + ladderH) {
            ladderScroll -= (int) Math.signum(delta);
            return true;
        }
        return super.onScroll(mx, my, delta);
    }
}
