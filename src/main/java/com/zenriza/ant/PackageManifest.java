/*
 * JAXB model of a package manifest: a root element carrying version and type attributes, with
 * child elements for the package id, generation date, content flags, configuration name, user,
 * system details, main processes and source files. Field access is used throughout, so JAXB maps
 * the fields directly and the getters and setters serve Java callers. The nested classes describe
 * the repeated parts. The constructor prepares the system details and the empty lists, which
 * callers fill through the lists the getters return.
 */
package com.zenriza.ant;

import com.zenriza.xsl.gene.process.internal.OneProcCompilation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageManifest {

    /**
     * Converts packageDate with the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone, so
     * milliseconds are lost: 10:15:30.250 is written as 10:15:30. Both methods share one
     * SimpleDateFormat, which keeps parse state, so an adapter instance must be used by one thread
     * at a time.
     */
    public static class DateAdapter extends XmlAdapter<String, Date> {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public Date unmarshal(String v) throws Exception {
            return sdf.parse(v);
        }

        @Override
        public String marshal(Date v) throws Exception {
            return sdf.format(v);
        }

    }

    /**
     * JAXB writes the constant by name, so the type attribute reads "Package".
     */
    public enum Type {
        Package,
    }

    /**
     * Child elements are named after the fields; fields left null, such as os, ws and arch until
     * set, are omitted on marshalling.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SystemInfo {
        String designerVersion;
        String designerReleaseVersion; 
        /**
         * Java runtime details are read from system properties when the object is constructed, not
         * when it is marshalled.
         */
        String runtimeName = System.getProperty("java.runtime.name");
        String runtimeVersion = System.getProperty("java.runtime.version");
        String specificationName = System.getProperty("java.specification.name");
        String specificationVersion = System.getProperty("java.specification.version");
        String specificationVendor = System.getProperty("java.specification.vendor");
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        String os;
        String ws;
        String arch;
        String name;

        public SystemInfo() {
            // name defaults to os.name and can be overridden through setName.
            name = System.getProperty("os.name");
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setWs(String ws) {
            this.ws = ws;
        }

        public void setArch(String arch) {
            this.arch = arch;
        }

        public void setName(String name) {
            this.name = name;
        }
        
        public void setDesignerVersion(String designerVersion) {
            this.designerVersion = designerVersion;
        }
        
        public void setDesignerReleaseVersion(String designerReleaseVersion) {
            this.designerReleaseVersion = designerReleaseVersion;
        }
        
    }

    /**
     * Entries are written as attributes only, as a source element with path, id and md5Sum.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SourceEntry {
        @XmlAttribute(name = "path")
        String path;

        @XmlAttribute(name = "id")
        String sourceId;

        @XmlAttribute(name = "md5Sum")
        String sourceChecksum;

        public SourceEntry() {
        }

        /**
         * Backslashes become slashes and a leading slash is added before unformatURI is applied,
         * so "models\Order.proc" first becomes "/models/Order.proc".
         */
        public SourceEntry(String sourceId, String sourceChecksum, String path) {
            this.sourceId = sourceId;
            this.sourceChecksum = sourceChecksum;
            this.path = path.replace("\\", "/");
            if (!this.path.startsWith("/")) {
                this.path = "/" + this.path;
            }
            this.path = OneProcCompilation.unformatURI(this.path);

        }

        public String getSourceId() {
            return sourceId;
        }

        public String getSourceChecksum() {
            return sourceChecksum;
        }

        public String getPath() {
            return path;
        }

    }

    /**
     * Each instance is written as a module element with two attributes inside the
     * moduleRequirement wrapper of MainProcess.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ModuleRequirment {

        @XmlAttribute
        String baseModuleId;

        @XmlAttribute
        String moduleName;

        public ModuleRequirment() {
        }
        
        public ModuleRequirment(String baseModuleId, String moduleName) {
            this.baseModuleId = baseModuleId;
            this.moduleName = moduleName;
        }

        public String getBaseModuleId() {
            return baseModuleId;
        }

        public void setBaseModuleId(String baseModuleId) {
            this.baseModuleId = baseModuleId;
        }

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MainProcess {
        
       @XmlAttribute(name = "id")
       String processId;
       
       @XmlAttribute
       String name;

        @XmlAttribute
        String deliveryChecksum;

        /**
         * Each string becomes its own requiredModels element, with no wrapper.
         */
        @XmlElement
        List<String> requiredModels;

        @XmlElementWrapper(name = "moduleRequirement")
        @XmlElement(name = "module")
        List<ModuleRequirment> requiredModules;

        /**
         * Both lists start empty and their getters return the fields themselves, so callers add
         * entries through them.
         */
        public MainProcess() {
            requiredModels = new ArrayList<>();
            requiredModules = new ArrayList<>();
        }
        
        public String getProcessId() {
            return processId;
        }
        
        public void setProcessId(String processId) {
            this.processId = processId;
        }

        public void setDeliveryChecksum(String checksum) {
            deliveryChecksum = checksum;
        }

        public String getDeliveryChecksum() {
            return deliveryChecksum;
        }

        public List<String> getRequiredModels() {
            return requiredModels;
        }

        public List<ModuleRequirment> getRequiredModules() {
            return requiredModules;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }
    
    /**
     * Fixed default with no setter; only unmarshalling can replace it.
     */
    @XmlAttribute
    private String version = "1.1.2";
    
    @XmlAttribute
    private Type type;

    @XmlElement
    private String packageId;
    
    @XmlElement(name = "packageDate")
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date generationDate;
    
    /**
     * Primitive flags are always written, as false when never set.
     */
    @XmlElement
    private boolean containsDocumentation;
    

    @XmlElement
    private boolean containsSources;
    
    @XmlElement
    private String configurationName;
    
    @XmlElement
    private String user;
    
    @XmlElement(name = "systemInfo")
    private SystemInfo systemInfo;
    
    /**
     * mainProcess and source entries repeat directly under the root with no wrapper element.
     */
    @XmlElement(name = "mainProcess")
    private List<MainProcess> deliveriesProcesses;
    
    @XmlElement(name = "source")
    private List<SourceEntry> sources;

    /**
     * A manifest built with this constructor writes a systemInfo element, and its list getters
     * return non-null lists until setSources replaces sources.
     */
    public PackageManifest() {
        systemInfo = new SystemInfo();
        deliveriesProcesses = new ArrayList<>();
        sources = new ArrayList<>();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }
    
    public String getConfigurationName() {
        return configurationName;
    }
    
    public Date getGenerationDate() {
        return generationDate;
    }

    public List<MainProcess> getDeliveriesProcesses() {
        return deliveriesProcesses;
    }

    public void setGenerationDate(Date generationDate) {
        this.generationDate = generationDate;
    }

    public List<SourceEntry> getSources() {
        return sources;
    }

    public void setSources(List<SourceEntry> sources) {
        this.sources = sources;
    }

    public String getPackageId() {
        return packageId;
    }
    
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Linear search that returns the first entry whose stored path equals srcPath exactly, or null
     * if none does. Paths are normalised in the SourceEntry constructor, so srcPath must already
     * be in that form to match such entries.
     */
    public SourceEntry findSource(String srcPath) {
        for (SourceEntry s : sources) {
            if (s.path.equals(srcPath)) {
                return s;
            }
        }
        return null;
    }

    public boolean isContainsDocumentation() {
        return containsDocumentation;
    }

    public void setContainsDocumentation(boolean containsDocumentation) {
        this.containsDocumentation = containsDocumentation;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public boolean isContainsSources() {
        return containsSources;
    }

    public void setContainsSources(boolean containsSources) {
        this.containsSources = containsSources;
    }
}
