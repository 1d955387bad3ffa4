/*
 * Builds a full-screen news feed on the given activity: a header, a horizontal row of competition
 * filter chips, a list of news cards inside a pull-to-refresh scroll view, and a bottom navigation
 * bar. Selecting a chip clears the list, redraws the chips and calls load. load serves a cached
 * list for that chip when it is younger than TTL; otherwise it fires one background HTTP GET per
 * path and merges the JSON "news" arrays once every request has answered. Fetch results are posted
 * back to the main looper, and render rebuilds the body from the shared fields each time. An
 * independently fetched pinned item is drawn above the feed.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News feed pulled from https://webws.365scores.com/web, filtered by
 * competition ("chips"). Each chip = one competition id. "الكل" fans out
 * across them all.
 */
public class NewsScreen {

    private final Activity act;
    /**
     * Bound to the main looper; fetch posts every result through it, so the callbacks in load
     * change screen state and views on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Every request URL is this prefix, then the path, then the fixed query parameters appended in
     * fetch.
     */
    private static final String BASE = "https://webws.365scores.com/web";

    // ── Competition chips (id, label). 0 = "الكل" (all). ──
    private static final int[] COMPS = {552, 7, 11, 17, 25, 35, 73, 57, 113, 572, 573, 624, 167, 5930};
    /**
     * addChip passes CHIP.get(id) straight to the label, so the keys must cover 0 and every id in
     * COMPS.
     */
    private static final HashMap<Integer, String> CHIP = new HashMap<>();
    static {
        CHIP.put(0,    "الكل");
        CHIP.put(552,  "المصري");
        CHIP.put(7,    "الإنجليزي");
        CHIP.put(11,   "الإسباني");
        CHIP.put(17,   "الإيطالي");
        CHIP.put(25,   "الألماني");
        CHIP.put(35,   "الفرنسي");
        CHIP.put(73,   "البرتغالي");
        CHIP.put(57,   "الهولندي");
        CHIP.put(113,  "البرازيلي");
        CHIP.put(572,  "أبطال أوروبا");
        CHIP.put(573,  "الدوري الأوروبي");
        CHIP.put(624,  "أبطال أفريقيا");
        CHIP.put(167,  "أمم أفريقيا");
        CHIP.put(5930, "كأس العالم");
    }

    // 2-minute TTL per-chip cache.
    private static final long TTL = 120 * 1000L;
    /**
     * Maps a chip id to {Long fetch time in ms, ArrayList<JSONObject> merged list}; load reads
     * index 0 as a Long and index 1 through cast. It is static and accessed inside synchronized
     * blocks, so entries outlive one screen instance.
     */
    private static final HashMap<Integer, Object[]> CACHE = new HashMap<Integer, Object[]>();

    // UI scale applied to every size on this screen.
    private static final float UI_SCALE = 0.9f;

