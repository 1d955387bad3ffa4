package com.talberen.maak;

import android.view.View;

    /**
     * Hides the letter view entirely, so it no longer takes layout space.
     */
    class ThemeKit$CrestView$1 implements Runnable { private final ThemeKit.CrestView crest; ThemeKit$CrestView$1(ThemeKit.CrestView crest) { this.crest=crest; } public void run() { crest.letter.setVisibility(View.GONE); } }
