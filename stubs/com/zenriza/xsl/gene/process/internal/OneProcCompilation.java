package com.zenriza.xsl.gene.process.internal;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the generator's process compilation, with its two URI helpers.
 */
public class OneProcCompilation {

	/** Encodes each segment of a path as a URI segment: "/p/My Proc.proc" gives "/p/My%20Proc.proc". */
	public static String formatURI(final String path) {
		final String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			segments[i] = URI.encodeSegment(segments[i], false);
		}
		return String.join("/", segments);
	}

	/** Decodes what formatURI encoded: "/p/My%20Proc.proc" gives "/p/My Proc.proc". */
	public static String unformatURI(final String path) {
		return URI.decode(path);
	}
}
