/*
 * Starts the Launcher as a separate java process in a temporary folder holding app.pck, zipped
 * from the example's package folder, and checks its exit code, its combined output and the files
 * it writes. The child uses this JVM's java binary and class path, so it runs the same compiled
 * classes with the command-line options a user would type.
 */
package com.zenriza.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Launcher's jobs, each in a JVM of its own since the Launcher and Ant end it. */
public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The temporary root and the child's working directory; relative names such as app.pck and
	 * build/deliveries resolve against it.
	 */
	private File dir;

	/** app.pck made from the example's package folder, and the delivery folder, as the README does. */
	@Before
	public void makePackage() throws Exception {
		dir = tmp.getRoot();
		new File(dir, "build/deliveries").mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "app.pck")))) {
			// Entries are flat: each file of the package folder goes in under its bare name.
			for (final File f : new File(ExampleBuild.DIR, "package").listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), zip);
			}
		}
	}

	private String launch(final int exitCode, final String... args) throws Exception {
		final List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Launcher.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and everything is read before waitFor, so the child cannot
		// block on a full pipe.
		final Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the assertion message, so a wrong exit code shows what the Launcher
		// printed.
		assertEquals(out, exitCode, p.waitFor());
		return out;
	}

	private String read(final String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	@Test
	public void listsProcessNames() throws Exception {
		// The package is named app, without .pck, though the file on disk is app.pck.
		final String out = launch(0, "-listprocessnames", "-packagefile", "app");
		assertTrue(out, out.contains("- \"order\"") && out.contains("- \"invoice\""));
	}

	@Test
	public void extractsConfiguration() throws Exception {
		final String conf = Files.readString(new File(ExampleBuild.DIR, "package/app.conf").toPath());
		launch(0, "-extract", "-packagefile", "app", "-conf", "prod");
		// Without -conffile the extracted file is named from package and configuration, here
		// app.prod.conf.
		assertEquals(conf, read("app.prod.conf"));
		launch(0, "-extract", "-packagefile", "app", "-conf", "prod", "-conffile", "mine.conf");
		assertEquals(conf, read("mine.conf"));
	}

	@Test
	public void substitutionRebuildsDeliveriesWithConfigurationValues() throws Exception {
		// This configuration sets only connection/url; the delivery must take that URL while user
		// keeps the value dev, which this file does not set.
		Files.writeString(new File(dir, "app.prod.conf").toPath(), "connection/url=jdbc:postgresql://db/prod\n");
		launch(0, "-buildmode", "substitution", "-packagefile", "app", "-conf", "prod", "-processname", "order");
		final String delivery = read("build/deliveries/order.deliv");
		assertTrue(delivery, delivery.contains("url=\"jdbc:postgresql://db/prod\""));
		assertTrue(delivery, delivery.contains("user=\"dev\"") && delivery.contains("buildId=\""));
		// Only the named process is rebuilt, so invoice gets no delivery.
		assertFalse(new File(dir, "build/deliveries/invoice.deliv").exists());
	}

	@Test
	public void generationRunsAntWithThePackageProperties() throws Exception {
		final String out = launch(0, "-packagefile", "app", "-processname", "order", "-f",
				new File(ExampleBuild.DIR, "build.xml").getPath(), "generate");
		// package.dir is compared with the canonical path, since the child may report the working
		// directory with links resolved.
		assertTrue(out, out.contains("conf=dev package.name=app.pck package.dir=" + dir.getCanonicalPath()));
		assertTrue(out, out.contains("in.name=order deliv.name=order.deliv in.dir=/proj/models deliv.dir=build/deliveries"));
	}

	@Test
	public void unknownProcessNameListsTheKnownOnes() throws Exception {
		final String out = launch(1, "-packagefile", "app", "-processname", "nope");
		// An unknown name ends with exit code 1 and a message listing the known names; "order]"
		// shows order closing that list.
		assertTrue(out, out.contains("Unknown process nope") && out.contains("invoice") && out.contains("order]"));
	}
}
