package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HomeActivity and its home screen, against the sports API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String LIVE_HOME = "سموحة", LATER_HOME = "الإسماعيلي"; // 1016 (live) and 1017
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() {
        TimeZone.setDefault(zone);
        TestUtil.resetStatics();
    }

    private static Instant kickoff(int gameId) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL("https://webws.365scores.com/web/game/?gameId=" + gameId).openConnection();
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"startTime\":\"([^\"]+)\"").matcher(body);
        assertTrue(m.find());
        return OffsetDateTime.parse(m.group(1)).toInstant();
    }

    /**
     * The data set puts 1016 half an hour before the stand-in's start and 1017 150 minutes after it, so near
     * midnight one of them falls on another day. The device is placed in the first zone (6-7 hours from the one
     * before it) whose today holds all the games: one of two always does.
     */
    private static TimeZone zoneWithToday(String[] zones, int... games) throws IOException {
        Instant now = Instant.now();
        for (String id : zones) {
            ZoneId z = ZoneId.of(id);
            boolean all = true;
            for (int g : games) all &= kickoff(g).atZone(z).toLocalDate().equals(now.atZone(z).toLocalDate());
            if (all) return TimeZone.getTimeZone(id);
        }
        throw new AssertionError("no zone holds the games today");
    }

    private static Activity home(TimeZone tz) {
        TimeZone.setDefault(tz);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Home, once both of today's games are listed. */
    private static Activity homeWithTodaysGames() throws IOException {
        Activity a = home(zoneWithToday(new String[]{"Africa/Cairo", "Asia/Tokyo"}, 1016, 1017));
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, LIVE_HOME) && TestUtil.shows(a, LATER_HOME), 10000));
        return a;
    }

    private static boolean before(Activity a, String first, String second) {
        String all = TestUtil.textOf(TestUtil.root(a));
        return all.indexOf(first) < all.indexOf(second);
    }

    private static View rowOf(Activity a, String team) {
        View v = TestUtil.findText(TestUtil.root(a), team);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    @Test public void listsTodaysGamesByKickoffAndATapOpensThatGame() throws IOException {
        Activity a = homeWithTodaysGames();
        assertTrue(before(a, LIVE_HOME, LATER_HOME));
        View live = rowOf(a, LIVE_HOME);
        assertTrue(TestUtil.textOf(live).contains("مباشر"));
        live.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.talberen.maak.MatchdetailsActivity", next.getComponent().getClassName());
        assertEquals("1016", next.getStringExtra("matchId"));
    }

    @Test public void importancePutsTheBiggerTeamsFirst() throws IOException {
        // 1017 (الإسماعيلي 420 + الزمالك 780) outranks 1016 (سموحة 300 + الأهلي 800) though it kicks off later.
        TestUtil.prefs("talberen_prefs").edit().putString("order", "importance").commit();
        Activity a = homeWithTodaysGames();
        assertTrue(before(a, LATER_HOME, LIVE_HOME));
    }

    @Test public void favouriteTeamsLatestResultShowsWhenSwitchedOn() {
        TestUtil.prefs("talberen_prefs").edit().putBoolean("favResults", true).commit();
        TestUtil.prefs("talberen_fav").edit().putString("t_101", "{\"id\":101,\"name\":\"الأهلي\"}").commit();
        Activity a = home(TimeZone.getTimeZone("Africa/Cairo"));
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, "نتايج فرقك المفضلة"), 10000));
        // The card follows its heading: الأهلي's last finished game is 1013, الأهلي 2-1 الزمالك (1016 is live).
        View head = (View) TestUtil.findText(TestUtil.root(a), "نتايج فرقك المفضلة").getParent();
        ViewGroup body = (ViewGroup) head.getParent();
        String card = TestUtil.textOf(body.getChildAt(body.indexOfChild(head) + 1));
        assertTrue(card, card.contains("الزمالك") && card.contains("٢ - ١") && card.contains("انتهت"));
    }

    @Test public void eachHeaderEntryOpensItsScreenAndBackReturnsHome() {
        Activity a = home(TimeZone.getTimeZone("Africa/Cairo"));
        String[][] entries = {{"بحث", "جرّب تدوّر على"}, {"الإشعارات", "تعليم الكل كمقروء"},
                {"البطولة", "بطولة التوقعات"}, {"حسابي", "لسه مسجلتش دخول"}};
        for (String[] e : entries) {
            assertTrue(e[0], TestUtil.clickText(TestUtil.root(a), e[0]));
            assertTrue(e[1], TestUtil.waitUntil(() -> TestUtil.shows(a, e[1]), 10000));
            TestUtil.root(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            TestUtil.root(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(e[0], TestUtil.waitUntil(() -> TestUtil.shows(a, "ماتشات النهاردة") && !TestUtil.shows(a, e[1]), 10000));
        }
    }

    @Test public void aRefusedFeedShowsRetryWhichLoadsOnceTheNetworkIsBack() throws IOException {
        // Zones that no other test uses keep the day's request out of the screens' 45 s cache (a cached body
        // would hide the failure); the live game is today in one of them.
        TimeZone tz = zoneWithToday(new String[]{"America/Sao_Paulo", "Asia/Dubai"}, 1016);
        // The network refuses every request.
        TestUtil.watchNetwork(u -> false);
        Activity a = home(tz);
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, "حاول تاني"), 10000));
        assertTrue(TestUtil.shows(a, "مش قادر أجيب الماتشات"));

        ProxySelector.setDefault(TestUtil.DIRECT);
        assertTrue(TestUtil.clickText(TestUtil.root(a), "حاول تاني"));
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, LIVE_HOME), 10000));
        assertTrue(TestUtil.textOf(rowOf(a, LIVE_HOME)).contains("مباشر"));
        assertFalse(TestUtil.shows(a, "مش قادر أجيب الماتشات"));
    }
}
