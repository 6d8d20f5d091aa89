/*
 * Sets up an Ant project for one model from the "paths" attribute, which holds a location and a
 * workspace path separated by "|". After calling the reset methods of GraphUtil and Variables,
 * execute() derives the model name from the workspace path. It then stores the model name, the
 * location and names built from them as project properties.
 */
package com.zenriza.ant;

import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.global.GraphUtil;
import com.zenriza.xsl.global.Variables;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MultiPackageInit extends Task {

    private String paths;
    
    public void setPaths(String paths) {
        this.paths = paths;
    }

    @Override
    public void init() throws BuildException {
        super.init();
    }

    public void execute() throws BuildException {
        GraphUtil.resetGraph();
        Variables.resetAllMap();
        // Without a "|" there is no parts[1], and the array access below throws.
        String[] parts = paths.split("\\|");
        String location = parts[0];
        // A leading slash before a path containing a colon is removed, so "/C:/ws/Order.proc"
        // becomes "C:/ws/Order.proc".
        if (location.contains(":") && location.startsWith("/")) {
            location = location.substring(1);
        }
        String wkspPath = parts[1];
        // The workspace path needs a "/" and a later ".proc", or a substring call throws;
        // "/proj/m/Order.proc" gives model name Order and in.dir "/proj/m".
        String modelName = wkspPath.substring(wkspPath.lastIndexOf("/") + 1, wkspPath.lastIndexOf(".proc"));
        project.setProperty("externalize", "true");
        project.setProperty("process", OneProcCompilation.unformatURI(location));
        project.setProperty("in.dir", wkspPath.substring(0, wkspPath.lastIndexOf("/")));
        project.setProperty("proc.oneProc.name", modelName + ".oneProc.proc");
        project.setProperty("proc.compilate.name", modelName + ".cp.proc");
        String uri = "platform:/resource" + OneProcCompilation.formatURI(wkspPath);
        project.setProperty("in.cacheURI", uri);
        project.setProperty("default.conf.file.name", modelName + ".conf");
        File parentDir = new File(OneProcCompilation.unformatURI(location)).getParentFile();
        project.setProperty("absolute.dir", parentDir.getAbsolutePath());
        project.setProperty("in.name", modelName);
        project.setProperty("base.name", modelName);
        project.setProperty("properties.file.name", modelName + ".properties");
        project.setProperty("deliv.name", modelName + ".deliv");
        project.setProperty("original.name", wkspPath.substring(wkspPath.lastIndexOf("/") + 1));
        project.setProperty("html.hasBuiltDelivery", "true");
    }
}
