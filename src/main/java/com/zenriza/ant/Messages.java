package com.zenriza.ant;

import org.eclipse.osgi.util.NLS;

/**
 * Message holder. At class load, each public static String is filled from the key of the same name
 * in the com.zenriza.ant.messages bundle, so renaming a field needs the key renamed too. Some values
 * are format patterns, e.g. ManifestCallback_2 takes the properties file path.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.ant.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String Launcher_0;
	public static String Launcher_1;
	public static String Launcher_10;
	public static String Launcher_11;
	public static String Launcher_12;
	public static String Launcher_13;
	public static String Launcher_14;
	public static String Launcher_15;
	public static String Launcher_16;
	public static String Launcher_17;
	public static String Launcher_18;
	public static String Launcher_19;
	public static String Launcher_2;
	public static String Launcher_20;
	public static String Launcher_21;
	public static String Launcher_22;
	public static String Launcher_3;
	public static String Launcher_4;
	public static String Launcher_5;
	public static String Launcher_6;
	public static String Launcher_7;
	public static String Launcher_8;
	public static String Launcher_9;
	public static String ManifestCallback_0;
	public static String ManifestCallback_1;
	public static String ManifestCallback_2;
	public static String ManifestCallback_3;
	public static String ManifestCallback_4;
	public static String ManifestCallback_5;
	public static String ManifestCallback_6;
	public static String ManifestCallback_7;
	public static String MdToXMLCallback_0;
	public static String MdToXMLCallback_1;
	public static String MdToXMLCallback_2;
	public static String MdToXMLCallback_3;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
