package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The plugin tells the rest of the network about every grant that works, by
 * handing LuckPerms' messaging service the player's changed user.
 *
 * These tests register a RECORDING service in its place and check what gets
 * pushed - including for a player who is offline.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LuckPermsPushGameTests {

    private static final String GROUP = "ru_push_test";

    /** A service that RECORDS what it is asked to tell, and sends nothing. */
    public static class Recording {
        /**
         * Pushes may be recorded off the test thread, so the list must take writes while the test
         * reads its size.
         */
        public final List<Object> pushed = new CopyOnWriteArrayList<>();
        /**
         * messagingName() reports this name, which the check further down expects as "test".
         */
        public String getName() { return "test"; }
        /**
         * The parameter is a plain Object; the checks cast each entry to a LuckPerms User to read
         * its id.
         */
        public void pushUserUpdate(Object user) { pushed.add(user); }
    }

    /** A service whose send always fails - a broker that is down. */
    public static class Failing extends Recording {
        /**
         * Throwing here lets the test show that the edit still saves and that the bridge notes the
         * failure.
         */
        @Override public void pushUserUpdate(Object user) {
            throw new IllegalStateException("redis is down");
        }
    }

    /**
     * D129: on by default. The switch is a setting saved in the world like
     * every other, read and written under the same key.
     */
    @GameTest(m_177046_ = "empty")
    public void the_switch_is_on_by_default_and_kept(GameTestHelper helper) {
        helper.m_246336_(Settings.defaults().tellOtherServers(),
                "on by default (D129)");

        // A world saved before 0.6.0 has no such key: it reads as on.
        var old = Settings.defaults().save();
        // Dropping the key makes a save as a world from before 0.6.0 would hold it; load must
        // still read it as on.
        old.m_128473_("TellOtherServers");
        helper.m_246336_(Settings.load(old).tellOtherServers(),
                "settings saved before 0.6.0 read as on");

        var off = Settings.defaults().toBuilder().tellOtherServers(false).build();
        var back = Settings.load(off.save());
        helper.m_277053_(back.tellOtherServers(),
                "off is saved and read back");

        // The OPTIONS screen says what a push DOES - and what the off switch means.
        helper.m_246336_(AdminSync.messagingLine(Optional.of("Redis"), true)
                        .equals("LuckPerms messaging: redis (rank changes reach other servers at once)")
                        && AdminSync.messagingLine(Optional.of("Redis"), false)
                        .equals("LuckPerms messaging: redis, but TELL OTHER SERVERS is off")
                        && AdminSync.messagingLine(Optional.empty(), true)
                        .startsWith("LuckPerms messaging: none"),
                "the OPTIONS info line says whether a push reaches anyone");

        // The OPTIONS action flips it, and the bridge sees it at once.
        var server = helper.m_177100_().m_7654_();
        // Settings live in the world and are shared with other tests, so the value found here is
        // put back in the finally.
        boolean was = SettingsLedger.settings(server).tellOtherServers();
        try {
            helper.m_246336_(AdminEdits.optionTellOtherServers(server, false).ok(),
                    "the OPTIONS action switches it off");
            // Both must be false for this check to pass: the saved setting and the bridge's own
            // view.
            helper.m_277053_(SettingsLedger.settings(server).tellOtherServers()
                    || com.tortavik.bsp_rankup.compat.LuckPermsBridge.tellsOtherServers(),
                    "the settings and the bridge both see it off");
            AdminEdits.optionTellOtherServers(server, true);
            helper.m_246336_(com.tortavik.bsp_rankup.compat.LuckPermsBridge.tellsOtherServers(),
                    "and on again");
        } finally {
            // This restores the value found before the test, whether or not a check failed.
            SettingsLedger.get(server).update(b -> b.tellOtherServers(was));
        }
        helper.m_177412_();
    }

    /**
     * What gets pushed, and when. A recording service stands in for the network:
     * every edit that SAVED pushes its user (D130), a failed push never fails the
     * edit (D132), and the switch turns all of it off (D129).
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 600)
    public void each_saved_edit_is_pushed_to_the_other_servers(GameTestHelper helper) {
        // Without LuckPerms there is nothing to push to, so the test passes with only a warning.
        if (!LuckPermsBridge.isPresent()) {
            BSPRankUp.LOGGER.warn("LuckPerms is not loaded in this run; the push test did nothing.");
            helper.m_177412_();
            return;
        }

        var lp = LuckPermsProvider.get();
        var me = TestPlayers.mockServerPlayer(helper);
        UUID id = me.m_20148_();
        // This id never logs in, so any push for it comes from an edit to a user who is not on
        // this server.
        UUID offline = UUID.randomUUID(); // a player who is NOT on this server
        var server = helper.m_177100_().m_7654_();
        boolean was = SettingsLedger.settings(server).tellOtherServers();
        var recording = new Recording();

        try {
            // The group must exist before addGroup can put it on a player.
            lp.getGroupManager().createAndLoadGroup(GROUP).join();
            // This forces the switch on, whatever the world had saved.
            SettingsLedger.get(server).update(b -> b.tellOtherServers(true));

            // No messaging service at all: the edit must work and nothing must be
            // sent, and nothing logged.
            LuckPermsBridge.useMessagingForTests(Optional::empty);
            helper.m_246336_(LuckPermsBridge.messagingName().isEmpty(),
                    "no messaging service: no name");
            // With no service, pushFailing must stay false: an absent service is not a failure.
            helper.m_246336_(LuckPermsBridge.addGroup(id, GROUP).join()
                            == LuckPermsBridge.Added.ADDED
                            && !LuckPermsBridge.pushFailing(),
                    "without a messaging service the edit works and nothing is sent or logged");
            // The group is removed again, so the next add reports ADDED rather than ALREADY.
            helper.m_246336_(LuckPermsBridge.removeGroup(id, GROUP).join(), "and back");

            LuckPermsBridge.useMessagingForTests(() -> Optional.of(recording));
            helper.m_246336_(LuckPermsBridge.messagingName().equals(Optional.of("test")),
                    "the service's name, for the info line: " + LuckPermsBridge.messagingName());

            // An edit that SAVES pushes that player.
            helper.m_246336_(LuckPermsBridge.addGroup(id, GROUP).join() == LuckPermsBridge.Added.ADDED,
                    "the edit is made");
            // One push, for this player's own user, follows the one add that saved.
            helper.m_246336_(recording.pushed.size() == 1
                            && ((User) recording.pushed.get(0)).getUniqueId().equals(id),
                    "once saved, that user is pushed (D130): " + recording.pushed);

            // One that changes nothing saves nothing, and pushes nothing.
            helper.m_246336_(LuckPermsBridge.addGroup(id, GROUP).join() == LuckPermsBridge.Added.ALREADY
                            && recording.pushed.size() == 1,
                    "an edit that changes nothing is not pushed: " + recording.pushed.size());

            // And the way back pushes too.
            helper.m_246336_(LuckPermsBridge.removeGroup(id, GROUP).join()
                            && recording.pushed.size() == 2,
                    "every edit is pushed: " + recording.pushed.size());

            // A player on ANOTHER server pushes just the same (D131).
            helper.m_246336_(LuckPermsBridge.addGroup(offline, GROUP).join() == LuckPermsBridge.Added.ADDED
                            && recording.pushed.size() == 3
                            && ((User) recording.pushed.get(2)).getUniqueId().equals(offline),
                    "a player who is offline is pushed too (D131)");

            // The switch turns all of it off, the edits themselves untouched (D129).
            SettingsLedger.get(server).update(b -> b.tellOtherServers(false));
            // The group was removed above, so this add saves again, yet the count stays at 3.
            helper.m_246336_(LuckPermsBridge.addGroup(id, GROUP).join() == LuckPermsBridge.Added.ADDED
                            && recording.pushed.size() == 3,
                    "switched off: the edit, no push");
            // The switch goes back on first; otherwise the failing service would never be called
            // and nothing would be noted.
            SettingsLedger.get(server).update(b -> b.tellOtherServers(true));

            // A push that FAILS is logged, not raised: the edit already happened, and
            // a broker being down must never undo it (D132).
            LuckPermsBridge.useMessagingForTests(() -> Optional.of(new Failing()));
            // The remove returns true and the group is gone, even though the push threw.
            helper.m_246336_(LuckPermsBridge.removeGroup(id, GROUP).join()
                            && !LuckPermsBridge.groupsOf(id).contains(GROUP),
                    "a failed push never fails the edit (D132): " + LuckPermsBridge.groupsOf(id));
            // And it is NOTED.
            helper.m_246336_(LuckPermsBridge.pushFailing(), "the failure is noted, logged once");
            // The group was removed above, so this add is ADDED, made while the failure is still
            // noted.
            helper.m_246336_(LuckPermsBridge.addGroup(id, GROUP).join() == LuckPermsBridge.Added.ADDED,
                    "the next edit still works");

            // And the next push that WORKS clears it, so the failure is heard again.
            var back = new Recording();
            LuckPermsBridge.useMessagingForTests(() -> Optional.of(back));
            // A fresh recorder counts from zero, so size 1 is exactly this push.
            helper.m_246336_(LuckPermsBridge.removeGroup(id, GROUP).join()
                            && back.pushed.size() == 1 && !LuckPermsBridge.pushFailing(),
                    "a push that works again clears it, so a later failure is logged again");

        } finally {
            // Null ends the test's service, so later tests do not push to a recorder.
            LuckPermsBridge.useMessagingForTests(null);
            SettingsLedger.get(server).update(b -> b.tellOtherServers(was));
            // addGroup loaded both users, including the one who never logged in; each is unloaded
            // before its group is deleted.
            for (UUID u : List.of(id, offline)) {
                var user = lp.getUserManager().getUser(u);
                if (user != null) lp.getUserManager().cleanupUser(user);
            }
            var group = lp.getGroupManager().getGroup(GROUP);
            if (group != null) lp.getGroupManager().deleteGroup(group).join();
            me.m_146870_();
        }
        helper.m_177412_();
    }
}
