/*
 * Checks account flows across LoginActivity, HomeActivity and MainActivity: a sign-up that lands
 * on Home with the name stored, a wrong password that keeps the user on the login screen, and a
 * password reset sent only for a registered email. It also covers the two-tap sign-out from
 * settings and a launch that goes straight to Home when already signed in. Each sign-up uses a new
 * address from newEmail, and static state is reset before and after every test.
 */
package com.talberen.maak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Accounts through the Firebase Authentication stand-in: sign-up, sign-in, reset, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * One method carries both annotations, so it runs before and after each test.
     */
    @Before @After public void reset() { TestUtil.resetStatics(); }

    /**
     * nanoTime gives a new address on every call within the run, so a sign-up never reuses an
     * earlier account.
     */
    private static String newEmail() { return "u" + System.nanoTime() + "@mail.example"; }

    private static Activity login(String mode) {
        // The mode extra picks the form; these tests pass signup or login.
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("mode", mode)).setup().get();
    }

    private static Intent started(Activity a) {
        // Waits up to ten seconds, since the next screen starts only after the account request
        // returns. getNextStartedActivity then removes that intent from the queue.
        TestUtil.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Fills the form (name and confirmation only in sign-up) and taps its button. */
    private static void submit(Activity a, String label, String name, String email, String pass) {
        List<EditText> f = TestUtil.edits(TestUtil.root(a));
        int i = 0;
        // Four fields means the sign-up form: name, email, password and confirmation. The login
        // form has only email and password, so name is not used there and may be null.
        if (f.size() == 4) f.get(i++).setText(name);
        f.get(i++).setText(email);
        f.get(i++).setText(pass);
        // The confirmation field gets the same password text.
        if (f.size() == 4) f.get(i).setText(pass);
        assertTrue(TestUtil.clickLabel(TestUtil.root(a), label));
    }

    private static String signUp(String name) {
        String email = newEmail();
        Activity a = login("signup");
        submit(a, "إنشاء حساب", name, email, "secret1");
        assertEquals(HomeActivity.class.getName(), started(a).getComponent().getClassName());
        return email;
    }

    @Test public void signUpOpensHomeSignedInWithTheName() {
        signUp("سارة علي");
        // Built but not set up: the activity only serves as a Context for reading the stored
        // session.
        Activity any = Robolectric.buildActivity(LoginActivity.class).get();
        assertTrue(ThemeKit.FirebaseRest.isSignedIn(any));
        assertEquals("سارة علي", ThemeKit.FirebaseRest.name(any));
        assertTrue(ThemeKit.FirebaseRest.uid(any).length() > 0);
    }

    @Test public void wrongPasswordShowsTheErrorAndStays() {
        String email = signUp("منى");
        ThemeKit.FirebaseRest.signOut(RuntimeEnvironment.getApplication());
        Activity a = login("login");
        submit(a, "دخول", null, email, "wrong-one");
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, "البريد أو كلمة السر غلط"), 10000));
        // No activity was started and there is no session, so a failed login stays on the form.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ThemeKit.FirebaseRest.isSignedIn(a));
    }

    @Test public void resetIsSentOnlyForAKnownEmail() {
        String email = signUp("هند");
        ThemeKit.FirebaseRest.signOut(RuntimeEnvironment.getApplication());
        Activity a = login("login");
        List<EditText> f = TestUtil.edits(TestUtil.root(a));
        f.get(0).setText(email);
        assertTrue(TestUtil.clickText(TestUtil.root(a), "نسيت كلمة السر"));
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, "بعتنالك رسالة على " + email), 10000));
        // A new address that was never registered gets the no-account message instead.
        f.get(0).setText(newEmail());
        assertTrue(TestUtil.clickText(TestUtil.root(a), "نسيت كلمة السر"));
        assertTrue(TestUtil.waitUntil(() -> TestUtil.shows(a, "مفيش حساب بالبريد ده"), 10000));
    }

    @Test public void signOutFromSettingsNeedsTwoTapsAndOpensLogin() {
        signUp("رامي");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(TestUtil.clickText(TestUtil.root(home), "حسابي"));
        // clickText is retried inside waitUntil until the settings label exists and the click
        // succeeds.
        assertTrue(TestUtil.waitUntil(() -> TestUtil.clickText(TestUtil.root(home), "الإعدادات"), 10000));
        assertTrue(TestUtil.clickText(TestUtil.root(home), "تسجيل الخروج"));
        assertTrue(ThemeKit.FirebaseRest.isSignedIn(home));
        assertTrue(TestUtil.clickText(TestUtil.root(home), "متأكد؟ دوس تاني للخروج"));
        assertFalse(ThemeKit.FirebaseRest.isSignedIn(home));
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test public void launchWhileSignedInGoesStraightHome() {
        signUp("كريم");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1900 ms of main-looper time lets the launch delay run out, as in LaunchTest, before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
