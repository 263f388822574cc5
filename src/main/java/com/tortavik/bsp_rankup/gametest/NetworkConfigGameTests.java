package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.RankUpConfig;
import com.tortavik.bsp_rankup.RankUpNetworkConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Taking the connection settings out of the server config into their own network
 * file. The move is tested against Forge's REAL config objects, not fakes, and a
 * password is checked out of the synced server config.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class NetworkConfigGameTests {

	/**
	 * Every test here runs on the structure named by this constant.
	 */
	private static final String EMPTY = "empty";
	@GameTest(m_177046_ = EMPTY, m_177043_ = "network-config")
	public void connection_settings_move_out_of_the_server_config_once(GameTestHelper h) {
		// this test edits the REAL config objects, so everything it touches is put
		// back exactly as it was - whatever the world file held before
		List<Runnable> restore = new ArrayList<>();
		// The list is built before anything changes and covers every key on both sides. The
		// finally block then puts back what the world file held, even for keys this test never
		// sets.
		for (ForgeConfigSpec.ConfigValue<?> v : List.of(
				RankUpConfig.STORAGE_HOST, RankUpConfig.STORAGE_PORT, RankUpConfig.STORAGE_DATABASE,
				RankUpConfig.STORAGE_USER, RankUpConfig.STORAGE_PASSWORD, RankUpConfig.STORAGE_TABLE_PREFIX,
				RankUpConfig.REDIS_HOST, RankUpConfig.REDIS_PORT, RankUpConfig.REDIS_USERNAME, RankUpConfig.REDIS_PASSWORD,
				RankUpNetworkConfig.STORAGE_HOST, RankUpNetworkConfig.STORAGE_PORT, RankUpNetworkConfig.STORAGE_DATABASE,
				RankUpNetworkConfig.STORAGE_USER, RankUpNetworkConfig.STORAGE_PASSWORD, RankUpNetworkConfig.STORAGE_TABLE_PREFIX,
				RankUpNetworkConfig.REDIS_HOST, RankUpNetworkConfig.REDIS_PORT, RankUpNetworkConfig.REDIS_USERNAME, RankUpNetworkConfig.REDIS_PASSWORD
		)) {
			// Each Runnable holds the value read now, not the value at restore time.
			restore.add(keep(v));
		}
		// A failing check throws out of the try. The finally block still restores and saves, so a
		// failed run leaves the real files as they were.
		try {
			// every value the test looks at starts from its default
			for (ForgeConfigSpec.ConfigValue<?> v : List.of(
					RankUpConfig.STORAGE_HOST, RankUpConfig.STORAGE_PORT, RankUpConfig.STORAGE_DATABASE,
					RankUpConfig.STORAGE_USER, RankUpConfig.STORAGE_PASSWORD, RankUpConfig.STORAGE_TABLE_PREFIX,
					RankUpConfig.REDIS_HOST, RankUpConfig.REDIS_PORT, RankUpConfig.REDIS_USERNAME, RankUpConfig.REDIS_PASSWORD,
					RankUpNetworkConfig.STORAGE_HOST, RankUpNetworkConfig.STORAGE_PORT, RankUpNetworkConfig.STORAGE_DATABASE,
					RankUpNetworkConfig.STORAGE_USER, RankUpNetworkConfig.STORAGE_PASSWORD, RankUpNetworkConfig.STORAGE_TABLE_PREFIX,
					RankUpNetworkConfig.REDIS_HOST, RankUpNetworkConfig.REDIS_PORT, RankUpNetworkConfig.REDIS_USERNAME, RankUpNetworkConfig.REDIS_PASSWORD
			)) {
				// Leftovers from an earlier run would change which keys count as set. Then
				// copied() and keptHere() would not match the lists expected below.
				toDefault(v);
			}
			// someone set the values they had, in the server config they had used
			RankUpConfig.STORAGE_HOST.set("db.example.net");
			// 3307 differs from the 3306 default checked below. That makes a real copy
			// distinguishable from a reset.
			RankUpConfig.STORAGE_PORT.set(3307);
			RankUpConfig.STORAGE_PASSWORD.set("old-db-secret");
			RankUpConfig.REDIS_PASSWORD.set("old-redis-secret");
			// one was already set in the right file: that is the one that wins
			RankUpNetworkConfig.REDIS_PASSWORD.set("already-here");

			// A server value left at its default is not listed. One whose network value is already
			// set goes to keptHere() and is not overwritten.
			RankUpNetworkConfig.MoveResult moved = RankUpNetworkConfig.moveFromServerConfig();

			// List.equals compares order, so copied() must report keys in this order.
			h.m_246336_(moved.copied().equals(
					List.of("storage.host", "storage.port", "storage.password")),
					"what was set is copied: " + moved.copied());
			h.m_246336_(moved.keptHere().equals(List.of("storage.redis.password")),
					"a value already in the network file wins: " + moved.keptHere());
			// the connection came out with it
			h.m_246336_(RankUpNetworkConfig.STORAGE_HOST.get().equals("db.example.net")
					&& RankUpNetworkConfig.STORAGE_PORT.get() == 3307
					&& RankUpNetworkConfig.STORAGE_PASSWORD.get().equals("old-db-secret"),
					"the connection now comes from the network file");
			h.m_246336_(RankUpNetworkConfig.REDIS_PASSWORD.get().equals("already-here"),
					"the network file's own value stays");
			// and the server config does not still hold it - that file is SENT to
			// every player, so a password left there goes out with the sync
			h.m_246336_(RankUpConfig.STORAGE_HOST.get().equals("localhost")
					&& RankUpConfig.STORAGE_PORT.get() == 3306
					&& RankUpConfig.STORAGE_PASSWORD.get().isEmpty()
					&& RankUpConfig.REDIS_PASSWORD.get().isEmpty(),
					"the server config, sent to every player, holds no password now (D126)");

			// what went to the log never holds a value
			String line = moved.message();
			// The host is held back from the log too, not only the passwords.
			h.m_277053_(line.contains("old-db-secret") || line.contains("old-redis-secret")
					|| line.contains("already-here") || line.contains("db.example.net"),
					"the log line never shows a value (D128): " + line);
			h.m_246336_(line.contains("storage.password") && line.contains("bsp_rankup-network.toml"),
					"it names what moved and where: " + line);

			// a second start moves nothing: the work is done once
			h.m_246336_(RankUpNetworkConfig.moveFromServerConfig().isEmpty(),
					"a second start moves nothing");

			// the old keys are still declared in the server spec, as empty placeholders
			h.m_246336_(RankUpConfig.SPEC.getSpec().contains("storage.password")
					&& RankUpConfig.SPEC.getSpec().contains("storage.redis.password"),
					"the old keys stay in the server spec as placeholders, so Forge doesn't delete a value before it moves");

			// the harmless settings stay where they are
			h.m_277053_(RankUpNetworkConfig.SPEC.getSpec().contains("mode")
					|| RankUpNetworkConfig.SPEC.getSpec().contains("storage.mode"),
					"storage.mode and the other harmless settings stay in the server config");
		} finally {
			// Restore runs before save, so the saved files hold the original values and not the
			// test's.
			restore.forEach(Runnable::run);
			RankUpConfig.SPEC.save();
			RankUpNetworkConfig.SPEC.save();
		}
		h.m_177412_();
	}

	/**
	 * A generic helper captures the wildcard of ConfigValue<?>. Calling set(getDefault()) straight
	 * on a wildcard value would not compile.
	 */
	private static <T> void toDefault(ForgeConfigSpec.ConfigValue<T> value) {
		value.set(value.getDefault());
	}

	/**
	 * Same wildcard capture as toDefault.
	 */
	private static <T> Runnable keep(ForgeConfigSpec.ConfigValue<T> value) {
		T was = value.get();
		return () -> value.set(was);
	}
}
