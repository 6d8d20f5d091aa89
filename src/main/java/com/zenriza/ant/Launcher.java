/*
 * Implements a command-line launcher that parses options, opens a .pck package as a zip file, and
 * gathers one BInfo per base name from its .properties and .deliv entries. Depending on the
 * options, it lists those names, extracts the package's .conf entry, or builds a delivery. In
 * generation mode it turns the selected delivery's properties into system-property arguments and
 * passes them, together with any unrecognised arguments, to Ant's launcher. In substitution mode
 * it rebuilds .deliv files with DeliveryBuilder, substituting values from a conf file. Invalid
 * options print a message and end the process with System.exit(-1).
 */
package com.zenriza.ant;

import com.zenriza.engine.common.delivery.DeliveryBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Utilitary which can be used to extract and use this package for a given
 * configuration.
 */
public class Launcher {

	/**
	 * Values are matched by BuildMode.valueOf with exact case, so "-buildmode generation" works
	 * but "-buildmode Generation" exits with an error.
	 */
	enum BuildMode {
		substitution, generation
	}

	/**
	 * Utilitary which can be used to extract and use this package for a given
	 * configuration.
	 * 
	 * @param args
	 *            launcher options
	 * @throws IOException
	 */
	public static void main(final String[] args) throws IOException {
		final List<String> argList = new ArrayList<String>();
		File packageFile = null;

		boolean extract = false;
		boolean listprocessnames = false;

		String confName = null;

		String packagePath = null;
		String confFilePath = null;
		File confFile = null;

		String processname = null;
		// This default is relative to the working directory and must already exist, as the check
		// further down requires.
		String deliveryFolder = "build/deliveries";

		BuildMode buildMode = BuildMode.generation;

		// Option names are compared case-insensitively. Any argument that is not a known option is
		// kept in argList and later forwarded to Ant.
		for (int i = 0; i < args.length; i++) {
			if (args[i].toLowerCase().equals("-listprocessnames")) {
				// -listprocessnames and -extract are mutually exclusive, and the check fires on
				// whichever of the two appears second.
				if (extract) {
					System.err.println(Messages.Launcher_0);
					System.exit(-1);
				}
				listprocessnames = true;
				System.out.println(Messages.Launcher_1);
			}

			else if (args[i].toLowerCase().equals("-extract")) {
				if (listprocessnames) {
					System.err.println(Messages.Launcher_2);
					System.exit(-1);
				}
				extract = true;
				System.out.println(Messages.Launcher_3);
			}

			else if (args[i].toLowerCase().equals("-packagefile")) {
				// An option that needs a value exits if it is the last argument, so args[++i]
				// never runs past the array.
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_4);
					System.exit(-1);
				}
				packagePath = args[++i];
				System.out.println("packageFile: " + packagePath);
			}

