/*
 * Builds the package manifest XML for a set of processes and writes it as
 * ___internal___/manifest.xml under the work2.dir directory. execute resolves each process path in
 * modelsURI to a cache id and a display name, and takes the package id, user and date from
 * metadata.xml through readMetadata. It then gathers each process's required models and modules
 * from the dependency graph. If the graph reports the UDF registry placeholder, that entry is
 * replaced by the udfModelId.* keys of the input properties file. Every required model's source
 * goes through copyFile, which hashes it and copies it under __src when includeSources is set, and
 * serializeManifest writes the result.
 */
package com.zenriza.ant;

import com.zenriza.ant.PackageManifest.MainProcess;
import com.zenriza.ant.PackageManifest.ModuleRequirment;
import com.zenriza.ant.PackageManifest.SourceEntry;
import com.zenriza.ant.PackageManifest.Type;
import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.IModuleService.IBaseModuleInfo;
import com.zenriza.engine.core.module.IModuleService.IModule;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.global.Functions;
import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IDesignerVersionProvider;
import com.semarchy.xdi.designer.core.services.IModuleRequirmentService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.wiring.BundleWiring;

public class ManifestCallback extends Task{
	/**
	 * Ant property naming the root folder: metadata.xml is read directly under it, while doc,
	 * __src and manifest.xml sit under INTERNAL_FOLDER inside it.
	 */
	private static final String WORK2_PROP = "work2.dir";
	private static final String INTERNAL_FOLDER = "___internal___";
	
	/**
	 * Semicolon-separated entries, each split on '|' with only the second field used as a platform
	 * resource path, e.g. "a|/P/x.proc;b|/P/y.proc" yields /P/x.proc and /P/y.proc; every entry
	 * needs at least one '|'.
	 */
	private String modelsURI;

	private class MetadataInfo{
		String user;
		String packageId;
		Date date;
		
		/**
		 * The date must be an XML Schema dateTime lexical form; a null or unparsable value falls
		 * back to the current time instead of failing the build.
		 */
		public MetadataInfo(String packageId, String date, String userName) {
			this.packageId = packageId;
			this.user = userName;
			try{
				XMLGregorianCalendar gc = DatatypeFactory.newInstance().newXMLGregorianCalendar(date);
				this.date= gc.toGregorianCalendar().getTime();
			} catch (Exception ex){
				this.date = new Date();
			}
 		}
	}
	
	/**
	 * Only controls whether copyFile writes target files; checksums are computed either way.
	 */
	private boolean includeSources=false;
	/**
	 * Read only when the dependency graph reports the UUID_REGISTRY_UDF placeholder.
	 */
	private String inputPropertiesFilePath;
	
	@Inject
	private ICacheService cacheService;
	
	@Inject
	private EnvironmentInfo environmentInfo;
	
	@Inject
	private IDesignerVersionProvider designerVersionProvider;
	
	@Inject
	private ICacheService.IDependenciesGraphAnalyzer dependenciesGraph;

	@Inject
	private IModuleRequirmentService moduleRequirementService;
	
	@Inject
	private IModuleService moduleService;
	
	public ManifestCallback(){
		E4InjectorHelper.inject(this);
	}
	
	public void setInputPropertiesFile(final String inputPropertiesFile) {
		inputPropertiesFilePath=inputPropertiesFile;
	}
	
	public void setModelsURI(final String modelsURI) {
		this.modelsURI = modelsURI;
	}
	
	public void setIncludeSources(final boolean include) {
		this.includeSources = include;
	}
	
