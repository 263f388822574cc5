/*
 * Draws and drives an admin panel for rank ladders: a fixed window with six tabs, filled each
 * frame from the view and settings read through RankUpClient, where every edit becomes an
 * AdminActionPacket sent at once. Each frame clears and refills a list of clickable rectangles as
 * controls are drawn, and onClick walks it from the last entry back, so a click reaches only what
 * the latest frame drew. One shared EditBox serves every type-in: a control sets an Input mode and
 * often an inputTarget, and Enter passes the text to submitInput, which builds that mode's packet.
 */
package com.tortavik.bsp_rankup.client;

import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.network.RankUpNetwork;
import com.tortavik.bsp_rankup.prefix.Legacy;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.PrefixImage;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.Mth;

/**
 * The admin screen: one fixed window with six tabs, LADDER, GROUPS, SIGNALS,
 * PLAYERS, PREFIXES and OPTIONS. Every change is sent to the server as it is
 * made; destructive actions ask for a second click.
 */
public class AdminScreen extends HoloScreen {

    /**
     * The window size in GUI pixels; left() and top() centre it, and every panel position below is
     * an offset from that corner.
     */
    static final int W = 520;
    static final int H = 300;
    /**
     * Colours are ARGB ints with alpha in the top byte, so BG at 0xf0 is almost opaque while INSET
     * and the rest are fully opaque.
     */
    static final int BG = 0xf010151c;
    static final int INSET = 0xff0c0e12;
    static final int LINE = 0xff2a2f3a;
    static final int TQ = 0xff19d3b0;
    static final int VIO = 0xffb58cff;
    static final int GOLD = 0xffffd23a;
    static final int BAD = 0xffff6b5c;
    static final int TEXT = 0xffe6eaf2;
    static final int MUTED = 0xff9aa3b5;

    // The tabs, in order; the T_ constants are their indexes.
    private static final String[] TABS = {"LADDER", "GROUPS", "SIGNALS", "PLAYERS", "PREFIXES", "OPTIONS"};
    /**
     * These must stay in step with the order of TABS, since the tab chips pass their loop index to
     * switchTab and the draw switch and scroll rules compare against these numbers.
     */
    private static final int T_LADDER = 0, T_GROUPS = 1, T_SIGNALS = 2, T_PLAYERS = 3, T_PREFIXES = 4, T_OPTIONS = 5;
    /** The colours of the ladder tags, repeating past the last. */
    private static final int[] TAG_COLOURS = {TQ, VIO, GOLD, 0xff6ec1ff};

    /**
     * Which branch submitInput takes for the shared box. NONE means no submit is pending, though
     * the box can still be shown as the item browser's search field.
     */
    private enum Input {
        NONE, NEW_RANK, NAME, POINTS, REWARD, ITEM_COUNT, SIGNAL, PLAYER_POINTS, OPTION, FILE, RESET_CODE,
        NEW_LADDER, LADDER_TRACK, LADDER_COUNTS, LADDER_PRIORITY, LADDER_RENAME,
        AWARD_NEW, AWARD_NAME, AWARD_POINTS, AWARD_COUNTS,
        /** The hover note of a prefix. */
        PREFIX_NOTE
    }

