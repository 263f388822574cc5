// Stand-in for BSP Region Guard's ClaimPurchasedEvent: a player bought ground (or enlarged a claim).
package com.tortavik.bsp_region_guard.api.event;

import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ClaimPurchasedEvent extends PlayerEvent {
    private final String claim;
    private final ResourceKey<Level> dimension;
    private final long price;
    private final boolean enlarged;
    private final UUID party;

    public ClaimPurchasedEvent(Player buyer, String claim, ResourceKey<Level> dimension, long price, boolean enlarged, UUID party) {
        super(buyer);
        this.claim = claim;
        this.dimension = dimension;
        this.price = price;
        this.enlarged = enlarged;
        this.party = party;
    }

    public String claim() { return claim; }

    public ResourceKey<Level> dimension() { return dimension; }

    public long price() { return price; }

    public boolean enlarged() { return enlarged; }

    public UUID party() { return party; }
}
