/*
 * Builds an about page entirely in code and swaps it in as the activity's content view, keeping
 * the previous root view so close() can put it back. show() creates an instance and calls build(),
 * which lays out a fixed header over a scrolling body, installs a proxy Window.Callback to catch
 * the back key, then calls render() to fill the body. render() rebuilds the body from scratch on
 * every call and reads the note fields, so rateApp() reports its outcome by setting noteText and
 * noteGood and re-rendering. The legal texts open in an overlay sheet added to root, and the back
 * key dismisses that sheet before it dismisses the page. The closed flag makes close() run only
 * once and turns off back-key interception after that.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** "About the app" page with a back arrow, built in code over the current content view.
 *  Covers: what the app does, privacy details, terms, and rate-the-app. */
public class AboutScreen {
    /**
     * Scale factor applied to every size passed through dp() and tx(), so dp(20) asks ThemeKit for
     * 18 dp and a 15-unit text is requested at 13.5.
     */
    private static final float S = 0.90f;
    /**
     * Used for the installer lookup and the store links; versionText asks the activity for its own
     * package name instead, so the two lookups can target different packages.
     */
    private static final String PACKAGE = "com.talberen.maak";

    private final Activity act;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * prev is the content view that was showing before build() and is restored by close(); it
     * stays null if the content frame was missing or empty, and then close() leaves this page on
     * screen.
     */
    private FrameLayout root; private LinearLayout body; private View prev = null;
    /**
     * origCb is the window callback from before hooking and is put back by unhookBack(); hooked
     * records that the proxy went in; closed is set once by close(), after which the proxy passes
     * back keys through untouched.
     */
    private Window.Callback origCb = null; private boolean hooked = false, closed = false;
    /**
     * sheet is the open overlay scrim or null; an empty noteText means render() adds no note line;
     * noteGood picks green over orange for that note.
     */
    private View sheet = null; private String noteText = ""; private boolean noteGood = true;

    private AboutScreen(Activity activity) { this.act = activity; }
    /**
     * Each call makes a new, independent instance that replaces whatever content view is current.
     */
    public static void show(Activity activity) { new AboutScreen(activity).build(); }

