/*
 * Shows a top-scorers screen for one competition at a time, picked from a fixed list shown as a
 * horizontal row of chips. build creates the views once; after that, each change goes through
 * load, which first shows a cached response, then fetches fresh stats on a background thread and
 * posts the result to the main thread. parse turns the goals table and the assists table of the
 * response into a ranked list of Row values. render rebuilds the body from the shared state fields
 * rows, loading, failed and loadedOk. loadId drops responses that arrive after a newer load has
 * started.
 */
package com.talberen.maak;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Top scorers across selected competitions, powered by 365scores stats API:
 *   /stats/?competitions={id} -> stats.athletesStats.tables[].rows[] (entity/stats)
 */
public class TopScorersScreen {

    /**
     * Base for every request; fetch appends the request path and then the shared query parameters.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    /**
     * The athlete id is appended to this prefix in avatar to form the photo address.
     */
    private static final String IMG = "https://imagecache.365scores.com/image/upload/f_png,w_192,h_192,c_limit,q_auto:eco,dpr_2,r_max/v1/Athletes/";
    /**
     * Age limit in milliseconds for a cached response: a non-forced load younger than this shows
     * the cache and skips the network.
     */
    private static final long TTL = 60_000L;
    /**
     * Multiplies every dp and sp size on this screen, so dp(20) asks ThemeKit for 18 dp.
     */
    private static final float SCALE = 0.9f;


