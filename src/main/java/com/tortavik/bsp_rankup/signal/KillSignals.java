package com.tortavik.bsp_rankup.signal;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Death signals on Forge via LivingDeathEvent. A player victim always gets a death. With a player
 * source, a player victim is a player kill (checked against teammates and the cooldown), anything else
 * a mob kill.
 */
public final class KillSignals {

    private KillSignals() {}

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // only counted on the server
        if (victim.m_9236_().m_5776_()) { // isClientSide
            return;
        }
        MinecraftServer server = victim.m_20194_(); // getServer
        if (server == null) {
            return;
        }
        Entity sourceEntity = event.getSource().m_7639_(); // may be null
        // Only a ServerPlayer source earns kill credit; a null source or a non-player one counts
        // for no one.
        ServerPlayer killer = sourceEntity instanceof ServerPlayer p ? p : null;
        ProgressLedger ledger = ProgressLedger.get(server);

        if (victim instanceof ServerPlayer dead) {
            // The victim's death counts before any kill check, so a suicide, a teammate kill or a
            // repeat kill still adds a death.
            ledger.add(dead.m_20148_(), Signal.DEATHS, 1L);
            // A player killing themself gets a death and no kill.
            if (killer != null && !killer.m_20148_().equals(dead.m_20148_())) {
                if (Teams.sameTeam(killer.m_20148_(), dead.m_20148_())) {
                    BSPRankUp.LOGGER.debug("kill of a teammate not counted: {} -> {}",
                            killer.m_36316_().getName(), dead.m_36316_().getName());
                } else if (!KillCooldowns.record(killer.m_20148_(), dead.m_20148_(), System.currentTimeMillis())) {
                    BSPRankUp.LOGGER.debug("repeat kill within the cooldown not counted: {} -> {}",
                            killer.m_36316_().getName(), dead.m_36316_().getName());
                } else {
                    ledger.add(killer.m_20148_(), Signal.PLAYER_KILLS, 1L);
                }
            }
        } else if (killer != null) {
            // Any non-player victim killed by a player counts as a mob kill.
            ledger.add(killer.m_20148_(), Signal.MOB_KILLS, 1L);
        }
    }
}
