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

    public static Document read(File XMLFile) throws SAXException, IOException {
        try (InputStream stream = new FileInputStream(XMLFile)) {
            return read(stream);
        }
    }

    public static Document read(InputStream stream) throws SAXException, IOException {
        DocumentBuilderFactory _dbf = DocumentBuilderFactory.newInstance();
        _dbf.setValidating(false);
        _dbf.setIgnoringComments(true);
        _dbf.setIgnoringElementContentWhitespace(false);

        Document _Return = null;

        DocumentBuilder _db;
        try {
            // do not resolve external entities or DTDs
            _dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            _db = _dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        _Return = _db.parse(stream);
        return _Return;
    }

}
