package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.compat.RegionGuard;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The Region Guard integration against real code: a bought claim lands as Claims Bought points,
 * and, when Region Guard is loaded, the real event reaches our handler too.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class RegionGuardGameTests {

  /**
   * Every test here runs on the structure named "empty", with no file prefix.
   */
  private static final String EMPTY = "empty";

  /**
   * A new claim counts one; an enlargement counts nothing; and until the server switches the
   * signal on it is worth nothing, with the claim already counted credited the moment it is
   * switched on. Also posts the real Region Guard event when the mod is loaded, through a separate
   * holder class.
   */
  @GameTest(m_177046_ = EMPTY, m_177043_ = "claims")
  public void a_new_claim_counts_once_an_enlargement_not_at_all_and_the_switch_governs_the_points(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
    UUID id = buyer.m_20148_();
    ProgressLedger ledger = ProgressLedger.get(server);

    try {
      // Off by default: a new claim counts its occurrence, but the signal is worth nothing yet.
      h.m_277053_(SettingsLedger.settings(server).signal(Signal.CLAIMS_BOUGHT).on(),
          "the signal is off by default");

      // The false argument marks a new claim; true marks an enlargement.
      RegionGuard.claimBought(server, id, false);
      h.m_246336_(ledger.progress(id).count(Signal.CLAIMS_BOUGHT) == 1,
          "a new claim counts one: " + ledger.progress(id));

      // Enlarging an existing claim counts nothing.
      RegionGuard.claimBought(server, id, true);
      h.m_246336_(ledger.progress(id).count(Signal.CLAIMS_BOUGHT) == 1,
          "an enlargement counts nothing: " + ledger.progress(id));

      // The occurrence counted regardless; it just is not worth anything while the signal is off.
      h.m_246336_(com.tortavik.bsp_rankup.rank.RankEngine.points(SettingsLedger.settings(server), ledger.progress(id)) == 0,
          "worth nothing while the signal is off");

      // Switching it on credits the claim already counted the moment the server turns it on.
      com.tortavik.bsp_rankup.settings.SettingsLedger.get(server)
          .update(b -> b.signal(Signal.CLAIMS_BOUGHT, new com.tortavik.bsp_rankup.settings.SignalSetting(true, 40, 1)));
      // The claim counted while the signal was off is worth 40 now, because points are worked out
      // from the stored count.
      h.m_246336_(com.tortavik.bsp_rankup.rank.RankEngine.points(SettingsLedger.settings(server), ledger.progress(id)) == 40,
          "switched on, the claim already counted is worth 40: "
              + com.tortavik.bsp_rankup.rank.RankEngine.points(SettingsLedger.settings(server), ledger.progress(id)));

      // A second claim adds another 40.
      RegionGuard.claimBought(server, id, false);
      h.m_246336_(ledger.progress(id).count(Signal.CLAIMS_BOUGHT) == 2
          && com.tortavik.bsp_rankup.rank.RankEngine.points(SettingsLedger.settings(server), ledger.progress(id)) == 80,
          "a second claim: 80 points");

      // Through the real event: only when the mod is loaded, else say so instead of passing quietly.
      if (RegionGuard.isLoaded()) {
        // The listener is only expected when Region Guard is loaded; without it the plain-data
        // path alone was tested.
        h.m_246336_(RegionGuard.isListening(), "the listener is registered when Region Guard is loaded");
        RealEvent.post(buyer);
        h.m_246336_(ledger.progress(id).count(Signal.CLAIMS_BOUGHT) == 3,
            "the real event counts too: " + ledger.progress(id));
      } else {
        com.tortavik.bsp_rankup.BSPRankUp.LOGGER.warn("Region Guard is not loaded in this run; the real "
            + "ClaimPurchasedEvent was not posted (the plain-data path was).");
      }
    } finally {
      // Settings are reset to the defaults so the switched-on signal does not leak into other
      // tests.
      com.tortavik.bsp_rankup.settings.SettingsLedger.get(server)
          .set(com.tortavik.bsp_rankup.settings.Settings.defaults());
      ledger.reset(id);
      buyer.m_146870_();
    }
    h.m_177412_();
  }

  /** Posts the real Region Guard event; only touched once the test has seen Region Guard is loaded. */
  private static final class RealEvent {
    /**
     * Region Guard's event class is referenced only inside this holder class, so it is loaded only
     * when post runs, after isLoaded has returned true.
     */
    static void post(ServerPlayer buyer) {
      net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new com.tortavik.bsp_region_guard.api.event
          .ClaimPurchasedEvent(buyer, "rg_test_claim", buyer.m_9236_().m_46472_(), 100L, false, null));
    }
  }
}
