// Stand-in for Minecraft 1.20.1's PackMetadataSection.
package net.minecraft.server.packs.metadata.pack;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public record PackMetadataSection(Component description, int packFormat) {
    /**
     * Only names the section here; Minecraft's serializer also parses it.
     */
    public static final MetadataSectionSerializer<PackMetadataSection> f_243696_ = () -> "pack"; // TYPE
}
