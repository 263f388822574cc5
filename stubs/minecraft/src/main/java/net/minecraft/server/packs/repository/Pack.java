// Stand-in for Minecraft 1.20.1's Pack: a resource pack offered to the game.
package net.minecraft.server.packs.repository;

import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.flag.FeatureFlagSet;

public class Pack {
    public enum Position { TOP, BOTTOM }

    public record Info(Component description, int format, int maxFormat, FeatureFlagSet features, boolean hidden) {}

    private final String id;
    private final Function<String, PackResources> resources;

    private Pack(String id, Function<String, PackResources> resources) {
        this.id = id;
        this.resources = resources;
    }

    public static Pack m_245512_(String id, Component title, boolean required, Function<String, PackResources> resources,
                                 Info info, PackType type, Position position, boolean fixed, PackSource source) { // create
        // Only the id and the opener are kept; Minecraft's pack also keeps the title, info,
        // position and source.
        return new Pack(id, resources);
    }

    public PackResources m_10445_() { return resources.apply(id); } // open
}
