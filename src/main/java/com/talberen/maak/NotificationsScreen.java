/*
 * Builds a notifications screen that takes over the activity's content view and shows up to three
 * sections: admin messages plus a global notice, the nearest upcoming fixture of each favourite
 * team fetched from a remote web service, and one pinned news item. show creates an instance and
 * build lays out the screen, wraps the window callback so Back closes only this screen, renders
 * once and then calls load. load bumps a generation counter and starts three
 * ThemeKit.FirebaseRest.dbGet reads plus a background fixtures fetch; each result fills the shared
 * lists and calls render, which rebuilds the whole body from them. Results from an older
 * generation, or arriving after close, are dropped. Read state comes from a readAt timestamp and a
 * saved news title kept in private preferences.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * شاشة الإشعارات، فيها تلات أقسام:
 *   1) رسائل الإدارة — من admin/inbox/<uid> والإعلان العام admin/notice
 *   2) ماتشات فرقك المفضلة — من 365scores للفرق المحفوظة بمفاتيح t_<id>،
 *      أقرب ماتش لكل فريق لو هيبدأ خلال 24 ساعة (الضغطة تفتح شاشة الماتش)
 *   3) أخبار مثبتة — من admin/featured/news
 */
public class NotificationsScreen {

    /**
     * Preferences file holding this screen's read state, the "readAt" timestamp and the "newsKey"
     * title.
     */
    private static final String PREFS = "talberen_notif";
    /**
     * Base of every fixtures request built in loadFixtures.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    /** معامل تصغير واحد لكل الأبعاد (dp) والخطوط في الشاشة. */
    private static final float S = 0.9f;

    /**
     * Host activity; this screen swaps its content view in and out rather than being a separate
     * activity.
     */
    private final Activity act;
    /**
     * Main-thread handler; the fixtures thread posts its result through it, so lists and views are
     * only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- state ----
    private View prev = null;
    /**
     * Window callback in place before hookBack, restored by unhookBack; it stays null if the
     * window had none, and then no hook is installed.
     */
    private Window.Callback origCb = null;
    /**
     * True only while the proxy callback is installed, so unhookBack restores at most once.
     */
    private boolean hooked = false;
    /**
     * Set once by close; async callbacks check it so they never render into a screen that is gone.
     */
    private boolean closed = false;
    /**
     * Generation of the latest load; each callback captures its own value and ignores itself when
     * a newer refresh has started.
     */
    private int gen = 0;
    /**
     * True from the start of load until the fixtures step finishes; it chooses between the loading
     * and the empty message in render.
     */
    private boolean loading = false;
    private long readAt = 0;          // وقت "تعليم الكل كمقروء" — أي إشعار أحدث منه يظهر بنقطة ملونة

    // بيانات الأقسام الثلاثة
    private final List<Item> adminItems = new ArrayList<>();
    /**
     * Fixtures for favourite teams, replaced as a whole when the background fetch ends, sorted by
     * kickoff.
     */
    private final List<Item> matchItems = new ArrayList<>();
    /**
     * At most one pinned news item; null hides its section.
     */
    private Item newsItem = null;
    private boolean fixturesLoaded = false;

    /**
     * One notification row; kind picks the click action and the time shown, and unreadFrom is
     * compared with readAt to decide the dot colour.
     */
    private static class Item {
        int kind;            // 1=إدارة 2=مباراة 3=خبر
        long at = 0;          // وقت الإرسال/البداية
        long unreadFrom = 0;  // الإشعار "غير مقروء" لو unreadFrom > readAt
        String title = "";
        String sub = "";
        String matchId = "";  // لضغطة فتح المباراة
        String url = "";      // لروابط الأخبار
        long kickoff = 0;     // موعد المباراة
    }

    /**
     * Private so callers go through show, which also builds the screen.
     */
    private NotificationsScreen(Activity activity) { this.act = activity; }

    public static void show(Activity activity) { new NotificationsScreen(activity).build(); }

