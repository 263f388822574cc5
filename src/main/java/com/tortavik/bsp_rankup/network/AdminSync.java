/*
 * Receives admin edit packets on the server, checks that the sender may edit, turns each action's
 * text fields into typed arguments and hands them to AdminEdits, ResetAll or the prefix helpers,
 * then answers with a complete AdminViewPacket. handle calls apply, and apply returns a Reply that
 * handle turns into a view through send. A few actions return null and send the view themselves
 * from a callback once their result is ready. view assembles settings, search rows, the selected
 * player's detail and status lines, drawing on search, detail and find. Each admin's search text
 * and selection live in static maps keyed by the admin's UUID, so they persist between views until
 * forget drops them.
 */
package com.tortavik.bsp_rankup.network;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_rankup.BSPRankUp;
import com.tortavik.bsp_rankup.admin.AdminEdits;
import com.tortavik.bsp_rankup.admin.Reply;
import com.tortavik.bsp_rankup.admin.ResetAll;
import com.tortavik.bsp_rankup.compat.BspCore;
import com.tortavik.bsp_rankup.compat.LuckPermsBridge;
import com.tortavik.bsp_rankup.prefix.PrefixDisplay;
import com.tortavik.bsp_rankup.prefix.PrefixImages;
import com.tortavik.bsp_rankup.progress.Progress;
import com.tortavik.bsp_rankup.progress.ProgressLedger;
import com.tortavik.bsp_rankup.progress.Signal;
import com.tortavik.bsp_rankup.rank.Holders;
import com.tortavik.bsp_rankup.rank.RankEngine;
import com.tortavik.bsp_rankup.settings.Award;
import com.tortavik.bsp_rankup.settings.Ladder;
import com.tortavik.bsp_rankup.settings.Reward;
import com.tortavik.bsp_rankup.settings.Settings;
import com.tortavik.bsp_rankup.settings.SettingsLedger;
import com.tortavik.bsp_rankup.settings.SignalSetting;
import com.tortavik.bsp_rankup.storage.Storage;
import com.tortavik.bsp_rankup.util.Players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the admin edit screen: runs an edit when validation passes and sends the
 * admin a fresh view either way — accepted edits, refused edits and searches all flow back to
 * the same screen.
 */
public final class AdminSync {

    /**
     * Only static members; the class is never instantiated.
     */
    private AdminSync() {}

    /** Upper bound on rows sent per search — keeps a broad query from flooding the screen. */
    private static final int MAX_ROWS = 100;

    /** What each admin has typed into the search box, remembered across views. */
    private static final Map<UUID, String> SEARCH = new HashMap<>();
    /** The player each admin has open, remembered across views. */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();
    /** Exact-name lookups answered asynchronously; cleared when it grows large. */
    private static final Map<String, Optional<UUID>> LOOKUPS = new HashMap<>();

    /** Whether this player may use the admin screen: BSP Core admins and operators. */
    public static boolean mayEdit(ServerPlayer player) {
        // Either check alone is enough, and it is re-evaluated on every call, so a player who
        // loses the status is refused from their next packet on.
        return BspCore.isAdmin(player) || player.m_20310_(2);
    }

    /** Send a player the admin view and ask their client to open the screen. */
    public static void open(ServerPlayer player) {
        // Refused players get a one-line message instead of the view, so no settings or player
        // data is sent to them.
        if (!mayEdit(player)) {
            player.m_5661_(
                    Component.m_237113_("Only BSP Core admins can open the RankUp admin screen."), true);
            return;
        }
        // No status message and the open flag set; this is the same call handle makes for OPEN.
        send(player, "", true, true);
    }

    public static void handle(ServerPlayer player, AdminActionPacket msg) {
        if (!mayEdit(player)) return; // never trust the client for this
        // OPEN never reaches apply from here, so it is not caught by the switch's default and
        // reported as unknown.
        if (msg.action().equals(AdminActionPacket.OPEN)) {
            send(player, "", true, true); // same delivery, plus the open instruction
            return;
        }
        // A null reply means the action has already arranged its own send from a callback; sending
        // here as well would push an extra view that lacks the real outcome.
        Reply reply = apply(player, msg);
        if (reply != null) send(player, reply.text(), reply.ok(), false);
    }

