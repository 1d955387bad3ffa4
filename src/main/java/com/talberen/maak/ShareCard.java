/*
 * Builds a fixed-size portrait match card from a caller-filled Data and sends it through the
 * system share chooser. share runs render on a background thread, where team crests are also
 * downloaded. It then returns to the UI thread to save the bitmap and start the chooser. save
 * first writes a cache file and exposes it through a FileProvider located by reflection, and falls
 * back to a MediaStore insert. render lays out its sections top to bottom at absolute pixel
 * positions, placing right-to-left text by measuring pieces and drawing them leftward from a right
 * edge.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Renders a shareable match card as a 1080x1920 Bitmap with android.graphics.Canvas
 * and shares it. The image is saved through FileProvider when available, otherwise
 * through MediaStore. Drawn in Arabic; team crests are fetched on the rendering
 * thread and fall back to a lettered tile when missing.
 */
public class ShareCard {

    /** Everything the card needs, already shaped by the caller. */
    public static class Data {
        /**
         * The defaults let render draw a card from a freshly constructed Data, and status starts
         * with a preset chip text.
         */
        public String comp = "";                            // competition
        public String round = "";
        /**
         * dateParts splits this on spaces, and each piece is drawn as its own run, right to left,
         * with 12 px gaps; dateText produces a string in this shape.
         */
        public String date = "";                            // space-separated date pieces
        public String status = "انتهت";                   // status chip text
        public String homeName = "", awayName = "";
        /**
         * An id of zero or less skips the crest download and gives the lettered tile instead.
         */
        public int homeId = 0, awayId = 0;
        public int homeScore = 0, awayScore = 0;
        /**
         * When false, a centered placeholder sign replaces the numbers and the divider, and
         * homeScore and awayScore are not drawn.
         */
        public boolean hasScore = false;
        /**
         * Each entry needs at least two elements: [0] is drawn as the player name and [1] is
         * parsed by drawMinute. Only the first five entries are drawn.
         */
        public List<String[]> goals = new ArrayList<>();    // {player, min}
        /**
         * The vote block appears only if all three are non-negative. Home and draw get bar widths
         * from their percentages, and away takes whatever remains.
         */
        public int pHome = -1, pDraw = -1, pAway = -1;      // predict vote % (<0 = none)
    }

    /**
     * All layout coordinates in render are absolute pixels on this canvas.
     */
    private static final int W = 1080, H = 1920;            // 9:16
    private static final int BG = 0xFF0B1220, SURFACE = 0xFF131C30, BORDER = 0xFF1C2438,
            SURFACE_2 = 0xFF1A2540, TEXT = 0xFFEAF0FF, MUTED = 0xFF8A97B5,
            GREEN = 0xFF00E676, BLUE = 0xFF29B6F6;
    private static final int ON_GREEN = 0xFF03200E, MID_SEG = 0xFF3B4A6B;

    /**
     * crest appends the numeric team id directly to this prefix.
     */
    private static final String CREST =
            "https://imagecache.365scores.com/image/upload/f_png,w_600,h_600,c_fit,q_auto:eco/v1/Competitors/";

