package com.zenriza.ant;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of the README example's build file in real Ant, in this JVM, with the designer
 * stand-in reading the example's workspace.
 */
public final class ExampleBuild {

	public static final File DIR = new File("example").getAbsoluteFile();

	static {
		// Maven's basedir would stand over the build file's own, as it does in no plain JVM.
		System.clearProperty("basedir");
		System.setProperty("designer.workspace", new File(DIR, "workspace").getPath());
	}

	private ExampleBuild() {
	}

	/** Runs the target with these user properties and returns the project it ran in. */
	public static Project run(final String target, final Map<String, String> properties) {
		final Project project = new Project();
		final DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		properties.forEach(project::setUserProperty);
		project.init();
		final File buildFile = new File(DIR, "build.xml");
		project.setUserProperty("ant.file", buildFile.getPath());
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
		return project;
	}
}
