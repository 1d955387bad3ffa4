/*
 * Renders a leaderboard screen for match predictions and brings the signed-in user's pending
 * predictions up to date before showing it. Each load bumps a generation counter, fires a separate
 * read of the multipliers, reads the user's picks, and then for picks past their kickoff window
 * fetches final results from 365scores on a background thread. Points for finished picks are
 * written together with the board totals in one database update, and the local picks are patched.
 * The whole board is then read, filtered to the selected week, month or season tab, and ranked for
 * the podium, the list and the user's own picks.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * شاشة "لوحة الصدارة" لتوقعات المباريات.
 *
 * السيناريو:
 *   1) نقرأ المضاعفات من admin/double.
 *   2) نحمّل توقعاتي من /picks/{uid}.
 *   3) أي توقع لسه ما اتحسبش (scored != true) وعدّى على ميعاده 150 دقيقة نسأل عليه 365scores
 *      (8 بالكتير في المرة). لو حالة الماتش فيها "ملغ" التوقع يتعلّم ملغي بـ 0 نقط.
 *   4) نحسب النقط:
 *        5 = النتيجة بالظبط
 *        2 = اتجاه النتيجة (فوز صاحب الأرض/فوز الضيف/تعادل)
 *        0 = غير كده
 *      × المضاعف من admin/double لو موجود
 *   5) النقط تتضاف إلى board/{uid} في خانات الأسبوع والشهر والموسم.
 *   6) نعرض الترتيب.
 */
public class PredictionsScreen {

    /**
     * Root of the 365scores web API; result() appends the game path and query to it for each
     * pending pick.
     */
    private static final String BASE = "https://webws.365scores.com/web";

    private static final String ACT_STANDINGS = "com.talberen.maak.StandingsActivity";
    private static final String ACT_NEWS      = "com.talberen.maak.NewsActivity";

    private static final float SCALE = 0.90f;       // تصغير خفيف لكل الأرقام
    private static final int ORANGE = 0xFFEF8C00;
    private static final int PURPLE = 0xFF7E57C2;
    private static final int PINK   = 0xFFEC407A;
    private static final int TEAL   = 0xFF26A69A;
    private static final int LOSS   = 0xFFFF8A65;   // لون التوقعات اللي ما جابتش نقط

    /**
     * States of the body area: render() shows a spinner, a permissions message, a network message
     * or the board depending on which one status holds.
     */
    private static final int ST_LOADING = 0, ST_READY = 1, ST_RULES = 2, ST_NET = 3;

    /**
     * Avatar background colours; avatar() picks one from the hash of the user id, so a given user
     * always gets the same colour.
     */
    private static final int[] AVATARS = {
        PURPLE, 0xFF11A84F, ORANGE, 0xFF22B8F0,
        PINK, TEAL, 0xFF5C6BC0
    };
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot 0
     * is left empty and never read.
     */
    private static final String[] WEEKDAYS = {
        "", "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"
    };
    /**
     * Indexed by Calendar.MONTH, which is zero-based.
     */
    private static final String[] MONTHS = {
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    };

