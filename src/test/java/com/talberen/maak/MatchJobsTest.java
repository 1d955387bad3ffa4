/*
 * Exercises match-related features through the screens. signUp, match and home open or prepare
 * screens, tap and waitFor drive and poll the UI, and get and put reach the database paths the app
 * uses (picks/, board/, tournament/entries/) so each test can check what was stored. weekKey
 * rebuilds the leaderboard's week key, letting scoring tests seed current-week entries and count
 * rivals. watchNetwork lets a test allow or refuse requests by URL, which one test uses to cut the
 * database off partway through scoring. The talberen_fav and talberen_notif preference files hold
 * favourites and the read time.
 */
package com.talberen.maak;

import static com.talberen.maak.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Picks, favourites, the share card, leaderboard scoring and favourite-team notifications (stand-ins: data set games 1013 finished 2-1, 1016 live, 1017 upcoming). */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
    @Before public void before() { resetStatics(); }
    @After public void after() { resetStatics(); }

    @Test public void pickIsSavedBeforeKickoffAndLockedOnceStarted() {
        String uid = signUp("سارة");
        Activity a = match("1017");
        tap(a, "توقع");
        // The card's button label carries a shadda that the tab label lacks, so exact matching
        // tells the card's button apart from the tab just tapped.
        waitFor("pick card", () -> exact(root(a), "توقّع") != null);
        clickText(root(a), "+");                      // home 1 -> 2; away stays 1
        tap(a, "توقّع");
        waitFor(a, "تم تسجيل توقعك");
        assertTrue(shows(a, "توقعك الحالي ٢ - ١"));
        JSONObject pick = get("picks/" + uid + "/1017");
        assertEquals(2, pick.optInt("h"));
        assertEquals(1, pick.optInt("a"));
        assertFalse(pick.optBoolean("scored"));
        // For the upcoming game, the stored t is later than now and scored starts false.
        assertTrue(pick.optLong("t") > System.currentTimeMillis());
        // The tournament entry is a separate write from the pick, so the test polls for it instead
        // of reading it at once.
        waitFor("entry", () -> get("tournament/entries/1017/" + uid) != null);
        assertEquals(2, get("tournament/entries/1017/" + uid).optInt("h"));

        Activity live = match("1016");                // live: the pick is closed
        tap(live, "توقع");
        waitFor(live, "التوقع اتقفل");
        // For the live game, the closed message replaces the pick card, so the card's button must
        // be absent.
        assertNull(exact(root(live), "توقّع"));
    }

    @Test public void heartStoresMatchFavoritesListsAndRemovesIt() {
        signUp("نادر");
        Activity m = match("1013");
        waitFor(m, "الزمالك");
        // On the match page, glyph button 2 is the heart. It stores a flag m_<id> and a
        // description md_<id> that contains the team names.
        glyphButton(m, 2).performClick();
        assertTrue(prefs("talberen_fav").getBoolean("m_1013", false));
        assertTrue(prefs("talberen_fav").getString("md_1013", "").contains("الأهلي"));

        Activity a = home();
        tap(a, "حسابي");
        tap(a, "المفضلة");
        waitFor("favourites", () -> shows(a, "الماتشات المفضلة") && shows(a, "٢ - ١"));
        ((View) views(root(a), "Heart").get(0).getParent()).performClick();
        waitFor(a, "لسه مفيش حاجة في المفضلة");
        assertFalse(prefs("talberen_fav").contains("m_1013"));
        assertFalse(prefs("talberen_fav").contains("md_1013"));
    }

    @Test public void shareCardStartsTheChooserWithTheImage() {
        Activity a = match("1013");
        waitFor(a, "الزمالك");
        glyphButton(a, 1).performClick();
        // The share image is rendered before the chooser starts, so the test allows up to 30
        // seconds for a started activity.
        assertTrue(waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 30000));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talberen.maak.fileprovider", img.getAuthority());
        // The PNG left in the cache directory must exceed 1000 bytes, which rules out an empty
        // file.
        assertTrue(new java.io.File(a.getCacheDir(), "talberen-share.png").length() > 1000);
    }

    /** The board's week key: the latest Saturday in the device zone, yyyyMMdd. */
    static String weekKey() { return weekKey(System.currentTimeMillis()); }

    static String weekKey(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Calendar numbers Sunday 1 to Saturday 7, so DAY_OF_WEEK % 7 is the number of days since
        // Saturday. A Wednesday (4) steps back 4 days, a Sunday (1) steps back 1, and a Saturday
        // (7) stays put.
        c.add(Calendar.DAY_OF_YEAR, -(c.get(Calendar.DAY_OF_WEEK) % 7));
        // Packs year, 1-based month and day into one eight-digit number. Calendar.MONTH is
        // 0-based, hence the +1, and months and days below ten get their leading zero from the
        // multiplication.
        return String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
    }

    @Test public void finishedPicksAreScoredAndTheWeekIsRanked() throws Exception {
        String uid = signUp("هدى");
        // A time 151 minutes back puts the games' kick-off in the past, so they are eligible for
        // scoring.
        long t = System.currentTimeMillis() - 151 * 60000L;
        // The picks count in this week's board only while their kick-off is in this week too: in
        // the first hours of a Saturday the device takes a zone where it still is.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Honolulu is tried first; Tokyo is set only if the two keys still differ after that.
        for (String z : new String[]{"Pacific/Honolulu", "Asia/Tokyo"})
            if (!weekKey(t).equals(weekKey())) java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(z));
        // The finally restores the original default zone even when an assertion fails, so later
        // tests don't inherit the switched zone.
        try { scoreAndRank(uid, t); } finally { java.util.TimeZone.setDefault(zone); }
    }

    private void scoreAndRank(String uid, long t) throws Exception {
        // The nanoTime tag makes the seeded board keys and names unique to this run, so leftovers
        // from earlier runs in the same database are never matched.
        String tag = "" + System.nanoTime();
        // 1013 ended 2-1, 1007 ended 1-1, 1004 ended 0-2.
        put("picks/" + uid, "{'1013':{h:2,a:1,t:" + t + ",hn:'الأهلي',an:'الزمالك',scored:false,pts:0},"
                + "'1007':{h:0,a:0,t:" + t + ",scored:false,pts:0},'1004':{h:1,a:0,t:" + t + ",scored:false,pts:0}}");
        put("board/rival" + tag, "{name:'منافس" + tag + "',wk:'" + weekKey() + "',w:9}");
        put("board/old" + tag, "{name:'قديم" + tag + "',wk:'20000101',w:50}");
        Activity a = Robolectric.buildActivity(PredictionsActivity.class).setup().get();
        assertTrue(waitUntil(() -> shows(a, "(أنت)"), 20000));
        JSONObject p = get("picks/" + uid);
        // Scoring trace: 1013 picked 2-1 and ended 2-1 gives an exact score worth 5. 1007 picked
        // 0-0 and ended 1-1 gets the draw right for 2. 1004 picked 1-0 against 0-2 gives 0, yet it
        // is still marked scored.
        assertEquals(5, p.getJSONObject("1013").getInt("pts"));
        assertEquals(2, p.getJSONObject("1007").getInt("pts"));
        assertEquals(0, p.getJSONObject("1004").getInt("pts"));
        assertTrue(p.getJSONObject("1004").getBoolean("scored"));
        // The week total w is 5 + 2 + 0 = 7.
        assertEquals(7, get("board/" + uid).getInt("w"));
        assertTrue(shows(a, "منافس" + tag));
        // The old entry's week key isn't this week's, so it stays off the board even though its 50
        // points are higher.
        assertFalse(shows(a, "قديم" + tag));
        // My place: one more than the users with more points this week.
        JSONObject board = get("board");
        int above = 0;
        for (java.util.Iterator<String> it = board.keys(); it.hasNext(); ) {
            JSONObject e = board.optJSONObject(it.next());
            // This is the same filter the board applies: entries of this week with more than 7
            // points. The seeded rival with 9 always counts, so the place is at least #2.
            if (e != null && weekKey().equals(e.optString("wk")) && e.optInt("w") > 7) above++;
        }
        // Shown places use Arabic-Indic digits, so the expected number goes through the same
        // ThemeKit.arNum conversion.
        assertEquals("#" + ThemeKit.arNum(above + 1), stat(a, "مركزك"));
        assertEquals("٧", stat(a, "نقطك"));
        // The +5 label is the exact-score pick's points shown beside it.
        assertNotNull(exact(root(a), "+٥"));
    }

    @Test public void pointsWrittenJustBeforeTheNetworkDropsAreNotAddedAgain() throws Exception {
        String uid = signUp("رامي");
        long t = System.currentTimeMillis() - 151 * 60000L;
        put("picks/" + uid, "{'1013':{h:2,a:1,t:" + t + ",scored:false,pts:0}}");   // 1013 ended 2-1: 5 points
        // The database answers up to my board's read and one write after it; then the network drops.
        int[] afterBoard = {-1};
        watchNetwork(u -> {
            if (!u.getPath().endsWith(".json")) return true;
            synchronized (afterBoard) {
                // Trace: the board read sets the counter to 0 and passes, the next .json request
                // sees 0 < 1 and passes, and every later one sees 1 or more and is refused.
                // Non-.json requests always pass. The lock guards the counter because requests can
                // run on several threads.
                if (afterBoard[0] < 0 && u.getPath().equals("/board/" + uid + ".json")) afterBoard[0] = 0;
                else if (afterBoard[0] >= 0) return afterBoard[0]++ < 1;
            }
            return true;
        });
        Activity a = Robolectric.buildActivity(PredictionsActivity.class).setup().get();
        waitFor(a, "مش قادر أجيب الترتيب");
        // The route goes back to direct so the checks and the second screen can reach the database
        // again.
        java.net.ProxySelector.setDefault(DIRECT);
        // The 5 points were written before the drop, although the pick was never marked scored.
        assertEquals(5, get("board/" + uid).getInt("s"));

        Activity b = Robolectric.buildActivity(PredictionsActivity.class).setup().get();
        assertTrue(waitUntil(() -> shows(b, "(أنت)"), 20000));
        // Opening the screen again must leave s at 5, not 10: points already on the board aren't
        // added a second time, and the pick is now marked scored.
        assertEquals(5, get("board/" + uid).getInt("s"));
        assertTrue(get("picks/" + uid).getJSONObject("1013").getBoolean("scored"));
    }

    /** The value shown above a label of the leaderboard's own strip. */
    private static String stat(Activity a, String label) {
        // In the leaderboard strip, a stat's value is the first child of the label's parent.
        return ((TextView) ((ViewGroup) exact(root(a), label).getParent()).getChildAt(0)).getText().toString();
    }

    @Test public void favouriteTeamMatchWithin24HoursShowsOpensAndMarksRead() {
        signUp("منى");
        // The favourite team is stored as a JSON string under t_<id>, which is what the
        // notifications screen reads to pick that team's matches.
        prefs("talberen_fav").edit().putString("t_105", "{\"id\":105,\"name\":\"الإسماعيلي\"}").commit();
        Activity a = home();
        tap(a, "الإشعارات");
        waitFor(a, "ماتشات فرقك المفضلة");
        assertTrue(shows(a, "الإسماعيلي × الزمالك"));
        long before = System.currentTimeMillis();
        tap(a, "تعليم الكل كمقروء");
        // Marking all as read stores the current time as readAt, so it can't be earlier than the
        // time taken just before the tap.
        assertTrue(prefs("talberen_notif").getLong("readAt", 0) >= before);
        assertTrue(clickText(root(a), "الإسماعيلي × الزمالك"));
        waitFor("match page", () -> exact(root(a), "توقع") != null && exact(root(a), "تشكيل") != null);
    }
}
