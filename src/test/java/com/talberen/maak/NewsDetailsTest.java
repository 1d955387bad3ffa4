/*
 * Starts NewsdetailsActivity by class name with four String extras (link, title, image and a time
 * in epoch milliseconds written as text), then checks what the screen shows and what it starts.
 * hasImage walks the content view tree to tell whether any ImageView exists, which separates the
 * cover case from the no-image case.
 */
package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news detail screen that NewsScreen.openDetails starts with four String extras. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailsTest {
    private static final String URL = "https://news.example/story/42";

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() { TestUtil.resetStatics(); }

    private Activity start(String image, long time) {
        // Addressing the screen by package and class name strings matches the component name
        // SearchNewsTest expects the news feed to start.
        Intent i = new Intent().setClassName("com.talberen.maak", "com.talberen.maak.NewsdetailsActivity");
        i.putExtra("newsUrl", URL);
        i.putExtra("newsTitle", "الأهلي يكسب القمة");
        i.putExtra("newsImage", image);
        // The time travels as a decimal string, not a long extra, and 0 stands for no time at all.
        i.putExtra("newsTime", String.valueOf(time));
        return Robolectric.buildActivity(NewsdetailsActivity.class, i).setup().get();
    }

    /**
     * Searches depth-first and returns at the first ImageView found anywhere below v, including v
     * itself.
     */
    private static boolean hasImage(View v) {
        if (v instanceof ImageView) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasImage(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    @Test public void showsTitleCoverAndTimeAndOpensTheLink() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so the instant is
        // exactly the set minute in the device's default zone.
        c.clear();
        c.set(2025, Calendar.MARCH, 5, 20, 0);
        Activity a = start("https://imagecache.365scores.com/news/42.png", c.getTimeInMillis());
        View root = TestUtil.root(a);
        assertTrue(TestUtil.shows(a, "الأهلي يكسب القمة"));
        // The date is expected as day, month name and year in Arabic-Indic digits.
        assertTrue(TestUtil.shows(a, "٥ مارس ٢٠٢٥"));
        assertTrue(hasImage(a.findViewById(android.R.id.content)));

        assertTrue(TestUtil.clickText(root, "اقرا الخبر كامل"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(URL, next.getDataString());

        // The single-angle glyph acts as the back control: clicking it must finish the activity.
        assertTrue(TestUtil.clickText(root, "\u203A"));
        assertTrue(a.isFinishing());
    }

    @Test public void withoutImageAndTimeShowsNeitherCoverNorDate() {
        // An empty image string and a time of 0 are the inputs for the screen without a cover or a
        // date.
        Activity a = start("", 0);
        assertTrue(TestUtil.shows(a, "الأهلي يكسب القمة"));
        assertFalse(hasImage(a.findViewById(android.R.id.content)));
        // Without a time, the " · " separator that would sit before the date must not appear
        // either.
        assertNull(TestUtil.findText(TestUtil.root(a), " · "));
    }
}
