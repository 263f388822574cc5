// Stand-in for BSP-Core's config: the shared admin list (config/bsp_core-common.toml).
package com.tortavik.bsp_core;

import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;

public final class BSPConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ADMINS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ADMINS = b.comment("Players (names) who may use every BSP admin command.").define("admins", List.<String>of());
        SPEC = b.build();
    }

    private BSPConfig() {}
}
