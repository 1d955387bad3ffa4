package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The match details and standings screens against the sports web API stand-in
 * (data set ids: 1013 الأهلي 2-1 الزمالك finished, 1016 سموحة v الأهلي live, 1001 their earlier meeting).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchStandingsTest {
    private static final List<String> LEAGUE_552 =
            Arrays.asList("الأهلي", "الزمالك", "بيراميدز", "المصري البورسعيدي", "الإسماعيلي", "سموحة");

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() { TestUtil.resetStatics(); }

    private static Activity standings() {
        return Robolectric.buildActivity(StandingsActivity.class).setup().get();
    }

    /** The texts of the view holding the first TextView whose whole text is the given one. */
    private static String around(View v, String exact, int levels) {
        TextView t = TestUtil.exact(v, exact);
        assertNotNull("not shown: " + exact, t);
        View p = t;
        for (int i = 0; i < levels; i++) p = (View) p.getParent();
        return TestUtil.textOf(p);
    }

    private static String ar(int n) { return ThemeKit.arNum(n); }

    @Test public void finishedGameShowsItsScoreAndScorers() {
        Activity a = TestUtil.match("1013");
        TestUtil.waitFor(a, "انتهت");
        View root = TestUtil.root(a);
        // The hero: home goals, dash, away goals; the header names the league (after the comma) and the round.
        assertEquals(ar(2) + "\n-\n" + ar(1) + "\n", around(root, "-", 1));
        assertTrue(TestUtil.shows(a, "الأهلي") && TestUtil.shows(a, "الزمالك"));
        assertTrue(TestUtil.shows(a, "الدوري المصري") && TestUtil.shows(a, "الجولة " + ar(5)));
        // The crest asks the image host for the team's logo; the host has none, so its letter stays.
        ThemeKit.CrestView crest = TestUtil.find(root, ThemeKit.CrestView.class);
        assertEquals("ا", crest.letter.getText().toString());
        assertTrue(String.valueOf(TestUtil.find(crest, android.widget.ImageView.class).getTag())
                .matches("https://imagecache\\.365scores\\.com/.*/Competitors/101"));
        // The events tab: the three scorers at their minutes, each with the assist.
        String events = TestUtil.textOf(root);
        assertTrue(events, events.contains("قنديل\nصناعة: سليمان\n\u202a" + ar(11) + "'\u202c"));
        assertTrue(events, events.contains("زكريا\nصناعة: الجزيري\n"));
        assertTrue(events, events.contains("الشامي\nصناعة: قنديل\n\u202a" + ar(87) + "'\u202c"));
        assertTrue(events.contains("كارت أصفر"));
    }

    @Test public void liveGameShowsTheMinuteAndTheScoreSoFar() {
        Activity a = TestUtil.match("1016");
        TestUtil.waitFor(a, "\u25cf  د ");
        View root = TestUtil.root(a);
        String pill = TestUtil.findText(root, "\u25cf  د ").getText().toString();
        int minute = TestUtil.arabicNumber(pill.substring(pill.indexOf("د ") + 2));
        assertTrue(pill, minute >= 31 && minute <= 90);
        // Goals of the data set: الأهلي (away) at 12 and 67, سموحة at 52; only those up to the minute count.
        int home = minute >= 52 ? 1 : 0, away = (minute >= 12 ? 1 : 0) + (minute >= 67 ? 1 : 0);
        assertEquals(ar(home) + "\n-\n" + ar(away) + "\n", around(root, "-", 1));
        assertFalse(TestUtil.shows(a, "انتهت"));
        assertTrue(TestUtil.shows(a, "صناعة: حمدي"));
        assertEquals(minute >= 52, TestUtil.shows(a, "صناعة: الديب"));
    }

    @Test public void liveGameClosedBeforeItsAnswerArrivesIsNotAskedForAgain() throws Exception {
        TestUtil.prefs("talberen_fav").edit().putString("t_106", "{\"id\":106,\"name\":\"سموحة\"}").commit();
        Activity a = TestUtil.home();
        TestUtil.tap(a, "الإشعارات");
        TestUtil.waitFor(a, "سموحة × الأهلي");
        AtomicInteger asks = new AtomicInteger();
        TestUtil.watchNetwork(u -> {
            if (u.getPath().endsWith("/game/") && u.getQuery().contains("gameId=1016")) asks.incrementAndGet();
            return true;
        });
        View row = TestUtil.findText(TestUtil.root(a), "سموحة × الأهلي");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();                          // the live game opens over the list and asks for itself
        TestUtil.glyphButton(a, 0).performClick();   // and is closed before the answer is in
        TestUtil.waitUntil(() -> false, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));   // a live game's refresh would be due
        TestUtil.waitUntil(() -> false, 1000);
        assertEquals(1, asks.get());
        assertTrue(TestUtil.shows(a, "سموحة × الأهلي"));
    }

    @Test public void lineupTabShowsFormationStartersAndBench() {
        Activity a = TestUtil.match("1013");
        TestUtil.waitFor(a, "انتهت");
        assertTrue(TestUtil.clickText(TestUtil.root(a), "تشكيل"));
        TestUtil.waitFor(a, "البدلاء");
        View root = TestUtil.root(a);
        assertTrue(TestUtil.shows(a, "الأهلي  \u2022  " + ar(4) + "-" + ar(3) + "-" + ar(3)));
        assertNotNull(TestUtil.exact(root, "قنديل"));       // a starter of الأهلي on the pitch
        assertNotNull(TestUtil.exact(root, "الجزيري"));     // and one of الزمالك
        assertNotNull(TestUtil.exact(root, ar(19) + "  عزت"));   // the benches with shirt numbers
        assertNotNull(TestUtil.exact(root, ar(30) + "  البنا"));
    }

    @Test public void meetingsTabShowsTheEarlierMeeting() {
        Activity a = TestUtil.match("1016");
        TestUtil.waitFor(a, "\u25cf  د ");
        assertTrue(TestUtil.clickText(TestUtil.root(a), "مواجهات"));
        TestUtil.waitFor(a, "آخر المواجهات");
        View root = TestUtil.root(a);
        // 1001: الأهلي 3-0 سموحة, counted for this game's home side سموحة as one loss.
        assertEquals("الأهلي\n" + ar(3) + " - " + ar(0) + "\nسموحة\n", around(root, ar(3) + " - " + ar(0), 1));
        assertEquals(ar(0) + "\nسموحة\n" + ar(0) + "\nتعادل\n" + ar(1) + "\nالأهلي\n", around(root, "تعادل", 2));
        assertTrue(TestUtil.shows(a, "الدوري المصري"));
    }

    @Test public void unknownGameShowsTheFailureText() {
        Activity a = TestUtil.match("424242");
        TestUtil.waitFor(a, "مش قادر أفتح الماتش");
        assertTrue(TestUtil.shows(a, "اتأكد من الإنترنت وجرّب تاني"));
        assertTrue(TestUtil.shows(a, "حاول تاني"));
    }

    @Test public void leagueTableFollowsTheFinishedGames() {
        Activity a = standings();
        TestUtil.waitFor(a, "سموحة");
        View root = TestUtil.root(a);
        List<String> order = new ArrayList<>();
        for (String line : TestUtil.textOf(root).split("\n")) if (LEAGUE_552.contains(line)) order.add(line);
        assertEquals(LEAGUE_552, order);
        // الأهلي: 5 played, 4 won, 1 drawn, 10 for, 3 against.
        assertEquals("الأهلي\nله " + ar(10) + " · عليه " + ar(3) + "\n", around(root, "الأهلي", 1));
        assertEquals(ar(13) + "\n" + ar(5) + "\n" + ar(4) + "\n" + ar(1) + "\n" + ar(0) + "\n" + ar(7) + "\n",
                around(root, "الأهلي", 2).split("عليه " + ar(3) + "\n")[1]);
        assertTrue(TestUtil.shows(a, "الهبوط"));
    }

    @Test public void cupChipShowsTheBracket() {
        Activity a = standings();
        TestUtil.waitFor(a, "سموحة");
        assertTrue(TestUtil.clickText(TestUtil.root(a), "أبطال أوروبا"));
        TestUtil.waitFor(a, "نصف النهائي " + ar(1));
        View root = TestUtil.root(a);
        assertTrue(TestUtil.shows(a, "نصف النهائي " + ar(2)));
        assertNotNull(TestUtil.exact(root, "النهائي"));
        assertFalse(TestUtil.shows(a, "سموحة"));
        // Semi-final 1 in playing order: ريال مدريد 2-1 at home, then 0-2 at ليفربول.
        assertTrue(around(root, "ريال مدريد", 1).endsWith("ريال مدريد\n" + ar(2) + "\n" + ar(0) + "\n"));
        assertTrue(around(root, "ليفربول", 1).endsWith("ليفربول\n" + ar(1) + "\n" + ar(2) + "\n"));
        assertTrue(TestUtil.shows(a, "مانشستر سيتي") && TestUtil.shows(a, "بايرن ميونخ"));
        // A chip whose competition the data set lacks: the screen's own empty state, not the network error.
        assertTrue(TestUtil.clickText(root, "الإسباني"));
        TestUtil.waitFor(a, "مفيش جدول للبطولة دي");
        assertFalse(TestUtil.shows(a, "مش قادر أجيب الترتيب"));
    }

    @Test public void cupWithAGroupStageShowsItsGroupTablesAndItsBracket() {
        Activity a = standings();
        TestUtil.waitFor(a, "سموحة");
        assertTrue(TestUtil.clickText(TestUtil.root(a), "أبطال أفريقيا"));
        TestUtil.waitFor(a, "الشبكة");
        assertTrue(TestUtil.clickLabel(TestUtil.root(a), "المجموعات"));
        TestUtil.waitFor(a, "المجموعة ب");
        // Group A from its games: بيراميدز and الإسماعيلي on 4 points, بيراميدز ahead on goal difference.
        String all = TestUtil.textOf(TestUtil.root(a));
        List<String> order = new ArrayList<>();
        for (String line : all.substring(all.indexOf("المجموعة أ"), all.indexOf("المجموعة ب")).split("\n"))
            if (LEAGUE_552.contains(line)) order.add(line);
        assertEquals(Arrays.asList("بيراميدز", "الإسماعيلي", "الأهلي"), order);
        assertTrue(TestUtil.clickLabel(TestUtil.root(a), "الشبكة"));
        TestUtil.waitFor(a, "نصف النهائي " + ar(2));
        // Semi-final 1: بيراميدز 2-1 الزمالك; the final is still to come.
        View root = TestUtil.root(a);
        assertTrue(around(root, "بيراميدز", 1).endsWith("بيراميدز\n" + ar(2) + "\n"));
        assertTrue(around(root, "الزمالك", 1).endsWith("الزمالك\n" + ar(1) + "\n"));
        assertNotNull(TestUtil.exact(root, "النهائي"));
        assertFalse(TestUtil.shows(a, "المجموعة أ"));
    }

    @Test public void pullAsksAgain() {
        Activity a = standings();
        TestUtil.waitFor(a, "سموحة");
        ThemeKit.PullLayout pull = TestUtil.find(TestUtil.root(a), ThemeKit.PullLayout.class);
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        int[] ys = {40, 90, 200, 400, 400};
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, acts[i], x, ys[i], 0);
            pull.dispatchTouchEvent(e);
            e.recycle();
        }
        // The table loaded a moment ago is still fresh, yet the pull fetches again: the note stays
        // until the answers are in.
        assertTrue(TestUtil.shows(a, "جاري التحديث..."));
        assertTrue(TestUtil.waitUntil(() -> !TestUtil.shows(a, "جاري التحديث..."), 10000));
        assertTrue(TestUtil.shows(a, "سموحة"));
    }
}
