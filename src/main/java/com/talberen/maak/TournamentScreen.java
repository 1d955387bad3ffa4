/*
 * Shows a full-screen prediction-tournament view in place of the activity's current content, and
 * puts the earlier view back when it closes. build() creates a fixed header and tab row, plus a
 * pull-to-refresh scroll body. load() then sends several parallel ThemeKit.FirebaseRest reads, and
 * each reply stores its JSON in a field and calls render(). render() throws the body away and
 * rebuilds it from those fields and the selected tab and period, so all screen state must live in
 * fields. A generation counter drops replies from an older load(), and the closed flag stops every
 * callback once the screen is gone. Period keys, ranges and clock labels are all computed in Cairo
 * time.
 */
package com.talberen.maak;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * شاشة بطولة التوقعات: الترتيب، توقعاتي، الجوايز، القواعد — البيانات من Firebase، RTL، بنفس ثيم التطبيق.
 */
public class TournamentScreen {

    // ألوان إضافية خارج ثيم الأخضر/أزرق
    private final static int AMBER = 0xFFFFB300;
    /**
     * CORAL marks the negative states: a closed tournament, disqualification, a missing contact
     * and an ended period. AMBER, declared just above, colours third place, the season prize and
     * the winner cards.
     */
    private final static int CORAL = 0xFFFF8A65;

    // معامل تصغير المقاسات والخطوط
    private final static float textScale = 0.9f;

    /**
     * The index of each label is the value the tab field takes, and render() dispatches on 0..3 in
     * this same order.
     */
    private final static String[] TABS =
            new String[]{"الترتيب", "توقعاتي", "الجوايز", "القواعد"};
    /**
     * Parallel to TABS. renderTabs() reads both arrays with the same index, so the two must stay
     * the same length.
     */
    private final static int[] TAB_COLORS =
            new int[]{0xFF00E676, 0xFF29B6F6, AMBER, CORAL};

    /**
     * The period field indexes this array and PERIOD_PATHS below together.
     */
    private final static String[] PERIODS = new String[]{"أسبوعي", "شهري", "موسمي"};
    /**
     * Each entry is a path segment under tournament/scores/ and tournament/winners/, and also the
     * key read from config.prizes, so it must match what the database stores.
     */
    private final static String[] PERIOD_PATHS = new String[]{"week", "month", "season"};

    /**
     * Every view, ThemeKit call and database request in this class is made through this activity.
     */
    private final Activity act;
    /**
     * Bound to the main looper, so posted work (closing on back, the refresh guard) runs on the UI
     * thread after the current dispatch returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * root holds the background and the column. body is the only container that render() empties
     * and refills.
     */
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout tabsRow;
    /**
     * Wraps the scroll view. refreshGuard or the meta reply must call done() on it, or its refresh
     * indicator stays up.
     */
    private ThemeKit.PullLayout pull;

    /**
     * The first child of android.R.id.content before this screen replaced it. close() puts it
     * back; if it is null, close() leaves this screen in place.
     */
    private View prev = null;
    /**
     * The window callback in place before hookBack() wrapped it, kept so unhookBack() can restore
     * it.
     */
    private Window.Callback origCb = null;
    /**
     * True only while the proxy from hookBack() is installed, so unhookBack() restores at most
     * once.
     */
    private boolean hooked = false;
    /**
     * Set once by close() and never reset. Every async callback checks it first, so none of them
     * touches views or fields after the screen is left.
     */
    private boolean closed = false;
    /**
     * Bumped by each load(). Callbacks capture the value at request time and return early if a
     * newer load() has started since.
     */
    private int gen = 0;

    private int tab = 0;
    /**
     * Selects the scores path, the ranking shown, the rank line in myPosCard and the period range
     * label.
     */
    private int period = 0;             // 0 أسبوعي، 1 شهري، 2 موسمي

    // ── بيانات ──
    private JSONObject config = null;   // tournament/config
    /**
     * Null means not joined, or that the read failed. Either way the rank tab shows joinCard
     * instead of the position and contact cards.
     */
    private JSONObject member = null;   // tournament/members/<uid>
    /**
     * Only updatedAt is read from it. Its reply is also the one that ends the loading state and
     * the pull refresh.
     */
    private JSONObject meta = null;     // tournament/meta
    /**
     * Keyed by uid; each entry may hold name, pts, exact and n. It is null while loading a new
     * period or after a failed read.
     */
    private JSONObject scores = null;   // tournament/scores/<period>/<key>
    /**
     * Keyed first by period path and then by period key. Each entry holds name, pts and an
     * optional top array.
     */
    private JSONObject winners = null;  // tournament/winners
    /**
     * Keyed by match id. Each entry holds h and a (the predicted goals), hn and an (team names)
     * and t (a time used for sorting).
     */
    private JSONObject picks = null;    // picks/<uid>
    /**
     * Keyed by match id, with state, rh, ra and an optional double flag. A failed read leaves an
     * empty object, not null.
     */
    private JSONObject results = null;   // tournament/results

    /**
     * Reset to false by every dq reply before it is evaluated, so a failed read counts as not
     * disqualified.
     */
    private boolean disqualified = false;
    /**
     * True from the start of join() until the membership write replies. While it is set, the join
     * button shows progress and cannot be clicked.
     */
    private boolean joining = false;
    /**
     * Starts true so the first render shows placeholders. Only the meta reply clears it, so other
     * lists may still be empty when it turns false.
     */
    private boolean loading = true;

    /**
     * A new field is built on every render by joinCard or contactCard. Its old text is read just
     * before it is replaced, so typing survives a redraw.
     */
    private ThemeKit.Field contactField = null;
    /**
     * Never holds an empty string: an empty v from the database is stored as null.
     */
    private String contactV = null;        // tournament/contact/<uid>/v  (null = مش موجود)
    /**
     * While true and the rank tab shows contactCard, the card shows the input with save and cancel
     * instead of the saved value.
     */
    private boolean editingContact = false;// فاتح صف التعديل جوه الكارت