    /**
     * A clickable rectangle in screen pixels with what a click on it does; draw code appends these
     * as it paints, and onClick tests them newest first.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // Half-open on the right and bottom: with 14-pixel rows, a point at the first row's y
            // + 14 lands only in the second row, never in both.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        /** Whether this area overlaps the given one. */
        boolean overlaps(int ox, int oy, int ow, int oh) {
            // Strict comparisons, so areas that only share an edge do not overlap; drawBrowser
            // relies on this to drop only the controls actually under its box.
            return x < ox + ow && ox < x + w && y < oy + oh && oy < y + h;
        }
    }

    // Every clickable control records where it was drawn, so clicks can find it.
    private final java.util.List<Hit> hits = new java.util.ArrayList<>();
    /**
     * The index of the open tab, one of the T_ constants; it starts at T_LADDER.
     */
    private int tab;

    /** The ladder shown and the group selected on it, tracked by name. */
    @org.jetbrains.annotations.Nullable private String selectedLadder;
    /**
     * Held by group name rather than index, so reordering rungs keeps the same one selected;
     * onView moves it to the first rung when the group leaves the shown ladder.
     */
    @org.jetbrains.annotations.Nullable private String selectedGroup;
    /** The group chosen on the GROUPS tab, kept apart from the LADDER tab's
     *  selection. */
    @org.jetbrains.annotations.Nullable private String groupChoice;
    /** The lists' scroll positions, in rows. */
    private int groupScroll;
    /**
     * Each of these is clamped to its list's range only when that list is drawn, so the wheel may
     * push one out of range briefly before the next frame pulls it back.
     */
    private int listScroll;
    private int rewardScroll;
    private int playerScroll;
    private int signalScroll;
    private int ladderLineScroll;
    private int countScroll;
    /** Where this frame's counts list starts, so a wheel over it is the counts';
     *  recorded as it draws so the list and the wheel can never disagree. */
    private int countsTop;
    /**
     * Rebuilt on every layout, so its position, hint and visibility are set again from inputMode
     * and browsing rather than kept from before.
     */
    private EditBox input;
    private EditBox search;
    /**
     * Set by openInput and cleared by closeInput; openBrowser sets it back to NONE after opening
     * so that the typed text acts as a search.
     */
    private Input inputMode = Input.NONE;
    /**
     * The second key some modes need: a reward kind, a signal key, an option name or a prefix key.
     * closeInput empties it and openInput leaves it alone, so callers set it themselves.
     */
    private String inputTarget = "";
    /**
     * Chooses whether a FILE submit sends export or import; the two OPTIONS buttons set it just
     * before opening the box.
     */
    private boolean exporting;
    /**
     * The key of the danger action waiting for its second click, with armedAt as the millisecond
     * clock when it was armed; switching tabs or rows clears it.
     */
    @org.jetbrains.annotations.Nullable private String armed;
    private long armedAt;
    /** Whether the item browser is open. */
    private boolean browsing;
    /**
     * Scroll of the item grid in whole rows, not items.
     */
    private int browseScroll;
    /**
     * The registry id of the item picked in the browser, as text; while it is set the grid gives
     * way to the count prompt.
     */
    @org.jetbrains.annotations.Nullable private String browseItem;
    /** The results for the shown search and their matching stacks, so nothing
     *  here walks the registry or rebuilds stacks while it draws. `browseQuery`
     *  starts as something a search box never holds, so the first look runs. */
    private java.util.List<net.minecraft.world.item.Item> browseItems = java.util.List.of();
    /**
     * Kept index for index with browseItems, so the grid draws stack i for item i without building
     * stacks per frame.
     */
    private java.util.List<net.minecraft.world.item.ItemStack> browseStacks = java.util.List.of();
    /** Every item with its stack and its search text, built once. */
    @org.jetbrains.annotations.Nullable private java.util.List<Browsable> browseIndex;
    /**
     * Search text is the registry key and the display name joined and lower-cased, so one contains
     * test matches either an id like a namespaced key or the name a player reads.
     */
    private record Browsable(net.minecraft.world.item.Item item, net.minecraft.world.item.ItemStack stack,
                             String text) {}
    /**
     * A NUL character can never equal what the box holds, so the first call to browseResults
     * always builds results, even for an empty query.
     */
    private String browseQuery = "\0";
    /** The ladder whose rank is being set on the PLAYERS tab. */
    @org.jetbrains.annotations.Nullable private String settingLadder;
    /** The award open on the player's side. */
    @org.jetbrains.annotations.Nullable private String pickedAward;
    /** Whether the kit picker is open. */
    private boolean pickingKit;
    /**
     * Client ticks since the screen opened; it paces the refresh requests and times out the
     * warning line.
     */
    private int ticks;
    /**
     * The player search last sent, compared each refresh so the same query is not sent twice.
     */
    private String lastSearch = "";

    /** The prefix being set up. */
    @org.jetbrains.annotations.Nullable private String prefixChoice;
    /** The file picked to become it. */
    @org.jetbrains.annotations.Nullable private String fileChoice;
    /**
     * Scroll of the PREFIXES list in rows; fileScroll below scrolls the images list in the same
     * way.
     */
    private int prefixScroll;
    private int fileScroll;
    /** Whether the list shows only what has no image yet. */
    private boolean onlyWithoutImage;
    /** How far the wrapped ladder chips push the LADDER tab's content down. */
    private int chipShift;
    /**
     * The index of the first ladder or award column shown on SIGNALS, which shows three columns at
     * a time.
     */
    private int matrixScroll;
    /** The tooltip for this frame. */
    @org.jetbrains.annotations.Nullable private String tooltip;
    /**
     * Where the mouse was at the start of this frame, so hoverHint can test hover without being
     * passed the mouse.
     */
    private int lastMouseX, lastMouseY;

    /**
     * A local warning shown on the bottom line until ticks reaches warningUntil, taking priority
     * over the server's message.
     */
    private String warning = "";
    private int warningUntil;

    public AdminScreen() {
        // The title text is the translated rankup_admin key, and the window size is fixed at W by
        // H.
        super(Component.m_237113_(Tr.t("rankup_admin")), W, H);
    }

    @org.jetbrains.annotations.Nullable
    private AdminViewPacket view() {
        // Null until the server has sent a view; every drawing path checks for that before using
        // it.
        return RankUpClient.adminView();
    }

    @org.jetbrains.annotations.Nullable
    private Settings settings() {
        // Null until settings arrive; draw shows a waiting line instead of any tab while it is
        // null.
        return RankUpClient.adminSettings();
    }

    /** The ladder the screen is showing, first as the fallback so a tab can
     *  always draw something. */
    private Ladder ladder(Settings s) {
        // If selectedLadder names a ladder that no longer exists, s.first() is used, so an admin
        // removing the shown ladder lands on the first one.
        Ladder l = selectedLadder == null ? null : s.ladder(selectedLadder);
        return l == null ? s.first() : l;
    }

    @org.jetbrains.annotations.Nullable
    private Rank selected() {
        Settings s = settings();
        // Null when there is no settings yet or no group is selected; otherwise the selected group
        // looked up on the shown ladder.
        return s == null || selectedGroup == null ? null : ladder(s).rank(selectedGroup);
    }

    /** The group whose rewards are on screen. GROUPS keeps its own picked group
     *  apart from the rung being edited on LADDER. */
    private String rewardGroup() {
        // On GROUPS the rewards belong to groupChoice, elsewhere to selectedGroup; an empty string
        // stands in when neither is set.
        String g = tab == T_GROUPS ? groupChoice : selectedGroup;
        return g == null ? "" : g;
    }

    // ---- driving ---------------------------------------------------------

    /** Fresh data: keep the selected group or ladder if they still exist, and
     *  open the reset-code box when a reset has been asked for. */
    void onView(AdminViewPacket msg) {
        Settings s = settings();
        // Without settings there is no ladder to check the selection against, so nothing is kept
        // or changed.
        if (s == null) return;

        Ladder l = ladder(s);
        // Writing back the resolved name means a removed ladder's name is replaced by the
        // fallback's, so later frames and packets use the same ladder.
        selectedLadder = l.name();
        // A group that vanished from this ladder, or no group at all, falls back to the first
        // rung, or to null on an empty ladder.
        if (selectedGroup == null || l.indexOf(selectedGroup) < 0) {
            selectedGroup = l.ranks().isEmpty() ? null : l.ranks().get(0).group();
        }

        // The reset code and a type-in box cannot share the one field.
        if (!msg.resetCode().isEmpty() && inputMode != Input.RESET_CODE) {
            // A non-empty reset code from the server opens the code box once; the mode check keeps
            // later views from clearing what the admin has half typed.
            openInput(Input.RESET_CODE, "", Tr.t("type_the_code_back"));
        } else if (msg.resetCode().isEmpty() && inputMode == Input.RESET_CODE) {
            // When the server drops the code, by timeout or cancel, the box closes too so Enter
            // cannot send a stale confirm.
            closeInput();
        }
    }

    private static void send(AdminActionPacket packet) {
        RankUpNetwork.CHANNEL.sendToServer(packet);
    }

    private void act(String action, String a) {
        // A shorthand for actions that take one argument through AdminActionPacket.of.
        send(AdminActionPacket.of(action, a));
    }

    // ---- layout ----------------------------------------------------------

    @Override
    protected void layout() {
        int x = left();
        int y = top();
        // The box sits 4 pixels inside the 16-pixel row that drawInput paints at y + H - 34, so y
        // + H - 30 lines its text up with that frame.
        input = new EditBox(f_96547_, x + 180 + 4, y + H - 30, 324, 10, Component.m_237113_(Tr.t("input")));
        input.m_94182_(false);
        input.m_94199_(256);
        // Opened or closed according to whether a type-in mode was active before this layout.
        input.m_94194_(inputMode != Input.NONE);
        // A new item search starts the browser from the top.
        input.m_94151_(v -> {
            // Any edit while the browser is open sends its grid back to the top, since the result
            // list changes under it; other modes ignore edits.
            if (browsing) {
                browseScroll = 0;
            }
        });
        m_142416_(input);

        // The search box serves both the PLAYERS and the GROUPS tab.
        search = new EditBox(f_96547_, x + 8 + 4, y + 40 + 3, 156, 10, Component.m_237113_(Tr.t("find_player")));
        // The box sits 4 pixels right and 3 down inside the 164 by 14 inset that drawGroups and
        // drawPlayers paint at x + 8, y + 40.
        search.m_94182_(false);
        search.m_94199_(48);
        // Only shown on PLAYERS and GROUPS; draw repeats this check each frame as the tab changes.
        search.m_94194_(tab == T_PLAYERS || tab == T_GROUPS);
        m_142416_(search);
    }

    private int left() {
        // Integer division centres the window, rounding down by a pixel when the spare width is
        // odd.
        return (this.f_96543_ - W) / 2;
    }

    private int top() {
        return (this.f_96544_ - H) / 2;
    }

    // ---- the input box ---------------------------------------------------

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return inputMode == Input.NONE && !browsing;
    }

    private void openInput(Input mode, String current, String hint) {
        // openInput does not touch inputTarget, so a caller that needs a target sets it around
        // this call.
        inputMode = mode;
        input.m_94194_(true);
        input.m_94144_(current);
        // The hint uses the MUTED colour without its alpha byte.
        input.m_257771_(Component.m_237113_(hint).m_130938_(s -> s.m_178520_(0x9aa3b5)));
        // The box is made the focused child as well, so typing goes to it without a click.
        m_7522_(input);
        input.m_93692_(true);
    }

    private void closeInput() {
        // The mode, target and text are all cleared, but the browser state is left for callers to
        // reset themselves.
        inputMode = Input.NONE;
        inputTarget = "";
        input.m_94194_(false);
        input.m_93692_(false);
        input.m_94144_("");
    }

    private void submitInput() {
        // The text is trimmed once, and the current group, ladder and award are read before the
        // switch so each branch sees the same values.
        String value = input.m_94155_().trim();
        String group = selectedGroup == null ? "" : selectedGroup;
        String ladderName = settings() == null ? "" : ladder(settings()).name();
        String award = groupChoice == null ? "" : groupChoice;
        switch (inputMode) {
            case NEW_RANK -> {
                // Splits once at the first run of spaces: "vip 500" gives group vip with 500
                // points, while "vip" alone sends 0 points.
                String[] parts = value.split("\\s+", 2);
                if (!parts[0].isEmpty()) {
                    send(new AdminActionPacket("rung-add", ladderName, parts[0], parts.length > 1 ? parts[1] : "0"));
                    // The new rung becomes the selection in lower case; if the next view has no
                    // such group, onView moves the selection to the first rung.
                    selectedGroup = parts[0].toLowerCase(Locale.ROOT);
                }
            }
            case NEW_LADDER -> {
                String[] parts = value.split("\\s+", 2);
                if (!parts[0].isEmpty()) {
                    // A single word is both the ladder name and its second value; "pvp Arena"
                    // sends pvp and Arena.
                    send(AdminActionPacket.of("ladders-add", parts[0], parts.length > 1 ? parts[1] : parts[0]));
                    selectedLadder = parts[0].toLowerCase(Locale.ROOT);
                    // With no group selected, onView picks the first rung of the new ladder when
                    // the view arrives.
                    selectedGroup = null;
                }
            }
            case LADDER_TRACK -> send(AdminActionPacket.of("ladders-track", ladderName, value));
            case LADDER_COUNTS -> send(AdminActionPacket.of("ladders-counts", ladderName, value));
            case LADDER_PRIORITY -> send(AdminActionPacket.of("ladders-priority", ladderName, value));
            case LADDER_RENAME -> {
                send(AdminActionPacket.of("ladders-rename", ladderName, value));
                // Following the renamed ladder in lower case keeps it shown; had the name not
                // matched, ladder() would fall back to the first ladder.
                selectedLadder = value.toLowerCase(Locale.ROOT);
            }
            case AWARD_NEW -> send(AdminActionPacket.of("award-add", award, value));
            case AWARD_NAME -> send(AdminActionPacket.of("award-name", award, value));
            case AWARD_POINTS -> send(AdminActionPacket.of("award-points", award, value));
            case AWARD_COUNTS -> send(AdminActionPacket.of("award-counts", award, value));
            case NAME -> send(AdminActionPacket.of("ladder-name", group, value));
            case POINTS -> send(AdminActionPacket.of("ladder-points", group, value));
            // inputTarget holds the reward kind chosen on the kind chips, such as coins or
            // command.
            case REWARD -> send(new AdminActionPacket("reward-add", rewardGroup(), inputTarget, value));
            case ITEM_COUNT -> {
                if (browseItem != null) {
                    // The item id and count go in one value separated by a space; an empty count
                    // becomes 1.
                    send(new AdminActionPacket("reward-add", rewardGroup(), "item",
                            browseItem + " " + (value.isEmpty() ? "1" : value)));
                }
                // The browser closes whether or not an item was picked, so the next reward starts
                // fresh.
                browsing = false;
                browseItem = null;
            }
            case SIGNAL -> {
                String[] parts = value.split("\\s+", 2);
                // Typed as points then units, "5 10" gives 5 points per 10 units; a single number
                // sends an empty second part.
                send(new AdminActionPacket("signal-points", inputTarget, parts[0], parts.length > 1 ? parts[1] : ""));
            }
            case PLAYER_POINTS -> {
                AdminViewPacket v = view();
                // Only sent when a player is selected in the view; otherwise the typed points are
                // dropped.
                if (v != null && !v.selected().isEmpty()) {
                    send(AdminActionPacket.of("player-add", v.selected().uuid().toString(), value));
                }
            }
            case OPTION -> send(AdminActionPacket.of("option", inputTarget, value));
            case PREFIX_NOTE -> send(AdminActionPacket.of("prefix-note", inputTarget, value));
            case FILE -> act(exporting ? "export" : "import", value);
            case RESET_CODE -> act("reset-all-confirm", value);
            // NONE and any other mode send nothing, though the box still closes below.
            default -> {
            }
        }
        // Always closes afterwards, so an empty entry is still sent for most modes and the box
        // never stays open after Enter.
        closeInput();
    }

    /** Destructive actions are never one click. */
    private boolean confirm(String key) {
        // The first click with a key arms it and returns false; a second click with that key
        // within 5000 ms disarms and returns true. A different key, or a click after the window,
        // arms afresh.
        long now = System.currentTimeMillis();
        if (key.equals(armed) && now - armedAt < 5000) {
            armed = null;
            return true;
        }
        armed = key;
        armedAt = now;
        return false;
    }

    private boolean isArmed(String key) {
        // Only reads the armed state for a button's label; it neither arms nor disarms.
        return key.equals(armed) && System.currentTimeMillis() - armedAt < 5000;
    }

    // ---- primitives ------------------------------------------------------

    /** Text at a fixed scale, without lowering the whole GUI scale. */
    static void text(GuiGraphics g, net.minecraft.client.gui.Font font, String s, int x, int y, int colour, float scale) {
        // Drawing at 0,0 inside the moved and scaled stack keeps x and y in screen pixels, so a
        // 0.6 scale shrinks the glyphs but not where they begin.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(font, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private void text(GuiGraphics g, String s, int x, int y, int colour, float scale) {
        text(g, f_96547_, s, x, y, colour, scale);
    }

    private void textRight(GuiGraphics g, String s, int right, int y, int colour, float scale) {
        // The font measures unscaled pixels, so the width is scaled before subtracting: 24 pixels
        // at 0.75 starts the text 18 pixels left of the edge.
        text(g, s, right - (int) (f_96547_.m_92895_(s) * scale), y, colour, scale);
    }

    /** Text cut to a pixel width at the given scale. */
    private String clip(String s, int maxW, float scale) {
        // The pixel limit is divided by the scale because the font cuts in unscaled pixels: 78
        // pixels at 0.85 allows 91 unscaled.
        return f_96547_.m_92834_(s, (int) (maxW / scale));
    }

    static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Four one-pixel strips drawn inside the rectangle, so a frame never spills past x + w or
        // y + h.
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, INSET);
        frame(g, x, y, w, h, LINE);
    }

    /** A chip that is on or off, and what a click does to it. */
    private void chip(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, int colour,
                      float scale, @org.jetbrains.annotations.Nullable Runnable action) {
        // A lit chip keeps its colour's RGB and swaps in a 0x22 alpha for a faint tint; an unlit
        // one uses the dark inset.
        g.m_280509_(x, y, x + w, y + h, on ? (colour & 0x00ffffff) | 0x22000000 : INSET);
        frame(g, x, y, w, h, on ? colour : LINE);
        int tw = (int) (f_96547_.m_92895_(label) * scale);
        // Centred on both axes using the scaled widths; a 12-high chip at 0.75 puts the text at
        // (12 - 6) / 2 + 1 = 4 pixels down.
        text(g, label, x + (w - tw) / 2, y + (int) ((h - 8 * scale) / 2) + 1, on ? colour : MUTED, scale);
        // With no action the chip is drawn but not clickable, which is how status tags and greyed
        // buttons stay inert.
        if (action != null) {
            hits.add(new Hit(x, y, w, h, action));
        }
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, int colour,
                        @org.jetbrains.annotations.Nullable Runnable action) {
        // A button is a chip that is always lit, at 0.75 scale.
        chip(g, x, y, w, h, label, true, colour, 0.75f, action);
    }

    /**
     * A button that needs two clicks: the first arms it and says so, a second
     * within five seconds runs it.
     */
    private void dangerButton(GuiGraphics g, int x, int y, int w, int h, String label, String key, Runnable action) {
        // The label shows the warning while armed; the confirm inside the action decides whether
        // the second click runs it.
        boolean armedNow = isArmed(key);
        button(g, x, y, w, h, armedNow ? Tr.t("click_again") : label, BAD,
                () -> {
                    if (confirm(key)) {
                        action.run();
                    }
                });
    }

    private void field(GuiGraphics g, int x, int y, int w, String label, String value,
                       @org.jetbrains.annotations.Nullable Runnable action) {
        // The label sits above a 13-pixel box 7 pixels lower; only the box is clickable, and a
        // field with no action is drawn in the muted colour.
        text(g, label, x, y, MUTED, 0.6f);
        inset(g, x, y + 7, w, 13);
        text(g, clip(value, w - 8, 0.85f), x + 4, y + 10, action == null ? MUTED : TEXT, 0.85f);
        if (action != null) {
            hits.add(new Hit(x, y + 7, w, 13, action));
        }
    }

    private void scrollbar(GuiGraphics g, int x, int y, int h, int rows, int visible, int scroll) {
        // Nothing is drawn when everything fits, so the bar appears only for lists longer than
        // their window.
        if (rows <= visible) {
            return;
        }
        // The bar's length follows the visible share, at least 6: with h 168, 20 rows and 12
        // visible it is 100, and at scroll 4 it starts at y + 1 + 66 * 4 / 8 = y + 34.
        int barH = Math.max(6, h * visible / rows);
        int barY = y + 1 + (h - 2 - barH) * scroll / Math.max(1, rows - visible);
        g.m_280509_(x - 3, barY, x - 1, barY + barH, LINE);
    }

    // ---- the frame -------------------------------------------------------

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The hit list, tooltip and ladder chip shift are rebuilt each frame, so clicks answer
        // only what this frame draws and tabs without chips use no shift.
        hits.clear();
        tooltip = null;
        chipShift = 0;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        m_280273_(g);
        int x = left();
        int y = top();

        g.m_280509_(x, y, x + W, y + H, BG);
        frame(g, x, y, W, H, TQ);

        text(g, Tr.t("rankup_admin"), x + 10, y + 8, TQ, 1f);

        AdminViewPacket v = view();
        Settings s = settings();
        // The status line needs both the view and the settings; it shows the shown ladder's track,
        // its rung count and the first info line.
        if (v != null && s != null) {
            Ladder shown = ladder(s);
            String status = Tr.t("status_line", shown.track(),
                    shown.ranks().size(), v.info().isEmpty() ? "" : v.info().get(0));
            textRight(g, clip(status, 300, 0.6f), x + W - 10, y + 10, MUTED, 0.6f);
        }

        // Six chips 54 wide at a 57-pixel step span x + 8 to x + 347.
        int tx = x + 8;
        for (int i = 0; i < TABS.length; i++) {
            int ti = i;
            chip(g, tx, y + 22, 54, 12, Tr.t("tab." + TABS[i].toLowerCase(Locale.ROOT)), tab == i, TQ, 0.75f, () -> switchTab(ti));
            tx += 57;
        }

        // Kept in step each frame, since the tab can change between layouts.
        search.m_94194_(tab == T_PLAYERS || tab == T_GROUPS);

        // Until settings arrive only the waiting line is drawn, though the tab chips above stay
        // clickable.
        if (s == null) {
            text(g, Tr.t("waiting_for_the_server"), x + 10, y + 50, MUTED, 0.75f);
        } else {
            switch (tab) {
                case T_LADDER -> drawLadder(g, x, y, mouseX, mouseY, s, v);
                case T_GROUPS -> drawGroups(g, x, y, mouseX, mouseY, s, v);
                case T_SIGNALS -> drawSignals(g, x, y, mouseX, mouseY, s);
                case T_PLAYERS -> drawPlayers(g, x, y, mouseX, mouseY, s, v);
                case T_PREFIXES -> drawPrefixes(g, x, y, mouseX, mouseY, s, v);
                default -> drawOptions(g, x, y, s, v);
            }
        }

        // Drawn after the tab so it can strip the tab's hits lying under it and put its own on
        // top.
        if (browsing) {
            drawBrowser(g, x, y, mouseX, mouseY);
        }

        drawInput(g, x, y);

        // The bottom line shows a live warning first, then the server's message in green or red by
        // its ok flag, then a reminder; while a type-in is open drawInput writes its own hint
        // there instead.
        if (!warning.isEmpty() && ticks < warningUntil && inputMode == Input.NONE) {
            text(g, clip(warning, 500, 0.75f), x + 10, y + H - 12, BAD, 0.75f);
        } else if (v != null && !v.message().isEmpty() && inputMode == Input.NONE) {
            text(g, clip(v.message(), 500, 0.75f), x + 10, y + H - 12, v.ok() ? TQ : BAD, 0.75f);
        } else if (inputMode == Input.NONE) {
            text(g, Tr.t("changes_save_at_once"), x + 10, y + H - 12, MUTED, 0.6f);
        }

        super.draw(g, mouseX, mouseY, partial);

        // Last, so the tooltip floats above whatever it explains.
        if (tooltip != null) {
            g.m_280557_(f_96547_, Component.m_237113_(tooltip), mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        input.m_94120_();
        search.m_94120_();

        // Every two seconds: search again when the player search changed,
        // otherwise refresh the tabs that show live data.
        if (++ticks % 40 == 0) {
            // Every 40 ticks, two seconds at the normal tick rate. A changed player search takes
            // that turn instead of a refresh.
            if (tab == T_PLAYERS && !search.m_94155_().equals(lastSearch)) {
                lastSearch = search.m_94155_();
                act("player-search", lastSearch);
            } else if (tab == T_PLAYERS || tab == T_OPTIONS || tab == T_GROUPS || tab == T_PREFIXES) {
                // LADDER and SIGNALS are not refreshed on this timer; they change only when a new
                // view arrives.
                act("refresh", "");
            }
        }
    }

    private void switchTab(int t) {
        // A tab switch drops any type-in, browser, kit picker and armed button; list scrolls are
        // kept but the rewards scroll restarts at the top.
        tab = t;
        closeInput();
        browsing = false;
        pickingKit = false;
        armed = null;
        rewardScroll = 0;
        // Only asks for players when the view holds none, so coming back to PLAYERS keeps the last
        // search's results.
        if (t == T_PLAYERS && view() != null && view().players().isEmpty()) {
            act("player-search", search.m_94155_());
        }
        if (t == T_PREFIXES) {
            // Opening PREFIXES always asks the server to scan for prefixes again.
            act("prefix-scan", "");
        }
    }

    // ---- tab: ladder -----------------------------------------------------

    private void drawLadder(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s, AdminViewPacket v) {
        Ladder ladder = ladder(s);

        // The ladders sit as chips over the rungs, with the strip for the
        // chosen one under them.
        chipShift = drawLadderChips(g, x, y, s, ladder);
        // The strip follows the chips down by however many extra rows they wrapped into.
        drawLadderStrip(g, x, y + chipShift, s, ladder);

        // The list shrinks by the same shift, so its bottom stays at y + 256: at shift 0 it shows
        // 168 / 14 = 12 rows, at shift 28 only 10.
        int listY = y + 88 + chipShift;
        int listH = 168 - chipShift;
        inset(g, x + 8, listY, 164, listH);
        List<Rank> ranks = ladder.ranks();
        int visible = listH / 14;
        // Clamped to the last full page, so shortening a ladder never leaves the view scrolled
        // past its end.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, ranks.size() - visible));

        for (int i = 0; i < visible && i + listScroll < ranks.size(); i++) {
            Rank r = ranks.get(i + listScroll);
            int ry = listY + 1 + i * 14;
            boolean sel = r.group().equals(selectedGroup);
            // Hover is worked out from the mouse directly, because this frame's hits are not
            // complete yet.
            boolean hover = mouseX >= x + 8 && mouseX < x + 8 + 164 && mouseY >= ry && mouseY < ry + 14;
            if (sel) {
                g.m_280509_(x + 8 + 1, ry, x + 8 + 164 - 1, ry + 14, 0x2219d3b0);
                g.m_280509_(x + 8 + 1, ry, x + 8 + 3, ry + 14, TQ);
            } else if (hover) {
                g.m_280509_(x + 8 + 1, ry, x + 8 + 164 - 1, ry + 14, 0x14ffffff);
            }
            // Numbers count from the top of the whole ladder, not the visible page.
            text(g, (i + listScroll + 1) + ".", x + 8 + 5, ry + 3, MUTED, 0.75f);
            text(g, clip(r.displayName(), 78, 0.85f), x + 8 + 18, ry + 3, sel ? TEXT : MUTED, 0.85f);
            if (r.seasonal()) {
                text(g, Tr.t("season_short"), x + 8 + 100, ry + 4, VIO, 0.6f);
            }
            textRight(g, String.valueOf(r.points()), x + 8 + 164 - 6, ry + 4, GOLD, 0.75f);
            // Picking a rung also drops any type-in, browser, kit picker and armed button that
            // belonged to the previous one.
            hits.add(new Hit(x + 8, ry, 164, 14, () -> {
                selectedGroup = r.group();
                closeInput();
                browsing = false;
                pickingKit = false;
                armed = null;
            }));
        }

        if (ranks.isEmpty()) {
            text(g, Tr.t("the_ladder_is_empty"), x + 8 + 6, listY + 8, MUTED, 0.75f);
            text(g, clip(Tr.t("add_a_rung_or_import_from_the_track"), 152, 0.6f), x + 8 + 6, listY + 20, MUTED, 0.6f);
        }
        scrollbar(g, x + 8 + 164, listY, listH, ranks.size(), visible, listScroll);

        int by = listY + listH + 6;
        button(g, x + 8, by, 72, 13,
                inputMode == Input.NEW_RANK ? Tr.t("cancel") : Tr.t("add_rank"), TQ,
                () -> {
                    if (inputMode == Input.NEW_RANK) {
                        closeInput();
                    } else {
                        openInput(Input.NEW_RANK, "", Tr.t("group_points_name_enter_adds_the_rung"));
                    }
                });
        Rank sel = selected();
        int idx = sel == null ? -1 : ladder.indexOf(sel.group());
        // ladder-move takes the 1-based place to move to: the rung at index 3, fourth from the
        // top, sends 3 to go up a place and 5 to go down. At either end the button is greyed and
        // has no action.
        button(g, x + 8 + 75, by, 24, 13, Tr.t("up"), idx > 0 ? TEXT : LINE,
                idx > 0 ? () -> send(AdminActionPacket.of("ladder-move", sel.group(), String.valueOf(idx))) : null);
        button(g, x + 8 + 102, by, 24, 13, Tr.t("down"), idx >= 0 && idx < ranks.size() - 1 ? TEXT : LINE,
                idx >= 0 && idx < ranks.size() - 1 ? () -> send(AdminActionPacket.of("ladder-move", sel.group(), String.valueOf(idx + 2))) : null);
        // Asks the server to import this ladder's rungs; the empty-list hint points at it.
        button(g, x + 8 + 129, by, 35, 13, Tr.t("import"), MUTED,
                () -> act("ladders-import", ladder.name()));

        // With no rung selected only a prompt is drawn, and no detail controls or hits exist on
        // the right.
        if (sel == null) {
            text(g, Tr.t("pick_a_rung_or_add_one"), x + 180 + 4, y + 90 + chipShift + 8, MUTED, 0.75f);
            return;
        }

        int px = x + 180;
        int py = y + 90 + chipShift;
        // Holders count from the view's map, 0 when the group is missing from it.
        int holders = v.holders().getOrDefault(sel.group(), 0);

        text(g, clip(sel.displayName().toUpperCase(Locale.ROOT), 180, 1f), px, py, TEXT, 1f);
        textRight(g, Tr.t("rung_i_of_n_holders", idx + 1, ranks.size(), holders), px + 332, py + 2, MUTED, 0.6f);

        // The group name has no action, so it cannot be edited here.
        field(g, px, py + 14, 100, Tr.t("group"), sel.group(), null);
        field(g, px + 106, py + 14, 110, Tr.t("display_name"), sel.displayName(), () -> openInput(Input.NAME, sel.displayName(), Tr.t("the_name_players_see")));
        field(g, px + 222, py + 14, 50, Tr.t("points"), String.valueOf(sel.points()), () -> openInput(Input.POINTS, String.valueOf(sel.points()), Tr.t("points_needed")));
        // Shown under the points only when exactly one signal counts, as a count of that signal's
        // units.
        String means = pointsMean(s, ladder.counts(), sel.points());
        if (means != null) {
            text(g, clip(means, 54, 0.5f), px + 222, py + 36, TQ, 0.5f);
        }

        // Whether the rank survives a season is this rung's to say.
        text(g, Tr.t("season"), px + 278, py + 14, MUTED, 0.6f);
        // Each chip sends its own value rather than a toggle, so clicking the lit one again only
        // repeats the current setting.
        chip(g, px + 278, py + 21, 26, 13, Tr.t("keep"), !sel.seasonal(), TQ, 0.6f,
                () -> send(AdminActionPacket.of("ladder-seasonal", sel.group(), "false")));
        chip(g, px + 305, py + 21, 27, 13, Tr.t("reset"), sel.seasonal(), VIO, 0.6f,
                () -> send(AdminActionPacket.of("ladder-seasonal", sel.group(), "true")));

        text(g, Tr.t("rewards_when_reached"), px, py + 42, TQ, 0.6f);
        // The rewards box loses height as the chips wrap, so the buttons below it stay inside the
        // window; it returns where they go.
        int ay = drawRewards(g, px, py + 50, 62 - chipShift, sel.group(), sel.rewards(), Tr.t("this_rung_gives_nothing_yet"));
        drawRewardKinds(g, px, ay, sel.group());
        // The open kit picker takes the place of the remove button and its note.
        if (pickingKit) {
            drawKitPicker(g, px, ay + 17, sel.group(), v);
        } else {
            dangerButton(g, px + 332 - 76, ay + 18, 76, 13, Tr.t("remove_rank"), "remove-rank", () -> act("ladder-remove", sel.group()));
            text(g, Tr.t("removing_keeps_players_points"), px, ay + 21, MUTED, 0.6f);
        }
    }

    // ---- the LADDER tab's header ----------------------------------------

    /** A chip per ladder, and the one that is shown. The chips wrap over up to
     *  three rows; the rest become a chip saying how many. Returns how far the
     *  chips wrapped. */
    private int drawLadderChips(GuiGraphics g, int x, int y, Settings s, Ladder chosen) {
        // Labels are cut to 90 pixels at 0.75 scale; widths have at least 40 pixels and 10 of
        // padding.
        List<Ladder> all = s.ladders();
        String[] labels = new String[all.size()];
        int[] widths = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            labels[i] = clip(RankEngine.label(all.get(i)).toUpperCase(Locale.ROOT), 90, 0.75f);
            widths[i] = Math.max(40, (int) (f_96547_.m_92895_(labels[i]) * 0.75f) + 10);
        }
        // Three rows then "+N", so many ladders never push the rungs off the
        // bottom of the window.
        var lay = ChipRows.lay(widths, 60, x + 8, x + W - 8, 3, 24, 3);
        // ChipRows gives each chip's row and x, how many did not fit, and where the +N and ADD
        // LADDER chips go.
        for (var p : lay.chips()) {
            Ladder l = all.get(p.index());
            boolean on = l.name().equals(chosen.name());
            // Switching ladders selects its first rung, restarts both lists at the top and drops
            // any edit in progress.
            chip(g, p.x(), y + 40 + p.row() * 14, widths[p.index()], 12, labels[p.index()], on, TQ, 0.75f, () -> {
                selectedLadder = l.name();
                selectedGroup = l.ranks().isEmpty() ? null : l.ranks().get(0).group();
                listScroll = 0;
                rewardScroll = 0;
                closeInput();
                browsing = false;
                pickingKit = false;
                armed = null;
            });
        }
        // The +N chip appears only when the client has a local player, since its click passes the
        // text rankup ladders on through that player.
        if (lay.hidden() > 0 && this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            chip(g, lay.moreX(), y + 40 + lay.moreRow() * 14, 24, 12, "+" + lay.hidden(),
                    false, MUTED, 0.75f, () -> this.f_96541_.f_91074_.f_108617_.m_246623_("rankup ladders"));
        }

        int tailY = y + 40 + lay.tailRow() * 14;
        chip(g, lay.tailX(), tailY, 60, 12, inputMode == Input.NEW_LADDER ? Tr.t("cancel") : Tr.t("add_ladder"),
                false, TQ, 0.75f, () -> {
                    if (inputMode == Input.NEW_LADDER) {
                        closeInput();
                    } else {
                        openInput(Input.NEW_LADDER, "", Tr.t("hint.new_ladder"));
                    }
                });
        // The shift is extra rows times 14: one row gives 0, three rows give 28.
        return (lay.rows() - 1) * 14;
    }

    /** The chosen ladder's strip: its track, what counts toward it, its title
     *  priority, and renaming or removing it. */
    private void drawLadderStrip(GuiGraphics g, int x, int y, Settings s, Ladder l) {
        // The 28-pixel strip runs from y + 56 to y + 84, above the rung list at y + 88.
        int sy = y + 56;
        inset(g, x + 8, sy, W - 16, 28);

        // The LuckPerms track this ladder follows.
        text(g, Tr.t("track"), x + 13, sy + 4, MUTED, 0.6f);
        // The track chip starts 4 pixels after the scaled label.
        int tx = x + 13 + (int) (f_96547_.m_92895_(Tr.t("track")) * 0.6f) + 4;
        chip(g, tx, sy + 1, 60, 12, clip(l.track(), 54, 0.75f), false, TEXT, 0.75f,
                () -> openInput(Input.LADDER_TRACK, l.track(), Tr.t("hint.ladder_track")));

        // What counts toward it.
        text(g, Tr.t("progress_from"), x + 13, sy + 18, TQ, 0.6f);
        // The current keys, "all" when the set is empty, prefill the box that ADD SIGNAL opens.
        String keys = keysOf(l.counts());
        // The chips run to 10 pixels short of the window's right edge; removing one sends the rest
        // through sendCounts, which refuses to empty the list.
        drawCountChips(g, x + 13 + (int) (f_96547_.m_92895_(Tr.t("progress_from")) * 0.6f) + 4,
                sy + 15, x + W - 10, s, l.counts(),
                sig -> sendCounts("ladders-counts", l.name(), without(l.counts(), sig)),
                () -> openInput(Input.LADDER_COUNTS, keys, Tr.t("hint.counts")));

        // The prefix priority of this ladder's titles.
        String pr = Tr.t("titles_at", l.titlePriority());
        // The priority chip sits just left of the 54-pixel rename or remove chip, with 4 pixels
        // between.
        int pw = (int) (f_96547_.m_92895_(pr) * 0.6f) + 8;
        chip(g, x + W - 8 - 54 - 4 - pw, sy + 1, pw, 12, pr, false, MUTED, 0.6f,
                () -> openInput(Input.LADDER_PRIORITY, String.valueOf(l.titlePriority()), Tr.t("hint.priority")));

        // The first ladder can only be renamed; the others can be removed.
        if (RankEngine.isFirst(s, l)) {
            // The first ladder gets only the rename chip, so the fallback that ladder() relies on
            // cannot be removed from here.
            chip(g, x + W - 8 - 54, sy + 1, 52, 12, Tr.t("rename"), false, TEXT, 0.6f,
                    () -> openInput(Input.LADDER_RENAME, l.name(), Tr.t("hint.rename")));
        } else {
            boolean armedNow = isArmed("remove-ladder");
            chip(g, x + W - 8 - 54, sy + 1, 52, 12, armedNow ? Tr.t("click_again") : Tr.t("remove_ladder"),
                    true, BAD, 0.6f, () -> {
                        if (confirm("remove-ladder")) {
                            act("ladders-remove", l.name());
                            // After removal the selection is dropped, so ladder() shows the first
                            // ladder on the next frame.
                            selectedLadder = null;
                        }
                    });
        }
    }

    /** A removable chip per signal a thing counts, showing its worth, then
     *  ADD. Returns the right edge of what was drawn. */
    private int drawCountChips(GuiGraphics g, int cx, int cy, int end, Settings s, Set<Signal> counts,
                               java.util.function.Consumer<Signal> remove, Runnable add) {
        // 46 pixels plus a gap are kept free at the end for ADD SIGNAL.
        int addW = 46;
        // An empty set means every signal counts, shown as one lit chip with no action.
        if (counts.isEmpty()) {
            String all = Tr.t("every_signal");
            int w = (int) (f_96547_.m_92895_(all) * 0.6f) + 8;
            chip(g, cx, cy, w, 12, all, true, GOLD, 0.6f, null);
            cx += w + 3;
        } else {
            int shown = 0;
            // Walking Signal.values() rather than the set keeps the chips in a fixed order
            // whatever order the set has.
            for (Signal sig : Signal.values()) {
                if (!counts.contains(sig)) {
                    continue;
                }
                SignalSetting v = s.signal(sig);
                String name = I18n.m_118938_("signal.bsp_rankup." + sig.key());
                String worth = v.on() ? worth(sig, v) : Tr.t("signal_off");
                int nw = (int) (f_96547_.m_92895_(name) * 0.6f);
                int ww = (int) (f_96547_.m_92895_(worth) * 0.6f);
                int w = nw + ww + 20;
                // When the next chip would run into ADD, the remaining count is written as text
                // and the loop stops; with 5 counted and 2 drawn it reads 3 more.
                if (cx + w > end - addW - 3) {
                    String more = Tr.t("n_more", counts.size() - shown);
                    text(g, more, cx, cy + 3, MUTED, 0.6f);
                    cx += (int) (f_96547_.m_92895_(more) * 0.6f) + 4;
                    break;
                }
                g.m_280509_(cx, cy, cx + w, cy + 12, v.on() ? 0x2219d3b0 : INSET);
                frame(g, cx, cy, w, 12, v.on() ? TQ : LINE);
                text(g, name, cx + 4, cy + 3, v.on() ? TQ : MUTED, 0.6f);
                text(g, worth, cx + 4 + nw + 4, cy + 3, v.on() ? GOLD : MUTED, 0.6f);
                text(g, "x", cx + w - 8, cy + 3, BAD, 0.6f);
                // Only the 11 pixels at the chip's right end, around the x, remove the signal; the
                // rest only shows the tooltip.
                hits.add(new Hit(cx + w - 11, cy, 11, 12, () -> remove.accept(sig)));
                hoverHint(cx, cy, w, 12, sig, v);
                cx += w + 3;
                shown++;
            }
        }
        chip(g, cx, cy, addW, 12, Tr.t("add_signal"), false, MUTED, 0.6f, add);
        return cx + addW + 3;
    }

    /** What a signal is worth, per one unit or per several. */
    private static String worth(Signal sig, SignalSetting v) {
        // One unit gets the singular unit word; otherwise the message gives points per that many
        // units.
        return v.per() == 1
                ? Tr.t("worth_per_one", v.points(),
                I18n.m_118938_("signal.bsp_rankup." + sig.key() + ".unit_one"))
                : Tr.t("worth_per_many", v.points(), v.per(),
                I18n.m_118938_("signal.bsp_rankup." + sig.key() + ".unit"));
    }

    /** While the mouse is over the given area, the tooltip names the signal,
     *  its key and where it comes from. */
    private void hoverHint(int bx, int by, int bw, int bh, Signal sig, SignalSetting v) {
        // Uses the mouse recorded at the start of draw, so the tooltip follows this frame's
        // position.
        if (lastMouseX < bx || lastMouseX >= bx + bw || lastMouseY < by || lastMouseY >= by + bh) {
            return;
        }
        String hint = Tr.t("signal_key_hint",
                I18n.m_118938_("signal.bsp_rankup." + sig.key()),
                sig.key(), Tr.t("source." + sig.source().name().toLowerCase(Locale.ROOT)));
        // A signal that is switched off gets an extra note after the hint.
        tooltip = v.on() ? hint : hint + " - " + Tr.t("signal_off_hint");
    }

    /** What a number of points means in units of the one counted signal,
     *  rounded up. Only when exactly one signal is counted. */
    @org.jetbrains.annotations.Nullable
    private static String pointsMean(Settings s, Set<Signal> counts, long points) {
        // Only meaningful for exactly one counted signal with positive points; an empty set means
        // every signal and gets nothing.
        if (counts.size() != 1 || points <= 0) {
            return null;
        }
        Signal sig = counts.iterator().next();
        SignalSetting v = s.signal(sig);
        // A signal that is off, or one with no points or no units, gives nothing, which also keeps
        // the division below from dividing by zero.
        if (!v.on() || v.points() <= 0 || v.per() <= 0) {
            return null;
        }
        // Rounds up: 1000 points at 3 points per 2 units is (2000 + 2) / 3 = 667 units, enough to
        // reach 1000.
        long units = (points * v.per() + v.points() - 1) / v.points();
        return Tr.t("equals_units", units,
                I18n.m_118938_("signal.bsp_rankup." + sig.key() + (units == 1 ? ".unit_one" : ".unit")));
    }

    /** The counted signals as keys, for the command that sets them. */
    private static String keysOf(Set<Signal> counts) {
        // Keys follow the enum order and are joined with commas; an empty set gives "all", the
        // word for every signal.
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (Signal sig : Signal.values()) {
            if (counts.contains(sig)) {
                keys.add(sig.key());
            }
        }
        return keys.isEmpty() ? "all" : String.join(",", keys);
    }

    /** Every counted signal but one, or null when that is all there is. */
    @org.jetbrains.annotations.Nullable
    private static String without(Set<Signal> counts, Signal gone) {
        // A copy is changed, so the set the settings hold is left as it was.
        Set<Signal> rest = new java.util.LinkedHashSet<>(counts);
        rest.remove(gone);
        return rest.isEmpty() ? null : keysOf(rest);
    }

    /** Send new counted signals. If none would be left, warn instead: an empty
     *  list means every signal, which is not what taking the last one off
     *  looks like. */
    private void sendCounts(String action, String target, @org.jetbrains.annotations.Nullable String keys) {
        // A null list means the last counted signal was taken off; the warning shows for 100
        // ticks, five seconds at the normal tick rate, and nothing is sent.
        if (keys == null) {
            warning = Tr.t("last_signal_stays");
            warningUntil = ticks + 100;
            return;
        }
        // Clears any earlier warning so it does not outlive a change that went through.
        warning = "";
        send(AdminActionPacket.of(action, target, keys));
    }

    /** The rewards of one rung or award, scrollable.
     *  @return the y the buttons under them belong below. */
    private int drawRewards(GuiGraphics g, int lx, int ly, int lh, String group, List<Reward> rewards, String empty) {
        // Rows are 12 high in lh less its frame: at lh 62 that is 5 rows, at 34, when the ladder
        // chips wrap to three rows, only 2.
        int lw = 332;
        inset(g, lx, ly, lw, lh);
        int rv = (lh - 2) / 12;
        rewardScroll = Mth.m_14045_(rewardScroll, 0, Math.max(0, rewards.size() - rv));
        for (int i = 0; i < rv && i + rewardScroll < rewards.size(); i++) {
            Reward r = rewards.get(i + rewardScroll);
            // The reward's 1-based place in the whole list, which reward-remove uses, not its
            // place on the visible page.
            int n = i + rewardScroll + 1;
            int ry = ly + 1 + i * 12;
            text(g, Tr.t("kind." + r.kind().name().toLowerCase(Locale.ROOT)), lx + 4, ry + 3, VIO, 0.6f);
            boolean title = r.kind() == Reward.Kind.TITLE;
            // The text leaves room on the right: 118 pixels for a title's image slot and the x, 88
            // for an item icon and the x.
            text(g, clip(describe(r), lw - (title ? 118 : 88), 0.75f), lx + 50, ry + 2, TEXT, 0.75f);
            // A title is a prefix, so it gets its image slot right there.
            if (title) {
                // The slot sits 64 pixels from the right edge, left of the remove chip.
                drawImageSlot(g, lx + lw - 64, ry + 1, group);
            }
            if (r.kind() == Reward.Kind.ITEM) {
                // The item id is looked up in the Forge item registry; an id that does not
                // resolve, or resolves to Items.f_41852_, draws no icon.
                net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS
                        .getValue(net.minecraft.resources.ResourceLocation.m_135820_(r.value()));
                if (item != null && item != net.minecraft.world.item.Items.f_41852_) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(lx + lw - 32, ry + 1, 0);
                    g.m_280168_().m_85841_(0.6f, 0.6f, 1);
                    g.m_280480_(new net.minecraft.world.item.ItemStack(item), 0, 0);
                    g.m_280168_().m_85849_();
                }
            }
            chip(g, lx + lw - 14, ry + 1, 11, 10, "x", false, BAD, 0.6f,
                    () -> send(AdminActionPacket.of("reward-remove", group, String.valueOf(n))));
        }
        if (rewards.isEmpty()) {
            text(g, empty, lx + 6, ly + 6, MUTED, 0.75f);
        }
        scrollbar(g, lx + lw, ly, lh, rewards.size(), rv, rewardScroll);
        // The next y is 5 pixels below the box.
        return ly + lh + 5;
    }

    /** The image slot beside a title reward; a click opens that title on the
     *  PREFIXES tab. */
    private void drawImageSlot(GuiGraphics g, int sx, int sy, String group) {
        Settings s = settings();
        // The slot looks up the title's own image key for this group, not the group key.
        String key = PrefixImage.titleKey(group);
        PrefixImage img = s == null ? null : s.prefixImage(key);
        frame(g, sx, sy, 48, 10, img == null ? LINE : VIO);
        if (img == null) {
            text(g, Tr.t("image_slot"), sx + (48 - (int) (f_96547_.m_92895_(Tr.t("image_slot")) * 0.5f)) / 2, sy + 3, MUTED, 0.5f);
        } else {
            drawComponent(g, PrefixFont.component(img.id(), ""), sx + 2, sy + 1, 1f, 44);
        }
        // Switching first closes any open prefix note, so choosePrefix then simply selects the
        // title.
        hits.add(new Hit(sx, sy, 48, 10, () -> {
            switchTab(T_PREFIXES);
            if (s != null) {
                choosePrefix(s, key);
            }
        }));
    }

    /** The chips that add a reward of each kind, and the from-hand button. */
    private void drawRewardKinds(GuiGraphics g, int px, int ay, String group) {
        String[] kinds = {"coins", "pieces", "item", "title", "command", "kit"};
        int ax = px;
        for (String kind : kinds) {
            // A kind lights when its box is open with that kind as target, item while the browser
            // is open, kit while the picker is open.
            boolean on = inputMode == Input.REWARD && inputTarget.equals(kind) || (kind.equals("item") && browsing)
                    || (kind.equals("kit") && pickingKit);
            chip(g, ax, ay, 44, 13, "+ " + Tr.t("kind." + kind), on, TQ, 0.6f, () -> {
                pickingKit = false;
                // Items go through the browser and kits through the picker; every other kind opens
                // the box with the kind as target, to be sent by submitInput.
                if (kind.equals("item")) {
                    closeInput();
                    openBrowser();
                } else if (kind.equals("kit")) {
                    closeInput();
                    browsing = false;
                    pickingKit = true;
                } else {
                    browsing = false;
                    inputTarget = kind;
                    openInput(Input.REWARD, "", Tr.t("hint." + kind));
                    inputTarget = kind;
                }
            });
            ax += 47;
        }
        // Asks the server to add the held item as a reward to this group.
        button(g, ax, ay, 50, 13, Tr.t("from_hand"), GOLD, () -> act("reward-hand", group));
    }

    /** A chip per known kit, wrapped over up to three rows below the kind row. */
    private void drawKitPicker(GuiGraphics g, int px, int y, String group, AdminViewPacket v) {
        // Kit chips start 50 pixels in; the first row ends 44 short to leave room for CANCEL.
        if (v.kits().isEmpty()) {
            text(g, Tr.t("no_kits_yet"), px, y + 3, MUTED, 0.6f);
        } else {
            text(g, Tr.t("pick_a_kit"), px, y + 3, MUTED, 0.6f);
        }
        int kx = px + 50;
        int row = 0;
        int shown = 0;
        for (var kit : v.kits().entrySet()) {
            String label = clip(kit.getValue(), 70, 0.6f);
            int w = (int) (f_96547_.m_92895_(label) * 0.6f) + 10;
            int rowEnd = row == 0 ? px + 332 - 44 : px + 332;
            if (kx + w > rowEnd) {
                // At most three rows of 15 pixels; a chip that would need a fourth ends the loop.
                if (++row >= 3) {
                    break;
                }
                kx = px + 50;
            }
            // Clicking a kit sends it at once by its key, closing the picker.
            chip(g, kx, y + row * 15, w, 13, label, false, VIO, 0.6f, () -> {
                pickingKit = false;
                send(new AdminActionPacket("reward-add", group, "kit", kit.getKey()));
            });
            kx += w + 3;
            shown++;
        }
        // The leftover count is written under the three rows, at y + 47.
        if (shown < v.kits().size()) {
            text(g, clip(Tr.t("more_kits_by_command", v.kits().size() - shown), 282, 0.6f),
                    px + 50, y + 45 + 2, MUTED, 0.6f);
        }
        button(g, px + 332 - 40, y, 40, 13, Tr.t("cancel"), MUTED, () -> pickingKit = false);
    }

    /** One line of GROUPS: a section heading, or a group. Rebuilt only when
     *  the data or the search changes, never per frame. */
    private record GroupRow(@org.jetbrains.annotations.Nullable String heading, @org.jetbrains.annotations.Nullable String group,
                            String tag, int colour) {}

    /**
     * The last rows built, the view they came from and the query used; groupRows returns them
     * while both match.
     */
    private java.util.List<GroupRow> groupRows = java.util.List.of();
    @org.jetbrains.annotations.Nullable private AdminViewPacket groupRowsFor;
    private String groupRowsQuery = "";

    /**
     * The query is lower-cased but group names are matched as they are; an empty query matches
     * every group.
     */
    private java.util.List<GroupRow> groupRows(Settings s, AdminViewPacket v) {
        String q = search.m_94155_().trim().toLowerCase(Locale.ROOT);
        // The view is compared by identity, so each new view packet rebuilds the rows even if its
        // content is unchanged.
        if (v == groupRowsFor && q.equals(groupRowsQuery)) {
            return groupRows;
        }
        groupRowsFor = v;
        groupRowsQuery = q;

        java.util.List<GroupRow> rows = new java.util.ArrayList<>();
        Set<String> used = new HashSet<>();

        java.util.List<GroupRow> part = new java.util.ArrayList<>();
        // Ladder groups come first, tagged with the ladder label and 1-based rung, and all are
        // marked used even when the query hides them.
        for (Ladder l : s.ladders()) {
            for (int i = 0; i < l.ranks().size(); i++) {
                String g = l.ranks().get(i).group();
                used.add(g);
                if (g.contains(q)) {
                    part.add(new GroupRow(null, g, RankEngine.label(l) + " " + (i + 1), TQ));
                }
            }
        }
        section(rows, Tr.t("groups.on_ladder"), part);

        part = new java.util.ArrayList<>();
        Set<String> inLuckPerms = new HashSet<>(v.groups());
        for (Award a : s.awards()) {
            used.add(a.group());
            if (a.group().contains(q)) {
                // An award counts as missing only when the view lists groups and the award's group
                // is not among them; with no groups listed nothing is flagged.
                boolean missing = !v.groups().isEmpty() && !inLuckPerms.contains(a.group());
                // A missing award is tagged in red; otherwise its tag is its counted signal keys,
                // "all" for every signal.
                part.add(new GroupRow(null, a.group(), missing ? Tr.t("tag.missing") : keysOf(a.counts()), missing ? BAD : GOLD));
            }
        }
        section(rows, Tr.t("groups.awards"), part);

        part = new java.util.ArrayList<>();
        // The last section is groups the view lists that no ladder or award uses.
        for (String g : v.groups()) {
            if (!used.contains(g) && g.contains(q)) {
                part.add(new GroupRow(null, g, Tr.t("tag.not_used"), MUTED));
            }
        }
        section(rows, Tr.t("groups.other"), part);

        groupRows = rows;
        return rows;
    }

    private static void section(java.util.List<GroupRow> rows, String heading, java.util.List<GroupRow> part) {
        // A section with no matching groups is left out with its heading.
        if (!part.isEmpty()) {
            rows.add(new GroupRow(heading, null, "", TQ));
            rows.addAll(part);
        }
    }

    // ---- tab: groups -----------------------------------------------------
    //
    // Every group at once: which are on a ladder and at which rung, which
    // are awards, and which are not used yet.

    private void drawGroups(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s, AdminViewPacket v) {
        int listY = y + 56;
        int listH = 198;

        inset(g, x + 8, y + 40, 164, 14);
        // The placeholder shows only while the box is empty and not focused, so it never sits
        // behind what is typed.
        if (search.m_94155_().isEmpty() && !search.m_93696_()) {
            text(g, Tr.t("find_group"), x + 8 + 5, y + 40 + 4, LINE, 0.75f);
        }
        inset(g, x + 8, listY, 164, listH);

        java.util.List<GroupRow> rows = groupRows(s, v);
        // Fourteen rows of 14 fill 196 of the list's 198 pixels.
        int visible = 14;
        groupScroll = Mth.m_14045_(groupScroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && i + groupScroll < rows.size(); i++) {
            GroupRow r = rows.get(i + groupScroll);
            int ry = listY + 1 + i * 14;

            // Headings carry no group, are drawn in small text and get no hit.
            if (r.group() == null) {
                text(g, r.heading(), x + 8 + 6, ry + 4, TQ, 0.6f);
                continue;
            }

            boolean sel = r.group().equals(groupChoice);
            boolean hover = mouseX >= x + 8 && mouseX < x + 8 + 164 && mouseY >= ry && mouseY < ry + 14;
            if (sel) {
                g.m_280509_(x + 8 + 1, ry, x + 8 + 164 - 1, ry + 14, 0x2219d3b0);
                g.m_280509_(x + 8 + 1, ry, x + 8 + 3, ry + 14, TQ);
            } else if (hover) {
                g.m_280509_(x + 8 + 1, ry, x + 8 + 164 - 1, ry + 14, 0x14ffffff);
            }
            // The tag is cut to 60 pixels and the group name to what is left to its left.
            String tag = clip(r.tag(), 60, 0.6f);
            int tagLeft = x + 8 + 164 - 6 - (int) (f_96547_.m_92895_(tag) * 0.6f);
            text(g, clip(r.group(), tagLeft - 4 - (x + 8 + 8), 0.85f), x + 8 + 8, ry + 3, sel ? TEXT : MUTED, 0.85f);
            textRight(g, tag, x + 8 + 164 - 6, ry + 4, r.colour(), 0.6f);
            String group = r.group();
            hits.add(new Hit(x + 8, ry, 164, 14, () -> {
                groupChoice = group;
                rewardScroll = 0;
                closeInput();
                browsing = false;
                pickingKit = false;
                armed = null;
            }));
        }
        if (rows.isEmpty()) {
            text(g, clip(Tr.t("no_group_matches"), 152, 0.75f), x + 8 + 6, listY + 8, MUTED, 0.75f);
        }
        scrollbar(g, x + 8 + 164, listY, listH, rows.size(), visible, groupScroll);

        // Only group rows are counted; headings are not.
        int count = (int) rows.stream().filter(row -> row.group() != null).count();
        text(g, Tr.n("groups_shown", count), x + 8, y + 40 + 214 + 8, MUTED, 0.6f);
        button(g, x + 8 + 164 - 50, y + 40 + 214 + 5, 50, 13, Tr.t("refresh"), MUTED, () -> act("refresh", ""));

        // ---- the selected group ----
        int px = x + 180;
        int py = y + 40;

        if (groupChoice == null) {
            text(g, clip(Tr.t("pick_a_group"), 332, 0.75f), px + 4, py + 8, MUTED, 0.75f);
            return;
        }

        String group = groupChoice;
        // A group on a ladder is shown as a rung even if an award for it also exists.
        Ladder on = s.ladderOf(group);
        Award award = s.award(group);
        int holders = v.holders().getOrDefault(group, 0);

        String name = group.toUpperCase(Locale.ROOT);
        text(g, clip(name, 200, 1f), px, py, TEXT, 1f);
        // The kind chip goes 6 pixels after the name, at most 200 pixels in.
        int after = px + Math.min(200, f_96547_.m_92895_(name)) + 6;

        // One chip says what the group is: on a ladder, an award, or not used.
        if (on != null) {
            String chipLabel = Tr.t("on_a_ladder");
            chip(g, after, py - 1, (int) (f_96547_.m_92895_(chipLabel) * 0.6f) + 10, 11, chipLabel, true, TQ, 0.6f, null);
            Rank r = on.rank(group);
            textRight(g, Tr.n("players_hold_it", holders), px + 332, py + 2, MUTED, 0.6f);
            String counts = on.counts().isEmpty() ? Tr.t("every_signal") : countNames(on.counts());
            text(g, clip(Tr.t("rung_of_ladder", on.indexOf(group) + 1, RankEngine.label(on), r.points(), counts),
                    332, 0.6f), px, py + 16, MUTED, 0.6f);
            text(g, clip(Tr.t("changed_on_ladder"), 332, 0.6f), px, py + 26, MUTED, 0.6f);
            // The selection is set before switchTab, which leaves selectedLadder and selectedGroup
            // alone, so LADDER opens on this rung.
            button(g, px, py + 40, 90, 13, Tr.t("open_on_ladder"), TQ, () -> {
                selectedLadder = on.name();
                selectedGroup = group;
                switchTab(T_LADDER);
            });
        } else if (award != null) {
            String chipLabel = Tr.t("award_chip");
            chip(g, after, py - 1, (int) (f_96547_.m_92895_(chipLabel) * 0.6f) + 10, 11, chipLabel, true, GOLD, 0.6f, null);
            textRight(g, Tr.n("players_hold_it", holders), px + 332, py + 2, MUTED, 0.6f);

            // An award whose group is missing from LuckPerms is flagged.
            boolean missing = !v.groups().isEmpty() && !v.groups().contains(group);
            // A missing award's line is red; otherwise it says whether the award resets each
            // season.
            text(g, clip(missing ? Tr.t("award_missing") : (award.seasonal() ? Tr.t("award_seasonal") : Tr.t("award_kept")), 332, 0.6f),
                    px, py + 12, missing ? BAD : MUTED, 0.6f);

            field(g, px, py + 22, 120, Tr.t("display_name"), award.displayName(), () -> openInput(Input.AWARD_NAME, award.displayName(), Tr.t("the_name_players_see")));
            field(g, px + 126, py + 22, 70, Tr.t("needs_points"), String.valueOf(award.points()), () -> openInput(Input.AWARD_POINTS, String.valueOf(award.points()), Tr.t("points_needed")));

            text(g, Tr.t("season"), px + 278, py + 22, MUTED, 0.6f);
            // Like the rung chips, each sends its own value rather than toggling.
            chip(g, px + 278, py + 29, 26, 13, Tr.t("keep"), !award.seasonal(), TQ, 0.6f, () -> send(AdminActionPacket.of("award-seasonal", group, "false")));
            chip(g, px + 305, py + 29, 27, 13, Tr.t("reset"), award.seasonal(), VIO, 0.6f, () -> send(AdminActionPacket.of("award-seasonal", group, "true")));

            String needsMean = pointsMean(s, award.counts(), award.points());
            if (needsMean != null) {
                text(g, clip(needsMean, 76, 0.5f), px + 200, py + 33, TQ, 0.5f);
            }

            // What counts toward it, as removable chips and an ADD.
            text(g, Tr.t("progress_from"), px, py + 47, TQ, 0.6f);
            String keys = keysOf(award.counts());
            // Removing the last counted signal shows the warning instead of sending.
            drawCountChips(g, px + (int) (f_96547_.m_92895_(Tr.t("progress_from")) * 0.6f) + 4, py + 44, px + 332, s,
                    award.counts(), sig -> sendCounts("award-counts", group, without(award.counts(), sig)),
                    () -> openInput(Input.AWARD_COUNTS, keys, Tr.t("hint.counts")));

            text(g, Tr.t("rewards_when_reached"), px, py + 62, TQ, 0.6f);
            // A 76-pixel rewards box at a fixed height, since GROUPS has no wrapping chips above.
            int ay = drawRewards(g, px, py + 70, 76, group, award.rewards(), Tr.t("this_award_gives_nothing_yet"));
            drawRewardKinds(g, px, ay, group);
            if (pickingKit) {
                drawKitPicker(g, px, ay + 17, group, v);
            } else {
                // Stopping the award needs two clicks within five seconds.
                dangerButton(g, px + 332 - 80, ay + 18, 80, 13, Tr.t("stop_awarding"), "stop-award", () -> act("award-remove", group));
                text(g, clip(Tr.t("stopping_keeps"), 246, 0.6f), px, ay + 21, MUTED, 0.6f);
            }
        } else {
            // Not used: offer to make it an award.
            String chipLabel = Tr.t("not_used");
            chip(g, after, py - 1, (int) (f_96547_.m_92895_(chipLabel) * 0.6f) + 10, 11, chipLabel, false, MUTED, 0.6f, null);
            text(g, clip(Tr.t("not_used_text"), 332, 0.6f), px, py + 16, MUTED, 0.6f);
            // Making an award sends award-add with groupChoice and the typed points.
            button(g, px, py + 30, 80, 13, inputMode == Input.AWARD_NEW ? Tr.t("cancel") : Tr.t("make_award"), GOLD,
                    () -> {
                        if (inputMode == Input.AWARD_NEW) {
                            closeInput();
                        } else {
                            openInput(Input.AWARD_NEW, "", Tr.t("hint.award_points"));
                        }
                    });
        }
    }

    /** The names of the counted signals, joined. */
    private static String countNames(Set<Signal> counts) {
        // Signal names in the enum's order, joined with commas, for the rung line.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Signal sig : Signal.values()) {
            if (counts.contains(sig)) {
                names.add(I18n.m_118938_("signal.bsp_rankup." + sig.key()));
            }
        }
        return String.join(", ", names);
    }

    private String describe(Reward r) {
        return switch (r.kind()) {
            case COINS -> Tr.t("coins_worth_copper", r.amount());
            case PIECES -> Tr.t("pieces_into_the_bank", r.amount());
            case ITEM -> r.amount() + " x " + itemName(r.value());
            case TITLE -> r.value();
            case COMMAND -> "/" + r.value();
            // A kit reward shows the kit's name from the view, or its raw key when the view does
            // not know it.
            case KIT -> Tr.t("the_kit", view() == null ? r.value() : view().kits().getOrDefault(r.value(), r.value()));
            case NOTE -> r.value();
        };
    }

    /**
     * Falls back to the id itself when it resolves to nothing or to Items.f_41852_.
     */
    private static String itemName(String id) {
        net.minecraft.world.item.Item item =
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                        net.minecraft.resources.ResourceLocation.m_135820_(id));
        return item == null || item == net.minecraft.world.item.Items.f_41852_
                ? id : new net.minecraft.world.item.ItemStack(item).m_41786_().getString();
    }

    // ---- the item browser -------------------------------------------------

    private void openBrowser() {
        // openInput is used for its focus and hint, then the mode is set back to NONE so Enter
        // does not submit and draw reads the text as a search.
        browsing = true;
        browseItem = null;
        browseScroll = 0;
        openInput(Input.ITEM_COUNT, "", Tr.t("type_to_search_items_click_one"));
        inputMode = Input.NONE;
        // The box stays open as the item search, without an input mode.
        input.m_94194_(true);
        input.m_93692_(true);
        m_7522_(input);
    }

    /** The results, worked out once per search, at most 2000 of them. */
    private java.util.List<net.minecraft.world.item.Item> browseResults(String query) {
        // Same text, same results: results are worked out only when the query changes.
        if (query.equals(browseQuery)) {
            return browseItems;
        }
        browseQuery = query;
        String q = query.toLowerCase(Locale.ROOT).trim();
        // The registry is walked once for the screen's lifetime, skipping Items.f_41852_, and each
        // item's stack and search text are kept.
        if (browseIndex == null) {
            java.util.List<Browsable> index = new java.util.ArrayList<>();
            for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
                if (item == net.minecraft.world.item.Items.f_41852_) continue;
                var stack = new net.minecraft.world.item.ItemStack(item);
                index.add(new Browsable(item, stack,
                        (net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item) + " "
                                + stack.m_41786_().getString()).toLowerCase(Locale.ROOT)));
            }
            browseIndex = index;
        }
        java.util.List<net.minecraft.world.item.Item> out = new java.util.ArrayList<>();
        java.util.List<net.minecraft.world.item.ItemStack> stacks = new java.util.ArrayList<>();
        for (Browsable b : browseIndex) {
            if (q.isEmpty() || b.text().contains(q)) {
                out.add(b.item());
                stacks.add(b.stack());
                // Stops at 2000 matches, so an empty query lists only the first 2000 items.
                if (out.size() >= 2000) {
                    break;
                }
            }
        }
        browseItems = out;
        browseStacks = stacks;
        return out;
    }

    private void drawBrowser(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // Covers the right panel under the ladder chips, so its top and height follow chipShift
        // like the rest of that panel.
        int bx = x + 180;
        int by = y + 90 + chipShift;
        int bw = 332;
        int bh = 154 - chipShift;

        // The browser covers the panel under it: the clicks drawn there are
        // dropped, and the browser's whole area takes any click.
        hits.removeIf(h -> h.overlaps(bx, by, bw, bh));
        // An empty action over the whole area makes any click inside it stop there rather than
        // fall through.
        hits.add(new Hit(bx, by, bw, bh, () -> {}));

        g.m_280509_(bx, by, bx + bw, by + bh, BG);
        frame(g, bx, by, bw, bh, GOLD);

        text(g, Tr.t("pick_an_item"), bx + 6, by + 5, GOLD, 0.75f);
        button(g, bx + bw - 50, by + 3, 46, 11, Tr.t("close"), MUTED,
                () -> {
                    browsing = false;
                    browseItem = null;
                    closeInput();
                });

        // Once an item is picked the grid is replaced by the count question until Enter or ESC.
        if (browseItem != null) {
            text(g, clip(Tr.t("how_many_of", itemName(browseItem)), bw - 12, 0.75f), bx + 6, by + 18, TEXT, 0.75f);
            return;
        }

        // While a type-in mode holds the box its text is not a search, so the last results stay.
        java.util.List<net.minecraft.world.item.Item> items = inputMode == Input.NONE ? browseResults(input.m_94155_()) : browseItems;
        java.util.List<net.minecraft.world.item.ItemStack> stacks = browseStacks;
        int gx = bx + 6;
        int gy = by + 18;
        // The grid has 18-pixel cells: 320 / 18 = 17 columns and, at shift 0, 132 / 18 = 7 rows.
        int cols = (bw - 12) / 18;
        int rows = (bh - 22) / 18;
        // The row count rounds up: 35 items over 17 columns make 3 rows.
        int total = (items.size() + cols - 1) / cols;
        browseScroll = Mth.m_14045_(browseScroll, 0, Math.max(0, total - rows));

        for (int i = 0; i < cols * rows; i++) {
            // Scroll is in rows, so the first cell shows item browseScroll * 17.
            int index = i + browseScroll * cols;
            if (index >= items.size()) break;
            net.minecraft.world.item.Item item = items.get(index);
            int ix = gx + (i % cols) * 18;
            int iy = gy + (i / cols) * 18;
            boolean hover = mouseX >= ix && mouseX < ix + 18 && mouseY >= iy && mouseY < iy + 18;
            if (hover) {
                g.m_280509_(ix, iy, ix + 18, iy + 18, 0x3319d3b0);
            }
            g.m_280480_(stacks.get(index), ix + 1, iy + 1);
            net.minecraft.resources.ResourceLocation id =
                    net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
            // Picking an item stores its id and opens the count box prefilled with 1.
            hits.add(new Hit(ix, iy, 18, 18, () -> {
                browseItem = String.valueOf(id);
                openInput(Input.ITEM_COUNT, "1", Tr.t("count_enter_adds_it"));
            }));
            // The hovered item's name and id show in the browser's header, left of CLOSE.
            if (hover) {
                textRight(g, clip(stacks.get(index).m_41786_().getString() + "  " + id, 200, 0.6f),
                        bx + bw - 50 - 4, by + 6, MUTED, 0.6f);
            }
        }
        scrollbar(g, bx + bw, gy, bh - 22, total, rows, browseScroll);
        if (items.isEmpty()) {
            text(g, Tr.t("no_item_matches"), bx + 6, gy + 6, MUTED, 0.75f);
        }
    }

    // ---- tab: signals ----------------------------------------------------

    private record MatrixColumn(String label, int colour, Set<Signal> counts,
                                java.util.function.Consumer<String> setCounts) {}

    /**
     * A matrix: one row per signal with its switch and worth, and ticks for which ladders and
     * awards count it.
     */
    private void drawSignals(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s) {
        int lx = x + 8;
        int ly = y + 40;
        int lw = W - 16;
        int lh = 230;

        inset(g, lx, ly, lw, lh);
        text(g, Tr.t("signal"), lx + 6, ly + 4, MUTED, 0.6f);
        text(g, Tr.t("on"), lx + 126, ly + 4, MUTED, 0.6f);
        text(g, Tr.t("worth"), lx + 154, ly + 4, MUTED, 0.6f);

        // One column per ladder and per award, three at a time.
        java.util.List<MatrixColumn> columns = new java.util.ArrayList<>();
        // Ladders come before awards, and each column sends its changes through sendCounts with
        // its own action and target.
        for (Ladder l : s.ladders()) {
            columns.add(new MatrixColumn(RankEngine.label(l).toUpperCase(Locale.ROOT),
                    TQ, l.counts(), keys -> sendCounts("ladders-counts", l.name(), keys)));
        }
        for (Award a : s.awards()) {
            columns.add(new MatrixColumn(a.displayName().toUpperCase(Locale.ROOT),
                    GOLD, a.counts(), keys -> sendCounts("award-counts", a.group(), keys)));
        }
        // Clamped so three columns stay shown while there are three or more.
        matrixScroll = Mth.m_14045_(matrixScroll, 0, Math.max(0, columns.size() - 3));
        int colW = 60;
        // Three 60-pixel columns start at lx + 318 and end at lx + 498, inside the 504-pixel box.
        int mx = lx + 318;
        java.util.List<MatrixColumn> shownColumns = columns.subList(matrixScroll,
                Math.min(columns.size(), matrixScroll + 3));
        for (int c = 0; c < shownColumns.size(); c++) {
            MatrixColumn col = shownColumns.get(c);
            // Cut to the column's pixel width, centred.
            String label = clip(col.label(), colW - 4, 0.5f);
            text(g, label, mx + c * colW + (colW - (int) (f_96547_.m_92895_(label) * 0.5f)) / 2, ly + 5, col.colour(), 0.5f);
        }
        int hintW = lw;
        // Paging chips appear only past three columns, and each has no action at its end of the
        // range.
        if (columns.size() > 3) {
            String more = Tr.t("matrix_more", matrixScroll + shownColumns.size(), columns.size());
            int moreX = lx + lw - 28 - 4 - (int) (f_96547_.m_92895_(more) * 0.5f);
            chip(g, lx + lw - 26, ly + lh + 2, 12, 9, "<", false, MUTED, 0.5f,
                    matrixScroll > 0 ? (() -> matrixScroll--) : null);
            chip(g, lx + lw - 12, ly + lh + 2, 12, 9, ">", false, MUTED, 0.5f,
                    matrixScroll + 3 < columns.size() ? (() -> matrixScroll++) : null);
            text(g, more, moreX, ly + lh + 4, MUTED, 0.5f);
            // The hint is cut to end 6 pixels before the page count.
            hintW = moreX - 6 - lx;
        }

        Signal[] all = Signal.values();
        int rowH = 17;
        // Rows 17 high below the 14-pixel header: (230 - 14) / 17 = 12 rows.
        int visible = (lh - 14) / rowH;
        signalScroll = Mth.m_14045_(signalScroll, 0, Math.max(0, all.length - visible));

        for (int i = 0; i < visible && i + signalScroll < all.length; i++) {
            Signal sig = all[i + signalScroll];
            SignalSetting v = s.signal(sig);
            int ry = ly + 14 + i * rowH;
            if (i % 2 == 0) {
                g.m_280509_(lx + 1, ry, lx + lw - 1, ry + rowH, 0x0affffff);
            }
            text(g, clip(I18n.m_118938_("signal.bsp_rankup." + sig.key()), 116, 0.85f), lx + 6, ry + 5, v.on() ? TEXT : MUTED, 0.85f);
            hoverHint(lx + 6, ry + 3, 116, 11, sig, v);

            // Sends the opposite of the current state.
            chip(g, lx + 124, ry + 2, 22, 12, v.on() ? Tr.t("on") : Tr.t("off"), v.on(), TQ, 0.6f,
                    () -> send(AdminActionPacket.of("signal-on", sig.key(), String.valueOf(!v.on()))));

            String worth = Tr.t("n_points_per_m_units", v.points(), v.per(), I18n.m_118938_("signal.bsp_rankup." + sig.key() + ".unit"));
            inset(g, lx + 152, ry + 2, 158, 12);
            text(g, clip(worth, 150, 0.75f), lx + 156, ry + 4, v.on() ? GOLD : MUTED, 0.75f);
            // The whole worth box opens the editor, prefilled as "points per".
            hits.add(new Hit(lx + 152, ry + 2, 158, 12, () -> {
                inputTarget = sig.key();
                openInput(Input.SIGNAL, v.points() + " " + v.per(), Tr.t("points_per_enter_sets_them"));
                inputTarget = sig.key();
            }));

            // A tick per column where this signal counts; a click toggles it.
            for (int c = 0; c < shownColumns.size(); c++) {
                // A column with an empty set counts every signal: its tick is gold and never lit.
                MatrixColumn col = shownColumns.get(c);
                boolean every = col.counts().isEmpty();
                boolean counted = every || col.counts().contains(sig);
                int cx = mx + c * colW + colW / 2 - 10;
                int colour = every ? GOLD : v.on() ? col.colour() : MUTED;
                // A click sends the toggled set, or shows the warning when it would leave none.
                chip(g, cx, ry + 2, 20, 12, counted ? "\u2713" : "", counted && !every && v.on(), colour, 0.75f,
                        () -> col.setCounts().accept(toggled(col.counts(), sig)));
            }
        }
        scrollbar(g, lx + lw, ly + 14, lh - 14, all.length, visible, signalScroll);

        text(g, clip(Tr.t("matrix_hint"), hintW, 0.5f), lx, ly + lh + 4, MUTED, 0.5f);
    }

    /**
     * The counted signals after one is toggled, or null when none would be
     * left. An empty set means every signal, so toggling one of those counts
     * every other signal; a full set goes back to empty.
     */
    @org.jetbrains.annotations.Nullable
    private static String toggled(Set<Signal> counts, Signal sig) {
        // An empty set means every signal, so it is widened to the full set before toggling:
        // toggling one removes it, leaving all the others.
        java.util.Set<Signal> next = new java.util.LinkedHashSet<>(counts.isEmpty()
                ? java.util.EnumSet.allOf(Signal.class) : counts);
        if (!next.remove(sig)) {
            next.add(sig);
        }
        // Removing the only counted signal would leave nothing, so null tells the caller to warn.
        if (next.isEmpty()) {
            return null;
        }
        // A set that grew to every signal goes back to empty, written as "all".
        return keysOf(next.size() == Signal.values().length ? java.util.Set.of() : next);
    }

    // ---- tab: players ----------------------------------------------------

    private void drawPlayers(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s, AdminViewPacket v) {
        int listX = x + 8;
        int listY = y + 56;
        int listW = 164;
        int listH = 198;

        // The search box, then the list.
        inset(g, x + 8, y + 40, listW, 14);
        // The list and search box sit where GROUPS puts them, so the shared search box lines up on
        // both tabs.
        inset(g, listX, listY, listW, listH);
        List<AdminViewPacket.PlayerRow> rows = v.players();
        int visible = 14;
        playerScroll = Mth.m_14045_(playerScroll, 0, Math.max(0, rows.size() - visible));

        AdminViewPacket.PlayerDetail d = v.selected();
        for (int i = 0; i < visible && i + playerScroll < rows.size(); i++) {
            AdminViewPacket.PlayerRow r = rows.get(i + playerScroll);
            int ry = listY + 1 + i * 14;
            // The row matching the selected player's uuid is highlighted.
            boolean sel = !d.isEmpty() && d.uuid().equals(r.uuid());
            boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= ry && mouseY < ry + 14;
            if (sel) {
                g.m_280509_(listX + 1, ry, listX + listW - 1, ry + 14, 0x2219d3b0);
                g.m_280509_(listX + 1, ry, listX + 3, ry + 14, TQ);
            } else if (hover) {
                g.m_280509_(listX + 1, ry, listX + listW - 1, ry + 14, 0x14ffffff);
            }

            g.m_280509_(listX + 6, ry + 5, listX + 9, ry + 8, r.online() ? TQ : LINE);
            text(g, clip(r.name(), 78, 0.85f), listX + 13, ry + 3, sel ? TEXT : MUTED, 0.85f);
            // A player without a rank shows a dash.
            Rank rank = r.rank().isEmpty() ? null : s.rank(r.rank());
            // The rank is cut short of the points, however wide they are.
            String rowPoints = String.valueOf(r.points());
            // The rank name is cut to at most 44 pixels and never past 4 pixels short of the
            // points.
            int pointsLeft = listX + listW - 6 - (int) (f_96547_.m_92895_(rowPoints) * 0.6f);
            text(g, clip(rank == null ? "-" : rank.displayName(), Math.min(44, pointsLeft - 4 - (listX + 94)), 0.6f),
                    listX + 94, ry + 4, MUTED, 0.6f);
            textRight(g, rowPoints, listX + listW - 6, ry + 4, GOLD, 0.6f);
            // Selecting goes through the server, which answers with the player's details; the rank
            // chooser and award line close meanwhile.
            hits.add(new Hit(listX, ry, listW, 14, () -> {
                settingLadder = null;
                pickedAward = null;
                armed = null;
                act("player-select", r.uuid().toString());
            }));
        }
        if (rows.isEmpty()) {
            text(g, Tr.t("no_player_matches"), listX + 6, listY + 8, MUTED, 0.75f);
        }
        scrollbar(g, listX + listW, listY, listH, rows.size(), visible, playerScroll);

        text(g, Tr.n("players_shown", rows.size()), listX, y + 40 + 214 + 8, MUTED, 0.6f);

        // ---- the selected player ----
        int px = x + 180;
        int py = y + 40;
        if (d.isEmpty()) {
            text(g, Tr.t("pick_a_player"), px + 4, py + 8, MUTED, 0.75f);
            return;
        }

        String shownName = clip(d.name(), 150, 1f);
        text(g, shownName, px, py, TEXT, 1f);
        boolean online = d.online();
        text(g, online ? Tr.t("online") : Tr.t("away"), px + 4 + f_96547_.m_92895_(shownName), py + 2, online ? TQ : MUTED, 0.6f);
        // Pending rewards are added only when there are some.
        String bonus = Tr.t("bonus_points", d.bonus())
                + (d.pending() > 0 ? "  " + Tr.n("rewards_waiting", d.pending()) : "");
        textRight(g, clip(bonus, 170, 0.6f), px + 332, py + 2, MUTED, 0.6f);

        // Only the lines of ladders that still exist.
        List<AdminViewPacket.LadderLine> ladders = d.ladders().stream()
                .filter(line -> s.ladder(line.ladder()) != null).toList();
        // The table is 12 pixels of header, 1 to 3 rows of 15, and a pixel: one ladder or none
        // gives 28, three or more give 58.
        int lineH = 12 + Mth.m_14045_(ladders.size(), 1, 3) * 15 + 1;
        ladderLineScroll = Mth.m_14045_(ladderLineScroll, 0, Math.max(0, ladders.size() - 3));

        text(g, Tr.t("ladders_heading"), px, py + 14, TQ, 0.5f);
        int ty = py + 21;
        inset(g, px, ty, 332, lineH);
        String[] heads = {Tr.t("col.ladder"), Tr.t("col.rank"), Tr.t("col.points"), Tr.t("col.this_season"), Tr.t("col.to_next")};
        int[] cols = {4, 50, 124, 164, 214};
        for (int i = 0; i < heads.length; i++) {
            text(g, heads[i], px + cols[i], ty + 3, MUTED, 0.5f);
        }
        // Up to three lines from the scroll position.
        int shown = Math.min(3, ladders.size() - ladderLineScroll);
        for (int i = 0; i < shown; i++) {
            AdminViewPacket.LadderLine line = ladders.get(i + ladderLineScroll);
            Ladder l = s.ladder(line.ladder());
            int ry = ty + 12 + i * 15;
            boolean open = l.name().equals(settingLadder);
            if (open) {
                g.m_280509_(px + 1, ry - 1, px + 332 - 1, ry + 15 - 2, 0x2219d3b0);
            }
            text(g, clip(RankEngine.label(l), 44, 0.75f), px + 4, ry + 3, TEXT, 0.75f);
            // A rank not on the ladder reads as no rank yet.
            int idx = l.indexOf(line.rank());
            if (idx < 0) {
                text(g, Tr.t("no_rank_yet"), px + 50, ry + 4, MUTED, 0.6f);
            } else {
                Rank rank = l.ranks().get(idx);
                drawPrefix(g, s, rankImageKey(s, rank.group()), rank.displayName(), px + 50, ry + 3, 0.75f, 52);
                text(g, Tr.t("rung_i_of_n", idx + 1, l.ranks().size()), px + 105, ry + 4, MUTED, 0.5f);
            }
            text(g, String.valueOf(line.points()), px + 124, ry + 4, GOLD, 0.6f);
            text(g, String.valueOf(line.seasonPoints()), px + 164, ry + 4, MUTED, 0.6f);

            // Progress toward the next rung, as a gauge.
            if (idx + 1 < l.ranks().size()) {
                Rank next = l.ranks().get(idx + 1);
                // A seasonal next rung is measured with this season's points, a kept one with
                // all-time points.
                long have = next.seasonal() ? line.seasonPoints() : line.points();
                text(g, clip(Tr.t("next_rung_at", next.displayName(), next.points()), 72, 0.5f), px + 214, ry + 1, MUTED, 0.5f);
                g.m_280509_(px + 214, ry + 8, px + 286, ry + 11, LINE);
                // The bar is 72 pixels at most: 150 of 600 fills 18 pixels; a rung needing no
                // points shows full.
                g.m_280509_(px + 214, ry + 8, px + 214 + (int) (72 * Math.min(1f, next.points() <= 0 ? 1f : (double) Math.max(0, have) / next.points())), ry + 11, TQ);
            } else if (!l.ranks().isEmpty()) {
                text(g, Tr.t("top_rung"), px + 214, ry + 4, MUTED, 0.5f);
            }

            // SET opens the rank chooser for this ladder.
            if (!l.ranks().isEmpty()) {
                // SET only appears on ladders with rungs; clicking it again closes the chooser.
                chip(g, px + 332 - 38, ry, 32, 12, Tr.t("set"), open, TQ, 0.6f,
                        () -> {
                            settingLadder = open ? null : l.name();
                            pickedAward = null;
                        });
            }
        }
        scrollbar(g, px + 332, ty + 11, lineH - 11, ladders.size(), 3, ladderLineScroll);
        int zy = ty + lineH + 5;

        // The chooser needs both the ladder and the player's line on it.
        Ladder setting = settingLadder == null ? null : s.ladder(settingLadder);
        AdminViewPacket.LadderLine settingLine = setting == null ? null
                : ladders.stream().filter(line -> line.ladder().equals(setting.name())).findFirst().orElse(null);
        if (setting != null && settingLine != null) {
            text(g, clip(Tr.t("set_ladder_to", RankEngine.label(setting).toUpperCase(Locale.ROOT)), 52, 0.6f), px, zy + 3, MUTED, 0.6f);
            text(g, Tr.t("no_rewards"), px, zy + 11, MUTED, 0.5f);
            // Settable ranks, wrapped over up to three rows.
            int rx = px + 56;
            int bx = rx;
            int row = 0;
            int shownRanks = 0;
            for (Rank r : setting.ranks()) {
                // Rank chips are capped at 70 pixels; the first row stops 44 short to leave room
                // for CANCEL.
                int w = Math.min(70, (int) (f_96547_.m_92895_(r.displayName()) * 0.6f) + 8);
                int rowEnd = row == 0 ? px + 332 - 44 : px + 332;
                if (bx + w > rowEnd) {
                    if (++row >= 3) break;
                    bx = rx;
                }
                chip(g, bx, zy + row * 15, w, 13, clip(r.displayName(), w - 4, 0.6f), r.group().equals(settingLine.rank()),
                        TQ, 0.6f, () -> {
                            settingLadder = null;
                            // Choosing a rank sends it at once and closes the chooser.
                            send(AdminActionPacket.of("player-set", d.uuid().toString(), r.group()));
                        });
                bx += w + 3;
                shownRanks++;
            }
            // How many rows the rank chips took, at most three.
            int rowsUsed = Math.min(row + 1, 3);
            boolean more = shownRanks < setting.ranks().size();
            if (more) {
                text(g, clip(Tr.t("more_ranks_by_command", setting.ranks().size() - shownRanks), 276, 0.5f),
                        rx, zy + rowsUsed * 15, MUTED, 0.5f);
            }
            button(g, px + 332 - 40, zy, 40, 13, Tr.t("cancel"), MUTED, () -> settingLadder = null);
            // Later content moves down by the rows used, and 8 more when the leftover line shows.
            zy += rowsUsed * 15 + 2 + (more ? 8 : 0);
        } else {
            // A chooser whose ladder or line has gone is closed, and the awards show in its place.
            settingLadder = null;
            zy = drawPlayerAwards(g, px, zy, s, d);
        }

        // What each signal counted, tagged by the ladders it counts for. Only
        // signals that moved or are switched on, or a new player's list is a
        // wall of zeroes.
        List<Ladder> all = s.ladders();
        // Tags and colours are by ladder position, shared by the legend and the signal rows.
        String[] tags = ladderTags(all);
        text(g, Tr.t("counts_heading"), px, zy, TQ, 0.5f);
        int lx = px + 4 + (int) (f_96547_.m_92895_(Tr.t("counts_heading")) * 0.5f) + 6;
        text(g, Tr.t("counts_letters"), lx, zy, MUTED, 0.5f);
        lx += (int) (f_96547_.m_92895_(Tr.t("counts_letters")) * 0.5f) + 6;
        // The legend stops once there is less than 20 pixels to the right edge.
        for (int i = 0; i < all.size() && lx < px + 332 - 20; i++) {
            String legend = tags[i] + " " + RankEngine.label(all.get(i)).toUpperCase(Locale.ROOT);
            text(g, clip(legend, px + 332 - lx, 0.5f), lx, zy, TAG_COLOURS[i % TAG_COLOURS.length], 0.5f);
            lx += (int) (f_96547_.m_92895_(legend) * 0.5f) + 6;
        }

        // Only signals with a nonzero count or switched on are listed.
        java.util.List<Signal> shownSignals = new java.util.ArrayList<>();
        for (Signal sig : Signal.values()) {
            Long n = d.counts().get(sig.key());
            if ((n != null && n != 0) || s.signal(sig).on()) {
                shownSignals.add(sig);
            }
        }
        int cy = zy + 7;
        // The counts box runs down to py + 222, so it takes whatever height is left above the
        // buttons.
        inset(g, px, cy, 332, py + 222 - cy);
        // Rows are 10 high with two signals each: 7 signals make 4 lines.
        int countRows = Math.max(1, (py + 222 - cy - 4) / 10);
        int lines = (shownSignals.size() + 1) / 2;
        countScroll = Mth.m_14045_(countScroll, 0, Math.max(0, lines - countRows));
        // onScroll reads this to decide whether the wheel scrolls counts or ladder lines.
        countsTop = cy;
        // Slots run from the first visible line's first slot, even slots in the left column and
        // odd ones 164 pixels right.
        for (int slot = countScroll * 2; slot < shownSignals.size() && slot < (countScroll + countRows) * 2; slot++) {
            Signal sig = shownSignals.get(slot);
            long n = d.counts().getOrDefault(sig.key(), 0L);
            SignalSetting ss = s.signal(sig);
            int cx = px + 6 + (slot % 2) * 164;
            int ry = cy + 3 + (slot / 2 - countScroll) * 10;
            // The count and the points it gives, as the signal's setting works them out.
            String value = n + "  (" + ss.pointsFor(n) + ")";
            int valueW = (int) (f_96547_.m_92895_(value) * 0.6f);
            String name = clip(I18n.m_118938_("signal.bsp_rankup." + sig.key()), Math.min(90, 156 - valueW - 4), 0.6f);
            text(g, name, cx, ry, ss.on() ? TEXT : MUTED, 0.6f);
            int tx = cx + (int) (f_96547_.m_92895_(name) * 0.6f) + 3;
            // A tag shows for each ladder that counts this signal, until the tags would reach the
            // value.
            for (int j = 0; j < all.size() && tx < cx + 156 - valueW - 6; j++) {
                if (all.get(j).counts(sig)) {
                    text(g, tags[j], tx, ry + 1, TAG_COLOURS[j % TAG_COLOURS.length], 0.5f);
                    tx += (int) (f_96547_.m_92895_(tags[j]) * 0.5f) + 2;
                }
            }
            textRight(g, value, cx + 156, ry, ss.on() ? GOLD : MUTED, 0.6f);
        }
        scrollbar(g, px + 332, cy, py + 222 - cy, lines, countRows, countScroll);

        int by = py + 222 + 4;
        // The typed amount is added, or taken when negative.
        button(g, px, by, 76, 13, Tr.t("add_points"), GOLD, () -> openInput(Input.PLAYER_POINTS, "", Tr.t("points_to_add_negative_takes")));
        text(g, Tr.t("adds_to_every_ladder"), px + 82, by + 4, MUTED, 0.5f);
        textRight(g, Tr.t("resets_every_ladder"), px + 332 - 76, by + 4, MUTED, 0.5f);
        // Resetting the player needs two clicks within five seconds.
        dangerButton(g, px + 332 - 70, by, 70, 13, Tr.t("reset_player"), "reset-player", () -> act("player-reset", d.uuid().toString()));
    }

    /** The player's awards as cards, reached or not, each opening a line to
     *  give or take it. Returns the y below what was drawn. */
    private int drawPlayerAwards(GuiGraphics g, int px, int zy, Settings s, AdminViewPacket.PlayerDetail d) {
        // Award lines whose award no longer exists are left out, both from the cards and from the
        // reached count.
        List<AdminViewPacket.AwardLine> awards = d.awards().stream()
                .filter(a -> s.award(a.group()) != null).toList();
        long reached = awards.stream().filter(AdminViewPacket.AwardLine::reached).count();

        text(g, Tr.t("awards_heading", reached, awards.size()), px, zy, VIO, 0.5f);
        if (awards.isEmpty()) {
            text(g, Tr.t("no_awards_set"), px, zy + 8, MUTED, 0.6f);
            return zy + 20;
        }

        // Three per row over two rows; past that the count of the rest shows.
        int perRow = 3;
        int max = perRow * 2;
        // Past six awards, five cards show and the sixth slot's place goes to the count: nine
        // awards show five cards and 4 more.
        if (awards.size() > max) {
            textRight(g, Tr.t("more_awards", awards.size() - max + 1), px + 332, zy, MUTED, 0.5f);
        } else {
            textRight(g, Tr.t("click_award_hint"), px + 332, zy, MUTED, 0.5f);
        }

        int shown = awards.size() > max ? max - 1 : awards.size();
        AdminViewPacket.AwardLine picked = null;
        for (int i = 0; i < shown; i++) {
            AdminViewPacket.AwardLine a = awards.get(i);
            Award award = s.award(a.group());
            // Cards are 80 wide on an 84-pixel step, rows 23 apart.
            int ax = px + (i % perRow) * 84;
            int ay = zy + 7 + (i / perRow) * 23;
            boolean on = a.group().equals(pickedAward);
            if (on) {
                picked = a;
            }
            g.m_280509_(ax, ay, ax + 80, ay + 20, a.reached() ? 0x22b58cff : INSET);
            // The frame shows the open card first, then reached, then taken.
            frame(g, ax, ay, 80, 20, on ? TQ : (a.reached() ? VIO : (a.taken() ? BAD : LINE)));

            drawPrefix(g, s, rankImageKey(s, award.group()), award.displayName(), ax + 3, ay + 3, 0.6f, 74);
            // Clicking the open card closes it; any other opens it and closes the rank chooser.
            Runnable open = () -> {
                pickedAward = on ? null : a.group();
                settingLadder = null;
            };
            hits.add(new Hit(ax, ay, 80, 20, open));

            if (a.reached()) {
                text(g, Tr.t("reached"), ax + 3, ay + 12, VIO, 0.5f);
            } else if (a.taken()) {
                text(g, Tr.t("taken"), ax + 3, ay + 12, BAD, 0.5f);
            } else {
                String have = a.points() + "/" + award.points();
                text(g, have, ax + 3, ay + 12, GOLD, 0.5f);
                int bx = ax + 6 + (int) (f_96547_.m_92895_(have) * 0.5f);
                g.m_280509_(bx, ay + 13, ax + 80 - 4, ay + 15, LINE);
                // Filled to the player's share of the award's points, full when the award needs
                // none.
                g.m_280509_(bx, ay + 13, bx + (int) ((ax + 80 - 4 - bx)
                        * Math.min(1.0, award.points() <= 0 ? 1.0 : (double) Math.max(0, a.points()) / award.points())), ay + 15, GOLD);
            }
        }

        // Whatever follows moves down by however many rows the cards filled.
        int after = zy + 7 + ((shown + perRow - 1) / perRow) * 23 + 2;
        // No open card among those shown means the award line closes, so a gone or hidden award
        // does not stay open.
        if (picked == null) {
            pickedAward = null;
            return after;
        }
        return drawAwardLine(g, px, after, s.award(picked.group()), picked, d);
    }

    /** The award opened: its state, and the one change it can be given. */
    private int drawAwardLine(GuiGraphics g, int px, int ly, Award award, AdminViewPacket.AwardLine a,
                              AdminViewPacket.PlayerDetail d) {
        text(g, clip(award.displayName().toUpperCase(Locale.ROOT), 66, 0.6f), px, ly + 3, TEXT, 0.6f);
        String state = a.reached() ? Tr.t("reached_lower")
                : (a.taken() ? Tr.t("taken_not_again") : Tr.t("award_points_of", a.points(), award.points()));
        text(g, clip(state, 66, 0.5f), px, ly + 11, a.taken() ? BAD : MUTED, 0.5f);
        // The action is fixed at draw time: take a reached award, give any other.
        String action = a.reached() ? "award-take" : "award-give";
        button(g, px + 70, ly, 60, 13, a.reached() ? Tr.t("take_it") : Tr.t("give_it"), a.reached() ? BAD : VIO,
                () -> {
                    pickedAward = null;
                    send(AdminActionPacket.of(action, d.uuid().toString(), award.group()));
                });
        text(g, clip(a.reached() ? Tr.t("take_note") : Tr.t("give_note"), 150, 0.5f), px + 136, ly + 4, MUTED, 0.5f);
        button(g, px + 332 - 40, ly, 40, 13, Tr.t("cancel"), MUTED, () -> pickedAward = null);
        return ly + 17;
    }

    /** The image key for a rank: its title's when that has an image, else its
     *  group's. */
    private static String rankImageKey(Settings s, String group) {
        // The title key wins when it has an image; otherwise the group key is used, whether or not
        // it has one.
        String title = PrefixImage.titleKey(group);
        return s.prefixImage(title) != null ? title : PrefixImage.groupKey(group);
    }

    /** One tag per ladder: the first letter of its label, or its number when
     *  the label is empty or that letter is already taken. */
    static String[] ladderTags(List<Ladder> ladders) {
        // With labels Mining, Main and PvP the tags are M, 2 and P: the second M is taken, so its
        // number is used.
        String[] tags = new String[ladders.size()];
        Set<String> used = new HashSet<>();
        for (int i = 0; i < ladders.size(); i++) {
            String n = RankEngine.label(ladders.get(i));
            String tag = n.isEmpty() ? String.valueOf(i + 1) : n.substring(0, 1).toUpperCase(Locale.ROOT);
            tags[i] = used.add(tag) ? tag : String.valueOf(i + 1);
            // The numbered fallback is marked taken too, so a later label starting with that digit
            // gets its own number.
            used.add(tags[i]);
        }
        return tags;
    }

    /** One row of the PREFIXES list: a section heading, or a prefix. */
    private record PrefixLine(@org.jetbrains.annotations.Nullable String heading,
                              @org.jetbrains.annotations.Nullable AdminViewPacket.PrefixRow row) {}

    /**
     * The last lines built, the view they came from and the filter used; prefixLines returns them
     * while both match.
     */
    private java.util.List<PrefixLine> prefixLines = java.util.List.of();
    @org.jetbrains.annotations.Nullable private AdminViewPacket prefixLinesFor;
    private boolean prefixLinesFilter;

    /** The list's lines, rebuilt only when the data or the filter changes. */
    private java.util.List<PrefixLine> prefixLines(Settings s, AdminViewPacket v) {
        // The view is compared by identity, so each new view rebuilds the list.
        if (v == prefixLinesFor && onlyWithoutImage == prefixLinesFilter) {
            return prefixLines;
        }
        prefixLinesFor = v;
        prefixLinesFilter = onlyWithoutImage;
        // A LinkedHashMap keeps sections in the order their first prefix appears.
        Map<String, java.util.List<PrefixLine>> sections = new java.util.LinkedHashMap<>();
        for (AdminViewPacket.PrefixRow r : v.prefixes()) {
            if (onlyWithoutImage && s.prefixImage(r.key()) != null) {
                continue;
            }
            sections.computeIfAbsent(sectionOf(s, r.key()), k -> new java.util.ArrayList<>())
                    .add(new PrefixLine(null, r));
        }
        java.util.List<PrefixLine> lines = new java.util.ArrayList<>();
        sections.forEach((heading, rows) -> {
            lines.add(new PrefixLine(heading, null));
            lines.addAll(rows);
        });
        prefixLines = lines;
        return lines;
    }

    private static String sectionOf(Settings s, String key) {
        // group: keys go under groups and suffix: keys under suffixes; others go under their
        // ladder, or under awards when the group is on none.
        if (key.startsWith("group:")) {
            return Tr.t("prefixes.groups");
        }
        if (key.startsWith("suffix:")) {
            return Tr.t("prefixes.suffixes");
        }
        Ladder on = s.ladderOf(PrefixImage.groupOf(key));
        return on == null ? Tr.t("prefixes.awards")
                : Tr.t("prefixes.ladder", RankEngine.label(on).toUpperCase(Locale.ROOT));
    }

    /** Draw a prefix through the prefix font: its image where it has one, its
     *  text otherwise. Returns the drawn width. */
    private int drawPrefix(GuiGraphics g, Settings s, String key, String text, int x, int y,
                           float scale, int maxW) {
        // An empty key, or a key with no image, draws the prefix as plain text.
        PrefixImage img = key.isEmpty() ? null : s.prefixImage(key);
        return drawComponent(g, PrefixFont.component(img == null ? "" : img.id(), text), x, y, scale, maxW);
    }

    /**
     * Draw a chat component at a scale, cut to a pixel width first. Returns
     * the drawn width.
     */
    private int drawComponent(GuiGraphics g, net.minecraft.network.chat.Component c, int x, int y, float scale, int maxW) {
        return drawComponent(g, c, x, y, scale, maxW, false);
    }

    private int drawComponent(GuiGraphics g, net.minecraft.network.chat.Component c,
                              int x, int y, float scale, int maxW, boolean shadow) {
        // Cut to maxW divided by the scale, since the font works unscaled, then drawn at 0,0 under
        // the scale; the returned width is scaled back.
        FormattedText cut = f_96547_.m_92854_(c, (int) (maxW / scale));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280649_(f_96547_, net.minecraft.locale.Language.m_128107_().m_5536_(cut), 0, 0, TEXT, shadow);
        g.m_280168_().m_85849_();
        return (int) (f_96547_.m_92852_(cut) * scale);
    }

    /** The PREFIXES tab: every prefix found, by section, and for the chosen
     *  one its text, image, hover note, a chat preview and the image files. */
    private void drawPrefixes(GuiGraphics g, int x, int y, int mouseX, int mouseY, Settings s, AdminViewPacket v) {
        int lx = x + 8;
        int ly = y + 40;
        int lw = 200;
        int lh = 216;

        inset(g, lx, ly, lw, lh);
        java.util.List<PrefixLine> lines = prefixLines(s, v);
        // Rows 14 high: (216 - 2) / 14 = 15 rows.
        int visible = (lh - 2) / 14;
        prefixScroll = Mth.m_14045_(prefixScroll, 0, Math.max(0, lines.size() - visible));
        for (int i = 0; i < visible && i + prefixScroll < lines.size(); i++) {
            PrefixLine line = lines.get(i + prefixScroll);
            int ry = ly + 1 + i * 14;
            if (line.row() == null) {
                // The suffixes heading is violet and the others turquoise.
                text(g, clip(line.heading(), lw - 12, 0.6f), lx + 6, ry + 5,
                        line.heading().equals(Tr.t("prefixes.suffixes")) ? VIO : TQ, 0.6f);
                continue;
            }
            AdminViewPacket.PrefixRow r = line.row();
            boolean sel = r.key().equals(prefixChoice);
            boolean hover = mouseX >= lx && mouseX < lx + lw && mouseY >= ry && mouseY < ry + 14;
            if (sel) {
                g.m_280509_(lx + 1, ry, lx + lw - 1, ry + 14, 0x2219d3b0);
                g.m_280509_(lx + 1, ry, lx + 3, ry + 14, TQ);
            } else if (hover) {
                g.m_280509_(lx + 1, ry, lx + lw - 1, ry + 14, 0x14ffffff);
            }
            boolean image = s.prefixImage(r.key()) != null;
            // The prefix sits at the right, with a TEXT tag when it has no
            // image; the name takes what is left.
            int right = lx + lw - 6;
            // A prefix without an image gets a TEXT tag at the far right, and the prefix moves
            // left of it.
            if (!image) {
                textRight(g, Tr.t("tag.text"), right, ry + 5, MUTED, 0.5f);
                right -= (int) (f_96547_.m_92895_(Tr.t("tag.text")) * 0.5f) + 4;
            }
            float scale = image ? 1f : 0.75f;
            // Images draw at full size and text at 0.75; either is capped at 100 pixels.
            int pw = Math.min(100, (int) (f_96547_.m_92852_(PrefixFont.component(image ? s.prefixImage(r.key()).id() : "", r.text())) * scale));
            drawPrefix(g, s, r.key(), r.text(), right - pw, ry + (image ? 3 : 4), scale, 100);
            // A group's prefix is named by its group, others by their rank's name.
            String name = PrefixImage.isLuckPerms(r.key()) ? PrefixImage.groupOf(r.key())
                    : r.rankName().substring(r.rankName().indexOf(": ") + 1).strip();
            // A non-group name is the rank name after its first ": ", so "Mining: Gold" gives
            // Gold; with no ": " the whole name is kept.
            text(g, clip(name, right - pw - 6 - (lx + 8), 0.85f), lx + 8, ry + 3, sel ? TEXT : MUTED, 0.85f);
            // Settings are captured when drawn, and choosePrefix reads the image from them.
            hits.add(new Hit(lx, ry, lw, 14, () -> choosePrefix(s, r.key())));
        }
        if (lines.isEmpty()) {
            String msg = clip(Tr.t("no_prefixes"), lw - 12, 0.6f);
            text(g, msg, lx + 6, ly + 8, MUTED, 0.6f);
        }
        scrollbar(g, lx + lw, ly, lh, lines.size(), visible, prefixScroll);

        // Scan again for prefixes.
        button(g, lx, ly + lh + 6, 60, 13, Tr.t("refresh"), MUTED, () -> act("prefix-scan", ""));
        // Toggling the filter rebuilds the list, as prefixLines compares the filter too.
        chip(g, lx + 63, ly + lh + 6, 92, 13, Tr.t("only_without_image"), onlyWithoutImage, TQ, 0.6f,
                () -> onlyWithoutImage = !onlyWithoutImage);

        // ---- the chosen prefix ----
        int px = x + 216;
        int py = y + 40;
        int pw = 296;
        AdminViewPacket.PrefixRow chosen = null;
        // The chosen prefix is found by key in the view's list; if its key is not there, nothing
        // shows on the right.
        for (AdminViewPacket.PrefixRow r : v.prefixes()) {
            if (r.key().equals(prefixChoice)) {
                chosen = r;
            }
        }
        if (chosen == null) {
            if (v.prefixes().isEmpty()) {
                text(g, Tr.t("no_prefixes"), px + 4, py + 8, MUTED, 0.75f);
                text(g, clip(Tr.t("no_prefixes_how"), pw - 4, 0.6f), px + 4, py + 20, MUTED, 0.6f);
            } else {
                text(g, clip(Tr.t("pick_a_prefix"), pw, 0.75f), px + 4, py + 8, MUTED, 0.75f);
            }
            return;
        }

        String key = chosen.key();
        String group = PrefixImage.groupOf(key);
        PrefixImage img = s.prefixImage(key);
        boolean isGroup = PrefixImage.isLuckPerms(key);
        boolean isSuffix = key.startsWith("suffix:");
        // The title follows the same naming rule as the list rows.
        String title = isGroup ? group
                : chosen.rankName().substring(chosen.rankName().indexOf(": ") + 1).strip();

        text(g, clip(title.toUpperCase(Locale.ROOT), 150, 1f), px, py, TEXT, 1f);
        // Groups are not looked up on ladders, so a group's prefix always reads as a group's.
        Ladder on = isGroup ? null : s.ladderOf(group);
        String kind = isSuffix ? Tr.t("prefix_kind.suffix")
                : isGroup ? Tr.t("prefix_kind.group")
                : (on != null ? Tr.t("prefix_kind.rung", on.indexOf(group) + 1, RankEngine.label(on))
                : Tr.t("prefix_kind.award"));
        textRight(g, clip(kind, pw - 156, 0.6f), px + pw, py + 2, isSuffix ? VIO : MUTED, 0.6f);

        text(g, isSuffix ? Tr.t("suffix_text") : Tr.t("prefix_text"), px, py + 14, MUTED, 0.6f);
        inset(g, px, py + 21, 150, 13);
        // An empty key draws the prefix text, without its image.
        drawPrefix(g, s, "", chosen.text(), px + 4, py + 24, 0.85f, 142);
        // A group's prefix is changed in LuckPerms; others where their rank
        // or award is edited.
        if (isGroup) {
            text(g, clip(Tr.t("changed_in_luckperms"), pw - 156, 0.6f), px + 156, py + 25, MUTED, 0.6f);
        } else {
            // Editing jumps to where the prefix's text is set: LADDER with the rung selected, or
            // GROUPS with the award chosen.
            button(g, px + 156, py + 21, 74, 13, on != null ? Tr.t("edit_on_ladder") : Tr.t("edit_on_groups"), MUTED, () -> {
                if (on != null) {
                    selectedLadder = on.name();
                    selectedGroup = group;
                    switchTab(T_LADDER);
                } else {
                    groupChoice = group;
                    switchTab(T_GROUPS);
                }
            });
        }

        // The image at line size and at twice that.
        text(g, Tr.t("image"), px, py + 40, MUTED, 0.6f);
        inset(g, px, py + 47, pw, 26);
        if (img == null) {
            text(g, Tr.t("no_image_text_shows"), px + 6, py + 56, MUTED, 0.75f);
        } else {
            // The image at 1 then 2 scale; the widths place the labels after them.
            int w1 = drawPrefix(g, s, key, chosen.text(), px + 6, py + 56, 1f, 64);
            text(g, Tr.t("line_size"), px + 6 + w1 + 4, py + 57, MUTED, 0.5f);
            int x2 = px + 6 + w1 + 8 + (int) (f_96547_.m_92895_(Tr.t("line_size")) * 0.5f);
            int w2 = drawPrefix(g, s, key, chosen.text(), x2, py + 51, 2f, 128);
            text(g, Tr.t("times_two"), x2 + w2 + 4, py + 57, MUTED, 0.5f);
            // The file line shows only with more than 20 pixels to spare after the ×2 label.
            int room = px + pw - 6 - (x2 + w2 + 4 + (int) (f_96547_.m_92895_(Tr.t("times_two")) * 0.5f) + 6);
            if (room > 20) {
                textRight(g, clip(Tr.t("image_file", img.file(), img.width(), img.height()),
                        room, 0.6f), px + pw - 6, py + 51, MUTED, 0.6f);
                // Warn when the image's file is not in the folder.
                if (v.files().stream().noneMatch(f -> f.id().equals(img.id()))) {
                    // Warns when no file in the folder list has the image's id.
                    textRight(g, clip(Tr.t("not_in_folder"), room, 0.6f), px + pw - 6, py + 62, BAD, 0.6f);
                }
            }
        }

        // The note shown when hovering over the prefix.
        String note = s.prefixNote(key);
        // The key is captured now, so the note is saved to this prefix even if the list is
        // scrolled.
        field(g, px, py + 78, 196, Tr.t("hover_note"),
                note.isEmpty() ? Tr.t("hover_note_none") : note, () -> {
                    inputTarget = key;
                    openInput(Input.PREFIX_NOTE, note, Tr.t("hint.hover_note"));
                });
        text(g, clip(Tr.t("hover_note_where"), pw - 202, 0.5f), px + 202, py + 89, MUTED, 0.5f);

        // A chat line as it would print with this prefix or suffix and the
        // viewer's name.
        text(g, Tr.t("in_chat"), px, py + 103, MUTED, 0.6f);
        g.m_280509_(px, py + 110, px + pw, py + 123, 0x80_000000);
        // The viewer's own name, or a fixed name when the client has no player.
        String me = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_36316_().getName() : "Steve";
        // Without an image the text is parsed with Legacy; with one, PrefixFont builds it.
        net.minecraft.network.chat.Component piece = img == null
                ? Legacy.parse(chosen.text().strip())
                : PrefixFont.component(img.id(), chosen.text());
        // A suffix goes after the name, as <Name suffix>, and a prefix before it, as <prefix
        // Name>.
        net.minecraft.network.chat.Component chat = isSuffix
                ? net.minecraft.network.chat.Component.m_237113_("<" + me + " ").m_7220_(piece)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("> " + Tr.t("chat_hello")))
                : net.minecraft.network.chat.Component.m_237113_("<").m_7220_(piece)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" " + me + "> " + Tr.t("chat_hello")));
        drawComponent(g, chat, px + 4, py + 113, 1f, pw - 8, true);
        drawFiles(g, px, py + 130, pw, mouseX, mouseY, s, v, key, img);
    }

    private void choosePrefix(Settings s, String key) {
        // The note is about one prefix: walking away from a half typed one
        // must not carry it over and save it somewhere it was not meant.
        if (inputMode == Input.PREFIX_NOTE && !key.equals(prefixChoice)) {
            // Closes the note box only when switching to a different prefix.
            closeInput();
        }
        prefixChoice = key;
        PrefixImage img = s.prefixImage(key);
        // The file of the current image is preselected so USE IMAGE starts disabled.
        fileChoice = img == null ? null : img.file();
        armed = null;
    }

    /** The images folder, so that the file for a prefix is picked from a list
     *  of what is actually there and told how big it is. */
    private void drawFiles(GuiGraphics g, int px, int fy, int pw, int mouseX, int mouseY, Settings s,
                           AdminViewPacket v, String key, @org.jetbrains.annotations.Nullable PrefixImage img) {
        text(g, Tr.t("files_in_folder"), px, fy, TQ, 0.6f);
        int ly = fy + 8;
        int lh = 62;
        inset(g, px, ly, pw, lh);

        List<AdminViewPacket.FileRow> files = v.files();
        // Rows 12 high: 62 / 12 = 5 rows.
        int visible = lh / 12;
        fileScroll = Mth.m_14045_(fileScroll, 0, Math.max(0, files.size() - visible));

        for (int i = 0; i < visible && i + fileScroll < files.size(); i++) {
            AdminViewPacket.FileRow f = files.get(i + fileScroll);
            int ry = ly + 1 + i * 12;
            // A file with a problem is drawn in red, cannot be picked and has no hit.
            boolean usable = f.problem().isEmpty();
            boolean sel = usable && f.name().equals(fileChoice);
            boolean hover = usable && mouseX >= px && mouseX < px + pw && mouseY >= ry && mouseY < ry + 12;

            if (sel) {
                g.m_280509_(px + 1, ry, px + pw - 1, ry + 12, 0x2219d3b0);
                g.m_280509_(px + 1, ry, px + 3, ry + 12, TQ);
            } else if (hover) {
                g.m_280509_(px + 1, ry, px + pw - 1, ry + 12, 0x14ffffff);
            }

            if (usable) {
                drawComponent(g, PrefixFont.component(f.id(), ""), px + 6, ry + 2, 1f, 64);
                text(g, clip(f.name(), 110, 0.75f), px + 6 + 68, ry + 3, sel ? TEXT : MUTED, 0.75f);
                text(g, f.width() + " x " + f.height(), px + 6 + 68 + 114, ry + 3, MUTED, 0.5f);

                // Where the file is already used: here, or on which rank.
                String tag = "";
                int colour = MUTED;
                // A file in use here is tagged so; otherwise the first image using it names its
                // rank.
                if (img != null && img.id().equals(f.id())) {
                    tag = Tr.t("in_use_here");
                    colour = TQ;
                } else {
                    for (var e : s.prefixImages().entrySet()) {
                        if (e.getValue().id().equals(f.id())) {
                            tag = Tr.t("on_rank", PrefixImage.groupOf(e.getKey()));
                            break;
                        }
                    }
                }
                textRight(g, clip(tag, pw - 230, 0.5f), px + pw - 6, ry + 4, colour, 0.5f);
                // Picking a file only remembers its name; nothing is sent until USE IMAGE.
                hits.add(new Hit(px, ry, pw, 12, () -> fileChoice = f.name()));
            } else {
                text(g, clip(f.name(), 110, 0.75f), px + 6 + 68, ry + 3, BAD, 0.75f);
                textRight(g, clip(f.problem(), pw - 196, 0.5f), px + pw - 6, ry + 4, BAD, 0.5f);
            }
        }
        if (files.isEmpty()) {
            text(g, clip(Tr.t("no_files"), pw - 12, 0.6f), px + 6, ly + 6, MUTED, 0.6f);
        }
        scrollbar(g, px + pw, ly, lh, files.size(), visible, fileScroll);

        int by = ly + lh + 5;
        AdminViewPacket.FileRow picked = null;
        // The choice counts only for a listed file without a problem.
        for (AdminViewPacket.FileRow f : files) {
            if (f.name().equals(fileChoice) && f.problem().isEmpty()) {
                picked = f;
            }
        }
        // USE IMAGE is live only when a file is picked and differs from the current image.
        boolean canUse = picked != null && (img == null || !img.id().equals(picked.id()));
        AdminViewPacket.FileRow use = picked;
        button(g, px, by, 70, 13, Tr.t("use_image"), canUse ? TQ : LINE, canUse
                ? () -> send(AdminActionPacket.of("prefix-set", key, use.name())) : null);
        // Clearing returns the prefix to its text and is live only when it has an image.
        button(g, px + 73, by, 84, 13, Tr.t("show_text_again"), img != null ? BAD : LINE,
                img != null ? () -> act("prefix-clear", key) : null);
        String hint = picked == null && !files.isEmpty() ? Tr.t("pick_a_file") : Tr.t("saved_for_every_server");
        text(g, clip(hint, pw - 164, 0.6f), px + 164, by + 3, MUTED, 0.6f);
    }

    // ---- tab: OPTIONS ----------------------------------------------------

    private void drawOptions(GuiGraphics g, int x, int y, Settings s, AdminViewPacket v) {
        int px = x + 8;
        int py = y + 40;
        int w = W - 16;

        // The target is set around openInput, as with every OPTION field.
        field(g, px, py, 150, Tr.t("luckperms_track"), s.track(), () -> {
            inputTarget = "track";
            openInput(Input.OPTION, s.track(), Tr.t("the_track_name_in_luckperms"));
            inputTarget = "track";
        });

        text(g, Tr.t("announce_rank_ups"), px + 160, py, MUTED, 0.6f);
        int ax = px + 160;
        for (Settings.Announce a : Settings.Announce.values()) {
            String name = a.name().toLowerCase(Locale.ROOT);
            // Each announce mode gets a chip, lit for the current one; the network mode is violet.
            chip(g, ax, py + 7, 50, 13, Tr.t("announce." + name), s.announce() == a, a == Settings.Announce.NETWORK ? VIO : TQ, 0.6f,
                    () -> send(AdminActionPacket.of("option", "announce", name)));
            ax += 53;
        }

        text(g, Tr.t("tell_other_servers"), px + 330, py, MUTED, 0.6f);
        // Like the other on and off pairs, each chip sends its own value.
        chip(g, px + 330, py + 7, 30, 13, Tr.t("on"), s.tellOtherServers(), TQ, 0.6f,
                () -> send(AdminActionPacket.of("option", "tellservers", "true")));
        chip(g, px + 363, py + 7, 30, 13, Tr.t("off"), !s.tellOtherServers(), TQ, 0.6f,
                () -> send(AdminActionPacket.of("option", "tellservers", "false")));

        field(g, px, py + 28, 150, Tr.t("kill_cooldown_minutes"), String.valueOf(s.killCooldownMinutes()), () -> {
            inputTarget = "cooldown";
            openInput(Input.OPTION, String.valueOf(s.killCooldownMinutes()), Tr.t("minutes_before_the_same_victim_counts_again"));
            inputTarget = "cooldown";
        });

        field(g, px + 160, py + 28, 100, Tr.t("title_priority"), String.valueOf(s.titlePriority()), () -> {
            inputTarget = "titlepriority";
            openInput(Input.OPTION, String.valueOf(s.titlePriority()), Tr.t("luckperms_prefix_priority_for_titles"));
            inputTarget = "titlepriority";
        });

        text(g, Tr.t("seasonal_rewards"), px + 270, py + 28, MUTED, 0.6f);
        chip(g, px + 270, py + 35, 60, 13, Tr.t("each_season"), s.rewardsAgainEachSeason(), TQ, 0.6f, () -> send(AdminActionPacket.of("option", "rewardsagain", "true")));
        chip(g, px + 333, py + 35, 40, 13, Tr.t("once"), !s.rewardsAgainEachSeason(), TQ, 0.6f, () -> send(AdminActionPacket.of("option", "rewardsagain", "false")));

        // Whether chat lines show prefixes.
        text(g, Tr.t("prefixes_in_chat"), px + 384, py + 28, MUTED, 0.6f);
        chip(g, px + 384, py + 35, 30, 13, Tr.t("on"), s.showPrefixes(), TQ, 0.6f, () -> send(AdminActionPacket.of("option", "showprefixes", "true")));
        chip(g, px + 417, py + 35, 30, 13, Tr.t("off"), !s.showPrefixes(), TQ, 0.6f, () -> send(AdminActionPacket.of("option", "showprefixes", "false")));

        // ---- setup and moving the config between servers ---------------
        int by = py + 60;
        // Making the track needs two clicks within five seconds.
        dangerButton(g, px, by, 150, 13, Tr.t("make_track_in_luckperms"), "make-track", () -> act("make-track", ""));
        text(g, clip(Tr.t("makes_the_track_and_missing_groups"), 200, 0.6f), px + 156, by + 3, MUTED, 0.6f);

        // exporting decides whether the typed name is written or read.
        button(g, px, by + 18, 72, 13, Tr.t("export"), TQ, () -> {
            exporting = true;
            openInput(Input.FILE, "", Tr.t("file_name_enter_writes_config_bsp_rankup"));
        });
        button(g, px + 76, by + 18, 72, 13, Tr.t("import"), TQ, () -> {
            exporting = false;
            openInput(Input.FILE, "", Tr.t("file_name_enter_reads_config_bsp_rankup"));
        });
        text(g, Tr.t("files_live_in_config_bsp_rankup"), px + 156, by + 21, MUTED, 0.6f);

        // ---- what the server reports -----------------------------------
        int iy = by + 42;
        inset(g, px, iy, w, 60);
        int ly = iy + 4;
        // Lines are 9 pixels apart from iy + 4; after the line at iy + 49 the loop stops, so at
        // most six show.
        for (String line : v.info()) {
            text(g, clip(line, w - 12, 0.6f), px + 6, ly, MUTED, 0.6f);
            ly += 9;
            if (ly > iy + 52) {
                break;
            }
        }

        // ---- RESET ALL -------------------------------------------------
        // Two steps: the button asks, the server sends a code, and the code
        // has to be typed back. The button never does the thing.
        int ry = iy + 70;
        // While a code is pending the box shows it with its seconds left and a cancel; onView has
        // already opened the box to type it.
        if (!v.resetCode().isEmpty()) {
            frame(g, px, ry, w, 36, BAD);
            text(g, Tr.t("reset_everyone_code", v.resetCode(), v.resetSeconds()), px + 6, ry + 5, BAD, 0.75f);
            text(g, Tr.t("every_players_counts_bonus_and_rank_are_forgotten"), px + 6, ry + 16, MUTED, 0.6f);
            button(g, px + w - 50, ry + 4, 46, 12, Tr.t("cancel"), MUTED, () -> act("reset-all-cancel", ""));
        } else {
            // Only asks for a code; the reset itself needs that code sent back.
            button(g, px, ry, 120, 13, Tr.t("reset_everyone"), BAD, () -> act("reset-all-request", ""));
            text(g, Tr.t("asks_for_a_code_first"), px + 126, ry + 3, MUTED, 0.6f);
        }
    }

    // ---- the input row ---------------------------------------------------

    private void drawInput(GuiGraphics g, int x, int y) {
        // The box follows this frame's state, so ending a mode hides it without a layout.
        boolean show = inputMode != Input.NONE || browsing;
        input.m_94194_(show);
        if (!show) {
            return;
        }
        int ix = x + 180;
        int iy = y + H - 34;
        g.m_280509_(ix, iy, ix + 332, iy + 16, INSET);
        // A gold frame marks the search; turquoise marks a value to enter.
        frame(g, ix, iy, 332, 16, browsing && browseItem == null ? GOLD : TQ);
        input.m_252865_(ix + 4);
        input.m_253211_(iy + 4);
        input.m_93674_(324);
        // The Enter and ESC hint shows only for a mode, not for the search.
        if (inputMode != Input.NONE) {
            text(g, Tr.t("enter_applies_esc_cancels"), x + 10, y + H - 12, MUTED, 0.6f);
        }
    }

    // ---- mouse -----------------------------------------------------------

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // The input box is a widget too.
        if (super.onClick(mx, my, button)) {
            // The super call handles HoloScreen's own click first, such as the input box.
            return true;
        }
        // Topmost first: where areas overlap, the one drawn last is the one
        // that was clicked.
        for (int i = hits.size() - 1; i >= 0; i--) {
            // Later hits are drawn over earlier ones, so scanning backwards finds the one on top,
            // and the browser's catch-all wins inside its area.
            Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                h.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        int x = left();
        int y = top();
        // Only the sign counts: each wheel event moves one row, whatever its size.
        int step = (int) Math.signum(delta);

        // While the browser is open every wheel scrolls its grid.
        if (browsing) {
            browseScroll -= step;
            return true;
        }
        // On PREFIXES the left side scrolls the list, the right the files.
        if (tab == T_PREFIXES) {
            // The left list ends at x + 208, so anything right of x + 216 scrolls the files.
            if (mx < x + 216) {
                prefixScroll -= step;
            } else {
                fileScroll -= step;
            }
            return true;
        }
        // Over the left column: the rungs, the players or the groups. A wheel
        // over the chips or the search box does nothing.
        if (tab != T_SIGNALS && mx >= x + 8 && mx < x + 8 + 164 && my >= y + 40 && my < y + 40 + 214) {
            // A wheel over the ladder chips or strip is used up without scrolling.
            if (tab == T_LADDER && my >= y + 88 + chipShift) {
                listScroll -= step;
            } else if (tab == T_PLAYERS && my >= y + 56) {
                playerScroll -= step;
            } else if (tab == T_GROUPS && my >= y + 56) {
                groupScroll -= step;
            }
            return true;
        }
        // On SIGNALS the wheel anywhere scrolls the rows.
        if (tab == T_SIGNALS) {
            signalScroll -= step;
            return true;
        }
        if (tab == T_PLAYERS && mx >= x + 180) {
            // From the counts list down the wheel scrolls the counts, above
            // it the ladder lines.
            if (my >= countsTop) {
                // countsTop comes from the last drawn frame, so this matches where the counts box
                // was.
                countScroll -= step;
            } else {
                ladderLineScroll -= step;
            }
            return true;
        }
        if ((tab == T_LADDER || tab == T_GROUPS) && mx >= x + 180) {
            // On the right of LADDER and GROUPS the wheel scrolls the rewards.
            rewardScroll -= step;
            return true;
        }
        // Anything not handled above goes to HoloScreen.
        return super.onScroll(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are caught only while a mode or the browser is open and the box has focus.
        if (inputMode != Input.NONE || browsing) {
            if (input.m_93696_()) {
                // 257 and 335 submit; while browsing with no mode they are used up and nothing is
                // sent.
                if (keyCode == 257 || keyCode == 335) {
                    if (inputMode != Input.NONE) {
                        submitInput();
                    }
                    return true;
                }
                // 256 closes the box and the browser; closing the reset box also tells the server
                // to drop the code.
                if (keyCode == 256) {
                    if (inputMode == Input.RESET_CODE) {
                        act("reset-all-cancel", "");
                    }
                    closeInput();
                    browsing = false;
                    browseItem = null;
                    return true;
                }
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing the screen cancels a reset that is still waiting.
        if (view() != null && !view().resetCode().isEmpty()) {
            // Sent whenever the view still holds a code, so it cannot be typed in later.
            act("reset-all-cancel", "");
        }
        super.m_7379_();
    }
}
