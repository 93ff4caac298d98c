package os.util.rpc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

/**
 * Holds the cookies set by http replies and sends them back on later requests
 * to the same host and path; java.net.CookieManager does the matching.
 */
public class CookieManager {


	/**
	 * The default java.net.CookieManager keeps cookies in memory and accepts only those set by the
	 * server that was asked.
	 */
	private final java.net.CookieManager cookies = new java.net.CookieManager();


	/**
	 * Adds a Cookie request header with the cookies held for the host and
	 * path of the connection. Call before connecting.
	 */
	public synchronized void setCookies(HttpURLConnection conn) throws IOException {
		// URI.create throws IllegalArgumentException for a URL that is not a valid URI, such as
		// one with unescaped spaces.
		final URI uri = URI.create(conn.getURL().toString());
		// The "Cookie" entry can be missing or empty when nothing matches.
		final List<String> held = cookies.get(uri, conn.getRequestProperties()).get("Cookie");
		if (null != held && !held.isEmpty()) {
			// All matching cookies go into one header, separated by "; ".
			conn.addRequestProperty("Cookie", String.join("; ", held));
		}
	}


	/**
	 * Keeps the cookies of the Set-Cookie headers of the reply, replacing
	 * those of the same name, domain and path; an expired one removes it.
	 */
	public synchronized void storeCookies(HttpURLConnection conn) throws IOException {
		// getHeaderFields connects if needed and reads the reply headers, so call it after sending
		// the request.
		cookies.put(URI.create(conn.getURL().toString()), conn.getHeaderFields());
	}


}
