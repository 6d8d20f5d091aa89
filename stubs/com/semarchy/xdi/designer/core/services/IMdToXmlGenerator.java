package com.semarchy.xdi.designer.core.services;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the designer's generator that writes a model out as XML.
 */
public interface IMdToXmlGenerator {

	/** What a generation made. */
	interface Result {

		/** The UDF sources that the generation wrote, by UDF model id. */
		Map<String, File> getUDFSourceMap();
	}

	Result generateXML(File folder, String modelURI, String confName) throws IOException;
}
