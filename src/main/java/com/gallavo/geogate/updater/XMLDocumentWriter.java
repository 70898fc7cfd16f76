/*
 * Writes a document's serialized text to a file as UTF-8, creating any missing parent folders and
 * replacing any existing content.
 */
package com.gallavo.geogate.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class XMLDocumentWriter {

	static final Charset ENCODING = Charset.forName("UTF-8");
	
	public static void write(XMLDocument document, File f) throws IOException {
		f.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream ofs = new FileOutputStream(f);
		try (OutputStreamWriter writer = new OutputStreamWriter(ofs, ENCODING)) {
			writer.write(document.toString());
		}
	}

}
