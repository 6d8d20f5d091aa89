package com.zenriza.xsl.global;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the generator's global tables: here the modules of the workspace, read from its
 * modules.properties (module name = base module id, empty for none) on first use and kept until
 * resetAllMap.
 */
public class Variables {

	private static Properties modules;

	public static synchronized Properties getModules() {
		if (modules == null) {
			modules = new Properties();
			final File f = new File(GraphUtil.getWorkspace(), "modules.properties");
			if (f.exists()) {
				try (InputStream in = new FileInputStream(f)) {
					modules.load(in);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return modules;
	}

	/** Drops the tables read so far. */
	public static synchronized void resetAllMap() {
		modules = null;
	}
}
