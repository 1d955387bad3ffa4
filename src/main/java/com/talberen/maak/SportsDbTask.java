/*
 * Loads the league's previous, current and next rounds on a worker thread, appends all their
 * events into one array and posts a SportsDbResult.
 */
package com.talberen.maak;

import android.content.Context;

import org.json.JSONArray;

    /**
     * For example, current round 1 asks for rounds 1 and 2, and round 38 for 37 and 38. Null
     * rounds are skipped, the error clears if any round succeeded, and an exception keeps the
     * error but still posts the events gathered so far.
     */
    class SportsDbTask implements Runnable { private final Context ctx; private final boolean force; private final ThemeKit.Callback cb; SportsDbTask(Context ctx, boolean force, ThemeKit.Callback cb) { this.ctx=ctx; this.force=force; this.cb=cb; } public void run() { JSONArray out = new JSONArray(); String err = "مش قادر أجيب الدوري المصري"; try { long now = System.currentTimeMillis(); int cur = ThemeKit.SportsDb.currentRound(ctx, now); boolean any = false; /* previous, current and next round, within rounds 1..38 */ for (int r = Math.max(1, cur - 1); r <= Math.min(38, cur + 1); r++) { JSONArray a = ThemeKit.SportsDb.round(r, force); if (a != null) { for (int i = 0; i < a.length(); i++) { out.put(a.opt(i)); } any = true; } } err = any ? null : "مش قادر أجيب الدوري المصري"; } catch (Exception ignored) {} ThemeKit.MAIN.post(new SportsDbResult(err, out, cb)); } }
