/*
 * Covers MainActivity's first run. The brand screen shows at start, and the onboarding card
 * appears after the brand time, with pages turned by tapping its dots. Its two buttons both store
 * the onboarded flag and open LoginActivity, one in signup mode and one in login mode. Once the
 * flag is set, a launch skips onboarding and opens login.
 */
package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher: brand, onboarding, and the way on to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() { TestUtil.resetStatics(); }

    /**
     * Advances the main looper's clock by ms and runs the delayed posts due in that span, without
     * real sleeping.
     */
    private static void wait(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Starts MainActivity and lets the brand time run out. */
    private static Activity launch() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestUtil.shows(a, "صُنع في مصر"));
        // 1900 ms outlasts the brand delay, so the next screen is in place when launch returns.
        wait(1900);
        return a;
    }

    private static void assertStartsLogin(Activity a, String mode) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.talberen.maak.LoginActivity", next.getComponent().getClassName());
        assertEquals(mode, next.getStringExtra("mode"));
        // Besides starting login, the launcher must be finishing itself.
        assertTrue(a.isFinishing());
    }

    @Test public void brandThenOnboardingWhoseDotsTurnThePage() {
        Activity a = launch();
        TextView title = TestUtil.findText(TestUtil.root(a), "كل ماتشاتك في مكان واحد");
        assertTrue(title != null);
        // The card holds the title, the description and last the row of dots.
        ViewGroup card = (ViewGroup) title.getParent();
        ViewGroup dots = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        assertEquals(3, dots.getChildCount());
        // Tapping the second dot turns to the second page. The 400 ms wait lets the change settle,
        // after which the same title view shows the new title.
        dots.getChildAt(1).performClick();
        wait(400);
        assertEquals("توقّع وكسّب نقط", title.getText().toString());
    }

    @Test public void ctaOpensSignupAndHaveAccountRowOpensLoginBothStoringOnboarded() {
        Activity a = launch();
        assertTrue(TestUtil.clickText(TestUtil.root(a), "يلا نبدأ"));
        assertTrue(TestUtil.prefs("talberen").getBoolean("onboarded", false));
        assertStartsLogin(a, "signup");
        // Clearing the prefs between the two buttons shows that the second button writes the flag
        // on its own.
        TestUtil.prefs("talberen").edit().clear().commit();
        assertTrue(TestUtil.clickText(TestUtil.root(a), "سجّل دخول"));
        assertTrue(TestUtil.prefs("talberen").getBoolean("onboarded", false));
        assertStartsLogin(a, "login");
    }

    @Test public void afterOnboardingTheLaunchGoesStraightToLogin() {
        // With the flag preset, the onboarding button never appears and the launch opens login.
        TestUtil.prefs("talberen").edit().putBoolean("onboarded", true).commit();
        Activity a = launch();
        assertTrue(TestUtil.findText(TestUtil.root(a), "يلا نبدأ") == null);
        assertStartsLogin(a, "login");
    }
}
