/*
 * Runs two or three storage instances, each on its own started server, against one MariaDB with a
 * table prefix made fresh for each test, so instances built with one prefix share data. The first
 * test checks that a count written by one server is read by another when the player loads, and
 * that saved settings reach the other server through a published notice. The second checks that a
 * server handles only notices written after its own start, including when its first init call
 * fails. Each step is followed by drain before the next step or assertion reads its result.
 */
package com.tortavik.bsp_rankup.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_rankup.TestServers;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Two servers on one MariaDB (.ci/mariadb: database bsp_test, user bsp). */
class SharedStorageTest {

    /**
     * Every backend here uses the same database and login; only the prefix argument varies.
     */
    private static JdbcBackend database(String prefix) {
        return new JdbcBackend("127.0.0.1", 3306, "bsp_test", "bsp", "bsp", prefix);
    }

    @Test
    void a_count_is_read_back_at_login_elsewhere_and_settings_arrive_by_a_notice() throws Exception {
        // From the clock, for example 987654321 ms gives 54321 and the prefix "junit54321_".
        String prefix = "junit" + (System.currentTimeMillis() % 100000) + "_";
        MinecraftServer here = TestServers.start();
        MinecraftServer there = TestServers.start();
        JdbcBackend alphaDb = database(prefix);
        Storage alpha = Storage.startWith(here, alphaDb, "alpha");
        Storage beta = Storage.startWith(there, database(prefix), "beta");
        try {
            alpha.drain();
            beta.drain();
            UUID player = UUID.randomUUID();
            // Three playtime counts are added on the first server and written by alpha's drain.
            ProgressLedger.get(here).add(player, Signal.PLAYTIME, 3);
            alpha.drain();
            // Loading the player on beta reads the stored count, so the other server sees 3.
            beta.loadPlayer(player);
            beta.drain();
            assertEquals(3, ProgressLedger.get(there).progress(player).count(Signal.PLAYTIME));

            long version = System.currentTimeMillis() + 60_000;
            // Stores settings whose track is from_alpha under the chosen version, then publishes a
            // settings notice carrying that version.
            alphaDb.saveSettings(SettingsFiles.toJson(Settings.defaults().toBuilder().track("from_alpha").build()), version);
            alpha.publish("settings", Long.toString(version));
            alpha.drain();
            // Beta picks up the notice on its poll and loads the settings it names.
            beta.pollNotices();
            beta.drain();
            assertEquals("from_alpha", SettingsLedger.settings(there).track());
        } finally {
            alpha.close();
            beta.close();
        }
    }

    @Test
    void a_starting_server_handles_only_the_notices_written_after_its_start() throws Exception {
        // The "n_" ending keeps this prefix apart from the other test's, even when both take the
        // same clock value.
        String prefix = "junit" + (System.currentTimeMillis() % 100000) + "n_";
        Storage alpha = Storage.startWith(TestServers.start(), database(prefix), "alpha");
        Storage beta = null;
        Storage gamma = null;
        try {
            alpha.drain();
            // This notice is written before beta exists.
            alpha.publish("rankup", "Alice\tHunter");
            alpha.drain();
            beta = Storage.startWith(TestServers.start(), database(prefix), "beta");
            beta.drain();
            beta.pollNotices();
            beta.drain();
            // Beta's poll skips the notice older than its own start.
            assertEquals(0, beta.delivered());

            // A start while the database is down: the init task fails, and the first poll once it
            // is back still handles nothing older than itself.
            JdbcBackend gammaDb = database(prefix);
            AtomicBoolean down = new AtomicBoolean(true);
            // Passes every call through to gammaDb except the first init, which throws; getAndSet
            // turns down off on that call, so any later init goes through.
            gamma = Storage.startWith(TestServers.start(), (StorageBackend) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {StorageBackend.class}, (proxy, m, args) -> {
                        if (m.getName().equals("init") && down.getAndSet(false)) throw new SQLException("down");
                        return m.invoke(gammaDb, args);
                    }), "gamma");
            gamma.drain();
            gamma.pollNotices();
            gamma.drain();
            // Even with a failed init, the first poll still skips the notice written before gamma
            // started.
            assertEquals(0, gamma.delivered());

            alpha.publish("rankup", "Bob\tHunter");
            alpha.drain();
            beta.pollNotices();
            beta.drain();
            // A notice written after beta started is delivered, so the count goes from 0 to 1.
            assertEquals(1, beta.delivered());
        } finally {
            alpha.close();
            if (beta != null) {
                beta.close();
            }
            if (gamma != null) {
                gamma.close();
            }
        }
    }
}
