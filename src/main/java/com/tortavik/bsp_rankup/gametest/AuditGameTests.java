package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.MemoryBackend;
import com.tortavik.bsp_rankup.storage.PendingJson;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks of the login wait, settings notices, notice order, the prefix
 * commands and image reading.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class AuditGameTests {

    private static final String EMPTY = "empty";

    /** The login check on a network: nothing is given until the row is read. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "audit-login")
    public void on_a_network_the_login_check_waits_for_the_shared_row(GameTestHelper helper) throws Exception {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);

        // Connect an empty backend, so this is a network server.
        MemoryBackend db = new MemoryBackend();
        // A backend with no rows at all still makes this a network server.
        Storage s = Storage.startWith(server, db, "alpha");
        // Bring-up's own writes are flushed first, so what follows only sees this test's traffic.
        s.drain();

        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        UUID id = player.m_20148_();
        try {
            level.m_8834_(player);

            // Something waiting in this copy of the file.
            ledger.addPending(id, List.of(Reward.item("minecraft:gold_ingot", 1)));
            // Flush the notice this write sends, so the NEXT one is unambiguous.
            s.drain();
            // Someone else waited, and paid, AFTER this file was written.
            db.setPending(id, PendingJson.toJson(List.of(
                    Reward.item("minecraft:diamond", 1))));
            // From here on, this player is waiting for their shared row; any reward check has to
            // hold off until that row has been read.
            RankEngine.awaitRow(id);

            // Before the read: nothing is given on the old copy.
            RankEngine.check(server, id);
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42417_) == 0
                    && player.m_150109_().m_18947_(Items.f_42415_) == 0,
                    "nothing given before the row is read");

            // Reading the row ends the wait, and the reward check then runs on the row's data
            // instead of the local file's.
            s.loadPlayer(id);
            s.drain();
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "the row's waiting reward is given after the read");
            helper.m_246336_(player.m_150109_().m_18947_(Items.f_42417_) == 0,
                    "the old copy's reward, given elsewhere, is not given again");

            // A MISSING row ends the wait the same way — a player new everywhere.
            ServerPlayer fresh = TestPlayers.mockServerPlayer(helper);
            List<UUID> read = new CopyOnWriteArrayList<>();
            // The hook goes in before the load, so the read that finds no row is still recorded.
            Storage.onPlayerRead((srv, who) -> read.add(who));
            RankEngine.awaitRow(fresh.m_20148_());
            s.loadPlayer(fresh.m_20148_());
            s.drain();
            helper.m_246336_(read.contains(fresh.m_20148_()), "a missing row ends the wait too");
            fresh.m_146870_();
        } finally {
            // The wait flag, the backend connection and the ledger entry are cleared whatever
            // happens, so later tests start clean.
            RankEngine.forget(id);
            s.close();
            ledger.reset(id);
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        helper.m_177412_();
    }

    /** Editing the rules saves the file AND tells the network the version it wrote. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "audit-settings")
    public void a_settings_notice_goes_out_only_after_the_row_is_written(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        SettingsLedger settings = SettingsLedger.get(server);
        Settings before = settings.settings();

        MemoryBackend db = new MemoryBackend();
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain(); // the seed row, bring-up's, not an edit's
        try {
            // Only notices with an id above this one count as coming from the edit.
            long notices = db.latestNoticeId();

            // The cooldown goes up by one, so the settings really change and a save has to happen.
            settings.update(b -> b.killCooldownMinutes(before.killCooldownMinutes() + 1));
            // The save is asynchronous: it has not reached the row yet.
            helper.m_246336_(db.latestNoticeId() == notices, "no notice while the row waits to be written");

            s.drain();
            StorageBackend.SettingsRow row = db.loadSettings();
            List<StorageBackend.Notice> sent = db.fetchNoticesAfter(notices, 10);
            // The payload is the saved row's version as a decimal string, so a reader can tell
            // whether it already has that version.
            helper.m_246336_(row != null && sent.size() == 1
                    && sent.get(0).kind().equals("settings")
                    && sent.get(0).payload().equals(Long.toString(row.version())),
                    "the notice names the version written: " + sent + " "
                            + (row == null ? null : row.version()));
        } finally {
            s.close();
            settings.set(before);
        }
        helper.m_177412_();
    }

    /**
     * A committed notice with a lower id arriving after a higher one was read:
     * it is delivered, exactly once, and nothing is sent again.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "audit-notices")
    public void a_notice_committed_after_a_later_one_is_still_read(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();

        List<String> got = new CopyOnWriteArrayList<>();
        s.onNotice(n -> got.add(n.uid()));
        try {
            // Id 6 is left out on purpose. A reader that only remembers the highest id it has
            // read, 7, would never pick 6 up.
            long now = System.currentTimeMillis();
            // id 5 is committed now; id 6 has not committed yet; id 7 has.
            db.insertNotice(new StorageBackend.Notice(
                    5, "late-a", now, "beta", "unknown-kind", ""));
            db.insertNotice(new StorageBackend.Notice(
                    7, "late-c", now, "beta", "unknown-kind", ""));
            s.pollNotices();
            s.drain();
            helper.m_246336_(got.equals(List.of("late-a", "late-c")),
                    "both read: " + got);

            // id 6 lands late.
            db.insertNotice(new StorageBackend.Notice(
                    6, "late-b", now, "gamma", "unknown-kind", ""));
            s.pollNotices();
            s.drain();
            // Delivery follows the order notices arrive in, not their ids, and 5 and 7 are not
            // delivered a second time.
            helper.m_246336_(got.equals(List.of("late-a", "late-c", "late-b")),
                    "the late one is read, the others not twice: " + got);
        } finally {
            s.close();
        }
        helper.m_177412_();
    }

    /** The prefix commands take a rung title or a rung group, and an image path. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "audit-commands")
    public void the_prefix_commands_take_title_or_group_and_a_name(GameTestHelper helper) {
        CommandGameTests.Collector out = new CommandGameTests.Collector();
        CommandSourceStack console = CommandGameTests.console(helper, out);

        // Unknown to both arguments: still the registered shape, parsed and refused.
        helper.m_246336_(CommandGameTests.run(console, "rankup prefix clear title ru_audit_nowhere") == 0,
                "parsed and refused: nothing to clear");
        helper.m_246336_(out.lines.stream().anyMatch(l -> l.contains("has no image")),
                "the reply says why, not a syntax error: " + out.lines);

        out.lines.clear();
        helper.m_246336_(CommandGameTests.run(console, "rankup prefix image group ru_audit_nowhere x.png") == 0,
                "an image for an unknown group is refused");
        // Whichever way the parser words it, the shape was understood.
        helper.m_277053_(
                out.lines.stream().anyMatch(l -> l.contains("Unknown or incomplete") || l.contains("Expected")),
                "and parsed: " + out.lines);
        helper.m_177412_();
    }

    /** A broken image, and a file that did not change, are both found and both kept apart. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "audit-png")
    public void a_png_with_an_impossible_chunk_is_broken_and_unchanged_files_are_not_read_again(GameTestHelper helper)
            throws IOException {
        // One chunk that cannot be real: the image must not become a texture.
        byte[] png = PrefixImageGameTests.png(12, 9);
        // The copy is the one broken here; the untouched bytes are still needed for the valid file
        // written further down.
        byte[] bad = png.clone();
        // The length of the chunk after IHDR, set to one no PNG can have.
        ByteBuffer.wrap(bad).putInt(33, 0x7FFFFFFB);
        // A bad chunk length has to come back as a "broken" problem rather than an exception.
        helper.m_246336_(PrefixImages.check("bad.png", bad).problem().equals("broken"),
                "broken, not an error: " + PrefixImages.check("bad.png", bad));

        // Scanning a file that did not change keeps its reading.
        Path file = PrefixImages.folder().resolve("ru_audit_same.png");
        Files.createDirectories(file.getParent());
        Files.write(file, png);
        try {
            PrefixImages.scan();
            PrefixImages.FileInfo first = PrefixImages.file("ru_audit_same.png");
            PrefixImages.scan();
            // An unchanged file keeps the very same reading object, not just an equal copy.
            helper.m_246336_(first != null && first == PrefixImages.file("ru_audit_same.png"),
                    "an unchanged file keeps its reading");

            // And one that DID change is read again — the timestamp moved,
            // so the copy in the folder is a new picture.
            Files.write(file, PrefixImageGameTests.png(14, 9));
            // The timestamp is pushed 5 seconds ahead, so the change is seen even if both writes
            // fall on the same file-time tick.
            Files.setLastModifiedTime(file,
                    FileTime.fromMillis(System.currentTimeMillis() + 5000L));
            PrefixImages.scan();
            helper.m_246336_(PrefixImages.file("ru_audit_same.png").width() == 14,
                    "a changed file is read again");
        } finally {
            Files.deleteIfExists(file);
            // Rescanning after the delete drops the cached reading, so later scans don't still
            // list the file.
            PrefixImages.scan();
        }

        // The title a reward list sets: the last one, which is what LuckPerms keeps.
        helper.m_246336_("[Second] ".equals(PrefixDisplay.titleOf(List.of(
                Reward.title("[First] "),
                Reward.coins(1),
                Reward.title("[Second] ")))), "the last TITLE is the one LuckPerms keeps");
        helper.m_177412_();
    }
}