    /**
     * Indexed by Calendar.MONTH, which is zero-based.
     */
    private static final String[] MONTHS = {"يناير","فبراير","مارس","أبريل","مايو","يونيو",
            "يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};
    /** Day, Arabic month name and year for the card header; "" if no usable date. */
    public static String dateText(long t) {
        // A non-positive timestamp means no date and gives an empty header string.
        if (t <= 0) return "";
        // Uses the default time zone, so the day shown follows the device's zone.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        // The clamp keeps the index within 0..11; for example, a March timestamp gives MONTH 2,
        // which picks the third name.
        return ThemeKit.arNum(c.get(Calendar.DAY_OF_MONTH)) + " " + MONTHS[Math.max(0, Math.min(11, c.get(Calendar.MONTH)))]
                + " " + ThemeKit.arNum(c.get(Calendar.YEAR));
    }

    /** Renders the card off the UI thread, then hands it to the chooser. */
    public static void share(final Activity a, final Data d) {
        // The toast goes up before rendering starts, because render can block on two crest
        // downloads in sequence.
        ThemeKit.toast(a, "بيتجهّز الكارت…");
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            // Catching Throwable also covers out-of-memory errors on the 1080x1920 ARGB bitmap;
            // any failure leaves bmp null, and the UI thread reports it.
            try { bmp = render(a, d); } catch (Throwable ignored) {}
            final Bitmap b = bmp;
            // Saving and starting the chooser happen on the UI thread; the bitmap crosses over
            // through the final copy b, because the anonymous class can only capture final locals.
            a.runOnUiThread(new Runnable() { public void run() {
                if (b == null) { ThemeKit.toast(a, "مقدرتش أعمل الكارت، جرّب تاني"); return; }
                Uri uri = save(a, b);
                if (uri == null) { ThemeKit.toast(a, "مش قادر أحفظ الصورة على الجهاز"); return; }
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("image/png");
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    i.putExtra(Intent.EXTRA_TEXT, "كورتك معاك — matchcard.example");
                    // Lets the receiving app read the content Uri, which it could not open
                    // otherwise.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no activity can handle the chooser, the exception lands in the catch and
                    // a toast is shown.
                    a.startActivity(Intent.createChooser(i, "شارك النتيجة"));
                } catch (Exception e) { ThemeKit.toast(a, "مفيش تطبيق يقدر يشارك الصورة"); }
            }});
        }}).start();
    }

    /** Save for sharing: FileProvider first, MediaStore if that yields no Uri. */
    static Uri save(Activity a, Bitmap bmp) {
        // A MediaStore item is created only when the FileProvider path yields no Uri.
        Uri u = fileProvider(a, bmp);
        return u != null ? u : mediaStore(a, bmp);
    }

    /** Writes the PNG into the cache dir and asks a FileProvider (authority
     *  "<package>.fileprovider") for its content Uri; null if none is available. */
    private static Uri fileProvider(Activity a, Bitmap bmp) {
        // The file name is fixed, so each share overwrites the previously cached image.
        File f = new File(a.getCacheDir(), "talberen-share.png");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect. A write failure returns
            // null, and save then tries MediaStore.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); fos.close();
        } catch (Exception e) { return null; }
        // androidx FileProvider first, the support-library one second; loaded reflectively so
        // neither is a build dependency.
        String[] providers = {"androidx.core.content.FileProvider", "android.support.v4.content.FileProvider"};
        // The first class that loads and returns a Uri wins. Any error, such as the class being
        // absent or no provider being declared for the authority, is swallowed so that the next
        // entry is tried.
        for (String cls : providers) {
            try {
                Method m = Class.forName(cls).getMethod("getUriForFile", Context.class, String.class, File.class);
                // getUriForFile is static, so the receiver is null. The authority must match a
                // provider declared for this package.
                Object o = m.invoke(null, a, a.getPackageName() + ".fileprovider", f);
                if (o instanceof Uri) return (Uri) o;
            } catch (Throwable ignore) {}
        }
        // A null here makes save fall back to MediaStore.
        return null;
    }

    /** MediaStore fallback: inserts the PNG into Pictures and returns its content Uri. */
    private static Uri mediaStore(Activity a, Bitmap bmp) {
        try {
            ContentValues cv = new ContentValues();
            // The timestamped name keeps repeated saves from colliding in the gallery.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "talberen-" + System.currentTimeMillis() + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH and IS_PENDING exist only from Android 10 (Q) onward; IS_PENDING=1
            // hides the row from other apps while its bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Talberen");
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            // Any exception from here on, such as a permission error on older versions, is caught
            // below and turns into null.
            Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            OutputStream out = a.getContentResolver().openOutputStream(uri);
            if (out == null) return null;
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out); out.close();
            // Clearing IS_PENDING publishes the finished image; a row left at 1 stays hidden from
            // other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                a.getContentResolver().update(uri, done, null, null);
            }
            return uri;
        } catch (Throwable t) { return null; }
    }

    // ==================================================================
    static Bitmap render(Activity a, Data d) {
        // Runs on the share worker thread. It performs blocking network reads through crest,
        // bounded by that method's connect and read timeouts per team.
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Typeface b = ThemeKit.font(a, true), r = ThemeKit.font(a, false);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // --- Background: vertical gradient + green and blue glows ---
        p.setShader(new LinearGradient(0, 0, 0, H, 0xFF0E1A2B, BG, Shader.TileMode.CLAMP));
        // Each layer is a full-canvas rect blended over the previous one. The shader is cleared
        // after each fill so the next fill starts from a plain paint.
        c.drawRect(0, 0, W, H, p); p.setShader(null);
        // The green glow is centered at (540, 192) with a radius of 918 px, and its alpha fades
        // from 0x40 through 0x14 to 0.
        p.setShader(new RadialGradient(W * 0.5f, H * 0.10f, W * 0.85f,
                new int[]{ 0x4000E676, 0x1400E676, 0x0000E676 }, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p); p.setShader(null);
        // The blue glow starts from the bottom-left corner (0, 1920) with a radius of 810 px and
        // fades to fully transparent.
        p.setShader(new RadialGradient(W * 0.0f, H * 1.0f, W * 0.75f,
                new int[]{ 0x2E29B6F6, 0 }, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p); p.setShader(null);

        // --- Header: app icon (or drawn logo) + wordmark ---
        float cy = 128;
        Paint wm = paint(b, 46, TEXT, Paint.Align.LEFT);
        float logo = 84, logoGap = 26;
        // Centers the icon, gap and wordmark as one group: startX = (1080 − (84 + 26 + text
        // width)) / 2.
        float startX = (W - (logo + logoGap + wm.measureText("كورتك معاك"))) / 2f;
        Bitmap appIcon = appIcon(a);
        // appIcon and drawAppIcon position the tile by its top-left corner, while drawLogo takes
        // its center, hence the different arguments.
        if (appIcon != null) drawAppIcon(c, appIcon, startX, cy - logo / 2f, logo);   // app's actual launcher icon
        else drawLogo(c, startX + logo / 2f, cy, logo);                                // fallback if it can't be read
        // The wordmark's baseline sits 16 px below the tile's center line, right after the 26 px
        // gap.
        c.drawText("كورتك معاك", startX + logo + logoGap, cy + 16, wm);
        line(c, 80, 196, W - 80, 196);

        // --- Competition ---
        float y = 268;
        Paint comp = paint(b, 40, TEXT, Paint.Align.CENTER);
        // drawFit shrinks the 40 px text toward 24 px until it fits 920 px. Text still too wide at
        // 24 px is drawn at that size anyway.
        drawFit(c, d.comp, W / 2f, y, comp, W - 160);

        // --- Match meta: round | date, CENTERED as a pair (round leads, date second) ---
        y = 322;
        Paint meta = paint(r, 30, MUTED, Paint.Align.LEFT);
        // The round|date pair is laid out from its right edge: x starts at center + total/2, the
        // round ends there, and the dot and date follow leftward.
        String round = d.round == null ? "" : d.round.trim();
        String[] dateP = dateParts(d.date);
        float rw = round.length() == 0 ? 0 : meta.measureText(round),
                dw = piecesWidth(meta, dateP, 12);
        // dotGap is reserved only when both parts exist. For example, round 200 px and date 300 px
        // give total = 200 + 70 + 300 = 570 and x = 540 + 285 = 825.
        float sep = 30, dot = 10, dotGap = dateP.length == 0 || round.length() == 0 ? 0 : sep + dot + sep,
                total = rw + dotGap + dw, x = W / 2f + total / 2f;  // total width → center
        // With LEFT alignment, drawing at x − rw puts the round's right edge at x; x then moves
        // past it plus one sep.
        if (round.length() > 0) { c.drawText(round, x - rw, y, meta); x -= rw + sep; }   // round first
        if (dateP.length > 0) {
            if (round.length() > 0) {                                       // dot between them
                Paint sd = new Paint(Paint.ANTI_ALIAS_FLAG); sd.setColor(0xFF44506B);
                // The dot center sits half a dot left of x and 10 px above the baseline; x then
                // moves past the dot and another sep.
                float dx = x - dot / 2f; c.drawCircle(dx, y - 10, 5, sd); x -= dot + sep;
            }
            // drawPieces puts the first date piece at the right, so the pieces read right to left.
            drawPieces(c, x, y, dateP, meta, 12);                           // date pieces
        }

        // --- Status chip ---
        y = 352;
        Paint chip = paint(b, 28, MUTED, Paint.Align.CENTER);
        String st = d.status == null ? "" : d.status;
        // The chip is the text width plus 38 px of padding on each side. A radius of 34 on a 66 px
        // height makes the ends fully round.
        float chipW = chip.measureText(st) + 76;
        // The fill is the surface color at low alpha, so the background glow shows through the
        // chip.
        roundRect(c, new RectF(W / 2f - chipW / 2f, y, W / 2f + chipW / 2f, y + 66), 34, 0x22131C30, BORDER, 2);
        c.drawText(st, W / 2f, y + 46, chip);

        // --- Home (right) | score | away (left) ---
        y = 592;
        // Home sits at 78% of the width and away at 22% (0.78 × 1080 = 842.4), which puts home on
        // the right in RTL order.
        float crest = 230, homeX = 842.4f, awayX = 237.6f;
        // Each crest call is a blocking download; the two run one after the other before the score
        // box is drawn.
        drawCrest(c, crest(d.homeId), homeX, y, crest, d.homeName);
        drawCrest(c, crest(d.awayId), awayX, y, crest, d.awayName);
        roundRect(c, new RectF(W / 2f - 168, y - 112, W / 2f + 168, y + 112), 30, SURFACE, BORDER, 2);
        if (d.hasScore) {
            Paint sp = paint(b, 120, TEXT, Paint.Align.CENTER);
            // The home score sits 84 px right of center and the away score 84 px left, mirroring
            // the crest sides.
            c.drawText(ThemeKit.arNum(d.homeScore), W / 2f + 84, y + 40, sp);
            c.drawText(ThemeKit.arNum(d.awayScore), W / 2f - 84, y + 40, sp);
            Paint dv = new Paint(Paint.ANTI_ALIAS_FLAG); dv.setColor(0xFF2C3854); dv.setStrokeWidth(6); dv.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(W / 2f, y - 42, W / 2f, y + 42, dv);
        } else {
            c.drawText("×", W / 2f, y + 22, paint(b, 60, MUTED, Paint.Align.CENTER));
        }

        // --- Team names ---
        y = 752;
        Paint tn = paint(b, 38, TEXT, Paint.Align.CENTER);
        // Names shrink to fit 432 px, 40% of the width, so the two columns stay apart.
        drawFit(c, d.homeName, homeX, y, tn, 432);
        drawFit(c, d.awayName, awayX, y, tn, 432);
        Paint ha = paint(r, 28, MUTED, Paint.Align.CENTER);
        c.drawText("المستضيف", homeX, y + 44, ha);
        c.drawText("الضيف", awayX, y + 44, ha);

        // --- Goals + optional predict vote ---
        line(c, 80, 852, W - 80, 852);
        // A negative value in any of the three percentages means there is no vote block.
        boolean hasPred = d.pHome >= 0 && d.pDraw >= 0 && d.pAway >= 0;
        // Goals beyond five are dropped to keep the block above the button.
        int nGoals = d.goals == null ? 0 : Math.min(5, d.goals.size());   // at most 5 rows
        // Smaller goals block when the prediction is shown below it.
        float gtitle = hasPred ? 32 : 38, gfont = hasPred ? 34 : 42, mfont = hasPred ? 32 : 38;
        float grow = hasPred ? 80 : 98, gfirstGap = hasPred ? 96 : 108;
        // goalsH is the title gap plus one row height per goal; predH reserves 180 px for the vote
        // block.
        float goalsH = nGoals == 0 ? 0 : gfirstGap + nGoals * grow, predH = hasPred ? 180 : 0;
        // With a vote, the goals and vote end at y 1440: 3 goals give goalsH = 96 + 3·80 = 336, so
        // startY = 1440 − 336 − 180 = 924. Without a vote, the goals are centered in the 668 px
        // band below the divider: 2 goals give 852 + 36 + (668 − 258)/2 − 24 = 1069.
        float startY = hasPred ? 1440 - goalsH - predH
                                : 852 + 36 + Math.max(0, (668 - (36 + gfirstGap + (nGoals - 1) * grow + 16)) / 2f - 24);

        float gy = startY;
        if (nGoals > 0) {
            // The title's baseline is startY, and the first row sits gfirstGap below it.
            c.drawText("أهداف الماتش", W / 2f, gy, paint(b, gtitle, MUTED, Paint.Align.CENTER));
            gy += gfirstGap;
            for (int i = 0; i < nGoals; i++) {
                String[] gd = d.goals.get(i);
                Paint bullet = new Paint(Paint.ANTI_ALIAS_FLAG); bullet.setColor(GREEN);
                // The bullet sits at x 988, right of the name's right edge at 956, raised about a
                // third of the font size so it sits mid-glyph.
                c.drawCircle(988, gy - gfont * 0.32f, hasPred ? 7 : 9, bullet);
                Paint gp = paint(b, gfont, TEXT, Paint.Align.RIGHT);   // RTL: player name, minute to its left
                // With RIGHT alignment the name ends at x 956. drawFit returns its possibly shrunk
                // width, which places the minute 20 px further left. The 561.6 px limit is 52% of
                // the width.
                float gw = drawFit(c, gd[0], 956, gy, gp, 561.6f);
                Paint gm = paint(r, mfont, MUTED, Paint.Align.RIGHT);
                drawMinute(c, 956 - gw - 20, gy, gd[1], gm);
                gy += grow;
            }
        }

        // --- Predict vote: bar + labeled segments below the goals — only when present ---
        // RTL layout: home's share is on the RIGHT, away's on the LEFT, matching the label rows.
        if (hasPred) {
            // The section title sits 34 px below the last goal row's advanced baseline, and the
            // bar sits 54 px below that title.
            gy += 34;
            c.drawText("توقعات المستخدمين", W / 2f, gy, paint(b, 32, MUTED, Paint.Align.CENTER));
            float py = gy + 54, pl = 80, pw = W - 160, ph = 26;
            // Widths are shares of the 920 px bar, with away taking the remainder; for example,
            // 50/20/30 gives 460, 184 and 276 px.
            float homeW = pw * d.pHome / 100f, drawW = pw * d.pDraw / 100f, awayW = pw - homeW - drawW;
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Drawn in layers: the full rounded track, then the draw segment as a square rect,
            // then the home segment as a rounded rect at the right end. The away share is the
            // track left visible on the left.
            bp.setColor(SURFACE_2); c.drawRoundRect(new RectF(pl, py, pl + pw, py + ph), ph / 2f, ph / 2f, bp);
            bp.setColor(MID_SEG); c.drawRect(new RectF(pl + pw - homeW - drawW, py, pl + pw - homeW, py + ph), bp);
            bp.setColor(GREEN); c.drawRoundRect(new RectF(pl + pw - homeW, py, pl + pw, py + ph), ph / 2f, ph / 2f, bp);
            float ly = py + 60;
            Paint lh = paint(b, 28, GREEN, Paint.Align.RIGHT), ld = paint(r, 28, MUTED, Paint.Align.RIGHT);
            float wHome = labelWidth(lh, d.homeName, d.pHome), wDraw = labelWidth(ld, "تعادل", d.pDraw), wAway = labelWidth(ld, d.awayName, d.pAway);
            // Each label center starts at its segment's midpoint. With 50/20/30: cHome = 1000 −
            // 230 = 770, cDraw = 1000 − 460 − 92 = 448, cAway = 80 + 138 = 218.
            float cHome = pl + pw - homeW / 2f, cDraw = pl + pw - homeW - drawW / 2f, cAway = pl + awayW / 2f;
            // Centering is kept only if all three labels fit within the 80 px margins with at
            // least 16 px between neighbors.
            boolean fit = cAway - wAway / 2f >= pl && cDraw - wDraw / 2f >= cAway + wAway / 2f + 16     // labels centered on their segments without overlap
                    && cHome - wHome / 2f >= cDraw + wDraw / 2f + 16 && cHome + wHome / 2f <= W - 80;
            // The fallback pins away to the left margin, draw to the canvas center and home to the
            // right margin.
            if (!fit) { cAway = pl + wAway / 2f; cDraw = W / 2f; cHome = W - 80 - wHome / 2f; }   // un-centered fallback
            label(c, d.awayName, d.pAway, cAway, ly, ld);
            label(c, "تعادل", d.pDraw, cDraw, ly, ld);
            // The home label uses the green paint to match its bar segment.
            label(c, d.homeName, d.pHome, cHome, ly, lh);
        }

        // --- CTA button ---
        RectF btn = new RectF(80, H - 400, W - 80, H - 400 + 132);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bp.setShader(new LinearGradient(btn.left, btn.top, btn.right, btn.bottom, 0xFF0BE57A, BLUE, Shader.TileMode.CLAMP));
        c.drawRoundRect(btn, 44, 44, bp);
        c.drawText("حمّل كورتك معاك", W / 2f, btn.top + 84, paint(b, 46, ON_GREEN, Paint.Align.CENTER));

        // --- Footer / promo — three lines ---
        float fy = H - 220;
        c.drawText("نتايج، ترتيب، توقعات، بث مباشر", W / 2f, fy, paint(r, 30, MUTED, Paint.Align.CENTER));
        c.drawText("matchcard.example", W / 2f, fy + 58, paint(b, 34, GREEN, Paint.Align.CENTER));
        String[] sp = {"متاح على", "APKPure", "و", "Uptodown"};           // pieces drawn separately, right to left
        Paint small = paint(r, 26, MUTED, Paint.Align.LEFT);
        float spw = piecesWidth(small, sp, 14);
        // Starting the right edge at center + half the group width centers the whole group of
        // pieces.
        drawPieces(c, W / 2f + spw / 2f, fy + 116, sp, small, 14);

        return bmp;
    }

    // ---------------- drawing helpers ----------------

    /** Total drawn width of pieces+gaps (uniform gap), so callers can CENTER the group. */
    private static float piecesWidth(Paint p, String[] pieces, float gap) {
        // Builds n − 1 equal gaps and delegates to the array form.
        if (pieces == null || pieces.length == 0) return 0;
        float[] g = new float[Math.max(0, pieces.length - 1)];
        for (int i = 0; i < g.length; i++) g[i] = gap;
        return piecesWidth(p, pieces, g);
    }
    /**
     * Returns the sum of the piece widths plus gaps[i] between pieces i and i + 1; gaps must hold
     * at least pieces.length − 1 entries.
     */
    private static float piecesWidth(Paint p, String[] pieces, float[] gaps) {
        float w = 0;
        if (pieces == null || pieces.length == 0) return w;
        for (int i = 0; i < pieces.length; i++) {
            w += p.measureText(pieces[i]);
            if (i < pieces.length - 1) w += gaps[i];
        }
        return w;
    }

    /**
     * Convenience form with one paint and one gap value for every piece.
     */
    private static void drawPieces(Canvas c, float startRight, float y, String[] pieces, Paint p, float gap) {
        float[] g = new float[Math.max(0, pieces.length - 1)];
        for (int i = 0; i < g.length; i++) g[i] = gap;
        Paint[] ps = new Paint[pieces.length];
        for (int i = 0; i < ps.length; i++) ps[i] = p;
        drawPieces(c, startRight, y, pieces, ps, g);
    }

    /** Draws pieces right to left, the first one ending at startRight, gaps[i] after pieces[i]. */
    private static void drawPieces(Canvas c, float startRight, float y, String[] pieces, Paint[] paints, float[] gaps) {
        float right = startRight;
        for (int i = 0; i < pieces.length; i++) {
            // Forces LEFT alignment so a piece can be drawn at right − width. This changes the
            // caller's paint, which stays LEFT afterward.
            paints[i].setTextAlign(Paint.Align.LEFT);
            float pw = paints[i].measureText(pieces[i]);
            c.drawText(pieces[i], right - pw, y, paints[i]);
            // A gap applies only where gaps has an entry; pieces beyond that are packed without
            // spacing.
            right -= pw + (i < gaps.length ? gaps[i] : 0);
        }
    }

    /**
     * Draws at (cx, y) with p's own alignment, shrinking 1 px at a time until the text fits maxW
     * or the size reaches 60% of the original. It then restores the size and returns the drawn
     * width. For example, 40 px text stops shrinking at 24 px, and null is drawn as empty.
     */
    private static float drawFit(Canvas c, String text, float cx, float y, Paint p, float maxW) {
        String s = text == null ? "" : text;
        float base = p.getTextSize();
        while (p.measureText(s) > maxW && p.getTextSize() > base * 0.6f) p.setTextSize(p.getTextSize() - 1);
        float w = p.measureText(s);
        c.drawText(s, cx, y, p);
        p.setTextSize(base);
        return w;
    }

    /**
     * Returns a new anti-aliased paint on each call, so callers can change it without affecting
     * other draws.
     */
    private static Paint paint(Typeface tf, float size, int color, Paint.Align a) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTypeface(tf); p.setTextSize(size);
        p.setColor(color); p.setTextAlign(a); return p;
    }

    /**
     * Draws a 2 px divider line in the border color.
     */
    private static void line(Canvas c, float x1, float y1, float x2, float y2) {
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG); pp.setColor(BORDER); pp.setStrokeWidth(2);
        c.drawLine(x1, y1, x2, y2, pp);
    }

    /**
     * A color of 0 skips that pass, so a fill-only or stroke-only rect needs just one color
     * argument.
     */
    private static void roundRect(Canvas c, RectF r, float rad, int fill, int stroke, float sw) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (fill != 0) { p.setColor(fill); p.setStyle(Paint.Style.FILL); c.drawRoundRect(r, rad, rad, p); }
        if (stroke != 0) { p.setColor(stroke); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sw); c.drawRoundRect(r, rad, rad, p); }
    }

    /** The app's launcher icon rendered to a 192px bitmap. null on any failure → caller
     *  falls back to the drawn logo. */
    private static Bitmap appIcon(Activity a) {
        // Draws the icon drawable scaled into a 192x192 bitmap; any lookup or drawing error
        // returns null.
        try {
            Drawable dr = a.getPackageManager().getApplicationIcon(a.getPackageName());
            Bitmap bmp = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            dr.setBounds(0, 0, 192, 192);
            dr.draw(c);
            return bmp;
        } catch (Throwable t) { return null; }
    }

    /** Draws a bitmap clipped to a rounded square. */
    private static void drawAppIcon(Canvas c, Bitmap img, float x, float y, float size) {
        RectF r = new RectF(x, y, x + size, y + size);
        Path path = new Path();
        // The corner radius is 22% of the size. Clipping to the path, not a masked paint, rounds
        // the icon.
        path.addRoundRect(r, size * 0.22f, size * 0.22f, Path.Direction.CW);
        // save and restore limit the clip to this one bitmap draw.
        c.save(); c.clipPath(path);
        c.drawBitmap(img, null, r, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        c.restore();
    }

    /** Fallback logo: gradient rounded-square tile with a ball outline (circle +
     *  pentagon). cx,cy = center; size = tile size. */
    private static void drawLogo(Canvas c, float cx, float cy, float size) {
        RectF tile = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        float rad = size * 0.30f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(tile.left, tile.top, tile.right, tile.bottom, 0xFF0BE57A, BLUE, Shader.TileMode.CLAMP));
        c.drawRoundRect(tile, rad, rad, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        // The stroke scales with the tile but never goes below 2 px.
        p.setStrokeWidth(Math.max(2f, size * 0.045f));
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xFF062414);                                         // dark ink hairlines on the gradient
        c.drawCircle(cx, cy, size * 0.195f, p);                         // the ball
        // The pentagon's radius is 10.5% of the tile; the first vertex points straight up (−90°),
        // the rest follow every 72°, and the whole shape is shifted down by 1.2% of the size.
        float pr = size * 0.105f; Path pent = new Path();               // pentagon patch
        for (int i = 0; i < 5; i++) {
            double ang = Math.toRadians(-90 + i * 72);
            float px = cx + (float) (pr * Math.cos(ang)), py = cy + size * 0.012f + (float) (pr * Math.sin(ang));
            if (i == 0) pent.moveTo(px, py); else pent.lineTo(px, py);
        }
        pent.close(); c.drawPath(pent, p);
    }

    /**
     * A crest is scaled uniformly to fit 94% of the box, keeping its aspect ratio; a 300x200 image
     * in a 230 px box gets scale 216.2/300 ≈ 0.72, drawn about 216x144 and centered. Without a
     * crest, a rounded tile shows the name's first character, or '?' for a null or empty name.
     */
    private static void drawCrest(Canvas c, Bitmap crest, float cx, float cy, float size, String fallbackName) {
        if (crest != null) {
            float fit = size * 0.94f, sc = Math.min(fit / crest.getWidth(), fit / crest.getHeight());
            float w = crest.getWidth() * sc, h = crest.getHeight() * sc;
            c.drawBitmap(crest, null, new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } else {
            roundRect(c, new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f),
                    size * 0.2f, SURFACE_2, BORDER, 2);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(MUTED);
            p.setTextSize(size * 0.42f); p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            // substring(0, 1) takes a single UTF-16 unit.
            String f = (fallbackName == null || fallbackName.length() == 0) ? "?" : fallbackName.substring(0, 1);
            c.drawText(f, cx, cy + size * 0.14f, p);
        }
    }

    /**
     * Blocking download: a zero or negative id, a non-200 response or any exception gives null,
     * and the finally block disconnects any opened connection.
     */
    private static Bitmap crest(int id) {
        if (id <= 0) return null;
        HttpURLConnection c = null;
        try {
            URL url = new URL(CREST + id);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "image/*");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            // inSampleSize 2 decodes at half the width and height, a quarter of the pixels.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, o); in.close(); return b;
        } catch (Throwable t) { return null;
        } finally { if (c != null) c.disconnect(); }
    }

    // Predict-vote label pieces: optional name, percent sign, number.
    private static String[] labelParts(String name, int pct) {
        // U+066A is the Arabic percent sign. The pieces run name, sign, number, and drawPieces
        // lays them out right to left.
        return name == null || name.length() == 0
                ? new String[]{"\u066A", ThemeKit.arNum(pct)}
                : new String[]{name, "\u066A", ThemeKit.arNum(pct)};
    }
    private static float[] labelGaps(String name) {
        // Puts 10 px between the name and the sign and 2 px between the sign and the number; the
        // array lengths match labelParts.
        return name == null || name.length() == 0 ? new float[]{2} : new float[]{10, 2};
    }
    private static float labelWidth(Paint p, String name, int pct) {
        return piecesWidth(p, labelParts(name, pct), labelGaps(name));
    }
    /** One predict-vote label: "name ٪NN" as a unit centered at cx. */
    private static void label(Canvas c, String name, int pct, float cx, float y, Paint p) {
        // Setting the right edge to cx plus half the total width centers the label group on cx.
        String[] parts = labelParts(name, pct); float[] g = labelGaps(name);
        Paint[] ps = new Paint[parts.length]; for (int i = 0; i < ps.length; i++) ps[i] = p;
        drawPieces(c, cx + piecesWidth(p, parts, g) / 2f, y, parts, ps, g);
    }

    /** Minute text drawn token by token right to left: a tick at startRight, then the
     *  tokens with spaces and apostrophes dropped and '+' kept as its own token.
     *  Returns the drawn width. */
    private static float drawMinute(Canvas c, float startRight, float y, String raw, Paint p) {
        // Example: "45+2'" becomes the tokens 45, + and 2. The tick is drawn at the right, then 2,
        // + and 45 leftward with 3 px gaps, so the result reads 45 + 2 followed by the tick.
        p.setTextAlign(Paint.Align.LEFT);
        String text = raw == null ? "" : raw.trim();
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // '+' closes the current token and becomes a token of its own; spaces and both
            // apostrophe forms are dropped.
            if (ch == '+') {
                if (token.length() > 0) { tokens.add(token.toString()); token.setLength(0); }
                tokens.add("+");
            } else if (ch == ' ' || ch == '’' || ch == '\'') {
            } else {
                token.append(ch);
            }
        }
        if (token.length() > 0) tokens.add(token.toString());
        float tick = p.measureText("’");
        c.drawText("’", startRight - tick, y, p);
        // Leaves 2 px between the tick and the nearest token.
        float cursorRight = startRight - tick - 2;
        for (int i = tokens.size() - 1; i >= 0; i--) {
            String part = tokens.get(i);
            float w = p.measureText(part);
            c.drawText(part, cursorRight - w, y, p);
            cursorRight -= w + 3;
        }
        // The width runs from startRight to the cursor, which includes the 3 px gap after the
        // leftmost token.
        return startRight - cursorRight;
    }

    /** Space-separated date → its non-empty pieces (caller draws in order); else []. */
    private static String[] dateParts(String d) {
        // Null or blank input gives an empty array, which render treats as no date.
        if (d == null || d.trim().length() == 0) return new String[0];
        String[] in = d.trim().split(" ");
        List<String> out = new ArrayList<String>();                               // skip empty tokens from
        for (String p : in) if (p.length() > 0) out.add(p);                       // double-spaced dates
        return out.toArray(new String[out.size()]);
    }
}
