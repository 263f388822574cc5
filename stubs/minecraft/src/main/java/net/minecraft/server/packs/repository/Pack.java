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
    private final boolean required;
    private final Position position;

    private Pack(String id, boolean required, Function<String, PackResources> resources, Position position) {
        this.id = id;
        this.required = required;
        this.resources = resources;
        this.position = position;
    }

    public static Pack m_245512_(String id, Component title, boolean required, Function<String, PackResources> resources,
                                 Info info, PackType type, Position position, boolean fixed, PackSource source) { // create
        return new Pack(id, required, resources, position);
    }

    public String m_10446_() { return id; } // getId

    public PackResources m_10445_() { return resources.apply(id); } // open

    public boolean m_10449_() { return required; } // isRequired

    public Position m_10451_() { return position; } // getDefaultPosition
}
