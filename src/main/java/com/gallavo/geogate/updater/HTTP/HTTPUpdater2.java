/*
 * Reads the update list from an XML manifest fetched at the server URI, then downloads each file
 * by resolving its remote path against that URI; no session is kept between requests.
 */
package com.gallavo.geogate.updater.HTTP;

import com.gallavo.geogate.updater.AbstractUpdater;
import com.gallavo.geogate.updater.UpdateFile;
import com.gallavo.geogate.updater.XMLDocumentReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.SAXException;

/**
 * 서버 URI 의 매니페스트(HTTP)에서 업데이트 목록을 읽는다.
 */
public class HTTPUpdater2 extends AbstractUpdater {

	// HTTP holds no connection: each request opens its own.
	@Override
	public void connect() throws IOException {
	}

	@Override
	public void disconnect() throws IOException {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	protected Set<? extends UpdateFile> doGetUpdateFiles(boolean clean) throws IOException {
		UpdateManifest manifest = new UpdateManifest();
		try (InputStream in = _ServerURI.toURL().openStream()) {
			// A root other than manifest, or a bad number, makes loadFromXML return false; that
			// and a parse error both surface as IOException.
			if (!manifest.loadFromXML(XMLDocumentReader.read(in))) {
				throw new IOException("invalid manifest: " + _ServerURI);
			}
		} catch (SAXException e) {
			throw new IOException("invalid manifest: " + _ServerURI, e);
		}
		TreeSet<UpdateFile> updateFiles = new TreeSet<UpdateFile>();
		for (UpdateFile file : manifest.getFiles()) {
			if (clean || isUpdated(file)) {
				updateFiles.add(file);
			}
		}
		return updateFiles;
	}

	@Override
	protected void doTransfer(UpdateFile remote, File local) throws IOException {
		try (InputStream in = _ServerURI.resolve(remote.getRemote()).toURL().openStream()) {
			Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
