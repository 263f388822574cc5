// Stand-in for Minecraft 1.20.1's ResourceManager: the client's resource packs, top pack first.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ResourceManager {
    public final List<PackResources> packs = new ArrayList<>();

    /** The resource from the topmost pack that has it, or from the class path. */
    public InputStream open(ResourceLocation id) throws IOException {
        for (PackResources p : packs) {
            IoSupplier<InputStream> in = p.m_214146_(PackType.CLIENT_RESOURCES, id);
            if (in != null) return in.m_247737_();
        }
        InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream("assets/" + id.m_135827_() + "/" + id.m_135815_());
        if (in == null) throw new java.io.FileNotFoundException(id.toString());
        return in;
    }
}
