/*
 * Game tests that drive the rank-up signals through real server events and then read the resulting
 * counts from the server's progress ledger. Each test gets the ledger from the server, creates
 * players with TestPlayers, and posts Forge death events or BSP-Core totem events on the Forge bus
 * (or calls the playtime tick directly). It then checks the per-signal counts those handlers
 * wrote. Every test undoes its changes in a finally block: it resets ledger entries, forgets
 * cooldown or pending-tick state, restores the team provider and removes entities. This matters
 * because the ledger and these helpers come from the server or static state, not from the test, so
 * leftovers would carry into the next test.
 */
package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.signal.KillCooldowns;
import com.tortavik.bsp_rankup.signal.Playtime;
import com.tortavik.bsp_rankup.signal.Teams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Integration tests for the signals and the ledger: saving and loading, moving counts, and every
 * signal reacting to the real world (BSP-Core's steal and place events, Forge's death event, the
 * playtime tick) and nothing else.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class SignalGameTests {

    /**
     * Name of the structure template every test uses; with the class prefix turned off, this name
     * is used as it stands.
     */
    private static final String EMPTY = "empty";

    /**
     * Playtime: a minute online counts one, a player not in any world counts nothing, and the
     * minute is taken off the pending ticks, not counted twice.
     */
    @GameTest(m_177046_ = EMPTY)
    public void playtime_counts_a_minute_for_each_player_online(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer online = TestPlayers.mockServerPlayer(h);
        // Left out of the level on purpose, so it can show that the playtime tick only credits
        // players who are actually in a world.
        ServerPlayer absent = TestPlayers.mockServerPlayer(h);       // never added to the level
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        try {
            level.m_8834_(online);

            // one tick short of a minute
            for (int i = 0; i < 1199; i++) {
                Playtime.tick(level.m_7654_());
            }
            h.m_246336_(ledger.progress(online.m_20148_()).count(Signal.PLAYTIME) == 0,
                    "59.95 seconds is not a minute yet");

            // The 1200th tick completes the minute, so the count becomes 1. Pending ticks dropping
            // back to 0 shows the 1200 ticks were used up rather than left to count again.
            Playtime.tick(level.m_7654_());
            h.m_246336_(ledger.progress(online.m_20148_()).count(Signal.PLAYTIME) == 1,
                    "one minute online counts 1: " + ledger.progress(online.m_20148_()));
            h.m_246336_(Playtime.pendingTicks(online.m_20148_()) == 0,
                    "the minute was taken off the pending ticks");
            h.m_246336_(ledger.progress(absent.m_20148_()).count(Signal.PLAYTIME) == 0,
                    "a player not in any world gets nothing");

            // 2400 ticks is exactly two more minutes, so the total should go from 1 to 3 with
            // nothing left over.
            for (int i = 0; i < 2400; i++) {                   // two more minutes
                Playtime.tick(level.m_7654_());
            }
            h.m_246336_(ledger.progress(online.m_20148_()).count(Signal.PLAYTIME) == 3,
                    "three minutes after three: " + ledger.progress(online.m_20148_()));
        } finally {
            // The player is taken out of the level and its pending ticks are forgotten before the
            // ledger reset. Otherwise the tick state and counts for these players would stay
            // behind for other tests.
            level.m_143261_(online, Entity.RemovalReason.DISCARDED);
            Playtime.forget(online.m_20148_());
            ledger.reset(online.m_20148_());
            ledger.reset(absent.m_20148_());
            absent.m_146870_();
        }
        // Reached only after the finally block has cleaned up, and only when no check above threw.
        h.m_177412_();
    }

    /**
     * Player kills: counted for the killer, a death for the victim, and the same killer and
     * victim pair counts once per cooldown window; the next victim counts too, and killing
     * yourself is a death, not a kill.
     */
    @GameTest(m_177046_ = EMPTY)
    public void player_kills_count_once_per_victim_within_the_cooldown(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer killer = TestPlayers.mockServerPlayer(h);
        ServerPlayer first = TestPlayers.mockServerPlayer(h);
        ServerPlayer second = TestPlayers.mockServerPlayer(h);
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        try {
            // Posting the death event straight onto the Forge bus runs the signal handlers at
            // once, as if the victim had died to an attack whose damage source was built from the
            // killer.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    first, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 1,
                    "the first kill counts: " + ledger.progress(killer.m_20148_()));
            h.m_246336_(ledger.progress(first.m_20148_()).count(Signal.DEATHS) == 1,
                    "the victim's death counts");

            // Same killer and victim again within the cooldown window. The kill stays at 1, but
            // the victim's death count still goes up to 2, so the cooldown only blocks kills.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    first, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 1,
                    "the same victim again within the cooldown does not count: "
                            + ledger.progress(killer.m_20148_()));
            h.m_246336_(ledger.progress(first.m_20148_()).count(Signal.DEATHS) == 2,
                    "the death still counts for the victim");

            // A different victim has no cooldown yet with this killer, so the kill count goes up
            // to 2.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    second, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 2,
                    "another victim counts: " + ledger.progress(killer.m_20148_()));

            // Killer and victim are the same player. Deaths goes to 1 while kills stay at 2, so
            // self-kills are filtered out before the kill is counted.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    killer, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 2
                            && ledger.progress(killer.m_20148_()).count(Signal.DEATHS) == 1,
                    "killing yourself is a death, not a kill: "
                            + ledger.progress(killer.m_20148_()));
            // 10 * 60 * 1000 = 600,000 ms, the default window the repeat kill above fell inside.
            h.m_246336_(KillCooldowns.cooldownMs() == 10 * 60 * 1000L,
                    "the default cooldown is ten minutes");
        } finally {
            // Cooldown pairs are forgotten for all three players. Otherwise a pair recorded here
            // could hold back a kill in a later test that reuses these IDs.
            for (ServerPlayer p : List.of(killer, first, second)) {
                KillCooldowns.forget(p.m_20148_());
                ledger.reset(p.m_20148_());
                p.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * Teammates: a fallen teammate is no kill, registration by BSP-Core is in place, and the same
     * death counts the moment the pair stops being teammates. The provider is swapped by hand.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "teams")
    public void kills_of_teammates_do_not_count(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer killer = TestPlayers.mockServerPlayer(h);
        ServerPlayer mate = TestPlayers.mockServerPlayer(h);
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        // The provider BSP-Core registered is kept here so the finally block can put it back after
        // the hand-made lambdas below.
        BiPredicate<UUID, UUID> registered = Teams.provider();
        try {
            h.m_246336_(Teams.isRegistered(),
                    "BSP-Core registered its teams at server start");

            // A provider that calls every pair teammates, so the next death must count for the
            // victim but not for the killer.
            Teams.setProvider((a, b) -> true);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    mate, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 0,
                    "a teammate's death is no kill: " + ledger.progress(killer.m_20148_()));
            h.m_246336_(ledger.progress(mate.m_20148_()).count(Signal.DEATHS) == 1,
                    "but still a death");

            // The provider now says no pair are teammates, and the same death is posted again.
            // Kills can only reach 1 if the rejected teammate kill did not start a cooldown for
            // this pair.
            Teams.setProvider((a, b) -> false);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    mate, level.m_269111_().m_269075_(killer)));
            h.m_246336_(kills(ledger, killer) == 1,
                    "not teammates: the kill counts: " + ledger.progress(killer.m_20148_()));
        } finally {
            // The provider is restored before the players are cleaned up, so a failed check cannot
            // leave the always-false lambda in place.
            Teams.setProvider(registered);
            for (ServerPlayer p : List.of(killer, mate)) {
                KillCooldowns.forget(p.m_20148_());
                ledger.reset(p.m_20148_());
                p.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * Mob kills and deaths without anyone: a mob the player killed counts for the killer, a mob
     * dying by itself counts for nobody, and a player's fall is the player's own death.
     */
    @GameTest(m_177046_ = EMPTY)
    public void mob_kills_count_for_the_killer_and_other_deaths_for_nobody(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer killer = TestPlayers.mockServerPlayer(h);
        ServerPlayer fallen = TestPlayers.mockServerPlayer(h);
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        // A zombie is built in the level but never added to it; that is enough to be the subject
        // of a posted death event.
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        try {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    zombie, level.m_269111_().m_269075_(killer)));
            h.m_246336_(ledger.progress(killer.m_20148_()).count(Signal.MOB_KILLS) == 1,
                    "a zombie killed counts as a mob kill: "
                            + ledger.progress(killer.m_20148_()));

            // A damage source with no attacking player. MOB_KILLS stays at 1, so a mob death is
            // only credited when a player is behind it.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    zombie, level.m_269111_().m_269264_()));
            h.m_246336_(ledger.progress(killer.m_20148_()).count(Signal.MOB_KILLS) == 1,
                    "a zombie dying by itself counts for nobody");

            // The same kind of source kills a player. It counts as that player's death, and
            // PLAYER_KILLS stays 0 for everyone.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                    fallen, level.m_269111_().m_269264_()));
            h.m_246336_(ledger.progress(fallen.m_20148_()).count(Signal.DEATHS) == 1
                            && kills(ledger, killer) == 0,
                    "a fall is a death and nobody's kill: "
                            + ledger.progress(fallen.m_20148_()));

            Progress p = ledger.progress(killer.m_20148_());
            // counts() holds only the signals that were actually counted, so a signal never
            // touched is absent rather than stored as 0.
            h.m_246336_(p.counts().get(Signal.MOB_KILLS) == 1
                            && !p.counts().containsKey(Signal.PLAYER_KILLS),
                    "counts() lists only what was counted: " + p.counts());
        } finally {
            zombie.m_146870_();
            for (ServerPlayer p : List.of(killer, fallen)) {
                ledger.reset(p.m_20148_());
                p.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * Totems: a successful steal counts for both, a failed steal only while the owner is online and
     * only for an owner who is, an unclaimed totem taken counts for the thief alone, and a place
     * counts for its owner.
     */
    @GameTest(m_177046_ = EMPTY)
    public void totem_steals_count_stolen_lost_and_protected_when_the_owner_is_online(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer thief = TestPlayers.mockServerPlayer(h);
        // A random ID that never joins the level, used as an owner who is not online anywhere.
        UUID away = UUID.randomUUID();                       // an owner not online in any world
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        // The block at (3, 1, 3) relative to the test structure, turned into an absolute position
        // and paired with this level's dimension.
        GlobalPos where = GlobalPos.m_122643_(level.m_46472_(), h.m_177449_(new BlockPos(3, 1, 3)));
        try {
            level.m_8834_(owner);

            // The arguments are server, position, owner, thief ID, thief name, success flag and
            // message key; a successful steal passes an empty key.
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), where,
                    owner.m_20148_(), thief.m_20148_(), thief.m_36316_().getName(), true, ""));
            h.m_246336_(ledger.progress(thief.m_20148_()).count(Signal.TOTEMS_STOLEN) == 1,
                    "a successful steal is a totem stolen for the thief: "
                            + ledger.progress(thief.m_20148_()));
            h.m_246336_(ledger.progress(owner.m_20148_()).count(Signal.TOTEMS_LOST) == 1,
                    "and a totem lost for the owner: " + ledger.progress(owner.m_20148_()));

            // A failed steal with a failure message key. The owner is in the level, so it counts
            // as TOTEMS_PROTECTED for them, and TOTEMS_STOLEN for the thief stays at 1.
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), where,
                    owner.m_20148_(), thief.m_20148_(), thief.m_36316_().getName(), false,
                    "message.bsp_core.steal.failed_dead"));
            h.m_246336_(ledger.progress(owner.m_20148_()).count(Signal.TOTEMS_PROTECTED) == 1,
                    "a failed steal while the owner is online is a totem protected: "
                            + ledger.progress(owner.m_20148_()));
            h.m_246336_(ledger.progress(thief.m_20148_()).count(Signal.TOTEMS_STOLEN) == 1,
                    "a failed steal gives the thief nothing");

            // The same failure against the absent owner must add nothing, because protection is
            // only credited to an owner who is online.
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), where,
                    away, thief.m_20148_(), thief.m_36316_().getName(), false,
                    "message.bsp_core.steal.failed_dead"));
            h.m_246336_(ledger.progress(away).count(Signal.TOTEMS_PROTECTED) == 0,
                    "an owner who is not online here protected nothing: " + ledger.progress(away));

            // A null owner stands for an unclaimed totem. Only the thief is credited, and the
            // count goes from 1 to 2.
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), where,
                    null, thief.m_20148_(), thief.m_36316_().getName(), true, ""));
            h.m_246336_(ledger.progress(thief.m_20148_()).count(Signal.TOTEMS_STOLEN) == 2,
                    "an unclaimed totem taken still counts as stolen");

            MinecraftForge.EVENT_BUS.post(new TotemEvent.Placed(
                    level.m_7654_(), where, owner.m_20148_()));
            h.m_246336_(ledger.progress(owner.m_20148_()).count(Signal.TOTEMS_PLACED) == 1,
                    "a placed totem counts: " + ledger.progress(owner.m_20148_()));
        } finally {
            // Only the owner was added to the level, so only the owner is removed from it; the
            // thief is just discarded.
            level.m_143261_(owner, Entity.RemovalReason.DISCARDED);
            ledger.reset(owner.m_20148_());
            ledger.reset(thief.m_20148_());
            ledger.reset(away);
            thief.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The ledger: counts move at runtime, survive save and load, tell listeners how much moved (and
     * nothing for a move of nothing), and reset forgets the player.
     */
    @GameTest(m_177046_ = EMPTY)
    public void ledger_saves_loads_tells_listeners_and_resets(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        UUID player = UUID.randomUUID();
        ProgressLedger ledger = ProgressLedger.get(level.m_7654_());
        List<ProgressLedger.Change> seen = new ArrayList<>();
        // The listener is registered statically, so it keeps only this player's changes and
        // ignores any other player's changes that fire during the test.
        Consumer<ProgressLedger.Change> listener = c -> {
            if (c.player().equals(player)) {
                seen.add(c);
            }
        };
        ProgressLedger.onChange(listener);
        try {
            ledger.add(player, Signal.PLAYTIME, 5L);
            ledger.add(player, Signal.TOTEMS_STOLEN, 2L);
            // After +2 and -1, TOTEMS_STOLEN should be 1, which the save and load check below
            // relies on.
            ledger.add(player, Signal.TOTEMS_STOLEN, -1L);    // counts can move down too
            ledger.addBonus(player, 40L);
            ledger.setRank(player, "warden", 1234L);
            // Adding 0 must not notify the listener, so exactly five changes are expected: 5, +2,
            // -1, the bonus and the rank.
            ledger.add(player, Signal.PLAYTIME, 0L);          // a move of nothing moves nothing
            h.m_246336_(seen.size() == 5,
                    "every change that moved something told the listener once: " + seen.size());
            h.m_246336_(seen.get(0).kind() == ProgressLedger.Kind.COUNT
                            && seen.get(0).signal() == Signal.PLAYTIME
                            && seen.get(0).amount() == 5L,
                    "the first change: " + seen.get(0));
            // Index 3 is the addBonus call, the fourth change that moved something; a bonus
            // carries no signal, so signal() is null.
            h.m_246336_(seen.get(3).kind() == ProgressLedger.Kind.BONUS
                            && seen.get(3).signal() == null
                            && seen.get(3).amount() == 40L,
                    "a bonus is a change with no signal: " + seen.get(3));
            h.m_246336_(seen.get(4).kind() == ProgressLedger.Kind.RANK,
                    "a rank is a change of its own: " + seen.get(4));

            // The ledger is written into a fresh tag and read back as a separate ledger. This
            // checks what was serialised, not the live object.
            CompoundTag saved = ledger.m_7176_(new CompoundTag());
            ProgressLedger loaded = ProgressLedger.load(saved);
            Progress p = loaded.progress(player);
            h.m_246336_(p.count(Signal.PLAYTIME) == 5 && p.count(Signal.TOTEMS_STOLEN) == 1,
                    "counts survive save and load: " + p);
            h.m_246336_(p.bonus() == 40 && "warden".equals(p.rank()) && p.rankedAtMs() == 1234L,
                    "bonus and rank survive: " + p);
            // A random ID that was never added must not get an entry in the loaded ledger.
            h.m_277053_(loaded.has(UUID.randomUUID()),
                    "an unknown player has no entry");

            // Setting a count to 0 removes its key from counts(), in line with counts() listing
            // only non-zero signals.
            ledger.set(player, Signal.PLAYTIME, 0L);
            h.m_246336_(ledger.progress(player).count(Signal.PLAYTIME) == 0
                    && !ledger.progress(player).counts().containsKey(Signal.PLAYTIME),
                    "set to zero removes the count");

            ledger.reset(player);
            // After reset the player has no entry at all. progress() still hands back an empty
            // Progress for them, as the next check shows.
            h.m_277053_(ledger.has(player), "reset forgets the player");
            h.m_246336_(ledger.progress(player).isEmpty(), "and a fresh entry is empty");
        } finally {
            // The listener is removed in finally so that a failed check cannot leave it registered
            // and collecting changes from later tests.
            ProgressLedger.removeListener(listener);
            ledger.reset(player);
        }
        h.m_177412_();
    }

    /**
     * Shorthand for the player's PLAYER_KILLS count, read from the given ledger by the player's
     * UUID.
     */
    private static long kills(ProgressLedger ledger, ServerPlayer p) {
        return ledger.progress(p.m_20148_()).count(Signal.PLAYER_KILLS);
    }
}
