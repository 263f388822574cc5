// Stand-in for Minecraft 1.20.1's PackResources: a resource pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}

    IoSupplier<InputStream> m_8017_(String... elements); // getRootResource

    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location); // getResource

    void m_8031_(PackType type, String namespace, String path, ResourceOutput output); // listResources

    Set<String> m_5698_(PackType type); // getNamespaces

    <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws java.io.IOException; // getMetadataSection

    String m_5542_(); // packId

    default boolean m_246538_() { return false; } // isBuiltin

    default boolean isHidden() { return false; }

    @Override void close();
}