    // competitionId -> full Arabic title (NAMES) and short chip label (CHIP)
    private static final int[] COMPS = {552, 7, 11, 17, 25, 35, 73, 57, 113, 572, 573, 624, 167, 5930};
    /**
     * Both maps hold an entry for each id in COMPS, filled through put in the static block.
     * show(a, compId) only accepts ids from COMPS, so lookups by selected always find an entry.
     */
    private static final HashMap<Integer, String> NAMES = new HashMap<>();
    private static final HashMap<Integer, String> CHIP = new HashMap<>();
    /**
     * Keeps the two maps in step by filling both with the same key in a single call.
     */
    private static void put(int id, String name, String chip) { NAMES.put(id, name); CHIP.put(id, chip); }
    static {
        put(552, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0645\u0635\u0631\u064a", "\u0627\u0644\u0645\u0635\u0631\u064a");               // مصر
        put(7, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a", "\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a");        // إنجلترا
        put(11, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a", "\u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a");      // إسبانيا
        put(17, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0625\u064a\u0637\u0627\u0644\u064a", "\u0627\u0644\u0625\u064a\u0637\u0627\u0644\u064a");      // إيطاليا
        put(25, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a", "\u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a");      // ألمانيا
        put(35, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0641\u0631\u0646\u0633\u064a", "\u0627\u0644\u0641\u0631\u0646\u0633\u064a");              // الفرنسي
        put(73, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0628\u0631\u062a\u063a\u0627\u0644\u064a", "\u0627\u0644\u0628\u0631\u062a\u063a\u0627\u0644\u064a");    // البرتغالي
        put(57, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0647\u0648\u0644\u0646\u062f\u064a", "\u0627\u0644\u0647\u0648\u0644\u0646\u062f\u064a");       // الهولندي
        put(113, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0628\u0631\u0627\u0632\u064a\u0644\u064a", "\u0627\u0644\u0628\u0631\u0627\u0632\u064a\u0644\u064a"); // البرازيلي
        put(572, "\u062f\u0648\u0631\u064a \u0623\u0628\u0637\u0627\u0644 \u0623\u0648\u0631\u0648\u0628\u0627", "\u0623\u0628\u0637\u0627\u0644 \u0623\u0648\u0631\u0648\u0628\u0627"); // دوري أبطال أوروبا
        put(573, "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0623\u0648\u0631\u0648\u0628\u064a", "\u0627\u0644\u062f\u0648\u0631\u064a \u0627\u0644\u0623\u0648\u0631\u0648\u0628\u064a"); // الدوري الأوروبي
        put(624, "\u062f\u0648\u0631\u064a \u0623\u0628\u0637\u0627\u0644 \u0623\u0641\u0631\u064a\u0642\u064a\u0627", "\u0623\u0628\u0637\u0627\u0644 \u0623\u0641\u0631\u064a\u0642\u064a\u0627"); // دوري أبطال أفريقيا
        put(167, "\u0643\u0623\u0633 \u0623\u0645\u0645 \u0623\u0641\u0631\u064a\u0642\u064a\u0627", "\u0623\u0645\u0645 \u0623\u0641\u0631\u064a\u0642\u064a\u0627"); // كأس أمم أفريقيا
        put(5930, "\u0643\u0623\u0633 \u0627\u0644\u0639\u0627\u0644\u0645", "\u0643\u0623\u0633 \u0627\u0644\u0639\u0627\u0644\u0645");                 // كأس العالم
    }

    /**
     * Owning activity: it builds every view, serves as the target of setContentView and starts the
     * other screens.
     */
    private final Activity act;
    /**
     * Bound to the main looper, so fetch results reach the callback on the UI thread, where views
     * may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body, chipsRow;
    private ThemeKit.PullLayout pull;
    private TextView subTitle;
    /**
     * Competition shown now; it must be one of COMPS for the NAMES and CHIP lookups to succeed.
     */
    private int selected = 552;
    /**
     * Either null or a non-empty list, because parse returns null instead of an empty list.
     */
    private ArrayList<Row> rows = null;
    /**
     * loading picks the spinner and failed picks the error view in stateView; render only reads
     * them when rows is null.
     */
    private boolean loading = false, failed = false;
    /**
     * Bumped by each load; a fetch callback whose captured id no longer matches drops its result.
     */
    private int loadId = 0;
    /**
     * Set once the chip row has been scrolled to its start, so later renderChips calls keep the
     * user's scroll position.
     */
    private boolean chipsPositioned = false;
    /**
     * With rows null and loading and failed both false, this flag decides between the error view
     * (false) and the empty-state view (true).
     */
    private boolean loadedOk = false;   // data was loaded for the current competition
    private HorizontalScrollView chipsScroll;
    private View firstChip;
    /**
     * Static, so every instance of this screen shares it while the process lives; each entry holds
     * a Long timestamp in milliseconds and the raw JSONObject. Access is guarded by the map's own
     * monitor.
     */
    private static final HashMap<Integer, Object[]> CACHE = new HashMap<>(); // id -> {ts, response}

    /** Device time zone id, or Africa/Cairo when it isn't a plain Region/City id. */
    private static String tzId() {
        // Sent as the timezoneName query value on every request.
        String z = TimeZone.getDefault().getID();
        // Falls back when the id is null, starts with Etc/, contains GMT or UTC, or isn't two or
        // three slash-separated name parts. For example, America/Argentina/Buenos_Aires passes,
        // while GMT+02:00 falls back.
        if (z == null || z.startsWith("Etc/") || z.indexOf("GMT") >= 0 || z.indexOf("UTC") >= 0
                || !z.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return z;
    }

    /**
     * Opens on the default value of selected.
     */
    public static void show(Activity a) { new TopScorersScreen(a).build(); }
    /** Open directly on a specific competition (ignored if it isn't one of COMPS). */
    public static void show(Activity a, int compId) {
        TopScorersScreen s = new TopScorersScreen(a);
        // selected changes only on an exact match, so an id outside COMPS keeps the default.
        for (int c : COMPS) if (c == compId) s.selected = compId;
        s.build();
    }
    private TopScorersScreen(Activity a) { this.act = a; }

    // ---- small helpers ----
    private int dp(float v) { return ThemeKit.dp(act, v * SCALE); }
    private TextView t(String s, float sp, int color, boolean bold) {
        // The font size is scaled by SCALE as well, to match dp.
        return ThemeKit.text(act, s, sp * SCALE, color, bold);
    }
    /**
     * Full-width, wrap-height params with a top margin, used for most stacked children.
     */
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; return lp;
    }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private String n(long v) { return ThemeKit.arNum(v); }

    /**
     * Builds the full class name from the package prefix. Any exception while opening shows a
     * toast with the screen's name instead of crashing.
     */
    private void open(String cls, String name) {
        try {
            ThemeKit.open(act, "com.talberen.maak." + cls, null, null, true);
        } catch (Exception e) { ThemeKit.toast(act, "مش لاقي شاشة " + name); }
    }

    /**
     * Builds the view tree once: a background and a column page inside a FrameLayout. The page
     * holds a pull-to-refresh scroll with the header, chips and body, plus the bottom navigation.
     * renderChips and render run before setContentView so the first frame already shows chips and
     * a state view, and load(false) runs last because it reads pull and body.
     */
    private void build() {
        Activity a = act;
        // Lays the page out under the status bar, which is why the header's top padding adds
        // statusBarH.
        ThemeKit.edgeToEdge(a);
        FrameLayout root = new FrameLayout(a);
        root.addView(new ThemeKit.Background(a, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();
        col.setPadding(0, 0, 0, dp(24));

        LinearLayout head = vbox();
        head.setPadding(dp(20), ThemeKit.statusBarH(a) + dp(6), dp(20), 0);
        TextView tt = t("الهدافين", 23, 0xFFEAF0FF, true);
        tt.setGravity(Gravity.START);
        // Updated again from NAMES in the chip click handler whenever the competition changes.
        subTitle = t(NAMES.get(selected), 14, 0xFF8A97B5, false);
        subTitle.setGravity(Gravity.START);
        head.addView(tt, full(0));
        head.addView(subTitle, full(dp(2)));
        col.addView(head, full(0));

        // competition chips
        chipsScroll = new HorizontalScrollView(a);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chipsRow = new LinearLayout(a);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setPadding(dp(20), 0, dp(20), 0);
        // Wrap-content width lets the chip row grow past the screen so it can scroll sideways.
        chipsScroll.addView(chipsRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(chipsScroll, full(dp(14)));

        body = vbox();
        body.setPadding(dp(20), 0, dp(20), 0);
        col.addView(body, full(dp(16)));

        ScrollView scroll = new ScrollView(a);
        // fillViewport stretches the column to the screen height when the content is short, so
        // state views still have room.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(col, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // PullLayout wraps the scroll; a pull calls load(true), which fetches even when the cache
        // is fresh, and pull.done() ends the refresh indicator in each load path.
        pull = new ThemeKit.PullLayout(a, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            @Override public void onRefresh() { load(true); }
        });

        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height gives the scroll all space left above the bottom navigation.
        page.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Tab 2 is marked as current and has no branch, so tapping it does nothing. The standings
        // tab carries the selected competition with it.
        page.addView(new ThemeKit.BottomNav(a, 2, new ThemeKit.BottomNav.Listener() {
            @Override public void onTab(int i) {
                if (i == 0) open("HomeActivity", "الرئيسية");
                else if (i == 1) StandingsScreen.show(act, selected);
                else if (i == 3) open("NewsActivity", "الأخبار");
                else if (i == 4) open("PredictionsActivity", "التوقع");
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        renderChips();
        render();
        // Applied to the whole tree here; render applies it again to body because it replaces
        // body's children.
        ThemeKit.rtl(root);
        a.setContentView(root);
        load(false);
    }

    /**
     * Rebuilds all chips so that only the one for selected gets the highlighted style.
     */
    private void renderChips() {
        chipsRow.removeAllViews();
        for (int i = 0; i < COMPS.length; i++) addChip(COMPS[i], i);
        scrollChipsToStart();
    }

    /** Scroll the horizontal chip row to its right (RTL start), once the row is laid out. */
    private void scrollChipsToStart() {
        // Skips the scroll once it has been done, or when the row has fewer than three chips.
        if (chipsPositioned || chipsRow.getChildCount() < 3) return;
        // Posted so it runs after a layout pass, when firstChip and the scroll view have real
        // sizes.
        chipsScroll.post(new Runnable() {
            @Override public void run() {
                if (chipsPositioned || firstChip == null) return;
                int right = firstChip.getRight();
                int vw = chipsScroll.getWidth();
                // Leaves chipsPositioned false, so the next renderChips posts another attempt.
                if (right <= 0 || vw <= 0) return;   // not laid out yet
                // Puts the first chip's right edge plus the row's right padding at the viewport's
                // right edge. For example, right 1200, padding 50 and width 400 scroll to 850; a
                // row narrower than the viewport gives a negative value, clamped to 0.
                chipsScroll.scrollTo(Math.max(0, right + chipsRow.getPaddingRight() - vw), 0);
                chipsPositioned = true;
            }
        });
    }

    /**
     * Builds one chip for COMPS[idx]; idx decides the leading margin and whether this chip becomes
     * firstChip.
     */
    private void addChip(final int id, int idx) {
        // Compared once when the chip is built, so the style only changes when renderChips
        // rebuilds every chip.
        final boolean sel = id == selected;
        TextView c = t(CHIP.get(id), 14, sel ? 0xFF03200E : 0xFF8A97B5, sel);
        c.setPadding(dp(22), 0, dp(22), 0);
        c.setSingleLine(true);
        if (sel) {
            GradientDrawable g = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF00E475, 0xFF00CC6A});
            g.setCornerRadius(dp(20));
            c.setBackground(g);
        } else {
            c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        }
        c.setClickable(true); ThemeKit.press(c); c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the current chip does nothing, which keeps a fetch already running from
                // being restarted.
                if (selected == id) return;
                selected = id;
                // Clears the old competition's data before rendering, so its rows never show under
                // the new title; load then shows the cache or the spinner.
                rows = null; failed = false;
                loadedOk = false;   // switching competition: nothing loaded for it yet
                subTitle.setText(NAMES.get(id));
                renderChips();
                render();
                load(false);
            }
        });
        // fixed chip height
        ThemeKit.rowAdd(chipsRow, c,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)),
                idx > 0 ? dp(8) : 0);
        ThemeKit.rtl(c);
        // Saved as the anchor for scrollChipsToStart.
        if (idx == 0) firstChip = c;
    }

    private interface FetchCallback { void done(JSONObject data); }

    /** Background GET -> JSON on the main thread (null on failure). */
    private void fetch(final String path, final FetchCallback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject out = null;
                HttpURLConnection c = null;
                try {
                    // Appends the shared parameters with & when the path already has a query
                    // string, otherwise with ?.
                    URL url = new URL(BASE + path + (path.indexOf('?') >= 0 ? "&" : "?")
                            + "appTypeId=5&langId=27&timezoneName=" + tzId());
                    c = (HttpURLConnection) url.openConnection();
                    // Connect and read timeouts of 12 s and 20 s bound how long the spinner can
                    // show before the error view.
                    c.setConnectTimeout(12000); c.setReadTimeout(20000);
                    c.setRequestMethod("GET"); c.setRequestProperty("Accept", "application/json");
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                        in.close();
                        out = new JSONObject(bo.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
                final JSONObject data = out;
                // The callback is skipped once the activity is finishing, so no views are touched
                // on a closing screen.
                handler.post(new Runnable() { @Override public void run() { if (!act.isFinishing()) cb.done(data); } });
            }
        }).start();
    }

    /** stats.athletesStats.tables[] (or stats.athletesStats itself when it is the array). */
    private JSONArray tablesOf(JSONObject resp) {
        JSONObject stats = resp.optJSONObject("stats");
        if (stats == null) return null;
        JSONObject as = stats.optJSONObject("athletesStats");
        return as != null ? as.optJSONArray("tables") : stats.optJSONArray("athletesStats");
    }

    /** The table with the given id of stats.athletesStats.tables[]. */
    private JSONObject tableById(JSONObject resp, int id) {
        JSONArray tables = tablesOf(resp);
        if (tables == null) return null;
        for (int i = 0; i < tables.length(); i++) {
            JSONObject tb = tables.optJSONObject(i);
            if (tb != null && tb.optInt("id") == id) return tb;
        }
        return null;
    }

    /** Value of the table row's stat with the given typeId, or -1. */
    private int statOf(JSONObject row, int typeId) {
        JSONArray sa = row.optJSONArray("stats");
        if (sa == null) return -1;
        for (int i = 0; i < sa.length(); i++) {
            JSONObject s = sa.optJSONObject(i);
            if (s != null && s.optInt("typeId") == typeId) {
                try {
                    return (int) Math.round(Double.parseDouble(s.optString("value").trim()));
                } catch (Exception e) { return -1; }
            }
        }
        return -1;
    }

    /**
     * One player line. assists defaults to -1, meaning unknown, and renders as "-"; the other ints
     * default to 0.
     */
    private static class Row {
        int rank, athlete, teamId, goals, penalties, assists = -1;
        String name = "", teamName = "", teamShort = "";
    }

    /**
     * Builds the ranked list from table 1, joining team names from competitors by competitor id
     * and assists from table 3 by athlete id. Returns null when table 1 is missing or empty, or
     * when no row yields a goals value.
     */
    private ArrayList<Row> parse(JSONObject resp) {
        JSONObject goalTable = tableById(resp, 1);
        JSONArray src = goalTable == null ? null : goalTable.optJSONArray("rows");
        if (src == null || src.length() == 0) return null;

        // team info by competitor id
        HashMap<Integer, JSONObject> teamInfo = new HashMap<>();
        JSONArray comps = resp.optJSONArray("competitors");
        if (comps != null) {
            for (int i = 0; i < comps.length(); i++) {
                JSONObject c = comps.optJSONObject(i);
                if (c != null) teamInfo.put(c.optInt("id"), c);
            }
        }

        // assists per player from the "assists" table (id 3): value of typeId 2
        HashMap<Integer, Integer> assistsBy = new HashMap<>();
        JSONObject ast = tableById(resp, 3);
        JSONArray arows = ast == null ? null : ast.optJSONArray("rows");
        if (arows != null) {
            for (int i = 0; i < arows.length(); i++) {
                JSONObject r = arows.optJSONObject(i);
                JSONObject ent = r == null ? null : r.optJSONObject("entity");
                if (ent == null) continue;
                int a = statOf(r, 2);
                if (a >= 0) assistsBy.put(ent.optInt("id"), a);
            }
        }

        ArrayList<Row> out = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject r = src.optJSONObject(i);
            JSONObject ent = r == null ? null : r.optJSONObject("entity");
            if (ent == null) continue;
            int goals = statOf(r, 1);   // typeId 1 = goals
            // Rows without a readable goals value are dropped and get no rank.
            if (goals < 0) continue;
            Row row = new Row();
            row.athlete = ent.optInt("id");
            row.name = ent.optString("name").trim();
            // Falls back to shortName when name is blank.
            if (row.name.length() == 0) row.name = ent.optString("shortName").trim();
            row.goals = goals;
            // Clamped so a missing penalty stat reads as 0, not -1.
            row.penalties = Math.max(0, statOf(r, 10));   // typeId 10 = penalty goals
            row.teamId = ent.optInt("competitorId");
            JSONObject ti = teamInfo.get(row.teamId);
            if (ti != null) { row.teamName = ti.optString("name"); row.teamShort = ti.optString("symbolicName"); }
            Integer assists = assistsBy.get(row.athlete);
            if (assists != null) row.assists = assists;
            out.add(row);
        }
        // Ranks follow the server's row order, and a tie with the row just before shares its rank.
        // Goals 10, 8, 8, 7 give ranks 1, 2, 2, 4.
        for (int i = 0; i < out.size(); i++) {
            Row x = out.get(i);
            if (i > 0 && out.get(i - 1).goals == x.goals) x.rank = out.get(i - 1).rank;
            else x.rank = i + 1;
        }
        return out.size() == 0 ? null : out;
    }

    /**
     * force skips the cache-age check, while a cached response is shown right away either way. The
     * competition and a new load id are captured first, so the callback stores into the cache
     * under the competition it asked for and is dropped if a newer load has started.
     */
    private void load(final boolean force) {
        final int comp = selected;
        final int id = ++loadId;
        Object[] cached;
        synchronized (CACHE) { cached = CACHE.get(comp); }
        final long now = System.currentTimeMillis();
        if (cached != null) {   // SWR: show cached instantly
            // A cached response with no usable rows leaves rows null with loadedOk true, which
            // renders the empty state.
            rows = parse((JSONObject) cached[1]); failed = false; loadedOk = true; loading = false; render();
            // Younger than TTL and not forced: stop here, ending any pull indicator, with no
            // network call.
            if (!force && now - (Long) cached[0] < TTL) { pull.done(); return; }
        } else {
            loading = true; failed = false; render();   // nothing cached: show the spinner
        }
        fetch("/stats/?competitions=" + comp, new FetchCallback() {
            @Override public void done(JSONObject d) {
                // A stale response is dropped entirely, including pull.done(), since a newer load
                // will finish it.
                if (id != loadId) return;
                loading = false; pull.done();
                // A response counts as valid only if it has the goals table; only a valid response
                // is cached.
                if (d != null && tableById(d, 1) != null) {
                    synchronized (CACHE) { CACHE.put(comp, new Object[]{System.currentTimeMillis(), d}); }
                    rows = parse(d); failed = false; loadedOk = true;
                } else if (rows == null) { failed = true; loadedOk = false; }
                render();
            }
        });
    }

    /**
     * Rebuilds body from state. With rows it shows the hero card for the first row plus the ranked
     * table; otherwise it shows the spinner or error view, or the empty state after a successful
     * load that had no scorers.
     */
    private void render() {
        body.removeAllViews();
        if (rows != null) {
            // Safe because rows is never an empty list.
            body.addView(heroCard(rows.get(0)), full(0));        // top scorer
            body.addView(titleBar("ترتيب الهدافين", 0xFF00E676), full(dp(20)));
            LinearLayout box = vbox();
            box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
            box.setPadding(dp(14), dp(10), dp(14), dp(6));
            box.addView(headRow(), full(0));
            for (int i = 0; i < rows.size(); i++) {
                box.addView(divider(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
                box.addView(rowView(rows.get(i)), full(0));
            }
            body.addView(box, full(dp(12)));
            ThemeKit.rtl(body);
            return;
        }
        if (loading || failed || !loadedOk)
            body.addView(stateView(), full(0));
        else
            body.addView(emptyState("مفيش هدافين للبطولة دي لسه",
                    "الأرقام بتظهر أول ما اللاعبين يسجلوا"), full(0));
        ThemeKit.rtl(body);
    }

    private View divider() {
        View v = new View(act); v.setBackgroundColor(0xFF1C2438); return v;
    }

    /** Ringed avatar with the first letter + the real athlete photo. */
    private View avatar(Row r, int sizeDp, int ring) {
        FrameLayout f = new FrameLayout(act);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL); g.setColor(0xFF16263F);
        g.setStroke(Math.max(2, dp(2)), ring);
        f.setBackground(g);
        final TextView init = t(r.name.length() > 0 ? r.name.substring(0, 1) : "?",
                sizeDp * 0.4f, 0xFFEAF0FF, true);
        init.setGravity(Gravity.CENTER);
        f.addView(init, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A zero athlete id means none was parsed, so no photo is requested.
        if (r.athlete > 0) {
            ImageView img = new ImageView(act);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int p = Math.max(2, dp(2)); img.setPadding(p, p, p, p);
            f.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ThemeKit.loadImage(act, IMG + r.athlete, img, new Runnable() {
                @Override public void run() { init.setVisibility(View.GONE); }
            });
        }
        f.setLayoutParams(new ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return f;
    }

    /** Club crest from 365scores. */
    private View crest(Row r, int sizeDp) {
        // Scaled and rounded here because CrestView takes a raw size: 22 becomes 20.
        ThemeKit.CrestView v = new ThemeKit.CrestView(act, Math.round(sizeDp * SCALE));
        v.set(r.teamName, "", r.teamShort,
                r.teamId > 0 ? ThemeKit.Scores365.logo(r.teamId) : "");
        return v;
    }

    private TextView centered(String s, float sp, int color, boolean bold) {
        TextView x = t(s, sp, color, bold); x.setGravity(Gravity.CENTER); x.setSingleLine(true); return x;
    }

    /**
     * Card for the first row: avatar, label, name and team in the middle, and on the side the goal
     * count with assists below it only when they are known.
     */
    private View heroCard(final Row r) {
        LinearLayout c = hbox();
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF12301F, 0xFF131C30});
        g.setCornerRadius(dp(22)); g.setStroke(Math.max(1, dp(1)), 0xFF00E676);
        c.setBackground(g); c.setPadding(dp(16), dp(16), dp(16), dp(16));

        ThemeKit.rowAdd(c, avatar(r, 74, 0xFF00E676), new LinearLayout.LayoutParams(dp(74), dp(74)), 0);

        LinearLayout mid = vbox();
        TextView k = t("الهداف الأول", 12, 0xFF00E676, true); k.setGravity(Gravity.START);
        mid.addView(k, full(0));
        TextView nm = t(r.name, 17, 0xFFEAF0FF, true); nm.setGravity(Gravity.START);
        mid.addView(nm, full(dp(2)));
        LinearLayout tl = hbox();
        ThemeKit.rowAdd(tl, crest(r, 22), new LinearLayout.LayoutParams(dp(22), dp(22)), 0);
        TextView tn = t(r.teamName, 12.5f, 0xFF8A97B5, false); tn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(tl, tn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(8));
        mid.addView(tl, full(dp(8)));
        ThemeKit.rowAdd(c, mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(14));

        LinearLayout right = vbox(); right.setGravity(Gravity.CENTER_HORIZONTAL);
        right.addView(centered(n(r.goals), 34, 0xFF00E676, true), full(0));
        right.addView(centered("هدف", 12, 0xFF8A97B5, false), full(0));
        if (r.assists >= 0)
            right.addView(centered(n(r.assists) + " صناعة", 11.5f, 0xFF8A97B5, false), full(dp(4)));
        ThemeKit.rowAdd(c, right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(10));
        return c;
    }

    /**
     * Column headers sized to match rowView: a weighted player column, then fixed 52 dp assists
     * and goals columns.
     */
    private View headRow() {
        LinearLayout h = hbox();
        TextView hn = t("اللاعب", 12, 0xFF8A97B5, false);
        hn.setGravity(Gravity.START);
        ThemeKit.rowAdd(h, hn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        ThemeKit.rowAdd(h, centered("صناعة", 12, 0xFF8A97B5, false), new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(h, centered("أهداف", 12, 0xFF8A97B5, false), new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        h.setPadding(0, 0, 0, dp(8));
        return h;
    }

    /**
     * One table line: rank, avatar, name with team, assists and goals. The team line opens the
     * team screen and the rest of the row opens the player profile, each only when its id is
     * known.
     */
    private View rowView(final Row r) {
        LinearLayout c = hbox();
        c.setPadding(0, dp(9), 0, dp(9));
        // Based on rank, not position, so ties at rank 3 can highlight more than three rows.
        boolean top = r.rank <= 3;
        ThemeKit.rowAdd(c, centered(n(r.rank), 14, top ? 0xFF00E676 : 0xFF8A97B5, true),
                new LinearLayout.LayoutParams(dp(26), ViewGroup.LayoutParams.WRAP_CONTENT), 0);

        ThemeKit.rowAdd(c, avatar(r, 40, top ? 0xFF00E676 : 0xFF1C2438), new LinearLayout.LayoutParams(dp(40), dp(40)), dp(6));

        LinearLayout mid = vbox();
        TextView nm = t(r.name, 14, 0xFFEAF0FF, true); nm.setGravity(Gravity.START);
        mid.addView(nm, full(0));
        LinearLayout tl = hbox();
        ThemeKit.rowAdd(tl, crest(r, 16), new LinearLayout.LayoutParams(dp(16), dp(16)), 0);
        TextView tn = t(r.teamName, 11.5f, 0xFF8A97B5, false); tn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(tl, tn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(6));
        final int tid = r.teamId; final String tname = r.teamName;
        if (tid > 0) {   // tap the team line -> team screen
            tl.setClickable(true); ThemeKit.press(tl);
            tl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { TeamScreen.show(act, tid, tname); }
            });
        }
        mid.addView(tl, full(dp(3)));
        ThemeKit.rowAdd(c, mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(10));

        ThemeKit.rowAdd(c, centered(r.assists >= 0 ? n(r.assists) : "-", 14, 0xFFEAF0FF, false), new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(c, centered(n(r.goals), 17, 0xFF00E676, true), new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        final int aid = r.athlete;
        if (aid > 0) {   // tap the player row -> player profile
            c.setClickable(true); ThemeKit.press(c);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { PlayerScreen.show(act, aid); }
            });
        }
        return c;
    }

    /**
     * Shows the spinner while loading; otherwise an error message with a retry button that forces
     * a fetch.
     */
    private View stateView() {
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(20), dp(60), dp(20), dp(60));
        if (loading) {
            box.addView(new ProgressBar(act), new LinearLayout.LayoutParams(dp(34), dp(34)));
            box.addView(t("بنجيب الهدافين", 14, 0xFF8A97B5, false), full(dp(14)));
        } else {
            box.addView(t("مش قادر أجيب الهدافين", 17, 0xFFEAF0FF, true), full(0));
            box.addView(t("اتأكد من الإنترنت وجرّب تاني", 13, 0xFF8A97B5, false), full(dp(6)));
            TextView btn = t("حاول تاني", 14, 0xFF03200E, true);
            btn.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            btn.setPadding(dp(26), dp(11), dp(26), dp(11));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { load(true); }
            });
            ThemeKit.press(btn);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(16);
            box.addView(btn, lp);
        }
        return box;
    }

    /**
     * Boxed title and subtitle, used when a successful load gave no scorers.
     */
    private View emptyState(String title, String sub) {
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(20), dp(40), dp(20), dp(40));
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        box.addView(t(title, 15, 0xFFEAF0FF, true), full(0));
        box.addView(t(sub, 12.5f, 0xFF8A97B5, false), full(dp(6)));
        return box;
    }

    /**
     * Section heading: a 4×18 dp colored bar followed by the text.
     */
    private View titleBar(String text, int color) {
        LinearLayout r = hbox();
        View bar = new View(act); bar.setBackground(ThemeKit.box(act, color, 3, 0, 0));
        ThemeKit.rowAdd(r, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        TextView tt = t(text, 15, 0xFFEAF0FF, true); tt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(r, tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(8));
        return r;
    }
}
