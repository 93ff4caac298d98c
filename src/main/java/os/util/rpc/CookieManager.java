package os.util.rpc;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the cookies set by http replies and sends them back on later requests
 * to the same host and path.
 */
public class CookieManager {


	/**
	 * A cookie set without a Domain attribute keeps the host as its domain;
	 * one with a Domain attribute keeps it with a leading dot, and then also
	 * matches the sub-domains.
	 */
	private final List<HttpCookie> cookies = new ArrayList<>();


	public CookieManager() {
	}


	/**
	 * Adds a Cookie request header with the cookies held for the host and
	 * path of the connection. Call before connecting.
	 */
	public synchronized void setCookies(HttpURLConnection conn) {
		final URL url = conn.getURL();
		final String host = url.getHost().toLowerCase();
		final String path = url.getPath().isEmpty() ? "/" : url.getPath();
		final StringBuilder sb = new StringBuilder();
		for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext();) {
			final HttpCookie cookie = it.next();
			if (cookie.hasExpired()) {
				it.remove();
			} else if (domainMatches(cookie.getDomain(), host) && pathMatches(cookie.getPath(), path)
					&& (!cookie.getSecure() || "https".equalsIgnoreCase(url.getProtocol()))) {
				sb.append(sb.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		if (sb.length() > 0) {
			conn.addRequestProperty("Cookie", sb.toString());
		}
	}


	/**
	 * Keeps the cookies of the Set-Cookie headers of the reply, replacing
	 * those of the same name, domain and path; an expired one removes it.
	 */
	public synchronized void storeCookies(HttpURLConnection conn) {
		final URL url = conn.getURL();
		final String host = url.getHost().toLowerCase();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				final List<HttpCookie> parsed;
				try {
					parsed = HttpCookie.parse("Set-Cookie:" + value);
				} catch (IllegalArgumentException e) {
					continue;
				}
				for (HttpCookie cookie : parsed) {
					final String domain = cookie.getDomain();
					cookie.setDomain(domain == null ? host : "." + domain.toLowerCase().replaceFirst("^\\.", ""));
					if (!domainMatches(cookie.getDomain(), host)) {
						continue;
					}
					if (cookie.getPath() == null || !cookie.getPath().startsWith("/")) {
						final String path = url.getPath();
						final int slash = path.lastIndexOf('/');
						cookie.setPath(slash > 0 ? path.substring(0, slash) : "/");
					}
					cookies.remove(cookie);
					if (!cookie.hasExpired()) {
						cookies.add(cookie);
					}
				}
			}
		}
	}


	private static boolean domainMatches(String domain, String host) {
		if (domain.startsWith(".")) {
			return host.equals(domain.substring(1)) || host.endsWith(domain);
		}
		return host.equals(domain);
	}


	private static boolean pathMatches(String cookiePath, String path) {
		return path.equals(cookiePath) || (path.startsWith(cookiePath)
				&& (cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/'));
	}


}
