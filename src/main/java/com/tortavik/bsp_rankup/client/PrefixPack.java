/*
 * Serves a client-only resource pack entirely from memory through one shared instance, answering
 * only client-resource requests in the bsp_rankup namespace. The font file is built from
 * PrefixFont.fontJson, and each PNG under textures/prefix/ comes from PrefixFont.png, keyed by its
 * file name. Root-level files, other namespaces and server data all return null. pack() wraps the
 * instance in a Pack placed at the top, and m_5550_ reports the same label and FORMAT that pack()
 * uses.
 */
package com.tortavik.bsp_rankup.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.Nullable;

/**
 * A runtime resource pack that supplies the prefix font and its glyphs
 * directly from memory.
 */
final class PrefixPack implements PackResources {
    static final String ID = "bsp_rankup_prefix_images";
    private static final int FORMAT = 15;
    private static final String FONT = "font/prefix.json";
    private static final String TEXTURES = "textures/prefix/";

    /**
     * There is one shared instance, and the supplier in pack() returns it for every id, so close()
     * has nothing to release.
     */
    private static final PrefixPack INSTANCE = new PrefixPack();

    /** The required, fixed client pack wrapping this resource source. */
    static Pack pack() {
        Component label = Component.m_237113_("BSP RankUp prefix images");
        return Pack.m_245512_(ID, label, true, id -> INSTANCE,
                new Pack.Info(label, FORMAT, FORMAT, FeatureFlagSet.m_246902_(), true),
                PackType.CLIENT_RESOURCES, Pack.Position.TOP, true, PackSource.f_10528_);
    }

    @Override
    public @Nullable IoSupplier<InputStream> m_8017_(String... elements) {
        // No root-level file is ever supplied from this pack.
        return null;
    }

    @Override
    public @Nullable IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES || !location.m_135827_().equals("bsp_rankup")) {
            return null;
        }
        String path = location.m_135815_();
        if (path.equals(FONT)) {
            // The JSON is encoded once per lookup, and the returned supplier opens a fresh stream
            // over the same array each time it is called.
            byte[] json = PrefixFont.fontJson().getBytes(StandardCharsets.UTF_8);
            return () -> new ByteArrayInputStream(json);
        }
        if (path.startsWith(TEXTURES) && path.endsWith(".png")) {
            // This strips the folder prefix and the four-character ".png" suffix, so
            // "textures/prefix/vip.png" becomes "vip".
            String name = path.substring(TEXTURES.length(), path.length() - 4);
            byte[] png = PrefixFont.png(name);
            // A name PrefixFont has no image for is reported as missing rather than as an empty
            // stream.
            return png == null ? null : () -> new ByteArrayInputStream(png);
        }
        return null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        // Only the font definition is listed; the glyph textures are served on request.
        if (type == PackType.CLIENT_RESOURCES && namespace.equals("bsp_rankup")
                && FONT.startsWith(path + "/")) {
            // The check passes for path "font", because "font/" begins FONT, but not for
            // "textures". Fetching through m_214146_ keeps the listed bytes identical to a direct
            // lookup.
            ResourceLocation font = ResourceLocation.fromNamespaceAndPath("bsp_rankup", FONT);
            IoSupplier<InputStream> json = m_214146_(type, font);
            if (json != null) {
                output.accept(font, json);
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Server data gets an empty set, which matches m_214146_ refusing every other PackType.
        return type == PackType.CLIENT_RESOURCES ? Set.of("bsp_rankup") : Set.of();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> @Nullable T m_5550_(MetadataSectionSerializer<T> serializer) {
        // The serializer is matched by identity against the shared constant, and any other
        // metadata section yields null.
        if (serializer == PackMetadataSection.f_243696_) {
            return (T) new PackMetadataSection(Component.m_237113_("BSP RankUp prefix images"), FORMAT);
        }
        return null;
    }

    @Override
    public String m_5542_() {
        return ID;
    }

    @Override
    public boolean m_246538_() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void close() {
    }
}
