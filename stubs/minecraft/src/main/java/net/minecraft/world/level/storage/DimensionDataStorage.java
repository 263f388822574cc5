// Stand-in for Minecraft 1.20.1's DimensionDataStorage: the saved data of a level, read back from
// world/data at the first request after a start.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        SavedData have = cache.get(name);
        if (have == null) {
            File file = new File(dir, name + ".dat");
            if (file.exists()) {
                try {
                    // Reads the tag as it stands in this stub, while the game first upgrades data
                    // written by older versions with its data fixer.
                    have = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
                }
            }
            if (have == null) have = create.get();
            cache.put(name, have);
        }
        return (T) have;
    }

    public void m_78151_() { // save
        dir.mkdirs();
        cache.forEach((name, data) -> data.m_77757_(new File(dir, name + ".dat")));
    }
}
