/*
 * Base for objects that read themselves from a DOM (loadFromXML) and write themselves to one
 * (saveToXML). This class adds parsing from a string and serializing to text with configurable
 * output options. Two documents are equal when their serialized text matches.
 */
package com.gallavo.geogate.updater;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class XMLDocument {

	/**
	 * Held per instance because the indent width is set on the factory, not on each transformer.
	 */
	TransformerFactory _TFFactory = TransformerFactory.newInstance();
	Map<String, String> _TFProperties = new HashMap<String, String>();
	
	public XMLDocument() {
		super();
		// The defaults are XML output, indented by four spaces, with a declaration.
		_TFProperties.put(OutputKeys.METHOD, "xml");
		setIndent(true);
		setXMLDeclaration(true);
		setIndentNumber(4);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XMLDocument) {
			XMLDocument file = (XMLDocument) obj;
			// Serializes both sides on every call, so the formatting options take part in the
			// comparison.
			return toString().equals(file.toString());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		try 
        {
            // A fresh transformer per call picks up any option changed since the last call. A
            // TransformerException is rethrown unchecked.
            Transformer tf = _TFFactory.newTransformer();
            for (String key : _TFProperties.keySet()) {
                tf.setOutputProperty(key, _TFProperties.get(key));
            }
            tf.transform(new DOMSource(saveToXML()), new StreamResult(writer));
		} 
        catch (TransformerException e)
        {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
	
	/**
	 * Returns what loadFromXML returns, or false after printing the stack trace if parsing or
	 * loading throws.
	 */
	public boolean loadFromString(String source) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(source)));
			return loadFromXML(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public abstract boolean loadFromXML(Document doc);

	public abstract Document saveToXML();

	public void setIndentNumber(int indent) {
		_TFFactory.setAttribute("indent-number", indent);
	}
	
	public void setIndent(boolean enable) {
		String value = "yes";
		if (!enable) {
			value = "no";
		}
		_TFProperties.put(OutputKeys.INDENT, value);
	}

	/**
	 * Passing true keeps the declaration, which means setting omit-xml-declaration to no.
	 */
	public void setXMLDeclaration(boolean enable) {
		String value = "no";
		if (!enable) {
			value = "yes";
		}
		_TFProperties.put(OutputKeys.OMIT_XML_DECLARATION, value);
	}

}
