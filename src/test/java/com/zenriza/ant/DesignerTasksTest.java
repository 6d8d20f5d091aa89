/*
 * Runs targets of the example build file into a fresh temporary folder and checks what the
 * designer tasks leave behind: project properties, the generated XML and properties files, and the
 * package manifest with its copied sources. The folder goes to the build as the "out" user
 * property, and every file the tests read lies under it, in wrk1 or wrk2. Manifest tests read
 * manifest.xml back through ManifestMarshallingHelper and compare its entries with the project's
 * properties and the copied files. The failure tests take the project of a finished run, create a
 * packageManifest task in it by hand and point it at a broken setup.
 */
package com.zenriza.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenriza.ant.PackageManifest.MainProcess;
import com.zenriza.ant.PackageManifest.SourceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MultiPackageInit, MdToXMLCallback, ManifestCallback and ManifestMarshallingHelper, on the example's
 * workspace through the designer stand-in.
 */
public class DesignerTasksTest {

	/**
	 * The example workspace's models folder; absolute.dir must name it, and the generated
	 * order.xml is compared with the order.proc file in it.
	 */
	private static final File MODELS = new File(ExampleBuild.DIR, "workspace/proj/models");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out(final String path) {
		return new File(tmp.getRoot(), path);
	}

	/**
	 * Sets only "out", so every other property comes from the build file; the project is returned
	 * so tests can read its properties or create more tasks in it.
	 */
	private Project run(final String target) {
		return ExampleBuild.run(target, Map.of("out", tmp.getRoot().getPath()));
	}

	@Test
	public void multiPackageInitSetsTheModelProperties() {
		final Project p = run("model");
		assertEquals("/proj/models", p.getProperty("in.dir"));
		assertEquals("platform:/resource/proj/models/order.proc", p.getProperty("in.cacheURI"));
		assertEquals(MODELS.getPath(), p.getProperty("absolute.dir"));
		// All five names derive from the model order.proc; joining them lets one assertion show
		// every wrong name at once.
		assertEquals("order.oneProc.proc order.cp.proc order.properties order.deliv order.proc",
				String.join(" ", p.getProperty("proc.oneProc.name"), p.getProperty("proc.compilate.name"),
						p.getProperty("properties.file.name"), p.getProperty("deliv.name"), p.getProperty("original.name")));
	}

	@Test
	public void mdToXmlWritesTheModelAndRecordsItsUdfs() throws Exception {
		run("xml");
		// The generated order.xml must have exactly the text of the source model.
		assertEquals(Files.readString(new File(MODELS, "order.proc").toPath()), Files.readString(out("wrk1/xml/order.xml").toPath()));
		assertTrue(out("wrk1/xml/fmt.udf").isFile());
		final Properties props = new Properties();
		try (InputStream in = new FileInputStream(out("wrk1/order.properties"))) {
			props.load(in);
		}
		// The UDF is recorded under udfModelId.<id>, here udfModelId.fmt, and the recorded path
		// points into wrk2/xml, while the copy checked above lies in wrk1/xml.
		assertEquals(out("wrk2/xml/fmt.udf").getPath(), props.getProperty("udfModelId.fmt"));
		assertEquals("prod", props.getProperty("conf"));
	}

	/**
	 * Only valid after a manifest target run; the stream is closed once unmarshal returns.
	 */
	private PackageManifest readManifest() throws Exception {
		try (InputStream in = new FileInputStream(out("wrk2/___internal___/manifest.xml"))) {
			return ManifestMarshallingHelper.unmarshal(in);
		}
	}

