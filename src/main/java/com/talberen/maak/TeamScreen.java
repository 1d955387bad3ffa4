/*
 * Shows a team page inside an existing Activity by swapping the window's content view for a view
 * tree built here, and puts the previous content view back on close. build() lays out the header,
 * the pull-to-refresh scroll area and the body, routes the back key through a proxy
 * Window.Callback, then calls load(). load() starts parallel HTTP GETs on background threads. Each
 * reply is posted to the main thread, stored under its index in got/answer, and passed to step(),
 * which builds the page skeleton once the team and squad replies are in, then requests standings,
 * then fills the position, results, fixtures and scorers slots. A generation counter drops replies
 * from earlier loads, and favourites are kept in a private SharedPreferences file keyed by team
 * id.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so every page comes from show(), which builds it at once. After that
 * the instance stays alive through the listeners, handler posts and window callback that capture
 * it.
 */
public class TeamScreen {

    // ══════════════════════════ إعدادات ثابتة ══════════════════════════

    private static final String BASE = "https://webws.365scores.com/web";

    // صور اللاعبين
    private static final String IMG_ATHLETE = "https://imagecache.365scores.com/image/upload/f_png,w_192,h_192,c_limit,q_auto:eco,dpr_2,r_max/v1/Athletes/";

    // التوقيت اللي هنطلب بيه
    private static String tzId() {
        // The device's default zone ID is sent as timezoneName on every request.
        String t = TimeZone.getDefault().getID();
        // Fixed-offset or oddly shaped IDs fall back to Africa/Cairo: anything under Etc/,
        // anything containing GMT or UTC, or anything that isn't two or three slash-separated
        // parts of letters, underscores and hyphens. For example "Etc/GMT+2" and "UTC" fall back,
        // while "America/Argentina/Buenos_Aires" matches the pattern and is sent unchanged.
        if (t == null || t.startsWith("Etc/") || t.indexOf("GMT") >= 0
                || t.indexOf("UTC") >= 0
                || !t.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) {
            return "Africa/Cairo";
        }
        return t;
    }

    // الصفحة أصغر شويه: كل المقاسات والخطوط بتتضرب في المعامل ده.
    private static final float uiScale = 0.9f;

    // ══════════════════════════ السياق والحالة ══════════════════════════

    private final Activity act;
    /**
     * Network threads, the back key hook and the toast timer all post through this main-looper
     * handler, so the page state below is only read and written on the main thread.
     */
    private final Handler  handler = new Handler(Looper.getMainLooper());

    private final int    teamId;
    /**
     * Starts as the name passed to show() (or "") and is replaced by the name in the team reply
     * when buildPage finds one; the hero and the stored favourite entry both use it.
     */
    private       String teamName;

    private FrameLayout root;
    /**
     * Holds the content's first child as it was before build(). close() reattaches it as the whole
     * content view and only restores anything when it is non-null.
     */
    private View        prev         = null;
    /**
     * The window callback in place before hookBack(); unhookBack() puts it back.
     */
    private Window.Callback origCb   = null;
    private boolean     hooked       = false;
    /**
     * Set once by close(). After that, back keys pass through to the saved callback, posted heart
     * refreshes are skipped and late fetch replies are dropped.
     */
    private boolean     closed       = false;
    /**
     * The one toast row currently attached to root, or null; note() and hideNote() keep at most
     * one at a time.
     */
    private View        toastView    = null;
    private ScrollView  scroll;
    private LinearLayout body;
    /**
     * Wraps scroll. Pulling calls load(), and step() or renderError() call done() to end the
     * refresh state.
     */
    private ThemeKit.PullLayout pull;
    /**
     * Created in hero(), so it stays null until the page is built; refreshHeart() checks for that.
     */
    private Heart heart;

    // أجزاء بتتملى بعد ما ردودها توصل
    private LinearLayout posSlot;
    /**
     * Each slot is a container made by buildPage() or hero() and cleared and refilled by its fill
     * method. Until the page is built they are null, and the fill methods return without drawing.
     */
    private LinearLayout resultsSlot;
    private LinearLayout fixturesSlot;
    private LinearLayout scorersSlot;

    // تحكم في مراحل التحميل
    private int     gen          = 0;      // رقم الجلسة الحالية — أي رد من جلسة قديمة يتجاهل
    /**
     * Guards the skeleton build in step() so it happens once per load, even though step() runs
     * after every reply.
     */
    private boolean pageBuilt    = false;
    private int     mainComp     = 0;      // الدوري الأساسي اللي الفريق بيلعب فيه
    /**
     * Holds the competition display name from the last successful fillPos().
     */
    private String  compName     = "";
    // حالة كل طلب: وصل ولا لأ، والرد نفسه (null لو فشل)
    private final boolean[] got    = new boolean[6];
    /**
     * Indexed by the T_ constants. An entry means something only once the matching got flag is
     * true; null then means the request threw, returned a non-200 status, or gave a body that
     * didn't parse.
     */
    private final JSONObject[] answer = new JSONObject[6];
    // كل جزء بيتملى مرة واحدة بس في الجلسة
    private boolean filledPos, filledResults, filledFixtures, filledScorers;
    // فهرس كل طلب في الـ got[] و الـ answer[]
    private static final int T_TEAM = 0, T_SQUADS = 1, T_STAND = 2, T_RESULTS = 3, T_FIXTURES = 4, T_SCORERS = 5;

    // ══════════════════════════ نقطة البداية ══════════════════════════

    private TeamScreen(Activity a, int id, String name) {
        // A null name becomes "" so later length checks never meet null.
        act       = a;
        teamId    = id;
        teamName  = (name == null) ? "" : name;
    }

    /**
     * With no name given, the hero and the favourite entry depend on the name in the team reply.
     * If that reply has none, the hero shows a generic label.
     */
    public static void show(Activity a, int id) { new TeamScreen(a, id, "").build(); }

    public static void show(Activity a, int id, String name) {
        new TeamScreen(a, id, name).build();
    }

    // ══════════════════════════ helpers ══════════════════════════

    private int dp(float v) { return ThemeKit.dp(act, v * uiScale); }

    // tx: نص بمقاس الصفحة
    private TextView tx(String s, float sp, int color, boolean bold) {
        // dp() multiplies every length by uiScale before converting, and text sizes get the same
        // scaling here, so a 15 sp title is passed on as 13.5 sp.
        return ThemeKit.text(act, s, sp * uiScale, color, bold);
    }

    /**
     * Full-width, wrap-height params with a per-call top margin. Almost every vertical child uses
     * them, so spacing between blocks is set where each child is added.
     */
    private LinearLayout.LayoutParams full(int topMargin) {
        LinearLayout.LayoutParams p =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = topMargin;
        return p;
    }

    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private static String ar(long n) { return ThemeKit.arNum(n); }

    /**
     * Skips an empty or null side: join("", "X") gives "X" and join("A", "B") gives "A · B". When
     * both sides are empty or null, b is returned as it is.
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) return b;
        if (b == null || b.length() == 0) return a;
        return a + " · " + b;
    }

    /**
     * Turns null into "" and trims, so callers can test length() directly.
     */
    private static String cleanName(String s) {
        return (s == null) ? "" : s.trim();
    }

    // ══════════════════════════ بناء الشاشة ══════════════════════════

