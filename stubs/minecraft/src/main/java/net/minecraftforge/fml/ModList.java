// Stand-in for Forge's ModList: the ids of the mods that are loaded.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new LinkedHashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.contains(modId); }

    /** Called by the stand-in loader for every mod it loads. */
    public void add(String modId) { mods.add(modId); }
}