    /**
     * Validate and apply one edit. Returns null when the answer will arrive later and is sent
     * by a callback.
     */
    @Nullable
    public static Reply apply(ServerPlayer admin, AdminActionPacket msg) {
        MinecraftServer server = admin.f_8924_;
        String target = msg.target();
        String value = msg.value();
        String extra = msg.extra();
        // Every parse and UUID.fromString below throws inside this try, so a malformed field
        // becomes a refused Reply instead of propagating out of handle.
        try {
            return switch (msg.action()) {
                // These change nothing on the server; the empty ok reply still makes handle send a
                // fresh view.
                case AdminActionPacket.REFRESH, AdminActionPacket.LADDER_SELECT -> Reply.ok("");
                // A blank points field counts as 0, so "" adds the ladder with zero points, while
                // " 40 " is trimmed and parsed as 40.
                case AdminActionPacket.LADDER_ADD      -> AdminEdits.ladderAdd(server, target, Long.parseLong(value.isBlank() ? "0" : value.trim()), extra);
                case AdminActionPacket.LADDER_REMOVE   -> AdminEdits.ladderRemove(server, target);
                // Unlike LADDER_ADD, this has no blank default: an empty value throws
                // NumberFormatException and is refused.
                case AdminActionPacket.LADDER_POINTS   -> AdminEdits.ladderPoints(server, target, Long.parseLong(value.trim()));
                case AdminActionPacket.LADDER_NAME     -> AdminEdits.ladderName(server, target, value);
                // Boolean.parseBoolean gives true only for "true" in any case, so any other text,
                // blank included, means false.
                case AdminActionPacket.LADDER_SEASONAL -> AdminEdits.ladderSeasonal(server, target, Boolean.parseBoolean(value));
                case AdminActionPacket.LADDER_MOVE     -> AdminEdits.ladderMove(server, target, Integer.parseInt(value.trim()));
                case AdminActionPacket.LADDER_IMPORT   -> AdminEdits.ladderImport(server);
                case AdminActionPacket.LADDERS_ADD      -> AdminEdits.laddersAdd(server, target, value);
                case AdminActionPacket.LADDERS_REMOVE   -> AdminEdits.laddersRemove(server, target);
                case AdminActionPacket.LADDERS_RENAME   -> AdminEdits.laddersRename(server, target, value);
                case AdminActionPacket.LADDERS_TRACK    -> AdminEdits.laddersTrack(server, target, value);
                case AdminActionPacket.LADDERS_COUNTS   -> AdminEdits.laddersCounts(server, target, value);
                case AdminActionPacket.LADDERS_PRIORITY -> AdminEdits.laddersTitlePriority(server, target, Integer.parseInt(value.trim()));
                // Same AdminEdits method name as LADDER_IMPORT, but the target ladder is passed,
                // which selects the other overload.
                case AdminActionPacket.LADDERS_IMPORT   -> AdminEdits.ladderImport(server, target);
                case AdminActionPacket.RUNG_ADD         -> {
                    // extra is "cost display"; the display name is optional.
                    String[] parts = extra.trim().split("\\s+", 2);
                    // Example: extra "250 Iron Knight" splits into "250" and "Iron Knight", giving
                    // cost 250 and that display name. A blank extra splits into a single "" part,
                    // giving cost 0 and a null display name.
                    yield AdminEdits.ladderAdd(server, target, value, Long.parseLong(parts[0].isBlank() ? "0" : parts[0]),
                            parts.length > 1 ? parts[1] : null);
                }
                case AdminActionPacket.AWARD_ADD       -> AdminEdits.awardAdd(server, target, Long.parseLong(value.isBlank() ? "0" : value.trim()), extra);
                case AdminActionPacket.AWARD_REMOVE    -> AdminEdits.awardRemove(server, target);
                case AdminActionPacket.AWARD_POINTS    -> AdminEdits.awardPoints(server, target, Long.parseLong(value.trim()));
                case AdminActionPacket.AWARD_NAME      -> AdminEdits.awardName(server, target, value);
                case AdminActionPacket.AWARD_COUNTS   -> AdminEdits.awardCounts(server, target, value);
                case AdminActionPacket.AWARD_SEASONAL  -> AdminEdits.awardSeasonal(server, target, Boolean.parseBoolean(value));
                // value names the reward kind and extra carries its payload, for example value
                // "item" with extra "minecraft:diamond 3".
                case AdminActionPacket.REWARD_ADD      -> AdminEdits.rewardAdd(server, target, reward(value, extra));
                case AdminActionPacket.REWARD_HAND     -> AdminEdits.rewardFromHand(admin, target);
                case AdminActionPacket.REWARD_REMOVE   -> AdminEdits.rewardRemove(server, target, Integer.parseInt(value.trim()));
                case AdminActionPacket.SIGNAL_ON       -> {
                    boolean on = Boolean.parseBoolean(value);
                    // Only the on flag changes; points and per are copied from the current setting
                    // inside the update function.
                    yield AdminEdits.signal(server, target, old -> new SignalSetting(on, old.points(), old.per()));
                }
                case AdminActionPacket.SIGNAL_POINTS   -> {
                    long points = Long.parseLong(value.trim());
                    // Example: value "5" with blank extra sets points to 5 and keeps the old per.
                    // Any negative per typed in extra is also treated as "keep the old one".
                    long per = extra.isBlank() ? -1 : Long.parseLong(extra.trim());
                    yield AdminEdits.signal(server, target,
                            old -> new SignalSetting(old.on(), points, per < 0 ? old.per() : per));
                }
                case AdminActionPacket.OPTION          -> option(server, target, value);
                // The query is stored trimmed and applied when view next calls search, which
                // happens right after this ok reply.
                case AdminActionPacket.PLAYER_SEARCH   -> { SEARCH.put(admin.m_20148_(), target.trim()); yield Reply.ok(""); }
                case AdminActionPacket.PLAYER_SELECT   -> {
                    // A blank target stores null, which view treats as no selection and answers
                    // with an empty detail. A target that is not a UUID throws
                    // IllegalArgumentException and is refused.
                    SELECTED.put(admin.m_20148_(), target.isBlank() ? null : UUID.fromString(target));
                    yield Reply.ok("");
                }
                case AdminActionPacket.PLAYER_SET      -> {
                    UUID who = UUID.fromString(target);
                    // The outcome arrives through the callback, which sends the view; yielding
                    // null keeps handle from sending one now.
                    AdminEdits.playerSet(server, who, value,
                            reply -> send(admin, reply.text(), reply.ok(), false));
                    yield null;
                }
                case AdminActionPacket.AWARD_GIVE, AdminActionPacket.AWARD_TAKE -> {
                    UUID who = UUID.fromString(target);
                    Consumer<Reply> answer = reply -> send(admin, reply.text(), reply.ok(), false);
                    // One case covers both actions so they share the parsed UUID and the reply
                    // callback; only the AdminEdits call differs.
                    if (msg.action().equals(AdminActionPacket.AWARD_GIVE)) {
                        AdminEdits.awardGive(server, who, value, answer);
                    } else {
                        AdminEdits.awardTake(server, who, value, answer);
                    }
                    yield null;
                }
                case AdminActionPacket.PLAYER_ADD      -> AdminEdits.playerAdd(server, UUID.fromString(target),
                        Long.parseLong(value.trim()));
                case AdminActionPacket.PLAYER_RESET    -> AdminEdits.playerReset(server, UUID.fromString(target));
                case AdminActionPacket.RESET_ALL_REQUEST -> {
                    // The request is stored per admin. This text is the only answer until the code
                    // comes back through RESET_ALL_CONFIRM, and meanwhile view reports the pending
                    // state and seconds left.
                    ResetAll.request(admin.m_20148_());
                    yield Reply.ok("Type the code back within a minute to reset every player");
                }
                // The typed code travels in target, and ResetAll.confirm decides whether it
                // matches this admin's pending request.
                case AdminActionPacket.RESET_ALL_CONFIRM -> ResetAll.confirm(server, admin.m_20148_(), target);
                case AdminActionPacket.RESET_ALL_CANCEL -> {
                    ResetAll.cancel(admin.m_20148_());
                    yield Reply.ok("Reset cancelled");
                }
                case AdminActionPacket.MAKE_TRACK -> {
                    // server.execute runs the send on the server thread, where view reads server
                    // state and the unsynchronized static maps.
                    AdminEdits.makeTrack(server).thenAccept(reply -> server.execute(
                            () -> send(admin, reply.text(), reply.ok(), false)));
                    yield null;
                }
                case AdminActionPacket.PREFIX_SET -> AdminEdits.prefixImage(server, target, value);
                case AdminActionPacket.PREFIX_CLEAR -> AdminEdits.prefixClear(server, target);
                case AdminActionPacket.PREFIX_NOTE -> AdminEdits.prefixNote(server, target, value);
                case AdminActionPacket.PREFIX_SCAN -> {
                    // The receipt is the file list sent next — no separate "scanned" line.
                    PrefixImages.scan();
                    PrefixDisplay.forgetGroups();
                    PrefixImages.sendFiles(admin);
                    yield Reply.ok("");
                }
                case AdminActionPacket.EXPORT -> AdminEdits.export(server, target);
                case AdminActionPacket.IMPORT -> AdminEdits.importFile(server, target);
                // apply is public and has no OPEN case, so OPEN passed here directly is reported
                // as unknown too.
                default -> Reply.no("Unknown action " + msg.action());
            };
        } catch (NumberFormatException e) {
            // This catch must come before the IllegalArgumentException one because
            // NumberFormatException is a subclass of it. Example: value "12x" gives the message
            // "That is not a number: "12x"".
            return Reply.no("That is not a number: " + e.getMessage().replace("For input string: ", ""));
        } catch (IllegalArgumentException e) {
            // Covers UUID.fromString on a bad player id, an unknown reward kind, the NOTE kind,
            // and whatever AdminEdits throws; the message is shown as it is.
            return Reply.no(e.getMessage());
        }
    }

