package com.semarchy.xdi.designer.core.services;

import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's model cache service: finds the models of the workspace by URI and id.
 */
public interface ICacheService {

	/** The id of the model at that URI, or null. */
	String getSourceId(URI uri);

	/** The URI of the model with that id, or null. */
	URI findResourceURIByFileId(String id);

	/** The designer's dependency graph of the models. */
	interface IDependenciesGraphAnalyzer {

		/**
		 * Every model that the given ones require, directly or not, but not the given ones, by id in a
		 * map that the caller may change.
		 */
		Map<String, URI> getRequiredModelsURI(Set<String> ids);
	}
}
