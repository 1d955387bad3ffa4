/*
 * Shows a full-screen football search inside an existing Activity by replacing its content view,
 * and puts the earlier view back when it closes. Typed text goes through onTyped and a 350 ms
 * debounce to startSearch, which calls fetch on a background thread and then draws competitions,
 * teams and players from the reply, plus matches taken from a game feed loaded once in build. The
 * fields query, reqId and panelReq, the loading and failed flags, and lastResult are shared by the
 * callbacks and the render methods; renderCurrent reads them to choose the view to draw. The
 * counters let late replies be dropped. build must run first, and leave or close must run before
 * another screen takes over, so the back-key proxy and keyboard listener are removed.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private and only show creates instances, so each screen is built right after
 * it is created.
 */
public class SearchScreen {

    /**
     * Every size that goes through dp() and tx() is multiplied by this, so dp(20) asks ThemeKit
     * for 18; crest sizes apply it by hand with Math.round.
     */
    private static final float uiScale = 0.9f;

    /**
     * Supplies the timezoneName API parameter. It falls back to Africa/Cairo when the id is null,
     * is an Etc/ zone, contains GMT or UTC, or isn't a Region/City or Region/Area/City name made
     * of letters, underscores and hyphens. America/New_York passes through, while GMT+02:00 is
     * replaced.
     */
    private static String tzId() {
        String z = TimeZone.getDefault().getID();
        if (z == null || z.startsWith("Etc/") || z.indexOf("GMT") >= 0 || z.indexOf("UTC") >= 0
                || !z.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
        return z;
    }

    /**
     * fetch builds each request URL from this root, then the path, then the shared query
     * parameters.
     */
    private static final String BASE = "https://webws.365scores.com/web";
    // صور مختلفة لكل نوع من النتائج (صور مربعة صغيرة عبر الكاش، شفافة الخلفية)
    private static final String IMG_COMP =
            "https://imagecache.365scores.com/image/upload/f_png,w_96,h_96,c_limit,q_auto:eco,dpr_2,r_max/v1/Competitions/";
    /**
     * playerRow appends the athlete id to this prefix, the same way compRow appends a competition
     * id to IMG_COMP.
     */
    private static final String IMG_ATHLETE =
            "https://imagecache.365scores.com/image/upload/f_png,w_192,h_192,c_limit,q_auto:eco,dpr_2,r_max/v1/Athletes/";

    // اقتراحات ابتدائية تظهر قبل بدء الكتابة
    private static final String[] SUGGEST = new String[]{
            "الأهلي", "الزمالك", "ريال مدريد", "برشلونة",
            "ليفربول", "محمد صلاح", "الدوري الإنجليزي", "دوري أبطال أوروبا"};

    /**
     * The host activity; its window, content frame and shared preferences are all borrowed, so the
     * screen only works while this activity is alive.
     */
    private final Activity act;
    /**
     * Bound to the main looper, so fetch results, the debounced search and back handling all run
     * on the UI thread and can touch views and state fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the content view that was shown before build replaced it; close restores it, or
     * finishes the activity when it is null.
     */
    private View prev = null;
    /**
     * The window callback found before the proxy was installed; the proxy forwards to it, and
     * unhookBack puts it back.
     */
    private Window.Callback origCb = null;
    /**
     * hooked records that the proxy is installed. closed is set in leave, and after that fetch
     * deliveries, the feed callback, onBack, startSearch and the back-key intercept all do
     * nothing.
     */
    private boolean hooked = false, closed = false;

    private FrameLayout root;
    private LinearLayout body;
    private ScrollView scroll;
    private View nav, clearBtn;
    /**
     * field.edit is the EditText whose every change reaches onTyped.
     */
    private ThemeKit.Field field;

    /**
     * Holds the trimmed search text; a search runs and results are drawn only when it has at least
     * two characters.
     */
    private String query = "";
    /**
     * Generation counter for search requests. startSearch tags each request with the incremented
     * value, and its callback drops the reply once reqId has moved on. For example, request 3
     * returning after the box was cleared (reqId now 4) is ignored.
     */
    private int reqId = 0;

    // فتح الشاشة بدون لوحة مفاتيح، أو على لوحة فريق واحدة
    private boolean noKeyboard = false, singlePanel = false;

    // بيانات اللوحة (نتائج فريق واحد) داخل نفس الشاشة
    private boolean panel = false;
    /**
     * panelReq does for the team panel what reqId does for search; onBack, onTyped and leave
     * increment it so panel replies that arrive after the panel is gone are dropped.
     */
    private int panelId = 0, panelReq = 0;

    // نتائج البحث الأخيرة
    private JSONObject lastResult = null;
    /**
     * Together with lastResult these choose the view in renderCurrent; a failed reply clears
     * lastResult, while a pending request leaves the previous result in place.
     */
    private boolean failed = false, loading = false;
    /**
     * Stays null until loadFeed succeeds. matchHits searches only this list, so match results can
     * appear only after it arrives.
     */
    private JSONArray feedGames = null;

    private SearchScreen(Activity a) {
        act = a;
    }

    /**
     * The single way to open the screen; it creates the instance and builds its views immediately.
     */
    public static void show(Activity a) {
        new SearchScreen(a).build();
    }

    // فتح شاشة الفريق رأساً بدون إعادة كتابة
    public static void showTeam(Activity a, int teamId, String name) {
        // Delegates entirely to TeamScreen; no SearchScreen instance is created.
        TeamScreen.show(a, teamId, name);
    }

    // ===== مساعدات عامة =====

    private int dp(float v) {
        // Scales by uiScale first, so dp(10) requests 9 density-independent pixels.
        return ThemeKit.dp(act, v * uiScale);
    }

    private TextView tx(String s, float sp, int color, boolean bold) {
        // Text sizes get the same uiScale factor as dimensions.
        return ThemeKit.text(act, s, sp * uiScale, color, bold);
    }

    /**
     * Full-width, content-height params with a top margin; most vertical spacing in this screen
     * comes from that margin.
     */
    private LinearLayout.LayoutParams full(int mt) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.topMargin = mt;
        return l;
    }

    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

