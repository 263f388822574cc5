/*
 * Game tests that drive the rankup console commands and read back the settings they leave, then
 * seed two ladders and an award directly to check the /rank summary lines and the RankUpApi
 * answers for a player. Each test starts by setting the settings to defaults and restores them in
 * a finally block, so a failing check does not leak ladders or awards into other tests. Each check
 * pairs a condition with a message, often ending in the last console reply, so a failure shows why
 * a command was refused.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.api.LadderInfo;
import com.tortavik.bsp_rankup.api.RankUpApi;
import com.tortavik.bsp_rankup.command.RankCommand;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the {@code ladders} and {@code award} parts of /rankup, and for what /rank and
 * the api report about several ladders and awards. */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LadderCommandGameTests {
    /**
     * Structure name shared by both tests' annotations, since neither test places or reads blocks.
     */
    private static final String EMPTY = "empty";

    /** Adds, edits and removes a second ladder and an award by command, checking the settings each
     * command leaves behind. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladder-cmd")
    public void ladders_and_awards_are_made_and_changed_by_command(GameTestHelper h) {
        // The server is reached through the helper because both the settings ledger and the
        // progress ledger are stored per server.
        MinecraftServer server = h.m_177100_().m_7654_();
        // The collector keeps the console's replies; out.last() puts the most recent one into a
        // check's message.
        CommandGameTests.Collector out = new CommandGameTests.Collector();
        CommandSourceStack console = CommandGameTests.console(h, out);
        // Starting from defaults makes the ladder and award names below free, so each add is
        // expected to succeed.
        SettingsLedger.get(server).set(Settings.defaults());
        try {
            String first = SettingsLedger.settings(server).first().name();

            h.m_246336_(CommandGameTests.run(console, "rankup ladders add ru_lc_raider ru_lc_raid") == 1,
                "a ladder is added: " + out.last());
            // Same ladder name with a different track: the name clash alone must give 0.
            h.m_246336_(CommandGameTests.run(console, "rankup ladders add ru_lc_raider ru_lc_other") == 0,
                "the same name twice is refused: " + out.last());
            // A new name but a track already used by another ladder also gives 0.
            h.m_246336_(CommandGameTests.run(console, "rankup ladders add ru_lc_two rankup") == 0,
                "a track another ladder follows is refused: " + out.last());

            Ladder raider = SettingsLedger.settings(server).ladder("ru_lc_raider");
            // A fresh ladder is expected to count nothing yet (empty set) and to hold title
            // priority 999.
            h.m_246336_(raider != null && raider.titlePriority() == 999 && raider.counts().isEmpty(),
                "on its track, every signal, titles one below: " + raider);

            h.m_246336_(CommandGameTests.run(console, "rankup ladders counts ru_lc_raider player_kills,totems_stolen") == 1,
                "its signals set: " + out.last());
            // The comma-separated list in the command becomes exactly these two signals, compared
            // as an unordered set.
            h.m_246336_(SettingsLedger.settings(server).ladder("ru_lc_raider").counts()
                .equals(Set.of(Signal.PLAYER_KILLS, Signal.TOTEMS_STOLEN)), "two signals counted");
            h.m_246336_(CommandGameTests.run(console, "rankup ladders counts ru_lc_raider kills") == 0,
                "an unknown signal is refused: " + out.last());

            h.m_246336_(CommandGameTests.run(console, "rankup ladders addrung ru_lc_raider ru_lc_r1 0 Cutpurse") == 1,
                "a rung on the second ladder: " + out.last());
            h.m_246336_(CommandGameTests.run(console, "rankup ladders addrung nope ru_lc_r2 0") == 0, "on a ladder that does not exist: refused");
            // Group names are unique across ladders, so adding ru_lc_r1 to the first ladder fails
            // while it sits on the raider ladder.
            h.m_246336_(CommandGameTests.run(console, "rankup ladder add ru_lc_r1 5") == 0,
                "the same group on the first ladder is refused: " + out.last());
            // Rung commands find a group on whichever ladder holds it.
            h.m_246336_(CommandGameTests.run(console, "rankup ladder points ru_lc_r1 25") == 1
                && SettingsLedger.settings(server).ladder("ru_lc_raider").rank("ru_lc_r1").points() == 25,
                "a rung command reaches the second ladder's rung");
            h.m_246336_(SettingsLedger.settings(server).first().ranks().isEmpty(), "and the first ladder is untouched");

            h.m_246336_(CommandGameTests.run(console, "rankup reward add ru_lc_r1 coins 5") == 1
                    && SettingsLedger.settings(server).ladder("ru_lc_raider").rank("ru_lc_r1").rewards()
                .equals(List.of(Reward.coins(5))), "and so does a reward command");

            h.m_246336_(CommandGameTests.run(console, "rankup ladders titlepriority ru_lc_raider 900") == 1
                    && SettingsLedger.settings(server).ladder("ru_lc_raider").titlePriority() == 900,
                "its title priority");
            h.m_246336_(CommandGameTests.run(console, "rankup ladders rungs ru_lc_raider") == 1, "its rungs listed");
            // Only the first ladder can be renamed, so this rename must give 0 and keep the name
            // used by the later commands.
            h.m_246336_(CommandGameTests.run(console, "rankup ladders rename ru_lc_raider ru_lc_x") == 0,
                "a later ladder cannot be renamed: " + out.last());
            h.m_246336_(CommandGameTests.run(console, "rankup ladders rename " + first + " ru_lc_main") == 1
                    && SettingsLedger.settings(server).first().name().equals("ru_lc_main"),
                "the first can: " + out.last());
            // The first ladder is now called ru_lc_main; removing it is refused even under its new
            // name.
            h.m_246336_(CommandGameTests.run(console, "rankup ladders remove ru_lc_main") == 0, "the first ladder cannot be removed: " + out.last());

            h.m_246336_(CommandGameTests.run(console, "rankup award add ru_lc_apple 5000 Apple Picker") == 1,
                "an award: " + out.last());
            h.m_246336_(CommandGameTests.run(console, "rankup award add ru_lc_r1 10") == 0,
                "a ladder's rung cannot be an award: " + out.last());
            h.m_246336_(CommandGameTests.run(console, "rankup ladders addrung ru_lc_raider ru_lc_apple 0") == 0,
                "nor an award a rung: " + out.last());

            h.m_246336_(CommandGameTests.run(console, "rankup award counts ru_lc_apple coins_earned") == 1, "what it counts");
            h.m_246336_(CommandGameTests.run(console, "rankup award seasonal ru_lc_apple true") == 1, "seasonal");
            h.m_246336_(CommandGameTests.run(console, "rankup award points ru_lc_apple 4000") == 1, "its points");
            h.m_246336_(CommandGameTests.run(console, "rankup award name ru_lc_apple Apple Master") == 1, "its name");
            h.m_246336_(CommandGameTests.run(console, "rankup reward add ru_lc_apple item minecraft:apple 16") == 1,
                "a reward on the award: " + out.last());

            Award apple = SettingsLedger.settings(server).award("ru_lc_apple");
            // Reads back every field the four award commands and the reward command set, in one
            // condition.
            h.m_246336_(apple != null && apple.counts().equals(Set.of(Signal.COINS_EARNED)) && apple.seasonal()
                    && apple.points() == 4000 && apple.displayName().equals("Apple Master") && apple.rewards()
                    .equals(List.of(Reward.item("minecraft:apple", 16))), "the award as set: " + apple);

            h.m_246336_(CommandGameTests.run(console, "rankup reward list ru_lc_apple") == 1
                && CommandGameTests.run(console, "rankup reward remove ru_lc_apple 1") == 1
                && SettingsLedger.settings(server).award("ru_lc_apple").rewards().isEmpty(), "rewards listed and removed on an award");
            // The award list is expected to return 1 while one award exists, and the ladder list 2
            // while the first and raider ladders exist.
            h.m_246336_(CommandGameTests.run(console, "rankup award") == 1 && CommandGameTests.run(console, "rankup ladders") == 2, "the lists");
            h.m_246336_(CommandGameTests.run(console, "rankup award remove ru_lc_apple") == 1
                && SettingsLedger.settings(server).awards().isEmpty(), "the award removed");

            // After removal only the first ladder remains, so the count drops from 2 to 1.
            h.m_246336_(CommandGameTests.run(console, "rankup ladders remove ru_lc_raider") == 1
                && SettingsLedger.settings(server).ladders().size() == 1, "the second ladder removed");
        } finally {
            SettingsLedger.get(server).set(Settings.defaults());
        }
        h.m_177412_();
    }

    /** With two ladders and an award set, the /rank summary has a line per ladder and the awards
     * reached, and the api reports the same. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladder-rank-text")
    public void rank_lists_every_ladder_and_the_awards_reached_and_the_api_sees_them(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ProgressLedger ledger = ProgressLedger.get(server);
        UUID player = UUID.randomUUID();
        // The first ladder counts playtime and has two rungs, Settler at 0 and Scout at 600, so a
        // player on the first rung still has a next rung.
        Ladder play = new Ladder("playtime", "ru_lt_play", Set.of(Signal.PLAYTIME),
            List.of(Rank.of("ru_lt_p1", "Settler", 0), Rank.of("ru_lt_p2", "Scout", 600)), 1000);
        // The raider ladder has a single rung, so it has no next rung to report.
        Ladder raid = new Ladder("raider", "ru_lt_raid", Set.of(Signal.PLAYER_KILLS), List.of(Rank.of("ru_lt_r1", "Cutpurse", 0)), 999);
        Award apple = Award.of("ru_lt_apple", "Apple Picker", Set.of(Signal.COINS_EARNED), 5_000);
        // Defaults with the ladder list replaced and one award added, set straight into the ledger
        // instead of through commands.
        SettingsLedger.get(server).set(Settings.defaults().toBuilder().ladders(List.of(play, raid)).award(apple).build());
        try {
            // The player stands on the first rung of the first ladder; setOtherRank names the
            // second ladder by its name, "raider".
            ledger.setRank(player, "ru_lt_p1", 1);
            ledger.setOtherRank(player, "raider", "ru_lt_r1", 2);
            // The award is marked as reached for this player, which the awards line and hasAward
            // depend on.
            ledger.setAward(player, "ru_lt_apple", true, 3);

            // The summary is expected in order: the title at index 0, then one line per ladder in
            // ladder order.
            List<Component> lines = RankCommand.summary(server, player);
            TranslatableContents title = (TranslatableContents) lines.get(0).m_214077_();
            TranslatableContents l1 = (TranslatableContents) lines.get(1).m_214077_();
            TranslatableContents l2 = (TranslatableContents) lines.get(2).m_214077_();
            h.m_246336_(title.m_237508_().equals("message.bsp_rankup.rank.title"), "a title line first: " + title.m_237508_());
            // Argument 0 is the ladder's display name, expected as "Playtime" for the ladder named
            // "playtime", and argument 1 is the current rung's title.
            h.m_246336_(l1.m_237508_().equals("message.bsp_rankup.rank.ladder")
                    && l1.m_237523_()[0].equals("Playtime") && l1.m_237523_()[1].equals("Settler"),
                "a line for the first ladder: " + java.util.List.of(l1.m_237523_()));
            // The next-rung part is searched among the first ladder line's child components, not
            // as a line of its own.
            h.m_246336_(lines.get(1).m_7360_().stream().anyMatch(c -> {
                ComponentContents content = c.m_214077_();
                return content instanceof TranslatableContents t && t.m_237508_().equals("message.bsp_rankup.rank.ladder_next");
            }), "with its next rung");
            // The raider ladder's line shows "Raider" and its only rung, Cutpurse.
            h.m_246336_(l2.m_237508_().equals("message.bsp_rankup.rank.ladder")
                    && l2.m_237523_()[0].equals("Raider") && l2.m_237523_()[1].equals("Cutpurse"),
                "a line for the second: " + java.util.List.of(l2.m_237523_()));
            // The awards line may be at any position, so every line is searched for the awards key
            // with Apple Picker as its first argument.
            h.m_246336_(lines.stream().anyMatch(c -> {
                ComponentContents content = c.m_214077_();
                return content instanceof TranslatableContents t && t.m_237508_().equals("message.bsp_rankup.rank.awards")
                    && t.m_237523_()[0].equals("Apple Picker");
            }), "the awards reached");

            java.util.List<LadderInfo> ladders = RankUpApi.ladders(server);
            // Index 1 is the raider ladder, with its signals given as lowercase names and its
            // priority of 999 kept.
            h.m_246336_(ladders.size() == 2 && ladders.get(1).name().equals("raider")
                    && ladders.get(1).counts().equals(java.util.List.of("player_kills")) && ladders.get(1).titlePriority() == 999,
                "the api lists the ladders: " + ladders);
            // The single-ladder call is expected to return the first ladder's two rungs, starting
            // with ru_lt_p1.
            h.m_246336_(RankUpApi.ladder(server).size() == 2 && RankUpApi.ladder(server).get(0).group().equals("ru_lt_p1"),
                "ladder(server) is still the first ladder");
            h.m_246336_(RankUpApi.rankOf(server, player, "raider").map(r -> r.group().equals("ru_lt_r1")).orElse(false),
                "a rung on a named ladder");
            // The player is on ru_lt_p1 only, so the ladder's second rung, ru_lt_p2, must not
            // count as held.
            h.m_246336_(RankUpApi.hasRank(server, player, "playtime", "ru_lt_p1") && !RankUpApi.hasRank(server, player, "playtime", "ru_lt_p2"),
                "hasRank on a named ladder");
            // On playtime the next rung is Scout (ru_lt_p2); a ladder name that does not exist
            // gives an empty Optional, not an error.
            h.m_246336_(RankUpApi.progressOf(server, player, "playtime").map(p -> p.next() != null && p.next().group().equals("ru_lt_p2")).orElse(false)
                    && RankUpApi.progressOf(server, player, "nope").isEmpty(), "progress on a named ladder");
            // One award is configured and the player has reached it, so both lists hold just
            // ru_lt_apple.
            h.m_246336_(RankUpApi.awards(server).size() == 1 && RankUpApi.hasAward(server, player, "ru_lt_apple")
                && RankUpApi.awardsOf(server, player).equals(java.util.List.of("ru_lt_apple")), "the awards");
        } finally {
            // Clears the random player's progress, then restores the default settings, whether or
            // not a check failed.
            ledger.reset(player);
            SettingsLedger.get(server).set(Settings.defaults());
        }
        h.m_177412_();
    }

}
