/*
 * Builds a full-screen player profile inside the current activity and fetches the player's details
 * from a remote JSON API. show() swaps the activity's content view for a scrollable screen and
 * intercepts the Back key through a proxy on the window callback. It then fetches on a background
 * thread and posts the result back to the main thread. The response feeds a top card, season
 * totals, a per-competition list and recent games, all rebuilt inside the shared body container.
 * close() puts the old content view and window callback back, and the closed flag also stops late
 * network results from drawing.
 */
package com.talberen.maak;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * صفحة ملف اللاعب: البطاقة العلوية، أرقام الموسم، حسب البطولة، وآخر المباريات.
 */
public class PlayerScreen {

    /**
     * API root; fetch() appends the request path and then the common query parameters.
     */
    private static final String BASE = "https://webws.365scores.com/web";

    /**
     * Stat codes matched against the "type" of each highlightStats entry and against the
     * "columnNum" of the season summary values; T_MINUTES is also what sumMinutes() looks for.
     */
    private static final int T_APPS = 5, T_GOALS = 1, T_ASSISTS = 2,
            T_YELLOW = 3, T_RED = 4, T_MINUTES = 222, T_RATING = 54;
    /**
     * Stat codes for the per-game athleteStats arrays read by recent().
     */
    private static final int G_MINUTES = 229, G_RATING = 0;

    private static final int AMBER = 0xFFFFC24D;
    private static final int CORAL = 0xFFFF8A65;
    private static final int LABEL = 0xFFC6D2EA;
    /**
     * Every size passes through px() or t() and is multiplied by this, so px(20) asks ThemeKit.dp
     * for 18.
     */
    private static final float S = 0.9f; // مقياس الصفحة العام

    /**
     * Image URL prefix; avatar() appends the athlete id directly to it.
     */
    private static final String IMG =
            "https://imagecache.365scores.com/image/upload/"
                    + "f_png,w_192,h_192,c_limit,q_auto:eco,dpr_2,r_max/v1/Athletes/";

    private final Activity act;
    private final int athleteId;
    /**
     * Bound to the main looper so fetch results and the deferred close() from the key hook run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private ScrollView scroll;
    /**
     * The only container that the loading, error and data renders clear and refill; the header
     * above it is built once.
     */
    private LinearLayout body;

    // الرجوع للمحتوى السابق عند الإغلاق
    private View prev = null;
    /**
     * The window callback that was in place before hookBack(); unhookBack() restores it.
     */
    private android.view.Window.Callback origCb = null;
    /**
     * True only while the proxy callback is installed, so unhookBack() does nothing when hooking
     * was skipped.
     */
    private boolean hooked = false;
    /**
     * Set once by close(); it stops Back interception, makes further close() calls return early
     * and drops any fetch result that arrives later.
     */
    private boolean closed = false;

