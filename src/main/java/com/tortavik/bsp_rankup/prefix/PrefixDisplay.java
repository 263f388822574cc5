package com.tortavik.bsp_rankup.prefix;

import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.PrefixImage;
import com.tortavik.bsp_rankup.settings.Rank;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws rank titles and LuckPerms group prefixes and suffixes into player display and tab-list
 * names, painting any that have an image configured in the prefix font.
 *
 * Forge fires {@code NameFormat}/{@code TabListNameFormat} every time a name is built; this hooks
 * those events. This never changes the rank. It only draws one.
 */
public final class PrefixDisplay {

    /** Translation key prefix for a prefix image. */
    public static final String KEY = "bsp_rankup.prefix_image.";

    /** The font the image glyphs come from. */
    public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("bsp_rankup", "prefix");

    /** How often the drawn prefix is checked against a player, not how often it changes. */
    private static final int CHECK_TICKS = 100;

    /** How long LuckPerms group prefixes and suffixes are kept before they are read again. */
    private static final long GROUPS_EVERY_MS = 30_000;

    /** Cap on memoised splits; the cache is cleared once it is reached. */
    public static final int MAX_SPLITS = 1024;

    /** A prefix or suffix text that can be recognised in a shown name, and where it came from. */
    public record Source(String key, String text, String rankName, @Nullable PrefixImage image, String note) {
        /** Whether this is a LuckPerms group suffix rather than a prefix. */
        public boolean suffix() { return key.startsWith("suffix:"); }

        /** The image this draws as, or null to draw it as text. */
        @Nullable
        public PrefixImage image() {
            return image;
        }
    }

    /** A stretch of a prefix: plain text, or one of the known sources. */
    public record Piece(String text, @Nullable Source source) {
        @Nullable
        public Source source() {
            return source;
        }
    }

    /** Everything derived from the server's settings plus one read of the LuckPerms groups,
     *  built once and reused until either changes. */
    private record Index(Settings settings, int groupsVersion,
                         Map<String, Source> byText, List<Source> prefixOrder, List<Source> suffixOrder,
                         Map<String, List<Piece>> splits) {}

    /* Refreshed behind {@link #GROUPS_EVERY_MS}. */
    private static volatile Map<String, LuckPermsBridge.Prefix> groupPrefixes = Map.of();
    private static volatile Map<String, LuckPermsBridge.Prefix> groupSuffixes = Map.of();
    /** Bumped only when a read finds the groups changed, so the index is rebuilt only then. */
    private static volatile int groupsVersion;
    private static int groupsDrawn; // read only on the server thread

    @Nullable
    private static volatile Index index;
    private static volatile long groupsReadAt;

    /** What each player was last drawn with: prefix, suffix and team. Removed on {@link #forget}. */
    private static final Map<UUID, String> SHOWN = new ConcurrentHashMap<>();
    private static int ticks;

    private PrefixDisplay() {}

    /** Every title, group prefix and group suffix that can be recognised in a name. */
    public static List<Source> sources(Settings settings,
                                       Map<String, LuckPermsBridge.Prefix> groups,
                                       Map<String, LuckPermsBridge.Prefix> suffixes) {
        List<Source> out = new ArrayList<>();
        boolean several = settings.ladders().size() > 1;
        for (Ladder l : settings.ladders()) {
            for (Rank r : l.ranks()) {
                String title = titleOf(r.rewards());
                if (title != null) {
                    String key = PrefixImage.titleKey(r.group());
                    out.add(new Source(key, title,
                            several ? RankEngine.label(l) + ": " + r.displayName() : r.displayName(),
                            settings.prefixImage(key), settings.prefixNote(key)));
                }
            }
        }
        // Award titles.
        for (Award a : settings.awards()) {
            String title = titleOf(a.rewards());
            if (title != null) {
                String key = PrefixImage.titleKey(a.group());
                out.add(new Source(key, title, a.displayName(),
                        settings.prefixImage(key), settings.prefixNote(key)));
            }
        }
        // LuckPerms group prefixes; these can have an image configured like a title.
        groups.forEach((group, prefix) -> {
            String key = PrefixImage.groupKey(group);
            out.add(new Source(key, prefix.text(), group,
                    settings.prefixImage(key), settings.prefixNote(key)));
        });
        // LuckPerms group suffixes, keyed apart so they are matched separately from prefixes.
        suffixes.forEach((group, suffix) -> {
            String key = PrefixImage.suffixKey(group);
            out.add(new Source(key, suffix.text(), group,
                    settings.prefixImage(key), settings.prefixNote(key)));
        });
        return out;
    }

    /** The title a set of rewards grants, if it grants one. Last wins. */
    @Nullable
    public static String titleOf(List<Reward> rewards) {
        String title = null;
        for (Reward r : rewards) {
            if (r.kind() == Reward.Kind.TITLE && !r.value().isEmpty()) {
                title = r.value();
            }
        }
        return title;
    }