    // تطبيع النص العربي والإنجليزي للمطابقة (حذف التشكيل والتطويل وتوحيد الألف والتاء المربوطة والياء)
    private static String norm(String s) {
        // Null becomes an empty string so callers can always run indexOf and startsWith on the
        // result.
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Lower-casing with Locale.US keeps the result independent of the device locale, so
        // LIVERPOOL and Liverpool both become liverpool; Arabic letters are unchanged.
        String t = s.toLowerCase(Locale.US);
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Skips the Arabic combining marks in U+064B to U+065F.
            if (c >= 0x064B && c <= 0x065F) continue;
            // Skips U+0640, the Arabic tatweel.
            if (c == 0x0640) continue;
            switch (c) {
                // Alef with hamza above, hamza below, madda and wasla all fold to plain alef, so
                // "الأهلي" and "الاهلي" normalize to the same string.
                case 0x0623:
                case 0x0625:
                case 0x0622:
                case 0x0671:
                    c = 0x0627;
                    break;
                // Teh marbuta folds to heh, so a name ending in ة matches text typed with ه.
                case 0x0629:
                    c = 0x0647;
                    break;
                // Alef maqsura folds to yeh.
                case 0x0649:
                    c = 0x064A;
                    break;
            }
            b.append(c);
        }
        // Trimmed after folding, so surrounding spaces in a name can't block the prefix test in
        // pick.
        return b.toString().trim();
    }

    // ===== الهيكل =====

    private void build() {
        final Activity a = act;
        ThemeKit.edgeToEdge(a);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Must be read before setContentView(root) below, because after that the content frame
        // holds root; only the first child is kept and restored.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);

        root = new FrameLayout(a);
        // The background is added first so the column added later draws above it.
        root.addView(new ThemeKit.Background(a, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();

        // ---------- شريط البحث + إلغاء ----------
        LinearLayout head = hbox();
        // Top padding includes the status-bar height, because edgeToEdge lets content extend under
        // the status bar.
        head.setPadding(dp(20), ThemeKit.statusBarH(a) + dp(8), dp(20), 0);

        field = new ThemeKit.Field(a, 10,
                "دوّر على فريق أو لاعب أو بطولة", InputType.TYPE_CLASS_TEXT, false);
        // Single-line input with IME_ACTION_SEARCH gives the keyboard a search key, which the
        // editor-action listener below handles.
        field.edit.setSingleLine(true);
        field.edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // زرار مسح النص (يظهر عند وجود نص)
        clearBtn = clearIcon();
        // Stays hidden until onTyped sees text.
        clearBtn.setVisibility(View.GONE);
        ThemeKit.rowAdd(field, clearBtn, new LinearLayout.LayoutParams(dp(26), dp(26)), dp(8));
        // Width 0 with weight 1 gives the field all the header space the cancel label doesn't use.
        ThemeKit.rowAdd(head, field, new LinearLayout.LayoutParams(0, dp(48), 1f), 0);

        TextView cancel = tx("إلغاء", 14, 0xFF00E676, true);
        cancel.setPadding(dp(4), dp(10), dp(4), dp(10));
        cancel.setClickable(true);
        ThemeKit.press(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        ThemeKit.rowAdd(head, cancel, wrapLp(), dp(12));
        col.addView(head, full(0));

        // ---------- المحتوى القابل للتمرير ----------
        body = vbox();
        body.setPadding(dp(20), 0, dp(20), dp(24));
        scroll = new ScrollView(a);
        // fillViewport stretches short content, such as the centered spinner, to the visible
        // height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area everything between the header and the nav
        // bar.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ---------- شريط التنقل السفلي ----------
        nav = new ThemeKit.BottomNav(a, -1, new ThemeKit.BottomNav.Listener() {
            // Tabs 1 and 2 hand the content frame to another screen, so leave runs first to drop
            // the back hook and keyboard listener. Tabs 3 and 4 go through ThemeKit.open without
            // calling leave.
            public void onTab(int i) {
                // التبويب الأول يقفل شاشة البحث
                if (i == 0) {
                    close();
                } else if (i == 1) {
                    leave();
                    StandingsScreen.show(act);
                } else if (i == 2) {
                    leave();
                    TopScorersScreen.show(act);
                } else if (i == 3) {
                    ThemeKit.open(act, "com.talberen.maak.NewsActivity", null, null, false);
                } else if (i == 4) {
                    ThemeKit.open(act, "com.talberen.maak.PredictionsActivity", null, null, false);
                }
            }
        });
        col.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ===== ربط الأحداث =====
        clearBtn.setOnClickListener(new View.OnClickListener() {
            // Setting empty text fires the TextWatcher, so onTyped switches back to the hint view;
            // the keyboard is then reopened for new input.
            public void onClick(View v) {
                field.edit.setText("");
                ThemeKit.showKeyboard(act, field.edit);
            }
        });
        field.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Every change passes through here, including text set by chips and the clear button.
            public void afterTextChanged(Editable e) {
                onTyped(e.toString());
            }
        });
        field.edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent ev) {
                // The search key skips the debounce; the pending run is removed so the same query
                // isn't requested a second time.
                handler.removeCallbacks(debounce);
                startSearch();
                ThemeKit.hideKeyboard(act);
                return true;
            }
        });

        // نتابع ارتفاع الكيبورد لايف ونكبّر الـ padding السفلي بقدره بالضبط،
        // ونخفي شريط التنقل وقت الكتابة.
        final View decor = a.getWindow().getDecorView();
        kbListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Keyboard height is the root view's height minus the bottom of the visible frame, and
            // anything over 15% of that height counts as a keyboard. With a 2400 px screen and a
            // visible bottom of 1500, kb is 900, above 360, so root gets 900 px bottom padding and
            // the nav bar hides. A visible bottom of 2300 gives 100, so padding resets and the nav
            // bar shows.
            public void onGlobalLayout() {
                Rect r = new Rect();
                decor.getWindowVisibleDisplayFrame(r);
                int screen = decor.getRootView().getHeight();
                int kb = screen - r.bottom;
                if (kb > screen * 0.15f) {
                    // Only a changed value is applied; each padding change causes another layout
                    // pass and another call here, which then finds the value equal and stops.
                    if (root.getPaddingBottom() != kb) root.setPadding(0, 0, 0, kb);
                    nav.setVisibility(View.GONE);
                } else {
                    if (root.getPaddingBottom() != 0) root.setPadding(0, 0, 0, 0);
                    nav.setVisibility(View.VISIBLE);
                }
            }
        };
        // Registered on the decor view's observer, so leave removes it from that same observer.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(kbListener);

        ThemeKit.rtl(root);
        a.setContentView(root);
        // Installed after setContentView and wraps whatever callback the window holds at that
        // point.
        hookBack();

        // Draws the hint view, starts the match feed request, then opens the keyboard unless
        // noKeyboard is set.
        renderHint();
        loadFeed(); // مباريات قريبة تُستخدم مع نتائج البحث
        if (!noKeyboard) ThemeKit.showKeyboard(a, field.edit);
    }

    // يتابع كيبورد النظام ليرفع الشاشة بدقة فوقه
    private ViewTreeObserver.OnGlobalLayoutListener kbListener;

    // زرار مسح: دائرة صغيرة بـ X
    private View clearIcon() {
        // Drawn directly on the canvas: a filled circle with radius half the smaller side, and two
        // diagonal strokes from 32% to 68% of each side, 10% of the width thick. On a 60 px view
        // the strokes run from 19.2 to 40.8 px and are 6 px wide.
        View v = new View(act) {
            protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(0xFF8A97B5);
                c.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, bg);
                Paint x = new Paint(Paint.ANTI_ALIAS_FLAG);
                x.setColor(0xFF0B1220);
                x.setStyle(Paint.Style.STROKE);
                x.setStrokeCap(Paint.Cap.ROUND);
                x.setStrokeWidth(w * 0.1f);
                c.drawLine(w * 0.32f, h * 0.32f, w * 0.68f, h * 0.68f, x);
                c.drawLine(w * 0.68f, h * 0.32f, w * 0.32f, h * 0.68f, x);
            }
        };
        // Made clickable so the listener attached in build receives taps.
        v.setClickable(true);
        return v;
    }

    // ===== زر الرجوع =====

    private void hookBack() {
        // A dynamic proxy replaces the window callback, so the back key can be intercepted without
        // changes to the activity class.
        Window w = act.getWindow();
        origCb = w.getCallback();
        // With no existing callback there is nothing to forward to, so no proxy is installed and
        // hooked stays false.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        w.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        // Only dispatchKeyEvent with a single KeyEvent argument is inspected;
                        // every other Window.Callback call goes straight to the saved callback.
                        if ("dispatchKeyEvent".equals(m.getName()) && args != null && args.length == 1
                                && args[0] instanceof KeyEvent) {
                            KeyEvent ev = (KeyEvent) args[0];
                            // While the screen is open, both the down and up back events are
                            // consumed, so the saved callback receives neither; onBack runs once,
                            // posted on the up event.
                            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                                if (ev.getAction() == KeyEvent.ACTION_UP) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            onBack();
                                        }
                                    });
                                    return Boolean.TRUE;
                                }
                                return Boolean.TRUE;
                            }
                        }
                        try {
                            // A reflective call to the saved callback; InvocationTargetException
                            // is unwrapped so callers see the callback's own exception instead of
                            // the reflection wrapper.
                            return m.invoke(orig, args);
                        } catch (InvocationTargetException ite) {
                            throw ite.getCause();
                        }
                    }
                }));
        // Set only after setCallback succeeds, so unhookBack restores a callback only when the
        // proxy went in.
        hooked = true;
    }

    private void unhookBack() {
        // The saved callback is restored only if the proxy was really installed. Calling this
        // twice is harmless.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    /**
     * From a panel opened within search results, back returns to those results. It increments
     * panelReq so late panel replies are dropped. In singlePanel mode, or outside a panel, back
     * closes the screen.
     */
    private void onBack() {
        if (closed) return;
        if (panel) {
            if (singlePanel) {
                close(); // لوحة واحدة بس: الرجوع يقفل الشاشة
            } else {
                panel = false; // يرجع للصفحة اللي كان فيها (البحث بنتائجه)
                panelReq++;
                // renderCurrent returns early while panel is true, so the flag has to be cleared
                // before this call.
                renderCurrent();
            }
        } else close();
    }

    /**
     * Tears down the screen's hooks without touching the content view. Callers use it alone just
     * before another screen takes the content frame, and close uses it before restoring prev.
     * Setting closed and incrementing both counters makes any in-flight reply get dropped.
     */
    private void leave() {
        closed = true;
        handler.removeCallbacks(debounce);
        reqId++;
        panelReq++;
        unhookBack();
        // Guarded so an exception from the observer can't stop the keyboard from being hidden.
        try {
            act.getWindow().getDecorView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(kbListener);
        } catch (Exception ignored) {
        }
        ThemeKit.hideKeyboard(act);
    }

    private void close() {
        // The closed check makes repeated calls harmless; for example, back pressed after cancel
        // does nothing.
        if (closed) return;
        leave();
        if (prev != null) {
            // A view can't be set as content while it still has a parent, so prev is detached
            // first.
            ViewGroup pr = (ViewGroup) prev.getParent();
            if (pr != null) pr.removeView(prev);
            act.setContentView(prev);
        } else act.finish();
    }

    // ===== عمليات البحث الأخيرة =====

    private SharedPreferences prefs() {
        // A private preferences file; only its "recent" key is read or written.
        return act.getSharedPreferences("talberen_search", Context.MODE_PRIVATE);
    }

    /**
     * Stored as one newline-separated string, newest first; blank entries are skipped, and a
     * missing key gives an empty list.
     */
    private List<String> recents() {
        List<String> out = new ArrayList<String>();
        String raw = prefs().getString("recent", "");
        if (raw.length() > 0) {
            String[] parts = raw.split("\n");
            for (int i = 0; i < parts.length; i++) {
                String t = parts[i].trim();
                if (t.length() > 0) out.add(t);
            }
        }
        return out;
    }

    private void saveRecent(String q) {
        q = q.trim();
        // Queries shorter than two characters after trimming aren't stored.
        if (q.length() < 2) return;
        List<String> list = recents();
        // منع التكرار (بدون حساسية للكبر/الصغر) + حفظ أحدث 8 فقط
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(q)) list.remove(i);
        }
        // The new query goes in front before the list is capped. With [Salah, ahly] stored, saving
        // "Ahly" removes the old entry and gives [Ahly, Salah].
        list.add(0, q);
        while (list.size() > 8) list.remove(list.size() - 1);
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) raw.append('\n');
            raw.append(list.get(i));
        }
        // apply writes asynchronously, but SharedPreferences updates its in-memory copy at once,
        // so a renderHint right after still reads the new list.
        prefs().edit().putString("recent", raw.toString()).apply();
    }

    private void clearRecents() {
        prefs().edit().remove("recent").apply();
    }

    // ===== تحميل JSON من الـ API =====

    private interface JsonCallback {
        /**
         * Receives the parsed body, or null for any kind of failure.
         */
        void done(JSONObject obj);
    }

    /**
     * Runs the request on a new thread, then posts the result to the main thread. There it is
     * dropped if the activity is finishing or the screen is closed; otherwise the callback always
     * receives either a JSON object or null.
     */
    private void fetch(final String path, final JsonCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                HttpURLConnection c = null;
                try {
                    // Joins with '&' when the path already has a query string and with '?'
                    // otherwise, so "/search/?sports=1&query=x" gets "&appTypeId=…" appended.
                    String api = BASE + path + (path.indexOf('?') >= 0 ? "&" : "?")
                            + "appTypeId=5&langId=27&timezoneName=" + tzId();
                    c = (HttpURLConnection) new URL(api).openConnection();
                    c.setConnectTimeout(12000);
                    c.setReadTimeout(20000);
                    c.setRequestMethod("GET");
                    c.setRequestProperty("Accept", "application/json");
                    // A status other than 200 leaves result null, the same as a network or parse
                    // error.
                    if (c.getResponseCode() == 200) {
                        InputStream is = c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                        is.close();
                        result = new JSONObject(bo.toString("UTF-8"));
                    }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
                final JSONObject fin = result;
                handler.post(new Runnable() {
                    public void run() {
                        if (act.isFinishing() || closed) return;
                        cb.done(fin);
                    }
                });
            }
        }).start();
    }

    // جلب مباريات من امبارح لحد 8 أيام قدام (للاستخدام مع نتائج البحث)
    private void loadFeed() {
        long now = System.currentTimeMillis();
        ThemeKit.Callback cb = new ThemeKit.Callback() {
            // A failed feed leaves feedGames null, and match results simply don't appear.
            public void done(boolean ok, Object result, String err) {
                if (closed) return;
                if (ok && result instanceof JSONObject) {
                    feedGames = ((JSONObject) result).optJSONArray("games");
                    // لو فيه نتائج بحث ظاهرة: نحدث عشان تظهر المباريات كمان
                    if (!panel && query.length() >= 2 && lastResult != null) renderResults();
                }
            }
        };
        // The window runs from 24 hours back to 8 days ahead.
        ThemeKit.Scores365.games(act, now - DateUtils.DAY_IN_MILLIS, now + 8 * DateUtils.DAY_IN_MILLIS, false, cb);
    }

    // ===== البحث =====

    private final Runnable debounce = new Runnable() {
        public void run() {
            startSearch();
        }
    };

    /**
     * The clear button follows the raw text, so a box containing only spaces still shows it;
     * typing also leaves any open team panel.
     */
    private void onTyped(String q) {
        query = q.trim();
        clearBtn.setVisibility(q.length() > 0 ? View.VISIBLE : View.GONE);
        handler.removeCallbacks(debounce);
        if (panel) {
            panel = false;
            panelReq++;
        }
        if (query.length() < 2) {
            // Incrementing reqId orphans any in-flight reply, so it can't overwrite the hint view
            // drawn here.
            reqId++;
            loading = false;
            failed = false;
            lastResult = null;
            renderHint();
            return;
        }
        // حالة تحميل فوراً (مش بنظهر رسالة الخطأ لحد ما الرد يخلص)
        loading = true;
        failed = false;
        // Shows loading at once with failed reset, so an earlier error disappears while waiting; a
        // previous result stays visible meanwhile.
        renderCurrent();
        // Typing four letters 100 ms apart re-arms this timer each time, so a single request
        // leaves 350 ms after the last letter.
        handler.postDelayed(debounce, 350);
    }

    private void startSearch() {
        // Covers the debounce or a retry firing after close, or after the box dropped below two
        // characters.
        if (closed || query.length() < 2) return;
        final int my = ++reqId;
        // The query is copied, so text typed later can't change what this request sends or how its
        // reply is matched.
        final String q = query;
        loading = true;
        failed = false;
        String enc;
        try {
            // UTF-8 encoding carries Arabic text in the URL; if encoding throws, the raw text is
            // used.
            enc = URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) {
            enc = q;
        }
        fetch("/search/?sports=1&query=" + enc, new JsonCallback() {
            public void done(JSONObject obj) {
                if (my != reqId) return; // طلب قديم/ملغي
                loading = false;
                if (obj == null) {
                    failed = true;
                    lastResult = null;
                } else {
                    failed = false;
                    lastResult = obj;
                }
                // While a panel is open the reply is stored but not drawn; renderCurrent draws it
                // once onBack leaves the panel.
                if (!panel) renderCurrent();
            }
        });
    }

    // ===== العرض =====

    private void renderCurrent() {
        if (panel) return; // اللوحة تمسك نفسها
        // Order of choice: short query shows hints, failure shows the error, loading with no
        // earlier result shows the spinner, and anything else shows results, including older
        // results while a new request is pending.
        if (query.length() < 2) renderHint();
        else if (failed) renderError();
        else if (loading && lastResult == null) renderLoading();
        else renderResults();
    }

    /**
     * Each render starts from an empty body scrolled to the top.
     */
    private void resetBody() {
        body.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    private void renderLoading() {
        resetBody();
        LinearLayout blk = vbox();
        blk.setGravity(Gravity.CENTER_HORIZONTAL);
        blk.setPadding(0, dp(60), 0, 0);
        ProgressBar pb = new ProgressBar(act);
        pb.setIndeterminate(true);
        pb.setIndeterminateTintList(ColorStateList.valueOf(0xFF00E676));
        blk.addView(pb, new LinearLayout.LayoutParams(dp(32), dp(32)));
        blk.addView(tx("بندوّر...", 13, 0xFF8A97B5, false), full(dp(12)));
        body.addView(blk, full(0));
        ThemeKit.rtl(body);
    }

    private void renderError() {
        resetBody();
        LinearLayout blk = vbox();
        blk.setGravity(Gravity.CENTER_HORIZONTAL);
        blk.setPadding(dp(20), dp(60), dp(20), 0);
        blk.addView(tx("مش قادر أدوّر دلوقتي", 17, 0xFFEAF0FF, true), full(0));
        blk.addView(tx("اتأكد من الإنترنت وجرّب تاني", 13, 0xFF8A97B5, false), full(dp(6)));
        TextView retry = tx("حاول تاني", 14, 0xFF03200E, true);
        retry.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0f));
        retry.setPadding(dp(26), dp(11), dp(26), dp(11));
        retry.setClickable(true);
        ThemeKit.press(retry);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner appears immediately and the current query is sent again; startSearch
                // sets the same flags itself.
                loading = true;
                failed = false;
                renderLoading();
                startSearch();
            }
        });
        LinearLayout.LayoutParams rp = wrapLp();
        rp.topMargin = dp(16);
        blk.addView(retry, rp);
        body.addView(blk, full(0));
        ThemeKit.rtl(body);
    }

    // صندوق فاضي بحدود خط رفيعة
    private View emptyBox(String title, String sub) {
        LinearLayout box = vbox();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(20), dp(40), dp(20), dp(40));
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1f));
        box.addView(tx(title, 15, 0xFFEAF0FF, true), full(0));
        box.addView(tx(sub, 12.5f, 0xFF8A97B5, false), full(dp(6)));
        return box;
    }

    // رأس قسم بشريط ملون
    private View titleBar(String title, int color, int count) {
        // Builds a 4 by 18 dp colored bar, the title, and a count pill; a negative count leaves
        // the pill out, as the hint sections do with -1.
        LinearLayout r = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, color, 3, 0, 0f));
        ThemeKit.rowAdd(r, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        ThemeKit.rowAdd(r, tx(title, 15, 0xFFEAF0FF, true), wrapLp(), dp(8));
        if (count >= 0) {
            TextView c = tx(ThemeKit.arNum(count), 11.5f, 0xFF8A97B5, true);
            c.setPadding(dp(8), dp(2), dp(8), dp(2));
            c.setBackground(ThemeKit.box(act, 0xFF131C30, 10, 0xFF1C2438, 1f));
            ThemeKit.rowAdd(r, c, wrapLp(), dp(8));
        }
        return r;
    }

    // ---- الحالة الابتدائية: آخر عمليات البحث + اقتراحات ----

    private void renderHint() {
        // The recent-searches section appears only when stored queries exist; the suggestions
        // always follow.
        resetBody();
        List<String> recent = recents();
        if (recent.size() > 0) {
            LinearLayout head = hbox();
            ThemeKit.rowAdd(head, titleBar("آخر عمليات البحث", 0xFF29B6F6, -1),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
            TextView clr = tx("مسح", 13, 0xFF00E676, false);
            clr.setPadding(dp(4), dp(6), dp(4), dp(6));
            clr.setClickable(true);
            ThemeKit.press(clr);
            clr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearRecents();
                    // Redraws so the recent-searches section disappears right away.
                    renderHint();
                }
            });
            ThemeKit.rowAdd(head, clr, wrapLp(), 0);
            body.addView(head, full(dp(18)));

            body.addView(chips(recent), full(dp(12)));
        }

        body.addView(titleBar("جرّب تدوّر على", 0xFF00E676, -1), full(dp(24)));
        List<String> sug = new ArrayList<String>();
        for (int i = 0; i < SUGGEST.length; i++) sug.add(SUGGEST[i]);
        body.addView(chips(sug), full(dp(12)));

        ThemeKit.rtl(body);
    }

    // شرائح كبسولة (تختار الكلمة في شريط البحث عند الضغط)
    private View chips(List<String> items) {
        // Rows are filled from an estimate, not measured text: each chip counts 7.5 per character
        // plus 40, with 8 of gap, and a new row starts past 290. For the suggestions, "الأهلي"
        // counts 85 and "الزمالك" 92.5, which fit together at 185.5. "ريال مدريد" at 115 would
        // reach 308.5, so it starts the second row.
        LinearLayout wrap = vbox();
        float cw = 40.0f;
        float maxW = 290.0f;
        float line = 0.0f;
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            final String s = items.get(i);
            float w = s.length() * 7.5f + cw;
            if (row == null || (line + w) > maxW) {
                row = hbox();
                // Rows after the first get an 8 dp top margin.
                wrap.addView(row, full(wrap.getChildCount() == 0 ? 0 : dp(8)));
                line = 0.0f;
            }
            TextView chip = tx(s, 13.5f, 0xFFEAF0FF, false);
            chip.setSingleLine(true);
            chip.setPadding(dp(14), 0, dp(14), 0);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1f));
            chip.setClickable(true);
            ThemeKit.press(chip);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    field.edit.setText(s);
                    // Moves the cursor to the end of the inserted text, so further typing appends
                    // to it.
                    field.edit.setSelection(s.length());
                    ThemeKit.hideKeyboard(act);
                    // الـ TextWatcher هيبدأ البحث تلقائياً
                }
            });
            ThemeKit.rowAdd(row, chip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)),
                    line == 0.0f ? 0 : dp(8));
            line += w + 8.0f;
        }
        return wrap;
    }

    private int pop(JSONObject o) {
        // A missing popularityRank counts as 0.
        return o.optInt("popularityRank", 0);
    }

    private boolean matchesQuery(JSONObject o, String nq) {
        if (norm(o.optString("name")).indexOf(nq) >= 0) return true;
        if (norm(o.optString("shortName")).indexOf(nq) >= 0) return true;
        // Hyphens in nameForURL become spaces, so a query like "real madrid" can match
        // "real-madrid"; each test is a substring search on normalized text.
        return norm(o.optString("nameForURL").replace('-', ' ')).indexOf(nq) >= 0;
    }

    // يجيب الكيانات المطابقة من مصفوفة، يبعد المخفية والرياضات التانية، ويرتب: اللي يبتدي بالاسم ثم الأشهر
    private List<JSONObject> pick(JSONArray arr, final String nq, int max) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // sportId defaults to 1, so entries that lack the field are kept.
            if (o.optBoolean("hideOnSearch")) continue;
            if (o.optInt("sportId", 1) != 1) continue; // كورة بس
            if (matchesQuery(o, nq)) out.add(o);
        }
        // Entries whose normalized name or shortName starts with the query sort ahead of
        // substring-only matches. Within each group, a higher popularityRank comes first. For
        // "ahly", "Ahly SC" precedes "Al Ahly".
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                boolean xs = norm(x.optString("name")).startsWith(nq)
                        || norm(x.optString("shortName")).startsWith(nq);
                boolean ys = norm(y.optString("name")).startsWith(nq)
                        || norm(y.optString("shortName")).startsWith(nq);
                if (xs != ys) return xs ? -1 : 1;
                return pop(y) - pop(x);
            }
        });
        while (out.size() > max) out.remove(out.size() - 1);
        return out;
    }

    private void renderResults() {
        resetBody();
        if (lastResult == null) {
            // With no reply there is nothing to group, so the hint view is drawn instead.
            renderHint();
            return;
        }
        // The query is normalized once and reused by every filter below.
        String nq = norm(query);
        // أسماء الدول
        final HashMap<Integer, String> ctry = new HashMap<Integer, String>();
        JSONArray countries = lastResult.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject o = countries.optJSONObject(i);
            if (o != null) ctry.put(o.optInt("id"), o.optString("name"));
        }

        // Caps are 6 competitions, 8 teams and 8 players; matchHits limits matches to 8 itself.
        List<JSONObject> comps = pick(lastResult.optJSONArray("competitions"), nq, 6);
        List<JSONObject> teams = pick(lastResult.optJSONArray("competitors"), nq, 8);
        List<JSONObject> players = pick(lastResult.optJSONArray("athletes"), nq, 8);
        List<JSONObject> matches = matchHits(nq);

        if (comps.isEmpty() && teams.isEmpty() && players.isEmpty() && matches.isEmpty()) {
            // All sections can be empty while older results are shown and a new request is
            // pending, so the spinner replaces the empty message.
            if (loading) {
                renderLoading();
            } else {
                body.addView(emptyBox("مفيش نتايج لـ «" + query + "»",
                        "جرّب اسم تاني أو اكتبه بشكل مختلف"), full(dp(24)));
                ThemeKit.rtl(body);
            }
            return;
        }

        // The first section shown gets an 18 dp top margin, and later ones get 24 dp.
        boolean first = true;
        if (!comps.isEmpty()) {
            addSectionHead("البطولات", 0xFF00E676, comps.size(), first);
            LinearLayout box = card();
            for (int i = 0; i < comps.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(compRow(comps.get(i), ctry), full(0));
            }
            body.addView(box, full(dp(10)));
            first = false;
        }
        if (!teams.isEmpty()) {
            addSectionHead("الفرق", 0xFF29B6F6, teams.size(), first);
            LinearLayout box = card();
            for (int i = 0; i < teams.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(teamRow(teams.get(i), ctry), full(0));
            }
            body.addView(box, full(dp(10)));
            first = false;
        }
        if (!players.isEmpty()) {
            addSectionHead("اللاعبين", 0xFF00E676, players.size(), first);
            LinearLayout box = card();
            for (int i = 0; i < players.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(playerRow(players.get(i)), full(0));
            }
            body.addView(box, full(dp(10)));
            first = false;
        }
        if (!matches.isEmpty()) {
            addSectionHead("المباريات", 0xFF29B6F6, matches.size(), first);
            LinearLayout box = card();
            for (int i = 0; i < matches.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(matchRow(matches.get(i)), full(0));
            }
            body.addView(box, full(dp(10)));
        }
        ThemeKit.rtl(body);
    }

    private void addSectionHead(String title, int color, int count, boolean first) {
        body.addView(titleBar(title, color, count), full(first ? dp(18) : dp(24)));
    }

    private LinearLayout card() {
        LinearLayout box = vbox();
        box.setBackground(ThemeKit.box(act, 0xFF131C30, 20, 0xFF1C2438, 1f));
        box.setPadding(dp(14), dp(4), dp(14), dp(4));
        return box;
    }

    private View divider() {
        View d = new View(act);
        d.setBackgroundColor(0xFF1C2438);
        return d;
    }

    private LinearLayout.LayoutParams dividerLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    }

    // ===== تجميع النتائج =====

    private List<JSONObject> matchHits(String nq) {
        // Searches the cached feed rather than the search reply, testing both sides' normalized
        // name and shortName; games missing either side are skipped.
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (feedGames == null) return out;
        for (int i = 0; i < feedGames.length(); i++) {
            JSONObject g = feedGames.optJSONObject(i);
            if (g == null) continue;
            JSONObject home = g.optJSONObject("homeCompetitor");
            JSONObject away = g.optJSONObject("awayCompetitor");
            if (home == null || away == null) continue;
            if (norm(home.optString("name")).indexOf(nq) >= 0
                    || norm(away.optString("name")).indexOf(nq) >= 0
                    || norm(home.optString("shortName")).indexOf(nq) >= 0
                    || norm(away.optString("shortName")).indexOf(nq) >= 0) out.add(g);
        }
        final long now = System.currentTimeMillis();
        // Sorts by absolute distance from now, so a game 2 hours ago comes before one 2 days
        // ahead; then the list is cut to 8.
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long ta = Math.abs(ThemeKit.parseIso(a.optString("startTime")) - now);
                long tb = Math.abs(ThemeKit.parseIso(b.optString("startTime")) - now);
                return ta < tb ? -1 : (ta > tb ? 1 : 0);
            }
        });
        while (out.size() > 8) out.remove(out.size() - 1);
        return out;
    }

    // ===== صفوف النتائج =====

    // هيكل صف عام: [صورة] [عنوان + فرعي] [سهم]
    private View shell(View img, String title, String sub, final Runnable onClick, boolean arrow) {
        // A row may have a click action, an arrow, both or neither, as the caller chooses. A tap
        // stores the current query in recents before running the action, so only searches that led
        // somewhere get remembered.
        LinearLayout r = hbox();
        r.setPadding(0, dp(10), 0, dp(10));
        ThemeKit.rowAdd(r, img, new LinearLayout.LayoutParams(dp(42), dp(42)), 0);

        LinearLayout txt = vbox();
        TextView t = tx(title, 14, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START);
        txt.addView(t, full(0));
        // A null or empty subtitle leaves just the title.
        if (sub != null && sub.length() > 0) {
            TextView s = tx(sub, 11.5f, 0xFF8A97B5, false);
            s.setGravity(Gravity.START);
            txt.addView(s, full(dp(2)));
        }
        ThemeKit.rowAdd(r, txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(12));
        if (arrow) ThemeKit.rowAdd(r, tx("‹", 22, 0xFF8A97B5, false), wrapLp(), dp(8));

        if (onClick != null) {
            r.setClickable(true);
            ThemeKit.press(r);
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveRecent(query);
                    onClick.run();
                }
            });
        }
        return r;
    }

    // مربع صورة فاضي بحدود أولاً، ويتكسي بالصورة فوقه لما تحمل
    private View photo(String url, String name, boolean round) {
        // The framed placeholder shows the name's first character, or "?" for an empty name, under
        // the image view; the runnable given to loadImage hides that letter.
        FrameLayout f = new FrameLayout(act);
        GradientDrawable bg = new GradientDrawable();
        if (round) bg.setShape(GradientDrawable.OVAL);
        else bg.setCornerRadius(dp(13));
        bg.setColor(0xFF16263F);
        bg.setStroke(Math.max(1, dp(1)), 0xFF1C2438);
        f.setBackground(bg);
        // الحرف الأول كشكل احتياطي لو الصورة ماحملتش
        final TextView initial = tx(name.length() > 0 ? name.substring(0, 1) : "?", 16,
                0xFF8A97B5, true);
        initial.setGravity(Gravity.CENTER);
        f.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = new ImageView(act);
        img.setScaleType(round ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // Round photos crop to fill with 2 dp padding, and square logos fit whole with 6 dp;
        // either way the padding is at least 2 px.
        int pad = Math.max(2, dp(round ? 2 : 6));
        img.setPadding(pad, pad, pad, pad);
        f.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.loadImage(act, url, img, new Runnable() {
            public void run() {
                initial.setVisibility(View.GONE);
            }
        });
        return f;
    }

    private View compRow(JSONObject o, HashMap<Integer, String> ctry) {
        final int id = o.optInt("id");
        String name = o.optString("name");
        String country = ctry.get(o.optInt("countryId"));
        return shell(photo(IMG_COMP + id, name, false), name, country, new Runnable() {
            public void run() {
                // leave runs first because StandingsScreen takes over the content frame, and this
                // screen's back hook and keyboard listener must be gone by then.
                leave();
                StandingsScreen.show(act, id);
            }
        }, true);
    }

    private View teamRow(JSONObject o, HashMap<Integer, String> ctry) {
        final int id = o.optInt("id");
        final String name = o.optString("name");
        String country = ctry.get(o.optInt("countryId"));
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(42 * uiScale));
        // The crest gets the name, symbolicName and a logo URL built from the team id.
        crest.set(name, "", o.optString("symbolicName"), ThemeKit.Scores365.logo(id));
        return shell(crest, name, country, new Runnable() {
            // Opens TeamScreen without calling leave, unlike compRow.
            public void run() {
                TeamScreen.show(act, id, name);
            }
        }, true);
    }

    private View playerRow(JSONObject o) {
        final int id = o.optInt("id");
        String name = o.optString("name");
        String club = o.optString("clubName");
        Runnable go = null;
        // Players without a positive id get neither a click action nor an arrow.
        if (id > 0) go = new Runnable() {
            public void run() {
                PlayerScreen.show(act, id);
            }
        };
        return shell(photo(IMG_ATHLETE + id, name, true), name, club, go, go != null);
    }

    private View matchRow(JSONObject m) {
        // home and away are read without null checks, so callers pass only games that have both;
        // matchHits and take filter for this. The same row serves search results and the team
        // panel.
        JSONObject home = m.optJSONObject("homeCompetitor");
        JSONObject away = m.optJSONObject("awayCompetitor");
        final int id = m.optInt("id");
        LinearLayout r = vbox();
        r.setPadding(0, dp(10), 0, dp(10));
        // البطولة أعلى الصف
        String comp = m.optString("competitionDisplayName");
        if (comp.length() > 0) {
            TextView c = tx(comp, 11.5f, 0xFF8A97B5, false);
            c.setGravity(Gravity.START);
            r.addView(c, full(0));
        }
        LinearLayout mid = hbox();
        mid.addView(sideTeam(home), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // وسط: النتيجة لو خلصت/شغالة، الساعة لو جاية
        int sg = m.optInt("statusGroup");
        String center;
        int ccol = 0xFFEAF0FF;
        // Groups 3 and 4 show the score, rounding the double fields with 0 for a missing score, so
        // 2.0 and 1.0 give "2 - 1". Group 3 also turns green with "مباشر" under it, and group 4
        // shows "انتهت". Every other group shows the kickoff time and a date label.
        if (sg == 4 || sg == 3) {
            center = ThemeKit.arNum(Math.round(home.optDouble("score", 0)))
                    + " - " + ThemeKit.arNum(Math.round(away.optDouble("score", 0)));
            if (sg == 3) ccol = 0xFF00E676;
        } else {
            center = ThemeKit.arTime(ThemeKit.parseIso(m.optString("startTime")));
        }
        LinearLayout cs = vbox();
        cs.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView sc = tx(center, 15, ccol, true);
        sc.setGravity(Gravity.CENTER);
        cs.addView(sc, wrapLp());
        String endOrDate = sg == 3 ? "مباشر" : (sg == 4 ? "انتهت"
                : dateLabel(ThemeKit.parseIso(m.optString("startTime"))));
        TextView st = tx(endOrDate, 11, 0xFF8A97B5, false);
        st.setGravity(Gravity.CENTER);
        cs.addView(st, wrapLp());
        // A fixed 76 dp middle column between two weight-1 sides keeps the score centered whatever
        // the team names' lengths.
        ThemeKit.rowAdd(mid, cs, new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT), 0);

        mid.addView(sideTeam(away), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(mid, full(dp(8)));

        r.setClickable(true);
        ThemeKit.press(r);
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveRecent(query);
                // The match id is passed on as a string.
                MatchDetailsScreen.show(act, String.valueOf(id));
            }
        });
        return r;
    }

    /**
     * Today, tomorrow and yesterday are found by shifting now by one day and asking
     * ThemeKit.sameDay. Any other date shows day/month, adding one to Calendar.MONTH because it
     * counts from zero, so 5 March gives 5/3.
     */
    private String dateLabel(long t) {
        long now = System.currentTimeMillis();
        if (ThemeKit.sameDay(t, now)) return "النهاردة";
        if (ThemeKit.sameDay(t, now + DateUtils.DAY_IN_MILLIS)) return "بكرة";
        if (ThemeKit.sameDay(t, now - DateUtils.DAY_IN_MILLIS)) return "امبارح";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        return ThemeKit.arNum(cal.get(Calendar.DAY_OF_MONTH)) + "/"
                + ThemeKit.arNum(cal.get(Calendar.MONTH) + 1);
    }

    private View sideTeam(JSONObject comp) {
        LinearLayout c = vbox();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(30 * uiScale));
        crest.set(comp.optString("name"), "", comp.optString("symbolicName"),
                ThemeKit.Scores365.logo(comp.optInt("id")));
        // The crest is sized at 30 times uiScale and laid out in a dp(30) box.
        c.addView(crest, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView nm = tx(comp.optString("name"), 12, 0xFFEAF0FF, false);
        nm.setGravity(Gravity.CENTER);
        c.addView(nm, full(dp(4)));
        return c;
    }

    // ===== لوحة نتائج الفريق =====

    private void openTeam(final int teamId, final String name, String sport) {
        // Switches the body to a team panel. The incremented panelReq tags both requests, so
        // replies for an earlier panel, or ones arriving after onBack or new typing, are dropped
        // in their callbacks.
        panel = true;
        panelId = teamId;
        final int my = ++panelReq;
        ThemeKit.hideKeyboard(act);
        resetBody();

        // رأس اللوحة: زر رجوع + شعار الفريق + الاسم
        LinearLayout head = hbox();
        TextView back = tx("›", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true);
        ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBack();
            }
        });
        ThemeKit.rowAdd(head, back, wrapLp(), 0);

        ThemeKit.CrestView crest = new ThemeKit.CrestView(act, Math.round(40 * uiScale));
        crest.set(name, "", "", ThemeKit.Scores365.logo(teamId));
        ThemeKit.rowAdd(head, crest, new LinearLayout.LayoutParams(dp(40), dp(40)), 0);

        LinearLayout tcol = vbox();
        TextView tn = tx(name, 17, 0xFFEAF0FF, true);
        tn.setGravity(Gravity.START);
        tcol.addView(tn, full(0));
        if (sport != null && sport.length() > 0) {
            TextView ts = tx("نادي " + sport, 12, 0xFF8A97B5, false);
            ts.setGravity(Gravity.START);
            tcol.addView(ts, full(dp(2)));
        }
        ThemeKit.rowAdd(head, tcol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), dp(12));
        body.addView(head, full(dp(16)));

        // The slot first holds the loading block and later the finished lists, so the panel header
        // stays while its content changes.
        final LinearLayout slot = vbox();
        body.addView(slot, full(dp(8)));

        // تحميل المباريات القادمة والنتايج الأخيرة بالتوازي (بطلبين)
        slot.addView(loadingBlock(), full(0));
        ThemeKit.rtl(body);

        // Index 0 holds fixtures and index 1 results. got marks that a reply arrived, and ok that
        // it wasn't null. Both callbacks share these arrays, and whichever arrives second triggers
        // the drawing.
        final JSONArray[] games = new JSONArray[2];
        final boolean[] got = new boolean[2], ok = new boolean[2];
        JsonCallback fixturesCb = new JsonCallback() {
            public void done(JSONObject obj) {
                if (my != panelReq) return;
                got[0] = true;
                ok[0] = obj != null;
                games[0] = obj == null ? null : obj.optJSONArray("games");
                finishTeam(slot, got, ok, games, teamId, name);
            }
        };
        JsonCallback resultsCb = new JsonCallback() {
            public void done(JSONObject obj) {
                if (my != panelReq) return;
                got[1] = true;
                ok[1] = obj != null;
                games[1] = obj == null ? null : obj.optJSONArray("games");
                finishTeam(slot, got, ok, games, teamId, name);
            }
        };
        // The two requests run on separate threads, but replies are posted to the main thread, so
        // the shared arrays are never written concurrently.
        fetch("/games/fixtures/?competitors=" + teamId, fixturesCb);
        fetch("/games/results/?competitors=" + teamId, resultsCb);
    }

    private View loadingBlock() {
        LinearLayout b = vbox();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setPadding(0, dp(40), 0, 0);
        ProgressBar pb = new ProgressBar(act);
        pb.setIndeterminate(true);
        pb.setIndeterminateTintList(ColorStateList.valueOf(0xFF00E676));
        b.addView(pb, new LinearLayout.LayoutParams(dp(30), dp(30)));
        b.addView(tx("بنجيب الماتشات...", 13, 0xFF8A97B5, false), full(dp(10)));
        return b;
    }

    private void finishTeam(final LinearLayout slot, boolean[] got, boolean[] ok,
                            JSONArray[] games, final int teamId, final String name) {
        // Returns until both replies are in; a panel that has already been left draws nothing.
        if (!got[0] || !got[1]) return; // لسة في طلب راجع
        if (!panel) return;
        slot.removeAllViews();
        // The error view appears only when both requests failed; with one failure, whatever the
        // other returned is shown.
        if (!ok[0] && !ok[1]) {
            LinearLayout blk = vbox();
            blk.setGravity(Gravity.CENTER_HORIZONTAL);
            blk.setPadding(dp(20), dp(40), dp(20), 0);
            blk.addView(tx("مش قادر أجيب الماتشات", 16, 0xFFEAF0FF, true), full(0));
            TextView retry = tx("حاول تاني", 14, 0xFF00E676, true);
            retry.setPadding(dp(16), dp(10), dp(16), dp(10));
            retry.setClickable(true);
            ThemeKit.press(retry);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Retry rebuilds the whole panel with a null sport, so the subtitle line is
                    // left out.
                    openTeam(teamId, name, null);
                }
            });
            blk.addView(retry, full(dp(8)));
            slot.addView(blk, full(0));
            ThemeKit.rtl(body);
            return;
        }
        List<JSONObject> upcoming = take(games[0], true, 8);
        List<JSONObject> recent = take(games[1], false, 8);
        // Both lists can be empty after filtering even when the requests succeeded, which gets its
        // own empty message.
        if (upcoming.isEmpty() && recent.isEmpty()) {
            slot.addView(emptyBox("مفيش ماتشات للفريق ده",
                    "مفيش ماتشات جاية أو فاتت في الداتا"), full(dp(16)));
            ThemeKit.rtl(body);
            return;
        }
        if (!upcoming.isEmpty()) {
            slot.addView(titleBar("الماتشات الجاية", 0xFF29B6F6, upcoming.size()),
                    full(dp(12)));
            LinearLayout box = card();
            for (int i = 0; i < upcoming.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(matchRow(upcoming.get(i)), full(0));
            }
            slot.addView(box, full(dp(10)));
        }
        if (!recent.isEmpty()) {
            slot.addView(titleBar("آخر النتايج", 0xFF00E676, recent.size()),
                    full(dp(22)));
            LinearLayout box = card();
            for (int i = 0; i < recent.size(); i++) {
                if (i > 0) box.addView(divider(), dividerLp());
                box.addView(matchRow(recent.get(i)), full(0));
            }
            slot.addView(box, full(dp(10)));
        }
        ThemeKit.rtl(body);
    }

    // يفلتر المباريات حسب القادمة (مجدولة/جارية) أو المنتهية، ويرتبها بالوقت
    private List<JSONObject> take(JSONArray arr, boolean upcoming, int max) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            // matchRow reads both competitors without checks, so games missing either one are
            // skipped here.
            if (m.optJSONObject("homeCompetitor") == null
                    || m.optJSONObject("awayCompetitor") == null) continue;
            int sg = m.optInt("statusGroup");
            if (upcoming ? (sg == 2 || sg == 3) : (sg == 4)) out.add(m);
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                long ta = ThemeKit.parseIso(a.optString("startTime"));
                long tb = ThemeKit.parseIso(b.optString("startTime"));
                int c = ta < tb ? -1 : (ta > tb ? 1 : 0);
                return upcoming ? c : -c; // القادمة: الأقدم الأول / المنتهية: الأحدث الأول
            }
        });
        while (out.size() > max) out.remove(out.size() - 1);
        return out;
    }
}
