/*
 * Starts the updater by setting up file logging and reading key and value pairs from the command
 * line into server, install and launch settings. It hands these to an update window and runs the
 * SWT event loop until that window is disposed. A host is required: without /h, main throws before
 * any window opens.
 */
package com.gallavo.geogate.updater;

import com.gallavo.geogate.updater.ui.UpdaterWindow;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public class Program {

	public static void main(String[] args) throws Throwable {
		final Logger logger = Logger.getLogger(Program.class.getPackage()
				.getName());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String dateString = df.format(new Date());
		// %t is the system temp directory and %g the generation number. This keeps up to ten files
		// of 8 MiB each and appends to them across runs on the same day.
		Handler handler = new FileHandler("%t/GG3_Updater_log_" + dateString
				+ "_%g.xml", 1024 * 1024 * 8, 10, true);
		handler.setEncoding("UTF-8");
		logger.addHandler(handler);
		// with assertions enabled, log everything
		try {
			// assert(false) throws only when assertions are enabled, which raises the level from
			// CONFIG to ALL.
			assert (false);
			logger.setLevel(Level.CONFIG);
		} catch (AssertionError e) {
			logger.setLevel(Level.ALL);
		}

		final Display display = Display.getDefault();
		final UpdaterWindow updaterWindow = new UpdaterWindow(display);
		updaterWindow.setSize(656, 636);

		String host = null;
		String scheme = "ftp";
		int port = FTP.DEFAULT_PORT;
		String user = "anonymous";
		String password = "";
		boolean passive = true;
		String encoding = "";
		
        String localDir = System.getProperty("user.dir", "");

		String remoteDir = "";
		boolean autoRun = false;
		String target = "";
		ArrayList<String> targetArgs = new ArrayList<String>();
		String manifest = null;
		
		// keep the password out of the log
		String[] loggedArgs = args.clone();
		// Walks the same even positions as the parser below, so it masks exactly the value the
		// parser would read as the password.
		for (int j = 0; j + 1 < loggedArgs.length; j += 2) {
			if ("/ps".equalsIgnoreCase(loggedArgs[j])) {
				loggedArgs[j + 1] = "****";
			}
		}
		logger.log(Level.CONFIG, "Arguments", loggedArgs);

		// Arguments come in pairs. For example, /h srv /x 1 run sets host to srv and passes /x, 1
		// and the trailing run to the target, because unknown pairs and a last key without a value
		// go to targetArgs.
		for (int i = 0, count = args.length; i < count; i += 2) {
			String argKey = args[i];
			if (argKey == null) {
				continue;
			}
			
			String argValue = null;
            if (i + 1 < count) {
                argValue = args[i + 1];
            }

			if (argValue == null) {
				targetArgs.add(argKey);
				continue;
			}

			if (argKey.equalsIgnoreCase("/h")) {
				host = argValue;
			} else if (argKey.equalsIgnoreCase("/p")) {
				// A non-numeric port throws NumberFormatException and ends the program.
				port = Integer.parseInt(argValue);
			} else if (argKey.equalsIgnoreCase("/u")) {
				user = argValue;
			} else if (argKey.equalsIgnoreCase("/ps")) {
				password = argValue;
			} else if (argKey.equalsIgnoreCase("/pm")) {
				passive = Boolean.parseBoolean(argValue);
			} else if (argKey.equalsIgnoreCase("/e")) {
				encoding = argValue;
			} else if (argKey.equalsIgnoreCase("/ld")) {
				localDir = argValue;
			} else if (argKey.equalsIgnoreCase("/rd")) {
				remoteDir = argValue;
			} else if (argKey.equalsIgnoreCase("/ar")) {
				autoRun = Boolean.parseBoolean(argValue);
			} else if (argKey.equalsIgnoreCase("/mf")) {
				manifest = argValue;
			} else if (argKey.equalsIgnoreCase("/t")) {
				target = argValue;
			} else {
				targetArgs.add(argKey);
				targetArgs.add(argValue); 
			}
		}

		if (host != null) {
			// java.net.URI requires a non-empty path to start with a slash when a host is given,
			// so /rd must be empty or absolute. The user goes into the user-info part.
			URI serverUri = new URI(scheme, user, host, port, remoteDir, null,
					null);

			File installPath = new File(localDir);

			updaterWindow.setServerURI(serverUri);
			updaterWindow.setUser(user);
			updaterWindow.setPassword(password);
			updaterWindow.setPassiveMode(passive);
			updaterWindow.setEncoding(encoding);
			updaterWindow.setInstallPath(installPath);
			updaterWindow.setAutoRun(autoRun);
			updaterWindow.setTarget(target);
			updaterWindow.setTargetArgs(targetArgs);
			
			if(manifest != null){
				updaterWindow.setManifest(new URI(manifest));
			}

		} else {
			throw new IllegalArgumentException("host must be defined.");
		}

		try {
			updaterWindow.layout();
			updaterWindow.open();

			// Checks for disposal before each dispatch; sleep waits until the next UI event
			// arrives.
			while (true) {
				if (updaterWindow.isDisposed()) {
					return;
				}

				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (SWTException e) {
			// An SWT exception is only logged and main returns normally; any other throwable is
			// logged and rethrown.
			logger.log(Level.WARNING, "SWT exception", e);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Uncaught exception", e);
			throw e;
		}
	}

}
