/*
 * Builds the server config spec once, in a static initializer: a storage section with a redis
 * section nested inside it. Each value is kept as a public static handle. The connection values
 * (hosts, ports, database, users, passwords, table prefix) remain only as defaults marked MOVED,
 * so that RankUpNetworkConfig can read any non-default value, copy it out and reset it. Mode,
 * serverId, channel and the poll intervals are still read from here. getOr lets a caller read a
 * handle before the spec is loaded and get a fallback instead of an exception.
 */
package com.tortavik.bsp_rankup;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * RankUp's server config: storage mode and cross-server notice settings.
 */
public final class RankUpConfig {

    /**
     * Assigned only after every value below is defined; BSPRankUp registers it as the SERVER
     * config.
     */
    public static final ForgeConfigSpec SPEC;

    /** Comment shown above every value that now lives in the network config. */
    private static final String MOVED = "Moved to config/" + RankUpNetworkConfig.FILE
        + " (Forge sends this file to every player). Leave it empty; a value set here is moved there once.";

    /** "none" or "mysql". */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;
    /**
     * Still defined, so that old files keep parsing and the move can read the value they hold.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID;
    /**
     * Bounded to 1..65535 so any value read is a valid TCP port.
     */
    public static final ForgeConfigSpec.IntValue STORAGE_PORT;
    /**
     * Default 5, range 1..300; the note it holds applies only while Redis is off.
     */
    public static final ForgeConfigSpec.IntValue STORAGE_POLL_SECONDS;
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CHANNEL;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    /**
     * Default 30, range 5..600, so the table is still read while Redis is up.
     */
    public static final ForgeConfigSpec.IntValue REDIS_SAFETY_POLL_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
            "Shared storage for several servers (optional). Counts, bonus points, ranks and the settings live in MySQL",
            "under RankUp's own tables, so playtime and the rest add up across the network. No MySQL driver is bundled:",
            "BSP Core's full jar provides one on Forge servers; Mohist ships its own.",
            "Where the database and Redis are (hosts, users, passwords) is set in config/" + RankUpNetworkConfig.FILE + ",",
            "never here: Forge sends this file to every player who joins."
        ).push("storage");
        // Defined with no allowed-value list, so any string is accepted here.
        STORAGE_MODE = b.comment("none or mysql").define("mode", "none");
        STORAGE_HOST = b.comment(MOVED).define("host", "localhost");
        STORAGE_PORT = b.comment(MOVED).defineInRange("port", 3306, 1, 65535);
        STORAGE_DATABASE = b.comment(MOVED).define("database", "bsp");
        STORAGE_USER = b.comment(MOVED).define("user", "bsp");
        STORAGE_PASSWORD = b.comment(MOVED).define("password", "");
        STORAGE_TABLE_PREFIX = b.comment(MOVED).define("tablePrefix", "bsp_ru_");
        // An empty default signals that serverId is unset.
        STORAGE_SERVER_ID = b.comment("This server's name in notices to the other servers. Empty: BSP Region Guard's serverId when it is installed, else server-1.")
            .define("serverId", "");
        STORAGE_POLL_SECONDS = b.comment("How often notices from other servers are read from the table when Redis is off.")
            .defineInRange("pollSeconds", 5, 1, 300);

        // Pushed while storage is still open, so these keys sit at storage.redis.*, the paths that
        // RankUpNetworkConfig.moved() names.
        b.comment(
            "Redis carries notices between servers within milliseconds (needs mode = mysql): settings changes and",
            "network-wide rank-up announcements. Every notice is also written to the MySQL table, so nothing is lost",
            "while Redis is down. RankUp has its own small Redis client; nothing is bundled. Keep Redis on the local network."
        ).push("redis");
        REDIS_ENABLED = b.define("enabled", false);
        REDIS_HOST = b.comment(MOVED).define("host", "localhost");
        REDIS_PORT = b.comment(MOVED).defineInRange("port", 6379, 1, 65535);
        REDIS_USERNAME = b.comment(MOVED).define("username", "");
        REDIS_PASSWORD = b.comment(MOVED).define("password", "");
        // With the default "messages", the channel used becomes bsp_ru:messages.
        REDIS_CHANNEL = b.comment("Servers that share notices use the same channel. RankUp adds the prefix bsp_ru: to it.")
            .define("channel", "messages");
        REDIS_SAFETY_POLL_SECONDS = b.comment("How often the MySQL notice table is still read while Redis is connected.")
            .defineInRange("safetyPollSeconds", 30, 5, 600);
        // The first pop closes redis and the second closes storage, so the builder is back at the
        // root before build.
        b.pop();

        b.pop();
        SPEC = b.build();
    }

    /**
     * A static holder only; it is never instantiated.
     */
    private RankUpConfig() {}

    /** Read a config value, or the fallback if it cannot be read. */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // Example: getOr(STORAGE_POLL_SECONDS, 5) returns 5 when get() throws because the spec is
        // not loaded yet, and returns the stored value once it is loaded.
        try {
            return value.get();
        } catch (IllegalStateException | NullPointerException e) {
            return fallback;
        }
    }
}
