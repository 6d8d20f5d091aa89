package com.zenriza.engine.core.common;

import com.zenriza.engine.core.IEngineClient;

/**
 * Stand-in for the engine's session: holds the client connected to one engine.
 */
public class LocalSession {

	private final IEngineClient remoteObject;

	public LocalSession(final IEngineClient remoteObject) {
		this.remoteObject = remoteObject;
	}

	public IEngineClient getRemoteObject() {
		return remoteObject;
	}
}
