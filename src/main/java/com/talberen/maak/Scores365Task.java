/*
 * Fetches one game-list url on a worker thread, using Scores365.CACHE entries of {timestamp, raw
 * body} keyed by url, and posts a single Scores365Result to the main thread. The cache is written
 * only for a 200 answer whose body is an object with a games array, and each access holds the
 * CACHE lock because several tasks can run at once.
 */
package com.talberen.maak;

import org.json.JSONObject;
import org.json.JSONTokener;

    /**
     * Stale data is preferred to an error: a non-200, a body without games or an exception falls
     * back to the cached body without error. With no entry, 429 gives the busy message, other
     * failures the generic or no-connection one. For example, an entry 30 s old is reused, while
     * at 50 s it is fetched again.
     */
    class Scores365Task implements Runnable { private final String url; private final boolean force; private final ThemeKit.Callback cb; Scores365Task(String url, boolean force, ThemeKit.Callback cb) { this.url=url; this.force=force; this.cb=cb; } public void run() { Object[] e; synchronized (ThemeKit.Scores365.CACHE) { e = (Object[]) ThemeKit.Scores365.CACHE.get(url); } long now = System.currentTimeMillis(); Object out; String err; try { /* cached entries are reused for 45 seconds unless forced */ if (e == null || force || now - (Long)e[0] >= 45000L) { String[] r = ThemeKit.httpGet(url, null, null); int code = Integer.parseInt(r[0]); if (code == 200) { Object j = new JSONTokener(r[1]).nextValue(); if (j instanceof JSONObject && ((JSONObject)j).optJSONArray("games") != null) { synchronized (ThemeKit.Scores365.CACHE) { ThemeKit.Scores365.CACHE.put(url, new Object[]{now, r[1]}); } out = j; err = null; } else if (e != null) { out = new JSONTokener((String)e[1]).nextValue(); err = null; } else { err = "مش قادر أجيب البيانات"; out = null; } } else if (e != null) { out = new JSONTokener((String)e[1]).nextValue(); err = null; } else { err = (code == 429) ? "الخدمة مزحومة دلوقتي، جرّب بعد دقيقة" : "مش قادر أجيب البيانات"; out = null; } } else { out = new JSONTokener((String)e[1]).nextValue(); err = null; } } catch (Exception ex) { if (e != null) { err = "مش قادر أجيب البيانات"; try { out = new JSONTokener((String)e[1]).nextValue(); err = null; } catch (Exception ee) { out = null; } } else { err = "مفيش اتصال بالإنترنت"; out = null; } } String fin = (out == null && err == null) ? "مش قادر أجيب البيانات" : err; ThemeKit.MAIN.post(new Scores365Result(fin, out, cb)); } }
