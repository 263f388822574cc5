/*
 * Checks the Settings model of ladders and standalone awards without touching a world. An old tag
 * with one track at its root loads as a single ladder. Ladders and awards come back unchanged
 * through the saved tag and through SettingsFiles' JSON, and the first ladder is still written in
 * the old root fields. The builder's one-ladder edits change only the first ladder. Each test
 * builds plain values, round-trips or edits them, and compares them with equals, so every result
 * rests on the equality of Ladder, Award, Rank and Reward.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SignalSetting;

import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The <em>model</em> of several ladders and standalone awards, without any world: they
 * survive the save format and the JSON form, settings from before load as one ladder,
 * and the single-ladder edits change only the first ladder.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class LaddersGameTests {

    private static final String EMPTY = "empty";

    /**
     * Settings from before ladders: a single track with its ranks on the root, no
     * awards. They load as one ladder named after the track, keeping its ranks,
     * signals and title priority.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladders-model")
    public void settings_from_before_load_as_one_ladder_named_after_its_track(GameTestHelper h) {
        // The tag is built by hand in the old shape, with Track, Ranks, TitlePriority and Signals
        // at the root and no ladder list, so Settings.load must take its single-ladder path.
        CompoundTag old = new CompoundTag();
        old.m_128359_("Track", "Rank-Up");
        ListTag ranks = new ListTag();
        ranks.add(Rank.of("settler", "Settler", 0L).save());
        // Warden is seasonal and carries a 64-coin reward, so the load must keep both and not just
        // the rank's name and threshold.
        ranks.add(new Rank("warden", "Warden", 2100L, true, List.of(Reward.coins(64L))).save());
        old.m_128365_("Ranks", ranks);
        old.m_128405_("TitlePriority", 900);
        CompoundTag sig = new CompoundTag();
        sig.m_128365_(Signal.PLAYTIME.key(), new SignalSetting(true, 2L, 1L).save());
        old.m_128365_("Signals", sig);

        Settings s = Settings.load(old);
        h.m_246336_(s.ladders().size() == 1, "one ladder: " + s.ladders());
        Ladder l = s.first();
        h.m_246336_(l.name().equals("rank_up") && l.track().equals("Rank-Up")
                        && l.counts().isEmpty() && l.titlePriority() == 900,
                "named after its track, every signal counted, its priority kept: " + l);
        h.m_246336_(l.ranks().size() == 2 && l.rank("warden").seasonal()
                        && l.rank("warden").rewards().equals(List.of(Reward.coins(64L))),
                "its rungs kept: " + l.ranks());
        // The single-ladder getters on Settings answer with the first ladder's track, ranks and
        // priority.
        h.m_246336_(s.track().equals("Rank-Up") && s.ranks().equals(l.ranks())
                        && s.titlePriority() == 900,
                "the single-ladder answers are the first ladder's");
        h.m_246336_(s.signal(Signal.PLAYTIME).points() == 2L && s.awards().isEmpty(),
                "signals kept, no awards");
        h.m_246336_(Settings.defaults().ladders().size() == 1
                        && Settings.defaults().first().name().equals("rankup"),
                "the defaults have one ladder, rankup");
        h.m_177412_();
    }

    /**
     * Several ladders and their awards survive the saved tag and the JSON form, and the
     * first ladder is also written the old way.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladders-model")
    public void ladders_and_awards_survive_saving_and_the_files(GameTestHelper h) throws Exception {
        Ladder play = new Ladder("playtime", "rankup", Set.of(Signal.PLAYTIME),
                List.of(Rank.of("wanderer", "Wanderer", 0L), Rank.of("settler", "Settler", 120L)), 1000);
        Ladder raid = new Ladder("raider", "raider", Set.of(Signal.PLAYER_KILLS,
                Signal.TOTEMS_STOLEN, Signal.TOTEMS_PROTECTED),
                List.of(Rank.of("cutpurse", "Cutpurse", 150L)), 999);
        // A standalone award on COINS_EARNED with a need of 5000 and a title reward, so the round
        // trips must carry rewards on awards too.
        Award apple = new Award("apple_picker", "Apple Picker", Set.of(Signal.COINS_EARNED), 5000L, false,
                List.of(Reward.title("&a[Apple Picker]")));
        Settings s = Settings.defaults().toBuilder().ladders(List.of(play, raid)).award(apple).build();

        // The round trip goes through the saved tag; the JSON round trip below starts again from s
        // rather than from this result.
        Settings back = Settings.load(s.save());
        h.m_246336_(back.ladders().equals(List.of(play, raid)), "both ladders back: " + back.ladders());
        h.m_246336_(back.awards().equals(List.of(apple)), "the award back: " + back.awards());

        Settings fromFile = SettingsFiles.fromJson(SettingsFiles.toJson(s));
        h.m_246336_(fromFile.ladders().equals(s.ladders()) && fromFile.awards().equals(s.awards()),
                "and through the JSON form the files and the database hold");

        CompoundTag saved = s.save();
        // Track rankup, two Ranks and TitlePriority 1000 all come from the first ladder, play;
        // none of raid's values appear in the old fields.
        h.m_246336_(saved.m_128461_("Track").equals("rankup") && saved.m_128437_("Ranks", 10).size() == 2
                        && saved.m_128451_("TitlePriority") == 1000,
                "the first ladder is also written the old way, for a backend on an older RankUp");

        // ladderOf finds a ladder by one of its rank groups and is compared by identity with
        // ladder("raider"), so both must return the same instance. apple_picker is an award's
        // group, not a rank's, so ladderOf gives null, and award still finds it when given in
        // upper case.
        h.m_246336_(back.ladderOf("cutpurse") == back.ladder("raider")
                        && back.ladderOf("apple_picker") == null
                        && back.award("APPLE_PICKER") != null,
                "lookups by group and name");
        h.m_246336_(play.counts(Signal.PLAYTIME) && !play.counts(Signal.PLAYER_KILLS)
                        && back.first().counts(Signal.PLAYTIME),
                "a ladder counts only its chosen signals");
        // A ladder made with Ladder.of has no signals chosen, and DEATHS, which no ladder above
        // lists, is still counted.
        h.m_246336_(Ladder.of("x", "x").counts(Signal.DEATHS), "a ladder with none chosen counts every signal");
        h.m_177412_();
    }

    /**
     * The one-ladder edits keep changing the first ladder and nothing else once there
     * are two, and however the settings are edited, there is always a ladder.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "ladders-model")
    public void the_single_ladder_edits_change_only_the_first_ladder(GameTestHelper h) {
        Ladder raid = new Ladder("raider", "raider", Set.of(Signal.PLAYER_KILLS),
                List.of(Rank.of("cutpurse", "Cutpurse", 150L)), 999);
        // addLadder puts raid after the default ladder; the track, addRank and titlePriority edits
        // that follow are expected on the first ladder, with settler as its only rank.
        Settings s = Settings.defaults().toBuilder().addLadder(raid).track("ranks")
                .addRank(Rank.of("settler", "Settler", 0L)).titlePriority(950).build();
        h.m_246336_(s.ladders().size() == 2 && s.first().track().equals("ranks")
                        && s.first().ranks().size() == 1 && s.first().titlePriority() == 950,
                "the first ladder edited: " + s.first());
        h.m_246336_(s.ladder("raider").equals(raid), "the second untouched");

        // Even an empty ladder list builds into settings with one ladder.
        Settings none = s.toBuilder().ladders(List.of()).build();
        h.m_246336_(none.ladders().size() == 1, "there is always a ladder");

        // Removing raider leaves only the default ladder, and removing an award by a name that
        // matches nothing leaves the award list empty.
        h.m_246336_(s.toBuilder().removeLadder("raider").build().ladders().size() == 1
                && s.toBuilder().removeAward("nothing").build().awards().isEmpty(),
                "ladders and awards can be removed");
        h.m_177412_();
    }


}
