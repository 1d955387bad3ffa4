package com.talberen.maak;

import android.content.Context;
import android.view.View;

    /**
     * The background is rebuilt on every focus change; only one box argument depends on focus.
     */
    class ThemeKit$Field$2 implements View.OnFocusChangeListener { private final ThemeKit.Field field; private final Context ctx; ThemeKit$Field$2(ThemeKit.Field field, Context ctx) { this.field=field; this.ctx=ctx; } public void onFocusChange(View view, boolean hasFocus) { field.setBackground(ThemeKit.box(ctx, -15524816, 16, hasFocus?-16718218:-14932936, 1)); } }
