package com.semarchy.xdi.engine.common;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.LocalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the engine's connection factory: reaches the engine stand-in
 * (com.zenriza.engine.standin.EngineStandIn) over HTTP. Each call is a POST to /<call name> with
 * its parameters in the query and the delivery, if any, as the body; an error status comes back
 * as an IOException carrying the engine's answer. Sign-in is not rebuilt: only the user is sent.
 */
public class EngineFactory {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	/** Connects to the engine at server:port, announcing the user of the credentials. */
	public static LocalSession getEngine(final String server, final Integer port,
			final Map<String, String> credentials) throws IOException {
		final HttpEngineClient client = new HttpEngineClient(new URL("http", server, port, "/"));
		final String user = credentials.get("user");
		client.call("connect", user == null ? Collections.emptyMap() : Collections.singletonMap("user", user), null);
		return new LocalSession(client);
	}

	static class HttpEngineClient implements IEngineClient {
		private final URL base;

		HttpEngineClient(final URL base) {
			this.base = base;
		}

		@Override
		public void putDelivery(final InputStream delivery, final Map<String, Object> properties) throws IOException {
			call("putDelivery", properties, delivery);
		}

		@Override
		public void soapServerAction(final Map<String, Object> properties) throws IOException {
			call("soapServerAction", properties, null);
		}

		@Override
		public String getApiVersion() throws IOException {
			return call("getApiVersion", Collections.emptyMap(), null);
		}

		@Override
		public String initSessionWithStream(final InputStream delivery, final Map<String, Object> parameters)
				throws IOException {
			return call("initSessionWithStream", parameters, delivery);
		}

		@Override
		public void executeSession(final String sessionId) throws IOException {
			call("executeSession", Collections.singletonMap("id", sessionId), null);
		}

		/** Sends one call and returns the engine's answer as text. */
		String call(final String name, final Map<String, ?> parameters, final InputStream body) throws IOException {
			final StringBuilder query = new StringBuilder(name);
			for (final Map.Entry<String, ?> e : parameters.entrySet()) {
				query.append(query.indexOf("?") < 0 ? '?' : '&')
						.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
			}
			final HttpURLConnection connection = (HttpURLConnection) new URL(base, query.toString()).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				if (body != null) {
					body.transferTo(out);
				}
			}
			final int status = connection.getResponseCode();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				final String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (status >= 400) {
					throw new IOException(answer);
				}
				return answer;
			}
		}
	}
}
