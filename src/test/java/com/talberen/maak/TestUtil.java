package com.talberen.maak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import java.util.function.BooleanSupplier;

/** Waits on the main looper and reads or taps the views that the screens build in code. */
final class TestUtil {
    private TestUtil() {}

    /**
     * FirebaseApp keeps its apps in a static map that outlives a test, and FileProvider its roots,
     * which name the cache folder of the test that shared first.
     */
    static void resetStatics() {
        FirebaseApp.clearInstancesForTest();
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout. A condition that
     * already holds returns at once, so text typed just before is not lost to a redraw.
     */
    static boolean waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (cond.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Every text shown in the subtree (visible views only), one per line. */
    static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first visible TextView whose text contains the given words, or null. */
    static TextView findText(View v, String part) { return find(v, part, false); }

    private static TextView find(View v, String part, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (exact ? s.equals(part) : s.contains(part)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), part, exact);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the text's view, or its nearest clickable ancestor; false when the text is not shown. */
    static boolean clickText(View root, String part) { return click(findText(root, part)); }

    /** Taps the view whose whole text is the label (or its nearest clickable ancestor). */
    static boolean clickLabel(View root, String label) { return click(find(root, label, true)); }

    private static boolean click(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) return false;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The visible text fields of the subtree, in layout order. */
    static java.util.List<EditText> edits(View v) {
        java.util.List<EditText> out = new java.util.ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(edits(g.getChildAt(i)));
        }
        return out;
    }

    static boolean shows(Activity a, String part) { return findText(root(a), part) != null; }
}