    // Device zone id, falling back to Africa/Cairo for generic or malformed ids.
    private static String tzId() {
        // The result is appended unencoded to the query string, so the pattern admits only
        // Area/Location or Area/Location/Sub made of letters, underscore and hyphen; e.g.
        // "America/Argentina/Buenos_Aires" passes, while "Etc/GMT+2" or "GMT" return the fallback.
        String n = java.util.TimeZone.getDefault().getID();
        if (n == null || n.startsWith("Etc/") || n.indexOf("GMT") >= 0
                || n.indexOf("UTC") >= 0
                || !n.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return n;
    }

    // ── State ──
    private int selected = 0;   // selected chip competition id
    /**
     * render treats null and empty differently: null shows the spinner or the error layout, an
     * empty list shows emptyState.
     */
    private ArrayList<JSONObject> items = null; // null = not loaded yet
    /**
     * render reads this to choose between the spinner and the error layout while items is null.
     */
    private boolean loading = false;
    private boolean failed = false;
    /**
     * Generation counter: each load increments it, and fetch callbacks whose captured value no
     * longer matches are dropped, so a slow response for an earlier chip cannot overwrite the
     * current one.
     */
    private int loadId = 0;

    // Admin-pinned news shown above the feed.
    private JSONObject pinnedNews = null; // {title,summary,url} or null

    private View firstChip = null;
    private HorizontalScrollView chipsScroll;
    private boolean chipsPositioned = false; // "الكل" aligned to visual start

    private LinearLayout chipsRow, body;
    private ThemeKit.PullLayout pull;

    // Native detail screen — "newsUrl" is the key passed to it.
    private static final String ACT_DETAILS = "com.talberen.maak.NewsDetailsActivity";
    // Case-variant fallback class name.
    private static final String ACT_DETAILS_ALT = "com.talberen.maak.NewsdetailsActivity";

    public static void show(Activity activity) {
        new NewsScreen(activity).build();
    }

    private NewsScreen(Activity activity) { this.act = activity; }

    /**
     * Every dp size is multiplied by UI_SCALE first, e.g. toPx(20) asks ThemeKit.dp for 18 dp.
     */
    private int toPx(float dp) { return ThemeKit.dp(act, dp * UI_SCALE); }

    private TextView text(String s, float sp, int color, boolean bold) {
        return ThemeKit.text(act, s, sp * UI_SCALE, color, bold);
    }

    private LinearLayout.LayoutParams full(int topMargin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = topMargin;
        return p;
    }

    // Relative time ("from N minutes/hours/days"), or a day + month date after a week.
    private String timeAgo(long ms) {
        // Future timestamps clamp to zero and show as the "now" text. Example: 90 minutes ago
        // gives sec 5400, min 90, hr 1, so the result is "من " plus the singular hour word. From 8
        // days on, it prints day and month from the device calendar.
        long sec = Math.max(0, (System.currentTimeMillis() - ms)) / 1000;
        if (sec < 60) return "دلوقتي";
        long min = sec / 60;
        if (min < 60) return "من " + amt(min, "دقيقة", "دقيقتين", "دقايق");
        long hr = min / 60;
        if (hr < 24) return "من " + amt(hr, "ساعة", "ساعتين", "ساعات");
        long day = hr / 24;
        if (day < 8) return "من " + amt(day, "يوم", "يومين", "أيام");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        String[] months = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو",
                           "أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};
        return ThemeKit.arNum(c.get(java.util.Calendar.DAY_OF_MONTH)) + " " + months[c.get(java.util.Calendar.MONTH)];
    }
    private String amt(long n, String one, String two, String few) {
        // Count agreement: 1 gives the singular word alone, 2 the dual word alone, 3 to 10 a
        // number plus the plural, above 10 a number plus the singular; e.g. 5 minutes gives
        // arNum(5) plus the plural, 45 gives arNum(45) plus the singular.
        return (n == 1) ? one : (n == 2 ? two : (n <= 10 ? (ThemeKit.arNum(n) + " " + few) : (ThemeKit.arNum(n) + " " + one)));
    }

    // ── screen shell ──
    private void build() {
        ThemeKit.edgeToEdge(act);
        FrameLayout root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, toPx(24));

        // header
        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(toPx(20), ThemeKit.statusBarH(act) + toPx(6), toPx(20), 0);
        TextView title = text("الأخبار", 23, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START);
        TextView sub = text("آخر أخبار الكورة", 14, 0xFF8A97B5, false);
        sub.setGravity(Gravity.START);
        head.addView(title, full(0));
        head.addView(sub, full(toPx(2)));
        content.addView(head, full(0));

        // chips (horizontal scrollable)
        chipsScroll = new HorizontalScrollView(act);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chipsRow = new LinearLayout(act);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setPadding(toPx(20), 0, toPx(20), 0);
        chipsScroll.addView(chipsRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(chipsScroll, full(toPx(14)));

        // body
        body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(toPx(20), 0, toPx(20), 0);
        content.addView(body, full(toPx(16)));

        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The pull gesture calls load(true), which skips the TTL check. Each load that is not
        // superseded ends in pull.done(), either on a fresh cache hit or when its last request
        // answers.
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            @Override public void onRefresh() { load(true); }
        });

        LinearLayout stack = new LinearLayout(act);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Bottom nav: News is tab index 3.
        ThemeKit.BottomNav navBar = new ThemeKit.BottomNav(act, 3,
                new ThemeKit.BottomNav.Listener() {
                    // Index 3 is this screen, so tapping it does nothing; any index not matched
                    // here shows the coming-soon toast.
                    @Override public void onTab(int index) {
                        if (index == 0) {
                            ThemeKit.open(act, "com.talberen.maak.HomeActivity", null, null, true);
                        } else if (index == 1) {
                            ThemeKit.open(act, "com.talberen.maak.StandingsActivity", null, null, true);
                        } else if (index == 2) {
                            TopScorersScreen.show(act);
                        } else if (index == 4) {
                            ThemeKit.open(act, "com.talberen.maak.PredictionsActivity", null, null, true);
                        } else if (index != 3) {
                            ThemeKit.toast(act, "قريباً");
                        }
                    }
                });
        stack.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The first render runs with items still null; load, called below, immediately re-renders
        // with the spinner or a cached list.
        renderChips();
        render();
        ThemeKit.rtl(root);
        act.setContentView(root);

