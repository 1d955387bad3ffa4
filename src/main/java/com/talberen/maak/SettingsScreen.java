/*
 * Shows a settings page inside the current activity by swapping the activity's content view for a
 * layout built in code, then putting the earlier root view back on close. build saves the old
 * first content child, loads three stored preferences, builds a header and a pull-to-refresh
 * scrolling body, wraps the window callback so the back key closes the page, and calls render.
 * render rebuilds every card from the instance fields. Each tap changes a field, and for
 * preferences also writes SharedPreferences, then calls render again. close removes the back-key
 * wrapper and restores the saved view.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * إعدادات مدمجة: تفضيلات المباريات، المظهر، البيانات، الحساب، عن التطبيق.
 */
public class SettingsScreen {

    /**
     * Multiplies every size passed through dp() and tx(). For example, dp(20) asks ThemeKit for 18
     * dp and a 15 sp title becomes 13.5 sp.
     */
    private static final float SCALE = 0.9f;
    /**
     * Preferences file holding favResults, order, fontScale and the cleared flag. clearData keeps
     * this file.
     */
    private static final String PREFS = "talberen_prefs";

    private final Activity act;
    /**
     * Bound to the main looper. The back-key proxy posts close() through it instead of swapping
     * views while a key event is still being dispatched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * First child of android.R.id.content when build ran. close reattaches it. It stays null if
     * the content had no children, and close then leaves this page in place.
     */
    private View prev = null;
    private FrameLayout root;
    private ScrollView scroll;
    private ThemeKit.PullLayout pull;
    private LinearLayout body;

    /**
     * Window callback that was installed before the proxy. unhookBack puts it back only while
     * hooked is true.
     */
    private Window.Callback origCb = null;
    private boolean hooked = false;
    /**
     * Set once by close. After that the proxy stops consuming the back key and the password-reset
     * callback skips redrawing.
     */
    private boolean closed = false;

    // حالة الجلسة
    private boolean favResults = false;
    /**
     * Either "time" or "importance". render checks only for equality with "time", so any other
     * stored value selects the second segment.
     */
    private String order = "time";
    private float fontScale = 1.0f;
    /**
     * Two-tap confirmation flags. The first tap sets the flag and redraws with the confirmation
     * wording. The second tap acts and clears the flag. They live only as long as this instance.
     */
    private boolean confirmClear = false;
    private boolean confirmOut = false;
    /**
     * Status line that render adds at the bottom when it is non-empty. noteGood chooses between
     * the two text colors.
     */
    private String noteText = "";
    private boolean noteGood = true;

    /**
     * Private constructor, so show is the only way to create the page.
     */
    private SettingsScreen(Activity act) { this.act = act; }

    /**
     * Each call makes a fresh instance, so pending confirmations and notes never carry over from
     * an earlier visit.
     */
    public static void show(Activity act) { new SettingsScreen(act).build(); }

