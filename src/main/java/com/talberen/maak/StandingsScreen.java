/*
 * Shows football standings for one competition at a time on an Android screen, built entirely from
 * code-created views: a header, a row of competition chips, a scrolling body with pull-to-refresh,
 * and a bottom navigation bar. show() creates an instance and build() assembles the tree, draws
 * the current state, and starts load(). Loading is a chain of background fetches (standings, then
 * brackets, then results and possibly fixtures). Each result is posted back to the main thread and
 * dropped if a newer load has started. finishLoad() tags the standings JSON with derived keys,
 * caches it per competition, and hands it to render(). render() rebuilds the body from the fields
 * data, tab, loading and failed, showing a state block, a not-running notice, group tables with
 * zone legends, or a knockout bracket whose connector lines are drawn by Gutter.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Standings screen: competition chips, then per-group tables with a zone legend, or a knockout
 * bracket. Built entirely in Java views. Data from 365Scores.
 */
public class StandingsScreen {
    /**
     * Every request URL starts here; fetch() appends the path and then the fixed query parameters.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    /**
     * Freshness limit for a cached competition, in milliseconds. An entry fetched 45 000 ms ago is
     * served by load(false) without any request. One fetched 70 000 ms ago is shown at once and
     * then fetched again.
     */
    private static final long TTL = 60_000L;
    /** Games within this window of "now" mean the competition is currently running. */
    private static final long WINDOW = 20L * 24 * 3600 * 1000;
    /** Scale applied to every dp size and text size on this screen. */
    private static final float uiScale = 0.90f;
    /** Device time zone id for the API; falls back to Africa/Cairo when it is not a region/city id. */
    private static String tzId() {
        // Rejects ids under Etc/, ids containing GMT or UTC, and ids that do not match Area/City
        // or Area/Region/City made of letters, underscores and hyphens. For example,
        // "America/Argentina/Buenos_Aires" passes unchanged, while "Etc/GMT+2" and a bare "EST"
        // both yield the fallback.
        String id = TimeZone.getDefault().getID();
        return id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0
                || id.indexOf("UTC") >= 0
                || !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")
                ? "Africa/Cairo" : id;
    }

    /**
     * Competition ids in chip display order. Each id here also has an entry in NAMES and CHIP, and
     * the same ids key CACHE and form the query in every fetch path.
     */
    private static final int[] COMPS = {552, 7, 11, 17, 25, 35, 73, 57, 113, 572, 573, 624, 167, 5930};

    /**
     * NAMES holds the full Arabic title shown in the subtitle; CHIP holds the shorter label shown
     * on each chip.
     */
    private static final HashMap<Integer, String> NAMES = new HashMap<Integer, String>();
    private static final HashMap<Integer, String> CHIP = new HashMap<Integer, String>();
    static {
        NAMES.put(552, "الدوري المصري");
        NAMES.put(7, "الدوري الإنجليزي");
        NAMES.put(11, "الدوري الإسباني");
        NAMES.put(17, "الدوري الإيطالي");
        NAMES.put(25, "الدوري الألماني");
        NAMES.put(35, "الدوري الفرنسي");
        NAMES.put(73, "الدوري البرتغالي");
        NAMES.put(57, "الدوري الهولندي");
        NAMES.put(113, "الدوري البرازيلي");
        NAMES.put(572, "دوري أبطال أوروبا");
        NAMES.put(573, "الدوري الأوروبي");
        NAMES.put(624, "دوري أبطال أفريقيا");
        NAMES.put(167, "كأس أمم أفريقيا");
        NAMES.put(5930, "كأس العالم");
        CHIP.put(552, "المصري");
        CHIP.put(7, "الإنجليزي");
        CHIP.put(11, "الإسباني");
        CHIP.put(17, "الإيطالي");
        CHIP.put(25, "الألماني");
        CHIP.put(35, "الفرنسي");
        CHIP.put(73, "البرتغالي");
        CHIP.put(57, "الهولندي");
        CHIP.put(113, "البرازيلي");
        CHIP.put(572, "أبطال أوروبا");
        CHIP.put(573, "الدوري الأوروبي");
        CHIP.put(624, "أبطال أفريقيا");
        CHIP.put(167, "أمم أفريقيا");
        CHIP.put(5930, "كأس العالم");
    }

    /** Standard stat columns and their Arabic headers. */
    private static final String[] DEF_KEYS = {"points", "gamePlayed", "gamesWon", "gamesEven", "gamesLost", "ratio"};
    /**
     * Headers are matched to DEF_KEYS by index when cols() pairs them, so both arrays must keep
     * the same length and order.
     */
    private static final String[] DEF_NAMES = {"نقاط", "لع", "ف", "ت", "خ", "+/-"};
    /**
     * Group letters for groupNum 1 to 16 (index num − 1). render() falls back to Arabic digits for
     * any number outside that range.
     */
    private static final String[] GROUP_LETTERS =
            {"أ", "ب", "ج", "د", "هـ", "و", "ز", "ح", "ط", "ي", "ك", "ل", "م", "ن", "س", "ع"};

    /**
     * CREST is the crest size in dp before scaling; table rows use it directly and bracket cards
     * use CREST + 2. RANK_W is the rank column width, which includes the 3 dp zone stripe.
     */
    private static final int CREST = 22;
    private static final int RANK_W = 22;

    /** (fetchMillis, json) per competition. */
    private static final HashMap<Integer, Object[]> CACHE = new HashMap<Integer, Object[]>();

    /**
     * The activity that owns every view created here; it is also checked in fetch() so callbacks
     * stop once it is finishing.
     */
    private final Activity act;
    /**
     * Bound to the main looper so fetch() results reach the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The competition currently shown. The default 552 is the first entry of COMPS.
     */
    private int selected = 552;
    /**
     * The JSON currently rendered. Null means render() shows the loading or failure block instead
     * of content.
     */
    private JSONObject data = null;
    /**
     * loading and failed select what stateView() shows while data is null: a spinner, or the error
     * text with a retry button.
     */
    private boolean loading = false;
    private boolean failed = false;
    /**
     * Incremented by every load(). Each callback compares its captured reqId against this value,
     * so a response that arrives after the user switched chips or refreshed again is ignored.
     */
    private int loadId = 0;
    /**
     * Set after the chips row has been scrolled once. Later renderChips() calls therefore leave
     * the user's scroll position alone.
     */
    private boolean chipsPositioned = false;
    /**
     * The pull-to-refresh wrapper around the scroll view. pull.done() is called at every end of
     * the load chain to stop its indicator.
     */
    private ThemeKit.PullLayout pull;
    /**
     * Kept so the bracket's jump pills can scroll the page to a stage section.
     */
    private ScrollView scrollV;
    private LinearLayout body;
    private LinearLayout chipsRow;
    private HorizontalScrollView chipsScroll;
    /**
     * The chip at index 0, whose right edge scrollChipsToStart() uses to compute the scroll
     * offset.
     */
    private View firstChip;
    /**
     * Starts as the competition name. render() may replace it with the displayName of a lone
     * standings table.
     */
    private TextView subTitle;

    /** 0 = groups, 1 = bracket. */
    private int tab = -1;
    /** Per-stage scroll targets for the round jump pills. */
    private final ArrayList<View> sections = new ArrayList<View>();

    /**
     * Private; screens are created only through the two show() overloads.
     */
    private StandingsScreen(Activity act) {
        this.act = act;
    }

    /**
     * Opens the screen on the default competition.
     */
    public static void show(Activity act) {
        new StandingsScreen(act).build();
    }

    /**
     * Opens on the given competition. If the id is not in COMPS, no chip is highlighted and NAMES
     * has no title for it.
     */
    public static void show(Activity act, int competitionId) {
        StandingsScreen s = new StandingsScreen(act);
        s.selected = competitionId;
        s.build();
    }

    /**
     * Converts a dp value after applying uiScale, so every size on this screen shrinks by the same
     * factor.
     */
    private int toPx(float dpValue) {
        return ThemeKit.dp(act, dpValue * uiScale);
    }

