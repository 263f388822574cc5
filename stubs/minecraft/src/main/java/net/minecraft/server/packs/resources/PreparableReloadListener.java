// Stand-in for Minecraft 1.20.1's PreparableReloadListener: something rebuilt from the resource packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
