/*
 * Shows a full-screen favorites page that lists saved matches and saved teams from a private
 * preferences file and can refresh the saved matches from a remote game feed. show() builds the
 * view tree, swaps it in as the activity's content and wraps the window callback so Back closes
 * the page; close() undoes both and restores the previous content view. Each load() first re-reads
 * preferences and redraws at once. When asked, it then fetches each saved match on a background
 * thread and posts the results back to the main thread. A generation counter lets only the newest
 * load apply its results. Removing a heart deletes the preference keys, shows a short bottom
 * notice and reloads without the network.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * شاشة "المفضلة" — الماتشات المحفوظة (قلب صفحة الماتش) والفرق المفضلة (قلب صفحة الفريق).
 */
public class FavoritesScreen {

    /**
     * Preferences file shared by every read and write here: keys "m_<id>" mark a saved match,
     * "md_<id>" hold that match's JSON snapshot, and "t_<id>" hold a saved team.
     */
    private static final String PREFS = "talberen_fav";
    /**
     * Prefix for the game endpoint that fetchOne appends its query to.
     */
    private static final String BASE = "https://webws.365scores.com/web";

    /** اسم منطقة التوقيت من الجهاز، ولو مش صالح يرجع Africa/Cairo. */
    private static String tzId() {
        // Sends a named region zone to the feed and falls back to the fixed zone otherwise.
        String id = TimeZone.getDefault().getID();
        // Rejects null, "Etc/..." and any id containing GMT or UTC, then requires Region/City with
        // an optional third part; "America/Argentina/Buenos_Aires" passes, while "GMT+02:00" falls
        // back.
        if (id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0 || id.indexOf("UTC") >= 0
                || !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return id;
    }

    /**
     * Host activity; this screen replaces its content view instead of starting a new activity.
     */
    private final Activity act;
    /**
     * Main-thread handler used to post network results, the deferred close on Back and the notice
     * timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Top-level container; the notice bar is added here as an overlay above the page column.
     */
    private FrameLayout root;
    /**
     * Notice bar currently on screen, or null; note() and hideNote() use it so only one bar exists
     * at a time.
     */
    private View toastView;
    /**
     * Content view that was showing before this screen, put back by close().
     */
    private View prev = null;
    /**
     * Window callback that was in place before hookBack, restored by unhookBack.
     */
    private Window.Callback origCb = null;
    private boolean hooked = false;
    /**
     * Once true it stays true; it blocks a second close and makes pending callbacks, visibility
     * reloads and late network results do nothing.
     */
    private boolean closed = false;

    /**
     * Scrolls the list body and is wrapped by the pull-to-refresh layout.
     */
    private ScrollView scroll;
    /**
     * Holds every row; render() empties and rebuilds it each time.
     */
    private LinearLayout body;
    private ThemeKit.PullLayout pull;

    /** كل تحميل بيزوّد الرقم، ونتيجة أي نداء شبكة قديم بتتجاهل. */
    private int gen = 0;
    /**
     * True when the last fetch returned fewer games than were asked for; render() then shows a
     * retry hint under the matches.
     */
    private boolean feedFailed = false;
    /**
     * Set while a fetch is in flight and cleared when its result is applied or there is nothing to
     * fetch.
     */
    private boolean fetching = false;
    /**
     * Set only after the first load, so visibility changes that arrive before the build finishes
     * trigger no reload.
     */
    private boolean built = false;

    /** الماتشات المحفوظة. */
    private final List<FavMatch> matches = new ArrayList<>();

    /** الفرق المفضلة. */
    private final List<FavTeam> teams = new ArrayList<>();

    /** مقياس المقاسات والخطوط في الشاشة كلها. */
    private static final float uiScale = 0.9f;

    /**
     * Every size passes through uiScale, so toPx(20) asks the theme helper for 18 dp.
     */
    private int toPx(float dp) { return ThemeKit.dp(act, dp * uiScale); }
    private TextView text(String s, float sp, int color, boolean bold) { return ThemeKit.text(act, s, sp * uiScale, color, bold); }
    /**
     * Full-width, wrap-height params with a top margin; used for almost every row added to a
     * vertical box.
     */
    private LinearLayout.LayoutParams full(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }
    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }
    /**
     * Horizontal rows center their children vertically so the hearts, text and crests line up.
     */
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }
    /** الرقم بأرقام عربي. */
    private static String localDigits(long v) { return ThemeKit.arNum(v); }

    /**
     * Opened on each call rather than cached; private mode keeps the file to this app.
     */
    private SharedPreferences prefs() { return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Private constructor: the only way in is show(), which also builds the view.
     */
    private FavoritesScreen(Activity act) { this.act = act; }

    public static void show(Activity act) { new FavoritesScreen(act).build(); }

    /**
     * Builds the views in order: background, header with back arrow, scrolling body inside
     * pull-to-refresh, then sets the content view and hooks Back before the first load.
     */
    private void build() {
        final Activity a = act;
        ThemeKit.edgeToEdge(a);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Saves the current content child so close() can put it back.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);

        root = new FrameLayout(a) {
            // Each time the window becomes visible again after the build, the list is re-read from
            // preferences without a network call, so changes made on other screens show up.
            @Override public void onWindowVisibilityChanged(int v) {
                super.onWindowVisibilityChanged(v);
                // Posting defers the reload out of the visibility callback, and the check is
                // repeated inside because the screen may close before the post runs.
                if (v == VISIBLE && built && !closed) handler.post(new Runnable() { public void run() {
                    if (built && !closed) load(false);
                }});
            }
        };
        root.addView(new ThemeKit.Background(a, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = vbox();

        LinearLayout header = hbox();
        // Top padding adds the status bar height, because the layout is drawn edge to edge.
        header.setPadding(toPx(20), ThemeKit.statusBarH(a) + toPx(10), toPx(20), 0);
        TextView back = text("\u203A", 28, 0xFF00E676, true);
        back.setPadding(toPx(4), 0, toPx(10), toPx(4));
        back.setClickable(true);
        ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
        ThemeKit.rowAdd(header, back, wrapLp(), 0);
        ThemeKit.rowAdd(header, text("المفضلة", 15, 0xFFEAF0FF, true), wrapLp(), 0);
        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        body = vbox();
        // Bottom padding adds the navigation bar height so the last card is not hidden behind it.
        body.setPadding(toPx(20), toPx(12), toPx(20), ThemeKit.navBarH(a) + toPx(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pull = new ThemeKit.PullLayout(a, scroll);
        // A pull always reloads with the network; load() or the posted result calls pull.done() to
        // end the spinner.
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() { public void onRefresh() { load(true); } });

        // Zero height with weight 1 makes the pull area take all space below the header.
        column.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root);
        a.setContentView(root);
        // Must run after setContentView so the callback being wrapped is the window's current one.
        hookBack();

        // الأول يعرض المحفوظ من التليفون، وبعدها يجيب آخر نتيجة من السيرفر.
        load(true);
        // Set after the first load, so only later visibility changes reload.
        built = true;
    }

    /**
     * Replaces the window callback with a proxy so Back reaches this screen before the activity.
     */
    private void hookBack() {
        Window w = act.getWindow();
        origCb = w.getCallback();
        // With no callback to delegate to, nothing is wrapped and hooked stays false, so Back
        // keeps its normal behavior.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        w.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                new InvocationHandler() { public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                    // Only a single-argument dispatchKeyEvent with a KeyEvent is examined; every
                    // other callback method is forwarded unchanged.
                    if ("dispatchKeyEvent".equals(m.getName()) && args != null && args.length == 1 && args[0] instanceof KeyEvent) {
                        KeyEvent e = (KeyEvent) args[0];
                        // Both the down and the up of Back are consumed while open, so the
                        // activity never sees either; the close is posted on the up only, so it
                        // runs once and outside the dispatch.
                        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                            if (e.getAction() == KeyEvent.ACTION_UP)
                                handler.post(new Runnable() { public void run() { close(); } });
                            return Boolean.TRUE;
                        }
                    }
                    // Forwards to the original callback, unwrapping the reflection wrapper so the
                    // real exception reaches the caller.
                    try { return m.invoke(orig, args); } catch (InvocationTargetException ex) { throw ex.getCause(); }
                }}));
        hooked = true;
    }

    /**
     * Restores the saved callback only if this screen installed the proxy.
     */
    private void unhookBack() {
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    /**
     * Idempotent: the first call restores the old view and later calls return at once.
     */
    private void close() {
        if (closed) return;
        closed = true;
        // Cancels a pending notice hide so it does not run against a closed screen.
        handler.removeCallbacks(toastHider);
        unhookBack();
        if (prev != null) {
            // The old view may still have a parent; a view with a parent cannot be set as content
            // again, so it is detached first.
            ViewGroup parent = (ViewGroup) prev.getParent();
            if (parent != null) parent.removeView(prev);
            act.setContentView(prev);
        }
    }

    /** يبني القائمة من التليفون فوراً، ولو fromNetwork يجدّد بيانات الماتشات من السيرفر. */
    private void load(boolean fromNetwork) {
        // Taking a new generation makes any fetch still in flight from an older load stale; for
        // example, a pull starts fetch 3, a heart removal runs load 4, and fetch 3's results are
        // then dropped.
        final int gen0 = ++gen;
        // Preferences are the source of truth, so the lists are rebuilt from disk and drawn before
        // any network work.
        readSaved();
        render();
        if (fromNetwork) {
            List<String> ids = new ArrayList<>();
            // Matches with an empty id cannot be requested and are skipped.
            for (int i = 0; i < matches.size(); i++) if (matches.get(i).id.length() > 0) ids.add(matches.get(i).id);
            // With nothing to ask for, the failure hint and spinner are cleared and no thread
            // starts.
            if (ids.isEmpty()) { feedFailed = false; fetching = false; if (pull != null) pull.done(); return; }
            fetching = true;
            feedFailed = false;
            fetchGames(ids, gen0);
        } else if (pull != null) pull.done();
    }

    // ---------- قراءة المفضلة من التليفون ----------

    private void readSaved() {
        // Both lists are rebuilt from scratch on every call, so removed keys disappear from the
        // screen.
        matches.clear();
        teams.clear();
        SharedPreferences p = prefs();
        Map<String, ?> all;
        // Works on a copy of all entries; a failure reading them yields an empty screen instead of
        // a crash.
        try { all = new HashMap<>(p.getAll()); } catch (Exception e) { all = new HashMap<>(); }
        List<String> keys = new ArrayList<>(all.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            // Only "m_" keys create match entries; the "md_" snapshot keys do not start with "m_"
            // and are read by id below.
            if (k.startsWith("m_")) {
                String id = k.substring(2);
                FavMatch fm = new FavMatch();
                fm.id = id;
                // A missing or unparsable snapshot leaves the defaults, so the row shows
                // placeholders and "—" until a fetch fills it.
                String raw = p.getString("md_" + id, "");
                JSONObject o = null;
                if (raw != null && raw.length() > 0) try { o = new JSONObject(raw); } catch (Exception e) { o = null; }
                if (o != null) {
                    fm.comp = o.optString("comp");
                    fm.time = o.optLong("time");
                    fm.sg = o.optInt("sg");
                    fm.home = o.optString("home");
                    fm.away = o.optString("away");
                    // Scores default to -1 so an absent score is never drawn as 0.
                    fm.hs = o.optInt("hs", -1);
                    fm.as = o.optInt("as", -1);
                }
                matches.add(fm);
            } else if (k.startsWith("t_")) {
                FavTeam ft = new FavTeam();
                // The team id comes from the key suffix and a bad suffix gives 0; a JSON value
                // whose "id" is present overrides it.
                ft.id = parseInt(k.substring(2));
                String raw = p.getString(k, "");
                // Only values that look like a JSON object are parsed; other values keep the key
                // id and an empty name.
                if (raw != null && raw.length() > 0 && raw.trim().startsWith("{")) {
                    try {
                        JSONObject o = new JSONObject(raw);
                        ft.id = o.optInt("id", ft.id);
                        ft.name = o.optString("name");
                    } catch (Exception e) { ft.name = ""; }
                }
                // Entries with a non-positive id are dropped, so a key like "t_abc" never shows.
                if (ft.id > 0) teams.add(ft);
            }
        }
        // الأحدث وقتاً فوق.
        Collections.sort(matches, new Comparator<FavMatch>() {
            // Newest start time first; matches with no stored time (0) sink to the bottom.
            public int compare(FavMatch a, FavMatch b) { return a.time == b.time ? 0 : (a.time > b.time ? -1 : 1); }
        });
        // ترتيب بالاسم.
        Collections.sort(teams, new Comparator<FavTeam>() {
            // Plain string order by name; unnamed teams ("") sort first.
            public int compare(FavTeam a, FavTeam b) { return a.name.compareTo(b.name); }
        });
    }

    /**
     * Returns 0 for any text that is not a whole number, which readSaved treats as an invalid team
     * id.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    // ---------- النتايج والمواعيد الحية ----------

    private void fetchGames(final List<String> ids, final int gen0) {
        // Runs on a new thread so network reads stay off the main thread.
        new Thread(new Runnable() { public void run() {
            final HashMap<String, JSONObject> got = new HashMap<>();
            // Requests are sent one after another; ids whose request fails are simply missing from
            // the map.
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                JSONObject g = fetchOne(id);
                if (g != null) got.put(id, g);
            }
            handler.post(new Runnable() { public void run() {
                // Results are dropped if the screen closed, the activity is finishing, or a newer
                // load has started.
                if (closed || act.isFinishing() || gen0 != gen) return;
                fetching = false;
                // The count asked for is passed along so a partial result can be flagged as a
                // failure.
                applyFeed(got, ids.size());
                render();
                if (pull != null) pull.done();
            }});
        }}).start();
    }

    /**
     * Returns the response's "game" object, or null for a non-200 status, a network error, invalid
     * JSON or a missing field.
     */
    private JSONObject fetchOne(String id) {
        HttpURLConnection c = null;
        try {
            String surl = BASE + "/game/?gameId=" + id + "&appTypeId=5&langId=27"
                    + "&timezoneName=" + tzId();
            URL url = new URL(surl);
            c = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts bound how long a stalled request can hold the fetch thread
            // before moving to the next id.
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) return null;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            JSONObject root = new JSONObject(bo.toString("UTF-8"));
            return root.optJSONObject("game");
        } catch (Exception e) { return null;
        } finally { if (c != null) c.disconnect(); }
    }

    /** يدمج بيانات السيرفر في الماتشات المحفوظة، ويحفظ لقطة من كل ماتش اتحدّث. */
    private void applyFeed(HashMap<String, JSONObject> got, int asked) {
        // An empty result counts as a failure only when something was asked for.
        if (got == null || got.isEmpty()) { feedFailed = asked > 0; return; }
        // Any gap flags failure; asking for 3 and getting 2 sets feedFailed to true.
        feedFailed = got.size() < asked;
        SharedPreferences.Editor e = prefs().edit();
        boolean changed = false;
        for (int i = 0; i < matches.size(); i++) {
            FavMatch fm = matches.get(i);
            // Matches without fresh data keep their saved values.
            JSONObject g = got.get(fm.id);
            if (g == null) continue;
            changed = true;
            String comp = g.optString("competitionDisplayName");
            // Non-empty feed values overwrite saved ones, and empty values leave the old value, so
            // the snapshot never loses a known name or competition.
            if (comp.length() > 0) fm.comp = comp;
            // Only a parsed positive time replaces the stored one.
            long startMs = ThemeKit.parseIso(g.optString("startTime"));
            if (startMs > 0) fm.time = startMs;
            fm.sg = g.optInt("statusGroup", fm.sg);
            JSONObject hc = g.optJSONObject("homeCompetitor");
            JSONObject ac = g.optJSONObject("awayCompetitor");
            if (hc != null) {
                String nm = hc.optString("name");
                if (nm.length() > 0) fm.home = nm;
                // A missing score becomes -1, which clears any earlier score and makes the row
                // show the time instead.
                fm.hs = (int) Math.round(hc.optDouble("score", -1));
            }
            if (ac != null) {
                String nm = ac.optString("name");
                if (nm.length() > 0) fm.away = nm;
                fm.as = (int) Math.round(ac.optDouble("score", -1));
            }
            // Each updated match is written back as a new snapshot, so the next offline load shows
            // the same values.
            e.putString("md_" + fm.id, snapshot(fm));
        }
        // Nothing is written when no saved match got data.
        if (changed) e.apply();
    }

    /**
     * Serializes a match in the field names readSaved reads back; any failure returns an empty
     * string, which readSaved treats as no snapshot.
     */
    private String snapshot(FavMatch fm) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", fm.id);
            o.put("comp", fm.comp);
            o.put("time", fm.time);
            o.put("sg", fm.sg);
            o.put("home", fm.home);
            o.put("away", fm.away);
            o.put("hs", fm.hs);
            o.put("as", fm.as);
            return o.toString();
        } catch (Exception e) { return ""; }
    }

    // ---------- الرسم ----------

    private void render() {
        // Full rebuild: callers change the lists first and then call this on the main thread.
        body.removeAllViews();
        // With both lists empty only the empty-state card is shown, and the method returns early.
        if (matches.isEmpty() && teams.isEmpty()) { renderEmpty(); ThemeKit.rtl(body); return; }

        if (!matches.isEmpty()) {
            sectionHead("الماتشات المفضلة", 0xFF00E676);
            LinearLayout card = card();
            for (int i = 0; i < matches.size(); i++) {
                // Dividers go between rows only, never above the first row.
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(matchRow(matches.get(i)), full(0));
            }
            body.addView(card, full(toPx(10)));
            if (feedFailed) body.addView(emptyLine("مش قادر أجيب النتيجة الحالية، اسحب عشان تحدّث"), full(toPx(6)));
        }
        if (!teams.isEmpty()) {
            sectionHead("الفرق المفضلة", 0xFF29B6F6);
            LinearLayout card = card();
            for (int i = 0; i < teams.size(); i++) {
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(teamRow(teams.get(i)), full(0));
            }
            body.addView(card, full(toPx(10)));
        }
        // Reached only when exactly one list is empty, since both empty returned earlier; the hint
        // explains how to fill the missing list.
        if (matches.isEmpty() || teams.isEmpty()) {
            String hint = matches.isEmpty()
                    ? "القلب اللي في صفحة الماتش بيحفظ الماتش هنا"
                    : "القلب اللي فوق في صفحة الفريق بيحفظ الفريق هنا";
            body.addView(emptyLine(hint), full(toPx(4)));
        }
        ThemeKit.rtl(body);
    }

    private void sectionHead(String title, int accent) {
        LinearLayout h = hbox();
        // Weight 1 lets the title bar take the full row width.
        ThemeKit.rowAdd(h, titleBar(title, accent), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        body.addView(h, full(toPx(16)));
    }

    private View titleBar(String title, int accent) {
        LinearLayout row = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, accent, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(toPx(4), toPx(18)), 0);
        ThemeKit.rowAdd(row, text(title, 15, 0xFFEAF0FF, true), wrapLp(), toPx(8));
        return row;
    }

    /**
     * Rounded card with a thin border that groups the rows of one section.
     */
    private LinearLayout card() {
        LinearLayout l = vbox();
        l.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        l.setPadding(toPx(14), toPx(4), toPx(14), toPx(4));
        return l;
    }

    private View divider() { View v = new View(act); v.setBackgroundColor(0xFF1C2438); return v; }

    private LinearLayout.LayoutParams dividerLp() {
        // At least one pixel tall so the divider stays visible on low-density screens.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, toPx(1)));
    }

    private View emptyLine(String msg) {
        TextView t = text(msg, 12.5f, 0xFF8A97B5, false);
        t.setGravity(Gravity.START);
        t.setPadding(0, toPx(10), 0, toPx(10));
        return t;
    }

    /** النهاردة وبكرة وامبارح بالكلمة، وغيرهم يوم/شهر بأرقام عربي. */
    private String when(long ms) {
        // A missing time (0 or less) shows nothing.
        if (ms <= 0) return "";
        long now = System.currentTimeMillis();
        // Relative words are checked against now, now plus one day and now minus one day.
        if (ThemeKit.sameDay(ms, now)) return "النهاردة";
        if (ThemeKit.sameDay(ms, now + DateUtils.DAY_IN_MILLIS)) return "بكرة";
        if (ThemeKit.sameDay(ms, now - DateUtils.DAY_IN_MILLIS)) return "امبارح";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Any other date is day/month with localized digits; Calendar months start at 0, hence the
        // +1, so 5 March shows as ٥/٣.
        return localDigits(c.get(Calendar.DAY_OF_MONTH)) + "/" + localDigits(c.get(Calendar.MONTH) + 1);
    }

    /**
     * Builds two lines, competition with day and remove heart above, then home, center text and
     * away; tapping the row opens the match page.
     */
    private View matchRow(final FavMatch m) {
        LinearLayout l = vbox();
        l.setPadding(0, toPx(10), 0, toPx(10));

        // السطر الأول: البطولة والوقت وقلب الإزالة.
        LinearLayout top = hbox();
        // Placeholder text when no competition name is known yet.
        TextView comp = text(m.comp.length() > 0 ? m.comp : "ماتش محفوظ", 11.5f, 0xFF8A97B5, false);
        comp.setGravity(Gravity.START);
        ThemeKit.rowAdd(top, comp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        ThemeKit.rowAdd(top, text(when(m.time), 11, 0xFF8A97B5, false), wrapLp(), toPx(8));
        ThemeKit.rowAdd(top, heartButton(true, new View.OnClickListener() { public void onClick(View v) { removeMatch(m); } }),
                new LinearLayout.LayoutParams(toPx(28), toPx(28)), toPx(8));
        l.addView(top, full(0));

        // السطر التاني: الفريقين على الجنبين، والنتيجة أو الوقت في النص.
        LinearLayout mid = hbox();
        TextView home = text(m.home.length() > 0 ? m.home : "—", 12.5f, 0xFFEAF0FF, true);
        home.setGravity(Gravity.START);
        TextView away = text(m.away.length() > 0 ? m.away : "—", 12.5f, 0xFFEAF0FF, true);
        away.setGravity(Gravity.END);
        String score; int col;
        // The center text is chosen in order: both scores known shows "home - away", otherwise sg
        // equal to 4 shows the fixed label, otherwise a known time shows the kick-off time,
        // otherwise "—".
        if (m.hs >= 0 && m.as >= 0) { score = localDigits(m.hs) + " - " + localDigits(m.as); col = 0xFFEAF0FF; }
        else if (m.sg == 4) { score = "انتهت"; col = 0xFF8A97B5; }
        else if (m.time > 0) { score = ThemeKit.arTime(m.time); col = 0xFF8A97B5; }
        else { score = "—"; col = 0xFF8A97B5; }
        TextView sc = text(score, 14, col, true);
        sc.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(mid, home, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        // A fixed 64-unit center column keeps the team names aligned across rows whatever the
        // score text.
        ThemeKit.rowAdd(mid, sc, new LinearLayout.LayoutParams(toPx(64), ViewGroup.LayoutParams.WRAP_CONTENT), toPx(6));
        ThemeKit.rowAdd(mid, away, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), toPx(6));
        l.addView(mid, full(toPx(6)));

        // ضغطة تفتح صفحة الماتش.
        l.setClickable(true);
        ThemeKit.press(l);
        l.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Rows without an id are not opened.
            if (m.id.length() > 0) MatchDetailsScreen.show(act, m.id);
        }});
        return l;
    }

    /**
     * Team row: crest, name with a tap hint, and a remove heart; tapping opens the team page.
     */
    private View teamRow(final FavTeam t) {
        LinearLayout row = hbox();
        row.setPadding(0, toPx(8), 0, toPx(8));
        // The crest size uses the same 0.9 scale as the surrounding layout, so it matches the
        // 36-unit slot.
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(36 * uiScale));
        crest.set(t.name, "", "", ThemeKit.Scores365.logo(t.id));
        row.addView(crest, new LinearLayout.LayoutParams(toPx(36), toPx(36)));
        LinearLayout col = vbox();
        TextView nm = text(t.name.length() > 0 ? t.name : "فريق محفوظ", 13.5f, 0xFFEAF0FF, true);
        nm.setGravity(Gravity.START);
        col.addView(nm, full(0));
        col.addView(text("دوس تفتح صفحة الفريق", 11, 0xFF8A97B5, false), full(toPx(3)));
        ThemeKit.rowAdd(row, col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), toPx(10));
        ThemeKit.rowAdd(row, heartButton(true, new View.OnClickListener() { public void onClick(View v) { removeTeam(t); } }),
                new LinearLayout.LayoutParams(toPx(28), toPx(28)), toPx(4));
        row.setClickable(true);
        ThemeKit.press(row);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Only a positive id opens the team page; readSaved already drops other ids.
            if (t.id > 0) TeamScreen.show(act, t.id, t.name);
        }});
        return row;
    }

    /**
     * Empty-state card with an outlined heart, a title and instructions, plus a note below about
     * pull to refresh.
     */
    private void renderEmpty() {
        LinearLayout col = vbox();
        col.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        col.setPadding(toPx(18), toPx(26), toPx(18), toPx(26));
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout disc = new FrameLayout(act);
        disc.setBackground(ThemeKit.box(act, 0xFF1A2540, 28, 0xFF1C2438, 1));
        Heart h = new Heart(act, 0xFF00E676);
        // Outline only, so the empty state shows a not-yet-saved heart.
        h.setOn(false, 0xFF00E676);
        disc.addView(h, new FrameLayout.LayoutParams(toPx(26), toPx(26), Gravity.CENTER));
        col.addView(disc, new LinearLayout.LayoutParams(toPx(64), toPx(64)));

        TextView title = text("لسه مفيش حاجة في المفضلة", 16, 0xFFEAF0FF, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title, full(toPx(16)));

        TextView hint = text("دوس على القلب في صفحة الماتش عشان تحفظ الماتش، "
                + "أو على القلب اللي فوق في صفحة الفريق عشان تحفظ الفريق. "
                + "كل حاجة بتحفظها هتلاقيها هنا.", 12.5f, 0xFF8A97B5, false);
        hint.setGravity(Gravity.CENTER);
        // Extra line spacing helps the multi-line Arabic hint read more easily.
        hint.setLineSpacing(toPx(3), 1f);
        col.addView(hint, full(toPx(8)));
        body.addView(col, full(toPx(24)));

        LinearLayout note = hbox();
        note.setPadding(0, toPx(6), 0, 0);
        ThemeKit.rowAdd(note, text("الماتشات المفضلة بتحدّث نتيجتها ووقتها لما تسحب لتحت", 11.5f, 0xFF8A97B5, false), wrapLp(), 0);
        body.addView(note, full(0));
    }

    // ---------- أفعال ----------

    private void removeMatch(FavMatch fm) {
        // Both the marker and the snapshot are removed so no stale "md_" entry remains.
        SharedPreferences.Editor e = prefs().edit();
        e.remove("m_" + fm.id);
        e.remove("md_" + fm.id);
        e.apply();
        note("اتشال من المفضلة", true);
        // Reloads from preferences only; the removed match is gone from the list at once.
        load(false);
    }

    private void removeTeam(FavTeam ft) {
        // Team entries use one key, so removing it is enough.
        prefs().edit().remove("t_" + ft.id).apply();
        note("اتشال من المفضلة", true);
        load(false);
    }

    // ---------- القلب والتنبيه ----------

    /** رسمة القلب، مليانة أو بالحدود بس. */
    private static class Heart extends View {
        /**
         * Round caps and joins give the outline soft corners.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Filled when true, outline only when false.
         */
        private boolean on = false;
        private int color;
        Heart(Context c, int col) {
            super(c);
            color = col;
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        }
        /**
         * Updates fill and color and asks for a redraw.
         */
        void setOn(boolean o, int col) { on = o; color = col; invalidate(); }
        @Override protected void onDraw(Canvas cv) {
            // Draws inside a centered square with side equal to the smaller dimension, so the
            // heart keeps its shape in any box.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            float x0 = (w - s) / 2, y0 = (h - s) / 2;
            paint.setColor(color);
            // Stroke width is 9% of the square side; an 18-unit heart gets about a 1.6-unit line.
            paint.setStrokeWidth(s * 0.09f);
            Path p = new Path();
            // Starts at the bottom tip, draws the left lobe up to the top dip at the center, then
            // the mirrored right lobe back to the tip.
            p.moveTo(x0 + s * 0.5f, y0 + s * 0.86f);
            p.cubicTo(x0 + s * 0.05f, y0 + s * 0.55f, x0 + s * 0.05f, y0 + s * 0.15f, x0 + s * 0.30f, y0 + s * 0.15f);
            p.cubicTo(x0 + s * 0.42f, y0 + s * 0.15f, x0 + s * 0.50f, y0 + s * 0.24f, x0 + s * 0.50f, y0 + s * 0.32f);
            p.cubicTo(x0 + s * 0.50f, y0 + s * 0.24f, x0 + s * 0.58f, y0 + s * 0.15f, x0 + s * 0.70f, y0 + s * 0.15f);
            p.cubicTo(x0 + s * 0.95f, y0 + s * 0.15f, x0 + s * 0.95f, y0 + s * 0.55f, x0 + s * 0.5f, y0 + s * 0.86f);
            p.close();
            // The same path is drawn filled for on and stroked only for off.
            paint.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            cv.drawPath(p, paint);
        }
    }

    /** زر قلب قابل للضغط. */
    private View heartButton(final boolean on, final View.OnClickListener click) {
        // The frame is the touch target; the heart inside is smaller and centered in it.
        FrameLayout b = new FrameLayout(act);
        b.setClickable(true);
        ThemeKit.press(b);
        Heart h = new Heart(act, on ? 0xFF00E676 : 0xFF8A97B5);
        h.setOn(on, !on ? 0xFF8A97B5 : 0xFF00E676);
        b.addView(h, new FrameLayout.LayoutParams(toPx(18), toPx(18), Gravity.CENTER));
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Kept as one field so every postDelayed can be cancelled with removeCallbacks.
     */
    private final Runnable toastHider = new Runnable() { public void run() { hideNote(); } };

    /** بيخفي الشريط بحركة وبعدين يشيله من الشاشة. */
    private void hideNote() {
        // Clears toastView before animating, so a second call finds nothing and does not start a
        // second animation.
        handler.removeCallbacks(toastHider);
        final View v = toastView;
        toastView = null;
        if (v == null || root == null) return;
        v.animate().alpha(0f).translationY(toPx(24)).setDuration(200).withEndAction(new Runnable() { public void run() {
            // The view is removed only after the fade-out ends, and only if the root still exists.
            if (root != null) root.removeView(v);
        }}).start();
    }

    /**
     * Shows one notice bar at the bottom: any current bar is removed at once, and the new one
     * fades and slides in and hides itself after 2 seconds.
     */
    private void note(String msg, boolean ok) {
        // Does nothing before the root exists or while the activity is finishing.
        if (root == null || act.isFinishing()) return;
        handler.removeCallbacks(toastHider);
        // Removes the old bar immediately instead of animating it, so two bars never overlap.
        if (toastView != null) { root.removeView(toastView); toastView = null; }

        // Green border for success, orange for anything else.
        final int accent = ok ? 0xFF00E676 : 0xFFFF8A65;
        LinearLayout bar = hbox();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(ThemeKit.box(act, 0xFF1A2540, 22, accent, 1));
        bar.setPadding(toPx(12), toPx(10), toPx(18), toPx(10));
        // Clickable so taps land on the bar and not on the rows underneath it.
        bar.setClickable(true);
        bar.setElevation(toPx(8));

        // Draws a filled circle in the accent color with a dark check mark on top, scaled to the
        // view size.
        View dot = new View(act) { @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            Paint f = new Paint(Paint.ANTI_ALIAS_FLAG); f.setColor(accent);
            cv.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, f);
            Paint tk = new Paint(Paint.ANTI_ALIAS_FLAG); tk.setColor(0xFF06101F);
            tk.setStyle(Paint.Style.STROKE); tk.setStrokeCap(Paint.Cap.ROUND); tk.setStrokeJoin(Paint.Join.ROUND);
            tk.setStrokeWidth(w * 0.11f);
            Path p = new Path();
            p.moveTo(w * 0.28f, h * 0.52f);
            p.lineTo(w * 0.44f, h * 0.67f);
            p.lineTo(w * 0.73f, h * 0.35f);
            cv.drawPath(p, tk);
        }};
        ThemeKit.rowAdd(bar, dot, new LinearLayout.LayoutParams(toPx(28), toPx(28)), 0);
        ThemeKit.rowAdd(bar, text(msg, 14, 0xFFEAF0FF, true), wrapLp(), toPx(10));

        // دوس على الشريط يقفله، وإلا بيختفي لوحده بعد فترة.
        bar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideNote(); } });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = toPx(40);
        lp.leftMargin = toPx(20); lp.rightMargin = toPx(20);
        ThemeKit.rtl(bar);
        // Starts transparent and 24 units lower so the animation below slides it into place.
        bar.setAlpha(0f);
        bar.setTranslationY(toPx(24));
        root.addView(bar, lp);
        toastView = bar;
        bar.animate().alpha(1f).translationY(0f).setDuration(220).start();
        // Auto-hide after 2000 ms; a tap or a newer note cancels this pending hide first.
        handler.postDelayed(toastHider, 2000);
    }

    // ---------- الموديلات ----------

    private static class FavMatch {
        /**
         * An empty id means the match cannot be fetched or opened.
         */
        String id = "";
        String comp = "";
        /**
         * Start time in epoch milliseconds; 0 means unknown.
         */
        long time = 0;
        /**
         * Status group from the feed, read from the snapshot or the game's "statusGroup".
         */
        int sg = 0;
        String home = "", away = "";
        /**
         * -1 means no score known; both must be 0 or more for a score to show.
         */
        int hs = -1, as = -1;
    }

    private static class FavTeam {
        /**
         * Only ids above 0 are listed or opened.
         */
        int id = 0;
        String name = "";
    }
}
