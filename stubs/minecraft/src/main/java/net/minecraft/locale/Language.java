// Stand-in for Minecraft 1.20.1's Language: the en_us texts of every mod on the class path, as Forge
// loads them on the server too.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static volatile Language instance = loadDefault();

    public static Language m_128107_() { return instance; } // getInstance

    public static void m_128114_(Language lang) { instance = lang; } // inject

    public abstract String m_118919_(String key, String fallback); // getOrDefault

    public String m_6834_(String key) { return m_118919_(key, key); } // getOrDefault

    public abstract boolean m_6722_(String key); // has

    public abstract boolean m_6627_(); // isDefaultRightToLeft

    public abstract FormattedCharSequence m_5536_(FormattedText text); // getVisualOrder

    public Map<String, String> getLanguageData() { return Collections.emptyMap(); }

    /** Every assets/NAMESPACE/lang/CODE.json on the class path, by namespace. */
    public static Map<String, String> load(String code) {
        Map<String, String> texts = new HashMap<>();
        try {
            var roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                var root = roots.nextElement();
                for (String ns : namespaces(root)) {
                    var url = new java.net.URL(root, root.getPath().endsWith("/") ? ns + "/lang/" + code + ".json"
                            : "assets/" + ns + "/lang/" + code + ".json");
                    try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                        o.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                    } catch (java.io.IOException missing) {
                        // this namespace has no texts in that language
                    }
                }
            }
        } catch (Exception e) {
            // Any failure other than a missing file ends up here, bad JSON included, since Gson's
            // parse errors are not IOExceptions. The error then stops the class from loading. The
            // game's default language instead logs a file it cannot read and goes on.
            throw new IllegalStateException("Could not read the language files", e);
        }
        return texts;
    }

    private static java.util.List<String> namespaces(java.net.URL root) throws Exception {
        var out = new java.util.ArrayList<String>();
        if (root.getProtocol().equals("jar")) {
            var conn = (java.net.JarURLConnection) root.openConnection();
            try (var jar = new java.util.jar.JarFile(new java.io.File(conn.getJarFileURL().toURI()))) {
                jar.stream().map(e -> e.getName().split("/")).filter(p -> p.length > 2 && p[0].equals("assets"))
                        .map(p -> p[1]).distinct().forEach(out::add);
            }
        } else {
            java.io.File[] dirs = new java.io.File(root.toURI()).listFiles(java.io.File::isDirectory);
            if (dirs != null) for (var d : dirs) out.add(d.getName());
        }
        return out;
    }

    private static Language loadDefault() {
        Map<String, String> texts = load("en_us");
        return new Language() {
            @Override public String m_118919_(String key, String fallback) { return texts.getOrDefault(key, fallback); }

            @Override public boolean m_6722_(String key) { return texts.containsKey(key); }

            @Override public boolean m_6627_() { return false; }

            @Override public FormattedCharSequence m_5536_(FormattedText text) { return out -> text.visit(net.minecraft.network.chat.Style.f_131099_, out); }

            @Override public Map<String, String> getLanguageData() { return texts; }
        };
    }
}
