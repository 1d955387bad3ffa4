/*
 * Builds the home screen straight into the activity's content view, then fills its scrolling body
 * from shared fields that render() reads in full each time. load() first shows a loading state,
 * asks ThemeKit.Scores365 for today's games, and, when the favResults preference is on, starts a
 * background thread that fetches the last finished game of each saved favourite team. Both
 * callbacks return on the main thread, write games/error or favs, and re-render. The gen counter
 * ties each callback to the load that started it, so a pull-to-refresh or retry makes older
 * replies drop themselves. Tapping a row, an entry button or a bottom tab opens another screen.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الرئيسية: ماتشات النهاردة، كارت نتايج الفرق المفضلة، ومداخل البحث والإشعارات والبطولة والحساب.
 * بتتحط بـ setContentView عشان الشاشات اللي بتفتح فوقها ترجّعها زي ما هي.
 */
public class HomeScreen {

    /**
     * Base of the results endpoint that loadFavs queries once per favourite team.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    /**
     * Scale applied to every size on this screen: dp(20) asks ThemeKit.dp for 18, and tx(…, 15, …)
     * asks for 13.5 sp.
     */
    private static final float S = 0.9f;

    private final Activity act;
    /**
     * Carries the favourites thread's result back to the main thread, where the views and fields
     * may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private ThemeKit.PullLayout pull;

    /**
     * Raised by each load(); a callback whose captured value no longer matches belongs to an older
     * load.
     */
    private int gen = 0;
    /**
     * Together with games and error, picks which branch render() shows for today's section.
     */
    private boolean loading = false;
    private String error = null;
    private List<JSONObject> games = null;          // null = لسه ما اتحمّلش
    /**
     * Replaced as a whole by loadFavs and emptied when the preference is off; an empty list hides
     * the favourites card.
     */
    private final List<Object[]> favs = new ArrayList<>(); // {اسم الفريق, آخر ماتش خلص}

    private HomeScreen(Activity act) { this.act = act; }

    public static void show(Activity act) { new HomeScreen(act).build(); }

    /**
     * Returns the device zone only when it looks like Region/City or Region/City/Sub, for example
     * "America/Argentina/Buenos_Aires". Null, Etc/ ids, anything containing GMT or UTC, and any
     * other shape fall back to a fixed zone. The id goes into a query string unencoded, and the
     * pattern admits only letters, '_', '-' and '/'.
     */
    private static String tzId() {
        String id = TimeZone.getDefault().getID();
        if (id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0 || id.indexOf("UTC") >= 0
                || !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return id;
    }

    /**
     * Scales by S before the density conversion, so every spacing on this screen is 90% of the
     * given value.
     */
    private int dp(float d) { return ThemeKit.dp(act, d * S); }
    private TextView tx(String s, float sp, int c, boolean b) { return ThemeKit.text(act, s, sp * S, c, b); }
    /**
     * The margin is in pixels, which is why callers pass dp(...) rather than raw numbers.
     */
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; return lp;
    }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    private SharedPreferences prefs(String name) { return act.getSharedPreferences(name, Context.MODE_PRIVATE); }

