package com.talberen.maak;

import static com.talberen.maak.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/** Picks, favourites, the share card, leaderboard scoring and favourite-team notifications (stand-ins: data set games 1013 finished 2-1, 1016 live, 1017 upcoming). */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
    @Before public void before() { resetStatics(); }
    @After public void after() { resetStatics(); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Runs one FirebaseRest call and returns its result once the callback has said ok. */
    static Object rest(Consumer<ThemeKit.Callback> call) {
        Object[] r = new Object[2];
        call.accept((ok, v, e) -> { r[0] = ok ? "" : e; r[1] = v; });
        assertTrue(waitUntil(() -> r[0] != null, 15000));
        assertEquals("", r[0]);
        return r[1];
    }

    static String signUp(String name) {
        FirebaseApp.initializeApp(app());
        String email = "u" + System.nanoTime() + "@mail.example";
        rest(cb -> ThemeKit.FirebaseRest.signUp(app(), email, "secret1", name, cb));
        return ThemeKit.FirebaseRest.uid(app());
    }

    static void put(String path, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        rest(cb -> ThemeKit.FirebaseRest.dbSet(app(), path, o, cb));
    }

    static JSONObject get(String path) { return (JSONObject) rest(cb -> ThemeKit.FirebaseRest.dbGet(app(), path, cb)); }

    static Activity home() { return Robolectric.buildActivity(HomeActivity.class).setup().get(); }

    /** The view whose text is exactly s (tab labels also appear inside longer texts). */
    static View exact(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = exact(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    static void tap(Activity a, String s) {
        assertTrue(s, waitUntil(() -> exact(root(a), s) != null, 15000));
        View v = exact(root(a), s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        waitUntil(() -> false, 50);
    }

    static void views(View v, String cls, List<View> out) {
        if (v.getClass().getSimpleName().equals(cls)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), cls, out);
    }

    /** The header's drawn buttons of the match page: 0 back, 1 share, 2 heart. */
    static View glyphButton(Activity a, int i) {
        List<View> g = new ArrayList<>();
        views(root(a), "Glyph", g);
        return (View) g.get(i).getParent();
    }

    static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    @Test public void pickIsSavedBeforeKickoffAndLockedOnceStarted() {
        String uid = signUp("سارة");
        Activity a = home();
        MatchDetailsScreen.show(a, "1017");
        tap(a, "توقع");
        assertTrue(waitUntil(() -> exact(root(a), "توقّع") != null, 15000));
        clickText(root(a), "+");                      // home 1 -> 2; away stays 1
        tap(a, "توقّع");
        assertTrue(waitUntil(() -> shows(a, "تم تسجيل توقعك"), 15000));
        assertTrue(shows(a, "توقعك الحالي ٢ - ١"));
        JSONObject pick = get("picks/" + uid + "/1017");
        assertEquals(2, pick.optInt("h"));
        assertEquals(1, pick.optInt("a"));
        assertFalse(pick.optBoolean("scored"));
        assertTrue(pick.optLong("t") > System.currentTimeMillis());
        assertTrue(waitUntil(() -> get("tournament/entries/1017/" + uid) != null, 15000));
        assertEquals(2, get("tournament/entries/1017/" + uid).optInt("h"));

        MatchDetailsScreen.show(a, "1016");           // live: the pick is closed
        tap(a, "توقع");
        assertTrue(waitUntil(() -> shows(a, "التوقع اتقفل"), 15000));
        assertNull(exact(root(a), "توقّع"));

        rest(cb -> ThemeKit.FirebaseRest.dbSet(app(), "users/" + uid, new JSONObject(java.util.Map.of("blocked", true)), cb));
        MatchDetailsScreen.show(a, "1018");           // upcoming, but the account is blocked
        tap(a, "توقع");
        assertTrue(waitUntil(() -> shows(a, "حسابك محظور من التوقعات"), 15000));
        assertNull(exact(root(a), "توقّع"));
    }

    @Test public void heartStoresMatchFavoritesListsAndRemovesIt() {
        Activity a = home();
        MatchDetailsScreen.show(a, "1013");
        assertTrue(waitUntil(() -> shows(a, "الزمالك"), 15000));
        glyphButton(a, 2).performClick();
        assertTrue(prefs("talberen_fav").getBoolean("m_1013", false));
        assertTrue(prefs("talberen_fav").getString("md_1013", "").contains("الأهلي"));

        FavoritesScreen.show(a);
        assertTrue(waitUntil(() -> shows(a, "الماتشات المفضلة") && shows(a, "٢ - ١"), 15000));
        List<View> hearts = new ArrayList<>();
        views(root(a), "Heart", hearts);
        ((View) hearts.get(0).getParent()).performClick();
        assertTrue(waitUntil(() -> shows(a, "لسه مفيش حاجة في المفضلة"), 5000));
        assertFalse(prefs("talberen_fav").contains("m_1013"));
        assertFalse(prefs("talberen_fav").contains("md_1013"));
    }

    @Test public void shareCardStartsTheChooserWithTheImage() {
        Activity a = home();
        MatchDetailsScreen.show(a, "1013");
        assertTrue(waitUntil(() -> shows(a, "الزمالك"), 15000));
        glyphButton(a, 1).performClick();
        assertTrue(waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 30000));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talberen.maak.fileprovider", img.getAuthority());
        assertTrue(new java.io.File(a.getCacheDir(), "talberen-share.png").length() > 1000);
    }

    /** The board's week key: the latest Saturday in the device zone, yyyyMMdd. */
    static String weekKey() { return weekKey(System.currentTimeMillis()); }

    static String weekKey(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.add(Calendar.DAY_OF_YEAR, -(c.get(Calendar.DAY_OF_WEEK) % 7));
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }

    @Test public void finishedPicksAreScoredAndTheWeekIsRanked() throws Exception {
        String uid = signUp("هدى");
        long t = System.currentTimeMillis() - 151 * 60000L;
        // The picks count in this week's board only while their kick-off is in this week too: in
        // the first hours of a Saturday the device takes a zone where it still is.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        for (String z : new String[]{"Pacific/Honolulu", "Asia/Tokyo"})
            if (!weekKey(t).equals(weekKey())) java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(z));
        try { scoreAndRank(uid, t); } finally { java.util.TimeZone.setDefault(zone); }
    }

    private void scoreAndRank(String uid, long t) throws Exception {
        String tag = "" + System.nanoTime();
        // 1013 ended 2-1, 1007 ended 1-1, 1004 ended 0-2.
        put("picks/" + uid, "{'1013':{h:2,a:1,t:" + t + ",hn:'الأهلي',an:'الزمالك',scored:false,pts:0},"
                + "'1007':{h:0,a:0,t:" + t + ",scored:false,pts:0},'1004':{h:1,a:0,t:" + t + ",scored:false,pts:0}}");
        put("board/rival" + tag, "{name:'منافس" + tag + "',wk:'" + weekKey() + "',w:9}");
        put("board/old" + tag, "{name:'قديم" + tag + "',wk:'20000101',w:50}");
        Activity a = Robolectric.buildActivity(PredictionsActivity.class).setup().get();
        assertTrue(waitUntil(() -> shows(a, "(أنت)"), 20000));
        JSONObject p = get("picks/" + uid);
        assertEquals(5, p.getJSONObject("1013").getInt("pts"));
        assertEquals(2, p.getJSONObject("1007").getInt("pts"));
        assertEquals(0, p.getJSONObject("1004").getInt("pts"));
        assertTrue(p.getJSONObject("1004").getBoolean("scored"));
        assertEquals(7, get("board/" + uid).getInt("w"));
        assertTrue(shows(a, "منافس" + tag));
        assertFalse(shows(a, "قديم" + tag));
        // My place: one more than the users with more points this week.
        JSONObject board = get("board");
        int above = 0;
        for (java.util.Iterator<String> it = board.keys(); it.hasNext(); ) {
            JSONObject e = board.optJSONObject(it.next());
            if (e != null && weekKey().equals(e.optString("wk")) && e.optInt("w") > 7) above++;
        }
        assertTrue(above >= 1);
        assertNotNull(exact(root(a), "#" + ThemeKit.arNum(above + 1)));
        assertNotNull(exact(root(a), "+٥"));
    }

    @Test public void favouriteTeamMatchWithin24HoursShowsOpensAndMarksRead() {
        signUp("منى");
        prefs("talberen_fav").edit().putString("t_105", "{\"id\":105,\"name\":\"الإسماعيلي\"}").commit();
        Activity a = home();
        tap(a, "الإشعارات");
        assertTrue(waitUntil(() -> shows(a, "ماتشات فرقك المفضلة"), 20000));
        assertTrue(shows(a, "الإسماعيلي × الزمالك"));
        long before = System.currentTimeMillis();
        tap(a, "تعليم الكل كمقروء");
        assertTrue(prefs("talberen_notif").getLong("readAt", 0) >= before);
        assertTrue(clickText(root(a), "الإسماعيلي × الزمالك"));
        assertTrue(waitUntil(() -> exact(root(a), "توقع") != null && exact(root(a), "تشكيل") != null, 15000));
    }
}
