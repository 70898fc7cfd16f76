/*
 * Fetches updates over FTP. connect logs in, switches to binary transfers and moves into the
 * server path. doGetUpdateFiles then walks that directory tree recursively, turning each plain
 * file into an UpdateFile whose path is relative to the start directory. doTransfer downloads one
 * such file by its remote path. Every call goes through the one FTPClient held here, so listing
 * and transfers depend on a prior successful connect.
 */
package com.gallavo.geogate.updater.FTP;

import com.gallavo.geogate.updater.AbstractUpdater;
import com.gallavo.geogate.updater.UpdateFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUpdater extends AbstractUpdater {

	private FTPClient _Client = new FTPClient();

	private String _User;

	private String _Password;

	private boolean _PassiveMode = true;

	private String _Encoding = "";

	public String getUser() {
		return _User;
	}

	public void setUser(String user) {
		_User = user;
	}

	public String getPassword() {
		return _Password;
	}

	public void setPassword(String password) {
		_Password = password;
	}

	public boolean isPassiveMode() {
		return _PassiveMode;
	}

	public void setPassiveMode(boolean enable) {
		_PassiveMode = enable;
	}

	public String getEncoding() {
		return _Encoding;
	}

	public void setEncoding(String encoding) {
		_Encoding = encoding;
	}

	public FTPClient getClient() {
		return _Client;
	}

	@Override
	public void connect() throws IOException {
		if (isConnected()) {
			return;
		}
		// The control encoding is set only when one is given, and it must come before connect
		// because it applies to the control channel opened there.
		if (_Encoding != null && !_Encoding.isEmpty()) {
			_Client.setControlEncoding(_Encoding);
		}
		_Client.connect(_ServerURI.getHost(), _ServerURI.getPort());
		// On a refused login the reply is read before disconnecting, so the exception can carry
		// the server's message.
		if (!_Client.login(_User, _Password)) {
			String reply = _Client.getReplyString();
			disconnect();
			throw new IOException("login refused: " + reply);
		}
		// Passive mode is entered after connecting because Commons Net returns the data connection
		// mode to active on each connect.
		if (_PassiveMode) {
			_Client.enterLocalPassiveMode();
		}
		// Binary type keeps the file bytes unchanged, where the default ASCII type would convert
		// line endings.
		_Client.setFileType(FTP.BINARY_FILE_TYPE);
		String path = getServerPath();
		if (path != null && !path.isEmpty() && !_Client.changeWorkingDirectory(path)) {
			String reply = _Client.getReplyString();
			disconnect();
			throw new IOException("fail to change directory: " + reply);
		}
	}

	@Override
	public void disconnect() throws IOException {
		if (isConnected()) {
			_Client.disconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return _Client.isConnected();
	}

	@Override
	protected Set<? extends UpdateFile> doGetUpdateFiles(boolean clean) throws IOException {
		TreeSet<UpdateFile> updateFiles = new TreeSet<UpdateFile>();
		// Listing starts at the current directory, which connect moved into the server path, with
		// an empty prefix so that top-level files get bare names.
		listUpdateFiles(_Client.printWorkingDirectory(), "", clean, updateFiles);
		return updateFiles;
	}

	private void listUpdateFiles(String dir, String prefix, boolean clean, Set<UpdateFile> updateFiles)
			throws IOException {
		for (FTPFile file : _Client.listFiles(dir)) {
			String name = file.getName();
			if (name.equals(".") || name.equals("..")) {
				continue;
			}
			// Joins without doubling the slash: dir "/" and name "a.txt" give "/a.txt", and dir
			// "/sub" gives "/sub/a.txt", with local path "sub/a.txt" from the prefix.
			String remote = dir.endsWith("/") ? dir + name : dir + "/" + name;
			if (file.isDirectory()) {
				listUpdateFiles(remote, prefix + name + "/", clean, updateFiles);
			} else if (file.isFile()) {
				UpdateFile updateFile = new UpdateFile(prefix + name, remote);
				updateFile.setSize(file.getSize());
				updateFile.setDate(file.getTimestamp().getTimeInMillis());
				// A clean run keeps every file; otherwise isUpdated decides.
				if (clean || isUpdated(updateFile)) {
					updateFiles.add(updateFile);
				}
			}
		}
	}

	@Override
	protected void doTransfer(UpdateFile remote, File local) throws IOException {
		try (OutputStream out = new FileOutputStream(local)) {
			if (!_Client.retrieveFile(remote.getRemote(), out)) {
				throw new IOException("fail to download " + remote.getRemote() + ": " + _Client.getReplyString());
			}
		}
	}
}