        // The feed and the pinned item load independently, and each calls render when it
        // completes, in either order.
        load(false);
        loadPinned();
    }

    // ── chips ──
    private void renderChips() {
        chipsRow.removeAllViews();
        // "الكل" first.
        addChip(0, 0);
        // Chip indexes start at 1 here, so only the all chip (index 0) gets no leading margin and
        // is recorded as firstChip.
        for (int i = 0; i < COMPS.length; i++) addChip(COMPS[i], i + 1);
        scrollChipsToStart();
    }

    // Scroll so "الكل" sits at the row's start padding; only succeeds once.
    // Deferred via post() so widths are known.
    private void scrollChipsToStart() {
        if (chipsPositioned) return;
        // renderChips always adds 15 chips, so this guard passes after every rebuild; it only
        // matters if the row is nearly empty.
        if (chipsRow.getChildCount() < 3) return;
        chipsScroll.post(new Runnable() {
            @Override public void run() {
                // The flag is checked again inside the post because several renderChips calls can
                // queue runnables before the first one runs.
                if (chipsPositioned || firstChip == null) return;
                int chipRight = firstChip.getRight();      // left edge under RTL
                int vw = chipsScroll.getWidth();
                // Zero sizes mean the row is not laid out yet; returning without setting the flag
                // lets a later renderChips retry.
                if (chipRight <= 0 || vw <= 0) return;
                // Under RTL the first chip sits at the right end of the row, so this scrolls until
                // its right edge plus the row's end padding meets the viewport's right edge.
                // Example: chip right 2000, padding 18, viewport 1080 gives scrollTo(938); a
                // negative dx is clamped to 0.
                int dx = chipRight + chipsRow.getPaddingRight() - vw;
                chipsScroll.scrollTo(Math.max(0, dx), 0);
                chipsPositioned = true;
            }
        });
    }

    private void addChip(final int id, int index) {
        // The selected chip gets the green gradient, dark bold text and no border box.
        final boolean sel = (id == selected);
        TextView chip = text(CHIP.get(id), 14, sel ? 0xFF03200E : 0xFF8A97B5, sel);
        chip.setPadding(toPx(22), 0, toPx(22), 0);
        chip.setSingleLine(true);
        if (sel) {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF00E475, 0xFF00CC6A});
            bg.setCornerRadius(toPx(20));
            chip.setBackground(bg);
        } else {
            chip.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        }
        chip.setClickable(true);
        ThemeKit.press(chip);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Re-tapping the active chip is ignored. Otherwise items is nulled so the old
                // chip's list disappears before load serves the cache or starts new requests.
                if (selected == id) return;
                selected = id;
                items = null;
                failed = false;
                renderChips();
                render();
                load(false);
            }
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(40));
        ThemeKit.rowAdd(chipsRow, chip, p, index > 0 ? toPx(8) : 0);
        ThemeKit.rtl(chip);
        // renderChips rebuilds every chip, so firstChip is replaced on each rebuild and always
        // points at the current all chip.
        if (index == 0) firstChip = chip;
    }

    // ── networking: GET https://webws.365scores.com/web<path> ──
    private interface JsonCallback { void done(JSONObject obj); }

    /**
     * Starts one thread per request. On the main thread, cb receives the parsed object, or null
     * for a non-200 status, a network error or invalid JSON. If the activity is finishing, cb is
     * not called at all.
     */
    private void fetch(final String path, final JsonCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                HttpURLConnection cn = null;
                try {
                    // Picks the joiner for the fixed parameters: "/news/?competitions=7" gets "&",
                    // and "/news/" gets "?".
                    String sep = (path.indexOf('?') >= 0) ? "&" : "?";
                    // timezoneName follows the device zone.
                    String url = BASE + path + sep
                            + "appTypeId=5&langId=27&timezoneName=" + tzId();
                    cn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect timeout 12 s and read timeout 20 s, so a dead request reaches cb
                    // with null after at most those limits.
                    cn.setConnectTimeout(12000); cn.setReadTimeout(20000);
                    cn.setRequestMethod("GET");
                    cn.setRequestProperty("Accept", "application/json");
                    if (cn.getResponseCode() == 200) {
                        InputStream is = cn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] b = new byte[8192]; int r;
                        while ((r = is.read(b)) > 0) baos.write(b, 0, r);
                        is.close();
                        result = new JSONObject(baos.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                } finally { if (cn != null) cn.disconnect(); }
                final JSONObject res = result;
                h.post(new Runnable() { public void run() {
                    // Skipping the callback for a finishing activity keeps views of a closing
                    // screen from being rebuilt.
                    if (!act.isFinishing()) cb.done(res);
                }});
            }
        }).start();
    }

    // ── load + merge ──
    private void load(final boolean force) {
        // The chip is captured now, so the paths, the cache key and the stored result stay tied to
        // the chip that was active when the load began.
        final int comp = selected;
        final int myLoad = ++loadId;

        // cache hit
        Object[] cached;
        synchronized (CACHE) { cached = CACHE.get(comp); }
        final long now = System.currentTimeMillis();
        // A cached list is shown at once even when stale. Example: saved 90 s ago with force
        // false, it returns here; saved 150 s ago, or on pull-to-refresh, it falls through and
        // refetches while the cached cards stay visible.
        if (cached != null) {
            items = cast(cached[1]);
            failed = false;
            render();
            if (!force && (now - (Long) cached[0]) < TTL) { pull.done(); return; }
        } else {
            // With no cache, loading makes render show the spinner until the last request answers.
            loading = true; failed = false; render();
        }

        // Paths are /news/ (optionally filtered by ?competitions=). The "الكل"
        // fan-out requests run in parallel.
        final ArrayList<String> paths = new ArrayList<String>();
        // The all chip (id 0) issues 15 requests in parallel: the unfiltered path plus one per
        // entry in COMPS.
        if (comp == 0) {
            paths.add("/news/");
            for (int i = 0; i < COMPS.length; i++) paths.add("/news/?competitions=" + COMPS[i]);
        } else {
            paths.add("/news/?competitions=" + comp);
        }

        final ArrayList<JSONObject> merged = new ArrayList<JSONObject>();
        // Single-element arrays let the anonymous callbacks change the counters. All callbacks run
        // on the main looper, so they never interleave.
        final int[] left = {paths.size()};
        final int[] okCount = {0};
        for (int i = 0; i < paths.size(); i++) {
            fetch(paths.get(i), new JsonCallback() { public void done(JSONObject obj) {
                // A superseded load returns before decrementing left, so its results never reach
                // items, the cache or render.
                if (myLoad != loadId) return;
                left[0]--;
                // A response counts as a success whenever it has a "news" array, even an empty
                // one. If every request succeeds with empty arrays, the list is empty and
                // emptyState is shown.
                if (obj != null && obj.optJSONArray("news") != null) {
                    okCount[0]++;
                    JSONArray arr = obj.optJSONArray("news");
                    for (int k = 0; k < arr.length(); k++) {
                        JSONObject n = arr.optJSONObject(k);
                        if (n != null) merged.add(n);
                    }
                }
                if (left[0] <= 0) {
                    loading = false;
                    pull.done();
                    // One successful response is enough to replace items and the cache entry, even
                    // if other requests failed. When none succeeded, any list already shown stays,
                    // and only a screen with nothing shown is marked failed.
                    if (okCount[0] > 0) {
                        ArrayList<JSONObject> out = merge(merged);
                        synchronized (CACHE) {
                            CACHE.put(comp, new Object[]{System.currentTimeMillis(), out});
                        }
                        items = out;
                        failed = false;
                    } else if (items == null) {
                        failed = true;
                    }
                    render();
                }
            }});
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<JSONObject> cast(Object o) { return (ArrayList<JSONObject>) o; }

    // de-dup by news id, drop empties, newest first (publishDate descending)
    private ArrayList<JSONObject> merge(ArrayList<JSONObject> raw) {
        // Drops duplicates and items missing a title or url, then inserts each kept item by
        // publishDate, newest first. An item with an equal date goes after existing ones, so ties
        // keep arrival order.
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        HashMap<Object, Boolean> seen = new HashMap<Object, Boolean>();
        for (int i = 0; i < raw.size(); i++) {
            JSONObject n = raw.get(i);
            // optInt returns 0 when "id" is missing, so all id-less items share the key 0 and only
            // the first valid one is kept.
            Object id = n.optInt("id");
            if (seen.containsKey(id)) continue;
            // The empty check runs before the id is marked as seen, so a rejected item does not
            // block a later valid item with the same id.
            if (n.optString("title").length() == 0 || n.optString("url").length() == 0) continue;
            seen.put(id, Boolean.TRUE);
            long t = ThemeKit.parseIso(n.optString("publishDate"));
            int j = out.size();
            while (j > 0 && ThemeKit.parseIso(out.get(j - 1).optString("publishDate")) < t) j--;
            out.add(j, n);
        }
        return out;
    }

    // Fetches the admin-pinned news; ignored when missing or untitled.
    private void loadPinned() {
        // Any result other than a JSONObject with a non-blank title clears pinnedNews; render runs
        // in every case so a removed pin disappears.
        ThemeKit.FirebaseRest.dbGet(act, "admin/featured/news", new ThemeKit.Callback() {
            @Override public void done(boolean ok, Object data, String err) {
                if (act.isFinishing()) return;
                pinnedNews = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                if (pinnedNews != null && pinnedNews.optString("title", "").trim().length() == 0) {
                    pinnedNews = null;
                }
                render();
            }
        });
    }

    // ── render ──
    private void render() {
        // Order of cases: no list yet gives a state view, an empty list gives emptyState,
        // otherwise the pinned card (if any) is followed by the news cards. The pinned card is
        // therefore never shown without feed items.
        body.removeAllViews();
        if (items == null) {
            body.addView(stateView(), full(0));
            ThemeKit.rtl(body);
            return;
        }
        if (items.size() == 0) {
            body.addView(emptyState(), full(0));
            ThemeKit.rtl(body);
            return;
        }
        boolean hasPin = pinnedNews != null;
        if (hasPin) body.addView(pinnedCard(), full(0));
        for (int i = 0; i < items.size(); i++) {
            // No margin above the first news card unless a pinned card precedes it.
            int topMargin = (i == 0 && !hasPin) ? 0 : toPx(14);
            body.addView(newsCard(items.get(i)), full(topMargin));
        }
        ThemeKit.rtl(body);
    }

    // Admin-pinned card: "مثبت من الإدارة" header, title, optional summary.
    // Tap opens the url in the browser when set.
    private View pinnedCard() {
        // Called only from render after checking pinnedNews is non-null. The green border sets it
        // apart from the plain news cards.
        LinearLayout cd = new LinearLayout(act);
        cd.setOrientation(LinearLayout.VERTICAL);
        cd.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF00E676, 1));
        cd.setPadding(toPx(14), toPx(14), toPx(14), toPx(14));

        TextView pin = text("مثبت من الإدارة", 11, 0xFF00E676, true);
        pin.setGravity(Gravity.START);
        cd.addView(pin, full(0));

        TextView head = text(pinnedNews.optString("title"),
                15, 0xFFEAF0FF, true);
        head.setGravity(Gravity.START);
        head.setMaxLines(3);
        cd.addView(head, full(toPx(6)));

        // Optional body (summary).
        String sum = pinnedNews.optString("summary", "").trim();
        if (sum.length() > 0) {
            TextView desc = text(sum, 12.5f, 0xFF8A97B5, false);
            desc.setGravity(Gravity.START);
            desc.setMaxLines(3);
            desc.setLineSpacing(toPx(2), 1.0f);
            cd.addView(desc, full(toPx(6)));
        }
        // Tap opens the url in the system browser when set (no-op otherwise).
        final String sLink = pinnedNews.optString("url", "").trim();
        if (sLink.length() > 0) {
            cd.setClickable(true);
            ThemeKit.press(cd);
            cd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // ACTION_VIEW hands the link to whatever app handles it; if startActivity
                        // throws, for example because no app accepts the link, a toast is shown
                        // instead.
                        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(sLink));
                        act.startActivity(i);
                    } catch (Exception e) {
                        ThemeKit.toast(act, "مش قادر أفتح الرابط");
                    }
                }
            });
        }
        return cd;
    }

    /**
     * The cover is added only when "image" is non-empty, and the time line only when parseIso
     * returns a positive value. The same ms is passed on to openDetails.
     */
    private View newsCard(final JSONObject n) {
        LinearLayout cd = new LinearLayout(act);
        cd.setOrientation(LinearLayout.VERTICAL);
        cd.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));

        String img = n.optString("image");
        if (img.length() > 0) {
            // Its radius matches the card's corner radius of 18, so the image's top corners line
            // up with the card.
            CoverView cover = new CoverView(act, toPx(18));
            cover.setBackgroundColor(0xFF1C2438);
            cd.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(170)));
            ThemeKit.loadImage(act, img, cover);
        }
        LinearLayout info = new LinearLayout(act);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(toPx(14), toPx(12), toPx(14), toPx(14));
        TextView t = text(n.optString("title"), 15.5f, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START);
        info.addView(t, full(0));
        final long ms = ThemeKit.parseIso(n.optString("publishDate"));
        if (ms > 0) {
            TextView d = text(timeAgo(ms), 12, 0xFF8A97B5, false);
            d.setGravity(Gravity.START);
            info.addView(d, full(toPx(8)));
        }
        cd.addView(info, full(0));
        cd.setClickable(true);
        ThemeKit.press(cd);
        cd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openDetails(n, ms); }
        });
        return cd;
    }

    // Opens the native detail screen with the news url/title/image as extras.
    private void openDetails(JSONObject n, long ms) {
        // Each class name is tried in turn. startActivity throws when the class is not a declared
        // activity, which moves on to the next name; the toast appears only if both fail. newsTime
        // carries the parsed ms as a decimal string.
        String[] targets = {ACT_DETAILS, ACT_DETAILS_ALT};
        for (String t : targets) {
            try {
                Intent i = new Intent();
                i.setClassName(act.getPackageName(), t);
                i.putExtra("newsUrl", n.optString("url"));
                i.putExtra("newsTitle", n.optString("title"));
                i.putExtra("newsImage", n.optString("image"));
                i.putExtra("newsTime", String.valueOf(ms));
                act.startActivity(i);
                return;
            } catch (Exception ignored) {}
        }
        ThemeKit.toast(act, "شاشة تفاصيل الخبر لسه متعملتش");
    }

    // states
    private View stateView() {
        // With loading set it shows a spinner and message; otherwise it shows the failure message
        // with a retry button that calls load(true), bypassing the cache age check.
        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER);
        lay.setPadding(toPx(20), toPx(60), toPx(20), toPx(60));
        if (loading) {
            lay.addView(new ProgressBar(act), new LinearLayout.LayoutParams(toPx(34), toPx(34)));
            TextView t = text("بنجيب الأخبار", 14, 0xFF8A97B5, false);
            lay.addView(t, full(toPx(14)));
        } else {
            TextView t1 = text("مش قادر أجيب الأخبار", 17, 0xFFEAF0FF, true);
            lay.addView(t1, full(0));
            TextView t2 = text("اتأكد من الإنترنت وجرّب تاني", 13, 0xFF8A97B5, false);
            lay.addView(t2, full(toPx(6)));
            TextView retry = text("حاول تاني", 14, 0xFF03200E, true);
            retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            retry.setPadding(toPx(26), toPx(11), toPx(26), toPx(11));
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { load(true); }
            });
            ThemeKit.press(retry);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = toPx(16);
            lay.addView(retry, rp);
        }
        return lay;
    }

    /**
     * Shown when a load succeeded with no usable items: every response was empty, or merge dropped
     * them all.
     */
    private View emptyState() {
        LinearLayout lay = new LinearLayout(act);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER);
        lay.setPadding(toPx(20), toPx(40), toPx(20), toPx(40));
        lay.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        TextView t1 = text("مفيش أخبار دلوقتي", 15, 0xFFEAF0FF, true);
        lay.addView(t1, full(0));
        TextView t2 = text("جرّب بطولة تانية أو اسحب للتحديث", 12.5f, 0xFF8A97B5, false);
        lay.addView(t2, full(toPx(6)));
        return lay;
    }

    // ── cover image with rounded top corners ──
    static class CoverView extends ImageView {
        final float r;
        CoverView(Context c, float radius) {
            super(c);
            r = radius;
            setScaleType(ScaleType.CENTER_CROP);
            setClipToOutline(true);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline out) {
                    // The outline rectangle extends r pixels below the view, so the rounded bottom
                    // corners fall outside and are clipped away, leaving only the top corners
                    // rounded; e.g. height 170 gives a rect down to 170 + r.
                    out.setRoundRect(0, 0, v.getWidth(), v.getHeight() + (int) r, r);
                }
            });
        }
    }
}
