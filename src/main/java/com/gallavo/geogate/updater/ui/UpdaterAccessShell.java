/*
 * Shows a fixed-size, application-modal window with a close button and one centered text message,
 * which callers on any thread can replace through setMessage.
 */
package com.gallavo.geogate.updater.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class UpdaterAccessShell extends Shell {
	private Label lbl_message;

	public String getMessage() {
		return lbl_message.getText();
	}

	public void setMessage(final String message) {
		// asyncExec queues the change on the UI thread and returns at once, so getMessage called
		// just after may still return the old text.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				lbl_message.setText(message);
			}
		});
	}

	/**
	 * Create the shell.
	 */
	public UpdaterAccessShell(Display display) {
		super(display, SWT.CLOSE | SWT.APPLICATION_MODAL);
		setImage(SWTResourceManager.getImage(UpdaterAccessShell.class, "/com/gallavo/geogate/updater/resource/arrow.png"));
		// With no layout, children need explicit bounds, as the label gets.
		setLayout(null);
		
		lbl_message = new Label(this, SWT.CENTER);
		lbl_message.setBounds(10, 38, 289, 58);
		lbl_message.setText("");

		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("서버 연결");
		setSize(315, 167);

	}

	/**
	 * Left empty so SWT permits subclassing Shell.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
