/*
 * Runs one FirebaseRest job on a worker thread and posts its outcome back to the main thread as a
 * FirebaseRestResult.
 */
package com.talberen.maak;

    /**
     * A RestError keeps its own text for the screen, any other exception becomes the no-connection
     * message, and each failure returns early so only one result is posted.
     */
    class FirebaseRestTask implements Runnable { private final ThemeKit.Callback cb; private final ThemeKit.FirebaseRest.Job job; FirebaseRestTask(ThemeKit.FirebaseRest.Job job, ThemeKit.Callback cb) { this.cb=cb; this.job=job; } public void run() { Object out; try { out = job.go(); } catch (ThemeKit.FirebaseRest.RestError e) { String err = e.getMessage(); ThemeKit.MAIN.post(new FirebaseRestResult(err, null, cb)); return; } catch (Exception e) { String err = "مفيش اتصال بالإنترنت، جرّب تاني"; ThemeKit.MAIN.post(new FirebaseRestResult(err, null, cb)); return; } ThemeKit.MAIN.post(new FirebaseRestResult(null, out, cb)); } }
