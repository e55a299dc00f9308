/*
 * Runs RedirectingConnector and HttpClient against a local HttpServer that is started before each
 * test and stopped after it. The tests check three things: that a POST body and the caller's
 * per-connection setup survive a 301 hop and then a 307 hop, that a self-redirect ends in
 * IOException, and that HttpClient answers the echoed body as String or byte[], or null on 404.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.io.HttpConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RedirectingConnector and HttpClient against a small redirecting server. */
public class RedirectingConnectorIT {
    HttpServer server;
    String base;
    /**
     * Paths requested without X-Seen; the list stays empty when the listener has stamped every
     * hop.
     */
    List<String> unseen = new ArrayList<>();

    /** /a answers 301 with an absolute Location, /b 307 with a relative one, /loop 302 to itself; /c echoes the method and the query or body; the rest is 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestHeaders().getFirst("X-Seen") == null) unseen.add(path);
            if (path.equals("/a") || path.equals("/b") || path.equals("/loop")) {
                // The relative /c from /b is expected to end up as base + /c in the first test's
                // getURL check.
                exchange.getResponseHeaders().add("Location", path.equals("/a") ? base + "/b" : path.equals("/b") ? "/c" : "/loop");
                exchange.sendResponseHeaders(path.equals("/a") ? 301 : path.equals("/b") ? 307 : 302, -1);
            } else if (path.equals("/c")) {
                String query = exchange.getRequestURI().getRawQuery();
                // Echoes the method, a space, then the raw query, or the body when there is no
                // query, e.g. POST x=1.
                byte[] body = (exchange.getRequestMethod() + " " + (query != null ? query : new String(exchange.getRequestBody().readAllBytes()))).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void followsRedirectsToAConnectionTheCallerSetsUp() throws Exception {
        HttpConnection conn = new RedirectingConnector().open(base + "/a", (origAddress, c) -> c.setRequestProperty("X-Seen", origAddress));
        conn.setRequestMethod(HttpConnection.POST);
        OutputStream out = conn.openOutputStream();
        out.write("x=1".getBytes());
        assertEquals(HttpConnection.HTTP_OK, conn.getResponseCode());
        assertEquals(base + "/c", conn.getURL());
        assertEquals("POST x=1", new String(conn.openInputStream().readAllBytes()));
        conn.close();
        assertEquals(new ArrayList<String>(), unseen);
    }

    @Test(timeout = 10000, expected = IOException.class)
    public void endsACycleOfRedirects() throws Exception {
        // The timeout turns an endless redirect loop into a test failure instead of a hang.
        new RedirectingConnector().open(base + "/loop");
    }

    @Test
    public void clientAnswersBodyOrNullOnErrorStatus() throws Exception {
        // The POST reaches /c through both redirects with its body still encoded; the GET carries
        // q=1 in its query.
        assertEquals("POST a=b+c", new HttpClient().fetch(base + "/a", "a=b+c", true, false));
        assertArrayEquals("GET q=1".getBytes(), (byte[]) new HttpClient().fetch(base + "/c", "q=1", false, true));
        assertNull(new HttpClient().fetch(base + "/missing", "a=b", true, false));
    }
}
