// Stand-in for Forge's AddPackFindersEvent (mod bus): mods offer resource packs.
package net.minecraftforge.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    /** A source of packs: hands each of its packs to the consumer. */
    public interface RepositorySource {
        void m_7686_(Consumer<Pack> add); // loadPacks
    }

    private final PackType type;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType type, Consumer<RepositorySource> sources) {
        this.type = type;
        this.sources = sources;
    }

    public PackType getPackType() { return type; }

    public void addRepositorySource(RepositorySource source) { sources.accept(source); }
}
