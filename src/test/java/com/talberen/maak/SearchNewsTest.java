/*
 * Drives HomeActivity's search and NewsActivity's feed under Robolectric. search types into the
 * first EditText and fires the keyboard's search action. section and titles read the shown text
 * back: section reads one result group under its title, and titles reads the news headings that
 * match NEWS, in screen order. The tests poll these readers with waitFor because results don't
 * appear immediately.
 */
package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search from the home header, and the news feed with its chips and cards. */
@RunWith(RobolectricTestRunner.class)
public class SearchNewsTest {

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() { TestUtil.resetStatics(); }

    /** The data set's news, newest first; 9006 is tagged with no competition, 9002 with two. */
    private static final String[] NEWS = {
            "موعد نهائي دوري أبطال أوروبا بين ليفربول ومانشستر سيتي",
            "لجنة الحكام تعلن طاقم مباريات الأسبوع",
            "الأهلي يبتعد بالصدارة بعد الفوز على الزمالك",
            "بيراميدز يواصل الضغط على الثنائي الكبير",
            "مانشستر سيتي يكتسح توتنهام برباعية",
            "ليفربول يقلب الطاولة على ريال مدريد ويتأهل إلى النهائي"};

    /** Types the query and presses the keyboard's search key. */
    private static void search(Activity a, String q) {
        // The search field is the screen's first EditText once the search tap has opened it.
        EditText edit = TestUtil.edits(TestUtil.root(a)).get(0);
        edit.setText(q);
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for pressing the keyboard's
        // search key, so the query is submitted without a button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The text of the result card under a section title, "" while the section is not shown. */
    private static String section(Activity a, String title) {
        // Returning "" rather than failing lets waitFor keep polling while the section has not
        // appeared yet.
        if (TestUtil.exact(TestUtil.root(a), title) == null) return "";
        return TestUtil.textOf(TestUtil.sectionAfter(TestUtil.root(a), title, 1));
    }

    @Test public void searchFindsATeamTypedWithoutHamzaAPlayerAndSaysWhenNothingMatches() {
        Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.tap(a, "بحث");
        assertTrue(TestUtil.shows(a, "إلغاء"));

        search(a, "الاهلى");
        // The query drops the hamza and ends in a different letter from the stored team name, so a
        // match shows that the search normalises those letters.
        TestUtil.waitFor("teams found", () -> section(a, "الفرق").contains("الأهلي\nمصر"));

        search(a, "قنديل");
        TestUtil.waitFor("player found", () -> section(a, "اللاعبين").contains("يوسف قنديل\nالأهلي"));

        search(a, "زمزمز");
        // A query matching nothing must produce the message that quotes the query back.
        TestUtil.waitFor("no results", () -> TestUtil.shows(a, "مفيش نتايج لـ «زمزمز»"));
    }

    /** The news titles shown, in order. */
    private static List<String> titles(Activity a) {
        String all = TestUtil.textOf(TestUtil.root(a));
        List<String> out = new ArrayList<>();
        // Only lines equal to a whole NEWS title count, so other card text such as times or tags
        // is skipped and screen order is kept.
        for (String line : all.split("\n")) if (Arrays.asList(NEWS).contains(line)) out.add(line);
        return out;
    }

    @Test public void newsFeedShowsAllItemsAChipNarrowsThemAndACardOpensTheDetails() {
        // Like a device: starting an activity the manifest lacks throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
        TestUtil.waitFor("news", () -> !titles(a).isEmpty());
        // All six items must appear, newest first, exactly in NEWS order.
        assertEquals(Arrays.asList(NEWS), titles(a));

        TestUtil.tap(a, "المصري");
        // The chip keeps only the items tagged with that competition: NEWS[2] and NEWS[3]. The
        // untagged item and the other competitions' items drop out.
        TestUtil.waitFor("552 news", () -> titles(a).size() == 2);
        assertEquals(Arrays.asList(NEWS[2], NEWS[3]), titles(a));

        long now = System.currentTimeMillis();
        TestUtil.tap(a, NEWS[2]);
        // Because activities are checked against the manifest, a non-null intent here also means
        // the details screen is declared.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.talberen.maak.NewsdetailsActivity", next.getComponent().getClassName());
        assertEquals("https://www.365scores.com/ar/news/9001", next.getStringExtra("newsUrl"));
        assertEquals(NEWS[2], next.getStringExtra("newsTitle"));
        // The image extra is the full sized-image URL the card built, not just an id.
        assertEquals("https://imagecache.365scores.com/image/upload/f_png,w_600,c_limit,q_auto:eco/v1/NewsImages/9001",
                next.getStringExtra("newsImage"));
        // Published 8000 minutes before the stand-in started.
        long time = Long.parseLong(next.getStringExtra("newsTime"));
        // The card passes the publish time in milliseconds. It must lie within ten minutes of 8000
        // minutes before now; the ten-minute slack allows for the time between the data loading
        // and this check.
        assertTrue(String.valueOf(now - time), Math.abs(now - 8000 * 60_000L - time) < 10 * 60_000L);
    }
}