	@Override
	public void execute() throws BuildException {
		final List<String> processPaths = new ArrayList<>();
		// Both maps use the cache id with any "-proc" suffix removed; the checksum map holds the
		// value of Ant property checksum.<name>, null when that property is unset.
		final HashMap<String,String>processIds=new HashMap<>();
		final HashMap<String,String> processChecksumIds=new HashMap<>();

		log(Messages.ManifestCallback_0);
		for (final String modelEntry:this.modelsURI.split(";")){
			final String[] parts = modelEntry.split("\\|");
			processPaths.add(parts[1]);
			final URI uri = URI.createPlatformResourceURI(parts[1], true);
			String id = this.cacheService.getSourceId(uri);
			// Paths with no cache id are skipped and so appear in neither map.
			if (id!=null){
				// Strips the trailing suffix, e.g. "abc-proc" becomes "abc".
				if (id.endsWith("-proc")) //$NON-NLS-1$
					id = id.substring(0,id.lastIndexOf("-proc")); //$NON-NLS-1$
				URI u = this.cacheService.findResourceURIByFileId(id);
				String name=null;
				// The element name from the fragment is preferred; otherwise the decoded last
				// segment without extension is used, e.g. "My%20Proc.proc" becomes "My Proc".
				if (u.fragment()!=null)
					name=CacheHelper.extractEltName(u.fragment());
				if (name==null )
					name=URI.decode(u.trimFileExtension().lastSegment());
				processIds.put(id,name);
				processChecksumIds.put(id, getProject().getProperty("checksum."+name)); //$NON-NLS-1$
			}
		}
		
		final PackageManifest manifest=new PackageManifest();
		manifest.setContainsSources(this.includeSources);
		// Overwritten below by the metadata date, which itself falls back to the current time.
		manifest.setGenerationDate(new Date());
		manifest.setConfigurationName(getProject().getProperty("conf")); //$NON-NLS-1$
		
		final MetadataInfo mdInfo = readMetadata();
		
		manifest.setPackageId(mdInfo.packageId);
		manifest.setUser(mdInfo.user);
		manifest.setType(Type.Package);
		manifest.setGenerationDate(mdInfo.date);
		
		manifest.getSystemInfo().setArch(this.environmentInfo.getOSArch());
		manifest.getSystemInfo().setOs(this.environmentInfo.getOS());
		manifest.getSystemInfo().setWs(this.environmentInfo.getWS());
		manifest.getSystemInfo().setDesignerReleaseVersion(this.designerVersionProvider.getReleaseBuildVersion());

		// Aggregate id-to-URI map for all processes; each entry ends up as one SourceEntry, so
		// this decides which sources are hashed and copied.
		final Map<String,URI> requirements = this.dependenciesGraph.getRequiredModelsURI(processIds.keySet());
		//remove the 'fake' UDF uuid registry model -> compute real models with properties.file
		final Set<String> udfModelIds = new HashSet<>();
		// The properties file is opened only when remove returns a URI, i.e. the placeholder was
		// present.
		if (requirements.remove("UUID_REGISTRY_UDF")!=null){ //$NON-NLS-1$
			final Properties props= new Properties();
			try(InputStream fis = new BufferedInputStream(new FileInputStream(new File(this.inputPropertiesFilePath)))){
				props.load(fis);
				final Enumeration<Object> keys = props.keys();
				while (keys.hasMoreElements()){
					final String key = (String)keys.nextElement();
					if (key.startsWith("udfModelId.")){ //$NON-NLS-1$
						// Takes the text after the first dot, e.g. "udfModelId.abc" gives "abc";
						// this is the key form MdToXMLCallback writes.
						final String modelID = key.substring(key.indexOf(".")+1); //$NON-NLS-1$
						requirements.put(modelID, this.cacheService.findResourceURIByFileId(modelID));
						udfModelIds.add(modelID);
					}
				}
			} catch (Exception ex){
				throw new BuildException(String.format(Messages.ManifestCallback_2, this.inputPropertiesFilePath),ex);
			}
			
		}

		// Each process's own model is added to requirements so its source is hashed too.
		for (final Entry<String,String> e:processIds.entrySet()){
			requirements.put(e.getKey(), this.cacheService.findResourceURIByFileId(e.getKey()));
			
			final MainProcess main = new MainProcess();
			main.setProcessId(e.getKey());
			main.setName(e.getValue());
			main.setDeliveryChecksum(processChecksumIds.get(e.getKey()));
			
			// Per-process graph, distinct from the aggregate map, used for this process's required
			// models and modules.
			final Map<String, URI> requiredMap = dependenciesGraph.getRequiredModelsURI(Collections.singleton(e.getKey()));
			// force the refresh of all the required models before resolving their modules
			try {
				// Scheduling then joining blocks until the refresh ends, so getSpecifiedModuleName
				// below sees refreshed models; a failed refresh only logs a warning and the build
				// goes on.
				Job j = this.moduleRequirementService.createRefresh(requiredMap.values());
				j.schedule();
				j.join();
			} catch (InterruptedException iEx) {
				// Restores the interrupt flag that join cleared, so callers can still see it.
				Thread.currentThread().interrupt();
				getProject().log(this, "unexpected interruption", iEx, Project.MSG_WARN);
			} catch (Exception ex) {
				getProject().log(this, "unexpected", ex, Project.MSG_WARN);
			}
			
			
			final Set<String> required = new HashSet<>(requiredMap.keySet());
			// Every UDF model id is listed for every process, whether or not its own graph
			// includes it; sorting keeps the output order stable.
			required.addAll(udfModelIds);
			main.getRequiredModels().addAll(required);
			Collections.sort(main.getRequiredModels());
			manifest.getDeliveriesProcesses().add(main);

			// Keyed by module name so each module is listed at most once per process.
			final HashMap<String, ModuleRequirment>requiredModules=new HashMap<>();
			
			
			for (URI uri:requiredMap.values()){
				// only metadata models outside indy.build
				if (uri!=null && "md".equals(uri.fileExtension()) && !uri.segment(2).equals("indy.build")){ //$NON-NLS-1$ //$NON-NLS-2$
					final String name=moduleRequirementService.getSpecifiedModuleName(uri);	
					if (name != null){	
						ModuleRequirment requirement=requiredModules.get(name);
						String moduleBaseId = null;
						// The base module id stays null when the module is unknown or its
						// descriptor has no base module.
						if (requirement==null){
							final IModule module = this.moduleService.getModule(name);
							if (module!=null) {
								final IBaseModuleInfo baseModule = module.getDescriptor().getBaseModuleInfo();
								if (baseModule!=null)
									moduleBaseId=baseModule.getId();
							}
							requirement=new ModuleRequirment(moduleBaseId,name);
							requiredModules.put(name, requirement);
						}
					}
				}
			}
			
			// Sorting by module name keeps the manifest order deterministic.
			requiredModules.values().stream()
					.sorted(Comparator.comparing(ModuleRequirment::getModuleName))
					.forEach(r->main.getRequiredModules().add(r));
		}
		
		final File docFolder = Paths.get(getProject().getProperty(WORK2_PROP),INTERNAL_FOLDER,"doc").toFile(); //$NON-NLS-1$
		// Only the folder's existence is checked, not its contents.
		manifest.setContainsDocumentation(docFolder.exists());
		
		
		final File targetSrcFolder = Paths.get(getProject().getProperty(WORK2_PROP),INTERNAL_FOLDER,"__src").toFile(); //$NON-NLS-1$
		
		

		//for all requirements URI -> copy/hash the sources
		MessageDigest digest=null;
		try{
			// One digest instance serves every file; copyFile resets it before each use.
			digest=MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		}catch (Exception ex){
			final String message = Messages.ManifestCallback_3;
			log(message,ex,Project.MSG_ERR);
			throw new BuildException(message,ex);
		}
		for (Entry<String, URI>requirementEntry:requirements.entrySet()){
			final URI modelURI = requirementEntry.getValue();
			// A result starting with "file:" is parsed as a URI; anything else is taken as a
			// filesystem path.
			final String u = Functions.findURIByFileId(requirementEntry.getKey());
			java.net.URI srcURI=null;
			if (u.startsWith("file:")) //$NON-NLS-1$
				srcURI=java.net.URI.create(u);
			else
				srcURI=new File(u).toURI();
			String srcRelativePath=null;
			File targetFile=null;
			// For platform:/plugin/B/a/b.md the segments from index 2 give
			// __internalResources__/a/b.md; for platform:/resource/P/a/b.md the segments from
			// index 1 give P/a/b.md. Either way the recorded path is relative to __src.
			if (modelURI.isPlatformPlugin()){
				//skip the 'plugin' and bundle segments of the platform URI
				final String[] srcSegments=IntStream.range(2, modelURI.segmentCount())
						.mapToObj(segmentIndex->{return OneProcCompilation.unformatURI(modelURI.segment(segmentIndex));})
						.toArray(size->new String[size]);
				srcRelativePath=Paths.get("__internalResources__",srcSegments).toString(); //$NON-NLS-1$
				final Path trgPath = Paths.get(targetSrcFolder.toString(),srcRelativePath);
				targetFile = trgPath.toFile();
				
			}
			else{
				final String[] trgSegments = IntStream.range(1, modelURI.segmentCount())
						.mapToObj(segmentIndex->{return OneProcCompilation.unformatURI(modelURI.segment(segmentIndex));})
						.toArray(size->new String[size]);
				srcRelativePath=Paths.get("",trgSegments).toString(); //$NON-NLS-1$
				final Path trgPath = Paths.get(targetSrcFolder.toString(),trgSegments);
				targetFile = trgPath.toFile();
			}
			// The checksum is recorded even when includeSources is false and nothing is copied.
			final String checksum = copyFile(srcURI,targetFile, digest);
			manifest.getSources().add(new SourceEntry(requirementEntry.getKey(), checksum, srcRelativePath));		
		}
		
		
		log(Messages.ManifestCallback_4);
		
		try{
			// The ___internal___ folder is not created here; if it is missing, opening the file
			// fails and a BuildException is thrown.
			final File f=Paths.get(getProject().getProperty(WORK2_PROP),INTERNAL_FOLDER,"manifest.xml").toFile(); //$NON-NLS-1$
			serializeManifest(manifest,f);
			log(Messages.ManifestCallback_5+f.getAbsolutePath());
		}catch (Exception ex){
			final String message = Messages.ManifestCallback_6;
			log(message,ex,Project.MSG_ERR);
			throw new BuildException(message,ex);
		}
	}

