package com.tortavik.bsp_rankup.compat;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspPlayers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/**
 * Everything BSP RankUp uses from BSP-Core, in one place: players, the bank party, the admin list,
 * and the optional capabilities (kits, storage, scores) that older BSP-Core releases don't ship.
 *
 * When an optional capability is absent, what depends on it does nothing and everything else
 * carries on.
 *
 * The capability classes are touched only through nested classes and probed lazily
 * ({@link #hasKits} / {@link #hasScores} / {@link #jdbcDriver} catch the {@link LinkageError}),
 * so a missing api does not take the mod down.
 */
public final class BspCore {

    /** The party name this mod's bank deposits are filed under. */
    public static final String BANK_PARTY = "BSP RankUp";

    private BspCore() {}

    /**
     * Listen to BSP-Core's totem and season events, and to score changes where this BSP-Core
     * has the scores api ({@link #hasScores}).
     */
    public static void init() {
        // Each listener's event type comes from its parameter type, so these three need only the
        // totem and season event classes that every supported BSP-Core has.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onStealEnded);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onPlaced);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onSeasonEnded);
        // Registering Scores::onChanged loads ScoreEvent.Changed. It stays behind the probe so
        // that an older BSP-Core without that class skips the listener and does not fail here.
        if (hasScores()) Scores.listen();
    }

    /**
     * A season reset goes to {@code SeasonReset}, with {@code isOrigin()} read where the event
     * carries it; any other season end goes to {@code Seasons}.
     */
    private static void onSeasonEnded(com.tortavik.bsp_core.api.event.SeasonEvent.Ended event) {
        // If the event has no isSeasonReset getter, flag returns false, so that BSP-Core's season
        // ends always go to Seasons.endSeason.
        if (flag(event, "isSeasonReset")) {
            com.tortavik.bsp_rankup.rank.SeasonReset.apply(event.getServer(), event.getEndedNumber(),
                    flag(event, "isOrigin"));
        } else {
            com.tortavik.bsp_rankup.rank.Seasons.endSeason(event.getServer(), event.getEndedNumber());
        }
    }

    /** A boolean getter on an event that may not carry it: false when it is missing or unreadable. */
    public static boolean flag(Object event, String getter) {
        try {
            // getMethod finds only public methods, inherited ones included.
            var m = event.getClass().getMethod(getter);
            // A getter of any other return type counts as false rather than being cast.
            // Boolean.TRUE.equals also turns a null Boolean into false.
            return (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)
                    && Boolean.TRUE.equals(m.invoke(event));
        } catch (NoSuchMethodException e) {
            return false; // an older BSP-Core whose event has no such getter
        } catch (ReflectiveOperationException | RuntimeException e) {
            com.tortavik.bsp_rankup.BSPRankUp.LOGGER.warn("BSP-Core's {} could not be read: {}", getter, e.toString());
            return false;
        }
    }

    private static void onStealEnded(com.tortavik.bsp_core.api.event.TotemEvent.StealEnded event) {
        com.tortavik.bsp_rankup.signal.TotemSignals.stealEnded(event.getServer(), event.getOwner(),
                event.getThief(), event.isSuccess());
    }

    private static void onPlaced(com.tortavik.bsp_core.api.event.TotemEvent.Placed event) {
        // A totem placed with no owner sends no signal.
        if (event.getOwner() != null) {
            com.tortavik.bsp_rankup.signal.TotemSignals.placed(event.getServer(), event.getOwner());
        }
    }

    /** BSP-Core's shared admin list. */
    public static boolean isAdmin(Player player) {
        return BspPlayers.isAdmin(player);
    }

    /**
     * Swap the shared admin list in for the duration of a game test; returns whatever was there
     * so it can be put back.
     */
    public static java.util.List<? extends String> setAdminNames(java.util.List<String> names) {
        // The caller gets the old list back and must restore it; nothing here does.
        var previous = BSPConfig.ADMINS.get();
        BSPConfig.ADMINS.set(names);
        return previous;
    }

