/*
 * Builds and runs a full-screen match detail view in code. It appears either as the activity's own
 * content or on top of a screen already showing in the same activity, and that screen is put back
 * on close. build() assembles a header, a state box, a hero card, a five-tab bar and a tab body,
 * then calls loadGame(). loadGame() fetches the game JSON on a worker thread and posts the result
 * back through the main-thread handler. Every render method reads shared fields (game, standings,
 * resHome, resAway, h2h and the pick state), so each network callback only stores its result and
 * re-renders. A request token drops stale game responses, a timed repost keeps live games current,
 * and the prediction tab combines a Poisson model, the user's stored pick and crowd percentages.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * شاشة تفاصيل الماتش - بتتفتح كأكتيفيتي أو فوق شاشة المباريات في نفس الـ Activity.
 * البيانات من 365scores:
 *   /game/?gameId=ID     → الجيم الكامل (الأحداث + التشكيلات + الأفضل)
 *   /standings/?competitions=ID → جدول الدوري (مرة واحدة)
 *   /games/results/?competitors=ID → آخر مباريات كل فريق (مرة واحدة)
 *   /games/h2h/?gameId=ID → المواجهات المباشرة (مرة واحدة)
 * الجيم بيتحدّث كل 30 ث لما الماتش يكون مباشر.
 */
public class MatchDetailsScreen {

    /**
     * Every path passed to fetch() is appended to BASE, and fetch() then adds the app type,
     * language and timezone query parameters.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    /**
     * Shared orange accent for error notes, lost form dots, disallowed-goal tags, outgoing
     * substitution arrows, low ratings and the blocked-account message.
     */
    private static final int LOSS = 0xFFFF8A65;
    /**
     * Delay before the next automatic reload. scheduleLive() only posts it while statusGroup is 3,
     * so finished or upcoming games are never polled.
     */
    private static final int REFRESH_LIVE_MS = 30000;
    // مقياس كل المقاسات في الشاشة
    private static final float uiScale = 0.9f;