    public static Map<String, LuckPermsBridge.Prefix> groupPrefixes() {
        readGroups();
        return groupPrefixes;
    }

    public static Map<String, LuckPermsBridge.Prefix> groupSuffixes() {
        readGroups();
        return groupSuffixes;
    }

    private static synchronized void readGroups() {
        long now = System.currentTimeMillis();
        if (now - groupsReadAt < GROUPS_EVERY_MS) return;
        // Stamped before the read so that a slow or failing LuckPerms read is not retried on every
        // call; the next attempt waits the full 30 s like any other.
        groupsReadAt = now; // stamped before reading
        Map<String, LuckPermsBridge.Prefix> prefixes = LuckPermsBridge.groupPrefixes();
        Map<String, LuckPermsBridge.Prefix> suffixes = LuckPermsBridge.groupSuffixes();
        // Unchanged groups leave the version alone, so the index and every memoised split survive
        // a routine re-read.
        if (prefixes.equals(groupPrefixes) && suffixes.equals(groupSuffixes)) return;
        groupPrefixes = prefixes;
        groupSuffixes = suffixes;
        groupsVersion++;
    }

    private static Index index(MinecraftServer server) {
        readGroups();
        Settings settings = SettingsLedger.settings(server);
        Index now = index;
        // Settings are compared by identity: only a new object from the ledger rebuilds, and edits
        // made inside the same object are not seen.
        if (now != null && now.settings() == settings && now.groupsVersion() == groupsVersion) return now;
        // Taken before the sources are read, so if the groups change meanwhile the new index
        // carries the older version and is rebuilt on the next call.
        int version = groupsVersion;
        Map<String, Source> byText = new LinkedHashMap<>();
        List<Source> prefixes = new ArrayList<>();
        List<Source> suffixes = new ArrayList<>();
        for (Source s : sources(settings, groupPrefixes, groupSuffixes)) {
            if (s.suffix()) {
                suffixes.add(s);
                continue;
            }
            byText.merge(s.text(), s, PrefixDisplay::preferred);
            prefixes.add(s);
        }
        now = new Index(settings, version, byText, longestFirst(prefixes), longestFirst(suffixes), new ConcurrentHashMap<>());
        index = now;
        return now;
    }

    /** Of two sources with the same text, keep the first unless only the later one has an image. */
    private static Source preferred(Source first, Source later) {
        return first.image() == null && later.image() != null ? later : first;
    }

    /** Longest text first, since one prefix can contain another. Blank texts are left out. */
    public static List<Source> longestFirst(List<Source> sources) {
        Map<String, Source> unique = new LinkedHashMap<>();
        for (Source s : sources) {
            // A text that is blank once legacy codes are stripped is dropped; an empty text would
            // match at every position in split and never advance it.
            if (Legacy.strip(s.text()).isBlank()) continue;
            unique.merge(s.text(), s, PrefixDisplay::preferred);
        }
        List<Source> out = new ArrayList<>(unique.values());
        // The sort is stable, so texts of equal length keep the order sources gave them.
        out.sort((a, b) -> Integer.compare(b.text().length(), a.text().length()));
        return out;
    }

    @Nullable
    public static Source sourceOf(MinecraftServer server, String text) {
        return index(server).byText().get(text);
    }

    /**
     * Split {@code text} into stretches that are known sources and stretches of other text.
     * {@code known} is expected longest first, so the longest source present is the one
     * that matches.
     */
    public static List<Piece> split(String text, List<Source> known) {
        List<Piece> out = new ArrayList<>();
        StringBuilder other = new StringBuilder();
        int i = 0;
        // With known = ["[VIP]", "[V"] and text "[VIP] Bob", this gives "[VIP]" as a source piece
        // and " Bob" as plain text. No piece is ever empty, which draw relies on.
        while (i < text.length()) {
            Source found = null;
            for (Source s : known) {
                if (text.startsWith(s.text(), i)) {
                    found = s;
                    break;
                }
            }
            if (found == null) {
                other.append(text.charAt(i++));
                continue;
            }
            if (!other.isEmpty()) {
                out.add(new Piece(other.toString(), null));
                other.setLength(0);
            }
            out.add(new Piece(found.text(), found));
            i += found.text().length();
        }
        if (!other.isEmpty()) out.add(new Piece(other.toString(), null));
        return out;
    }

