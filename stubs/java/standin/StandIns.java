// Stand-in registry used only in tests/runs on this machine: starts each stand-in server (in this JVM, on 127.0.0.1 and
// a free port) the first time one of its hosts is asked for, and tells standin.https.Handler where it listens.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

public final class StandIns {
    private static int firebase = -1;
    private static int scores = -1;

    private StandIns() {}

    /** The stand-in port for an https host, or -1 when no stand-in serves that host. */
    public static synchronized int port(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        try {
            if (h.equals("identitytoolkit.googleapis.com") || h.equals("securetoken.googleapis.com")
                    || h.endsWith(".firebaseio.com")) {
                if (firebase < 0) firebase = FirebaseStandIn.start();
                return firebase;
            }
            if (h.equals("webws.365scores.com") || h.equals("imagecache.365scores.com")) {
                if (scores < 0) scores = ScoresStandIn.start();
                return scores;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return -1;
    }
}