    /**
     * منطقة زمنية (TimeZone id) من جهاز المستخدم، نمرّرها لـ 365scores.
     * لو الـ id فيه GMT/UTC أو بيبدأ بـ Etc/ أو مش بصيغة "Area/City" نرجع Africa/Cairo كاحتياطي.
     */
    private static String tzId() {
        String tz = TimeZone.getDefault().getID();
        // Keeps the device zone only when it is a named region such as "Area/City" or
        // "Area/Sub/City"; offset-style ids starting with Etc/ or containing GMT or UTC fall
        // through to the fixed zone below.
        if (tz != null && !tz.startsWith("Etc/")
                && tz.indexOf("GMT") < 0 && tz.indexOf("UTC") < 0
                && tz.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return tz;
        return "Africa/Cairo";
    }

    private final Activity act;
    /**
     * Bound to the main looper so results from the network thread in scorePending are posted back
     * to the UI thread before touching views or shared fields.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Selected tab: 0 is week, 1 is month, 2 is season; keyOf, keyField and ptsField all map the
     * same three values.
     */
    private int tab = 0;
    private int status = ST_LOADING;
    /**
     * Generation counter for loads; each callback captures the value current when its load started
     * and drops its result if a newer load has begun or the activity is finishing.
     */
    private int loadId = 0;

    /**
     * Picks and board hold the last successful reads; board stays null until the first board read,
     * which is how load() decides whether to show the spinner. Doubles is null when the multiplier
     * read failed or returned a non-object.
     */
    private JSONObject picks = null, board = null, doubles = null;
    private boolean doublesRead = false;   // رد المضاعفات وصل من غير فشل

    private LinearLayout tabsRow, body;
    private ThemeKit.PullLayout pull;

    // ========== format helpers ==========
    private int dp(float v) { return ThemeKit.dp(act, v * SCALE); }
    /**
     * Every text size passes through SCALE here, just as dp() scales every dimension, so the whole
     * screen shrinks by the same factor.
     */
    private TextView tx(String s, float sp, int col, boolean bold) {
        return ThemeKit.text(act, s, sp * SCALE, col, bold);
    }
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = top;
        return p;
    }
    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }
    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    private String ar(long n) { return ThemeKit.arNum(n); }

    // ========== identity / keys ==========
    private String myUid()  { return ThemeKit.FirebaseRest.uid(act); }
    /**
     * Falls back to the part of the email before '@', and to a fixed placeholder when the email
     * has no '@' or starts with it (index 0 fails the at > 0 check).
     */
    private String myName() {
        String n = ThemeKit.FirebaseRest.name(act).trim();
        if (n.length() == 0) {
            String e = ThemeKit.FirebaseRest.email(act);
            int at = e.indexOf('@');
            n = at > 0 ? e.substring(0, at) : "لاعب";
        }
        return n;
    }

    /** مفتاح الأسبوع: تاريخ آخر يوم سبت (ولو النهاردة سبت يبقى النهاردة). */
    private static String weekKey(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so dow % 7 is the number of days
        // since the last Saturday: Saturday gives 0, Sunday 1, Tuesday 3. Stepping back that many
        // days always lands on a Saturday.
        int skip  = dow % 7;
        c.add(Calendar.DAY_OF_YEAR, -skip);
        // Packs the date as year*10000 + month*100 + day, so month 3 day 9 ends in 0309 and every
        // key has a fixed width and compares as a plain string.
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * Month key packed as year*100 + month, for example month 11 ends the key in 11 and month 2 in
     * 02.
     */
    private static String monthKey(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return String.valueOf(c.get(Calendar.YEAR) * 100 + (c.get(Calendar.MONTH) + 1));
    }
    /** موسم 1/8 → 31/7، ويتسمّى بسنة بدايته. */
    private static String seasonKey(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int y = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based and AUGUST is 7, so January through July belong to the
        // season that started in the previous year.
        return String.valueOf(c.get(Calendar.MONTH) < Calendar.AUGUST ? y - 1 : y);
    }
    /**
     * Tab index to the current-period key; the board stores the key each total was counted under,
     * so entries() compares against this value.
     */
    private static String keyOf(int tab, long t) {
        return tab == 0 ? weekKey(t) : tab == 1 ? monthKey(t) : seasonKey(t);
    }
    private static String keyField(int tab) {
        return tab == 0 ? "wk" : tab == 1 ? "mk" : "sk";
    }
    private static String ptsField(int tab) {
        return tab == 0 ? "w" : tab == 1 ? "m" : "s";
    }

    // ========== entry ==========
    private PredictionsScreen(Activity a) { act = a; }

    /** افتح الشاشة على الـ activity المعطاة. */
    public static void show(Activity a) {
        new PredictionsScreen(a).build();
    }

    /**
     * Builds the view tree once: header, tab row and body inside a pull-to-refresh scroll, with
     * the bottom navigation under it. The body is filled by render(), which must run after body
     * exists, and load() is started only after the content view is set.
     */
    private void build() {
        ThemeKit.edgeToEdge(act);
        FrameLayout root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();
        col.setPadding(0, 0, 0, dp(24));

        // ---------- header ----------
        LinearLayout header = hbox();
        // Top padding adds the status bar height because the layout is drawn edge to edge.
        header.setPadding(dp(20), dp(6) + ThemeKit.statusBarH(act), dp(20), 0);
        TextView title = tx("لوحة الصدارة", 24, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(header, title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        FrameLayout badge = new FrameLayout(act);
        badge.setBackground(ThemeKit.box(act, 0xFF131C30, 12, 0xFF1C2438, 1));
        badge.addView(new Trophy(act, 0xFF00E676),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        ThemeKit.rowAdd(header, badge, new LinearLayout.LayoutParams(dp(40), dp(40)), dp(10));
        col.addView(header, full(0));

        // ---------- tabs ----------
        tabsRow = hbox();
        tabsRow.setPadding(dp(20), 0, dp(20), 0);
        col.addView(tabsRow, full(dp(16)));
        renderTabs();

        body = vbox();
        body.setPadding(dp(20), 0, dp(20), 0);
        col.addView(body, full(dp(16)));

        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pulling down restarts load(); pull.done() is called from fail() and loadBoard() to end
        // the spinner.
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            public void onRefresh() { load(); }
        });

        LinearLayout page = new LinearLayout(act);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Navigation index 4 is this screen, so it matches no branch and does nothing; indices
        // outside 0 to 4 show a "coming soon" toast.
        page.addView(new ThemeKit.BottomNav(act, 4, new ThemeKit.BottomNav.Listener() {
            public void onTab(int i) {
                if (i == 0) ThemeKit.open(act, "com.talberen.maak.HomeActivity", null, null, true);
                else if (i == 1) ThemeKit.open(act, ACT_STANDINGS, null, null, true);
                else if (i == 2) TopScorersScreen.show(act);
                else if (i == 3) ThemeKit.open(act, ACT_NEWS, null, null, true);
                else if (i != 4) ThemeKit.toast(act, "قريباً");
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        render();
        ThemeKit.rtl(root);
        act.setContentView(root);
        load();
    }

    // ========== tabs ==========
    private void renderTabs() {
        // Rebuilds all three tab cells from scratch so the selected colours and bar thickness
        // always reflect the current tab.
        tabsRow.removeAllViews();
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            boolean sel = (i == tab);
            LinearLayout cell = vbox();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView t = tx(new String[]{"الأسبوع", "الشهر", "الموسم"}[i],
                    15, sel ? 0xFF00E676 : 0xFF8A97B5, sel);
            t.setPadding(0, dp(10), 0, dp(10));
            cell.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View bar = new View(act);
            bar.setBackgroundColor(sel ? 0xFF00E676 : 0xFF1C2438);
            cell.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(sel ? 3 : 1))));
            cell.setClickable(true);
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Switching tabs only re-renders from the board already in memory, because
                    // each board entry carries the week, month and season totals together; no new
                    // read is made.
                    if (tab != idx) { tab = idx; renderTabs(); render(); }
                }
            });
            ThemeKit.rowAdd(tabsRow, cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        }
        ThemeKit.rtl(tabsRow);
    }

    // ========== data flow ==========
    private void fail(String err) {
        pull.done();
        // An error text containing the Arabic word for "permission" selects the rules message;
        // anything else, including null or the empty string, selects the network message.
        status = (err != null && err.contains("صلاحية")) ? ST_RULES : ST_NET;
        render();
    }

    private interface JsonCallback { void done(JSONObject j); }

    /** حمّل المضاعفات، وبعدها توقعاتي ثم الترتيب. */
    private void load() {
        // Every callback started by this load captures my and compares it with loadId, so a
        // refresh or retry discards replies from the earlier run.
        final int my = ++loadId;
        // 1) المضاعفات (بتفيد في حساب النقط) — من غير ما نستنى ردها.
        ThemeKit.FirebaseRest.dbGet(act, "admin/double", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String err) {
                // Runs without being awaited; applyScores checks doublesRead instead, and until
                // this reply arrives the fields keep whatever the previous load left in them.
                doubles = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                doublesRead = ok;
            }
        });
        // The spinner is shown only before the first successful board read; later refreshes keep
        // the old board visible while loading.
        if (board == null) {
            status = ST_LOADING;
            render();
        }
        String uid = myUid();
        // No signed-in user means no picks path to read, so the screen goes straight to the
        // network message.
        if (uid.length() == 0) { fail(""); return; }
        ThemeKit.FirebaseRest.dbGet(act, "picks/" + uid, new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String err) {
                if (my != loadId || act.isFinishing()) return;
                if (!ok) { fail(err); return; }
                // A missing or non-object picks node is treated as no picks, so scorePending finds
                // no candidates and moves on to the board.
                picks = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                scorePending(my);
            }
        });
    }

    /**
     * يعالج أي توقع لم يُحسب بعد واللي مرّت على ميعاده 150 دقيقة.
     */
    private void scorePending(final int my) {
        // اختار المرشحين
        final List<String> ids = new ArrayList<String>();
        // A pick is a candidate when it is not yet scored, has a positive kickoff time t, and is
        // more than 150 minutes past it; for example a pick with t two hours ago is skipped until
        // the next load.
        long now = System.currentTimeMillis();
        Iterator<String> it = picks.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject p = picks.optJSONObject(id);
            if (p == null) continue;
            if (p.optBoolean("scored")) continue;
            long t = p.optLong("t");
            if (t <= 0) continue;
            // The loop keeps iterating after eight ids are collected but adds no more, so the rest
            // wait for a later load.
            if (t + 150L * DateUtils.MINUTE_IN_MILLIS < now && ids.size() < 8) ids.add(id);  // حد أقصى 8 في الدفعة
        }
        // With nothing to check the flow skips the network entirely and reads the board.
        if (ids.isEmpty()) { loadBoard(my); return; }

        // شيك الحالة من 365 (في خيط)
        new Thread(new Runnable() {
            public void run() {
                // [status, homeScore, awayScore] — status: 1 انتهت, 2 ملغية, 0 فشل
                final int[][] results = new int[ids.size()][3];
                for (int i = 0; i < ids.size(); i++) {
                    results[i] = result(ids.get(i));
                }
                // Calls to 365scores run one after another on this thread; only the finished array
                // is handed to the main thread, and it is ignored if a newer load began meanwhile.
                h.post(new Runnable() {
                    public void run() {
                        if (my != loadId || act.isFinishing()) return;
                        applyScores(my, ids, results);
                    }
                });
            }
        }).start();
    }

    /** [status, homeScore, awayScore] من 365. status=1 انتهت, 2 ملغية, 0 فشل. */
    private int[] result(String gameId) {
        // Starts as the failure triple, so every early return and caught exception reports status
        // 0 and the pick is retried on a later load.
        int[] r = new int[]{0, 0, 0};
        HttpURLConnection c = null;
        try {
            URL u = new URL(BASE + "/game/?gameId=" + gameId +
                    "&appTypeId=5&langId=27&timezoneName=" + tzId());
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(20000);
            c.setRequestMethod("GET"); c.setRequestProperty("Accept", "application/json");
            // Any response other than 200 counts as failure without reading the body.
            if (c.getResponseCode() != 200) return r;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            JSONObject o = new JSONObject(bo.toString("UTF-8"));
            JSONObject g = o.optJSONObject("game");
            if (g == null) return r;
            JSONObject hc = g.optJSONObject("homeCompetitor");
            JSONObject ac = g.optJSONObject("awayCompetitor");
            String st = g.optString("statusText");
            // A status text containing this Arabic stem is checked before the status group, so
            // such a match is voided even without scores.
            if (st != null && st.contains("ملغ")) { r[0] = 2; return r; }
            // Only statusGroup 4 with both competitors present yields a result; any other group
            // returns 0 and the pick stays pending.
            if (g.optInt("statusGroup") != 4 || hc == null || ac == null) return r;
            // Scores default to -1 when absent, so a missing score on either side counts as
            // failure rather than as zero.
            double sh = hc.optDouble("score", -1), sa = ac.optDouble("score", -1);
            if (sh < 0 || sa < 0) return r;
            // Scores arrive as numbers and are truncated to int for the comparison in pointsFor.
            r[0] = 1; r[1] = (int) sh; r[2] = (int) sa;
            return r;
        } catch (Exception e) { return r;
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Exact score scores 5, otherwise the sign of home minus away decides: predicted 2-1 against a
     * real 3-0 are both home wins and score 2, predicted 1-1 against 0-2 scores 0.
     */
    private int pointsFor(int ph, int pa, int rh, int ra) {
        if (ph == rh && pa == ra) return 5;
        int pd = ph > pa ? 1 : (ph < pa ? -1 : 0);
        int rd = rh > ra ? 1 : (rh < ra ? -1 : 0);
        if (pd == rd) return 2;
        return 0;
    }

    private void applyScores(final int my, final List<String> ids, final int[][] results) {
        // من غير المضاعفات النقط تتحسب ناقصة — نسيب التوقعات للتحميل الجاي.
        if (!doublesRead) { loadBoard(my); return; }
        // Updates collects paths relative to picks/{uid} in the form "matchId/field"; applyScores
        // later prefixes them and mergeLocal splits them back at the first slash.
        boolean wrote = false;
        JSONObject updates = new JSONObject();
        long now = System.currentTimeMillis();
        // Period keys are taken once at the time of scoring, and each pick adds to a period only
        // when its own kickoff falls in that period.
        String wk = weekKey(now), mk = monthKey(now), sk = seasonKey(now);
        int[] gained = new int[3];
        try {
            for (int i = 0; i < ids.size(); i++) {
                if (results[i][0] == 0) continue;  // فشل — هحاول في المرة الجاية
                String id = ids.get(i);
                JSONObject p = picks.optJSONObject(id);
                if (p == null) continue;
                // A voided match (status 2) is marked scored with 0 points so it is never checked
                // again.
                int pts = results[i][0] == 1
                    ? pointsFor(p.optInt("h"), p.optInt("a"), results[i][1], results[i][2])
                    : 0;
                // The multiplier is looked up by the same match id under admin/double, defaulting
                // to 1 when there is no entry or no mult field.
                int mult = 1;
                if (doubles != null) {
                    JSONObject d = doubles.optJSONObject(id);
                    if (d != null) mult = d.optInt("mult", 1);
                }
                // Only multipliers above 1 change the points: an exact score under mult 2 becomes
                // 10, while a stored 0 or negative mult leaves the points as they were.
                if (mult > 1) pts *= mult;
                long t = p.optLong("t");
                // Example: a pick from last week scored today adds to the month and season totals
                // but not to this week's.
                if (weekKey(t).equals(wk)) gained[0] += pts;
                if (monthKey(t).equals(mk)) gained[1] += pts;
                if (seasonKey(t).equals(sk)) gained[2] += pts;
                // Every handled pick sets these five fields together, so a scored pick always has
                // pts, rh, ra and void alongside it.
                updates.put(id + "/scored", true);
                updates.put(id + "/pts", pts);
                updates.put(id + "/rh", results[i][1]);
                updates.put(id + "/ra", results[i][2]);
                updates.put(id + "/void", results[i][0] == 2);
                wrote = true;
            }
        } catch (Exception e) { wrote = false; }
        // Nothing to write when every result failed, or when building the updates threw; the board
        // is still shown.
        if (!wrote) { loadBoard(my); return; }

        // اقرأ الـ board الحالي وحدّث الخانات بتاعتي
        final String uid = myUid();
        ThemeKit.FirebaseRest.dbGet(act, "board/" + uid, new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String err) {
                if (my != loadId || act.isFinishing()) return;
                if (!ok) { fail(err); return; }
                // A user with no board entry starts from an empty object, so all three totals
                // start at 0.
                JSONObject cur = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                JSONObject out = new JSONObject();
                String b = "board/" + uid + "/";
                try {
                    out.put(b + "name", myName());
                    // A stored total is carried over only when it was counted under the current
                    // period key; otherwise the period has rolled over and the total restarts from
                    // the points gained now. The same check repeats for month and season.
                    String oWk = cur.optString("wk"); int oW = oWk.equals(wk) ? cur.optInt("w") : 0;
                    out.put(b + "wk", wk); out.put(b + "w", oW + gained[0]);
                    String oMk = cur.optString("mk"); int oM = oMk.equals(mk) ? cur.optInt("m") : 0;
                    out.put(b + "mk", mk); out.put(b + "m", oM + gained[1]);
                    String oSk = cur.optString("sk"); int oS = oSk.equals(sk) ? cur.optInt("s") : 0;
                    out.put(b + "sk", sk); out.put(b + "s", oS + gained[2]);
                    // نسجّل الـ scored لكل توقع في نفس الكتابة، عشان النقط ما تتحسبش مرتين
                    Iterator<String> k = updates.keys();
                    while (k.hasNext()) { String n = k.next(); out.put("picks/" + uid + "/" + n, updates.get(n)); }
                } catch (Exception e) { fail(""); return; }
                // One update at the database root writes the board totals and the scored flags
                // together, so a pick is not left marked scored without its points, or the
                // reverse.
                ThemeKit.FirebaseRest.dbUpdate(act, "", out, new ThemeKit.Callback() {
                    public void done(boolean ok2, Object d2, String e2) {
                        if (my != loadId || act.isFinishing()) return;
                        if (!ok2) { fail(e2); return; }
                        // The local picks are patched only after the write succeeds, so the list
                        // under the board shows the new results without another read.
                        mergeLocal(updates);
                        loadBoard(my);
                    }
                });
            }
        });
    }

    /** ادمج التحديثات في الـ picks المحلية عشان تظهر فوراً من غير قراءة جديدة. */
    private void mergeLocal(JSONObject updates) {
        try {
            Iterator<String> it = updates.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Keys with no slash or a leading slash are skipped; for a key like "123/pts" the
                // id is "123" and the field is "pts".
                int slash = k.indexOf('/');
                if (slash <= 0) continue;
                String id = k.substring(0, slash);
                String field = k.substring(slash + 1);
                JSONObject p = picks.optJSONObject(id);
                if (p != null) p.put(field, updates.get(k));
            }
        } catch (Exception e) { }
    }

    /**
     * Reads every user's board entry at once; ranking and filtering by period happen on the client
     * in entries().
     */
    private void loadBoard(final int my) {
        ThemeKit.FirebaseRest.dbGet(act, "board", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String err) {
                if (my != loadId || act.isFinishing()) return;
                pull.done();
                if (!ok) { fail(err); return; }
                // A missing board is treated as empty, which renderBoard shows as the
                // empty-leaderboard message.
                board = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                status = ST_READY;
                render();
            }
        });
    }

    /**
     * Clears and rebuilds the body on every call, so it can run after any state change or tab
     * switch.
     */
    private void render() {
        body.removeAllViews();
        if (status == ST_LOADING) {
            body.addView(loadingView(), full(0));
        } else if (status == ST_RULES) {
            body.addView(messageView("محتاج تفعيل الترتيب",
                    "الترتيب لسه مش متفعّل على قاعدة البيانات. فعّله وجرّب تاني.", true), full(0));
        } else if (status == ST_NET) {
            body.addView(messageView("مش قادر أجيب الترتيب",
                    "اتأكد من الإنترنت وجرّب تاني", true), full(0));
        } else {
            renderBoard();
        }
        ThemeKit.rtl(body);
    }

    /**
     * Shown only while status is ST_LOADING, which load() sets only before the first board
     * arrives.
     */
    private View loadingView() {
        LinearLayout v = vbox();
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(20), dp(60), dp(20), dp(60));
        v.addView(new ProgressBar(act), new LinearLayout.LayoutParams(dp(34), dp(34)));
        v.addView(tx("بنجيب الترتيب", 14, 0xFF8A97B5, false), full(dp(14)));
        return v;
    }

    /**
     * When retry is true a button is added that clears board before reloading, which makes load()
     * show the spinner again.
     */
    private View messageView(String title, String detail, boolean retry) {
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(20), dp(44), dp(20), dp(44));
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        box.addView(new Trophy(act, 0xFF8A97B5), new LinearLayout.LayoutParams(dp(40), dp(40)));
        box.addView(tx(title, 17, 0xFFEAF0FF, true), full(dp(14)));
        TextView d = tx(detail, 13, 0xFF8A97B5, false);
        d.setLineSpacing(0, 1.2f);
        box.addView(d, full(dp(6)));
        if (retry) {
            TextView b = tx("حاول تاني", 14, 0xFF03200E, true);
            b.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            b.setPadding(dp(26), dp(11), dp(26), dp(11));
            b.setClickable(true);
            ThemeKit.press(b);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    board = null;
                    load();
                }
            });
            LinearLayout.LayoutParams br = wrap();
            br.topMargin = dp(16);
            box.addView(b, br);
        }
        return box;
    }

    /**
     * One ranked row of the board: uid is the board key, and rank is filled in by entries() after
     * sorting.
     */
    private static class Entry {
        String uid = "", name = "";
        int pts = 0, rank = 0;
    }

    /**
     * Returns an empty list when no board has been read yet.
     */
    private List<Entry> entries() {
        List<Entry> out = new ArrayList<Entry>();
        if (board == null) return out;
        // Users whose stored key for this tab differs from the current period are left out, since
        // their totals belong to an older week, month or season.
        String key = keyOf(tab, System.currentTimeMillis());
        Iterator<String> it = board.keys();
        while (it.hasNext()) {
            String uid = it.next();
            JSONObject e = board.optJSONObject(uid);
            if (e == null) continue;
            if (!key.equals(e.optString(keyField(tab)))) continue;
            Entry en = new Entry();
            en.uid = uid;
            en.name = e.optString("name", "لاعب");
            en.pts = e.optInt(ptsField(tab));
            out.add(en);
        }
        // Higher points first; equal points are ordered by name so the order is stable between
        // renders.
        Collections.sort(out, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                if (a.pts != b.pts) return b.pts - a.pts;
                return a.name.compareTo(b.name);
            }
        });
        // Equal points share a rank and the next different score takes its position: points 30, 30
        // and 20 give ranks 1, 1 and 3.
        for (int i = 0; i < out.size(); i++) {
            Entry e = out.get(i);
            e.rank = i == 0 ? 1
                : (e.pts == out.get(i - 1).pts ? out.get(i - 1).rank : i + 1);
        }
        return out;
    }

    /**
     * Order matters: the summary strip, podium and list come first, and renderPicks then appends
     * the user's own picks below them in the same body.
     */
    private void renderBoard() {
        List<Entry> list = entries();
        String myUid = myUid();
        if (list.isEmpty()) {
            body.addView(messageView("لسه مفيش حد في الصدارة",
                    "اتوقع نتيجة ماتش من صفحة تفاصيل الماتش، وأول ما يخلص هتظهر نقطك هنا.", false), full(0));
            TextView cta = tx("شوف الماتشات", 14, 0xFF03200E, true);
            cta.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
            cta.setPadding(dp(26), dp(11), dp(26), dp(11));
            cta.setGravity(Gravity.CENTER);
            cta.setClickable(true); ThemeKit.press(cta);
            cta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ThemeKit.open(act, "com.talberen.maak.HomeActivity", null, null, true);
                }
            });
            body.addView(cta, full(dp(14)));
        } else {
            // Me stays null when the user has no entry for the current period, which the strip
            // shows as zero points and no rank.
            Entry me = null;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).uid.equals(myUid)) { me = list.get(i); }
            }
            body.addView(meStrip(me), full(0));
            body.addView(podium(list, myUid), full(dp(14)));
            // The list is added only when there are entries beyond the three on the podium.
            if (list.size() > 3) {
                body.addView(rankList(list, myUid, me), full(dp(14)));
            }
        }
        renderPicks();
    }

    /**
     * Two equal-width cells with the user's points and rank; the placeholders are used when me is
     * null.
     */
    private View meStrip(Entry me) {
        LinearLayout card = hbox();
        card.setBackground(ThemeKit.box(act, ThemeKit.alpha(0xFF00E676, 28), 18, ThemeKit.alpha(0xFF00E676, 90), 1));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        ThemeKit.rowAdd(card, statCell("نقطك", me == null ? "٠" : ar(me.pts)),
                weight(1), 0);
        ThemeKit.rowAdd(card, statCell("مركزك", me == null ? "-" : "#" + ar(me.rank)),
                weight(1), 0);
        return card;
    }

    /**
     * Value above label, both centred.
     */
    private View statCell(String label, String value) {
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(tx(value, 22, 0xFF00E676, true), wrap());
        LinearLayout.LayoutParams lp = wrap(); lp.topMargin = dp(4);
        c.addView(tx(label, 12, 0xFF8A97B5, false), lp);
        return c;
    }

    // ---- podium ----
    private String letter(String name) {
        // Uses the first character of the trimmed name, or a question mark for an empty or null
        // name.
        String s = name == null ? "" : name.trim();
        return s.length() == 0 ? "؟" : s.substring(0, 1);
    }

    private View avatar(String name, String uid, int size, int rounded, float sp) {
        // The colour comes from the uid and not the name, so a renamed user keeps the same colour.
        int color = AVATARS[Math.abs(uid.hashCode()) % AVATARS.length];
        TextView tv = tx(letter(name), sp, 0xFFFFFFFF, true);
        tv.setBackground(ThemeKit.box(act, color, rounded, 0, 0));
        tv.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return tv;
    }

    /**
     * Three podium columns built in slot order; slots whose entry does not exist are added empty
     * so the remaining columns keep their widths.
     */
    private View podium(List<Entry> list, String myUid) {
        LinearLayout sec = hbox();
        sec.setBackground(ThemeKit.box(act, 0xFF131C30, 24, 0xFF1C2438, 1));
        sec.setPadding(dp(14), dp(22), dp(14), 0);
        sec.setGravity(Gravity.BOTTOM);
        // Slot to list position: slot 0 holds second place, slot 1 first and slot 2 third; blocks
        // and sizes are indexed by slot, so the centre column gets the tallest block (120) and the
        // largest avatar (62).
        int[] order = {1, 0, 2};
        int[] blocks = {90, 120, 68};
        int[] sizes = {52, 62, 48};
        for (int slot = 0; slot < 3; slot++) {
            int i = order[slot];
            LinearLayout col = vbox();
            col.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            // With fewer than three entries, for example two, the third slot stays an empty
            // column.
            if (i < list.size()) {
                Entry e = list.get(i);
                View av = avatar(e.name, e.uid, sizes[slot], 18, sizes[slot] * 0.42f);
                col.addView(av, new LinearLayout.LayoutParams(dp(sizes[slot]), dp(sizes[slot])));
                TextView nm = tx(e.name + (e.uid.equals(myUid) ? " (أنت)" : ""),
                        13.5f, 0xFFEAF0FF, true);
                nm.setMaxLines(2);
                col.addView(nm, full(dp(8)));
                col.addView(tx(ar(e.pts), 17, 0xFF00E676, true), full(dp(6)));
                View block = new View(act);
                // First place gets a green gradient block, the others a flat dark block; only the
                // top two corners are rounded.
                if (i == 0) {
                    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0xFF00E676, 0xFF00CC6A});
                    g.setCornerRadii(new float[]{dp(14), dp(14), dp(14), dp(14), 0, 0, 0, 0});
                    block.setBackground(g);
                } else {
                    GradientDrawable g = new GradientDrawable();
                    g.setColor(0xFF1A2540);
                    g.setCornerRadii(new float[]{dp(14), dp(14), dp(14), dp(14), 0, 0, 0, 0});
                    block.setBackground(g);
                }
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(blocks[slot]));
                bp.topMargin = dp(10);
                col.addView(block, bp);
            }
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cp.leftMargin = dp(5); cp.rightMargin = dp(5);
            sec.addView(col, cp);
        }
        return sec;
    }

    private View rankList(List<Entry> list, String myUid, Entry me) {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 24, 0xFF1C2438, 1));
        card.setPadding(dp(14), dp(8), dp(14), dp(8));
        // List positions 3 through 19 are shown, so at most seventeen rows follow the podium.
        int last = Math.min(list.size(), 20);
        for (int i = 3; i < last; i++) {
            View row = rankRow(list.get(i), myUid);
            card.addView(row, full(i == 3 ? 0 : dp(2)));
        }
        // When the user sits at position 20 or lower, an ellipsis and the user's own row are
        // appended so they can still see their place.
        if (me != null && list.indexOf(me) >= 20) {
            card.addView(tx("...", 16, 0xFF8A97B5, true), full(dp(4)));
            card.addView(rankRow(me, myUid), full(dp(4)));
        }
        return card;
    }

    /**
     * Highlights the row and adds the "(you)" suffix when the entry is the signed-in user.
     */
    private View rankRow(Entry e, String myUid) {
        boolean mine = e.uid.equals(myUid);
        LinearLayout row = hbox();
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        if (mine) row.setBackground(ThemeKit.box(act, ThemeKit.alpha(0xFF00E676, 28), 16, 0, 0));
        ThemeKit.rowAdd(row, tx(ar(e.rank), 14, 0xFF8A97B5, true),
                new LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(row, avatar(e.name, e.uid, 38, 12, 16),
                new LinearLayout.LayoutParams(dp(38), dp(38)), dp(8));
        TextView nm = tx(e.name + (mine ? " (أنت)" : ""), 14.5f, 0xFFEAF0FF, true);
        nm.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(row, nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(12));
        ThemeKit.rowAdd(row, tx(ar(e.pts), 17, 0xFF00E676, true), wrap(), dp(8));
        return row;
    }

    // ---- my picks ----
    private View sectionTitle(String title, int accent) {
        // A short coloured bar followed by the title, which takes the remaining width.
        LinearLayout row = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, accent, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        TextView t = tx(title, 16, 0xFFEAF0FF, true); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(row, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(8));
        return row;
    }

    /**
     * Does nothing until picks have been read; on an empty picks object it shows a hint instead of
     * the two sections.
     */
    private void renderPicks() {
        if (picks == null) return;
        // الجارية بالأقدم أولاً، والمحسوبة بالأحدث أولاً.
        List<String> pending = new ArrayList<String>();
        List<String> played = new ArrayList<String>();
        Iterator<String> it = picks.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject p = picks.optJSONObject(id);
            if (p == null) continue;
            if (p.optBoolean("scored")) played.add(id); else pending.add(id);
        }
        // Pending picks are shown oldest kickoff first; every pending pick is listed.
        Collections.sort(pending, new Comparator<String>() {
            public int compare(String a, String b) {
                long ta = picks.optJSONObject(a).optLong("t");
                long tb = picks.optJSONObject(b).optLong("t");
                return Long.compare(ta, tb);
            }
        });
        // The comparator swaps a and b, which sorts scored picks newest first; only the first
        // eight are shown.
        Collections.sort(played, new Comparator<String>() {
            public int compare(String a, String b) {
                long ta = picks.optJSONObject(b).optLong("t");
                long tb = picks.optJSONObject(a).optLong("t");
                return Long.compare(ta, tb);
            }
        });
        if (pending.isEmpty() && played.isEmpty()) {
            TextView hint = tx("توقعاتك هتظهر هنا. افتح أي ماتش جاي واختار تاب «توقع».",
                    13, 0xFF8A97B5, false);
            hint.setGravity(Gravity.START);
            body.addView(hint, full(dp(20)));
            return;
        }
        if (!pending.isEmpty()) {
            body.addView(sectionTitle("توقعاتك الجارية", 0xFF00E676), full(dp(24)));
            for (int i = 0; i < pending.size(); i++) {
                body.addView(pickRow(pending.get(i), picks.optJSONObject(pending.get(i)), false), full(dp(10)));
            }
        }
        if (!played.isEmpty()) {
            body.addView(sectionTitle("آخر نتايج توقعاتك", 0xFF29B6F6), full(dp(24)));
            for (int i = 0; i < played.size() && i < 8; i++) {
                body.addView(pickRow(played.get(i), picks.optJSONObject(played.get(i)), true), full(dp(10)));
            }
        }
    }

    /**
     * Labels today and tomorrow by day match; any other date, past or future, gets weekday, day
     * number and month name, and the time is always appended.
     */
    private String when(long t) {
        long now = System.currentTimeMillis();
        String day;
        if (ThemeKit.sameDay(t, now)) day = "النهاردة";
        else if (ThemeKit.sameDay(t, now + DateUtils.DAY_IN_MILLIS)) day = "بكرة";
        else {
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
            // DAY_OF_WEEK runs 1 to 7 to match WEEKDAYS, and MONTH runs 0 to 11 to match MONTHS.
            day = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK)] + " " + ar(c.get(Calendar.DAY_OF_MONTH))
                    + " " + MONTHS[c.get(Calendar.MONTH)];
        }
        return day + "، " + ThemeKit.arTime(t);
    }

    /**
     * Builds one card for a pick; scored chooses between the result layout and the pending layout,
     * and tapping opens that match's details.
     */
    private View pickRow(final String matchId, JSONObject p, boolean scored) {
        LinearLayout row = hbox();
        row.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout info = vbox();
        TextView names = tx(p.optString("hn") + " × " + p.optString("an"), 14, 0xFFEAF0FF, true);
        names.setGravity(Gravity.START);
        info.addView(names, full(0));
        String meta;
        // A scored match that was not voided shows the prediction and the real score; a voided one
        // shows only the prediction; a pending one shows the prediction and the kickoff time.
        if (scored && !p.optBoolean("void")) {
            meta = "توقعك " + ar(p.optInt("h")) + " - " + ar(p.optInt("a"))
                    + "  •  النتيجة " + ar(p.optInt("rh")) + " - " + ar(p.optInt("ra"));
        } else if (scored) {
            meta = "توقعك " + ar(p.optInt("h")) + " - " + ar(p.optInt("a"));
        } else {
            meta = "توقعك " + ar(p.optInt("h")) + " - " + ar(p.optInt("a"))
                    + "  •  " + when(p.optLong("t"));
        }
        TextView m = tx(meta, 12, 0xFF8A97B5, false);
        m.setGravity(Gravity.START);
        info.addView(m, full(dp(4)));
        ThemeKit.rowAdd(row, info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        // The tag reads "waiting" for pending picks, "void" for voided ones, and the points
        // otherwise.
        String tagText; int tagColor;
        if (!scored) { tagText = "منتظر"; tagColor = 0xFF8A97B5; }
        else if (p.optBoolean("void")) { tagText = "ملغي"; tagColor = 0xFF8A97B5; }
        else {
            int pts = p.optInt("pts");
            tagText = pts > 0 ? ("+" + ar(pts)) : ar(0);
            // Colour is chosen from the stored points, which already include any multiplier: a
            // direction hit doubled to 4 is blue, tripled to 6 is green like an exact score, and 0
            // uses LOSS.
            tagColor = pts >= 5 ? 0xFF00E676 : (pts > 0 ? 0xFF29B6F6 : LOSS);
        }
        TextView tag = tx(tagText, 13.5f, tagColor, true);
        tag.setBackground(ThemeKit.box(act, ThemeKit.alpha(tagColor, 34), 12, 0, 0));
        tag.setPadding(dp(12), dp(6), dp(12), dp(6));
        ThemeKit.rowAdd(row, tag, wrap(), dp(10));
        row.setClickable(true);
        ThemeKit.press(row);
        // The match id is the key of the pick under picks/{uid}, so it is passed to the details
        // screen as is.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { MatchDetailsScreen.show(act, matchId); }
        });
        return row;
    }

    // ========== icon ==========
    private static class Trophy extends View {
        /**
         * Trophy outline drawn in a single colour, sized from the view's own width and height so
         * it fits any box it is given.
         */
        private final int color;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cup = new Path();
        private final RectF r = new RectF();
        Trophy(Context c, int col) { super(c); color = col; }

        /**
         * The path is reset on each draw so shapes from earlier frames do not add up.
         */
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            // Stroke width is 8% of the width but never below 2 pixels, so very small icons still
            // show.
            p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeWidth(Math.max(2f, w * 0.08f));
            p.setColor(color);
            // الكأس
            cup.reset();
            cup.moveTo(w * 0.28f, h * 0.16f);
            cup.lineTo(w * 0.72f, h * 0.16f);
            cup.lineTo(w * 0.72f, h * 0.42f);
            cup.quadTo(w * 0.72f, h * 0.66f, w * 0.5f, h * 0.66f);
            cup.quadTo(w * 0.28f, h * 0.66f, w * 0.28f, h * 0.42f);
            cup.close();
            cv.drawPath(cup, p);
            // مقبضان جانبيان
            r.set(w * 0.08f, h * 0.20f, w * 0.30f, h * 0.46f);
            // The left handle sweeps 180 degrees starting at the bottom (90) and ends at the top,
            // bulging left; the right handle starts at the top (270) and bulges right.
            cv.drawArc(r, 90f, 180f, false, p);
            r.set(w * 0.70f, h * 0.20f, w * 0.92f, h * 0.46f);
            cv.drawArc(r, 270f, 180f, false, p);
            // القاعدة
            cv.drawLine(w * 0.5f, h * 0.66f, w * 0.5f, h * 0.80f, p);
            // A vertical stem from the bottom of the bowl, then a horizontal base just below it.
            cv.drawLine(w * 0.34f, h * 0.84f, w * 0.66f, h * 0.84f, p);
        }
    }
}
