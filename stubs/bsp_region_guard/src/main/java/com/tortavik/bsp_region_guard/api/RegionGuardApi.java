// Stand-in for BSP Region Guard's api: this server's id.
package com.tortavik.bsp_region_guard.api;

import com.tortavik.bsp_region_guard.RegionGuardMod;

public final class RegionGuardApi {
    private static final RegionGuardApi INSTANCE = new RegionGuardApi();

    private RegionGuardApi() {}

    public static RegionGuardApi get() { return INSTANCE; }

    public String serverId() { return RegionGuardMod.SERVER_ID.get(); }
}
