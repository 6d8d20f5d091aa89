/*
 * Ant task that asks the injected IMdToXmlGenerator to produce XML for modelURI under confName.
 * When the result reports UDF sources, their paths are added to an existing properties file as
 * udfModelId.<id> keys. execute fails with a BuildException when the service is missing. When the
 * generator throws, the build fails with the exception's cause if it has one.
 */
package com.zenriza.ant;

import com.semarchy.xdi.designer.core.services.IMdToXmlGenerator;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class MdToXMLCallback extends Task{

	private String modelURI;
	private String fileOutputFolder;
	private String confName;
	public String mode;

	public void setConfName(String confName) {
		this.confName = confName;
	}

	public void setModelURI(String modelURI) {
		this.modelURI = modelURI;
	}

	public void setOutputFolder(String fileOutputFolder) {
		this.fileOutputFolder = fileOutputFolder;
	}

	@Override
	public void execute() throws BuildException {
		final IMdToXmlGenerator generator = E4InjectorHelper.getService(IMdToXmlGenerator.class);
		if (generator == null){
			log(Messages.MdToXMLCallback_0,Project.MSG_ERR);
			throw new BuildException(Messages.MdToXMLCallback_0);
		}

		final String baseDir=getProject().getBaseDir().getPath();

		// Without an output folder the default is build/tmp/wrk3 under the project base directory.
		File f = new File(this.fileOutputFolder != null ? this.fileOutputFolder : baseDir+"/build/tmp/wrk3"); //$NON-NLS-1$

		try{
			log(String.format(Messages.MdToXMLCallback_1,this.modelURI,f.getAbsolutePath(),this.confName));
			final IMdToXmlGenerator.Result res=generator.generateXML(f, this.modelURI, this.confName);
			//record the UDF source paths in the properties file
			if (res!=null && !res.getUDFSourceMap().isEmpty()){
				// The file is work1.dir + "/" + properties.file.name; when it does not exist the
				// UDF paths are not recorded and no error is raised.
				final File propFile=new File(getProject().getProperty("work1.dir")+"/"+getProject().getProperty("properties.file.name")); //$NON-NLS-1$ //$NON-NLS-2$
				if (propFile.exists()){
					log(Messages.MdToXMLCallback_2+propFile.getAbsolutePath());
					final Properties props=new Properties();
					FileReader reader=null;
					try{
						props.load(reader=new FileReader(propFile));
					}
					finally{
						if (reader!=null)
							reader.close();
					}
					for (final String udfModelID:res.getUDFSourceMap().keySet()){
						String path=res.getUDFSourceMap().get(udfModelID).getAbsolutePath();
						// Both separators are first turned into the platform one so the wrk1 match
						// works, e.g. on Unix "/b/wrk1/udf/x.jar" becomes "/b/wrk2/udf/x.jar";
						// every /wrk1/ segment is replaced.
						path=path.replace("\\",File.separator).replace("/",File.separator); //.patch win/unix path //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						path = path.replace(File.separator+"wrk1"+File.separator,File.separator+"wrk2"+File.separator); //.patch wrk1 -> wrk2  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// An existing key for the same model id is overwritten, and store rewrites
						// the whole file.
						props.put("udfModelId."+udfModelID,path); //$NON-NLS-1$
					}
					FileWriter writer=null;
					try{
						props.store(writer=new FileWriter(propFile),""); //$NON-NLS-1$
					}
					finally{
						if (writer!=null)
							writer.close();
					}
				}						
			}
		}catch (Exception ex){
			log(Messages.MdToXMLCallback_3,ex,Project.MSG_ERR);
			// The cause's message and exception are preferred, so the build reports the inner
			// failure rather than its wrapper.
			if (ex.getCause()!=null)
				throw new BuildException(ex.getCause().getMessage(),ex.getCause());
			else 
				throw new BuildException(ex.getMessage(),ex);
		}
	}

}
