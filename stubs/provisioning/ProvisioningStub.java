/*
 * A stand-in for the provisioning service, for running os.util.rpc.TestProvisioning on this
 * machine. It is not part of the library.
 *
 *   java stubs/provisioning/ProvisioningStub.java PORT DATAFILE
 *
 * Listens on 127.0.0.1:PORT. A GET or POST of .../getControllerParameters/<id> is answered the
 * way the os.util.rpc classes expect: the first line "OK", then the controller's parameters as one
 * JSON object. The parameters are read from DATAFILE on each request (one controller a line: the
 * id, blanks, the JSON object; '#' starts a comment line). An unknown id is refused with the first
 * line "ERROR" and a JSON object giving the reason, so the caller gets a non-success status. Any
 * other path gets 404.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProvisioningStub {

	private static final String OPERATION = "/getControllerParameters/";

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java ProvisioningStub.java PORT DATAFILE");
			System.exit(2);
		}
		final Path data = Path.of(args[1]);
		lookup(data, ""); // fail at start if the data file cannot be read
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> handle(exchange, data));
		server.start();
		System.out.println("provisioning stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static void handle(HttpExchange exchange, Path data) throws IOException {
		try (exchange) {
			exchange.getRequestBody().readAllBytes();
			final String path = exchange.getRequestURI().getPath();
			final int at = path.lastIndexOf(OPERATION);
			if (at < 0) {
				reply(exchange, 404, "no such operation: " + path + "\n");
				return;
			}
			final String id = path.substring(at + OPERATION.length());
			final String params = lookup(data, id);
			System.out.println(exchange.getRequestMethod() + " " + path + " -> " + (params == null ? "unknown id" : "OK"));
			if (params == null) {
				reply(exchange, 200, "ERROR\n{\"error\":\"unknown controller id '" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "'\"}\n");
			} else {
				reply(exchange, 200, "OK\n" + params + "\n");
			}
		}
	}

	/** @return the parameters of controller id in the data file, or null for an unknown id. */
	private static String lookup(Path data, String id) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			final String[] fields = line.trim().split("\\s+", 2);
			if (!line.trim().startsWith("#") && fields.length == 2 && fields[0].equals(id)) {
				return fields[1];
			}
		}
		return null;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
