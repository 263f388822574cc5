package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.RankUpClientConfig;
import com.tortavik.bsp_rankup.network.AdminSync;
import com.tortavik.bsp_rankup.network.AdminViewPacket;
import com.tortavik.bsp_rankup.network.RankSync;
import com.tortavik.bsp_rankup.network.RankViewPacket;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.Holders;
import com.tortavik.bsp_rankup.signal.KillCooldowns;
import com.tortavik.bsp_rankup.storage.JdbcBackend;
import com.tortavik.bsp_rankup.util.Players;

import io.netty.buffer.Unpooled;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Guarantees that keep common operations cheap: screen scaling, refresh
 * throttling, failing fast on a dead database, cached holder counts, bounded
 * kill cooldowns, packet line limits and lookups off the server thread.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class PerformanceGameTests {

	private static final String EMPTY = "empty";
	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-scale")
	public void a_window_too_small_for_a_screen_shrinks_it_and_a_big_one_still_fills(GameTestHelper h) {
		// The base size is 520 x 300, and every call below uses an 8 px margin.
		int baseW = 520; // the profile screen, the biggest of them
		int baseH = 300;
		// the smallest window Minecraft allows is 320 x 240
		float small = RankUpClientConfig.screenScale(0.0, 480, 270, baseW, baseH, 8f);
		// The fit is min((480-8)/520, (270-8)/300), about 0.873. The 0.01 absorbs float rounding.
		h.m_246336_(small < 1f && baseW * small <= 480 - 8.0 + 0.01 && baseH * small <= 270 - 8.0 + 0.01,
				"shrunk to fit 480 x 270: " + small);
		// asking for a bigger size than fits cannot cut the screen off
		float asked = RankUpClientConfig.screenScale(2.0, 480, 270, baseW, baseH, 8f);
		// This is exact float equality, so an asked size that is too big must come back as the
		// very same value as the automatic one.
		h.m_246336_(asked == small, "an asked-for size is capped to what fits there too: " + asked);

		float tiny = RankUpClientConfig.screenScale(0.0, 320, 240, baseW, baseH, 8f);
		// min(312/520, 232/300) = 0.6, which stays above 0.5.
		h.m_246336_(tiny > 0.5 && baseW * tiny <= 320, "Minecraft's smallest window still holds it: " + tiny);

		// and a big window still fills it - shrinking the small one must not have
		// cost the big one its filling
		float big = RankUpClientConfig.screenScale(0.0, 960, 540, baseW, baseH, 8f);
		// min(952/520, 532/300) is about 1.773, inside the 1.7 to 1.8 window.
		h.m_246336_(big > 1.7 && big < 1.8, "a big window is still filled (D29): " + big);
		float one = RankUpClientConfig.screenScale(1.0, 960, 540, baseW, baseH, 8f);
		// Scale 1 needs 520 x 300, which fits in 960 x 540, so it is returned unchanged.
		h.m_246336_(one == 1.0f, "ui.scale 1 is the original size where it fits: " + one);
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-refresh")
	public void a_refresh_asked_sooner_than_ten_ticks_is_not_answered(GameTestHelper h) {
		// A fresh UUID keeps earlier state out. forget() in finally drops the entry it leaves.
		UUID player = UUID.randomUUID();
		try {
			h.m_246336_(RankSync.allowRefresh(player, 1000), "the first refresh is answered");
			// 1009 - 1000 = 9 ticks, under the gap of 10. A gap of exactly 10 at 1010 is answered.
			h.m_277053_(RankSync.allowRefresh(player, 1009), "one asked too soon is not");
			h.m_246336_(RankSync.allowRefresh(player, 1010), "one asked after the gap is");
			// a tick count that went backwards means a new server, so it is answered
			h.m_246336_(RankSync.allowRefresh(player, 5), "a tick count that went backwards (a new server) is answered");
		} finally {
			RankSync.forget(player);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-db", m_177042_ = 400)
	public void an_unreachable_database_fails_the_next_writes_at_once(GameTestHelper h) throws Exception {
		// a port with nothing listening: the connection is refused
		int port;
		// Port 0 asks the OS for a free port. The socket closes at the end of the try, so nothing
		// listens there afterwards.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		JdbcBackend db = new JdbcBackend("127.0.0.1", port, "bsp", "bsp", "", "bsp_ru_test_");
		try {
			// the first try reaches the network and finds out
			try {
				db.init();
				h.m_177284_("a connection to a closed port succeeded");
			} catch (SQLException first) {
				// either way the exception comes from the shaded driver
				h.m_246336_(first.getClass().getName()
						.startsWith("com.tortavik.bsp_core.shaded.mysql."),
						"the first try reaches the driver: " + first);
			}

			// and every write after that fails AT ONCE, without another connect
			// timeout
			long start = System.nanoTime();
			// Twenty writes in under 1000 ms means under 50 ms each on average. That is only
			// possible if no write opens a new connection.
			for (int i = 0; i < 20; i++) {
				try {
					db.addCount(UUID.randomUUID(), "playtime", 1L);
					h.m_177284_("a write succeeded with no database");
				} catch (SQLException again) {
					// String.valueOf turns a null message into "null", so a missing message fails
					// the check instead of throwing.
					h.m_246336_(String.valueOf(again.getMessage()).contains("unreachable"),
							"later writes fail at once: " + again);
				}
			}
			long ms = (System.nanoTime() - start) / 1_000_000;
			h.m_246336_(ms < 1000, "twenty writes failed in " + ms + " ms, not one connect timeout each");
		} finally {
			// Closed in finally even when a check throws.
			db.close();
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-ledger")
	public void the_ledger_visitor_sees_what_the_copy_holds(GameTestHelper h) {
		// The ledger is shared server data. Fresh UUIDs and the resets in finally keep the test's
		// entries out of it afterwards.
		ProgressLedger ledger = ProgressLedger.get(h.m_177100_().m_7654_());
		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();
		try {
			ledger.add(a, Signal.MOB_KILLS, 3L);
			ledger.add(b, Signal.MOB_KILLS, 4L);

			Map<UUID, Progress> seen = new HashMap<>();
			ledger.forEach(seen::put);
			// the visitor and size() must agree with the copy all() returns
			h.m_246336_(seen.equals(ledger.all()) && ledger.size() == ledger.all().size(),
					"forEach and size match all(): " + seen.size() + " / " + ledger.all().size());
		} finally {
			ledger.reset(a);
			ledger.reset(b);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-holders")
	public void holder_counts_are_kept_until_a_rank_changes(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		ProgressLedger ledger = ProgressLedger.get(server);
		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();
		try {
			ledger.setRank(a, "ru_h_x", 1L);
			Map<String, Integer> first = Holders.of(server);
			h.m_246336_(first.get("ru_h_x") == 1, "one holder: " + first.get("ru_h_x"));

			// asked again, the SAME map comes back - it is not walked again
			h.m_246336_(Holders.of(server) == first, "asked again, the count is not walked again");

			// progress moved but nobody's rung did: still the kept count
			ledger.add(a, Signal.MOB_KILLS, 1L);
			// == checks the same map instance, so the count was not rebuilt.
			h.m_246336_(Holders.of(server) == first, "a count changes nobody's rung: kept");

			// now somebody's rung moved: it counts again, and only then
			ledger.setRank(b, "ru_h_x", 2L);
			// Now both a and b hold ru_h_x.
			h.m_246336_(Holders.of(server).get("ru_h_x") == 2, "a rank change counts again");
			ledger.reset(a);
			// With a reset, only b is left.
			h.m_246336_(Holders.of(server).get("ru_h_x") == 1, "a reset counts again");

			// the rank view uses the same count
			h.m_246336_(RankSync.view(server, b, false).holders().get("ru_h_x") == 1,
					"the rank view uses it");
		} finally {
			ledger.reset(a);
			ledger.reset(b);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-cooldown")
	public void the_kill_cooldown_forgets_victims_whose_cooldown_is_over(GameTestHelper h) {
		// The cooldown is global, so the old value is kept and put back in finally.
		long before = KillCooldowns.cooldownMs();
		UUID killer = UUID.randomUUID();
		try {
			KillCooldowns.setCooldownMs(60_000L);
			// a wandering killer meets many victims
			for (int i = 0; i < 70; i++) {
				// All 70 victims are recorded at 1000 ms.
				KillCooldowns.record(killer, UUID.randomUUID(), 1_000L);
			}
			h.m_246336_(KillCooldowns.tracked(killer) == 70, "70 victims remembered: " + KillCooldowns.tracked(killer));

			// the next record, a minute later, forgets the ones that are done
			UUID late = UUID.randomUUID();
			// 61000 - 1000 = 60000, exactly the cooldown. An elapsed time equal to the cooldown
			// counts as over, so only the new victim stays tracked.
			h.m_246336_(KillCooldowns.record(killer, late, 61_000L), "a new victim counts");
			h.m_246336_(KillCooldowns.tracked(killer) == 1,
					"the old ones were forgotten once their cooldown passed: " + KillCooldowns.tracked(killer));
			// and the rule still holds for the one kept
			h.m_277053_(KillCooldowns.record(killer, late, 62_000L), "and the rule still holds for the new one");
		} finally {
			KillCooldowns.forget(killer);
			KillCooldowns.setCooldownMs(before);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-packets")
	public void views_with_overlong_lines_still_encode(GameTestHelper h) {
		ServerPlayer admin = TestPlayers.mockServerPlayer(h);
		// 700 characters and a newline break both rules at once: over 500, and more than one line.
		String longLine = "x".repeat(700) + "\nsecond line";
		AdminViewPacket view = AdminSync.view(admin, longLine, false, false);
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		try {
			AdminViewPacket.encode(view, buf);
			AdminViewPacket back = AdminViewPacket.decode(buf);
			h.m_246336_(back.message().length() <= 500 && !back.message().contains("\n"),
					"the message is cut to one line of 500: " + back.message().length());
			h.m_246336_(back.info().stream().allMatch(l -> l.length() <= 500), "every info line fits");
			// the rank view has the same exposure
			RankViewPacket rank = RankSync.view(admin.f_8924_, admin.m_20148_(), false);
			// There is no check on this encode. It must only complete without throwing.
			RankViewPacket.encode(rank, new FriendlyByteBuf(Unpooled.buffer()));
			h.m_246336_(RankSync.cut("a".repeat(80), 64).length() == 64 && RankSync.cut("short", 64).equals("short"),
					"cut keeps short text and cuts long text");
		} finally {
			buf.release();
			// The mock player is discarded so it does not stay in the test level.
			h.m_177100_().m_143261_(admin, Entity.RemovalReason.DISCARDED);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "perf-lookup")
	public void a_name_nobody_here_has_is_not_looked_up_on_the_server_thread(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		// A random UUID that nobody is connected with still parses to itself. Text in UUID form is
		// found without a lookup.
		UUID id = UUID.randomUUID();
		// a uuid written out still finds its player
		h.m_246336_(Players.findHere(server, id.toString()).equals(Optional.of(id)),
				"a uuid written out is found");
		// and a name nobody is connected with is NOT looked up against the profile
		// cache here - it would use the blocking fallback, on the server thread
		h.m_246336_(Players.findHere(server, "nobody_" + System.nanoTime() % 100_000).isEmpty(),
				"an unknown name is not looked up here");
		// and a search for it shows nothing right away; the cache answers later
		h.m_246336_(AdminSync.search(server, "nobody_xyz_" + System.nanoTime() % 100_000).isEmpty(),
				"a search for it shows nothing at once (the profile cache answers later)");
		h.m_177412_();
	}
}
