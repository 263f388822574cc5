// Stand-in for Minecraft 1.20.1's MetadataSectionSerializer.
package net.minecraft.server.packs.metadata;

public interface MetadataSectionSerializer<T> {
    String m_7991_(); // getMetadataSectionName
}