    /**
     * Converts a design size to pixels after applying the page scale S.
     */
    private int px(float v) { return ThemeKit.dp(act, v * S); }
    private TextView t(String s, float sp, int color, boolean bold) {
        return ThemeKit.text(act, s, sp * S, color, bold);
    }
    /**
     * Full-width, wrap-height params with a top margin in pixels; most stacked rows use it for
     * their spacing.
     */
    private LinearLayout.LayoutParams lpFull(int mt) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        l.topMargin = mt;
        return l;
    }
    private LinearLayout.LayoutParams lpWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Club name data from the response's competitors array, looked up by id for the top card.
     */
    private static class Club {
        int id;
        String name = "", shortName = "";
    }
    /**
     * A value of -1 in the counters means the stat was absent or not numeric, and an empty rating
     * means no rating; compLine() prints only fields that are present.
     */
    private static class Line { // صف بطولة
        String name = "";
        int apps = -1, goals = -1, assists = -1, yellow = -1, red = -1;
        int minutes = -1;
        String rating = "";
    }
    /**
     * The scores hs and as default to 0 when missing, while minutes uses -1 for absent so the
     * footer can leave it out.
     */
    private static class GameLine { // مباراة مع إحصاءات اللاعب فيها
        int id;
        String comp = "", home = "", away = "";
        int hs, as, minutes = -1;
        String rating = "";
        long time;
    }

    /**
     * Private: screens are created only through show(), which builds immediately.
     */
    private PlayerScreen(Activity a, int id) {
        act = a;
        athleteId = id;
    }

    public static void show(Activity act, int athleteId) {
        new PlayerScreen(act, athleteId).build();
    }

    // الرقم في بداية النص (مقرّباً)، أو -1
    private static int parseNum(String v) {
        // Returns the number at the start of the text, rounded to an int, or -1 if there is none.
        if (v == null) return -1;
        String s = v.trim();
        StringBuilder digits = new StringBuilder();
        // Collects only leading digits and dots, so "7.6" gives 8 and "90'" gives 90. A leading
        // minus sign stops at once and gives -1. A string like "1.2.3" fails Double.parseDouble
        // and also gives -1.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && c != '.') break;
            digits.append(c);
        }
        if (digits.length() == 0) return -1;
        try {
            return (int) Math.round(Double.parseDouble(digits.toString()));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the trimmed value of the first entry whose type matches; a missing array, a missing
     * type, a blank value or a lone "-" all come back as "", which parseNum turns into -1.
     */
    private static String statValue(JSONArray stats, int type) {
        if (stats == null) return "";
        for (int i = 0; i < stats.length(); i++) {
            JSONObject o = stats.optJSONObject(i);
            if (o != null && o.optInt("type") == type) {
                String v = o.optString("value");
                return v == null || v.trim().length() == 0
                        || v.trim().equals("-") ? "" : v.trim();
            }
        }
        return "";
    }

    /**
     * Joins two parts with a middle dot and drops empty or null sides, so join("", "x") is "x" and
     * join("a", "b") is "a · b".
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) return b;
        if (b == null || b.length() == 0) return a;
        return a + " · " + b;
    }

    // ── البناء ──
    private void build() {
        Activity act = this.act;
        // The order matters: the current content child is captured before setContentView replaces
        // it, so close() can restore it later.
        ThemeKit.edgeToEdge(act);
        // If content is missing or empty, prev stays null and close() will only unhook the Back
        // key.
        ViewGroup content = act.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            prev = content.getChildAt(0);
        }

        root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();

        // رأس بسيط: رجوع + العنوان
        LinearLayout header = hbox();
        // The top padding adds the status bar height because the window is drawn edge to edge.
        header.setPadding(px(20), ThemeKit.statusBarH(act) + px(10),
                px(20), 0);
        TextView back = t("›", 28, 0xFF00E676, true);
        back.setPadding(px(4), 0, px(10), px(4));
        back.setClickable(true);
        ThemeKit.press(back);
        // The on-screen back arrow and the hardware Back key both end in close().
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { close(); }
        });
        ThemeKit.rowAdd(header, back, lpWrap(), 0);
        ThemeKit.rowAdd(header,
                t("ملف اللاعب", 15, 0xFFEAF0FF, true), lpWrap(), 0);
        col.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // المحتوى قابل للتمرير (بلا تبويبات)
        scroll = new ScrollView(act);
        // Fill viewport lets the short loading and error layouts still take the full height of the
        // scroll area.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = vbox();
        // The bottom padding includes the navigation bar height so the last card is not hidden
        // under it when edge to edge.
        body.setPadding(px(20), px(10), px(20), ThemeKit.navBarH(act) + px(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area take all space left below the header.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root);
        // Replaces the whole activity content; prev keeps the replaced view for close().
        act.setContentView(root);

        // The key hook is installed before the first fetch so Back works while loading; load()
        // comes last because it writes into body, which must already exist.
        hookBack();
        load();
    }

    /**
     * Wraps the window callback in a dynamic proxy that consumes Back while this screen is open
     * and passes every other call to the original.
     */
    private void hookBack() {
        android.view.Window w = act.getWindow();
        origCb = w.getCallback();
        // Without an existing callback there is nothing to delegate to, so no hook is installed
        // and hooked stays false.
        if (origCb == null) return;
        final android.view.Window.Callback orig = origCb;
        android.view.Window.Callback wrap = (android.view.Window.Callback)
                java.lang.reflect.Proxy.newProxyInstance(
                        android.view.Window.Callback.class.getClassLoader(),
                        new Class<?>[]{ android.view.Window.Callback.class },
                        new java.lang.reflect.InvocationHandler() {
                            public Object invoke(Object proxy, Method m, Object[] a)
                                    throws Throwable {
                                // Only dispatchKeyEvent with a single KeyEvent argument is
                                // examined; every other Window.Callback method goes straight to
                                // the original.
                                if ("dispatchKeyEvent".equals(m.getName())
                                        && a != null && a.length == 1
                                        && a[0] instanceof android.view.KeyEvent) {
                                    android.view.KeyEvent ev =
                                            (android.view.KeyEvent) a[0];
                                    if (ev.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                                            && !closed) {
                                        // Both the down and the up event are consumed so the
                                        // activity never sees this Back press, but close() runs
                                        // only on the up event. It is posted instead of called
                                        // inline so the callback swap happens outside the current
                                        // dispatch.
                                        if (ev.getAction() == android.view.KeyEvent.ACTION_UP) {
                                            handler.post(new Runnable() {
                                                public void run() { close(); }
                                            });
                                        }
                                        // Returning true marks the key as handled.
                                        return Boolean.TRUE;
                                    }
                                }
                                // Once closed is set, Back falls through here to the original
                                // callback, so normal Back handling comes back even before the
                                // callback is restored.
                                try {
                                    return m.invoke(orig, a);
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    // Rethrows the real exception from the original callback
                                    // instead of the reflection wrapper, so callers see the same
                                    // failure they would without the proxy.
                                    throw e.getCause();
                                }
                            }
                        });
        w.setCallback(wrap);
        hooked = true;
    }

    /**
     * hooked is cleared even when nothing was restored, so a second call has no effect.
     */
    private void unhookBack() {
        if (hooked && origCb != null) {
            act.getWindow().setCallback(origCb);
        }
        hooked = false;
    }

    /**
     * Idempotent: the arrow, the key hook and any repeat call can all reach here, but only the
     * first call acts.
     */
    private void close() {
        if (closed) return;
        closed = true;
        unhookBack();
        if (prev != null) {
            // A view that still has a parent cannot be set as content again, so prev is detached
            // from whatever holds it first.
            ViewGroup pp = (ViewGroup) prev.getParent();
            if (pp != null) pp.removeView(prev);
            act.setContentView(prev);
        }
    }

    // ── الجلب ──
    private void load() {
        // The spinner shows right away; the fetch callback later replaces body with either the
        // profile or the error panel.
        renderLoading();
        fetch("/athletes/?athletes=" + athleteId + "&fullDetails=true",
                new ResponseCallback() {
                    public void done(JSONObject data) {
                        JSONObject ath = null;
                        if (data != null) {
                            JSONArray list = data.optJSONArray("athletes");
                            if (list != null && list.length() > 0) {
                                ath = list.optJSONObject(0);
                            }
                        }
                        // A null response from a network error, a non-200 status or bad JSON lands
                        // here, and so does a response with no athletes; only the first athlete is
                        // used. When ath is non-null, data is known to be non-null for the
                        // competitors lookup.
                        if (ath == null) {
                            renderError();
                        } else {
                            render(ath, data.optJSONArray("competitors"));
                        }
                    }
                });
    }

    private interface ResponseCallback { void done(JSONObject data); }

    /**
     * Runs one GET on a new thread and always posts a single callback to the main thread, with
     * null on any failure.
     */
    private void fetch(final String apiPath, final ResponseCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                HttpURLConnection conn = null;
                try {
                    // Adds the shared query parameters with "&" if the path already has a query
                    // string, or "?" if it does not; the athlete request takes the "&" branch.
                    String url = BASE + apiPath
                            + (apiPath.indexOf('?') >= 0 ? "&" : "?")
                            + "appTypeId=5&langId=27&timezoneName="
                            + tzId();
                    conn = (HttpURLConnection)
                            new URL(url).openConnection();
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");
                    // Any status other than 200 leaves result null, without reading the body.
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                        in.close();
                        result = new JSONObject(baos.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                } finally { if (conn != null) conn.disconnect(); }
                // A final copy is needed so the posted Runnable can capture it.
                final JSONObject r = result;
                handler.post(new Runnable() {
                    public void run() {
                        // Results that arrive after the activity is finishing or after close() are
                        // dropped, so no view of a dismissed screen is rebuilt.
                        if (!act.isFinishing() && !closed) cb.done(r);
                    }
                });
            }
        }).start();
    }

    /** معرّف منطقة زمنية IANA صالح مؤكَّد، وإلا Africa/Cairo */
    private static String tzId() {
        // Returns the device zone id only when it looks like a Region/City name; otherwise it
        // returns a fixed fallback zone.
        String id = TimeZone.getDefault().getID();
        // Ids starting with "Etc/", ids containing GMT or UTC, and ids that do not match the
        // Region/City pattern with an optional third part are all rejected. For example,
        // "America/New_York" passes and "GMT+02:00" falls back.
        if (id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0
                || id.indexOf("UTC") >= 0
                || !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) {
            return "Africa/Cairo";
        }
        return id;
    }

    // ── التحميل/الخطأ ──
    private void renderLoading() {
        // Clears any earlier content, including an error panel after a retry.
        body.removeAllViews();
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(0, px(60), 0, 0);
        ProgressBar spin = new ProgressBar(act);
        spin.setIndeterminate(true);
        spin.setIndeterminateTintList(
                android.content.res.ColorStateList.valueOf(0xFF00E676));
        c.addView(spin, new LinearLayout.LayoutParams(px(32), px(32)));
        c.addView(t("بنجيب بيانات اللاعب...", 13, 0xFF8A97B5, false),
                lpFull(px(12)));
        body.addView(c, lpFull(0));
        // ThemeKit.rtl is run again on body after every rebuild because its children have just
        // been replaced.
        ThemeKit.rtl(body);
    }

    /**
     * The retry button calls load(), which shows the spinner again and issues a new request.
     */
    private void renderError() {
        body.removeAllViews();
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(px(20), px(60), px(20), 0);
        c.addView(t("مش قادر أجيب بيانات اللاعب",
                17, 0xFFEAF0FF, true), lpFull(0));
        c.addView(t("اتأكد من الإنترنت وجرّب تاني",
                13, 0xFF8A97B5, false), lpFull(px(6)));
        TextView retry = t("حاول تاني", 14, 0xFF03200E, true);
        retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
        retry.setPadding(px(26), px(11), px(26), px(11));
        retry.setClickable(true);
        ThemeKit.press(retry);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { load(); }
        });
        LinearLayout.LayoutParams rp = lpWrap();
        rp.topMargin = px(16);
        c.addView(retry, rp);
        body.addView(c, lpFull(0));
        ThemeKit.rtl(body);
    }

    // ── عرض البيانات ──
    private void render(JSONObject a, JSONArray competitors) {
        // Builds the profile in order: top card, season totals, per-competition card, then recent
        // games; sections with no data are left out.
        body.removeAllViews();
        HashMap<Integer, Club> clubs = clubMap(competitors);

        body.addView(hero(a, clubs), lpFull(0));

        // The totals start at 0, so a season section that has data shows 0 for any stat that never
        // appears.
        int totalApps = 0, totalGoals = 0, totalAssists = 0;
        int totalYellow = 0, totalRed = 0, totalMinutes = 0;
        boolean fuzzy = false, any = false;

        // مجموع أرقام البطولات من highlightStats
        JSONArray highlights = a.optJSONArray("highlightStats");
        List<Line> competitions = compLines(highlights);
        JSONObject career = a.optJSONObject("careerStats");
        // Only positive counts are added because -1 marks a missing value. For example, goals of
        // 3, -1 and 2 give 5.
        if (competitions.size() > 0) {
            any = true;
            for (int i = 0; i < competitions.size(); i++) {
                Line line = competitions.get(i);
                if (line.apps > 0) totalApps += line.apps;
                if (line.goals > 0) totalGoals += line.goals;
                if (line.assists > 0) totalAssists += line.assists;
                if (line.yellow > 0) totalYellow += line.yellow;
                if (line.red > 0) totalRed += line.red;
            }
        }
        // وإلا: إجماليات الموسم من careerStats
        if (!any && pickSeason(career) != null) {
            int[] totals = seasonTotals(career);
            totalApps = totals[0];
            totalGoals = totals[1];
            totalAssists = totals[2];
            totalYellow = totals[3];
            totalRed = totals[4];
            any = true;
        }
        // A one-element array works as an out parameter so sumMinutes() can report unreadable
        // minute values as well as return the sum.
        boolean[] flags = new boolean[1];
        // Minutes always come from highlightStats, even when the other totals came from
        // careerStats.
        totalMinutes = sumMinutes(highlights, flags);
        if (flags[0]) fuzzy = true;
        String seasonName = seasonLabel(career);
        if (any) {
            sectionHead("أرقام الموسم", 0xFF00E676, seasonName);
            LinearLayout grid = vbox();
            // A total of -1 means no competition had a readable minutes value and shows "-". If
            // some values could not be read, the sum gets a "≈" prefix: "90" and "-" give ≈90.
            String minutesValue =
                    totalMinutes < 0 ? "-"
                            : ((fuzzy ? "≈" : "")
                                    + ThemeKit.arNum(totalMinutes));
            grid.addView(tiles(tile("مشاركات", ThemeKit.arNum(totalApps),
                            0xFFEAF0FF, 0), tile("أهداف", ThemeKit.arNum(totalGoals),
                            0xFF00E676, 0)),
                    lpFull(0));
            grid.addView(tiles(tile("صناعة", ThemeKit.arNum(totalAssists),
                            0xFFEAF0FF, 0), tile("دقائق", minutesValue, 0xFFEAF0FF, 0)),
                    lpFull(px(8)));
            grid.addView(tiles(tile("صفراء", ThemeKit.arNum(totalYellow),
                            0xFFEAF0FF, AMBER), tile("حمراء", ThemeKit.arNum(totalRed),
                            0xFFEAF0FF, CORAL)),
                    lpFull(px(8)));
            body.addView(grid, lpFull(0));
        }

        // This uses the same filtered lines that fed the totals, with a divider between each pair
        // of rows.
        if (competitions.size() > 0) {
            sectionHead("حسب البطولة", 0xFF29B6F6, null);
            LinearLayout card = card();
            for (int i = 0; i < competitions.size(); i++) {
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(compLine(competitions.get(i)), lpFull(0));
            }
            body.addView(card, lpFull(0));
        }

        // Recent games are parsed from the same athlete object and do not depend on whether the
        // stat sections appeared.
        List<GameLine> games = recent(a);
        if (games.size() > 0) {
            sectionHead("آخر المباريات", 0xFF00E676, null);
            LinearLayout card = card();
            for (int i = 0; i < games.size(); i++) {
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(gameRow(games.get(i)), lpFull(0));
            }
            body.addView(card, lpFull(0));
        }

        ThemeKit.rtl(body);
    }

    // ── البطاقة العلوية ──
    private View hero(JSONObject a, HashMap<Integer, Club> clubs) {
        // The card stacks the round photo beside a column with the name, a detail line and an
        // optional tappable club row.
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 24, 0xFF1C2438, 1));
        card.setPadding(px(16), px(16), px(16), px(14));

        LinearLayout top = hbox();
        View photo = avatar(a.optInt("id"), a.optString("name"), 76);
        top.addView(photo, new LinearLayout.LayoutParams(px(76), px(76)));

        LinearLayout info = vbox();
        TextView name = t(a.optString("name"), 18, 0xFFEAF0FF, true);
        name.setGravity(Gravity.START);
        info.addView(name, lpFull(0));

        JSONObject formation = a.optJSONObject("formationPosition");
        JSONObject position = a.optJSONObject("position");
        // The formation position name is preferred, and the general position is used when the
        // formation one is missing or empty.
        String pos = formation != null ? formation.optString("name") : "";
        if (pos.length() == 0) {
            pos = position != null ? position.optString("name") : "";
        }
        // The detail line is built from position, age and nationality, with empty parts skipped by
        // join(). For example, with no position it starts at the age.
        String line = join("", pos);
        int age = a.optInt("age");
        line = age > 0 ? join(line, ThemeKit.arNum(age) + " سنة") : line;
        line = join(line, a.optString("nationalityName"));
        if (line.length() > 0) {
            TextView sub = t(line, 12, 0xFF8A97B5, false);
            sub.setGravity(Gravity.START);
            info.addView(sub, lpFull(px(5)));
        }

        // The club comes from the competitors map; if the id is not there or the name is empty,
        // the club row is left out.
        final Club club = clubs.get(a.optInt("clubId"));
        if (club != null && club.name.length() > 0) {
            LinearLayout clubRow = hbox();
            clubRow.setPadding(0, px(8), 0, 0);
            ThemeKit.CrestView crest = new ThemeKit.CrestView(act,
                    Math.round(18f));
            crest.set(club.name, "", club.shortName,
                    ThemeKit.Scores365.logo(club.id));
            ThemeKit.rowAdd(clubRow, crest,
                    new LinearLayout.LayoutParams(px(20), px(20)), 0);
            TextView cn = t(club.name, 12.5f, 0xFF00E676, true);
            cn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ThemeKit.rowAdd(clubRow, cn,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), px(6));
            ThemeKit.rowAdd(clubRow, t("‹", 18, 0xFF8A97B5, false),
                    lpWrap(), px(4));
            clubRow.setClickable(true);
            ThemeKit.press(clubRow);
            // Tapping the club row opens TeamScreen with the club id and name captured in the
            // final club.
            clubRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TeamScreen.show(act, club.id, club.name);
                }
            });
            info.addView(clubRow, lpFull(0));
        }
        ThemeKit.rowAdd(top, info,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), px(14));

        card.addView(top, lpFull(0));
        return card;
    }

    /** صورة اللاعب المستديرة + حرف احتياطي */
    private View avatar(int athleteId, String name, int dp) {
        // The background circle and the initial letter show until the photo loads; the callback
        // then hides the letter so it does not show through.
        FrameLayout fr = new FrameLayout(act);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF16263F);
        circle.setStroke(Math.max(1, px(1)), 0xFF1C2438);
        fr.setBackground(circle);

        // An empty name shows "?" as the fallback letter.
        TextView fb = t(name.length() > 0 ? name.substring(0, 1) : "?",
                22, 0xFF8A97B5, true);
        fb.setGravity(Gravity.CENTER);
        fr.addView(fb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fr.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Ids of zero or less skip the image request, so only the letter fallback is shown.
        if (athleteId > 0) {
            ThemeKit.loadImage(act, IMG + athleteId, img, new Runnable() {
                public void run() { fb.setVisibility(View.GONE); }
            });
        }
        return fr;
    }

    // ── مساعدات الأقسام ──
    private void sectionHead(String title, int barColor, String extra) {
        // Title with a colored bar, plus an optional badge on the other side when extra is not
        // empty, as with the season name.
        LinearLayout row = hbox();
        ThemeKit.rowAdd(row, titleBar(title, barColor),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        if (extra != null && extra.length() > 0) {
            TextView ex = t(ThemeKit.arNum(extra), 11.5f, 0xFF8A97B5, true);
            ex.setPadding(px(8), px(2), px(8), px(2));
            ex.setBackground(ThemeKit.box(act, 0xFF131C30, 10, 0xFF1C2438, 1));
            ThemeKit.rowAdd(row, ex, lpWrap(), 0);
        }
        // Each heading is added to body directly with a 20px top margin, so it must be called just
        // before its own section is added.
        body.addView(row, lpFull(px(20)));
    }

    /**
     * A 4 by 18 rounded colored bar followed by the title text.
     */
    private View titleBar(String text, int barColor) {
        LinearLayout row = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, barColor, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(
                px(4), px(18)), 0);
        ThemeKit.rowAdd(row, t(text, 15, 0xFFEAF0FF, true), lpWrap(), px(8));
        return row;
    }

    private View tiles(View a, View b) {
        LinearLayout row = hbox();
        // Both tiles have weight 1 and zero width, so each row is split evenly, and height MATCH_PARENT
        // stretches the shorter tile to match.
        ThemeKit.rowAdd(row, a, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), 0);
        ThemeKit.rowAdd(row, b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), px(8));
        return row;
    }

    /**
     * A centered stat value above its label; a non-zero sideColor adds a small colored marker
     * before the label, as used for the card counts.
     */
    private View tile(String label, String value, int valueColor, int sideColor) {
        LinearLayout cell = vbox();
        cell.setGravity(Gravity.CENTER);
        cell.setMinimumHeight(px(76));
        cell.setBackground(ThemeKit.box(act, 0xFF1A2540, 16, 0xFF1C2438, 1));
        cell.setPadding(px(10), px(12), px(10), px(12));

        TextView val = t(value, 19, valueColor, true);
        val.setGravity(Gravity.CENTER);
        cell.addView(val, lpFull(0));

        LinearLayout row = hbox();
        row.setGravity(Gravity.CENTER);
        TextView lab = t(label, 12.5f, LABEL, false);
        lab.setGravity(Gravity.CENTER);
        lab.setMaxLines(2);
        // With a marker the label takes the remaining width by weight; without one it fills the
        // row so centered text stays centered.
        if (sideColor != 0) {
            View marker = new View(act);
            marker.setBackground(ThemeKit.box(act, sideColor, 2, 0, 0));
            ThemeKit.rowAdd(row, marker, new LinearLayout.LayoutParams(
                    px(8), px(12)), 0);
            ThemeKit.rowAdd(row, lab,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), px(6));
        } else {
            row.addView(lab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        cell.addView(row, lpFull(px(6)));
        return cell;
    }

    /**
     * Rounded bordered container shared by the competition and recent-game lists.
     */
    private LinearLayout card() {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        card.setPadding(px(14), px(4), px(14), px(4));
        return card;
    }

    private View divider() {
        View d = new View(act);
        d.setBackgroundColor(0xFF1C2438);
        return d;
    }

    /**
     * At least 1px high, so the line still shows when the scaled size rounds down to 0.
     */
    private LinearLayout.LayoutParams dividerLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(1)));
    }

    /**
     * A competition name over a detail line that joins only the stats that are present.
     */
    private View compLine(Line line) {
        LinearLayout col = vbox();
        col.setPadding(0, px(10), 0, px(10));
        TextView name = t(line.name, 13.5f, 0xFFEAF0FF, true);
        name.setGravity(Gravity.START);
        col.addView(name, lpFull(0));
        String details = "";
        // The check is >= 0, so a real zero is printed while -1 for missing is left out.
        if (line.apps >= 0) details = join(details, "مشاركات " + ThemeKit.arNum(line.apps));
        if (line.goals >= 0) details = join(details, "أهداف " + ThemeKit.arNum(line.goals));
        if (line.assists >= 0) details = join(details, "صناعة " + ThemeKit.arNum(line.assists));
        if (line.minutes >= 0) details = join(details, "دقائق " + ThemeKit.arNum(line.minutes));
        if (line.rating.length() > 0) details = join(details, "تقييم " + line.rating);
        if (details.length() > 0) {
            TextView info = t(details, 11.5f, 0xFF8A97B5, false);
            info.setGravity(Gravity.START);
            col.addView(info, lpFull(px(3)));
        }
        return col;
    }

    /**
     * One recent game: competition and date, home–score–away, then minutes and rating when known,
     * and the row opens match details when tapped.
     */
    private View gameRow(final GameLine g) {
        LinearLayout col = vbox();
        col.setPadding(0, px(10), 0, px(10));

        LinearLayout meta = hbox();
        TextView comp = t(g.comp, 11.5f, 0xFF8A97B5, false);
        comp.setGravity(Gravity.START);
        ThemeKit.rowAdd(meta, comp,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        ThemeKit.rowAdd(meta, t(dateLabel(g.time), 11, 0xFF8A97B5, false),
                lpWrap(), 0);
        col.addView(meta, lpFull(0));

        LinearLayout score = hbox();
        TextView home = t(g.home, 12.5f, 0xFFEAF0FF, true);
        home.setGravity(Gravity.START);
        TextView away = t(g.away, 12.5f, 0xFFEAF0FF, true);
        away.setGravity(Gravity.END);
        // The score sits in a fixed 56px center column while both team names share the remaining
        // width equally.
        TextView sc = t(ThemeKit.arNum(g.hs) + " - " + ThemeKit.arNum(g.as),
                14, 0xFFEAF0FF, true);
        sc.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(score, home,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        ThemeKit.rowAdd(score, sc,
                new LinearLayout.LayoutParams(px(56), ViewGroup.LayoutParams.WRAP_CONTENT), px(6));
        ThemeKit.rowAdd(score, away,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), px(6));
        col.addView(score, lpFull(px(6)));

        // The footer lists minutes and rating only when each is present, and it is omitted
        // entirely if neither is.
        String foot = "";
        if (g.minutes >= 0) {
            foot = join("", ThemeKit.arNum(g.minutes) + " دقيقة");
        }
        if (g.rating.length() > 0) foot = join(foot, "تقييم " + g.rating);
        if (foot.length() > 0) {
            TextView info = t(foot, 11, 0xFF8A97B5, false);
            info.setGravity(Gravity.START);
            col.addView(info, lpFull(px(4)));
        }

        col.setClickable(true);
        ThemeKit.press(col);
        col.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Games with no positive id stay tappable but do nothing.
                if (g.id > 0) {
                    MatchDetailsScreen.show(act, String.valueOf(g.id));
                }
            }
        });
        return col;
    }

    /**
     * Labels today's and yesterday's games with words and any other date as day/month.
     */
    private String dateLabel(long time) {
        long now = System.currentTimeMillis();
        if (ThemeKit.sameDay(time, now)) return "النهاردة";
        if (ThemeKit.sameDay(time, now - DateUtils.DAY_IN_MILLIS)) return "امبارح";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar months start at 0, so one is added: a game on 5 March gives "5/3".
        return ThemeKit.arNum(c.get(Calendar.DAY_OF_MONTH)) + "/"
                + ThemeKit.arNum(c.get(Calendar.MONTH) + 1);
    }

    // ── استخراج بيانات الأرقام ──
    private static HashMap<Integer, Club> clubMap(JSONArray competitors) {
        // Returns an empty map for a missing array; entries that are not objects are skipped.
        HashMap<Integer, Club> clubs = new HashMap<Integer, Club>();
        if (competitors == null) return clubs;
        for (int i = 0; i < competitors.length(); i++) {
            JSONObject c = competitors.optJSONObject(i);
            if (c == null) continue;
            Club club = new Club();
            club.id = c.optInt("id");
            club.name = c.optString("name");
            club.shortName = c.optString("symbolicName");
            // Keyed by id, so a later competitor with the same id replaces an earlier one.
            clubs.put(club.id, club);
        }
        return clubs;
    }

    // highlightStats: صف لكل بطولة بأرقامها
    private static List<Line> compLines(JSONArray highlights) {
        // Makes one Line per competition object, reading each stat by its type code with parseNum.
        List<Line> result = new ArrayList<Line>();
        if (highlights == null) return result;
        for (int i = 0; i < highlights.length(); i++) {
            JSONObject comp = highlights.optJSONObject(i);
            if (comp == null) continue;
            JSONArray stats = comp.optJSONArray("stats");
            Line line = new Line();
            line.name = cleanComp(comp.optString("name"));
            line.apps = parseNum(statValue(stats, T_APPS));
            line.goals = parseNum(statValue(stats, T_GOALS));
            line.assists = parseNum(statValue(stats, T_ASSISTS));
            line.yellow = parseNum(statValue(stats, T_YELLOW));
            line.red = parseNum(statValue(stats, T_RED));
            line.minutes = parseNum(statValue(stats, T_MINUTES));
            String rating = statValue(stats, T_RATING);
            if (rating.length() > 0) line.rating = ThemeKit.arNum(rating);
            // Rows without a name are dropped, and so are rows with no apps above 0, no goals
            // value and no minutes value. A row with apps 0 and goals "-" is dropped, while apps 0
            // with goals 0 is kept.
            if (line.name.length() == 0
                    || (line.apps <= 0 && line.goals < 0 && line.minutes < 0)) {
                continue;
            }
            result.add(line);
        }
        return result;
    }

    /**
     * Removes known leading prefixes from competition names, and turns null into "".
     */
    private static String cleanComp(String name) {
        if (name == null) return "";
        name = name.trim();
        String[] drop = {"الرئيسي - ", "الرئيسية - ", "الرئيسي-"};
        // The prefixes are tried in array order, each once, against the name as already trimmed,
        // so after one is removed the next can still match the rest.
        for (int i = 0; i < drop.length; i++) {
            if (name.startsWith(drop[i])) {
                name = name.substring(drop[i].length()).trim();
            }
        }
        return name;
    }

    // إجمالي دقائق highlightStats (type 222 في كل بطولة)
    private static int sumMinutes(JSONArray highlights, boolean[] fuzzy) {
        // Sums every T_MINUTES value across all competitions, including ones that compLines()
        // dropped.
        int total = 0;
        boolean any = false;
        if (highlights != null) for (int i = 0;
                i < highlights.length(); i++) {
            JSONObject comp = highlights.optJSONObject(i);
            if (comp == null) continue;
            JSONArray stats = comp.optJSONArray("stats");
            if (stats == null) continue;
            for (int k = 0; k < stats.length(); k++) {
                JSONObject s = stats.optJSONObject(k);
                if (s != null && s.optInt("type") == T_MINUTES) {
                    int v = parseNum(s.optString("value"));
                    // A minutes entry that exists but does not parse raises the fuzzy flag instead
                    // of adding anything.
                    if (v < 0) {
                        fuzzy[0] = true;
                    } else {
                        total += v;
                        any = true;
                    }
                }
            }
        }
        // Returns -1 when no readable minutes were found, so 0 is returned only when real values
        // sum to 0.
        return any ? total : -1;
    }

    // ── صفحة الموسم ──
    // أول موسم في careerStats.seasons عليه جداول إحصاء

    private static JSONObject pickSeason(JSONObject career) {
        // Returns the first season whose stats hold a non-empty tables array, or null; both the
        // label and the totals use this same choice.
        JSONArray seasons = career == null ? null
                : career.optJSONArray("seasons");
        if (seasons == null) return null;
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            if (season == null) continue;
            JSONObject stats = season.optJSONObject("stats");
            JSONArray tables = stats == null ? null
                    : stats.optJSONArray("tables");
            if (tables != null && tables.length() > 0) return season;
        }
        return null;
    }

    /**
     * Gives the chosen season's name for the section badge, or "" so the badge is left out.
     */
    private static String seasonLabel(JSONObject career) {
        JSONObject season = pickSeason(career);
        return season == null ? "" : season.optString("name");
    }

    // [apps, goals, assists, yellow, red] — مجموع كل بطولات الموسم
    private static int[] seasonTotals(JSONObject career) {
        // The order of out is fixed as apps, goals, assists, yellow, red, and render() reads it by
        // index.
        int[] out = {0, 0, 0, 0, 0};
        JSONObject season = pickSeason(career);
        if (season == null) return out;
        // This chained call cannot hit null because pickSeason() only returns seasons whose stats
        // object has a non-empty tables array.
        JSONArray tables = season.optJSONObject("stats")
                .optJSONArray("tables");
        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.optJSONObject(i);
            if (table == null) continue;
            JSONArray summary = table.optJSONArray("summary");
            if (summary == null || summary.length() == 0) continue;
            JSONArray values = summary.optJSONObject(0)
                    .optJSONArray("values");
            if (values == null) continue;
            for (int k = 0; k < values.length(); k++) {
                JSONObject v = values.optJSONObject(k);
                if (v == null) continue;
                int num = parseNum(v.optString("value"));
                if (num < 0) continue;
                int col = v.optInt("columnNum");
                // Each table's first summary row is added to the totals by column code; unknown
                // columns and unreadable values are ignored.
                if (col == T_APPS) out[0] += num;
                else if (col == T_GOALS) out[1] += num;
                else if (col == T_ASSISTS) out[2] += num;
                else if (col == T_YELLOW) out[3] += num;
                else if (col == T_RED) out[4] += num;
            }
        }
        return out;
    }

    // ── آخر المباريات — إحصاءات اللاعب في كل مباراة ──
    // athleteStats: type 0 = التقييم، type 229 = الدقائق
    private static List<GameLine> recent(JSONObject athlete) {
        // Parses lastMatches.games in response order, and skips entries that have no game object
        // or are missing either competitor.
        List<GameLine> games = new ArrayList<GameLine>();
        JSONObject last = athlete.optJSONObject("lastMatches");
        JSONArray list = last == null ? null : last.optJSONArray("games");
        if (list == null) return games;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            JSONObject g = o.optJSONObject("game");
            if (g == null) continue;
            JSONObject hc = g.optJSONObject("homeCompetitor");
            JSONObject ac = g.optJSONObject("awayCompetitor");
            if (hc == null || ac == null) continue;
            GameLine line = new GameLine();
            line.id = g.optInt("id");
            line.comp = cleanComp(g.optString("competitionDisplayName"));
            line.time = ThemeKit.parseIso(g.optString("startTime"));
            line.home = hc.optString("name");
            line.away = ac.optString("name");
            // Scores are read as doubles with a default of 0 and then rounded, so a missing score
            // shows as 0.
            line.hs = (int) Math.round(hc.optDouble("score", 0));
            line.as = (int) Math.round(ac.optDouble("score", 0));
            JSONArray stats = o.optJSONArray("athleteStats");
            // Per-game stats use the G_ codes, where a missing minutes value becomes -1 and a
            // missing rating stays empty.
            line.minutes = parseNum(statValue(stats, G_MINUTES));
            String rating = statValue(stats, G_RATING);
            if (rating.length() > 0) line.rating = ThemeKit.arNum(rating);
            games.add(line);
        }
        return games;
    }
}