    /** Give the player coins worth {@code copperValue} copper, capped at {@link Integer#MAX_VALUE}. */
    public static void giveCoins(ServerPlayer player, long copperValue) {
        // Zero or negative amounts give nothing.
        if (copperValue > 0) {
            // Larger amounts are clipped, not split: 3,000,000,000 copper gives 2,147,483,647 and
            // the rest is lost.
            BspPlayers.giveCoins(player, (int) Math.min(Integer.MAX_VALUE, copperValue));
        }
    }

    /** The value of the coins the player carries, in the unit {@link #giveCoins} credits. */
    public static int coinValue(Player player) {
        return BspPlayers.coinValue(player);
    }

    /**
     * Credit {@code pieces} to the player's bank account under {@link #BANK_PARTY}; {@code then}
     * receives the outcome.
     */
    public static void creditPieces(net.minecraft.server.MinecraftServer server, java.util.UUID player, long pieces,
            String reason, java.util.function.Consumer<Boolean> then) {
        // then still runs, synchronously and with true, so callers chaining on it carry on.
        // Negative amounts take this path too.
        if (pieces <= 0) { then.accept(true); return; } // nothing owed: vacuous success
        BspBank.credit(server, player, pieces, BANK_PARTY, reason, then);
    }

    /** A player's bank balance in pieces. */
    public static long balance(net.minecraft.server.MinecraftServer server, java.util.UUID player) {
        return BspBank.balance(server, player);
    }

    /** Pieces, formatted by BSP-Core's bank. */
    public static String formatPieces(long pieces) {
        return BspBank.format(pieces);
    }

    // The optional bits are touched only through nested classes, so a BSP-Core that doesn't ship
    // them fails the probe instead of this class.

    /** A BSP-Core kit: its id and its name. */
    public record KitInfo(String id, String name) {}

    private static boolean kitsChecked, kitsPresent;

    /** Does this BSP-Core carry the kits api? Checked once and remembered. */
    public static boolean hasKits() {
        if (!kitsChecked) {
            // This is set before probing, so a failed probe is not retried and the message is
            // logged once.
            kitsChecked = true;
            try {
                // A missing BspKits class surfaces as NoClassDefFoundError, which is a
                // LinkageError.
                Kits.probe();
                kitsPresent = true;
            } catch (LinkageError e) {
                // An older BSP-Core without the kits api.
                com.tortavik.bsp_rankup.BSPRankUp.LOGGER.info(
                        "This BSP-Core has no kits (needs 1.3.0 or newer): KIT rewards do nothing");
                kitsPresent = false;
            }
        }
        return kitsPresent;
    }

    /** BSP-Core's kits, empty when it has none. */
    public static java.util.List<KitInfo> kits(net.minecraft.server.MinecraftServer server) {
        // The fallback is an immutable empty list. Kits.list returns a fresh ArrayList.
        return hasKits() ? Kits.list(server) : java.util.List.of();
    }

    // The kits offered to the admin views, re-read at most every 20 ticks.
    @Nullable
    private static java.util.List<KitInfo> kitCache;
    private static int kitCacheTick;

    public static java.util.List<KitInfo> kitsForViews(net.minecraft.server.MinecraftServer server) {
        int now = server.m_129921_();
        // The cache refreshes once the value is 20 or more past the stored one: stored 100, then
        // 119 reuses the list and 120 re-reads it. A value below the stored one also forces a
        // re-read, otherwise the difference would stay negative and the list would never refresh.
        if (kitCache == null || now - kitCacheTick >= 20 || now < kitCacheTick) {
            kitCache = kits(server);
            kitCacheTick = now;
        }
        return kitCache;
    }

    /** A JDBC driver plus the url prefix BSP-Core uses for its backend. */
    public record JdbcDriver(java.sql.Driver driver, String urlPrefix) {}

