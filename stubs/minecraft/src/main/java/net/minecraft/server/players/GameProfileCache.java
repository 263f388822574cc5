// Stand-in for Minecraft 1.20.1's GameProfileCache: the names and ids of every player seen, kept in
// usercache.json so they outlive a restart.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class GameProfileCache {
    private final Path file;
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                for (var e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    put(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(GameProfileCache.class).warn("Failed to load profile cache {}", file, e);
            }
        }
    }

    private void put(GameProfile p) {
        byName.put(p.getName().toLowerCase(Locale.ROOT), p);
        byId.put(p.getId(), p);
    }

    /**
     * Entries carry no expiry date here, so none ever drop out; Minecraft dates each entry in
     * usercache.json and lets old ones expire.
     */
    public void m_11010_(GameProfile profile) { // add
        put(profile);
        JsonArray all = new JsonArray();
        byId.values().forEach(p -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            all.add(o);
        });
        try {
            Files.writeString(file, new Gson().toJson(all), StandardCharsets.UTF_8);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(GameProfileCache.class).warn("Failed to save profile cache {}", file, e);
        }
    }

    /**
     * Only the cache is read in this stub; Minecraft asks the profile repository for names it does
     * not have.
     */
    public Optional<GameProfile> m_10996_(String name) { // get
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); } // get

    public void m_143967_(String name, Consumer<Optional<GameProfile>> then) { then.accept(m_10996_(name)); } // getAsync
}