    private int dp(float v) { return ThemeKit.dp(act, v * S); }
    private TextView tx(String s, float p, int c, boolean b) { return ThemeKit.text(act, s, p * S, c, b); }
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.topMargin = top; return l; }
    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT); }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbox() { LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private View divider() { View v = new View(act); v.setBackgroundColor(0xFF1C2438); return v; }
    /**
     * Math.max keeps the divider at least one pixel tall even if the scaled dp(1) comes back as 0.
     */
    private LinearLayout.LayoutParams dividerLp() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))); l.topMargin = dp(6); l.bottomMargin = dp(6); return l; }

    private void build() {
        final Activity activity = act;
        ThemeKit.edgeToEdge(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Captured before setContentView below replaces the first child of the content frame.
        if (content != null && content.getChildCount() > 0) prev = content.getChildAt(0);
        root = new FrameLayout(activity);
        root.addView(new ThemeKit.Background(activity, false), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout col = vbox();
        LinearLayout header = hbox();
        // The top padding adds the status bar height because edgeToEdge lets the page draw
        // underneath it.
        header.setPadding(dp(20), ThemeKit.statusBarH(activity) + dp(10), dp(20), 0);
        TextView back = tx("\u203a", 28, 0xFF00E676, true); back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true); ThemeKit.press(back);
        // Tapping the arrow closes the whole page directly, even if a sheet is open.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { close(); } });
        ThemeKit.rowAdd(header, back, wrapLp(), 0);
        ThemeKit.rowAdd(header, tx("عن التطبيق", 15, 0xFFEAF0FF, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 0);
        col.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView sc = new ScrollView(activity); sc.setFillViewport(true); sc.setVerticalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The bottom padding includes the navigation bar height so the last line can scroll clear
        // of it.
        body = vbox(); body.setPadding(dp(20), dp(14), dp(20), ThemeKit.navBarH(activity) + dp(24));
        sc.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll view take all the height left under the
        // header.
        col.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ThemeKit.rtl(root); activity.setContentView(root);
        // render() must follow the assignment of body above, since it returns early while body is
        // null.
        hookBack(); render();
    }

    private void render() {
        if (body == null) return;
        // Clearing first lets render() be called again after a note changes without duplicating
        // any view.
        body.removeAllViews();

        // Identity header
        LinearLayout ident = vbox(); ident.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeKit.LogoView lg = new ThemeKit.LogoView(act, 66);
        // The logo reports its own pixel size, which is used for both width and height.
        ident.addView(lg, new LinearLayout.LayoutParams(lg.fullSizePx(), lg.fullSizePx()));
        TextView nm = tx("كورتك معاك", 22, 0xFFEAF0FF, true); nm.setGravity(Gravity.CENTER);
        ident.addView(nm, full(dp(2)));
        TextView ver = tx("الإصدار " + versionText(), 12.5f, 0xFF8A97B5, false); ver.setGravity(Gravity.CENTER);
        ident.addView(ver, full(dp(4)));
        body.addView(ident, full(dp(4)));

        // What the app does
        LinearLayout whatC = card();
        TextView what = tx("كل كورة في مكان واحد: مباريات اليوم ونتايجها لحظة بلحظة، ترتيب الدوريات، هدافين، أخبار، وبطاقات الفرق واللاعبين. تابع فرقك المفضلة من غير ما تلف بين التطبيقات، وتوقّع نتايج الماتشات واتنافس على لوحة الصدارة.",
                12.5f, 0xFFEAF0FF, false);
        what.setGravity(Gravity.START); what.setLineSpacing(dp(4), 1);
        whatC.addView(what, full(0));
        body.addView(whatC, full(dp(14)));

        // Privacy & terms
        sectionHead("الخصوصية والشروط", 0xFF29B6F6);
        LinearLayout legalC = card(); legalC.setPadding(dp(14), dp(4), dp(14), dp(4));
        legalC.addView(row("سياسة الخصوصية", "إيه اللي بيتحفظ على تليفونك وإيه اللي بيروح للسيرفر",
                0xFF29B6F6, new View.OnClickListener() { public void onClick(View x) {
                    openSheet("سياسة الخصوصية", PRIVACY); } }), full(0));
        legalC.addView(divider(), dividerLp());
        legalC.addView(row("شروط الاستخدام", "قواعد استخدام التطبيق والتوقعات",
                0xFF29B6F6, new View.OnClickListener() { public void onClick(View x) {
                    openSheet("شروط الاستخدام", TERMS); } }), full(0));
        body.addView(legalC, full(dp(12)));

        // Rate the app
        sectionHead("التطبيق", 0xFF00E676);
        LinearLayout rateC = card(); rateC.setPadding(dp(14), dp(4), dp(14), dp(4));
        rateC.addView(row("قيّم التطبيق", "رأيك بيفرق معانا", 0xFF00E676,
                new View.OnClickListener() { public void onClick(View x) { rateApp(); } }), full(0));
        body.addView(rateC, full(dp(12)));

        // A note appears only after rateApp() has set a message; nothing clears it while this page
        // is open.
        if (noteText.length() > 0) {
            TextView nt = tx(noteText, 12, noteGood ? 0xFF00E676 : 0xFFFF8A65, false);
            nt.setGravity(Gravity.CENTER); nt.setLineSpacing(dp(2), 1);
            body.addView(nt, full(dp(10)));
        }

        TextView credit = tx("تصميم وتطوير: سامر النجار — صُنع في مصر", 11.5f, 0xFF8A97B5, false);
        credit.setGravity(Gravity.CENTER); body.addView(credit, full(dp(18)));
        TextView cr = tx("© ٢٠٢٦ كورتك معاك — كل الحقوق محفوظة", 11, 0xFF8A97B5, false);
        cr.setGravity(Gravity.CENTER); body.addView(cr, full(dp(4)));
        // build() ran rtl on root before these children existed, so the freshly added body content
        // needs its own pass.
        ThemeKit.rtl(body);
    }

    private void sectionHead(String title, int accent) {
        LinearLayout r = hbox();
        View bar = new View(act); bar.setBackground(ThemeKit.box(act, accent, 4, 0, 0));
        // Accent bar of 4 by 16 dp, followed by an 8 dp gap before the title.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(4), dp(16)); bp.leftMargin = dp(0);
        ThemeKit.rowAdd(r, bar, bp, dp(8));
        ThemeKit.rowAdd(r, tx(title, 14.5f, 0xFFEAF0FF, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 0);
        // Section headers get 14 dp above and 8 dp below, separating them from the card that
        // follows.
        LinearLayout.LayoutParams lp = full(dp(14)); lp.bottomMargin = dp(8);
        body.addView(r, lp);
    }

    private LinearLayout card() {
        LinearLayout c = vbox();
        c.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        c.setPadding(dp(14), dp(12), dp(14), dp(12));
        return c;
    }

    /**
     * Title and subtitle stack in a column that takes the leftover width, with the arrow glyph at
     * the end, and the whole row handles the click.
     */
    private View row(String title, String sub, int arrowColor, View.OnClickListener click) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(11), 0, dp(11));
        LinearLayout text = vbox();
        TextView t = tx(title, 13.5f, 0xFFEAF0FF, true); t.setGravity(Gravity.START);
        text.addView(t, full(0));
        TextView s = tx(sub, 11.5f, 0xFF8A97B5, false); s.setGravity(Gravity.START);
        text.addView(s, full(dp(2)));
        ThemeKit.rowAdd(r, text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 0);
        TextView ar = tx("‹", 20, arrowColor, true);
        ThemeKit.rowAdd(r, ar, wrapLp(), dp(6));
        r.setClickable(true); ThemeKit.press(r);
        r.setOnClickListener(click);
        return r;
    }

    // ---- bottom sheet for legal text ----
    private void openSheet(String title, String text) {
        // Any open sheet is removed first, so at most one overlay exists at a time.
        closeSheet();
        FrameLayout scrim = new FrameLayout(act);
        // Being clickable, the scrim absorbs touches meant for the page beneath, and a tap on it
        // dismisses the sheet.
        scrim.setBackgroundColor(0xD9000000); scrim.setClickable(true);
        scrim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { closeSheet(); } });

        LinearLayout panel = vbox();
        panel.setBackground(ThemeKit.box(act, 0xFF131C30, 22, 0xFF1C2438, 1));
        panel.setPadding(dp(18), dp(14), dp(18), dp(12));
        LinearLayout head = hbox();
        ThemeKit.rowAdd(head, tx(title, 15, 0xFFEAF0FF, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), 0);
        TextView done = tx("تم", 13, 0xFF00E676, true); done.setPadding(dp(8), dp(6), dp(8), dp(6));
        done.setClickable(true); ThemeKit.press(done);
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { closeSheet(); } });
        ThemeKit.rowAdd(head, done, wrapLp(), 0);
        panel.addView(head, full(0));

        ScrollView sc = new ScrollView(act); sc.setVerticalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TextView sheetText = tx(text, 12.5f, 0xFFEAF0FF, false);
        sheetText.setGravity(Gravity.START); sheetText.setLineSpacing(dp(5), 1);
        sc.addView(sheetText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1); scp.topMargin = dp(10);
        panel.addView(sc, scp);
        // A clickable panel consumes its own taps, so touching the text does not fall through to
        // the scrim's dismiss listener.
        panel.setClickable(true);

        // Fixed at 72% of the screen height in pixels, so 2400 px gives 1728 px; the weighted
        // scroll view inside lets long text scroll within that height.
        int h = Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.72f);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM);
        plp.setMargins(dp(12), dp(12), dp(12), dp(12));
        scrim.addView(panel, plp);
        root.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Stored so closeSheet() and the back key can find and remove it.
        ThemeKit.rtl(scrim); sheet = scrim;
    }

    /**
     * Does nothing when no sheet is open, so openSheet() and close() can call it unconditionally.
     */
    private void closeSheet() { if (sheet == null) return; if (root != null) root.removeView(sheet); sheet = null; }

    // ---- rate the app (Play Store via market://, web fallback, else a note) ----
    private void rateApp() {
        String installer = null;
        // Any exception from the lookup is treated the same as having no installer.
        try { installer = act.getPackageManager().getInstallerPackageName(PACKAGE); } catch (Exception ig) { installer = null; }
        // A null or empty installer name means no store installed the app, so a note is shown
        // instead of a store page.
        boolean fromStore = installer != null && installer.length() > 0;
        if (!fromStore) {
            noteText = "التطبيق لسه مش منزّل من متجر، فمفيش صفحة تقييم لحد ما ينزل."; noteGood = false; render(); return;
        }
        try {
            // The market: scheme is tried first; only ActivityNotFoundException falls back to the
            // web URL, while any other failure goes straight to the note.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
            // NEW_TASK opens the store in its own task rather than on top of this activity's
            // stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i);
            } catch (Exception e2) { noteText = "مش لاقي المتجر على الجهاز"; noteGood = false; render(); }
        } catch (Exception e) { noteText = "مش لاقي المتجر على الجهاز"; noteGood = false; render(); }
    }

    private String versionText() {
        // The dash is returned unchanged if the package lookup throws.
        String v = "—";
        try { PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
              String vn = pi.versionName != null ? pi.versionName : "1.0";
              // A versionName of "1.2" with versionCode 5 yields arNum("1.2") + " (" + arNum(5) +
              // ")"; a null versionName is shown as "1.0".
              v = ThemeKit.arNum(vn) + " (" + ThemeKit.arNum(pi.versionCode) + ")"; } catch (Exception ignored) { }
        return v;
    }

    // ---- back key: intercepted through a proxied Window.Callback ----
    private void hookBack() {
        Window w = act.getWindow();
        origCb = w.getCallback();
        // Without an existing callback there is nothing to forward to, so hooked stays false and
        // the back key keeps its default handling.
        if (origCb == null) return;
        final Window.Callback orig = origCb;
        // The dynamic proxy implements Window.Callback and forwards every call to the original
        // callback, except back-key events while the page is open.
        w.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        // Only the single-argument dispatchKeyEvent carrying a KeyEvent is
                        // inspected; every other method goes straight through.
                        if ("dispatchKeyEvent".equals(m.getName()) && args != null && args.length == 1
                                && args[0] instanceof KeyEvent) {
                            KeyEvent ev = (KeyEvent) args[0];
                            // Once closed is set, back events reach the original callback even if
                            // unhookBack() could not restore it.
                            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && !closed) {
                                // Both down and up events are consumed, but only the up event
                                // acts, so one press triggers one action.
                                if (ev.getAction() == KeyEvent.ACTION_UP) {
                                    // Posting defers the sheet or page change until after this
                                    // dispatch returns, instead of swapping views and callbacks in
                                    // the middle of it.
                                    handler.post(new Runnable() { public void run() {
                                        if (sheet != null) closeSheet(); else close(); } });
                                }
                                // Returning TRUE reports the event as handled, so the original
                                // callback never sees it.
                                return Boolean.TRUE;
                            }
                        }
                        // The underlying exception is rethrown instead of the reflection wrapper,
                        // so callers see the same errors as without the proxy.
                        try { return m.invoke(orig, args); }
                        catch (InvocationTargetException ex) { throw ex.getCause(); }
                    }
                }));
        hooked = true;
    }

    private void unhookBack() {
        // The original callback is restored only if the proxy was actually installed.
        if (hooked && origCb != null) act.getWindow().setCallback(origCb);
        hooked = false;
    }

    private void close() {
        // Repeated triggers, such as a tap on the arrow plus a queued back press, run the teardown
        // once.
        if (closed) return;
        closed = true;
        // The sheet and key hook are torn down before the previous view returns, so the restored
        // screen gets the original callback.
        closeSheet(); unhookBack();
        if (prev != null) {
            // prev is detached first because setContentView cannot add a view that still has a
            // parent.
            ViewGroup parent = (ViewGroup) prev.getParent();
            if (parent != null) parent.removeView(prev);
            act.setContentView(prev);
        }
    }

    /**
     * Shown as-is in the sheet opened from the privacy row; the newline characters set its
     * paragraph and bullet layout.
     */
    private static final String PRIVACY =
        "إيه اللي بيتحفظ على تليفونك:\n"
      + "• إعداداتك (حجم الخط وترتيب الماتشات).\n"
      + "• الفرق والماتشات اللي ضفتها للمفضلة.\n"
      + "• آخر وقت فتحت فيه الإشعارات، والكاش عشان التطبيق يفتح أسرع.\n"
      + "الحاجات دي بتفضل على جهازك، ومبتطلعش لأي حد، وبتتمسح لما تمسح البيانات من الإعدادات.\n\n"
      + "إيه اللي بيروح لسيرفرنا (Firebase):\n"
      + "• اسمك وبريدك الإلكتروني عند إنشاء الحساب.\n"
      + "• توقعاتك لكل ماتش ونتايجها، ونقطك في لوحة الصدارة.\n"
      + "• رسايل الإدارة اللي بتوصلك، وعدد مرات فتح الإشعارات.\n"
      + "• مفيش أي حاجة تانية: مفيش جهات اتصال، ولا رسايل، ولا صور، ولا موقع جغرافي.\n\n"
      + "الإعلانات والبيع:\n"
      + "• التطبيق مفيهوش إعلانات.\n"
      + "• إحنا مش بنبيع بياناتك ولا بنشاركها مع أي شركة.\n"
      + "• كلمة المرور بتتخزن مشفّرة عند خدمة الحسابات في Firebase، وإحنا مش بنشوفها.\n\n"
      + "لو عايز تحذف حسابك وبياناتك، تواصل معانا وهنمسحهم في أقرب وقت.";

    /**
     * Shown as-is in the sheet opened from the terms row, laid out by its newline characters like
     * the privacy text.
     */
    private static final String TERMS =
        "استخدام التطبيق:\n"
      + "• التطبيق مجاني لمتابعة المباريات والنتايج والترتيب والأخبار.\n"
      + "• الحساب ليك لوحدك، ومتشاركش كلمة المرور مع حد.\n"
      + "• ممنوع استخدام التطبيق في أي حاجة مخالفة للقانون.\n\n"
      + "البيانات:\n"
      + "• النتايج والأخبار والترتيب بتيجي من مصادر عامة، وبتحتمل التأخير أو الخطأ.\n"
      + "• التطبيق مش تابع لأي نادي أو دوري أو اتحاد، ومش مصدر رسمي للنتايج.\n"
      + "• اسم «كورتك معاك» ولوجو التطبيق ملك خاص بيه.\n\n"
      + "التوقعات ولوحة الصدارة:\n"
      + "• التوقعات للترفيه والمنافسة بين المستخدمين بس.\n"
      + "• مفيش فلوس ولا مراهنات ولا جوائز مالية في التطبيق.\n"
      + "• إحنا بنحاول نخلي الترتيب عادل، وأي حساب بيحاول يغش بيتشال من لوحة الصدارة.\n\n"
      + "التعديلات:\n"
      + "• ممكن نحدّث التطبيق أو الشروط، وأي تغيير مهم هيوصلك في الإشعارات.";
}
