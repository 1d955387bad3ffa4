/*
 * Eye-icon click handler that flips a password Field between shown and hidden text.
 */
package com.talberen.maak;

import android.content.Context;
import android.text.InputType;
import android.view.View;

    /**
     * The cursor end is read before setInputType and restored after it, the typeface is set again
     * after the input type change, and the eye becomes type 3 when shown and 4 when hidden.
     */
    class PasswordToggle implements View.OnClickListener { private final ThemeKit.Field field; private final Context ctx; PasswordToggle(ThemeKit.Field field, Context ctx) { this.field=field; this.ctx=ctx; } public void onClick(View view) { field.shown=!field.shown; int selectionEnd = field.edit.getSelectionEnd(); field.edit.setInputType(InputType.TYPE_CLASS_TEXT|(field.shown?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD)); field.edit.setTypeface(ThemeKit.font(ctx, false)); if (selectionEnd >= 0) field.edit.setSelection(selectionEnd); field.eye.setType(field.shown?3:4); } }
