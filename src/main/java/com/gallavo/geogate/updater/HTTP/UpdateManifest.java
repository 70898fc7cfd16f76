/*
 * Holds the file list of an update manifest and converts it to and from a DOM document, where each
 * file element carries the relative path, the remote location, an optional size and a date.
 */
package com.gallavo.geogate.updater.HTTP;

import com.gallavo.geogate.updater.UpdateFile;
import com.gallavo.geogate.updater.XMLDocument;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 업데이트 목록: &lt;manifest&gt; 아래 &lt;file path remote size date/&gt; 항목.
 */
public class UpdateManifest extends XMLDocument {

	private List<UpdateFile> _Files = new ArrayList<UpdateFile>();

	public List<UpdateFile> getFiles() {
		return _Files;
	}

	@Override
	public boolean loadFromXML(Document doc) {
		Element root = doc.getDocumentElement();
		if (!"manifest".equals(root.getTagName())) {
			return false;
		}
		List<UpdateFile> files = new ArrayList<UpdateFile>();
		// getElementsByTagName matches file elements at any depth below the root, not only its
		// direct children.
		NodeList nodes = root.getElementsByTagName("file");
		try {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				UpdateFile file = new UpdateFile(node.getAttribute("path"), node.getAttribute("remote"));
				if (node.hasAttribute("size")) {
					// An absent size leaves the default, which reads back as UNKNOWN_SIZE;
					// saveToXML writes size only when it differs from that value, so the attribute
					// stays absent across a round trip.
					file.setSize(Long.parseLong(node.getAttribute("size")));
				}
				// The date is not checked for presence: a missing attribute reads as empty and
				// fails parsing like a non-numeric one, which refuses the whole manifest.
				file.setDate(Long.parseLong(node.getAttribute("date")));
				files.add(file);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		// The new list replaces the old one only after every entry has parsed, so a refused
		// document leaves the previous entries in place.
		_Files = files;
		return true;
	}

	@Override
	public Document saveToXML() {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element root = doc.createElement("manifest");
		doc.appendChild(root);
		for (UpdateFile file : _Files) {
			Element node = doc.createElement("file");
			node.setAttribute("path", file.getPath());
			node.setAttribute("remote", file.getRemote());
			if (file.getSize() != UpdateFile.UNKNOWN_SIZE) {
				node.setAttribute("size", Long.toString(file.getSize()));
			}
			node.setAttribute("date", Long.toString(file.getDate()));
			root.appendChild(node);
		}
		return doc;
	}
}
