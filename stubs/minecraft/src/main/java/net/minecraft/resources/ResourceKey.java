// Stand-in for Minecraft 1.20.1's ResourceKey: a registry entry's name.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public static <T> ResourceKey<T> m_135785_(ResourceLocation registry, ResourceLocation location) { // create
        return new ResourceKey<>(registry, location);
    }
}
