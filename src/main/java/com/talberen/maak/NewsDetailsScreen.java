/*
 * Builds the news details screen in code and installs it as the activity's content view, using the
 * extras on the activity's intent. Missing extras read as empty strings, and an unreadable time
 * becomes 0. The page is a header with a back control that finishes the activity, then a scrolling
 * card. The card holds an optional cover, the title, an optional date line, and a button that
 * opens the news link. Every size passes through the 0.9 scale.
 */
package com.talberen.maak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * تفاصيل الخبر: الصورة والعنوان ووقت النشر من الـ extras اللي NewsScreen.openDetails بيبعتها
 * (newsUrl, newsTitle, newsImage, newsTime)، وزرار يفتح الخبر كامل.
 */
public class NewsDetailsScreen {

    /**
     * Shrinks every dp and sp value on this screen, so dp(20) asks ThemeKit for 18dp and a 15sp
     * label becomes 13.5sp before the user font scale is applied.
     */
    private static final float S = 0.9f;
    private final Activity act;

    private NewsDetailsScreen(Activity act) { this.act = act; }

    /**
     * Builds at once into the given activity, replacing whatever content view it had, so its
     * intent must already carry the news extras.
     */
    public static void show(Activity act) { new NewsDetailsScreen(act).build(); }

    private int dp(float d) { return ThemeKit.dp(act, d * S); }
    private TextView tx(String s, float sp, int c, boolean b) { return ThemeKit.text(act, s, sp * S, c, b); }
    private LinearLayout.LayoutParams full(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top; return lp;
    }
    /**
     * Missing keys give "" rather than null, so the length checks and the parse below need no null
     * tests.
     */
    private String extra(String key) {
        String v = act.getIntent().getStringExtra(key);
        return v == null ? "" : v;
    }

    private void build() {
        ThemeKit.edgeToEdge(act);
        final String url = extra("newsUrl");
        String image = extra("newsImage");
        long time = 0;
        // A missing or non-numeric value throws inside parseLong and is swallowed, leaving 0; trim
        // lets a value padded with spaces still parse.
        try { time = Long.parseLong(extra("newsTime").trim()); } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(act);
        root.addView(new ThemeKit.Background(act, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Adds the status bar height on top because edgeToEdge lets the layout draw under the
        // status bar.
        head.setPadding(dp(20), ThemeKit.statusBarH(act) + dp(10), dp(20), 0);
        TextView back = tx("\u203A", 28, 0xFF00E676, true);
        back.setPadding(dp(4), 0, dp(10), dp(4));
        back.setClickable(true); ThemeKit.press(back);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.finish(); } });
        ThemeKit.rowAdd(head, back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        ThemeKit.rowAdd(head, tx("الخبر", 15, 0xFFEAF0FF, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0);
        col.addView(head, full(0));

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ThemeKit.box(act, 0xFF131C30, 18, 0xFF1C2438, 1));
        // The cover keeps NewsScreen's card look: a 170dp slot with rounded top corners.
        if (image.length() > 0) {
            NewsScreen.CoverView cover = new NewsScreen.CoverView(act, dp(18));
            cover.setBackgroundColor(0xFF1C2438);
            card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(170)));
            // Tags the cover with the image url and decodes the bitmap off the main thread unless
            // it is already cached in memory.
            ThemeKit.loadImage(act, image, cover);
        }
        LinearLayout info = new LinearLayout(act);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(14), dp(12), dp(14), dp(14));
        TextView title = tx(extra("newsTitle"), 18, 0xFFEAF0FF, true);
        title.setGravity(Gravity.START);
        info.addView(title, full(0));
        // A time of 0 or less means the publish date did not parse, so no date line is shown.
        if (time > 0) {
            TextView when = tx(ShareCard.dateText(time) + " · " + ThemeKit.arTime(time), 12, 0xFF8A97B5, false);
            when.setGravity(Gravity.START);
            info.addView(when, full(dp(8)));
        }
        TextView open = tx("اقرا الخبر كامل", 14, 0xFF03200E, true);
        open.setBackground(ThemeKit.box(act, 0xFF00E676, 14, 0, 0));
        open.setPadding(dp(26), dp(11), dp(26), dp(11));
        open.setClickable(true); ThemeKit.press(open);
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Hands the link to whichever app handles ACTION_VIEW; any exception while starting
            // it, such as no app taking the link, shows a toast instead of crashing.
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) { ThemeKit.toast(act, "مش قادر أفتح الرابط"); }
        }});
        info.addView(open, full(dp(16)));
        card.addView(info, full(0));

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding clears the navigation bar, which the edge-to-edge window also draws
        // under, plus 24dp.
        body.setPadding(dp(20), dp(12), dp(20), ThemeKit.navBarH(act) + dp(24));
        body.addView(card, full(0));
        ScrollView scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all the height the header leaves.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // rtl walks only the children that exist when it runs, so it must come after the whole
        // tree is built.
        ThemeKit.rtl(root);
        act.setContentView(root);
    }
}
