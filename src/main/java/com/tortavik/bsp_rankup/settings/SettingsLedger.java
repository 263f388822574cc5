package com.tortavik.bsp_rankup.settings;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.signal.KillCooldowns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The live, admin-editable {@link Settings}, kept in the overworld's saved data. A fresh world
 * starts from {@link Settings#defaults()}.
 */
public final class SettingsLedger extends SavedData {

    public static final String NAME = "bsp_rankup_settings";
    /**
     * This list is static and shared by every ledger, so a listener stays until removeListener is
     * called. Copy-on-write lets listeners register or remove themselves during a notification;
     * the running loop keeps seeing the list as it was when the loop began.
     */
    private static final List<Consumer<Settings>> LISTENERS = new CopyOnWriteArrayList<>();

    private Settings settings = Settings.defaults();

    /** The ledger for the server; also applies the kill cooldown and the network switch. */
    public static SettingsLedger get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) throw new IllegalStateException("no overworld");
        SettingsLedger ledger = overworld.m_8895_()
                .m_164861_(SettingsLedger::load, SettingsLedger::new, NAME);
        // This is reapplied on every get, so values loaded from disk reach KillCooldowns on first
        // access. The long literal keeps the product in long: 10 minutes gives 600,000 ms.
        KillCooldowns.setCooldownMs(ledger.settings.killCooldownMinutes() * 60_000L);
        // Apply the persisted network switch to the bridge.
        LuckPermsBridge.setTellOtherServers(ledger.settings.tellOtherServers());
        return ledger;
    }

    public static Settings settings(MinecraftServer server) {
        return get(server).settings();
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Applies {@code edit} to a builder started from the current settings and stores the result.
     */
    public void update(UnaryOperator<Settings.Builder> edit) {
        set(edit.apply(settings.toBuilder()).build());
    }

    /** Replaces every rule at once and marks the data dirty. */
    public void set(Settings next) {
        this.settings = next;
        // Keep the kill cooldown and the bridge's network switch in step with the settings.
        KillCooldowns.setCooldownMs(next.killCooldownMinutes() * 60_000L);
        LuckPermsBridge.setTellOtherServers(next.tellOtherServers());
        // Marks the data dirty so the new settings get written on the next save. Listeners run
        // afterwards and find settings() already returning next.
        m_77762_();
        for (Consumer<Settings> listener : LISTENERS) listener.accept(next);
    }

    /** Registers a listener called after every settings change. */
    public static void onChange(Consumer<Settings> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<Settings> listener) {
        LISTENERS.remove(listener);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // load() reads this same key.
        tag.m_128365_("Settings", settings.save());
        return tag;
    }

    public static SettingsLedger load(CompoundTag tag) {
        SettingsLedger ledger = new SettingsLedger();
        // Without the key, the ledger keeps Settings.defaults().
        if (tag.m_128441_("Settings")) {
            ledger.settings = Settings.load(tag.m_128469_("Settings"));
        }
        return ledger;
    }
}
