// Stand-in for the sports web API https://webws.365scores.com/web and its image host imagecache.365scores.com, used
// only in tests/runs on this machine. Every answer is computed from the data set stubs/data/scores.json: kick-offs
// are placed relative to the moment the stand-in starts, status, minute, score and events follow the clock, and
// tables, brackets, stats and search results are counted from the games. Placeholder images: stubs/data/images.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class ScoresStandIn {
    static final ZoneId DATA_ZONE = ZoneId.of("Africa/Cairo");
    static final String IMAGE_BASE = "https://imagecache.365scores.com";
    static final long MIN = 60_000L;
    static final String[] POSITION = {"", "حارس مرمى", "مدافع", "لاعب وسط", "مهاجم"};
    static final String[] POSITION_GROUP = {"", "حراس المرمى", "الدفاع", "الوسط", "الهجوم"};
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    static final class Team { int id, comp, rank, country; String name, shortName, symbolic, url, venue; List<Ath> squad = new ArrayList<>(); }
    static final class Ath { int id, num, pos, age; boolean starter; String name, shortName, nat; Team team; }
    static final class Ev { String kind; int min, player, other, order; Team side; }
    static final class Game { int id, comp, round, group; Team home, away; long start; List<Ev> events = new ArrayList<>(); List<?> votes, overUnder; }
    /** One player's share of one game, counted from the events seen so far. */
    static final class Line { int goals, pens, assists, yellow, red, minutes, apps; boolean played; double rating, ratingSum; }
    /** One team's row in a table. */
    static final class Row { Team team; int played, won, drawn, lost, goalsFor, against; Row(Team t) { team = t; } int points() { return won * 3 + drawn; } }

    final Map<Integer, Map<String, Object>> comps = new LinkedHashMap<>();
    final Map<Integer, String> countries = new LinkedHashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Integer, Ath> athletes = new LinkedHashMap<>();
    final List<Game> games = new ArrayList<>();
    final List<Map<String, Object>> news = new ArrayList<>();
    final Map<String, Object> images;
    final List<Object> referees;
    final long started;

    public static int start() throws IOException {
        final ScoresStandIn s = new ScoresStandIn(System.currentTimeMillis());
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", s::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "scores-stand-in"); t.setDaemon(true); return t; }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    ScoresStandIn(long now) throws IOException {
        started = now / MIN * MIN;
        Map<String, Object> d = (Map<String, Object>) Json.parse(new String(resource("scores.json"), StandardCharsets.UTF_8));
        for (Object o : (List<?>) d.get("countries")) countries.put(num(((List<?>) o).get(0)), (String) ((List<?>) o).get(1));
        for (Object o : (List<?>) d.get("competitions")) comps.put(num(((Map<?, ?>) o).get("id")), (Map<String, Object>) o);
        for (Object o : (List<?>) d.get("teams")) {
            Map<?, ?> m = (Map<?, ?>) o;
            Team t = new Team();
            t.id = num(m.get("id")); t.comp = num(m.get("comp")); t.rank = num(m.get("popularityRank")); t.country = num(m.get("countryId"));
            t.name = (String) m.get("name"); t.shortName = m.containsKey("shortName") ? (String) m.get("shortName") : t.name;
            t.symbolic = (String) m.get("symbolicName"); t.url = (String) m.get("nameForURL"); t.venue = (String) m.get("venue");
            List<?> squad = (List<?>) m.get("squad");
            for (int i = 0; i < squad.size(); i++) {
                List<?> p = (List<?>) squad.get(i);
                Ath a = new Ath();
                a.id = t.id * 100 + i + 1; a.num = num(p.get(0)); a.pos = num(p.get(1)); a.name = (String) p.get(2); a.age = num(p.get(3));
                a.nat = p.size() > 4 ? (String) p.get(4) : countries.get(t.country);
                String[] w = a.name.split(" ");   // short name: the last word, with a particle such as عبد before it
                int k = w.length > 1 && w[w.length - 2].matches("عبد|بن|أبو|دي|فان") ? w.length - 2 : w.length - 1;
                a.shortName = String.join(" ", Arrays.asList(w).subList(k, w.length));
                a.starter = i < 11; a.team = t;
                t.squad.add(a); athletes.put(a.id, a);
            }
            teams.put(t.id, t);
        }
        LocalDate today = Instant.ofEpochMilli(now).atZone(DATA_ZONE).toLocalDate();
        for (Object o : (List<?>) d.get("games")) {
            Map<?, ?> m = (Map<?, ?>) o;
            Game g = new Game();
            g.id = num(m.get("id")); g.comp = num(m.get("c")); g.round = num(m.get("r")); g.group = m.containsKey("grp") ? num(m.get("grp")) : 0;
            g.home = teams.get(num(m.get("h"))); g.away = teams.get(num(m.get("a")));
            g.start = m.containsKey("m") ? started + num(m.get("m")) * MIN
                    : today.plusDays(num(m.get("d"))).atTime(LocalTime.parse((String) m.get("t"))).atZone(DATA_ZONE).toInstant().toEpochMilli();
            g.votes = (List<?>) m.get("votes"); g.overUnder = (List<?>) m.get("ou");
            List<?> evs = m.containsKey("ev") ? (List<?>) m.get("ev") : List.of();
            for (Object x : evs) {
                List<?> e = (List<?>) x;
                Ev ev = new Ev();
                ev.kind = (String) e.get(0); ev.min = num(e.get(1)); ev.player = num(e.get(2)); ev.other = e.size() > 3 ? num(e.get(3)) : 0;
                ev.side = athletes.get(ev.player).team; ev.order = g.events.size() + 1;
                g.events.add(ev);
            }
            g.events.sort(Comparator.comparingInt(e -> e.min));
            games.add(g);
        }
        games.sort(Comparator.comparingLong(g -> g.start));
        for (Object o : (List<?>) d.get("news")) news.add((Map<String, Object>) o);
        images = (Map<String, Object>) d.get("images");
        referees = (List<Object>) d.get("referees");
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name)) {
            if (in == null) throw new FileNotFoundException(name);
            return in.readAllBytes();
        }
    }

    static int num(Object o) { return ((Number) o).intValue(); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- HTTP

    void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            if (path.startsWith("/web/")) {
                Object r = api(path.substring(4).replaceAll("/+$", ""), query(x.getRequestURI().getRawQuery()), System.currentTimeMillis());
                if (r != null) body = Json.write(r).getBytes(StandardCharsets.UTF_8);
            } else if (images.containsKey(path)) {
                body = resource((String) images.get(path));
                type = "image/png";
            }
            if (body == null) x.sendResponseHeaders(404, -1);
            else {
                x.getResponseHeaders().set("Content-Type", type);
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
        } catch (RuntimeException e) {
            x.sendResponseHeaders(400, -1);
        } finally {
            x.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static ZoneId zone(String name) {
        try { return ZoneId.of(name); } catch (RuntimeException e) { return DATA_ZONE; }
    }

    /** The answer to one API path (without "/web" and the trailing slash), or null for 404. */
    Object api(String path, Map<String, String> q, long now) {
        ZoneId tz = zone(q.get("timezoneName"));
        switch (path) {
            case "/game": {
                Game g = gameById(q.get("gameId"));
                return g == null ? null : obj("game", gameJson(g, now, tz, true));
            }
            case "/games/results": case "/games/fixtures": return gameList(q, path.endsWith("results"), now, tz);
            case "/games/h2h": return h2h(gameById(q.get("gameId")), now, tz);
            case "/standings": return standings(q.get("competitions"), now);
            case "/brackets": return brackets(q.get("competitions"), now, tz);
            case "/stats": return stats(q, now);
            case "/athletes": return athlete(q.get("athletes"), now, tz);
            case "/competitors": return team(q.get("competitors"));
            case "/squads": return squad(q.get("competitors"));
            case "/search": return search(q.get("query"), now);
            case "/news": return news(q.get("competitions"), tz);
            case "/games/allscores": return window(q, now, tz);
            default: return null;
        }
    }

    Game gameById(String id) {
        for (Game g : games) if (String.valueOf(g.id).equals(id)) return g;
        return null;
    }

    // ---------------------------------------------------------------- the clock

    static int statusGroup(Game g, long now) {
        long e = now - g.start;
        return e < 0 ? 2 : e < 110 * MIN ? 3 : 4;
    }

    /** The match minute: first half 1..45, a 15 minute break at 45, second half 46..90, then added time. */
    static int minute(Game g, long now) {
        long e = (now - g.start) / MIN;
        if (e < 0) return -1;
        if (e >= 110) return 999;
        return (int) (e < 45 ? e + 1 : e < 60 ? 45 : Math.min(90, e - 14));
    }

    static List<Ev> seen(Game g, long now) {
        int m = minute(g, now);
        List<Ev> out = new ArrayList<>();
        for (Ev e : g.events) if (e.min <= m) out.add(e);
        return out;
    }

    static boolean isGoal(Ev e) { return e.kind.equals("g") || e.kind.equals("p"); }

    static int goals(Game g, Team t, long now) {
        int n = 0;
        for (Ev e : seen(g, now)) if (isGoal(e) && e.side == t) n++;
        return n;
    }

    /** Each player's line in a game so far: minutes from the lineup, substitutions and red cards. */
    Map<Integer, Line> lines(Game g, long now) {
        Map<Integer, Line> out = new LinkedHashMap<>();
        int sg = statusGroup(g, now);
        if (sg < 3) return out;
        int end = Math.min(90, minute(g, now));
        Map<Integer, Integer> in = new HashMap<>(), off = new HashMap<>();
        for (Team t : new Team[]{g.home, g.away}) for (Ath a : t.squad) { out.put(a.id, new Line()); if (a.starter) in.put(a.id, 0); }
        for (Ev e : seen(g, now)) {
            Line l = out.get(e.player);
            switch (e.kind) {
                case "g": case "p": l.goals++; if (e.kind.equals("p")) l.pens++; if (e.other > 0) out.get(e.other).assists++; break;
                case "y": l.yellow++; break;
                case "r": l.red++; off.put(e.player, e.min); break;
                case "s": in.put(e.player, e.min); off.put(e.other, e.min); break;
                default:
            }
        }
        for (Map.Entry<Integer, Line> en : out.entrySet()) {
            Line l = en.getValue();
            Integer from = in.get(en.getKey());
            if (from == null) continue;
            l.played = true;
            l.minutes = Math.max(0, off.getOrDefault(en.getKey(), end) - from);
            double r = 6.0 + (l.minutes >= 45 ? 0.5 : 0) + l.goals + 0.6 * l.assists - 0.3 * l.yellow - 1.5 * l.red + (en.getKey() * 7 % 5) / 10.0;
            l.rating = Math.round(Math.max(3, Math.min(10, r)) * 10) / 10.0;
        }
        return out;
    }

    // ---------------------------------------------------------------- games

    String compName(int comp) { return (String) comps.get(comp).get("name"); }

    String compDisplay(int comp) { return countries.get(num(comps.get(comp).get("countryId"))) + ", " + compName(comp); }

    String roundName(Game g) {
        List<?> stages = (List<?>) comps.get(g.comp).get("stages");
        if (stages == null) return "الجولة";   // the number travels in roundNum
        for (Object s : stages) if (num(((List<?>) s).get(0)) == g.round) return (String) ((List<?>) s).get(1);
        return "";
    }

    Map<String, Object> competitor(Team t) {
        return obj("id", t.id, "name", t.name, "shortName", t.shortName, "symbolicName", t.symbolic, "nameForURL", t.url,
                "countryId", t.country, "sportId", 1, "popularityRank", t.rank);
    }

    Map<String, Object> gameJson(Game g, long now, ZoneId tz, boolean full) {
        int sg = statusGroup(g, now), min = minute(g, now);
        long e = (now - g.start) / MIN;
        Map<String, Object> m = obj("id", g.id, "competitionId", g.comp, "competitionDisplayName", compDisplay(g.comp),
                "roundNum", g.round, "roundName", roundName(g), "startTime", iso(g.start, tz), "statusGroup", sg,
                "statusText", sg == 2 ? "لم تبدأ" : sg == 4 ? "انتهت" : e < 45 ? "الشوط الأول" : e < 60 ? "استراحة" : "الشوط الثاني",
                "gameTimeDisplay", sg == 3 ? min + "'" : null, "hasStandings", hasStandings(g));
        int hs = goals(g, g.home, now), as = goals(g, g.away, now);
        Map<String, Object> home = competitor(g.home), away = competitor(g.away);
        home.put("score", sg >= 3 ? hs : -1); away.put("score", sg >= 3 ? as : -1);
        if (sg == 4) { home.put("isWinner", hs > as); away.put("isWinner", as > hs); }
        m.put("homeCompetitor", home); m.put("awayCompetitor", away);
        if (!full) return m;
        Map<Integer, Line> lines = lines(g, now);
        List<Object> members = new ArrayList<>();
        for (Team t : new Team[]{g.home, g.away}) {
            List<Object> lineup = new ArrayList<>();
            int[] count = new int[5];
            for (Ath a : t.squad) {
                if (a.starter) count[a.pos]++;
                Line l = lines.get(a.id);
                lineup.add(obj("id", a.id, "status", a.starter ? 1 : 2, "position", obj("id", a.pos),
                        "ranking", l != null && l.played ? l.rating : null));
                members.add(obj("id", a.id, "athleteId", a.id, "competitorId", t.id, "name", a.name, "shortName", a.shortName, "jerseyNumber", a.num));
            }
            (t == g.home ? home : away).put("lineups",
                    obj("formation", count[2] + "-" + count[3] + "-" + count[4], "members", lineup));
        }
        m.put("members", members);
        m.put("venue", obj("name", g.home.venue));
        m.put("officials", List.of(obj("name", referees.get(g.id % referees.size()))));
        if (sg >= 3) {
            List<Object> evs = new ArrayList<>();
            for (Ev ev : seen(g, now)) {
                Map<String, Object> type = ev.kind.equals("s") ? obj("id", 1000, "name", "تبديل")
                        : ev.kind.equals("y") ? obj("id", 2, "name", "بطاقة صفراء") : ev.kind.equals("r") ? obj("id", 3, "name", "بطاقة حمراء")
                        : obj("id", 1, "name", "هدف", "subTypeName", ev.kind.equals("p") ? "ضربة جزاء" : "");
                evs.add(obj("order", ev.order, "competitorId", ev.side.id, "gameTime", ev.min, "addedTime", 0, "eventType", type,
                        "playerId", ev.player, "extraPlayers", ev.other > 0 ? List.of(ev.other) : null));
            }
            m.put("events", evs);
            m.put("topPerformers", obj("categories", List.of(obj("name", "أفضل لاعب في الماتش",
                    "homePlayer", performer(g.home, lines), "awayPlayer", performer(g.away, lines)))));
        }
        List<Object> preds = new ArrayList<>();
        if (g.votes != null) preds.add(prediction(1, g.votes));
        if (g.overUnder != null) preds.add(prediction(3, g.overUnder));
        if (!preds.isEmpty()) m.put("promotedPredictions", obj("predictions", preds));
        return m;
    }

    Map<String, Object> performer(Team t, Map<Integer, Line> lines) {
        Ath best = null;
        for (Ath a : t.squad) if (lines.get(a.id).played && (best == null || lines.get(a.id).rating > lines.get(best.id).rating)) best = a;
        if (best == null) return null;
        Line l = lines.get(best.id);
        return obj("name", best.name, "shortName", best.shortName, "positionName", POSITION[best.pos],
                "stats", List.of(obj("name", "التقييم", "value", String.valueOf(l.rating)), obj("name", "أهداف", "value", String.valueOf(l.goals)),
                        obj("name", "دقائق", "value", String.valueOf(l.minutes))));
    }

    /** Crowd votes as percentages (the last option takes the rounding rest). */
    static Map<String, Object> prediction(int type, List<?> votes) {
        int total = 0, used = 0;
        for (Object v : votes) total += num(v);
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < votes.size(); i++) {
            int pct = i == votes.size() - 1 ? 100 - used : Math.round(num(votes.get(i)) * 100f / total);
            used += pct;
            options.add(obj("num", i + 1, "vote", obj("percentage", pct)));
        }
        return obj("type", type, "totalVotes", total, "options", options);
    }

    static String iso(long ms, ZoneId tz) { return Instant.ofEpochMilli(ms).atZone(tz).format(ISO); }

    static List<Integer> ids(String list) {
        List<Integer> out = new ArrayList<>();
        if (list != null) for (String s : list.split(",")) if (!s.isBlank()) out.add(Integer.parseInt(s.trim()));
        return out;
    }

    /** Results (newest first) or fixtures (soonest first) of teams or competitions. */
    Object gameList(Map<String, String> q, boolean results, long now, ZoneId tz) {
        List<Integer> byTeam = ids(q.get("competitors")), byComp = ids(q.get("competitions"));
        if (byTeam.isEmpty() && byComp.isEmpty()) return null;
        for (int id : byTeam) if (!teams.containsKey(id)) return null;
        for (int id : byComp) if (!comps.containsKey(id)) return null;
        List<Object> out = new ArrayList<>();
        for (Game g : games) {
            if (!byTeam.contains(g.home.id) && !byTeam.contains(g.away.id) && !byComp.contains(g.comp)) continue;
            if ((statusGroup(g, now) == 4) == results) out.add(gameJson(g, now, tz, false));
        }
        if (results) Collections.reverse(out);
        return obj("games", out);
    }

    Object h2h(Game g, long now, ZoneId tz) {
        if (g == null) return null;
        List<Object> earlier = new ArrayList<>();
        for (Game o : games)
            if (o != g && o.start < g.start && statusGroup(o, now) == 4
                    && (o.home == g.home && o.away == g.away || o.home == g.away && o.away == g.home)) earlier.add(0, gameJson(o, now, tz, false));
        Map<String, Object> m = gameJson(g, now, tz, false);
        m.put("h2hGames", earlier);
        return obj("game", m);
    }

    /** All games that kick off on the days from startDate to endDate (both inclusive, in the asked time zone). */
    Object window(Map<String, String> q, long now, ZoneId tz) {
        long from = day(q.get("startDate"), tz, 0), to = day(q.get("endDate"), tz, 1);
        List<Object> out = new ArrayList<>();
        for (Game g : games) if (g.start >= from && g.start < to) out.add(gameJson(g, now, tz, false));
        return obj("games", out);
    }

    static long day(String s, ZoneId tz, int plus) {
        return LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/yyyy")).plusDays(plus).atStartOfDay(tz).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- tables and brackets

    /** Whether a game counts in a table: every league game, and a cup's games of its group stage. */
    boolean hasStandings(Game g) {
        Map<String, Object> c = comps.get(g.comp);
        return !c.containsKey("stages") || num(c.getOrDefault("groupStage", 0)) == g.round;
    }

    /** The table of a league, or of one group of a cup's group stage, from its finished games: points, goal difference, goals for, then name. */
    List<Row> table(int comp, int group, long now) {
        Map<Integer, Row> rows = new LinkedHashMap<>();
        for (Team t : teams.values()) if (t.comp == comp && group == 0) rows.put(t.id, new Row(t));
        for (Game g : games) {
            if (g.comp != comp || g.group != group || !hasStandings(g)) continue;
            for (Team t : new Team[]{g.home, g.away}) rows.computeIfAbsent(t.id, k -> new Row(t));   // a group's teams are those of its games
            if (statusGroup(g, now) != 4) continue;
            int hs = goals(g, g.home, now), as = goals(g, g.away, now);
            count(rows.get(g.home.id), hs, as);
            count(rows.get(g.away.id), as, hs);
        }
        List<Row> out = new ArrayList<>(rows.values());
        out.sort(Comparator.comparingInt((Row r) -> -r.points()).thenComparingInt(r -> r.against - r.goalsFor)
                .thenComparingInt(r -> -r.goalsFor).thenComparing(r -> r.team.name));
        return out;
    }

    static void count(Row r, int own, int other) {
        r.played++; r.goalsFor += own; r.against += other;
        if (own > other) r.won++; else if (own == other) r.drawn++; else r.lost++;
    }

    Object standings(String id, long now) {
        int comp = compId(id);
        if (comp < 0) return null;
        Map<String, Object> c = comps.getOrDefault(comp, Map.of());
        List<Object> rows = new ArrayList<>(), dests = new ArrayList<>();
        List<?> zones = (List<?>) c.getOrDefault("destinations", List.of());
        for (Object z : zones) dests.add(obj("num", ((List<?>) z).get(0), "color", ((List<?>) z).get(1), "name", ((List<?>) z).get(2)));
        Set<Integer> groups = new TreeSet<>(c.containsKey("stages") ? Set.of() : Set.of(0));   // a league's one table, or a cup's groups
        for (Game g : games) if (g.comp == comp && hasStandings(g)) groups.add(g.group);
        for (int group : groups) {
            int pos = 0;
            for (Row r : table(comp, group, now)) {
                pos++;
                Object dest = null;
                for (Object z : zones) if (pos >= num(((List<?>) z).get(3)) && pos <= num(((List<?>) z).get(4))) dest = ((List<?>) z).get(0);
                rows.add(obj("competitor", competitor(r.team), "position", pos, "gamePlayed", r.played, "gamesWon", r.won, "gamesEven", r.drawn,
                        "gamesLost", r.lost, "for", r.goalsFor, "against", r.against, "ratio", r.goalsFor - r.against, "points", r.points(),
                        "destinationNum", dest, "groupNum", group > 0 ? group : null));
            }
        }
        return obj("standings", List.of(obj("competitionId", comp, "displayName", c.get("name"), "rows", rows, "destinations", dests)));
    }

    /** The knockout stages of a cup (not its group stage): one group per tie (games' "grp"), legs in time order. */
    @SuppressWarnings("unchecked")
    Object brackets(String id, long now, ZoneId tz) {
        Map<String, Object> c = comps.get(compId(id));
        if (c == null) return null;
        if (!c.containsKey("stages")) return obj("brackets", List.of());
        int comp = num(c.get("id"));
        int current = -1;
        for (Game g : games) if (g.comp == comp && statusGroup(g, now) != 4) { current = g.round; break; }
        List<Object> stages = new ArrayList<>();
        Map<Integer, Integer> groupOf = new HashMap<>(), prevGroupOf = new HashMap<>();
        List<?> defs = (List<?>) c.get("stages");
        for (Object s : defs) {
            int stage = num(((List<?>) s).get(0));
            if (stage == num(c.getOrDefault("groupStage", 0))) continue;
            Map<Integer, Map<String, Object>> groups = new TreeMap<>();
            for (Game g : games) {
                if (g.comp != comp || g.round != stage) continue;
                Map<String, Object> grp = groups.get(g.group);
                if (grp == null) {
                    List<Object> parts = new ArrayList<>();
                    for (Team t : new Team[]{g.home, g.away}) {
                        parts.add(obj("competitorId", t.id, "name", t.name,
                                "originStageNum", prevGroupOf.containsKey(t.id) ? stage - 1 : null, "originGroupNum", prevGroupOf.get(t.id)));
                        groupOf.put(t.id, g.group);
                    }
                    grp = obj("num", g.group, "name", ((List<?>) s).get(1) + (defs.indexOf(s) < defs.size() - 1 ? " " + g.group : ""),
                            "participants", parts, "games", new ArrayList<>());
                    groups.put(g.group, grp);
                }
                ((List<Object>) grp.get("games")).add(obj("gameId", g.id, "startTime", iso(g.start, tz), "game", gameJson(g, now, tz, false)));
            }
            prevGroupOf = groupOf; groupOf = new HashMap<>();
            stages.add(obj("num", stage, "name", ((List<?>) s).get(1), "hasStandings", false,
                    "isCurrentStage", stage == current || current < 0 && defs.indexOf(s) == defs.size() - 1, "groups", new ArrayList<>(groups.values())));
        }
        return obj("brackets", List.of(obj("isCurrentSeason", true, "stages", stages)));
    }

    // ---------------------------------------------------------------- players, teams, search, news

    /** Per player sums over the started games a filter keeps. */
    Map<Integer, Line> totals(Predicate<Game> keep, long now) {
        Map<Integer, Line> out = new LinkedHashMap<>();
        for (Game g : games) {
            if (!keep.test(g)) continue;
            for (Map.Entry<Integer, Line> en : lines(g, now).entrySet()) {
                Line l = en.getValue(), t = out.computeIfAbsent(en.getKey(), k -> new Line());
                t.goals += l.goals; t.pens += l.pens; t.assists += l.assists; t.yellow += l.yellow; t.red += l.red; t.minutes += l.minutes;
                if (l.played) { t.apps++; t.ratingSum += l.rating; }
            }
        }
        return out;
    }

    Team teamById(String id) { return id != null && id.matches("\\d+") ? teams.get(Integer.parseInt(id)) : null; }

    Ath athleteById(String id) { return id != null && id.matches("\\d+") ? athletes.get(Integer.parseInt(id)) : null; }

    /** A competition id, or -1 when malformed; a well-formed id that the data set lacks is a competition with nothing in it. */
    static int compId(String id) { return id != null && id.matches("\\d+") ? Integer.parseInt(id) : -1; }

    /** Goals (table 1) and assists (table 3) of a competition or of one team, counted from the events. */
    Object stats(Map<String, String> q, long now) {
        int comp = compId(q.get("competitions"));
        Team team = teamById(q.get("competitors"));
        if (comp < 0 && team == null) return null;
        Map<Integer, Line> sums = totals(g -> comp >= 0 ? g.comp == comp : g.home == team || g.away == team, now);
        List<Object> goalRows = new ArrayList<>(), assistRows = new ArrayList<>(), competitors = new ArrayList<>();
        List<Integer> order = new ArrayList<>(sums.keySet());
        order.removeIf(id -> team != null && athletes.get(id).team != team);
        order.sort(Comparator.comparingInt((Integer id) -> -sums.get(id).goals).thenComparingInt(id -> -sums.get(id).assists).thenComparingInt(id -> id));
        for (int id : order) if (sums.get(id).goals > 0) goalRows.add(statRow(id, List.of(obj("typeId", 1, "value", String.valueOf(sums.get(id).goals)),
                obj("typeId", 10, "value", String.valueOf(sums.get(id).pens)))));
        order.sort(Comparator.comparingInt((Integer id) -> -sums.get(id).assists).thenComparingInt(id -> id));
        for (int id : order) if (sums.get(id).assists > 0) assistRows.add(statRow(id, List.of(obj("typeId", 2, "value", String.valueOf(sums.get(id).assists)))));
        for (Team t : teams.values()) if (team != null ? t == team : t.comp == comp || plays(t, comp)) competitors.add(competitor(t));
        return obj("stats", obj("athletesStats", obj("tables", List.of(obj("id", 1, "rows", goalRows), obj("id", 3, "rows", assistRows)))),
                "competitors", competitors);
    }

    boolean plays(Team t, int comp) {
        for (Game g : games) if (g.comp == comp && (g.home == t || g.away == t)) return true;
        return false;
    }

    Map<String, Object> statRow(int id, List<Object> stats) {
        Ath a = athletes.get(id);
        return obj("entity", obj("id", a.id, "name", a.name, "shortName", a.shortName, "competitorId", a.team.id), "stats", stats);
    }

    /** One athlete: club, position, age, nationality, totals per competition and the last games played. */
    Object athlete(String id, long now, ZoneId tz) {
        Ath a = athleteById(id);
        if (a == null) return null;
        List<Object> highlights = new ArrayList<>(), last = new ArrayList<>();
        for (int comp : comps.keySet()) {
            if (!plays(a.team, comp)) continue;
            Line l = totals(g -> g.comp == comp, now).get(a.id);
            if (l == null || l.apps == 0 && l.goals == 0) continue;
            List<Object> st = new ArrayList<>(List.of(obj("type", 5, "value", String.valueOf(l.apps)), obj("type", 1, "value", String.valueOf(l.goals)),
                    obj("type", 2, "value", String.valueOf(l.assists)), obj("type", 3, "value", String.valueOf(l.yellow)),
                    obj("type", 4, "value", String.valueOf(l.red)), obj("type", 222, "value", String.valueOf(l.minutes))));
            if (l.apps > 0) st.add(obj("type", 54, "value", String.valueOf(Math.round(l.ratingSum / l.apps * 10) / 10.0)));
            highlights.add(obj("name", compName(comp), "stats", st));
        }
        for (int i = games.size() - 1; i >= 0 && last.size() < 5; i--) {
            Game g = games.get(i);
            if (g.home != a.team && g.away != a.team) continue;
            Line l = lines(g, now).get(a.id);
            if (l == null || !l.played) continue;
            last.add(obj("game", gameJson(g, now, tz, false), "athleteStats", List.of(obj("type", 229, "value", String.valueOf(l.minutes)),
                    obj("type", 0, "value", String.valueOf(l.rating)))));
        }
        Map<String, Object> pos = obj("id", a.pos, "name", POSITION[a.pos]);
        return obj("athletes", List.of(obj("id", a.id, "name", a.name, "age", a.age, "nationalityName", a.nat,
                "clubId", a.team.id, "position", pos, "formationPosition", pos, "highlightStats", highlights,
                "lastMatches", obj("games", last))), "competitors", List.of(competitor(a.team)));
    }

    Object team(String id) {
        Team t = teamById(id);
        if (t == null) return null;
        Map<String, Object> m = competitor(t);
        m.put("mainCompetitionId", t.comp);
        return obj("competitors", List.of(m), "countries", List.of(obj("id", t.country, "name", countries.get(t.country))));
    }

    Object squad(String id) {
        Team t = teamById(id);
        if (t == null) return null;
        List<Object> positions = new ArrayList<>(), people = new ArrayList<>();
        for (int p = 1; p < POSITION.length; p++) positions.add(obj("id", p, "name", POSITION[p], "title", POSITION_GROUP[p], "isStaff", false));
        for (Ath a : t.squad) {
            Map<String, Object> pos = obj("id", a.pos, "name", POSITION[a.pos]);
            people.add(obj("id", a.id, "name", a.name, "jerseyNum", a.num, "position", pos, "formationPosition", pos));
        }
        return obj("squads", List.of(obj("positions", positions, "athletes", people)));
    }

    /** SearchScreen's normalisation: lower case, no diacritics or tatweel, one alef, ة as ه, ى as ي. */
    static String norm(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toLowerCase(Locale.US).toCharArray()) {
            if (c >= 0x064B && c <= 0x065F || c == 0x0640) continue;
            b.append(c == 'أ' || c == 'إ' || c == 'آ' || c == 'ٱ' ? 'ا' : c == 'ة' ? 'ه' : c == 'ى' ? 'ي' : c);
        }
        return b.toString().trim();
    }

    static boolean matches(String q, Object... names) {
        for (Object n : names) if (n != null && norm(n.toString().replace('-', ' ')).contains(q)) return true;
        return false;
    }

    Object search(String query, long now) {
        String q = norm(query == null ? "" : query);
        if (q.isEmpty()) return null;
        List<Map<String, Object>> found = new ArrayList<>(), clubs = new ArrayList<>(), people = new ArrayList<>();
        for (Map<String, Object> c : comps.values())
            if (matches(q, c.get("name"), c.get("nameForURL")))
                found.add(obj("id", c.get("id"), "name", c.get("name"), "nameForURL", c.get("nameForURL"), "countryId", c.get("countryId"),
                        "sportId", 1, "popularityRank", c.get("popularityRank")));
        for (Team t : teams.values()) if (matches(q, t.name, t.shortName, t.url)) clubs.add(competitor(t));
        Map<Integer, Line> sums = totals(g -> true, now);
        for (Ath a : athletes.values())
            if (matches(q, a.name, a.shortName))
                people.add(obj("id", a.id, "name", a.name, "shortName", a.shortName, "sportId", 1, "clubName", a.team.name,
                        "popularityRank", a.team.rank / 10 + sums.get(a.id).goals * 5));
        Comparator<Map<String, Object>> byRank = Comparator.comparingInt(m -> -num(m.get("popularityRank")));
        found.sort(byRank); clubs.sort(byRank); people.sort(byRank);
        List<Object> ctry = new ArrayList<>();
        for (Map.Entry<Integer, String> c : countries.entrySet()) ctry.add(obj("id", c.getKey(), "name", c.getValue()));
        return obj("countries", ctry, "competitions", found, "competitors", clubs, "athletes", people);
    }

    /** The news items (newest first), all of them or those tagged with one competition; an item keeps its id everywhere. */
    Object news(String comp, ZoneId tz) {
        Integer c = comp == null ? null : compId(comp);
        if (c != null && c < 0) return null;
        List<Map<String, Object>> items = new ArrayList<>(news);
        items.sort(Comparator.comparingInt(n -> -num(n.get("min"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : items) {
            List<?> tags = (List<?>) n.get("comps");
            if (c != null && !tags.contains(c.longValue())) continue;
            out.add(obj("id", n.get("id"), "title", n.get("title"), "url", "https://www.365scores.com/ar/news/" + n.get("id"),
                    "image", n.containsKey("image") ? IMAGE_BASE + n.get("image") : null,
                    "publishDate", iso(started + num(n.get("min")) * MIN, tz)));
        }
        return obj("news", out);
    }
}
