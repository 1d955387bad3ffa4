/*
 * Builds an account page inside the host activity without starting a new activity. It swaps the
 * activity's content view for its own view tree, takes the back key through a proxied window
 * callback, and puts the previous content back in close(). show() creates an instance and calls
 * build(), which lays out the frame and then calls render() and load(). load() starts two
 * FirebaseRest reads in parallel, and finish() merges their results into the pick count, season
 * points and rank fields. render() rebuilds the whole body from those fields, and a generation
 * counter plus the closed flag make late callbacks do nothing.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.SharedPreferences;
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

import com.talberen.maak.ThemeKit.Background;
import com.talberen.maak.ThemeKit.Callback;
import com.talberen.maak.ThemeKit.FirebaseRest;
import com.talberen.maak.ThemeKit.IconView;
import com.talberen.maak.ThemeKit.PullLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileScreen {

    /**
     * Every dp size and text size on this page is multiplied by this factor, so dp(20) asks
     * ThemeKit for 18 dp.
     */
    private static final float SCALE = 0.9f;

    private final Activity act;
    /**
     * Bound to the main looper, so the back-key close, the delayed sign-out reset and the note
     * hider all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private ScrollView scroll;
    private PullLayout pull;
    private LinearLayout body;
    /**
     * The content view that was showing before build(). close() reattaches it, and it stays null
     * if the content frame was empty.
     */
    private View prev = null;

    /**
     * origCb is the window callback in place before hookBack(), and hooked records whether the
     * proxy was installed, so unhookBack() restores only what was replaced. closed makes close()
     * run once and turns later callbacks into no-ops. built stays false until the first render and
     * load have been started.
     */
    private Window.Callback origCb = null;
    private boolean hooked = false;
    private boolean closed = false;
    private boolean built = false;

    private View toastView = null;
    private final Runnable toastHider = new Runnable() {
        public void run() { hideNote(); }
    };

    /**
     * Incremented by each signed-in load(); responses carrying an older value are dropped. The
     * three numeric fields use -1 for "not known yet", which statsCard() shows as a dash.
     */
    private int gen = 0;
    private boolean fetching = false;
    private boolean failed = false;
    private int pickCount = -1;
    private int seasonPts = -1;
    private int seasonRank = -1;

    /**
     * True between the first and second tap on the sign-out row. outReset clears it after the
     * timeout and redraws, so the row goes back to its normal text.
     */
    private boolean confirmOut = false;

    private final Runnable outReset = new Runnable() {
        public void run() {
            confirmOut = false;
            render();
        }
    };

    private static final String ADMIN_EMAIL = "admin@mail.example";

    private static final int[] AVATARS = {
            0xFF1F8A5B, 0xFF2E6FD8, 0xFF8A4FD8, 0xFFD8862E, 0xFF2E9AD8, 0xFFD84F6B
    };

    private ProfileScreen(Activity a) { this.act = a; }

    public static void show(Activity a) { new ProfileScreen(a).build(); }

    private int dp(float v) { return ThemeKit.dp(act, v * SCALE); }

    private TextView tv(String t, float sp, int color, boolean bold) {
        return ThemeKit.text(act, t, sp * SCALE, color, bold);
    }

    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        return lp;
    }

    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout vbox() {
        LinearLayout v = new LinearLayout(act);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout hbox() {
        LinearLayout h = new LinearLayout(act);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        return h;
    }

    /**
     * Formats a number for display through ThemeKit.arNum.
     */
    private static String ar(long n) {
        return ThemeKit.arNum(n);
    }

    private boolean signedIn() { return FirebaseRest.isSignedIn(act); }
    private String myUid()     { return FirebaseRest.uid(act); }

    /**
     * Uses the trimmed display name if it is non-empty. Otherwise it uses the part of the email
     * before '@', and if '@' is missing or is the first character it uses a fixed placeholder
     * word. For example, a blank name with email "sam@x" gives "sam".
     */
    private String myName() {
        String n = FirebaseRest.name(act);
        if (n == null) n = "";
        n = n.trim();
        if (n.length() == 0) {
            String e = FirebaseRest.email(act);
            int at = e.indexOf('@');
            if (at > 0) n = e.substring(0, at);
            else        n = "لاعب";
        }
        return n;
    }

    /**
     * Returns the first UTF-16 unit of the trimmed name, used as the avatar glyph. An empty or
     * null name gives a question mark instead.
     */
    private String letter(String n) {
        if (n == null) n = "";
        n = n.trim();
        if (n.length() == 0) return "؟";
        return n.substring(0, 1);
    }

    /**
     * A season is labelled by the year it starts in. Month indexes 0 to 6 belong to the season
     * that began the year before, and 7 to 11 to the current year's season. For example, month
     * index 3 of year Y gives "Y-1", and month index 8 gives "Y". finish() compares this string
     * with each board row's "sk" field.
     */
    private static String seasonKey(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH); /* 0 يناير */
        return String.valueOf((m < 7) ? y - 1 : y);
    }

    /**
     * Admin access is decided only by a trimmed, case-insensitive match of the signed-in email
     * against ADMIN_EMAIL. A null email is not an admin.
     */
    private boolean isAdmin() {
        String e = FirebaseRest.email(act);
        return e != null && e.trim().equalsIgnoreCase(ADMIN_EMAIL);
    }

    private void openAdmin() {
        AdminScreen.show(act);
    }

    /**
     * Order matters here: body must exist before render() runs, and built is set only after the
     * first render() and load(). This way the visibility callback below does not redraw during
     * setup.
     */
    private void build() {
        Activity a = act;
        ThemeKit.edgeToEdge(a);
        ViewGroup cr = a.findViewById(android.R.id.content);
        // The content frame's first child is saved before setContentView replaces it, so close()
        // can bring it back.
        if (cr != null && cr.getChildCount() > 0) prev = cr.getChildAt(0);

        root = new FrameLayout(a) {
            @Override
            public void onWindowVisibilityChanged(int v) {
                super.onWindowVisibilityChanged(v);
                // Each time the window becomes visible again while this page is open, for example
                // after returning from the favorites or settings screen, the body is rebuilt. This
                // refreshes counts that are read from preferences. The rebuild is posted, and the
                // flags are checked again when it runs, in case close() happened in between.
                if (v == VISIBLE && built && !closed) {
                    handler.post(new Runnable() {
                        public void run() { if (built && !closed) render(); }
                    });
                }
            }
        };
        root.addView(new Background(a, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout page = vbox();

        LinearLayout bar = hbox();
        bar.setPadding(dp(20), ThemeKit.statusBarH(a) + dp(10), dp(20), 0);
        TextView back = tv("›", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true);
        ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { close(); }
        });
        ThemeKit.rowAdd(bar, back, wrapLp(), 0);
        ThemeKit.rowAdd(bar, tv("حسابي", 15, 0xFFEAF0FF, true), wrapLp(), 0);
        page.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        body = vbox();
        body.setPadding(dp(20), dp(12), dp(20), ThemeKit.navBarH(a) + dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Pulling down the scroll view calls load() again. load() and finish() call pull.done() to
        // end the refresh indicator.
        pull = new PullLayout(a, scroll);
        pull.setOnRefresh(new PullLayout.OnRefresh() {
            public void onRefresh() { load(); }
        });
        // Height 0 with weight 1 lets the pull and scroll area take all vertical space left under
        // the top bar.
        page.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root);
        a.setContentView(root);
        hookBack();

        render();
        load();
        built = true;
    }

    /**
     * Wraps the existing Window.Callback in a dynamic proxy. Only the back key is intercepted:
     * both its down and up events are consumed while the page is open, and close() is posted on
     * the up event. Every other call is forwarded to the original callback. After close, back
     * events pass through as well. If there is no callback, nothing is hooked, and back then falls
     * to the host.
     */
    private void hookBack() {
        Window w = act.getWindow();
        origCb = w.getCallback();
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        w.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class[]{ Window.Callback.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if ("dispatchKeyEvent".equals(m.getName())
                                && args != null && args.length == 1
                                && args[0] instanceof KeyEvent) {
                            KeyEvent ev = (KeyEvent) args[0];
                            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                                if (ev.getAction() == KeyEvent.ACTION_UP) {
                                    handler.post(new Runnable() {
                                        public void run() { close(); }
                                    });
                                }
                                return Boolean.TRUE;
                            }
                        }
                        // Unwraps InvocationTargetException so callers see the original callback's
                        // exception, not the reflection wrapper.
                        try { return m.invoke(orig, args); }
                        catch (InvocationTargetException ite) { throw ite.getCause(); }
                    }
                }));
        hooked = true;
    }

    /**
     * Puts back the callback saved in hookBack(), only if the proxy was actually installed.
     */
    private void unhookBack() {
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    /**
     * Runs once. It cancels the pending note-hide and sign-out reset, restores the window
     * callback, and shows the previous content again. The saved view is detached from any parent
     * first, because a view that already has a parent cannot be given to setContentView.
     */
    private void close() {
        if (closed) return;
        closed = true;
        handler.removeCallbacks(toastHider);
        handler.removeCallbacks(outReset);
        unhookBack();
        if (prev != null) {
            ViewGroup p = (ViewGroup) prev.getParent();
            if (p != null) p.removeView(prev);
            act.setContentView(prev);
        }
    }

    /**
     * When signed out, no request is made; the flags are cleared and the sign-in card is drawn.
     * When signed in, gen is bumped and the two reads start together. Each callback stores its
     * result in got and sets its own done flag. Whichever arrives second calls finish(), so finish
     * runs once per load. Responses arriving after close() or after a newer load() are ignored.
     */
    private void load() {
        if (!signedIn()) {
            fetching = false;
            failed = false;
            render();
            if (pull != null) pull.done();
            return;
        }
        final int my = ++gen;
        fetching = true;
        failed = false;
        render();

        final boolean[] done = new boolean[2];
        // A failed read is stored as null, so finish() cannot tell an error apart from an empty
        // node at that path.
        final Object[] got = new Object[2]; /* [0] board , [1] picks */

        FirebaseRest.dbGet(act, "board", new Callback() {
            public void done(boolean ok, Object result, String error) {
                if (closed || my != gen) return;
                got[0] = ok ? result : null;
                done[0] = true;
                if (done[1]) finish(my, got);
            }
        });
        FirebaseRest.dbGet(act, "picks/" + myUid(), new Callback() {
            public void done(boolean ok, Object result, String error) {
                if (closed || my != gen) return;
                got[1] = ok ? result : null;
                done[1] = true;
                if (done[0]) finish(my, got);
            }
        });
    }

    /**
     * Sets failed only when both reads returned null. With one result present, the other statistic
     * keeps its previous value, or falls to 0 if its read returned null.
     */
    private void finish(int my, Object[] got) {
        if (closed || my != gen) return;
        fetching = false;

        final Object b = got[0];
        final Object p = got[1];

        failed = (b == null && p == null);

        /* عدد التوقعات */
        if (p instanceof JSONObject) {
            JSONObject pj = (JSONObject) p;
            int n = 0;
            java.util.Iterator<String> it = pj.keys();
            while (it.hasNext()) {
                String mk = it.next();
                if (pj.optJSONObject(mk) != null) n++;
            }
            pickCount = n;
        } else if (p == null && !failed) {
            pickCount = 0;
        }

        /* النقط والترتيب في الموسم الحالي */
        if (b instanceof JSONObject) {
            JSONObject bj = (JSONObject) b;
            String sk = seasonKey(System.currentTimeMillis());
            String meUid = myUid();

            List<String[]> rows = new ArrayList<String[]>();
            java.util.Iterator<String> it = bj.keys();
            while (it.hasNext()) {
                String uid = it.next();
                JSONObject r = bj.optJSONObject(uid);
                if (r == null) continue;
                // A row with no "sk" gives an empty string here, so it never matches a season key.
                if (!sk.equals(r.optString("sk"))) continue;
                rows.add(new String[]{
                        uid,
                        String.valueOf(r.optInt("s")),
                        r.optString("name", "لاعب")
                });
            }
            Collections.sort(rows, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    int sa = parseInt(a[1]);
                    int sb = parseInt(b[1]);
                    // Subtracting is used as the descending comparison; sb greater than sa gives a
                    // positive result, which puts b first.
                    if (sa != sb) return sb - sa;
                    return a[2].compareTo(b[2]);
                }
            });
            int rank = -1;
            int last = Integer.MIN_VALUE;
            for (int i = 0; i < rows.size(); i++) {
                int sc = parseInt(rows.get(i)[1]);
                // The rank moves to the row's 1-based position only when the score differs from
                // the previous row, so tied rows share the first tied position.
                if (sc != last) { rank = i + 1; last = sc; }
                if (rows.get(i)[0].equals(meUid)) {
                    seasonPts = sc;
                    seasonRank = rank;
                }
            }
            // If the user has no row for this season, the points show as 0, and seasonRank is left
            // as it was.
            if (seasonPts < 0) seasonPts = 0;
        } else if (b == null && !failed) {
            seasonPts = 0;
        }

        render();
        if (pull != null) pull.done();
    }

    /**
     * Any unparsable or null input counts as 0, so malformed scores sort as zero.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception ex) { return 0; }
    }

    private int favMatches() { return countKeys("m_"); }
    private int favTeams()   { return countKeys("t_"); }

    /**
     * Counts the keys in the "talberen_fav" preferences that start with the prefix, working on a
     * copy of the map. For example, keys m_1, m_2 and t_5 give 2 matches and 1 team. Any exception
     * yields 0.
     */
    private int countKeys(String prefix) {
        int n = 0;
        try {
            SharedPreferences sp = act.getSharedPreferences("talberen_fav", Activity.MODE_PRIVATE);
            Map<String, ?> all = new HashMap<String, Object>(sp.getAll());
            java.util.List<String> keys = new java.util.ArrayList<String>(all.keySet());
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).startsWith(prefix)) n++;
            }
        } catch (Exception e) { n = 0; }
        return n;
    }

    /**
     * Throws away and rebuilds the whole body from the current fields each time. Callers change
     * state first and then call this. RTL layout is applied again after each rebuild, because the
     * new children did not exist when it was last applied.
     */
    private void render() {
        body.removeAllViews();
        if (!signedIn()) { renderSignedOut(); ThemeKit.rtl(body); return; }

        body.addView(heroCard(), full(0));
        body.addView(statsCard(), full(dp(14)));
        body.addView(rowsCard(), full(dp(14)));

        ThemeKit.rtl(body);
    }

    private View heroCard() {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 24f, 0xFF1C2438, 1f));
        card.setPadding(dp(16), dp(18), dp(16), dp(18));

        LinearLayout row = hbox();

        String name = myName();
        String uid  = myUid();
        // The avatar color depends only on the uid's hash modulo the palette size, so a user
        // always gets the same color. For example, a hash of 13 gives index 1.
        int color = AVATARS[Math.abs(uid.hashCode()) % AVATARS.length];
        TextView av = tv(letter(name), 24, 0xFFFFFFFF, true);
        av.setGravity(Gravity.CENTER);
        av.setBackground(ThemeKit.box(act, color, 34f, ThemeKit.alpha(0xFF00E676, 120), 2f));
        row.addView(av, new LinearLayout.LayoutParams(dp(64), dp(64)));

        LinearLayout col = vbox();
        TextView nm = tv(name, 18, 0xFFEAF0FF, true);
        nm.setGravity(Gravity.START);
        col.addView(nm, full(0));

        String email = FirebaseRest.email(act);
        TextView em = tv(email.length() > 0 ? email : "من غير بريد", 12.5f, 0xFF8A97B5, false);
        em.setGravity(Gravity.START);
        col.addView(em, full(dp(5)));

        // Weight 1 with zero width makes the name and email column fill the row beside the fixed
        // 64 dp avatar.
        ThemeKit.rowAdd(row, col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(14));
        card.addView(row, full(0));
        return card;
    }

    private View statsCard() {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 20f, 0xFF1C2438, 1f));
        card.setPadding(dp(12), dp(14), dp(12), dp(12));

        LinearLayout row = hbox();
        row.setGravity(Gravity.CENTER);

        // -1 means the value is unknown, so a dash is shown instead of a misleading zero. The rank
        // gets a '#' prefix.
        String sPred = pickCount < 0 ? "—" : ar(pickCount);
        String sPts  = seasonPts < 0 ? "—" : ar(seasonPts);
        String sRank = seasonRank < 0 ? "—" : ("#" + ar(seasonRank));

        ThemeKit.rowAdd(row, statTile("التوقعات", sPred, 0xFFEAF0FF), weight(), 0);
        ThemeKit.rowAdd(row, statTile("النقط",    sPts,  0xFF00E676), weight(), dp(6));
        ThemeKit.rowAdd(row, statTile("الترتيب",  sRank, 0xFF29B6F6), weight(), dp(6));
        card.addView(row, full(0));

        String note;
        int noteColor = 0xFF8A97B5;
        // Fetching takes priority over failed, which takes priority over the normal caption. The
        // failure caption is drawn in the warning color.
        if (fetching)  note = "بنجيب أرقامك من لوحة الصدارة...";
        else if (failed) {
            note = "مش قادر أجيب أرقامك، اسحب لتحت أو دوس حاول تاني";
            noteColor = 0xFFFF8A65;
        } else         note = "نقط وترتيب الموسم الحالي";
        TextView n1 = tv(note, 11.5f, noteColor, false);
        n1.setGravity(Gravity.CENTER);
        card.addView(n1, full(dp(10)));

        // The retry button appears only after both reads have failed. It runs the same load() as
        // pull-to-refresh.
        if (failed) {
            TextView retry = tv("حاول تاني", 13, 0xFF03200E, true);
            retry.setBackground(ThemeKit.box(act, 0xFF00E676, 12f, 0, 0f));
            retry.setPadding(dp(20), dp(8), dp(20), dp(8));
            retry.setClickable(true);
            ThemeKit.press(retry);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { load(); }
            });
            LinearLayout rrow = hbox();
            rrow.setGravity(Gravity.CENTER);
            ThemeKit.rowAdd(rrow, retry, wrapLp(), 0);
            card.addView(rrow, full(dp(8)));
        }
        return card;
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    private View statTile(String label, String value, int col) {
        LinearLayout t = vbox();
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(dp(2), dp(6), dp(2), dp(6));
        TextView num = tv(value, 20, col, true);
        num.setGravity(Gravity.CENTER);
        t.addView(num, full(0));
        TextView lab = tv(label, 11.5f, 0xFFC6D2EA, false);
        lab.setGravity(Gravity.CENTER);
        t.addView(lab, full(dp(5)));
        return t;
    }

    private View rowsCard() {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 20f, 0xFF1C2438, 1f));
        card.setPadding(dp(14), dp(4), dp(14), dp(4));

        // The admin row, with its trailing divider, is added only for the admin email, so the
        // other rows keep their spacing either way.
        if (isAdmin()) {
            card.addView(quickRow("لوحة الأدمن", "إدارة المحتوى والتوقعات", 0xFFFFC107, new View.OnClickListener() {
                public void onClick(View v) { openAdmin(); }
            }), full(0));
            card.addView(divider(), dividerLp());
        }

        // These counts are read from preferences on every render, which is why returning to this
        // screen and re-rendering shows current favorites.
        int fm = favMatches();
        int ft = favTeams();
        String sub = (fm == 0 && ft == 0)
                ? "لسه مفيش حاجة محفوظة"
                : ar(fm) + " ماتش · " + ar(ft) + " فريق";
        card.addView(quickRow("المفضلة", sub, 0xFF00E676, new View.OnClickListener() {
            public void onClick(View v) { FavoritesScreen.show(act); }
        }), full(0));

        card.addView(divider(), dividerLp());
        card.addView(quickRow("الإعدادات", "المباريات، حجم الخط، البيانات، والحساب",
                0xFF8A97B5, new View.OnClickListener() {
                    public void onClick(View v) { SettingsScreen.show(act); }
                }), full(0));

        card.addView(divider(), dividerLp());
        card.addView(quickRow("لوحة الصدارة", "شوف ترتيبك بين كل اللاعبين",
                0xFF29B6F6, new View.OnClickListener() {
            public void onClick(View v) { PredictionsScreen.show(act); }
        }), full(0));

        card.addView(divider(), dividerLp());
        // Signing out takes two taps. The first tap switches the row to its warning text and color
        // and schedules outReset for 4000 ms; any earlier pending reset is removed first, so only
        // one is queued. A second tap before then cancels the reset, signs out, closes this page
        // and opens the login activity.
        card.addView(quickRow(
                "تسجيل الخروج",
                confirmOut ? "دوس تاني عشان تخرج" : "تخرج من حسابك",
                confirmOut ? 0xFFFF8A65 : 0xFF8A97B5,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!confirmOut) {
                            confirmOut = true;
                            render();
                            handler.removeCallbacks(outReset);
                            handler.postDelayed(outReset, 4000);
                        } else {
                            confirmOut = false;
                            handler.removeCallbacks(outReset);
                            FirebaseRest.signOut(act);
                            close();
                            ThemeKit.open(act, "com.talberen.maak.LoginActivity", null, null, true);
                        }
                    }
                }), full(0));

        return card;
    }

    /**
     * Builds one tappable row with three parts: a small colored dot, a title and subtitle column
     * that takes the free width, and a trailing chevron. The whole row receives the click.
     */
    private View quickRow(String title, String sub, int dotColor, View.OnClickListener onClick) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(12), 0, dp(12));

        View dot = new View(act);
        dot.setBackground(ThemeKit.box(act, dotColor, 5f, 0, 0f));
        r.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));

        LinearLayout col = vbox();
        TextView t = tv(title, 14.5f, 0xFFEAF0FF, true);
        t.setGravity(Gravity.START);
        col.addView(t, full(0));
        TextView s = tv(sub, 11.5f, 0xFF8A97B5, false);
        s.setGravity(Gravity.START);
        col.addView(s, full(dp(3)));
        ThemeKit.rowAdd(r, col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(12));

        TextView ch = tv("‹", 20, 0xFF8A97B5, false);
        ThemeKit.rowAdd(r, ch, wrapLp(), 0);

        r.setClickable(true);
        ThemeKit.press(r);
        r.setOnClickListener(onClick);
        return r;
    }

    private View divider() {
        View d = new View(act);
        d.setBackgroundColor(0xFF1C2438);
        return d;
    }

    private LinearLayout.LayoutParams dividerLp() {
        // Math.max keeps the divider at least one pixel tall, even if the scaled 1 dp rounds down
        // to 0.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    }

    /**
     * Shown instead of the three cards whenever signedIn() is false. Its button closes this page
     * before opening the login activity, so the host's original content and window callback are
     * restored first.
     */
    private void renderSignedOut() {
        LinearLayout card = vbox();
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 20f, 0xFF1C2438, 1f));
        card.setPadding(dp(18), dp(26), dp(18), dp(26));
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout disc = new FrameLayout(act);
        disc.setBackground(ThemeKit.box(act, 0xFF1A2540, 32f, 0xFF1C2438, 1f));
        IconView who = new IconView(act, 5, 0xFF00E676, 28);
        disc.addView(who, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        card.addView(disc, new LinearLayout.LayoutParams(dp(64), dp(64)));

        TextView t = tv("لسه مسجلتش دخول", 16, 0xFFEAF0FF, true);
        t.setGravity(Gravity.CENTER);
        card.addView(t, full(dp(16)));

        TextView b = tv("سجّل دخولك عشان تحفظ توقعاتك وتشوف نقطك وترتيبك في لوحة الصدارة.",
                12.5f, 0xFF8A97B5, false);
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(dp(3), 1f);
        card.addView(b, full(dp(8)));

        TextView btn = tv("سجّل دخول", 14, 0xFF03200E, true);
        btn.setBackground(ThemeKit.box(act, 0xFF00E676, 14f, 0, 0f));
        btn.setPadding(dp(30), dp(11), dp(30), dp(11));
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        ThemeKit.press(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
                ThemeKit.open(act, "com.talberen.maak.LoginActivity", null, null, true);
            }
        });
        LinearLayout row = hbox();
        row.setGravity(Gravity.CENTER);
        ThemeKit.rowAdd(row, btn, wrapLp(), 0);
        card.addView(row, full(dp(18)));

        body.addView(card, full(dp(24)));
    }

    /**
     * toastView is cleared before the fade starts, so a note() arriving during the animation does
     * not remove the same view again. The view itself is removed from root only when the 200 ms
     * fade-out ends.
     */
    private void hideNote() {
        handler.removeCallbacks(toastHider);
        final View v = toastView;
        toastView = null;
        if (v == null || root == null) return;
        v.animate().alpha(0f).translationY(dp(24)).setDuration(200)
                .withEndAction(new Runnable() {
                    public void run() { if (root != null) root.removeView(v); }
                }).start();
    }

    /**
     * Shows a single floating note at the bottom of the page. Any existing note is removed at
     * once, its pending hide is cancelled, and a new 2000 ms hide is scheduled. Tapping the note
     * hides it early. The ok flag picks green or orange for both the border and the icon circle.
     */
    private void note(String msg, boolean ok) {
        if (root == null || act.isFinishing()) return;
        handler.removeCallbacks(toastHider);
        if (toastView != null) { root.removeView(toastView); toastView = null; }
        final int col = ok ? 0xFF00E676 : 0xFFFF8A65;
        LinearLayout n = hbox();
        n.setGravity(Gravity.CENTER_VERTICAL);
        n.setBackground(ThemeKit.box(act, 0xFF1A2540, 22f, col, 1f));
        n.setPadding(dp(12), dp(10), dp(18), dp(10));
        n.setClickable(true);
        n.setElevation(dp(8));
        // Draws a filled circle in the note color with a dark check stroke. The check's points are
        // fractions of the view size, so it scales with the 28 dp box.
        View ic = new View(act) {
            @Override protected void onDraw(android.graphics.Canvas c) {
                float w = getWidth(), h = getHeight();
                android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                fill.setColor(col);
                c.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, fill);
                android.graphics.Paint ck = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                ck.setColor(0xFF06101F);
                ck.setStyle(android.graphics.Paint.Style.STROKE);
                ck.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                ck.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                ck.setStrokeWidth(w * 0.11f);
                android.graphics.Path p = new android.graphics.Path();
                p.moveTo(w * 0.28f, h * 0.52f);
                p.lineTo(w * 0.44f, h * 0.67f);
                p.lineTo(w * 0.73f, h * 0.35f);
                c.drawPath(p, ck);
            }
        };
        ThemeKit.rowAdd(n, ic, new LinearLayout.LayoutParams(dp(28), dp(28)), 0);
        ThemeKit.rowAdd(n, tv(msg, 14, 0xFFEAF0FF, true), wrapLp(), dp(10));
        n.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { hideNote(); }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = dp(40);
        lp.leftMargin = dp(20);
        lp.rightMargin = dp(20);
        ThemeKit.rtl(n);
        toastView = n;
        // The note starts transparent and 24 dp lower, then animates up into place, which mirrors
        // the hideNote() exit.
        n.setAlpha(0f);
        n.setTranslationY(dp(24));
        root.addView(n, lp);
        n.animate().alpha(1f).translationY(0f).setDuration(220).start();
        handler.postDelayed(toastHider, 2000);
    }
}