	@Test
	public void manifestCallbackWritesTheManifestAndSources() throws Exception {
		final Project p = run("manifest");
		final PackageManifest manifest = readManifest();
		assertEquals("pkg-1 alice prod", manifest.getPackageId() + " " + manifest.getUser() + " " + manifest.getConfigurationName());
		final MainProcess order = manifest.getDeliveriesProcesses().get(0);
		// The delivery checksum must equal the checksum.order property that the same run set.
		assertEquals("order order " + p.getProperty("checksum.order"), order.getProcessId() + " " + order.getName() + " " + order.getDeliveryChecksum());
		// The UDF model appears here under the UUID_REGISTRY_UDF key, and the list must hold the
		// entries in exactly this order.
		assertEquals(Arrays.asList("UUID_REGISTRY_UDF", "customer", "fmt", "stock"), order.getRequiredModels());
		assertEquals(2, order.getRequiredModules().size());
		assertEquals("crm crm-base", order.getRequiredModules().get(0).getModuleName() + " " + order.getRequiredModules().get(0).getBaseModuleId());
		// A module with no base module id gives null, which the concatenation prints as "null".
		assertEquals("erp null", order.getRequiredModules().get(1).getModuleName() + " " + order.getRequiredModules().get(1).getBaseModuleId());
		final Map<String, String> sources = new HashMap<>();
		for (final SourceEntry s : manifest.getSources()) {
			sources.put(s.getSourceId(), s.getPath());
			// Each source is copied under __src at its workspace path, e.g.
			// /proj/models/order.proc lands at wrk2/___internal___/__src/proj/models/order.proc.
			final byte[] copy = Files.readAllBytes(out("wrk2/___internal___/__src" + s.getPath()).toPath());
			// The recorded checksum must be the lowercase hex MD5 of the copied file's bytes.
			assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(copy)), s.getSourceChecksum());
		}
		// Sources hold the process model and every model it requires, each by its own id; here fmt
		// stands under its id, not under the registry key used in the required models.
		assertEquals(Map.of("order", "/proj/models/order.proc", "customer", "/proj/models/customer.md",
				"stock", "/proj/models/stock.md", "fmt", "/proj/models/fmt.udf"), sources);
	}

	@Test
	public void manifestIsReadBackAndWrittenAgain() throws Exception {
		run("manifest");
		final StringWriter written = new StringWriter();
		ManifestMarshallingHelper.marshal(readManifest(), written);
		// Writing the read manifest must give back the file's exact text, so a field lost or
		// formatted differently in either direction fails the test.
		assertEquals(Files.readString(out("wrk2/___internal___/manifest.xml").toPath()), written.toString());
	}

	@Test
	public void aSourceCopyThatCannotBeWrittenFailsTheManifest() throws Exception {
		// The first run writes every copy; the task is then run a second time by hand over the
		// same output.
		final Project p = run("manifest");
		// a copy on a full disk: the write is buffered, and fails when it is flushed
		final File copy = out("wrk2/___internal___/__src/proj/models/stock.md");
		Files.delete(copy.toPath());
		// Needs a system with /dev/full and the right to create symbolic links; createSymbolicLink
		// throws otherwise.
		Files.createSymbolicLink(copy.toPath(), Paths.get("/dev/full"));
		// createTask finds packageManifest among the task definitions this project loaded from the
		// build file.
		final ManifestCallback task = (ManifestCallback) p.createTask("packageManifest");
		task.setModelsURI("order|/proj/models/order.proc");
		task.setInputPropertiesFile(out("wrk1/order.properties").getPath());
		task.setIncludeSources(true);
		// The message is also the assertion text, so a failing check shows what the task reported.
		final BuildException e = assertThrows(BuildException.class, task::execute);
		assertTrue(e.getMessage(), e.getMessage().contains("stock.md"));
	}

	@Test
	public void missingMetadataNamesTheFile() {
		// work2.dir points at a folder the build never fills, so the metadata.xml that the task
		// looks for there does not exist.
		final Project p = ExampleBuild.run("xml", Map.of("out", tmp.getRoot().getPath(), "work2.dir", out("empty").getPath()));
		final ManifestCallback task = (ManifestCallback) p.createTask("packageManifest");
		task.setModelsURI("order|/proj/models/order.proc");
		task.setInputPropertiesFile(out("wrk1/order.properties").getPath());
		final BuildException e = assertThrows(BuildException.class, task::execute);
		// The message must hold the full path of the missing file, not just its name.
		assertTrue(e.getMessage(), e.getMessage().contains(out("empty/metadata.xml").getPath()));
	}
}