    /** A reward typed in the screen: the kind picks what {@code value} means. */
    private static Reward reward(String kind, String value) {
        // The kind is upper-cased with Locale.ROOT before valueOf, so "coins" and "Coins" both
        // match; an unknown kind throws IllegalArgumentException, which apply reports.
        return switch (Reward.Kind.valueOf(kind.toUpperCase(Locale.ROOT))) {
            case COINS -> Reward.coins(Long.parseLong(value.trim()));
            case PIECES -> Reward.pieces(Long.parseLong(value.trim()));
            case ITEM -> {
                // "minecraft:diamond 3" — amount optional
                String[] parts = value.trim().split("\\s+");
                // Example: "minecraft:diamond" gives amount 1 and "minecraft:diamond 3" gives 3.
                // Any third word is ignored, since only the first two parts are read.
                yield Reward.item(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            }
            case TITLE -> Reward.title(value);
            // One leading slash is dropped, so "/say hi" and "say hi" store the same command.
            case COMMAND -> Reward.command(value.startsWith("/") ? value.substring(1) : value);
            case KIT -> Reward.kit(value.trim());
            // NOTE is a kind that cannot be typed here; it is refused with a message like any
            // other bad input.
            case NOTE -> throw new IllegalArgumentException("No reward kind called note");
        };
    }

    /**
     * An empty service reads as "none"; otherwise the line shows the lower-cased service name,
     * with a warning when the tell flag is off.
     */
    public static String messagingLine(
            Optional<String> service, boolean tell) {
        if (service.isEmpty()) {
            return "LuckPerms messaging: none (other servers see rank changes at a player's next login)";
        } else {
            String name = service.get().toLowerCase(Locale.ROOT);
            return tell ? "LuckPerms messaging: " + name + " (rank changes reach other servers at once)"
                    : "LuckPerms messaging: " + name + ", but TELL OTHER SERVERS is off";
        }
    }

    /**
     * Option names are matched exactly and case-sensitively, so "Track" falls to the default
     * refusal.
     */
    private static Reply option(MinecraftServer server, String name, String value) {
        return switch (name) {
            case "track" -> AdminEdits.optionTrack(server, value);
            case "announce" -> AdminEdits.optionAnnounce(server, value);
            case "cooldown" -> AdminEdits.optionCooldown(server, Integer.parseInt(value.trim()));
            case "titlepriority" -> AdminEdits.optionTitlePriority(server, Integer.parseInt(value.trim()));
            case "rewardsagain" -> AdminEdits.optionRewardsAgain(server, Boolean.parseBoolean(value));
            case "showprefixes" -> AdminEdits.optionShowPrefixes(server, Boolean.parseBoolean(value));
            case "tellservers" -> AdminEdits.optionTellOtherServers(server, Boolean.parseBoolean(value));
            default -> Reply.no("No option called " + name);
        };
    }

    // ───────────────────────────────────────────────────────── The view ────

    /** Build and send the whole screen: settings, the player list, the detail, and the status lines. */
    static void send(ServerPlayer player, String message, boolean ok, boolean open) {
        // Every reply, accepted or refused, comes through here, so the admin always receives the
        // full state rather than a change.
        RankUpNetwork.sendTo(player, view(player, message, ok, open));
    }

    public static AdminViewPacket view(ServerPlayer admin,
            String message, boolean ok, boolean open) {
        MinecraftServer server = admin.f_8924_;
        Settings settings = SettingsLedger.settings(server);
        ProgressLedger ledger = ProgressLedger.get(server);
        Map<String, Integer> holders = Holders.of(server);
        // Uses the admin's saved query, or empty when there is none, which lists everyone known.
        List<AdminViewPacket.PlayerRow> rows = search(server, SEARCH.getOrDefault(admin.m_20148_(), ""));
        // A stored null from a blank PLAYER_SELECT and a missing key look the same here.
        UUID sel = SELECTED.get(admin.m_20148_());
        AdminViewPacket.PlayerDetail detail = sel == null
                ? AdminViewPacket.PlayerDetail.none() : detail(server, sel);
        List<String> info = new ArrayList<>();
        // Routes other than FORGE and BUKKIT fall to the default text.
        String route = switch (LuckPermsBridge.route()) {
            case FORGE -> "Forge edition";
            case BUKKIT -> "Bukkit plugin";
            default -> "not reachable (ranks are recorded here only)";
        };
        info.add("LuckPerms: " + route);
        // Track and messaging lines are added only when LuckPerms is present; the route, storage
        // and player-count lines are always sent.
        if (LuckPermsBridge.isPresent()) {
            List<String> groups = LuckPermsBridge.trackGroups(settings.track());
            info.add("Track " + settings.track()
                    + (groups.isEmpty() ? ": missing or empty in LuckPerms" : ": " + String.join(" > ", groups)));
            info.add(messagingLine(LuckPermsBridge.messagingName(), settings.tellOtherServers()));
        }
        info.add("Storage: " + (Storage.active() == null ? "this server only" : Storage.active().status()));
        info.add("Players with progress here: " + ledger.size());
        Map<String, String> kits = new LinkedHashMap<>();
        // Kit ids and names are cut to 64 characters. The LinkedHashMap keeps the order
        // kitsForViews returns, and an id that repeats after cutting keeps the last name.
        for (BspCore.KitInfo k : BspCore.kitsForViews(server)) {
            kits.put(RankSync.cut(k.id(), 64), RankSync.cut(k.name(), 64));
        }
        // Every string and list is capped here so the view packet stays bounded.
        info.replaceAll(line -> RankSync.cut(line.replace('\n', ' ').replace('\r', ' '), 500));
        List<String> groups = new ArrayList<>();
        for (String g : LuckPermsBridge.groupNames()) {
            // Past 500 groups the loop keeps iterating but adds nothing more.
            if (groups.size() < 500) groups.add(RankSync.cut(g, 64));
        }
        List<AdminViewPacket.PrefixRow> prefixes = new ArrayList<>();
        for (PrefixDisplay.Source src : PrefixDisplay.sources(settings, PrefixDisplay.groupPrefixes(), PrefixDisplay.groupSuffixes())) {
            if (prefixes.size() < 500) prefixes.add(new AdminViewPacket.PrefixRow(RankSync.cut(src.key(), 72),
                    RankSync.cut(src.text(), 128), RankSync.cut(src.rankName(), 128)));
        }
        List<AdminViewPacket.FileRow> files = new ArrayList<>();
        for (PrefixImages.FileInfo f : PrefixImages.files()) {
            files.add(new AdminViewPacket.FileRow(RankSync.cut(f.name(), 128), f.width(), f.height(),
                    f.bytes(), f.id(), RankSync.cut(f.problem(), 128)));
        }
        // message has only its newlines flattened before the 500-character cut, whereas info lines
        // also lose carriage returns.
        return new AdminViewPacket(RankSync.settingsTag(settings), holders, rows, detail, info,
                ResetAll.pending(admin.m_20148_()), ResetAll.secondsLeft(admin.m_20148_()),
                RankSync.cut(message.replace('\n', ' '), 500), ok, open, kits, groups, prefixes, files);
    }

    // ──────────────────────────────────────────────────── Player search ────

    /**
     * The search list, online players first and then by points: online players and everyone
     * with progress match by name, and a query that matched nobody falls back to an exact-name
     * lookup.
     */
    public static List<AdminViewPacket.PlayerRow> search(
            MinecraftServer server, String query) {
        // Lower-cased and trimmed once, so every name comparison below is case-insensitive; an
        // empty query matches everyone.
        String q = query.toLowerCase(Locale.ROOT).trim();
        Settings settings = SettingsLedger.settings(server);
        ProgressLedger ledger = ProgressLedger.get(server);
        Map<UUID, AdminViewPacket.PlayerRow> rows = new LinkedHashMap<>();
        // Online players from every level are collected first, carrying rank and points from the
        // ledger when they have progress, and "" and 0 otherwise.
        for (ServerLevel level : server.m_129785_())
            for (ServerPlayer p : level.m_6907_()) {
                String name = p.m_36316_().getName();
                if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)) continue;
                Progress pr = ledger.peek(p.m_20148_());
                rows.put(p.m_20148_(), new AdminViewPacket.PlayerRow(p.m_20148_(), name,
                        pr == null || pr.rank() == null ? "" : pr.rank(),
                        pr == null ? 0 : RankEngine.points(settings, pr), true));
            }
        // Then each ledger entry not already listed as online is added as an offline row when its
        // stored name contains the query.
        ledger.forEach((id, progress) -> {
            if (rows.containsKey(id)) return;
            String offline = Players.offlineName(server, id);
            if (q.isEmpty() || offline.toLowerCase(Locale.ROOT).contains(q)) {
                rows.put(id, new AdminViewPacket.PlayerRow(id, offline,
                        progress.rank() == null ? "" : progress.rank(),
                        RankEngine.points(settings, progress), false));
            }
        });
        // Runs only when nobody matched a non-empty query. A row from find gets no rank and 0
        // points because it did not come from the ledger.
        if (rows.isEmpty() && !q.isEmpty()) {
            Optional<UUID> found = find(server, q);
            found.ifPresent(id -> rows.put(id, new AdminViewPacket.PlayerRow(
                    id, Players.name(server, id), "", 0, false)));
        }
        List<AdminViewPacket.PlayerRow> out = new ArrayList<>(rows.values());
        // Example: A online with 10 points, B offline with 50 and C online with 30 sort as C, A,
        // B, because online status wins over points.
        out.sort((x, y) -> x.online() != y.online() ? (x.online() ? -1 : 1)
                : Long.compare(y.points(), x.points()));
        // The cut happens after sorting, so online players are kept first when there are more than
        // 100 rows.
        return out.size() > MAX_ROWS ? out.subList(0, MAX_ROWS) : out;
    }

    /** One player opened up: every signal count, each ladder and award, and the reward queue size. */
    public static AdminViewPacket.PlayerDetail detail(
            MinecraftServer server, UUID player) {
        Settings settings = SettingsLedger.settings(server);
        Progress p = ProgressLedger.get(server).peek(player);
        // A player with no ledger entry gets a blank Progress, so the detail shows zero counts
        // instead of failing.
        if (p == null) p = new Progress();
        Map<String, Long> counts = new LinkedHashMap<>();
        // One entry per Signal constant in declaration order, including zero counts.
        for (Signal s : Signal.values()) counts.put(s.key(), p.count(s));
        List<AdminViewPacket.LadderLine> ladders = new ArrayList<>();
        for (Ladder l : settings.ladders()) {
            String on = RankEngine.rankOn(settings, l, p);
            ladders.add(new AdminViewPacket.LadderLine(l.name(), on == null ? "" : on,
                    RankEngine.points(settings, l, p), RankEngine.seasonPoints(settings, l, p)));
        }
        List<AdminViewPacket.AwardLine> awards = new ArrayList<>();
        for (Award a : settings.awards()) {
            // Seasonal awards are measured in season points for that award; all others use
            // lifetime points for it.
            long have = a.seasonal() ? RankEngine.seasonPoints(settings, a, p) : RankEngine.points(settings, a, p);
            awards.add(new AdminViewPacket.AwardLine(a.group(), have, p.hasAward(a.group()), p.isAwardTaken(a.group())));
        }
        return new AdminViewPacket.PlayerDetail(player, Players.name(server, player), counts,
                p.bonus(), p.rank() == null ? "" : p.rank(), p.rankedAtMs(), p.pending().size(),
                RankEngine.points(settings, p), RankEngine.seasonPoints(settings, p),
                Players.isOnline(server, player), ladders, awards);
    }

    /** An exact-name lookup that nothing here knew, answered asynchronously the first time. */
    private static Optional<UUID> find(MinecraftServer server, String q) {
        // A cached empty Optional is also returned at once; this is how a lookup still running
        // reports no match until its callback writes the result.
        Optional<UUID> known = LOOKUPS.get(q);
        if (known != null) return known;
        // Clearing everything at 64 entries bounds the cache, but it also forgets no-match
        // placeholders, so those names may be looked up again.
        if (LOOKUPS.size() >= 64) LOOKUPS.clear();
        Optional<UUID> here = Players.findHere(server, q);
        // Only a local miss with the server's lookup object present goes asynchronous; otherwise
        // the local result, found or empty, is cached and returned.
        if (here.isEmpty() && server.m_129927_() != null) {
            LOOKUPS.put(q, Optional.empty()); // remember "no match" while the lookup runs
            try {
                // The callback writes through server.execute, so the HashMap is only touched on
                // the server thread. The answer shows on a later view, such as the admin's next
                // search or refresh.
                server.m_129927_().m_143967_(q, found ->
                        server.execute(() -> LOOKUPS.put(q, found.map(GameProfile::getId))));
            } catch (RuntimeException e) {
                // A failed lookup leaves the empty placeholder cached, so this query keeps
                // returning no match until the cache is next cleared.
                BSPRankUp.LOGGER.debug("profile lookup for '{}' failed: {}", q, e.toString());
            }
            return Optional.empty();
        }
        LOOKUPS.put(q, here);
        return here;
    }

    /**
     * Drops all of one admin's remembered state, including any pending reset-all request; LOOKUPS
     * is shared between admins and left alone.
     */
    public static void forget(UUID admin) {
        SEARCH.remove(admin);
        SELECTED.remove(admin);
        ResetAll.cancel(admin);
    }
}
