/*
 * Runs the app's launch flow on one Activity. It first shows a centered brand view, then after a
 * fixed delay routes the user: to home if signed in, to login if the onboarding flag is stored, or
 * else to a paged onboarding card that replaces the content. The card's title, description and
 * dots all follow one page index. goTo changes that index from auto-rotation, flings and dot taps,
 * and each change resets a single main-thread timer. Both onboarding buttons store the flag and
 * open the login activity with a mode extra, so later launches skip onboarding.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * شاشة البداية: تعرض العلامة شوية، وبعدين تروح للهوم أو الدخول أو التعريف.
 * التعريف: خلفية → عمود متمركز (العلامة + بطاقة صفحات) → شريط أزرار ثابت أسفل (CTA + «سجّل دخول»).
 * الصفحات بتتقلب لوحدها كل 3.5 ثانية، أو بالسحب أو بالضغط على النقط.
 */
public class SplashScreen {

    /**
     * next reads this preferences file and key, and finishOnboarding writes them, so both must
     * match for onboarding to be skipped on later launches.
     */
    private static final String PREFS = "talberen";
    private static final String KEY_ONBOARDED = "onboarded";
    private static final int BRAND_MS = 1800;       // مدة عرض العلامة
    private static final int PAGE_DELAY_MS = 3500;  // مدة كل صفحة تعريفية

    /**
     * TITLES and DESCS are parallel arrays indexed by page, so they must have the same length;
     * TITLES.length also sets the dot count and the wrap-around modulus.
     */
    private static final String[] TITLES = {
            "كل ماتشاتك في مكان واحد",
            "توقّع وكسّب نقط",
            "أخبار الكورة أول بأول"
    };
    private static final String[] DESCS = {
            "نتايج وترتيب وأخبار، وإشعار قبل ما حد يقولك",
            "توقّع النتايج وادخل لوحة الصدارة",
            "آخر أخبار الأندية واللاعبين في جيبك"
    };

    private final Activity act;
    /**
     * Bound to the main looper so delayed callbacks run on the UI thread, where they touch views
     * and start activities.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView pageTitle, pageDesc;
    /**
     * Filled by build; updateDots and goTo use it together with pageTitle and pageDesc, so neither
     * may run before build.
     */
    private View[] dots;
    /**
     * Index of the shown page; it starts at 0 to match the text build first puts in the card.
     */
    private int page = 0;

    /**
     * Advances one page with wrap-around, e.g. from page 2 of 3, (2 + 1) % 3 = 0; goTo then
     * re-posts this runnable, which keeps the rotation going.
     */
    private final Runnable autoNext = new Runnable() {
        @Override public void run() { goTo((page + 1) % TITLES.length); }
    };

    /**
     * The instance is not returned; the callback it posts, and later the listeners of the views it
     * builds, keep it alive.
     */
    public static void show(Activity activity) {
        new SplashScreen(activity).showBrand();
    }

    private SplashScreen(Activity activity) { this.act = activity; }

    // ═══ المرحلة 1: العلامة ═════════════════════════════════

