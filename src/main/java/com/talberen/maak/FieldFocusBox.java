/*
 * Redraws a Field's rounded box when focus changes: the same fill and 16dp radius, with a green
 * border while focused and the dim one otherwise.
 */
package com.talberen.maak;

import android.content.Context;
import android.view.View;

    class FieldFocusBox implements View.OnFocusChangeListener { private final ThemeKit.Field field; private final Context ctx; FieldFocusBox(ThemeKit.Field field, Context ctx) { this.field=field; this.ctx=ctx; } public void onFocusChange(View view, boolean hasFocus) { field.setBackground(ThemeKit.box(ctx, 0xFF131C30, 16, hasFocus?0xFF00E676:0xFF1C2438, 1)); } }
