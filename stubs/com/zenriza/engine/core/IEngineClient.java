package com.zenriza.engine.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the engine's client API: the calls that ExecuteDelivery makes on a runtime engine.
 */
public interface IEngineClient {

	/** Publishes a delivery; "name" names it and "toDir" picks the folder (deliveries by default). */
	void putDelivery(InputStream delivery, Map<String, Object> properties) throws IOException;

	/** Runs an action of the engine's SOAP server, named by "action". */
	void soapServerAction(Map<String, Object> properties) throws IOException;

	String getApiVersion() throws IOException;

	/** Prepares a session from a delivery and returns its id. */
	String initSessionWithStream(InputStream delivery, Map<String, Object> parameters) throws IOException;

	void executeSession(String sessionId) throws IOException;
}
