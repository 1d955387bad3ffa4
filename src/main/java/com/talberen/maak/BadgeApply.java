/*
 * Main-thread step of a badge load that puts the resolved badge address into the view.
 */
package com.talberen.maak;

import android.content.Context;
import android.widget.ImageView;

    /**
     * The tag check drops the result if the view was retagged for another team or image after the
     * lookup began.
     */
    class BadgeApply implements Runnable { private final String token; private final ImageView iv; private final Context app; private final String badge; private final Runnable onLoaded; BadgeApply(String token, ImageView iv, Context app, String badge, Runnable onLoaded) { this.token=token; this.iv=iv; this.app=app; this.badge=badge; this.onLoaded=onLoaded; } public void run() { if (token.equals(iv.getTag())) ThemeKit.loadImage(app, badge, iv, onLoaded); } }
