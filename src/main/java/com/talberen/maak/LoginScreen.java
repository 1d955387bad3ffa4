/*
 * Builds a sign-in and sign-up screen in code for a host activity and runs its form. show either
 * forwards an already signed-in user to the home activity, or creates an instance and calls build
 * once. build makes every view, keeps them in fields and calls applyMode, so the signup flag
 * decides which fields, labels and tab style are shown. Tab taps, the submit button, the
 * keyboard's done action and the forgot link then run setMode, doSubmit and doForgot. Those three
 * share the busy flag, so only one request runs at a time and the mode cannot change meanwhile.
 */
package com.talberen.maak;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LoginScreen {

  private TextView title, subtitle, message, tabLogin, tabSignup;
  private ThemeKit.Field fName, fEmail, fPass, fConfirm;
  private ThemeKit.GlowButton submit;
  private LinearLayout forgotRow;
  /**
   * True for sign-up, false for login. show sets it from the launching intent, and only setMode
   * changes it later; applyMode, idleLabel and doSubmit read it.
   */
  private boolean signup = false;
  /**
   * True while a sign-in, sign-up or reset request is out; doSubmit, doForgot and setMode return
   * at once while it is set.
   */
  private boolean busy = false;
  private final Activity act;

  private LoginScreen(Activity a) { act = a; }

  public static void show(Activity a) {
    // Skip if already signed in
    if (ThemeKit.FirebaseRest.isSignedIn(a)) {
      ThemeKit.open(a, "com.talberen.maak.HomeActivity", null, null, true);
      return;
    }
    LoginScreen s = new LoginScreen(a);
    // A null intent, or any extra other than "signup", leaves the screen in login mode.
    String mode = a.getIntent() != null ? a.getIntent().getStringExtra("mode") : null;
    s.signup = "signup".equals(mode);
    s.build();
  }

  // ── layout helpers ──
  private LinearLayout.LayoutParams lp(int h, int topPx) {
    // topPx is in pixels, and every caller passes an already converted value. The width is
    // MATCH_PARENT, and h may be WRAP_CONTENT via wrapLp.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
    // Example: wrapLp(dp(4)) gives a full-width, wrap-height child with 20dp side margins, a 4dp
    // top margin and no bottom margin.
    int s = ThemeKit.dp(act, 20); p.setMargins(s, topPx, s, 0); return p;
  }
  private LinearLayout.LayoutParams wrapLp(int topPx) { return lp(ViewGroup.LayoutParams.WRAP_CONTENT, topPx); }

  // ─────────────────────────────────────────────────────────────
  private void build() {
    final Activity a = act;
    ThemeKit.edgeToEdge(a);
    // Resizing for the keyboard shrinks the scroll view so lower fields and the submit button can
    // still be scrolled into view; the visible state asks for the keyboard on entry.
    a.getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
      | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    FrameLayout root = new FrameLayout(a);
    // Added first, so the background draws beneath the scroll view that is added at the end of
    // build.
    root.addView(new ThemeKit.Background(a, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    // Bottom padding of the navigation bar height plus 20dp keeps the last row clear of the system
    // bar once the window is edge to edge.
    col.setPadding(0, 0, 0, ThemeKit.navBarH(a) + ThemeKit.dp(a, 20));

    // ── header ──
    int padTop = Math.max(ThemeKit.statusBarH(a) + ThemeKit.dp(a, 12),
                          ThemeKit.vgap(a, 0.072f, 24, 56));
    // padTop is the larger of the status bar height plus 12dp and the screen-relative gap, so the
    // title never sits under the status bar.
    title = ThemeKit.text(a, "", 26, 0xffeaf0ff, true);
    title.setGravity(Gravity.START);
    col.addView(title, wrapLp(padTop));

    subtitle = ThemeKit.text(a, "", 13, 0xff8a97b5, false);
    subtitle.setGravity(Gravity.START);
    col.addView(subtitle, wrapLp(ThemeKit.dp(a, 4)));

    // ── تاب login / signup ──
    LinearLayout tabsWrap = new LinearLayout(a);
    tabsWrap.setOrientation(LinearLayout.HORIZONTAL);
    tabsWrap.setPadding(ThemeKit.dp(a, 4), ThemeKit.dp(a, 4),
                         ThemeKit.dp(a, 4), ThemeKit.dp(a, 4));
    tabsWrap.setBackground(ThemeKit.box(a, 0xff131c30, 16, 0xff1c2438, 1));
    tabLogin  = ThemeKit.text(a, "تسجيل دخول", 14, 0xff03200e, true);
    tabSignup = ThemeKit.text(a, "حساب جديد", 14, 0xff8a97b5, false);
    tabLogin.setClickable(true);  tabSignup.setClickable(true);
    tabLogin.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ setMode(false); } });
    tabSignup.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ setMode(true); } });
    // Zero width with weight 1 on both tabs splits the row's width equally between them.
    ThemeKit.rowAdd(tabsWrap, tabLogin,  new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), 0);
    ThemeKit.rowAdd(tabsWrap, tabSignup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1), 0);
    // Fixed 47dp height; both tab texts fill it because their own height is MATCH_PARENT.
    col.addView(tabsWrap, lp(ThemeKit.dp(a, 47), ThemeKit.vgap(a, 0.05f, 18, 40)));

    // ── fields ──
    int fh = ThemeKit.dp(a, 50); int gap = ThemeKit.dp(a, 12);
    // All four fields are built in both modes. applyMode hides name and confirm in login mode, so
    // switching modes never rebuilds views.
    fName    = new ThemeKit.Field(a, 5, "الاسم", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false);
    fEmail   = new ThemeKit.Field(a, 1, "البريد الإلكتروني", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
    fPass    = new ThemeKit.Field(a, 2, "كلمة السر", InputType.TYPE_CLASS_TEXT, true);
    fConfirm = new ThemeKit.Field(a, 2, "تأكيد كلمة السر", InputType.TYPE_CLASS_TEXT, true);

    col.addView(fName,    lp(fh, ThemeKit.dp(a, 22)));
    col.addView(fEmail,   lp(fh, ThemeKit.dp(a, 22)));
    col.addView(fPass,    lp(fh, gap));
    col.addView(fConfirm, lp(fh, gap));

    // These starting options suit login. In sign-up mode applyMode switches the password field to
    // next, so the keyboard moves on to the confirm field.
    fName.edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    fEmail.edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    fPass.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    fConfirm.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Enter on the last field submits
    TextView.OnEditorActionListener submitOnDone = new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView t, int actionId, KeyEvent e) {
        if (actionId == EditorInfo.IME_ACTION_DONE) { doSubmit(); return true; } return false;
      }
    };
    // Both password fields submit on done. In sign-up mode the password field reports next
    // instead, so there only the confirm field submits.
    fPass.edit.setOnEditorActionListener(submitOnDone);
    fConfirm.edit.setOnEditorActionListener(submitOnDone);

    // ── نسيت كلمة السر ──
    forgotRow = new LinearLayout(a);
    forgotRow.setOrientation(LinearLayout.HORIZONTAL);
    TextView forgot = ThemeKit.text(a, "نسيت كلمة السر؟", 13, 0xff00e676, false);
    forgot.setPadding(0, ThemeKit.dp(a, 4), ThemeKit.dp(a, 8), ThemeKit.dp(a, 4));
    forgot.setClickable(true);
    ThemeKit.press(forgot);
    forgot.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ doForgot(); } });
    forgotRow.addView(forgot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    col.addView(forgotRow, wrapLp(ThemeKit.dp(a, 10)));

    // ── رسالة الخطأ / نجاح ──
    message = ThemeKit.text(a, "", 12.5f, 0xffff3b4e, false);
    message.setGravity(Gravity.START);
    message.setLineSpacing(0f, 1.2f);
    // Hidden until showMessage. GONE rather than invisible, so it takes no space below the forgot
    // link.
    message.setVisibility(View.GONE);
    col.addView(message, wrapLp(ThemeKit.dp(a, 8)));

    // ── زر الدخول / التسجيل ──
    submit = new ThemeKit.GlowButton(a, "");
    submit.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ doSubmit(); } });
    // The button's own params are kept, and only the top margin is overridden, to 4dp.
    ViewGroup.MarginLayoutParams sp = ThemeKit.GlowButton.params(a);
    sp.topMargin = ThemeKit.dp(a, 4);
    col.addView(submit, sp);

    // ── فاصل "أو كمّل بـ" ──
    LinearLayout orRow = new LinearLayout(a);
    orRow.setOrientation(LinearLayout.HORIZONTAL);
    orRow.setGravity(Gravity.CENTER_VERTICAL);
    View ln1 = new View(a); ln1.setBackgroundColor(0xff1c2438);
    View ln2 = new View(a); ln2.setBackgroundColor(0xff1c2438);
    TextView orTxt = ThemeKit.text(a, "أو كمّل بـ", 12, 0xff8a97b5, false);
    orTxt.setPadding(ThemeKit.dp(a, 12), 0, ThemeKit.dp(a, 12), 0);
    // Math.max keeps each divider at least one pixel tall if 1dp rounds to zero. The two weighted
    // lines share equally the width left around the text.
    orRow.addView(ln1, new LinearLayout.LayoutParams(0, Math.max(1, ThemeKit.dp(a,1)), 1));
    orRow.addView(orTxt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    orRow.addView(ln2, new LinearLayout.LayoutParams(0, Math.max(1, ThemeKit.dp(a,1)), 1));
    col.addView(orRow, wrapLp(ThemeKit.dp(a, 10)));

    // ── أزرار الدخول الاجتماعي ──
    int sh = ThemeKit.dp(a, 47);
    col.addView(socialButton("جوجل", true),  lp(sh, ThemeKit.dp(a, 20)));
    col.addView(socialButton("أبل", false),  lp(sh, ThemeKit.dp(a, 11)));

    // ── شروط الخدمة ──
    TextView terms = ThemeKit.text(a,
      "بالدخول إنت موافق على الشروط وسياسة الخصوصية", 12, 0xff8a97b5, false);
    terms.setLineSpacing(0f, 1.2f);
    col.addView(terms, wrapLp(ThemeKit.dp(a, 18)));

    // ── scroll + build ──
    ScrollView sv = new ScrollView(a);
    // Fill viewport stretches the column to the full height when its content is shorter than the
    // screen.
    sv.setFillViewport(true);
    sv.setVerticalScrollBarEnabled(false);
    sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    sv.setClipToPadding(false);
    sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(sv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // applyMode runs here, before setContentView, so the first frame already shows the right
    // title, tab styles and visible fields.
    applyMode();
    ThemeKit.keyboardFix(a, root);
    ThemeKit.rtl(root);
    a.setContentView(root);
    // show keyboard on first visible field
    ThemeKit.showKeyboard(a, signup ? fName.edit : fEmail.edit);
  }

  // ── زر دخول اجتماعي ──
  private LinearLayout socialButton(String label, boolean google) {
    final Activity a = act;
    LinearLayout b = new LinearLayout(a);
    b.setOrientation(LinearLayout.HORIZONTAL);
    b.setGravity(Gravity.CENTER);
    b.setBackground(ThemeKit.box(a, 0xff1a2540, 16, 0xff1c2438, 1));
    b.setClickable(true);
    ThemeKit.press(b);

    if (google) {
      // حرف "G" ملون
      TextView g = ThemeKit.text(a, "G", 17, 0xff4285f4, true);
      ThemeKit.rowAdd(b, g, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0);
    }
    TextView t = ThemeKit.text(a, label, 14, 0xffeaf0ff, true);
    // The last argument is 8dp only when the G glyph comes before the label, and 0 for the other
    // button.
    ThemeKit.rowAdd(b, t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), google ? ThemeKit.dp(a, 8) : 0);
    // Neither social button signs in; a tap only shows a toast.
    b.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){
      ThemeKit.toast(a, "قريباً");
    }});
    return b;
  }

  private void setMode(boolean toSignup) {
    // Ignored while a request is out and when the tapped tab is already active, so the message and
    // keyboard are not reset for nothing.
    if (busy || signup == toSignup) return;
    signup = toSignup;
    clearMessage();
    applyMode();
    // Focuses the first visible field of the new mode: name for sign-up, email for login.
    ThemeKit.showKeyboard(act, signup ? fName.edit : fEmail.edit);
  }

  private void applyMode() {
    String w = signup ? "في كورتك" : "تاني";
    subtitle.setText(signup ? "اعمل حساب وابدأ توقّع" : "سجّل عشان مفضلتك وتوقعاتك تتحفظ");

    // "أهلاً بيك [في كورتك]" — word tinted green
    SpannableString spanned = new SpannableString("أهلاً بيك " + w);
    // The span starts right after the fixed greeting prefix and covers w.length() characters, so
    // only the mode word turns green. With w = "تاني" it covers the last four characters.
    spanned.setSpan(new ForegroundColorSpan(0xff00e676),
      "أهلاً بيك ".length(), "أهلاً بيك ".length() + w.length(),
      android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(spanned);

    styleTab(tabLogin,  !signup);
    styleTab(tabSignup,  signup);

    // Sign-up shows name and confirm and hides the forgot row; login does the reverse.
    fName.setVisibility(signup ? View.VISIBLE : View.GONE);
    fConfirm.setVisibility(signup ? View.VISIBLE : View.GONE);
    forgotRow.setVisibility(signup ? View.GONE : View.VISIBLE);
    // The password field moves on with next in sign-up and submits with done in login; the
    // listener set in build acts only on done.
    fPass.edit.setImeOptions(signup ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    // Must match idleLabel, which restores this text after a failed request.
    submit.setText(signup ? "إنشاء حساب" : "دخول");
  }

  private void styleTab(TextView t, boolean on) {
    final Activity a = act;
    if (on) {
      // The active tab gets a left-to-right green gradient pill with 12dp corners and dark text.
      // The other tab loses its background and gets the muted color.
      GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{0xff00e475, 0xff00cc6a});
      d.setCornerRadius(ThemeKit.dp(a, 12));
      t.setBackground(d);
      t.setTextColor(0xff03200e);
      t.setTypeface(ThemeKit.font(a, true));
    } else {
      t.setBackground(null);
      t.setTextColor(0xff8a97b5);
      t.setTypeface(ThemeKit.font(a, false));
    }
  }

  // ── رسائل ──
  private void showMessage(String txt, boolean ok) {
    message.setText(txt);
    // ok picks green for progress and success, and red for errors.
    message.setTextColor(ok ? 0xff00e676 : 0xffff3b4e);
    message.setVisibility(View.VISIBLE);
  }
  private void clearMessage() { message.setVisibility(View.GONE); }

  private void setBusy(boolean on, String label) {
    busy = on;
    // While busy the button is disabled, dimmed to 70% alpha and shows label. Callers ending busy
    // must pass idleLabel() to put the mode's text back.
    submit.setEnabled(!on);
    submit.setAlpha(on ? 0.7f : 1f);
    submit.setText(label);
  }

  private String idleLabel() { return signup ? "إنشاء حساب" : "دخول"; }

  // ── الدخول / التسجيل ──
  private void doSubmit() {
    if (busy) return;
    clearMessage();
    String name   = fName.value();
    String email  = fEmail.value();
    String pass   = fPass.rawValue();
    String confirm = fConfirm.rawValue();

    // Checks run in order: name (sign-up only, at least 2 characters), email, password length,
    // then confirmation. The first failure shows its message, focuses that field and stops before
    // any request. Example: a valid email with password "12345" fails at the length check, since 5
    // < 6.
    if (signup && name.length() < 2) { showMessage("اكتب اسمك", false); fName.edit.requestFocus(); return; }
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      showMessage("البريد الإلكتروني مش مكتوب صح", false); fEmail.edit.requestFocus(); return;
    }
    if (pass.length() < 6) {
      showMessage("كلمة السر لازم تكون ٦ حروف أو أرقام على الأقل", false); fPass.edit.requestFocus(); return;
    }
    if (signup && !pass.equals(confirm)) {
      showMessage("كلمتين السر مش متطابقتين", false); fConfirm.edit.requestFocus(); return;
    }

    ThemeKit.hideKeyboard(act);
    // busy is set before the request starts, so further submits, tab switches and forgot taps
    // return early until the callback runs.
    setBusy(true, signup ? "جاري إنشاء الحساب..." : "جاري الدخول...");
    ThemeKit.Callback cb = new ThemeKit.Callback() {
      @Override public void done(boolean ok, Object r, String err) {
        // A finishing activity gets no updates. On success busy is never cleared, and the home
        // activity is opened.
        if (act.isFinishing()) return;
        if (ok) {
          ThemeKit.open(act, "com.talberen.maak.HomeActivity", null, null, true);
        } else {
          // A failure restores the idle label for the current mode and shows err, or a generic
          // message when err is null.
          setBusy(false, idleLabel());
          showMessage(err != null ? err : "حصلت مشكلة، جرّب تاني", false);
        }
      }
    };
    // The name is sent only with sign-up; sign-in takes just email and password.
    if (signup) ThemeKit.FirebaseRest.signUp(act, email, pass, name, cb);
    else        ThemeKit.FirebaseRest.signIn(act, email, pass, cb);
  }

  // ── نسيت كلمة السر ──
  private void doForgot() {
    if (busy) return;
    clearMessage();
    String email = fEmail.value();
    // A reset needs a valid address in the email field; otherwise the message tells the user to
    // fill it in first.
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      showMessage("اكتب بريدك الإلكتروني فوق الأول، وبعدين دوس «نسيت كلمة السر»", false);
      fEmail.edit.requestFocus(); return;
    }
    ThemeKit.hideKeyboard(act);
    // Only the flag is set, not setBusy, so the submit button stays enabled and keeps its label.
    // doSubmit and setMode still return early until the callback clears the flag.
    busy = true;
    showMessage("جاري إرسال رسالة إعادة التعيين...", true);
    ThemeKit.FirebaseRest.sendReset(email, new ThemeKit.Callback() {
      @Override public void done(boolean ok, Object r, String err) {
        // busy is cleared before the finishing check, so it is reset even when the activity is
        // going away.
        busy = false;
        if (act.isFinishing()) return;
        // email is the address read when the link was tapped, and it is shown back in the success
        // message.
        if (ok) showMessage("بعتنالك رسالة على " + email + " لإعادة تعيين كلمة السر. شوف الإيميل (وفولدر السبام).", true);
        else    showMessage(err != null ? err : "حصلت مشكلة، جرّب تاني", false);
      }
    });
  }
}
