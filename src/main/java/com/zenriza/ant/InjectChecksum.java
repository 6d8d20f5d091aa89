/*
 * Implements an Ant task that rewrites an XML metadata file so that every element whose local name
 * is externalize carries a checksum attribute. Ant fills the checksum and metadataFile fields
 * through the two setters before calling execute. execute streams the file through
 * copyWithChecksum into a sibling .tmp file, then replaces the original with it. copyWithChecksum
 * reads StAX events and re-emits start elements, end elements and character data.
 * handleStartElement rebuilds each start tag, writes namespace declarations only for the root, and
 * appends the checksum where the name matches.
 */
package com.zenriza.ant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class InjectChecksum extends Task {
	String checksum;
	String metadataFile;

	@Override
	public void execute() throws BuildException {
		File metadata = new File(metadataFile);
		// The temporary file sits in the same directory as the metadata, so the later move happens
		// within that directory.
		File tmp = new File(metadata.getParent(), metadata.getName() + ".tmp");
		try {
			// All writes go to the .tmp file, so a failure while copying leaves the original
			// metadata unchanged.
			copyWithChecksum(metadata, tmp);
		} catch (Exception e) {
			throw new BuildException(e);
		}
		try {
			// The original is deleted before the move, and REPLACE_EXISTING also covers a file
			// that reappears between the two calls.
			Files.deleteIfExists(metadata.toPath());
			Files.move(tmp.toPath(), metadata.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	public void setChecksum(final String checksum) {
		this.checksum = checksum;
	}

	public void setMetadataFile(final String metadataFile) {
		this.metadataFile = metadataFile;
	}

	private void copyWithChecksum(final File source, final File target)
			throws Exception {
		XMLEventReader reader = null;
		XMLStreamWriter writer = null;

		try (final InputStream in = new BufferedInputStream(
				new FileInputStream(source));
				final BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(target));) {

			writer = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			final XMLInputFactory inputFactory = XMLInputFactory
					.newInstance();
			// With DTD support and external entities disabled, the reader does not load or expand
			// anything referenced from the input document.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD,
					false);
			inputFactory.setProperty(
					XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);
			reader = inputFactory.createXMLEventReader(in);
			// namespaces are only written on the root element
			boolean first = true;
			while (reader.hasNext()) {
				final XMLEvent ev = reader.nextEvent();
				// Only these three event types are copied, so comments, processing instructions
				// and similar events are not written. The input's own start-document event is also
				// skipped because writeStartDocument has already run.
				switch (ev.getEventType()) {

				case XMLStreamConstants.START_ELEMENT:
					handleStartElement(ev.asStartElement(), writer,
							first);
					// The first start element seen is the root, so only the root receives the
					// namespace declarations.
					first = false;
					break;

				case XMLStreamConstants.END_ELEMENT:
					writer.writeEndElement();
					break;
				case XMLStreamConstants.CHARACTERS:
					writer.writeCharacters(ev.asCharacters().getData());
					break;
				}
			}
			writer.writeEndDocument();
			writer.flush();

		} finally {
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close();
		}
	}

	private void handleStartElement(final StartElement s,
			final XMLStreamWriter writer, final boolean readNamespaces)
			throws XMLStreamException {
		// The prefix is written as part of the element name string, for example "m:item", rather
		// than being bound through the writer's namespace context.
		if ((s.getName().getPrefix() != null)
				&& !s.getName().getPrefix().isEmpty()) {
			writer.writeStartElement(s.getName().getPrefix() + ":"
					+ s.getName().getLocalPart());
		} else {
			writer.writeStartElement(s.getName().getLocalPart());
		}
		final Iterator<Namespace> itNm = s.getNamespaces();
		if (readNamespaces) {
			while (itNm.hasNext()) {
				final Namespace n = itNm.next();
				writer.writeNamespace(n.getPrefix(), n.getNamespaceURI());
			}
		}
		final Iterator<Attribute> itAtt = s.getAttributes();
		while (itAtt.hasNext()) {
			final Attribute a = itAtt.next();
			// Attributes keep their prefix, namespace URI and value, so qualified attributes are
			// copied as they were read.
			writer.writeAttribute(a.getName().getPrefix(), a.getName().getNamespaceURI(), a.getName().getLocalPart(), a.getValue());
		}
		// The match uses the local name only, so a prefixed externalize element also gets the
		// checksum, placed after its existing attributes.
		if (s.getName().getLocalPart().equals("externalize")) {
			writer.writeAttribute("checksum", checksum);
		}
	}
}
