/*
 * Drives the rank-up commands through the server's dispatcher as if typed, from a console source
 * or from a plain player's source, and checks both the number each command returns and the
 * settings or progress it leaves behind. Every reply lands in a Collector, so a test can count the
 * lines a listing printed and quote the last reply in a failure message. The first test works on
 * the live settings in one pass and restores the defaults and deletes its export file in a finally
 * block. The second installs a ladder, adds points to a mock player and chains its steps in order,
 * so each check reads the ledger after the commands before it; the last step removes the player
 * and uninstalls the ladder.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.command.RankCommand;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.signal.KillCooldowns;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class CommandGameTests {

    /**
     * The structure template named by both tests; with template prefixing switched off on the
     * class, the name is used as written.
     */
    private static final String EMPTY = "empty";

    /**
     * The ladder and settings commands end to end: rungs are made and reshaped, rewards are added,
     * listed and removed on each kind, the reward edits refuse a missing rung or an unknown item, a
     * signal is switched off and given points per units, the options reach the settings, the export
     * file is written and read back as the same settings, and the listings say what was done.
     * The settings are reset to the defaults after.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "cmd-ladder")
    public void rankup_commands_build_the_ladder_rewards_signals_and_options(GameTestHelper h) throws IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        Collector out = new Collector();
        // One console and one Collector serve the whole test; out keeps every reply, so a listing
        // check clears it first.
        CommandSourceStack console = console(h, out);

        try {
            // A result of 1 is read as accepted and 0 as refused; out is joined into the message
            // so a failure shows what the command answered.
            h.m_246336_(run(console, "rankup ladder add ru_c_a 0 Alpha Rank") == 1, "a rung is added: " + out);
            h.m_246336_(run(console, "rankup ladder add ru_c_b 50") == 1, "a rung without a name");
            // A second add of ru_c_b must return 0 and leave the ladder at two rungs, which the
            // size check below confirms.
            h.m_246336_(run(console, "rankup ladder add ru_c_b 50") == 0, "the same group twice is refused: " + out.last());
            Settings s = settings(server);
            // With no name given, the second rung's display name falls back to its group, ru_c_b.
            h.m_246336_(s.ranks().size() == 2
                            && s.ranks().get(0).displayName().equals("Alpha Rank")
                            && s.ranks().get(1).displayName().equals("ru_c_b"),
                    "two rungs, the second named after its group: " + s.ranks());

            // One reward of each kind goes on ru_c_b, giving pieces, item, title and command in
            // that order; the refused item adds nothing, so the count below is 4.
            h.m_246336_(run(console, "rankup reward add ru_c_b pieces 10") == 1, "pieces reward");
            h.m_246336_(run(console, "rankup reward add ru_c_b item minecraft:stick 3") == 1, "item reward");
            h.m_246336_(run(console, "rankup reward add ru_c_b item minecraft:no_such_thing") == 0,
                    "an unknown item is refused: " + out.last());
            h.m_246336_(run(console, "rankup reward add ru_c_b title [B]") == 1, "title reward");
            // The command text has spaces; the check below requires all of "say hi there" to be
            // stored as one reward.
            h.m_246336_(run(console, "rankup reward add ru_c_b command say hi there") == 1, "command reward");
            // ru_c_zzz is not a rung, so the add returns 0 and no reward is stored anywhere.
            h.m_246336_(run(console, "rankup reward add ru_c_zzz coins 5") == 0,
                    "a rung that does not exist is refused: " + out.last());
            s = settings(server);
            h.m_246336_(s.ranks().get(1).rewards().size() == 4
                            && s.ranks().get(1).rewards().get(3).equals(Reward.command("say hi there")),
                    "four rewards, the command whole: " + s.ranks().get(1).rewards());

            // Cleared so only the listing's own replies are counted: one header and one line per
            // reward, 1 + 4 = 5.
            out.lines.clear();
            run(console, "rankup reward list ru_c_b");
            h.m_246336_(out.lines.size() == 5, "a header and four lines: " + out);
            // The index is 1-based: 4 removes the fourth reward, the command, leaving 3; 9 is past
            // the end and is refused.
            h.m_246336_(run(console, "rankup reward remove ru_c_b 4") == 1
                            && settings(server).ranks().get(1).rewards().size() == 3,
                    "the fourth reward removed");
            h.m_246336_(run(console, "rankup reward remove ru_c_b 9") == 0,
                    "removing a reward that is not there is refused");

            h.m_246336_(run(console, "rankup signal mob_kills off") == 1
                            && !settings(server).signal(Signal.MOB_KILLS).on(),
                    "a signal switched off");
            // Sets 3 points for every 5 units of playtime; both numbers are read back from the
            // settings.
            h.m_246336_(run(console, "rankup signal playtime points 3 per 5") == 1
                            && settings(server).signal(Signal.PLAYTIME).points() == 3
                            && settings(server).signal(Signal.PLAYTIME).per() == 5,
                    "points per units set");
            h.m_246336_(run(console, "rankup signal nope on") == 0, "an unknown signal is refused: " + out.last());
            out.lines.clear();
            run(console, "rankup signal");
            // The bare signal command prints exactly one line per Signal constant, with no header
            // line.
            h.m_246336_(out.lines.size() == Signal.values().length, "one line per signal: " + out.lines.size());

            h.m_246336_(run(console, "rankup option announce network") == 1
                            && settings(server).announce() == Settings.Announce.NETWORK,
                    "announce set");
            h.m_246336_(run(console, "rankup option track ru_cmd_track") == 1
                            && settings(server).track().equals("ru_cmd_track"),
                    "track set");
            // The cooldown is given in minutes and reaches the kill rule in milliseconds: 2 × 60
            // 000 = 120 000.
            h.m_246336_(run(console, "rankup option cooldown 2") == 1
                            && KillCooldowns.cooldownMs() == 120_000,
                    "the cooldown reaches the kill rule: " + KillCooldowns.cooldownMs());

            h.m_246336_(run(console, "rankup ladder seasonal ru_c_b true") == 1
                            && settings(server).ranks().get(1).seasonal(),
                    "seasonal set");
            h.m_246336_(run(console, "rankup ladder points ru_c_b 75") == 1
                            && settings(server).ranks().get(1).points() == 75,
                    "points set");
            h.m_246336_(run(console, "rankup ladder name ru_c_b Beta") == 1
                            && settings(server).ranks().get(1).displayName().equals("Beta"),
                    "name set");
            // Positions are 1-based: moving to 1 puts ru_c_b at index 0, 9 is past the two rungs
            // and refused, and 2 puts it back at index 1.
            h.m_246336_(run(console, "rankup ladder move ru_c_b 1") == 1
                            && settings(server).indexOf("ru_c_b") == 0,
                    "moved to the first rung");
            h.m_246336_(run(console, "rankup ladder move ru_c_b 9") == 0, "cannot move past the end: " + out.last());
            h.m_246336_(run(console, "rankup ladder move ru_c_b 2") == 1 && settings(server).indexOf("ru_c_b") == 1,
                    "moved back to the second");

            out.lines.clear();
            run(console, "rankup ladder list");
            // A header plus one line per rung, so the third line is ru_c_b after it was moved
            // back, showing the name, points, reward count and seasonal flag set above.
            h.m_246336_(out.lines.size() == 3 && out.lines.get(2).contains("Beta (ru_c_b) at 75 points, 3 rewards, seasonal"),
                    "the list: " + out);

            // Exported while both rungs still exist, so the import after the removal must bring
            // back two rungs, three rewards, the track and the per value.
            h.m_246336_(run(console, "rankup export cmdtest") == 1 && Files.exists(SettingsFiles.file("cmdtest")),
                    "exported to " + SettingsFiles.file("cmdtest"));
            h.m_246336_(run(console, "rankup ladder remove ru_c_a") == 1 && settings(server).ranks().size() == 1,
                    "a rung removed");
            h.m_246336_(run(console, "rankup ladder remove ru_c_zzz") == 0, "removing a rung that is not there is refused");
            h.m_246336_(run(console, "rankup import cmdtest") == 1, "imported: " + out.last());
            s = settings(server);
            h.m_246336_(s.ranks().size() == 2
                            && s.ranks().get(1).rewards().size() == 3
                            && s.track().equals("ru_cmd_track")
                            && s.signal(Signal.PLAYTIME).per() == 5,
                    "the export holds everything: " + s.ranks());
            // A name with no file behind it returns 0, and the settings imported just before stay
            // as they are.
            h.m_246336_(run(console, "rankup import no_such_file") == 0, "a missing file is refused: " + out.last());
            h.m_246336_(run(console, "rankup export bad/name") == 0, "a bad file name is refused");

            out.lines.clear();
            run(console, "rankup info");
            // Five lines of info, the first counting the two rungs the import restored.
            h.m_246336_(out.lines.size() == 5 && out.lines.get(0).contains("2 rungs"), "info: " + out);
        } finally {
            // Runs even when a check throws, so later tests start from default settings and no
            // cmdtest export is left on disk.
            SettingsLedger.get(server).set(Settings.defaults());
            Files.deleteIfExists(SettingsFiles.file("cmdtest"));
        }
        // Reached only when every check above passed.
        h.m_177412_();
    }

    /**
     * The player commands: a plain player is refused /rankup, an unknown player is refused, points
     * raise a player to a rung, /rank shows where he is, an admin's set moves him without rewards,
     * and a reset puts him back on the first rung.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "cmd-player")
    public void rankup_set_add_reset_and_rank_show_a_players_progress(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        // The mock player is added to the level, then run through the same login handling a real
        // join gets.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        String name = player.m_36316_().getName();
        Collector out = new Collector();
        CommandSourceStack console = console(h, out);
        Collector mine = new Collector();
        CommandSourceStack asPlayer = asPlayer(h, player, mine);
        // Installs the ladder whose rungs ru_l_a, ru_l_b and ru_l_c the checks below name.
        LadderGameTests.install(server);
        level.m_8834_(player);
        // Logged in as a real join does, so a season ended by an earlier test is rolled before the
        // points below and the seasonal third rung counts them.
        RankEngine.onLogin(player);
        ProgressLedger ledger = ProgressLedger.get(server);

        // The player's source has permission level 0, so /rankup returns 0 for him.
        h.m_246336_(run(asPlayer, "rankup info") == 0, "a plain player cannot use /rankup");
        h.m_246336_(run(console, "rankup add nobody_at_all_xyz 5") == 0, "an unknown player is refused: " + out.last());

        // 60 points are added to a player on the first rung; the next step expects them to reach
        // ru_l_b.
        h.m_246336_(run(console, "rankup add " + name + " 60") == 1, "points added: " + out.last());
        h.m_177425_()
                .m_177552_(() -> h.m_246336_("ru_l_b".equals(ledger.progress(player.m_20148_()).rank()),
                        "60 points reach the second rung: " + ledger.progress(player.m_20148_())))
                .m_177562_(() -> {
                    // The summary: a header with the rank and points, the next rung with the points
                    // to go, and a bonus line.
                    List<Component> lines = RankCommand.summary(server, player.m_20148_());
                    // Header arguments: position 1 is the rung's display name, B, and position 4
                    // is the 60 points as a long.
                    TranslatableContents header = (TranslatableContents) lines.get(0).m_214077_();
                    h.m_246336_(header.m_237508_().equals("message.bsp_rankup.rank.header")
                                    && header.m_237523_()[1].equals("B") && header.m_237523_()[4].equals(60L),
                            "the header names the rank and points: " + List.of(header.m_237523_()));
                    TranslatableContents next = (TranslatableContents) lines.get(1).m_214077_();
                    // Next-rung arguments: position 0 is C and position 2 the 40 points still to
                    // go, so the third rung sits at 60 + 40 = 100.
                    h.m_246336_(next.m_237508_().equals("message.bsp_rankup.rank.next")
                                    && next.m_237523_()[0].equals("C") && next.m_237523_()[2].equals(40L),
                            "the next rung and the points to go: " + List.of(next.m_237523_()));
                    h.m_246336_(lines.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents t
                                    && t.m_237508_().equals("message.bsp_rankup.rank.bonus")),
                            "the bonus line shows");

                    mine.lines.clear();
                    // /rank text run as the player must print as many lines as the summary holds.
                    h.m_246336_(run(asPlayer, "rank text") == 1 && mine.lines.size() == lines.size(),
                            "/rank text as the player prints the same lines: " + mine);
                    h.m_246336_(run(asPlayer, "rank") == 1, "/rank alone opens the screen (a packet to the mock)");
                    out.lines.clear();
                    // /rank with a player name from the console prints the same number of lines as
                    // the summary.
                    h.m_246336_(run(console, "rank " + name) == 1 && out.lines.size() == lines.size(),
                            "/rank <player> from the console: " + out);

                    h.m_246336_(run(console, "rankup set " + name + " ru_l_zzz") == 0,
                            "setting a rung that is not there is refused: " + out.last());
                    // Moves the player straight to the top rung; the next step checks that this
                    // gave no reward items.
                    h.m_246336_(run(console, "rankup set " + name + " ru_l_c") == 1, "set to the top rung");
                })
                .m_177552_(() -> {
                    h.m_246336_("ru_l_c".equals(ledger.progress(player.m_20148_()).rank()),
                            "set took: " + ledger.progress(player.m_20148_()));
                    // The item counted here stays at zero in the inventory after the admin's set.
                    h.m_246336_(player.m_150109_().m_18947_(Items.f_42406_) == 0, "an admin's set gives no rewards");
                })
                .m_177562_(() -> h.m_246336_(run(console, "rankup reset " + name) == 1, "reset: " + out.last()))
                .m_177552_(() -> h.m_246336_("ru_l_a".equals(ledger.progress(player.m_20148_()).rank())
                                && ledger.progress(player.m_20148_()).bonus() == 0,
                        "after a reset the player starts over on the first rung: " + ledger.progress(player.m_20148_())))
                .m_177562_(() -> {
                    // Removes the mock player and uninstalls the ladder as the last step of the
                    // sequence.
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    LadderGameTests.uninstall(server, player.m_20148_());
                })
                .m_177543_();
    }

    /**
     * The settings ledger on the live server, as the commands see it.
     */
    private static Settings settings(MinecraftServer server) {
        return SettingsLedger.settings(server);
    }

    static int run(CommandSourceStack source, String command) {
        // Runs the line through the server's command manager with the given source and returns its
        // int result, which the tests compare with 1 or 0.
        return source.m_81377_().m_129892_().m_230957_(source, command);
    }

    /**
     * A console source the commands answer into a list, so a command's reply is read back.
     */
    static CommandSourceStack console(GameTestHelper h, Collector out) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Permission level 4, the origin position, a zero rotation and no entity; every reply goes
        // to out.
        return new CommandSourceStack(out, Vec3.f_82478_, Vec2.f_82462_, h.m_177100_(), 4, "test console",
                Component.m_237113_("test console"), server, null);
    }

    /**
     * A plain player's source at permission level 0, answering into a list.
     */
    private static CommandSourceStack asPlayer(GameTestHelper h, ServerPlayer player, Collector out) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Permission level 0 at the player's position with the player as its entity, so a command
        // run here is run as that player.
        return new CommandSourceStack(out, player.m_20182_(), Vec2.f_82462_, h.m_177100_(), 0,
                player.m_36316_().getName(), player.m_5446_(), server, player);
    }

    /**
     * A command source that writes what it is told into a list, so a reply can be read back.
     */
    static final class Collector implements CommandSource {
        /**
         * Each reply as plain text, in the order received.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        public void m_213846_(Component component) {
            // getString flattens the component, so translated replies are stored as their resolved
            // text.
            lines.add(component.getString());
        }

        @Override
        public boolean m_6999_() {
            return true;
        }

        @Override
        public boolean m_7028_() {
            return true;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }

        String last() {
            // Returns "(nothing)" when no reply came, so a failure message never reads an empty
            // list.
            return lines.isEmpty() ? "(nothing)" : lines.get(lines.size() - 1);
        }

        @Override
        public String toString() {
            // Joins all replies with " | " so a whole exchange fits on one failure line.
            return String.join(" | ", lines);
        }
    }
}
