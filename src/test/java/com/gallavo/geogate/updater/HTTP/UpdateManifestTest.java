/*
 * Checks that a manifest written to a file reads back with equal entries, including one without a
 * size, and that loading fails on broken XML or a non-numeric date.
 */
package com.gallavo.geogate.updater.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavo.geogate.updater.UpdateFile;
import com.gallavo.geogate.updater.XMLDocumentReader;
import com.gallavo.geogate.updater.XMLDocumentWriter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateManifestTest {

	@Rule
	public TemporaryFolder _Temp = new TemporaryFolder();

	@Test
	public void writtenManifestReadsBackWithTheSameEntries() throws Exception {
		UpdateManifest manifest = new UpdateManifest();
		assertTrue(manifest.loadFromString("<manifest>"
				+ "<file path=\"bin/tool.jar\" remote=\"files/bin/tool.jar\" size=\"1234\" date=\"1765900000000\"/>"
				+ "<file path=\"readme.txt\" remote=\"http://example.invalid/readme.txt\" date=\"5\"/>"
				+ "</manifest>"));
		// The out folder is not created beforehand, so the read-back below succeeds only if write
		// creates it.
		File file = new File(_Temp.getRoot(), "out/manifest.xml");
		XMLDocumentWriter.write(manifest, file);

		UpdateManifest read = new UpdateManifest();
		assertTrue(read.loadFromXML(XMLDocumentReader.read(file)));
		assertEquals(manifest, read);
		UpdateFile tool = read.getFiles().get(0);
		assertEquals("bin/tool.jar", tool.getPath());
		assertEquals("files/bin/tool.jar", tool.getRemote());
		assertEquals(1234L, tool.getSize());
		assertEquals(1765900000000L, tool.getDate());
		// The second entry had no size attribute, so it comes back as UNKNOWN_SIZE.
		assertEquals(UpdateFile.UNKNOWN_SIZE, read.getFiles().get(1).getSize());
	}

	@Test
	public void malformedManifestIsRefused() {
		UpdateManifest manifest = new UpdateManifest();
		// First an unclosed document, then well-formed XML whose date is not a number.
		assertFalse(manifest.loadFromString("<manifest><file path=\"a\""));
		assertFalse(manifest.loadFromString("<manifest><file path=\"a\" remote=\"a\" date=\"soon\"/></manifest>"));
	}
}
