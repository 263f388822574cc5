// Stand-in for Minecraft 1.20.1's FontManager: reads every font/*.json of the resource packs and keeps
// the bitmap glyphs they map to characters, by font id.
package net.minecraft.client.gui.font;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public class FontManager implements PreparableReloadListener {
    private final Map<ResourceLocation, Map<Integer, BufferedImage>> glyphs = new ConcurrentHashMap<>();

    /** The bitmap of a character in a font, or null where the font has none. */
    public BufferedImage glyph(ResourceLocation font, int codePoint) {
        Map<Integer, BufferedImage> f = font == null ? null : glyphs.get(font);
        return f == null ? null : f.get(codePoint);
    }

    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, Map<Integer, BufferedImage>> fresh = new ConcurrentHashMap<>();
        for (var pack : manager.packs) {
            for (String ns : pack.m_5698_(PackType.CLIENT_RESOURCES)) {
                pack.m_8031_(PackType.CLIENT_RESOURCES, ns, "font", (id, in) -> {
                    String path = id.m_135815_();
                    ResourceLocation fontId = new ResourceLocation(id.m_135827_(),
                            path.substring("font/".length(), path.length() - ".json".length()));
                    try (InputStream s = in.m_247737_()) {
                        JsonObject json = JsonParser.parseString(new String(s.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                        Map<Integer, BufferedImage> map = fresh.computeIfAbsent(fontId, k -> new ConcurrentHashMap<>());
                        for (JsonElement p : json.getAsJsonArray("providers")) load(manager, p.getAsJsonObject(), map);
                    } catch (Exception e) {
                        org.slf4j.LoggerFactory.getLogger(FontManager.class).warn("Unable to load font {}", fontId, e);
                    }
                });
            }
        }
        glyphs.clear();
        glyphs.putAll(fresh);
    }

    private static void load(ResourceManager manager, JsonObject provider, Map<Integer, BufferedImage> out) throws Exception {
        // Only bitmap providers load; Minecraft also reads space, TrueType, unihex and reference
        // providers.
        if (!"bitmap".equals(provider.get("type").getAsString())) return;
        ResourceLocation file = new ResourceLocation(provider.get("file").getAsString());
        BufferedImage image;
        try (InputStream in = manager.open(new ResourceLocation(file.m_135827_(), "textures/" + file.m_135815_()))) {
            image = ImageIO.read(in);
        }
        var rows = provider.getAsJsonArray("chars");
        int h = image.getHeight() / rows.size();
        for (int r = 0; r < rows.size(); r++) {
            int[] cps = rows.get(r).getAsString().codePoints().toArray();
            int w = image.getWidth() / Math.max(1, cps.length);
            // Each cell keeps its full width, and a later provider overwrites a character an
            // earlier one gave; Minecraft measures each glyph's drawn width and uses the first
            // provider that has a character.
            for (int c = 0; c < cps.length; c++) if (cps[c] != 0) out.put(cps[c], image.getSubimage(c * w, r * h, w, h));
        }
    }
}