    /** BSP-Core's JDBC driver and its url prefix, or empty on a BSP-Core without {@code BspStorage}. */
    public static java.util.Optional<JdbcDriver> jdbcDriver() {
        try {
            // Unlike the kits and scores checks, this is not remembered, so every call probes
            // again.
            return Storage.driver();
        } catch (LinkageError e) {
            // No BspStorage on this BSP-Core.
            return java.util.Optional.empty();
        }
    }

    // Loaded on the first call that needs it.
    private static final class Kits {
        static void probe() {
            // Naming the class is enough to make the JVM resolve it. The result is unused.
            com.tortavik.bsp_core.api.BspKits.class.getName();
        }

        static java.util.List<KitInfo> list(net.minecraft.server.MinecraftServer server) {
            var out = new java.util.ArrayList<KitInfo>();
            // Each kit is copied into KitInfo, so BspKits types never leave this nested class.
            for (var k : com.tortavik.bsp_core.api.BspKits.kits(server)) out.add(new KitInfo(k.id(), k.name()));
            return out;
        }

        static boolean give(net.minecraft.server.MinecraftServer server, java.util.UUID player, String kitId) {
            return com.tortavik.bsp_core.api.BspKits.give(server, player, kitId);
        }
    }

    private static final class Storage {
        static java.util.Optional<JdbcDriver> driver() {
            var d = com.tortavik.bsp_core.api.BspStorage.jdbcDriver();
            return d.map(driver -> new JdbcDriver(driver,
                    com.tortavik.bsp_core.api.BspStorage.jdbcUrlPrefix().orElse("jdbc:mysql://")));
        }
    }

    /**
     * Give a {@code kit} reward through BSP-Core. False when the kits api isn't there or
     * BSP-Core does not give the kit.
     */
    public static boolean giveKit(net.minecraft.server.MinecraftServer server, java.util.UUID player, String kitId) {
        // The short-circuit keeps Kits from being loaded when the api is absent.
        return hasKits() && Kits.give(server, player, kitId);
    }

    /** Does this BSP-Core carry the scores api? Checked once and remembered. */
    public static boolean hasScores() {
        if (!scoresChecked) {
            scoresChecked = true;
            try {
                Scores.probe();
                scoresPresent = true;
            } catch (LinkageError e) {
                com.tortavik.bsp_rankup.BSPRankUp.LOGGER.info(
                        "This BSP-Core has no scores api (needs 1.4.5 or newer): the score signal counts nothing");
                scoresPresent = false;
            }
        }
        return scoresPresent;
    }

    private static boolean scoresChecked, scoresPresent;

    /** One player's points right now; empty where the scores api isn't there. */
    public static java.util.OptionalLong scorePoints(net.minecraft.server.MinecraftServer server, java.util.UUID player) {
        // Empty means there is no api, which keeps it apart from a real score of 0.
        return hasScores() ? java.util.OptionalLong.of(Scores.points(server, player)) : java.util.OptionalLong.empty();
    }

    // Used only once `hasScores` has probed it.
    private static final class Scores {
        static void probe() {
            com.tortavik.bsp_core.api.BspScores.class.getName();
            // Both classes are probed because listen needs ScoreEvent.Changed as well as
            // BspScores.
            com.tortavik.bsp_core.api.event.ScoreEvent.Changed.class.getName();
        }

        static void listen() {
            MinecraftForge.EVENT_BUS.addListener(Scores::onChanged);
        }

        static int points(net.minecraft.server.MinecraftServer server, java.util.UUID player) {
            return com.tortavik.bsp_core.api.BspScores.points(server, player);
        }

        private static void onChanged(com.tortavik.bsp_core.api.event.ScoreEvent.Changed event) {
            com.tortavik.bsp_rankup.signal.ScoreSignal.changed(event.getServer(), event.getPlayer(),
                    event.getPoints());
        }
    }
}