			else if (args[i].toLowerCase().equals("-conf")) {
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_5);
					System.exit(-1);
				}
				confName = args[++i];
				System.out.println("confName: " + confName);
			}

			else if (args[i].toLowerCase().equals("-conffile")) {
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_6);
					System.exit(-1);
				}
				confFilePath = args[++i];
				System.out.println("confFile: " + confFilePath);
			}

			else if (args[i].toLowerCase().equals("-processname")) {
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_7);
					System.exit(-1);
				}
				processname = args[++i];
				System.out.println("processname: " + processname);
			}

			else if (args[i].toLowerCase().equals("-buildmode")) {
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_8);
					System.exit(-1);
				}
				try {
					buildMode = BuildMode.valueOf(args[++i]);
				} catch (IllegalArgumentException e) {
					System.err.println(Messages.Launcher_9);
					System.exit(-1);
				}
				System.out.println("buildMode: " + buildMode);
			}

			else if (args[i].toLowerCase().equals("-deliveryfolder")) {
				if (i == args.length - 1) {
					System.err.println(Messages.Launcher_10);
					System.exit(-1);
				}
				deliveryFolder = args[++i];
				System.out.println("DeliveryFolder: " + deliveryFolder);
			}

			else {
				argList.add(args[i]);
			}
		}

		// Extraction needs a target conf file, named either by -conffile or by -conf.
		if (extract && (confFilePath == null && confName == null)) {
			System.err.println(Messages.Launcher_11);
			System.exit(-1);
		}

		if (buildMode == BuildMode.substitution
				&& (confFilePath == null && confName == null)) {
			System.err.println(Messages.Launcher_12);
			System.exit(-1);
		}

		if (deliveryFolder != null && !new File(deliveryFolder).exists()) {
			System.err.println(String.format(Messages.Launcher_13,
					deliveryFolder));
			System.exit(-1);
		}

		final Map<String, BInfo> deliveries = new HashMap<>();

		ZipFile zipFile = null;
		try {
			if (packagePath != null) {
				try {
					// The suffix is added when missing, so "-packagefile app" opens app.pck.
					if (!packagePath.endsWith(".pck")) {
						packagePath += ".pck";
					}
					packageFile = new File(packagePath);
					if (!packageFile.exists()) {
						throw new RuntimeException(String.format(
								Messages.Launcher_14, packageFile));
					}

					zipFile = new ZipFile(packageFile);
					final Enumeration<? extends ZipEntry> entries = zipFile
							.entries();
					while (entries.hasMoreElements()) {
						final ZipEntry entry = entries.nextElement();
						// The base name strips the suffix, so "proc.properties" and "proc.deliv"
						// share the BInfo keyed "proc".
						if (entry.getName().endsWith(".properties")) {
							final String name = entry.getName().substring(
									0,
									entry.getName().length()
											- ".properties".length());
							BInfo bi = deliveries.get(name);
							if (bi == null) {
								bi = new BInfo();
								deliveries.put(name, bi);
							}
							// Only a .properties entry sets name, prop and conf; a .deliv entry
							// without a matching .properties entry leaves them null.
							bi.name = name;
							bi.propertyFile = entry;
							bi.prop = new Properties();
							bi.prop.load(zipFile.getInputStream(entry));
							bi.conf = bi.prop.getProperty("conf");
							bi.outFile = new File(packageFile.getParentFile(),
									entry.getName());
							deliveries.put(bi.name, bi);
						}

						if (entry.getName().endsWith(".deliv")) {
							final String name = entry.getName().substring(
									0,
									entry.getName().length()
											- ".deliv".length());
							BInfo bi = deliveries.get(name);
							if (bi == null) {
								bi = new BInfo();
								deliveries.put(name, bi);
							}
							bi.delivFile = entry;
						}
					}
				} catch (final ZipException e) {
					throw new RuntimeException(e);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			}

			if (listprocessnames) {
				System.out.println(Messages.Launcher_15);
				for (final BInfo bi : deliveries.values()) {
					System.out.println("- \"" + bi.name + "\"");
				}
			}

			else if ((confName != null || confFilePath != null)
					&& zipFile != null) {

				try {
					// For a package app.pck, this is the name of the conf entry inside it,
					// app.conf.
					final String origConfFileName = packageFile.getName()
							.replaceAll(".pck$", ".conf");
					if (confFilePath != null && new File(confFilePath).isAbsolute()) {
						confFile = new File(confFilePath);
					} else {
						// A relative -conffile is resolved against the package directory. Without
						// -conffile the name comes from -conf, so /x/app.pck with "-conf prod"
						// gives /x/app.prod.conf.
						confFile = confFilePath != null ? new File(
								packageFile.getParentFile(), confFilePath)
								: new File(packageFile.getAbsolutePath()
										.replaceAll(".pck$", "." + confName
												+ ".conf"));
					}
					// Extraction writes the package's conf entry to confFile only when the entry
					// exists, but the message is printed either way.
					if (extract) {
						final ZipEntry ze = zipFile.getEntry(origConfFileName);
						if (ze != null) {
							extractEntry(zipFile, ze, confFile);
						}
						System.out.println(String.format(Messages.Launcher_16 ,confFile.getAbsolutePath()));
					} else {
						// A missing conf file is fatal only when it was named explicitly with
						// -conffile; a path derived from -conf is silently skipped.
						if (confFile.exists()) {
							argList.add("-Dconf.file="
									+ confFile.getAbsolutePath());
							System.out
									.println(String.format(Messages.Launcher_17,
											confFile.getAbsolutePath()));
						} else {
							if (confFilePath != null) {
								System.err
										.println(String.format(Messages.Launcher_18,
												confFile.getAbsolutePath()));
								System.exit(-1);
							}
						}
					}
				} catch (final ZipException e) {
					throw new RuntimeException(e);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			}

			if (!extract && !listprocessnames) {
				BInfo bi = null;
				// The process is chosen by -processname, or taken as the only delivery. In
				// substitution mode with several deliveries, bi stays null, which means every
				// delivery is rebuilt.
				if (deliveries.size() == 0) {
					throw new RuntimeException(Messages.Launcher_19);
				}
				if (processname != null) {
					bi = deliveries.get(processname);
					if (bi == null) {
						throw new RuntimeException(String.format(Messages.Launcher_20,
								processname, deliveries.keySet()));
					}
				} else {
					if (deliveries.size() == 1) {
						bi = deliveries.values().iterator().next();
					} else {
						if (buildMode != BuildMode.substitution) {
							throw new RuntimeException(String.format(Messages.Launcher_21,
									deliveries.keySet()));
						} else {
							bi = null;
						}
					}
				}

				try {
					if (buildMode == BuildMode.generation) {
						// A -conf given on the command line overrides the conf value read from the
						// delivery's properties.
						if (confName == null) {
							argList.add("-Dconf");
							argList.add(bi.conf);
						} else {
							argList.add("-Dconf");
							argList.add(confName);
						}
						// Each system property is added as a name element followed by a separate
						// value element for Ant's launcher.
						argList.add("-Dpackage.name");
						argList.add(packageFile.getName());
						argList.add("-Dpackage.dir");
						argList.add(packageFile.getAbsoluteFile().getParentFile()
								.getAbsolutePath());
						// From the delivery's properties, only the allowedVariableErrors key is
						// passed on to Ant.
						for (final Map.Entry<Object, Object> entry : bi.prop
								.entrySet()) {
							if (entry.getKey().equals("allowedVariableErrors")
									|| entry.getKey().equals("allowedVariableErrors")) {
								argList.add("-D" + entry.getKey());
								argList.add((String) entry.getValue());
							}
						}
						argList.add("-Din.name");
						argList.add(bi.name);
						argList.add("-Ddeliv.name");
						argList.add(bi.name + ".deliv");
						argList.add("-Din.dir");
						// The in.dir value comes straight from the delivery's properties.
						argList.add(bi.prop.getProperty("in.dir"));
						argList.add("-Ddeliv.dir");
						argList.add(deliveryFolder);

						final String[] newArgs = argList
								.toArray(new String[argList.size()]);
						org.apache.tools.ant.launch.Launcher.main(newArgs);
					} else {
						// without a selected process, every delivery is rebuilt
						for (final BInfo selected : deliveries.values()) {
							// When no process was selected (bi is null), every delivery passes
							// this test; otherwise only the selected one does.
							if (bi == null || selected == bi) {
								String selectedConfName = confName;
								if (selectedConfName == null) {
									selectedConfName = selected.conf;
								}
								final List<String> confs = new ArrayList<String>();
								confs.add(selectedConfName);
								final Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
								final Map<String, String> confValues = new HashMap<String, String>();
								map.put(selectedConfName, confValues);

								if (confFile != null) {
									final Properties prop = DeliveryBuilder
											.readDeliveryConf(
													new BufferedInputStream(
															new FileInputStream(
																	confFile)),
													"UTF-8");
									for (final Map.Entry<Object, Object> entry : prop
											.entrySet()) {
										// Each "/" in a key becomes "/@", so "a/b" is stored as
										// "a/@b" under the selected conf name.
										confValues.put(
												((String) entry.getKey())
														.replace("/", "/@"),
												(String) entry.getValue());
									}
								}

								// Every rebuilt delivery gets a fresh random UUID as its
								// identifier.
								final DeliveryBuilder db = new DeliveryBuilder(
										UUID.randomUUID().toString(), null,
										null, null, map, confs);

								// The output goes to <deliveryFolder>/<name>.deliv, and an
								// existing file at that path is overwritten.
								File f = new File(deliveryFolder
										+ File.separator + selected.name
										+ ".deliv");
								try (OutputStream os = new FileOutputStream(f)) {
									// The source is the package's .deliv entry for the same base
									// name.
									db.build(zipFile.getInputStream(selected.delivFile),
											os);
									System.out.println(String.format(Messages.Launcher_22,
											f.getPath()));
								}
							}
						}
					}
				} catch (final Exception e) {
					// Build errors end the program with a failure; the finally block still closes
					// the zip.
					throw new RuntimeException(e);
				}
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	/**
	 * Holds what was read for one base name: the entries found in the package, the loaded
	 * properties, and the conf value taken from them.
	 */
	static class BInfo {
		String name;
		ZipEntry propertyFile;
		ZipEntry delivFile;
		File outFile;
		Properties prop;
		String conf;
	}

	/**
	 * Extract a ZipEntry
	 * 
	 * @param zipFile
	 *            File zip file
	 * @param ze
	 *            File zip entry
	 * @param toPath
	 *            File output path
	 * @throws IOException
	 */
	public static void extractEntry(final ZipFile zipFile, final ZipEntry ze,
			final File toPath) throws IOException {
		try (final BufferedInputStream bis = new BufferedInputStream(
				zipFile.getInputStream(ze))) {
			// The same 2048-byte size is used for the read buffer and for the
			// BufferedOutputStream.
			final byte[] buffer = new byte[2048];
			try (final FileOutputStream fos = new FileOutputStream(toPath);) {
				try (final BufferedOutputStream bos = new BufferedOutputStream(
						fos, buffer.length)) {
					int size;
					// Reading continues until read returns -1 at the end of the entry; each chunk
					// writes only the size bytes actually read.
					while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}
					bos.flush();
				}
			}
		}
	}

	/**
	 * Read all data from InputStream src and redirect it to OutputStream dst
	 * 
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(final InputStream src, final OutputStream dst)
			throws IOException {
		// Transfer bytes from src to dst
		final byte[] buf = new byte[1024];
		int len;
		// Reading stops as soon as read returns a value that is not positive, which for this
		// non-empty buffer means the end of the stream.
		while ((len = src.read(buf)) > 0) {
			dst.write(buf, 0, len);
		}
		// Both streams are closed here, so callers must not use src or dst after copy returns.
		src.close();
		dst.close();
	}

}
