package com.tortavik.bsp_rankup.prefix;

import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.network.PrefixImagePacket;
import com.tortavik.bsp_rankup.network.RankUpNetwork;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsFiles;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The images that can stand in for a prefix, and the part that gets them to the players.
 *
 * <p>PNGs are read from the {@code prefix_images} folder in the settings directory; the folder
 * is only listed and read, never modified. Images used in the settings are kept in the
 * overworld's saved data and in the shared storage, and sent to players over the mod's own
 * network channel.</p>
 */
public final class PrefixImages {

    /** Limits on a PNG taken from the folder; the size is checked before anything is read. */
    public static final int MAX_WIDTH = 256, MAX_HEIGHT = 64, MAX_BYTES = 256 * 1024;
    /** The drawn line is this tall and the picture shrinks to it, keeping its proportions. */
    public static final int LINE = 9;
    /** The widest a picture may be once shrunk to the line height. */
    public static final int MAX_DRAWN_WIDTH = 64;
    /** At most this many files from the folder are read, in name order. */
    public static final int MAX_FILES = 100;
    private static final byte[] PNG = {(byte) 137, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private PrefixImages() {}

    /** One file in the folder and what the mod made of it. */
    public record FileInfo(String name, int width, int height, int bytes, String id, String problem) {
        /**
         * The problem is empty only when check passes, and only then is the id filled in.
         */
        public boolean usable() { return problem.isEmpty(); }
    }

    // ---- The folder --------------------------------------------------------------------------

    private static final Set<MinecraftServer> SERVERS = Collections.newSetFromMap(new WeakHashMap<>());
    private static List<FileInfo> files = List.of();
    private static Map<String, byte[]> fileBytes = Map.of();

    /** What one file has been made of, and from which size and modification time: these tell
     *  an edited or replaced file apart, so an unchanged file is not read again. */
    private record Read(long size, long modified, FileInfo info, @Nullable byte[] png) {
        @Nullable
        public byte[] png() {
            return png;
        }
    }

    private static Map<String, Read> reads = Map.of();
    private static boolean scanned;

    public static void init() {
        SettingsLedger.onChange(PrefixImages::onSettingsChanged);
    }

    public static void onServerStarted(MinecraftServer server) {
        SERVERS.add(server);
        // The ids and the signature are primed at start, so the first settings change sends only
        // new images and redraws only on a real difference. Both are shared by every server.
        lastIds = ids(SettingsLedger.settings(server));
        lastSignature = drawnSignature(SettingsLedger.settings(server));
        fetchMissing(server);
    }

    public static void onServerStopping(MinecraftServer server) {
        SERVERS.remove(server);
        // Stopping any server clears the pending requests and the sent records for all players.
        FETCHING.clear();
        SENT.clear();
    }

    public static Path folder() {
        return SettingsFiles.directory().resolve("prefix_images");
    }

    /** The folder's files, sorted by name ignoring case; scanned on first use. */
    public static List<FileInfo> files() {
        if (!scanned) scan();
        return files;
    }

    /** Read the folder again: what an admin has put there, what is too big to send, what is
     *  not a PNG. A file whose size and modification time are unchanged is not read again. */
    public static List<FileInfo> scan() {
        // Set before reading, so a scan that fails is not repeated by files(). Only an explicit
        // scan() retries.
        scanned = true;
        Path dir = folder();
        List<FileInfo> out = new ArrayList<>();
        Map<String, byte[]> bytes = new HashMap<>();
        Map<String, Read> seen = new HashMap<>();
        try {
            Files.createDirectories(dir);
            List<Path> paths = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.{png,PNG}")) {
                // The glob matches only an all-lower or all-upper extension. A name ending in
                // ".Png" is not listed.
                for (Path p : stream) if (Files.isRegularFile(p)) paths.add(p);
            }
            paths.sort((a, b) -> a.getFileName().toString()
                    .compareToIgnoreCase(b.getFileName().toString()));
            // Files past the first 100 by name are left out with no message.
            for (Path p : paths.subList(0, Math.min(MAX_FILES, paths.size()))) {
                String name = p.getFileName().toString();
                try {
                    long size = Files.size(p);
                    long modified = Files.getLastModifiedTime(p).toMillis();
                    Read before = reads.get(name);
                    Read read;
                    // A reused Read keeps its earlier verdict, problem included. Only files seen
                    // in this scan are kept in reads, so a removed file is forgotten.
                    if (before != null && before.size() == size && before.modified() == modified) {
                        read = before;
                    } else if (size > MAX_BYTES) {
                        // Too large: not read into memory at all.
                        read = new Read(size, modified, new FileInfo(name, 0, 0,
                                (int) Math.min(Integer.MAX_VALUE, size), "", "over 256 KB"), null);
                    } else {
                        byte[] png = Files.readAllBytes(p);
                        FileInfo info = check(name, png);
                        read = new Read(size, modified, info, info.usable() ? png : null);
                    }
                    seen.put(name, read);
                    out.add(read.info());
                    // Keyed by the hash, so two files with identical bytes share one entry.
                    if (read.png() != null) bytes.put(read.info().id(), read.png());
                } catch (IOException | RuntimeException e) {
                    // Nothing is put in seen here, so an unreadable file is tried again on the
                    // next scan.
                    out.add(new FileInfo(name, 0, 0, 0, "", "unreadable"));
                }
            }
        } catch (IOException e) {
            // On a folder failure, whatever was gathered so far still replaces the published
            // lists, possibly with nothing.
            BSPRankUp.LOGGER.warn("RankUp could not read {}: {}", dir, e.toString());
        }
        // The published collections are replaced whole with immutable copies, never changed in
        // place.
        files = List.copyOf(out);
        fileBytes = Map.copyOf(bytes);
        reads = Map.copyOf(seen);
        return files;
    }

