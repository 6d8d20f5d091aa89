package com.zenriza.ant.engine;

import org.eclipse.osgi.util.NLS;

/**
 * Fields are filled at class load from the com.zenriza.ant.engine.messages bundle; each field name
 * must match a key.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME =  "com.zenriza.ant.engine.messages";
	public static String ExecuteDelivery_0;
	public static String ExecuteDelivery_1;
	public static String ExecuteDelivery_2;
	public static String ExecuteDelivery_3;

	public static String ExecuteDelivery_7;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);

	}

	private Messages() {
	}
}
