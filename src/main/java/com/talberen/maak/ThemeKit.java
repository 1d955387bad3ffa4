package com.talberen.maak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one helper every screen builds its views through: sizes, text, boxes, RTL, navigation,
 * Arabic numbers and dates, images, the shared view types, and the network helpers (Firebase
 * REST, the scores web API, football-data.org and TheSportsDB).
 */
public class ThemeKit {

    private static final String PREFS = "talberen_prefs";

    /** Every async result is delivered through this handler. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Decoded images by url, up to an eighth of the heap. LruCache is synchronized. */
    static final LruCache<String, Bitmap> MEM =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE,
                    Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private static volatile Typeface regular, bold;
    /** The user font scale from talberen_prefs; below 0 means "read it again". */
    private static volatile float fontScale = -1f;

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    // ===== Sizes =====

    static int dp(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** A fraction of the screen height, kept between minDp and maxDp, in px. */
    static int vgap(Context ctx, float fraction, float minDp, float maxDp) {
        float px = ctx.getResources().getDisplayMetrics().heightPixels * fraction;
        return (int) Math.max(dp(ctx, minDp), Math.min(dp(ctx, maxDp), px));
    }

    static int statusBarH(Activity a) {
        return sysDimen(a, "status_bar_height", 24);
    }

    static int navBarH(Activity a) {
        return sysDimen(a, "navigation_bar_height", 0);
    }

    private static int sysDimen(Context ctx, String name, float fallbackDp) {
        Resources r = ctx.getResources();
        int id = r.getIdentifier(name, "dimen", "android");
        // The bar heights are read from the system resources, so they are known before the
        // window is laid out.
        return id > 0 ? r.getDimensionPixelSize(id) : dp(ctx, fallbackDp);
    }

    // ===== Window =====

    @SuppressWarnings("deprecation")
    static void edgeToEdge(Activity a) {
        Window w = a.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Drawing edge-to-edge, the window is not shrunk for the keyboard; its height arrives as the
     * bottom inset instead. The root is padded by what the keyboard covers beyond the navigation
     * bar, which the screen already clears.
     */
    @SuppressWarnings("deprecation")
    static void keyboardFix(final Activity a, View root) {
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                int covered = in.getSystemWindowInsetBottom() - navBarH(a);
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        Math.max(0, covered));
                return in;
            }
        });
    }

    static void showKeyboard(final Activity a, final EditText e) {
        e.requestFocus();
        // Posted, because the field is not attached to the window yet right after
        // setContentView.
        e.post(new Runnable() {
            @Override public void run() {
                InputMethodManager im =
                        (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) im.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    static void hideKeyboard(Activity a) {
        InputMethodManager im =
                (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = a.getCurrentFocus();
        if (v == null) v = a.getWindow().getDecorView();
        if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ===== Views =====

    /** Right-to-left for the view and everything under it. */
    static void rtl(View v) {
        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) rtl(g.getChildAt(i));
        }
    }

    /** Dims the view while a finger is down on it, then restores its own alpha. */
    static void press(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            private float before = 1f;
            private boolean down = false;

            @Override public boolean onTouch(View view, MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN && view.isEnabled()) {
                    before = view.getAlpha();
                    down = true;
                    view.setAlpha(before * 0.6f);
                } else if (down && (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL)) {
                    down = false;
                    view.setAlpha(before);
                }
                // false lets the view handle the touch itself, so clicks still fire.
                return false;
            }
        });
    }

    /** Adds the child with a gap before it on the start side (the right in RTL). */
    static void rowAdd(LinearLayout parent, View child, LinearLayout.LayoutParams lp, int gap) {
        if (gap != 0) lp.setMarginStart(gap);
        parent.addView(child, lp);
    }

    static Drawable box(Context ctx, int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusDp * ctx.getResources().getDisplayMetrics().density);
        if (stroke != 0 && strokeDp > 0) d.setStroke(Math.max(1, dp(ctx, strokeDp)), stroke);
        return d;
    }

    static int alpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** The system typeface, regular or bold; the app ships no font file. */
    static Typeface font(Context ctx, boolean isBold) {
        if (isBold) {
            if (bold == null) bold = Typeface.DEFAULT_BOLD;
            return bold;
        }
        if (regular == null) regular = Typeface.DEFAULT;
        return regular;
    }

    private static float scale(Context ctx) {
        float s = fontScale;
        if (s < 0) {
            s = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getFloat("fontScale", 1.0f);
            fontScale = s;
        }
        return s;
    }

    /** Settings changed the font size: the next text() reads it again. */
    static void reloadFontScale() {
        fontScale = -1f;
    }

    static TextView text(Context ctx, String s, float sp, int color, boolean isBold) {
        TextView t = new TextView(ctx);
        t.setText(s == null ? "" : s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale(ctx));
        t.setTextColor(color);
        t.setTypeface(font(ctx, isBold));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    static void toast(final Context ctx, final String s) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
            return;
        }
        MAIN.post(new Runnable() {
            @Override public void run() { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** Starts an activity by class name, with at most one String extra. */
    static void open(Activity a, String className, String key, String value, boolean finish) {
        Intent i = new Intent();
        i.setClassName(a, className);
        if (key != null) i.putExtra(key, value);
        a.startActivity(i);
        if (finish) a.finish();
    }

    // ===== Numbers and dates =====

    static String arNum(long n) {
        return arNum(String.valueOf(n));
    }

    /** ASCII digits become Arabic-Indic digits; every other character stays. */
    static String arNum(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c >= '0' && c <= '9' ? (char) ('\u0660' + (c - '0')) : c);
        }
        return b.toString();
    }

    /** Arabic-Indic digits with the Arabic thousands separator. */
    static String arNumGrouped(long n) {
        return arNum(String.format(Locale.US, "%,d", n).replace(',', '\u066C'));
    }

    /** The clock time in the device zone, 12-hour with ص or م. */
    static String arTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR);
        int m = c.get(Calendar.MINUTE);
        return arNum(h == 0 ? 12 : h) + ":" + arNum((m < 10 ? "0" : "") + m) + " "
                + (c.get(Calendar.AM_PM) == Calendar.AM ? "ص" : "م");
    }

    /**
     * ISO 8601 to epoch ms, e.g. "2024-03-05T20:00:00+02:00" or "...Z"; without an offset the
     * time is taken in the device zone. Empty or unreadable input gives 0. Only locals are used,
     * so worker threads may call it.
     */
    static long parseIso(String s) {
        if (s == null) return 0;
        Matcher m = ISO.matcher(s.trim());
        if (!m.matches()) return 0;
        try {
            String off = m.group(8);
            Calendar c = Calendar.getInstance(off == null ? TimeZone.getDefault()
                    : TimeZone.getTimeZone("UTC"));
            c.clear();
            c.setLenient(false);
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            long ms = c.getTimeInMillis();
            if (m.group(7) != null) ms += Integer.parseInt((m.group(7) + "00").substring(0, 3));
            if (off != null && !off.equals("Z")) {
                String d = off.substring(1).replace(":", "");
                int mins = Integer.parseInt(d.substring(0, 2)) * 60
                        + (d.length() >= 4 ? Integer.parseInt(d.substring(2, 4)) : 0);
                ms -= (off.charAt(0) == '-' ? -mins : mins) * DateUtils.MINUTE_IN_MILLIS;
            }
            return ms;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Same calendar day in the device zone. */
    static boolean sameDay(long a, long b) {
        Calendar x = Calendar.getInstance();
        x.setTimeInMillis(a);
        Calendar y = Calendar.getInstance();
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
                && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    // ===== Images =====

    static void loadImage(Context ctx, String url, ImageView iv) {
        loadImage(ctx, url, iv, null);
    }

    /**
     * The view is tagged with the url, so a late bitmap for a recycled view is dropped.
     * onLoaded runs only once a bitmap is on the view.
     */
    static void loadImage(Context ctx, String url, ImageView iv, Runnable onLoaded) {
        iv.setTag(url);
        if (url == null || url.length() == 0) return;
        Bitmap bm = MEM.get(url);
        if (bm != null) {
            iv.setImageBitmap(bm);
            if (onLoaded != null) onLoaded.run();
            return;
        }
        new Thread(new ImageFetch(ctx, url, iv, onLoaded)).start();
    }

    /** Looks the team's badge up by name, then loads it into the view. */
    static void loadBadge(Context ctx, String teamName, String shortName, ImageView iv,
                          Runnable onLoaded) {
        String token = "badge:" + teamName;
        iv.setTag(token);
        new Thread(new BadgeLookup(ctx.getApplicationContext(), teamName, shortName, token, iv,
                onLoaded)).start();
    }

    /**
     * Downloads and decodes an image, keeping the bytes in the cache folder so the next start
     * shows it without the network. Any failure gives null.
     */
    static Bitmap fetch(Context app, String url) {
        try {
            File dir = new File(app.getCacheDir(), "images");
            File f = new File(dir, md5(url));
            if (f.isFile()) {
                Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                if (bm != null) return bm;
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            byte[] data;
            try {
                con.setConnectTimeout(12000);
                con.setReadTimeout(20000);
                con.setRequestProperty("Accept", "image/*");
                if (con.getResponseCode() != 200) return null;
                data = readAll(con.getInputStream());
            } finally {
                con.disconnect();
            }
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm != null && (dir.isDirectory() || dir.mkdirs())) {
                // Written under another name first, so a reader never sees half a file.
                File tmp = new File(dir, f.getName() + ".tmp" + Thread.currentThread().getId());
                OutputStream o = new FileOutputStream(tmp);
                try { o.write(data); } finally { o.close(); }
                if (!tmp.renameTo(f)) tmp.delete();
            }
            return bm;
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : h) b.append(String.format(Locale.US, "%02x", x));
        return b.toString();
    }

    /**
     * The badge address for a team from a TheSportsDB team search, by name and then by short
     * name. Answers are kept in talberen_badges ("" = no badge); a failed lookup is not kept and
     * gives null.
     */
    static String resolveBadge(Context app, String teamName, String shortName) {
        SharedPreferences p = app.getSharedPreferences("talberen_badges", Context.MODE_PRIVATE);
        String key = "b_" + teamName;
        if (p.contains(key)) {
            String v = p.getString(key, "");
            return v.length() > 0 ? v : null;
        }
        try {
            String badge = searchBadge(teamName);
            if (badge == null && shortName != null && shortName.length() > 0
                    && !shortName.equals(teamName)) badge = searchBadge(shortName);
            p.edit().putString(key, badge == null ? "" : badge).apply();
            return badge;
        } catch (Exception e) {
            return null;
        }
    }

    private static String searchBadge(String name) throws Exception {
        String[] r = httpGet(SportsDb.BASE + Keys.THESPORTSDB + "/searchteams.php?t="
                + URLEncoder.encode(name, "UTF-8"), null, null);
        if (!"200".equals(r[0])) throw new IOException("badge search: " + r[0]);
        JSONArray teams = new JSONObject(r[1]).optJSONArray("teams");
        if (teams == null) return null;
        for (int i = 0; i < teams.length(); i++) {
            JSONObject t = teams.optJSONObject(i);
            if (t == null || !"Soccer".equals(t.optString("strSport", "Soccer"))) continue;
            String b = t.optString("strBadge");
            if (b.length() == 0) b = t.optString("strTeamBadge");
            if (b.length() > 0) return b;
        }
        return null;
    }

    // ===== HTTP =====

    /** A GET returning {status, body}; the error body is read for a non-2xx status. */
    static String[] httpGet(String url, String headerName, String headerValue) throws Exception {
        return http("GET", url, null, null, headerName, headerValue);
    }

    private static String[] http(String method, String url, String type, String body,
                                 String headerName, String headerValue) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(12000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Accept", "application/json");
            if (headerName != null) con.setRequestProperty(headerName, headerValue);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", type + "; charset=UTF-8");
                OutputStream o = con.getOutputStream();
                try { o.write(body.getBytes(StandardCharsets.UTF_8)); } finally { o.close(); }
            }
            int code = con.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            return new String[]{String.valueOf(code), text};
        } finally {
            con.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ===== Types =====

    public interface Callback {
        void done(boolean ok, Object result, String error);
    }

    /** The page background; the brand variant adds a green glow at the top. */
    public static class Background extends View {
        public Background(Context ctx, boolean brand) {
            super(ctx);
            if (brand) {
                setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFF0E3326, 0xFF0B1220, 0xFF0B1220}));
            } else {
                setBackgroundColor(0xFF0B1220);
            }
        }
    }

    /** The app logo, a placeholder image, sized to sizeDp when the parent lets it. */
    public static class LogoView extends ImageView {
        private final int size;

        public LogoView(Context ctx, int sizeDp) {
            super(ctx);
            size = dp(ctx, sizeDp);
            setScaleType(ScaleType.FIT_CENTER);
            setImageResource(R.drawable.logo);
        }

        public int fullSizePx() { return size; }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(resolveSize(size, w), resolveSize(size, h));
        }
    }

    /** The main green call-to-action button. */
    public static class GlowButton extends TextView {
        public GlowButton(Context ctx, String label) {
            super(ctx);
            setText(label);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * scale(ctx));
            setTextColor(0xFF03200E);
            setTypeface(font(ctx, true));
            setGravity(Gravity.CENTER);
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF00E475, 0xFF00CC6A});
            d.setCornerRadius(dp(ctx, 16));
            setBackground(d);
            setClickable(true);
            press(this);
        }

        /** Full width less 20dp on each side, 52dp high. */
        public static LinearLayout.LayoutParams params(Context ctx) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52));
            lp.leftMargin = dp(ctx, 20);
            lp.rightMargin = dp(ctx, 20);
            return lp;
        }
    }

    /**
     * A placeholder icon per type: 1 email, 2 lock, 3 eye (password shown), 4 eye (password
     * hidden), 5 person, 10 search. The eye also carries a word for what a tap does, in color.
     */
    public static class IconView extends LinearLayout {
        private final ImageView img;
        private final TextView word;

        public IconView(Context ctx, int type, int color, int sizeDp) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(img, new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
            word = text(ctx, "", 11, color, true);
            rowAdd(this, word, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    dp(ctx, 4));
            setType(type);
        }

        void setType(int type) {
            int res = 0;
            if (type == 1) res = R.drawable.ic_email;
            else if (type == 2) res = R.drawable.ic_lock;
            else if (type == 3) res = R.drawable.ic_eye_shown;
            else if (type == 4) res = R.drawable.ic_eye_hidden;
            else if (type == 5) res = R.drawable.ic_person;
            else if (type == 10) res = R.drawable.ic_search;
            img.setImageResource(res);
            // Shown: a tap hides the password again; hidden: a tap shows it.
            word.setText(type == 3 ? "إخفاء" : (type == 4 ? "إظهار" : ""));
            word.setVisibility(type == 3 || type == 4 ? VISIBLE : GONE);
        }
    }

    /** A team crest: the name's first letter until the logo (or a found badge) has loaded. */
    public static class CrestView extends FrameLayout {
        TextView letter;
        private final ImageView img;

        public CrestView(Context ctx, int sizeDp) {
            super(ctx);
            letter = text(ctx, "", Math.max(8f, sizeDp * 0.42f), 0xFFEAF0FF, true);
            letter.setBackground(box(ctx, 0xFF1A2540, sizeDp / 2f, 0xFF1C2438, 1));
            addView(letter, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(img, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        public void set(String name, String x, String shortName, String logoUrl) {
            String n = name == null ? "" : name.trim();
            letter.setText(n.length() > 0 ? n.substring(0, n.offsetByCodePoints(0, 1)) : "?");
            letter.setVisibility(VISIBLE);
            img.setImageDrawable(null);
            if (logoUrl != null && logoUrl.length() > 0) {
                loadImage(getContext(), logoUrl, img, new CrestLetterHide(this));
            } else if (n.length() > 0) {
                loadBadge(getContext(), n, shortName == null ? "" : shortName, img,
                        new CrestLetterHide(this));
            } else {
                img.setTag(null);
            }
        }
    }

    /** A text field in a rounded box: an icon, the edit, and for passwords the eye toggle. */
    public static class Field extends LinearLayout {
        public final EditText edit;
        public IconView eye;
        public boolean shown = false;

        public Field(Context ctx, int iconType, String hint, int inputType, boolean password) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0);
            setBackground(box(ctx, 0xFF131C30, 16, 0xFF1C2438, 1));
            rowAdd(this, new IconView(ctx, iconType, 0xFF8A97B5, 18),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT), 0);

            edit = new EditText(ctx);
            edit.setBackground(null);
            edit.setPadding(0, 0, 0, 0);
            edit.setHint(hint);
            edit.setHintTextColor(0xFF8A97B5);
            edit.setTextColor(0xFFEAF0FF);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * scale(ctx));
            // Passwords start hidden. The typeface is set after the input type, which resets it.
            edit.setInputType(password
                    ? inputType | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : inputType);
            edit.setTypeface(font(ctx, false));
            edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            edit.setOnFocusChangeListener(new FieldFocusBox(this, ctx));
            rowAdd(this, edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
                    dp(ctx, 10));

            if (password) {
                eye = new IconView(ctx, 4, 0xFF8A97B5, 18);
                eye.setPadding(dp(ctx, 4), dp(ctx, 6), dp(ctx, 4), dp(ctx, 6));
                eye.setClickable(true);
                press(eye);
                eye.setOnClickListener(new PasswordToggle(this, ctx));
                rowAdd(this, eye, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT),
                        dp(ctx, 8));
            }
        }

        /** The text without surrounding spaces. */
        public String value() { return edit.getText().toString().trim(); }

        /** The text exactly as typed. */
        public String rawValue() { return edit.getText().toString(); }
    }

    /** The bottom tab bar; index -1 selects no tab. It clears the navigation bar itself. */
    public static class BottomNav extends LinearLayout {
        public interface Listener { void onTab(int index); }

        private static final String[] LABELS = {"الرئيسية", "الترتيب", "الهدافين", "الأخبار", "التوقع"};

        public BottomNav(Context ctx, int selected, Listener listener) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setBackground(box(ctx, 0xFF131C30, 0, 0xFF1C2438, 1));
            int bottom = ctx instanceof Activity ? navBarH((Activity) ctx) : 0;
            setPadding(dp(ctx, 6), dp(ctx, 8), dp(ctx, 6), bottom + dp(ctx, 8));
            for (int i = 0; i < LABELS.length; i++) {
                boolean on = i == selected;
                LinearLayout cell = new LinearLayout(ctx);
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER);
                View mark = new View(ctx);
                mark.setBackground(box(ctx, on ? 0xFF00E676 : 0, 2, 0, 0));
                cell.addView(mark, new LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 3)));
                TextView t = text(ctx, LABELS[i], 11.5f, on ? 0xFF00E676 : 0xFF8A97B5, on);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(ctx, 5);
                cell.addView(t, lp);
                cell.setClickable(true);
                press(cell);
                cell.setOnClickListener(new BottomNavTap(this, listener, i));
                rowAdd(this, cell,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 0);
            }
        }
    }

    /**
     * Wraps a ScrollView: pulling down while it is at the top, past 64dp of finger travel,
     * calls onRefresh and keeps a "refreshing" note up until done().
     */
    public static class PullLayout extends FrameLayout {
        public interface OnRefresh { void onRefresh(); }

        private final ScrollView scroll;
        private final TextView note;
        private final int slop, trigger;
        private OnRefresh onRefresh;
        private boolean dragging = false, refreshing = false;
        private float downX, downY, pulled;

        public PullLayout(Context ctx, ScrollView scroll) {
            super(ctx);
            this.scroll = scroll;
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            trigger = dp(ctx, 64);
            addView(scroll, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            note = text(ctx, "", 12, 0xFF00E676, true);
            note.setBackground(box(ctx, 0xFF131C30, 14, 0xFF1C2438, 1));
            note.setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6));
            note.setVisibility(GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = dp(ctx, 8);
            addView(note, lp);
        }

        public void setOnRefresh(OnRefresh r) { onRefresh = r; }

        /** Ends the refresh; harmless when none is running. */
        public void done() {
            refreshing = false;
            dragging = false;
            scroll.setTranslationY(0);
            note.setVisibility(GONE);
        }

        private boolean atTop() { return !scroll.canScrollVertically(-1); }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            track(e);
            return dragging;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            track(e);
            return true;
        }

        /**
         * The scroll view asks its parents not to intercept as soon as it starts dragging; at the
         * top a pull-down must still reach this layout, so the request is kept from it there.
         */
        @Override public void requestDisallowInterceptTouchEvent(boolean disallow) {
            if (!atTop()) super.requestDisallowInterceptTouchEvent(disallow);
        }

        private void track(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getY() - downY;
                    if (!dragging && !refreshing && onRefresh != null && dy > slop
                            && dy > Math.abs(e.getX() - downX) && atTop()) dragging = true;
                    if (dragging) {
                        pulled = Math.max(0, dy);
                        scroll.setTranslationY(Math.min(pulled, trigger * 1.5f) / 2);
                        note.setText(pulled >= trigger ? "سيب للتحديث" : "اسحب للتحديث");
                        note.setVisibility(VISIBLE);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) break;
                    dragging = false;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && pulled >= trigger) {
                        refreshing = true;
                        scroll.setTranslationY(dp(getContext(), 40));
                        note.setText("جاري التحديث...");
                        onRefresh.onRefresh();
                    } else {
                        done();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ===== Firebase (Auth REST + Realtime Database REST) =====

    /**
     * Sign-in and database calls over Firebase's REST endpoints. The session lives in its own
     * preferences file, which Settings' clear-data leaves alone. Async calls answer once on the
     * main thread: a RestError's text reaches the screen as it is, any other failure becomes
     * the connection message.
     */
    public static class FirebaseRest {
        public interface Job { Object go() throws Exception; }

        public static class RestError extends Exception {
            public RestError(String message) { super(message); }
        }

        private static final String AUTH = "talberen_auth";
        private static final String ACCOUNTS = "https://identitytoolkit.googleapis.com/v1/accounts:";
        private static final String TOKEN = "https://securetoken.googleapis.com/v1/token?key=";
        /** Firebase id tokens live an hour; a fresh one is fetched a little before that. */
        private static final long TOKEN_AGE = 55 * DateUtils.MINUTE_IN_MILLIS;

        private static volatile Context app;
        private static volatile String apiKey, dbUrl;

        private static SharedPreferences prefs(Context ctx) {
            app = ctx.getApplicationContext();
            return app.getSharedPreferences(AUTH, Context.MODE_PRIVATE);
        }

        private static String option(String res, boolean key) {
            try {
                String v = key ? FirebaseApp.getInstance().getOptions().getApiKey()
                        : FirebaseApp.getInstance().getOptions().getDatabaseUrl();
                if (v != null && v.length() > 0) return v;
            } catch (Exception ignored) {
                // No FirebaseApp yet: the value read earlier, or the app's own resource.
            }
            Context c = app;
            if (c == null) return null;
            int id = c.getResources().getIdentifier(res, "string", c.getPackageName());
            return id == 0 ? null : c.getString(id);
        }

        private static String key() throws IOException {
            String k = option("google_api_key", true);
            if (k != null) apiKey = k;
            if (apiKey == null) throw new IOException("no Firebase API key");
            return apiKey;
        }

        private static String db() throws IOException {
            String u = option("firebase_database_url", false);
            if (u != null) dbUrl = u;
            if (dbUrl == null) throw new IOException("no Firebase database URL");
            return dbUrl;
        }

        private static void run(Job job, Callback cb) {
            new Thread(new FirebaseRestTask(job, cb)).start();
        }

        // ----- session -----

        public static boolean isSignedIn(Context ctx) {
            SharedPreferences p = prefs(ctx);
            return p.getString("uid", "").length() > 0 && p.getString("refreshToken", "").length() > 0;
        }

        public static String uid(Context ctx) { return prefs(ctx).getString("uid", ""); }

        public static String email(Context ctx) { return prefs(ctx).getString("email", ""); }

        public static String name(Context ctx) { return prefs(ctx).getString("name", ""); }

        public static void signOut(Context ctx) { prefs(ctx).edit().clear().apply(); }

        private static void save(Context ctx, JSONObject o, String name) {
            prefs(ctx).edit()
                    .putString("idToken", o.optString("idToken"))
                    .putString("refreshToken", o.optString("refreshToken"))
                    .putString("uid", o.optString("localId"))
                    .putString("email", o.optString("email"))
                    .putString("name", name == null ? "" : name)
                    .putLong("at", System.currentTimeMillis())
                    .commit();
        }

        // ----- accounts -----

        public static void signUp(final Context ctx, final String email, final String pass,
                                  final String name, Callback cb) {
            prefs(ctx);
            run(new Job() {
                @Override public Object go() throws Exception {
                    JSONObject o = account("signUp", new JSONObject().put("email", email)
                            .put("password", pass).put("returnSecureToken", true), false);
                    try {
                        JSONObject u = account("update", new JSONObject()
                                .put("idToken", o.optString("idToken")).put("displayName", name)
                                .put("returnSecureToken", true), false);
                        if (u.optString("idToken").length() > 0) {
                            o.put("idToken", u.optString("idToken"));
                            o.put("refreshToken", u.optString("refreshToken", o.optString("refreshToken")));
                        }
                    } catch (Exception ignored) {
                        // The account exists already; the name is still kept on this device.
                    }
                    save(ctx, o, name);
                    return o.optString("localId");
                }
            }, cb);
        }

        public static void signIn(final Context ctx, final String email, final String pass,
                                  Callback cb) {
            prefs(ctx);
            run(new Job() {
                @Override public Object go() throws Exception {
                    JSONObject o = account("signInWithPassword", new JSONObject().put("email", email)
                            .put("password", pass).put("returnSecureToken", true), false);
                    save(ctx, o, o.optString("displayName"));
                    return o.optString("localId");
                }
            }, cb);
        }

        /** Sends the password reset mail. Needs no Context: the API key is read at call time. */
        public static void sendReset(final String email, Callback cb) {
            run(new Job() {
                @Override public Object go() throws Exception {
                    account("sendOobCode", new JSONObject().put("requestType", "PASSWORD_RESET")
                            .put("email", email), true);
                    return null;
                }
            }, cb);
        }

        private static JSONObject account(String call, JSONObject body, boolean reset)
                throws Exception {
            String[] r = http("POST", ACCOUNTS + call + "?key=" + key(), "application/json",
                    body.toString(), null, null);
            JSONObject o = object(r[1]);
            if ("200".equals(r[0]) && o != null) return o;
            JSONObject err = o == null ? null : o.optJSONObject("error");
            String msg = err == null ? "" : err.optString("message");
            // Messages look like "WEAK_PASSWORD : Password should be at least 6 characters".
            String code = msg.split("[ :]", 2)[0];
            if (code.equals("EMAIL_EXISTS")) {
                throw new RestError("البريد ده عليه حساب قبل كده، سجّل دخول بيه");
            }
            if (code.equals("EMAIL_NOT_FOUND") && reset) {
                throw new RestError("مفيش حساب بالبريد ده");
            }
            if (code.equals("EMAIL_NOT_FOUND") || code.equals("INVALID_PASSWORD")
                    || code.equals("INVALID_LOGIN_CREDENTIALS")) {
                throw new RestError("البريد أو كلمة السر غلط");
            }
            if (code.equals("WEAK_PASSWORD")) {
                throw new RestError("كلمة السر ضعيفة، خليها ٦ حروف أو أرقام على الأقل");
            }
            if (code.startsWith("TOO_MANY_ATTEMPTS")) {
                throw new RestError("محاولات كتير ورا بعض، استنى شوية وجرّب تاني");
            }
            if (code.equals("INVALID_EMAIL")) {
                throw new RestError("البريد الإلكتروني مش مكتوب صح");
            }
            if (code.equals("USER_DISABLED")) {
                throw new RestError("الحساب ده متوقف");
            }
            throw new IOException("accounts:" + call + " " + r[0] + " " + msg);
        }

        private static JSONObject object(String s) {
            try {
                Object v = new JSONTokener(s).nextValue();
                return v instanceof JSONObject ? (JSONObject) v : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** The id token, refreshed when it is close to its one-hour life. "" when signed out. */
        private static String token(Context ctx) throws Exception {
            SharedPreferences p = prefs(ctx);
            String id = p.getString("idToken", "");
            String refresh = p.getString("refreshToken", "");
            if (refresh.length() == 0 || System.currentTimeMillis() - p.getLong("at", 0) < TOKEN_AGE) {
                return id;
            }
            String[] r = http("POST", TOKEN + key(), "application/x-www-form-urlencoded",
                    "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8"),
                    null, null);
            JSONObject o = object(r[1]);
            if (!"200".equals(r[0]) || o == null || o.optString("id_token").length() == 0) {
                throw new IOException("token refresh " + r[0]);
            }
            id = o.optString("id_token");
            p.edit().putString("idToken", id)
                    .putString("refreshToken", o.optString("refresh_token", refresh))
                    .putLong("at", System.currentTimeMillis()).commit();
            return id;
        }

        // ----- database -----

        public static void dbGet(Context ctx, String path, Callback cb) {
            dbCall(ctx, "GET", path, null, cb);
        }

        public static void dbSet(Context ctx, String path, JSONObject value, Callback cb) {
            dbCall(ctx, "PUT", path, value, cb);
        }

        /** PATCH: keys may be paths below this one, e.g. "123/scored". */
        public static void dbUpdate(Context ctx, String path, JSONObject value, Callback cb) {
            dbCall(ctx, "PATCH", path, value, cb);
        }

        public static void dbPush(Context ctx, String path, JSONObject value, Callback cb) {
            dbCall(ctx, "POST", path, value, cb);
        }

        public static void dbDelete(Context ctx, String path, Callback cb) {
            dbCall(ctx, "DELETE", path, null, cb);
        }

        private static void dbCall(final Context ctx, final String method, final String path,
                                   final JSONObject value, Callback cb) {
            prefs(ctx);
            run(new Job() {
                @Override public Object go() throws Exception {
                    return database(ctx, method, path, value);
                }
            }, cb);
        }

        /**
         * One REST call on <databaseUrl>/<path>.json. The answer is the parsed value: JSONObject,
         * Boolean, String or Number, and null for a missing node.
         */
        private static Object database(Context ctx, String method, String path, JSONObject value)
                throws Exception {
            String base = db();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            String t = token(ctx);
            String url = base + "/" + path + ".json"
                    + (t.length() > 0 ? "?auth=" + URLEncoder.encode(t, "UTF-8") : "");
            // HttpURLConnection knows no PATCH, so it travels as a POST with the override header.
            boolean patch = method.equals("PATCH");
            String[] r = http(patch ? "POST" : method, url, "application/json",
                    value == null ? null : value.toString(),
                    patch ? "X-HTTP-Method-Override" : null, "PATCH");
            int code = Integer.parseInt(r[0]);
            if (code == 401 || code == 403 || (code >= 400 && r[1].contains("Permission denied"))) {
                throw new RestError("مفيش صلاحية للبيانات دي");
            }
            if (code < 200 || code >= 300) throw new IOException("database " + method + " " + code);
            if (r[1].trim().length() == 0) return null;
            Object v = new JSONTokener(r[1]).nextValue();
            return v == JSONObject.NULL ? null : v;
        }
    }

    // ===== Sports data =====

    /** The scores web API's own game list and its crest images. */
    public static class Scores365 {
        static final HashMap<String, Object[]> CACHE = new HashMap<String, Object[]>();

        private static final String BASE = "https://webws.365scores.com/web";

        /** All football games from fromMs to toMs (by calendar day), as {"games":[...]}. */
        public static void games(Context ctx, long fromMs, long toMs, boolean force, Callback cb) {
            String url = BASE + "/games/allscores/?sports=1&startDate=" + day(fromMs)
                    + "&endDate=" + day(toMs) + "&showOdds=false"
                    + "&appTypeId=5&langId=27&timezoneName=" + tz();
            new Thread(new Scores365Task(url, force, cb)).start();
        }

        public static String logo(int competitorId) {
            return "https://imagecache.365scores.com/image/upload/f_png,w_68,h_68,c_limit,"
                    + "q_auto:eco,dpr_2,d_Competitors:default1.png/v1/Competitors/" + competitorId;
        }

        /** The calendar day in the zone that the address names, which the API reads it in. */
        private static String day(long ms) {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(tz()));
            return f.format(new Date(ms));
        }

        /** The device zone when it is a region name, else Africa/Cairo, as the screens send it. */
        private static String tz() {
            String z = TimeZone.getDefault().getID();
            if (z == null || z.startsWith("Etc/") || z.indexOf("GMT") >= 0 || z.indexOf("UTC") >= 0
                    || !z.matches("[A-Za-z]+/[A-Za-z_\\-]+(/[A-Za-z_\\-]+)?")) return "Africa/Cairo";
            return z;
        }
    }

    /** football-data.org (v4), with the key from Keys.FOOTBALL_DATA. */
    public static class FootballData {
        static final HashMap<String, Object[]> CACHE = new HashMap<String, Object[]>();

        static boolean hasKey() {
            return !Keys.FOOTBALL_DATA.startsWith("YOUR_");
        }

        /** GET https://api.football-data.org/v4/<path>, e.g. "competitions/PL/matches". */
        public static void get(String path, boolean force, Callback cb) {
            new Thread(new FootballDataTask("https://api.football-data.org/v4/" + path,
                    force, cb)).start();
        }
    }

    /** The Egyptian league's rounds from TheSportsDB, with the key from Keys.THESPORTSDB. */
    public static class SportsDb {
        static final String BASE = "https://www.thesportsdb.com/api/v1/json/";
        /** TheSportsDB's id of the Egyptian Premier League. */
        private static final String LEAGUE = "4829";
        private static final HashMap<String, Object[]> ROUNDS = new HashMap<String, Object[]>();

        /** The previous, current and next round's events, as one JSONArray. */
        public static void load(Context ctx, boolean force, Callback cb) {
            new Thread(new SportsDbTask(ctx.getApplicationContext(), force, cb)).start();
        }

        /** The season starts on 1 August; its rounds are counted a week apart, 1 to 38. */
        static int currentRound(Context ctx, long nowMs) {
            long weeks = (nowMs - seasonStart(nowMs)) / (7 * DateUtils.DAY_IN_MILLIS);
            return (int) Math.max(1, Math.min(38, weeks + 1));
        }

        private static long seasonStart(long nowMs) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nowMs);
            int year = c.get(Calendar.MONTH) < Calendar.AUGUST
                    ? c.get(Calendar.YEAR) - 1 : c.get(Calendar.YEAR);
            c.clear();
            c.set(year, Calendar.AUGUST, 1);
            return c.getTimeInMillis();
        }

        /** One round's events, kept two minutes unless forced; null when the round fails. */
        static JSONArray round(int r, boolean force) throws Exception {
            long now = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(seasonStart(now));
            int y = c.get(Calendar.YEAR);
            String url = BASE + Keys.THESPORTSDB + "/eventsround.php?id=" + LEAGUE + "&r=" + r
                    + "&s=" + y + "-" + (y + 1);
            Object[] e;
            synchronized (ROUNDS) { e = ROUNDS.get(url); }
            if (e != null && !force && now - (Long) e[0] < 120000L) return (JSONArray) e[1];
            String[] res = httpGet(url, null, null);
            if (!"200".equals(res[0])) return null;
            JSONArray events = new JSONObject(res[1]).optJSONArray("events");
            if (events == null) return null;
            synchronized (ROUNDS) { ROUNDS.put(url, new Object[]{now, events}); }
            return events;
        }
    }
}
