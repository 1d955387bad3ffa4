/*
 * Passes a result and error pair to a Callback when run; ok is error == null, and a null callback
 * is skipped.
 */
package com.talberen.maak;

    class FootballDataResult implements Runnable { private final String error; private final Object result; private final ThemeKit.Callback cb; FootballDataResult(String error, Object result, ThemeKit.Callback cb) { this.error=error; this.result=result; this.cb=cb; } public void run() { if (cb != null) cb.done(error == null, result, error); } }
