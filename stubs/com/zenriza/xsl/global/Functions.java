package com.zenriza.xsl.global;

/**
 * Stand-in for the generator's functions that locate models on disk.
 */
public class Functions {

	/** The path of the file of the model with that id, or null. */
	public static String findURIByFileId(final String id) {
		final GraphUtil.Model model = GraphUtil.get(id);
		return model == null ? null : model.file.getAbsolutePath();
	}
}
