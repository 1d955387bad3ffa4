/*
 * Delivers one Firebase REST outcome on the main thread; ok is true only when no error text was
 * set, and a null callback drops it.
 */
package com.talberen.maak;

    class FirebaseRestResult implements Runnable { private final String error; private final Object result; private final ThemeKit.Callback cb; FirebaseRestResult(String error, Object result, ThemeKit.Callback cb) { this.error=error; this.result=result; this.cb=cb; } public void run() { if (cb != null) cb.done(error == null, result, error); } }