    private void showBrand() {
        final Activity a = act;
        ThemeKit.edgeToEdge(a);

        FrameLayout root = new FrameLayout(a);
        root.addView(new ThemeKit.Background(a, true),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout brand = new LinearLayout(a);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);

        int logoPx = Math.round(ThemeKit.vgap(a, 0.154f, 88f, 120f)
                / a.getResources().getDisplayMetrics().density);
        ThemeKit.LogoView logo = new ThemeKit.LogoView(a, logoPx);
        brand.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView nameTv = ThemeKit.text(a, "كورتك", 32, 0xFF00E676, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative margin pulls the name 4 dp up toward the logo.
        lp.topMargin = -ThemeKit.dp(a, 4);
        brand.addView(nameTv, lp);

        TextView tag = ThemeKit.text(a, "صُنع في مصر", 13, 0xFF8A97B5, false);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.dp(a, 8);
        brand.addView(tag, lp);

        root.addView(brand, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ThemeKit.rtl(root);
        a.setContentView(root);

        // next runs after BRAND_MS (1800 ms); the isFinishing check keeps it from navigating if
        // the activity was closed while the brand was showing.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                next();
            }
        }, BRAND_MS);
    }

    // ═══ التنقّل التالي: هوم / إقلاع / تعريف ═══════════════════════

    private void next() {
        final Activity a = act;
        // The order matters: a signed-in user goes home even if onboarding never finished, and
        // only a signed-out user is checked for the onboarding flag.
        if (ThemeKit.FirebaseRest.isSignedIn(a)) {
            ThemeKit.open(a, "com.talberen.maak.HomeActivity", null, null, true);
            return;
        }
        boolean onboarded = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDED, false);
        if (onboarded) {
            ThemeKit.open(a, "com.talberen.maak.LoginActivity", "mode", "login", true);
            return;
        }
        // Only a first-time, signed-out user reaches the onboarding screen, which replaces the
        // brand content view.
        build();
    }

    // ═══ المرحلة 2: التعريف — بطاقة واحدة + CTA واحد ═══════════════

    private void build() {
        final Activity a = act;
        ThemeKit.edgeToEdge(a);

        FrameLayout root = new FrameLayout(a);
        root.addView(new ThemeKit.Background(a, true),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // العمود الأوسط: العلامة + البطاقة التعريفية (يسحب مكانه لو قل الارتفاع)
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(ThemeKit.dp(a, 20), 0, ThemeKit.dp(a, 20), ThemeKit.dp(a, 12));

        int logoPx = Math.round(ThemeKit.vgap(a, 0.154f, 88f, 120f)
                / a.getResources().getDisplayMetrics().density);
        ThemeKit.LogoView logo = new ThemeKit.LogoView(a, logoPx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The logo's top margin is the larger of the status bar height plus 4 dp and a vgap value,
        // so the logo stays below the status bar even when vgap gives a small gap.
        lp.topMargin = Math.max(ThemeKit.statusBarH(a) + ThemeKit.dp(a, 4),
                ThemeKit.vgap(a, 0.072f, 20f, 56f));
        column.addView(logo, lp);

        final TextView nameTv = ThemeKit.text(a, "كورتك", 32, 0xFF00E676, true);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = -ThemeKit.dp(a, 4);
        column.addView(nameTv, lp);

        TextView tag = ThemeKit.text(a, "الكورة كلها في جيبك", 13, 0xFF8A97B5, false);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.dp(a, 8);
        column.addView(tag, lp);

        // البطاقة التعريفية
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(ThemeKit.box(a, 0xFF131C30, 24f, 0xFF1C2438, 1f));
        card.setPadding(ThemeKit.dp(a, 24), ThemeKit.dp(a, 24),
                ThemeKit.dp(a, 24), ThemeKit.dp(a, 24));
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.vgap(a, 0.059f, 12f, 46f);
        column.addView(card, lp);

        pageTitle = ThemeKit.text(a, TITLES[0], 17, 0xFFEAF0FF, true);
        // The title is capped at 2 lines and the description at 3, which bounds the card's height
        // across pages.
        pageTitle.setMaxLines(2);
        pageTitle.setLineSpacing(0, 1.2f);
        card.addView(pageTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pageDesc = ThemeKit.text(a, DESCS[0], 12.5f, 0xFF8A97B5, false);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.dp(a, 10);
        pageDesc.setMaxLines(3);
        pageDesc.setLineSpacing(0, 1.3f);
        card.addView(pageDesc, lp);

        // نقاط الصفحات
        LinearLayout dotRow = new LinearLayout(a);
        dotRow.setOrientation(LinearLayout.HORIZONTAL);
        dotRow.setGravity(Gravity.CENTER);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.dp(a, 16);
        card.addView(dotRow, lp);

        dots = new View[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            View dot = new View(a);
            lp = new LinearLayout.LayoutParams(ThemeKit.dp(a, 6), ThemeKit.dp(a, 6));
            // idx copies i because the listener needs an effectively final value; each dot jumps
            // straight to its own page.
            final int idx = i;
            dot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { goTo(idx); }
            });
            dots[i] = dot;
            ThemeKit.rowAdd(dotRow, dot, lp, i > 0 ? ThemeKit.dp(a, 6) : 0);
        }
        // Marks page 0 active now that every dot exists; updateDots reads each dot's layout
        // params, so it must run after the dots are added.
        updateDots();

        // سحب البطاقة يمين/يسار
        final GestureDetector gd = new GestureDetector(a,
                new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down makes the touch listener report the DOWN event as consumed,
            // so the card keeps receiving the MOVE and UP events onFling needs.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                // A fling counts only if it moved more than 40 dp horizontally, and more
                // horizontally than vertically.
                if (Math.abs(dx) > ThemeKit.dp(a, 40) && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
                    // A left swipe advances and a right swipe goes back; the double modulo wraps
                    // negatives, e.g. page 0 swiped right gives np = -1 and ((-1 % 3) + 3) % 3 =
                    // 2.
                    int np = dx < 0 ? page + 1 : page - 1;
                    goTo(((np % TITLES.length) + TITLES.length) % TITLES.length);
                    return true;
                }
                return false;
            }
        });
        card.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }
        });

        // ── العمود جوه سكرول لو الشاشة قصيرة؛ fillViewport بيمدّه لملء الارتفاع.
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // حاوية عمودية داخل الـroot: السكرول بيتمدّد (weight)، والشريط بيقعد تحت
        // على طول في الشاشة العادية. لو المحتوى فاق الارتفاع المتاح، السكرول
        // بيأخد الارتفاع العادي ويشتغل، والشريط هنا كمان ثابت في أرضية الجسم
        // (مش عايم فوق المحتوى اللي بينضغط تحت).
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bottom padding adds the navigation bar height so the buttons clear it in the
        // edge-to-edge layout.
        bar.setPadding(0, 0, 0,
                ThemeKit.navBarH(a) + ThemeKit.vgap(a, 0.030f, 10f, 24f));

        ThemeKit.GlowButton cta = new ThemeKit.GlowButton(a, "يلا نبدأ");
        cta.setOnClickListener(new View.OnClickListener() {
            // The CTA ends onboarding in signup mode; the login row below does the same in login
            // mode.
            @Override public void onClick(View v) { finishOnboarding("signup"); }
        });
        bar.addView(cta, ThemeKit.GlowButton.params(a));

        // «عندي حساب؟ سجّل دخول» — صف صغير قابل للضغط
        LinearLayout loginRow = new LinearLayout(a);
        loginRow.setOrientation(LinearLayout.HORIZONTAL);
        loginRow.setGravity(Gravity.CENTER);
        loginRow.setPadding(ThemeKit.dp(a, 12), ThemeKit.dp(a, 6), ThemeKit.dp(a, 12), ThemeKit.dp(a, 6));
        TextView askTv = ThemeKit.text(a, "عندي حساب؟", 13, 0xFF8A97B5, false);
        TextView logTv = ThemeKit.text(a, "سجّل دخول", 13, 0xFF00E676, true);
        ThemeKit.rowAdd(loginRow, askTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(loginRow, logTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), ThemeKit.dp(a, 4));
        loginRow.setClickable(true);
        ThemeKit.press(loginRow);
        loginRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishOnboarding("login"); }
        });
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemeKit.dp(a, 2);
        bar.addView(loginRow, lp);

        body.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // التدوير التلقائي — بيبدأ لما الواجهة تظهر بس ويقف لما نطلع
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                handler.postDelayed(autoNext, PAGE_DELAY_MS);
            }
            @Override public void onViewDetachedFromWindow(View v) {
                // Removing the callback here stops autoNext from changing the card after the root
                // has left the window.
                handler.removeCallbacks(autoNext);
            }
        });
        ThemeKit.rtl(root);
        a.setContentView(root);
    }

    // ═══ الدخول ═════════════════════════════════════════════════

    private void finishOnboarding(String mode) {
        // Rotation is cancelled first so no page change fires while the next activity opens; the
        // flag is saved with apply, which writes asynchronously, before login opens with the
        // chosen mode.
        handler.removeCallbacks(autoNext);
        act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ONBOARDED, true).apply();
        ThemeKit.open(act, "com.talberen.maak.LoginActivity", "mode", mode, true);
    }

    private void goTo(final int p) {
        handler.removeCallbacks(autoNext);    // التفاعل يوقّف الدوران الأوتوماتيك
        if (p == page) {                       // نفس الصفحة: رجّع العدّ بس
            handler.postDelayed(autoNext, PAGE_DELAY_MS);
            return;
        }
        // page is set before the fade, so the end action and updateDots read the new index; if
        // goTo runs again within the 120 ms fade, the end action shows whichever page is current
        // then.
        page = p;
        // لمسة خفيفة: بهتان سريع للنص ثم ظهور بالمحتوى الجديد
        pageTitle.animate().alpha(0f).setDuration(120).start();
        pageDesc.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
            @Override public void run() {
                pageTitle.setText(TITLES[page]);
                pageDesc.setText(DESCS[page]);
                pageTitle.animate().alpha(1f).setDuration(160).start();
                pageDesc.animate().alpha(1f).setDuration(160).start();
            }
        }).start();
        // The dots switch at once while the text fades, and the timer restarts, giving the new
        // page a full PAGE_DELAY_MS.
        updateDots();
        handler.postDelayed(autoNext, PAGE_DELAY_MS);
    }

    private void updateDots() {
        // The active dot is widened to 22 dp and takes the highlight colour; the rest stay 6 dp,
        // and every dot has 3 dp corners.
        for (int i = 0; i < dots.length; i++) {
            boolean active = (i == page);
            // Reusing the dot's existing layout params keeps the 6 dp height set in build and
            // changes only the width.
            ViewGroup.LayoutParams lp = dots[i].getLayoutParams();
            lp.width = ThemeKit.dp(act, active ? 22 : 6);
            dots[i].setLayoutParams(lp);
            dots[i].setBackground(ThemeKit.box(act,
                    active ? 0xFF00E676 : 0xFF33415F, 3f, 0, 0));
        }
    }
}
