/*
 * Drives LoginActivity under Robolectric. open builds it with an optional mode extra. refused
 * fills the signup form by field position, taps the submit label and checks that the expected
 * message shows while nothing is sent. The tests check the field count in each mode and what the
 * password toggle does to the field's input type and transformation. Each test runs between two
 * identical static resets, so no state from another test reaches it.
 */
package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The login form's own checks, before anything is sent, and the password eye. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    @Before public void setUp() { TestUtil.resetStatics(); }
    @After public void tearDown() { TestUtil.resetStatics(); }

    /**
     * A null mode adds no extra, which gives the two-field form the eye test uses; "signup" gives
     * four fields.
     */
    private static Activity open(String mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        if (mode != null) i.putExtra("mode", mode);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /** Fills name, email, password and confirmation, taps the button and expects the message. */
    private static void refused(Activity a, String name, String email, String pass, String confirm,
                                String message) {
        // Fields are taken by position: 0 name, 1 email, 2 password, 3 confirmation, in the order
        // the signup form lays out its four EditTexts.
        List<EditText> f = TestUtil.edits(TestUtil.root(a));
        f.get(0).setText(name);
        f.get(1).setText(email);
        f.get(2).setText(pass);
        f.get(3).setText(confirm);
        assertTrue(TestUtil.clickText(TestUtil.root(a), "إنشاء حساب"));
        // The message doubles as the assertion text, so a failure names the check whose message
        // never appeared.
        assertTrue(message, TestUtil.shows(a, message));
        // Nothing was sent: the button keeps its label and no screen was started.
        assertTrue(TestUtil.shows(a, "إنشاء حساب"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void signupChecksEachFieldAndSendsNothing() {
        Activity a = open("signup");
        assertEquals(4, TestUtil.edits(TestUtil.root(a)).size());
        // Each call breaks exactly one field of an otherwise valid set, so the message seen can
        // only come from that field's check; the five-character "12345" is the short-password
        // case.
        refused(a, "", "sara@mail.example", "secret1", "secret1", "اكتب اسمك");
        refused(a, "سارة", "sara@", "secret1", "secret1", "البريد الإلكتروني مش مكتوب صح");
        refused(a, "سارة", "sara@mail.example", "12345", "12345", "كلمة السر لازم تكون ٦");
        refused(a, "سارة", "sara@mail.example", "secret1", "secret2", "كلمتين السر مش متطابقتين");
    }

    @Test public void eyeShowsAndHidesThePassword() {
        Activity a = open(null);
        List<EditText> f = TestUtil.edits(TestUtil.root(a));
        assertEquals(2, f.size());
        EditText pass = f.get(1);
        pass.setText("secret1");
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

        assertTrue(TestUtil.clickText(TestUtil.root(a), "إظهار"));
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the check holds
        // whatever class flags the field also carries.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                pass.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue(!(pass.getTransformationMethod() instanceof PasswordTransformationMethod));
        // Toggling visibility must leave the typed text itself untouched.
        assertEquals("secret1", pass.getText().toString());

        assertTrue(TestUtil.clickText(TestUtil.root(a), "إخفاء"));
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        // After hiding, the toggle offers its show label again, proving it flips both ways and not
        // just once.
        assertTrue(TestUtil.shows(a, "إظهار"));
    }
}
