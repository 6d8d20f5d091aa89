/*
 * Converts PackageManifest to and from XML with JAXB, creating a new context on each call. Each
 * call sets the thread context class loader to PackageManifest's loader while the context is built
 * and used, then restores the previous loader in finally, even on failure. Exceptions pass to the
 * caller unwrapped, marshal output is indented, and neither method closes the stream or writer it
 * is given.
 */
package com.zenriza.ant;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class ManifestMarshallingHelper {

	public static PackageManifest unmarshal(InputStream is) throws Exception{
		final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		try{
			Thread.currentThread().setContextClassLoader(PackageManifest.class.getClassLoader());
			final JAXBContext ctx =  JAXBContext.newInstance(PackageManifest.class);
			final Unmarshaller m = ctx.createUnmarshaller();
			return (PackageManifest)m.unmarshal(is);
		}
		finally{
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}
	
	
	public static void marshal(PackageManifest manifest, Writer w) throws Exception	{
		final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		try{
			Thread.currentThread().setContextClassLoader(PackageManifest.class.getClassLoader());
			final JAXBContext ctx =  JAXBContext.newInstance(PackageManifest.class);
			final Marshaller m = ctx.createMarshaller();
	
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(manifest, w);	
		}
		finally{
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}

}
