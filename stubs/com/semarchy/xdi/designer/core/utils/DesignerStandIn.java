package com.semarchy.xdi.designer.core.utils;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IDesignerVersionProvider;
import com.semarchy.xdi.designer.core.services.IMdToXmlGenerator;
import com.semarchy.xdi.designer.core.services.IModuleRequirmentService;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.xsl.global.GraphUtil;
import com.zenriza.xsl.global.GraphUtil.Model;
import com.zenriza.xsl.global.Variables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's services, over the workspace models of GraphUtil: the model cache, the
 * dependency graph, the module services, the version and the model-to-XML generator.
 */
public class DesignerStandIn implements ICacheService, ICacheService.IDependenciesGraphAnalyzer,
		IDesignerVersionProvider, IModuleRequirmentService, IModuleService, IMdToXmlGenerator {

	/** The key under which the UDF models among the required ones stand. */
	static final String UDF_REGISTRY = "UUID_REGISTRY_UDF";

	@Override
	public String getSourceId(final URI uri) {
		final Model m = GraphUtil.findByURI(uri);
		return m == null ? null : m.id;
	}

	@Override
	public URI findResourceURIByFileId(final String id) {
		final Model m = GraphUtil.get(id);
		return m == null ? null : m.uri;
	}

	@Override
	public Map<String, URI> getRequiredModelsURI(final Set<String> ids) {
		final Map<String, URI> result = new HashMap<>();
		for (final Model m : required(ids).values()) {
			result.put(m.isUdf() ? UDF_REGISTRY : m.id, m.uri);
		}
		return result;
	}

	/** The models that the given ones require, directly or not, without the given ones. */
	private static Map<String, Model> required(final Set<String> ids) {
		final Map<String, Model> graph = GraphUtil.getGraph();
		final Map<String, Model> found = new LinkedHashMap<>();
		final Deque<String> todo = new ArrayDeque<>(ids);
		while (!todo.isEmpty()) {
			final Model m = GraphUtil.get(todo.pop());
			for (final String r : m == null ? Set.<String>of() : m.requires) {
				if (!ids.contains(r) && graph.containsKey(r) && found.putIfAbsent(r, graph.get(r)) == null) {
					todo.push(r);
				}
			}
		}
		return found;
	}

	@Override
	public String getReleaseBuildVersion() {
		return System.getProperty("designer.version", "stand-in");
	}

	@Override
	public Job createRefresh(final Collection<URI> models) {
		return Job.create("Refresh models", (ICoreRunnable) monitor -> {
			for (final URI uri : models) {
				final Model m = GraphUtil.findByURI(uri);
				if (m != null) {
					GraphUtil.refresh(m);
				}
			}
		});
	}

	@Override
	public String getSpecifiedModuleName(final URI model) {
		final Model m = GraphUtil.findByURI(model);
		return m == null ? null : m.module;
	}

	@Override
	public IModule getModule(final String name) {
		final String baseId = Variables.getModules().getProperty(name);
		if (baseId == null) {
			return null;
		}
		final IBaseModuleInfo base = baseId.isEmpty() ? null : () -> baseId;
		return () -> () -> base;
	}

	/**
	 * Writes folder/&lt;model name&gt;.xml from the model's file and copies each UDF that the model
	 * requires into the folder.
	 */
	@Override
	public Result generateXML(final File folder, final String modelURI, final String confName) throws IOException {
		final Model model = GraphUtil.findByURI(URI.createURI(modelURI));
		if (model == null) {
			throw new FileNotFoundException("No model at " + modelURI);
		}
		folder.mkdirs();
		final String name = model.file.getName();
		Files.copy(model.file.toPath(), new File(folder, name.substring(0, name.lastIndexOf('.')) + ".xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		final Map<String, File> udfs = new HashMap<>();
		for (final Model m : required(Set.of(model.id)).values()) {
			if (m.isUdf()) {
				final File copy = new File(folder, m.file.getName());
				Files.copy(m.file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				udfs.put(m.id, copy);
			}
		}
		return () -> udfs;
	}
}
