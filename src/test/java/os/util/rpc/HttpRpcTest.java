/*
 * Each handler's first reply line is "OK" or "FAILED", and the tests expect the client to turn it
 * into an RpcStatus and return the rest as the message. The release latch holds /slow and /trickle
 * until stopServer counts it down, so their threads end with each test.
 */
package os.util.rpc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpRpcTest {


	private HttpServer server;
	private ExecutorService executor;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh latch.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private URL base;


	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a handler held on the latch does not keep other requests from being
		// served.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// Replies a status line, the sorted decoded query parameters and the X-Test header.
		server.createContext("/echo", ex -> {
			final List<String> lines = new ArrayList<>();
			// The raw query is split on & before decoding, so an encoded & inside a value stays in
			// that value: "a b&c" gives one line.
			for (String p : ex.getRequestURI().getRawQuery().split("&")) {
				lines.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
			}
			// Sorted, so the order in which parameters are added does not matter.
			Collections.sort(lines);
			final String status = ex.getRequestURI().getPath().endsWith("/bad") ? "FAILED" : "OK";
			reply(ex, status + "\n" + String.join("\n", lines) + "\nX-Test: " + ex.getRequestHeaders().getFirst("X-Test"));
		});
		// Replies the posted JSON object with a field added.
		server.createContext("/prov/getControllerParameters/c1", ex -> {
			final JSONObject jo = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			jo.put("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
			reply(ex, "OK\n" + jo);
		});
		server.createContext("/notjson", ex -> reply(ex, "OK\nnot json"));
		server.createContext("/app/login", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/app");
			ex.getResponseHeaders().add("Set-Cookie", "theme=dark");
			reply(ex, "OK\n");
		});
		// Any other path replies the Cookie header sent.
		server.createContext("/", ex -> reply(ex, "OK\n" + ex.getRequestHeaders().getFirst("Cookie")));
		server.createContext("/slow", ex -> {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			reply(ex, "OK\nlate");
		});
		// Sends the status line at once, then a byte every 100 ms until the test ends.
		server.createContext("/trickle", ex -> {
			// Length 0 means chunked, so the headers and the "OK" line go out before the body
			// ends.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("OK\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				while (!release.await(100, TimeUnit.MILLISECONDS)) {
					out.write('x');
					out.flush();
				}
			} catch (InterruptedException e) {
			}
		});
		server.start();
		base = new URL("http://127.0.0.1:" + server.getAddress().getPort());
	}


	@After
	public void stopServer() {
		// Released first, so held handlers can finish before the server stops.
		release.countDown();
		server.stop(0);
		executor.shutdownNow();
	}


	private static void reply(HttpExchange ex, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		ex.close();
	}


	private HttpRpcRes<String> get(CookieManager cm, String path, boolean storeCookies) throws Exception {
		// A null payload, and storeCookies decides whether this reply's cookies are kept in cm.
		return HttpRpcFactory.newStringRequest(new URL(base + path), cm).invoke(null, storeCookies);
	}


	@Test(timeout = 30000)
	public void stringRequestSendsParametersAndHeaderAndReadsStatusLine() throws Exception {
		for (String path : new String[]{"/echo", "/echo/bad"}) {
			// "/echo/bad" becomes the segments "echo" and "bad", which are appended to base to
			// form the request path.
			final HttpRpcReq<String> req = HttpRpcFactory.newStringRequest(base, path.substring(1).split("/"));
			req.addParameter("id", "c1");
			req.addParameter("name", "a b&c");
			req.setRequestProperty("X-Test", "hello");
			final HttpRpcRes<String> res = req.invoke(null);
			// "FAILED" on the first line is expected to map to InputError.
			assertEquals(path.equals("/echo") ? RpcStatus.Success : RpcStatus.InputError, res.getStatus());
			// The expected message ends in "\n" although the reply body does not, so each line
			// read gets a newline.
			assertEquals("id=c1\nname=a b&c\nX-Test: hello\n", res.getMessage());
		}
	}


	@Test(timeout = 30000)
	public void jsonRequestRoundTrip() throws Exception {
		// Base "/prov" plus the segments "getControllerParameters" and "c1" gives the handler's
		// path.
		final HttpRpcReq<JSONObject> req = HttpRpcFactory.newJsonRequest(new URL(base + "/prov"), "getControllerParameters", "c1");
		final HttpRpcRes<JSONObject> res = req.invoke(new JSONObject().put("poll", 10).put("site", "lab"));
		assertEquals(RpcStatus.Success, res.getStatus());
		assertEquals(10, res.getMessage().getInt("poll"));
		assertEquals("lab", res.getMessage().getString("site"));
		// The handler copied the request's Content-Type into the reply, so this checks the header
		// the client sent.
		assertEquals("application/json", res.getMessage().getString("contentType"));
	}


	@Test(timeout = 30000)
	public void jsonReplyThatDoesNotParseIsInputError() throws Exception {
		final HttpRpcRes<JSONObject> res = HttpRpcFactory.newJsonRequest(new URL(base + "/notjson")).invoke(null);
		assertEquals(RpcStatus.InputError, res.getStatus());
		// A body that does not parse comes back as the "error_message" field of an object.
		assertEquals("not json\n", res.getMessage().getString("error_message"));
	}


	@Test(timeout = 30000)
	public void cookieSetByOneReplyIsSentBackOnTheNext() throws Exception {
		final CookieManager cm = new CookieManager();
		// No cookie is stored yet, so the echo is "null".
		assertEquals("null\n", get(cm, "/app/cookies", true).getMessage());
		// Cookies of a reply are kept only when the caller asks for it.
		get(cm, "/app/login", false);
		assertEquals("null\n", get(cm, "/app/cookies", true).getMessage());
		get(cm, "/app/login", true);
		final String sent = get(cm, "/app/cookies", true).getMessage();
		// theme has the default path /app of /app/login.
		assertTrue(sent, sent.equals("session=abc; theme=dark\n") || sent.equals("theme=dark; session=abc\n"));
	}


	@Test(timeout = 30000)
	public void stringRequestTimesOutAsNetworkError() throws Exception {
		// /trickle has sent its status line, but not the rest of the reply, when the wait ends.
		for (String path : new String[]{"/slow", "/trickle"}) {
			// Waits at most 1000 ms; both paths stay open longer than that.
			final HttpRpcRes<String> res = HttpRpcFactory.newStringRequest(new URL(base + path)).invoke(null, true, 1000);
			assertEquals(path, RpcStatus.NetworkError, res.getStatus());
		}
	}


}
