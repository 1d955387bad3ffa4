package com.talberen.maak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the admin panel, and what each of its writes does to the screens that read them. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private static final String ADMIN = "admin@mail.example", PASS = "secret123";
    private static final long T = 15000;

    @Before public void setUp() { TestUtil.resetStatics(); }
    /** The stand-in outlives the test: the shared nodes these tests set are taken back. */
    @After public void tearDown() throws Exception {
        JSONObject gone = new JSONObject();
        for (String p : new String[]{"admin/featured/news", "admin/notice", "admin/double", "admin/picksAgg",
                "tournament/config", "tournament/results", "tournament/scores", "tournament/meta"})
            gone.put(p, JSONObject.NULL);
        if (ThemeKit.FirebaseRest.isSignedIn(ctx())) call(cb -> ThemeKit.FirebaseRest.dbUpdate(ctx(), "", gone, cb));
        TestUtil.resetStatics();
    }

    /** Records the texts the share card draws (the card is a bitmap). */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<String>());
        @Implementation @Override
        protected void drawText(String s, float x, float y, Paint p) { TEXTS.add(s); super.drawText(s, x, y, p); }
    }

    // ---- helpers ----

    private static Context ctx() { return RuntimeEnvironment.getApplication(); }

    private static void await(String what, java.util.function.BooleanSupplier c) {
        assertTrue("waiting for " + what, TestUtil.waitUntil(c, T));
    }

    /** Signs up (or, when the account exists, signs in) through FirebaseRest; returns the uid. */
    private static String signIn(String email, String name) {
        Object[] r = call(cb -> ThemeKit.FirebaseRest.signUp(ctx(), email, PASS, name, cb));
        if (r[0] != Boolean.TRUE) r = call(cb -> ThemeKit.FirebaseRest.signIn(ctx(), email, PASS, cb));
        assertEquals((String) r[2], Boolean.TRUE, r[0]);
        return ThemeKit.FirebaseRest.uid(ctx());
    }

    private static Object[] call(java.util.function.Consumer<ThemeKit.Callback> go) {
        Object[] r = new Object[3];
        go.accept((ok, res, err) -> { r[1] = res; r[2] = err; r[0] = ok; });
        await("reply", () -> r[0] != null);
        return r;
    }

    private static Object get(String path) {
        return call(cb -> ThemeKit.FirebaseRest.dbGet(ctx(), path, cb))[1];
    }

    private static Activity home() { return Robolectric.buildActivity(HomeActivity.class).setup().get(); }

    private static Activity match(String id) {
        Intent i = new Intent(ctx(), MatchdetailsActivity.class).putExtra("matchId", id);
        return Robolectric.buildActivity(MatchdetailsActivity.class, i).setup().get();
    }

    /** The visible views, in layout order, that are TextViews showing exactly s (or, for s null, Glyphs). */
    private static List<View> all(View v, String s, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (s == null ? v.getClass().getSimpleName().equals("Glyph")
                : v instanceof TextView && ((TextView) v).getText().toString().equals(s)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), s, out);
        return out;
    }

    private static TextView exact(View v, String s) {
        List<View> l = all(v, s, new ArrayList<View>());
        return l.isEmpty() ? null : (TextView) l.get(0);
    }

    private static void tap(Activity a, String text) {
        await(text, () -> TestUtil.shows(a, text));
        assertTrue(TestUtil.clickText(TestUtil.root(a), text));
    }

    private static void type(Activity a, String hint, String value) {
        for (EditText e : TestUtil.edits(TestUtil.root(a)))
            if (hint.contentEquals(e.getHint())) { e.setText(value); return; }
        throw new AssertionError("no field " + hint);
    }

    /** Home → حسابي → the admin row → the loaded panel. */
    private static Activity adminPanel() {
        signIn(ADMIN, "الأدمن");
        Activity a = home();
        tap(a, "حسابي");
        tap(a, "لوحة الأدمن");
        await("panel", () -> TestUtil.shows(a, "احسب النقط") && !TestUtil.shows(a, "بنجيب"));
        if (TestUtil.shows(a, "افتحها")) {
            tap(a, "افتحها");
            await("open", () -> TestUtil.shows(a, "اقفلها"));
        }
        return a;
    }

    /** A new account that joins the tournament from Home → البطولة; returns {uid, email}. */
    private static String[] member(String name) {
        String email = "u" + System.nanoTime() + "@mail.example", uid = signIn(email, name);
        Activity a = home();
        tap(a, "البطولة");
        // Each of the screen's reads redraws it; the contact is typed once all are in.
        await("join card", () -> TestUtil.shows(a, "انضم دلوقتي") && !TestUtil.shows(a, "بنجيب"));
        type(a, "مثال: 01012345678 أو @name", "01012345678");
        tap(a, "انضم دلوقتي");
        boolean joined = TestUtil.waitUntil(() -> TestUtil.shows(a, "لسه ما دخلتش الترتيب"), T);
        assertTrue("not joined: " + ShadowToast.getTextOfLatestToast() + "\n" + TestUtil.textOf(TestUtil.root(a)), joined);
        return new String[]{uid, email};
    }

    /** Opens the match's predict tab and waits for the pick card to settle. */
    private static Activity predictTab(String id) {
        Activity m = match(id);
        await("tabs", () -> exact(TestUtil.root(m), "توقع") != null);
        exact(TestUtil.root(m), "توقع").performClick();
        await("pick card", () -> TestUtil.shows(m, "توقّع") || TestUtil.shows(m, "محظور"));
        return m;
    }

    /** The signed-in user picks 1-1 raised by `plus` home goals; waits for the tournament entry. */
    private static void pick(String id, String uid, int plus) {
        Activity m = predictTab(id);
        for (int i = 0; i < plus; i++) exact(TestUtil.root(m), "+").performClick();
        tap(m, "توقّع");
        await("saved", () -> TestUtil.shows(m, "تم تسجيل توقعك"));
        await("entry", () -> get("tournament/entries/" + id + "/" + uid) != null);
    }

    private static void put(String path, JSONObject v) {
        assertEquals(Boolean.TRUE, call(cb -> ThemeKit.FirebaseRest.dbSet(ctx(), path, v, cb))[0]);
    }

    // ---- tests ----

    @Test public void adminRowOpensPanelWhoseContentReachesNewsAndTheUsersNotifications() {
        long n = System.nanoTime();
        Activity a = adminPanel();
        type(a, "عنوان الخبر", "خبر مثبت " + n);
        type(a, "ملخص قصير", "ملخص الخبر");
        type(a, "الرابط https://…", "https://news.example/pin");
        tap(a, "ثبّت الخبر");
        await("pinned", () -> TestUtil.shows(a, "مثبت دلوقتي: خبر مثبت " + n));
        type(a, "نص الإعلان", "إعلان " + n);
        tap(a, "انشر الإعلان");
        await("notice", () -> TestUtil.shows(a, "شغال دلوقتي: إعلان " + n));
        tap(a, "\u203A");
        assertTrue(TestUtil.shows(a, "المفضلة") && !TestUtil.shows(a, "احسب النقط"));   // back on Profile

        String user = "متابع" + n;
        String[] u = member(user);
        Activity p = home();
        tap(p, "حسابي");
        await("profile", () -> TestUtil.shows(p, "المفضلة"));
        assertFalse(TestUtil.shows(p, "لوحة الأدمن"));

        Activity b = adminPanel();
        tap(b, user);
        assertTrue(TestUtil.shows(b, "بيانات التواصل: 01012345678"));   // the contact member() typed
        type(b, "نص الرسالة", "رسالة " + n);
        tap(b, "ابعت الرسالة");
        await("sent", () -> "الرسالة اتبعتت".equals(ShadowToast.getTextOfLatestToast()));

        signIn(u[1], user);
        Activity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        await("pinned card", () -> TestUtil.shows(news, "خبر مثبت " + n));
        View pin = (View) TestUtil.findText(TestUtil.root(news), "مثبت من الإدارة").getParent();
        ViewGroup feed = (ViewGroup) pin.getParent();
        assertEquals(0, feed.indexOfChild(pin));
        assertTrue(feed.getChildCount() > 1);

        Activity h = home();
        tap(h, "الإشعارات");
        await("notifications", () -> TestUtil.shows(h, "رسالة " + n) && TestUtil.shows(h, "إعلان " + n)
                && TestUtil.shows(h, "خبر مثبت " + n));
        assertTrue(TestUtil.shows(h, "رسالة من الإدارة"));
        assertTrue(TestUtil.shows(h, "إعلان الإدارة"));
    }

    @Test public void doublePointsShowTheBannerAndABlockedUserCannotPick() {
        signIn(ADMIN, "الأدمن");
        match("1018");   // the open is logged, so the panel offers the match by its teams
        await("opened", () -> String.valueOf(get("admin/stats/opens")).contains("\"1018\""));
        Activity a = adminPanel();
        tap(a, "المصري البورسعيدي × بيراميدز");
        tap(a, "خلّي النقط دبل");
        await("double", () -> TestUtil.shows(a, "الماتش ده نقطه دبل"));

        String user = "لاعب" + System.nanoTime();
        String[] u = member(user);
        Activity m = predictTab("1018");
        await("banner", () -> TestUtil.shows(m, "نقط مضاعفة ×٢"));

        Activity b = adminPanel();
        tap(b, user);
        tap(b, "احظر");
        await("blocked", () -> TestUtil.shows(b, "محظور من التوقعات"));

        signIn(u[1], user);
        Activity x = predictTab("1018");
        await("blocked card", () -> TestUtil.shows(x, "حسابك محظور من التوقعات"));
        assertNull(exact(TestUtil.root(x), "توقّع"));
        assertNull(get("picks/" + u[0] + "/1018"));
    }

    @Config(shadows = TextCanvas.class)
    @Test public void computeRanksMembersByTheirEntriesAndTheShareCardShowsPicksAgg() throws Exception {
        long n = System.nanoTime();
        Activity a = adminPanel();
        type(a, "أقل عدد توقعات في الأسبوع", "1");
        tap(a, "احفظ الإعدادات");
        await("config", () -> "الإعدادات اتحفظت".equals(ShadowToast.getTextOfLatestToast()));

        String nameA = "سارة" + n, nameB = "كريم" + n;
        String[] ua = member(nameA);
        pick("1017", ua[0], 1);   // 2-1
        String[] ub = member(nameB);
        pick("1017", ub[0], 2);   // 3-1
        // Entries made before the live game's kick-off: the share card needs a game under way.
        long now = System.currentTimeMillis();
        put("tournament/entries/1016/" + ua[0], new JSONObject().put("h", 2).put("a", 0).put("at", now));
        put("tournament/entries/1016/" + ub[0], new JSONObject().put("h", 1).put("a", 1).put("at", now));

        Activity b = adminPanel();
        tap(b, "الإسماعيلي × الزمالك");
        type(b, "أهداف صاحب الأرض", "2");
        type(b, "أهداف الضيف", "1");
        tap(b, "النقط عادية");
        tap(b, "سجّل النتيجة");
        await("result", () -> TestUtil.shows(b, "المتسجل: ٢ - ١ · دبل"));
        tap(b, "احسب النقط");
        await("computed", () -> "النقط اتحسبت".equals(ShadowToast.getTextOfLatestToast()));

        signIn(ua[1], nameA);
        Activity h = home();
        tap(h, "البطولة");
        await("ranking", () -> all(TestUtil.root(h), nameB, new ArrayList<View>()).size() == 1);
        String[][] want = {{nameA, "١", "١٠", "١ توقع · ١ بالظبط"}, {nameB, "٢", "٤", "١ توقع · ٠ بالظبط"}};
        for (String[] w : want) {
            List<View> names = all(TestUtil.root(h), w[0], new ArrayList<View>());
            ViewGroup row = (ViewGroup) names.get(names.size() - 1).getParent().getParent();
            assertEquals(w[1], ((TextView) row.getChildAt(0)).getText().toString());
            assertNotNull(exact(row, w[2]));
            assertNotNull(exact(row, w[3]));
        }

        TextCanvas.TEXTS.clear();
        Activity m = match("1016");
        await("game", () -> exact(TestUtil.root(m), "توقع") != null);
        // The header's glyph buttons: back, then share.
        ((View) all(TestUtil.root(m), null, new ArrayList<View>()).get(1).getParent()).performClick();
        await("chooser", () -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
        String card = String.join("|", TextCanvas.TEXTS);
        assertTrue(card, card.contains("توقعات المستخدمين|الأهلي|٪|٠|تعادل|٪|٥٠|سموحة|٪|٥٠|"));
    }
}
