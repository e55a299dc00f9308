import java.io.UnsupportedEncodingException;

/**
 * The encode data object: name/value pairs as
 * application/x-www-form-urlencoded text
 */
public class FormData {
	/**
	 * The pairs encoded so far
	 */
	private StringBuffer buffer = new StringBuffer();

	/**
	 * Adds a pair
	 * @param name
	 * @param value
	 */
	public void add(String name, String value) {
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		encode(name);
		buffer.append('=');
		encode(value);
	}

	/**
	 * Encodes the UTF-8 bytes of text onto the buffer
	 * @param text
	 */
	private void encode(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			char ch = (char) (bytes[i] & 0xff);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '*') {
				buffer.append(ch);
			} else if (ch == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xf));
			}
		}
	}

	/**
	 * @return the pairs in order, name=value joined by &amp;
	 */
	public String toString() {
		return buffer.toString();
	}
}
