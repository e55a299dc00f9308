/*
 * Opens an HTTP connection and follows redirect responses to their Location, up to five of them.
 * Every connection opened is passed to the optional listener with the starting address before its
 * response code is read. For each address one connection is probed for its status while another,
 * opened earlier, is held back. The held one is returned once a probe answers with something other
 * than a redirect, and the probe is closed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP Connector aware of redirects
 */
public class RedirectingConnector {

    /**
     * The most redirects followed for one address, so that a cycle of redirects ends
     */
    private static final int MAX_REDIRECTS = 5;

    public HttpConnection open(String address) throws IOException {
        return open(address, null);
    }

    public HttpConnection open(String address, Listener listener) throws IOException {
        String origAddress = address;
        int redirects = 0;
        // This first connection is the one held back for the starting address; the loop opens a
        // second one to read the status.
        HttpConnection conn = (HttpConnection) Connector.open(address);
        if (listener != null) {
            listener.onConnection(origAddress, conn);
        }

        while (address != null) {
            HttpConnection oldConn = conn;
            conn = (HttpConnection) Connector.open(address);
            if (listener != null) {
                listener.onConnection(origAddress, conn);
            }
            // Trace of A redirecting to B: c1 to A is held, c2 to A answers 302, both close, c3 to
            // B is held, c4 to B answers 200 and closes, and c3 is returned.
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                    address = conn.getHeaderField("Location");
                    // a location starting with "/" is made absolute against the current host and port
                    if (address != null && address.startsWith("/")) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("http://").append(conn.getHost()).append(':').append(conn.getPort()).append(address);
                        address = buf.toString();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    if (oldConn != conn && oldConn != null) {
                        oldConn.close();
                    }
                    // a fresh connection to the new address, handed back once it answers without a redirect
                    if (address != null) {
                        // The sixth redirect throws, after the probe and the held connection have
                        // both been closed.
                        if (++redirects > MAX_REDIRECTS) {
                            throw new IOException("Too many redirects from " + origAddress);
                        }
                        conn = (HttpConnection) Connector.open(address);
                        if (listener != null) {
                            listener.onConnection(origAddress, conn);
                        }
                    }
                    break;
                default:
                    address = null;
                    if (conn != null) {
                        conn.close();
                    }
                    // Any non-redirect status, error codes included, ends the loop and returns the
                    // held connection, whose response has not been read yet.
                    conn = oldConn;
            }
        }
        return conn;
    }

    public interface Listener {
        public void onConnection(String origAddress, HttpConnection conn) throws IOException;
    }
}