    // ---------- helpers (مقاسات مصغّرة بمعامل S) ----------

    /** المنطقة الزمنية للجهاز، أو Africa/Cairo لو مش بصيغة Region/City. */
    private static String tzId() {
        // Falls back to Africa/Cairo unless the ID looks like Region/City with an optional third
        // part: "Europe/Berlin" and "America/Argentina/Buenos_Aires" pass, while "Etc/GMT+2",
        // "UTC" and "GMT" fall back.
        String id = TimeZone.getDefault().getID();
        if (id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0 || id.indexOf("UTC") >= 0
                || !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return id;
    }

    /**
     * Every size passes through S before conversion, so dp(20) asks ThemeKit for 18 dp.
     */
    private int dp(float d) { return ThemeKit.dp(act, d * S); }
    /**
     * Text sizes are scaled by S too; 15 sp becomes 13.5 sp.
     */
    private TextView tx(String s, float sp, int c, boolean b) { return ThemeKit.text(act, s, sp * S, c, b); }
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; return lp;
    }
    private LinearLayout.LayoutParams wrapLp() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    private static String ar(long n) { return ThemeKit.arNum(n); }

    /**
     * Opened on each call instead of cached; the same file backs readAt and newsKey.
     */
    private SharedPreferences prefs() { return act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE); }

    // ---------- بناء الشاشة ----------

    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    private ThemeKit.PullLayout pull;

    /**
     * Keeps the current first child of the content frame as prev so close can put it back, and
     * loads readAt before the first render so unread dots are right from the start.
     */
    private void build() {
        ThemeKit.edgeToEdge(act);
        ViewGroup content = act.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);
        readAt = prefs().getLong("readAt", 0);

        root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();

        // شريط علوي ثابت: زر رجوع + العنوان + تعليم الكل كمقروء (يثبت فوق المحتوى)
        LinearLayout bar = hbox();
        // Top padding adds the status bar height because the layout is drawn edge to edge.
        bar.setPadding(dp(20), ThemeKit.statusBarH(act) + dp(10), dp(20), 0);
        TextView back = tx("›", 28, 0xFF00E676, true); // › في RTL = رجوع
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true); ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
        ThemeKit.rowAdd(bar, back, wrapLp(), 0);
        ThemeKit.rowAdd(bar, tx("الإشعارات", 15, 0xFFEAF0FF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        TextView mark = tx("تعليم الكل كمقروء", 12.5f, 0xFF00E676, true);
        mark.setPadding(dp(6), dp(8), dp(6), dp(8));
        mark.setClickable(true); ThemeKit.press(mark);
        mark.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { markAllRead(); } });
        ThemeKit.rowAdd(bar, mark, wrapLp(), 0);
        // The bar sits outside the scroll view, so it stays fixed while the list scrolls.
        col.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // المحتوى القابل للسحب
        scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = vbox();
        body.setPadding(dp(20), dp(12), dp(20), ThemeKit.navBarH(act) + dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pull-to-refresh wraps the scroll view; a pull calls load, which bumps gen so callbacks
        // still pending from the previous load are ignored.
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            public void onRefresh() { load(); }
        });
        col.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root);
        // Replacing the content view detaches prev from the content frame; close later reattaches
        // it.
        act.setContentView(root);
        // Hooked after setContentView so Back is caught only while this screen is up.
        hookBack();

        // The first render shows the loading card; load then re-renders as each source answers.
        render();
        load();
    }

    /** زر الرجوع = يقفل الشاشة دي بس، بدل ما يوصل للـ Activity. */
    private void hookBack() {
        // A dynamic proxy stands in for the window's Window.Callback: it catches the Back key and
        // forwards every other call to the saved original.
        final Window win = act.getWindow();
        origCb = win.getCallback();
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        win.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only a single-argument dispatchKeyEvent carrying a KeyEvent is examined;
                        // anything else goes straight to the original callback.
                        if ("dispatchKeyEvent".equals(method.getName()) && args != null
                                && args.length == 1 && args[0] instanceof KeyEvent) {
                            KeyEvent e = (KeyEvent) args[0];
                            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                // While the screen is open both the down and the up events of Back
                                // are consumed, so the activity never sees either; close runs
                                // once, posted on ACTION_UP. After close the key passes through.
                                if (!closed) {
                                    if (e.getAction() == KeyEvent.ACTION_UP) {
                                        handler.post(new Runnable() {
                                            public void run() { close(); }
                                        });
                                    }
                                    return Boolean.TRUE;
                                }
                            }
                        }
                        // Reflection wraps exceptions thrown by the original callback, so the
                        // cause is rethrown to keep the original exception type for callers.
                        try { return method.invoke(orig, args); }
                        catch (InvocationTargetException ite) { throw ite.getCause(); }
                    }
                }));
        hooked = true;
    }

    private void unhookBack() {
        // Puts back the saved callback only if the proxy was installed.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    private void close() {
        // Guarded by closed, so the Back key and the back arrow can both trigger it without
        // running it twice.
        if (closed) return;
        // The callback is restored first so later Back presses reach the activity again.
        closed = true; unhookBack();
        if (prev != null) {
            // setContentView adds the view to the content frame, which fails if the view still has
            // a parent, so prev is detached first if it has one.
            ViewGroup parent = (ViewGroup) prev.getParent();
            if (parent != null) parent.removeView(prev);
            act.setContentView(prev);
        }
    }

    private void markAllRead() {
        // Any item whose unreadFrom is at or before this instant now counts as read; a later
        // notice or a fixture whose unread window opens later shows a dot again.
        readAt = System.currentTimeMillis();
        prefs().edit().putLong("readAt", readAt).apply();
        // الأخبار المثبتة تُعتبر مقروءة بشكل دائم طالما نفس العنوان
        String newsKey = newsItem == null ? "" : newsItem.title;
        // News read state is keyed by title, not time: saving the current title marks it read
        // until a different title is pinned. With no news item an empty key is stored, and since
        // loaded news always has a non-empty title, any later news shows as unread.
        prefs().edit().putString("newsKey", newsKey).apply();
        render();
    }

    // ---------- تحميل البيانات ----------

    private void load() {
        // Captures the new generation; each callback below compares it with gen before touching
        // state.
        final int my = ++gen;
        loading = true; fixturesLoaded = false;
        // Lists are cleared before the requests start so a refresh never shows old and new items
        // together.
        adminItems.clear(); matchItems.clear(); newsItem = null;
        render();

        // 1) صندوق وارد الإدارة — admin/inbox/<uid>
        ThemeKit.FirebaseRest.dbGet(act, "admin/inbox/" + ThemeKit.FirebaseRest.uid(act),
                new ThemeKit.Callback() {
                    // The inbox node is read as one object with a "text" and an "at" time; an
                    // empty text adds nothing, but render still runs.
                    public void done(boolean ok, Object result, String err) {
                        if (closed || my != gen) return;
                        if (ok && result instanceof JSONObject) {
                            JSONObject ob = (JSONObject) result;
                            String text = ob.optString("text", "").trim();
                            if (text.length() > 0) {
                                Item it = new Item(); it.kind = 1;
                                it.title = "رسالة من الإدارة";
                                it.sub = text;
                                it.at = ob.optLong("at", 0);
                                // An inbox message counts as unread when its send time is after
                                // readAt.
                                it.unreadFrom = it.at;
                                adminItems.add(it);
                            }
                        }
                        render();
                    }
                });

        // 1b) إعلان عام واحد لكل المستخدمين — admin/notice
        ThemeKit.FirebaseRest.dbGet(act, "admin/notice", new ThemeKit.Callback() {
            public void done(boolean ok, Object result, String err) {
                if (closed || my != gen) return;
                if (ok && result instanceof JSONObject) {
                    JSONObject ob = (JSONObject) result;
                    String text = ob.optString("text", "").trim();
                    long st = ob.optLong("start", 0), en = ob.optLong("end", 0);
                    long now = System.currentTimeMillis();
                    // يظهر لو شغال دلوقتي، أو لو له وقت بداية حتى لو خلص (بيتعلم "منتهي")
                    boolean live = ob.optBoolean("on", false)
                            && (st <= 0 || now >= st) && (en <= 0 || now <= en);
                    // A notice that is not live is still shown when it has a positive start,
                    // titled as ended; a notice with no start that is not live is dropped.
                    boolean relevant = live || st > 0;
                    if (text.length() > 0 && relevant) {
                        Item it = new Item(); it.kind = 1;
                        it.title = live ? "إعلان الإدارة" : "إعلان الإدارة (منتهي)";
                        it.sub = text;
                        // Sorting and the unread check both use the start time, so a notice
                        // without a start sorts last and is never unread.
                        it.at = st;
                        it.unreadFrom = st;
                        adminItems.add(it);
                    }
                }
                render();
            }
        });

        // 2) الأخبار المثبتة — admin/featured/news
        ThemeKit.FirebaseRest.dbGet(act, "admin/featured/news", new ThemeKit.Callback() {
            public void done(boolean ok, Object result, String err) {
                if (closed || my != gen) return;
                if (ok && result instanceof JSONObject) {
                    JSONObject ob = (JSONObject) result;
                    String title = ob.optString("title", "").trim();
                    if (title.length() > 0) {
                        Item it = new Item(); it.kind = 3;
                        it.title = title;
                        it.sub = ob.optString("summary", "").trim();
                        it.url = ob.optString("url", "").trim();
                        // Zero times keep the news row without a time line; its read state comes
                        // from newsKey, not readAt.
                        it.at = 0; it.unreadFrom = 0;
                        newsItem = it;
                    }
                }
                render();
            }
        });

        // 3) مباريات الفرق المفضلة — في thread في الخلفية
        loadFixtures(my);
    }

    /** يقرا الفرق المفضلة (مفاتيح t_<id>) ويجيب لكل فريق أقرب ماتش لو هيبدأ خلال 24 ساعة —
     *  في thread منفصل عشان ما يعطلش الواجهة. */
    private void loadFixtures(final int my) {
        // Reads the favourites on the UI thread; with none, loading ends at once and the network
        // thread is skipped.
        final List<int[]> teams = favTeams();
        if (teams.isEmpty()) {
            fixturesLoaded = true; loading = false; render();
            if (pull != null) pull.done();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final List<Item> found = new ArrayList<>();
                long now = System.currentTimeMillis();
                // Window of 24 hours from now; for example at 18:00 a game at 17:00 tomorrow is
                // kept and one at 19:00 tomorrow is not.
                long horizon = now + 24L * 60 * 60 * 1000;
                // Teams are fetched one after another and capped at the first 10 in sorted key
                // order.
                for (int t = 0; t < teams.size() && t < 10; t++) {
                    int id = teams.get(t)[0];
                    String url = BASE + "/games/fixtures/?competitors=" + id
                            + "&appTypeId=5&langId=27&timezoneName=" + tzId();
                    JSONObject res = getJson(url);
                    JSONArray games = res == null ? null : res.optJSONArray("games");
                    // A failed request or a reply without a games array skips that team only.
                    if (games == null) continue;
                    // أقرب ماتش (statusGroup غير 4) — لازم يبدأ خلال 24 ساعة
                    JSONObject best = null; long bestTs = Long.MAX_VALUE;
                    for (int i = 0; i < games.length(); i++) {
                        JSONObject g = games.optJSONObject(i);
                        if (g == null) continue;
                        long ts = ThemeKit.parseIso(g.optString("startTime"));
                        if (ts <= 0) continue;
                        // Games with statusGroup 4 and games whose start time cannot be parsed are
                        // skipped; of the rest the earliest start wins, with ties keeping the
                        // first one seen.
                        if (g.optInt("statusGroup") == 4) continue;
                        if (ts < bestTs) { bestTs = ts; best = g; }
                    }
                    if (best != null && bestTs <= horizon) {
                        JSONObject h = best.optJSONObject("homeCompetitor");
                        JSONObject a = best.optJSONObject("awayCompetitor");
                        String home = h == null ? "" : h.optString("name");
                        String away = a == null ? "" : a.optString("name");
                        Item it = new Item(); it.kind = 2;
                        it.matchId = String.valueOf(best.optInt("id"));
                        it.title = home + " × " + away;
                        it.sub = best.optString("competitionDisplayName");
                        it.kickoff = bestTs; it.at = bestTs;
                        // Unread from 24 hours before kickoff: a 20:00 game stays dotted until a
                        // mark-as-read after 20:00 the day before.
                        it.unreadFrom = bestTs - 24L * 60 * 60 * 1000; // غير مقروء من قبل الماتش بـ24 ساعة
                        found.add(it);
                    }
                }
                // Sorted by kickoff ascending, so the soonest match is listed first.
                Collections.sort(found, new Comparator<Item>() {
                    public int compare(Item a, Item b) {
                        return a.kickoff == b.kickoff ? 0 : (a.kickoff < b.kickoff ? -1 : 1);
                    }
                });
                // Results go back to the UI thread, and are dropped there if the screen closed or
                // a newer load began meanwhile.
                handler.post(new Runnable() {
                    public void run() {
                        if (closed || my != gen) return;
                        fixturesLoaded = true; loading = false;
                        matchItems.clear(); matchItems.addAll(found);
                        render();
                        if (pull != null) pull.done();
                    }
                });
            }
        }).start();
    }

    /** يقرا مفاتيح t_<id> من تفضيلات الفرق على الجهاز. */
    private List<int[]> favTeams() {
        List<int[]> out = new ArrayList<>();
        try {
            // Favourites are read from a separate preferences file; keys are copied before
            // sorting.
            SharedPreferences fp = act.getSharedPreferences("talberen_fav", Activity.MODE_PRIVATE);
            java.util.Map<String, ?> all = new HashMap<>(fp.getAll());
            List<String> keys = new ArrayList<>(all.keySet());
            // Sorting is by string, so "t_10" comes before "t_9"; this order decides which 10
            // teams loadFixtures keeps.
            Collections.sort(keys); // ترتيب ثابت بين كل مرة
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i);
                if (!k.startsWith("t_")) continue;
                // Keys whose suffix is not an integer are skipped silently.
                try { out.add(new int[]{Integer.parseInt(k.substring(2))}); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Blocking GET that returns the parsed JSON object, or null on any status other than 200, any
     * I/O or parse error, or a timeout; it must run off the UI thread.
     */
    private JSONObject getJson(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(20000); c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { return null;
        } finally { if (c != null) c.disconnect(); }
    }

    // ---------- العرض ----------

    private void render() {
        // Rebuilds the body from the current lists on every call; it is called after each source
        // answers, so sections appear as data arrives.
        body.removeAllViews();
        boolean hasContent = false;

        // 1) رسائل الإدارة — الأحدث فوق
        if (!adminItems.isEmpty()) {
            hasContent = true;
            // Newest first by time: times 500 and 300 list 500 on top, and a notice with start 0
            // goes to the bottom.
            Collections.sort(adminItems, new Comparator<Item>() {
                public int compare(Item a, Item b) {
                    return a.at == b.at ? 0 : (a.at > b.at ? -1 : 1);
                }
            });
            sectionHead("رسائل الإدارة", 0xFF00E676);
            LinearLayout card = card();
            for (int i = 0; i < adminItems.size(); i++) {
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(row(adminItems.get(i)), full(0));
            }
            body.addView(card, full(dp(8)));
        }

        // 2) ماتشات فرقك المفضلة
        if (!matchItems.isEmpty()) {
            hasContent = true;
            sectionHead("ماتشات فرقك المفضلة", 0xFF29B6F6);
            LinearLayout card = card();
            for (int i = 0; i < matchItems.size(); i++) {
                if (i > 0) card.addView(divider(), dividerLp());
                card.addView(row(matchItems.get(i)), full(0));
            }
            body.addView(card, full(dp(8)));
        }

        // 3) الأخبار المثبتة
        if (newsItem != null) {
            hasContent = true;
            sectionHead("أخبار مثبتة", 0xFF00E676);
            LinearLayout card = card();
            card.addView(row(newsItem), full(0));
            body.addView(card, full(dp(8)));
        }

        // With nothing to show, the loading flag picks between the fetching card and the empty
        // card.
        if (!hasContent) {
            if (loading) {
                body.addView(emptyCard("بنجيب إشعاراتك...", ""), full(dp(20)));
            } else {
                body.addView(emptyCard("مفيش إشعارات",
                        "هتلاقي هنا رسائل الإدارة، وماتشات فرقك المفضلة، والأخبار المثبتة."),
                        full(dp(20)));
            }
        } else if (loading) {
            // لسه بنجيب ماتشات الفرق — منبّه خفيف تحت المتوفر
            TextView msg = tx("بنجيب ماتشات فرقك المفضلة...", 11.5f, 0xFF8A97B5, false);
            msg.setGravity(Gravity.CENTER);
            body.addView(msg, full(dp(12)));
        }

        // Applied after each rebuild because every child of body is newly created.
        ThemeKit.rtl(body);
    }

    /**
     * Section title row; the label bar takes all the width through weight 1.
     */
    private void sectionHead(String label, int dotColor) {
        LinearLayout row = hbox();
        View bar = titleBar(label, dotColor);
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        body.addView(row, full(dp(14)));
    }

    private View titleBar(String label, int dotColor) {
        LinearLayout row = hbox();
        View dot = new View(act);
        // The coloured accent is a 4 by 18 dp rounded bar placed before the label.
        dot.setBackground(ThemeKit.box(act, dotColor, 3, 0, 0));
        ThemeKit.rowAdd(row, dot, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        ThemeKit.rowAdd(row, tx(label, 15, 0xFFEAF0FF, true), wrapLp(), dp(8));
        return row;
    }

    /**
     * Rounded card that holds the rows of one section, separated by dividers.
     */
    private LinearLayout card() {
        LinearLayout c = vbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1f));
        c.setPadding(dp(14), dp(4), dp(14), dp(4));
        return c;
    }

    private View divider() {
        View d = new View(act);
        d.setBackgroundColor(0xFF1C2438);
        return d;
    }

    private LinearLayout.LayoutParams dividerLp() {
        // At least one pixel high, since one unit scaled by S can round down to zero on
        // low-density screens.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    }

    /**
     * Bordered placeholder card; the second line is added only when msg is non-empty.
     */
    private View emptyCard(String title, String msg) {
        LinearLayout c = vbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1f));
        c.setPadding(dp(18), dp(26), dp(18), dp(26));
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView head = tx(title, 16, 0xFFEAF0FF, true); head.setGravity(Gravity.CENTER);
        c.addView(head, full(0));
        if (msg.length() > 0) {
            TextView sub = tx(msg, 12.5f, 0xFF8A97B5, false);
            sub.setGravity(Gravity.CENTER); sub.setLineSpacing(dp(3), 1f);
            c.addView(sub, full(dp(8)));
        }
        return c;
    }

    /** الإشعار غير مقروء لو جديد عن آخر "تعليم كمقروء"؛ الأخبار المثبتة: مقروءة طالما نفس العنوان المحفوظ. */
    private boolean isUnread(Item it) {
        // Pinned news is unread unless its title equals the saved newsKey, whatever readAt holds.
        if (it.kind == 3) {
            String key = prefs().getString("newsKey", "");
            return !it.title.equals(key);
        }
        // Strictly greater: an item with unreadFrom 0, such as a notice without a start, is never
        // unread.
        return it.unreadFrom > readAt;
    }

    /** صف إشعار واحد: نقطة حالة (ملونة لو غير مقروء) + عنوان ونص + الوقت. */
    private View row(final Item it) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(12), 0, dp(12));

        boolean unread = isUnread(it);
        // نقطة حالة — ملونة لو غير مقروء، شفافة لو مقروء
        FrameLayout dotHolder = new FrameLayout(act);
        View dot = new View(act);
        // A read item gets colour 0, fully transparent, so the dot keeps its space and the rows
        // stay aligned.
        dot.setBackground(ThemeKit.box(act, unread ? 0xFF00E676 : 0, 4, 0, 0));
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.CENTER);
        dotHolder.addView(dot, dlp);
        r.addView(dotHolder, new LinearLayout.LayoutParams(dp(16), dp(16)));

        LinearLayout texts = vbox();
        TextView title = tx(it.title, 13.5f, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START); title.setMaxLines(2);
        texts.addView(title, full(0));
        if (it.sub.length() > 0) {
            TextView sub = tx(it.sub, 12, 0xFF8A97B5, false);
            sub.setGravity(Gravity.START); sub.setMaxLines(3); sub.setLineSpacing(dp(2), 1f);
            texts.addView(sub, full(dp(4)));
        }
        // الوقت / موعد المباراة
        String when = "";
        // Match rows use kickoff and other rows use at; a row with no positive time gets no time
        // line.
        if (it.kind == 2 && it.kickoff > 0) when = whenText(it.kickoff) + " · " + ThemeKit.arTime(it.kickoff);
        else if (it.at > 0) when = whenText(it.at) + " · " + ThemeKit.arTime(it.at);
        if (when.length() > 0) {
            // Match times use the same blue as their section dot, other times a muted grey.
            TextView t = tx(when, 11, it.kind == 2 ? 0xFF29B6F6 : 0xFF8A97B5, false);
            t.setGravity(Gravity.START);
            texts.addView(t, full(dp(4)));
        }
        ThemeKit.rowAdd(r, texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(10));

        // سهم الضغطة حسب نوع العنصر
        if (it.kind == 2) {
            TextView arr = tx("‹", 20, 0xFF8A97B5, false); // ‹ = سهم الفتح في RTL
            ThemeKit.rowAdd(r, arr, wrapLp(), 0);
        } else if (it.url.length() > 0) {
            TextView arr = tx("‹", 20, 0xFF8A97B5, false);
            ThemeKit.rowAdd(r, arr, wrapLp(), 0);
        }

        // الضغطة
        if (it.kind == 2 && it.matchId.length() > 0) {
            r.setClickable(true); ThemeKit.press(r);
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MatchDetailsScreen.show(act, it.matchId);
                }
            });
        } else if (it.url.length() > 0) {
            r.setClickable(true); ThemeKit.press(r);
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any failure to start the view intent, for example no app able to handle the
                    // link, shows a toast instead of crashing.
                    try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(it.url))); }
                    catch (Exception e) { ThemeKit.toast(act, "مش قادر أفتح الرابط"); }
                }
            });
        }
        return r;
    }

    /**
     * Returns today, tomorrow or yesterday when ThemeKit.sameDay matches now shifted by a day,
     * otherwise day/month in the default calendar; Calendar.MONTH starts at 0, hence the +1, so 5
     * March gives 5/3.
     */
    private String whenText(long ts) {
        long now = System.currentTimeMillis();
        if (ThemeKit.sameDay(ts, now)) return "النهاردة";
        if (ThemeKit.sameDay(ts, now + 24L * 60 * 60 * 1000)) return "بكرة";
        if (ThemeKit.sameDay(ts, now - 24L * 60 * 60 * 1000)) return "امبارح";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return ar(c.get(Calendar.DAY_OF_MONTH)) + "/" + ar(c.get(Calendar.MONTH) + 1);
    }
}
