/*
 * Main-thread delivery of a scores result; ok is true when error is null, and nothing happens
 * without a callback.
 */
package com.talberen.maak;

    class Scores365Result implements Runnable { private final String error; private final Object result; private final ThemeKit.Callback cb; Scores365Result(String error, Object result, ThemeKit.Callback cb) { this.error=error; this.result=result; this.cb=cb; } public void run() { if (cb != null) cb.done(error == null, result, error); } }
