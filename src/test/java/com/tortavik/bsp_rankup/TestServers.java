package com.tortavik.bsp_rankup;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.ModLoader;

/** Stand-in servers for the tests: the mods are loaded once, as Forge does, then each server starts in its own folder. */
public final class TestServers {
    private static boolean loaded;

    private TestServers() {}

    public static synchronized MinecraftServer start() throws Exception {
        if (!loaded) {
            ModLoader.loadMods(Dist.DEDICATED_SERVER);
            loaded = true;
        }
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("rankup-server"));
        server.startUp();
        return server;
    }
}
