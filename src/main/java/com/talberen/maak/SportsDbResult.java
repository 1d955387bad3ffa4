/*
 * Hands the merged round events to the callback on the main thread, with ok true when error is
 * null.
 */
package com.talberen.maak;

import org.json.JSONArray;

    class SportsDbResult implements Runnable { private final String error; private final JSONArray items; private final ThemeKit.Callback cb; SportsDbResult(String error, JSONArray items, ThemeKit.Callback cb) { this.error=error; this.items=items; this.cb=cb; } public void run() { if (cb != null) cb.done(error == null, items, error); } }