    private int dp(float v) { return ThemeKit.dp(act, v * SCALE); }
    private TextView tx(String s, float sp, int color, boolean bold) {
        return ThemeKit.text(act, s, sp * SCALE, color, bold);
    }
    /**
     * The top margin is in pixels, so callers pass 0 or a value already converted by dp().
     */
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; return lp;
    }
    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
    private SharedPreferences prefs() {
        return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * Delegates to ThemeKit.arNum. It is used for the size figures and the version code.
     */
    private static String toArabicDigits(long n) { return ThemeKit.arNum(n); }

    // ===== Build =====

    private void build() {
        ThemeKit.edgeToEdge(act);
        ViewGroup content = act.findViewById(android.R.id.content);
        // The old view must be captured before setContentView below replaces it, or close would
        // have nothing to restore.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);
        // Stored values are loaded before the first render, so the switch and segments start in
        // their saved state.
        readPrefs();

        root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout col = vbox();

        // header بسيط: سهم رجوع + عنوان
        LinearLayout head = hbox();
        // Adds the status bar height to the top padding, because edgeToEdge lets content draw
        // under the status bar.
        head.setPadding(dp(20), ThemeKit.statusBarH(act) + dp(10), dp(20), 0);
        TextView back = tx("\u203A", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true); ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        ThemeKit.rowAdd(head, back, wrapLp(), 0);
        ThemeKit.rowAdd(head, tx("الإعدادات", 15, 0xFFEAF0FF, true), wrapLp(), 0);
        col.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = vbox();
        // Adds the navigation bar height to the bottom padding, so the last card can scroll clear
        // of the navigation bar.
        body.setPadding(dp(20), dp(12), dp(20), ThemeKit.navBarH(act) + dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // اسحب لأسفل لتحديث الإعدادات (إعادة قراءة)
        pull = new ThemeKit.PullLayout(act, scroll);
        pull.setOnRefresh(new ThemeKit.PullLayout.OnRefresh() {
            @Override public void onRefresh() {
                // Re-reads only the three stored preferences and then rebuilds. Session fields
                // such as the note and the confirmation flags keep their values. done() ends the
                // refresh indicator.
                readPrefs(); render(); pull.done();
            }
        });
        // Zero height with weight 1 lets the pull area fill the space left under the header.
        col.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root);
        // The field prev still holds the replaced view, which is what lets close swap back later.
        act.setContentView(root);
        hookBack();
        render();
    }

    private void readPrefs() {
        SharedPreferences p = prefs();
        favResults = p.getBoolean("favResults", false);
        order = p.getString("order", "time");
        fontScale = p.getFloat("fontScale", 1.0f);
    }

    // ===== زر الرجوع =====

    private void hookBack() {
        Window win = act.getWindow();
        origCb = win.getCallback();
        // With no existing callback nothing is wrapped and hooked stays false. The header arrow
        // then remains the way to close.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        Window.Callback wrapper = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class},
                new InvocationHandler() {
                    @Override public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        // Only single-argument dispatchKeyEvent calls carrying a KeyEvent are
                        // inspected. Every other Window.Callback method falls through to the
                        // original callback.
                        if ("dispatchKeyEvent".equals(method.getName())
                                && args != null && args.length == 1
                                && args[0] instanceof KeyEvent) {
                            KeyEvent ev = (KeyEvent) args[0];
                            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                                // Both the down and up events are consumed by returning TRUE, but
                                // close is posted only on the up event. A single press therefore
                                // schedules one close, after dispatch has returned.
                                if (ev.getAction() == KeyEvent.ACTION_UP) {
                                    handler.post(new Runnable() {
                                        @Override public void run() { close(); }
                                    });
                                }
                                return Boolean.TRUE;
                            }
                        }
                        // Unwraps InvocationTargetException so the original callback's own
                        // exception reaches the caller, not the reflection wrapper.
                        try { return method.invoke(orig, args); }
                        catch (InvocationTargetException e) { throw e.getCause(); }
                    }
                });
        win.setCallback(wrapper);
        hooked = true;
    }

    private void unhookBack() {
        // The original callback is restored only when this instance installed the proxy, and the
        // flag is cleared either way.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    private void close() {
        // Makes close idempotent. The arrow, the back key and sign-out can all reach it.
        if (closed) return;
        closed = true;
        unhookBack();
        if (prev != null) {
            // prev is detached from its current parent before being set again. Android refuses to
            // add a view that already has a parent.
            ViewGroup par = (ViewGroup) prev.getParent();
            if (par != null) par.removeView(prev);
            act.setContentView(prev);
        }
    }

    // ===== رسم الصفحة =====

    private void render() {
        // Every render discards and recreates all views and listeners. The instance fields are the
        // only state that survives between redraws.
        body.removeAllViews();

        // ===== تفضيلات المباريات =====
        sectionHead("تفضيلات المباريات", 0xFF00E676);

        // نتايج فرقك المفضلة (toggle)
        LinearLayout favCard = card();
        LinearLayout r1 = hbox();
        LinearLayout txt = vbox();
        TextView t1 = tx("نتايج فرقك المفضلة", 14, 0xFFEAF0FF, true);
        t1.setGravity(Gravity.START); txt.addView(t1, full(0));
        TextView s1 = tx("كارت في الرئيسية بآخر نتيجة لكل فريق محفوظ", 11.5f, 0xFF8A97B5, false);
        s1.setGravity(Gravity.START); txt.addView(s1, full(dp(3)));
        ThemeKit.rowAdd(r1, txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        Switch sw = new Switch(act);
        // The checked state is set before the listener is attached, so the initial value does not
        // trigger a preference write.
        sw.setChecked(favResults);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                favResults = checked;
                // No render is needed here because the Switch already shows its new state. apply()
                // writes to disk asynchronously, while the field updates at once.
                prefs().edit().putBoolean("favResults", checked).apply();
            }
        });
        ThemeKit.rowAdd(r1, sw, wrapLp(), 0);
        favCard.addView(r1, full(0));
        body.addView(favCard, full(0));

        // ترتيب ماتشات اليوم
        LinearLayout orderCard = card();
        orderCard.setPadding(dp(14), dp(12), dp(14), dp(12));
        orderCard.addView(tx("ترتيب ماتشات اليوم", 13.5f, 0xFFEAF0FF, true), full(0));
        // Group 1 sends taps to the order branch of choose. Index 0 is selected only when order
        // equals "time".
        orderCard.addView(segments(new String[]{"الأقرب أولاً", "الأهم أولاً"},
                "time".equals(order) ? 0 : 1, 1), full(dp(8)));
        TextView oh = tx("«الأهم» بيقدّم الماتشات الكبيرة (الفرق المشهورة) قبل غيرها", 11f, 0xFF8A97B5, false);
        oh.setGravity(Gravity.START);
        orderCard.addView(oh, full(dp(8)));
        body.addView(orderCard, full(dp(12)));

        // ===== المظهر =====
        sectionHead("المظهر", 0xFF29B6F6);

        LinearLayout fontCard = card();
        fontCard.setPadding(dp(14), dp(12), dp(14), dp(12));
        fontCard.addView(tx("حجم الخط", 13.5f, 0xFFEAF0FF, true), full(0));
        // Maps the stored scale to a segment using thresholds between the three values choose
        // writes. 1.0 gives 0. 1.12 fails the 1.05 test but passes the 1.2 test, giving 1. 1.25
        // gives 2.
        int fsel = fontScale < 1.05f ? 0 : (fontScale < 1.2f ? 1 : 2);
        fontCard.addView(segments(new String[]{"عادي", "كبير", "أكبر"}, fsel, 2), full(dp(8)));
        TextView fh = tx("بيتطبق على الشاشات اللي تفتح بعد كده", 11f, 0xFF8A97B5, false);
        fh.setGravity(Gravity.START);
        fontCard.addView(fh, full(dp(8)));
        body.addView(fontCard, full(dp(12)));

        // ===== البيانات =====
        sectionHead("البيانات", 0xFF00E676);

        LinearLayout dataCard = card();
        dataCard.setPadding(dp(14), dp(12), dp(14), dp(12));

        LinearLayout sizeRow = hbox();
        TextView sl = tx("المساحة المستخدمة", 13, 0xFF8A97B5, false);
        sl.setGravity(Gravity.START);
        ThemeKit.rowAdd(sizeRow, sl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        // sizeText walks the directories again on every render, so the figure updates after
        // clearData.
        ThemeKit.rowAdd(sizeRow, tx(sizeText(), 13, 0xFFEAF0FF, true), wrapLp(), 0);
        dataCard.addView(sizeRow, full(0));

        TextView clearBtn = tx(confirmClear ? "متأكد؟ دوس تاني — المفضلة هتتشال" : "مسح البيانات المحفوظة",
                13.5f, confirmClear ? 0xFF03200E : 0xFFFF8A65, true);
        clearBtn.setBackground(ThemeKit.box(act, confirmClear ? 0xFF00E676 : 0xFF1A2540,
                12, confirmClear ? 0 : 0xFFFF8A65, 1));
        clearBtn.setPadding(0, dp(11), 0, dp(11));
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setClickable(true); ThemeKit.press(clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The first tap only flips the flag and redraws the button in its confirmation
                // form. The second tap resets the flag and clears data.
                if (!confirmClear) { confirmClear = true; render(); }
                else { confirmClear = false; clearData(); }
            }
        });
        dataCard.addView(clearBtn, full(dp(10)));
        TextView h2 = tx("بيمسح الأخبار المخزنة وآخر بحث والمفضلة (الماتشات والفرق). "
                + "حسابك وإعداداتك بيفضلوا.", 11f, 0xFF8A97B5, false);
        h2.setGravity(Gravity.START);
        h2.setLineSpacing(dp(2), 1f);
        dataCard.addView(h2, full(dp(8)));
        body.addView(dataCard, full(dp(12)));

        // ===== الحساب =====
        sectionHead("الحساب", 0xFF29B6F6);
        LinearLayout acc = card();
        acc.setPadding(dp(14), dp(4), dp(14), dp(4));

        acc.addView(rowButton("تغيير كلمة المرور", "هنبعت رابط إعادة التعيين على بريدك",
                0xFF29B6F6, new View.OnClickListener() {
                    @Override public void onClick(View v) { resetPassword(); }
                }), full(0));
        acc.addView(divider(), dividerLp());
        acc.addView(rowButton(confirmOut ? "متأكد؟ دوس تاني للخروج" : "تسجيل الخروج",
                confirmOut ? "هترجع لشاشة الدخول" : "تخرج من حسابك",
                0xFFFF8A65, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Uses the same two-tap pattern. On confirmation it signs out, calls close
                        // to restore the earlier view and unhook the back key, and only then opens
                        // the login activity.
                        if (!confirmOut) { confirmOut = true; render(); }
                        else {
                            confirmOut = false;
                            ThemeKit.FirebaseRest.signOut(act);
                            close();
                            ThemeKit.open(act, "com.talberen.maak.LoginActivity", null, null, true);
                        }
                    }
                }), full(0));
        body.addView(acc, full(dp(12)));

        // ===== عن التطبيق =====
        sectionHead("عن التطبيق", 0xFF00E676);
        LinearLayout ab = card();
        ab.setPadding(dp(14), dp(12), dp(14), dp(12));

        LinearLayout vr = hbox();
        TextView vl = tx("الإصدار", 13, 0xFF8A97B5, false);
        vl.setGravity(Gravity.START);
        ThemeKit.rowAdd(vr, vl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        ThemeKit.rowAdd(vr, tx(versionText(), 13, 0xFFEAF0FF, true), wrapLp(), 0);
        ab.addView(vr, full(0));

        ab.addView(divider(), dividerLp());
        ab.addView(rowButton("عن التطبيق", "كورتك معاك",
                0xFF00E676, new View.OnClickListener() {
                    @Override public void onClick(View v) { openAbout(); }
                }), full(0));
        body.addView(ab, full(dp(12)));

        // ملاحظة
        if (noteText.length() > 0) {
            // The color follows noteGood, which is false only for a missing email or a failed
            // reset request.
            TextView n = tx(noteText, 12f, noteGood ? 0xFF00E676 : 0xFFFF8A65, false);
            n.setGravity(Gravity.CENTER);
            body.addView(n, full(dp(8)));
        }
        // RTL direction is reapplied to body on every render because all its children are new.
        // root received it once in build.
        ThemeKit.rtl(body);
    }

    // ===== عناصر الواجهة =====

    private void sectionHead(String name, int barColor) {
        // Each section header gets a 14 dp top margin. The colored bar is 4 by 18 dp, with the
        // title 8 dp after it.
        LinearLayout row = hbox();
        LinearLayout head = hbox();
        View bar = new View(act);
        bar.setBackground(ThemeKit.box(act, barColor, 3, 0, 0));
        ThemeKit.rowAdd(head, bar, new LinearLayout.LayoutParams(dp(4), dp(18)), 0);
        ThemeKit.rowAdd(head, tx(name, 15, 0xFFEAF0FF, true), wrapLp(), dp(8));
        ThemeKit.rowAdd(row, head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        body.addView(row, full(dp(14)));
    }

    /**
     * Default padding is 14 dp horizontally and 4 dp vertically. Most callers override it with 12
     * dp vertical padding.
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
        // Math.max(1, …) keeps the divider at least one pixel tall when dp(1), already scaled by
        // 0.9, rounds to 0 on low-density screens.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    }

    private View rowButton(String title, String subtitle, int chevronColor,
                           View.OnClickListener l) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(12), 0, dp(12));
        LinearLayout txt = vbox();
        TextView t1 = tx(title, 13.5f, 0xFFEAF0FF, true);
        t1.setGravity(Gravity.START);
        txt.addView(t1, full(0));
        // An empty subtitle skips the second text line.
        if (subtitle.length() > 0) {
            TextView s2 = tx(subtitle, 11.5f, 0xFF8A97B5, false);
            s2.setGravity(Gravity.START);
            txt.addView(s2, full(dp(3)));
        }
        ThemeKit.rowAdd(r, txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
        ThemeKit.rowAdd(r, tx("‹", 20, chevronColor, false), wrapLp(), 0);
        r.setClickable(true); ThemeKit.press(r);
        r.setOnClickListener(l);
        return r;
    }

    /**
     * Segments share the row width equally. group is passed through to choose: 1 means ordering
     * and any other value means font size. An out-of-range selected index highlights no segment.
     */
    private View segments(String[] labels, int selected, final int group) {
        LinearLayout row = hbox();
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            boolean sel = (i == selected);
            TextView seg = tx(labels[i], 12.5f, sel ? 0xFF03200E : 0xFF8A97B5, sel);
            seg.setBackground(ThemeKit.box(act, sel ? 0xFF00E676 : 0xFF1A2540,
                    12, sel ? 0 : 0xFF1C2438, 1));
            seg.setPadding(dp(6), dp(9), dp(6), dp(9));
            seg.setGravity(Gravity.CENTER);
            seg.setSingleLine(true);
            seg.setClickable(true); ThemeKit.press(seg);
            seg.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { choose(group, idx); }
            });
            // Only the first segment has no leading gap. The rest are spaced 6 dp apart.
            ThemeKit.rowAdd(row, seg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    i == 0 ? 0 : dp(6));
        }
        return row;
    }

    /**
     * Both branches persist the choice before the closing render, which then highlights the new
     * segment.
     */
    private void choose(int group, int idx) {
        if (group == 1) {
            order = idx == 0 ? "time" : "importance";
            prefs().edit().putString("order", order).apply();
        } else {
            // Index 0 gives 1.0, index 1 gives 1.12 and index 2 gives 1.25. These are the values
            // the thresholds in render map back to segments.
            float s = idx == 0 ? 1.0f : (idx == 1 ? 1.12f : 1.25f);
            fontScale = s;
            prefs().edit().putFloat("fontScale", s).apply();
            // ThemeKit reloads its font scale after the new value is stored. The note tells the
            // user the change affects screens opened later.
            ThemeKit.reloadFontScale();
            noteText = "حجم الخط اتغير";
            noteGood = true;
        }
        render();
    }

    private String sizeText() {
        // Totals the cache directory, the files directory and the shared_prefs folder under the
        // data directory.
        long bytes = dirSize(act.getCacheDir()) + dirSize(act.getFilesDir());
        try {
            // The shared_prefs path is built from dataDir. Any exception simply leaves that folder
            // out of the total.
            File prefsDir = new File(act.getApplicationInfo().dataDir + "/shared_prefs");
            bytes += dirSize(prefsDir);
        } catch (Exception ignored) {}
        // Integer division truncates. 500 bytes shows as 0 KB, and 3,500,000 bytes becomes 3417 KB
        // and then 3 MB.
        long kb = bytes / 1024;
        if (kb < 1024) return toArabicDigits(kb) + " ك.ب";
        long mb = kb / 1024;
        return toArabicDigits(mb) + " م.ب";
    }

    private long dirSize(File f) {
        long s = 0;
        // A null or missing path counts as 0 and a file counts its length. A directory sums its
        // children recursively, and counts 0 if listing it returns null.
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        File[] kids = f.listFiles();
        if (kids != null) for (int i = 0; i < kids.length; i++) s += dirSize(kids[i]);
        return s;
    }

    private void clearData() {
        // talberen_prefs itself is not cleared, so match order, font size and favResults survive.
        // The "cleared" flag is written there.
        prefs().edit().putBoolean("cleared", true).apply();
        // These five preference files are emptied completely, unlike talberen_prefs above.
        act.getSharedPreferences("talberen_fav", Context.MODE_PRIVATE).edit().clear().apply();
        act.getSharedPreferences("talberen_search", Context.MODE_PRIVATE).edit().clear().apply();
        act.getSharedPreferences("talberen_notif", Context.MODE_PRIVATE).edit().clear().apply();
        act.getSharedPreferences("talberen", Context.MODE_PRIVATE).edit().clear().apply();
        act.getSharedPreferences("talberen_badges", Context.MODE_PRIVATE).edit().clear().apply();
        File cache = act.getCacheDir();
        // Only the cache directory's contents are removed; the directory itself remains.
        if (cache != null) wipe(cache);
        noteText = "البيانات المحفوظة اتمسحت";
        noteGood = true;
        render();
    }

    /**
     * Subdirectories are emptied first, so their delete call can succeed. delete results are not
     * checked, and f itself is never deleted.
     */
    private void wipe(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (int i = 0; i < kids.length; i++) {
            if (kids[i].isDirectory()) wipe(kids[i]);
            kids[i].delete();
        }
    }

    private String versionText() {
        try {
            PackageInfo pi = act.getPackageManager()
                    .getPackageInfo(act.getPackageName(), 0);
            // A null versionName falls back to "1.0". Any lookup failure shows a dash instead of
            // the name and code.
            String name = pi.versionName == null ? "1.0" : pi.versionName;
            return name + " (" + toArabicDigits(pi.versionCode) + ")";
        } catch (Exception e) { return "—"; }
    }

    private void resetPassword() {
        // Without a stored email, a note is shown and no reset request is sent.
        String em = ThemeKit.FirebaseRest.email(act);
        if (em == null || em.length() == 0) {
            noteText = "مفيش بريد مسجل"; noteGood = false; render(); return;
        }
        ThemeKit.FirebaseRest.sendReset(em, new ThemeKit.Callback() {
            @Override public void done(boolean ok, Object data, String err) {
                // The reset reply can arrive after the page has closed. In that case the note is
                // not set and nothing is rendered.
                if (closed) return;
                noteText = ok ? "بعتنا رابط إعادة التعيين على بريدك"
                        : "مقدرتش أبعت الرابط، جرّب تاني";
                noteGood = ok;
                render();
            }
        });
    }

    /**
     * Hands the same activity to AboutScreen.show.
     */
    private void openAbout() { AboutScreen.show(act); }
}
