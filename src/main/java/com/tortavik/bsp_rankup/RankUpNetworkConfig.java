package com.tortavik.bsp_rankup;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Where RankUp's shared MySQL and Redis are, and the passwords to reach them.
 *
 * <p>This lives in <b>config/</b> and not in serverconfig/: Forge sends the server config
 * to whoever joins a server, so any password written there reaches the joining player.
 *
 * <p>The rest of RankUp's settings stay in {@link RankUpConfig}.
 */
public final class RankUpNetworkConfig {

    /** The network config file name. */
    public static final String FILE = "bsp_rankup-network.toml";

    /**
     * Registered as COMMON under FILE, so it stays in config/ and is not sent to players.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.IntValue STORAGE_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
            "Where RankUp's shared MySQL and Redis are. Kept out of serverconfig/bsp_rankup-server.toml, which Forge sends to",
            "every player who joins. Used only when storage.mode = mysql (and redis.enabled = true) in that server config.",
            "Never ship this file in a client pack."
        ).push("storage");
        // Defaults equal those in RankUpConfig. A value still at its default here counts as unset,
        // so a server config value overwrites it. For example, localhost here and db1 there gives
        // db1.
        STORAGE_HOST = b.define("host", "localhost");
        STORAGE_PORT = b.defineInRange("port", 3306, 1, 65535);
        STORAGE_DATABASE = b.define("database", "bsp");
        STORAGE_USER = b.define("user", "bsp");
        STORAGE_PASSWORD = b.comment("Plain text; keep this file private.").define("password", "");
        STORAGE_TABLE_PREFIX = b.define("tablePrefix", "bsp_ru_");
        b.pop();

        // Unlike the server config, redis is its own section here: storage.redis.host there is
        // redis.host here.
        b.push("redis");
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_USERNAME = b.comment("Leave empty unless Redis uses ACL users; the password alone is the usual requirepass.")
            .define("username", "");
        REDIS_PASSWORD = b.comment("Plain text; keep this file private.").define("password", "");
        b.pop();

        SPEC = b.build();
    }

    private RankUpNetworkConfig() {}

    /**
     * One row of the one-time move: the key, where the value used to be, and where it goes.
     */
    private record Moved<T>(String key, ForgeConfigSpec.ConfigValue<T> old, ForgeConfigSpec.ConfigValue<T> now) {}

    /**
     * The values that moved out of the server config. Listed once, here, so copying into this
     * file and clearing them in the old one can never drift apart.
     */
    private static List<Moved<?>> moved() {
        // The key strings name the old server config path and are used only in the log message.
        // List order is the order in which they appear there.
        return List.of(
            new Moved<>("storage.host", RankUpConfig.STORAGE_HOST, STORAGE_HOST),
            new Moved<>("storage.port", RankUpConfig.STORAGE_PORT, STORAGE_PORT),
            new Moved<>("storage.database", RankUpConfig.STORAGE_DATABASE, STORAGE_DATABASE),
            new Moved<>("storage.user", RankUpConfig.STORAGE_USER, STORAGE_USER),
            new Moved<>("storage.password", RankUpConfig.STORAGE_PASSWORD, STORAGE_PASSWORD),
            new Moved<>("storage.tablePrefix", RankUpConfig.STORAGE_TABLE_PREFIX, STORAGE_TABLE_PREFIX),
            new Moved<>("storage.redis.host", RankUpConfig.REDIS_HOST, REDIS_HOST),
            new Moved<>("storage.redis.port", RankUpConfig.REDIS_PORT, REDIS_PORT),
            new Moved<>("storage.redis.username", RankUpConfig.REDIS_USERNAME, REDIS_USERNAME),
            new Moved<>("storage.redis.password", RankUpConfig.REDIS_PASSWORD, REDIS_PASSWORD)
        );
    }

    /** What {@link #moveFromServerConfig} did. */
    public record MoveResult(List<String> copied, List<String> keptHere) {
        /**
         * Empty means no old value was set, so there is no save and no warning.
         */
        public boolean isEmpty() {
            return copied.isEmpty() && keptHere.isEmpty();
        }

        /** One line an operator can act on: what moved, and that the old passwords may have leaked. */
        public String message() {
            var sb = new StringBuilder("RankUp moved its database and Redis settings out of serverconfig/bsp_rankup-server.toml ")
                .append("(Forge sends that file to every player) into config/")
                .append(FILE).append(": ");
            sb.append(copied.isEmpty() ? "nothing copied" : "copied " + String.join(", ", copied));
            if (!keptHere.isEmpty()) {
                sb.append("; kept the value already in ").append(FILE)
                    .append(" for ").append(String.join(", ", keptHere));
            }
            return sb.append(". Change the database and Redis passwords: the old ones may have reached players.").toString();
        }
    }

    /**
     * Moves every database or Redis value still set in the server config into this file.
     * The old value is reset to its default afterwards, so a second run finds nothing to move.
     *
     * <p>Where this file already held a non-default value, that one is kept and the old value
     * is still cleared.
     */
    public static MoveResult moveFromServerConfig() {
        List<String> copied = new ArrayList<>();
        List<String> keptHere = new ArrayList<>();
        for (Moved<?> m : moved()) {
            move(m, copied, keptHere);
        }
        MoveResult result = new MoveResult(List.copyOf(copied), List.copyOf(keptHere));
        // Files are written only when something moved, so a normal start leaves both untouched.
        if (!result.isEmpty()) {
            // Writes whichever value each spec holds: the copied value into this one, the default
            // over the old one.
            SPEC.save();
            // This file is saved first. If that save throws, the old file still holds the value,
            // and the next start moves it again.
            RankUpConfig.SPEC.save();
        }
        return result;
    }

    /**
     * Generic over T so old and now share a type and set(old) compiles; the loop's wildcard is
     * captured here.
     */
    private static <T> void move(Moved<T> m, List<String> copied, List<String> keptHere) {
        T old = m.old().get();
        // Nothing set in the old file, so both sides are left alone.
        if (old.equals(m.old().getDefault())) {
            return;
        }
        // Compared against the default, so a value set here on purpose wins over the old one.
        if (m.now().get().equals(m.now().getDefault())) {
            m.now().set(old);
            copied.add(m.key());
        } else {
            keptHere.add(m.key());
        }
        // Cleared in both branches, so the old file stops carrying the value even when it was not
        // copied.
        m.old().set(m.old().getDefault());
    }

    /**
     * Runs the one-time move when the server is about to start, before storage reads either file.
     */
    public static void onServerAboutToStart() {
        try {
            MoveResult result = moveFromServerConfig();
            if (!result.isEmpty()) {
                BSPRankUp.LOGGER.warn(result.message());
            }
        } catch (RuntimeException e) {
            // A failed move must not stop the server from starting; log why it did not happen.
            BSPRankUp.LOGGER.warn("RankUp could not move its database and Redis settings to config/{}: {}",
                FILE, e.toString());
        }
    }
}