    /**
     * body and pull must both be assigned before load(false) runs, because render() and the load
     * callback write into them.
     */
    private void build() {
        ThemeKit.edgeToEdge(act);
        FrameLayout root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout col = vbox();

        LinearLayout head = vbox();
        // The top padding adds the status bar height, since edgeToEdge lets content draw under it.
        head.setPadding(dp(20), ThemeKit.statusBarH(act) + dp(6), dp(20), 0);
        TextView title = tx("الرئيسية", 23, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START);
        head.addView(title, full(0));
        TextView date = tx(ShareCard.dateText(System.currentTimeMillis()), 14, 0xFF8A97B5, false);
        date.setGravity(Gravity.START);
        head.addView(date, full(dp(2)));
        LinearLayout entries = hbox();
        String[] labels = {"بحث", "الإشعارات", "البطولة", "حسابي"};
        // Each entry gets weight 1, so the entries split the row equally, with an 8 dp gap before
        // every entry but the first.
        for (int i = 0; i < labels.length; i++) {
            final int which = i;
            TextView b = tx(labels[i], 12.5f, 0xFF00E676, true);
            b.setPadding(0, dp(9), 0, dp(9));
            b.setBackground(ThemeKit.box(act, 0xFF131C30, 16, 0xFF1C2438, 1));
            b.setClickable(true); ThemeKit.press(b);
            // which is the captured loop index: 0 opens search, 1 notifications, 2 the tournament,
            // and any other value the profile.
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (which == 0) SearchScreen.show(act);
                else if (which == 1) NotificationsScreen.show(act);
                else if (which == 2) TournamentScreen.show(act);
                else ProfileScreen.show(act);
            }});
            ThemeKit.rowAdd(entries, b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), i > 0 ? dp(8) : 0);
        }
        head.addView(entries, full(dp(14)));
        col.addView(head, full(0));

        ScrollView scroll = new ScrollView(act);
        // Lets the body stretch to the viewport height even when it holds only a short state box.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = vbox();
        body.setPadding(dp(20), dp(4), dp(20), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The pull layout wraps the scroll view; a pull calls load(true), which forces a fresh
        // request.
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() { public void onRefresh() { load(true); } });
        // Zero height with weight 1 gives the pull area all the height left between the header and
        // the bottom bar.
        col.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Home is tab 0: its own tap does nothing, the others go where the other tabs send them.
        col.addView(new ThemeKit.BottomNav(act, 0, new ThemeKit.BottomNav.Listener() {
            public void onTab(int index) {
                if (index == 1) ThemeKit.open(act, "com.talberen.maak.StandingsActivity", null, null, true);
                else if (index == 2) TopScorersScreen.show(act);
                else if (index == 3) ThemeKit.open(act, "com.talberen.maak.NewsActivity", null, null, true);
                else if (index == 4) ThemeKit.open(act, "com.talberen.maak.PredictionsActivity", null, null, true);
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applied once to the whole tree here; render() applies it again to the body rows it
        // creates later.
        ThemeKit.rtl(root);
        act.setContentView(root);
        load(false);
    }

    // ---------- التحميل ----------

    private void load(boolean force) {
        // A newer load (pull or retry) makes every callback of an older one drop itself.
        final int my = ++gen;
        // Read on every load, so turning the setting off takes effect on the next refresh.
        final boolean favOn = prefs("talberen_prefs").getBoolean("favResults", false);
        if (!favOn) favs.clear();
        loading = true; error = null;
        // On a refresh after a successful load, games is not null, so the old list stays on screen
        // instead of the spinner.
        render();
        // The window runs from local midnight to one millisecond before the next midnight, for
        // example 00:00:00.000 to 23:59:59.999. Adding a calendar day keeps this right on 23- and
        // 25-hour days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        final long from = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        final long to = c.getTimeInMillis() - 1;
        final boolean byRank = "importance".equals(prefs("talberen_prefs").getString("order", "time"));
        ThemeKit.Scores365.games(act, from, to, force, new ThemeKit.Callback() {
            public void done(boolean ok, Object result, String err) {
                // A stale reply does not call pull.done(); the newer load's reply does.
                if (my != gen || act.isFinishing()) return;
                loading = false;
                // Null when the request failed, the result is not a JSONObject, or it has no
                // "games" array.
                JSONArray arr = ok && result instanceof JSONObject ? ((JSONObject) result).optJSONArray("games") : null;
                // On failure, games keeps its previous value, so the error text appears only if no
                // list was ever loaded.
                if (arr != null) {
                    games = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject g = arr.optJSONObject(i);
                        // The feed goes by whole days of the zone it is asked in, which need not
                        // be the device's: only kick-offs within the device's today stay.
                        long t = g == null ? 0 : ThemeKit.parseIso(g.optString("startTime"));
                        // A null entry gets t = 0, which is below from, so the && stops before g
                        // is dereferenced. The filter also guarantees that every kept game has
                        // both competitors, which rank() and matchRow rely on.
                        if (t >= from && t <= to && g.optJSONObject("homeCompetitor") != null
                                && g.optJSONObject("awayCompetitor") != null) games.add(g);
                    }
                    // «الأهم»: the higher the two teams' popularityRank together, the bigger the
                    // match; equal ranks, and the "time" order, go by kick-off.
                    Collections.sort(games, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            // Arguments are reversed, so ranks go high to low: a pair summing to
                            // 120 comes before one summing to 80. A zero d, or the time order,
                            // falls through to the earlier kick-off first.
                            int d = byRank ? Integer.compare(rank(b), rank(a)) : 0;
                            return d != 0 ? d : Long.compare(ThemeKit.parseIso(a.optString("startTime")),
                                    ThemeKit.parseIso(b.optString("startTime")));
                        }
                    });
                } else {
                    // A null err from the callback still gets a generic message, so the error
                    // branch always has text to show.
                    error = err != null ? err : "مش قادر أجيب البيانات";
                }
                render();
                // Ends the refresh indicator only after the new content is rendered.
                pull.done();
            }
        });
        // Runs alongside the games request under the same generation, so a newer load discards
        // both.
        if (favOn) loadFavs(my);
    }

    /**
     * A missing popularityRank counts as 0 in the sum.
     */
    private static int rank(JSONObject g) {
        return g.optJSONObject("homeCompetitor").optInt("popularityRank")
                + g.optJSONObject("awayCompetitor").optInt("popularityRank");
    }

    /** آخر نتيجة خلصت لكل فريق مفضل (talberen_fav t_<id> = {id,name}). */
    private void loadFavs(final int my) {
        final List<Object[]> teams = new ArrayList<>();
        SharedPreferences fp = prefs("talberen_fav");
        List<String> keys = new ArrayList<>(fp.getAll().keySet());
        // Sorting the key strings keeps the card order stable between loads, though it is text
        // order: "t_10" comes before "t_9".
        Collections.sort(keys);
        for (String k : keys) {
            if (!k.startsWith("t_")) continue;
            int id = 0; String name = "";
            // A non-numeric suffix leaves id at 0, so the entry is dropped unless its JSON carries
            // an id.
            try { id = Integer.parseInt(k.substring(2)); } catch (Exception ignored) {}
            // The JSON id, when there is one, overrides the key's suffix (as FavoritesScreen reads it).
            try {
                // An empty or malformed value throws and is ignored, leaving the suffix id and an
                // empty name.
                JSONObject o = new JSONObject(fp.getString(k, ""));
                id = o.optInt("id", id); name = o.optString("name");
            } catch (Exception ignored) {}
            if (id > 0) teams.add(new Object[]{id, name});
        }
        // The teams are fetched one after another on a single thread, and found is filled there
        // and not shared until the post.
        new Thread(new Runnable() { public void run() {
            final List<Object[]> found = new ArrayList<>();
            for (Object[] team : teams) {
                int id = (Integer) team[0]; String name = (String) team[1];
                JSONObject res = getJson(BASE + "/games/results/?competitors=" + id
                        + "&appTypeId=5&langId=27&timezoneName=" + tzId());
                JSONArray arr = res == null ? null : res.optJSONArray("games");
                // The latest kick-off among the finished games with both scores.
                JSONObject best = null; long bestT = Long.MIN_VALUE;
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject g = arr.optJSONObject(i);
                    JSONObject h = g == null ? null : g.optJSONObject("homeCompetitor");
                    JSONObject a = g == null ? null : g.optJSONObject("awayCompetitor");
                    long t = g == null ? 0 : ThemeKit.parseIso(g.optString("startTime"));
                    if (h != null && a != null && g.optInt("statusGroup") == 4 && t > bestT
                            && h.optDouble("score", -1) >= 0 && a.optDouble("score", -1) >= 0) { best = g; bestT = t; }
                }
                // A team with no qualifying game is simply left out of the card.
                if (best != null) found.add(new Object[]{name, best});
            }
            handler.post(new Runnable() { public void run() {
                // The same generation check as the games callback, so favourites from an older
                // load never overwrite newer ones.
                if (my != gen || act.isFinishing()) return;
                favs.clear(); favs.addAll(found);
                render();
            }});
        }}).start();
    }

    /** Null on any non-200 status, timeout or parse error. */
    private static JSONObject getJson(String url) {
        try {
            String[] r = ThemeKit.httpGet(url, null, null);
            // r[0] is compared as the status text and r[1] parsed as the body; anything thrown,
            // including by the JSON parse, yields null.
            return "200".equals(r[0]) ? new JSONObject(r[1]) : null;
        } catch (Exception e) { return null; }
    }

    // ---------- العرض ----------

    private void render() {
        // Every render rebuilds the body from the fields, so nothing from a previous pass is
        // reused.
        body.removeAllViews();
        if (!favs.isEmpty()) {
            sectionHead("نتايج فرقك المفضلة");
            LinearLayout card = card();
            for (int i = 0; i < favs.size(); i++) {
                JSONObject g = (JSONObject) favs.get(i)[1];
                String name = (String) favs.get(i)[0];
                String day = ShareCard.dateText(ThemeKit.parseIso(g.optString("startTime")));
                // With both parts present the label is "name · day"; otherwise the non-empty part
                // alone, and an empty result makes matchRow skip the label line.
                addRow(card, matchRow(g, name.length() > 0 && day.length() > 0 ? name + " · " + day : name + day));
            }
            body.addView(card, full(dp(10)));
        }
        sectionHead("ماتشات النهاردة");
        // The branches are checked in order: spinner and error show only while no list exists, and
        // after that a list, even an empty one, takes over.
        if (loading && games == null) {
            LinearLayout l = state();
            l.addView(new ProgressBar(act), new LinearLayout.LayoutParams(dp(34), dp(34)));
            l.addView(tx("بنجيب ماتشات النهاردة", 14, 0xFF8A97B5, false), full(dp(14)));
        } else if (error != null && games == null) {
            LinearLayout l = state();
            l.addView(tx("مش قادر أجيب الماتشات", 17, 0xFFEAF0FF, true), full(0));
            l.addView(tx(error, 13, 0xFF8A97B5, false), full(dp(6)));
            TextView retry = tx("حاول تاني", 14, 0xFF03200E, true);
            retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            retry.setPadding(dp(26), dp(11), dp(26), dp(11));
            retry.setClickable(true); ThemeKit.press(retry);
            retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { load(true); } });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(16);
            l.addView(retry, rp);
        } else if (games == null || games.isEmpty()) {
            LinearLayout l = state();
            l.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
            l.addView(tx("مفيش ماتشات النهاردة", 15, 0xFFEAF0FF, true), full(0));
            l.addView(tx("اسحب لتحت عشان تحدّث", 12.5f, 0xFF8A97B5, false), full(dp(6)));
        } else {
            LinearLayout card = card();
            // Rows here are labelled with the competition name, while favourite rows are labelled
            // with the team and day.
            for (int i = 0; i < games.size(); i++) addRow(card, matchRow(games.get(i), games.get(i).optString("competitionDisplayName")));
            body.addView(card, full(dp(10)));
        }
        // The rows are new views on every render, so RTL is applied again.
        ThemeKit.rtl(body);
    }

    /**
     * A 4×18 dp accent bar, then the label 8 dp after it.
     */
    private void sectionHead(String label) {
        LinearLayout row = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, 0xFF00E676, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        ThemeKit.rowAdd(row, tx(label, 15, 0xFFEAF0FF, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(8));
        body.addView(row, full(dp(16)));
    }

    private LinearLayout card() {
        LinearLayout c = vbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        c.setPadding(dp(14), dp(4), dp(14), dp(4));
        return c;
    }

    /** Rows after the first get a divider, at least 1px so it never rounds away. */
    private void addRow(LinearLayout card, View row) {
        if (card.getChildCount() > 0) {
            View d = new View(act); d.setBackgroundColor(0xFF1C2438);
            card.addView(d, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        }
        card.addView(row, full(0));
    }

    /**
     * The box is added to the body before the caller fills it, so it appears right after the
     * section head just added.
     */
    private LinearLayout state() {
        LinearLayout l = vbox();
        l.setGravity(Gravity.CENTER);
        l.setPadding(dp(20), dp(40), dp(20), dp(40));
        body.addView(l, full(dp(10)));
        return l;
    }

    /** صف ماتش: الفريقين، وفي النص النتيجة (لو بدأ) أو ميعاد البداية، و"مباشر" للماتش الشغال. */
    private View matchRow(JSONObject g, String top) {
        // Captured as final for the click listener, which passes it on as a string extra.
        final int id = g.optInt("id");
        JSONObject h = g.optJSONObject("homeCompetitor"), a = g.optJSONObject("awayCompetitor");
        int sg = g.optInt("statusGroup");
        long t = ThemeKit.parseIso(g.optString("startTime"));
        LinearLayout r = vbox();
        r.setPadding(0, dp(10), 0, dp(10));
        if (top.length() > 0) {
            TextView c = tx(top, 11.5f, 0xFF8A97B5, false);
            c.setGravity(Gravity.START);
            r.addView(c, full(0));
        }
        LinearLayout mid = hbox();
        mid.addView(side(h), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout cs = vbox();
        cs.setGravity(Gravity.CENTER_HORIZONTAL);
        // Only live (3) or finished (4) games with both scores show a result: scores 2.0 and 1.0
        // become arNum(2) + " - " + arNum(1). Any other game shows its kick-off time, or a dash
        // when t is not positive.
        boolean scored = (sg == 3 || sg == 4) && h.optDouble("score", -1) >= 0 && a.optDouble("score", -1) >= 0;
        String center = scored ? ThemeKit.arNum(Math.round(h.optDouble("score"))) + " - "
                + ThemeKit.arNum(Math.round(a.optDouble("score"))) : (t > 0 ? ThemeKit.arTime(t) : "—");
        cs.addView(tx(center, 15, sg == 3 ? 0xFF00E676 : 0xFFEAF0FF, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The status line is bold and in the accent color only for a live game.
        if (sg == 3 || sg == 4) {
            TextView st = tx(sg == 3 ? "مباشر" : "انتهت", 11, sg == 3 ? 0xFF00E676 : 0xFF8A97B5, sg == 3);
            cs.addView(st, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A fixed 76 dp center between two weight-1 sides keeps the scores lined up down the card
        // whatever the team name lengths.
        ThemeKit.rowAdd(mid, cs, new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        mid.addView(side(a), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(mid, full(dp(8)));
        r.setClickable(true); ThemeKit.press(r);
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ThemeKit.open(act, "com.talberen.maak.MatchdetailsActivity", "matchId", String.valueOf(id), false);
        }});
        return r;
    }

    private View side(JSONObject team) {
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        // Size is Math.round(30 × 0.9) = 27, the same value dp(30) converts in the layout params
        // below.
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(30 * S));
        int id = team.optInt("id");
        // A logo address is built only for a positive id; otherwise an empty string is passed.
        crest.set(team.optString("name"), "", team.optString("symbolicName"), id > 0 ? ThemeKit.Scores365.logo(id) : "");
        c.addView(crest, new LinearLayout.LayoutParams(dp(30), dp(30)));
        c.addView(tx(team.optString("name"), 12, 0xFFEAF0FF, false), full(dp(4)));
        return c;
    }
}
