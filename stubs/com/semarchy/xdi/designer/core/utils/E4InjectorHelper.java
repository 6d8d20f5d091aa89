package com.semarchy.xdi.designer.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.inject.Inject;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the designer's dependency injection. On first use it starts the platform that the
 * designer runs on: an embedded OSGi framework holding the com.zenriza.runtime bundle, with the
 * Eclipse platform started on it, and the services of DesignerStandIn beside the framework's own
 * EnvironmentInfo.
 */
public class E4InjectorHelper {

	private static Map<Class<?>, Object> services;

	private static synchronized Map<Class<?>, Object> services() {
		if (services == null) {
			try {
				services = start();
			} catch (Exception e) {
				throw new IllegalStateException("The designer stand-in could not start", e);
			}
		}
		return services;
	}

	private static Map<Class<?>, Object> start() throws Exception {
		final Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("designer").toString());
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		final BundleContext context = framework.getBundleContext();
		context.installBundle("com.zenriza.runtime", runtimeBundle()).start();
		InternalPlatform.getDefault().start(context);

		final Map<Class<?>, Object> map = new HashMap<>();
		final DesignerStandIn designer = new DesignerStandIn();
		for (final Class<?> type : DesignerStandIn.class.getInterfaces()) {
			map.put(type, designer);
		}
		map.put(EnvironmentInfo.class, context.getService(context.getServiceReference(EnvironmentInfo.class)));
		return map;
	}

	/** A bundle that holds only the manifest naming it com.zenriza.runtime. */
	private static InputStream runtimeBundle() throws IOException {
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "com.zenriza.runtime");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JarOutputStream(out, manifest).close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** The service of that type, or null. */
	public static <T> T getService(final Class<T> type) {
		return type.cast(services().get(type));
	}

	/** Fills each @Inject field of the object with the service of its type. */
	public static void inject(final Object target) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (final Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Inject.class)) {
					f.setAccessible(true);
					try {
						f.set(target, getService(f.getType()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
