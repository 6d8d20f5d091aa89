/*
 * Runs the checksum, merge and xpath targets of the example build into a temporary folder, parses
 * the XML they wrote with a namespace-aware parser and checks elements and attributes by
 * namespace. Some tests take the project of a finished run and create a task in it by hand, to run
 * it again over output changed in between.
 */
package com.zenriza.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zenriza.ant.xsl.XpathToProperty;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** InjectChecksum, MultiPackageConfMerger and XpathToProperty, through the example's build file. */
public class XmlTasksTest {

	/**
	 * Every checked element is in this namespace; SCHEMA is the xsi:schemaLocation value that each
	 * rewritten root must keep.
	 */
	private static final String NS = "http://www.zenriza.com/metadata";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SCHEMA = "http://www.zenriza.com/metadata metadata.xsd";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project run(final String target) {
		return ExampleBuild.run(target, Map.of("out", tmp.getRoot().getPath()));
	}

	private Document parse(final String path) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed nodes have no local names, and
		// getElementsByTagNameNS and getAttributeNS would find nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new File(tmp.getRoot(), path));
	}

	@Test
	public void injectChecksumMarksExternalizeElementsOnly() throws Exception {
		final Project p = run("checksum");
		final Document doc = parse("wrk2/order.metadata.xml");
		final NodeList externalized = doc.getElementsByTagNameNS(NS, "externalize");
		// The order metadata holds two externalize elements, and each must carry the
		// checksum.order property as its checksum.
		assertEquals(2, externalized.getLength());
		for (int i = 0; i < externalized.getLength(); i++) {
			assertEquals(p.getProperty("checksum.order"), ((Element) externalized.item(i)).getAttribute("checksum"));
		}
		// Other elements, such as param, must get no checksum attribute.
		assertFalse(((Element) doc.getElementsByTagNameNS(NS, "param").item(0)).hasAttribute("checksum"));
		assertEquals(SCHEMA, doc.getDocumentElement().getAttributeNS(XSI, "schemaLocation"));
		// The task writes through a .tmp file beside the target, which must be gone once it
		// succeeds.
		assertFalse(new File(tmp.getRoot(), "wrk2/order.metadata.xml.tmp").exists());
	}

	@Test
	public void injectChecksumOverwritesAStaleTempFile() throws Exception {
		final InjectChecksum task = (InjectChecksum) run("checksum").createTask("injectChecksum");
		// A leftover .tmp with other content must be replaced, not kept; the invoice metadata then
		// carries checksum c1.
		Files.writeString(new File(tmp.getRoot(), "wrk2/invoice.metadata.xml.tmp").toPath(), "<stale/>");
		task.setMetadataFile(new File(tmp.getRoot(), "wrk2/invoice.metadata.xml").getPath());
		task.setChecksum("c1");
		task.execute();
		assertEquals("c1", ((Element) parse("wrk2/invoice.metadata.xml").getElementsByTagNameNS(NS, "externalize").item(0)).getAttribute("checksum"));
	}

	@Test
	public void confMergerPutsEveryFileUnderOneRoot() throws Exception {
		// run again over the metadata.xml of the first run, which it replaces
		run("merge").createTask("multiPackageConfMerger").execute();
		// The merged file has one root in the metadata namespace carrying packageId and the schema
		// location but no processId.
		final Element root = parse("wrk2/metadata.xml").getDocumentElement();
		assertEquals(NS + " root", root.getNamespaceURI() + " " + root.getLocalName());
		assertEquals("pkg-1", root.getAttribute("packageId"));
		assertEquals(SCHEMA, root.getAttributeNS(XSI, "schemaLocation"));
		assertFalse(root.hasAttribute("processId"));
		// One metadata element per merged file, here two; externalize elements are told apart by
		// processName, two from order and one from invoice.
		assertEquals(2, root.getElementsByTagNameNS(NS, "metadata").getLength());
		final Map<String, Integer> byProcess = new HashMap<>();
		final NodeList externalized = root.getElementsByTagNameNS(NS, "externalize");
		for (int i = 0; i < externalized.getLength(); i++) {
			byProcess.merge(((Element) externalized.item(i)).getAttribute("processName"), 1, Integer::sum);
		}
		assertEquals(Map.of("order", 2, "invoice", 1), byProcess);
	}

	@Test
	public void xpathToPropertyKeepsTheLastItem() {
		// The build's expression matches several items, and the property ends up holding the last
		// one, out.dir.
		assertEquals("out.dir", run("xpath").getProperty("last.externalized"));
	}

	@Test
	public void xpathToPropertyFailsOnAMissingFile() {
		final XpathToProperty task = (XpathToProperty) run("xpath").createTask("xpathToProperty");
		task.setFile(new File(tmp.getRoot(), "missing.xml").getPath());
		task.setExpression("/*");
		task.setPropertyName("missing");
		// A missing input file fails the build rather than leaving the property unset.
		assertThrows(BuildException.class, task::execute);
	}
}
