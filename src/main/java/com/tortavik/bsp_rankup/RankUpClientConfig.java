package com.tortavik.bsp_rankup;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-only presentation settings. */
public final class RankUpClientConfig {
    public static final ForgeConfigSpec SPEC;

    /** every RankUp screen is a fixed-size information window; this sets its size */
    public static final ForgeConfigSpec.DoubleValue UI_SCALE;
    /** a RankUp button inside the inventory screen */
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_X;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_Y;
    public static final ForgeConfigSpec.BooleanValue INVENTORY_BUTTON;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.push("ui");
        UI_SCALE = b
                .comment("How big RankUp's screens are drawn: 0 fills the window"
                                + " (the default, owner decision D29), 1 is the original size,",
                        "2 twice as big. A screen that would not fit the window is drawn"
                                + " as large as fits.")
                .defineInRange("scale", 0.0, 0.0, 4.0);
        INVENTORY_BUTTON = b.comment(
                        "A RankUp button in the inventory screen that opens your rank screen.")
                .define("inventoryButton", true);
        INVENTORY_BUTTON_X = b.comment("Where the inventory button sits, from the inventory's top-left"
                        + " corner (move it off other mods' buttons).")
                .defineInRange("inventoryButtonX", 128, -200, 400);
        INVENTORY_BUTTON_Y = b.defineInRange("inventoryButtonY", 61, -200, 400);
        b.pop();
        SPEC = b.build();
    }

    private RankUpClientConfig() {}

    /** the smallest scale a screen is drawn at */
    private static final float MIN_SCALE = 0.25F;

    /** the scale one screen is drawn at: the configured size, or whatever fits the window */
    public static float screenScale(double want, int w, int h, int baseW, int baseH, float margin) {
        // margin is a float, so these divisions are floating-point, not integer division.
        float fit = Math.max(MIN_SCALE,
                Math.min((w - margin) / baseW, (h - margin) / baseH));
        // With want <= 0 the result is simply fit. Otherwise want is capped at fit, then floored
        // at min(1, fit).
        return Math.max(Math.min(1.0F, fit),
                want <= 0 ? fit : Math.min((float) want, fit));
    }
}
