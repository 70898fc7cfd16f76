/*
 * Parses an XML file, path or stream into a DOM without validation, dropping comments but keeping
 * whitespace-only text. The path and file overloads funnel into the stream overload.
 */
package com.gallavo.geogate.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLDocumentReader {

    public static Document read(String path) throws SAXException, IOException {
        return read(new File(path));
    }

    public static Document read(File xmlFile) throws SAXException, IOException {
        // Try-with-resources closes the file even when parsing throws. The stream overload leaves
        // closing to its caller.
        try (InputStream stream = new FileInputStream(xmlFile)) {
            return read(stream);
        }
    }

    public static Document read(InputStream stream) throws SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(false);

        DocumentBuilder db;
        // A parser that does not recognize one of these features throws
        // ParserConfigurationException, which is rethrown as IllegalStateException.
        try {
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return db.parse(stream);
    }

}
