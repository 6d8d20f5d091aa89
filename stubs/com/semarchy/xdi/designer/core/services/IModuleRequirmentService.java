package com.semarchy.xdi.designer.core.services;

import java.util.Collection;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's service that tells which module a model asks for.
 */
public interface IModuleRequirmentService {

	/** A job that reads these models again. */
	Job createRefresh(Collection<URI> models);

	/** The name of the module that the model at that URI asks for, or null. */
	String getSpecifiedModuleName(URI model);
}