    /**
     * Indexed 0..11 to match Calendar.MONTH, or by a 1-based month minus one.
     */
    private final static String[] MONTHS = new String[]{"يناير", "فبراير", "مارس", "أبريل",
            "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /**
     * Private, so show() is the only way to create the screen.
     */
    private TournamentScreen(Activity activity) {
        act = activity;
    }

    /**
     * No reference is returned. The instance lives on through the listeners and callbacks it
     * registers.
     */
    public static void show(Activity activity) {
        new TournamentScreen(activity).build();
    }

    // ── مساعدات ──────────────────────────────────────────────────────
    private int dp(float value) {
        // Scales by textScale before conversion, so dp(10) asks ThemeKit for 9 units. Every
        // padding and size on this screen shrinks by the same factor.
        return ThemeKit.dp(act, value * textScale);
    }

    private TextView tx(String value, float size, int color, boolean bold) {
        // Font sizes get the same 0.9 factor as the dimensions, so text and spacing keep their
        // ratio.
        return ThemeKit.text(act, value, size * textScale, color, bold);
    }

    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // top is already a pixel value; callers pass dp(...) or 0.
        lp.topMargin = top;
        return lp;
    }

    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes the view take whatever width is left in its horizontal
        // row.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    private LinearLayout vbox() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    private LinearLayout hbox() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        return box;
    }

    /**
     * Shared card look. Callers may replace the background afterwards to tint the border, and the
     * padding stays.
     */
    private LinearLayout card() {
        LinearLayout box = vbox();
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        box.setPadding(dp(14), dp(14), dp(14), dp(14));
        return box;
    }

    private static String arabicNumber(long n) {
        return ThemeKit.arNum(n);
    }

    // ── تواريخ بتوقيت القاهرة لمفاتيح الفترة ──────────────────────────
    private static Calendar cairo(long millis) {
        // Every period key and label is computed in this zone, so the device zone never shifts a
        // period boundary.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        c.setTimeInMillis(millis);
        return c;
    }

    // مفتاح الأسبوع = بداية الأسبوع (السبت) yyyyMMdd.
    private static String weekKey(long millis) {
        Calendar c = cairo(millis);
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so % 7 gives Saturday 0, Sunday 1 and Friday 6.
        // That is the number of days back to the Saturday that starts the week.
        int back = c.get(Calendar.DAY_OF_WEEK) % 7;   // السبت=0 .. الجمعة=6
        // Stepping back by DAY_OF_YEAR rolls over month and year ends, so a week key can fall in
        // the previous month or year.
        c.add(Calendar.DAY_OF_YEAR, -back);
        // Packs the date as the eight digits yyyyMMdd: year*10000 + (0-based month + 1)*100 + day.
        // periodStart and keyLabel cut the key back apart at these positions.
        return String.valueOf(c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }

    private static String monthKey(long millis) {
        Calendar c = cairo(millis);
        // Six digits yyyyMM, built as year*100 + month with a 1-based month.
        return String.valueOf(c.get(Calendar.YEAR) * 100 + (c.get(Calendar.MONTH) + 1));
    }

    // موسم كروي: يبدأ ١ أغسطس. واخدين بس سنة البداية.
    private static String seasonKey(long millis) {
        Calendar c = cairo(millis);
        int y = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so values below 7 are January to July and belong to the
        // season that started the previous year. August onward uses the current year.
        return String.valueOf(c.get(Calendar.MONTH) < 7 ? y - 1 : y);
    }

    static String keyOf(int period, long millis) {
        // Any period other than 0 or 1 falls through to the season key.
        return period == 0 ? weekKey(millis) : period == 1 ? monthKey(millis) : seasonKey(millis);
    }

    /** تسمية قصيرة لمفتاح الفترة: أسبوع "من <يوم> <شهر>" / شهر "<شهر> <سنة>" / موسم "موسم <سنة>/<سنتين>". */
    private String keyLabel(int period, String key) {
        // Each branch checks the key length its period produces. A mismatched period and key, a
        // bad month or an unparsable key all give "".
        try {
            if (period == 0 && key.length() == 8) {
                int mo = Integer.parseInt(key.substring(4, 6));
                int d = Integer.parseInt(key.substring(6, 8));
                // A month outside 1..12 returns "" here instead of indexing past MONTHS.
                if (mo < 1 || mo > 12) return "";
                return "من " + arabicNumber(d) + " " + MONTHS[mo - 1];
            }
            if (period == 1 && key.length() == 6) {
                int mo = Integer.parseInt(key.substring(4, 6));
                if (mo < 1 || mo > 12) return "";
                return MONTHS[mo - 1] + " " + arabicNumber(Integer.parseInt(key.substring(0, 4)));
            }
            if (period == 2 && key.length() == 4) {
                int y = Integer.parseInt(key);
                // (y + 1) % 100 keeps the last two digits of the next year, so a key Y shows as
                // Y/(Y+1) with only the tail of the second year.
                return "موسم " + arabicNumber(y) + "/" + arabicNumber((y + 1) % 100);
            }
        } catch (Exception ignored) { }
        return "";
    }

    // ── الهيكل ────────────────────────────────────────────────────────
    private void build() {
        ThemeKit.edgeToEdge(act);
        ViewGroup content = act.findViewById(android.R.id.content);
        // Captured before setContentView(root) replaces the content, so close() can bring the old
        // view back.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);

        root = new FrameLayout(act);
        ThemeKit.Background bg = new ThemeKit.Background(act, false);
        root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();

        // header: سهم رجوع + عنوان
        LinearLayout header = hbox();
        // The top padding adds the status bar height because edgeToEdge lets the content draw
        // under it.
        header.setPadding(dp(20), ThemeKit.statusBarH(act) + dp(10), dp(20), 0);
        TextView back = tx("›", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true);
        ThemeKit.press(back);
        // The back arrow goes through the same close() as the hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { close(); }
        });
        ThemeKit.rowAdd(header, back, wrapLp(), 0);
        LinearLayout headText = vbox();
        TextView title = tx("بطولة التوقعات", 17, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START);
        headText.addView(title, full(0));
        TextView sub = tx("توقعاتك على ماتشات الأسبوع", 11.5f, 0xFF8A97B5, false);
        sub.setGravity(Gravity.START);
        headText.addView(sub, full(dp(2)));
        ThemeKit.rowAdd(header, headText, weight(), 0);
        col.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // صف التابات
        HorizontalScrollView tabsScroll = new HorizontalScrollView(act);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabsScroll.setPadding(dp(20), dp(12), dp(20), 0);
        tabsRow = hbox();
        tabsScroll.addView(tabsRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(tabsScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The chips must exist before render(); later tab clicks rebuild them through
        // renderTabs().
        renderTabs();

        // المحتوى جوه ScrollView عشان سحب لأسفل
        scroll = new ScrollView(act);
        // fillViewport stretches a short body to full height so the pull gesture works even with
        // little content.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        body = vbox();
        // The bottom padding adds the navigation bar height so the last card is not hidden under
        // it.
        body.setPadding(dp(20), dp(26), dp(20), ThemeKit.navBarH(act) + dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            // Each refresh calls load() again, which bumps gen, so any reply still pending from
            // the earlier load is ignored.
            public void onRefresh() {
                load();
                // لو مفيش رد → نفك السحب بعد 15 ثانية
                handler.postDelayed(refreshGuard, 15000);
            }
        });
        // Height 0 with weight 1 lets the pull area take all space under the header and tab row.
        col.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Applied once to the whole tree. renderTabs and render call it again on their subtrees
        // because the views they add are new.
        ThemeKit.rtl(root);
        act.setContentView(root);
        // Back is hooked only after this screen owns the content. render() before load() draws the
        // loading state right away.
        hookBack();
        render();
        load();
    }

    private void renderTabs() {
        // All chips are rebuilt on each call. The selected one is filled with its TAB_COLORS tint
        // and uses bold dark text.
        tabsRow.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            boolean on = (i == tab);
            int tint = TAB_COLORS[i];
            TextView chip = tx(TABS[i], 12.5f, on ? 0xFF03200E : 0xFF8A97B5, on);
            chip.setBackground(ThemeKit.box(act, on ? tint : 0xFF131C30, 14,
                    on ? 0 : 0xFF1C2438, 1));
            chip.setPadding(dp(15), dp(8), dp(15), dp(8));
            chip.setGravity(Gravity.CENTER);
            chip.setClickable(true);
            ThemeKit.press(chip);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicking the selected tab does nothing, which avoids a needless rebuild.
                    if (tab != idx) {
                        tab = idx;
                        renderTabs();
                        render();
                    }
                }
            });
            ThemeKit.rowAdd(tabsRow, chip, wrapLp(), dp(6));
        }
        ThemeKit.rtl(tabsRow);
    }

    // ── رجوع: زر الرجوع بيقفل الشاشة ────────────────────────────────
    private void hookBack() {
        Window win = act.getWindow();
        origCb = win.getCallback();
        // If the window has no callback, nothing is wrapped and hooked stays false, so back keys
        // go to the activity as before.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        // A dynamic proxy implements every Window.Callback method. Only back key events are
        // intercepted, and all other calls reach the original callback unchanged.
        win.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args)
                            throws Throwable {
                        // Matches only the single-argument dispatchKeyEvent(KeyEvent) method; any
                        // other method name or signature falls through to the original.
                        if ("dispatchKeyEvent".equals(m.getName()) && args != null
                                && args.length == 1 && args[0] instanceof KeyEvent) {
                            KeyEvent ev = (KeyEvent) args[0];
                            // Once closed is true the check fails, so after closing, back keys
                            // reach the activity again.
                            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                                // Both DOWN and UP are consumed so the activity never sees half a
                                // back press. Closing happens on UP only and is posted so it runs
                                // after this dispatch returns.
                                if (ev.getAction() == KeyEvent.ACTION_UP) {
                                    handler.post(new Runnable() {
                                        public void run() { close(); }
                                    });
                                }
                                // Boolean.TRUE is the return value of dispatchKeyEvent and reports
                                // the event as handled.
                                return Boolean.TRUE;
                            }
                        }
                        try {
                            // Any method not intercepted is called on the saved original with the
                            // same arguments.
                            return m.invoke(orig, args);
                        } catch (InvocationTargetException e) {
                            // Reflection wraps exceptions from the target. Rethrowing the cause
                            // lets callers see the original exception type.
                            throw e.getCause();
                        }
                    }
                }));
        hooked = true;
    }

    private void unhookBack() {
        // Restores only if hookBack() installed the proxy; in every case it leaves hooked false.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    private void pullDone() {
        // Ends the refresh whichever path calls it first: the meta reply or the guard. Any guard
        // still pending is removed.
        handler.removeCallbacks(refreshGuard);
        if (pull != null) pull.done();
    }

    private void close() {
        // Guarded so that the back key, the arrow or a repeated post runs the teardown only once.
        if (closed) return;
        closed = true;
        handler.removeCallbacks(refreshGuard);
        unhookBack();
        // With no earlier view captured, the flags are set and back is unhooked, but this screen's
        // views stay on screen.
        if (prev != null) {
            ViewGroup parent = (ViewGroup) prev.getParent();
            // A view that still has a parent cannot be set as content again, so prev is detached
            // first if it is attached anywhere.
            if (parent != null) parent.removeView(prev);
            act.setContentView(prev);
        }
    }

    // ── التحميل ───────────────────────────────────────────────────────
    private void load() {
        // Takes a new generation before sending requests. Every callback below compares g with
        // gen, so replies from an earlier load are dropped.
        final int g = ++gen;
        loading = true;
        // Drawn before any reply so the placeholders and the fetching text show at once.
        render();
        // The reads below run in parallel and can reply in any order. Each reply renders on its
        // own, so every tab must cope with fields that are still unset.
        ThemeKit.FirebaseRest.dbGet(act, "tournament/config", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String error) {
                if (closed || g != gen) return;
                // A failed or non-object reply becomes an empty object, so isOn() reports closed
                // and minPicks() falls back to 3.
                config = (ok && data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                render();
            }
        });
        ThemeKit.FirebaseRest.dbGet(act, "tournament/members/" + ThemeKit.FirebaseRest.uid(act),
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        if (closed || g != gen) return;
                        // On failure member becomes null, which the rank tab treats the same as
                        // not joined.
                        member = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                        render();
                    }
                });
        ThemeKit.FirebaseRest.dbGet(act, "tournament/meta", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String error) {
                if (closed || g != gen) return;
                meta = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                // Only this reply clears loading and ends the pull refresh, whatever state the
                // other reads are in.
                loading = false;
                pullDone();
                render();
            }
        });
        // ازاي الإدمن يبعد مشارك: node اسمه tournament/dq/<uid>. شبكة فاشلة أو عدم
        // وجود الـ node = مش مستبعد.
        ThemeKit.FirebaseRest.dbGet(act, "tournament/dq/" + ThemeKit.FirebaseRest.uid(act),
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        if (closed || g != gen) return;
                        // Disqualified only when the node is a non-empty object or the boolean
                        // true. A missing node, a failure or any other type counts as not
                        // disqualified.
                        disqualified = false;
                        if (ok && data instanceof JSONObject)
                            disqualified = ((JSONObject) data).length() > 0;
                        else if (ok && data instanceof Boolean)
                            disqualified = (Boolean) data;
                        render();
                    }
                });
        ThemeKit.FirebaseRest.dbGet(act, "tournament/contact/" + ThemeKit.FirebaseRest.uid(act),
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        if (closed || g != gen) return;
                        contactV = null;
                        if (ok && data instanceof JSONObject) {
                            String v = ((JSONObject) data).optString("v", "");
                            // An empty v is stored as null, so a blank saved contact counts as
                            // missing.
                            contactV = v.length() == 0 ? null : v;
                        }
                        render();
                    }
                });
        // The three helpers get the same generation, so a later refresh cancels their replies too.
        loadScores(g);
        loadWinners(g);
        loadMine(g);
    }

    private void loadScores(final int g) {
        // The key is built from the current time, so the ranking shown is always the running
        // period, never a past one.
        String key = keyOf(period, System.currentTimeMillis());
        // The period is captured with the request so the reply can be matched against the period
        // selected when it arrives.
        final int p = period;
        ThemeKit.FirebaseRest.dbGet(act,
                "tournament/scores/" + PERIOD_PATHS[period] + "/" + key,
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        // A reply for a period the user has since left is dropped as well.
                        if (closed || g != gen || p != period) return;
                        // A failed read leaves scores null, which rankRows turns into an empty
                        // list.
                        scores = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                        render();
                    }
                });
    }

    private void loadWinners(final int g) {
        ThemeKit.FirebaseRest.dbGet(act, "tournament/winners", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String error) {
                if (closed || g != gen) return;
                // A failed read leaves winners null, and the prize tab then shows its empty or
                // loading card.
                winners = (ok && data instanceof JSONObject) ? (JSONObject) data : null;
                render();
            }
        });
    }

    private void loadMine(final int g) {
        // Results are read first and picks only inside its callback, so the single render for
        // picks already has the results needed to score them.
        ThemeKit.FirebaseRest.dbGet(act, "tournament/results", new ThemeKit.Callback() {
            public void done(boolean ok, Object data, String error) {
                if (closed || g != gen) return;
                // A failure becomes an empty object, so every pick then shows as pending instead
                // of scored.
                results = (ok && data instanceof JSONObject)
                        ? (JSONObject) data : new JSONObject();
                // بعد النتايج نجيب اختياراتي
                ThemeKit.FirebaseRest.dbGet(act,
                        "picks/" + ThemeKit.FirebaseRest.uid(act),
                        new ThemeKit.Callback() {
                            public void done(boolean ok2, Object d2, String e2) {
                                if (closed || g != gen) return;
                                // Also checks gen, because picks are requested only after the
                                // results reply and a refresh may have started in between.
                                picks = (ok2 && d2 instanceof JSONObject)
                                        ? (JSONObject) d2 : new JSONObject();
                                render();
                            }
                        });
            }
        });
    }

    // ── العرض العام ────────────────────────────────────────────────────
    private void render() {
        // Late callbacks may still call this after close(); returning early keeps them from
        // drawing into a detached body.
        if (closed) return;
        // Everything under the status card is rebuilt from the fields on every call; views hold no
        // state that outlives a render.
        body.removeAllViews();
        body.addView(statusCard(), full(0));
        if (tab == 0) renderRank();
        else if (tab == 1) renderMine();
        else if (tab == 2) renderPrizes();
        else renderRules();
        ThemeKit.rtl(body);
    }

    private boolean isOn() {
        // True only when config has on set to true. While config is still null, the screen shows
        // the tournament as closed.
        return config != null && config.optBoolean("on", false);
    }

    private int minPicks() {
        // Defaults to 3 and raises anything below 1 to 1, so a configured 0 or a negative value
        // shows as 1.
        int v = config == null ? 3 : config.optInt("minPicks", 3);
        return v < 1 ? 1 : v;
    }

    private View statusCard() {
        LinearLayout c = hbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        c.setPadding(dp(14), dp(11), dp(14), dp(11));
        View dot = new View(act);
        dot.setBackground(ThemeKit.box(act, isOn() ? 0xFF00E676 : CORAL, 5, 0, 0));
        ThemeKit.rowAdd(c, dot, new LinearLayout.LayoutParams(dp(9), dp(9)), 0);

        LinearLayout texts = vbox();
        TextView status = tx(isOn() ? "البطولة مفتوحة" : "البطولة مقفولة دلوقتي",
                13, isOn() ? 0xFF00E676 : CORAL, true);
        status.setGravity(Gravity.START);
        texts.addView(status, full(0));

        // The status line comes from updateLine(), which reads meta and loading.
        TextView line = tx(updateLine(), 11, 0xFF8A97B5, false);
        line.setGravity(Gravity.START);
        texts.addView(line, full(dp(3)));
        ThemeKit.rowAdd(c, texts, weight(), dp(10));
        return c;
    }

    private String updateLine() {
        // Fetching text shows only while loading with no meta yet. After loading ends, a missing
        // meta or an updatedAt of 0 or less shows that scores have not been computed.
        if (loading && meta == null) return "بنجيب النقاط...";
        if (meta == null || meta.optLong("updatedAt", 0) <= 0)
            return "النقاط لسه ما اتحسبتش من الإدارة";
        return "آخر تحديث للنقاط: " + when(meta.optLong("updatedAt", 0));
    }

    private String when(long ms) {
        // Formats the time on a 12-hour clock in Cairo time, with the Arabic AM/PM letter.
        Calendar c = cairo(ms);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        // For example, hour 0 gives 12 ص, hour 12 gives 12 م and hour 13 gives 1 م; the letter is
        // chosen before h is reduced.
        String ap = h < 12 ? "ص" : "م";
        h %= 12;
        if (h == 0) h = 12;
        // Minutes below 10 get an Arabic-Indic zero in front, so 7 becomes ٠٧, matching digits
        // that arabicNumber is assumed to return.
        return arabicNumber(h) + ":" + (m < 10 ? "٠" + arabicNumber(m) : arabicNumber(m)) + " " + ap;
    }

    // ═══ تاب الترتيب ═══
    private void renderRank() {
        // صف فترات
        body.addView(periodChips(), full(dp(12)));

        // Disqualification ends the tab after the period chips: no join, position or contact card
        // and no ranking list.
        if (disqualified) {
            LinearLayout c = card();
            c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, CORAL, 1));
            TextView t = tx("حسابك مستبعد من البطولة", 13, CORAL, true);
            t.setGravity(Gravity.START);
            c.addView(t, full(0));
            TextView d = tx("كلّم الإدارة لو ده حصل بالغلط.", 11.5f, 0xFF8A97B5, false);
            d.setGravity(Gravity.START);
            c.addView(d, full(dp(5)));
            body.addView(c, full(dp(10)));
            return;
        }

        // member decides the cards: null shows the join form; otherwise the position card and the
        // contact card that follows it.
        if (member == null) {
            body.addView(joinCard(), full(dp(10)));
        } else {
            body.addView(myPosCard(), full(dp(10)));
            body.addView(contactCard(), full(dp(10)));
        }

        // الترتيب
        LinearLayout c = card();
        c.setPadding(dp(10), dp(6), dp(10), dp(6));
        // An empty list shows fetching text only while loading; after that it says points are not
        // computed yet.
        List<String[]> rows = rankRows();
        if (rows.isEmpty()) {
            TextView e = tx(loading ? "بنجيب الترتيب..." : "الترتيب بيتحدّث بعد ما الإدارة تحسب النقط",
                    12, 0xFF8A97B5, false);
            e.setGravity(Gravity.CENTER);
            c.addView(e, full(dp(18)));
        } else {
            for (int i = 0; i < rows.size(); i++) {
                c.addView(rankRow(i + 1, rows.get(i)), full(0));
                // Dividers go between rows only, so none follows the last row.
                if (i < rows.size() - 1) {
                    View line = new View(act);
                    line.setBackgroundColor(0xFF1C2438);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
                    lp.leftMargin = dp(4);
                    lp.rightMargin = dp(4);
                    c.addView(line, lp);
                }
            }
        }
        body.addView(c, full(dp(10)));
        // The note describes the tie-break order that the comparator in rankRows applies.
        TextView note = tx("التعادل بيتحل بالأكتر نتيجة بالظبط، وبعدين بالأكتر توقعات.",
                11, 0xFF8A97B5, false);
        note.setGravity(Gravity.CENTER);
        body.addView(note, full(dp(12)));
    }

    private View periodChips() {
        LinearLayout c = hbox();
        for (int i = 0; i < PERIODS.length; i++) {
            final int idx = i;
            boolean on = (i == period);
            TextView chip = tx(PERIODS[i], 12, on ? 0xFF03200E : 0xFF8A97B5, on);
            chip.setBackground(ThemeKit.box(act, on ? 0xFF00E676 : 0xFF131C30, 13,
                    on ? 0 : 0xFF1C2438, 1));
            chip.setPadding(dp(14), dp(7), dp(14), dp(7));
            chip.setGravity(Gravity.CENTER);
            chip.setClickable(true);
            ThemeKit.press(chip);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Choosing the current period again does nothing.
                    if (period != idx) {
                        period = idx;
                        // Clearing scores first stops the old period's list from being shown under
                        // the new chip while the reply is pending.
                        scores = null;   // ترتيب لفترة تانية: امسح القديم لحد ما يجي الجديد
                        render();
                        // Reuses the current gen instead of starting a full load(). The reply is
                        // still dropped if the user switches period again or refreshes before it
                        // arrives.
                        loadScores(gen);
                    }
                }
            });
            ThemeKit.rowAdd(c, chip, wrapLp(), dp(6));
        }
        // تحت الفترات: تاريخ بداية ونهاية الفترة الحالية + الوقت المتبقي
        LinearLayout stack = vbox();
        stack.addView(c, full(0));
        // The range and countdown are computed fresh on each render for the period running now.
        String key = keyOf(period, System.currentTimeMillis());
        long startMs = periodStart(period, key);
        long endMs = periodEnd(period, key);
        // periodStart returns 0 for a malformed key, and the range and countdown are then left
        // out.
        if (startMs > 0 && endMs > 0) {
            LinearLayout info = vbox();
            info.setPadding(dp(2), dp(9), dp(2), 0);
            TextView range = tx("من " + dateLabel(startMs) + " إلى " + dateLabel(endMs),
                    11.5f, 0xFFEAF0FF, false);
            range.setGravity(Gravity.START);
            info.addView(range, full(0));
            // At or after the end, the countdown turns CORAL to match the ended text from
            // remainLabel.
            long remain = endMs - System.currentTimeMillis();
            TextView time = tx(remainLabel(endMs), 11,
                    remain <= 0 ? CORAL : 0xFF00E676, false);
            time.setGravity(Gravity.START);
            info.addView(time, full(dp(4)));
            stack.addView(info, full(0));
        }
        return stack;
    }

    // بداية الفترة بتوقيت القاهرة (ms) — أسبوعي = يوم البداية (السبت)، شهري = يوم ١، موسمي = ١ أغسطس.
    private static long periodStart(int period, String key) {
        // clear() zeroes every field, milliseconds included, so the set() calls below give exactly
        // midnight Cairo time.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        c.clear();
        try {
            if (period == 0 && key.length() == 8) {
                c.set(Integer.parseInt(key.substring(0, 4)),
                        Integer.parseInt(key.substring(4, 6)) - 1,
                        Integer.parseInt(key.substring(6, 8)), 0, 0, 0);
            } else if (period == 1 && key.length() == 6) {
                c.set(Integer.parseInt(key.substring(0, 4)),
                        Integer.parseInt(key.substring(4, 6)) - 1, 1, 0, 0, 0);
            } else if (period == 2 && key.length() == 4) {
                // Month 7 is August in Calendar's 0-based months, matching the season rule in
                // seasonKey.
                c.set(Integer.parseInt(key), 7, 1, 0, 0, 0);
            } else return 0L;
        } catch (Exception e) { return 0L; }
        // Any key whose length does not fit its period returns 0 above; callers treat 0 as no
        // range.
        return c.getTimeInMillis();
    }

    // نهاية الفترة بتوقيت القاهرة (ms): آخر لحظة في الفترة (قبل بداية الجديدة بمللي ثانية).
    static long periodEnd(int period, String key) {
        // Returns 0 when the start cannot be parsed, which stops the range from being shown.
        long start = periodStart(period, key);
        if (start <= 0) return 0L;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        c.setTimeInMillis(start);
        // Adding calendar units in the Cairo zone keeps whole days. A week starting Saturday 00:00
        // ends at the following Friday 23:59:59.999 once 1 ms is taken off below.
        if (period == 0) c.add(Calendar.DAY_OF_MONTH, 7);
        else if (period == 1) c.add(Calendar.MONTH, 1);
        else c.add(Calendar.YEAR, 1);
        return c.getTimeInMillis() - 1;
    }

    // تسمية تاريخ قصيرة عربي: "<يوم> <شهر>" لو نفس السنة، ومعاها السنة لو مختلفة.
    private String dateLabel(long ms) {
        // Shows day and month only; the year is added when it differs from the current Cairo year,
        // as it can for a season end.
        Calendar c = cairo(ms);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int mon = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        String s = arabicNumber(day) + " " + MONTHS[mon];
        if (year != cairo(System.currentTimeMillis()).get(Calendar.YEAR))
            s += " " + arabicNumber(year);
        return s;
    }

    // الوقت المتبقي لنهاية الفترة بتنسيق دقيق (يوم/ساعة/دقيقة).
    private String remainLabel(long endMs) {
        // Picks the coarsest unit that is at least one, with truncation: 1 day 23 hours reads as
        // one day, and 59 minutes as minutes.
        long diff = endMs - System.currentTimeMillis();
        if (diff <= 0) return "الفترة خلصت";
        long day = diff / DateUtils.DAY_IN_MILLIS;
        if (day >= 1) return "باقي " + plural(day, "يوم واحد", "يومين", "أيام", "يوم");
        long hr = diff / DateUtils.HOUR_IN_MILLIS;
        if (hr >= 1) return "باقي " + plural(hr, "ساعة واحدة", "ساعتين", "ساعات", "ساعة");
        long min = diff / DateUtils.MINUTE_IN_MILLIS;
        if (min >= 1) return "باقي " + plural(min, "دقيقة واحدة", "دقيقتين", "دقايق", "دقيقة");
        return "باقي أقل من دقيقة";
    }

    // صيغة الجمع العربي: واحد → الكلمة، اثنين → المثنى، ٣-١٠ → "٥ أيام"، ٠ أو ١١+ → "١٢ يوم".
    private String plural(long n, String one, String two, String few, String many) {
        // 1 and 2 use their own words. 3 to 10 take the few form, and 0 or 11 and above take the
        // many form, so 12 reads as ١٢ with the singular noun.
        if (n == 1) return one;
        if (n == 2) return two;
        if (n >= 3 && n <= 10) return arabicNumber(n) + " " + few;
        return arabicNumber(n) + " " + many;
    }

    private View joinCard() {
        LinearLayout c = card();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF00E676, 1));
        TextView h = tx("انضم لبطولة التوقعات", 15, 0xFFEAF0FF, true);
        h.setGravity(Gravity.START);
        c.addView(h, full(0));

        // The required count comes from config through minPicks(), so the join text follows the
        // configured value.
        TextView rules = tx("سجّل توقعك على " + arabicNumber(minPicks()) + " ماتشات على الأقل في الأسبوع، واللي يجيب أكتر نقط ياخد جايزة الأسبوع.",
                11.5f, 0xFF8A97B5, false);
        rules.setGravity(Gravity.START);
        c.addView(rules, full(dp(6)));

        // رقم التواصل (مطلوب) — عشان الإدارة تكلم الفايز ويستلم جايزته
        TextView label = tx("رقم واتساب أو يوزر تيليجرام (مطلوب)", 12, 0xFFEAF0FF, true);
        c.addView(label, full(dp(12)));
        // A redraw keeps what the user typed; an empty field is prefilled with the saved contact,
        // if there is one.
        String typed = contactField == null ? "" : contactField.edit.getText().toString();
        contactField = new ThemeKit.Field(act, 5,
                "مثال: 01012345678 أو @name", InputType.TYPE_CLASS_TEXT, false);
        contactField.edit.setSingleLine(true);
        // Typed text wins. An empty field falls back to the saved contact, or stays blank when
        // none is saved.
        contactField.edit.setText(typed.length() > 0 ? typed : contactV == null ? "" : contactV);
        LinearLayout.LayoutParams efLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        efLp.topMargin = dp(7);
        c.addView(contactField, efLp);
        TextView privacy = tx("لازم عشان تنضم — الأدمن بس اللي بيشوفه وبيستخدمه في تسليم الجايزة.",
                11, 0xFF8A97B5, false);
        c.addView(privacy, full(dp(7)));

        // The label covers three states: joining in progress, tournament open, tournament closed.
        TextView join = tx(joining ? "بنضمّك..." : (isOn() ? "انضم دلوقتي" : "البطولة مقفولة"),
                14, isOn() ? 0xFF03200E : 0xFF8A97B5, true);
        join.setBackground(ThemeKit.box(act, isOn() ? 0xFF00E676 : 0xFF1A2540, 16,
                isOn() ? 0 : 0xFF1C2438, 1));
        join.setPadding(dp(16), dp(11), dp(16), dp(11));
        join.setGravity(Gravity.CENTER);
        // A listener is attached only when the tournament is on and no join is in progress, so the
        // button is inert otherwise.
        if (isOn() && !joining) {
            join.setClickable(true);
            ThemeKit.press(join);
            join.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { join(); }
            });
        }
        c.addView(join, full(dp(12)));
        return c;
    }

    /**
     * Called only from the branch where member is non-null, so member.optString below cannot hit a
     * null member.
     */
    private View myPosCard() {
        LinearLayout c = hbox();
        c.setBackground(ThemeKit.box(act, 0xFF1A2540, 18, 0xFF1C2438, 1));
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout texts = vbox();
        String nm = member.optString("name", "");
        TextView name = tx(nm.length() > 0 ? nm : "انت", 13.5f, 0xFFEAF0FF, true);
        name.setGravity(Gravity.START);
        texts.addView(name, full(0));
        // myRank() returns 0 when this user has no entry in the current period's scores, and the
        // line then says they are not ranked yet.
        int pos = myRank();
        TextView posLine = tx(pos > 0 ? ("مركزك " + arabicNumber(pos) + " في " + PERIODS[period])
                : "لسه ما دخلتش الترتيب", 11.5f, 0xFF8A97B5, false);
        posLine.setGravity(Gravity.START);
        texts.addView(posLine, full(dp(4)));
        ThemeKit.rowAdd(c, texts, weight(), 0);

        // Points come from the selected period's scores, so switching chips changes this number.
        int pts = myPoints();
        TextView p = tx(arabicNumber(pts) + " نقطة", 15, 0xFF00E676, true);
        p.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(c, p, wrapLp(), 0);
        return c;
    }

    private int myPoints() {
        if (scores == null) return 0;
        // Looks up this user's entry by uid; a missing scores object or entry shows 0.
        JSONObject s = scores.optJSONObject(ThemeKit.FirebaseRest.uid(act));
        return s == null ? 0 : s.optInt("pts", 0);
    }

    private int myRank() {
        // Sorts the full list to find one position, so the rank always matches the order shown in
        // the list.
        List<String[]> rows = rankRows();
        String uid = ThemeKit.FirebaseRest.uid(act);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i)[0].equals(uid)) return i + 1;
        return 0;
    }

    /** كل صف: [uid, name, pts, exact, n] مرتب تنازلي حسب النقط → الظبط → عدد التوقعات. */
    private List<String[]> rankRows() {
        // Each row has the layout [uid, name, pts, exact, n]. An entry that is not an object is
        // skipped.
        List<String[]> rows = new ArrayList<String[]>();
        if (scores == null) return rows;
        Iterator<String> it = scores.keys();
        while (it.hasNext()) {
            String uid = it.next();
            JSONObject s = scores.optJSONObject(uid);
            if (s == null) continue;
            // Numbers are stored as strings in the row and parsed again by the comparator and
            // rankRow.
            rows.add(new String[]{uid, s.optString("name", "لاعب"),
                    String.valueOf(s.optInt("pts", 0)),
                    String.valueOf(s.optInt("exact", 0)),
                    String.valueOf(s.optInt("n", 0))});
        }
        Collections.sort(rows, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                int pa = Integer.parseInt(a[2]);
                int pb = Integer.parseInt(b[2]);
                // Higher points first: for a=10 and b=12, pb - pa is 2, so b sorts above a. Ties
                // fall to exact hits, then to the pick count n.
                if (pa != pb) return pb - pa;
                int ea = Integer.parseInt(a[3]);
                int eb = Integer.parseInt(b[3]);
                if (ea != eb) return eb - ea;
                // Rows equal on all three keys keep their key order, since Collections.sort is
                // stable.
                return Integer.parseInt(b[4]) - Integer.parseInt(a[4]);
            }
        });
        return rows;
    }

    private View rankRow(int n, String[] r) {
        LinearLayout row = hbox();
        row.setPadding(dp(6), dp(10), dp(6), dp(10));
        // The viewer's own row has its name and points highlighted green.
        boolean me = r[0].equals(ThemeKit.FirebaseRest.uid(act));

        // Positions 1 to 3 get a coloured badge with dark digits; every later position gets a
        // plain badge.
        TextView num = tx(arabicNumber(n), 12, n <= 3 ? 0xFF03200E : 0xFF8A97B5, true);
        num.setGravity(Gravity.CENTER);
        int tint = n == 1 ? 0xFF00E676 : n == 2 ? 0xFF29B6F6 : n == 3 ? AMBER : 0xFF1A2540;
        num.setBackground(ThemeKit.box(act, tint, 12, 0, 0));
        ThemeKit.rowAdd(row, num, new LinearLayout.LayoutParams(dp(26), dp(26)), 0);

        LinearLayout texts = vbox();
        TextView name = tx(r[1], 13, me ? 0xFF00E676 : 0xFFEAF0FF, me);
        name.setGravity(Gravity.START);
        name.setMaxLines(1);
        texts.addView(name, full(0));
        String detail = arabicNumber(Integer.parseInt(r[4])) + " توقع · "
                + arabicNumber(Integer.parseInt(r[3])) + " بالظبط";
        TextView d = tx(detail, 10.5f, 0xFF8A97B5, false);
        d.setGravity(Gravity.START);
        texts.addView(d, full(dp(3)));
        ThemeKit.rowAdd(row, texts, weight(), dp(10));

        TextView pts = tx(arabicNumber(Integer.parseInt(r[2])), 15, me ? 0xFF00E676 : 0xFFEAF0FF, true);
        pts.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(row, pts, wrapLp(), 0);
        TextView lbl = tx("نقطة", 10, 0xFF8A97B5, false);
        lbl.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(row, lbl, wrapLp(), dp(4));
        return row;
    }

    // البطاقة الظاهرة تحت كارت المركز في تاب الترتيب: تعرض رقم التواصل، وبتسمح بتعديله أو إضافته.
    private View contactCard() {
        LinearLayout c = card();
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        // A missing contact gives the card a CORAL border in both modes.
        boolean missing = (contactV == null);
        if (missing) c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, CORAL, 1));

        // View mode shows the saved value, or a warning, with one button that switches to edit
        // mode.
        if (!editingContact) {
            LinearLayout row = hbox();
            LinearLayout texts = vbox();
            TextView h = tx(missing ? "لازم بيانات تواصل" : "بيانات التواصل", 12,
                    missing ? CORAL : 0xFF8A97B5, true);
            h.setGravity(Gravity.START);
            texts.addView(h, full(0));
            String v = contactV == null ? "" : contactV;
            TextView shown = tx(v.length() > 0 ? v : "من غيرها توقعاتك مش بتدخل البطولة",
                    12.5f, v.length() > 0 ? 0xFFEAF0FF : 0xFF8A97B5, v.length() > 0);
            shown.setGravity(Gravity.START);
            shown.setMaxLines(1);
            texts.addView(shown, full(dp(4)));
            ThemeKit.rowAdd(row, texts, weight(), 0);
            TextView edit = tx(v.length() > 0 ? "تعديل" : "ضيف دلوقتي", 12, 0xFF00E676, true);
            edit.setBackground(ThemeKit.box(act, 0xFF1A2540, 12, 0xFF00E676, 1));
            edit.setPadding(dp(13), dp(7), dp(13), dp(7));
            edit.setGravity(Gravity.CENTER);
            edit.setClickable(true);
            ThemeKit.press(edit);
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the flag changes; render() rebuilds this card in edit mode with the
                    // field prefilled.
                    editingContact = true;
                    render();
                }
            });
            ThemeKit.rowAdd(row, edit, wrapLp(), 0);
            c.addView(row, full(0));
            return c;
        }

        // وضع التعديل: حقل + تنبيه خصوصية + حفظ/إلغاء
        TextView label = tx("رقم واتساب أو يوزر تيليجرام (مطلوب)", 12, 0xFFEAF0FF, true);
        c.addView(label, full(0));
        // Typed text is carried across redraws in the same way as in joinCard.
        String typed = contactField == null ? "" : contactField.edit.getText().toString();
        contactField = new ThemeKit.Field(act, 5,
                "مثال: 01012345678 أو @name", InputType.TYPE_CLASS_TEXT, false);
        contactField.edit.setSingleLine(true);
        contactField.edit.setText(typed.length() > 0 ? typed : contactV == null ? "" : contactV);
        LinearLayout.LayoutParams efLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        efLp.topMargin = dp(7);
        c.addView(contactField, efLp);
        TextView privacy = tx("بيشوفه الأدمن بس، وبيتستخدم في تسليم الجايزة.",
                11, 0xFF8A97B5, false);
        c.addView(privacy, full(dp(7)));

        LinearLayout btns = hbox();
        TextView save = tx("حفظ", 13, 0xFF03200E, true);
        save.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
        save.setPadding(dp(22), dp(10), dp(22), dp(10));
        save.setGravity(Gravity.CENTER);
        save.setClickable(true);
        ThemeKit.press(save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validation runs on the field's value before anything is written; an invalid
                // value only shows a toast.
                String val = contactField == null ? "" : contactField.value();
                if (!validContact(val)) {
                    ThemeKit.toast(act, "اكتب رقم واتساب صح أو يوزر تيليجرام يبدأ بـ @");
                } else {
                    // The non-null flag tells writeContact to close the editor and confirm with a
                    // toast on success.
                    writeContact(val, Boolean.TRUE);
                }
            }
        });
        ThemeKit.rowAdd(btns, save, wrapLp(), 0);
        // With no saved contact there is no cancel button, so edit mode can only be left by saving
        // a valid value.
        if (missing) {
            c.addView(btns, full(dp(12)));
        } else {
            TextView cancel = tx("إلغاء", 12.5f, 0xFF8A97B5, false);
            cancel.setPadding(dp(14), dp(10), dp(14), dp(10));
            cancel.setGravity(Gravity.CENTER);
            cancel.setClickable(true);
            ThemeKit.press(cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editingContact = false;
                    contactField = null;   // the next edit starts from the saved contact
                    render();
                }
            });
            ThemeKit.rowAdd(btns, cancel, wrapLp(), dp(8));
            c.addView(btns, full(dp(12)));
        }
        return c;
    }

    // لو الشبكة ما ردتش → ما نسيبش الـ spinner يلف للأبد
    private final Runnable refreshGuard = new Runnable() {
        // Runs pullDone(), which also removes any other pending copies of this guard.
        public void run() { pullDone(); }
    };

    /**
     * يحفظ رقم التواصل عند الأدمن. val فاضي = مسح. نجاح بيحدّث الذاكرة والشاشة.
     * closeEditor بيبقى true من زر الحفظ (يقفل صف التعديل ويأكد).
     */
    private void writeContact(final String val, final Boolean closeEditor) {
        // An empty value deletes the node; any other value overwrites it.
        final String uid = ThemeKit.FirebaseRest.uid(act);
        if (val.length() == 0) {
            ThemeKit.FirebaseRest.dbDelete(act, "tournament/contact/" + uid,
                    new ThemeKit.Callback() {
                        public void done(boolean ok, Object data, String error) {
                            // After a delete reply contactV is cleared whatever the outcome, and
                            // the editor closes if closeEditor is set.
                            if (closed) return;
                            contactV = null;
                            // A null closeEditor means a silent write: no toast and the editor
                            // state is unchanged.
                            if (closeEditor != null) {
                                editingContact = false;
                                ThemeKit.toast(act, "تم الحفظ");
                            }
                            render();
                        }
                    });
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("v", val);
            // The nested .sv timestamp object is the Firebase server-value placeholder, so the
            // server fills in its own write time.
            obj.put("at", new JSONObject().put(".sv", "timestamp"));
        } catch (Exception e) { return; }
        ThemeKit.FirebaseRest.dbSet(act, "tournament/contact/" + uid, obj,
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        if (closed) return;
                        // contactV changes only on success. On failure a toast is shown only when
                        // closeEditor is set, and the editor stays open with the typed text.
                        if (ok) {
                            contactV = val;
                            if (closeEditor != null) {
                                editingContact = false;
                                ThemeKit.toast(act, "تم الحفظ");
                            }
                        } else if (closeEditor != null) {
                            ThemeKit.toast(act, "مقدرتش أحفظ، جرّب تاني");
                        }
                        render();
                    }
                });
    }

    // ═══ تاب توقعاتي ═══
    private void renderMine() {
        // مشترك من غير بيانات تواصل: تنبيه إن توقعاته مش داخلة البطولة
        if (member != null && contactV == null) {
            // Shown to a member with no saved contact, before the summary, telling them to add one
            // in the rank tab.
            LinearLayout w = card();
            w.setBackground(ThemeKit.box(act, 0xFF131C30, 18, CORAL, 1));
            TextView t = tx("توقعاتك مش داخلة البطولة", 12.5f, CORAL, true);
            t.setGravity(Gravity.START);
            w.addView(t, full(0));
            TextView n = tx("ضيف رقم واتساب أو يوزر تيليجرام من تاب الترتيب عشان تفضل في البطولة.",
                    11.5f, 0xFF8A97B5, false);
            n.setGravity(Gravity.START);
            w.addView(n, full(dp(4)));
            body.addView(w, full(dp(10)));
        }
        // total counts every valid pick. scored, exact and pts count only matches whose result
        // state is final.
        int total = 0, scored = 0, exact = 0, pts = 0;
        List<String[]> rows = new ArrayList<String[]>();
        if (picks != null) {
            Iterator<String> it = picks.keys();
            while (it.hasNext()) {
                String matchId = it.next();
                JSONObject p = picks.optJSONObject(matchId);
                if (p == null) continue;
                int ph = p.optInt("h", -1);
                int pa = p.optInt("a", -1);
                // A pick missing either goal count is skipped entirely and does not count toward
                // total.
                if (ph < 0 || pa < 0) continue;
                total++;
                JSONObject r = results == null ? null : results.optJSONObject(matchId);
                // Only state "final" scores a pick; any other state or a missing result leaves it
                // pending.
                boolean done = r != null && "final".equals(r.optString("state", ""));
                int got = 0;
                if (done) {
                    int rh = r.optInt("rh", 0);
                    int ra = r.optInt("ra", 0);
                    got = pointsFor(ph, pa, rh, ra);
                    // Doubling happens before the exact check. A doubled exact hit gives 10 and
                    // counts as exact; a doubled outcome gives 4 and does not.
                    if (r.optBoolean("double", false)) got *= 2;
                    pts += got;
                    scored++;
                    // A got of 5 or more can only come from an exact score, since an outcome alone
                    // scores at most 2, or 4 when doubled.
                    if (got >= 5) exact++;
                }
                // Row layout: [teams, predicted score, result or a dash, points or a pending
                // label, t as a string, "1" when final]. mineRow reads it by index.
                rows.add(new String[]{
                        p.optString("hn", "") + " × " + p.optString("an", ""),
                        arabicNumber(ph) + " - " + arabicNumber(pa),
                        done ? (arabicNumber(r.optInt("rh", 0)) + " - "
                                + arabicNumber(r.optInt("ra", 0))) : "—",
                        done ? (arabicNumber(got) + " نقطة") : "الماتش لسه ما خلصش",
                        String.valueOf(p.optLong("t", 0)),
                        done ? "1" : "0"});
            }
            // الأحدث فوق
            Collections.sort(rows, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    long ta = Long.parseLong(a[4]);
                    long tb = Long.parseLong(b[4]);
                    // Compares t values in reverse, so larger t comes first and equal t keeps the
                    // key order.
                    return ta == tb ? 0 : (ta < tb ? 1 : -1);
                }
            });
        }

        LinearLayout summary = card();
        summary.setBackground(ThemeKit.box(act, 0xFF1A2540, 18, 0xFF1C2438, 1));
        LinearLayout stats = hbox();
        // The four tiles share the row width equally through weight().
        ThemeKit.rowAdd(stats, tile("توقعات", arabicNumber(total), 0xFFEAF0FF), weight(), 0);
        ThemeKit.rowAdd(stats, tile("محسوبة", arabicNumber(scored), 0xFF29B6F6), weight(), 0);
        ThemeKit.rowAdd(stats, tile("بالظبط", arabicNumber(exact), AMBER), weight(), 0);
        ThemeKit.rowAdd(stats, tile("النقط", arabicNumber(pts), 0xFF00E676), weight(), 0);
        summary.addView(stats, full(0));
        body.addView(summary, full(0));

        // With no valid picks the list card is replaced by a hint; the summary above still shows
        // zeros.
        if (rows.isEmpty()) {
            LinearLayout e = card();
            TextView t = tx("لسه مفيش توقعات", 13, 0xFFEAF0FF, true);
            t.setGravity(Gravity.CENTER);
            e.addView(t, full(dp(6)));
            TextView d = tx("افتح أي ماتش من الرئيسية وسجّل توقعك، وهتلاقيه هنا.",
                    11.5f, 0xFF8A97B5, false);
            d.setGravity(Gravity.CENTER);
            e.addView(d, full(dp(4)));
            body.addView(e, full(dp(10)));
            return;
        }

        LinearLayout listCard = card();
        listCard.setPadding(dp(10), dp(4), dp(10), dp(4));
        for (int i = 0; i < rows.size(); i++) {
            listCard.addView(mineRow(rows.get(i)), full(0));
            if (i < rows.size() - 1) {
                View line = new View(act);
                line.setBackgroundColor(0xFF1C2438);
                listCard.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
            }
        }
        body.addView(listCard, full(dp(10)));
        TextView note = tx("النقط بتتحسب بعد ما الإدارة تحدّث النتايج. النتيجة بالظبط ٥، والفايز ٢.",
                11, 0xFF8A97B5, false);
        note.setGravity(Gravity.CENTER);
        body.addView(note, full(dp(12)));
    }

    private View tile(String label, String value, int color) {
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView v = tx(value, 17, color, true);
        v.setGravity(Gravity.CENTER);
        c.addView(v, full(0));
        TextView l = tx(label, 10.5f, 0xFF8A97B5, false);
        l.setGravity(Gravity.CENTER);
        c.addView(l, full(dp(4)));
        return c;
    }

    private View mineRow(String[] r) {
        LinearLayout row = hbox();
        row.setPadding(dp(6), dp(10), dp(6), dp(10));
        LinearLayout texts = vbox();
        TextView match = tx(r[0], 12.5f, 0xFFEAF0FF, true);
        match.setGravity(Gravity.START);
        match.setMaxLines(1);
        texts.addView(match, full(0));
        TextView mine = tx("توقعك " + r[1] + " · النتيجة " + r[2], 11, 0xFF8A97B5, false);
        mine.setGravity(Gravity.START);
        texts.addView(mine, full(dp(3)));
        ThemeKit.rowAdd(row, texts, weight(), dp(8));

        // The done flag sets the colour, weight and border of the points badge.
        boolean done = "1".equals(r[5]);
        TextView score = tx(r[3], 11.5f, done ? 0xFF00E676 : 0xFF8A97B5, done);
        score.setGravity(Gravity.CENTER);
        score.setBackground(ThemeKit.box(act, 0xFF1A2540, 10, done ? 0xFF00E676 : 0xFF1C2438, 1));
        score.setPadding(dp(10), dp(5), dp(10), dp(5));
        ThemeKit.rowAdd(row, score, wrapLp(), 0);
        return row;
    }

    // ═══ تاب الجوايز ═══
    private void renderPrizes() {
        // Prize texts come from config.prizes by period path; a missing entry shows as a
        // placeholder in prizeCard.
        JSONObject prizes = config == null ? null : config.optJSONObject("prizes");
        body.addView(prizeCard("جايزة الأسبوع",
                prizes == null ? "" : prizes.optString("week", ""), 0xFF00E676), full(0));
        body.addView(prizeCard("جايزة الشهر",
                prizes == null ? "" : prizes.optString("month", ""), 0xFF29B6F6), full(dp(10)));
        body.addView(prizeCard("جايزة الموسم",
                prizes == null ? "" : prizes.optString("season", ""), AMBER), full(dp(10)));

        body.addView(sectionTitle("الفايزين", AMBER), full(dp(18)));

        // لكل فترة: آخر فايز مُعلَن.
        boolean any = false;
        // Walks the three periods in PERIOD_PATHS order and shows, for each, only the winner under
        // its greatest key.
        for (int i = 0; i < 3; i++) {
            JSONObject byPeriod = winners == null ? null : winners.optJSONObject(PERIOD_PATHS[i]);
            if (byPeriod == null) continue;
            String last = latestKey(byPeriod);
            if (last.length() == 0) continue;
            JSONObject w = byPeriod.optJSONObject(last);
            if (w == null) continue;
            any = true;
            body.addView(winnerCard(i, last, w, prizes), full(dp(10)));
        }
        // The empty card shows fetching text while loading, else that no winners have been
        // announced.
        if (!any) {
            LinearLayout e = card();
            TextView t = tx(loading ? "بنجيب الفايزين..." : "لسه ما اتعلنش فايزين",
                    12, 0xFF8A97B5, false);
            t.setGravity(Gravity.CENTER);
            e.addView(t, full(dp(10)));
            body.addView(e, full(dp(10)));
        }
    }

    private String latestKey(JSONObject byPeriod) {
        // Starts from "", so any non-empty key beats it; an object with no keys returns "".
        String best = "";
        Iterator<String> it = byPeriod.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Keys of one period have equal length (eight, six or four digits), so string order
            // matches time order.
            if (k.compareTo(best) > 0) best = k;   // المفاتيح بترتيبها = أحدث زمنيًا
        }
        return best;
    }

    private View winnerCard(int period, String key, JSONObject w, JSONObject prizes) {
        LinearLayout c = card();
        LinearLayout top = hbox();
        View stripe = new View(act);
        stripe.setBackground(ThemeKit.box(act, AMBER, 3, 0, 0));
        ThemeKit.rowAdd(top, stripe, new LinearLayout.LayoutParams(dp(4), dp(42)), 0);
        LinearLayout texts = vbox();
        // keyLabel may return "", in which case the heading ends with a bare separator.
        TextView heading = tx("فايز " + PERIODS[period] + " · " + keyLabel(period, key), 11.5f, 0xFF8A97B5, false);
        heading.setGravity(Gravity.START);
        texts.addView(heading, full(0));
        TextView name = tx(w.optString("name", "لاعب"), 16, AMBER, true);
        name.setGravity(Gravity.START);
        name.setMaxLines(1);
        texts.addView(name, full(dp(4)));
        TextView pts = tx(arabicNumber(w.optInt("pts", 0)) + " نقطة", 12, 0xFFEAF0FF, false);
        pts.setGravity(Gravity.START);
        texts.addView(pts, full(dp(4)));
        // لو فيه جايزة متحددة للفترة دي، بنعرضها
        String prize = prizes == null ? "" : prizes.optString(PERIOD_PATHS[period], "");
        // A prize made only of whitespace is treated as none and left out.
        if (prize.trim().length() > 0) {
            TextView pr = tx("الجايزة: " + prize.trim(), 12, 0xFF00E676, false);
            pr.setGravity(Gravity.START);
            texts.addView(pr, full(dp(4)));
        }
        String runners = runnerUpText(w);
        if (runners.length() > 0) {
            TextView r = tx(runners, 11, 0xFF8A97B5, false);
            r.setGravity(Gravity.START);
            texts.addView(r, full(dp(4)));
        }
        ThemeKit.rowAdd(top, texts, weight(), dp(8));
        c.addView(top, full(0));
        return c;
    }

    // الوصيف والتالت من قايمة top (أولها الفايز)
    private String runnerUpText(JSONObject w) {
        JSONArray top = w.optJSONArray("top");
        // Needs at least two entries, because index 0 is the winner already shown on the card.
        if (top == null || top.length() < 2) return "";
        StringBuilder sb = new StringBuilder();
        // Reads only indexes 1 and 2. With exactly two entries only the runner-up appears; a
        // non-object entry is skipped without a separator.
        for (int i = 1; i < top.length() && i < 3; i++) {
            JSONObject r = top.optJSONObject(i);
            if (r == null) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(i == 1 ? "الوصيف: " : "التالت: ");
            sb.append(r.optString("name", "لاعب")).append(" ").append(arabicNumber(r.optInt("pts", 0)));
        }
        return sb.toString();
    }

    private View prizeCard(String title, String prize, int color) {
        LinearLayout c = card();
        LinearLayout top = hbox();
        View stripe = new View(act);
        stripe.setBackground(ThemeKit.box(act, color, 3, 0, 0));
        ThemeKit.rowAdd(top, stripe, new LinearLayout.LayoutParams(dp(4), dp(16)), 0);
        TextView t = tx(title, 12, 0xFF8A97B5, true);
        t.setGravity(Gravity.START);
        ThemeKit.rowAdd(top, t, weight(), dp(8));
        c.addView(top, full(0));
        String txt = prize == null ? "" : prize.trim();
        // A blank or missing prize shows the bracketed to-be-decided label instead of an empty
        // line.
        TextView value = tx(txt.length() == 0 ? "[تتحدد]" : txt, 15, 0xFFEAF0FF, true);
        value.setGravity(Gravity.START);
        c.addView(value, full(dp(9)));
        return c;
    }

    private View sectionTitle(String title, int color) {
        LinearLayout c = hbox();
        View stripe = new View(act);
        stripe.setBackground(ThemeKit.box(act, color, 3, 0, 0));
        ThemeKit.rowAdd(c, stripe, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        TextView t = tx(title, 14.5f, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START);
        ThemeKit.rowAdd(c, t, wrapLp(), dp(8));
        return c;
    }

    // ═══ تاب القواعد ═══
    private void renderRules() {
        body.addView(sectionTitle("قواعد البطولة", CORAL), full(0));
        LinearLayout c = card();
        // The point values here are written out and must be kept in step with pointsFor by hand;
        // only the minimum pick count comes from config.
        String[] rules = new String[]{
                "النتيجة بالظبط = " + arabicNumber(5) + " نقط",
                "الفايز أو التعادل الصح = " + arabicNumber(2) + " نقطة",
                "غير كده = " + arabicNumber(0),
                "لازم " + arabicNumber(minPicks()) + " توقعات على الأقل في الأسبوع عشان تدخل ترتيب الأسبوع",
                "التوقع بيتقفل مع بداية الماتش، وبعد كده مش بيتغيّر",
                "الماتش اللي بيتأجل أو يتلغي بيتشال من الحساب",
                "التعادل بيتحل بالأكتر نتيجة بالظبط، وبعدين بالأكتر توقعات",
                "الأسبوع من السبت للجمعة، وكل المواعيد بتوقيت القاهرة",
                "الجوايز بتتعلن بعد نهاية كل فترة، والإدارة بتعلن الفايز",
                "أي محاولة غش أو تلاعب = استبعاد من البطولة"
        };
        for (int i = 0; i < rules.length; i++) {
            LinearLayout r = hbox();
            r.setPadding(0, dp(7), 0, dp(7));
            View dot = new View(act);
            dot.setBackground(ThemeKit.box(act, CORAL, 3, 0, 0));
            ThemeKit.rowAdd(r, dot, new LinearLayout.LayoutParams(dp(6), dp(6)), 0);
            TextView t = tx(rules[i], 12, 0xFFEAF0FF, false);
            t.setGravity(Gravity.START);
            ThemeKit.rowAdd(r, t, weight(), dp(9));
            c.addView(r, full(0));
        }
        body.addView(c, full(dp(10)));
        TextView foot = tx("القواعد دي بتتطبّق تلقائي على كل التوقعات. لو عندك اعتراض كلّم الإدارة.",
                11, 0xFF8A97B5, false);
        foot.setGravity(Gravity.CENTER);
        body.addView(foot, full(dp(14)));
    }

    // ── حساب النقاط: الظبط ٥، الفايز/تعادل ٢ ─────────────────────────
    static int pointsFor(int ph, int pa, int rh, int ra) {
        // Exact score gives 5. Otherwise the sign of home minus away is compared: a pick of 2-1
        // against 3-1 gives 2, a pick of 1-1 against 0-0 gives 2, and a pick of 1-0 against 0-2
        // gives 0.
        if (ph == rh && pa == ra) return 5;
        int ws = ph > pa ? 1 : ph < pa ? -1 : 0;
        int wr = rh > ra ? 1 : rh < ra ? -1 : 0;
        return ws == wr ? 2 : 0;
    }

    // ── الانضمام: نحفظ بيانات التواصل الأول وبعدين العضوية ──────────────
    private void join() {
        // Blocks a second tap while the writes from the first are still pending.
        if (joining) return;
        String val = contactField == null ? "" : contactField.value();
        // The same check and toast as the contact editor; nothing is written when the value fails.
        if (!validContact(val)) {
            ThemeKit.toast(act, "اكتب رقم واتساب صح أو يوزر تيليجرام يبدأ بـ @");
            return;
        }
        joining = true;
        // Re-rendering with joining set swaps the button label and drops its click listener.
        render();
        String nm = ThemeKit.FirebaseRest.name(act);
        // A blank or missing account name is stored as the generic player word.
        if (nm == null || nm.trim().length() == 0) nm = "لاعب";
        final String fname = nm.trim();
        // الأول: التواصل (عشان مينفعش مشارك يتعلق من غيره).
        JSONObject obj = new JSONObject();
        try {
            obj.put("v", val);
            obj.put("at", new JSONObject().put(".sv", "timestamp"));
        } catch (Exception e) {
            joining = false;
            render();
            return;
        }
        // The contact is written first; membership is written only after it succeeds, so a member
        // record is not created without a contact.
        ThemeKit.FirebaseRest.dbSet(act, "tournament/contact/" + ThemeKit.FirebaseRest.uid(act), obj,
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        if (closed) return;
                        // On failure the join ends here with a toast, and no member record is
                        // written.
                        if (!ok) {
                            joining = false;
                            ThemeKit.toast(act, "مقدرتش أحفظ بيانات التواصل، جرّب تاني");
                            render();
                            return;
                        }
                        // Stored before the membership write so that, if it succeeds, the contact
                        // card shows the value without a reload.
                        contactV = val;
                        joinMember(fname);
                    }
                });
    }

    private void joinMember(final String fname) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", fname);
            obj.put("at", new JSONObject().put(".sv", "timestamp"));
        } catch (Exception e) {
            joining = false;
            render();
            return;
        }
        ThemeKit.FirebaseRest.dbSet(act, "tournament/members/" + ThemeKit.FirebaseRest.uid(act), obj,
                new ThemeKit.Callback() {
                    public void done(boolean ok, Object data, String error) {
                        // Cleared before the closed check so the flag never stays set, even when
                        // the screen was left mid-join.
                        joining = false;
                        if (closed) return;
                        if (ok) {
                            try {
                                JSONObject m = new JSONObject();
                                m.put("name", fname);
                                // member is set locally from the written name, so the next render
                                // shows the position and contact cards without a reload.
                                member = m;
                            } catch (Exception e) {
                                member = new JSONObject();
                            }
                            ThemeKit.toast(act, "أهلاً بيك في البطولة");
                        } else {
                            ThemeKit.toast(act, "مقدرتش أضمّك، جرّب تاني");
                        }
                        render();
                    }
                });
    }

    /** واتساب: من ٨ لـ ١٥ رقم، أو "@يوزر" (٤-٣٢ حرف إنجليزي/رقم/شرطة سفلية بعد @). */
    private static boolean validContact(String v) {
        if (v == null) return false;
        String s = v.trim();
        // Anything blank or longer than 60 characters is rejected before the format checks.
        if (s.length() == 0 || s.length() > 60) return false;
        if (s.startsWith("@")) {
            // Lengths 5 to 33 with the @ allow 4 to 32 characters after it, and each must be an
            // ASCII letter, digit or underscore.
            if (s.length() < 5 || s.length() > 33) return false;
            for (int i = 1; i < s.length(); i++) {
                char c = s.charAt(i);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '_';
                if (!ok) return false;
            }
            return true;
        }
        // رقم واتساب: يسمح + في الأول، مسافة، شرطة، أقواس؛ ومن ٨ لـ ١٥ رقم
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') digits++;
            else if (c == '+' || c == ' ' || c == '-' || c == '(' || c == ')') {
                // A plus sign is allowed only as the first character; spaces, hyphens and
                // parentheses may appear anywhere.
                if (c == '+' && i != 0) return false;
            } else return false;
        }
        // Only digits are counted: "+12 345-678" has 8 digits and passes, while 7 or 16 digits
        // fail.
        return digits >= 8 && digits <= 15;
    }
}
