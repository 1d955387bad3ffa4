package com.talberen.maak;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Waits on the main looper, reads or taps the views that the screens build in code, opens the
 * app's activities and reads or writes the database stand-in through FirebaseRest.
 */
final class TestUtil {
    private TestUtil() {}

    static final long T = 15000;

    static final ProxySelector DIRECT = ProxySelector.getDefault();

    /**
     * FirebaseApp keeps its apps in a static map that outlives a test, and FileProvider its roots,
     * which name the cache folder of the test that shared first.
     */
    static void resetStatics() {
        FirebaseApp.clearInstancesForTest();
        ProxySelector.setDefault(DIRECT);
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

    /**
     * Shows each request's address to `pass` on the thread that makes the request, before it
     * connects; false refuses that request as a dropped network does. resetStatics ends it.
     */
    static void watchNetwork(Predicate<URI> pass) throws IOException {
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return pass.test(uri) ? DIRECT.select(uri) : List.of(dead); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    static void waitFor(String what, BooleanSupplier cond) { assertTrue("waiting for " + what, waitUntil(cond, T)); }

    static void waitFor(Activity a, String text) { waitFor(text, () -> shows(a, text)); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    static Activity home() { return Robolectric.buildActivity(HomeActivity.class).setup().get(); }

    /** The match page as the app opens it: MatchdetailsActivity with the matchId extra. */
    static Activity match(String id) {
        Intent i = new Intent(app(), MatchdetailsActivity.class).putExtra("matchId", id);
        return Robolectric.buildActivity(MatchdetailsActivity.class, i).setup().get();
    }

    /** Runs one FirebaseRest call and returns {ok, result, error} once it has answered. */
    static Object[] call(Consumer<ThemeKit.Callback> go) {
        Object[] r = new Object[3];
        go.accept((ok, res, err) -> { r[1] = res; r[2] = err; r[0] = ok; });
        waitFor("reply", () -> r[0] != null);
        return r;
    }

    static JSONObject get(String path) {
        Object[] r = call(cb -> ThemeKit.FirebaseRest.dbGet(app(), path, cb));
        assertEquals((String) r[2], Boolean.TRUE, r[0]);
        return (JSONObject) r[1];
    }

    static void put(String path, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        assertEquals(Boolean.TRUE, call(cb -> ThemeKit.FirebaseRest.dbSet(app(), path, o, cb))[0]);
    }

    /** Signs up through FirebaseRest, or signs in when the account exists; returns the uid. */
    static String signIn(String email, String name) {
        Object[] r = call(cb -> ThemeKit.FirebaseRest.signUp(app(), email, "secret123", name, cb));
        if (r[0] != Boolean.TRUE) r = call(cb -> ThemeKit.FirebaseRest.signIn(app(), email, "secret123", cb));
        assertEquals((String) r[2], Boolean.TRUE, r[0]);
        return ThemeKit.FirebaseRest.uid(app());
    }

    /** A new account; its email is ThemeKit.FirebaseRest.email. */
    static String signUp(String name) { return signIn("u" + System.nanoTime() + "@mail.example", name); }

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

    /** The first visible TextView whose whole text is s (labels also appear inside longer texts), or null. */
    static TextView exact(View v, String s) { return find(v, s, true); }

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
    static boolean clickLabel(View root, String label) { return click(exact(root, label)); }

    /** Waits until the label is shown whole, taps it and lets the screen answer. */
    static void tap(Activity a, String label) {
        waitFor(label, () -> exact(root(a), label) != null);
        click(exact(root(a), label));
        waitUntil(() -> false, 50);
    }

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

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The views of the subtree whose class has the given simple name, in layout order. */
    static List<View> views(View v, String cls) {
        List<View> out = new ArrayList<>();
        if (v.getClass().getSimpleName().equals(cls)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(views(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    /** The match page header's drawn buttons: 0 back, 1 share, 2 heart. */
    static View glyphButton(Activity a, int i) { return (View) views(root(a), "Glyph").get(i).getParent(); }

    /** The view that follows a section title's header (the header being `up` levels above the title). */
    static View sectionAfter(View root, String title, int up) {
        View head = exact(root, title);
        assertNotNull(title, head);
        for (int i = 0; i < up; i++) head = (View) head.getParent();
        ViewGroup list = (ViewGroup) head.getParent();
        return list.getChildAt(list.indexOfChild(head) + 1);
    }

    /** A number written in Arabic-Indic digits. */
    static int arabicNumber(String s) {
        int n = 0;
        for (char c : s.toCharArray()) n = n * 10 + (c - '\u0660');
        return n;
    }
}
