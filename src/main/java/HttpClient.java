import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * The HTTP client: posts form data and answers the response body
 */
public class HttpClient implements RedirectingConnector.Listener {
	/**
	 * The session cookie that the server set
	 */
	private String cookie = null;
	/**
	 * Whether requests carry the session cookie
	 */
	private boolean sendCookie = false;

	/**
	 * Makes a request
	 * @param url
	 * @param data the form data: the body of a POST, or the query
	 * @param post
	 * @param bytes whether the body is answered as byte[] rather than String
	 * @return the response body, or null when the answer is not 200 OK
	 */
	public Object fetch(String url, String data, boolean post, boolean bytes) throws IOException {
		return request(url, data, post, bytes, false);
	}

	/**
	 * Makes a request as fetch does, and keeps the session cookie that the answer sets
	 */
	public Object fetchKeepingCookie(String url, String data, boolean post, boolean bytes) throws IOException {
		return request(url, data, post, bytes, true);
	}

	/**
	 * Sets whether later requests carry the session cookie
	 * @param send
	 */
	public void setSendCookie(boolean send) {
		sendCookie = send;
	}

	public void onConnection(String origAddress, HttpConnection conn) throws IOException {
		if (sendCookie && cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
	}

	private Object request(String url, String data, boolean post, boolean bytes, boolean keepCookie) throws IOException {
		if (!post && data.length() > 0) {
			url += "?" + data;
		}
		HttpConnection conn = new RedirectingConnector().open(url, this);
		try {
			if (post) {
				byte[] body = data.getBytes("UTF-8");
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.openOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (keepCookie && setCookie != null) {
				int end = setCookie.indexOf(';');
				cookie = end < 0 ? setCookie : setCookie.substring(0, end);
			}
			InputStream in = conn.openInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int ch;
			while ((ch = in.read()) != -1) {
				buffer.write(ch);
			}
			in.close();
			return bytes ? buffer.toByteArray() : new String(buffer.toByteArray(), "UTF-8");
		} finally {
			conn.close();
		}
	}
}
