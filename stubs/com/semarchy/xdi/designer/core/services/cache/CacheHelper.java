package com.semarchy.xdi.designer.core.services.cache;

/**
 * Stand-in for the designer's cache helpers.
 */
public class CacheHelper {

	/** The element name that ends a URI fragment such as "/a/b", or null when there is none. */
	public static String extractEltName(final String fragment) {
		final String name = fragment.substring(fragment.lastIndexOf('/') + 1);
		return name.isEmpty() ? null : name;
	}
}
