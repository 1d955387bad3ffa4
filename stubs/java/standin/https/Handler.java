// Stand-in setting used only in tests/runs on this machine: the "https" handler that the JVM picks when started with
// -Djava.protocol.handler.pkgs=standin. It sends the hosts that have a stand-in (standin.StandIns) to that stand-in on
// 127.0.0.1 over plain http and refuses every other host, so no run or test reaches an outside server.
package standin.https;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import standin.StandIns;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        int port;
        try {
            port = StandIns.port(u.getHost());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        if (port < 0) throw new IOException("host not served here: " + u.getHost());
        return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return openConnection(u);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