    /** The same, against this server and memoised per text. Suffixes are split against their own
     *  list and memoised under their own keys. */
    public static List<Piece> pieces(MinecraftServer server, String text, boolean suffix) {
        Index at = index(server);
        // The whole memo is dropped at the cap rather than evicting entries one by one.
        if (at.splits().size() >= MAX_SPLITS) at.splits().clear();
        // The "p" or "s" key prefix keeps a text split as a prefix apart from the same text split
        // as a suffix.
        return at.splits().computeIfAbsent((suffix ? "s" : "p") + text,
                key -> split(text, suffix ? at.suffixOrder() : at.prefixOrder()));
    }

    /** Number of memoised splits, for diagnostics. */
    public static int splitsKept() {
        Index at = index;
        return at == null ? 0 : at.splits().size();
    }

    /** The image id a prefix text draws as, or "" where it has none. */
    public static String imageIdFor(MinecraftServer server, String text) {
        // Empty text returns "" without building the index.
        Source s = text.isEmpty() ? null : sourceOf(server, text);
        return s != null && s.image() != null ? s.image().id() : "";
    }

    /** Force the next read of the LuckPerms groups. */
    public static void forgetGroups() {
        groupsReadAt = 0;
    }

    /** The prefix shown for a player right now, or "" if none is shown. */
    public static String shownText(ServerPlayer player) {
        if (!SettingsLedger.settings(player.f_8924_).showPrefixes()) return "";
        String text = LuckPermsBridge.shownPrefix(player.m_20148_()).orElse("");
        // A prefix made only of formatting codes and spaces counts as none.
        return Legacy.strip(text).isBlank() ? "" : text;
    }

    /** The suffix shown for a player right now, or "" if none is shown. */
    public static String shownSuffix(ServerPlayer player) {
        if (!SettingsLedger.settings(player.f_8924_).showPrefixes()) return "";
        String text = LuckPermsBridge.shownSuffix(player.m_20148_()).orElse("");
        return Legacy.strip(text).isBlank() ? "" : text;
    }

    /** The prefix, drawn to sit before the name. */
    public static Component part(MinecraftServer server, String text) {
        // Leading space is dropped; trailing space is kept because it is the gap before the name.
        return draw(pieces(server, text.stripLeading(), false), false);
    }

    /** The suffix, drawn to sit after the name. */
    public static Component suffixPart(MinecraftServer server, String text) {
        return draw(pieces(server, text.stripTrailing(), true), true);
    }

