/*
 * Drives UpdaterWindow end to end. Before each test an embedded FTP server serves a fresh remote
 * folder to one user, and the install folder holds run.sh, which writes its arguments into
 * started.txt so a test can tell the target ran. open configures and shows a window, click fires a
 * button's selection listeners, and drain runs pending display events so that work the window
 * posted is applied before asserting. Tests cover the check, update and skip, release notes,
 * refused logins, a path leaving the install folder, and the HTTP manifest used when FTP is down.
 */
package com.gallavo.geogate.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavo.geogate.updater.FTP.FTPUpdater;
import com.gallavo.geogate.updater.UpdateFile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs, with the window set up as Program sets it up, against an
 * embedded FTP server and, for the manifest fallback, the JDK's HTTP server.
 */
public class UpdaterWindowTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder _Temp = new TemporaryFolder();

	Display _Display = Display.getDefault();
	File _Remote;
	File _Install;
	FtpServer _Server;
	UserManager _Users;
	/**
	 * Chosen once per test instance; startServer binds the FTP listener to it.
	 */
	int _Port = freePort();
	/**
	 * Remote files are stamped a day in the past, so a local file can be made newer or older than
	 * them by whole hours or days.
	 */
	long _Date = System.currentTimeMillis() - DAY;
	UpdaterWindow _Window;

	@Before
	public void startServer() throws Exception {
		_Remote = _Temp.newFolder("remote");
		_Install = _Temp.newFolder("install");
		// run.sh has to be executable to be launched as the target; it overwrites started.txt with
		// its arguments.
		write(new File(_Install, "run.sh"), "#!/bin/sh\necho \"$@\" > started.txt\n", _Date).setExecutable(true);

		_Users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("updater");
		user.setPassword("secret");
		// The FTP user's home is the remote folder, so files written there appear at the server
		// root.
		user.setHomeDirectory(_Remote.getAbsolutePath());
		_Users.save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(_Port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(_Users);
		factory.addListener("default", listener.createListener());
		_Server = factory.createServer();
		_Server.start();
	}

	@After
	public void stop() {
		// Tests that ran the target have already disposed the window, hence the check.
		if (_Window != null && !_Window.isDisposed()) {
			_Window.dispose();
		}
		drain();
		_Server.stop();
	}

	// runs what a closed window left queued, so the next window starts clean
	private void drain() {
		while (true) {
			try {
				// readAndDispatch returns false once no event is pending, which ends the loop; an
				// SWTException from an event aimed at a disposed widget is ignored so draining
				// goes on.
				if (!_Display.readAndDispatch()) {
					break;
				}
			} catch (SWTException e) {
			}
		}
	}

	@Test
	public void checkCountsNewerFilesOnly() throws Exception {
		write(new File(_Remote, "a.txt"), "0123456789", _Date);
		write(new File(_Remote, "sub/b.txt"), "01234567890123456789", _Date);
		write(new File(_Remote, "same.txt"), "same", _Date);
		write(new File(_Install, "same.txt"), "same", _Date + 60 * 60 * 1000);

		open("secret", null);

		assertEquals("2", _Window.text_UpdateCount.getText());
		assertEquals(String.format("%,.1f B", 30f), _Window.text_UpdateSize.getText());
		assertTrue(_Window.button_Exec.isEnabled());
	}

	@Test
	public void updateReplacesFilesThenRunsTarget() throws Exception {
		write(new File(_Remote, "a.txt"), "new", _Date);
		write(new File(_Remote, "sub/b.txt"), "sub", _Date);
		write(new File(_Install, "a.txt"), "old", _Date - DAY);

		open("secret", null);
		// This button updates and then runs the target, which closes the window.
		click("업데이트 / 실행");

		assertTrue(_Window.isDisposed());
		assertEquals("/mode test", awaitTarget());
		assertEquals("new", read(new File(_Install, "a.txt")));
		assertEquals("sub", read(new File(_Install, "sub/b.txt")));
		// No backup copy of the replaced file may remain.
		assertFalse(new File(_Install, "a.txt.bak").exists());

		// the files now carry the server's dates: a new check finds nothing
		drain();
		open("secret", null);
		assertEquals("0", _Window.text_UpdateCount.getText());
	}

	@Test
	public void failedUpdateLeavesTheButtonsUsable() throws Exception {
		write(new File(_Remote, "a.txt"), "new", _Date);

		open("secret", null);
		// Deleting the user after the check makes the update's login fail while the window still
		// lists the file.
		_Users.delete("updater");
		click("업데이트 / 실행");
		drain();

		assertTrue(_Window.text_Log.getText().contains("업데이트 실패"));
		assertTrue(_Window.button_Exec.isEnabled());
		assertTrue(button(_Window, "업데이트 취소").isEnabled());
	}

	@Test
	public void skipRunsTargetWithoutUpdate() throws Exception {
		write(new File(_Remote, "a.txt"), "new", _Date);

		open("secret", null);
		click("업데이트 취소");

		assertTrue(_Window.isDisposed());
		assertEquals("/mode test", awaitTarget());
		// Skipping runs the target without downloading, so a.txt never appears locally.
		assertFalse(new File(_Install, "a.txt").exists());
	}

	@Test
	public void releaseNotesAreDownloadedAndShown() throws Exception {
		File notesDir = _Temp.newFolder("notes");
		// Release notes are saved into the folder named by this system preference; the finally
		// block removes the key again.
		Preferences node = Preferences.systemRoot().node("G-Inno systems/GeoGate 3");
		node.put("InstallLocation", notesDir.getAbsolutePath());
		try {
			open("secret", null);
			// none on the server yet: the log stays and tells why
			click("업데이트 내역");
			drain();
			assertTrue(_Window.text_Log.isVisible());
			// With no notes file on the server, the log stays visible and names the missing file.
			assertTrue(_Window.text_Log.getText().contains("Release Note.htm"));

			write(new File(_Remote, "Release Note.htm"), "<html><body>notes</body></html>", _Date);
			click("업데이트 내역");
			// Once the file exists remotely, a click downloads it into the preference folder and
			// hides the log, and 자세히... brings the log back.
			assertEquals("<html><body>notes</body></html>", read(new File(notesDir, "Release Note.htm")));
			assertFalse(_Window.text_Log.isVisible());
			click("자세히...");
			assertTrue(_Window.text_Log.isVisible());
		} finally {
			node.remove("InstallLocation");
		}
	}

	@Test
	public void refusedLoginFailsTheCheck() throws Exception {
		write(new File(_Remote, "a.txt"), "new", _Date);

		// A wrong password makes the check fail, so the update button stays disabled.
		open("wrong", null);

		assertTrue(_Window.text_Log.getText().contains("업데이트 체크 실패"));
		assertFalse(_Window.button_Exec.isEnabled());
	}

	@Test
	public void transferRefusesPathOutsideInstallFolder() throws Exception {
		FTPUpdater updater = new FTPUpdater();
		// No connection is made, because the test only needs transfer to throw IOException for a
		// path that climbs out of the install folder and to leave no file beside that folder.
		updater.setIntallPath(_Install);
		try {
			updater.transfer(new UpdateFile("../outside.txt", "/a.txt"));
			fail("a path outside the install folder was accepted");
		} catch (IOException e) {
			assertFalse(new File(_Install.getParentFile(), "outside.txt").exists());
		}
	}

	@Test
	public void manifestIsTheFallbackWhenFtpFails() throws Exception {
		File web = _Temp.newFolder("web");
		// A date of 0 skips setLastModified, so these files keep the time they were written and
		// only the manifest dates matter.
		write(new File(web, "files/bin/tool.txt"), "tool", 0);
		write(new File(web, "readme.txt"), "readme!", 0);
		write(new File(web, "manifest.xml"), "<manifest>"
				+ "<file path=\"bin/tool.txt\" remote=\"files/bin/tool.txt\" size=\"4\" date=\"" + _Date + "\"/>"
				+ "<file path=\"readme.txt\" remote=\"readme.txt\" size=\"7\" date=\"" + _Date + "\"/>"
				+ "</manifest>", 0);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The request path maps straight onto a file below the web folder, so
			// /files/bin/tool.txt serves web/files/bin/tool.txt.
			File file = new File(web, exchange.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// Stopping the FTP server makes the FTP check fail, so the window has to fall back to the
		// manifest.
		_Server.stop();
		try {
			open("secret", new URI("http://127.0.0.1:" + http.getAddress().getPort() + "/manifest.xml"));
			assertEquals("2", _Window.text_UpdateCount.getText());
			// Count and size come from the manifest: 2 files, 4 + 7 = 11 bytes.
			assertEquals(String.format("%,.1f B", 11f), _Window.text_UpdateSize.getText());

			click("업데이트 / 실행");

			assertEquals("/mode test", awaitTarget());
			assertEquals("tool", read(new File(_Install, "bin/tool.txt")));
			// The downloaded file's modification time is set from the manifest date.
			assertEquals(_Date, new File(_Install, "bin/tool.txt").lastModified());
			assertEquals("readme!", read(new File(_Install, "readme.txt")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void missingManifestFailsTheCheck() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		http.start();
		_Server.stop();
		try {
			open("secret", new URI("http://127.0.0.1:" + http.getAddress().getPort() + "/missing.xml"));
			String log = _Window.text_Log.getText();
			// Only the log after the first mention of missing.xml is searched, so the failure has
			// to be reported after the manifest was tried.
			assertTrue(log.substring(log.indexOf("missing.xml")).contains("업데이트 체크 실패"));
		} finally {
			http.stop(0);
		}
	}

	private void open(String password, URI manifest) throws Exception {
		_Window = new UpdaterWindow(_Display);
		// The user name also appears as the URI's user info, and the path "/" is the FTP home.
		_Window.setServerURI(new URI("ftp", "updater", "127.0.0.1", _Port, "/", null, null));
		_Window.setUser("updater");
		_Window.setPassword(password);
		_Window.setPassiveMode(true);
		_Window.setEncoding("");
		_Window.setInstallPath(_Install);
		_Window.setAutoRun(false);
		_Window.setTarget("run.sh");
		_Window.setTargetArgs(Arrays.asList("/mode", "test"));
		if (manifest != null) {
			_Window.setManifest(manifest);
		}
		// Short retry delays keep the tests that fail on purpose quick.
		_Window._Updater.setRetryDelay(10);
		_Window._Updater2.setRetryDelay(10);
		_Window.open();
		// Dispatches until the event queue is empty, so results the window posted reach the
		// widgets before the caller asserts.
		while (_Display.readAndDispatch()) {
		}
	}

	private void click(String text) {
		// notifyListeners runs the selection listeners synchronously on this thread.
		button(_Window, text).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first search through nested composites for the first button with exactly this label;
	 * returns null when none matches.
	 */
	private static Button button(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = button((Composite) control, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private String awaitTarget() throws Exception {
		File started = new File(_Install, "started.txt");
		// Polls up to 100 times at 100 ms, about ten seconds, until run.sh has written
		// started.txt; trim then drops the newline that echo appends.
		for (int i = 0; i < 100 && started.length() == 0; i++) {
			Thread.sleep(100);
		}
		return read(started).trim();
	}

	private static File write(File file, String text, long date) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// A date of zero or less leaves the modification time the file got when it was written.
		if (date > 0) {
			file.setLastModified(date);
		}
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int freePort() {
		// Binding port 0 lets the system pick a free port, which is released when the socket
		// closes and then given to the FTP listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
