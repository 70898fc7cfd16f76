/*
 * Drives an SWT window that checks a server for update files, downloads them into an install
 * directory and then launches a target program. Work runs on a single background executor while
 * the UI thread spins a nested event loop until the submitted future finishes; worker code reports
 * back only through asyncExec-based setters and wakes the display when it ends. Each check or
 * update first tries the FTPUpdater and, when that throws ExecutionException and the HTTPUpdater2
 * has a server URI, repeats with the HTTPUpdater2. A one-second timer counts down the estimated
 * remaining time fed by the download loop. Callers configure the updaters through the setters
 * before open(), which shows the shell and starts the check.
 */
package com.gallavo.geogate.updater.ui;

import com.gallavo.geogate.updater.AbstractUpdater;
import com.gallavo.geogate.updater.FTP.FTPUpdater;
import com.gallavo.geogate.updater.HTTP.HTTPUpdater2;
import com.gallavo.geogate.updater.UpdateFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class UpdaterWindow extends Shell {

	/**
	 * Binary size steps used by formatFileSize; each is 1024 times the previous one, so SIZE_TERA
	 * is 2^40 bytes.
	 */
	static final long SIZE_KILO = 1024L; // 1 KiloByte
	static final long SIZE_MEGA = SIZE_KILO * 1024L; // 1 MegaByte
	static final long SIZE_GIGA = SIZE_MEGA * 1024L; // 1 GigaByte
	static final long SIZE_TERA = SIZE_GIGA * 1024L; // 1 TeraByte

	/**
	 * Counts down an estimated remaining time on its own java.util.Timer thread. The download loop
	 * sets a fresh estimate after each file, and each one-second tick shows the current value,
	 * then lowers it by one second. A negative value means idle, so ticks then change nothing. All
	 * access to _ETA_ms goes through this object's monitor.
	 */
	private class RemainTimeDisplayTimer {
		Timer _Timer = new Timer();
		long _ETA_ms = -1;
		
		/**
		 * Shows the current estimate and subtracts one second; for example 3,000 shows 00:00:03
		 * and leaves 2,000. After 0 is shown the value drops to -1,000, and later ticks leave the
		 * last text in place until stop or a new setTimer.
		 */
		class Tick extends TimerTask {
			@Override
			public void run() {
				synchronized (RemainTimeDisplayTimer.this) {
					if (_ETA_ms >= 0) {
						setETA(_ETA_ms);
						setTimer(_ETA_ms-SECOND);
					}
				}
			}
		}
		
		/**
		 * Starts ticking immediately and then every SECOND at a fixed rate; the timer thread lives
		 * until cancel is called from dispose.
		 */
		public RemainTimeDisplayTimer() {
			_Timer.scheduleAtFixedRate(new Tick(), 0, SECOND);
		}

		public synchronized void setTimer(long millisecond) {
			_ETA_ms = millisecond;
		}
		
		/**
		 * Marks the countdown idle and queues a clear of the remaining-time field; it runs from
		 * the download worker's finally, so the field empties on success, failure and
		 * cancellation.
		 */
		public synchronized void stop() {
			setTimer(-1);
			setETA(-1);
		}
		
		/**
		 * Ends the timer thread; after this no tick runs, and a cancelled Timer cannot be
		 * rescheduled.
		 */
		public void cancel() {
			_Timer.cancel();
		}
		
		
	}

	/**
	 * Millisecond lengths used both to split the ETA into hours, minutes and seconds and as the
	 * tick period.
	 */
	public static final long HOUR   = TimeUnit.HOURS.toMillis(1);
	public static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
	public static final long SECOND = TimeUnit.SECONDS.toMillis(1);

	static final String PREFIX_KILO = "K";
	static final String PREFIX_MEGA = "M";
	static final String PREFIX_GIGA = "G";
	static final String PREFIX_TERA = "T";

	protected Logger _Logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Primary updater; it also supplies the target name and install path used by targetIsRunning
	 * and runTarget, and its FTP client serves the release note.
	 */
	FTPUpdater _Updater = new FTPUpdater();
	/**
	 * Fallback updater, used only when the primary one fails with ExecutionException and this one
	 * has a server URI, set through setManifest.
	 */
	HTTPUpdater2 _Updater2 = new HTTPUpdater2();
	/**
	 * Single worker thread, so a check and an update never run their callables at the same time; a
	 * newly submitted task waits behind any task still running.
	 */
	ExecutorService _Executor = Executors.newSingleThreadExecutor();
	/**
	 * Most recently submitted task; a new check or update cancels it with interruption and
	 * replaces it, and a caller whose future is no longer this one returns without reporting.
	 */
	Future<?> _CurrentFuture = null;
	RemainTimeDisplayTimer _DisplayTimer = new RemainTimeDisplayTimer();
	
	/**
	 * When true, the exec button stays hidden and the initial check goes on to run the update and
	 * then the target without user input.
	 */
	boolean _AutoRun = false;

	protected Group group_Control;
	protected Composite composite_Display;

	protected Label label_HostURI;
	protected Text text_HostURI;
	protected Button button_Exec;
	protected Label label_InstLocation;
	protected Text text_InstLocation;
	protected Button button_Instlocation_Browse;
	protected Label label_UpdateCount;
	protected Text text_UpdateCount;
	protected Label label_UpdateSize;
	protected Text text_UpdateSize;

	protected ProgressBar progressBar;
	protected Text text_Log;

	private Label label_Status;
	private Button button_ToggleLog;
	private Label label_Image;
	private Label label_RemainTime;
	private Text text_ETA;

	private Composite composite;

	private Composite composite_textView;
	private Composite composite_textLog;
	private Composite composite_updateRelease;

	private StackLayout layout;
	private Button button_ToggleRelease;
	private Button button_UpdateCancle;

	private class Button_ToggleLogSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Brings the log text back to the top of the stack layout; layout() is needed for the
			// StackLayout to show the new top control.
			layout.topControl = composite_textLog;
			composite_textView.layout();
		}
	}

	private class Button_ExecSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// Both buttons stay disabled while the update runs inside the nested event loop,
				// which blocks repeated clicks; they come back only when executeUpdate throws. On
				// success runTarget closes the window.
				button_Exec.setEnabled(false);
				button_UpdateCancle.setEnabled(false);
				executeUpdate(true);
			} catch (Exception ex) {
				_Logger.log(Level.WARNING, "executeUpdate fail", ex);
				println_Log(ex);
				button_Exec.setEnabled(true);
				button_UpdateCancle.setEnabled(true);
			}
		}
	}

	private class Button_UpdateCancelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				// Launches the target through the primary updater without downloading anything;
				// the window closes in finally whether launching worked or not.
				_Updater.runTarget();
			} catch (IOException e) {
				_Logger.log(Level.WARNING, "update cancle fail...", e);
			} finally {
				UpdaterWindow.this.close();
			}
		}
	}

	private class Button_UpdateReleaseSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Downloads the release note over a fresh FTP connection into the directory taken from
			// preferences, then shows it in the embedded browser. A refused transfer becomes an
			// IOException carrying the server reply; that and any connection failure are only
			// logged, and the log view stays on top.
			try {
				_Updater.connect();
				FTPClient client = _Updater.getClient();
				File file = new File(getInstallDirectory(), "Release Note.htm");
				file.getParentFile().mkdirs();
				// The file stream is closed before disconnect runs, and disconnect happens even if
				// the transfer fails.
				try (FileOutputStream fos = new FileOutputStream(file)) {
					if (!client.retrieveFile("Release Note.htm", fos)) {
						throw new IOException("fail to download Release Note.htm: " + client.getReplyString());
					}
				} finally {
					_Updater.disconnect();
				}

				browser.setUrl(file.toURI().toString());
				layout.topControl = composite_updateRelease;
				composite_textView.layout();

			} catch (IOException e1) {
				_Logger.log(Level.WARNING, "release note fail", e1);
				println_Log(e1);
			}
		}

		/**
		 * Reads the install location from a fixed system preferences node. When it is absent or
		 * empty, it stores a subdirectory of the user home as the default and flushes it; a failed
		 * flush is only logged and the default is still returned. This directory can differ from
		 * the updater's install path.
		 */
		private File getInstallDirectory() {
			Preferences sysPref = Preferences.systemRoot();
			Preferences node = sysPref.node("G-Inno systems/GeoGate 3");
			String path = node.get("InstallLocation", "");
			if (path == null || path.isEmpty()) {
				File defDir = new File(System.getProperty("user.home"), "GeoGate 3");
				node.put("InstallLocation", defDir.getAbsolutePath());
				path = defDir.getAbsolutePath();
				try {
					node.flush();
				} catch (BackingStoreException e) {
					Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING,
							"Fail to flush install location.", e);
				}
			}

			return new File(path);
		}
	}

	private Browser browser;

	/**
	 * Builds all widgets here; nothing is fetched from the server until open().
	 */
	public UpdaterWindow(Display display) {
		super(display, SWT.SHELL_TRIM);
		createContents();
	}

	/**
	 * Lays out a five-column control group with icon, server, install location, file count, total
	 * size, remaining time and the exec button, above a display area holding status, progress,
	 * action buttons and a StackLayout that switches between the log text and the release-note
	 * browser.
	 */
	protected void createContents() {
		configureShell();
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		
		setLayout(gridLayout);
		
		group_Control = new Group(this, SWT.NONE);
		group_Control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_group_Control = new GridLayout(5, false);
		gl_group_Control.marginBottom = 25;
		gl_group_Control.marginRight = 15;
		gl_group_Control.marginTop = 15;
		gl_group_Control.marginLeft = 20;
		gl_group_Control.marginHeight = 0;
		gl_group_Control.marginWidth = 0;
		group_Control.setLayout(gl_group_Control);
		
		label_Image = new Label(group_Control, SWT.NONE);
		label_Image.setImage(SWTResourceManager.getImage(UpdaterWindow.class, "/com/gallavo/geogate/updater/resource/arrow.png"));
		label_Image.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 5));
		
		label_HostURI = new Label(group_Control, SWT.NONE);
		GridData gd_label_HostURI = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_label_HostURI.heightHint = 0;
		label_HostURI.setLayoutData(gd_label_HostURI);
		label_HostURI.setText("업데이트 서버");
		
		text_HostURI = new Text(group_Control, SWT.READ_ONLY);
		GridData gd_text_HostURI = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_text_HostURI.heightHint = 0;
		text_HostURI.setLayoutData(gd_text_HostURI);
		
		// The exec button spans five rows but starts disabled with width hint 0; initialize widens
		// it to its default width unless auto-run is on, and the update check enables it once the
		// file list arrives.
		button_Exec = new Button(group_Control, SWT.NONE);
		button_Exec.addSelectionListener(new Button_ExecSelectionListener());
		GridData gd_button_Exec = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 5);
		gd_button_Exec.widthHint = 0;
		button_Exec.setLayoutData(gd_button_Exec);
		button_Exec.setEnabled(false);
		button_Exec.setText("업데이트 / 실행");
		
		label_InstLocation = new Label(group_Control, SWT.NONE);
		GridData gd_label_InstLocation = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_label_InstLocation.heightHint = 0;
		label_InstLocation.setLayoutData(gd_label_InstLocation);
		label_InstLocation.setText("설치 위치");

		text_InstLocation = new Text(group_Control, SWT.READ_ONLY);
		GridData gd_text_InstLocation = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text_InstLocation.heightHint = 0;
		text_InstLocation.setLayoutData(gd_text_InstLocation);
		
		button_Instlocation_Browse = new Button(group_Control, SWT.NONE);
		GridData gd_button_Instlocation_Browse = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_button_Instlocation_Browse.heightHint = 0;
		button_Instlocation_Browse.setLayoutData(gd_button_Instlocation_Browse);
		button_Instlocation_Browse.setEnabled(false);
		button_Instlocation_Browse.setText("...");

		label_UpdateCount = new Label(group_Control, SWT.NONE);
		label_UpdateCount.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_UpdateCount.setText("파일 수");
		
		text_UpdateCount = new Text(group_Control, SWT.BORDER | SWT.READ_ONLY);
		text_UpdateCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		label_UpdateSize = new Label(group_Control, SWT.NONE);
		label_UpdateSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_UpdateSize.setText("총 크기");
		
		text_UpdateSize = new Text(group_Control, SWT.BORDER | SWT.READ_ONLY);
		text_UpdateSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		label_RemainTime = new Label(group_Control, SWT.NONE);
		label_RemainTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_RemainTime.setText("남은 시간");
		
		text_ETA = new Text(group_Control, SWT.BORDER | SWT.READ_ONLY);
		text_ETA.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		composite_Display = new Composite(this, SWT.NONE);
		composite_Display.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite_Display.setLayout(new GridLayout(1, false));

		label_Status = new Label(composite_Display, SWT.NONE);
		label_Status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		progressBar = new ProgressBar(composite_Display, SWT.SMOOTH);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 20;
		progressBar.setLayoutData(gd_progressBar);
		
		composite = new Composite(composite_Display, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		button_UpdateCancle = new Button(composite, SWT.NONE);
		button_UpdateCancle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		button_UpdateCancle.setText("업데이트 취소");
		button_UpdateCancle.addSelectionListener(new Button_UpdateCancelSelectionListener());
		
		// Enabled by the update-check worker only after the file list has been fetched.
		button_ToggleRelease = new Button(composite, SWT.TOGGLE);
		button_ToggleRelease.setEnabled(false);
		button_ToggleRelease.setText("업데이트 내역");
		button_ToggleRelease.addSelectionListener(new Button_UpdateReleaseSelectionListener());
		
		button_ToggleLog = new Button(composite, SWT.TOGGLE);
		button_ToggleLog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		button_ToggleLog.addSelectionListener(new Button_ToggleLogSelectionListener());
		button_ToggleLog.setText("자세히...");

		// The log composite is put on top before the browser exists, so the window opens on the
		// log view.
		layout = new StackLayout();
		composite_textView = new Composite(composite_Display, SWT.NONE);
		composite_textView.setLayout(layout);
		composite_textView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		composite_textLog = new Composite(composite_textView, SWT.NONE);
		composite_textLog.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		text_Log = new Text(composite_textLog, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		text_Log.setVisible(true);
		
		composite_updateRelease = new Composite(composite_textView, SWT.NONE);
		composite_updateRelease.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		layout.topControl = composite_textLog;
		composite_textView.layout();

		browser = new Browser(composite_updateRelease, SWT.NONE);
		composite_textView.layout(true);
	}

	protected void configureShell() {
		setText("자동 갱신 프로그램");
		setMinimumSize(400, 300);
		setSize(630, 560);
		setImage(SWTResourceManager.getImage(UpdaterWindow.class, "/com/gallavo/geogate/updater/resource/GeoGate32.ico"));
	}

	@Override
	public void open() {
		// The shell is shown first so the nested event loop inside the check paints a visible
		// window; open() returns only after the check, and with auto-run the update, has finished.
		super.open();
		initialize();
	}

	private void initialize() {
		text_HostURI.setText(getServerURI().toString());
		text_InstLocation.setText(getInstallPath().toString());

		try {
			// Exceptions from the check, including a failed fallback and an interruption, are
			// logged and printed here instead of escaping open().
			if (_AutoRun) {
				button_Exec.setEnabled(false);
			} else {
				// Restoring the default width hint and relaying the group makes the exec button
				// visible for manual runs.
				GridData layoutData = (GridData) button_Exec.getLayoutData();
				layoutData.widthHint = SWT.DEFAULT;
				button_Exec.setLayoutData(layoutData);
				group_Control.layout();
			}

			updateCheck(_AutoRun);
		} catch (Exception e) {
			_Logger.log(Level.WARNING, "initialize fail", e);
			println_Log(e);
		}
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Each setter in this group can be called from the worker thread: it only queues the widget
	 * change onto the UI thread with asyncExec, so changes show up in order once the UI thread
	 * pumps events.
	 */
	public void setProgress(final int percent) {
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				progressBar.setSelection(percent);
			}
		});
	}

	public void setState(final int state) {
		getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setState(state);
			}
		});
	}

	/**
	 * Appends the object's string form plus a line separator to the log; a null argument appends
	 * the text null, and an exception appends its toString, not its stack trace.
	 */
	public void println_Log(final Object obj) {
		getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append(obj);
				sb.append(System.lineSeparator());
				text_Log.append(sb.toString());				
			}
		});
	}

	/**
	 * Formats with grouping separators in the default locale, e.g. 12345 becomes 12,345 in an
	 * English locale, before handing the text to the UI thread.
	 */
	private void setFileCount(long count) {
		final String countText = String.format("%,d", count);

		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				text_UpdateCount.setText(countText);
			}
		});
	}

	/**
	 * Picks the largest binary unit not above size and prints one decimal. Example: 1,572,864 is
	 * at least SIZE_MEGA (1,048,576), so it prints 1.5 MB; 500 stays below SIZE_KILO and prints
	 * 500.0 B. The unit is a float, so the division loses precision for very large sizes.
	 */
	private String formatFileSize(final long size) {
		float unit = 1;
		String scale = "";
		if (size >= SIZE_TERA) {
			unit = SIZE_TERA;
			scale = PREFIX_TERA;
		} else if (size >= SIZE_GIGA) {
			unit = SIZE_GIGA;
			scale = PREFIX_GIGA;
		} else if (size >= SIZE_MEGA) {
			unit = SIZE_MEGA;
			scale = PREFIX_MEGA;
		} else if (size >= SIZE_KILO) {
			unit = SIZE_KILO;
			scale = PREFIX_KILO;
		}

		return String.format("%,.1f %sB", size / unit, scale);
	}

	/**
	 * A negative size shows as an empty field.
	 */
	private void setFileSize(final long size) {
		final String sizeText = size < 0 ? "" : formatFileSize(size);
		
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				text_UpdateSize.setText(sizeText);
				
			}
		});
	}

	private void setStatus(final String status) {
		getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				label_Status.setText(status);
			}
		});
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds with integer division. Example:
	 * 3,725,000 gives 1 hour; the remaining 125,000 is 2 minutes; 3,725,000 mod 60,000 is 5,000,
	 * or 5 seconds, so 01:02:05. A negative value clears the field, and hours are not capped at
	 * 24.
	 */
	private void setETA(final long milliseconds) {
		getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				if (milliseconds >= 0) {
					long h = milliseconds / HOUR;
					long m = (milliseconds % HOUR) / MINUTE;
					long s = (milliseconds % MINUTE) / SECOND;
					text_ETA.setText(String.format("%02d:%02d:%02d", h, m, s));
				} else {
					text_ETA.setText("");
				}
			}
		});
	}

	/**
	 * Server URI, user, password, passive mode and encoding go only to the primary updater;
	 * install path, target and target arguments are copied to both, so either one downloads into
	 * the same place and the same target is checked.
	 */
	public void setServerURI(URI uri) {
		_Updater.setServerURI(uri);
	}

	public URI getServerURI() {
		return _Updater.getServerURI();
	}

	public void setInstallPath(File installPath) {
		_Updater.setIntallPath(installPath);
		_Updater2.setIntallPath(installPath);
	}

	public File getInstallPath() {
		return _Updater.getInstallPath();
	}

	public void setTarget(String target) {
		_Updater.setTarget(target);
		_Updater2.setTarget(target);
	}

	public void setTargetArgs(List<String> args) {
		_Updater.setTargetArgs(args);
		_Updater2.setTargetArgs(args);
	}

	public void setUser(String user) {
		_Updater.setUser(user);
	}

	public String getUser() {
		return _Updater.getUser();
	}

	public void setPassword(String password) {
		_Updater.setPassword(password);
	}

	public String getPassword() {
		return _Updater.getPassword();
	}

	public void setAutoRun(boolean autorun) {
		_AutoRun = autorun;
	}

	public boolean getAutoRun() {
		return _AutoRun;
	}

	public void setPassiveMode(boolean enable) {
		_Updater.setPassiveMode(enable);
	}

	public boolean isPassiveMode() {
		return _Updater.isPassiveMode();
	}

	public void setEncoding(String encoding) {
		_Updater.setEncoding(encoding);
	}

	public String getEncoding() {
		return _Updater.getEncoding();
	}

	/**
	 * The manifest URI is the fallback updater's server URI; while it is null, failures of the
	 * primary updater are rethrown with no fallback.
	 */
	public void setManifest(URI manifest) {
		_Updater2.setServerURI(manifest);
	}

	public URI getManifest() {
		if (_Updater2 == null) {
			return null;
		}
		return _Updater2.getServerURI();
	}
	
	/**
	 * Checks for updates and, when exeUpdate is true, updates and then runs the target.
	 */
	private void updateCheck(final boolean exeUpdate) throws InterruptedException, ExecutionException {
		updateCheck(exeUpdate, true);
	}
	/**
	 * Tries the primary updater; on ExecutionException it retries once with the fallback if that
	 * has a server URI, otherwise it rethrows. InterruptedException is never retried.
	 */
	private void updateCheck(final boolean exeUpdate, final boolean runTarget) throws InterruptedException, ExecutionException {
		try {
			updateCheck(exeUpdate, runTarget, _Updater);
		} catch (ExecutionException e) {
			if (_Updater2.getServerURI() == null) {
				throw e;
			}
			_Logger.log(Level.INFO, "updatecheck fallback", e);
			updateCheck(exeUpdate, runTarget, _Updater2);
		}
	}
	/**
	 * Runs updater.getUpdateFiles on the worker, pumping UI events until it finishes, then shows
	 * the file count and total size. If the target file is locked by a running program, it reports
	 * that and closes the window instead. With exeUpdate it continues into executeUpdate, which
	 * starts again from the primary updater.
	 */
	private void updateCheck(final boolean exeUpdate, final boolean runTarget, final AbstractUpdater updater) throws InterruptedException, ExecutionException {
		_Logger.log(Level.INFO, "update check start");
		setStatus("업데이트 체크");
		println_Log("업데이트 체크");
		println_Log(String.format("서버: %s", updater.getServerURI()));
		println_Log(String.format("설치 경로: %s", updater.getInstallPath()));

		setState(SWT.NORMAL);			
		if (!targetIsRunning()) {
			Callable<Set<? extends UpdateFile>> callable = new Callable<Set<? extends UpdateFile>>() {

				@Override
				public Set<? extends UpdateFile> call() throws Exception {
					// Buttons are enabled only after a successful fetch; the finally wakes the
					// display even on failure, so display.sleep returns and the loop below sees
					// isDone.
					try {
						Set<? extends UpdateFile> updateFiles = updater.getUpdateFiles();
						UpdaterWindow.this.getDisplay().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								button_Exec.setEnabled(true);
								button_ToggleRelease.setEnabled(true);
							}
						});
						return updateFiles;
					} finally {
						UpdaterWindow.this.getDisplay().wake();
					}
				}
			};
			
			// Interrupts any earlier check or update still running so the single worker can move
			// on to this task.
			if (_CurrentFuture != null) {
				_CurrentFuture.cancel(true);
			}
			Future<Set<? extends UpdateFile>> updateFuture = _Executor.submit(callable);
			_CurrentFuture = updateFuture;
			
			Display display = getDisplay();
			// Nested event loop that keeps the window responsive while the UI thread waits.
			// readAndDispatch returns false when no event is queued, and sleep then waits for the
			// worker's wake or the next event.
			while (!updateFuture.isDone()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

			// A newer task replaced this one while events were pumped, or this one was cancelled;
			// either way the caller that started it stops silently.
			if (!updateFuture.equals(_CurrentFuture)) {
				return;
			} else if (updateFuture.isCancelled()) {
				return;
			} 

			try {
				Set<? extends UpdateFile> updateFiles = updateFuture.get();
				
				long totalCount = 0;
				long totalSize  = 0;
				boolean sizeUnKnown = false;
				// Counts every file but, once any size is unknown, pins the total to UNKNOWN_SIZE
				// for the rest of the loop. Example: sizes 100, UNKNOWN_SIZE, 50 give count 3 and
				// total UNKNOWN_SIZE.
				for (UpdateFile update : updateFiles) {
					totalCount += 1;
					long size = update.getSize();
					if (sizeUnKnown || size == UpdateFile.UNKNOWN_SIZE) {
						sizeUnKnown = true;
						totalSize   = UpdateFile.UNKNOWN_SIZE;
					} else {
						totalSize += size;
					}
				}

				setFileCount(totalCount);
				setFileSize(totalSize);
			} catch (InterruptedException e) {
				// Both exceptions are rethrown after reporting, so an ExecutionException can
				// trigger the fallback updater in the caller.
				_Logger.log(Level.INFO, "update check canceled.", e);
				setStatus("업데이트 체크 취소");
				println_Log("업데이트 체크 취소");

				throw e;
			} catch (ExecutionException e) {
				_Logger.log(Level.WARNING, "update check failed.", e);
				setStatus("업데이트 체크 실패");
				println_Log("업데이트 체크 실패");

				setState(SWT.ERROR);
				throw e;
			}

			if (exeUpdate) {
				executeUpdate(runTarget);
			}
		} else {
			// openMsgBox uses syncExec, so on the UI thread the box shows and must be dismissed
			// before the window closes.
			openMsgBox(SWT.ICON_INFORMATION, "업데이트 체크", "대상 프로그램이 이미 실행 중이므로 작업을 중단합니다.");
			setStatus("업데이트 중단");
			println_Log("업데이트 중단");
			close();
		}
	}
	
	/**
	 * Same fallback rule as the check: the primary updater first, then the fallback only on
	 * ExecutionException and only if it has a server URI.
	 */
	private void executeUpdate(final boolean runTarget) throws InterruptedException, ExecutionException {
		try {
			executeUpdate(runTarget, _Updater);
		} catch (ExecutionException e) {
			if (_Updater2.getServerURI() == null) {
				throw e;
			}
			_Logger.log(Level.INFO, "executeUpdate fallback", e);
			executeUpdate(runTarget, _Updater2);
		}
	}
	/**
	 * Downloads every file on the worker through updater.transfer, updating progress and ETA as it
	 * goes, then launches the target when runTarget is true. Cancellation, stale-future and
	 * failure handling mirror the update check.
	 */
	private void executeUpdate(final boolean runTarget, final AbstractUpdater updater) throws InterruptedException, ExecutionException {
		_Logger.log(Level.INFO, "update start");
		setStatus("업데이트 시작");
		println_Log("업데이트 시작");
		println_Log(String.format("서버: %s", updater.getServerURI()));
		println_Log(String.format("설치 경로: %s", updater.getInstallPath()));

		if (!targetIsRunning()) {
			Callable<Object> callable = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					try {
						// Known sizes are summed; the first unknown size stops the sum and
						// disables progress and ETA for the whole run, leaving the bar at 0 until
						// completion sets 100.
						long transferSize = 0;
						long totalSize = 0;
						Set<? extends UpdateFile> updateFiles = updater.getUpdateFiles();
						for (UpdateFile update : updateFiles) {
							long size = update.getSize();
							if (size == UpdateFile.UNKNOWN_SIZE) {
								totalSize = UpdateFile.UNKNOWN_SIZE;
								break;
							}
							totalSize += size;
						}
						
						setState(SWT.NORMAL);
						setProgress(0);
						setStatus("다운로드");
						println_Log("다운로드 시작");
						long transferStart = System.currentTimeMillis();
						for (UpdateFile update : updateFiles) {
							
							// A one-millisecond wait before each file gives an interruption point:
							// if cancel(true) or shutdownNow interrupted the worker, wait throws
							// InterruptedException and the loop stops before the next transfer.
							synchronized (this) {
								wait(1);
							}
							String path = update.getPath();
							_Logger.log(Level.FINE, String.format("%s 전송", path));
							println_Log(String.format("%s 전송", path));
							try {
								updater.transfer(update);
								if (totalSize != UpdateFile.UNKNOWN_SIZE) {
									transferSize += update.getSize();
									// Progress and ETA assume the average speed so far holds.
									// Example: total 200 bytes with 50 done after 10,000 ms gives
									// 25 percent and eta 10,000 × 75 / 25 = 30,000 ms, shown as
									// 00:00:30 and then counted down by the timer.
									double percent = 100d * transferSize / totalSize;
									setProgress((int)Math.round(percent));
									
									long duration = System.currentTimeMillis()-transferStart;
									double eta = duration * (100 - percent) / percent;
									
									if (percent > 0) {
										_DisplayTimer.setTimer(Math.round(eta));
									}
								}
							} catch (IOException e) {
								// A failed transfer is logged with its path and rethrown, which
								// ends the loop and reaches the caller as an ExecutionException
								// from get.
								_Logger.log(Level.WARNING, String.format("%s 전송 실패", path), e);
								println_Log(String.format("%s 전송 실패", path));
								throw e;
							}
						}
					} finally {
						// Runs on success, failure and interruption, so the remaining-time field
						// stops counting whenever the worker ends.
						_DisplayTimer.stop();
						getDisplay().wake();
					}

					return null;
				}
			};
			
			if (_CurrentFuture != null) {
				_CurrentFuture.cancel(true);
			}
			Future<?> updateFuture = _Executor.submit(callable);
			_CurrentFuture = updateFuture;
			
			Display display = getDisplay();
			while (!updateFuture.isDone()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

			if (!updateFuture.equals(_CurrentFuture)) {
				return;
			} else if (updateFuture.isCancelled()) {
				return;
			} 

			try {
				updateFuture.get();

				_Logger.log(Level.INFO, "update complete");
				setStatus("업데이트 완료");
				println_Log("업데이트 완료");
				// Completion forces 100 percent, which also covers runs whose total size was
				// unknown.
				setProgress(100);

			} catch (InterruptedException e) {
				_Logger.log(Level.INFO, "update canceled.", e);
				setStatus("업데이트 취소");
				println_Log("업데이트 취소");
				setProgress(0);

				throw e;
			} catch (ExecutionException e) {
				_Logger.log(Level.WARNING, "update fail", e);
				setStatus("업데이트 실패");
				println_Log("업데이트 실패");
				setState(SWT.ERROR);

				throw e;
			}

			
			if (runTarget) {
				runTarget();
			}
		} else {
			openMsgBox(SWT.ICON_INFORMATION, "업데이트", "대상 프로그램이 이미 실행 중이므로 작업을 중단합니다.");
			setStatus("업데이트 중단");
			println_Log("업데이트 중단");
			close();
		}
	}

	/**
	 * Always launches through the primary updater, whichever updater downloaded the files. On
	 * success the window closes; on any failure the error is logged and shown as status, the
	 * progress bar turns to the error state, and the window stays open.
	 */
	private void runTarget() {
		try {
			_Logger.log(Level.INFO, "run target");
			setStatus("프로그램 실행");
			println_Log("프로그램 실행");
			println_Log(String.format("대상: %s", _Updater.getTarget()));

			setState(SWT.NORMAL);
			_Updater.runTarget();
			close();
		} catch (Exception e) {
			_Logger.log(Level.WARNING, "fail to run target", e);
			setStatus("프로그램 실행 실패");
			println_Log("프로그램 실행 실패");
			setState(SWT.ERROR);
		}
	}

	/**
	 * Reports whether the target file in the install path cannot be opened for writing. A missing
	 * file counts as not running; other I/O errors become IllegalStateException, which reaches the
	 * Exception catch in initialize or in the exec listener.
	 */
	private boolean targetIsRunning() {
		File target = new File(_Updater.getInstallPath(), _Updater.getTarget());
		if (target.exists()) {
			// A running target keeps its file locked, so opening it for writing fails
			try {
				new RandomAccessFile(target, "rw").close();
			} catch (FileNotFoundException e) {
				return true;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		// Disposes the widgets first, then interrupts the worker and stops the countdown thread.
		super.dispose();
		_Executor.shutdownNow();
		_DisplayTimer.cancel();
	}

	/**
	 * Blocks the caller until the box is closed, because syncExec waits for the runnable; when
	 * called on the UI thread it runs directly.
	 */
	private void openMsgBox(final int style, final String title, final String message) {
		getDisplay().syncExec(new Runnable() {
			
			@Override
			public void run() {
				MessageBox box = new MessageBox(UpdaterWindow.this.getShell(), style);
				box.setText(title);
				box.setMessage(message);
				box.open();
			}
		});
	}
}