    /** Draws the pieces: sources with an image as glyphs, the rest as legacy-formatted text.
     *  A prefix is followed by one space before the name; a suffix is preceded by one. */
    public static MutableComponent draw(List<Piece> pieces, boolean suffix) {
        MutableComponent out = Component.m_237119_();
        // A suffix gets one space before it unless its first piece already starts with whitespace.
        if (suffix && !pieces.isEmpty() && !Character.isWhitespace(pieces.get(0).text().charAt(0))) {
            out.m_130946_(" ");
        }
        // Starts true for a suffix so no space is appended after it; for a prefix it tracks
        // whether the last piece drew a trailing space.
        boolean endsInSpace = suffix;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            if (isImage(p)) {
                String core = p.text().stripTrailing();
                // For a piece "[A] ", core is "[A]" and trail is " ".
                String trail = p.text().substring(core.length());
                // An image followed by another image, directly or across a blank gap, is drawn with
                // its trailing space and that gap folded into its own fallback text.
                boolean touchesItself = i + 2 < pieces.size()
                        && isGap(pieces.get(i + 1)) && isImage(pieces.get(i + 2));
                boolean imagesHuddle = i + 1 < pieces.size() && isImage(pieces.get(i + 1));
                if (touchesItself || imagesHuddle) {
                    Source source = p.source();
                    // Consumes the gap piece. With "[A] ", a gap of "  ", then "[B]", the first
                    // glyph's fallback is "[A]   " and the loop resumes at "[B]".
                    String after = touchesItself ? pieces.get(++i).text() : "";
                    out.m_7220_(image(source, core + trail + after));
                    endsInSpace = false;
                    continue;
                }
                // A lone image draws its core as a glyph and its trailing spaces as plain text
                // after it, so the spacing survives even when the glyph is shown.
                out.m_7220_(image(p.source(), core));
                if (!trail.isEmpty()) out.m_130946_(trail);
                endsInSpace = !trail.isEmpty();
                continue;
            }
            MutableComponent text = Legacy.parse(p.text());
            if (p.source() != null && !p.source().note().isEmpty()) {
                // Only text pieces from a source with a note get a hover; images always carry one.
                text.m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover(p.source()))));
            }
            out.m_7220_(text);
            // Safe because split never makes an empty piece.
            endsInSpace = Character.isWhitespace(p.text().charAt(p.text().length() - 1));
        }
        // A prefix always ends in one space before the name, either its own or this one.
        if (!suffix && !endsInSpace) out.m_130946_(" ");
        return out;
    }

    private static boolean isImage(Piece p) {
        return p.source() != null && p.source().image() != null;
    }

    private static boolean isGap(Piece p) {
        return p.source() == null && p.text().isBlank();
    }

    private static Component image(Source source, String fallback) {
        // The "%s" fallback shows the legacy text wherever this key has no translation; the white
        // colour leaves the glyph untinted.
        Component glyph = Component.m_264642_(KEY + source.image().id(), "%s", new Object[]{Legacy.parse(fallback)})
                .m_130938_(style -> style.m_131150_(FONT)
                        .m_178520_(0xFFFFFF)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover(source))));
        return glyph;
    }

    private static Component hover(Source source) {
        // The hover shows the source text, then the rank or group name in grey, then the note on
        // its own line if there is one.
        MutableComponent hover = Legacy.parse(source.text().strip())
                .m_7220_(Component.m_237113_(" " + source.rankName())
                        .m_130938_(style -> style.m_178520_(0xAAAAAA)));
        if (!source.note().isEmpty()) {
            hover.m_7220_(Component.m_237113_("\n" + source.note())
                    .m_130938_(style -> style.m_178520_(0xAAAAAA)));
        }
        return hover;
    }

    /* --- Name events ------------------------------------------------------------------------ */

    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String text = shownText(player);
        String suffix = shownSuffix(player);
        // Remember what this name was drawn with, so the periodic scan can tell when it changes.
        SHOWN.put(player.m_20148_(), drawnWith(player, text, suffix));
        if (text.isEmpty() && suffix.isEmpty()) return; // the display name is left as it is
        event.setDisplayname(around(player.f_8924_, text, event.getDisplayname(), suffix));
    }

    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String text = shownText(player);
        String suffix = shownSuffix(player);
        // Nothing shown: the tab-list name is left as the event has it.
        if (text.isEmpty() && suffix.isEmpty()) return;
        // No tab-list name set yet: fall back to the team-formatted name.
        Component name = event.getDisplayName() != null
                ? event.getDisplayName()
                : PlayerTeam.m_83348_(player.m_5647_(), player.m_7755_());
        event.setDisplayName(around(player.f_8924_, text, name, suffix));
    }

    private static Component around(MinecraftServer server, String prefix, Component name, String suffix) {
        MutableComponent out = Component.m_237119_();
        if (!prefix.isEmpty()) out.m_7220_(part(server, prefix));
        out.m_7220_(name);
        if (!suffix.isEmpty()) out.m_7220_(suffixPart(server, suffix));
        return out;
    }

    /* --- Periodic check ----------------------------------------------------------------------- */

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per 100 ticks, at the end of the tick.
        if (event.phase != TickEvent.Phase.END || ++ticks % CHECK_TICKS != 0) return;
        checkNames(event.getServer().m_6846_().m_11314_());
    }

    /**
     * Refreshes every player whose prefix, suffix or team no longer matches what their name was
     * last drawn with, or who shows a prefix or suffix when the LuckPerms groups have changed.
     */
    public static void checkNames(List<ServerPlayer> players) {
        readGroups();
        int version = groupsVersion;
        // True only on the first scan after the groups change. groupsDrawn is moved on straight
        // away, so each change triggers one refresh pass.
        boolean changed = version != groupsDrawn;
        groupsDrawn = version;
        for (ServerPlayer p : players) {
            String text = shownText(p);
            String suffix = shownSuffix(p);
            String now = drawnWith(p, text, suffix);
            String was = SHOWN.get(p.m_20148_());
            // Skips players whose drawn state is unchanged. When the groups changed, it skips only
            // those with no prefix or suffix, since the same text may now match a different source
            // or image. A player with no record is always refreshed.
            if (was != null && was.equals(now) && (!changed || (text.isEmpty() && suffix.isEmpty()))) continue;
            refresh(p);
        }
    }

    /** What a name is drawn with: the prefix, the suffix and the player's team settings. */
    private static String drawnWith(ServerPlayer player, String text, String suffix) {
        String teamInfo = player.m_5647_() instanceof PlayerTeam team
                ? team.m_5758_() + "/" + String.valueOf(team.m_7414_())
                        + "/" + team.m_83370_().getString() + "/" + team.m_83371_().getString()
                : "";
        // Joined with newlines, so a change in any of the three parts changes the whole string.
        return text + "\n" + suffix + "\n" + teamInfo;
    }

    /** Refresh the names of every online player. */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) refresh(p);
    }

    /** Rebuild a player's display and tab-list names now. */
    public static void refresh(ServerPlayer player) {
        // Removed first so the NameFormat event fired by the refresh stores the new state rather
        // than comparing against the old one.
        SHOWN.remove(player.m_20148_());
        player.refreshDisplayName();
        player.refreshTabListName();
        player.m_5446_();
    }

    public static void forget(UUID player) {
        SHOWN.remove(player);
    }
}
