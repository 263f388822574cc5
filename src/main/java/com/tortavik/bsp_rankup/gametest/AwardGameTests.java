/*
 * Game tests that drive the rank-up award and login-line code on a running server. The first test
 * gives an award to a player who is not yet in the level, takes it back through the admin packet
 * path, and then lets the player earn it. It then gives it again. At each step it checks the
 * progress ledger, the pieces balance, the LuckPerms group when LuckPerms is present, the saved
 * form and the admin detail view. The steps run in order as a sequence, and some of them wait
 * until the ledger shows the change. The settings, the admin name list, the player's progress and
 * the LuckPerms group are shared with the rest of the server, so the last step puts them back.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.rank.Rewards;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.StorageBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The award editor end to end: an admin gives an award by hand, takes it back and gives it again.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class AwardGameTests {

  /**
   * Both tests run in this structure template.
   */
  private static final String EMPTY = "empty";
  /**
   * Used both as the award id and as the LuckPerms group name, so a give or take shows up in the
   * player's groups.
   */
  private static final String GROUP = "ru_aw_hand";

  /**
   * The long timeout leaves room for the steps that wait until the ledger shows a give or a take.
   */
  @GameTest(m_177046_ = EMPTY, m_177042_ = 2400, m_177043_ = "award-hand")
  public void an_admin_gives_and_takes_an_award(GameTestHelper h) {
    ServerLevel level = h.m_177100_();
    MinecraftServer server = level.m_7654_();
    // The mock player is only added to the level before the take, so the first give happens while
    // the player is away.
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    UUID id = player.m_20148_();

    // The group must exist before the give, and join blocks until LuckPerms has created and loaded
    // it.
    if (LuckPermsBridge.isPresent()) LuckPermsProvider.get().getGroupManager().createAndLoadGroup(GROUP).join();
    // The award is earned at 5 mob kills and pays 7 pieces, so any payout would show as the
    // balance moving by 7.
    Award award = new Award(GROUP, "Hand Award", Set.of(Signal.MOB_KILLS), 5L, false,
      List.of(Reward.pieces(7L)));
    // The mob-kill signal is enabled so that the kills added later count toward the award.
    SettingsLedger.get(server).set(Settings.defaults().toBuilder().award(award)
      .signal(Signal.MOB_KILLS, new SignalSetting(true, 1L, 1L)).build());

    // Make the player an admin for the test; the previous list is put back at the end.
    List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(player.m_36316_().getName()));

    ProgressLedger ledger = ProgressLedger.get(server);
    // Taken before any change, so every later balance check compares against the same starting
    // value.
    long balanceBefore = BspCore.balance(server, id);
    List<Reply> replies = new ArrayList<>();
    h.m_177425_().m_177562_(() -> AdminEdits.awardGive(server, id, GROUP, replies::add))
      .m_177552_(() -> h.m_246336_(ledger.progress(id).hasAward(GROUP),
        "given while away: " + ledger.progress(id) + " " + replies))
      .m_177562_(() -> {
        Progress p = ledger.progress(id);
        // The award is recorded as rewarded even though nothing was paid, which is what later
        // stops the earned award from paying out.
        h.m_246336_(replies.get(0).ok() && p.rewarded().contains(GROUP),
          "without rewards, then or later (D110): " + p.rewarded());
        h.m_246336_(BspCore.balance(server, id) == balanceBefore, "no pieces: " + BspCore.balance(server, id));
        h.m_246336_(p.pending().isEmpty(), "and no login line: an admin's gift is silent (D121): "
          + p.pending());
        if (LuckPermsBridge.isPresent())
          h.m_246336_(LuckPermsBridge.groupsOf(id).contains(GROUP), "the LuckPerms group added");
        // Given twice is refused.
        replies.clear();
        AdminEdits.awardGive(server, id, GROUP, replies::add);
        // A second give adds exactly one reply, and that reply is not ok.
        h.m_246336_(replies.size() == 1 && !replies.get(0).ok(), "given twice is refused: " + replies);

        replies.clear();
        // The player must be in the level to act as the admin who sends the take packet.
        level.m_8834_(player);
        AdminSync.apply(player, AdminActionPacket.of("award-take", id.toString(), GROUP));
      })
      .m_177552_(() -> h.m_246336_(ledger.progress(id).isAwardTaken(GROUP), "taken: " + ledger.progress(id)))
      .m_177562_(() -> {
        Progress p = ledger.progress(id);
        h.m_277053_(p.hasAward(GROUP), "no longer held");
        // A taken award is left out of awards() but keeps a mark of -1.
        h.m_246336_(p.awards().isEmpty() && p.awardMarks().get(GROUP) == -1L,
          "awards() lists held ones only; the mark is kept apart: " + p.awardMarks());
        if (LuckPermsBridge.isPresent())
          h.m_277053_(LuckPermsBridge.groupsOf(id).contains(GROUP), "the LuckPerms group removed");
        // The taken mark survives a save and is written to the shared row.
        h.m_246336_(Progress.load(p.save()).isAwardTaken(GROUP), "the mark survives the save");
        h.m_246336_(StorageBackend.LadderValue.of(p).awardMap().get(GROUP) == -1L,
          "and the shared row (D115): " + StorageBackend.LadderValue.of(p));
        h.m_246336_(AdminSync.detail(server, id).awards().get(0).taken(), "PLAYERS shows it TAKEN");

        // Taken is final while the award keeps being earned.
        ledger.add(id, Signal.MOB_KILLS, 10L);
        RankEngine.check(server, id);
      })
      .m_177546_(40, () -> {
        // Runs 40 ticks after the check, which gives the check time to act before the award is
        // looked at.
        Progress p = ledger.progress(id);
        h.m_246336_(p.isAwardTaken(GROUP) && !p.hasAward(GROUP),
          "the check never gives a taken award back (D111): " + p);
        // The list is still empty here because AdminSync.apply returned its reply instead of
        // adding it, so size 1 means this refusal alone.
        AdminEdits.awardTake(server, id, GROUP, replies::add);
        h.m_246336_(replies.size() == 1 && !replies.get(0).ok(), "taken twice is refused: " + replies);

        // Given again: the mark goes, the award is held, the rewards do not come again.
        replies.clear();
        AdminEdits.awardGive(server, id, GROUP, replies::add);
      })
      .m_177552_(() -> h.m_246336_(ledger.progress(id).hasAward(GROUP), "given back"))
      .m_177562_(() -> {
        h.m_277053_(ledger.progress(id).isAwardTaken(GROUP), "the taken mark is gone");
        // Even with 10 kills past the threshold, the rewarded mark from the first give keeps the 7
        // pieces from being paid.
        h.m_246336_(BspCore.balance(server, id) == balanceBefore,
          "still no pieces, the points notwithstanding: " + BspCore.balance(server, id));
      })
      .m_177562_(() -> {
        // Remove the player and put back what the test changed.
        level.m_143261_(player, Entity.RemovalReason.DISCARDED);

        // Copying turns the wildcard list back into a List<String> for the setter.
        BspCore.setAdminNames(List.copyOf(previousAdmins));
        SettingsLedger.get(server).set(Settings.defaults());
        // Clears this player's progress so no award or mark carries over to other tests.
        ledger.reset(id);
        if (LuckPermsBridge.isPresent()) {
          LuckPerms lp = LuckPermsProvider.get();
          User user = lp.getUserManager().getUser(id);
          // getUser returns null when the user is not loaded, and only a loaded user is cleaned
          // up.
          if (user != null) lp.getUserManager().cleanupUser(user);
          Group g = lp.getGroupManager().getGroup(GROUP);
          if (g != null) lp.getGroupManager().deleteGroup(g).join();
        }
      })
      .m_177543_();
  }

  /**
   * The login lines say which rung was reached on which ladder, or which award was earned,
   * and are capped with a count of the rest.
   */
  @GameTest(m_177046_ = EMPTY)
  public void the_login_lines_say_what_was_reached_while_away(GameTestHelper h) {
    // Each login line is identified by its translation key, not by its rendered text.
    h.m_246336_(key(Rewards.describe(Reward.reachedNote("Captain", "Pvp")))
      .equals("message.bsp_rankup.away_reached_on"), "a rung on a named ladder");
    h.m_246336_(key(Rewards.describe(Reward.reachedNote("Captain", "")))
      .equals("message.bsp_rankup.away_reached"), "a rung with one ladder");
    h.m_246336_(key(Rewards.describe(Reward.earnedNote("Headhunter")))
      .equals("message.bsp_rankup.away_earned"), "an award");

    // Seven lines become five, then one saying how many more.
    List<Reward> seven = new ArrayList<>();
    // With seven notes, loginLines keeps five and adds a sixth line whose first argument is 7 - 5
    // = 2.
    for (int i = 0; i < 7; i++) seven.add(Reward.reachedNote("Rung " + i, ""));
    List<Component> lines = Rewards.loginLines(seven);
    h.m_246336_(lines.size() == 6 && key(lines.get(5)).equals("message.bsp_rankup.away_more")
        && ((TranslatableContents) lines.get(5).m_214077_()).m_237523_()[0]
          .equals(2),
      "five lines, then how many more (D119): " + lines);
    h.m_246336_(Rewards.loginLines(seven.subList(0, 5)).size() == 5, "five fit without a count");

    // A line waits for a login, like the coins do, and survives a save.
    h.m_246336_(Reward.reachedNote("A", "").needsPlayerOnline(), "a line waits for a login like coins do");
    // A saved note must load back equal to the original.
    h.m_246336_(Reward.load(Reward.earnedNote("Headhunter").save()).equals(Reward.earnedNote("Headhunter")),
      "and is kept like a reward");

    // An admin cannot add a note as a reward.
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
    try {
      // An admin's reward-add with kind "note" must be refused, and the refusal text must name the
      // note.
      Reply note = AdminSync.apply(admin, new AdminActionPacket("reward-add", "ru_none", "note", "x"));
      h.m_246336_(note != null && !note.ok() && note.text().contains("note"),
        "an admin can't give a note as a reward: " + (note == null ? null : note.text()));
    } finally {
      BspCore.setAdminNames(List.copyOf(previousAdmins));
      // The finally block restores the admin list and drops the mock player even when the check
      // throws.
      admin.m_146870_();
    }
    h.m_177412_();
  }

  /**
   * Returns the translation key, or "" when the component is not translatable, so a comparison
   * with a key fails instead of throwing.
   */
  private static String key(Component c) {
    return c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
  }
}
