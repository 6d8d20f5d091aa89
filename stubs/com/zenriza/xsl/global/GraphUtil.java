package com.zenriza.xsl.global;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's model graph: the models of the workspace folder named by the system
 * property designer.workspace, read on first use and kept until resetGraph. A model is a file whose
 * root element has an id attribute; the root may list the ids of the models it uses in requires, and
 * a module name in module.
 */
public class GraphUtil {

	/** One model of the workspace. */
	public static class Model {
		public final String id;
		public final File file;
		public final URI uri;
		public final List<String> requires;
		public final String module;

		Model(final String id, final File file, final URI uri, final List<String> requires, final String module) {
			this.id = id;
			this.file = file;
			this.uri = uri;
			this.requires = requires;
			this.module = module;
		}

		public boolean isUdf() {
			return file.getName().endsWith(".udf");
		}
	}

	private static Map<String, Model> graph;

	public static File getWorkspace() {
		return new File(System.getProperty("designer.workspace", "."));
	}

	/** The models of the workspace, by id. */
	public static synchronized Map<String, Model> getGraph() {
		if (graph == null) {
			graph = new LinkedHashMap<>();
			scan(getWorkspace(), "");
		}
		return graph;
	}

	/** Drops the models read so far; the next use reads the workspace again. */
	public static synchronized void resetGraph() {
		graph = null;
	}

	/** The model with that id, or null; a process whose id ends in "-proc" is also found by its id without it. */
	public static synchronized Model get(final String id) {
		return getGraph().containsKey(id) ? graph.get(id) : graph.get(id + "-proc");
	}

	/** The model at that URI, or null. */
	public static Model findByURI(final URI uri) {
		for (final Model m : getGraph().values()) {
			if (m.uri.equals(uri)) {
				return m;
			}
		}
		return null;
	}

	/** Reads a model's file again. */
	public static synchronized void refresh(final Model model) {
		final Model read = read(model.file, model.uri);
		getGraph().remove(model.id);
		if (read != null) {
			graph.put(read.id, read);
		}
	}

	private static void scan(final File folder, final String path) {
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (final File f : files) {
			final String p = path + "/" + f.getName();
			if (f.isDirectory()) {
				scan(f, p);
			} else {
				final Model m = read(f, URI.createPlatformResourceURI(p, true));
				if (m != null) {
					graph.put(m.id, m);
				}
			}
		}
	}

	/** The model in that file, or null when its root element has no id or it is no XML. */
	private static Model read(final File f, final URI uri) {
		try (InputStream in = new FileInputStream(f)) {
			final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			reader.nextTag();
			final String id = reader.getAttributeValue(null, "id");
			final String requires = reader.getAttributeValue(null, "requires");
			final String module = reader.getAttributeValue(null, "module");
			reader.close();
			if (id == null) {
				return null;
			}
			return new Model(id, f, uri, requires == null || requires.isBlank() ? Collections.emptyList()
					: Arrays.asList(requires.trim().split("\\s+")), module);
		} catch (IOException | XMLStreamException e) {
			return null;
		}
	}
}