    /**
     * Sends the device zone id only when it looks like a Region/City name such as "Europe/Paris".
     * Null ids, "Etc/..." ids, ids containing GMT or UTC, and ids failing the pattern all fall
     * back to "Africa/Cairo". For example, "GMT+02:00" takes the fallback.
     */
    private static String tzId() {
        String id = TimeZone.getDefault().getID();
        // The pattern allows one or two slash-separated parts made only of letters, underscores
        // and hyphens, so a third segment such as "America/Argentina/Buenos_Aires" still passes.
        if (id == null || id.startsWith("Etc/") || id.indexOf("GMT") >= 0 || id.indexOf("UTC") >= 0 ||
                !id.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return id;
    }

    /** مقاس بالبكسل مظبوط على uiScale. */
    private int toPx(float pt) { return ThemeKit.dp(act, pt * uiScale); }

    /** تيكست حجمه مظبوط على uiScale. */
    private android.widget.TextView text(String s, float sp, int color, boolean bold) {
        // Scales the requested size by uiScale before handing it to ThemeKit.text, so a 14 sp
        // request passes 12.6.
        return ThemeKit.text(act, s, sp * uiScale, color, bold);
    }

    /**
     * Full width, wrapped height. The margin is taken as raw pixels,
     * so callers pass toPx() values.
     */
    private LinearLayout.LayoutParams full(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }
    private LinearLayout.LayoutParams wrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    /**
     * A zero width lets LinearLayout share the leftover row width by weight. The hero row uses 1 :
     * 1.15 : 1, so the score column is slightly wider than each team column.
     */
    private LinearLayout.LayoutParams weight(float w) { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w); }

    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }
    private LinearLayout hbox() {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically by default; callers that need centring on both
        // axes override the gravity afterwards.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** أيام وشهور عربي عشان التاريخ. */
    private static final String[] DAYS = {"الأحد","الاتنين","التلات","الأربع","الخميس","الجمعة","السبت"};
    /**
     * MONTHS is indexed by Calendar.MONTH (0 = January). DAYS is indexed by DAY_OF_WEEK − 1,
     * because Calendar numbers Sunday as 1.
     */
    private static final String[] MONTHS = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};
    /** نص بأرقام عربية (٠-٩) والفاصلة العشرية العربية. */
    private String localDigits(String txt) { return ThemeKit.arNum(txt == null ? "" : txt.replace('.', '\u066b')); }
    /** رقم بأرقام عربية. */
    private String localDigits(long n) { return ThemeKit.arNum(n); }

    /**
     * Every view is created with this activity, and its isFinishing() check gates every
     * asynchronous callback in the class.
     */
    private final Activity act;
    /**
     * Bound to the main looper, so fetch results, autoRefresh, toast hiding and the back-key close
     * all run on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    // توست عائم خفيف تحت - 2 ثانية وبيختفي لوحده (بديل الـ Toast)
    private FrameLayout toastRoot; private View toastView;
    /**
     * A single shared runnable, so removeCallbacks can cancel a pending auto-hide when a newer
     * note replaces the current one.
     */
    private final Runnable toastHider = new Runnable() { public void run() { hideNote(); } };
    /**
     * Cancels the timed hide and clears toastView before animating, so a second call during the
     * fade finds nothing and returns. The captured view is removed from toastRoot once the 200 ms
     * fade and slide-down end.
     */
    private void hideNote() {
        handler.removeCallbacks(toastHider);
        // Captured locally because toastView may already point to a newer pill by the time the end
        // action runs.
        final View v = toastView; toastView = null;
        if (v == null || toastRoot == null) return;
        v.animate().alpha(0f).translationY(toPx(24)).setDuration(200)
                .withEndAction(new Runnable() { public void run() {
                    if (toastRoot != null) toastRoot.removeView(v); } }).start();
    }
    /**
     * Shows at most one floating pill. Any visible pill is removed at once and its pending hide
     * cancelled, then the new one fades in over 220 ms and hides after 2000 ms or on tap. Nothing
     * happens before build() sets toastRoot or while the activity is finishing.
     */
    private void note(final String text, final boolean ok) {
        if (toastRoot == null || act.isFinishing()) return;
        handler.removeCallbacks(toastHider);
        if (toastView != null) { toastRoot.removeView(toastView); toastView = null; }
        // A green accent for success and LOSS for failure; the same colour is used for the pill
        // border and the icon's filled circle.
        final int accent = ok ? 0xFF00E676 : LOSS;               // إطار واضح حسب النوع
        // حبة: أيقونة دائرية + نص + ظل
        LinearLayout pill = hbox(); pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(ThemeKit.box(act, 0xFF1A2540, 22, accent, 1));
        pill.setPadding(toPx(12), toPx(10), toPx(18), toPx(10));
        pill.setClickable(true); pill.setElevation(toPx(8));
        // أيقونة دائرية مرسومة: صح للنجاح أو علامة تعجب للخطأ
        View ic = new View(act) {
            // Paints the icon on every draw: a filled accent circle, then a dark stroke 11% of the
            // width. Success gets a check through three proportional points; failure gets a
            // vertical bar plus a dot, forming an exclamation mark.
            @Override protected void onDraw(android.graphics.Canvas c) {
                float w = getWidth(), h = getHeight();
                android.graphics.Paint bgp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                bgp.setColor(accent);
                c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, bgp);
                android.graphics.Paint sp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                sp.setColor(0xFF06101F); sp.setStyle(android.graphics.Paint.Style.STROKE);
                sp.setStrokeCap(android.graphics.Paint.Cap.ROUND); sp.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                sp.setStrokeWidth(w * 0.11f);
                if (ok) {
                    android.graphics.Path p = new android.graphics.Path();
                    p.moveTo(w * 0.28f, h * 0.52f); p.lineTo(w * 0.44f, h * 0.67f); p.lineTo(w * 0.73f, h * 0.35f);
                    c.drawPath(p, sp);
                } else {
                    c.drawLine(w / 2f, h * 0.27f, w / 2f, h * 0.55f, sp);
                    sp.setStyle(android.graphics.Paint.Style.FILL);
                    c.drawCircle(w / 2f, h * 0.72f, w * 0.06f, sp);
                }
            }
        };
        // The icon is fixed at 28 scaled units square so its proportional strokes stay consistent.
        ThemeKit.rowAdd(pill, ic, new LinearLayout.LayoutParams(toPx(28), toPx(28)), 0);
        android.widget.TextView tv = text(text, 14, 0xFFEAF0FF, true);
        ThemeKit.rowAdd(pill, tv, wrap(), toPx(10));
        pill.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideNote(); } });
        // Anchored bottom-centre of the root FrameLayout, so the pill floats above the scroll
        // content and the pull layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = toPx(40); lp.leftMargin = toPx(20); lp.rightMargin = toPx(20);
        ThemeKit.rtl(pill);
        // Starts transparent and 24 units low, so the animation below both fades the pill in and
        // slides it up into place.
        pill.setAlpha(0f); pill.setTranslationY(toPx(24));
        toastRoot.addView(pill, lp); toastView = pill;
        pill.animate().alpha(1f).translationY(0).setDuration(220).start();
        // The auto-hide is posted last, after the previous one was removed, so only the newest
        // note's timer is pending.
        handler.postDelayed(toastHider, 2000);
    }

    // حالة الشاشة
    private LinearLayout tabsWrap, tabBox, hero, stateBox;
    /**
     * Wraps the scroll view; each game response calls its done() to stop the spinner whether the
     * fetch succeeded or not.
     */
    private ThemeKit.PullLayout pull;
    /**
     * The live score labels of the current pick card. Step buttons update them directly instead of
     * re-rendering, and stepper() replaces them every time the card is rebuilt.
     */
    private TextView draftAView, draftHView;
    private TextView headTitle, headSub;      // عنوان الهيدر (المسابقة + الجولة)
    /**
     * Kept so refreshHeart() can recolour and fill it after the favourite flag changes.
     */
    private Glyph heart;                      // قلب المفضلة

    /**
     * An empty id makes loadGame() fail at once and disables favourites, pick loading and the
     * retry button.
     */
    private String matchId = "";
    /**
     * Set only by show(act, gameId); when non-null it wins over the intent extra.
     */
    private String presetId = null;             // لما الشاشة تفتح جوا شاشة المباريات (بدون Activity كاملة)
    /**
     * When true, back and the back button call close() instead of finishing the activity, and
     * hookBack() intercepts the hardware back key.
     */
    private boolean overlay = false;            // الشاشة معروضة فوق شاشة المباريات
    /**
     * The first child of the content frame captured before this screen replaces it; close() puts
     * it back.
     */
    private View prev = null;                   // الشاشة اللي تحتينا (ترجع تاني لما نقفل)
    /**
     * origCb is the window callback restored by unhookBack(). closed makes close() run only once
     * and stops the proxy from swallowing later back presses.
     */
    private android.view.Window.Callback origCb = null; private boolean hooked = false; private boolean closed = false;

    /**
     * The last "game" object received; it stays null until the first successful response, and most
     * render methods draw nothing while it is null.
     */
    private JSONObject game = null;
    private boolean statLogged = false;         // اتسجلت فتحة الماتش (مرة واحدة)
    /**
     * Holds the serialized JSON of the last game applied. A refresh returning an identical string
     * skips renderAll(), so nothing is rebuilt needlessly.
     */
    private String lastGame = "";               // بصمة آخر رد جيم عشان نتخطى الرسم لما مفيش جديد
    /**
     * Raw responses of the extra requests; each stays null until its callback runs, and also when
     * that request failed.
     */
    private JSONObject standings = null, resHome = null, resAway = null, h2h = null;
    /**
     * Each Done flag becomes true once its callback runs, even on failure, which lets the UI
     * choose between "..." and "no data". extrasStarted limits the extra requests to one batch per
     * screen instance.
     */
    private boolean standingsDone = false, resHomeDone = false, resAwayDone = false, h2hDone = false, extrasStarted = false;
    /**
     * loading shows the spinner and failed shows the retry view; renderState() reads both only
     * while game is still null.
     */
    private boolean loading = false, failed = false;
    /**
     * token is bumped by each loadGame() call, and a response whose captured value differs is
     * ignored. tab is the selected index, 0 to 4.
     */
    private int token = 0, tab = 0;
    private final TextView[] tabViews = new TextView[5];
    /**
     * Reloads the game and, through scheduleLive(), reposts itself while the match stays live.
     */
    private final Runnable autoRefresh = new Runnable() { public void run() { loadGame(false); } };

    // تبويب التوقع
    private boolean pickLoadStarted = false, pickLoaded = false, pickBusy = false, blocked = false;
    /**
     * savedH and savedA are -1 when the user has no stored pick. doubleMult is the points
     * multiplier, clamped to at least 1.
     */
    private int doubleMult = 1, savedH = -1, savedA = -1, savedPts = 0; private boolean savedScored = false;
    /**
     * Drafts start at 1–1 and are overwritten by a stored pick. pickErr is "rules" for a
     * permission error, "net" for any other failure, and "" when there is no error.
     */
    private int draftH = 1, draftA = 1; private String pickErr = ""; // rules / net / ""

    /** اسم مختصر: الاسم القصير لو موجود، وآخر كلمة بس لو الاسم طويل. */
    private String shortOf(String s, String short_) {
        // Prefers the short name when present, trims it, and keeps only the last word when the
        // result is over 11 characters and has a space after the first character. For example,
        // "Player Full Name" (16 chars) becomes "Name", while a 10-character two-word name is kept
        // whole.
        if (short_ != null && short_.length() > 0) s = short_;
        s = s == null ? "" : s.trim();
        if (s.length() > 11 && s.indexOf(' ') > 0) s = s.substring(s.lastIndexOf(' ') + 1);
        return s;
    }

    /**
     * Private, so instances only come from the two show() factories.
     */
    private MatchDetailsScreen(Activity act) { this.act = act; }

    /**
     * Standalone mode: the id comes from the "matchId" intent extra, the screen replaces the
     * activity's content, and back finishes the activity.
     */
    public static void show(Activity act) {
        new MatchDetailsScreen(act).build();
    }

    /** فتح الشاشة فوق شاشة المباريات مباشرة بالـ gameId المدّي. */
    public static void show(Activity act, String gameId) {
        // Overlay mode: the given id is used and the current content view is kept so close() can
        // restore it instead of finishing.
        MatchDetailsScreen s = new MatchDetailsScreen(act);
        s.presetId = gameId; s.overlay = true; s.build();
    }

    /**
     * Builds the whole view tree once. Later updates only refill stateBox, hero and tabBox, so the
     * order of steps below matters.
     */
    private void build() {
        Activity act = this.act;
        // Any failure reading the intent is swallowed, leaving an empty id that shows the failure
        // state.
        if (presetId != null) matchId = presetId.trim();
        else {
            String id = null; try { id = act.getIntent() == null ? null : act.getIntent().getStringExtra("matchId"); } catch (Exception ignored) { }
            matchId = id == null ? "" : id.trim();
        }
        // Must run before setContentView(root), since that call replaces the child captured here.
        if (overlay) {           // نحتفظ بالشاشة اللي تحتينا عشان نرجع ليها
            android.view.ViewGroup content = act.findViewById(android.R.id.content);
            if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);
        }
        ThemeKit.edgeToEdge(act);

        FrameLayout root = new FrameLayout(act);
        // Notes are added to the root frame so they float above the pull layout.
        toastRoot = root;
        root.addView(new ThemeKit.Background(act, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout c = vbox();
        // Bottom padding clears the navigation bar, because the layout is edge-to-edge.
        c.setPadding(0, 0, 0, ThemeKit.navBarH(act) + toPx(28));

        // هيدر: رجوع + عنوان (المسابقة + الجولة) + مشاركة + قلب مفضلة
        LinearLayout top = hbox();
        // The header's top padding adds the status-bar height for the same edge-to-edge reason.
        top.setPadding(toPx(20), ThemeKit.statusBarH(act) + toPx(6), toPx(20), 0);
        FrameLayout back = squareButton();
        back.addView(new Glyph(act, Glyph.BACK, 0xFFEAF0FF), new FrameLayout.LayoutParams(toPx(20), toPx(20), Gravity.CENTER));
        // In overlay mode the back button restores the previous screen; otherwise it finishes the
        // activity.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (overlay) close(); else act.finish(); } });
        ThemeKit.rowAdd(top, back, new LinearLayout.LayoutParams(toPx(38), toPx(38)), 0);
        LinearLayout titles = vbox(); titles.setGravity(Gravity.CENTER);
        // Fallback title, kept until renderHeader() finds a competition name.
        headTitle = text("\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0645\u0627\u062a\u0634", 16, 0xFFEAF0FF, true);
        headSub = text("", 12, 0xFF8A97B5, false);
        titles.addView(headTitle, full(0));
        titles.addView(headSub, full(toPx(2)));
        ThemeKit.rowAdd(top, titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(10));
        // زر المشاركة - بيعمل كارت الماتش
        FrameLayout sharebtn = squareButton();
        sharebtn.addView(new Glyph(act, Glyph.SHARE, 0xFFEAF0FF), new FrameLayout.LayoutParams(toPx(20), toPx(20), Gravity.CENTER));
        sharebtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareCard(); } });
        ThemeKit.rowAdd(top, sharebtn, new LinearLayout.LayoutParams(toPx(38), toPx(38)), toPx(10));
        FrameLayout favbtn = squareButton();
        heart = new Glyph(act, Glyph.HEART, 0xFFEAF0FF);
        favbtn.addView(heart, new FrameLayout.LayoutParams(toPx(20), toPx(20), Gravity.CENTER));
        favbtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleFavourite(); } });
        ThemeKit.rowAdd(top, favbtn, new LinearLayout.LayoutParams(toPx(38), toPx(38)), toPx(10));
        c.addView(top, full(0));
        // The heart reflects the stored flag before any network data arrives, because it only
        // needs matchId.
        refreshHeart();

        LinearLayout body = vbox();
        body.setPadding(toPx(20), 0, toPx(20), 0);
        // The four boxes are stacked in this order: load state, hero card, tab bar, tab body.
        stateBox = vbox(); hero = vbox(); tabsWrap = vbox(); tabBox = vbox();
        body.addView(stateBox, full(toPx(14)));
        body.addView(hero, full(toPx(14)));
        body.addView(tabsWrap, full(toPx(14)));
        body.addView(tabBox, full(toPx(16)));
        c.addView(body, full(0));
        // Needs tabsWrap created above; the bar stays hidden until game is set.
        buildTabs();

        // جوا سحب-للتحديث - لما يسحب لتحت يعمل رفرش
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(c, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pulling down reloads the game; the spinner is stopped in the loadGame() callback through
        // pull.done().
        pull = new ThemeKit.PullLayout(act, sv);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() { public void onRefresh() { loadGame(true); } });
        root.addView(pull, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Removing autoRefresh on detach stops live polling once this root leaves the window, for
        // example when close() swaps the previous screen back in; it starts again when the root
        // is back.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { scheduleLive(); }
            public void onViewDetachedFromWindow(View v) { handler.removeCallbacks(autoRefresh); }
        });

        // The first pass runs with game null: the hero and tabs are hidden and the state box is
        // empty until loadGame() sets loading.
        renderAll();
        ThemeKit.rtl(root);
        act.setContentView(root);
        // Hooked only after setContentView, and only in overlay mode; standalone back handling is
        // left to the activity.
        if (overlay) hookBack();
        // Starts the first fetch last, once every view that the callbacks touch exists.
        loadGame(false);
    }

    /** زرار مربع بحواف مدورة للهيدر. */
    private FrameLayout squareButton() {
        // Shared look for the three 38-unit header buttons; ThemeKit.press adds the pressed
        // feedback.
        FrameLayout btn = new FrameLayout(act);
        btn.setBackground(ThemeKit.box(act, 0xFF131C30, 12, 0xFF1C2438, 1));
        btn.setClickable(true); ThemeKit.press(btn);
        return btn;
    }

    /** شريط التبويبات الخمسة. */
    private void buildTabs() {
        // Tab indices are fixed: 0 events, 1 lineup, 2 numbers, 3 head-to-head, 4 predict.
        // renderTab() and extrasChanged() rely on this order.
        final String[] tl = {"أحداث", "تشكيل", "أرقام", "مواجهات", "توقع"};
        LinearLayout pill = hbox();
        pill.setBackground(ThemeKit.box(act, 0xFF131C30, 16, 0xFF1C2438, 1));
        pill.setPadding(toPx(3), toPx(3), toPx(3), toPx(3));
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            TextView t = text(tl[i], 11.5f, 0xFF8A97B5, false);
            t.setSingleLine(true); t.setEllipsize(null);
            t.setGravity(Gravity.CENTER); t.setPadding(0, 0, 0, 0); t.setIncludeFontPadding(false);
            t.setClickable(true);
            // Tapping the selected tab does nothing. Otherwise the tab is recorded, the tab bar is
            // restyled, and only the tab body is rebuilt.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (tab == idx) return; tab = idx; styleTabs(); renderTab(); } });
            tabViews[i] = t;
            ThemeKit.rowAdd(pill, t, new LinearLayout.LayoutParams(0, toPx(38), 1), i == 0 ? 0 : toPx(2));
        }
        tabsWrap.addView(pill, full(0));
        styleTabs();
    }

    /** تحديث مظهر التبويبات - المحدد كبسولة خضرا والباقي تيكست بس. */
    private void styleTabs() {
        // The selected tab gets a bold font, dark text and a green capsule; the others are grey
        // text with no background.
        for (int i = 0; i < 5; i++) {
            boolean sel = i == tab;
            tabViews[i].setTypeface(ThemeKit.font(act, sel));
            tabViews[i].setTextColor(sel ? 0xFF03200E : 0xFF8A97B5);
            tabViews[i].setBackground(sel ? ThemeKit.box(act, 0xFF00E676, 12, 0, 0) : null);
        }
    }

    /** اعتراض زرار الرجوع لما الشاشة معروضة فوق شاشة المباريات. */
    private void hookBack() {
        // Replaces the window callback with a dynamic proxy that forwards every call to the
        // saved one except back-key events. Those are swallowed while the screen is open, and
        // close() is posted on key release. Consuming the key-down as well keeps the activity from
        // acting on the same press.
        final android.view.Window win = act.getWindow();
        origCb = win.getCallback();
        // With no existing callback nothing is hooked and hooked stays false, so the activity
        // keeps handling back itself.
        if (origCb == null) return;
        final android.view.Window.Callback orig = origCb;
        android.view.Window.Callback proxy = (android.view.Window.Callback) java.lang.reflect.Proxy.newProxyInstance(
                android.view.Window.Callback.class.getClassLoader(), new Class<?>[]{android.view.Window.Callback.class},
                new java.lang.reflect.InvocationHandler() { public Object invoke(Object o, java.lang.reflect.Method m, Object[] a) throws Throwable {
                    // Only single-argument dispatchKeyEvent calls are inspected; every other
                    // Window.Callback method passes straight through.
                    if ("dispatchKeyEvent".equals(m.getName()) && a != null && a.length == 1 && a[0] instanceof android.view.KeyEvent) {
                        android.view.KeyEvent ev = (android.view.KeyEvent) a[0];
                        // Once closed is true, back events flow to the saved callback again,
                        // even if the proxy is still installed.
                        if (ev.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK && !closed) {
                            if (ev.getAction() == android.view.KeyEvent.ACTION_UP)
                                handler.post(new Runnable() { public void run() { close(); } });
                            return Boolean.TRUE;
                        }
                    }
                    // Unwraps reflection's wrapper so the saved callback's exception reaches
                    // the caller unchanged.
                    try { return m.invoke(orig, a); } catch (java.lang.reflect.InvocationTargetException ite) { throw ite.getCause(); }
                } });
        win.setCallback(proxy); hooked = true;
    }
    /**
     * Restores the saved callback only if the proxy was installed, then clears hooked so a second
     * call does nothing.
     */
    private void unhookBack() { if (hooked && origCb != null) act.getWindow().setCallback(origCb); hooked = false; }
    /** إغلاق الشاشة: لو معروضة فوق شاشة المباريات نرجعها، غير كده نقفل الأكتيفيتي. */
    private void close() {
        // Guarded so that repeated taps or a back press racing the header button close only once.
        if (closed) return; closed = true; unhookBack();
        if (prev != null) {
            // A view cannot be added while it still has a parent, so prev is detached from any old
            // parent before being set as content again.
            android.view.ViewGroup p = (android.view.ViewGroup) prev.getParent();
            if (p != null) p.removeView(prev);
            act.setContentView(prev);
        } else act.finish();
    }

    /**
     * Favourite state lives in this private preferences file: "m_<id>" is the flag and "md_<id>"
     * is a JSON snapshot used to list the match without loading it.
     */
    private SharedPreferences prefs() {
        return act.getSharedPreferences("talberen_fav", Activity.MODE_PRIVATE);
    }
    /**
     * With an empty id the heart always shows as off.
     */
    private boolean isFav() { return matchId.length() > 0 && prefs().getBoolean("m_" + matchId, false); }
    private void refreshHeart() {
        if (heart == null) return;
        boolean f = isFav(); heart.setOn(f, f ? 0xFF00E676 : 0xFFEAF0FF);
    }
    /**
     * Flips the stored flag and adds or removes the snapshot together with it, then writes
     * asynchronously with apply() and updates the heart and a note.
     */
    private void toggleFavourite() {
        if (matchId.length() == 0) return;
        boolean now = !isFav();
        SharedPreferences.Editor ed = prefs().edit();
        // The snapshot is stored only when one can be built; adding a favourite before the game
        // loads saves the flag alone.
        if (now) { ed.putBoolean("m_" + matchId, true); String sn = snapshot(); if (sn.length() > 0) ed.putString("md_" + matchId, sn); }
        else { ed.remove("m_" + matchId); ed.remove("md_" + matchId); }
        ed.apply();
        refreshHeart();
        note(now ? "اتضاف للمفضلة" : "اتشال من المفضلة", true);
    }

    /** لقطة الماتش للمفضلة عشان تظهر من غير تحميل.
     *  الوقت بيتحفظ كرقم Epoch مش تيكست. */
    private String snapshot() {
        // Builds a compact JSON with id, competition, start time as epoch ms, status group, and
        // team names and rounded scores. A missing score is saved as -1. Returns "" when there is
        // no game or a put fails.
        if (game == null) return "";
        try {
            JSONObject s = new JSONObject();
            s.put("id", matchId);
            s.put("comp", game.optString("competitionDisplayName"));
            long ms = ThemeKit.parseIso(game.optString("startTime")); s.put("time", ms);
            s.put("sg", game.optInt("statusGroup"));      // مجموعة الحالة (4 = انتهت)
            JSONObject h = game.optJSONObject("homeCompetitor"), a = game.optJSONObject("awayCompetitor");
            if (h != null) { s.put("home", h.optString("name")); s.put("hs", (int) Math.round(h.optDouble("score", -1))); }
            if (a != null) { s.put("away", a.optString("name")); s.put("as", (int) Math.round(a.optDouble("score", -1))); }
            return s.toString();
        } catch (Exception e) { return ""; }
    }

    /** جلب JSON من الـ API في خيط خلفي - بيرجع null لو فشل. */
    private void fetch(final String path, final JsonCallback cb) {
        // Every call starts its own thread, so the extra requests run in parallel; the result is
        // always delivered on the main thread.
        new Thread(new Runnable() { public void run() {
            JSONObject result = null;
            HttpURLConnection con = null;
            try {
                // Chooses the separator from the path: "/game/?gameId=7" already has '?', so the
                // shared parameters follow "&".
                String u = BASE + path + (path.indexOf('?') >= 0 ? "&" : "?")
                        + "appTypeId=5&langId=27&timezoneName=" + tzId();
                con = (HttpURLConnection) new URL(u).openConnection();
                // Connect timeout 12 s, read timeout 20 s; a timeout throws and is turned into a
                // null result.
                con.setConnectTimeout(12000); con.setReadTimeout(20000);
                con.setRequestMethod("GET"); con.setRequestProperty("Accept", "application/json");
                // Any status other than 200 leaves result null, and so does any exception below,
                // so callbacks only ever see parsed JSON or null.
                if (con.getResponseCode() == 200) {
                    InputStream in = con.getInputStream();
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close(); result = new JSONObject(bo.toString("UTF-8"));
                }
            } catch (Exception e) { result = null;
            } finally { if (con != null) con.disconnect(); }
            final JSONObject r = result;
            // The callback is skipped once the activity is finishing, so late responses never
            // touch views of a closing screen.
            handler.post(new Runnable() { public void run() { if (!act.isFinishing()) cb.done(r); } });
        } }).start();
    }
    private interface JsonCallback { void done(JSONObject r); }

    // ====== تحميل الماتش الكامل ======
    private void loadGame(final boolean silent) {
        // Without an id there is nothing to request, so the failure view is shown at once.
        if (matchId.length() == 0) { failed = true; renderAll(); return; }
        // Captured in the callback; any newer loadGame() call makes this response stale.
        final int t = ++token;
        // Cancels the pending live repost so a manual refresh does not cause a second, overlapping
        // reload.
        handler.removeCallbacks(autoRefresh);
        // The full-screen spinner appears only before the first game arrives; later refreshes keep
        // the current content visible.
        if (game == null) { loading = true; failed = false; renderAll(); }
        fetch("/game/?gameId=" + matchId, new JsonCallback() { public void done(JSONObject r) {
            // Ignored responses leave loading, the pull spinner and the live schedule to the newer
            // request.
            if (t != token) return;
            loading = false; pull.done();           // وقّف عجلة السحب
            JSONObject g = r == null ? null : r.optJSONObject("game");
            if (g != null) {
                String gk = g.toString();
                // Re-renders only when the JSON text changed, so an unchanged live poll keeps the
                // open tab and its scroll state.
                if (game == null || !gk.equals(lastGame)) {
                    lastGame = gk; game = g; failed = false;
                    logOpen();
                    renderAll();
                }
                // Called after every successful response; loadExtras() itself returns once
                // extrasStarted is set.
                loadExtras();
            } else if (game == null) { failed = true; renderAll(); }
            // Reschedules (or cancels) polling from the newest status, even after a failed
            // refresh.
            scheduleLive();
        } });
    }

    /** يسجل فتحة الماتش (مرة واحدة) في مسار الإحصائيات. */
    private void logOpen() {
        // Sends one entry per screen instance, with ids, names and the device clock time, pushed
        // through ThemeKit.FirebaseRest under "admin/stats/opens".
        if (statLogged || game == null || matchId.length() == 0) return;
        statLogged = true;
        org.json.JSONObject entry = new org.json.JSONObject();
        try {
            entry.put("matchId", matchId);
            entry.put("comp", game.optString("competitionDisplayName"));
            org.json.JSONObject h = game.optJSONObject("homeCompetitor"), a = game.optJSONObject("awayCompetitor");
            entry.put("home", h == null ? "" : h.optString("name"));
            entry.put("away", a == null ? "" : a.optString("name"));
            entry.put("at", System.currentTimeMillis());
        } catch (Exception e) { return; }
        ThemeKit.FirebaseRest.dbPush(act, "admin/stats/opens", entry, null);
    }

    /** تحديث تلقائي لما الماتش مباشر عشان الأحداث والنتيجة تنزل أول بأول. */
    private void scheduleLive() {
        // Always clears first, so at most one autoRefresh is ever pending; a game that stopped
        // being live, or a screen whose root (toastRoot) left the window, is simply not rescheduled.
        handler.removeCallbacks(autoRefresh);
        if (game != null && game.optInt("statusGroup") == 3 && !act.isFinishing() && toastRoot.isAttachedToWindow())
            handler.postDelayed(autoRefresh, REFRESH_LIVE_MS);
    }

    /** بيانات إضافية - كل واحدة بتترسم لوحدها أول ما توصل. */
    private void loadExtras() {
        // Starts up to four parallel requests once, using ids from the first game. Each callback
        // stores its result, sets its Done flag and redraws only the tabs that depend on it.
        if (extrasStarted || game == null) return;
        extrasStarted = true;
        final JSONObject home = game.optJSONObject("homeCompetitor");
        final JSONObject away = game.optJSONObject("awayCompetitor");
        int compId = game.optInt("competitionId");
        // Standings are requested only for a positive competition id and a hasStandings value that
        // is not false (missing counts as true). Otherwise they are marked done at once, so
        // placeholders turn into "-".
        if (compId > 0 && game.optBoolean("hasStandings", true)) {
            fetch("/standings/?competitions=" + compId, new JsonCallback() { public void done(JSONObject r) {
                standings = r; standingsDone = true; extrasChanged(); } });
        } else standingsDone = true;
        if (home != null) fetch("/games/results/?competitors=" + home.optInt("id"), new JsonCallback() { public void done(JSONObject r) {
            resHome = r; resHomeDone = true; extrasChanged(); } });
        if (away != null) fetch("/games/results/?competitors=" + away.optInt("id"), new JsonCallback() { public void done(JSONObject r) {
            resAway = r; resAwayDone = true; extrasChanged(); } });
        // Head-to-head is keyed by this game's id rather than by the two team ids.
        fetch("/games/h2h/?gameId=" + matchId, new JsonCallback() { public void done(JSONObject r) {
            h2h = r; h2hDone = true; extrasChanged(); } });
        // Redraws an open dependent tab right away so it reflects flags set synchronously above,
        // such as standingsDone.
        extrasChanged();
    }

    /** نرسم التبويب من تاني لو بيعتمد على البيانات الإضافية (أرقام/مواجهات/توقع). */
    private void extrasChanged() { if (tab == 2 || tab == 3 || tab == 4) renderTab(); }

    /**
     * Refreshes every section in page order; the tab bar stays hidden until a game is present.
     */
    private void renderAll() {
        renderHeader(); renderState(); renderHero(); tabsWrap.setVisibility(game == null ? View.GONE : View.VISIBLE);
        renderTab();
    }

    // ================= العنوان =================
    private void renderHeader() {
        // Shows only the part of the competition name after the last comma: "Country, League Name"
        // becomes "League Name". A trailing comma keeps the full string.
        if (game == null) return;
        String comp = game.optString("competitionDisplayName");
        int cut = comp.lastIndexOf(',');
        if (cut >= 0 && cut + 1 < comp.length()) comp = comp.substring(cut + 1).trim();   // آخر جزء بعد الفاصلة
        headTitle.setText(comp.length() == 0 ? "\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0645\u0627\u062a\u0634" : comp);
        String sub = roundText();
        headSub.setText(sub);
        headSub.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** الجولة بأرقام عربية ("الجولة ٣٣"). */
    private String roundText() {
        // Rebuilds the label with localised digits only when roundNum is positive and roundName is
        // a short (≤ 7 chars trimmed) form containing the round word. Any other round name is
        // returned as is, and an empty one gives "".
        if (game == null) return "";
        String rn = game.optString("roundName"); int num = game.optInt("roundNum");
        if (rn.length() == 0) return "";
        if (num > 0 && rn.indexOf("الجولة") >= 0 && rn.trim().length() <= 7) return "الجولة " + localDigits(num);
        return rn;
    }

    // ================= حالات التحميل =================
    private void renderState() {
        // Once a game exists the box is hidden, so refresh failures never replace loaded content.
        stateBox.removeAllViews();
        if (game != null) { stateBox.setVisibility(View.GONE); return; }
        stateBox.setVisibility(View.VISIBLE);
        LinearLayout box = vbox(); box.setGravity(Gravity.CENTER);
        box.setPadding(toPx(20), toPx(60), toPx(20), toPx(60));
        // Loading takes priority over failed; with both false (before the first fetch) only an
        // empty padded box is shown.
        if (loading) {
            ProgressBar pb = new ProgressBar(act);
            box.addView(pb, new LinearLayout.LayoutParams(toPx(34), toPx(34)));
            TextView l = text("\u0628\u0646\u062c\u064a\u0628 \u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0645\u0627\u062a\u0634", 14, 0xFF8A97B5, false);
            box.addView(l, full(toPx(14)));
        } else if (failed) {
            TextView t = text("\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0641\u062a\u062d \u0627\u0644\u0645\u0627\u062a\u0634", 17, 0xFFEAF0FF, true);
            box.addView(t, full(0));
            TextView sub = text(matchId.length() == 0 ? "\u0627\u0644\u0645\u0627\u062a\u0634 \u0645\u0634 \u0645\u062a\u062d\u062f\u062f"
                    : "\u0627\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0648\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a", 13, 0xFF8A97B5, false);
            box.addView(sub, full(toPx(6)));
            // Retry is offered only when there is an id to reload; with no id the second line
            // explains that instead.
            if (matchId.length() > 0) {
                TextView r = text("حاول تاني", 14, 0xFF03200E, true);
                r.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
                r.setPadding(toPx(26), toPx(11), toPx(26), toPx(11));
                r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadGame(true); } });
                ThemeKit.press(r);
                LinearLayout.LayoutParams lp = wrap(); lp.topMargin = toPx(16);
                box.addView(r, lp);
            }
        }
        stateBox.addView(box, full(0));
        ThemeKit.rtl(stateBox);
    }

    // ================= بطاقة الماتش (الهيرو) =================
    private boolean isLive() { return game != null && game.optInt("statusGroup") == 3; }
    /**
     * Status groups used across the screen: 3 is live, 4 is finished; anything else counts as not
     * started.
     */
    private boolean isFinished() { return game != null && game.optInt("statusGroup") == 4; }
    /**
     * Detects postponed, suspended or cancelled games only by the status text containing one of
     * the listed words; statusGroup is not consulted.
     */
    private boolean isOff() { // مؤجل / متوقف / ملغي
        if (game == null) return false;
        String st = game.optString("statusText");
        return st.contains("مؤجل") || st.contains("متوقف") || st.contains("توقف") || st.contains("ملغ");
    }
    /** جاري أو خلص = فيه نتيجة حقيقية. */
    private boolean started() { return game != null && (isLive() || isFinished()); }

    /**
     * Rebuilds the hero card from scratch on each call; it shows the start time or the score, a
     * status pill, both team columns, and the date, venue and referee.
     */
    private void renderHero() {
        hero.removeAllViews();
        if (game == null) { hero.setVisibility(View.GONE); return; }
        hero.setVisibility(View.VISIBLE);
        final JSONObject home = game.optJSONObject("homeCompetitor");
        final JSONObject away = game.optJSONObject("awayCompetitor");
        // If either competitor is missing, the card stays visible but empty.
        if (home == null || away == null) return;

        boolean off = isOff();
        // An off status overrides both live and finished, so such games show their time and status
        // text instead of a score.
        boolean live = isLive() && !off, done = isFinished() && !off;
        long ms = ThemeKit.parseIso(game.optString("startTime"));
        String statusText = game.optString("statusText");

        // كرت بتدرج وبوردر (أخضر لو مباشر)
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1A2540, 0xFF131C30});
        bg.setCornerRadius(toPx(24));
        // Live games get a 1.5-unit translucent green border; all others get a 1-unit dark one,
        // never thinner than 1 px.
        bg.setStroke(Math.max(1, toPx(live ? 1.5f : 1)), live ? ThemeKit.alpha(0xFF00E676, 150) : 0xFF1C2438);
        hero.setBackground(bg);
        hero.setPadding(toPx(12), toPx(18), toPx(12), toPx(16));

        // صف الفريقين: درع | وسط | درع
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        hero.addView(row, full(0));

        // العمود الوسط: النتيجة أو ميعاد البداية + الحالة
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER);
        // Green for live, grey for finished or off, blue for upcoming; the pill and its tinted
        // background both use this colour.
        int accent = live ? 0xFF00E676 : (done || off ? 0xFF8A97B5 : 0xFF29B6F6);
        // Before the match the centre column shows the kick-off clock time plus a relative day
        // label.
        if (!live && !done) {
            TextView tm = text(ThemeKit.arTime(ms), 26, off ? 0xFF8A97B5 : 0xFF29B6F6, true);
            col.addView(tm, wrap());
            String day = dayLabel(ms);
            LinearLayout.LayoutParams lp = wrap(); lp.topMargin = toPx(5);
            col.addView(text(day, 12.5f, 0xFF8A97B5, false), lp);
        } else {
            // Scores are rounded and clamped at zero; a missing score shows 0.
            int homeGoals = Math.max(0, (int) Math.round(home.optDouble("score", 0)));
            int awayGoals = Math.max(0, (int) Math.round(away.optDouble("score", 0)));
            int scoreColor = live ? 0xFF00E676 : 0xFFEAF0FF;
            LinearLayout sc = hbox(); sc.setGravity(Gravity.CENTER);
            TextView gh = text(localDigits(homeGoals), 40, scoreColor, true);
            TextView dash = text("-", 28, 0xFF8A97B5, false);
            TextView ga = text(localDigits(awayGoals), 40, scoreColor, true);
            gh.setLetterSpacing(0.05f); ga.setLetterSpacing(0.05f);
            ThemeKit.rowAdd(sc, gh, wrap(), 0);
            ThemeKit.rowAdd(sc, dash, wrap(), toPx(10));
            ThemeKit.rowAdd(sc, ga, wrap(), toPx(10));
            col.addView(sc, wrap());
        }
        String pill;
        // The live pill uses the minute from gameTimeDisplay with apostrophes and primes removed,
        // so "67'" becomes "67". When that is empty the raw status text is shown instead.
        if (live) { String mm = game.optString("gameTimeDisplay").replace("'", "").replace("\u2032", "").trim();
            pill = mm.length() == 0 ? statusText : ("\u25cf  د " + localDigits(mm)); }
        else pill = done ? "انتهت" : (off ? statusText : "لسه ما بدأش");
        TextView pl = text(pill, 12.5f, accent, true);
        pl.setBackground(ThemeKit.box(act, ThemeKit.alpha(accent, 34), 12, 0, 0));
        pl.setPadding(toPx(12), toPx(5), toPx(12), toPx(5));
        LinearLayout.LayoutParams plp = wrap(); plp.topMargin = toPx(10);
        col.addView(pl, plp);
        if (live && statusText.length() > 0) {
            LinearLayout.LayoutParams tp = wrap(); tp.topMargin = toPx(6);
            col.addView(text(statusText, 12, 0xFF8A97B5, false), tp);
        }

        // The team columns flank a slightly wider centre column so large two-digit scores fit.
        ThemeKit.rowAdd(row, teamColumn(home), weight(1f), 0);
        ThemeKit.rowAdd(row, col, weight(1.15f), 0);
        ThemeKit.rowAdd(row, teamColumn(away), weight(1f), 0);

        // معلومات الماتش
        View div = new View(act); div.setBackgroundColor(0xFF1C2438);
        LinearLayout.LayoutParams dvl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, toPx(1)));
        dvl.topMargin = toPx(16);
        hero.addView(div, dvl);
        // The date and time line is added only when the start time parsed to a positive value.
        String dateTime = ms > 0 ? (dateText(ms) + "  \u2022  " + ThemeKit.arTime(ms)) : "";
        if (dateTime.length() > 0) hero.addView(text(dateTime, 12.5f, 0xFFEAF0FF, false), full(toPx(12)));

        // الملعب + الحكم تحت التاريخ والوقت
        String venueName = ""; JSONObject v = game.optJSONObject("venue"); if (v != null) venueName = v.optString("name");
        // The referee is taken to be the first entry of "officials"; the venue name comes from
        // "venue".
        String refName = ""; JSONArray offs = game.optJSONArray("officials");
        if (offs != null && offs.length() > 0 && offs.optJSONObject(0) != null) refName = offs.optJSONObject(0).optString("name");
        if (venueName.length() > 0) hero.addView(labelValue("الملعب", venueName), full(toPx(6)));
        if (refName.length() > 0) hero.addView(labelValue("الحكم", refName), full(toPx(4)));
        ThemeKit.rtl(hero);
    }

    /** عمود الفريق: الدرع + الاسم، وبيفتح صفحة الفريق. */
    private View teamColumn(final JSONObject team) {
        // Builds a crest plus name column; tapping it opens the team screen with the competitor
        // id.
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER_HORIZONTAL);
        final int id = team.optInt("id"); final String nm = team.optString("name");
        // 64.8 is 72 × uiScale, rounded to 65, matching the 72-unit box it is placed in.
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(72 * uiScale));
        crest.set(nm, "", "", ThemeKit.Scores365.logo(id));
        col.addView(crest, new LinearLayout.LayoutParams(toPx(72), toPx(72)));
        TextView nameView = text(nm, 14.5f, 0xFFEAF0FF, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = toPx(10);
        col.addView(nameView, lp);
        col.setClickable(true); ThemeKit.press(col);
        col.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openTeam(id); } });
        return col;
    }

    private void openTeam(int teamId) {
        TeamScreen.show(act, teamId);
    }

    /** سطر "تسمية  قيمة" واحد - التسمية رمادي والقيمة فاتحة. */
    private TextView labelValue(String label, String value) {
        // Two coloured spans in one TextView: a grey label followed by a light value, separated by
        // two spaces.
        android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
        ssb.append(label).append("  ");
        // Exclusive span ends, so text appended later does not inherit the
        // label colour.
        ssb.setSpan(new android.text.style.ForegroundColorSpan(0xFF8A97B5), 0, ssb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int s = ssb.length(); ssb.append(value);
        ssb.setSpan(new android.text.style.ForegroundColorSpan(0xFFEAF0FF), s, ssb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView t = text("", 12, 0xFFEAF0FF, false);
        t.setText(ssb);
        return t;
    }

    private String dateText(long ms) {
        // Uses the device's default timezone, so a late-evening UTC kick-off can show the next day
        // locally.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + localDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + localDigits(c.get(Calendar.YEAR));
    }
    private String shortDate(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return localDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + localDigits(c.get(Calendar.YEAR));
    }
    /**
     * Returns today, tomorrow or yesterday when ThemeKit.sameDay matches the start against now,
     * now + 24 h or now − 24 h; otherwise it returns the localised day and month without the year.
     */
    private String dayLabel(long ms) {
        long now = System.currentTimeMillis();
        if (ThemeKit.sameDay(ms, now)) return "النهاردة";
        if (ThemeKit.sameDay(ms, now + DateUtils.DAY_IN_MILLIS)) return "بكرة";
        if (ThemeKit.sameDay(ms, now - DateUtils.DAY_IN_MILLIS)) return "امبارح";
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return localDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + MONTHS[c.get(Calendar.MONTH)];
    }

    // ================= أدوات الرسم المشتركة =================
    private LinearLayout card() {
        // Standard rounded card with a dark fill, 1-unit border and 14-unit padding, used by every
        // tab section.
        LinearLayout l = vbox();
        l.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        l.setPadding(toPx(14), toPx(14), toPx(14), toPx(14));
        return l;
    }

    private LinearLayout.LayoutParams divLp() {
        // Full-width rule at least 1 px high with a 10-unit gap above; paired with divider().
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, toPx(1)));
        p.topMargin = toPx(10); return p;
    }
    private View divider() { View d = new View(act); d.setBackgroundColor(0xFF1C2438); return d; }

    /** عنوان سكشن: شريط رأسي ملوّن + نص + شريحة عدد اختيارية. */
    private View titleBar(String label, int accent, int count) {
        // Section header made of a coloured bar, a title and an optional count chip; pass a
        // negative count to omit the chip.
        LinearLayout row = hbox();
        View bar = new View(act); bar.setBackground(ThemeKit.box(act, accent, 3, 0, 0));
        ThemeKit.rowAdd(row, bar, new LinearLayout.LayoutParams(toPx(4), toPx(18)), 0);
        TextView t = text(label, 15, 0xFFEAF0FF, true); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(row, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), toPx(8));
        if (count >= 0) {
            TextView chip = text(localDigits(count), 11.5f, accent, true);
            chip.setBackground(ThemeKit.box(act, ThemeKit.alpha(accent, 34), 10, 0, 0));
            chip.setPadding(toPx(9), toPx(3), toPx(9), toPx(3));
            ThemeKit.rowAdd(row, chip, wrap(), toPx(8));
        }
        return row;
    }

    /** كرت فاضي برسالة (لما مفيش بيانات). */
    private View emptyState(String head, String sub) {
        // Placeholder card used whenever a tab has nothing to show yet or no data at all.
        LinearLayout box = vbox(); box.setGravity(Gravity.CENTER);
        box.setPadding(toPx(20), toPx(40), toPx(20), toPx(40));
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1));
        TextView h = text(head, 15, 0xFFEAF0FF, true); box.addView(h, full(0));
        TextView s = text(sub, 12.5f, 0xFF8A97B5, false);
        box.addView(s, full(toPx(6)));
        return box;
    }

    // ================= التبويبات =================
    private void renderTab() {
        // Clears the body and rebuilds only the selected tab; any index other than 0–3 falls
        // through to the predict tab.
        tabBox.removeAllViews();
        if (game == null) return;
        if (tab == 0) tabEvents();
        else if (tab == 1) tabLineup();
        else if (tab == 2) tabNumbers();
        else if (tab == 3) tabMeetings();
        else tabPredict();
        ThemeKit.rtl(tabBox);
    }

    /** كارت مشاركة الماتش: النتيجة والأهداف ونسب توقعات المستخدمين من Firebase. */
    private void shareCard() {
        // Refuses to share before the game loads or before it starts, since the card needs a real
        // score.
        if (game == null) { ThemeKit.toast(act, "\u0627\u0644\u0645\u0627\u062a\u0634 \u0644\u0633\u0647 \u0628\u064a\u062a\u062d\u0645\u0651\u0644"); return; }
        if (!started()) { ThemeKit.toast(act, "\u0627\u0644\u0643\u0627\u0631\u062a \u0628\u064a\u062a\u0639\u0645\u0644 \u0628\u0639\u062f \u0645\u0627 \u0627\u0644\u0645\u0627\u062a\u0634 \u064a\u0628\u062f\u0623"); return; }
        final ShareCard.Data d = new ShareCard.Data();
        String comp = game.optString("competitionDisplayName");
        int cut = comp.lastIndexOf(',');
        // Same last-comma trimming as the header, so the shared card shows the short competition
        // name.
        if (cut >= 0 && cut + 1 < comp.length()) comp = comp.substring(cut + 1).trim();
        d.comp = comp; d.round = roundText();
        d.date = ShareCard.dateText(ThemeKit.parseIso(game.optString("startTime")));
        d.status = isFinished() ? "انتهت" : (isLive() ? "مباشر" : "لم تبدأ");
        final JSONObject h = game.optJSONObject("homeCompetitor"), a = game.optJSONObject("awayCompetitor");
        d.homeName = h == null ? "" : h.optString("name"); d.awayName = a == null ? "" : a.optString("name");
        d.homeId = h == null ? 0 : h.optInt("id"); d.awayId = a == null ? 0 : a.optInt("id");
        // Missing competitors or scores fall back to 0, and negative values are clamped to 0.
        d.homeScore = Math.max(0, (int) Math.round(h == null ? 0 : h.optDouble("score", 0))); d.awayScore = Math.max(0, (int) Math.round(a == null ? 0 : a.optDouble("score", 0)));
        d.hasScore = true;
        // الأهداف من الأحداث (نوع 1) - كل هدف في سطر مستقل، مترتبة بالوقت.
        org.json.JSONArray evs = game.optJSONArray("events");
        // Goals are events of type id 1 whose scorer name resolves through the member map; goals
        // without a known player are left off the card.
        java.util.HashMap<Integer, JSONObject> names = memberMap();
        final java.util.List<long[]> goalTimes = new java.util.ArrayList<long[]>();
        final java.util.List<String[]> goalList = new java.util.ArrayList<String[]>();   // [اسم، دقيقة]
        if (evs != null) for (int i = 0; i < evs.length(); i++) {
            JSONObject eo = evs.optJSONObject(i); if (eo == null) continue;
            JSONObject et = eo.optJSONObject("eventType"); if (et == null || et.optInt("id") != 1) continue;
            String nm = nameOf(names, eo.optInt("playerId")); if (nm.length() == 0) continue;
            int gt = (int) Math.round(eo.optDouble("gameTime", 0)), at = (int) Math.round(eo.optDouble("addedTime", 0));
            goalList.add(new String[]{nm, ThemeKit.arNum(gt) + (at > 0 ? "+" + ThemeKit.arNum(at) : "") + "'"});
            // The sort key is gameTime × 1000 + addedTime. A 45+2 goal gives 45002 and sorts
            // before a 46th-minute goal at 46000.
            goalTimes.add(new long[]{Math.round(eo.optDouble("gameTime", 0) * 1000 + at)});
        }
        // An insertion sort that swaps both lists together, keeping each goal label paired with
        // its time key.
        for (int i = 1; i < goalTimes.size(); i++) for (int j = i; j > 0 && goalTimes.get(j)[0] < goalTimes.get(j - 1)[0]; j--) {
            long[] tg = goalTimes.get(j); goalTimes.set(j, goalTimes.get(j - 1)); goalTimes.set(j - 1, tg);
            String[] tgl = goalList.get(j); goalList.set(j, goalList.get(j - 1)); goalList.set(j - 1, tgl);
        }
        d.goals = goalList;
        // نسب توقعات المستخدمين المجمّعة من Firebase.
        ThemeKit.FirebaseRest.dbGet(act, "admin/picksAgg/" + matchId, new ThemeKit.Callback() {
            public void done(boolean ok, Object value, String err) {
                org.json.JSONObject agg = (ok && value instanceof org.json.JSONObject) ? (org.json.JSONObject) value : null;
                if (agg != null) {
                    int ah = agg.optInt("h", -1), ad = agg.optInt("d", -1), aa = agg.optInt("a", -1);
                    if (ah >= 0 && ad >= 0 && aa >= 0) { d.pHome = ah; d.pDraw = ad; d.pAway = aa; }
                }
                ShareCard.share(act, d);
            } });
    }

    /** خريطة كل الأعضاء بالـ id (لأسماء اللاعبين في الأحداث والتشكيلة). */
    private java.util.HashMap<Integer, JSONObject> memberMap() {
        // Indexes the game's members by id; a later duplicate id overwrites an earlier one, and a
        // missing list gives an empty map.
        java.util.HashMap<Integer, JSONObject> map = new java.util.HashMap<Integer, JSONObject>();
        JSONArray members = game == null ? null : game.optJSONArray("members");
        if (members == null) return map;
        for (int i = 0; i < members.length(); i++) { JSONObject m = members.optJSONObject(i); if (m != null) map.put(m.optInt("id"), m); }
        return map;
    }
    /**
     * Unknown ids give "", which callers treat as "no player name".
     */
    private String nameOf(java.util.HashMap<Integer, JSONObject> map, int pid) {
        JSONObject m = map.get(pid);
        return m == null ? "" : shortOf(m.optString("name"), m.optString("shortName"));
    }

    /**
     * Splits events by rounded gameTime: up to 45 is the first half, up to 90 the second, and
     * anything later is extra time. A 45+3 event with gameTime 45 stays in the first half.
     */
    private int halfOf(JSONObject e) { int m = (int) Math.round(e.optDouble("gameTime", 0)); return m <= 45 ? 1 : (m <= 90 ? 2 : 3); }

    /** تبويب الأحداث - خط زمني في النص: أحداث صاحب الأرض ناحية والضيف الناحية التانية. */
    private void tabEvents() {
        // Builds a centre-spine timeline. Events before kick-off are ignored, the rest are sorted
        // by minute and split by half, and each row sits on its team's side.
        JSONArray events = game.optJSONArray("events");
        List<JSONObject> list = new ArrayList<JSONObject>();
        // Only events with an eventType object are kept, which eventRow() relies on when it reads
        // the type without a null check.
        if (started() && events != null) for (int i = 0; i < events.length(); i++) {   // قبل البداية مفيش أحداث حقيقية
            JSONObject e = events.optJSONObject(i); if (e == null || e.optJSONObject("eventType") == null) continue; list.add(e);
        }
        if (list.isEmpty()) { tabBox.addView(emptyState("مفيش أحداث لسه", started()
                ? "\u0645\u0641\u064a\u0634 \u0623\u062d\u062f\u0627\u062b \u0645\u0633\u062c\u0651\u0644\u0629 \u0644\u0644\u0645\u0627\u062a\u0634 \u062f\u0647"
                : "\u0627\u0644\u0623\u062d\u062f\u0627\u062b \u0647\u062a\u0638\u0647\u0631 \u0623\u0648\u0644 \u0645\u0627 \u0627\u0644\u0645\u0627\u062a\u0634 \u064a\u0628\u062f\u0623"), full(0)); return; }

        // Sorts by the same minute × 1000 + added-time key as the share card; equal keys fall back
        // to the API's "order" field.
        Collections.sort(list, new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
            long ta = Math.round(a.optDouble("gameTime", 0) * 1000 + a.optDouble("addedTime", 0));
            long tb = Math.round(b.optDouble("gameTime", 0) * 1000 + b.optDouble("addedTime", 0));
            return ta != tb ? (ta < tb ? -1 : 1) : (a.optInt("order") - b.optInt("order")); } });

        tabBox.addView(titleBar("\u0623\u062d\u062f\u0627\u062b \u0627\u0644\u0645\u0627\u062a\u0634", 0xFF00E676, list.size()), full(0));
        LinearLayout timeline = card();
        java.util.HashMap<Integer, JSONObject> members = memberMap();
        // An event belongs to the home side only when its competitorId equals this id; every other
        // event is drawn on the away side.
        int homeId = game.optJSONObject("homeCompetitor") == null ? 0 : game.optJSONObject("homeCompetitor").optInt("id");
        int lastHalf = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.get(i); int half = halfOf(e);
            // A half label is inserted whenever the half changes; the first label gets no top
            // margin.
            if (half != lastHalf) {   // فاصل شوط بين المجموعات
                TextView pill = text(half == 1 ? "الشوط الأول" : (half == 2 ? "الشوط التاني" : "الوقت الإضافي"),
                        11.5f, 0xFF8A97B5, true);
                pill.setGravity(Gravity.CENTER); pill.setBackground(ThemeKit.box(act, 0xFF1A2540, 12, 0, 0));
                pill.setPadding(toPx(14), toPx(5), toPx(14), toPx(5));
                LinearLayout wrapper = hbox(); wrapper.setGravity(Gravity.CENTER);
                wrapper.addView(pill, wrap());
                timeline.addView(wrapper, full(lastHalf == 0 ? 0 : toPx(8)));
                lastHalf = half;
            }
            // Each row receives the shared member map, so names are not resolved by rebuilding the
            // map per event.
            timeline.addView(eventRow(e, e.optInt("competitorId") == homeId, members), full(toPx(4)));
        }
        tabBox.addView(timeline, full(toPx(12)));
    }

    /** شريحة صغيرة ملوّنة (ملغي/جزاء/عكسي). */
    private TextView tagPill(String label, int color) {
        // Small translucent-tinted label under a goal scorer, for disallowed, penalty or own-goal
        // marks.
        TextView t = text(label, 10.5f, color, true);
        t.setBackground(ThemeKit.box(act, ThemeKit.alpha(color, 40), 8, 0, 0));
        t.setPadding(toPx(7), toPx(2), toPx(7), toPx(2));
        return t;
    }

    /** كارت صغير (لون بس) بحواف مدورة - للإنذار الأصفر/الأحمر. */
    private View cardChip(int colorHex) {
        // Plain rounded colour block used as the yellow or red card icon.
        View c = new View(act);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(toPx(3)); g.setColor(colorHex);
        c.setBackground(g); return c;
    }

    /** داخل/خارج في التبديل - سهم + اسم اللاعب. */
    private LinearLayout inOutLine(int arrowKind, int color, String name) {
        // A green colour marks the incoming line, which also gets bright bold text; every other
        // colour gets grey regular text.
        LinearLayout l = hbox();
        ThemeKit.rowAdd(l, new Glyph(act, arrowKind, color), new LinearLayout.LayoutParams(toPx(14), toPx(14)), 0);
        TextView t = text(name, 12.5f, color == 0xFF00E676 ? 0xFFEAF0FF : 0xFF8A97B5, color == 0xFF00E676);
        t.setGravity(Gravity.START);
        ThemeKit.rowAdd(l, t, weight(1f), toPx(6));
        return l;
    }

    /** سطر حدث في الخط الزمني: الأيقونة ناحية الخط، والمحتوى ناحية الفريق، والدقيقة على الخط. */
    private View eventRow(JSONObject e, boolean isHome, java.util.HashMap<Integer, JSONObject> members) {
        // Builds one timeline row. Goals get a tinted bubble with tags and an assister,
        // substitutions show in and out lines, cards show a chip, and other events a dot.
        JSONObject et = e.optJSONObject("eventType");
        // The eventType object is never null here, because tabEvents() drops events without one.
        int typeId = et.optInt("id"); String typeName = et.optString("name"), sub = et.optString("subTypeName");
        String player = nameOf(members, e.optInt("playerId"));
        JSONArray extra = e.optJSONArray("extraPlayers");
        // The first extraPlayers id is shown as the assister for goals and as the outgoing player
        // for substitutions.
        String assister = extra != null && extra.length() > 0 ? nameOf(members, extra.optInt(0)) : "";
        // Type id 1 is a goal and 1000 a substitution, while cards are found by colour words in
        // the type name. A goal counts as disallowed only when its subtype or name has an explicit
        // cancel, reject or disallow word, in Arabic or English.
        boolean isGoal = typeId == 1, isSub = typeId == 1000, isYellow = typeName.indexOf("صفراء") >= 0, isRed = typeName.indexOf("حمراء") >= 0;
        // هدف ملغي - لازم علامة صريحة في النوع الفرعي
        boolean disallowed = isGoal && (sub.indexOf("ملغ") >= 0 || sub.indexOf("إلغ") >= 0 || sub.indexOf("الغ") >= 0 || sub.indexOf("مرفوض") >= 0
                || (sub + " " + typeName).toLowerCase().indexOf("cancel") >= 0 || (sub + " " + typeName).toLowerCase().indexOf("disallow") >= 0);
        // Own goals match own-goal words or the letters "own" in the subtype or name; penalties
        // match the penalty word in the subtype.
        boolean ownGoal = isGoal && (sub.indexOf("عكسي") >= 0 || sub.indexOf("ذاتي") >= 0 || (sub + " " + typeName).toLowerCase().indexOf("own") >= 0);
        boolean penGoal = isGoal && sub.indexOf("جزاء") >= 0;

        // المحتوى: الاسم أولاً والنوع تحته
        LinearLayout content = vbox();
        // Default icon box is 18 × 18; goals widen it to 24 and cards narrow it to 13 × 18.
        View icon; int chipW = toPx(18), chipH = toPx(18), bubbleColor = 0; boolean bubble;
        // Disallowed goals turn grey with a struck-through name and show no assister; valid ones
        // stay green.
        if (isGoal) {                                       // الهدف: كل التفاصيل جوا البوبل
            bubble = true;
            int mainColor = disallowed ? 0xFF8A97B5 : 0xFF00E676;
            icon = new Glyph(act, Glyph.EV_BALL, mainColor); chipW = toPx(24); chipH = toPx(24);
            bubbleColor = disallowed ? ThemeKit.alpha(0xFF8A97B5, 26) : ThemeKit.alpha(0xFF00E676, 30);
            TextView tName = text(player.length() > 0 ? player : "هدف", 14.5f, disallowed ? 0xFF8A97B5 : 0xFFEAF0FF, true);
            tName.setGravity(Gravity.START);
            if (disallowed) tName.setPaintFlags(tName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            content.addView(tName, full(0));
            LinearLayout tags = hbox(); boolean any = false;
            if (disallowed) { ThemeKit.rowAdd(tags, tagPill("ملغي", LOSS), wrap(), 0); any = true; }
            if (penGoal) { ThemeKit.rowAdd(tags, tagPill("جزاء", 0xFF29B6F6), wrap(), any ? toPx(6) : 0); any = true; }
            if (ownGoal) { ThemeKit.rowAdd(tags, tagPill("عكسي", 0xFFFFD54F), wrap(), any ? toPx(6) : 0); any = true; }
            if (any) content.addView(tags, full(toPx(3)));
            if (!disallowed && assister.length() > 0) { TextView ast = text("صناعة: " + assister, 12, 0xFF8A97B5, false); ast.setGravity(Gravity.START); content.addView(ast, full(toPx(3))); }
        } else if (isSub) {
            // Substitutions have no icon, so the content takes the whole side of the row.
            bubble = false;
            // التبديل: سطرين من غير أيقونة - الداخل فوق والخارج تحت
            content.addView(inOutLine(Glyph.ARR_IN, 0xFF00E676, player.length() > 0 ? player : "داخل"), full(0));
            if (assister.length() > 0) content.addView(inOutLine(Glyph.ARR_OUT, LOSS, assister), full(toPx(3)));
            icon = null;
        } else if (isYellow || isRed) {
            // Yellow and red share a layout; if a name contains both colour words, yellow wins.
            bubble = false; icon = cardChip(isYellow ? 0xFFFFD54F : 0xFFFF5252); chipW = toPx(13); chipH = toPx(18);
            TextView tName = text(player.length() > 0 ? player : typeName, 13, 0xFFEAF0FF, true); tName.setGravity(Gravity.START);
            content.addView(tName, full(0));
            TextView ct = text(isYellow ? "كارت أصفر" : "كارت أحمر", 11.5f, 0xFF8A97B5, false); ct.setGravity(Gravity.START);
            content.addView(ct, full(toPx(2)));
        } else {
            // Any other event type gets a grey dot; the player name is shown first and the type
            // name under it.
            icon = new Glyph(act, Glyph.EV_DOT, 0xFF8A97B5); bubble = false;
            // Type 12 gets a fixed label in place of the API name.
            if (typeId == 12) typeName = "ضربة قائم / عارضة";
            TextView tName = text(player.length() > 0 ? player : typeName, 13, 0xFFEAF0FF, true); tName.setGravity(Gravity.START);
            content.addView(tName, full(0));
            if (player.length() > 0) { TextView ct = text(typeName, 11.5f, 0xFF8A97B5, false); ct.setGravity(Gravity.START); content.addView(ct, full(toPx(2))); }
        }
        // Home rows put the content first and the icon second, away rows the reverse, so the icon
        // always faces the central spine.
        LinearLayout main = hbox();
        if (icon != null) {
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(chipW, chipH);
            cl.gravity = Gravity.CENTER_VERTICAL;
            if (isHome) { ThemeKit.rowAdd(main, content, weight(1f), 0); ThemeKit.rowAdd(main, icon, cl, toPx(8)); }
            else { ThemeKit.rowAdd(main, icon, cl, 0); ThemeKit.rowAdd(main, content, weight(1f), toPx(8)); }
        } else ThemeKit.rowAdd(main, content, weight(1f), 0);
        if (bubble) { main.setBackground(ThemeKit.box(act, bubbleColor, 12, 0, 0)); main.setPadding(toPx(10), toPx(8), toPx(10), toPx(8)); }
        else main.setPadding(toPx(4), toPx(4), toPx(4), toPx(4));

        // الدقيقة فوق الخط الزمني (بين علامتي اتجاه LTR عشان الـ + تفضل مكانها)
        int gTime = (int) Math.round(e.optDouble("gameTime", 0));
        int addT = (int) Math.round(e.optDouble("addedTime", 0));
        // The minute is wrapped in U+202A/U+202C (left-to-right embedding) so "45+2'" keeps its
        // order inside right-to-left text.
        String mm = "\u202a" + localDigits(gTime + (addT > 0 ? "+" + addT : "")) + "'\u202c";
        // كبسولة الوقت: مليانة للهدف، وشفافة للباقي
        TextView tm = text(mm, 12, (isGoal && !disallowed) ? 0xFF03200E : 0xFF00E676, true);
        // Valid goals get a solid green minute capsule with dark text; all other events get a
        // faint green one with green text.
        tm.setGravity(Gravity.CENTER);
        int cb = (isGoal && !disallowed) ? 0xFF00E676 : ThemeKit.alpha(0xFF00E676, 30);
        tm.setBackground(ThemeKit.box(act, cb, 12, 0, 0));
        tm.setPadding(toPx(6), toPx(3), toPx(6), toPx(3));
        // A 2-unit vertical line fills the spine's height, and the minute capsule is centred on
        // top of it.
        FrameLayout spine = new FrameLayout(act);                 // الدقيقة فوق خط الزمن
        View line = new View(act); line.setBackgroundColor(0xFF1C2438);
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(Math.max(2, toPx(2)), ViewGroup.LayoutParams.MATCH_PARENT);
        lineLp.gravity = Gravity.CENTER_HORIZONTAL; spine.addView(line, lineLp);
        spine.addView(tm, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // الحدث ناحية فريقه، والناحية التانية فاضية
        LinearLayout wrapRow = new LinearLayout(act);
        // Baseline alignment is off so rows of different heights do not shift vertically against
        // each other.
        wrapRow.setOrientation(LinearLayout.HORIZONTAL); wrapRow.setBaselineAligned(false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); cp.gravity = Gravity.CENTER_VERTICAL;
        // Two weight-1 columns around a fixed 54-unit spine; the empty spacer keeps the other
        // team's half blank.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(toPx(54), ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, 1, 1);
        View spacer = new View(act);
        if (isHome) { wrapRow.addView(main, cp); wrapRow.addView(spine, sp); wrapRow.addView(spacer, ep); }
        else { wrapRow.addView(spacer, ep); wrapRow.addView(spine, sp); wrapRow.addView(main, cp); }
        return wrapRow;
    }

    /** لاعب في التشكيل الأساسي (status=1) ومكانه في الملعب (نسبة 0-100). */
    private static class PlayerSlot {
        String name = ""; int num = 0, pos = 0, athlete = 0; float side = 50f, line = 0f; boolean hasYard = false; double rating = 0;
    }
    /** شارة التقييم برقم عشري واحد. */
    private static class RatingBadge extends View {
        /**
         * Draws a rounded pill with a dark ring and dark bold text centred inside it.
         */
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG), tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label; private final float d; private final android.graphics.Rect tb = new android.graphics.Rect();
        private final int hTarget, wTarget;
        RatingBadge(Context c, String rating, int fill) {
            super(c); label = rating; d = c.getResources().getDisplayMetrics().density;
            bg.setStyle(Paint.Style.FILL); bg.setColor(fill);
            ring.setStyle(Paint.Style.STROKE); ring.setColor(0xFF0B1220); ring.setStrokeWidth(Math.max(1f, d));
            tp.setColor(0xFF0B1220); tp.setTypeface(ThemeKit.font(c, true)); tp.setTextSize(d * 8); tp.setTextAlign(Paint.Align.LEFT);
            tp.getTextBounds(label, 0, label.length(), tb);
            hTarget = Math.round(13 * d);                    // ارتفاع الكبسولة
            // Height is fixed at 13 dp; width is 22 dp or the text width plus 8 dp, whichever is
            // larger.
            wTarget = Math.max(Math.round(22 * d), tb.width() + Math.round(8 * d));   // واسعة كفاية للرقم
        }
        int badgeW() { return wTarget; }
        int badgeH() { return hTarget; }
        /**
         * Ignores the parent's constraints, so the layout params the caller sets should match
         * badgeW() and badgeH().
         */
        @Override protected void onMeasure(int wm, int hm) { setMeasuredDimension(wTarget, hTarget); }
        @Override protected void onDraw(Canvas c) {
            float h = hTarget, r = h / 2f, sw = ring.getStrokeWidth();
            RectF rr = new RectF(sw / 2, sw / 2, wTarget - sw / 2, hTarget - sw / 2);
            c.drawRoundRect(rr, r, r, bg); c.drawRoundRect(rr, r, r, ring);
            // Centres the text from its measured bounds rather than font metrics, so the digits
            // sit optically centred.
            c.drawText(label, wTarget / 2f - (tb.left + tb.right) / 2f, h / 2f - (tb.top + tb.bottom) / 2f, tp);   // متمركزة
        }
    }

    /** ملعب التشكيلة: الارتفاع 1.6 من العرض، وكل لاعب في مكانه بنسبة من العرض والارتفاع. */
    private static class PitchLayout extends ViewGroup {
        /**
         * Lays out children at fractional x, y positions on a drawn pitch, where y runs from 0 at
         * the top edge to 1 at the bottom.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float d; private final int itemSize;
        private final java.util.ArrayList<float[]> slots = new java.util.ArrayList<float[]>();   // x, y نسبة 0-1
        PitchLayout(Context c, int itemSize) {
            super(c); this.itemSize = itemSize;
            d = c.getResources().getDisplayMetrics().density;
            setWillNotDraw(false);
            line.setStyle(Paint.Style.STROKE); line.setColor(0x73FFFFFF); line.setStrokeWidth(Math.max(1f, 1.4f * d));
        }
        /**
         * Slots are matched to children by index, so players must be added only through put() to
         * keep each view with its coordinates.
         */
        void put(View v, float xFrac, float yFrac) { slots.add(new float[]{xFrac, yFrac}); addView(v); }
        @Override protected void onMeasure(int wm, int hm) {
            // Height is always 1.6 × the given width. Each child may be at most a quarter of the
            // width wide, with an unconstrained height.
            int w = MeasureSpec.getSize(wm), h = Math.round(w * 1.6f);
            int icon = w / 4;                                       // أقصى عرض للماركر ربع الملعب
            int wSpec = MeasureSpec.makeMeasureSpec(icon, MeasureSpec.AT_MOST), hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(wSpec, hSpec);
            setMeasuredDimension(w, h);
        }
        @Override protected void onLayout(boolean c, int l, int t, int r, int b) {
            int w = r - l, h = b - t;
            for (int i = 0; i < getChildCount() && i < slots.size(); i++) {
                View child = getChildAt(i); float[] xy = slots.get(i);
                int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                // Centres the child horizontally on its point, clamped so it never leaves the
                // pitch.
                int left = Math.max(0, Math.min(w - cw, Math.round(xy[0] * w - cw / 2f)));
                // Uses itemSize, not the child's height, so the marker's circle centres on the
                // point and the name hangs below it. The result is clamped to the pitch.
                int top = Math.max(0, Math.min(h - ch, Math.round(xy[1] * h - itemSize / 2f)));   // الأيقونة متمركزة على النقطة
                child.layout(left, top, left + cw, top + ch);
            }
        }
        /**
         * The grass is a vertical green gradient with four lighter stripes out of eight bands,
         * clipped to rounded corners; the lines are drawn afterwards without clipping.
         */
        @Override protected void onDraw(Canvas cv) {   // الملعب الأخضر بتفاصيله
            float w = getWidth(), h = getHeight(); Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, w, h), 18 * d, 18 * d, Path.Direction.CW);
            cv.save(); cv.clipPath(clip);                      // عشان الشرايح متطلعش برا الأركان
            fill.setShader(new LinearGradient(0, 0, 0, h, 0xFF14744A, 0xFF0A4A2E, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h, fill); fill.setShader(null);             // نجيلة بشرايح فاتحة شوية
            fill.setColor(0x14FFFFFF);
            for (int i = 0; i < 8; i += 2) cv.drawRect(0, i * h / 8f, w, (i + 1) * h / 8f, fill);
            cv.restore();
            // خطوط الملعب
            float m = w * 0.045f; RectF rl = new RectF(m, m, w - m, h - m);
            // The touchline box is inset by 4.5% of the width; the halfway line and centre circle
            // (13% of width) are drawn on top.
            cv.drawRect(rl, line); cv.drawLine(m, h / 2f, w - m, h / 2f, line);            // المنتصف
            cv.drawCircle(w / 2f, h / 2f, w * 0.13f, line); fill.setColor(0x73FFFFFF); cv.drawCircle(w / 2f, h / 2f, 2.5f * d, fill);
            // Penalty areas are 56% of the width wide and 15% of the height deep, at both ends;
            // goal areas are 26% by 5.5%.
            float pw = w * 0.56f, ph = h * 0.15f;                                           // منطقة الجزاء فوق وتحت
            cv.drawRect((w - pw) / 2f, m, (w + pw) / 2f, m + ph, line);
            cv.drawRect((w - pw) / 2f, h - m - ph, (w + pw) / 2f, h - m, line);
            float gw = w * 0.26f, gh = h * 0.055f;                                          // منطقة المرمى
            cv.drawRect((w - gw) / 2f, m, (w + gw) / 2f, m + gh, line);
            cv.drawRect((w - gw) / 2f, h - m - gh, (w + gw) / 2f, h - m, line);
        }
    }

    /** لاعبي التشكيل الأساسي: لو فيه yardFormation بنحط كل لاعب في مكانه على الملعب؛
     *  لو ناقص عند أي لاعب بنوزعهم من الخطة أو من المراكز. */
    private List<PlayerSlot> startersOf(JSONObject side, java.util.HashMap<Integer, JSONObject> members) {
        // Collects only starters (status 1) that have a member entry, in the API's order, and
        // reads yard coordinates when both fields are present.
        List<PlayerSlot> list = new ArrayList<PlayerSlot>();
        JSONObject lu = side == null ? null : side.optJSONObject("lineups");
        JSONArray arr = lu == null ? null : lu.optJSONArray("members");
        if (arr == null) return list;
        boolean allPlaced = true;
        for (int i = 0; i < arr.length(); i++) {
            // Entries without a member record are skipped, so the pitch can show fewer than eleven
            // players.
            JSONObject s = arr.optJSONObject(i); if (s == null || s.optInt("status") != 1) continue;
            JSONObject m = members.get(s.optInt("id")); if (m == null) continue;
            PlayerSlot p = new PlayerSlot();
            p.name = shortOf(m.optString("name"), m.optString("shortName"));
            p.num = m.optInt("jerseyNumber", 0); p.athlete = m.optInt("athleteId", 0);
            JSONObject pos = s.optJSONObject("position"); p.pos = pos == null ? 0 : pos.optInt("id");
            p.rating = s.optDouble("ranking", 0);
            JSONObject yf = s.optJSONObject("yardFormation");
            // Both fieldLine and fieldSide must exist for a player to count as placed; otherwise
            // the whole side falls back to derived places.
            if (yf != null && yf.has("fieldLine") && yf.has("fieldSide")) {
                p.line = (float) yf.optDouble("fieldLine", 0); p.side = (float) yf.optDouble("fieldSide", 50); p.hasYard = true;
            } else allPlaced = false;
            list.add(p);
        }
        // If any starter lacks coordinates, every starter is repositioned, including those that
        // had their own.
        if (!allPlaced && list.size() > 0) derivePlaces(list, lu.optString("formation"));
        return list;
    }

    /** توزيع بديل لو مفيش إحداثيات: صفوف من الخطة (حارس + أرقام الخطة)، ولو مجموعها مش مظبوط
     *  صفوف من مركز كل لاعب (pos 1-4)، ولو ده كمان مش مظبوط صف واحد لكل اللاعبين. */
    private void derivePlaces(List<PlayerSlot> list, String formation) {
        // Builds one row per line of the team, starting with the goalkeeper, and then spreads each
        // row evenly across the width.
        java.util.ArrayList<Integer> rows = new java.util.ArrayList<Integer>();
        rows.add(1);                                                  // الحارس
        int sum = 1;
        // "4-3-3" gives rows [1, 4, 3, 3] with a sum of 11; parts that are not numbers or not
        // positive are skipped.
        if (formation != null && formation.length() > 0) {
            String[] parts = formation.split("-");
            for (int i = 0; i < parts.length; i++) {
                try { int n = Integer.parseInt(parts[i].trim()); if (n > 0) { rows.add(n); sum += n; } } catch (Exception e) { }
            }
        }
        // When the formation does not match the starter count, rows are rebuilt from the counts of
        // position ids 1 to 4. If those do not add up either, everyone goes in one row.
        if (sum != list.size()) {   // الخطة مش مطابقة لعدد اللاعبين
            rows.clear();
            for (int pos = 1; pos <= 4; pos++) { int c = 0; for (int i = 0; i < list.size(); i++) if (list.get(i).pos == pos) c++; if (c > 0) rows.add(c); }
            int t = 0; for (int i = 0; i < rows.size(); i++) t += rows.get(i);
            if (t != list.size()) { rows.clear(); rows.add(list.size()); }
            else {   // نرتب اللاعبين بالمركز عشان كل صف ياخد لاعيبته
                java.util.ArrayList<PlayerSlot> ordered = new java.util.ArrayList<PlayerSlot>(list);
                Collections.sort(ordered, new Comparator<PlayerSlot>() { public int compare(PlayerSlot a, PlayerSlot b) { return a.pos - b.pos; } });
                list.clear(); list.addAll(ordered);
            }
        }
        int r = rows.size(), idx = 0;
        for (int row = 0; row < r; row++) {
            int n = rows.get(row);
            for (int k = 0; k < n && idx < list.size(); k++, idx++) {
                list.get(idx).line = (r <= 1) ? 50f : (row * 100f / (r - 1));
                list.get(idx).side = (n <= 1) ? 50f : (k * 100f / (n - 1));
                list.get(idx).hasYard = true;
            }
        }
    }

    /** أعضاء التشكيلة بحالة معينة (2 = بدلاء). */
    private List<JSONObject> subsOf(JSONObject side, java.util.HashMap<Integer, JSONObject> members, int wantStatus) {
        // Returns members of the given lineup status, in lineup order; entries without a member
        // record are dropped.
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONObject lu = side == null ? null : side.optJSONObject("lineups");
        JSONArray arr = lu == null ? null : lu.optJSONArray("members");
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i); if (s == null) continue;
            if (s.optInt("status") != wantStatus) continue;
            JSONObject m = members.get(s.optInt("id"));
            if (m != null) list.add(m);
        }
        return list;
    }

    /**
     * Shows starters on a shared pitch with away at the top and home at the bottom, followed by
     * the bench. Without starters it falls back to plain squad lists.
     */
    private void tabLineup() {
        final JSONObject home = game.optJSONObject("homeCompetitor");
        final JSONObject away = game.optJSONObject("awayCompetitor");
        if (home == null || away == null) return;
        java.util.HashMap<Integer, JSONObject> members = memberMap();
        List<PlayerSlot> homeSt = startersOf(home, members), awaySt = startersOf(away, members);

        // With no starters on either side, the squads are listed by shirt number; with no squad
        // either, an empty state is shown.
        if (homeSt.isEmpty() && awaySt.isEmpty()) {   // مفيش تشكيلة - لاعيبة كل فريق بدلها
            List<JSONObject> hp = playersOf(home.optInt("id")), ap = playersOf(away.optInt("id"));
            if (hp.isEmpty() && ap.isEmpty()) { tabBox.addView(emptyState("التشكيل لسه ما اتأكدش", "هيظهر أول ما الفريقين يعلنوه"), full(0)); return; }
            tabBox.addView(titleBar("لاعيبة الفريق", 0xFF29B6F6, -1), full(0));
            tabBox.addView(playersBlock(home, hp), full(toPx(12)));
            tabBox.addView(playersBlock(away, ap), full(toPx(12)));
            return;
        }

        // ===== الملعب: الضيف في النص اللي فوق وصاحب الأرض تحت =====
        tabBox.addView(titleBar("التشكيل", 0xFF29B6F6, -1), full(0));
        tabBox.addView(teamStrip(away, 0xFF29B6F6, away.optJSONObject("lineups")), full(toPx(12)));
        int markerSize = toPx(36);
        PitchLayout pitch = new PitchLayout(act, markerSize);
        // الضيف: مرآة أفقية، والحارس عند الحافة اللي فوق
        for (int i = 0; i < awaySt.size(); i++) {
            PlayerSlot p = awaySt.get(i);
            float nx = 1f - (0.10f + 0.80f * (p.side / 100f));
            float ny = 0.065f + 0.40f * (p.line / 100f);
            pitch.put(marker(p, 0xFF29B6F6, 0xFF0B1220), nx, ny);
        }
        // صاحب الأرض: الحارس عند الحافة اللي تحت
        for (int i = 0; i < homeSt.size(); i++) {
            PlayerSlot p = homeSt.get(i);
            float nx = 0.10f + 0.80f * (p.side / 100f);
            float ny = 0.935f - 0.40f * (p.line / 100f);
            pitch.put(marker(p, 0xFF00E676, 0xFF03200E), nx, ny);
        }
        tabBox.addView(pitch, full(toPx(8)));
        tabBox.addView(teamStrip(home, 0xFF00E676, home.optJSONObject("lineups")), full(toPx(8)));

        // ===== البدلاء =====
        List<JSONObject> hSubs = subsOf(home, members, 2), aSubs = subsOf(away, members, 2);
        // The bench section is omitted entirely when neither side has status-2 members.
        if (hSubs.isEmpty() && aSubs.isEmpty()) return;
        tabBox.addView(titleBar("البدلاء", 0xFF00E676, -1), full(toPx(18)));
        LinearLayout c = card();
        if (!hSubs.isEmpty()) c.addView(subsFlow(home, 0xFF00E676, hSubs), full(0));
        if (!aSubs.isEmpty()) {
            if (!hSubs.isEmpty()) c.addView(divider(), divLp());
            c.addView(subsFlow(away, 0xFF29B6F6, aSubs), full(hSubs.isEmpty() ? 0 : toPx(10)));
        }
        tabBox.addView(c, full(toPx(12)));
    }

    /** شريط صغير فوق/تحت الملعب: نقطة بلون الفريق + الاسم + الخطة. */
    private View teamStrip(JSONObject side, int color, JSONObject lineups) {
        // Shows a coloured dot, the team name and, when present, the formation with localised
        // digits.
        LinearLayout l = hbox(); l.setGravity(Gravity.CENTER);
        View dot = new View(act); GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL); g.setColor(color); dot.setBackground(g);
        ThemeKit.rowAdd(l, dot, new LinearLayout.LayoutParams(toPx(10), toPx(10)), 0);
        String form = lineups == null ? "" : lineups.optString("formation");
        TextView t = text(side.optString("name") + (form.length() > 0 ? "  \u2022  " + ThemeKit.arNum(form) : ""), 13, 0xFFEAF0FF, true);
        ThemeKit.rowAdd(l, t, wrap(), toPx(8));
        return l;
    }

    /** ماركر لاعب في الملعب: دايرة بصورته (أو أول حرف)، رقم القميص، التقييم، والاسم تحت. */
    private View marker(final PlayerSlot p, int ring, int numText) {
        // The marker is a ringed circle with an initial (replaced by a photo once it loads), a
        // shirt-number badge at the bottom end, a rating badge at the top start, and the name
        // below.
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout frame = new FrameLayout(act);
        FrameLayout circ = new FrameLayout(act); GradientDrawable cg = new GradientDrawable();
        cg.setShape(GradientDrawable.OVAL); cg.setColor(0xFF16263F); cg.setStroke(Math.max(2, toPx(2)), ring); circ.setBackground(cg);
        final TextView letter = text(p.name.length() > 0 ? p.name.substring(0, 1) : "?", 14, 0xFFEAF0FF, true);
        circ.addView(letter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The image sits above the letter, and the loader's callback hides the letter so it does
        // not show through the padded edge.
        if (p.athlete > 0) {               // صورة اللاعب، والحرف بيختفي لما تتحمل
            ImageView img = new ImageView(act); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int pad = Math.max(2, toPx(2)); img.setPadding(pad, pad, pad, pad);
            circ.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ThemeKit.loadImage(act, "https://imagecache.365scores.com/image/upload/f_png,w_192,h_192,c_limit,q_auto:eco,dpr_2,r_max/v1/Athletes/" + p.athlete, img,
                    new Runnable() { public void run() { letter.setVisibility(View.GONE); } });
        }
        frame.addView(circ, new FrameLayout.LayoutParams(toPx(36), toPx(36), Gravity.CENTER));
        // Shirt numbers of 0 or less are not shown.
        if (p.num > 0) {                   // رقم القميص تحت في الآخر
            TextView num = text(localDigits(p.num), 9, numText, true);
            GradientDrawable ng = new GradientDrawable(); ng.setShape(GradientDrawable.OVAL); ng.setColor(ring); num.setBackground(ng);
            frame.addView(num, new FrameLayout.LayoutParams(toPx(16), toPx(16), Gravity.BOTTOM | Gravity.END));
        }
        if (p.rating > 0) {                // شارة التقييم فوق في الأول
            // Ratings of 7 or more are green, 6 or more amber, below 6 LOSS; a zero rating shows
            // no badge. For example, 6.8 is amber and formatted as "6.8" with a US locale before
            // digit localisation.
            int bc = p.rating >= 7 ? 0xFF00E676 : (p.rating >= 6 ? 0xFFFFC107 : LOSS);
            RatingBadge badge = new RatingBadge(act, localDigits(String.format(java.util.Locale.US, "%.1f", p.rating)), bc);
            frame.addView(badge, new FrameLayout.LayoutParams(badge.badgeW(), badge.badgeH(), Gravity.TOP | Gravity.START));
        }
        col.addView(frame, new LinearLayout.LayoutParams(toPx(46), toPx(40)));
        TextView nm = text(p.name, 10, 0xFFFFFFFF, false); nm.setShadowLayer(3, 0, 1, 0xCC000000);
        // Caps the name at 64.8 dp, which is 72 × uiScale, so long names wrap rather than widen
        // the marker.
        nm.setMaxWidth(ThemeKit.dp(act, 64.8f));
        LinearLayout.LayoutParams nl = wrap(); nl.topMargin = toPx(2); col.addView(nm, nl);
        return col;
    }

    /** ترتيب العناصر جنب بعض وبينزل سطر جديد لما يخلص العرض (بيحترم الاتجاه). */
    private static class FlowLayout extends ViewGroup {
        /**
         * Places children left to right, or right to left under an RTL layout direction, and
         * starts a new row when the next child does not fit.
         */
        private final int gapX, gapY;
        FlowLayout(Context c, int gapX, int gapY) { super(c); this.gapX = gapX; this.gapY = gapY; }
        @Override protected void onMeasure(int wm, int hm) {
            int w = MeasureSpec.getSize(wm), rowW = 0, rowH = 0, total = 0;
            int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), ch = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i); v.measure(cw, ch);
                int vw = v.getMeasuredWidth();
                // A row breaks only when it is not empty, so a child wider than the whole layout
                // still gets its own row instead of looping.
                if (rowW > 0 && rowW + vw > w) { total += rowH + gapY; rowW = 0; rowH = 0; }
                rowW += vw + gapX; rowH = Math.max(rowH, v.getMeasuredHeight());
            }
            // Height is the sum of the finished rows plus the last row's height, with gapY between
            // rows.
            setMeasuredDimension(w, total + rowH);
        }
        @Override protected void onLayout(boolean c, int l, int t, int r, int b) {
            int w = r - l, rowW = 0, top = 0, rowH = 0;
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i); int vw = v.getMeasuredWidth(), vh = v.getMeasuredHeight();
                if (rowW > 0 && rowW + vw > w) { rowW = 0; top += rowH + gapY; rowH = 0; }
                // In RTL, positions are mirrored from the right edge using the same running row
                // width.
                int left = rtl ? (w - rowW - vw) : rowW;
                v.layout(left, top, left + vw, top + vh);
                rowW += vw + gapX; rowH = Math.max(rowH, vh);
            }
        }
    }

    /** لاعيبة فريق كشرايح جنب بعض (رقم + اسم) تحت اسم الفريق. */
    private View subsFlow(JSONObject side, int color, List<JSONObject> subs) {
        // Team heading with a coloured dot, then each member as a chip of shirt number and short
        // name, flowing across rows.
        LinearLayout col = vbox();
        LinearLayout head = hbox();
        View dot = new View(act); GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(color); dot.setBackground(g);
        ThemeKit.rowAdd(head, dot, new LinearLayout.LayoutParams(toPx(8), toPx(8)), 0);
        ThemeKit.rowAdd(head, text(side.optString("name"), 12.5f, 0xFFEAF0FF, true), wrap(), toPx(8));
        col.addView(head, full(0));
        FlowLayout flow = new FlowLayout(act, toPx(6), toPx(6));
        for (int i = 0; i < subs.size(); i++) {
            JSONObject m = subs.get(i);
            int num = m.optInt("jerseyNumber", 0);
            String nm = (num > 0 ? (localDigits(num) + "  ") : "") + shortOf(m.optString("name"), m.optString("shortName"));
            TextView chip = text(nm, 11.5f, 0xFFEAF0FF, false);
            chip.setBackground(ThemeKit.box(act, 0xFF1A2540, 10, 0, 0));
            chip.setPadding(toPx(8), toPx(5), toPx(8), toPx(5));
            flow.addView(chip);
        }
        col.addView(flow, full(toPx(8)));
        return col;
    }

    /** لاعيبة فريق (لو مفيش تشكيل) مترتبين برقم القميص. */
    private List<JSONObject> playersOf(int competitorId) {
        // Sorts by shirt number; missing or non-positive numbers count as 999, so those players go
        // last.
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray members = game.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i); if (m == null) continue;
            if (m.optInt("competitorId") == competitorId) list.add(m);
        }
        Collections.sort(list, new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {
            int x = a.optInt("jerseyNumber", 999); if (x <= 0) x = 999;
            int y = b.optInt("jerseyNumber", 999); if (y <= 0) y = 999;
            return x - y; } });
        return list;
    }

    /**
     * Wraps one team's squad list in a card; the dot is always green here.
     */
    private View playersBlock(JSONObject side, List<JSONObject> list) {
        LinearLayout c = card();
        c.addView(subsFlow(side, 0xFF00E676, list), full(0));
        return c;
    }

    // ================= تبويب: أرقام =================
    private void tabNumbers() {
        // Shows a card per team with standing and recent form, then the top performers of each
        // category once the match has started.
        final JSONObject home = game.optJSONObject("homeCompetitor"), away = game.optJSONObject("awayCompetitor");
        if (home == null || away == null) return;

        tabBox.addView(titleBar("الفريقين", 0xFF00E676, -1), full(0));
        LinearLayout cardsRow = new LinearLayout(act);
        cardsRow.setOrientation(LinearLayout.HORIZONTAL); cardsRow.setBaselineAligned(false);
        ThemeKit.rowAdd(cardsRow, teamCard(home, resHome, resHomeDone), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), 0);
        ThemeKit.rowAdd(cardsRow, teamCard(away, resAway, resAwayDone), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), toPx(10));
        tabBox.addView(cardsRow, full(toPx(12)));

        // أفضل اللاعبين (من الجيم) - كرت لكل فئة
        JSONObject tp = game.optJSONObject("topPerformers");
        JSONArray cats = tp == null ? null : tp.optJSONArray("categories");
        // Top performers are hidden before kick-off, even when the API already sends categories.
        if (started() && cats != null && cats.length() > 0) {
            tabBox.addView(titleBar("أفضل لاعبين", 0xFF29B6F6, -1), full(toPx(20)));
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.optJSONObject(i); if (cat == null) continue;
                LinearLayout cCard = card();
                TextView catName = text(cat.optString("name"), 13, 0xFF00E676, true); catName.setGravity(Gravity.START);
                cCard.addView(catName, full(0));
                LinearLayout pair = new LinearLayout(act);
                pair.setOrientation(LinearLayout.HORIZONTAL); pair.setBaselineAligned(false);
                ThemeKit.rowAdd(pair, performer(cat.optJSONObject("homePlayer")), weight(1f), 0);
                View sep = new View(act); sep.setBackgroundColor(0xFF1C2438);
                ThemeKit.rowAdd(pair, sep, new LinearLayout.LayoutParams(Math.max(1, toPx(1)), ViewGroup.LayoutParams.MATCH_PARENT), toPx(8));
                ThemeKit.rowAdd(pair, performer(cat.optJSONObject("awayPlayer")), weight(1f), toPx(8));
                cCard.addView(pair, full(toPx(10)));
                tabBox.addView(cCard, full(toPx(10)));
            }
        }
    }

    /** اللاعب المتميز في فئة - اسم + مركز + لحد 3 إحصائيات. */
    private View performer(JSONObject p) {
        // A missing player shows a grey dash, so the two columns stay balanced.
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER_HORIZONTAL);
        if (p == null) { col.addView(text("-", 14, 0xFF8A97B5, false), wrap()); return col; }
        col.addView(text(shortOf(p.optString("name"), p.optString("shortName")), 13, 0xFFEAF0FF, true), full(0));
        String pos = p.optString("positionName");
        if (pos.length() > 0) col.addView(text(pos, 11.5f, 0xFF8A97B5, false), full(toPx(3)));
        JSONArray stats = p.optJSONArray("stats");
        // At most three stats; the first gets a larger gap below the name.
        if (stats != null) for (int i = 0; i < stats.length() && i < 3; i++) {
            JSONObject st = stats.optJSONObject(i); if (st == null) continue;
            col.addView(text(st.optString("name") + "  " + localDigits(st.optString("value")), 11.5f, 0xFFEAF0FF, false), full(toPx(i == 0 ? 8 : 3)));
        }
        return col;
    }

    /** صف الفريق في جدول الدوري. */
    private JSONObject standingRow(int competitorId) {
        // Searches every group's rows, so competitions with several groups still find the team; it
        // returns null until standings arrive.
        if (standings == null) return null;
        JSONArray sts = standings.optJSONArray("standings"); if (sts == null) return null;
        for (int i = 0; i < sts.length(); i++) {
            JSONObject g = sts.optJSONObject(i); JSONArray rows = g == null ? null : g.optJSONArray("rows");
            if (rows == null) continue;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject r = rows.optJSONObject(j); JSONObject c = r == null ? null : r.optJSONObject("competitor");
                if (c != null && c.optInt("id") == competitorId) return r;
            }
        }
        return null;
    }

    /** آخر 5 نتايج فريق من مبارياته المنتهية (statusGroup 4). */
    private int[] formOf(JSONObject res, int competitorId) {
        // Takes up to five finished games involving the team, in the order the response lists
        // them, and maps each to 1 win, −1 loss or 0 draw from the team's side.
        int[] tmp = new int[5]; int n = 0;
        JSONArray arr = res == null ? null : res.optJSONArray("games"); if (arr == null) return new int[0];
        for (int i = 0; i < arr.length() && n < 5; i++) {
            JSONObject g = arr.optJSONObject(i); if (g == null || g.optInt("statusGroup") != 4) continue;
            JSONObject h = g.optJSONObject("homeCompetitor"), a = g.optJSONObject("awayCompetitor");
            if (h == null || a == null) continue;
            double hs, as;
            if (h.optInt("id") == competitorId) { hs = h.optDouble("score", -1); as = a.optDouble("score", -1); }
            else if (a.optInt("id") == competitorId) { hs = a.optDouble("score", -1); as = h.optDouble("score", -1); }
            else continue;
            // Games with a missing score are skipped rather than counted as draws.
            if (hs < 0 || as < 0) continue;
            tmp[n++] = hs > as ? 1 : (hs < as ? -1 : 0);
        }
        int[] out = new int[n]; for (int i = 0; i < n; i++) out[i] = tmp[i];
        return out;
    }

    /** كارت فريق: الدرع + الترتيب/النقاط + آخر النتايج، وبيفتح صفحة الفريق. */
    private View teamCard(final JSONObject side, JSONObject res, boolean resFetched) {
        // Card showing crest, name, table rank and points, and the last five results; tapping it
        // opens the team screen.
        final int cid = side.optInt("id");
        LinearLayout c = card();
        c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(toPx(10), toPx(14), toPx(10), toPx(14));

        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(48 * uiScale));
        crest.set(side.optString("name"), "", "", ThemeKit.Scores365.logo(cid));
        c.addView(crest, new LinearLayout.LayoutParams(toPx(48), toPx(48)));
        TextView nm = text(side.optString("name"), 14, 0xFFEAF0FF, true);
        c.addView(nm, full(toPx(8)));

        // الترتيب والنقاط (من جدول الدوري)
        JSONObject row = standingRow(cid);
        // Shows "..." while standings are pending and "-" once they are done without a row for
        // this team.
        String rank = "-", pts = "-";
        if (row != null) { rank = "#" + localDigits(row.optInt("position")); pts = localDigits((int) Math.round(row.optDouble("points", 0))); }
        else if (!standingsDone) { rank = "..."; pts = "..."; }
        LinearLayout stats = hbox();
        ThemeKit.rowAdd(stats, statBox("الترتيب", rank), weight(1f), 0);
        ThemeKit.rowAdd(stats, statBox("النقاط", pts), weight(1f), toPx(6));
        c.addView(stats, full(toPx(12)));

        // آخر 5 نتايج
        c.addView(text("آخر ٥ نتايج", 12, 0xFF8A97B5, false), full(toPx(12)));
        LinearLayout forms = hbox(); forms.setGravity(Gravity.CENTER);
        // An empty form shows "..." until the results request has returned, then a no-results
        // message.
        int[] form = formOf(res, cid);
        if (form.length == 0) forms.addView(text(resFetched ? "مفيش نتايج" : "...", 13, 0xFF8A97B5, false), wrap());
        else for (int i = 0; i < form.length; i++)
            ThemeKit.rowAdd(forms, formDot(form[i]), new LinearLayout.LayoutParams(toPx(22), toPx(22)), i == 0 ? 0 : toPx(4));
        c.addView(forms, full(toPx(8)));

        c.setClickable(true); ThemeKit.press(c);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openTeam(cid); } });
        return c;
    }

    /**
     * Big green value over a small grey label; used for rank and points.
     */
    private View statBox(String label, String value) {
        LinearLayout box = vbox(); box.setGravity(Gravity.CENTER);
        box.setBackground(ThemeKit.box(act, 0xFF1A2540, 14, 0, 0));
        box.setPadding(toPx(4), toPx(8), toPx(4), toPx(8));
        box.addView(text(value, 17, 0xFF00E676, true), wrap());
        LinearLayout.LayoutParams lp = wrap(); lp.topMargin = toPx(4);
        box.addView(text(label, 12, 0xFF8A97B5, false), lp);
        return box;
    }

    /** دايرة صغيرة بلون النتيجة (1=فوز أخضر، -1=خسارة، 0=تعادل رمادي). */
    private View formDot(int result) {
        // 1 is a green win, −1 a LOSS-coloured loss, and 0 a grey draw, each with its initial
        // letter.
        int fill = result > 0 ? 0xFF00E676 : (result < 0 ? LOSS : 0xFF8A97B5);
        TextView dot = text(result > 0 ? "ف" : (result < 0 ? "خ" : "ت"), 11, result > 0 ? 0xFF03200E : 0xFF0B1220, true);
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(fill);
        dot.setBackground(g);
        return dot;
    }

    // ================= محرك التوقع =================
    /** آخر نتايج منتهية لفريق قبل ميعاد الماتش الحالي - الأحدث أولاً، لحد 8. */
    private List<double[]> lastResults(JSONObject res, int competitorId) {
        // Returns [start ms, goals for, goals against] for finished games, keeping only those
        // strictly before this match's start. The list is sorted newest first and trimmed to 8.
        List<double[]> list = new ArrayList<double[]>();        // [وقت، له، عليه]
        JSONArray arr = res == null ? null : res.optJSONArray("games"); if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i); if (g == null || g.optInt("statusGroup") != 4) continue;
            JSONObject h = g.optJSONObject("homeCompetitor"), a = g.optJSONObject("awayCompetitor");
            if (h == null || a == null) continue;
            double hs, as;
            if (h.optInt("id") == competitorId) { hs = h.optDouble("score", -1); as = a.optDouble("score", -1); }
            else if (a.optInt("id") == competitorId) { hs = a.optDouble("score", -1); as = h.optDouble("score", -1); }
            else continue;
            if (hs < 0 || as < 0) continue;
            double t = ThemeKit.parseIso(g.optString("startTime"));
            // Excluding the current match and anything after it keeps the model from seeing the
            // result it is predicting.
            if (startMs() > 0 && t >= startMs()) continue;       // مباريات بعد الماتش ده مش بتتحسب
            list.add(new double[]{t, hs, as});
        }
        // The newest-first order matters: strength() weights earlier entries more, and formArray()
        // reads the first five.
        Collections.sort(list, new Comparator<double[]>() { public int compare(double[] a, double[] b) { return Double.compare(b[0], a[0]); } });
        while (list.size() > 8) list.remove(list.size() - 1);
        return list;
    }

    /** متوسط نقاط الماتش في الدوري. -1 لو مش متاح. */
    private double pointsPerGame(int competitorId) {
        // Points per game from the standings row; -1 when there is no row or no games played,
        // which disables the adjustment.
        JSONObject row = standingRow(competitorId); if (row == null) return -1;
        double gp = row.optDouble("gamePlayed", 0); return gp > 0 ? row.optDouble("points", 0) / gp : -1;
    }

    /** احتمال بواسون: P(k أهداف | متوسط lam) = lam^k · e^-lam / k! */
    private double poisson(double lam, int k) {
        // Multiplies e^−λ by λ/i for i = 1..k instead of using powers and factorials. For λ = 1.5
        // and k = 2: 0.2231 × 1.5 × 0.75 ≈ 0.251.
        double r = Math.exp(-lam);
        for (int i = 1; i <= k; i++) r = r * lam / i;
        return r;
    }

    /** الشكل (فوز/تعادل/خسارة) من آخر 5 نتايج. */
    private int[] formArray(List<double[]> res) {
        // Form results are read from the newest-first list, so index 0 is the latest match.
        int n = Math.min(5, res.size()); int[] f = new int[n];
        for (int i = 0; i < n; i++) { double[] r = res.get(i); f[i] = r[1] > r[2] ? 1 : (r[1] < r[2] ? -1 : 0); }
        return f;
    }

    /**
     * Holds the model's result; ok stays false when there was too little data, while the form
     * arrays are always filled.
     */
    private static class Pred {
        boolean ok = false;
        int pHome = 0, pDraw = 0, pAway = 0, scoreHome = 0, scoreAway = 0, over = 0;
        int[] formHome = new int[0], formAway = new int[0];
    }

    // قوة الهجوم والدفاع من آخر النتايج، وبعدين بواسون لاحتمالات كل نتيجة.
    private Pred predict(int homeId, int awayId) {
        // Weighted recent scoring and conceding give attack and defence rates, which are shrunk
        // toward a league-like average. The rates are combined into expected goals, nudged by the
        // points gap before kick-off, and a 9 × 9 Poisson grid yields the outcome odds and the
        // likeliest score.
        Pred pr = new Pred();
        List<double[]> homeRes = lastResults(resHome, homeId), awayRes = lastResults(resAway, awayId);
        pr.formHome = formArray(homeRes); pr.formAway = formArray(awayRes);
        // محتاجين 3 نتايج على الأقل لكل فريق
        if (homeRes.size() < 3 || awayRes.size() < 3) return pr;

        // Each strength array is [weighted goals for, weighted goals against, sample size].
        double[] h = strength(homeRes), a = strength(awayRes);
        // متوسط أهداف تقريبي للمسابقة
        double avgLg = (h[0] + h[1] + a[0] + a[1]) / 4.0;
        // The four averages stand in for a league mean, clamped to 0.9–1.7 goals.
        avgLg = Math.max(0.9, Math.min(1.7, avgLg));
        double K = 4.0;              // وزن الشد ناحية المتوسط لما العينة صغيرة
        // Shrinks toward avgLg with K = 4 pseudo-games. With 8 games averaging 2.0 for and avgLg
        // 1.3: (16 + 5.2) / 12 ≈ 1.77.
        double homeAtk = (h[2] * h[0] + K * avgLg) / (h[2] + K);
        double homeDef = (h[2] * h[1] + K * avgLg) / (h[2] + K);
        double awayAtk = (a[2] * a[0] + K * avgLg) / (a[2] + K);
        double awayDef = (a[2] * a[1] + K * avgLg) / (a[2] + K);
        // Home expectation is home attack × away defence / average, raised 8%; the away side is
        // lowered 7%.
        double lamHome = homeAtk * awayDef / avgLg * 1.08;   // ميزة الأرض +8%
        double lamAway = awayAtk * homeDef / avgLg * 0.93;
        // فرق متوسط النقاط في الدوري - قبل بداية الماتش بس
        double hp = isLocked() ? -1 : pointsPerGame(homeId), ap = isLocked() ? -1 : pointsPerGame(awayId);
        // Applied only when both ppg values exist and the match is not locked. adv = 1 + gap ×
        // 0.12, clamped to 0.8–1.25; e.g. 2.1 vs 1.1 ppg gives 1.12, multiplying the home λ and
        // dividing the away λ.
        if (hp >= 0 && ap >= 0) {
            double adv = 1.0 + (hp - ap) * 0.12;
            adv = Math.max(0.8, Math.min(1.25, adv));
            lamHome *= adv; lamAway /= adv;
        }
        // Both expectations are kept within 0.2–4.5 goals so the grid stays meaningful.
        lamHome = Math.max(0.2, Math.min(4.5, lamHome)); lamAway = Math.max(0.2, Math.min(4.5, lamAway));

        // شبكة 9×9 - احتمالات الفوز/التعادل/الخسارة، أكتر من 2.5 هدف، والنتيجة الأرجح.
        int MAX = 8; double[][] grid = new double[MAX + 1][MAX + 1]; double total = 0, pw = 0, pd = 0, pl = 0, under = 0;
        for (int i = 0; i <= MAX; i++) for (int j = 0; j <= MAX; j++) {
            double p = poisson(lamHome, i) * poisson(lamAway, j); grid[i][j] = p; total += p;
            if (i > j) pw += p; else if (i == j) pd += p; else pl += p;
            if (i + j <= 2) under += p;
        }
        pw /= total; pd /= total; pl /= total;
        pr.pHome = (int) Math.round(pw * 100); pr.pAway = (int) Math.round(pl * 100);
        // Draw is the remainder, so the three shown percentages always add up to 100.
        pr.pDraw = Math.max(0, 100 - pr.pHome - pr.pAway);
        // The chance of three or more goals: one minus the normalised mass where the goals add up
        // to at most 2.
        pr.over = (int) Math.round((1 - under / total) * 100);
        // Picks the most likely outcome; a tie between home and another outcome goes to home, and
        // away beats a draw on a tie.
        int topRes = (pw >= pd && pw >= pl) ? 1 : ((pl >= pd && pl >= pw) ? -1 : 0);
        double best = -1;
        // The shown score is the most likely cell within the chosen outcome, so it always agrees
        // with the headline percentages.
        for (int i = 0; i <= MAX; i++) for (int j = 0; j <= MAX; j++) {
            int res = i > j ? 1 : (i < j ? -1 : 0);
            if (res == topRes && grid[i][j] > best) { best = grid[i][j]; pr.scoreHome = i; pr.scoreAway = j; }
        }
        pr.ok = true;
        return pr;
    }

    /** متوسط له/عليه بأوزان (الأحدث وزنه أعلى) + حجم العينة. */
    private double[] strength(List<double[]> res) {
        // Weights decay by 0.88 per older game (1, 0.88, 0.774, …). With three games scoring 2, 1,
        // 0 the weighted mean is (2 + 0.88) / 2.654 ≈ 1.09.
        double f = 0, ag = 0, w = 0, wt = 1.0;
        for (int i = 0; i < res.size(); i++) { f += res.get(i)[1] * wt; ag += res.get(i)[2] * wt; w += wt; wt *= 0.88; }
        return new double[]{f / w, ag / w, res.size()};
    }

    /** توقعات الجماهير من promotedPredictions للنوع المطلوب: [اختيار 1، 2، 3، عدد الأصوات].
     *  بنطابق الاختيار بـ option.num مش بترتيب المصفوفة. */
    private int[] crowdVote(int type) {
        // Finds the first promoted prediction of the given type with at least two options. It
        // returns [pct for num 1, num 2, num 3, total votes], where -1 marks a missing option, and
        // null when none is found.
        JSONObject pp = game == null ? null : game.optJSONObject("promotedPredictions");
        JSONArray preds = pp == null ? null : pp.optJSONArray("predictions");
        if (preds == null) return null;
        for (int i = 0; i < preds.length(); i++) {
            JSONObject p = preds.optJSONObject(i);
            if (p == null || p.optInt("type") != type) continue;
            JSONArray opts = p.optJSONArray("options"); if (opts == null || opts.length() < 2) continue;
            int[] v = new int[]{-1, -1, -1, p.optInt("totalVotes")};
            for (int j = 0; j < opts.length(); j++) {
                JSONObject o = opts.optJSONObject(j); JSONObject vt = o == null ? null : o.optJSONObject("vote");
                if (vt == null) continue;
                int num = o.optInt("num");
                if (num >= 1 && num <= 3) v[num - 1] = vt.optInt("percentage");
            }
            return v;
        }
        return null;
    }

    /**
     * Large percentage with U+066A, the Arabic percent sign, over a grey label.
     */
    private View percentCell(int pct, String label, int color) {
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(text(localDigits(pct) + "\u066a", 18, color, true), wrap());
        LinearLayout.LayoutParams lp = wrap(); lp.topMargin = toPx(4);
        col.addView(text(label, 11.5f, 0xFF8A97B5, false), lp);
        return col;
    }

    /** شريط احتمالات: أخضر (فوز صاحب الأرض) · رمادي (تعادل) · أزرق (فوز الضيف). */
    private View bar(int pHome, int pDraw, int pAway) {
        // Segment order and colours match threeCells(): home green, draw grey, away blue.
        return new ProbBar(act, new int[]{pHome, pDraw, pAway}, new int[]{0xFF00E676, 0xFF5B6B8F, 0xFF29B6F6});
    }

    /**
     * Three equal-width percentage cells using the same colours as the bar.
     */
    private View threeCells(int p1, int pd, int p2, String l1, String ld, String l2) {
        LinearLayout cells = hbox();
        ThemeKit.rowAdd(cells, percentCell(p1, l1, 0xFF00E676), weight(1f), 0);
        ThemeKit.rowAdd(cells, percentCell(pd, ld, 0xFF8A97B5), weight(1f), 0);
        ThemeKit.rowAdd(cells, percentCell(p2, l2, 0xFF29B6F6), weight(1f), 0);
        return cells;
    }

    /** صف آخر النتايج لفريق. */
    private View formLine(String name, int[] form) {
        // Team name on the start side, with form dots or a no-results note at the end.
        LinearLayout row = hbox();
        TextView t = text(name, 13.5f, 0xFFEAF0FF, true); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeKit.rowAdd(row, t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
        if (form.length == 0) ThemeKit.rowAdd(row, text("مفيش نتايج", 12, 0xFF8A97B5, false), wrap(), toPx(8));
        else for (int i = 0; i < form.length; i++)
            ThemeKit.rowAdd(row, formDot(form[i]), new LinearLayout.LayoutParams(toPx(24), toPx(24)), toPx(i == 0 ? 8 : 5));
        return row;
    }

    // ================= تبويب: توقع =================
    private void tabPredict() {
        // The user's pick card comes first. Once results (and standings, when not locked) are in,
        // the model card, both teams' form, crowd votes and a disclaimer follow; until then a
        // calculating placeholder is shown.
        final JSONObject home = game.optJSONObject("homeCompetitor"), away = game.optJSONObject("awayCompetitor");
        if (home == null || away == null) return;
        int[] crowd = crowdVote(1);                 // توقعات الجماهير للنتيجة
        // Reads the stored pick on the first visit only; the retry button calls loadPick() again
        // directly.
        if (!pickLoadStarted) { pickLoadStarted = true; loadPick(); }
        if (isOff()) { tabBox.addView(emptyState("مفيش توقع للماتش ده", "الماتش متأجل أو موقوف"), full(0)); return; }

        // ===== توقعك =====
        tabBox.addView(titleBar("توقعك", 0xFF00E676, -1), full(0));
        tabBox.addView(pickCard(home, away), full(toPx(12)));

        // ===== توقع كورتك - بعد ما النتايج (والجدول قبل البداية) توصل =====
        boolean statsReady = resHomeDone && resAwayDone && (standingsDone || isLocked());
        // Standings are only waited for before lock, because predict() ignores the table once the
        // match is locked.
        if (statsReady) {
            final Pred pr = predict(home.optInt("id"), away.optInt("id"));
            tabBox.addView(titleBar("توقع كورتك", 0xFF00E676, -1), full(toPx(20)));
            if (!pr.ok) {
                tabBox.addView(emptyState("بيانات غير كافية", "مفيش نتايج كفاية للفريقين نحسب منها"), full(toPx(12)));
            } else {
                LinearLayout card = card();
                LinearLayout top = hbox(); top.setBaselineAligned(false);
                ThemeKit.rowAdd(top, miniTeam(home), weight(1f), 0);
                LinearLayout mid = vbox(); mid.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout scoreRow = hbox(); scoreRow.setGravity(Gravity.CENTER);
                ThemeKit.rowAdd(scoreRow, text(localDigits(pr.scoreHome), 32, 0xFF00E676, true), wrap(), 0);
                ThemeKit.rowAdd(scoreRow, text("-", 22, 0xFF8A97B5, true), wrap(), toPx(10));
                ThemeKit.rowAdd(scoreRow, text(localDigits(pr.scoreAway), 32, 0xFF00E676, true), wrap(), toPx(10));
                mid.addView(scoreRow, wrap());
                LinearLayout.LayoutParams tp = wrap(); tp.topMargin = toPx(6);
                mid.addView(text("أرجح نتيجة", 11.5f, 0xFF8A97B5, false), tp);
                ThemeKit.rowAdd(top, mid, weight(1f), 0);
                ThemeKit.rowAdd(top, miniTeam(away), weight(1f), 0);
                card.addView(top, full(0));
                View probBar = bar(pr.pHome, pr.pDraw, pr.pAway);
                // The margin is set after addView because these params were built without one.
                card.addView(probBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(10)));
                ((LinearLayout.LayoutParams) probBar.getLayoutParams()).topMargin = toPx(18);
                card.addView(threeCells(pr.pHome, pr.pDraw, pr.pAway, "فوز " + home.optString("name"), "تعادل", "فوز " + away.optString("name")), full(toPx(12)));
                card.addView(divider(), divLp());
                LinearLayout ov = hbox();
                // pr.over is the model's chance of three or more goals, shown beside the fixed
                // label.
                TextView ol = text("\u0623\u0643\u062a\u0631 \u0645\u0646 \u0662\u066b\u0665 \u0647\u062f\u0641", 13, 0xFF8A97B5, false); ol.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                ThemeKit.rowAdd(ov, ol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
                ThemeKit.rowAdd(ov, text(localDigits(pr.over) + "\u066a", 15, 0xFFEAF0FF, true), wrap(), toPx(8));
                card.addView(ov, full(toPx(12)));
                tabBox.addView(card, full(toPx(12)));
            }
            // شكل الفريقين من آخر 5 نتايج
            tabBox.addView(titleBar("آخر ٥ نتايج", 0xFF29B6F6, -1), full(toPx(20)));
            LinearLayout fcard = card();
            fcard.addView(formLine(home.optString("name"), pr.formHome), full(0));
            fcard.addView(divider(), divLp());
            fcard.addView(formLine(away.optString("name"), pr.formAway), full(toPx(10)));
            tabBox.addView(fcard, full(toPx(12)));
            // توقعات الجماهير - بعد توقع كورتك.
            if (crowd != null) addCrowd(crowd, home, away, toPx(20));
            // Crowd votes are shown only after the stats are ready, and are skipped entirely when
            // the game has no crowd prediction.
            TextView gn = text("التوقع تقدير إحصائي من آخر نتايج الفريقين وترتيبهم في الجدول، مش ضمان.", 11.5f, 0xFF8A97B5, false);
            gn.setGravity(Gravity.START);
            tabBox.addView(gn, full(toPx(14)));
        } else {
            tabBox.addView(emptyState("بنحسب التوقع...", "بنجمع آخر نتايج الفريقين"), full(0));
        }
    }

    // ===== توقع المستخدم =====
    private long startMs() { return game == null ? 0 : ThemeKit.parseIso(game.optString("startTime")); }
    /** الماتش بدأ أو جه ميعاده - التوقع اتقفل. */
    private boolean isLocked() {
        // Locked once the match is live or finished, or once the device clock reaches the
        // scheduled start, even if the status has not changed yet.
        long ms = startMs();
        return started() || (ms > 0 && System.currentTimeMillis() >= ms);
    }
    /**
     * A permission failure is recognised only by a fixed keyword in the error text; every other
     * failure is treated as a network problem.
     */
    private boolean rulesProblem(String err) { return err != null && err.contains("صلاحية"); }

    /**
     * Makes three independent reads: the match's points multiplier, the user's block flag, and the
     * stored pick. Each callback re-renders the predict tab if it is open, so the card fills in
     * piece by piece.
     */
    private void loadPick() {
        final String uid = ThemeKit.FirebaseRest.uid(act);
        // Without a user id or match id, the card goes straight to the editable state with no
        // stored pick.
        if (uid.length() == 0 || matchId.length() == 0) { pickLoaded = true; return; }
        ThemeKit.FirebaseRest.dbGet(act, "admin/double/" + matchId, new ThemeKit.Callback() {
            public void done(boolean ok, Object value, String err) {
                if (act.isFinishing()) return;
                // A missing or non-positive multiplier falls back to 1, so the double-points
                // banner only shows for values above 1.
                int mult = 1; if (ok && value instanceof JSONObject) mult = ((JSONObject) value).optInt("mult", 1);
                doubleMult = mult <= 1 ? 1 : mult;
                if (tab == 4) renderTab();
            }
        });
        ThemeKit.FirebaseRest.dbGet(act, "users/" + uid + "/blocked", new ThemeKit.Callback() {
            public void done(boolean ok, Object value, String err) {
                if (act.isFinishing()) return;
                boolean b = false;
                // Accepts either a boolean or a "true" string; any other value, or a failed read,
                // leaves the user unblocked.
                if (ok && value != null) {
                    if (value instanceof Boolean) b = (Boolean) value;
                    else if (value instanceof String) b = "true".equals(((String) value).trim());
                }
                blocked = b;
                if (tab == 4) renderTab();
            }
        });
        ThemeKit.FirebaseRest.dbGet(act, "picks/" + uid + "/" + matchId, new ThemeKit.Callback() {
            public void done(boolean ok, Object value, String err) {
                if (act.isFinishing()) return;
                pickLoaded = true;
                // Only the pick read can set pickErr, and it alone decides the error states of the
                // card.
                if (!ok) { pickErr = rulesProblem(err) ? "rules" : "net"; }
                else if (value instanceof JSONObject) {
                    JSONObject o = (JSONObject) value;
                    savedH = o.optInt("h", -1); savedA = o.optInt("a", -1);
                    savedScored = o.optBoolean("scored"); savedPts = o.optInt("pts");
                    // A complete stored pick also seeds the steppers, so editing starts from the
                    // saved score.
                    if (savedH >= 0 && savedA >= 0) { draftH = savedH; draftA = savedA; }
                }
                if (tab == 4) renderTab();
            }
        });
    }

    /** زر +/- صغير (من 0 لـ 20). */
    private View stepButton(String sign, final boolean home, final int delta) {
        // Each press changes only the draft and its label, clamped to 0–20, without re-rendering
        // the tab.
        TextView b = text(sign, 22, 0xFFEAF0FF, true);
        b.setBackground(ThemeKit.box(act, 0xFF1A2540, 14, 0xFF1C2438, 1));
        b.setClickable(true); ThemeKit.press(b);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (home) { draftH = Math.max(0, Math.min(20, draftH + delta)); draftHView.setText(localDigits(draftH)); }
            else { draftA = Math.max(0, Math.min(20, draftA + delta)); draftAView.setText(localDigits(draftA)); }
        } });
        return b;
    }

    /** عمود فريق: الاسم + (+ الرقم -). */
    private View stepper(final JSONObject side, final boolean home) {
        // Creating a stepper registers its number view for the step buttons, so each new pick card
        // takes over the draft labels.
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView nm = text(side.optString("name"), 12.5f, 0xFF8A97B5, false);
        nm.setMaxLines(2);
        col.addView(nm, full(0));
        LinearLayout row = hbox(); row.setGravity(Gravity.CENTER);
        TextView num = text(localDigits(home ? draftH : draftA), 30, 0xFF00E676, true);
        if (home) draftHView = num; else draftAView = num;
        ThemeKit.rowAdd(row, stepButton("+", home, 1), new LinearLayout.LayoutParams(toPx(36), toPx(36)), 0);
        ThemeKit.rowAdd(row, num, new LinearLayout.LayoutParams(toPx(40), ViewGroup.LayoutParams.WRAP_CONTENT), toPx(4));
        ThemeKit.rowAdd(row, stepButton("-", home, -1), new LinearLayout.LayoutParams(toPx(36), toPx(36)), toPx(4));
        col.addView(row, full(toPx(10)));
        return col;
    }

    /**
     * The first matching state wins: loading, permission error, network error, blocked, locked
     * (saved pick or closed notice), and finally the editable steppers.
     */
    private View pickCard(final JSONObject home, final JSONObject away) {
        LinearLayout box = card();
        if (!pickLoaded) {
            box.addView(text("بنجيب توقعك...", 13, 0xFF8A97B5, false), full(0));
        } else if (pickErr.equals("rules")) {
            box.addView(text("محتاج تفعيل الترتيب", 15, 0xFFEAF0FF, true), full(0));
            box.addView(text("الترتيب لسه مش متفعّل على قاعدة البيانات.", 12.5f, 0xFF8A97B5, false), full(toPx(6)));
            box.addView(retryButton(), full(toPx(12)));
        } else if (pickErr.equals("net")) {
            box.addView(text("مش قادر أجيب توقعك", 15, 0xFFEAF0FF, true), full(0));
            box.addView(text("\u0627\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0648\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a", 12.5f, 0xFF8A97B5, false), full(toPx(6)));
            box.addView(retryButton(), full(toPx(12)));
        } else if (blocked) {
            box.addView(text("حسابك محظور من التوقعات", 15, LOSS, true), full(0));
            box.addView(text("مش هتقدر تسجل توقع لحد ما الإدارة تفك الحظر.", 12.5f, 0xFF8A97B5, false), full(toPx(6)));
        } else if (isLocked()) {
            // A locked card with a pick shows points once scored is set: the earned points, or a
            // zero message. Until then it only says the pick closed at kick-off.
            if (savedH >= 0) {
                box.addView(text("توقعك " + localDigits(savedH) + " - " + localDigits(savedA), 22, 0xFF00E676, true), full(0));
                String st = savedScored ? (savedPts > 0 ? "\u062c\u0628\u062a " + localDigits(savedPts) + " \u0646\u0642\u0637"
                        : "\u0644\u0644\u0623\u0633\u0641 \u063a\u0644\u0637\u060c \u0660 \u0646\u0642\u0637")
                        : "\u0627\u062a\u0642\u0641\u0644 \u0645\u0639 \u0628\u062f\u0627\u064a\u0629 \u0627\u0644\u0645\u0627\u062a\u0634";
                box.addView(text(st, 12.5f, 0xFF8A97B5, false), full(toPx(6)));
            } else {
                box.addView(text("التوقع اتقفل", 15, 0xFFEAF0FF, true), full(0));
                box.addView(text("\u0627\u0644\u0645\u0627\u062a\u0634 \u0628\u062f\u0623\u060c \u0645\u0628\u0642\u0627\u0634 \u064a\u0646\u0641\u0639 \u062a\u062a\u0648\u0642\u0639.", 12.5f, 0xFF8A97B5, false), full(toPx(6)));
            }
        } else {
            // عمودين للفريقين والشرطة بينهم
            LinearLayout duo = hbox(); duo.setBaselineAligned(false);
            ThemeKit.rowAdd(duo, stepper(home, true), weight(1f), 0);
            ThemeKit.rowAdd(duo, text("-", 22, 0xFF8A97B5, true), wrap(), toPx(4));
            ThemeKit.rowAdd(duo, stepper(away, false), weight(1f), toPx(4));
            box.addView(duo, full(0));
            // Reminds the user of the stored pick while the steppers show the draft being edited.
            if (savedH >= 0) box.addView(text("توقعك الحالي " + localDigits(savedH) + " - " + localDigits(savedA), 12.5f, 0xFF8A97B5, false), full(toPx(14)));
            TextView saveBtn = text(savedH >= 0 ? "عدّل توقعك" : "توقّع", 15, 0xFF03200E, true);
            saveBtn.setBackground(ThemeKit.box(act, 0xFF00E676, 16, 0, 0));
            saveBtn.setPadding(0, toPx(12), 0, toPx(12));
            saveBtn.setClickable(true); ThemeKit.press(saveBtn);
            saveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { savePick(home, away); } });
            box.addView(saveBtn, full(toPx(14)));
            // The banner is shown only for multipliers above 1.
            if (doubleMult > 1) {
                TextView dbl = text("نقط مضاعفة ×" + localDigits(doubleMult) + " في الماتش ده", 12, 0xFF03200E, true);
                dbl.setBackground(ThemeKit.box(act, 0xFF00E676, 12, 0, 0));
                dbl.setPadding(toPx(12), toPx(6), toPx(12), toPx(6));
                dbl.setGravity(Gravity.CENTER);
                LinearLayout dblRow = hbox(); dblRow.setGravity(Gravity.CENTER);
                ThemeKit.rowAdd(dblRow, dbl, wrap(), 0);
                box.addView(dblRow, full(toPx(10)));
            }
            TextView tip = text("٥ نقط للنتيجة بالظبط، ٢ لو الفايز أو التعادل صح. بيتقفل مع بداية الماتش.", 11.5f, 0xFF8A97B5, false);
            tip.setGravity(Gravity.START);
            box.addView(tip, full(toPx(10)));
        }
        return box;
    }

    private View retryButton() {
        TextView r = text("حاول تاني", 14, 0xFF03200E, true);
        r.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
        r.setPadding(toPx(24), toPx(10), toPx(24), toPx(10));
        r.setClickable(true); ThemeKit.press(r);
        // Resets the pick state to loading, redraws, and fires all three reads again.
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickErr = ""; pickLoaded = false; pickLoadStarted = true; renderTab(); loadPick(); } });
        return r;
    }

    /**
     * Writes the draft to "picks/<uid>/<matchId>" with scored false and pts 0. On success it
     * mirrors the score to the tournament entries without waiting; the lock and block checks run
     * again just before writing.
     */
    private void savePick(final JSONObject home, final JSONObject away) {
        if (pickBusy) return;
        if (blocked) { note("حسابك محظور من التوقعات", false); return; }
        if (isLocked()) { note("الماتش بدأ، التوقع اتقفل", false); renderTab(); return; }
        final String uid = ThemeKit.FirebaseRest.uid(act);
        if (uid.length() == 0) { note("سجّل دخولك عشان تحفظ توقعاتك", false); return; }
        JSONObject pick = new JSONObject();
        try {
            // "t" stores the match start so the saved pick carries its lock time; the team names
            // make the pick readable without the game.
            pick.put("h", draftH); pick.put("a", draftA); pick.put("t", startMs());
            pick.put("hn", home.optString("name")); pick.put("an", away.optString("name"));
            pick.put("scored", false); pick.put("pts", 0);
        } catch (Exception e) { return; }
        // Set before the request and cleared in the callback, so repeated taps during a save are
        // ignored.
        pickBusy = true;
        // The draft is captured now, because the steppers can still change draftH and draftA while
        // the write is in flight.
        final int sh = draftH, sa = draftA;
        ThemeKit.FirebaseRest.dbSet(act, "picks/" + uid + "/" + matchId, pick, new ThemeKit.Callback() {
            public void done(boolean ok, Object value, String err) {
                pickBusy = false;
                if (act.isFinishing()) return;
                if (ok) {
                    savedH = sh; savedA = sa;
                    note("تم تسجيل توقعك", true);
                    // نسخة في مدخلات البطولة (من غير انتظار النتيجة)
                    JSONObject en = new JSONObject();
                    try {
                        // ".sv": "timestamp" is the Firebase server-value placeholder, which the
                        // database replaces with its own time on write.
                        en.put("h", sh); en.put("a", sa); en.put("at", new JSONObject().put(".sv", "timestamp"));
                    } catch (Exception ignored) { en = null; }
                    // The result of the tournament write is ignored, so only the main pick write
                    // decides the note shown.
                    if (en != null) ThemeKit.FirebaseRest.dbSet(act, "tournament/entries/" + matchId + "/" + uid, en,
                            new ThemeKit.Callback() { public void done(boolean k, Object v, String e) {} });
                } else note(rulesProblem(err) ? "محتاج تفعيل الترتيب" : "مقدرتش أحفظ التوقع، جرّب تاني", false);
                if (tab == 4) renderTab();
            }
        });
    }

    /** فريق صغير لكارت التوقع: درع + اسم. */
    private View miniTeam(final JSONObject side) {
        // Crest box of 44 units with a 39.6 (44 × uiScale) crest inside; the name may wrap to
        // three lines.
        LinearLayout c = vbox(); c.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(44 * uiScale));
        crest.set(side.optString("name"), "", "", ThemeKit.Scores365.logo(side.optInt("id")));
        c.addView(crest, new LinearLayout.LayoutParams(toPx(44), toPx(44)));
        TextView nm = text(side.optString("name"), 13, 0xFFEAF0FF, true);
        nm.setMaxLines(3);                          // يلف على أكتر من سطر لو طويل
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = toPx(8);
        c.addView(nm, lp);
        return c;
    }

    /** كارت توقعات الجماهير - من promotedPredictions (النتيجة + أكتر من ٢٫٥ + عدد الأصوات). */
    private void addCrowd(int[] crowd, JSONObject home, JSONObject away, int topMargin) {
        // Skipped unless all three result percentages are present, so a partial vote never draws a
        // misleading bar.
        if (crowd[0] < 0 || crowd[1] < 0 || crowd[2] < 0) return;
        tabBox.addView(titleBar("توقعات الجماهير", 0xFF00E676, -1), full(topMargin));
        LinearLayout c = card();
        c.addView(bar(crowd[0], crowd[1], crowd[2]), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(10)));
        c.addView(threeCells(crowd[0], crowd[1], crowd[2], "فوز " + home.optString("name"), "تعادل", "فوز " + away.optString("name")), full(toPx(12)));
        // Type 3 is read for the goals line, and the percentage of option num 2 is shown beside
        // the label.
        int[] overUnder = crowdVote(3);
        if (overUnder != null && overUnder[0] >= 0 && overUnder[1] >= 0) {
            c.addView(divider(), divLp());
            LinearLayout ov = hbox();
            TextView ol = text("\u0623\u0643\u062a\u0631 \u0645\u0646 \u0662\u066b\u0665 \u0647\u062f\u0641", 13, 0xFF8A97B5, false);
            ol.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ThemeKit.rowAdd(ov, ol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 0);
            ThemeKit.rowAdd(ov, text(localDigits(overUnder[1]) + "\u066a", 15, 0xFFEAF0FF, true), wrap(), toPx(8));
            c.addView(ov, full(toPx(12)));
        }
        // The vote count line appears only for a positive total and uses grouped localised digits.
        if (crowd[3] > 0) {
            TextView tv = text("عدد الأصوات: " + ThemeKit.arNumGrouped(crowd[3]), 11.5f, 0xFF8A97B5, false);
            tv.setGravity(Gravity.START);
            c.addView(tv, full(toPx(12)));
        }
        tabBox.addView(c, full(toPx(12)));
    }

    // ====================================================================
    //  تبويب: مواجهات (آخر h2hGames + السجل)
    // ====================================================================
    private void tabMeetings() {
        // Keeps only finished meetings with both competitors, newest first. It tallies a
        // win/draw/loss record from this game's home side and shows up to eight meeting cards.
        JSONObject g = h2h == null ? null : h2h.optJSONObject("game");
        JSONArray arr = g == null ? null : g.optJSONArray("h2hGames");
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null || m.optInt("statusGroup") != 4) continue;          // المنتهية بس
            if (m.optJSONObject("homeCompetitor") == null || m.optJSONObject("awayCompetitor") == null) continue;
            list.add(m);
        }
        if (list.isEmpty()) {
            tabBox.addView(emptyState(h2hDone ? "مفيش مواجهات سابقة" : "بنجيب المواجهات...",
                    h2hDone ? "الفريقين ما اتقابلوش قبل كده في البيانات" : "ثواني"), full(0));
            return;
        }
        // Sorted by parsed start time, newest first; equal times keep no defined order among
        // themselves.
        Collections.sort(list, new Comparator<JSONObject>() { public int compare(JSONObject a, JSONObject b) {   // الأحدث الأول
            long ta = ThemeKit.parseIso(a.optString("startTime")), tb = ThemeKit.parseIso(b.optString("startTime"));
            return ta == tb ? 0 : (ta > tb ? -1 : 1); } });

        JSONObject homeT = game.optJSONObject("homeCompetitor"), awayT = game.optJSONObject("awayCompetitor");
        int homeId = homeT == null ? 0 : homeT.optInt("id");
        // Counts wins by the winner's id rather than by venue, so a meeting where this home team
        // played away still counts correctly.
        int w = 0, d = 0, l = 0;                   // السجل من وجهة نظر صاحب الأرض
        for (int i = 0; i < list.size(); i++) {
            JSONObject m = list.get(i);
            JSONObject hc = m.optJSONObject("homeCompetitor"), ac = m.optJSONObject("awayCompetitor");
            double hs = hc.optDouble("score", -1), as = ac.optDouble("score", -1);
            if (hs < 0 || as < 0) continue;
            // Meetings without both scores are left out of the record but still listed below,
            // showing 0 for the missing score.
            if (hs == as) d++;
            else if ((hs > as ? hc.optInt("id") : ac.optInt("id")) == homeId) w++; else l++;
        }

        // ===== السجل =====
        tabBox.addView(titleBar("المواجهات المباشرة", 0xFF00E676, list.size()), full(0));
        LinearLayout c = card();
        LinearLayout sums = hbox();
        ThemeKit.rowAdd(sums, sumCell(localDigits(w), homeT == null ? "" : homeT.optString("name"), 0xFF00E676), weight(1f), 0);
        ThemeKit.rowAdd(sums, sumCell(localDigits(d), "تعادل", 0xFF8A97B5), weight(0.8f), toPx(6));
        ThemeKit.rowAdd(sums, sumCell(localDigits(l), awayT == null ? "" : awayT.optString("name"), 0xFF29B6F6), weight(1f), toPx(6));
        c.addView(sums, full(0));
        tabBox.addView(c, full(toPx(12)));

        // ===== آخر المواجهات =====
        tabBox.addView(titleBar("آخر المواجهات", 0xFF29B6F6, -1), full(toPx(20)));
        // Shows at most eight cards, while the title's count chip reports all finished meetings.
        for (int i = 0; i < Math.min(list.size(), 8); i++) tabBox.addView(meetingCard(list.get(i)), full(toPx(10)));
    }

    /**
     * Tinted summary cell with a big coloured number over a label; the draw cell is narrower
     * (weight 0.8).
     */
    private View sumCell(String num, String label, int color) {
        LinearLayout col = vbox(); col.setGravity(Gravity.CENTER);
        col.setBackground(ThemeKit.box(act, 0xFF1A2540, 14, 0, 0));
        col.setPadding(toPx(6), toPx(10), toPx(6), toPx(10));
        col.addView(text(num, 22, color, true), wrap());
        col.addView(text(label, 12, 0xFF8A97B5, false), full(toPx(4)));
        return col;
    }

    /**
     * Card with the date and short competition name, then both teams around a rounded score badge.
     */
    private View meetingCard(JSONObject m) {
        JSONObject hc = m.optJSONObject("homeCompetitor"), ac = m.optJSONObject("awayCompetitor");
        long ms = ThemeKit.parseIso(m.optString("startTime"));
        String comp = m.optString("competitionDisplayName");
        int cut = comp.lastIndexOf(',');
        if (cut >= 0 && cut + 1 < comp.length()) comp = comp.substring(cut + 1).trim();
        LinearLayout c = card();
        TextView head = text(shortDate(ms) + (comp.length() > 0 ? "  \u2022  " + comp : ""), 12, 0xFF8A97B5, false);
        head.setGravity(Gravity.START);
        c.addView(head, full(0));
        int hs = (int) Math.round(hc.optDouble("score", 0)), as = (int) Math.round(ac.optDouble("score", 0));
        LinearLayout row = hbox();
        TextView home = text(hc.optString("name"), 13.5f, 0xFFEAF0FF, true);
        TextView away = text(ac.optString("name"), 13.5f, 0xFFEAF0FF, true);
        TextView sc = text(localDigits(hs) + " - " + localDigits(as), 19, 0xFF00E676, true);
        sc.setLetterSpacing(0.05f);
        sc.setBackground(ThemeKit.box(act, 0xFF1A2540, 12, 0, 0));
        sc.setPadding(toPx(12), toPx(6), toPx(12), toPx(6));
        ThemeKit.rowAdd(row, home, weight(1f), 0);
        ThemeKit.rowAdd(row, sc, wrap(), toPx(8));
        ThemeKit.rowAdd(row, away, weight(1f), toPx(8));
        c.addView(row, full(toPx(10)));
        return c;
    }

    /** أيقونات مرسومة: رجوع، قلب، مشاركة، وأيقونات الأحداث. */
    private static class Glyph extends View {
        /**
         * Type ids chosen by each drawing branch; HEART has no branch of its own and uses the
         * final fallback.
         */
        static final int BACK = 1, HEART = 2, SHARE = 3, EV_GOAL = 6, EV_CARD = 7, EV_SUB = 8, EV_DOT = 9, EV_BALL = 10,
                ARR_IN = 11, ARR_OUT = 12;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on = false;
        private final int type;
        private int color;

        Glyph(Context c, int type, int color) {
            super(c);
            this.type = type;
            this.color = color;
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Changes both the filled state and the colour and forces a redraw; only the heart's
         * drawing uses on.
         */
        void setOn(boolean on, int color) {
            this.on = on;
            this.color = color;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float s = Math.min(w, h);
            // Draws inside the largest centred square, so non-square bounds do not distort the
            // shape.
            float ox = (w - s) / 2f, oy = (h - s) / 2f;   // مربع متمركز
            p.setColor(color);
            p.setStrokeWidth(0.09f * s);
            // Every shape is drawn in fractions of the square's side s, with a stroke width of 9%
            // of s.
            if (type == BACK) {
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(ox + s * 0.15f, oy + s * 0.5f, ox + 0.85f * s, oy + s * 0.5f, p);
                c.drawLine(ox + 0.55f * s, oy + 0.2f * s, ox + 0.85f * s, oy + s * 0.5f, p);
                c.drawLine(ox + 0.55f * s, oy + 0.8f * s, ox + 0.85f * s, oy + s * 0.5f, p);
            } else if (type == EV_GOAL) {
                p.setStyle(Paint.Style.STROKE);
                c.drawCircle(s * 0.5f + ox, s * 0.5f + oy, 0.38f * s, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(s * 0.5f + ox, s * 0.5f + oy, 0.16f * s, p);
            } else if (type == EV_CARD) {
                p.setStyle(Paint.Style.FILL);
                c.drawRoundRect(new RectF(0.25f * s + ox, 0.12f * s + oy, 0.75f * s + ox, s * 0.88f + oy),
                        0.1f * s, 0.1f * s, p);
            } else if (type == EV_SUB) {
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(ox + 0.12f * s, oy + 0.32f * s, ox + 0.82f * s, oy + 0.32f * s, p);
                c.drawLine(ox + 0.62f * s, oy + 0.12f * s, ox + 0.82f * s, oy + 0.32f * s, p);
                c.drawLine(ox + 0.62f * s, oy + 0.52f * s, ox + 0.82f * s, oy + 0.32f * s, p);
                c.drawLine(ox + s * 0.88f, oy + s * 0.7f, ox + s * 0.18f, oy + s * 0.7f, p);
                c.drawLine(ox + 0.38f * s, oy + s * 0.5f, ox + s * 0.18f, oy + s * 0.7f, p);
                c.drawLine(ox + 0.38f * s, oy + 0.9f * s, ox + s * 0.18f, oy + s * 0.7f, p);
            } else if (type == SHARE) {
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(ox + 0.2f * s, oy + 0.56f * s, ox + 0.2f * s, oy + s * 0.88f, p);
                c.drawLine(ox + 0.2f * s, oy + s * 0.88f, ox + 0.8f * s, oy + s * 0.88f, p);
                c.drawLine(ox + 0.8f * s, oy + s * 0.88f, ox + 0.8f * s, oy + 0.56f * s, p);
                c.drawLine(ox + s * 0.5f, oy + s * 0.7f, ox + s * 0.5f, oy + 0.14f * s, p);
                c.drawLine(ox + 0.3f * s, oy + 0.34f * s, ox + s * 0.5f, oy + 0.14f * s, p);
                c.drawLine(ox + s * 0.7f, oy + 0.34f * s, ox + s * 0.5f, oy + 0.14f * s, p);
            } else if (type == EV_BALL) {
                // كورة: دايرة + خماسي في النص وخطوط للحافة
                p.setStyle(Paint.Style.STROKE);
                // The ball uses a thinner 7% stroke: an outline circle, five spokes from a
                // pentagon to the rim, then the pentagon filled.
                p.setStrokeWidth(0.07f * s);
                float cx = ox + s * 0.5f, cy = oy + s * 0.5f;
                c.drawCircle(cx, cy, 0.42f * s, p);
                Path path = new Path();
                for (int i = 0; i < 5; i++) {
                    double rad = Math.toRadians(i * 72 - 90);
                    float px = cx + (float) Math.cos(rad) * s * 0.17f;
                    float py = cy + (float) Math.sin(rad) * s * 0.17f;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                    c.drawLine(px, py, cx + (float) Math.cos(rad) * s * 0.4f, cy + (float) Math.sin(rad) * s * 0.4f, p);
                }
                path.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(path, p);
            } else if (type == ARR_IN || type == ARR_OUT) {
                // The incoming arrow is a triangle pointing up and the outgoing one points down,
                // both filled.
                p.setStyle(Paint.Style.FILL);
                Path path = new Path();
                if (type == ARR_IN) {
                    path.moveTo(s * 0.5f + ox, 0.12f * s + oy);
                    path.lineTo(0.92f * s + ox, 0.82f * s + oy);
                    path.lineTo(0.08f * s + ox, 0.82f * s + oy);
                } else {
                    path.moveTo(s * 0.5f + ox, s * 0.88f + oy);
                    path.lineTo(0.92f * s + ox, s * 0.18f + oy);
                    path.lineTo(0.08f * s + ox, s * 0.18f + oy);
                }
                path.close();
                c.drawPath(path, p);
            } else if (type == EV_DOT) {
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(s * 0.5f + ox, s * 0.5f + oy, 0.2f * s, p);
            } else {
                // قلب: مليان لما يكون مفعّل
                Path path = new Path();
                // The heart is built from four cubic curves meeting at the top notch and the
                // bottom point; it is filled only when on.
                path.moveTo(s * 0.5f + ox, 0.86f * s + oy);
                path.cubicTo(0.05f * s + ox, 0.55f * s + oy, 0.05f * s + ox, s * 0.15f + oy,
                        0.3f * s + ox, s * 0.15f + oy);
                path.cubicTo(0.42f * s + ox, s * 0.15f + oy, s * 0.5f + ox, 0.24f * s + oy,
                        s * 0.5f + ox, 0.32f * s + oy);
                path.cubicTo(s * 0.5f + ox, 0.24f * s + oy, 0.58f * s + ox, s * 0.15f + oy,
                        s * 0.7f + ox, s * 0.15f + oy);
                path.cubicTo(0.95f * s + ox, s * 0.15f + oy, 0.95f * s + ox, 0.55f * s + oy,
                        s * 0.5f + ox, 0.86f * s + oy);
                path.close();
                p.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                c.drawPath(path, p);
            }
        }
    }

    /** شريط احتمالات بحواف مدورة - الأجزاء من اليمين للشمال بنسبها. */
    private static class ProbBar extends View {
        /**
         * Draws the three percentages as segments laid from the right edge leftward inside a
         * pill-shaped clip.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF rect = new RectF();
        private final int[] pct;
        private final int[] colors;

        ProbBar(Context c, int[] pct, int[] colors) {
            super(c);
            this.pct = pct;
            this.colors = colors;
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            clip.reset();
            rect.set(0, 0, w, h);
            clip.addRoundRect(rect, h / 2f, h / 2f, Path.Direction.CW);
            c.save();
            c.clipPath(clip);
            // The total is at least 1, so an all-zero input draws nothing instead of dividing by
            // zero.
            int total = Math.max(1, pct[0] + pct[1] + pct[2]);
            float gap = h * 0.25f;
            float right = w;
            // Each segment gets pct × width / total. The first two are shortened by a gap of 25%
            // of the height on their left end. For 50/30/20 on 300 px that gives 150, 90 and 60 px
            // segments.
            for (int i = 0; i < 3; i++) {
                float seg = pct[i] * w / total;
                paint.setColor(colors[i]);
                if (seg > 0) c.drawRect(right - seg, 0, right - (i < 2 ? gap : 0), h, paint);
                right -= seg;
            }
            c.restore();
        }
    }
}