    /**
     * Creates a themed label whose text size is scaled the same way as toPx() sizes.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        return ThemeKit.text(act, value, size * uiScale, color, bold);
    }

    /**
     * Full-width, wrap-height parameters. The top margin is already in pixels, so callers pass
     * toPx() results or 0.
     */
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = top;
        return p;
    }

    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Horizontal row whose children are centred vertically; used for table rows, title bars and
     * card rows.
     */
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Rounded stat value in Arabic digits; a negative value is wrapped as left-to-right text. */
    private String num(double n) {
        long r = Math.round(n);
        return r < 0 ? "\u202a-" + ThemeKit.arNum(-r) + "\u202c" : ThemeKit.arNum(r);
    }

    /**
     * Receives null whenever the request failed, returned a non-200 status, or its body did not
     * parse.
     */
    private interface JsonCallback {
        void done(JSONObject result);
    }

    // ===================================================================================
    //   BUILD
    // ===================================================================================

    private void build() {
        // Order matters: the body must exist before render(), the tree is made right-to-left
        // before it is attached, and load() runs last so its synchronous cache path updates views
        // that are already on screen.
        Activity a = act;
        ThemeKit.edgeToEdge(a);

        FrameLayout root = new FrameLayout(a);
        root.addView(new ThemeKit.Background(a, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = vbox();
        content.setPadding(0, 0, 0, toPx(24));

        // Header
        LinearLayout header = vbox();
        // The top padding adds the status bar height because edgeToEdge lets content draw
        // underneath it.
        header.setPadding(toPx(20), ThemeKit.statusBarH(a) + toPx(6), toPx(20), 0);
        TextView t = text("الترتيب", 23, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START);
        subTitle = text(NAMES.get(selected), 14, 0xFF8A97B5, false);
        subTitle.setGravity(Gravity.START);
        header.addView(t, full(0));
        header.addView(subTitle, full(toPx(2)));
        content.addView(header, full(0));

        // Chips row (single horizontal line)
        chipsScroll = new HorizontalScrollView(a);
        // Scroll bar and overscroll glow are disabled so the chips read as a plain strip.
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chipsRow = new LinearLayout(a);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setPadding(toPx(20), 0, toPx(20), 0);
        // Wrap-content width lets the row grow past the screen width and scroll horizontally.
        chipsScroll.addView(chipsRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(chipsScroll, full(toPx(14)));

        // The only container render() clears and refills; the header and chips stay in place.
        body = vbox();
        body.setPadding(toPx(20), 0, toPx(20), 0);
        content.addView(body, full(toPx(16)));

        ScrollView sv = new ScrollView(a);
        scrollV = sv;
        // fillViewport makes short states, such as the spinner, still fill the visible height.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A pull always forces the network through load(true), ignoring the cache's freshness.
        pull = new ThemeKit.PullLayout(a, sv);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            @Override
            public void onRefresh() {
                load(true);
            }
        });

        // Bottom tab bar (Standings active) so we stay inside the app with navigation.
        LinearLayout navHost = new LinearLayout(a);
        navHost.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the refresh area all the space above the bottom bar.
        navHost.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Index 1 is this screen and does nothing. 0, 3 and 4 open activities by class name, 2
        // opens top scorers for the selected competition, and any other index shows a toast.
        navHost.addView(new ThemeKit.BottomNav(a, 1, new ThemeKit.BottomNav.Listener() {
            @Override
            public void onTab(int index) {
                if (index == 0) {
                     ThemeKit.open(act, "com.talberen.maak.HomeActivity", null, null, true);
                 } else if (index == 2) {
                     TopScorersScreen.show(act, selected);
                 } else if (index == 3) {
                    ThemeKit.open(act, "com.talberen.maak.NewsActivity", null, null, true);
                } else if (index == 4) {
                    ThemeKit.open(act, "com.talberen.maak.PredictionsActivity", null, null, true);
                 } else if (index != 1) {
                    ThemeKit.toast(act, "قريباً");
                 }
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(navHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Chips and body are built before the right-to-left pass and before attaching, so the
        // first frame already has the right layout.
        renderChips();
        render();          // renders body (loading/table) + the RTL pass

        // Applied once to the whole tree. Views built later get their own pass: render() calls it
        // on the body and addChip() on each chip.
        ThemeKit.rtl(root);
        act.setContentView(root);

        // Without force, a fresh cache entry fills the screen immediately with no request.
        load(false);
    }

    // ===================================================================================
    //   CHIPS
    // ===================================================================================

    private void renderChips() {
        // Every chip is rebuilt on each selection so the highlight and text colours follow
        // selected.
        chipsRow.removeAllViews();
        for (int i = 0; i < COMPS.length; i++) {
            addChip(COMPS[i], i);
        }
        scrollChipsToStart();
    }

    /** Once, after layout, scroll the chips row so the first chip sits at the visible edge. */
    private void scrollChipsToStart() {
        // Skips the scroll once it has been done, and also skips it when the row has fewer than
        // three chips.
        if (chipsPositioned || chipsRow.getChildCount() < 3) return;
        // Posted so it runs after layout, when widths are known.
        chipsScroll.post(new Runnable() {
            @Override public void run() {
                if (chipsPositioned || firstChip == null) return;
                int right = firstChip.getRight(), vw = chipsScroll.getWidth();
                // Zero sizes mean layout has not happened yet. The flag stays false, so a later
                // renderChips() call tries again.
                if (right <= 0 || vw <= 0) return;
                int padEnd = chipsRow.getPaddingRight();
                // Aligns the first chip's right edge, plus the row's end padding, with the
                // viewport's right edge. For example, right 1200, viewport 1080 and padding 54
                // give a scroll of 174; a result below 0 is clamped to 0.
                chipsScroll.scrollTo(Math.max(0, right - vw + padEnd), 0);
                chipsPositioned = true;
            }
        });
    }

    private void addChip(final int id, int index) {
        // The selected chip gets dark bold text on a green gradient; the others get grey text on
        // the boxed background.
        final boolean sel = id == selected;
        TextView c = text(CHIP.get(id), 14, sel ? 0xFF03200E : 0xFF8A97B5, sel);
        c.setPadding(toPx(22), 0, toPx(22), 0);
        c.setSingleLine(true);
        if (sel) {
            GradientDrawable b = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF00E475, 0xFF00CC6A});
            b.setCornerRadius(toPx(20));
            c.setBackground(b);
        } else {
            c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        }
        c.setClickable(true);
        ThemeKit.press(c);
        c.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching clears data and failed so the body shows the spinner or cached data.
                // It sets tab to −1 so render() picks the default tab for the new competition's
                // data. Then it rebuilds chips and body and starts a non-forced load.
                if (selected != id) {
                    selected = id;
                    data = null;
                    tab = -1;     // tab is per-competition
                    failed = false;
                    subTitle.setText(NAMES.get(id));
                    renderChips();
                    render();
                    load(false);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(40));
        // Passes an 8 dp gap for every chip after the first and 0 for the first.
        ThemeKit.rowAdd(chipsRow, c, lp, index > 0 ? toPx(8) : 0);
        ThemeKit.rtl(c);
        // Remembered for scrollChipsToStart() each time the chips are rebuilt.
        if (index == 0) firstChip = c;
    }

    // ===================================================================================
    //   FETCH
    // ===================================================================================

    private void fetch(final String path, final JsonCallback cb) {
        // One new thread per request. The callback always runs on the main thread, with null on
        // any failure, because exceptions are swallowed and json stays null.
        new Thread(new Runnable() {
            public void run() {
                JSONObject json = null;
                HttpURLConnection conn = null;
                try {
                    // Chooses "&" when the path already carries a query string, so the fixed
                    // parameters are appended correctly.
                    String sep = path.indexOf('?') >= 0 ? "&" : "?";
                    URL url = new URL(BASE + path + sep
                            + "appTypeId=5&langId=27&timezoneName=" + tzId());
                    conn = (HttpURLConnection) url.openConnection();
                    // Timeouts of 12 s to connect and 20 s to read bound how long a chain step can
                    // wait.
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    // Only status 200 is read; any other status leaves json null.
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                        in.close();
                        // The buffered bytes are decoded as UTF-8 before parsing.
                        json = new JSONObject(bos.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                } finally { if (conn != null) conn.disconnect(); }
                // Copied into a final local so the posted runnable can use it.
                final JSONObject result = json;
                handler.post(new Runnable() {
                    public void run() {
                        // Once the activity is finishing, callbacks are dropped, so no view is
                        // touched after the screen is left.
                        if (act.isFinishing()) return;
                        cb.done(result);
                    }
                });
            }
        }).start();
    }

    // ===================================================================================
    //   LOAD  (standings -> brackets -> results -> fixtures)
    // ===================================================================================

    private void load(final boolean force) {
        // Captured so the result is cached under the competition that was requested, even if
        // selected changes while the chain runs.
        final int comp = selected;
        // Every step of the chain carries this id and gives up as soon as a newer load() has
        // started.
        final int reqId = ++loadId;

        // serve a FRESH warm cache without hitting the network
        Object[] hit;
        // CACHE is static and shared across screen instances, so reads and writes go through its
        // monitor.
        synchronized (CACHE) {
            hit = CACHE.get(comp);
        }
        final long now = System.currentTimeMillis();
        if (hit != null) {
            // A cached entry is shown at once, whether or not it is fresh.
            data = (JSONObject) hit[1];
            failed = false;
            render();
            // Fresh and not forced: stop here and end any pull indicator. A forced or stale hit
            // falls through to a network refresh while the cached view stays visible.
            if (!force && now - (Long) hit[0] < TTL) {
                pull.done();
                return;
            }
            // stale: show cached, refetch below
        } else {
            // With no cache entry, render() shows the spinner while data is null.
            loading = true;
            failed = false;
            render();
        }

        // First step: the standings for this competition.
        fetch("/standings/?competitions=" + comp, new JsonCallback() {
            public void done(JSONObject json) {
                // A newer load has started, so this response is discarded.
                if (reqId != loadId) return; // stale: user switched competition
                // A failure ends the chain. failed is set only when nothing is on screen, so a
                // cached table stays visible after a failed refresh.
                if (json == null || json.optJSONArray("standings") == null) {
                    loading = false;
                    pull.done();
                    if (data == null) failed = true;
                    render();
                    return;
                }
                // standings arrived: probe the bracket and the games before showing them
                probe(json, comp, reqId);
            }
        });
    }

    /**
     * Second step: brackets. Any failure here leaves json unchanged, and probeGames() runs either
     * way.
     */
    private void probe(final JSONObject json, final int comp, final int reqId) {
        fetch("/brackets/?competitions=" + comp, new JsonCallback() {
            public void done(JSONObject bj) {
                if (reqId != loadId) return;
                try {
                    JSONArray brackets = (bj == null) ? null : bj.optJSONArray("brackets");
                    JSONObject cur = null;
                    if (brackets != null) {
                        // Prefers the season flagged as current and otherwise takes the first
                        // entry.
                        for (int i = 0; i < brackets.length() && cur == null; i++) {
                            JSONObject b = brackets.optJSONObject(i);
                            if (b != null && b.optBoolean("isCurrentSeason")) cur = b;
                        }
                        if (cur == null && brackets.length() > 0) cur = brackets.optJSONObject(0);
                    }
                    JSONArray stages = (cur == null) ? null : cur.optJSONArray("stages");
                    if (stages != null) {
                        // keep only knockout stages: those with groups and no standings of their own
                        JSONArray ks = new JSONArray();
                        for (int i = 0; i < stages.length(); i++) {
                            JSONObject st = stages.optJSONObject(i);
                            JSONArray groups = (st == null) ? null : st.optJSONArray("groups");
                            // A knockout stage is one with a non-empty groups array and
                            // hasStandings false. The API's order is kept, and renderBracket()
                            // treats the last kept stage as the final.
                            if (st != null && groups != null && groups.length() > 0
                                    && !st.optBoolean("hasStandings")) ks.put(st);
                        }
                        if (ks.length() > 0) {
                            // _ks and _def are stored only when at least one knockout stage
                            // exists; render() reads both keys.
                            json.put("_ks", ks);                     // bracket stages
                            // Receives every stage, including group stages, so a flagged current
                            // group stage can select the groups tab.
                            json.put("_def", defaultTab(stages));
                        }
                    }
                } catch (Exception ignored) {
                }
                probeGames(json, comp, reqId);
            }
        });
    }

    /** Default tab: the current stage decides when one is flagged; otherwise the bracket when a
     *  knockout game has been played or the next one starts within two days. */
    private int defaultTab(JSONArray stages) {
        // The first loop returns on the first stage flagged current: 0 for a stage with standings,
        // 1 otherwise. Only when no stage is flagged are the start times of knockout games
        // scanned.
        long now = System.currentTimeMillis();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject s = stages.optJSONObject(i);
            if (s != null && s.optBoolean("isCurrentStage"))
                return s.optBoolean("hasStandings") ? 0 : 1;
        }
        boolean inWin = false, fut = false, past = false;
        long nextT = Long.MAX_VALUE, lastT = 0;
        for (int i = 0; i < stages.length(); i++) {
            JSONObject s = stages.optJSONObject(i);
            JSONArray groups = (s == null) ? null : s.optJSONArray("groups");
            if (groups == null || s.optBoolean("hasStandings")) continue;
            for (int gi = 0; gi < groups.length(); gi++) {
                JSONObject grp = groups.optJSONObject(gi);
                JSONArray gg = (grp == null) ? null : grp.optJSONArray("games");
                for (int g = 0; gg != null && g < gg.length(); g++) {
                    JSONObject gm = gg.optJSONObject(g);
                    long t = (gm == null) ? 0 : ThemeKit.parseIso(gm.optString("startTime"));
                    if (t <= 0) continue;
                    if (Math.abs(t - now) <= WINDOW) inWin = true;
                    if (t > now && t < nextT) { fut = true; nextT = t; }
                    if (t <= now && t > lastT) { past = true; lastT = t; }
                }
            }
        }
        // Example: a knockout game that started yesterday sets past, giving 1. With none played
        // and the next one in 36 hours the result is 1; with the next one in 3 days it is 0.
        if (past || (fut && nextT - now <= 2L * 24 * 3600 * 1000)) return 1;
        return 0;
    }

    private void probeGames(final JSONObject json, final int comp, final int reqId) {
        // Shared by both game responses so their findings accumulate in one place.
        final long[] stat = {0, 0, Long.MAX_VALUE, 0}; // [0]inWin [1]lastT [2]nextT [3]responses
        fetch("/games/results/?competitions=" + comp, new JsonCallback() {
            public void done(JSONObject r) {
                if (reqId != loadId) return;
                // Third step: results. A game near now, or a missing response, finishes the chain;
                // otherwise the fixtures are checked too.
                scan(r, stat);
                // When results fail, stat[3] stays 0 and finishLoad() treats the competition as
                // running.
                if (stat[0] == 1 || r == null) {
                    finishLoad(json, comp, stat);
                    return;
                }
                // no recent result: also check the fixtures
                fetch("/games/fixtures/?competitions=" + comp, new JsonCallback() {
                    public void done(JSONObject f) {
                        if (reqId != loadId) return;
                        // The fixtures are scanned and the chain finishes whether this response
                        // arrived or not.
                        scan(f, stat);
                        finishLoad(json, comp, stat);
                    }
                });
            }
        });
    }

    /** Folds a page of games into stat: recent-game flag, last and next start times, and the
     *  count of responses received. */
    private void scan(JSONObject resp, long[] stat) {
        // A null response returns before counting, so stat[3] counts only responses that arrived.
        if (resp == null) return;
        stat[3] += 1;
        JSONArray arr = resp.optJSONArray("games");
        if (arr == null) return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            long t = ThemeKit.parseIso(g.optString("startTime"));
            if (t <= 0) continue;
            // A start time more than WINDOW before or after now leaves stat[0] untouched.
            if (Math.abs(t - now) <= WINDOW) stat[0] = 1;
            // stat[1] keeps the latest start at or before now, and stat[2] the earliest start
            // after now.
            if (t <= now && t > stat[1]) stat[1] = t;
            if (t > now && t < stat[2]) stat[2] = t;
        }
    }

    private void finishLoad(JSONObject json, int comp, long[] stat) {
        try {
            // not running when responses arrived but none had a game near now
            json.put("_running", !(stat[0] != 1 && stat[3] != 0));
            json.put("_last", stat[1]);
            // Long.MAX_VALUE means no future game was seen, and it is stored as 0, which render()
            // reads as "none".
            json.put("_next", stat[2] != Long.MAX_VALUE ? stat[2] : 0);
        } catch (Exception ignored) {
        }
        synchronized (CACHE) {
            // The cache timestamp is the time the chain completed, which TTL is measured from.
            CACHE.put(comp, new Object[]{System.currentTimeMillis(), json});
        }
        loading = false;
        pull.done();
        // The finished JSON replaces whatever was shown, including a stale cached copy.
        data = json;
        failed = false;
        render();
    }

    private String arDate(long ms) {
        // Uses the device's default calendar and time zone. Calendar.MONTH counts from 0, so it
        // indexes MONTHS directly.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return ThemeKit.arNum(c.get(Calendar.DATE)) + " " + MONTHS[c.get(Calendar.MONTH)] + " "
                + ThemeKit.arNum(c.get(Calendar.YEAR));
    }

    /**
     * Twelve Arabic month names, indexed 0 to 11 to match Calendar.MONTH.
     */
    private static final String[] MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    private String yearOf(long ms) {
        // Only the year, in Arabic digits, for the "last edition" line.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return ThemeKit.arNum(c.get(Calendar.YEAR));
    }

    // ===================================================================================
    //   RENDER
    // ===================================================================================

    private void render() {
        // Rebuilds the whole body from data and tab. It is called after every change to either,
        // and after loading or failed change while data is null.
        body.removeAllViews();

        // With no data yet, the spinner or retry block is the only content.
        if (data == null) {
            // loading + failure share one block (retry only shown on failure)
            body.addView(stateView(), full(0));
            ThemeKit.rtl(body);
            return;
        }

        JSONArray ks = data.optJSONArray("_ks");
        boolean hasKs = ks != null && ks.length() > 0;
        // Defaults to true when the key is absent, so data without the finishLoad() tags renders
        // as running.
        boolean running = data.optBoolean("_running", true);
        // the Groups | Bracket selector needs standings rows and either a live season or a bracket
        boolean showTabs = hasRows(data) && (running || hasKs);
        // The tab is chosen only while it is −1, that is once per competition: running data uses
        // _def (0 when absent), and otherwise 0 when tabs will show, else 1. The lines after then
        // force it: no bracket means 0, and a bracket without tabs means 1.
        if (tab < 0) tab = running ? data.optInt("_def", 0) : showTabs ? 0 : 1;
        if (!hasKs) tab = 0;
        else if (!showTabs) tab = 1;

        // A competition that is not running gets a notice with the year of the last game and, if
        // known, the date of the next one.
        if (!running) {
            long last = data.optLong("_last", 0), next = data.optLong("_next", 0);
            String line = last > 0 ? "آخر نسخة: " + yearOf(last) : "آخر نسخة";
            if (next > 0) line += "\nأقرب مباراة جاية: " + arDate(next);
            body.addView(emptyState("البطولة مش شغالة دلوقتي", line), full(0));
            // With no bracket, the notice is the only content and the standings tables are not
            // drawn.
            if (!hasKs) {
                // nothing else to offer
                ThemeKit.rtl(body);
                return;
            }
        }

        if (hasKs && showTabs) {
            // Gets a 14 dp margin when it sits below the not-running notice.
            body.addView(tabBar(), full(running ? 0 : toPx(14)));
            View gap = new View(act);
            body.addView(gap, new LinearLayout.LayoutParams(1, toPx(14)));
        }

        // The bracket tab replaces the tables entirely.
        if (hasKs && tab == 1) {
            renderBracket(ks);
            ThemeKit.rtl(body);
            return;
        }

        JSONArray standings = data.optJSONArray("standings");
        boolean drew = false;
        if (standings != null) {
            int drawn = 0;
            for (int s = 0; s < standings.length(); s++) {
                JSONObject st = standings.optJSONObject(s);
                JSONArray rows = (st == null) ? null : st.optJSONArray("rows");
                if (rows == null || rows.length() == 0) continue;
                String arHead = st.optString("displayName");

                // A single named table renames the subtitle instead of adding its own title bar.
                if (drawn == 0 && standings.length() == 1 && arHead.length() > 0)
                    subTitle.setText(arHead);

                // With several tables, each named one gets a title bar whose colour alternates
                // green and blue by the count of tables drawn so far.
                if (standings.length() > 1 && arHead.length() > 0)
                    body.addView(titleBar(arHead, (drawn % 2 == 0) ? 0xFF00E676 : 0xFF29B6F6),
                            full(drawn == 0 ? 0 : toPx(20)));

                // bucket rows by groupNum -> each group is its own table
                TreeMap<Integer, JSONArray> groups = new TreeMap<Integer, JSONArray>();
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.optJSONObject(r);
                    if (row == null) continue;
                    // A negative or missing groupNum becomes 0. The TreeMap sorts the buckets by
                    // ascending group number, so groups appear in order.
                    int gn = Math.max(0, row.optInt("groupNum", 0));
                    JSONArray arr = groups.get(gn);
                    if (arr == null) {
                        arr = new JSONArray();
                        groups.put(gn, arr);
                    }
                    arr.put(row);
                }
                // Only tables split into two or more groups get per-group title bars.
                boolean multi = groups.size() > 1;
                int gi = 0;
                for (Map.Entry<Integer, JSONArray> e : groups.entrySet()) {
                    if (multi) {
                        int num = e.getKey();
                        // For example, group 3 shows the third letter, while group 20 shows the
                        // number 20 in Arabic digits.
                        String letter = (num >= 1 && num <= GROUP_LETTERS.length)
                                ? GROUP_LETTERS[num - 1] : ThemeKit.arNum(num);
                        body.addView(titleBar("المجموعة " + letter, (gi % 2 == 0) ? 0xFF00E676 : 0xFF29B6F6),
                                full(gi == 0 ? (standings.length() > 1 ? toPx(10) : 0) : toPx(18)));
                    }
                    // Spacing depends on whether a group title or a table title bar sits directly
                    // above.
                    body.addView(table(st, e.getValue()), full(multi ? toPx(8) : (standings.length() > 1 ? toPx(10) : 0)));
                    gi++;
                }
                // legend anchored to this table
                body.addView(legend(st), full(toPx(12)));
                // Counts only tables with rows, which drives the colour alternation and the
                // margins.
                drawn++;
            }
            if (drawn > 0) drew = true;
        }

        // No table had rows: explains that the competition is knockout-only or its table is not
        // out yet.
        if (!drew)
            body.addView(emptyState("مفيش جدول للبطولة دي",
                    "البطولة دي بنظام خروج المغلوب أو لسه الجدول ما نزلش"), full(0));
        ThemeKit.rtl(body);
    }

    /**
     * True as soon as any standings entry has a non-empty rows array; render() uses it to decide
     * whether the groups tab is offered.
     */
    private boolean hasRows(JSONObject json) {
        JSONArray standings = json.optJSONArray("standings");
        for (int i = 0; standings != null && i < standings.length(); i++) {
            JSONObject st = standings.optJSONObject(i);
            JSONArray rows = (st == null) ? null : st.optJSONArray("rows");
            if (rows != null && rows.length() > 0) return true;
        }
        return false;
    }

    // ===================================================================================
    //   TAB BAR + BRACKET
    // ===================================================================================

    private View tabBar() {
        // Two equal-width buttons. The active one gets the gradient pill, and tapping the other
        // sets tab and re-renders the whole body.
        LinearLayout wrap = hbox();
        wrap.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        wrap.setPadding(toPx(4), toPx(4), toPx(4), toPx(4));
        String[] labels = {"المجموعات", "الشبكة"};
        for (int t = 0; t < 2; t++) {
            final int idx = t;
            boolean active = tab == t;
            TextView b = text(labels[t], 14, active ? 0xFF03200E : 0xFF8A97B5, active);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, toPx(9), 0, toPx(9));
            if (active) {          // active tab -> green gradient pill
                GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xFF00E475, 0xFF00CC6A});
                pill.setCornerRadius(toPx(14));
                b.setBackground(pill);
            }
            b.setClickable(true);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (tab != idx) {
                        tab = idx;
                        render();
                    }
                }
            });
            // Zero width with weight 1 splits the bar into equal halves, with a 4 dp gap before
            // the second button.
            ThemeKit.rowAdd(wrap, b, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), t == 0 ? 0 : toPx(4));
        }
        return wrap;
    }

    /** Index of the group whose "num" equals num, or -1. */
    private int groupIndex(JSONArray groups, int num) {
        // A linear scan returning the first match; renderBracket() uses it to turn a participant's
        // originGroupNum into an index.
        for (int i = 0; i < groups.length(); i++) {
            JSONObject grp = groups.optJSONObject(i);
            if (grp != null && grp.optInt("num") == num) return i;
        }
        return -1;
    }

    /** Active round pill gets the gradient background and dark text; the rest the plain box. */
    private void styleJump(ArrayList<TextView> jumps, int active) {
        // With active −1, as when no stage is flagged current, every pill keeps the plain box.
        for (int i = 0; i < jumps.size(); i++) {
            TextView jb = jumps.get(i);
            boolean on = i == active;
            jb.setTextColor(on ? 0xFF03200E : 0xFF8A97B5);
            if (on) {
                GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xFF00E475, 0xFF00CC6A});
                g.setCornerRadius(toPx(18));
                jb.setBackground(g);
            } else jb.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        }
    }

    private void renderBracket(JSONArray ks) {
        // Cleared so that section index k matches jump pill k for this build.
        sections.clear();
        int K = ks.length();
        // pick[k][i] = group index in stage k shown at card-row i; to[k][i] = the row of stage k+1
        // this card feeds (-1 if none). Walk final -> first, mapping originGroupNum ids.
        int[][] pick = new int[K][], to = new int[K][];
        // Runs from the final stage backwards, so the row order of stage k + 1 is already fixed
        // when stage k is ordered beneath it.
        for (int k = K - 1; k >= 0; k--) {
            JSONObject st = ks.optJSONObject(k);
            JSONArray groups = st.optJSONArray("groups");
            int n = groups.length();
            pick[k] = new int[n];
            to[k] = new int[n];
            // The final stage keeps the API's order and feeds nothing.
            if (k == K - 1) {
                for (int i = 0; i < n; i++) {
                    pick[k][i] = i;
                    to[k][i] = -1;
                }
                continue;
            }
            JSONArray nxt = ks.optJSONObject(k + 1).optJSONArray("groups");
            // This stage's num is matched against each participant's originStageNum to find the
            // cards it feeds.
            int sNum = ks.optJSONObject(k).optInt("num");
            boolean[] seen = new boolean[n];
            int fill = 0;
            // For each next-stage card in display order, the origin groups of its participants
            // take consecutive rows, so both feeders of a card sit together. For example, if card
            // 0 lists participants from groups 3 and 1, the first two entries of pick are those
            // group indices, both with to = 0.
            for (int j = 0; j < pick[k + 1].length; j++) {            // down the next column
                JSONObject cell = nxt.optJSONObject(pick[k + 1][j]);
                JSONArray parts = (cell == null) ? null : cell.optJSONArray("participants");
                for (int p = 0; parts != null && p < parts.length(); p++) {
                    JSONObject part = parts.optJSONObject(p);
                    if (part == null || part.optInt("originStageNum") != sNum) continue;
                    int gi = groupIndex(groups, part.optInt("originGroupNum"));
                    // An unknown group number or one already placed is skipped, so each group is
                    // placed at most once.
                    if (gi < 0 || seen[gi]) continue;
                    seen[gi] = true;
                    pick[k][fill] = gi;
                    to[k][fill] = j;
                    fill++;
                }
            }
            for (int i = 0; i < n; i++)                               // unmapped -> appended
                if (!seen[i]) {
                    // Groups that feed no visible card are appended at the end with no target.
                    pick[k][fill] = i;
                    to[k][fill] = -1;
                    fill++;
                }
        }

        // Jump pills, one per stage, above the bracket.
        final ArrayList<TextView> jumps = new ArrayList<TextView>();
        // The jump pills scroll horizontally when they do not fit.
        final HorizontalScrollView strip = new HorizontalScrollView(act);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout jump = new LinearLayout(act);
        jump.setOrientation(LinearLayout.HORIZONTAL);
        int current = -1;
        for (int i = 0; i < K; i++)
            if (ks.optJSONObject(i).optBoolean("isCurrentStage")) current = i;
        for (int i = 0; i < K; i++) {
            final int idx = i;
            // Stage names are shown with their digits converted to Arabic.
            TextView jb = text(ThemeKit.arNum(ks.optJSONObject(i).optString("name")), 13, 0xFF8A97B5, false);
            jb.setSingleLine(true);
            jb.setGravity(Gravity.CENTER);
            jb.setPadding(toPx(18), 0, toPx(18), 0);
            jb.setClickable(true);
            ThemeKit.press(jb);
            jb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Highlights the tapped pill, then scrolls so the section's top, offset by the
                    // body's top inside the scrolled content, lands 8 dp below the top of the
                    // view.
                    styleJump(jumps, idx);
                    // Guards against a pill whose section was not added.
                    if (idx < sections.size() && scrollV != null) {
                        int y = sections.get(idx).getTop() + body.getTop() - toPx(8);
                        scrollV.smoothScrollTo(0, Math.max(0, y));
                    }
                }
            });
            jumps.add(jb);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(36));
            ThemeKit.rowAdd(jump, jb, lp, i == 0 ? 0 : toPx(8));
        }
        styleJump(jumps, current);
        strip.addView(jump, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 14 dp margin applies only when a notice or the tab bar is already above it.
        body.addView(strip, full(body.getChildCount() == 0 ? 0 : toPx(14)));

        // After layout, scroll the strip so the first pill sits at the visible edge.
        final View firstJump = jumps.get(0);
        strip.post(new Runnable() {
            public void run() {
                int right = firstJump.getRight();
                int width = strip.getWidth();
                // The same edge alignment as the chips row, but without the padding term.
                if (right > 0 && width > 0) strip.scrollTo(Math.max(0, right - width), 0);
            }
        });

        for (int k = 0; k < K; k++) {
            JSONObject st = ks.optJSONObject(k);
            JSONArray groups = st.optJSONArray("groups");
            LinearLayout sec = vbox();
            TextView sLabel = text(ThemeKit.arNum(st.optString("name")), 12, 0xFF8A97B5, false);
            sLabel.setGravity(Gravity.START);
            sec.addView(sLabel, full(0));

            // The final stage has no gutter and no arrow below it.
            boolean finalStage = (k == K - 1);
            int n = pick[k].length;
            for (int i = 0; i < n; ) {
                int j = i;
                while (to[k][i] >= 0 && j + 1 < n && to[k][j + 1] == to[k][i]) j++;
                LinearLayout rowi = hbox();
                LinearLayout cards = vbox();
                Gutter gut = null;
                if (!finalStage) {
                    // The gutter sits beside the cards column and follows it for positions.
                    gut = new Gutter(act, cards, false);
                    ThemeKit.rowAdd(rowi, gut, new LinearLayout.LayoutParams(
                            toPx(16), ViewGroup.LayoutParams.MATCH_PARENT), 0);
                }
                for (int m = i; m <= j; m++) {
                    View card = matchCard(groups.optJSONObject(pick[k][m]));
                    cards.addView(card, full(m == i ? 0 : toPx(8)));
                    // Connector lines are drawn only for runs of two or more cards; a lone card
                    // leaves the gutter empty.
                    if (gut != null && j > i) gut.cards.add(card);
                }
                ThemeKit.rowAdd(rowi, cards, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), finalStage ? 0 : toPx(4));
                sec.addView(rowi, full(toPx(10)));
                i = j + 1;
            }
            // Between stages, a 26 dp strip with a downward arrow points to the next section.
            if (!finalStage) {
                LinearLayout link = hbox();
                View tail = new View(act);
                ThemeKit.rowAdd(link, new Gutter(act, tail, true),
                        new LinearLayout.LayoutParams(toPx(16), toPx(26)), 0);
                ThemeKit.rowAdd(link, tail, new LinearLayout.LayoutParams(0, toPx(26), 1), toPx(4));
                sec.addView(link, full(0));
            }
            body.addView(sec, full(k == 0 ? toPx(16) : toPx(10)));
            // Added in stage order so jump pill k scrolls to section k.
            sections.add(sec);
        }
    }

    /** Whether competitor c is the seed with this id; without an id, whether pos equals want. */
    private boolean teamIs(JSONObject c, int id, int pos, int want) {
        if (c == null) return false;
        // Callers pass pos 0 and want s, so when no id is known, the home side counts as seed 0
        // and the away side as seed 1.
        return id > 0 ? c.optInt("id") == id : pos == want;
    }

    /**
     * Builds one knockout tie: seeds, per-leg scores, a highlighted winner, the next kickoff, and
     * a tap target. A null group gives an empty box.
     */
    private View matchCard(JSONObject g) {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 16, 0xFF1C2438, 1));
        card.setPadding(toPx(12), toPx(8), toPx(12), toPx(10));
        if (g == null) return card;

        ArrayList<JSONObject> legs = new ArrayList<JSONObject>();
        JSONArray links = g.optJSONArray("games");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject e = links.optJSONObject(i);
            // Only leg entries that embed a game object count, so every later step can read game
            // fields.
            if (e != null && e.optJSONObject("game") != null) legs.add(e); // drop legs without a game
        }
        // Stable insertion sort by leg start so legs read in playing order.
        for (int ii = 1; ii < legs.size(); ii++) {
            JSONObject leg = legs.get(ii);
            long t = ThemeKit.parseIso(leg.optString("startTime"));
            int j = ii - 1;
            while (j >= 0 && ThemeKit.parseIso(legs.get(j).optString("startTime")) > t) {
                legs.set(j + 1, legs.get(j));
                j--;
            }
            legs.set(j + 1, leg);
        }

        String[] pName = {"", ""};
        int[] pId = {0, 0};
        JSONArray parts = g.optJSONArray("participants");
        // Seeds come from the first leg's home and away sides; without one, they come from the
        // first two participants' competitorId. Seed 0 stays fixed across legs.
        JSONObject first = (!legs.isEmpty()) ? legs.get(0).optJSONObject("game") : null;
        if (first != null && first.optJSONObject("homeCompetitor") != null
                && first.optJSONObject("awayCompetitor") != null) {
            pName[0] = first.optJSONObject("homeCompetitor").optString("name");
            pId[0] = first.optJSONObject("homeCompetitor").optInt("id");
            pName[1] = first.optJSONObject("awayCompetitor").optString("name");
            pId[1] = first.optJSONObject("awayCompetitor").optInt("id");
        } else if (parts != null) {
            for (int i = 0; i < 2 && i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p != null) {
                    pName[i] = p.optString("name");
                    pId[i] = p.optInt("competitorId");
                }
            }
        }
        // Sized at least 1 so the arrays exist even when there are no legs.
        int[][] gs = new int[2][Math.max(1, legs.size())];
        String[][] psPen = new String[2][Math.max(1, legs.size())];
        boolean[] finished = new boolean[Math.max(1, legs.size())];
        int[] agg = {0, 0};
        int deciding = -1;
        for (int i = 0; i < legs.size(); i++) {
            JSONObject game = legs.get(i).optJSONObject("game");
            JSONObject h = game.optJSONObject("homeCompetitor");
            JSONObject a = game.optJSONObject("awayCompetitor");
            int status = game.optInt("statusGroup");
            JSONArray ps = legs.get(i).optJSONArray("penaltyScore");
            for (int s = 0; s < 2; s++) {
                // Each leg's side is matched to the seed by id. For example, if seed 0 has id 10
                // and the second leg's home id is 20, seed 0's score is read from the away side.
                boolean home = teamIs(h, pId[s], 0, s);
                JSONObject c = home ? h : a;
                // A missing competitor or score is stored as −1, which keeps the leg from counting
                // as finished.
                gs[s][i] = (int) Math.round(c == null ? -1 : c.optDouble("score", -1));
                if (ps != null && ps.length() >= 2)
                    psPen[s][i] = ThemeKit.arNum(Math.round(ps.optDouble(home ? 0 : 1)));
            }
            // A leg is finished when statusGroup is at least 3 and both scores exist. Only
            // finished legs add to the aggregate and show scores.
            finished[i] = status >= 3 && gs[0][i] >= 0 && gs[1][i] >= 0;
            if (finished[i]) {
                agg[0] += gs[0][i];
                agg[1] += gs[1][i];
            }
            // remember the last leg with status group 4
            if (status == 4) deciding = i;
        }
        int winner = -1;
        // The tie is decided only when the last leg is the last one with statusGroup 4.
        boolean decided = !legs.isEmpty() && deciding == legs.size() - 1;
        if (decided) {
            // The higher aggregate wins. On a level aggregate, the last leg's penalties decide,
            // then its isWinner flags.
            if (agg[0] != agg[1]) winner = (agg[0] > agg[1]) ? 0 : 1;
            else {
                JSONObject tieLeg = legs.get(legs.size() - 1);
                JSONArray ps = tieLeg.optJSONArray("penaltyScore");
                JSONObject deciderGame = tieLeg.optJSONObject("game");
                JSONObject h = deciderGame.optJSONObject("homeCompetitor");
                if (ps != null && ps.length() >= 2 && ps.optDouble(0) != ps.optDouble(1))
                    winner = (ps.optDouble(0) > ps.optDouble(1)) == teamIs(h, pId[0], 0, 0) ? 0 : 1;
                else if (h != null && h.optBoolean("isWinner")) winner = teamIs(h, pId[0], 0, 0) ? 0 : 1;
                else if (deciderGame.optJSONObject("awayCompetitor") != null
                        && deciderGame.optJSONObject("awayCompetitor").optBoolean("isWinner"))
                    winner = teamIs(h, pId[0], 0, 0) ? 1 : 0;
            }
        }

        // The group or round name is shown in small text above the seeds.
        String bName = ThemeKit.arNum(g.optString("name"));
        if (bName.length() > 0) {
            TextView bl = text(bName, 10, 0xFF8A97B5, false);
            bl.setGravity(Gravity.START);
            card.addView(bl, full(0));
        }

        for (int s = 0; s < 2; s++) {           // seed row A then B
            LinearLayout row = hbox();
            row.setGravity(Gravity.CENTER_VERTICAL);
            boolean won = winner == s;
            // Once there is a winner the loser is dimmed; an undecided tie shows both seeds
            // bright.
            int tone = (winner < 0 || won) ? 0xFFEAF0FF : 0xFF8A97B5;
            // crest, name, then one score per finished leg (penalties inline)
            ThemeKit.CrestView bc = new ThemeKit.CrestView(act, Math.round((CREST + 2) * uiScale));
            // A logo URL is requested only when the seed's id is known.
            bc.set(pName[s], "", "", pId[s] > 0 ? ThemeKit.Scores365.logo(pId[s]) : "");
            ThemeKit.rowAdd(row, bc, new LinearLayout.LayoutParams(toPx(CREST + 2), toPx(CREST + 2)), 0);
            TextView nm = text(pName[s].length() == 0 ? "—" : pName[s], 12, tone, won);
            nm.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ThemeKit.rowAdd(row, nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(8));
            // Scores appear only for finished legs, with penalties in parentheses, for example "1
            // (4)".
            for (int m = 0; m < legs.size(); m++) {
                if (!finished[m]) continue;
                String val = ThemeKit.arNum(gs[s][m]);
                if (psPen[s][m] != null) val += " (" + psPen[s][m] + ")";
                TextView sc = text(val, 13, tone, won);
                sc.setGravity(Gravity.CENTER);
                sc.setMinWidth(toPx(26));
                ThemeKit.rowAdd(row, sc, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), toPx(6));
            }
            card.addView(row, full(toPx(s == 0 ? 6 : 8)));
        }

        // kickoff label of the first leg that is not finished yet
        for (int m = 0; m < legs.size(); m++) {
            // Only the first unfinished leg is considered; the break stops the loop even when its
            // time does not parse.
            if (finished[m]) continue;
            long t = ThemeKit.parseIso(legs.get(m).optString("startTime"));
            if (t > 0) {
                TextView when = text(arDate(t) + " · " + ThemeKit.arTime(t), 11, 0xFF8A97B5, false);
                when.setGravity(Gravity.START);
                card.addView(when, full(toPx(8)));
            }
            break;
        }

        // tap -> the match: the last finished leg, else the first leg
        int pick = 0;
        // Tapping opens the last finished leg, or the first leg when none is finished.
        for (int m = 0; m < legs.size(); m++)
            if (finished[m]) pick = m;
        // A missing or zero gameId leaves the card without a tap action.
        final int gid = legs.isEmpty() ? 0 : legs.get(pick).optInt("gameId");
        if (gid > 0) {
            card.setClickable(true);
            ThemeKit.press(card);
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MatchDetailsScreen.show(act, String.valueOf(gid));
                }
            });
        }
        return card;
    }

    // ===================================================================================
    //   STATES / PIECES
    // ===================================================================================

    private View stateView() {
        // Loading shows a spinner and text; otherwise it shows the error, a hint, and a retry that
        // forces a network load.
        LinearLayout v = vbox();
        v.setGravity(Gravity.CENTER);
        v.setPadding(toPx(20), toPx(60), toPx(20), toPx(60));
        if (loading) {
            v.addView(new ProgressBar(act), new LinearLayout.LayoutParams(toPx(34), toPx(34)));
            v.addView(text("بنجيب الترتيب", 14, 0xFF8A97B5, false), full(toPx(14)));
        } else {
            v.addView(text("مش قادر أجيب الترتيب", 17, 0xFFEAF0FF, true), full(0));
            v.addView(text("اتأكد من الإنترنت وجرّب تاني", 13, 0xFF8A97B5, false), full(toPx(6)));
            TextView retry = text("حاول تاني", 14, 0xFF03200E, true);
            retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            retry.setPadding(toPx(26), toPx(11), toPx(26), toPx(11));
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) {
                    // Forced, so a retry always goes to the network even if a cache entry exists.
                    load(true);
                }
            });
            ThemeKit.press(retry);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = toPx(16);
            v.addView(retry, p);
        }
        return v;
    }

    private View emptyState(String title, String message) {
        // A boxed card with a bold title over a smaller grey message; used for the not-running and
        // no-table notices.
        LinearLayout v = vbox();
        v.setGravity(Gravity.CENTER);
        v.setPadding(toPx(20), toPx(40), toPx(20), toPx(40));
        v.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        v.addView(text(title, 15, 0xFFEAF0FF, true), full(0));
        v.addView(text(message, 12.5f, 0xFF8A97B5, false), full(toPx(6)));
        return v;
    }

    private View titleBar(String label, int color) {
        // A 4 × 18 dp coloured bar followed by the label, which takes the remaining width.
        LinearLayout row = hbox();
        View b = new View(act);
        b.setBackground(ThemeKit.box(act, color, 3, 0, 0));
        ThemeKit.rowAdd(row, b, new LinearLayout.LayoutParams(toPx(4), toPx(18)), 0);
        TextView t = text(label, 15, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(row, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(8));
        return row;
    }

    /** destination num -> zone color (grey when the color does not parse). */
    private HashMap<Integer, Integer> zoneColors(JSONObject st) {
        // Maps each destination num to its parsed colour, using grey when the colour is missing or
        // unparseable. A later entry with the same num overwrites an earlier one.
        HashMap<Integer, Integer> zoneColor = new HashMap<Integer, Integer>();
        JSONArray destinations = st.optJSONArray("destinations");
        if (destinations != null) {
            for (int i = 0; i < destinations.length(); i++) {
                JSONObject d = destinations.optJSONObject(i);
                if (d == null) continue;
                int color;
                try {
                    color = Color.parseColor(d.optString("color"));
                } catch (Exception e) {
                    color = 0xFF8A97B5;
                }
                zoneColor.put(d.optInt("num"), color);
            }
        }
        return zoneColor;
    }

    /** Whether key is one of the standard stat columns. */
    private boolean knownKey(String key) {
        // A linear, case-sensitive match against DEF_KEYS.
        for (int i = 0; i < DEF_KEYS.length; i++) if (DEF_KEYS[i].equals(key)) return true;
        return false;
    }

    /** The stat columns for this table: always the standard set. */
    private ArrayList<String[]> cols(JSONObject st) {
        // A new list on each call that pairs each key with its header by index, in table column
        // order.
        ArrayList<String[]> cols = new ArrayList<String[]>();
        for (int i = 0; i < DEF_KEYS.length; i++) cols.add(new String[]{DEF_KEYS[i], DEF_NAMES[i]});
        return cols;
    }
    private int colW(String key) {
        // Column widths in dp before scaling: points 32, goal difference 28, played 24, and 20 for
        // the rest.
        return "points".equals(key) ? 32 : "ratio".equals(key) ? 28
                : "gamePlayed".equals(key) ? 24 : 20;
    }

    /** goals renders "for:against"; everything else the raw number. */
    private String cellText(JSONObject row, String key) {
        // "goals" gives "for:against" wrapped in LRE/PDF so the colon order survives right-to-left
        // text. Every other key goes through num(), with a missing value shown as 0.
        return "goals".equals(key)
                ? "\u202a" + ThemeKit.arNum(row.optInt("for")) + ":" + ThemeKit.arNum(row.optInt("against")) + "\u202c"
                : num(row.optDouble(key, 0));
    }

    /** Points get a tinted pill; everything else is plain stat text. */
    private void dataCell(LinearLayout row, String key, JSONObject r, int width) {
        View cell;
        // Points sit in a green pill 2 dp narrower than the column and 24 dp tall, centred in a
        // wrapper as wide as the column.
        if ("points".equals(key)) {
            TextView pill = text(cellText(r, key), 12, 0xFF00E676, true);
            pill.setBackground(ThemeKit.box(act, ThemeKit.alpha(0xFF00E676, 0x1E), 9, 0, 0));
            FrameLayout pillWrap = new FrameLayout(act);
            pillWrap.addView(pill, new FrameLayout.LayoutParams(toPx(width - 2), toPx(24), Gravity.CENTER));
            cell = pillWrap;
        } else {
            cell = text(cellText(r, key), 11, 0xFFEAF0FF, false);
        }
        // Each cell gets the same fixed width as its header, so values line up under the headers.
        ThemeKit.rowAdd(row, cell, new LinearLayout.LayoutParams(toPx(width), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
    }

    private View table(JSONObject st, JSONArray rows) {
        // Zone colours are resolved once per table and shared by all its rows.
        final HashMap<Integer, Integer> zoneColor = zoneColors(st);

        ArrayList<String[]> cols = cols(st);

        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        card.setPadding(toPx(8), toPx(6), toPx(8), toPx(8));

        // header row
        LinearLayout head = hbox();
        head.setGravity(Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(head, text("#", 9, 0xFF8A97B5, false), new LinearLayout.LayoutParams(
                toPx(RANK_W), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        // CREST + 6 covers the crest plus the 6 dp gap before it in each row, keeping "team" over
        // the names.
        ThemeKit.rowAdd(head, new View(act), new LinearLayout.LayoutParams(toPx(CREST + 6), toPx(1)), 0); // spacer over the crest column
        TextView team = text("الفريق", 9, 0xFF8A97B5, false);
        team.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(head, team, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(4));
        // Header widths come from colW(), just like the data cells.
        for (int c = 0; c < cols.size(); c++) {
            boolean pts = "points".equals(cols.get(c)[0]);
            ThemeKit.rowAdd(head, text(cols.get(c)[1], 9, pts ? 0xFF00E676 : 0xFF8A97B5, pts),
                    new LinearLayout.LayoutParams(toPx(colW(cols.get(c)[0])), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        }
        card.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Child 0 is the header row added just above; the padding separates it from the first
        // separator.
        card.getChildAt(0).setPadding(0, 0, 0, toPx(6));

        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Null rows are skipped. Every drawn row, including the first, is preceded by a
            // separator.
            if (r == null) continue;
            View sep = new View(act);
            sep.setBackgroundColor(0xFF1C2438);
            // At least 1 px, so the line never vanishes on low-density screens.
            card.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, toPx(1))));
            card.addView(dataRow(r, zoneColor, cols), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A key to the column abbreviations, placed under the rows.
        TextView note = text("لع لعب · ف فاز · ت تعادل · خ خسر · +/- فرق الأهداف", 10, 0xFF8A97B5, false);
        note.setGravity(Gravity.START);
        note.setPadding(0, toPx(10), 0, 0);
        card.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * One team row: a rank with a zone stripe, the crest, the name with its goals line, then the
     * stat cells. Tapping opens the team.
     */
    private View dataRow(JSONObject r, HashMap<Integer, Integer> zoneColor, ArrayList<String[]> cols) {
        LinearLayout row = hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, toPx(8), 0, toPx(8));
        JSONObject comp = r.optJSONObject("competitor");
        final int teamId = (comp == null) ? 0 : comp.optInt("id");
        final String teamName = (comp == null) ? "" : comp.optString("name");

        // rank + colored zone stripe
        LinearLayout rank = hbox();
        rank.setGravity(Gravity.CENTER_VERTICAL);
        View stripe = new View(act);
        // A missing destinationNum looks up −1. An unmatched num draws no colour, but the stripe
        // still takes 3 dp so rank numbers stay aligned.
        Integer zc = zoneColor.get(r.optInt("destinationNum", -1));
        if (zc != null) stripe.setBackground(ThemeKit.box(act, zc, 2, 0, 0));
        ThemeKit.rowAdd(rank, stripe, new LinearLayout.LayoutParams(toPx(3), toPx(30)), 0);
        // The number is RANK_W − 3 wide, so stripe plus number equals the header's "#" width.
        ThemeKit.rowAdd(rank, text(ThemeKit.arNum(r.optInt("position")), 11.5f, 0xFFEAF0FF, true),
                new LinearLayout.LayoutParams(toPx(RANK_W - 3), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(row, rank, new LinearLayout.LayoutParams(toPx(RANK_W), ViewGroup.LayoutParams.WRAP_CONTENT), 0);

        // 22 × 0.9 = 19.8 rounds to 20.
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(CREST * uiScale));
        crest.set(teamName, "", "", ThemeKit.Scores365.logo(teamId));
        ThemeKit.rowAdd(row, crest, new LinearLayout.LayoutParams(toPx(CREST), toPx(CREST)), toPx(6));

        LinearLayout teamCol = vbox();
        // weight split so the names truncate instead of pushing the scores
        TextView nameText = text(teamName, 11, 0xFFEAF0FF, true);
        nameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        teamCol.addView(nameText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // goals for / against line under the name
        TextView sum = text("له " + ThemeKit.arNum(r.optInt("for")) + " · عليه " + ThemeKit.arNum(r.optInt("against")),
                9, 0xFF8A97B5, false);
        sum.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = toPx(2);
        teamCol.addView(sum, sp);
        // Weight 1 gives the name column whatever the fixed-width stats leave.
        ThemeKit.rowAdd(row, teamCol, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(4));

        for (int c = 0; c < cols.size(); c++) {
            String key = cols.get(c)[0];
            dataCell(row, key, r, colW(key));
        }

        row.setClickable(true);
        ThemeKit.press(row);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Teams without an id are not opened.
                if (teamId > 0) TeamScreen.show(act, teamId, teamName);
            }
        });
        return row;
    }

    /** Legend: one line per named zone (colored dot + label); hidden when there are none. */
    private View legend(JSONObject st) {
        // An empty result is returned as a GONE view, so render() can add a legend after every
        // table without checking.
        LinearLayout v = vbox();
        JSONArray dests = st.optJSONArray("destinations");
        if (dests == null || dests.length() == 0) {
            v.setVisibility(View.GONE);
            return v;
        }
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < dests.length(); i++) {
            JSONObject d = dests.optJSONObject(i);
            // Entries without a name are skipped. Colours parse the same way as in zoneColors(),
            // falling back to grey.
            if (d == null || d.optString("name").length() == 0) continue;
            LinearLayout chip = hbox();
            View dot = new View(act);
            int dotColor;
            try {
                dotColor = Color.parseColor(d.optString("color"));
            } catch (Exception ex) {
                dotColor = 0xFF8A97B5;
            }
            dot.setBackground(ThemeKit.box(act, dotColor, 3, 0, 0));
            ThemeKit.rowAdd(chip, dot, new LinearLayout.LayoutParams(toPx(12), toPx(12)), 0);
            TextView t = text(d.optString("name"), 12.5f, 0xFF8A97B5, false);
            t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ThemeKit.rowAdd(chip, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(8));
            // Only the entry at index 0 gets no top margin; this counts skipped entries too.
            wrap.addView(chip, full(i == 0 ? 0 : toPx(8)));
        }
        v.addView(wrap, full(0));
        return v;
    }

    // ===================================================================================
    //   GUTTER  (connector lines drawn beside the bracket cards)
    // ===================================================================================

    private static class Gutter extends View {
        final View ref;            // the cards column (or spacer) the lines follow
        /**
         * True draws a vertical line ending in a triangle between stages; false draws elbows
         * joining the cards in a run.
         */
        final boolean arrow;
        /**
         * Filled by renderBracket() only for runs of two or more cards; with fewer, nothing is
         * drawn.
         */
        final ArrayList<View> cards = new ArrayList<View>();
        /**
         * Screen density, used to turn the dp sizes of lines, dot and triangle into pixels.
         */
        final float d;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Gutter(Context c, View ref, boolean arrow) {
            super(c);
            this.ref = ref;
            this.arrow = arrow;
            d = c.getResources().getDisplayMetrics().density;
            paint.setColor(0xFF8A97B5);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // mirrored when the reference box lies left of this strip
            boolean mirrored = ref != null && ref.getLeft() < getLeft();
            // The joining line is 5 dp from the edge away from the cards; outX is the edge that
            // touches the cards.
            float inX = mirrored ? w - (5 * d) : 5 * d;   // the joining line, on the side away from the cards
            float outX = mirrored ? 0 : w;                // the card-side end
            paint.setStrokeWidth(1.5f * d);
            if (arrow) {                                  // line down ending in a triangle
                cv.drawLine(inX, 0, inX, h - 6 * d, paint);
                Path tri = new Path();
                tri.moveTo(inX - 4 * d, h - 8 * d);
                tri.lineTo(inX + 4 * d, h - 8 * d);
                tri.lineTo(inX, h - 1 * d);
                tri.close();
                cv.drawPath(tri, paint);
            } else if (cards.size() >= 2 && ref != null) {    // one elbow per card, joined, dot at the middle
                float lastY = 0, firstY = 0;
                for (int i = 0; i < cards.size(); i++) {
                    View cd = cards.get(i);
                    // The card's vertical centre in gutter coordinates: the cards column's top,
                    // plus the card's top within it, plus half its height, minus the gutter's own
                    // top. The gutter and the column share one row.
                    float cy = ref.getTop() + cd.getTop() + cd.getHeight() / 2f - getTop();
                    cv.drawLine(outX, cy, inX, cy, paint);
                    firstY = (i == 0) ? cy : firstY;
                    lastY = cy;
                }
                // The dot marks the midpoint between the first and last card centres.
                float dotY = (firstY + lastY) / 2f;
                // The vertical joining line spans from the first card's elbow to the last.
                cv.drawLine(inX, firstY, inX, lastY, paint);
                cv.drawCircle(inX, dotY, 3 * d, paint);
            }
        }
    }
}
