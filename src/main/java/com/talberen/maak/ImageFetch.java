package com.talberen.maak;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

    /**
     * Caches into MEM before posting, even if the view has moved on. A null fetch posts nothing,
     * so onLoaded never runs.
     */
    class ImageFetch implements Runnable { private final Context ctx; private final String url; private final ImageView iv; private final Runnable onLoaded; ImageFetch(Context ctx, String url, ImageView iv, Runnable onLoaded) { this.ctx=ctx; this.url=url; this.iv=iv; this.onLoaded=onLoaded; } public void run() { Bitmap bm = ThemeKit.fetch(ctx.getApplicationContext(), url); if (bm != null) { ThemeKit.MEM.put(url, bm); ThemeKit.MAIN.post(new ImageApply(url, iv, bm, onLoaded)); } } }