	private void serializeManifest(PackageManifest manifest, File f) throws BuildException {
		// The JAXB context is created with the com.zenriza.runtime bundle's class loader as the
		// context loader. The previous loader is restored in finally, even on failure.
		final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		// The file is opened, and so truncated, before the JAXB context exists, so a later failure
		// can leave it empty or partial.
		try(final OutputStream fos=new BufferedOutputStream(new FileOutputStream(f))){
			// If the bundle is absent, getBundle returns null and the resulting exception is
			// reported as a BuildException.
			Thread.currentThread().setContextClassLoader(Platform.getBundle("com.zenriza.runtime").adapt(BundleWiring.class).getClassLoader());	 //$NON-NLS-1$
			final JAXBContext ctx =  JAXBContext.newInstance(PackageManifest.class);
			final Marshaller m = ctx.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			m.marshal(manifest, fos);	
		}catch (Exception ex){
			throw new BuildException("Failed to serialize manifest",ex); //$NON-NLS-1$
		}
		finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}

	/**
	 * Reads work2.dir/metadata.xml with DTDs and external entities disabled, taking packageId,
	 * date and userName from the attributes of the first start element only; attributes that are
	 * missing stay null.
	 */
	private MetadataInfo readMetadata() throws BuildException{
		final File f=Paths.get(getProject().getProperty(WORK2_PROP),"metadata.xml").toFile(); //$NON-NLS-1$
		XMLStreamReader reader=null;
		final XMLInputFactory inputFactory=XMLInputFactory.newInstance(); 
		inputFactory.setProperty( XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try(final InputStream is=new BufferedInputStream(new FileInputStream(f))){
			reader=inputFactory.createXMLStreamReader(is);
			String packageId=null;
			String date=null;
			String userName=null;
			while (reader.hasNext()){
				final int type=reader.next();
				switch (type){
				case XMLStreamConstants.START_ELEMENT:
					for (int i=0;i< reader.getAttributeCount();i++){
						final String attName = reader.getAttributeLocalName(i);
						if (attName.equals("packageId"))  //$NON-NLS-1$
							packageId=reader.getAttributeValue(i);
						else
							if (attName.equals("date"))  //$NON-NLS-1$
								date=reader.getAttributeValue(i);
							else
								if (attName.equals("userName"))  //$NON-NLS-1$
									userName=reader.getAttributeValue(i);
					}
					// Returns at the first element, so attributes on nested elements are never
					// read.
					return new MetadataInfo(packageId, date, userName);
				}					
			}
			// Reached only for a document with no element, giving all nulls and the current time
			// as the date.
			return new MetadataInfo(packageId, date, userName);
		} catch (Exception ex){
			throw new BuildException(String.format("Failed to read %s",f),ex); //$NON-NLS-1$
		}
		finally{
			// Closing the StAX reader does not close the underlying stream; try-with-resources
			// closes that.
			if (reader!=null){
				try{
					reader.close();
				}catch (XMLStreamException ssEx){
					getProject().log("Unexpected",ssEx,Project.MSG_ERR); //$NON-NLS-1$
				}
			}
		}

	}

	/**
	 * Streams the source in 2048-byte chunks, feeding the digest and, when includeSources is set,
	 * the target file, whose parent folders are created first; returns the digest as lowercase
	 * hex.
	 */
	private String copyFile(final java.net.URI srcFileURI, final File trgFile, final MessageDigest digest) throws BuildException {
		digest.reset();
		int sz=-1;
		final byte[] buffer=new byte[2048];
		BufferedOutputStream bos=null;
		try(final BufferedInputStream bis=new BufferedInputStream(srcFileURI.toURL().openStream())){
			if (includeSources){
				trgFile.getParentFile().mkdirs();
				bos=new BufferedOutputStream(new FileOutputStream(trgFile));
			}
			while ((sz=bis.read(buffer))!=-1){
				if (bos!=null)
					bos.write(buffer,0,sz);
				digest.update(buffer,0,sz);
			}
			// Closing inside the try means a failing final flush becomes a BuildException; the
			// finally block covers exits by exception.
			if (bos!=null)
				bos.close();
		}catch (Exception ex){
			throw new BuildException(String.format(Messages.ManifestCallback_7,srcFileURI,trgFile,ex));
		}
		finally{
			if (bos!=null){
				try{
					bos.close();
				}catch (IOException e){
					getProject().log("Unexpected",e,Project.MSG_WARN); //$NON-NLS-1$	
				}
			}
		}
		final StringBuilder result=new StringBuilder();
		final byte[] digestBytes = digest.digest();
		for (int i=0;i<digestBytes.length; i++){
			// Adding 0x100 gives values 256 to 511, always three hex digits, and dropping the
			// first keeps two with any leading zero, e.g. byte 0x0A gives 266, "10a", then "0a".
			result.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
		
	}

}
