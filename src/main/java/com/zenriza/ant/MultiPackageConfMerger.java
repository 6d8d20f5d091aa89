/*
 * Merges every file ending in ".metadata.xml" in the directory named by the "work2.dir" project
 * property into one metadata.xml in that same directory. execute() lists the directory and calls
 * mergeConfXml once per matching file. The two methods share the output stream, the XML writer and
 * packageId: the first call creates them and later calls append to them. Each input is streamed as
 * StAX events and copied element by element, with the first element of the whole run wrapped in an
 * extra "ex:root" element. execute() must close that wrapper and the document after the last file,
 * whether or not merging failed.
 */
package com.zenriza.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class MultiPackageConfMerger extends Task {

    private static final String UNEXPECTED_MESSAGE = "unexpected";

    /**
     * Read from the packageId attribute of the first element of the run and then kept for every
     * later file; while it is null, the next start element is treated as the document root.
     */
    private String packageId = null;

    /**
     * The output stream and the writer are opened by the first mergeConfXml call and stay open
     * across calls until execute() closes them.
     */
    OutputStream fosConf = null;

    XMLStreamWriter writer = null;

    PrintWriter propsWriter = null;

    OutputStream propsFos = null;

    @SuppressWarnings("resource")
    public void execute() throws BuildException {
        File wrk2Dir = new File(getProject().getProperty("work2.dir"));

        // The output name "metadata.xml" does not end with ".metadata.xml", because the suffix
        // needs a character before "metadata", so a merged file left by an earlier run is not read
        // back as an input.
        final File mergedXml = new File(wrk2Dir, "metadata.xml");

        try {
          // File.listFiles gives no guaranteed order, so the listing decides which file is merged
          // first and so supplies the root element and packageId.
          for (File f : wrk2Dir.listFiles()) {
              if (f.isFile()) {
                  if (f.getName().endsWith(".metadata.xml")) {
                      try {                       
                          log("Merging file " + f);
                          // A file that fails ends the task: its open elements would nest the
                          // next files wrongly.
                          mergeConfXml(mergedXml, f);
                      } catch (Exception ex) {
                          throw new BuildException(String.format("Failed to merge %s", f), ex);
                      }
                  }
              }
          }
        } finally {
            // The extra writeEndElement closes the ex:root wrapper, which mergeConfXml opens but
            // does not close, because each input's end events only balance the elements copied
            // from that input. When no file matched, writer is still null and no metadata.xml is
            // created.
            if (writer != null) {
                try {
                    writer.writeEndElement();
                    writer.writeEndDocument();
                    writer.close();
                } catch (XMLStreamException e) {
                    log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
                }
            }
            if (fosConf != null) {
                try {
                    fosConf.close();
                } catch (IOException e) {
                    log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
                }
            }
            if (propsWriter != null) {
                propsWriter.close();
            }

            if (propsFos != null) {
                try {
                    propsFos.close();
                } catch (IOException e) {
                    log(UNEXPECTED_MESSAGE, e, Project.MSG_ERR);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void mergeConfXml(final File mergedXml, File toInject) throws Exception {

        XMLEventReader reader = null;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // With DTD support and external entities switched off, a DOCTYPE in an input is not
        // processed and entity references to outside resources are not resolved.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        try {

            try (InputStream fisConf = new BufferedInputStream(new FileInputStream(toInject))) {
                // Runs on the first call only. The target is truncated, so a metadata.xml left by an
                // earlier run is replaced.
                if (writer == null) {
                    fosConf = new FileOutputStream(mergedXml);
                    OutputStream bwConf = new BufferedOutputStream(fosConf);
                    writer = XMLOutputFactory.newInstance().createXMLStreamWriter(bwConf, StandardCharsets.UTF_8.name());
                    writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
                }

                reader = inputFactory.createXMLEventReader(fisConf);

                while (reader.hasNext()) {
                    XMLEvent ev = reader.nextEvent();
                    // Only start elements, end elements and character data are copied. Each
                    // input's document start and end, its comments and its processing instructions
                    // fall to default and are dropped, so the output keeps a single XML
                    // declaration.
                    switch (ev.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = ev.asStartElement();
                        boolean isExt = false;
                        // Example: a first element <p:pkg packageId="A" processId="7"> becomes
                        // <ex:root packageId="A"> with p:pkg's namespace declarations, followed by
                        // the copied <p:pkg packageId="A" processId="7" processName="..."> inside
                        // it; processId is left off the wrapper only.
                        if (packageId == null) {
                            writer.writeStartElement("ex:root");
                            isExt = true;
                            Iterator<Namespace> itNm = startElement.getNamespaces();
                            while (itNm.hasNext()) {
                                Namespace ns = itNm.next();
                                writer.writeNamespace(ns.getPrefix(), ns.getNamespaceURI());
                            }
                            Iterator<Attribute> itAtt = startElement.getAttributes();
                            while (itAtt.hasNext()) {
                                Attribute attribute = itAtt.next();
                                if (!attribute.getName().getLocalPart().equals("processId")) {
                                    writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), attribute.getValue());
                                    if (attribute.getName().getLocalPart().equals("packageId")) {
                                        packageId = attribute.getValue();
                                    }
                                }
                            }
                        } else if (startElement.getName().getLocalPart().equals("externalize")) {
                            // After the root, only elements with local name externalize get the
                            // packageId rewrite and the processName attribute.
                            isExt = true;
                        }
                        // The qualified name is written as one literal string rather than through
                        // the namespace-aware overload, so no namespace declaration is emitted
                        // here for the prefix.
                        if ((startElement.getName().getPrefix() != null) && (!startElement.getName().getPrefix().isEmpty())) {
                            writer.writeStartElement(startElement.getName().getPrefix() + ":" + startElement.getName().getLocalPart());
                        } else {
                            writer.writeStartElement(startElement.getName().getLocalPart());
                        }
                        Iterator<Attribute> itAtt = startElement.getAttributes();
                        while (itAtt.hasNext()) {
                            Attribute attribute = itAtt.next();
                            // Example: a later file's <externalize packageId="B"> is written with
                            // packageId="A", the value taken from the first element.
                            if (isExt && attribute.getName().getLocalPart().equals("packageId")) {
                                writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), packageId);
                            } else {
                                writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), attribute.getValue());
                            }
                            
                        }
                        if (isExt) {
                            // processName is the input file name up to ".metadata.xml", so
                            // Order.metadata.xml gives Order.
                            writer.writeAttribute("processName", toInject.getName().substring(0, toInject.getName().lastIndexOf(".metadata.xml")));
                        }
                        break;

                    case XMLStreamConstants.CHARACTERS:
                        Characters ch = ev.asCharacters();
                        writer.writeCharacters(ch.getData());
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        writer.writeEndElement();
                        break;
                    default:
                        break;
                    }
                }
            }

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
