package com.tortavik.bsp_rankup.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.prefix.Legacy;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Unit;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of the prefix images: received PNGs become glyphs.
 *
 * <p>Each image gets a free codepoint in the private-use area and a bitmap provider in
 * the prefix font. A wrapping language maps each image's key to its char; a key it does
 * not know falls through to the original language. Additions reload fonts only after
 * several quiet ticks, so a burst of images costs one reload.</p>
 */
public final class PrefixFont {

    /**
     * The private-use range gives 0xF8FF - 0xE000 + 1 = 6400 chars. They are never reused, so once
     * next passes LAST every later image is dropped.
     */
    private static final int FIRST = 0xE000;
    private static final int LAST = 0xF8FF;
    /** Addition-free ticks before a batch triggers a font reload. */
    private static final int QUIET_TICKS = 10;

    // Glyph height and ascent written into the font json.
    static final int HEIGHT = 9;
    static final int ASCENT = 8;

    /**
     * IMAGES and CHARS change together under the IMAGES lock.
     */
    private static final Map<String, byte[]> IMAGES = new LinkedHashMap<>();
    private static final Map<String, Integer> CHARS = new HashMap<>();
    private static int next = FIRST;

    /** What the last font json listed. */
    private static volatile Map<String, Integer> listed = Map.of();
    /** The keys the wrapper currently maps to glyphs. */
    private static Map<String, String> drawn = Map.of();

    private static boolean wanted;
    private static boolean reloading;
    private static int quiet;

    private PrefixFont() {}

    /** An image arrived. Its id, size and header dimensions are checked before it is kept. */
    public static void receive(String id, byte[] png) {
        // Duplicates are ignored. An id must be exactly 40 lowercase hex chars. Fewer than 24
        // bytes cannot hold the header fields read below.
        if (IMAGES.containsKey(id) || !id.matches("[0-9a-f]{40}")
                || png.length < 24 || next > LAST) return;
        ByteBuffer buf = ByteBuffer.wrap(png);
        // In a PNG, the IHDR width and height are big-endian ints at bytes 16 and 20. ByteBuffer
        // reads big-endian by default.
        int w = buf.getInt(16);
        int h = buf.getInt(20);
        // Images over 256 wide or 64 tall, or with non-positive size, are refused before a char is
        // spent.
        if (w <= 0 || h <= 0 || w > 256 || h > 64) return;
        synchronized (IMAGES) {
            IMAGES.put(id, png);
            CHARS.put(id, next++);
        }
        // Every arrival restarts the quiet count, so the reload waits for 10 ticks after the last
        // image.
        wanted = true;
        quiet = 0;
    }

    /** Re-wraps the language if it was replaced, and reloads fonts after a quiet spell. */
    static void tick() {
        // Installing another language replaces the wrapper, so it is re-installed on the next
        // tick.
        if (!(Language.m_128107_() instanceof Wrapped)) wrap();

        // The reloading flag keeps reloads from overlapping. Images that arrive meanwhile set
        // wanted, and those trigger one more reload afterwards.
        if (wanted && !reloading && ++quiet >= QUIET_TICKS) {
            reload();
        }
    }

    private static void reload() {
        // Cleared before the reload starts, so an arrival during the reload schedules another one.
        wanted = false;
        reloading = true;
        Minecraft mc = Minecraft.m_91087_();
        // The font manager is a private field of Minecraft; read it by its SRG name.
        final FontManager fonts;
        try {
            fonts = ObfuscationReflectionHelper.getPrivateValue(Minecraft.class, mc, "f_91045_");
        } catch (RuntimeException e) {
            BSPRankUp.LOGGER.warn(
                    "RankUp could not reach the font manager; prefix images show after the next resource reload (F3+T): {}",
                    e.toString());
            // Reset so a later arrival can try again.
            reloading = false;
            return;
        }
        // Reload only the font manager.
        SimpleReloadInstance.m_203834_(
                mc.m_91098_(),
                List.of(fonts),
                Util.m_183991_(),
                mc,
                CompletableFuture.completedFuture(Unit.INSTANCE),
                false
        ).m_7237_().whenComplete((v, err) -> mc.execute(() -> {
            // Back on the client thread through mc.execute before touching the flags or the
            // language.
            reloading = false;
            if (err != null) {
                BSPRankUp.LOGGER.warn("RankUp prefix images: the font reload failed: {}", err.toString());
            }
            // Map the keys the rebuilt font now lists.
            wrap();
        }));
    }

