/*
 * CrestView.set passes this as onLoaded, so the fallback letter goes away once an image is on the
 * crest.
 */
package com.talberen.maak;

import android.view.View;

    class CrestLetterHide implements Runnable { private final ThemeKit.CrestView crest; CrestLetterHide(ThemeKit.CrestView crest) { this.crest=crest; } public void run() { crest.letter.setVisibility(View.GONE); } }
