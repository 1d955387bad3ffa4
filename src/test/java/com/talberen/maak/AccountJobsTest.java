/*
 * Drives the signed-in account screens from the home screen under Robolectric: the profile, the
 * prediction tournament's join form, contact editing and standings, the settings and the about
 * page. Each test seeds database paths with put, opens Home with home(), taps visible labels, and
 * then checks what the screen shows and what was stored, through get, SharedPreferences or the
 * sign-in state. openedClass takes the next started intent off the activity's queue, so each
 * launch can be read only once. settings() is a shared route that signs up an account before it
 * opens the settings screen.
 */
package com.talberen.maak;

import static com.talberen.maak.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Profile, prediction tournament, settings and about, each opened from the home screen as a person would. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Statics are reset before and after each test, so a session or cached data from one test
     * cannot reach the next, whatever order the runner picks.
     */
    @Before public void before() { resetStatics(); }
    @After public void after() { resetStatics(); }

    /**
     * Removes the intent from the activity's started queue, so a second call sees the next launch.
     * It throws if nothing was started, because the lookup returns null.
     */
    static String openedClass(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    @Test public void profileOffersSignInShowsPicksAndPointsAndSignsOutOnSecondTap() throws Exception {
        Activity out = home();
        tap(out, "حسابي");
        assertTrue(shows(out, "لسه مسجلتش دخول"));
        tap(out, "سجّل دخول");
        assertEquals(LoginActivity.class.getName(), openedClass(out));

        String uid = signUp("كريم");
        Calendar c = Calendar.getInstance();
        // Months before August belong to the season keyed by the previous year. A clock in March
        // of year Y gives Y-1 and September gives Y, so this board row always counts as the
        // current season.
        int season = c.get(Calendar.MONTH) < Calendar.AUGUST ? c.get(Calendar.YEAR) - 1 : c.get(Calendar.YEAR);
        // Two picks, so the profile's pick count is expected to read ٢. The board row below
        // carries 12 points under the current season key.
        put("picks/" + uid, "{'1017':{h:1,a:0,t:1},'1018':{h:2,a:2,t:1}}");
        put("board/" + uid, "{name:'كريم',sk:'" + season + "',s:12}");
        Activity a = home();
        tap(a, "حسابي");
        waitFor(a, "نقط وترتيب الموسم الحالي");
        assertNotNull(exact(root(a), "٢"));
        assertNotNull(exact(root(a), "١٢"));
        // The first tap only arms sign-out and shows a confirmation prompt. The session survives
        // until the second tap, which also opens LoginActivity.
        tap(a, "تسجيل الخروج");
        assertTrue(shows(a, "دوس تاني عشان تخرج"));
        assertTrue(ThemeKit.FirebaseRest.isSignedIn(a));
        tap(a, "تسجيل الخروج");
        assertFalse(ThemeKit.FirebaseRest.isSignedIn(a));
        assertEquals(LoginActivity.class.getName(), openedClass(a));
    }

    @Test public void tournamentJoinNeedsGoodContactThenEditsItAndMyPicksShowPoints() throws Exception {
        String uid = signUp("ياسر");
        put("tournament/config", "{on:true,minPicks:3}");
        // Match 1013 is final at 2-1 and marked double, and the pick for it is exactly 2-1. Match
        // 1007 ended 1-1 against a 3-0 pick, so the picks tab is expected to show one 10-point row
        // and one 0-point row.
        put("tournament/results/1013", "{state:'final',rh:2,ra:1,double:true}");
        put("tournament/results/1007", "{state:'final',rh:1,ra:1,double:false}");
        put("picks/" + uid, "{'1013':{h:2,a:1,t:2,hn:'الأهلي',an:'الزمالك'},'1007':{h:3,a:0,t:1,hn:'الأهلي',an:'المصري'}}");
        Activity a = home();
        tap(a, "البطولة");
        // Waits for the open-tournament heading and for the loading text to disappear. Typing
        // before every read has returned would put the text into a field that a later redraw
        // replaces.
        assertTrue(waitUntil(() -> shows(a, "البطولة مفتوحة") && !shows(a, "بنجيب"), 15000));
        // A condition that never holds turns waitUntil into a 500 ms pause, which lets late
        // redraws finish before the field is filled.
        waitUntil(() -> false, 500);
        // Three digits are neither a phone number nor an @ handle, so the join is refused with the
        // toast checked below.
        edits(root(a)).get(0).setText("123");
        tap(a, "انضم دلوقتي");
        assertEquals("اكتب رقم واتساب صح أو يوزر تيليجرام يبدأ بـ @", ShadowToast.getTextOfLatestToast());
        edits(root(a)).get(0).setText("01012345678");
        tap(a, "انضم دلوقتي");
        // The edit button appears only after a completed join. The member name and the contact are
        // then checked under separate database paths.
        assertTrue(waitUntil(() -> exact(root(a), "تعديل") != null, 15000));
        assertEquals("ياسر", get("tournament/members/" + uid).getString("name"));
        assertEquals("01012345678", get("tournament/contact/" + uid).getString("v"));

        tap(a, "تعديل");
        edits(root(a)).get(0).setText("@yasser_9");
        tap(a, "حفظ");
        assertTrue(waitUntil(() -> exact(root(a), "@yasser_9") != null, 15000));
        assertEquals("@yasser_9", get("tournament/contact/" + uid).getString("v"));

        tap(a, "توقعاتي");
        assertNotNull(exact(root(a), "١٠ نقطة"));   // exact score on a double match
        assertNotNull(exact(root(a), "٠ نقطة"));
    }

    @Test public void aLateAnswerForTheFormerPeriodDoesNotReplaceTheChosenOne() throws Exception {
        signUp("وليد");
        // Both keys come from the same instant, so they name the current week (period 0) and the
        // current month (period 1).
        long now = System.currentTimeMillis();
        put("tournament/scores/week/" + TournamentScreen.keyOf(0, now), "{w1:{name:'بطل الأسبوع',pts:9}}");
        put("tournament/scores/month/" + TournamentScreen.keyOf(1, now), "{m1:{name:'بطل الشهر',pts:4}}");
        // The week's standings, asked for on opening, come back a second late.
        watchNetwork(u -> {
            // Only week-standings requests are held for one second. Every request is let through,
            // because the filter returns true in both branches.
            if (!u.getPath().startsWith("/tournament/scores/week/")) return true;
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            return true;
        });
        Activity a = home();
        tap(a, "البطولة");
        // Switching to the monthly tab before the delayed week reply lands is the race under test.
        tap(a, "شهري");
        waitFor(a, "بطل الشهر");
        // The two-second pause outlasts the one-second delay, so the week reply has arrived before
        // the assertions and must have been ignored.
        waitUntil(() -> false, 2000);
        assertTrue(shows(a, "بطل الشهر"));
        assertFalse(shows(a, "بطل الأسبوع"));
    }

    /** Home → حسابي → الإعدادات, signed in. */
    static Activity settings() {
        signUp("ليلى");
        Activity a = home();
        tap(a, "حسابي");
        tap(a, "الإعدادات");
        // The font-size label shows that the settings screen has loaded.
        waitFor(a, "حجم الخط");
        return a;
    }

    @Test public void settingsStoreChoicesClearDataOnSecondTapAndSendReset() {
        // Favourite and recent-search entries are written beforehand, so the clearing step has
        // something to remove.
        prefs("talberen_fav").edit().putBoolean("m_1013", true).commit();
        prefs("talberen_search").edit().putString("recent", "الأهلي").commit();
        Activity a = settings();
        SharedPreferences p = prefs("talberen_prefs");
        tap(a, "كبير");
        // The large size is stored as a scale factor of 1.12, and the delta allows for float
        // rounding.
        assertEquals(1.12f, p.getFloat("fontScale", 0), 0.001f);
        tap(a, "الأهم أولاً");
        assertEquals("importance", p.getString("order", ""));
        // The first Switch in layout order is expected to be the toggle stored as favResults, the
        // same key HomeTest sets to show favourite results.
        views(root(a), "Switch").get(0).performClick();
        assertTrue(p.getBoolean("favResults", false));

        // The first tap only relabels the button as a confirmation, and the favourites are still
        // present. The second tap clears the favourite and search stores, while the session and
        // the order preference survive.
        tap(a, "مسح البيانات المحفوظة");
        assertTrue(shows(a, "متأكد؟ دوس تاني"));
        assertTrue(prefs("talberen_fav").contains("m_1013"));
        tap(a, "متأكد؟ دوس تاني — المفضلة هتتشال");
        assertTrue(shows(a, "البيانات المحفوظة اتمسحت"));
        assertTrue(prefs("talberen_fav").getAll().isEmpty());
        assertTrue(prefs("talberen_search").getAll().isEmpty());
        assertTrue(ThemeKit.FirebaseRest.isSignedIn(a));
        assertEquals("importance", p.getString("order", ""));

        tap(a, "تغيير كلمة المرور");
        // Only the confirmation text is awaited; no mail delivery is checked.
        waitFor(a, "بعتنا رابط إعادة التعيين على بريدك");
    }

    @Test public void aboutShowsVersionOpensAndClosesSheetsAndNotesRating() {
        Activity a = settings();
        tap(a, "كورتك معاك");
        // The version name and the version code both pass through arNum, one as a string and one
        // as an int.
        assertTrue(shows(a, "الإصدار " + ThemeKit.arNum("2.1") + " (" + ThemeKit.arNum(21) + ")"));
        tap(a, "سياسة الخصوصية");
        assertTrue(shows(a, "الحاجات دي بتفضل على جهازك"));
        tap(a, "تم");
        assertFalse(shows(a, "الحاجات دي بتفضل على جهازك"));
        tap(a, "شروط الاستخدام");
        assertTrue(shows(a, "ممنوع استخدام التطبيق"));
        // Back is sent as a down and up pair through the window callback, the way a key press
        // arrives. The short wait lets the sheet close before the check.
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> false, 50);
        assertFalse(shows(a, "ممنوع استخدام التطبيق"));
        assertTrue(shows(a, "قيّم التطبيق"));
        tap(a, "قيّم التطبيق");
        assertTrue(shows(a, "التطبيق لسه مش منزّل من متجر، فمفيش صفحة تقييم لحد ما ينزل."));
    }
}