    private void build() {
        final Activity a = act;
        ThemeKit.edgeToEdge(a);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only the first child is saved, and close() later makes that single view the whole
        // content view again.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);

        // Whenever the root's window turns visible, the heart is refreshed from storage through a
        // posted runnable, which is skipped once closed is set.
        root = new FrameLayout(a) {
            @Override public void onWindowVisibilityChanged(int v) {
                super.onWindowVisibilityChanged(v);
                if (v == VISIBLE) handler.post(new Runnable() {
                    @Override public void run() { if (!closed) refreshHeart(); }
                });
            }
        };
        // Added before the page, so it draws behind everything else in the FrameLayout.
        root.addView(new ThemeKit.Background(a, false),
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout page = vbox();

        // ── الهيدر ──
        LinearLayout header = hbox();
        // The top padding adds the status-bar height reported by ThemeKit so the header row sits
        // below it.
        header.setPadding(dp(20), ThemeKit.statusBarH(a) + dp(10), dp(20), 0);
        // زر الرجوع
        TextView back = tx("›", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true); ThemeKit.press(back);
        // The on-screen back arrow calls close() directly and doesn't go through the hooked window
        // callback.
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        ThemeKit.rowAdd(header, back, wrapLp(), 0);

        // العنوان الثابت فوق — اسم الفريق نفسه بيتحط تحت جوه الهيرو
        ThemeKit.rowAdd(header, tx("صفحة الفريق", 15, 0xFFEAF0FF, true), wrapLp(), 0);
        page.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── السكرول ──
        scroll = new ScrollView(a);
        // fillViewport lets short content, such as the spinner or the error box, still stretch
        // over the full scroll height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        body = vbox();
        // The bottom padding adds the navigation-bar height plus 24 so the last card can scroll
        // clear of it.
        body.setPadding(dp(20), dp(10), dp(20), ThemeKit.navBarH(a) + dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── pull التحديث ──
        pull = new ThemeKit.PullLayout(a, scroll);
        // A pull reloads everything through load(). Its gen bump makes any replies still in flight
        // from the earlier load get dropped.
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            @Override public void onRefresh() { load(); }
        });

        // Zero height with weight 1 gives the pull layout all the vertical space left under the
        // header.
        page.addView(pull, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(page, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Views added after this point, such as the body contents, slots and toasts, get their own
        // ThemeKit.rtl call where they are built.
        ThemeKit.rtl(root);
        // The content view is set before hookBack() and load(). load() starts with
        // renderLoading(), which needs body to exist already.
        a.setContentView(root);
        hookBack();
        load();
    }

    // ══════════════════════════ زر الرجوع / الغلق ══════════════════════════

    private void hookBack() {
        Window w = act.getWindow();
        origCb = w.getCallback();
        // With no callback to wrap, nothing is hooked, hooked stays false, and the back key
        // reaches the activity as usual.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        // Wraps the window's callback in a proxy so the back key reaches this screen before the
        // activity. Every other callback method is passed to the saved callback unchanged.
        Window.Callback cb = (Window.Callback) Proxy.newProxyInstance(
            Window.Callback.class.getClassLoader(),
            new Class[]{ Window.Callback.class },
            new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                    if ("dispatchKeyEvent".equals(m.getName())
                            && args != null && args.length == 1
                            && args[0] instanceof KeyEvent) {
                        KeyEvent ev = (KeyEvent) args[0];
                        // Back is consumed on both key down and key up, so the activity never sees
                        // either half. The close itself runs only on ACTION_UP, posted to the main
                        // thread. Once closed is set, back keys fall through to the saved
                        // callback again.
                        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                            if (ev.getAction() == KeyEvent.ACTION_UP) {
                                handler.post(new Runnable() {
                                    @Override public void run() { close(); }
                                });
                            }
                            return Boolean.TRUE;
                        }
                    }
                    // Unwrapping InvocationTargetException rethrows the saved callback's own
                    // exception instead of the reflection wrapper.
                    try { return m.invoke(orig, args); }
                    catch (InvocationTargetException e) { throw e.getCause(); }
                }
            });
        w.setCallback(cb);
        // Tells unhookBack() that the window currently holds the proxy and the saved callback has
        // to be put back.
        hooked = true;
    }

    private void unhookBack() {
        // The saved callback is restored only when the proxy was installed, and hooked is cleared
        // either way, so calling this twice does no harm.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    // ══════════════════════════ المفضلة + التوست ══════════════════════════
    // المفضلة بتتخزن محلياً في talberen_fav.

    private SharedPreferences prefs() {
        // Favourites share one private preferences file, so other code that reads talberen_fav
        // sees the same "t_<id>" keys.
        return act.getSharedPreferences("talberen_fav", Context.MODE_PRIVATE);
    }

    /**
     * Only the key's presence counts. For team 85 the key is "t_85", whatever JSON is stored under
     * it.
     */
    private boolean isFav() { return prefs().contains("t_" + teamId); }

    /**
     * Shows the stored state: favourites get the filled green heart, others the light outline.
     */
    private void refreshHeart() {
        if (heart != null) {
            boolean on = isFav();
            heart.setOn(on, on ? 0xFF00E676 : 0xFFEAF0FF);
        }
    }

    private void toggleFav() {
        // The new state is the opposite of what is stored now, so two quick taps add and then
        // remove.
        boolean nowFav = !isFav();
        SharedPreferences.Editor ed = prefs().edit();
        if (nowFav) {
            // Adding stores {"id","name"} as JSON. If building the object throws, a hand-written
            // JSON string with only the id is stored instead, so the key still exists.
            try {
                JSONObject f = new JSONObject();
                f.put("id", teamId);
                f.put("name", teamName);
                ed.putString("t_" + teamId, f.toString());
            } catch (Exception e) { ed.putString("t_" + teamId, "{\"id\":" + teamId + "}"); }
        } else {
            ed.remove("t_" + teamId);
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // isFav() inside refreshHeart() already sees the new state.
        ed.apply();
        refreshHeart();
        // لما الفريق يتضاف للمفضلة بنسجل حدث تحت admin/stats/favs (الشيل مش بيتسجل).
        if (nowFav) {
            try {
                JSONObject ev = new JSONObject();
                ev.put("teamId", teamId);
                ev.put("name", teamName);
                ev.put("at", System.currentTimeMillis());
                // Failures here are swallowed, so the local favourite and the toast don't depend
                // on the push succeeding.
                ThemeKit.FirebaseRest.dbPush(act, "admin/stats/favs", ev, null);
            } catch (Exception ignored) {}
        }
        note(nowFav ? "اتضاف للمفضلة" : "اتشال من المفضلة", true);
    }

    /**
     * Kept as a single instance so removeCallbacks() can cancel a pending hide when a new toast
     * replaces the old one or the toast is tapped.
     */
    private final Runnable toastHider = new Runnable() {
        @Override public void run() { hideNote(); }
    };

    private void hideNote() {
        // Cancels the timer so a tap-to-hide and the 2-second hide can't both run.
        handler.removeCallbacks(toastHider);
        final View v = toastView;
        // toastView is cleared before the fade-out starts. A note() shown during the fade
        // therefore doesn't remove the fading row, which removes itself when its animation ends.
        toastView = null;
        if (v != null && root != null) {
            v.animate().alpha(0f).translationY(dp(24)).setDuration(200)
             .withEndAction(new Runnable() { @Override public void run() {
                 if (root != null) root.removeView(v);
             }}).start();
        }
    }

    private void note(String msg, boolean good) {
        // Does nothing before build() has created root or while the activity is finishing.
        if (root == null || act.isFinishing()) return;
        handler.removeCallbacks(toastHider);
        // An existing toast is removed at once, without animation, so only the newest message
        // shows.
        if (toastView != null) { root.removeView(toastView); toastView = null; }

        final int accent = good ? 0xFF00E676 : 0xFFFF8A65;
        LinearLayout row = hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(ThemeKit.box(act, 0xFF1A2540, 22, accent, 1));
        row.setPadding(dp(12), dp(10), dp(18), dp(10));
        row.setClickable(true);
        row.setElevation(dp(8));

        // Draws a filled accent circle with a rounded check mark. The stroke is 11% of the width,
        // and the three check points are given as fractions of width and height, so the mark
        // scales with the 28×28 dp size.
        View dot = new View(act) {
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(accent);
                c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, fill);
                Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
                mark.setColor(0xFF06101F);
                mark.setStyle(Paint.Style.STROKE);
                mark.setStrokeCap(Paint.Cap.ROUND);
                mark.setStrokeJoin(Paint.Join.ROUND);
                mark.setStrokeWidth(w * 0.11f);
                Path ch = new Path();
                ch.moveTo(w * 0.28f, h * 0.52f);
                ch.lineTo(w * 0.44f, h * 0.67f);
                ch.lineTo(w * 0.73f, h * 0.35f);
                c.drawPath(ch, mark);
            }
        };
        ThemeKit.rowAdd(row, dot, new LinearLayout.LayoutParams(dp(28), dp(28)), 0);

        TextView t = tx(msg, 14, 0xFFEAF0FF, true);
        ThemeKit.rowAdd(row, t, wrapLp(), dp(10));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideNote(); }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dp(40);
        lp.leftMargin = dp(20); lp.rightMargin = dp(20);
        ThemeKit.rtl(row);
        // Starts fully transparent and 24 dp lower, slides up over 220 ms, and the hide is
        // scheduled 2000 ms later.
        row.setAlpha(0f);
        row.setTranslationY(dp(24));
        root.addView(row, lp);
        toastView = row;
        row.animate().alpha(1f).translationY(0).setDuration(220).start();
        handler.postDelayed(toastHider, 2000);
    }

    private void close() {
        // close() is idempotent, so the back arrow and the hooked back key can both call it. Fetch
        // threads aren't stopped; their replies are dropped through the closed check when they
        // arrive.
        if (closed) return;
        closed = true;
        // Unhooking first means the next back key reaches the activity's own callback.
        unhookBack();
        if (prev != null) {
            ViewGroup par = (ViewGroup) prev.getParent();
            // A view that still has a parent can't be set as content again, so prev is detached
            // from wherever it sits first.
            if (par != null) par.removeView(prev);
            act.setContentView(prev);
        }
    }

    // ══════════════════════════ تحميل البيانات ══════════════════════════

    private void load() {
        // ++gen gives this load a new number that every fetch carries. Both fetch delivery and
        // step() compare it with gen and drop replies from older loads.
        final int myGen = ++gen;
        pageBuilt = false; mainComp = 0;
        // All per-load state is reset before any request goes out, so a refresh starts over from
        // the spinner with no leftover replies or filled flags.
        for (int i = 0; i < got.length; i++) { got[i] = false; answer[i] = null; }
        filledPos = filledResults = filledFixtures = filledScorers = false;
        renderLoading();
        // الفريق (بيبني الهيدر، وبنعرف منه الدوري الأساسي) وقائمة اللاعبين.
        fetch(T_TEAM, "/competitors/?competitors=" + teamId + "&fullDetails=true", myGen);
        // The squad request runs alongside the team request. step() waits for both before building
        // anything.
        fetch(T_SQUADS, "/squads/?competitors=" + teamId,                myGen);
        // النتائج والماتشات الجاية والإحصائيات بتتطلب بالتوازي من الأول.
        // الترتيب بيتطلب بعدين لما نعرف الدوري الأساسي.
        fetch(T_RESULTS, "/games/results/?competitors=" + teamId,          myGen);
        // Standings aren't requested here because their URL needs mainComp, which comes from the
        // team reply.
        fetch(T_FIXTURES, "/games/fixtures/?competitors=" + teamId,         myGen);
        fetch(T_SCORERS, "/stats/?competitors=" + teamId,             myGen);
    }

    private interface Cb { void done(JSONObject data); }

    /**
     * Runs one GET on a fresh thread. The fixed query parameters are joined with "&" when path
     * already has a query, otherwise with "?". For example "/squads/?competitors=12" becomes BASE
     * + "/squads/?competitors=12&appTypeId=5&langId=27&timezoneName=" + tzId().
     */
    private void fetch(final int idx, final String path, final int myGen) {
        if (path == null) return;
        new Thread(new Runnable() {
            public void run() {
                JSONObject r = null;
                HttpURLConnection c = null;
                try {
                    String url = BASE + path + (path.indexOf('?') >= 0 ? "&" : "?")
                        + "appTypeId=5&langId=27&timezoneName=" + tzId();
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // 12 s to connect and 20 s per read, so a stalled server ends up as a failed
                    // (null) reply instead of a thread that never finishes.
                    c.setConnectTimeout(12000); c.setReadTimeout(20000);
                    c.setRequestMethod("GET");
                    c.setRequestProperty("Accept", "application/json");
                    // Only status 200 is read. Any other status leaves r null, the same as an
                    // exception.
                    if (c.getResponseCode() == 200) {
                        InputStream in = c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[8192]; int ln;
                        while ((ln = in.read(b)) > 0) bo.write(b, 0, ln);
                        in.close();
                        // The whole body is decoded as UTF-8 and parsed as a JSON object. A body
                        // that is an array or isn't JSON throws and is treated as a failure.
                        r = new JSONObject(bo.toString("UTF-8"));
                    }
                } catch (Exception e) {
                    // أي فشل بيتعامل كأنه رد فاضي
                } finally { if (c != null) c.disconnect(); }
                final JSONObject finalR = r;
                // The reply is delivered on the main thread and dropped if the page closed, the
                // activity is finishing, or a newer load started in the meantime.
                handler.post(new Runnable() { public void run() {
                    if (closed || act.isFinishing()) return;
                    if (myGen != gen) return;
                    // A null reply is stored too. got only means "finished", and the fill methods
                    // show a per-part retry row when the answer is null.
                    answer[idx] = finalR;
                    got[idx] = true;
                    step(myGen);
                }});
            }
        }).start();
    }

    // طلب الترتيب بعد ما نعرف الدوري الأساسي، أو نعتبره وصل لو الفريق ملوش دوري
    private void fetchStandings(int myGen) {
        // With no main competition, nothing is fetched. Standings are marked as arrived with a
        // null answer, and step() is called straight away so the waiting parts can fill.
        if (mainComp <= 0) {
            // فريق ملوش دوري أساسي — مفيش ترتيب نعرضه
            got[T_STAND] = true;
            step(myGen);
            return;
        }
        fetch(T_STAND, "/standings/?competitions=" + mainComp, myGen);
    }

    // الصفحة بتتبني لما رد الفريق والقائمة يوصلوا، وباقي الأجزاء بتتملى بعد ما الترتيب يوصل.
    private void step(int myGen) {
        // Called after every reply in any order, and safe to repeat: pageBuilt and the filled
        // flags make each part render once. If results arrive first, step() returns until team and
        // squads are in, and results are drawn only after standings arrive too.
        if (myGen != gen) return;
        if (!pageBuilt) {
            // ننتظر لحد ما الفريق والقائمة يوصلوا. فشل واحد منهم ميمنعش التاني.
            if (!got[T_TEAM] || !got[T_SQUADS]) return;
            // A single failure still builds the page. For example, if the team reply failed but
            // the squad one worked, mainComp is 0, the hero shows the generic label, and standings
            // count as arrived at once.
            if (answer[T_TEAM] == null && answer[T_SQUADS] == null) {
                // الاتنين فشلوا — رسالة خطأ واحدة شاملة
                renderError();
                return;
            }
            mainComp = mainCompOf(answer[T_TEAM]);
            buildPage(answer[T_TEAM], answer[T_SQUADS]);
            // pageBuilt is set before fetchStandings() because with no main competition it calls
            // step() synchronously, and that nested call must not enter the build branch again.
            pageBuilt = true;
            // نطلب الترتيب بعد ما عرفنا الدوري الأساسي
            if (!got[T_STAND]) fetchStandings(myGen);
        }
        // كل جزء بيتملى مرة واحدة بس، بعد ما الترتيب يوصل.
        if (got[T_STAND]) {
            // Standings are the gate for every slot, since got[T_STAND] only becomes true after
            // the page, and so every slot container, exists.
            if (!filledPos) { filledPos = true; fillPos(); }
            // Results, fixtures and scorers that arrived earlier wait here and are all drawn in
            // the same step() call once standings are in.
            if (got[T_RESULTS] && !filledResults) { filledResults = true; fillResults(); }
            if (got[T_FIXTURES] && !filledFixtures) { filledFixtures = true; fillFixtures(); }
            if (got[T_SCORERS] && !filledScorers) { filledScorers = true; fillScorers(); }
            // الـ pull يتوقف لما النتائج والماتشات والإحصائيات يوصلوا
            if (got[T_RESULTS] && got[T_FIXTURES] && got[T_SCORERS] && pull != null) pull.done();
        }
    }

    // الدوري الأساسي من رد الفريق نفسه
    private static int mainCompOf(JSONObject teamRoot) {
        // Reads competitors[0].mainCompetitionId. A missing reply, array, first entry or field
        // gives 0, which means "no main competition" everywhere else.
        if (teamRoot == null) return 0;
        JSONArray comps = teamRoot.optJSONArray("competitors");
        JSONObject comp = (comps == null) ? null : comps.optJSONObject(0);
        return (comp == null) ? 0 : comp.optInt("mainCompetitionId", 0);
    }

    // ══════════════════════════ رسم الحالات ══════════════════════════

    private void renderLoading() {
        // Replaces the whole body with a spinner. The slot fields still point at the old, now
        // detached containers until buildPage() makes new ones, and step() fills nothing before
        // then because got[T_STAND] stays false.
        body.removeAllViews();
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, dp(60), 0, 0);
        ProgressBar pb = new ProgressBar(act);
        pb.setIndeterminate(true);
        pb.setIndeterminateTintList(ColorStateList.valueOf(0xFF00E676));
        box.addView(pb, new LinearLayout.LayoutParams(dp(32), dp(32)));
        box.addView(tx("بنجيب بيانات الفريق...", 13, 0xFF8A97B5, false),
            full(dp(12)));
        body.addView(box, full(0));
        ThemeKit.rtl(body);
    }

    /**
     * Reached only when both the team and the squad requests failed. The retry button runs a full
     * load().
     */
    private void renderError() {
        body.removeAllViews();
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(20), dp(60), dp(20), 0);
        box.addView(tx("مش قادر أجيب بيانات الفريق", 17, 0xFFEAF0FF, true), full(0));
        box.addView(tx("اتأكد من الإنترنت وجرّب تاني", 13, 0xFF8A97B5, false),
            full(dp(6)));
        TextView retry = tx("حاول تاني", 14, 0xFF03200E, true);
        retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
        retry.setPadding(dp(26), dp(11), dp(26), dp(11));
        retry.setClickable(true); ThemeKit.press(retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        });
        LinearLayout.LayoutParams rp = wrapLp();
        rp.topMargin = dp(16);
        box.addView(retry, rp);
        body.addView(box, full(0));
        ThemeKit.rtl(body);
        // This path never gets to the pull.done() in step(), so the pull refresh is ended here.
        if (pull != null) pull.done();
    }

    // رسالة فاضية نظيفة لجزء معين جوه الكرت بتاعه
    private View emptyLine(String msg) {
        // Used both as a loading placeholder inside a slot and as the final "nothing to show"
        // line.
        TextView t = tx(msg, 12.5f, 0xFF8A97B5, false);
        t.setGravity(Gravity.START);
        t.setPadding(0, dp(12), 0, dp(12));
        return t;
    }

    // خطأ في جزء واحد بس مع زر إعادة المحاولة للجزء ده
    private View failLine(final int idx, final String what) {
        // Builds a row with a message and a retry link for one part.
        LinearLayout row = hbox();
        row.setPadding(0, dp(12), 0, dp(12));
        TextView t = tx("مش قادر أجيب " + what, 12.5f, 0xFF8A97B5, false);
        t.setGravity(Gravity.START);
        ThemeKit.rowAdd(row, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        TextView again = tx("حاول تاني", 12.5f, 0xFF00E676, true);
        again.setPadding(dp(8), dp(4), dp(8), dp(4));
        again.setClickable(true); ThemeKit.press(again);
        again.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Retry clears only this part's got/answer and filled flag, then fetches again under
            // the current gen so the reply is still accepted. step() then refills the slot, which
            // keeps showing this row until then.
            got[idx] = false;
            answer[idx] = null;
            // Standings retry goes through fetchStandings(), so it uses mainComp as it is now
            // instead of a fixed URL.
            if (idx == T_STAND) { filledPos = false; fetchStandings(gen); }
            else if (idx == T_RESULTS) { filledResults = false; fetch(T_RESULTS, "/games/results/?competitors=" + teamId, gen); }
            else if (idx == T_FIXTURES) { filledFixtures = false; fetch(T_FIXTURES, "/games/fixtures/?competitors=" + teamId, gen); }
            else if (idx == T_SCORERS) { filledScorers = false; fetch(T_SCORERS, "/stats/?competitors=" + teamId, gen); }
        }});
        ThemeKit.rowAdd(row, again, wrapLp(), 0);
        return row;
    }

    // ══════════════════════════ بناء الصفحة ══════════════════════════
    // الترتيب والنتائج والماتشات والهدافين بيتملوا بعدين جوه خاناتهم اللي انحجزت دلوقتي

    private void buildPage(JSONObject teamRoot, JSONObject squadsRoot) {
        // The spinner or error box is cleared. Every section below is rebuilt, and the slot fields
        // are pointed at the new containers.
        body.removeAllViews();

        // اسم الفريق والدولة من رد الفريق
        JSONObject team = null;
        JSONArray comps = (teamRoot == null) ? null : teamRoot.optJSONArray("competitors");
        // Team details come only from the first entry of competitors. With no entry, the stored
        // name stays and no country is looked up.
        if (comps != null) team = comps.optJSONObject(0);
        if (team != null) {
            String n = cleanName(team.optString("name"));
            if (n.length() > 0) {
                teamName = n;
                // لو الفريق ده مفضل قبل كده، نحدّث اسمه في المفضلة
                if (prefs().contains("t_" + teamId)) {
                    try {
                        JSONObject f = new JSONObject();
                        f.put("id", teamId);
                        f.put("name", teamName);
                        prefs().edit().putString("t_" + teamId, f.toString()).apply();
                    } catch (Exception ignored) {}
                }
            }
        }
        String country = "";
        // The team's countryId is matched against the ids in the reply's countries array and the
        // first match wins. With no match, country stays "" and the hero leaves out the country
        // line.
        if (teamRoot != null && team != null) {
            JSONArray countries = teamRoot.optJSONArray("countries");
            int cid = team.optInt("countryId", 0);
            if (countries != null) {
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject co = countries.optJSONObject(i);
                    if (co != null && co.optInt("id", 0) == cid) {
                        country = cleanName(co.optString("name"));
                        break;
                    }
                }
            }
        }

        body.addView(hero(country), full(0));
        // The heart was just created in its default outline state, so it is synced with storage
        // straight away.
        refreshHeart();

        // ── آخر النتائج ──
        sectionHead("آخر النتائج", 0xFF29B6F6);
        // Results, fixtures and scorers get cards with placeholder text now. Their fill methods
        // clear that text and draw the real rows later.
        LinearLayout resc = card();
        resultsSlot = resc;
        resc.addView(emptyLine("بنجيب النتائج..."), full(0));
        body.addView(resc, full(0));

        // ── الماتشات الجاية ──
        sectionHead("الماتشات الجاية", 0xFF00E676);
        LinearLayout fixc = card();
        fixturesSlot = fixc;
        fixc.addView(emptyLine("بنجيب الماتشات..."), full(0));
        body.addView(fixc, full(0));

        // ── قائمة الفريق ──
        List<Group> squad = groups(squadsRoot);
        sectionHead("قائمة الفريق", 0xFF29B6F6);
        // The squad is drawn immediately from its reply. A failed or empty squad reply shows one
        // card with a notice and no retry.
        if (squad.size() == 0) {
            LinearLayout c = card();
            c.addView(emptyLine("قائمة الفريق مش متاحة دلوقتي"), full(0));
            body.addView(c, full(0));
        } else {
            for (int i = 0; i < squad.size(); i++) {
                body.addView(squadCard(squad.get(i)),
                    full(dp(10)));
            }
        }

        // ── هدافين الفريق ──
        sectionHead("هدافين الفريق", 0xFF00E676);
        LinearLayout statsc = card();
        scorersSlot = statsc;
        statsc.addView(emptyLine("بنجيب الهدافين..."), full(0));
        body.addView(statsc, full(0));
        ThemeKit.rtl(body);
    }

    // ══════════════════════════ الهيرو (شعار واسم الفريق) ══════════════════════════

    private View hero(String country) {
        // Shows crest, name, optional country and the favourite toggle in one row, with the
        // position slot under them.
        LinearLayout hero = vbox();
        hero.setBackground(ThemeKit.box(act, 0xFF131C30, 24, 0xFF1C2438, 1));
        hero.setPadding(dp(16), dp(16), dp(16), dp(12));

        LinearLayout hRow = hbox();

        // شعار الفريق
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act,
            Math.round(60 * uiScale));
        // The crest size is scaled by uiScale like everything else: Math.round(60 × 0.9) gives 54.
        crest.set(teamName, "", "", ThemeKit.Scores365.logo(teamId));
        hRow.addView(crest, new LinearLayout.LayoutParams(dp(60), dp(60)));

        // الاسم والدولة
        LinearLayout info = vbox();
        TextView tn = tx(teamName.length() > 0 ? teamName : "الفريق",
            18, 0xFFEAF0FF, true);
        tn.setGravity(Gravity.START);
        info.addView(tn, full(0));
        if (country.length() > 0) {
            TextView tc = tx(country, 12.5f, 0xFF8A97B5, false);
            tc.setGravity(Gravity.START);
            info.addView(tc, full(dp(5)));
        }
        ThemeKit.rowAdd(hRow, info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(14));

        // ── زر المفضلة ──
        FrameLayout fav = new FrameLayout(act);
        fav.setBackground(ThemeKit.box(act, 0xFF1A2540, 12, 0xFF1C2438, 1));
        fav.setClickable(true); ThemeKit.press(fav);
        // Starts in the outline colour. buildPage() calls refreshHeart() right after hero()
        // returns to show the stored state.
        heart = new Heart(act, 0xFFEAF0FF);
        fav.addView(heart, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        fav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleFav(); }
        });
        ThemeKit.rowAdd(hRow, fav, new LinearLayout.LayoutParams(dp(38), dp(38)), dp(10));
        hero.addView(hRow, full(0));

        // ترتيب الفريق بيتملى بعدين لما الترتيب يوصل
        posSlot = vbox();
        // Empty until fillPos() runs. fillPos() either hides it, shows a failure or empty line, or
        // adds a divider and a clickable standings row.
        hero.addView(posSlot, full(dp(4)));
        return hero;
    }

    // ══════════════════════════ عناصر مشتركة ══════════════════════════

    // عنوان قسم بنفس الستايل في كل الأقسام
    private void sectionHead(String t, int color) {
        // Every section title sits in its own full-width row with a 20 dp top margin, so the
        // spacing between sections is the same everywhere.
        LinearLayout row = hbox();
        ThemeKit.rowAdd(row, titleBar(t, color),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        body.addView(row, full(dp(20)));
    }

    // titleBar: شريط صغير ملوّن قدام عنوان القسم
    private View titleBar(String text, int color) {
        LinearLayout row = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, color, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        ThemeKit.rowAdd(row, tx(text, 15, 0xFFEAF0FF, true), wrapLp(), dp(8));
        return row;
    }

    /**
     * The shared card look for slots, the squad notice and squad groups. Vertical padding is small
     * because the rows inside carry their own.
     */
    private LinearLayout card() {
        LinearLayout c = vbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        c.setPadding(dp(14), dp(4), dp(14), dp(4));
        return c;
    }

    private View divider() {
        View v = new View(act);
        v.setBackgroundColor(0xFF1C2438);
        return v;
    }

    private LinearLayout.LayoutParams dividerLp() {
        // At least one pixel tall whatever dp(1) returns, so dividers never vanish.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    }

    // ══════════════════════════ موضع الفريق في الدوري ══════════════════════════

    private static class Pos {
        /**
         * -1 means "not found" for both position and points.
         */
        int position = -1; int points = -1;
        String comp = ""; int compId = 0;
    }

    private void fillPos() {
        if (posSlot == null) return;
        posSlot.removeAllViews();
        JSONObject root = answer[T_STAND];
        // فريق من غير دوري أساسي — الخط كله بيتخفى
        if (mainComp <= 0) { posSlot.setVisibility(View.GONE); return; }
        posSlot.setVisibility(View.VISIBLE);
        if (root == null) {
            // فشل الترتيب بس — باقي الصفحة مش متأثرة
            posSlot.addView(failLine(T_STAND, "ترتيب الفريق"), full(0));
            ThemeKit.rtl(posSlot);
            return;
        }

        Pos pos = parsePos(root);
        // A missing first table, or one with no display name, counts as "no standings for this
        // team" instead of a failure.
        if (pos == null || pos.comp.length() == 0) {
            posSlot.addView(emptyLine("مفيش ترتيب متاح للفريق"), full(0));
            ThemeKit.rtl(posSlot);
            return;
        }

        compName = pos.comp;
        // خط فصل + اسم الدوري والمركز؛ الضغط على الصف بيفتح الترتيب كامل
        posSlot.addView(divider(), dividerLp());
        LinearLayout prow = hbox();
        prow.setPadding(0, dp(10), 0, dp(2));
        prow.setClickable(true); ThemeKit.press(prow);
        prow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The whole row opens the full standings for mainComp, checked again in case it is 0.
            if (mainComp > 0) StandingsScreen.show(act, mainComp);
        }});

        LinearLayout txt = vbox();
        TextView tc = tx(pos.comp, 13.5f, 0xFFEAF0FF, true);
        tc.setGravity(Gravity.START);
        txt.addView(tc, full(0));
        String line = "";
        // Each part is added only when known. Position 3 with 45 points joins "المركز " + ar(3)
        // and ar(45) + " نقطة" with a dot. A team missing from the rows keeps -1 for both, so no
        // second line is shown.
        if (pos.position > 0) line = join(line, "المركز " + ar(pos.position));
        if (pos.points >= 0)  line = join(line, ar(pos.points) + " نقطة");
        if (line.length() > 0) {
            TextView td = tx(line, 12, 0xFF00E676, false);
            td.setGravity(Gravity.START);
            txt.addView(td, full(dp(4)));
        }
        ThemeKit.rowAdd(prow, txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);

        ThemeKit.rowAdd(prow, tx("‹", 20, 0xFF8A97B5, false), wrapLp(), dp(6));

        posSlot.addView(prow, full(0));
        ThemeKit.rtl(posSlot);
    }

    private Pos parsePos(JSONObject root) {
        // Only the first standings table is read. The team's row is found by competitor id, and
        // points are read as a double and rounded.
        JSONArray arr = root.optJSONArray("standings");
        JSONObject comp = (arr == null) ? null : arr.optJSONObject(0);
        if (comp == null) return null;
        Pos p = new Pos();
        p.compId   = comp.optInt("competitionId", 0);
        p.comp     = cleanName(comp.optString("displayName"));
        JSONArray rows = comp.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                JSONObject competitor = (row == null) ? null : row.optJSONObject("competitor");
                if (competitor == null || competitor.optInt("id", 0) != teamId) continue;
                p.position = row.optInt("position", 0);
                p.points = (int) Math.round(row.optDouble("points", -1));
                break;
            }
        }
        return p;
    }

    // ══════════════════════════ النتائج / الماتشات الجاية ══════════════════════════

    private static class GameRow {
        int id; long time; String comp = "";
        String home = ""; String away = "";
        /**
         * hs and as are -1 when the reply has no score for that side.
         */
        int hs; int as; boolean done;
    }

    /**
     * Shows a retry row on failure, an empty line when no usable games come back, or up to five
     * game rows split by dividers.
     */
    private void fillResults() {
        if (resultsSlot == null) return;
        resultsSlot.removeAllViews();
        JSONObject root = answer[T_RESULTS];
        if (root == null) {
            resultsSlot.addView(failLine(T_RESULTS, "النتائج"), full(0));
            ThemeKit.rtl(resultsSlot);
            return;
        }
        List<GameRow> rows = games(root, true);
        if (rows.size() == 0) {
            resultsSlot.addView(emptyLine("مفيش نتايج لسه"), full(0));
            ThemeKit.rtl(resultsSlot);
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) resultsSlot.addView(divider(), dividerLp());
            resultsSlot.addView(gameRow(rows.get(i), true), full(0));
        }
        ThemeKit.rtl(resultsSlot);
    }

    /**
     * Same three outcomes as fillResults(), except that games() drops games with statusGroup 4.
     */
    private void fillFixtures() {
        if (fixturesSlot == null) return;
        fixturesSlot.removeAllViews();
        JSONObject root = answer[T_FIXTURES];
        if (root == null) {
            fixturesSlot.addView(failLine(T_FIXTURES, "الماتشات الجاية"), full(0));
            ThemeKit.rtl(fixturesSlot);
            return;
        }
        List<GameRow> rows = games(root, false);
        if (rows.size() == 0) {
            fixturesSlot.addView(emptyLine("مفيش ماتشات جاية"), full(0));
            ThemeKit.rtl(fixturesSlot);
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) fixturesSlot.addView(divider(), dividerLp());
            fixturesSlot.addView(gameRow(rows.get(i), false), full(0));
        }
        ThemeKit.rtl(fixturesSlot);
    }

    // keepDone: في النتائج بنسيب الماتشات اللي حالتها 4، وفي الماتشات الجاية بنشيلها. أقصى حاجة 5 ماتشات.
    private static List<GameRow> games(JSONObject root, boolean keepDone) {
        // Takes up to five games in reply order. Entries missing a game object or either
        // competitor are skipped, and the cap counts only games that are kept. In fixtures mode,
        // for example, if the first two games have statusGroup 4, the next five valid games are
        // shown.
        List<GameRow> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray("games");
        if (arr == null) return out;
        for (int i = 0; i < arr.length() && out.size() < 5; i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            JSONObject h = g.optJSONObject("homeCompetitor");
            JSONObject a = g.optJSONObject("awayCompetitor");
            if (h == null || a == null) continue;
            GameRow r = new GameRow();
            r.id   = g.optInt("id", 0);
            r.comp = cleanName(g.optString("competitionDisplayName"));
            r.time = ThemeKit.parseIso(g.optString("startTime"));
            r.home = cleanName(h.optString("name"));
            r.away = cleanName(a.optString("name"));
            int sg = g.optInt("statusGroup", 0);
            // Set from statusGroup 3 or 4, but the row layout is chosen by the caller's flag.
            r.done = (sg == 3 || sg == 4);
            r.hs = (int) Math.round(h.optDouble("score", -1));
            r.as = (int) Math.round(a.optDouble("score", -1));
            if (!keepDone && sg == 4) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * The done argument is true for results and false for fixtures. It sets what goes in the 64 dp
     * middle column between the two weighted team names.
     */
    private View gameRow(final GameRow g, boolean done) {
        LinearLayout gc = vbox();
        gc.setPadding(0, dp(10), 0, dp(10));

        LinearLayout top = hbox();
        TextView tc = tx(g.comp, 11.5f, 0xFF8A97B5, false);
        tc.setGravity(Gravity.START);
        ThemeKit.rowAdd(top, tc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        ThemeKit.rowAdd(top, tx(when(g.time), 11, 0xFF8A97B5, false), wrapLp(), 0);
        gc.addView(top, full(0));

        LinearLayout mid = hbox();
        TextView th = tx(g.home, 12.5f, 0xFFEAF0FF, true);
        th.setGravity(Gravity.START);
        TextView ta = tx(g.away, 12.5f, 0xFFEAF0FF, true);
        ta.setGravity(Gravity.END);
        String score; int sc = 0xFF8A97B5;
        if (done) {
            // A score is shown only when both sides have one, with the number of home-team goals
            // first. A finished game with no scores shows "انتهت", and upcoming games show the
            // kick-off time from ThemeKit.arTime.
            if (g.hs >= 0 && g.as >= 0) { score = ar(g.hs) + " - " + ar(g.as); sc = 0xFFEAF0FF; }
            else score = "انتهت";
        } else score = ThemeKit.arTime(g.time);
        TextView sb = tx(score, done ? 14 : 12.5f, sc, true);
        sb.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(mid, th, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        ThemeKit.rowAdd(mid, sb, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT), dp(6));
        ThemeKit.rowAdd(mid, ta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(6));
        gc.addView(mid, full(dp(6)));

        gc.setClickable(true); ThemeKit.press(gc);
        gc.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Opens match details only for a positive game id; rows without an id do nothing when
            // tapped.
            if (g.id > 0) MatchDetailsScreen.show(act, String.valueOf(g.id));
        }});
        return gc;
    }

    /**
     * Gives "today", "tomorrow" or "yesterday" by comparing t with now and with now ± 24 h through
     * ThemeKit.sameDay. Any other date becomes day/month in the default Calendar zone: 7 March
     * gives ar(7) + "/" + ar(3).
     */
    private String when(long t) {
        long now = System.currentTimeMillis();
        if (ThemeKit.sameDay(t, now)) return "النهاردة";
        if (ThemeKit.sameDay(t, now + 24L * 3600_000)) return "بكرة";
        if (ThemeKit.sameDay(t, now - 24L * 3600_000)) return "امبارح";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Calendar.MONTH counts from 0, so 1 is added.
        return ar(c.get(Calendar.DAY_OF_MONTH)) + "/" + ar(c.get(Calendar.MONTH) + 1);
    }

    // ══════════════════════════ قائمة الفريق ══════════════════════════

    private static class Group {
        /**
         * One squad position holding its players. The title comes from the position's title, or
         * its name when the title is empty.
         */
        int id; String title = ""; List<Player> players = new ArrayList<>();
    }

    private static class Player {
        /**
         * num is 0 when the reply has no jersey number.
         */
        int id; String name = ""; int num; String role = "";
    }

    /**
     * Only the first squad in the reply is read, and positions flagged isStaff are left out. If
     * two positions share an id, the later one replaces the earlier in byId.
     */
    private List<Group> groups(JSONObject root) {
        List<Group> out = new ArrayList<>();
        JSONArray squads = (root == null) ? null : root.optJSONArray("squads");
        JSONObject squad = (squads == null) ? null : squads.optJSONObject(0);
        if (squad == null) return out;
        JSONArray gPos = squad.optJSONArray("positions");
        Map<Integer, Group> byId = new HashMap<>();
        if (gPos != null) for (int i = 0; i < gPos.length(); i++) {
            JSONObject p = gPos.optJSONObject(i);
            if (p == null || p.optBoolean("isStaff", false)) continue;
            Group g = new Group();
            g.id = p.optInt("id", 0);
            g.title = cleanName(p.optString("title"));
            if (g.title.length() == 0) g.title = cleanName(p.optString("name"));
            byId.put(g.id, g);
        }
        JSONArray athletes = squad.optJSONArray("athletes");
        if (athletes != null) for (int i = 0; i < athletes.length(); i++) {
            JSONObject a = athletes.optJSONObject(i);
            if (a == null) continue;
            JSONObject pos = a.optJSONObject("position");
            // Players are attached by position id. Players with no position, or with a staff or
            // unknown position, find no group and are dropped, and so are players without a name.
            Group g = byId.get(pos == null ? -1 : pos.optInt("id", 0));
            if (g == null) continue;
            Player pl = new Player();
            pl.id = a.optInt("id", 0);
            pl.name = cleanName(a.optString("name"));
            pl.num  = a.optInt("jerseyNum", 0);
            JSONObject fr = a.optJSONObject("formationPosition");
            pl.role = (fr == null) ? "" : cleanName(fr.optString("name"));
            if (pl.name.length() != 0) g.players.add(pl);
        }
        List<Integer> ids = new ArrayList<>(byId.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override public int compare(Integer a, Integer b) {
                // Groups are shown in ascending position-id order, and groups left with no players
                // are dropped below.
                return a < b ? -1 : (a > b ? 1 : 0);
            }
        });
        for (int i = 0; i < ids.size(); i++) {
            Group g = byId.get(ids.get(i));
            if (g == null || g.players.size() == 0) continue;
            Collections.sort(g.players, new Comparator<Player>() {
                @Override public int compare(Player a, Player b) {
                    // A number of 0 or less sorts as 999, so unnumbered players go last. Numbers
                    // 10, 0 and 1 end up as 1, 10, then the unnumbered player. Equal numbers are
                    // ordered by name.
                    int na = a.num > 0 ? a.num : 999;
                    int nb = b.num > 0 ? b.num : 999;
                    return na != nb ? (na < nb ? -1 : 1) : a.name.compareTo(b.name);
                }
            });
            out.add(g);
        }
        return out;
    }

    private View squadCard(Group g) {
        LinearLayout box = card();
        // The header shows the group title followed by its player count.
        TextView head = tx(g.title + "  " + ar(g.players.size()), 12, 0xFF8A97B5, true);
        head.setGravity(Gravity.START);
        head.setPadding(0, dp(12), 0, dp(6));
        box.addView(head, full(0));
        for (int i = 0; i < g.players.size(); i++) {
            // A divider goes before every player, including the first, so the header is separated
            // from the list too.
            box.addView(divider(), dividerLp());
            box.addView(playerRow(g.players.get(i)), full(0));
        }
        return box;
    }

    private View playerRow(final Player p) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(9), 0, dp(9));

        // شارة رقم القميص
        LinearLayout badge = new LinearLayout(act);
        badge.setOrientation(LinearLayout.VERTICAL);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(ThemeKit.box(act, 0xFF1A2540, 10, 0xFF1C2438, 1));
        // "-" stands in for a missing jersey number.
        TextView num = tx(p.num > 0 ? ar(p.num) : "-", 12, 0xFF00E676, true);
        num.setGravity(Gravity.CENTER);
        badge.addView(num, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rowAdd(r, badge, new LinearLayout.LayoutParams(dp(30), dp(30)), 0);

        LinearLayout info = vbox();
        TextView tn = tx(p.name, 13.5f, 0xFFEAF0FF, true);
        tn.setGravity(Gravity.START);
        info.addView(tn, full(0));
        if (p.role.length() > 0) {
            TextView tr = tx(p.role, 11, 0xFF8A97B5, false);
            tr.setGravity(Gravity.START);
            info.addView(tr, full(dp(3)));
        }
        ThemeKit.rowAdd(r, info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(10));
        ThemeKit.rowAdd(r, tx("‹", 18, 0xFF8A97B5, false), wrapLp(), dp(4));

        r.setClickable(true); ThemeKit.press(r);
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the player screen only for a positive athlete id.
                if (p.id > 0) PlayerScreen.show(act, p.id);
            }
        });
        return r;
    }

    // ══════════════════════════ إحصائيات لاعبي الفريق ══════════════════════════

    private static class Scorer {
        /**
         * assists stays -1 when the assists table has no usable value for the player; the row then
         * shows no assists line.
         */
        int id; String name = ""; int goals; int assists = -1;
    }

    // جداول إحصائيات اللاعبين: stats.athletesStats.tables أو stats.athletesStats مباشرة
    private static JSONArray tablesOf(JSONObject root) {
        // Handles both reply shapes from the existing note and returns null when stats or the
        // tables array are missing.
        JSONObject s = root.optJSONObject("stats");
        if (s == null) return null;
        JSONObject a = s.optJSONObject("athletesStats");
        return (a != null) ? a.optJSONArray("tables") : s.optJSONArray("athletesStats");
    }

    /**
     * Returns the first table whose id matches, or null.
     */
    private static JSONObject tableById(JSONObject root, int id) {
        JSONArray tables = tablesOf(root);
        if (tables != null) for (int i = 0; i < tables.length(); i++) {
            JSONObject t = tables.optJSONObject(i);
            if (t != null && t.optInt("id", 0) == id) return t;
        }
        return null;
    }

    // قيمة الإحصائية بنوع معيّن من صف، أو -1 لو مش موجودة أو مش رقم.
    private static int statOf(JSONObject row, int typeId) {
        // Only the first column of the requested type is read. Its string value is parsed as a
        // double and rounded, so "7.0" gives 7. A missing or non-numeric value gives -1 without
        // checking any later columns.
        JSONArray cols = row.optJSONArray("stats");
        if (cols != null) for (int j = 0; j < cols.length(); j++) {
            JSONObject st = cols.optJSONObject(j);
            if (st == null || st.optInt("typeId", 0) != typeId) continue;
            try {
                return (int) Math.round(Double.parseDouble(st.optString("value").trim()));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Goals come from stat type 1 in table 1, and assists from stat type 2 in table 3, keyed by
     * entity id. With no goal table or no rows, the list is empty.
     */
    private List<Scorer> scorers(JSONObject root) {
        List<Scorer> out = new ArrayList<>();
        JSONObject goals = tableById(root, 1);
        JSONArray gRows = goals == null ? null : goals.optJSONArray("rows");
        if (gRows == null) return out;
        // التمريرات الحاسمة entityId -> عدد
        Map<Integer, Integer> assists = new HashMap<>();
        JSONObject ast = tableById(root, 3);
        JSONArray aRows = ast == null ? null : ast.optJSONArray("rows");
        if (aRows != null) for (int i = 0; i < aRows.length(); i++) {
            JSONObject r = aRows.optJSONObject(i);
            JSONObject en = r == null ? null : r.optJSONObject("entity");
            if (en == null) continue;
            int n = statOf(r, 2);
            // Only non-negative assist values are stored, so a player with no stored value keeps
            // assists at -1.
            if (n >= 0) assists.put(en.optInt("id", 0), n);
        }
        for (int i = 0; i < gRows.length() && out.size() < 5; i++) {
            JSONObject r = gRows.optJSONObject(i);
            JSONObject en = r == null ? null : r.optJSONObject("entity");
            if (en == null) continue;
            int comp = en.optInt("competitorId", 0);
            // Rows belonging to another positive competitor id are skipped, while a competitorId
            // of 0 or a missing one is kept. At most five players are taken, in table order.
            if (comp > 0 && comp != teamId) continue;
            int n = statOf(r, 1);
            // Zero, negative or unparseable goal counts drop the row, so the slot can end up empty
            // even when the table has rows.
            if (n <= 0) continue;
            Scorer s = new Scorer();
            s.id = en.optInt("id", 0);
            s.name = cleanName(en.optString("name"));
            // Uses shortName when the entity has no name.
            if (s.name.length() == 0) s.name = cleanName(en.optString("shortName"));
            s.goals = n;
            Integer a = assists.get(s.id);
            if (a != null) s.assists = a;
            out.add(s);
        }
        return out;
    }

private void fillScorers() {
    if (scorersSlot == null) return;
    // Shows a retry row on failure, an empty notice when no player has goals, or a header row
    // followed by up to five scorer rows.
    scorersSlot.removeAllViews();
    JSONObject root = answer[T_SCORERS];
    if (root == null) {
        scorersSlot.addView(failLine(T_SCORERS, "هدافين الفريق"), full(0));
        ThemeKit.rtl(scorersSlot);
        return;
    }
    List<Scorer> list = scorers(root);
    if (list.size() == 0) {
        scorersSlot.addView(emptyLine("مفيش أهداف مسجلة للفريق لسه"), full(0));
        ThemeKit.rtl(scorersSlot);
        return;
    }
    // رأس الجدول
    LinearLayout head = hbox();
    TextView ph = tx("اللاعب", 11.5f, 0xFF8A97B5, false);
    ph.setGravity(Gravity.START);
    // The 44 dp start margin is the 34 dp avatar plus its 10 dp gap, so "اللاعب" lines up with the
    // names below.
    ThemeKit.rowAdd(head, ph, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(44));
    // The 38 dp goals header matches the goals column width in scorerRow().
    ThemeKit.rowAdd(head, tx("أهداف", 11.5f, 0xFF8A97B5, false), new LinearLayout.LayoutParams(dp(38), ViewGroup.LayoutParams.WRAP_CONTENT), 0);
    head.setPadding(0, dp(12), 0, dp(4));
    scorersSlot.addView(head, full(0));
    // A divider follows the header, then one goes between each pair of rows.
    scorersSlot.addView(divider(), dividerLp());
    for (int i = 0; i < list.size(); i++) {
        if (i > 0) scorersSlot.addView(divider(), dividerLp());
        scorersSlot.addView(scorerRow(list.get(i)), full(0));
    }
    ThemeKit.rtl(scorersSlot);
}

    private View scorerRow(final Scorer s) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(9), 0, dp(9));

        // A circular background shows until the image loads.
        ImageView av = new ImageView(act);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF16263F);
        av.setBackground(circle);
        // The image URL is IMG_ATHLETE with the athlete id appended, and it is requested only for
        // a positive id.
        if (s.id > 0) ThemeKit.loadImage(act, IMG_ATHLETE + s.id, av);
        ThemeKit.rowAdd(r, av, new LinearLayout.LayoutParams(dp(34), dp(34)), 0);

        LinearLayout info = vbox();
        TextView tn = tx(s.name, 13.5f, 0xFFEAF0FF, true);
        tn.setGravity(Gravity.START);
        info.addView(tn, full(0));
        // The assists line is shown only when an assist value was found, even if it is 0.
        String sub = (s.assists >= 0) ? ("صناعة " + ar(s.assists)) : "";
        if (sub.length() > 0) {
            TextView ts = tx(sub, 11, 0xFF8A97B5, false);
            ts.setGravity(Gravity.START);
            info.addView(ts, full(dp(3)));
        }
        ThemeKit.rowAdd(r, info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(10));

        TextView tg = tx(ar(s.goals), 16, 0xFF00E676, true);
        ThemeKit.rowAdd(r, tg, new LinearLayout.LayoutParams(dp(38), ViewGroup.LayoutParams.WRAP_CONTENT), 0);

        r.setClickable(true); ThemeKit.press(r);
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the player screen only for a positive athlete id.
                if (s.id > 0) PlayerScreen.show(act, s.id);
            }
        });
        return r;
    }

    // أيقونة القلب بتاعة المفضلة: مفرغة أو مليانة
    private static class Heart extends View {
        /**
         * One Paint reused for every draw; cap and join are set once in the constructor.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color; private boolean on;
        Heart(Context c, int color) {
            super(c); this.color = color;
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * Stores the state and colour and invalidates the view, so the next draw uses both.
         */
        void setOn(boolean on, int color) { this.on = on; this.color = color; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            // Draws inside the largest centred square of side s, with every point given as a
            // fraction of s: from the bottom tip, two curves up the left lobe to the centre dip,
            // then two down the right lobe back to the tip. The stroke is 9% of s. On fills and
            // strokes the shape; off only strokes its outline.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            float lx = (w - s) / 2f, ly = (h - s) / 2f;
            p.setColor(color);
            p.setStrokeWidth(s * 0.09f);
            Path path = new Path();
            path.moveTo(lx + s * 0.5f, ly + s * 0.86f);
            path.cubicTo(lx + s * 0.05f, ly + s * 0.55f,
                       lx + s * 0.05f, ly + s * 0.15f,
                       lx + s * 0.3f,  ly + s * 0.15f);
            path.cubicTo(lx + s * 0.42f, ly + s * 0.15f,
                       lx + s * 0.5f,  ly + s * 0.24f,
                       lx + s * 0.5f,  ly + s * 0.32f);
            path.cubicTo(lx + s * 0.5f,  ly + s * 0.24f,
                       lx + s * 0.58f, ly + s * 0.15f,
                       lx + s * 0.7f,  ly + s * 0.15f);
            path.cubicTo(lx + s * 0.95f, ly + s * 0.15f,
                       lx + s * 0.95f, ly + s * 0.55f,
                       lx + s * 0.5f,  ly + s * 0.86f);
            path.close();
            p.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            c.drawPath(path, p);
        }
    }

}
