package com.zenriza.engine.common.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the engine's delivery builder, with the members that the Launcher calls: it rebuilds
 * a delivery with the values of a configuration. A value keyed "a/@b" sets attribute b of every
 * element named a; everything else is copied unchanged, and the build identifier is recorded on the
 * root element as buildId.
 */
public class DeliveryBuilder {

	private final String buildId;
	private final Map<String, Map<String, String>> confValues;
	private final List<String> confs;

	/**
	 * @param buildId identifies this build
	 * @param unused1 not used by this stand-in
	 * @param unused2 not used by this stand-in
	 * @param unused3 not used by this stand-in
	 * @param confValues the values of each configuration, by configuration name
	 * @param confs the configurations to build
	 */
	public DeliveryBuilder(final String buildId, final Object unused1, final Object unused2, final Object unused3,
			final Map<String, Map<String, String>> confValues, final List<String> confs) {
		this.buildId = buildId;
		this.confValues = confValues;
		this.confs = confs;
	}

	/** Reads the key=value lines of a configuration file in the given encoding. */
	public static Properties readDeliveryConf(final InputStream in, final String encoding) throws IOException {
		final Properties prop = new Properties();
		try (Reader reader = new InputStreamReader(in, encoding)) {
			prop.load(reader);
		}
		return prop;
	}

	/** Writes the delivery to out with the values of the configurations to build put in place. */
	public void build(final InputStream delivery, final OutputStream out) throws Exception {
		final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(delivery);
		for (final String conf : confs) {
			for (final Map.Entry<String, String> e : confValues.getOrDefault(conf, Collections.emptyMap()).entrySet()) {
				final int at = e.getKey().lastIndexOf("/@");
				if (at < 0) {
					continue;
				}
				final NodeList elements = doc.getElementsByTagName(e.getKey().substring(0, at));
				for (int i = 0; i < elements.getLength(); i++) {
					((Element) elements.item(i)).setAttribute(e.getKey().substring(at + 2), e.getValue());
				}
			}
		}
		doc.getDocumentElement().setAttribute("buildId", buildId);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}
}
