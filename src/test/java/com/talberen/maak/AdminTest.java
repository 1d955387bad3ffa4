/*
 * Exercises the admin panel end to end. An admin account opens it from the profile and writes
 * pinned news, notices, messages, double points, blocks, tournament settings and results. The
 * tests then sign in as ordinary members and look for those writes on the news feed, the
 * notifications, the predict tab, the ranking and the share card. The helpers chain together:
 * adminPanel signs the admin in and opens the panel, opening the tournament if it is closed;
 * member signs up a user and joins; predictTab and pick drive a match's predict tab. Database
 * nodes outlive each test, so tearDown nulls the shared ones in a single update.
 */
package com.talberen.maak;

import static com.talberen.maak.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The admin panel, and what each of its writes does to the screens that read them. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * One fixed address is used for every admin sign-in. The first test checks that a member
     * account gets no admin row.
     */
    private static final String ADMIN = "admin@mail.example";

    @Before public void setUp() { resetStatics(); }
    /** The stand-in outlives the test: the shared nodes these tests set are taken back. */
    @After public void tearDown() throws Exception {
        // Mapping each path to JSON null in a single multi-path update removes it. The next test
        // therefore starts without pinned news, notices, double flags, aggregates or tournament
        // state.
        JSONObject gone = new JSONObject();
        for (String p : new String[]{"admin/featured/news", "admin/notice", "admin/double", "admin/picksAgg",
                "tournament/config", "tournament/results", "tournament/scores", "tournament/meta"})
            gone.put(p, JSONObject.NULL);
        // Skipped when no one is signed in at the end of the test. It runs before resetStatics so
        // the current session is still in place for the write.
        if (ThemeKit.FirebaseRest.isSignedIn(app())) call(cb -> ThemeKit.FirebaseRest.dbUpdate(app(), "", gone, cb));
        resetStatics();
    }

    /** Records the texts the share card draws (the card is a bitmap). */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * A synchronized list, so adds from any thread are serialized. It is cleared right before
         * the share card is drawn, so afterwards it holds only that card's strings.
         */
        static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<String>());
        @Implementation @Override
        protected void drawText(String s, float x, float y, Paint p) { TEXTS.add(s); super.drawText(s, x, y, p); }
    }

    // ---- helpers ----

    /** The visible TextViews, in layout order, that show exactly s. */
    private static List<View> all(View v, String s, List<View> out) {
        // An invisible view hides its whole subtree, so the walk stops there. Matches are appended
        // in depth-first layout order.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), s, out);
        return out;
    }

    private static void type(Activity a, String hint, String value) {
        // The first field whose hint equals the given text receives the value. If no field
        // matches, the test fails with the hint in the message.
        for (EditText e : edits(root(a)))
            if (hint.contentEquals(e.getHint())) { e.setText(value); return; }
        throw new AssertionError("no field " + hint);
    }

    /** Home → حسابي → the admin row → the loaded panel. */
    private static Activity adminPanel() {
        signIn(ADMIN, "الأدمن");
        Activity a = home();
        tap(a, "حسابي");
        tap(a, "لوحة الأدمن");
        // The panel counts as loaded once the compute-points button shows and the loading text is
        // gone.
        waitFor("panel", () -> shows(a, "احسب النقط") && !shows(a, "بنجيب"));
        // A closed tournament is opened, and the test waits for the close button, so later joins
        // find it open.
        if (shows(a, "افتحها")) {
            tap(a, "افتحها");
            waitFor("open", () -> shows(a, "اقفلها"));
        }
        return a;
    }

    /** A new account that joins the tournament from Home → البطولة; returns {uid, email}. */
    private static String[] member(String name) {
        // The email is read after signUp, while the new account is still the signed-in one.
        String uid = signUp(name), email = ThemeKit.FirebaseRest.email(app());
        Activity a = home();
        tap(a, "البطولة");
        // Each of the screen's reads redraws it; the contact is typed once all are in.
        waitFor("join card", () -> shows(a, "انضم دلوقتي") && !shows(a, "بنجيب"));
        type(a, "مثال: 01012345678 أو @name", "01012345678");
        tap(a, "انضم دلوقتي");
        // T is the shared time limit. The not-yet-ranked message appears only after a completed
        // join, and on failure the latest toast and the screen's text go into the assertion
        // message.
        boolean joined = waitUntil(() -> shows(a, "لسه ما دخلتش الترتيب"), T);
        assertTrue("not joined: " + ShadowToast.getTextOfLatestToast() + "\n" + textOf(root(a)), joined);
        return new String[]{uid, email};
    }

    /** Opens the match's predict tab and waits for the pick card to settle. */
    private static Activity predictTab(String id) {
        Activity m = match(id);
        waitFor("tabs", () -> exact(root(m), "توقع") != null);
        exact(root(m), "توقع").performClick();
        // Either the pick button or the blocked notice means the card has settled, whichever state
        // the user is in.
        waitFor("pick card", () -> shows(m, "توقّع") || shows(m, "محظور"));
        return m;
    }

    /** The signed-in user picks 1-1 raised by `plus` home goals; waits for the tournament entry. */
    private static void pick(String id, String uid, int plus) {
        Activity m = predictTab(id);
        // Each + raises the home score from the 1-1 start, so plus 1 gives 2-1 and plus 2 gives
        // 3-1.
        for (int i = 0; i < plus; i++) exact(root(m), "+").performClick();
        tap(m, "توقّع");
        waitFor("saved", () -> shows(m, "تم تسجيل توقعك"));
        // The saved toast is not enough on its own: the test also waits until an entry exists
        // under this match and user.
        waitFor("entry", () -> get("tournament/entries/" + id + "/" + uid) != null);
    }

    // ---- tests ----

    @Test public void adminRowOpensPanelWhoseContentReachesNewsAndTheUsersNotifications() {
        // nanoTime makes every text unique, so leftovers from earlier runs cannot satisfy the
        // waits.
        long n = System.nanoTime();
        Activity a = adminPanel();
        type(a, "عنوان الخبر", "خبر مثبت " + n);
        type(a, "ملخص قصير", "ملخص الخبر");
        type(a, "الرابط https://…", "https://news.example/pin");
        tap(a, "ثبّت الخبر");
        waitFor("pinned", () -> shows(a, "مثبت دلوقتي: خبر مثبت " + n));
        type(a, "نص الإعلان", "إعلان " + n);
        tap(a, "انشر الإعلان");
        waitFor("notice", () -> shows(a, "شغال دلوقتي: إعلان " + n));
        // The single right-pointing angle glyph serves as the panel's back control.
        tap(a, "\u203A");
        assertTrue(shows(a, "المفضلة") && !shows(a, "احسب النقط"));   // back on Profile

        String user = "متابع" + n;
        String[] u = member(user);
        Activity p = home();
        tap(p, "حسابي");
        waitFor("profile", () -> shows(p, "المفضلة"));
        // A member account sees no admin row on its profile.
        assertFalse(shows(p, "لوحة الأدمن"));

        Activity b = adminPanel();
        tap(b, user);
        assertTrue(shows(b, "بيانات التواصل: 01012345678"));   // the contact member() typed
        type(b, "نص الرسالة", "رسالة " + n);
        tap(b, "ابعت الرسالة");
        waitFor("sent", () -> "الرسالة اتبعتت".equals(ShadowToast.getTextOfLatestToast()));

        // Signs back in as the member, so the news feed and notifications are read as that user.
        signIn(u[1], user);
        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        waitFor("pinned card", () -> shows(news, "خبر مثبت " + n));
        View pin = (View) findText(root(news), "مثبت من الإدارة").getParent();
        ViewGroup feed = (ViewGroup) pin.getParent();
        // The pinned card must be the feed's first child, with other items after it.
        assertEquals(0, feed.indexOfChild(pin));
        assertTrue(feed.getChildCount() > 1);

        Activity h = home();
        tap(h, "الإشعارات");
        waitFor("notifications", () -> shows(h, "رسالة " + n) && shows(h, "إعلان " + n)
                && shows(h, "خبر مثبت " + n));
        assertTrue(shows(h, "رسالة من الإدارة"));
        assertTrue(shows(h, "إعلان الإدارة"));
    }

    @Test public void doublePointsShowTheBannerAndABlockedUserCannotPick() {
        signIn(ADMIN, "الأدمن");
        match("1018");   // the open is logged, so the panel offers the match by its teams
        // The opens node is turned into a string and searched for the quoted id until the open has
        // been recorded.
        waitFor("opened", () -> String.valueOf(get("admin/stats/opens")).contains("\"1018\""));
        Activity a = adminPanel();
        tap(a, "المصري البورسعيدي × بيراميدز");
        tap(a, "خلّي النقط دبل ×٢");
        waitFor("double", () -> shows(a, "الماتش ده نقطه دبل"));

        String user = "لاعب" + System.nanoTime();
        String[] u = member(user);
        Activity m = predictTab("1018");
        waitFor("banner", () -> shows(m, "نقط مضاعفة ×٢"));

        Activity b = adminPanel();
        tap(b, user);
        tap(b, "احظر");
        waitFor("blocked", () -> shows(b, "محظور من التوقعات"));

        // As the blocked member, the pick button is missing and nothing is stored under the
        // member's pick for 1018.
        signIn(u[1], user);
        Activity x = predictTab("1018");
        waitFor("blocked card", () -> shows(x, "حسابك محظور من التوقعات"));
        assertNull(exact(root(x), "توقّع"));
        assertNull(get("picks/" + u[0] + "/1018"));
    }

    /**
     * Installs TextCanvas, so every drawText on a canvas during this test is recorded.
     */
    @Config(shadows = TextCanvas.class)
    @Test public void computeRanksMembersByTheirEntriesAndTheShareCardShowsPicksAgg() throws Exception {
        long n = System.nanoTime();
        Activity a = adminPanel();
        // The minimum is set to one pick per week, so a member with a single pick is ranked.
        type(a, "أقل عدد توقعات في الأسبوع", "1");
        tap(a, "احفظ الإعدادات");
        waitFor("config", () -> "الإعدادات اتحفظت".equals(ShadowToast.getTextOfLatestToast()));

        String nameA = "سارة" + n, nameB = "كريم" + n;
        String[] ua = member(nameA);
        pick("1017", ua[0], 1);   // 2-1
        String[] ub = member(nameB);
        pick("1017", ub[0], 2);   // 3-1
        // Entries made before the live game's kick-off: the share card needs a game under way.
        long now = System.currentTimeMillis();
        // Both entries carry the current time as their at stamp.
        put("tournament/entries/1016/" + ua[0], "{h:2,a:0,at:" + now + "}");
        put("tournament/entries/1016/" + ub[0], "{h:1,a:1,at:" + now + "}");

        Activity b = adminPanel();
        tap(b, "الإسماعيلي × الزمالك");
        type(b, "أهداف صاحب الأرض", "2");
        type(b, "أهداف الضيف", "1");
        tap(b, "النقط عادية");
        tap(b, "سجّل النتيجة");
        waitFor("result", () -> shows(b, "المتسجل: ٢ - ١ · دبل"));
        tap(b, "احسب النقط");
        waitFor("computed", () -> "النقط اتحسبت".equals(ShadowToast.getTextOfLatestToast()));

        signIn(ua[1], nameA);
        Activity h = home();
        tap(h, "البطولة");
        // Waits until the second member's name shows exactly once, which means the ranking has
        // been drawn.
        waitFor("ranking", () -> all(root(h), nameB, new ArrayList<View>()).size() == 1);
        // Expected rows: the first member ranks 1 with 10 points from one exact pick, 2-1 on a 2-1
        // result; the second ranks 2 with 4 points from one pick that was not exact, 3-1.
        String[][] want = {{nameA, "١", "١٠", "١ توقع · ١ بالظبط"}, {nameB, "٢", "٤", "١ توقع · ٠ بالظبط"}};
        for (String[] w : want) {
            List<View> names = all(root(h), w[0], new ArrayList<View>());
            // The last match is used because the name can also appear higher on the screen. The
            // row is two parents up, and its first child holds the rank.
            ViewGroup row = (ViewGroup) names.get(names.size() - 1).getParent().getParent();
            assertEquals(w[1], ((TextView) row.getChildAt(0)).getText().toString());
            assertNotNull(exact(row, w[2]));
            assertNotNull(exact(row, w[3]));
        }

        // Cleared so the captured texts come only from the card drawn after the share tap.
        TextCanvas.TEXTS.clear();
        Activity m = match("1016");
        waitFor("game", () -> exact(root(m), "توقع") != null);
        // The header's glyph buttons: back, then share.
        glyphButton(m, 1).performClick();
        waitFor("chooser", () -> shadowOf(m).peekNextStartedActivity() != null);
        // Sharing must end in a chooser intent. The card's drawn strings, joined with |, must then
        // contain the aggregate section's labels and percentages in the order given.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
        String card = String.join("|", TextCanvas.TEXTS);
        assertTrue(card, card.contains("توقعات المستخدمين|الأهلي|٪|٠|تعادل|٪|٥٠|سموحة|٪|٥٠|"));
    }
}
