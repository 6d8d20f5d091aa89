package com.zenriza.engine.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the runtime engine, the server that ExecuteDelivery talks to through EngineFactory.
 * It listens on this machine, prints each request, keeps published deliveries in a folder and
 * sessions in memory. It runs no delivery: executing a session marks it executed. It checks no
 * password: sign-in is not rebuilt.
 * <p>
 * Usage: EngineStandIn &lt;port&gt; &lt;folder&gt; &lt;API version&gt;
 */
public class EngineStandIn implements HttpHandler {

	private final File folder;
	private final String apiVersion;
	private final PrintStream out;
	/** Each prepared session, by id: true once executed. */
	private final Map<String, Boolean> sessions = new HashMap<>();
	private int lastSession;

	public EngineStandIn(final File folder, final String apiVersion, final PrintStream out) {
		this.folder = folder;
		this.apiVersion = apiVersion;
		this.out = out;
	}

	public static void main(final String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: EngineStandIn <port> <folder> <API version>");
			System.exit(-1);
		}
		final HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], System.out);
		System.out.println("Engine stand-in " + args[2] + " listening on port " + server.getAddress().getPort());
	}

	/** Starts an engine on the loopback address; port 0 takes a free port. */
	public static HttpServer start(final int port, final File folder, final String apiVersion, final PrintStream out)
			throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new EngineStandIn(folder, apiVersion, out));
		server.start();
		return server;
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final String call = exchange.getRequestURI().getPath().substring(1);
		final Map<String, String> parameters = new LinkedHashMap<>();
		final String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (final String pair : query.split("&")) {
				final String[] kv = pair.split("=", 2);
				parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		out.println(call + " " + parameters);
		int status = 200;
		String answer;
		try (InputStream body = exchange.getRequestBody()) {
			answer = serve(call, parameters, body);
		} catch (final IllegalArgumentException | IOException e) {
			status = 400;
			answer = e.getMessage();
			out.println("  error: " + answer);
		}
		final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private synchronized String serve(final String call, final Map<String, String> p, final InputStream body)
			throws IOException {
		switch (call) {
		case "connect":
			out.println("  user: " + p.getOrDefault("user", "(none)"));
			return "";
		case "putDelivery":
			store(p.getOrDefault("toDir", "deliveries"), p.get("name"), body);
			return "";
		case "soapServerAction":
			if (!"build".equals(p.get("action"))) {
				throw new IllegalArgumentException("Unknown SOAP server action " + p.get("action"));
			}
			final String[] wsdl = new File(folder, "wsdl").list();
			out.println("  SOAP server built with " + (wsdl == null ? "[]" : Arrays.toString(wsdl)));
			return "";
		case "getApiVersion":
			return apiVersion;
		case "initSessionWithStream":
			final String id = String.valueOf(++lastSession);
			store("sessions/" + id, p.get("fileName"), body);
			sessions.put(id, false);
			out.println("  session " + id + " prepared: guestHost " + p.get("guestHost") + ", launchMode "
					+ p.get("launchMode") + ", fileName " + p.get("fileName"));
			if ("true".equals(p.get("executeAfterInit"))) {
				execute(id);
			}
			return id;
		case "executeSession":
			execute(p.get("id"));
			return "";
		default:
			throw new IllegalArgumentException("Unknown call " + call);
		}
	}

	private void store(final String dir, final String name, final InputStream body) throws IOException {
		final File target = new File(new File(folder, dir), name);
		target.getParentFile().mkdirs();
		Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		out.println("  stored " + target.getPath());
	}

	private void execute(final String id) {
		if (!sessions.containsKey(id)) {
			throw new IllegalArgumentException("Unknown session " + id);
		}
		sessions.put(id, true);
		out.println("  session " + id + " executed");
	}
}
