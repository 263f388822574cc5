package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.settings.PrefixImage;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for prefixes and suffixes drawn around a player's name: how a formatted text is split into known
 * pieces, how the pieces are drawn, the hover notes kept in the shared settings, and names drawn again when
 * LuckPerms' groups change.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class SuffixGameTests {

    /** The empty structure every test here runs in. */
    private static final String EMPTY = "empty";

    /**
     * Four distinct images, so a check can tell which source's image was drawn. The sizes are only
     * carried along here; no check reads them.
     */
    private static final PrefixImage ADMIN = new PrefixImage("a".repeat(40), "admin.png", 46, 9);
    private static final PrefixImage LEGEND = new PrefixImage("b".repeat(40), "legend.png", 48, 9);
    private static final PrefixImage REAVER = new PrefixImage("c".repeat(40), "totem_reaver.png", 9, 9);
    private static final PrefixImage FOUNDER = new PrefixImage("d".repeat(40), "founder.png", 9, 9);

    // =========================================================================
    //  Splitting a formatted prefix into the pieces RankUp knows, and drawing them
    // =========================================================================

    @GameTest(m_177046_ = EMPTY)
    public void a_formatted_prefix_splits_into_the_pieces_rankup_knows(GameTestHelper h) {
        // A title and a group print the same text; the title is listed first.
        List<PrefixDisplay.Source> known = PrefixDisplay.longestFirst(List.of(
                new PrefixDisplay.Source("group:admin", "&8[&c&lAdmin&8]", "admin", ADMIN, ""),
                new PrefixDisplay.Source("title:warden", "&8[&3Warden&8]", "Warden", null, ""),
                new PrefixDisplay.Source("group:legend", "&8[&c&lLegend&8]", "legend", LEGEND, ""),
                new PrefixDisplay.Source("group:war", "&8[&3War", "war", null, ""),
                new PrefixDisplay.Source("group:copy", "&8[&3Warden&8]", "copy", null, "")));

        // One source is kept per text: the first listed.
        h.m_246336_(known.size() == 4
                && known.stream().filter(s -> s.text().equals("&8[&3Warden&8]")).findFirst().get().key()
                        .equals("title:warden"),
                "one piece per text, the first listed (a title before a group): " + known);
        // On the same text, a source with an image wins over one without.
        List<PrefixDisplay.Source> imaged = PrefixDisplay.longestFirst(List.of(
                new PrefixDisplay.Source("title:warden", "&8[&3Warden&8]", "Warden", null, ""),
                new PrefixDisplay.Source("group:warden", "&8[&3Warden&8]", "warden", ADMIN, "")));
        // The title is listed first and would win the first-listed rule. The group's source wins
        // here only because it has an image and the title has none.
        h.m_246336_(imaged.size() == 1 && imaged.get(0).key().equals("group:warden"),
                "the same text: a title without an image gives way to the group's prefix that has one (AU-2c): "
                        + imaged);

        // The spaces between and after the known texts become pieces of their own.
        String name = "&8[&c&lAdmin&8] &8[&c&lLegend&8] ";
        // The known list has four sources, because the group:copy duplicate was dropped. The two
        // spaces are not known texts, so they come back as pieces with no source.
        List<PrefixDisplay.Piece> pieces = PrefixDisplay.split(name, known);
        h.m_246336_(pieces.size() == 4
                        && "group:admin".equals(key(pieces.get(0)))
                        && pieces.get(1).text().equals(" ") && key(pieces.get(1)) == null
                        && "group:legend".equals(key(pieces.get(2)))
                        && pieces.get(3).text().equals(" "),
                "staff tag, spacer, ladder tag, end spacer: " + pieces);

        // The longest known text wins over one it starts with.
        List<PrefixDisplay.Piece> longest = PrefixDisplay.split("&8[&3Warden&8]", known);
        // "&8[&3War" (group:war) is a known text that "&8[&3Warden&8]" starts with. Only the
        // longer match may be taken, or the rest would be left as stray text.
        h.m_246336_(longest.size() == 1 && "title:warden".equals(key(longest.get(0))),
                "the longest known text wins over one it starts with: " + longest);

        // A prefix that isn't known stays plain text — its own color codes and all.
        List<PrefixDisplay.Piece> other = PrefixDisplay.split("&7[VIP] &8[&c&lAdmin&8]", known);
        // Unknown text, its trailing space included, stays one plain piece up to where a known
        // text begins. It is not broken at the space.
        h.m_246336_(other.size() == 2 && key(other.get(0)) == null && other.get(0).text().equals("&7[VIP] ")
                        && "group:admin".equals(key(other.get(1))),
                "text RankUp doesn't know stays as text: " + other);

        // The console reads the whole prefix as text.
        MutableComponent drawn = PrefixDisplay.draw(pieces, false);
        // Drawn for the console, the & codes are gone from the string. Each image piece still
        // reads as its text, so "[Admin] [Legend] " keeps both spaces.
        h.m_246336_(drawn.getString().equals("[Admin] [Legend] "),
                "the console reads the whole prefix: '" + drawn.getString() + "'");

        // Pieces with an image are drawn as image placeholders, followed by one real space.
        h.m_246336_(drawn.m_7360_().size() == 3
                        && imageKey(drawn.m_7360_().get(0)) != null
                        && imageKey(drawn.m_7360_().get(1)) != null
                        && drawn.m_7360_().get(2).getString().equals(" "),
                "image, image, a space before the name: " + drawn.m_7360_());

        // A lone image gets the same real space after it.
        MutableComponent lone = PrefixDisplay.draw(PrefixDisplay.split("&8[&c&lLegend&8]", known), false);
        // Two siblings: the image and one real space. This matches the trailing space the split
        // produces.
        h.m_246336_(lone.getString().equals("[Legend] ") && lone.m_7360_().size() == 2,
                "a lone image gets a real space after it: " + lone.m_7360_());

        // Warden has no image, so it is drawn as its text. The check expects a space after it, the
        // same as after an image.
        MutableComponent text = PrefixDisplay.draw(PrefixDisplay.split("&8[&3Warden&8]", known), false);
        h.m_246336_(text.getString().equals("[Warden] "),
                "a piece without an image is its text, then a space: '" + text.getString() + "'");
        h.m_177412_();
    }

    // =========================================================================
    //  A suffix is drawn after the name, with its text and its note on hover
    // =========================================================================

    @GameTest(m_177046_ = EMPTY)
    public void a_formatted_suffix_draws_after_the_name_with_its_notes(GameTestHelper h) {
        // Suffix sources carry a note as their last value. Founder's note is empty, Bulwark's is
        // not.
        List<PrefixDisplay.Source> known = PrefixDisplay.longestFirst(List.of(
                new PrefixDisplay.Source("suffix:totem_reaver", "&5✦ Totem Reaver", "totem_reaver", REAVER,
                        "Most totems stolen in a season"),
                new PrefixDisplay.Source("suffix:founder", "&e✦ Founder", "founder", FOUNDER, ""),
                // A suffix without an image, but with a note.
                new PrefixDisplay.Source("suffix:bulwark", "&3✦ Bulwark", "bulwark", null,
                        "Your totem survives 25 steal attempts")));

        // Two suffixes in a row, each drawn as its image.
        List<PrefixDisplay.Piece> pieces = PrefixDisplay.split(" &5✦ Totem Reaver &e✦ Founder", known);
        // The second argument is true here, drawing the pieces as a suffix rather than a prefix.
        MutableComponent both = PrefixDisplay.draw(pieces, true);
        // The console string keeps the leading space and the space between the two suffixes.
        h.m_246336_(both.getString().equals(" ✦ Totem Reaver ✦ Founder"),
                "the console reads every suffix: '" + both.getString() + "'");

        List<Component> parts = both.m_7360_();
        // Only three siblings: the leading space and two icons. The space between the suffixes is
        // not drawn as a sibling of its own.
        h.m_246336_(parts.size() == 3
                        && parts.get(0).getString().equals(" ")
                        && imageKey(parts.get(1)) != null && imageKey(parts.get(2)) != null,
                "a space after the name, then two icons one pixel apart: " + parts);

        // The hover text holds both the suffix's text, stripped of codes, and its note.
        Component hover = hoverOf(parts.get(1));
        h.m_246336_(hover != null
                        && hover.getString().contains("✦ Totem Reaver")
                        && hover.getString().contains("Most totems stolen in a season"),
                "hovering an icon shows its text and its note (D94): " + hover);

        // A suffix with no leading space gets one put in front of it.
        MutableComponent bare = PrefixDisplay.draw(PrefixDisplay.split("&3✦ Bulwark", known), true);
        // Without a leading space the suffix would run into the name. One is added in front.
        h.m_246336_(bare.getString().equals(" ✦ Bulwark"),
                "a suffix without a leading space gets one: '" + bare.getString() + "'");
        // Sibling 0 is the added space and sibling 1 is Bulwark, which has no image. A piece drawn
        // as text still carries its note on hover.
        Component noted = hoverOf(bare.m_7360_().get(1));
        h.m_246336_(noted != null && noted.getString().contains("25 steal attempts"),
                "text with a note shows it on hover too: " + noted);
        h.m_177412_();
    }

    // =========================================================================
    //  A note lives in the shared settings next to its suffix's image, and is
    //  set, refused and taken away through the admin edits
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "suffix-settings")
    public void hover_notes_are_kept_shared_and_checked(GameTestHelper h) throws IOException {
        // The surrounding spaces are there to show that notes are stored trimmed.
        Settings s = Settings.defaults().toBuilder()
                .prefixNote("suffix:headhunter", "  Most player kills in a season ")
                .prefixImage("suffix:headhunter", REAVER)
                .build();
        // A key with no note reads as an empty string, not null.
        h.m_246336_(s.prefixNote("suffix:headhunter").equals("Most player kills in a season")
                && s.prefixNote("group:admin").isEmpty(), "a note is kept trimmed; none is empty");

        // A round trip through JSON must keep both the notes map and the suffix image.
        Settings back = SettingsFiles.fromJson(SettingsFiles.toJson(s));
        h.m_246336_(back.prefixNotes().equals(s.prefixNotes())
                        && REAVER.equals(back.prefixImage("suffix:headhunter")),
                "notes and suffix images survive the shared JSON: " + back.prefixNotes());

        // A blank note is no note at all.
        h.m_246336_(back.toBuilder().prefixNote("suffix:headhunter", " ").build().prefixNotes().isEmpty(),
                "a blank note takes it away");

        // suffix:<group> is a key that belongs to LuckPerms, like group:<group>.
        h.m_246336_(PrefixImage.isKey("suffix:x") && PrefixImage.isLuckPerms("suffix:x")
                        && PrefixImage.isLuckPerms("group:x") && !PrefixImage.isLuckPerms("title:x"),
                "suffix:<group> is a key, and LuckPerms' own");

        // The ledger's settings are shared server state. They are saved here and put back in
        // finally, so later tests see the same settings.
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        Settings before = ledger.settings();
        String group = "ru_sf_notes";
        LuckPerms lp = LuckPermsProvider.get();
        try {
            // The group must exist in LuckPerms, because a suffix: key for a group it lacks is
            // refused (see below).
            lp.getGroupManager().createAndLoadGroup(group).join();

            h.m_246336_(AdminEdits.prefixNote(server, "suffix:" + group, "Earned by testing").ok()
                            && ledger.settings().prefixNote("suffix:" + group).equals("Earned by testing"),
                    "a note is set");

            // A note of 121 characters is over the limit.
            h.m_277053_(AdminEdits.prefixNote(server, "suffix:" + group, "x".repeat(121)).ok(),
                    "a note over the limit is refused");
            h.m_277053_(AdminEdits.prefixNote(server, "suffix:ru_sf_no_such_group", "x").ok(),
                    "a group LuckPerms doesn't have is refused");
            // A key needs its kind before the colon. A bare "warden" names nothing.
            h.m_277053_(AdminEdits.prefixNote(server, "warden", "x").ok(),
                    "a bare name is not a key");

            // Keys match in any case.
            h.m_246336_(AdminEdits.prefixNote(server, "SUFFIX:" + group.toUpperCase(), "").ok()
                            && ledger.settings().prefixNote("suffix:" + group).isEmpty(),
                    "an empty note takes it away, keys in any case");
            // Taking away a note that isn't there reports failure instead of succeeding quietly.
            h.m_277053_(AdminEdits.prefixNote(server, "suffix:" + group, "").ok(),
                    "nothing to take away twice");

            ServerPlayer ada = TestPlayers.mockServerPlayer(h);
            h.m_246336_(AdminSync.apply(ada, AdminActionPacket.of(
                                    "prefix-note", "suffix:" + group, "From the screen")).ok()
                            && ledger.settings().prefixNote("suffix:" + group).equals("From the screen"),
                    "the screen's note action sets it");

            // Once the group is gone, its note can only be taken away.
            ada.m_146870_();
            // With the group gone, setting a note must fail, but clearing one must still work.
            // Otherwise a stale note could never be removed.
            lp.getGroupManager().deleteGroup(lp.getGroupManager().getGroup(group)).join();
            h.m_277053_(AdminEdits.prefixNote(server, "suffix:" + group, "x").ok(),
                    "no new note for a group that is gone");
            h.m_246336_(AdminEdits.prefixNote(server, "suffix:" + group, "").ok()
                            && ledger.settings().prefixNote("suffix:" + group).isEmpty(),
                    "a note whose group is gone is taken away");
        } finally {
            // Runs even when a check throws. Deleting the fixed-name group lets a rerun start
            // without it.
            ledger.set(before);
            Group g = lp.getGroupManager().getGroup(group);
            if (g != null) {
                lp.getGroupManager().deleteGroup(g).join();
            }
        }
        h.m_177412_();
    }

    // =========================================================================
    //  A player's own suffix shows after their name — from the group
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "suffix-live", m_177042_ = 200)
    public void a_players_suffix_shows_after_their_name(GameTestHelper h) {
        // Passes rather than fails when LuckPerms is absent, so the suite runs on servers without
        // it.
        if (!LuckPermsBridge.isPresent()) { // nothing to test without LuckPerms
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        Settings before = ledger.settings();
        String group = "ru_sf_reaver";

        ServerPlayer ada = TestPlayers.mockServerPlayer(h);
        UUID id = ada.m_20148_();
        String name = ada.m_36316_().getName();
        LuckPerms lp = LuckPermsProvider.get();
        try {
            // The group carries a suffix of its own.
            Group g = lp.getGroupManager().createAndLoadGroup(group).join();
            // The weight 70 is expected back unchanged in the record read from groupSuffixes.
            g.data().add(SuffixNode.builder("&5✦ Reaver.1", 70).build());
            lp.getGroupManager().saveGroup(g).join();
            // Dropped before reading, so the next read of group suffixes picks up the suffix just
            // saved.
            PrefixDisplay.forgetGroups();
            h.m_246336_(PrefixDisplay.groupSuffixes().get(group)
                            .equals(new LuckPermsBridge.Prefix(70, "&5✦ Reaver.1")),
                    "a group's own suffix is read: " + PrefixDisplay.groupSuffixes().get(group));

            // An empty map is passed in as the second argument. The group's suffix alone must
            // yield a source flagged as a suffix.
            h.m_246336_(PrefixDisplay.sources(ledger.settings(), Map.of(), PrefixDisplay.groupSuffixes())
                            .stream().anyMatch(s -> s.key().equals("suffix:" + group) && s.suffix()),
                    "PREFIXES lists it as a suffix");

            // Waits for LuckPerms to finish adding the group before the player is redrawn.
            h.m_246336_(LuckPermsBridge.addGroup(id, group).join() == LuckPermsBridge.Added.ADDED,
                    "the player joins the group");
            PrefixDisplay.refresh(ada);

            h.m_246336_(PrefixDisplay.shownSuffix(ada).equals("&5✦ Reaver.1"),
                    "LuckPerms' suffix for the player: " + PrefixDisplay.shownSuffix(ada));

            // The suffix follows the name after a space, in the display name and in the tab list.
            h.m_246336_(ada.m_5446_().getString().equals(name + " ✦ Reaver.1"),
                    "the suffix after the name, a space between: " + ada.m_5446_().getString());
            // The tab list name may be null, so that is checked before reading it.
            Component tab = ada.m_8957_();
            h.m_246336_(tab != null && tab.getString().endsWith(name + " ✦ Reaver.1"),
                    "and in the tab list: " + tab);

            // The switch covers the suffix too: off, the name goes out bare.
            h.m_246336_(AdminEdits.optionShowPrefixes(server, false).ok(), "switched off");
            PrefixDisplay.refresh(ada);
            h.m_246336_(ada.m_5446_().getString().equals(name),
                    "the switch covers suffixes too: " + ada.m_5446_().getString());
        } finally {
            // Cleanup order: settings first, then what was read of the groups, then the user and
            // group in LuckPerms. Nothing read stays behind for the next test.
            ledger.set(before);
            PrefixDisplay.forgetGroups();
            User user = lp.getUserManager().getUser(id);
            if (user != null) {
                lp.getUserManager().cleanupUser(user);
            }
            Group g = lp.getGroupManager().getGroup(group);
            if (g != null) {
                lp.getGroupManager().deleteGroup(g).join();
            }
            ada.m_146870_();
        }
        h.m_177412_();
    }

    // =========================================================================
    //  The cache that splits a prefix has a size limit
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "suffix-cache")
    public void the_split_cache_stays_small(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Every prefix here is new, so each split is added to the cache.
        for (int i = 0; i < 1074; i++) {
            // Each of the 1074 prefixes is new, which is 50 more than the 1024 limit.
            PrefixDisplay.pieces(server, "&7[Tag " + i + "] ", false);
            // Checked after every split, so going past 1024 at any step fails the test, not just
            // at the end.
            h.m_246336_(PrefixDisplay.splitsKept() <= 1024,
                    "never more than 1024 splits kept (AU-2c): " + PrefixDisplay.splitsKept());
        }
        // A prefix split again after the cache restarted comes out the same.
        h.m_246336_(PrefixDisplay.pieces(server, "&7[Tag 1] ", false).get(0).text().equals("&7[Tag 1] "),
                "a split made again after the cache restarted");
        h.m_177412_();
    }

    // =========================================================================
    //  A change to the groups read elsewhere still makes the name check
    //  draw the name again
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "suffix-redraw", m_177042_ = 400)
    public void a_group_change_read_elsewhere_still_redraws_names(GameTestHelper h) {
        if (!LuckPermsBridge.isPresent()) { // nothing to test without LuckPerms
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        Settings before = ledger.settings();
        String plain = "ru_sf_rd_plain";
        String pictured = "ru_sf_rd_pictured";

        ServerPlayer ada = TestPlayers.mockServerPlayer(h);
        UUID id = ada.m_20148_();
        LuckPerms lp = LuckPermsProvider.get();
        try {
            // A group with a prefix of its own and no image.
            Group a = lp.getGroupManager().createAndLoadGroup(plain).join();
            a.data().add(PrefixNode.builder("&7[RD]", 55).build());
            lp.getGroupManager().saveGroup(a).join();
            // A group with an image set but no prefix yet.
            lp.getGroupManager().createAndLoadGroup(pictured).join();
            // The image is stored under the group's key before the group has any prefix.
            ledger.update(b -> b.prefixImage(PrefixImage.groupKey(pictured), ADMIN));

            h.m_246336_(LuckPermsBridge.addGroup(id, plain).join() == LuckPermsBridge.Added.ADDED,
                    "the player joins the group without an image");
            // Dropped before the first draw, so the plain group's new prefix is read.
            PrefixDisplay.forgetGroups();
            PrefixDisplay.refresh(ada);
            // The plain group's prefix has no image, so it is drawn as "[RD]" followed by a space.
            h.m_246336_(!hasImage(ada.m_5446_()) && ada.m_5446_().getString().startsWith("[RD] "),
                    "drawn as text first: " + ada.m_5446_().getString());

            // The pictured group gains the same prefix, and the group prefixes are read before any name
            // is drawn again.
            Group b = lp.getGroupManager().getGroup(pictured);
            // The same text and weight as the plain group. Both sources now share one text, and
            // the pictured group's source has the image.
            b.data().add(PrefixNode.builder("&7[RD]", 55).build());
            lp.getGroupManager().saveGroup(b).join();
            // The new prefix is read here, before checkNames runs. By the time the name check
            // looks, the change has already been seen. It must still draw the name again, not
            // conclude that nothing changed.
            PrefixDisplay.forgetGroups();
            h.m_246336_(PrefixDisplay.groupPrefixes().containsKey(pictured),
                    "the screen's read saw the new prefix");

            // The name check notices the change and draws the name again, now with the image.
            PrefixDisplay.checkNames(List.of(ada));
            h.m_246336_(hasImage(ada.m_5446_()),
                    "the name check still draws the name again, now with the image (AU-2c): "
                            + ada.m_5446_());
        } finally {
            ledger.set(before);
            PrefixDisplay.forgetGroups();
            User user = lp.getUserManager().getUser(id);
            if (user != null) {
                lp.getUserManager().cleanupUser(user);
            }
            // Both groups are deleted, whichever of them got created before a failure.
            for (String name : new String[] {plain, pictured}) {
                Group g = lp.getGroupManager().getGroup(name);
                if (g != null) {
                    lp.getGroupManager().deleteGroup(g).join();
                }
            }
            ada.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Whether the component, one of its siblings, or one of its translation arguments is a prefix image
     * placeholder.
     */
    private static boolean hasImage(Component c) {
        // The placeholder may sit on the component itself, among its siblings, or inside a
        // translation's arguments. All three are searched, recursively.
        if (imageKey(c) != null) {
            return true;
        }
        for (Component sib : c.m_7360_()) {
            if (hasImage(sib)) {
                return true;
            }
        }
        // A display name can wrap the prefix as an argument of a translation, where a sibling
        // search alone would miss it.
        return c.m_214077_() instanceof TranslatableContents t
                && Arrays.stream(t.m_237523_())
                        .anyMatch(arg -> arg instanceof Component ac && hasImage(ac));
    }

    // =========================================================================
    //  helpers
    // =========================================================================

    private static String key(PrefixDisplay.Piece p) {
        // Plain-text pieces have no source, so their key is null.
        return p.source() == null ? null : p.source().key();
    }

    /** The translation key of a prefix image placeholder, or null if the component isn't one. */
    private static String imageKey(Component c) {
        // Placeholders are told apart only by their translation key starting with
        // "bsp_rankup.prefix_image.".
        return c.m_214077_() instanceof TranslatableContents t
                        && t.m_237508_().startsWith("bsp_rankup.prefix_image.")
                ? t.m_237508_()
                : null;
    }

    /** The text of the first hover event found in the component tree, searched breadth first. */
    private static Component hoverOf(Component c) {
        // Breadth first, so the hover nearest the top of the tree is returned, ahead of deeper
        // ones.
        List<Component> todo = new ArrayList<>(List.of(c));
        while (!todo.isEmpty()) {
            Component next = todo.remove(0);
            HoverEvent e = next.m_7383_().m_131186_();
            // The first component with any hover event ends the search.
            if (e != null) {
                return e.m_130823_(HoverEvent.Action.f_130831_);
            }
            todo.addAll(next.m_7360_());
        }
        return null;
    }
}
