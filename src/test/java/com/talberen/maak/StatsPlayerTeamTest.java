/*
 * Drives StandingsActivity under Robolectric to check the top scorers list, the player page and
 * the team page against the goals, results and squad of the data set. openTopScorers switches the
 * bottom nav to its third tab and waits for the list, scorerRows reads the rows under the goals
 * column head keyed by name in display order, and openPlayerFromScorers clicks one of those rows.
 * Each test resets shared statics on both sides so prefs and caches from one test do not leak into
 * the next.
 */
package com.talberen.maak;

import static com.talberen.maak.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Top scorers, the player page and the team page, read from the sports stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatsPlayerTeamTest {

    @Before public void setUp() { resetStatics(); }
    @After public void tearDown() { resetStatics(); }

    /** The goals of every 552 scorer, counted from the data set's goal events up to the live game's minute. */
    private static final Map<String, Integer> GOALS_552 = new HashMap<>();
    static {
        // Totals: 7 + 6×3 + 2×2 + 8×1 = 37 goals over 17 scorers; the test compares the whole map,
        // so a missing, extra or miscounted scorer fails it.
        GOALS_552.put("يوسف قنديل", 7);
        for (String n : new String[]{"سيف الدين الجزيري", "فيستون مايلي", "إيهاب سالم", "مصطفى فتحي", "منذر طمين", "عماد فتحي"})
            GOALS_552.put(n, 3);
        GOALS_552.put("رمضان صبحي", 2);
        GOALS_552.put("طارق سليمان", 2);
        for (String n : new String[]{"زياد الشامي", "عمرو زكريا", "هشام يسري", "محمد حسن البرنس", "إسلام البدري",
                "صلاح محسن", "ماجد هاني", "نور السيد"})
            GOALS_552.put(n, 1);
    }

    /** StandingsActivity, then the bottom nav's top scorers tab (index 2), until the 552 table is shown. */
    private static Activity openTopScorers() {
        Activity a = Robolectric.buildActivity(StandingsActivity.class).setup().get();
        ViewGroup nav = find(root(a), ThemeKit.BottomNav.class);
        nav.getChildAt(2).performClick();
        waitFor("scorers list", () -> shows(a, "ترتيب الهدافين"));
        assertTrue(shows(a, "الدوري المصري"));
        return a;
    }

    /** The scorer rows of the list under the "أهداف" column head: name → row, in list order. */
    private static Map<String, ViewGroup> scorerRows(Activity a) {
        // The first TextView whose whole text is "أهداف" is the column head, two levels below the
        // box that also holds every row.
        ViewGroup box = (ViewGroup) exact(root(a), "أهداف").getParent().getParent();
        Map<String, ViewGroup> rows = new LinkedHashMap<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            View c = box.getChildAt(i);
            // Only children with exactly five children are taken as rows; children with any other
            // count are skipped.
            if (!(c instanceof ViewGroup) || ((ViewGroup) c).getChildCount() != 5) continue;
            ViewGroup row = (ViewGroup) c;
            // The name is the first child of the row's third child; a repeated name would replace
            // the earlier row but keep its first position in the LinkedHashMap.
            rows.put(((TextView) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getText().toString(), row);
        }
        return rows;
    }

    private static void openPlayerFromScorers(Activity a, String name) {
        scorerRows(a).get(name).performClick();
        // Waiting on the per-competition heading means the page has loaded before the title and
        // the exact name are checked.
        waitFor("player page", () -> shows(a, "حسب البطولة"));
        assertTrue(shows(a, "ملف اللاعب"));
        assertNotNull(exact(root(a), name));
    }

    @Test public void topScorersOf552ListTheScorersInGoalOrder() {
        Activity a = openTopScorers();
        Map<String, ViewGroup> rows = scorerRows(a);
        Map<String, Integer> shown = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        for (Map.Entry<String, ViewGroup> r : rows.entrySet()) {
            // The fifth child holds the goals in Arabic-Indic digits, turned back into an int by
            // arabicNumber.
            int goals = arabicNumber(((TextView) r.getValue().getChildAt(4)).getText().toString());
            shown.put(r.getKey(), goals);
            order.add(goals);
        }
        assertEquals(GOALS_552, shown);
        // The shown order must equal its own descending sort, so goals never rise down the list;
        // ties such as the six 3-goal scorers may come in any order.
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(Collections.reverseOrder());
        assertEquals(sorted, order);
        // The 7-goal scorer is the only one above 3, so no tie can put anyone else first.
        assertEquals("يوسف قنديل", rows.keySet().iterator().next());
    }

    @Test public void playerPageShowsTheGoalsCountedFromTheGamesAndItsClubOpensTheTeam() {
        Activity a = openTopScorers();
        openPlayerFromScorers(a, "يوسف قنديل");
        View root = root(a);
        // The season tile: the value sits above its label.
        ViewGroup tile = (ViewGroup) exact(root, "أهداف").getParent().getParent();
        assertEquals("٧", ((TextView) tile.getChildAt(0)).getText().toString());
        String perComp = textOf(sectionAfter(root, "حسب البطولة", 2));
        assertTrue(perComp, perComp.contains("الدوري المصري") && perComp.contains("أهداف ٧"));

        // Tapping the club name on the player page must open that club's team page.
        tap(a, "الأهلي");
        waitFor("team page", () -> shows(a, "قائمة الفريق"));
        assertTrue(shows(a, "صفحة الفريق"));
        assertNotNull(exact(root(a), "الأهلي"));
    }

    @Test public void teamPageShowsSquadResultsAndFixturesAndItsHeartStoresTheFavourite() throws Exception {
        Activity a = Robolectric.buildActivity(StandingsActivity.class).setup().get();
        tap(a, "الأهلي");
        // Waits until the squad heading is shown and no view contains "بنجيب", so the sections
        // below are read only once filled.
        waitFor("team page", () -> shows(a, "قائمة الفريق") && !shows(a, "بنجيب"));
        View root = root(a);
        assertNotNull(exact(root, "مصر"));

        String results = textOf(sectionAfter(root, "آخر النتائج", 2));
        assertTrue(results, results.contains("الأهلي\n٢ - ١\nالزمالك"));     // 1013, the newest
        assertTrue(results, results.contains("الأهلي\n٣ - ٠\nسموحة"));       // 1001, the oldest of five
        String fixtures = textOf(sectionAfter(root, "الماتشات الجاية", 2));
        assertTrue(fixtures, fixtures.contains("سموحة") && fixtures.contains("الإسماعيلي"));
        String squad = textOf(sectionAfter(root, "قائمة الفريق", 2));
        // The squad opens with the goalkeepers heading and its count, ١.
        assertTrue(squad, squad.startsWith("حراس المرمى  ١\n"));
        assertNotNull(exact(root, "الهجوم  ٤"));
        assertTrue(textOf(root).contains("٩\nيوسف قنديل\nمهاجم"));

        SharedPreferences fav = prefs("talberen_fav");
        // The heart is the last child of the row two levels above the team name.
        ViewGroup heroRow = (ViewGroup) exact(root, "الأهلي").getParent().getParent();
        View heart = heroRow.getChildAt(heroRow.getChildCount() - 1);
        heart.performClick();
        // The favourite is stored under "t_101" as JSON carrying both the name and the id.
        assertEquals("الأهلي", new JSONObject(fav.getString("t_101", "{}")).optString("name"));
        assertEquals(101, new JSONObject(fav.getString("t_101", "{}")).optInt("id"));
        assertTrue(shows(a, "اتضاف للمفضلة"));

        // A second click removes the key entirely rather than storing an empty value.
        heart.performClick();
        assertFalse(fav.contains("t_101"));
        assertTrue(shows(a, "اتشال من المفضلة"));
    }
}