    /** One file by name, ignoring case. */
    @Nullable
    public static FileInfo file(String name) {
        for (FileInfo f : files()) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }

    /** The bytes of a usable file from the folder, by its id. */
    @Nullable
    public static byte[] folderBytes(String id) {
        return fileBytes.get(id);
    }

    /** Whether a usable file with this id was found in the last scan of the folder. */
    public static boolean inFolder(String id) {
        return fileBytes.containsKey(id);
    }

    /** Is this PNG what the mod will send, and if not, why? The id is the SHA-1 of the bytes. */
    public static FileInfo check(String name, byte[] png) {
        if (png.length > MAX_BYTES) return new FileInfo(name, 0, 0, png.length, "", "over 256 KB");
        // The shortest accepted file is 33 bytes: the 8-byte signature plus a first chunk of 4
        // length, 4 type, 13 data and 4 check bytes. Width and height are read from offsets 16 and
        // 20 of that chunk.
        if (png.length < 33 || !Arrays.equals(png, 0, 8, PNG, 0, 8))
            return new FileInfo(name, 0, 0, png.length, "", "not a PNG");
        ByteBuffer buf = ByteBuffer.wrap(png);
        // ByteBuffer reads big-endian, as PNG stores numbers. A width with the top bit set comes
        // out negative and is reported as broken below.
        int width = buf.getInt(16), height = buf.getInt(20);
        // The chunks before the first IDAT are walked, not scanned for: the bytes of a PNG are
        // allowed to contain "IDAT", the length before each of them is not allowed to be a lie.
        int at = 8;
        while (at + 8 <= png.length) {
            int length = buf.getInt(at);
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("acTL"))
                return new FileInfo(name, width, height, png.length, "", "animated");
            // A chunk takes 12 bytes besides its data, so a length that runs past the end of the
            // file stops the walk. An acTL chunk is reported as animated even when its own length
            // is bad.
            if (length < 0 || length > png.length - at - 12)
                return new FileInfo(name, width, height, png.length, "", "broken");
            // If no IDAT turns up before the bytes run out, the walk ends quietly and the decode
            // below decides.
            if (type.equals("IDAT")) break;
            at += 12 + length;
        }
        if (width <= 0 || height <= 0) return new FileInfo(name, width, height, png.length, "", "broken");
        if (width > MAX_WIDTH || height > MAX_HEIGHT)
            return new FileInfo(name, width, height, png.length, "", width + " x " + height + ": over 256 x 64");
        // Judged by the width it takes on a chat line, not by its shape.
        if (drawnWidth(width, height) > MAX_DRAWN_WIDTH)
            return new FileInfo(name, width, height, png.length, "",
                    "too wide: " + drawnWidth(width, height) + " px in chat, over " + MAX_DRAWN_WIDTH);
        // Decode before it counts: a file with the right header and broken data below it
        // is not a picture.
        try {
            // ImageIO.read returns null when no reader accepts the bytes.
            if (ImageIO.read(new ByteArrayInputStream(png)) == null)
                return new FileInfo(name, width, height, png.length, "", "broken");
        } catch (IOException | RuntimeException e) {
            return new FileInfo(name, width, height, png.length, "", "broken");
        }
        return new FileInfo(name, width, height, png.length, idOf(png), "");
    }

    /** How many pixels this picture takes on a line of chat once shrunk to the line height. */
    public static int drawnWidth(int width, int height) {
        // A 256 x 64 file draws ceil(256 * 9 / 64) = 36 px wide. A 100 x 12 file draws ceil(75) =
        // 75 px and is refused. The double keeps width * LINE from overflowing.
        return height <= 0 ? 0 : (int) Math.ceil((double) width * LINE / height);
    }

    public static String idOf(byte[] png) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(png));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JVM has SHA-1
        }
    }

    // ---- What has been sent / asked for ------------------------------------------------------

    private static final Set<String> FETCHING = new HashSet<>();
    /** Which images each player has been sent this session. */
    private static final Map<UUID, Set<String>> SENT = new HashMap<>();
    /** The image ids in the settings at the last change: only ids added since are sent to
     *  everyone. */
    private static Set<String> lastIds = Set.of();
    @Nullable private static Storage testStorage;
    /** What was drawn at the last change: prefixes are redrawn only when this changes. */
    @Nullable private static String lastSignature;

    /** The ids of every image in the settings, in order. */
    public static Set<String> ids(Settings settings) {
        // Keeps the settings' order, and an image used more than once appears once.
        Set<String> out = new LinkedHashSet<>();
        settings.prefixImages().values().forEach(i -> out.add(i.id()));
        return out;
    }

    /** Everything in the settings that affects how prefixes are drawn, as one string. */
    private static String drawnSignature(Settings settings) {
        StringBuilder sb = new StringBuilder()
                .append(settings.showPrefixes()).append('|')
                .append(settings.prefixImages()).append('|')
                .append(settings.prefixNotes());
        for (PrefixDisplay.Source s : PrefixDisplay.sources(settings, Map.of(), Map.of()))
            sb.append('|').append(s.key()).append('=').append(s.text());
        return sb.toString();
    }

    /** The settings changed: on every server, kept images no longer in the settings are
     *  dropped, missing ones are fetched, newly added ones are sent to everyone, and prefixes
     *  are redrawn if what is drawn has changed. */
    private static void onSettingsChanged(Settings settings) {
        String signature = drawnSignature(settings);
        // lastSignature starts as null, so the first change always redraws.
        boolean redraw = !signature.equals(lastSignature);
        lastSignature = signature;
        Set<String> now = ids(settings);
        Set<String> added = new LinkedHashSet<>(now);
        added.removeAll(lastIds);
        lastIds = now;
        // A copy is walked so the weak set can change while each server is handled.
        for (MinecraftServer server : List.copyOf(SERVERS)) {
            // Images dropped from the settings are removed before missing ones are fetched.
            Store.get(server).keepOnly(now);
            fetchMissing(server);
            for (String id : added) sendToAll(server, id);
            if (redraw) PrefixDisplay.refreshAll(server);
        }
    }

    /** Load from the storage every image in the settings that is not held here, one request
     *  per image at a time. Bytes whose hash does not match their id are not used. */
    public static void fetchMissing(MinecraftServer server) {
        Storage s = storage();
        for (String id : ids(SettingsLedger.settings(server)))
            if (bytes(server, id) == null && s != null && FETCHING.add(id))
                s.loadImage(id, png -> {
                    FETCHING.remove(id);
                    if (png == null) {
                        BSPRankUp.LOGGER.warn("RankUp prefix image {} is in the settings but in no"
                                + " storage; its text prefix shows until it is picked again", id);
                        return;
                    }
                    // The id is the SHA-1 of the bytes, so changed bytes cannot match it.
                    if (!idOf(png).equals(id)) {
                        BSPRankUp.LOGGER.warn("RankUp prefix image {} came back changed from the"
                                + " shared storage; not used", id);
                        return;
                    }
                    Store.get(server).put(id, png);
                    sendToAll(server, id);
                });
    }

    /** A player who logs in gets every image in the settings. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The sent record is cleared first, so every image in the settings goes out again.
        SENT.remove(player.m_20148_()); // a fresh client has nothing in its cache
        for (String id : ids(SettingsLedger.settings(player.f_8924_))) send(player, id);
    }

    public static void forget(UUID player) { SENT.remove(player); }

    /** Send an image to a player, once per session. Returns false when the bytes are not held
     *  anywhere, true when they were sent now or before. */
    public static boolean send(ServerPlayer player, String id) {
        // A player counts as sent once the id is recorded. The record is made just before the
        // packet goes out.
        if (SENT.getOrDefault(player.m_20148_(), Set.of()).contains(id)) return true;
        byte[] png = bytes(player.f_8924_, id);
        if (png == null) return false;
        SENT.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(id);
        RankUpNetwork.sendTo(player, new PrefixImagePacket(id, png));
        return true;
    }

    /** Every usable file in the folder, for an admin who is picking one. A picture that is
     *  already sent is not sent again. */
    public static void sendFiles(ServerPlayer admin) {
        for (FileInfo f : files()) if (f.usable()) send(admin, f.id());
    }

    private static void sendToAll(MinecraftServer server, String id) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) send(p, id);
    }

    public static boolean wasSent(UUID player, String id) {
        return SENT.getOrDefault(player, Set.of()).contains(id);
    }

    // ---- The bytes held here -----------------------------------------------------------------

    /** The bytes of an image: those kept in the world first, else those from the folder;
     *  null when neither has them. */
    @Nullable
    public static byte[] bytes(MinecraftServer server, String id) {
        // Bytes kept in the world win over the folder's for the same id.
        byte[] kept = Store.get(server).images.get(id);
        return kept != null ? kept : fileBytes.get(id);
    }

    /** Keep an image in the world and save it to the storage, if there is one. */
    public static void keep(MinecraftServer server, String id, byte[] png) {
        Store.get(server).put(id, png);
        Storage s = storage();
        if (s != null) {
            s.saveImage(id, png);
        }
    }

    @Nullable
    private static Storage storage() {
        // A storage set through useStorage takes the place of the active one.
        return testStorage != null ? testStorage : Storage.active();
    }

    public static void useStorage(@Nullable Storage storage) { testStorage = storage; }

    /** Drop every image kept in the world. */
    public static void forgetKept(MinecraftServer server) {
        Store.get(server).keepOnly(Set.of());
    }

    // ---- What the world has kept -------------------------------------------------------------

    /** The image bytes, kept in the overworld's saved data. */
    public static final class Store extends SavedData {
        public static final String NAME = "bsp_rankup_prefix_images";

        private final Map<String, byte[]> images = new HashMap<>();

        public static Store get(MinecraftServer server) {
            ServerLevel overworld = server.m_129880_(Level.f_46428_);
            if (overworld == null) throw new IllegalStateException("no overworld");
            return overworld.m_8895_().m_164861_(Store::load, Store::new, NAME);
        }

        void put(String id, byte[] png) {
            if (!images.containsKey(id)) {
                // A clone, so later changes to the caller's array do not reach the saved data. If
                // the id is already present, the first bytes stay and nothing is marked.
                images.put(id, png.clone());
                m_77762_();
            }
        }

        /** Keep only the images with these ids. */
        void keepOnly(Set<String> ids) {
            // retainAll returns true only when something was removed, so an unchanged store is not
            // marked.
            if (images.keySet().retainAll(ids)) m_77762_();
        }

        public boolean has(String id) { return images.containsKey(id); }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag list = new CompoundTag();
            images.forEach(list::m_128382_);
            tag.m_128365_("Images", list);
            return tag;
        }

        public static Store load(CompoundTag tag) {
            Store store = new Store();
            CompoundTag list = tag.m_128469_("Images");
            for (String id : list.m_128431_())
                store.images.put(id.toLowerCase(Locale.ROOT), list.m_128463_(id));
            return store;
        }
    }
}
