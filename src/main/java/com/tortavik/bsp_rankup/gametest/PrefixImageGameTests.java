/*
 * Tests prefix images from start to end. They cover settings that round-trip through JSON, a
 * folder scan checked against generated PNGs, and picking an image through admin edits over an
 * in-memory shared storage. They also cover the admin view and its packets, legacy colour codes,
 * and the chat and tab-list names built with LuckPerms. Tests that change server settings save the
 * ledger's settings first and put them back in a finally block. Tests that write PNG files delete
 * them and rescan, so the static image state forgets them. The helpers at the end build repeatable
 * PNGs and broken or animated copies, and search components for the image translation key.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.network.PrefixImagePacket;
import com.tortavik.bsp_rankup.prefix.Legacy;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.PrefixImage;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.Storage;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.PrefixNode;
import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/** Prefix images: the settings with their switch, the folder scan and its checks, picking an image and sharing it
 * with another server, the admin view and its actions, colour codes, and the names players see. */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class PrefixImageGameTests {
    /**
     * Every test names this one template, so only the code in each body differs between them.
     */
    private static final String EMPTY = "empty";

    /**
     * Builds settings with one image under a title key and a group key and the switch off,
     * round-trips them through the JSON writer and reader, then removes one entry.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-settings")
    public void settings_keep_prefix_images_and_the_switch(GameTestHelper h) throws IOException {
        // A made-up image record whose id is forty 'a' characters; no warden.png needs to exist,
        // because only equality after the round trip is checked.
        var image = new PrefixImage("a".repeat(40), "warden.png", 40, 9);
        var s = Settings.defaults().toBuilder()
                .prefixImage(PrefixImage.titleKey("Warden"), image).prefixImage(PrefixImage.groupKey("admin"), image)
                .showPrefixes(false).build();
        // The defaults show prefixes and have no images, so the false switch and the two entries
        // seen later come from the builder and not from the defaults.
        h.m_246336_(Settings.defaults().showPrefixes() && Settings.defaults().prefixImages().isEmpty(),
                "by default prefixes show, with no images");
        var back = SettingsFiles.fromJson(SettingsFiles.toJson(s));
        // The entries were stored under titleKey("Warden") and groupKey("admin") and are found
        // with "title:warden" and "group:admin", so the built keys and the lookup agree on this
        // form.
        h.m_246336_(back.prefixImage("title:warden").equals(image) && back.prefixImage("group:admin").equals(image),
                "images by rank key survive the shared JSON: " + back.prefixImages());
        h.m_277053_(back.showPrefixes(), "the switch survives");
        // Passing null as the image removes the key instead of storing a null, and the size of 1
        // shows the group entry is untouched.
        var cleared = back.toBuilder().prefixImage("title:warden", null).build();
        h.m_246336_(cleared.prefixImage("title:warden") == null && cleared.prefixImages().size() == 1,
                "an image can be taken away");
        // Both "title:" with nothing after it and a bare name fail, so a key needs its kind, a
        // colon and a non-empty group.
        h.m_246336_(PrefixImage.isKey("title:x") && PrefixImage.isKey("group:y")
                && !PrefixImage.isKey("title:") && !PrefixImage.isKey("warden"),
                "keys are title:<group> or group:<group>");
        h.m_177412_();
    }

    /**
     * Writes one usable PNG and five that should each fail a different check, scans the real
     * folder, and compares each scanned entry's problem text.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-folder")
    public void the_folder_is_read_and_each_file_checked(GameTestHelper h) throws IOException {
        // The scan reads the real prefix folder, so each written path goes into the list and is
        // deleted in the finally block even when a check throws.
        Path dir = PrefixImages.folder();
        Files.createDirectories(dir);
        List<Path> made = new ArrayList<>();
        try {
            // The good image is kept as bytes so that its expected id can be computed from the
            // same content.
            var good = png(40, 9);
            made.add(write(dir, "ru_pi_good.png", good));
            made.add(write(dir, "ru_pi_big.png", png(300, 80)));
            made.add(write(dir, "ru_pi_wide.png", png(100, 9)));
            made.add(write(dir, "ru_pi_animated.png", animated(png(16, 9))));
            made.add(write(dir, "ru_pi_broken.png", broken(png(40, 9))));
            made.add(write(dir, "ru_pi_text.png", "not an image at all, just text".getBytes()));

            PrefixImages.scan();
            // The expected id is idOf of the very bytes written, so the id depends on the file's
            // content and not on its name.
            var ok = PrefixImages.file("ru_pi_good.png");
            h.m_246336_(ok != null && ok.usable() && ok.width() == 40 && ok.height() == 9
                    && ok.id().equals(PrefixImages.idOf(good)), "a 40 x 9 PNG is usable, known by its hash: " + ok);
            h.m_246336_(PrefixImages.inFolder(ok.id()) && PrefixImages.folderBytes(ok.id()) != null,
                    "and its bytes are at hand");
            // 300 x 80 is over both limits of 256 x 64.
            h.m_246336_(problem("ru_pi_big.png").contains("over 256 x 64"),
                    "300 x 80 is too big: " + problem("ru_pi_big.png"));
            // 100 x 9 is within 256 x 64, but at 9 px high it is drawn 100 px wide, over the 64 px
            // allowed in chat.
            h.m_246336_(problem("ru_pi_wide.png").startsWith("too wide"),
                    "100 x 9 is over 64 px wide in chat: " + problem("ru_pi_wide.png"));
            h.m_246336_(problem("ru_pi_animated.png").equals("animated"),
                    "an animated PNG is refused: " + problem("ru_pi_animated.png"));
            h.m_246336_(problem("ru_pi_broken.png").equals("broken"),
                    "a PNG that cannot be read is broken: " + problem("ru_pi_broken.png"));
            h.m_246336_(problem("ru_pi_text.png").equals("not a PNG"),
                    "a text file named .png is not a PNG: " + problem("ru_pi_text.png"));
            // check() takes bytes directly with no file. 256 * 1024 + 1 = 262145 zero bytes is one
            // byte over 256 KB, and the size problem is the one expected even though zeros are not
            // a PNG.
            h.m_246336_(PrefixImages.check("x.png", new byte[256 * 1024 + 1]).problem()
                    .equals("over 256 KB"), "over 256 KB is refused");
            // Drawn one line high: a wide image is scaled by height, not squashed to a line.
            h.m_246336_(PrefixImages.drawnWidth(256, 64) == 36 && PrefixImages.drawnWidth(64, 9) == 64,
                    "drawn one line (9 px) high: 256 x 64 is 36 wide, 64 x 9 is 64");
        } finally {
            // Only paths whose write succeeded are in the list, and the rescan after deleting them
            // drops them from the scanned entries so later tests do not see them.
            for (var p : made) Files.deleteIfExists(p);
            PrefixImages.scan();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-pick")
    public void picking_an_image_keeps_it_here_and_shared_and_another_server_fetches_it(GameTestHelper h)
            throws Exception {
        // The real server's settings ledger is used, so everything the test changes is undone in
        // the finally block.
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        Settings before = ledger.settings();
        Path dir = PrefixImages.folder();
        Files.createDirectories(dir);
        Path file = dir.resolve("ru_pi_pick.png");
        var bytes = png(30, 9);
        Files.write(file, bytes);
        // The id is taken from the bytes now, so later checks can still find the image after the
        // file is deleted.
        String id = PrefixImages.idOf(bytes);

        // A storage on an in-memory backend stands in for the shared table.
        var db = new MemoryBackend();
        // PrefixImages is pointed at this storage for the test and set back to null in the finally
        // block, before alpha is closed, so nothing is left using a closed storage.
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        PrefixImages.useStorage(alpha);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        try {
            // The ladder's one rank gets the title reward "&b[Pick] ", which makes "title:ru_pi_r"
            // a key of a real rank, the contrast the refusals below need.
            ledger.update(s -> s.addLadder(new Ladder("ru_pi_l", "ru_pi_track", Set.of(), List.of(
                    new Rank("ru_pi_r", "Picker", 10, false, List.of(Reward.title("&b[Pick] ")))), 990)));
            // The rescan makes the new file known by name, which is how the pick looks it up.
            PrefixImages.scan();

            // Refused: a title of no rung, a file not in the folder, and a path.
            h.m_277053_(AdminEdits.prefixImage(server, "title:ru_pi_nowhere", "ru_pi_pick.png").ok(),
                    "a title of no rung or award is refused");
            // The key is valid, so only the missing file can cause this refusal.
            h.m_277053_(AdminEdits.prefixImage(server, "title:ru_pi_r", "ru_pi_missing.png").ok(),
                    "a file not in the folder is refused");
            // The base name is a real file in the folder, so this is refused only for being given
            // as a path.
            h.m_277053_(AdminEdits.prefixImage(server, "title:ru_pi_r", "../ru_pi_pick.png").ok(),
                    "a path is refused");

            // Pick it: the settings name it and the bytes are kept here and shared.
            Reply picked = AdminEdits.prefixImage(server, "title:ru_pi_r", "ru_pi_pick.png");
            // The reply text is added to the message, so a failed pick shows why.
            h.m_246336_(picked.ok(), "picked: " + picked.text());
            PrefixImage image = ledger.settings().prefixImage("title:ru_pi_r");
            // The record copies the id, the file name and the size of the 30 x 9 PNG.
            h.m_246336_(image != null && image.id().equals(id) && image.file().equals("ru_pi_pick.png")
                    && image.width() == 30 && image.height() == 9, "the settings name the image: " + image);
            h.m_246336_(PrefixImages.Store.get(server).has(id), "kept on this server");
            alpha.drain();
            // The whole array is compared, so the shared table must hold exactly the bytes of the
            // file.
            h.m_246336_(Arrays.equals(db.loadImage(id), bytes), "and in the shared table");

            // It can be sent to a player.
            h.m_246336_(PrefixImages.send(player, id) && PrefixImages.wasSent(player.m_20148_(), id),
                    "sent to a player");

            // Without the file it is still drawn; with the kept copy forgotten too, it is fetched
            // back from the shared table.
            Files.delete(file);
            PrefixImages.scan();
            // bytes(server, id) still finds the copy kept on this server while inFolder reports
            // false, so drawing does not depend on the folder file.
            h.m_246336_(PrefixImages.bytes(server, id) != null && !PrefixImages.inFolder(id),
                    "still drawn without the file");
            // With the kept copy dropped as well, the id can only come back from the shared table,
            // which still holds it from the pick.
            PrefixImages.forgetKept(server);
            h.m_246336_(PrefixImages.bytes(server, id) == null, "a server without it");
            PrefixImages.fetchMissing(server);
            alpha.drain();
            // The bytes fetched back must equal those written, byte for byte.
            h.m_246336_(Arrays.equals(PrefixImages.bytes(server, id), bytes),
                    "fetched from the shared table on a settings change or start-up");

            // Take the image away: the text shows again, and an image no rank uses is no longer kept.
            h.m_246336_(AdminEdits.prefixClear(server, "title:ru_pi_r").ok()
                    && ledger.settings().prefixImage("title:ru_pi_r") == null, "cleared: the text shows again");
            // The second clear has no image left to remove, so its reply is not ok.
            h.m_277053_(AdminEdits.prefixClear(server, "title:ru_pi_r").ok(), "clearing twice says there is none");
            // Once no key in the settings names this id, the kept copy is gone as well.
            h.m_246336_(!PrefixImages.Store.get(server).has(id), "an image no rank uses is no longer kept here");
        } finally {
            PrefixImages.useStorage(null);
            alpha.close();
            ledger.set(before);
            Files.deleteIfExists(file);
            PrefixImages.scan();
            player.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Drives the admin screen's actions through AdminSync as an admin player would. It then checks
     * the view it builds and the round trip of that view through its packet, and of an image
     * through its own packet.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-view")
    public void the_admin_view_lists_prefixes_and_files_and_the_actions_apply(GameTestHelper h)
            throws IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        // Saved so the ladder added below and every option changed are undone in the finally
        // block.
        Settings before = ledger.settings();
        Path file = PrefixImages.folder().resolve("ru_pi_view.png");
        Files.createDirectories(file.getParent());
        var bytes = png(20, 9);
        Files.write(file, bytes);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        try {
            // Gives rank ru_pi_vr the title "&a[View] ", the text the view row should carry.
            ledger.update(s -> s.addLadder(new Ladder("ru_pi_v", "ru_pi_vtrack", Set.of(), List.of(
                    new Rank("ru_pi_vr", "Viewer", 0, false, List.of(Reward.title("&a[View] ")))), 989)));

            // REFRESH reads the folder and sends the admin the previews.
            h.m_246336_(AdminSync.apply(admin, AdminActionPacket.of("prefix-scan")).ok(),
                    "REFRESH reads the folder");
            // The admin's UUID and the hash of the written bytes name the preview, so this shows
            // the scan found the new file and sent it.
            h.m_246336_(PrefixImages.wasSent(admin.m_20148_(), PrefixImages.idOf(bytes)),
                    "and sends the admin the previews");

            // The screen picks an image; the view then lists the prefix and the file.
            h.m_246336_(AdminSync.apply(admin,
                    AdminActionPacket.of("prefix-set", "title:ru_pi_vr", "ru_pi_view.png")).ok(),
                    "the screen picks an image");
            // Built after the pick, so the settings it carries include the chosen image.
            var view = AdminSync.view(admin, "", true, false);
            var row = view.prefixes().stream().filter(r -> r.key().equals("title:ru_pi_vr"))
                    .findFirst().orElse(null);
            // The row keeps the raw text with its colour code, and the rank name only needs to end
            // with the rank's display name.
            h.m_246336_(row != null && row.text().equals("&a[View] ") && row.rankName().endsWith("Viewer"),
                    "the view lists the title with its rank: " + row);
            // The file row reports the scanned width, 20, as made by png(20, 9).
            h.m_246336_(view.files().stream().anyMatch(f -> f.name().equals("ru_pi_view.png")
                    && f.problem().isEmpty() && f.width() == 20), "and the folder's files: " + view.files());
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            AdminViewPacket.encode(view, buf);
            var back = AdminViewPacket.decode(buf);
            // Rows are compared with equals against the originals, so every field they compare
            // must be written and read back in the same order.
            h.m_246336_(back.prefixes().equals(view.prefixes()) && back.files().equals(view.files()),
                    "prefixes and files survive the packet");
            // The view's settings are loaded back into Settings, and the title key must still have
            // its image.
            h.m_246336_(Settings.load(back.settings()).prefixImage("title:ru_pi_vr") != null,
                    "the settings in the view carry the image");

            // The image itself survives its own packet.
            var ibuf = new FriendlyByteBuf(Unpooled.buffer());
            // The packet carries the id and the raw PNG bytes, and both must come back unchanged.
            PrefixImagePacket.encode(new PrefixImagePacket(PrefixImages.idOf(bytes), bytes), ibuf);
            var ib = PrefixImagePacket.decode(ibuf);
            h.m_246336_(ib.id().equals(PrefixImages.idOf(bytes)) && Arrays.equals(ib.png(), bytes),
                    "an image survives its packet");

            // The switch turns prefixes off and on again.
            h.m_246336_(AdminSync.apply(admin, AdminActionPacket.of("option", "showprefixes", "false")).ok()
                    && !ledger.settings().showPrefixes(), "the switch turns off");
            // Run after the off switch, this shows the option is set both ways and not just
            // cleared.
            h.m_246336_(AdminSync.apply(admin, AdminActionPacket.of("option", "showprefixes", "true")).ok()
                    && ledger.settings().showPrefixes(), "and on");

            // CLEAR takes the image away.
            h.m_246336_(AdminSync.apply(admin, AdminActionPacket.of("prefix-clear", "title:ru_pi_vr")).ok(),
                    "the screen takes the image away");
        } finally {
            // Putting back the saved settings also removes the ladder and the image pick made
            // above.
            ledger.set(before);
            Files.deleteIfExists(file);
            PrefixImages.scan();
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Checks how Legacy.parse turns colour and format codes into styled siblings, and that
     * Legacy.strip removes known codes only.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-legacy")
    public void colour_codes_become_styles(GameTestHelper h) {
        // The "&b" code is used up and not shown, and the first sibling carries aqua.
        Component c = Legacy.parse("&b[Pi] ");
        h.m_246336_(c.getString().equals("[Pi] ")
                && c.m_7360_().get(0).m_7383_().m_131135_().equals(TextColor.m_131270_(ChatFormatting.AQUA)),
                "&b is aqua: " + c);

        // "&#ff8800" colours "A" and the "&x" form with one "&" before each hex digit colours "B"
        // 0xFF0000, each becoming its own sibling.
        Component hex = Legacy.parse("&#ff8800A&x&f&f&0&0&0&0B");
        h.m_246336_(hex.m_7360_().get(0).m_7383_().m_131135_().m_131265_() == 0xFF8800
                && hex.m_7360_().get(1).m_7383_().m_131135_().m_131265_() == 0xFF0000,
                "&#RRGGBB and &x&R&R&G&G&B&B: " + hex);

        // A colour clears the earlier format codes; &r clears everything.
        Component fmt = Legacy.parse("&lB&cC\u00a7rD");
        // The reset is written with the section sign rather than "&", so both code characters are
        // read; the third part has no colour after it.
        h.m_246336_(fmt.m_7360_().get(0).m_7383_().m_131154_()
                && !fmt.m_7360_().get(1).m_7383_().m_131154_()
                && fmt.m_7360_().get(2).m_7383_().m_131135_() == null, "a colour clears bold, &r clears all: " + fmt);

        // "&6" is a known code and is removed, while "&z" and a trailing lone "&" stay as they
        // are.
        h.m_246336_(Legacy.strip("&6[Gold] &zx&").equals("[Gold] &zx&"),
                "unknown codes stay as text: " + Legacy.strip("&6[Gold] &zx&"));
        h.m_177412_();
    }

    /**
     * Builds a player's name from a RankUp title, then an image for that title, then a higher
     * LuckPerms group prefix with its own image, and finally the switch turned off, checking the
     * chat and tab-list names after each refresh.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "prefix-names", m_177042_ = 2400)
    public void chat_and_tab_list_names_carry_the_prefix_luckperms_shows(GameTestHelper h) throws IOException {
        // Needs LuckPerms; without it the test passes having done nothing.
        if (!LuckPermsBridge.isPresent()) {
            // The warning makes an empty pass visible in the log.
            BSPRankUp.LOGGER.warn("LuckPerms is not loaded in this run; the prefix name test did nothing.");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        SettingsLedger ledger = SettingsLedger.get(server);
        Settings before = ledger.settings();
        Path dir = PrefixImages.folder();
        Files.createDirectories(dir);
        // Different sizes give different pixel values and so different bytes, so the title and
        // group images get different ids.
        var titleBytes = png(18, 9);
        var groupBytes = png(24, 9);
        Path titleFile = write(dir, "ru_pi_title.png", titleBytes);
        Path groupFile = write(dir, "ru_pi_group.png", groupBytes);
        String titleId = PrefixImages.idOf(titleBytes);
        String groupId = PrefixImages.idOf(groupBytes);
        String group = "ru_pi_boss";
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // The player's UUID is the key for both LuckPermsBridge and the LuckPerms user cleaned up
        // at the end.
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        LuckPerms lp = LuckPermsProvider.get();
        try {
            // With no prefix, the name alone.
            ledger.update(s -> s.addLadder(new Ladder("ru_pi_n", "ru_pi_ntrack", Set.of(), List.of(
                    new Rank("ru_pi_nr", "Named", 0, false, List.of(Reward.title("&b[Pi] ")))), 988)));
            // Both new files are scanned before any image is picked.
            PrefixImages.scan();
            // The ladder alone puts nothing before the name until a LuckPerms prefix is set.
            h.m_246336_(text(player).equals(name), "no prefix: the name alone: " + text(player));

            // A RankUp title shows as text before the name.
            h.m_246336_(LuckPermsBridge.setPrefix(id, 988, "&b[Pi] ").join(), "a RankUp title");
            // The prefix is set under 988, the same number given as the ladder's last argument;
            // the refresh rebuilds the shown prefix and text() then reads the name.
            PrefixDisplay.refresh(player);
            // The "&b" code becomes style, so the plain string is "[Pi] " and the name, with no
            // image key yet.
            h.m_246336_(text(player).equals("[Pi] " + name) && imageKey(player.m_5446_()) == null,
                    "the title as text before the name: " + text(player));

            // With an image, the name carries the image key, while the console still reads the text.
            h.m_246336_(AdminEdits.prefixImage(server, "title:ru_pi_nr", "ru_pi_title.png").ok(),
                    "the title gets an image");
            PrefixDisplay.refresh(player);
            Component shown = player.m_5446_();
            // The expected key is the fixed "bsp_rankup.prefix_image." followed by the title
            // image's id.
            h.m_246336_(("bsp_rankup.prefix_image." + titleId).equals(imageKey(shown)),
                    "the name carries the title's image key: " + shown);
            // getString still gives the prefix text, so plain-text readers see "[Pi] " rather than
            // the key.
            h.m_246336_(text(player).equals("[Pi] " + name),
                    "the console reads the text (D73): " + text(player));

            // The tab list name carries the same key, followed by the name.
            Component tab = player.m_8957_();
            // The tab-list name must hold the same image key and still end with the player's name.
            h.m_246336_(tab != null && ("bsp_rankup.prefix_image." + titleId).equals(imageKey(tab))
                    && tab.getString().endsWith(name),
                    "the tab list too: " + tab);
            // Hovering shows the prefix as text and the rank it comes from.
            var hover = styleWithKey(shown) == null ? null
                    : styleWithKey(shown).m_7383_().m_131186_();
            // The hover text is taken from the part that holds the image key, not from the whole
            // name.
            var hoverText = hover == null ? null : hover.m_130823_(HoverEvent.Action.f_130831_);
            h.m_246336_(hoverText != null && hoverText.getString().contains("[Pi]")
                    && hoverText.getString().contains("Named"),
                    "hovering shows the prefix and the rank (D72): " + hoverText);

            // A LuckPerms group prefix of higher weight shows above the title, as text, until the
            // group's prefix gets an image of its own.
            Group g = lp.getGroupManager().createAndLoadGroup(group).join();
            // A weight of 2000 is above the title's 988, so this prefix should win.
            g.data().add(PrefixNode.builder("&c[Boss.1] ", 2000).build());
            lp.getGroupManager().saveGroup(g).join();
            h.m_246336_(LuckPermsBridge.addGroup(id, group).join() == LuckPermsBridge.Added.ADDED,
                    "the player joins the group");
            // Clearing the remembered group prefixes makes the refresh read the new group.
            PrefixDisplay.forgetGroups();
            PrefixDisplay.refresh(player);
            // Only the title has an image so far, so the winning group prefix shows as plain text
            // and no image key is left in the name.
            h.m_246336_(text(player).equals("[Boss.1] " + name) && imageKey(player.m_5446_()) == null,
                    "the group's prefix (a dot in it, which LuckPerms escapes in its key), above the title,"
                            + " as text: " + text(player));
            h.m_246336_(LuckPermsBridge.groupPrefixes().get(group).equals(
                            new LuckPermsBridge.Prefix(2000, "&c[Boss.1] ")),
                    "the group's own prefix is read: " + LuckPermsBridge.groupPrefixes().get(group));
            // Picking an image for "group:ru_pi_boss" needs the group to exist with its prefix,
            // which it now does.
            h.m_246336_(AdminEdits.prefixImage(server, "group:" + group, "ru_pi_group.png").ok(),
                    "the group's prefix gets an image");
            PrefixDisplay.refresh(player);
            h.m_246336_(("bsp_rankup.prefix_image." + groupId).equals(imageKey(player.m_5446_())),
                    "now drawn as the group's image: " + player.m_5446_());

            // With the switch off, names are left alone.
            h.m_246336_(AdminEdits.optionShowPrefixes(server, false).ok(), "switched off");
            // The refresh after the switch goes off must remove both the prefix and the tab-list
            // name.
            PrefixDisplay.refresh(player);
            // With the switch off the name is just the player's name and the tab-list name is
            // null.
            h.m_246336_(text(player).equals(name) && player.m_8957_() == null,
                    "names are left alone: " + text(player));
        } finally {
            ledger.set(before);
            Files.deleteIfExists(titleFile);
            Files.deleteIfExists(groupFile);
            PrefixImages.scan();
            PrefixDisplay.forgetGroups();
            // The LuckPerms user and group are looked up again, and each is cleaned up only when
            // found, so cleanup works even if the test stopped before making them.
            User user = lp.getUserManager().getUser(id);
            if (user != null) lp.getUserManager().cleanupUser(user);
            Group g = lp.getGroupManager().getGroup(group);
            if (g != null) lp.getGroupManager().deleteGroup(g).join();
            player.m_146870_();
        }
        h.m_177412_();
    }

    /** The player's display name as text, after it has been refreshed. */
    private static String text(ServerPlayer player) {
        // The display name is rebuilt first, so the text reflects the latest refresh.
        player.refreshDisplayName();
        return player.m_5446_().getString();
    }

    /** The translation key of the image inside a name, or null when the name is text. */
    @Nullable
    private static String imageKey(Component c) {
        Component part = styleWithKey(c);
        // The cast holds because styleWithKey only returns a component whose contents are
        // TranslatableContents with an image key.
        return part == null ? null
                : ((TranslatableContents) part.m_214077_()).m_237508_();
    }

    /** The part of the name whose key is an image key, searched through siblings and translation arguments. */
    @Nullable
    private static Component styleWithKey(Component c) {
        // Searches depth first: this component, then each sibling in order, then the arguments of
        // a translation, returning the first match.
        if (c.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().startsWith("bsp_rankup.prefix_image.")) return c;
        for (Component sibling : c.m_7360_()) {
            Component found = styleWithKey(sibling);
            if (found != null) return found;
        }
        if (c.m_214077_() instanceof TranslatableContents t) {
            // A name can be wrapped as an argument of a translation, so arguments that are
            // components are searched too.
            for (Object arg : t.m_237523_()) {
                if (arg instanceof Component nested) {
                    Component found = styleWithKey(nested);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    @Nullable
    private static String problem(String name) {
        var f = PrefixImages.file(name);
        // "(missing)" replaces null, so the string checks on the result fail with a message
        // instead of throwing.
        return f == null ? "(missing)" : f.problem();
    }

    private static Path write(Path dir, String name, byte[] bytes) throws IOException {
        Path p = dir.resolve(name);
        Files.write(p, bytes);
        // The path is returned so callers can record it for deletion.
        return p;
    }

    static byte[] png(int w, int h) throws IOException {
        var img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Each pixel is fully opaque and depends on w and h. For png(40, 9) at x = 0, y = 0, 40 *
        // 977 + 9 * 131 = 40259 = 0x9D43, giving 0xFF009D43, so pictures of different sizes never
        // share bytes.
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, (0xFF << 24) | ((w * 977 + h * 131 + x * 7 + y) & 0xFFFFFF));
        var out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The same picture with an acTL chunk right after IHDR, which makes it an animated PNG. */
    private static byte[] animated(byte[] png) {
        // The chunk is inserted as it stands, and nothing else in the file is rewritten.
        byte[] chunk = {0, 0, 0, 8, 'a', 'c', 'T', 'L', 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] out = new byte[png.length + chunk.length];
        System.arraycopy(png, 0, out, 0, 33); // signature + IHDR, then the animation control
        System.arraycopy(chunk, 0, out, 33, chunk.length);
        // The rest of the original, from byte 33 on, follows the inserted chunk, so the new length
        // is png.length + 20.
        System.arraycopy(png, 33, out, 33 + chunk.length, png.length - 33);
        return out;
    }

    /** The same PNG with the bytes after its header overwritten: still its size and its signature,
     * but it does not decode. */
    private static byte[] broken(byte[] png) {
        // Cloned so the caller's array is left as it was.
        byte[] out = png.clone();
        // Bytes from index 41 up to the last 12 are overwritten with i * 31 cut to a byte; for
        // example, index 41 gets 1271 & 0xFF = 247.
        for (int i = 41; i < out.length - 12; i++) out[i] = (byte) (i * 31);
        return out;
    }
}
