/*
 * Click handler for one bottom tab cell that forwards the cell's position to the tab listener.
 */
package com.talberen.maak;

import android.view.View;

    /**
     * index is the cell's position in BottomNav's labels, 0 to 4, and a null listener ignores the
     * tap.
     */
    class BottomNavTap implements View.OnClickListener { private final ThemeKit.BottomNav nav; private final ThemeKit.BottomNav.Listener listener; private final int index; BottomNavTap(ThemeKit.BottomNav nav, ThemeKit.BottomNav.Listener listener, int index) { this.nav=nav; this.listener=listener; this.index=index; } public void onClick(View view) { if (listener != null) listener.onTab(index); } }
