// Stand-in for Forge's mod loader: finds every META-INF/mods.toml on the class path, builds each @Mod
// class (its dependencies first) with an FMLJavaModLoadingContext, registers the
// @Mod.EventBusSubscriber classes of the running side, and loads the configs the mods registered.
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
    private static final byte[] MOD = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GAME_TESTS = "Lnet/minecraftforge/gametest/GameTestHolder;".getBytes(StandardCharsets.UTF_8);

    /** The classes that carry @GameTestHolder, found while scanning the mods. */
    public static final List<String> GAME_TEST_HOLDERS = new ArrayList<>();

    /** Each mod's own event bus, by mod id. */
    public static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();

    private record ModInfo(String id, List<String> classes, List<String> subscribers, List<String> dependencies) {}

    private ModLoader() {}

    /** Loads every mod for this side, then its COMMON (and on the client CLIENT) configs from config/. */
    public static void loadMods(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        Map<String, ModInfo> mods = new LinkedHashMap<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        // Forge finds mods in its mods folder and through its launcher; this stub takes every
        // mods.toml on the class path.
        Enumeration<URL> found = loader.getResources("META-INF/mods.toml");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            List<String> classes = new ArrayList<>(), subscribers = new ArrayList<>();
            scan(url, classes, subscribers);
            List<Config> entries = toml.get("mods");
            for (Config m : entries) {
                String id = m.get("modId");
                List<String> deps = new ArrayList<>();
                List<Config> declared = toml.get(List.of("dependencies", id));
                if (declared != null) {
                    // Unlike Forge, which orders mods by each dependency's ordering field, this
                    // stub constructs every declared dependency other than minecraft and forge
                    // before the mod, and never checks its mandatory or versionRange entries.
                    for (Config d : declared) if (!"minecraft".equals(d.get("modId")) && !"forge".equals(d.get("modId"))) deps.add(d.get("modId"));
                }
                mods.put(id, new ModInfo(id, classes, subscribers, deps));
                ModList.get().add(id);
            }
        }
        List<String> order = new ArrayList<>();
        for (String id : mods.keySet()) order(id, mods, order);
        for (String id : order) construct(mods.get(id), dist, loader);
        loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (dist == Dist.CLIENT) loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    private static void order(String id, Map<String, ModInfo> mods, List<String> out) {
        // A dependency that is not loaded is skipped here, whereas Forge stops loading when a
        // mandatory one is missing.
        if (out.contains(id) || !mods.containsKey(id)) return;
        for (String dep : mods.get(id).dependencies) order(dep, mods, out);
        out.add(id);
    }

    private static void construct(ModInfo mod, Dist dist, ClassLoader loader) throws Exception {
        IEventBus modBus = MOD_BUSES.computeIfAbsent(mod.id, k -> new IEventBus());
        for (String name : mod.classes) {
            Class<?> cls = Class.forName(name, true, loader);
            Mod annotation = cls.getAnnotation(Mod.class);
            if (annotation == null || !annotation.value().equals(mod.id)) continue;
            try {
                cls.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(mod.id, modBus));
            } catch (NoSuchMethodException e) {
                cls.getConstructor().newInstance();
            }
        }
        for (String name : mod.subscribers) {
            Class<?> cls = Class.forName(name, false, loader);
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(mod.id))) continue;
            if (!List.of(sub.value()).contains(dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }
    }

    /** The classes beside a mods.toml that carry @Mod or @Mod.EventBusSubscriber. */
    private static void scan(URL modsToml, List<String> classes, List<String> subscribers) throws Exception {
        String s = modsToml.toString();
        if (s.startsWith("jar:")) {
            File jar = new File(new URL(s.substring(4, s.indexOf("!/"))).toURI());
            try (JarFile jf = new JarFile(jar)) {
                for (var e : java.util.Collections.list(jf.entries())) {
                    if (!e.getName().endsWith(".class")) continue;
                    try (InputStream in = jf.getInputStream(e)) {
                        sort(e.getName(), in.readAllBytes(), classes, subscribers);
                    }
                }
            }
        } else {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (var files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    if (p.toString().endsWith(".class")) {
                        sort(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p), classes, subscribers);
                    }
                }
            }
        }
    }

    private static void sort(String path, byte[] bytes, List<String> classes, List<String> subscribers) {
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        // Forge reads annotations from parsed class files; this stub lists a class when its bytes
        // contain the descriptor anywhere, and construct then checks the annotation itself.
        if (contains(bytes, MOD)) classes.add(name);
        if (contains(bytes, SUBSCRIBER)) subscribers.add(name);
        if (contains(bytes, GAME_TESTS) && !GAME_TEST_HOLDERS.contains(name)) GAME_TEST_HOLDERS.add(name);
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Loads the registered configs of one type from their files in dir. */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : FMLJavaModLoadingContext.CONFIGS) if (c.type() == type) c.spec().load(dir.resolve(c.fileName()));
    }

    public static void unloadConfigs(ModConfig.Type type) {
        for (ModConfig c : FMLJavaModLoadingContext.CONFIGS) if (c.type() == type) c.spec().unload();
    }
}
