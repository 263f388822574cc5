/*
 * Two game tests drive the admin screen's server side without a client. The first sends ladder,
 * rung, award and reward actions through AdminSync.apply as a mock admin and reads SettingsLedger
 * after each one to see that the change landed or was refused. The second seeds ProgressLedger
 * with rung and award holders, and a LuckPerms group when LuckPerms is present. It then builds an
 * admin view and round-trips it through the packet's encode and decode. Both tests change shared
 * server state (settings, admin list, progress, groups) and put it back in finally blocks, so
 * later tests start from defaults.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminActionPacket;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import io.netty.buffer.Unpooled;

import java.util.Set;

import net.luckperms.api.LuckPermsProvider;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The ladder and award actions of the admin screen ({@code AdminSync}), applied head-on, and the
 * view's LuckPerms groups and every ladder's and award's holders, through the packet that
 * carries them.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class AdminLaddersGameTests {
    private static final String EMPTY = "empty";

    private static Reply apply(ServerPlayer admin, String action, String a, String b, String c) {
        Reply r = AdminSync.apply(admin, new AdminActionPacket(action, a, b, c));
        // AdminSync.apply may return null, which is read here as an action that answers later. It
        // is mapped to an ok Reply so every check can call ok() without a null test.
        return r == null ? Reply.ok("(later)") : r;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "admin-ladders")
    public void the_screens_ladder_and_award_actions_are_applied(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // The admin list is replaced by just this mock player's profile name. The old list is kept
        // and restored in the finally block.
        var previousAdmins = BspCore.setAdminNames(java.util.List.of(admin.m_36316_().getName()));
        // Starting from defaults gives a known first ladder and no awards, which the later checks
        // (ladders().size() == 1, awards().isEmpty()) depend on.
        SettingsLedger.get(server).set(Settings.defaults());
        try {
            // The first ladder's default name is captured now because the rename further down
            // targets it by that name.
            String first = SettingsLedger.settings(server).first().name();

            // '+ LADDER' adds a second ladder on the given track.
            h.m_246336_(apply(admin, "ladders-add", "ru_al_raid", "ru_al_track", "").ok(), "+ LADDER adds a ladder");

            // '+ ADD RANK' on ITS ladder, not the first.
            h.m_246336_(apply(admin, "rung-add", "ru_al_raid", "ru_al_r1", "50 Cut Purse").ok(),
                    "+ ADD RANK on the chosen ladder");
            // The rung's third argument "50 Cut Purse" is expected to split into 50 points and the
            // display name "Cut Purse".
            Ladder raid = SettingsLedger.settings(server).ladder("ru_al_raid");
            h.m_246336_(raid != null && raid.rank("ru_al_r1") != null && raid.rank("ru_al_r1").points() == 50
                    && raid.rank("ru_al_r1").displayName().equals("Cut Purse"),
                    "the rung, with its points and name, on that ladder: " + raid);

            // COUNTS: the chosen signals; "all" for every signal.
            h.m_246336_(apply(admin, "ladders-counts", "ru_al_raid", "player_kills,totems_stolen", "").ok()
                            && SettingsLedger.settings(server).ladder("ru_al_raid").counts().equals(
                            Set.of(Signal.PLAYER_KILLS, Signal.TOTEMS_STOLEN)), "COUNTS");
            // COUNTS replaces the set rather than adding to it: sending only player_kills after
            // {PLAYER_KILLS, TOTEMS_STOLEN} leaves {PLAYER_KILLS}.
            h.m_246336_(apply(admin, "ladders-counts", "ru_al_raid", "player_kills", "").ok()
                    && SettingsLedger.settings(server).ladder("ru_al_raid").counts()
                    .equals(Set.of(Signal.PLAYER_KILLS)), "a chip taken off");
            // "all" is stored as an empty set, which is how every signal is expressed.
            h.m_246336_(apply(admin, "ladders-counts", "ru_al_raid", "all", "").ok()
                    && SettingsLedger.settings(server).ladder("ru_al_raid").counts().isEmpty(),
                    "back to every signal");

            // PRIORITY: carried.
            h.m_246336_(apply(admin, "ladders-priority", "ru_al_raid", "900", "").ok()
                    && SettingsLedger.settings(server).ladder("ru_al_raid").titlePriority() == 900, "titles at");
            // ...and refused when it isn't a number.
            h.m_246336_(!apply(admin, "ladders-priority", "ru_al_raid", "lots", "").ok(),
                    "a priority that is not a number is refused");

            // TRACK: carried.
            h.m_246336_(apply(admin, "ladders-track", "ru_al_raid", "ru_al_track2", "").ok()
                    && SettingsLedger.settings(server).ladder("ru_al_raid").track().equals("ru_al_track2"), "TRACK");

            // RENAME is the first ladder's only; a second one is refused.
            h.m_246336_(!apply(admin, "ladders-rename", "ru_al_raid", "x", "").ok(), "RENAME is the first ladder's only");
            // After this rename the first ladder is "ru_al_main", so the remove check that follows
            // uses the new name.
            h.m_246336_(apply(admin, "ladders-rename", first, "ru_al_main", "").ok()
                    && SettingsLedger.settings(server).first().name().equals("ru_al_main"), "the first renamed");
            // the first cannot be removed.
            h.m_246336_(!apply(admin, "ladders-remove", "ru_al_main", "", "").ok(), "the first cannot be removed");

            // AWARDS: make one, set its knobs one at a time, hand it a reward, take it away.
            h.m_246336_(apply(admin, "award-add", "ru_al_apple", "5000", "").ok(), "MAKE AWARD");
            // The award was made with 5000 and is overridden here; the check below expects 4000,
            // proving NEEDS replaces the value.
            h.m_246336_(apply(admin, "award-points", "ru_al_apple", "4000", "").ok(), "NEEDS");
            h.m_246336_(apply(admin, "award-name", "ru_al_apple", "Apple Picker", "").ok(), "DISPLAY NAME");
            h.m_246336_(apply(admin, "award-counts", "ru_al_apple", "coins_earned", "").ok(), "its COUNTS");
            h.m_246336_(apply(admin, "award-seasonal", "ru_al_apple", "true", "").ok(), "SEASON reset");
            // The kind "coins" and amount "64" must produce a reward equal to Reward.coins(64).
            h.m_246336_(apply(admin, "reward-add", "ru_al_apple", "coins", "64").ok(), "+ COINS on the award");
            Award apple = SettingsLedger.settings(server).award("ru_al_apple");
            h.m_246336_(apple != null && apple.points() == 4000 && apple.displayName().equals("Apple Picker")
                            && apple.counts().equals(Set.of(com.tortavik.bsp_rankup.progress.Signal.COINS_EARNED))
                            && apple.seasonal() && apple.rewards().equals(java.util.List.of(Reward.coins(64))),
                    "the award as edited: " + apple);
            // Index "1" removes the award's only reward, so after it the reward list is empty.
            h.m_246336_(apply(admin, "reward-remove", "ru_al_apple", "1", "").ok()
                    && SettingsLedger.settings(server).award("ru_al_apple").rewards().isEmpty(), "its reward's x");
            // This award was the only one on top of the defaults, so removing it leaves none.
            h.m_246336_(apply(admin, "award-remove", "ru_al_apple", "", "").ok()
                    && SettingsLedger.settings(server).awards().isEmpty(), "STOP AWARDING");

            // ...and the second ladder removed.
            h.m_246336_(apply(admin, "ladders-remove", "ru_al_raid", "", "").ok()
                    && SettingsLedger.settings(server).ladders().size() == 1, "REMOVE on the second ladder");
        } finally {
            // copyOf turns the List<? extends String> that setAdminNames returned into the
            // List<String> it accepts.
            BspCore.setAdminNames(java.util.List.copyOf(previousAdmins));
            // Settings are reset even when a check above throws, so a failing test does not leave
            // its ladders and awards behind.
            SettingsLedger.get(server).set(Settings.defaults());
            admin.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "admin-ladders-view")
    public void the_view_carries_luckperms_groups_and_every_ladders_and_awards_holders(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ProgressLedger ledger = ProgressLedger.get(server);
        // Fresh random ids keep the seeded progress apart from any real player's entries.
        java.util.UUID a = java.util.UUID.randomUUID(), b = java.util.UUID.randomUUID();
        String lpGroup = "ru_al_lpgroup";
        // two ladders and an award, so the holders cover more than the first ladder.
        Ladder raid = new Ladder("ru_al_v", "ru_al_vtrack", Set.of(Signal.PLAYER_KILLS),
                java.util.List.of(Rank.of("ru_al_v1", "V1", 0)), 999);
        // Defaults plus the raid ladder gives two ladders, and the award "ru_al_vaward" needs 10
        // points and counts no particular signal.
        SettingsLedger.get(server).set(Settings.defaults().toBuilder().addLadder(raid)
                .award(Award.of("ru_al_vaward", "VA", Set.of(), 10)).build());
        // LuckPerms is optional. The group is created only when the bridge finds it, and join()
        // waits for the load so the view built below can list it.
        if (LuckPermsBridge.isPresent()) {
            LuckPermsProvider.get().getGroupManager().createAndLoadGroup(lpGroup).join();
        }
        try {
            // Both players hold rung ru_al_v1 and only a holds the award, so the expected holder
            // counts are 2 and 1.
            ledger.setOtherRank(a, "ru_al_v", "ru_al_v1", 1);
            ledger.setOtherRank(b, "ru_al_v", "ru_al_v1", 1);
            ledger.setAward(a, "ru_al_vaward", true, 2);
            AdminViewPacket view = AdminSync.view(admin, "", true, false);
            // Rung ids and award ids share one holders map, and getOrDefault yields 0 for an id
            // with no entry.
            h.m_246336_(view.holders().getOrDefault("ru_al_v1", 0) == 2
                            && view.holders().getOrDefault("ru_al_vaward", 0) == 1,
                    "holders on a later ladder and an award: " + view.holders());
            if (LuckPermsBridge.isPresent()) {
                h.m_246336_(view.groups().contains(lpGroup), "LuckPerms' groups for the GROUPS tab: " + view.groups());
            }
            // and the view survives the wire: the groups list, the holders and the settings.
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(Unpooled.buffer());
            // The Netty buffer is reference-counted and is released in finally, even when a check
            // throws.
            try {
                AdminViewPacket.encode(view, buf);
                AdminViewPacket back = AdminViewPacket.decode(buf);
                h.m_246336_(back.groups().equals(view.groups()) && back.holders().equals(view.holders()),
                        "the groups and holders survive the packet");
                // Settings travel in serialized form and are re-parsed with Settings.load. Two
                // ladders means the default first plus raid survived the trip.
                h.m_246336_(Settings.load(back.settings()).ladders().size() == 2, "and the settings carry both ladders");
            } finally {
                buf.release();
            }
        } finally {
            // Both seeded players are reset so their rung and award entries do not outlive the
            // test.
            ledger.reset(a);
            ledger.reset(b);
            SettingsLedger.get(server).set(Settings.defaults());
            admin.m_146870_();
            if (LuckPermsBridge.isPresent()) {
                // getGroup is null-checked because the group may not exist, and join() waits for
                // the deletion to finish.
                var g = LuckPermsProvider.get().getGroupManager().getGroup(lpGroup);
                if (g != null) LuckPermsProvider.get().getGroupManager().deleteGroup(g).join();
            }
        }
        h.m_177412_();
    }
}
