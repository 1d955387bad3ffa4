package com.talberen.maak;

import android.graphics.Bitmap;
import android.widget.ImageView;

    /**
     * Runs on the main thread. onLoaded fires only when the bitmap was actually applied, never for
     * a view now showing another url.
     */
    class ImageApply implements Runnable { private final ImageView iv; private final String url; private final Bitmap bitmap; private final Runnable onLoaded; ImageApply(String url, ImageView iv, Bitmap bitmap, Runnable onLoaded) { this.iv=iv; this.url=url; this.bitmap=bitmap; this.onLoaded=onLoaded; } public void run() { /* only apply if the view was not recycled for another url */ if (url.equals(iv.getTag())) { iv.setImageBitmap(bitmap); if (onLoaded != null) onLoaded.run(); } } }
