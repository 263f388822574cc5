/*
 * Drives the admin screen's server side end to end for one admin: each kind of AdminActionPacket
 * is passed through AdminSync.apply and then checked against the stored Settings, the
 * ProgressLedger or the AdminViewPacket that AdminSync.view builds. The steps run in one method
 * and share state: the rungs, rewards and options set early are what the later view, export and
 * packet round-trip expect. A try/finally puts back the admin names, per-admin sync state, ledger
 * entries, default settings and the export file, so a failed check leaves nothing behind.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.admin.ResetAll;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The admin screen's plumbing, run on the server: every edit an
 * {@link AdminActionPacket} can carry is applied for a named admin, and the
 * {@link AdminViewPacket} that answers gives back what the screen renders -
 * the ladder, the signals, the options, the players and the selected one's
 * standing.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class AdminSyncGameTests {

    /**
     * Name handed to each GameTest annotation in this class; the test builds nothing in the world,
     * so no structure content is needed.
     */
    private static final String EMPTY = "empty";

    /**
     * One long test rather than many: later steps depend on earlier ones, such as two rungs
     * existing when the view is encoded, and the ledger being empty for someone after the reset
     * before the import step.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "admin-sync")
    public void every_screen_action_is_applied_for_an_admin_and_the_view_reports_it(
            GameTestHelper h) throws IOException {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        // A fresh UUID that no connected player has, so the player list must show it as offline
        // and built only from ledger progress.
        UUID someone = UUID.randomUUID();
        // setAdminNames hands back the names it replaces, which the finally block puts back; only
        // the admin's profile name is set, so the other mock player must be refused edit rights.
        List<? extends String> previousAdmins =
                BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        // One ledger handle serves the whole test: progress is added through it directly and later
        // read to confirm the player-add and reset actions.
        ProgressLedger ledger = ProgressLedger.get(server);

        try {
            // The admin goes into the level here and is removed with DISCARDED in the finally
            // block; the view check further down expects the admin listed as online.
            level.m_8834_(admin);

            // --- who may edit --------------------------------------------------
            h.m_246336_(AdminSync.mayEdit(admin) && !AdminSync.mayEdit(other), "only the named admin may edit");

            // --- ladder --------------------------------------------------------
            h.m_246336_(apply(admin, new AdminActionPacket("ladder-add", "ru_s_a", "0", "Alpha")).ok(), "rung added");
            // An empty display name is accepted, so the second rung exists with 50 points and no
            // name until ladder-name sets one.
            h.m_246336_(apply(admin, new AdminActionPacket("ladder-add", "ru_s_b", "50", "")).ok(), "rung without a name");
            // Adding a group already on the ladder fails even with other fields changed; group
            // names must be unique.
            h.m_277053_(apply(admin, new AdminActionPacket("ladder-add", "ru_s_a", "0", "")).ok(), "the same group twice is refused");
            // The space or the exclamation mark makes this group name invalid, so nothing is
            // added.
            h.m_277053_(apply(admin, new AdminActionPacket("ladder-add", "bad name!", "0", "")).ok(), "a bad group name is refused");
            h.m_246336_(apply(admin, AdminActionPacket.of("ladder-points", "ru_s_b", "75")).ok()
                    && settings(server).rank("ru_s_b").points() == 75L, "points set");
            h.m_246336_(apply(admin, AdminActionPacket.of("ladder-name", "ru_s_b", "Beta")).ok()
                    && settings(server).rank("ru_s_b").displayName().equals("Beta"), "name set");
            h.m_246336_(apply(admin, AdminActionPacket.of("ladder-seasonal", "ru_s_b", "true")).ok()
                    && settings(server).rank("ru_s_b").seasonal(), "seasonal set");
            // The move value is a 1-based position: with ru_s_a at index 0 and ru_s_b at 1, "1"
            // puts ru_s_b at index 0, and "2" then returns it to index 1.
            h.m_246336_(apply(admin, AdminActionPacket.of("ladder-move", "ru_s_b", "1")).ok()
                    && settings(server).indexOf("ru_s_b") == 0, "moved first");
            h.m_246336_(apply(admin, AdminActionPacket.of("ladder-move", "ru_s_b", "2")).ok()
                    && settings(server).indexOf("ru_s_b") == 1, "moved back");
            // The refusal's text goes into the check's message, so a failure shows why the word
            // was or was not taken.
            Reply notNumber = apply(admin, AdminActionPacket.of("ladder-points", "ru_s_b", "lots"));
            h.m_277053_(notNumber.ok(), "a word for a number is refused: " + notNumber.text());

            // --- rewards of a rung ----------------------------------------------
            h.m_246336_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "coins", "5")).ok(), "coins");
            // Rewards keep insertion order: coins 0, pieces 1, item 2, title 3, command 4, which
            // the index checks below rely on.
            h.m_246336_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "pieces", "10")).ok(), "pieces");
            h.m_246336_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "item", "minecraft:stick 3")).ok(), "an item with a count");
            h.m_246336_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "title", "[B]")).ok(), "a title");
            h.m_246336_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "command", "/say hi")).ok(), "a command");
            // Both refusals below must add nothing, which is why the count afterwards is still
            // five.
            h.m_277053_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "item", "minecraft:no_such_thing")).ok(), "an unknown item is refused");
            h.m_277053_(apply(admin, new AdminActionPacket("reward-add", "ru_s_b", "coins", "0")).ok(), "zero coins are refused");
            List<Reward> rewards = settings(server).rank("ru_s_b").rewards();
            h.m_246336_(rewards.size() == 5
                    && rewards.get(2).equals(Reward.item("minecraft:stick", 3))
                    && rewards.get(4).equals(Reward.command("say hi")), "five rewards, the slash stripped: " + rewards);
            // The index is 1-based as well: "5" removes the command at list index 4, leaving four.
            h.m_246336_(apply(admin, AdminActionPacket.of("reward-remove", "ru_s_b", "5")).ok()
                    && settings(server).rank("ru_s_b").rewards().size() == 4, "the fifth removed");

            // --- signals -------------------------------------------------------
            h.m_246336_(apply(admin, AdminActionPacket.of("signal-on", "mob_kills", "false")).ok()
                    && !settings(server).signal(Signal.MOB_KILLS).on(), "a signal off");
            // The third and fourth values are points and 'per', so playtime becomes 3 points per
            // 5.
            h.m_246336_(apply(admin, new AdminActionPacket("signal-points", "playtime", "3", "5")).ok()
                    && settings(server).signal(Signal.PLAYTIME).points() == 3L
                    && settings(server).signal(Signal.PLAYTIME).per() == 5L, "points per set");
            // An empty fourth value changes only the points to 4; 'per' stays at the 5 set above.
            h.m_246336_(apply(admin, new AdminActionPacket("signal-points", "playtime", "4", "")).ok()
                    && settings(server).signal(Signal.PLAYTIME).per() == 5L, "points alone keep 'per'");
            h.m_277053_(apply(admin, AdminActionPacket.of("signal-on", "nope", "true")).ok(), "an unknown signal is refused");

            // --- options ---------------------------------------------------------
            h.m_246336_(apply(admin, AdminActionPacket.of("option", "announce", "network")).ok()
                    && settings(server).announce() == Settings.Announce.NETWORK, "announce");
            h.m_246336_(apply(admin, AdminActionPacket.of("option", "track", "ru_sync_track")).ok()
                    && settings(server).track().equals("ru_sync_track"), "track");
            h.m_246336_(apply(admin, AdminActionPacket.of("option", "cooldown", "2")).ok()
                    && settings(server).killCooldownMinutes() == 2, "cooldown");
            h.m_246336_(apply(admin, AdminActionPacket.of("option", "titlepriority", "7")).ok()
                    && settings(server).titlePriority() == 7, "title priority");
            h.m_246336_(apply(admin, AdminActionPacket.of("option", "rewardsagain", "false")).ok()
                    && !settings(server).rewardsAgainEachSeason(), "rewards once");
            h.m_277053_(apply(admin, AdminActionPacket.of("option", "colour", "blue")).ok(), "an unknown option is refused");
            h.m_277053_(apply(admin, AdminActionPacket.of("dance", "")).ok(), "an unknown action is refused");

            // --- refresh ---------------------------------------------------------
            h.m_246336_(apply(admin, AdminActionPacket.of("refresh", "")).ok(), "refresh answers");

            // --- players and standings -------------------------------------------
            ledger.add(someone, Signal.PLAYER_KILLS, 2L);
            // An empty search term lists everyone, which the view right after depends on.
            h.m_246336_(apply(admin, AdminActionPacket.of("player-search", "")).ok(), "search set");
            // The message, ok and open arguments come back unchanged in the view, as checked
            // further down.
            AdminViewPacket view = AdminSync.view(admin, "hello", true, false);
            h.m_246336_(view.players().stream().anyMatch(p -> p.uuid().equals(admin.m_20148_()) && p.online()),
                    "the admin online is listed: " + view.players());
            // Only mob_kills and playtime settings were changed above, so the player_kills signal
            // keeps its own points; the check expects two kills to give 50.
            h.m_246336_(view.players().stream()
                            .anyMatch(p -> p.uuid().equals(someone) && !p.online() && p.points() == 50L),
                    "a player with progress is listed with points: " + view.players());
            // Every rung has an entry in holders, even though no online player holds either one.
            h.m_246336_(view.holders().containsKey("ru_s_a") && view.holders().containsKey("ru_s_b"),
                    "holders per rung: " + view.holders());
            h.m_246336_(view.message().equals("hello") && view.ok() && !view.open() && !view.info().isEmpty(),
                    "message, ok, open and info carried");
            h.m_246336_(apply(admin, AdminActionPacket.of("player-search", "zzz_nobody_zzz")).ok()
                    && AdminSync.view(admin, "", true, false).players().isEmpty(), "a search nobody matches lists nobody");

            // Clears the failed search first; its result is not checked because an empty term was
            // already shown to be accepted.
            apply(admin, AdminActionPacket.of("player-search", ""));
            h.m_246336_(apply(admin, AdminActionPacket.of("player-select", someone.toString())).ok(), "selected");
            AdminViewPacket.PlayerDetail d = AdminSync.view(admin, "", true, false).selected();
            h.m_246336_(!d.isEmpty() && d.uuid().equals(someone)
                    && d.counts().get("player_kills") == 2L && d.points() == 50L, "the selected player's standing: " + d);
            // Added points are stored as bonus apart from signal counts; zero is refused just as
            // zero coins were.
            h.m_246336_(apply(admin, AdminActionPacket.of("player-add", someone.toString(), "7")).ok()
                    && ledger.progress(someone).bonus() == 7L, "points added");
            h.m_277053_(apply(admin, AdminActionPacket.of("player-add", someone.toString(), "0")).ok(), "zero points refused");
            h.m_246336_(apply(admin, AdminActionPacket.of("player-reset", someone.toString())).ok(), "reset");
            h.m_277053_(apply(admin, AdminActionPacket.of("player-add", "not-a-uuid", "7")).ok(), "a bad uuid is refused");

            // --- reset everyone: a code, a second look, the deed -------------------
            ledger.add(someone, Signal.PLAYTIME, 9L);
            h.m_246336_(apply(admin, AdminActionPacket.of("reset-all-request", "")).ok(), "a code is issued");
            String code = AdminSync.view(admin, "", true, false).resetCode();
            // The code has four characters and more than 50 of its seconds left right after it is
            // issued.
            h.m_246336_(code.length() == 4 && AdminSync.view(admin, "", true, false).resetSeconds() > 50,
                    "the view shows the code and its minute: " + code);
            // Picks a guess that can never equal the code: "4321" if the code is "1234", otherwise
            // "1234".
            h.m_277053_(apply(admin, AdminActionPacket.of("reset-all-confirm", code.equals("1234") ? "4321" : "1234")).ok(),
                    "a wrong code is refused");
            h.m_246336_(apply(admin, AdminActionPacket.of("reset-all-confirm", code)).ok(), "the right code resets everyone");
            h.m_277053_(ledger.has(someone), "nothing left of the player");
            h.m_246336_(AdminSync.view(admin, "", true, false).resetCode().isEmpty(), "no code waits any more");
            // A second request followed by cancel must leave no pending code for this admin.
            h.m_246336_(apply(admin, AdminActionPacket.of("reset-all-request", "")).ok()
                            && apply(admin, AdminActionPacket.of("reset-all-cancel", "")).ok()
                            && ResetAll.pending(admin.m_20148_()).isEmpty(), "a request can be cancelled");

            // --- import and export --------------------------------------------------
            h.m_246336_(apply(admin, AdminActionPacket.of("export", "synctest")).ok()
                    && Files.exists(SettingsFiles.file("synctest")), "exported");
            // Leaves one rung, so the import restoring two shows the file's ladder replaced the
            // current one.
            apply(admin, AdminActionPacket.of("ladder-remove", "ru_s_a"));
            h.m_246336_(apply(admin, AdminActionPacket.of("import", "synctest")).ok()
                    && settings(server).ranks().size() == 2, "imported");
            h.m_277053_(apply(admin, AdminActionPacket.of("import", "no_such_file_xyz")).ok(), "a missing file is refused");

            // --- the packet round-trips ----------------------------------------------
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Encodes the view taken earlier, when the ladder had both rungs, so the decoded
            // settings must also load with two ranks.
            AdminViewPacket.encode(view, buf);
            AdminViewPacket back = AdminViewPacket.decode(buf);
            h.m_246336_(back.message().equals("hello") && back.players().size() == view.players().size()
                    && back.holders().equals(view.holders())
                    && Settings.load(back.settings()).ranks().size() == 2, "the view packet round-trips");
            // A fresh buffer, so the action packet is not read from what is left in the first.
            FriendlyByteBuf buf2 = new FriendlyByteBuf(Unpooled.buffer());
            AdminActionPacket.encode(new AdminActionPacket("x", "a", "b", "c"), buf2);
            h.m_246336_(AdminActionPacket.decode(buf2).equals(new AdminActionPacket("x", "a", "b", "c")),
                    "the action packet round-trips");
        } finally {
            // List.copyOf turns the wildcard list back into a List<String> holding the same names.
            BspCore.setAdminNames(List.copyOf(previousAdmins));
            level.m_143261_(admin, Entity.RemovalReason.DISCARDED);
            other.m_146870_();
            // Drops the sync state AdminSync holds for the admin, such as the search, selection
            // and any reset code.
            AdminSync.forget(admin.m_20148_());
            ledger.reset(someone);
            ledger.reset(admin.m_20148_());
            // Settings go back to defaults so the rungs, signals and options changed here do not
            // carry over.
            SettingsLedger.get(server).set(Settings.defaults());
            Files.deleteIfExists(SettingsFiles.file("synctest"));
        }
        h.m_177412_();
    }

    /** The reply, or a stand-in when none comes back at once. */
    private static Reply apply(ServerPlayer admin, AdminActionPacket packet) {
        Reply r = AdminSync.apply(admin, packet);
        return r == null ? Reply.ok("(later)") : r;
    }

    /**
     * Reads the stored Settings again on each call, so each check sees the state left by the
     * action just before it.
     */
    private static Settings settings(MinecraftServer server) {
        return SettingsLedger.settings(server);
    }
}
