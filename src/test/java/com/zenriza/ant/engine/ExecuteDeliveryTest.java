/*
 * Starts an HTTP engine in this JVM on a port the system picks, points the example build at it
 * through engine.port, and checks the engine's log and the files it wrote under the temporary
 * folder. A test may restart the engine with another API version; whichever engine was started
 * last is stopped after the test.
 */
package com.zenriza.ant.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenriza.ant.ExampleBuild;
import com.zenriza.engine.standin.EngineStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExecuteDelivery through the example's build file, against the engine stand-in on a free port. */
public class ExecuteDeliveryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ByteArrayOutputStream log;
	private HttpServer engine;

	/** Starts an engine of that API version and returns the properties that point the build at it. */
	private Map<String, String> startEngine(final String apiVersion) throws Exception {
		// Keeps one server per test, and the new log holds only the calls made to the new engine.
		if (engine != null) {
			engine.stop(0);
		}
		log = new ByteArrayOutputStream();
		// Port 0 lets the system choose a free port, which is read back from the server's address.
		engine = EngineStandIn.start(0, tmp.getRoot(), apiVersion, new PrintStream(log, true));
		// A mutable copy, so a test can add more properties.
		return new HashMap<>(Map.of("engine.port", String.valueOf(engine.getAddress().getPort())));
	}

	@After
	public void stopEngine() {
		if (engine != null) {
			engine.stop(0);
		}
	}

	@Test
	public void publishesDeliveries() throws Exception {
		ExampleBuild.run("publish", startEngine("s20.3.0"));
		assertTrue(new File(tmp.getRoot(), "deliveries/order.deliv").isFile());
		assertTrue(new File(tmp.getRoot(), "wsdl/invoice.deliv").isFile());
		assertTrue(log.toString(), log.toString().contains("SOAP server built with [invoice.deliv]"));
	}

	@Test
	public void preparesAndRunsSessions() throws Exception {
		for (final String apiVersion : new String[] { "s20.3.0", "s19.1.0" }) {
			// With either API version the run target must run both sessions and leave 2 in
			// session2.
			assertEquals("2", ExampleBuild.run("run", startEngine(apiVersion)).getProperty("session2"));
			final String served = log.toString();
			assertTrue(served, served.contains("session 1 executed") && served.contains("session 2 executed"));
			// An engine from s20.2.0 on runs the session on init; with an older one the task asks for it.
			assertEquals(served, apiVersion.equals("s19.1.0"), served.contains("executeSession {id=2}"));
		}
		// A session id the engine never issued must fail the build with the engine's message.
		final Map<String, String> props = startEngine("s20.3.0");
		props.put("session", "42");
		final BuildException e = assertThrows(BuildException.class, () -> ExampleBuild.run("execute", props));
		assertTrue(e.getMessage(), e.getMessage().contains("Unknown session 42"));
	}

	@Test
	public void wrongPortFailsTheBuild() throws Exception {
		final int port;
		// Opening and closing a socket on port 0 gives a port that was free and now has no
		// listener, so the publish target cannot connect and the build must fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertThrows(BuildException.class, () -> ExampleBuild.run("publish", Map.of("engine.port", String.valueOf(port))));
	}
}
