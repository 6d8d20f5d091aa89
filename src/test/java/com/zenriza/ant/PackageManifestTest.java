/*
 * Checks that a manifest's generation date, set at 22:00 local time, is written as packageDate
 * text with a 24-hour hour and read back to the same instant.
 */
package com.zenriza.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class PackageManifestTest {

	@Test
	public void eveningDateIsReadBackAsWritten() throws Exception {
		final Date evening = new GregorianCalendar(2020, 0, 31, 22, 0, 0).getTime();
		final PackageManifest manifest = new PackageManifest();
		manifest.setGenerationDate(evening);
		final StringWriter written = new StringWriter();
		ManifestMarshallingHelper.marshal(manifest, written);
		// The written form is yyyy-MM-dd HH:mm:ss with no zone, so 22:00 must not come out as 10.
		assertTrue(written.toString(), written.toString().contains("<packageDate>2020-01-31 22:00:00</packageDate>"));
		assertEquals(evening, ManifestMarshallingHelper.unmarshal(
				new ByteArrayInputStream(written.toString().getBytes(StandardCharsets.UTF_8))).getGenerationDate());
	}
}
