package com.semarchy.xdi.designer.core.services;

/**
 * Stand-in for the designer's version service.
 */
public interface IDesignerVersionProvider {

	String getReleaseBuildVersion();
}