    /** Installs the wrapper over the current language, keyed by what the font json listed. */
    private static void wrap() {
        Language base = Language.m_128107_();
        // Unwraps first so wrappers never nest.
        if (base instanceof Wrapped w) base = w.base;
        Map<String, String> glyphs = new HashMap<>();
        listed.forEach((id, c) -> glyphs.put(
                "bsp_rankup.prefix_image." + id, Character.toString(c)));
        // Only keys from the last font json are mapped, never every received image. has() stays
        // false until the font lists the image.
        drawn = glyphs;
        Language.m_128114_(new Wrapped(base, glyphs));
    }

    /** True once the image is listed in the font and can be drawn. */
    public static boolean has(String id) {
        return drawn.containsKey("bsp_rankup.prefix_image." + id);
    }

    /** The chat component of one shown prefix: legacy-coloured text, wrapped in the
     *  image's translatable key unless the id is empty. */
    public static MutableComponent component(String id, String text) {
        MutableComponent coloured = Legacy.parse(text.strip());
        if (id.isEmpty()) return coloured;

        // The key resolves through Wrapped to the image's private-use char once has(id) is true.
        return Component.m_264642_("bsp_rankup.prefix_image." + id, "%s", coloured)
                // Drawn with the prefix font, in white.
                .m_130938_(s -> s.m_131150_(PrefixDisplay.FONT).m_178520_(0xFFFFFF));
    }

    /** The font resource payload: one bitmap provider per image, default behind them. */
    static String fontJson() {
        Map<String, Integer> now;
        synchronized (IMAGES) {
            // A snapshot under the lock, so the json and listed name exactly the same chars even
            // if images arrive meanwhile.
            now = Map.copyOf(CHARS);
        }
        JsonArray providers = new JsonArray();
        now.forEach((id, c) -> {
            JsonObject bitmap = new JsonObject();
            bitmap.addProperty("type", "bitmap");
            bitmap.addProperty("file", "bsp_rankup:prefix/" + id + ".png");
            bitmap.addProperty("height", HEIGHT);
            bitmap.addProperty("ascent", ASCENT);
            JsonArray chars = new JsonArray();
            chars.add(Character.toString(c));
            bitmap.add("chars", chars);
            providers.add(bitmap);
        });
        JsonObject fallback = new JsonObject();
        fallback.addProperty("type", "reference");
        fallback.addProperty("id", "minecraft:default");
        // The default font goes last, so ordinary text still draws after the image providers.
        providers.add(fallback);
        JsonObject font = new JsonObject();
        font.add("providers", providers);
        // Only the chars listed here may be mapped by the next wrap().
        listed = now;
        return font.toString();
    }

    /** The stored bytes, by id. */
    @Nullable
    static byte[] png(String id) {
        synchronized (IMAGES) {
            return IMAGES.get(id);
        }
    }

    /**
     * Our keys first, then the original language.
     *
     * @param glyphs resolved key -> private-use char
     */
    static final class Wrapped extends Language {
        final Language base;
        private final Map<String, String> glyphs;

        Wrapped(Language base, Map<String, String> glyphs) {
            this.base = base;
            this.glyphs = glyphs;
        }

        @Override
        public String m_118919_(String key, String fallback) {
            String glyph = glyphs.get(key);
            // Keys not in the glyph map fall through to the base language.
            return glyph != null ? glyph : base.m_118919_(key, fallback);
        }

        @Override
        public boolean m_6722_(String key) {
            return glyphs.containsKey(key) || base.m_6722_(key);
        }

        @Override
        public boolean m_6627_() {
            return base.m_6627_();
        }

        @Override
        public FormattedCharSequence m_5536_(FormattedText text) {
            return base.m_5536_(text);
        }

        @Override
        public Map<String, String> getLanguageData() {
            return base.getLanguageData();
        }
    }
}
