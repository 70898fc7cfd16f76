/*
 * Drives a retrying update cycle against a remote server whose connection and file listing
 * subclasses supply through connect, disconnect, doTransfer and doGetUpdateFiles. getUpdateFiles
 * lists what the server offers, and executeUpdate fetches that list again and sends each entry
 * through the transfer overloads, which fill in install path, retry count and delay from the
 * fields. Each attempt calls connect and ends with disconnect in a finally block. While attempts
 * fail, an AccessManager shows a message shell on the SWT UI thread. A downloaded file lands in a
 * temp file beside its target and replaces the target through a .bak copy, which is moved back if
 * the final rename fails.
 */
package com.gallavo.geogate.updater;

import com.gallavo.geogate.updater.ui.UpdaterAccessShell;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.Display;

public abstract class AbstractUpdater {
	
	/**
	 * Shows and hides a message shell on the SWT UI thread for a caller running on another thread.
	 * Shell creation and disposal are queued with asyncExec, so the open flag changes only once
	 * the UI thread has run them.
	 */
	public class AccessManager {
		private UpdaterAccessShell access;
		/**
		 * volatile so that a flag written on the UI thread is seen by the worker thread that polls
		 * it.
		 */
		private volatile boolean open;

		public AccessManager() {
			super();
		}

		public AccessManager(String message) {
			super();
			open();
			setMessage(message);
		}

		public String getMessage() {
			// access is assigned only on the UI thread, so this requires that a queued open() has
			// already run.
			return access.getMessage();
		}

		public void setMessage(String message) {
			// Spins until the queued open() has created the shell, because open() returns before
			// the shell exists.
			while (!open)
				;
			access.setMessage(message);
		}

		public boolean isOpen() {
			return open;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public void open() {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					access = new UpdaterAccessShell(Display.getDefault());
					access.open();
					open = true;
				}

			});
		}

		public void close() {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					access.dispose();
					open = false;
				}
			});
		}

	}

	/**
	 * One manager is shared by transfer and getUpdateFiles, which check isOpen before opening it
	 * again.
	 */
	private AccessManager accessMng = new AccessManager();

	public static final int DEFAULT_RETRY_MAX = 2;
	public static final int DEFAULT_RETRY_DELAY = 2000;

	protected Logger _Logger = Logger.getLogger(getClass().getName());
	
	protected URI _ServerURI;
	
	/**
	 * Runs during construction, before any subclass field initializers, so an override of
	 * getInstallDirectory cannot rely on subclass state. setIntallPath replaces the value
	 * afterwards.
	 */
	protected File _InstallPath = getInstallDirectory();
	
	protected String _Target;
	
	protected List<String> _TargetArgs = new ArrayList<String>();
	
	/**
	 * Counts retries after the first attempt, so 2 means up to 3 attempts.
	 */
	protected int _Retry_Max = DEFAULT_RETRY_MAX;

	/**
	 * Pause in milliseconds between attempts.
	 */
	protected long _Retry_Delay = DEFAULT_RETRY_DELAY;

	public void setServerURI(URI serverUri) {
		_ServerURI = serverUri;
	}

	public URI getServerURI() {
		return _ServerURI;
	}
	
	/**
	 * Requires setServerURI to have been called first.
	 */
	public String getServerPath() {
		return _ServerURI.getPath();
	}

	public void setIntallPath(File dir) {
		_InstallPath = dir;
	}

	public File getInstallPath() {
		return _InstallPath;
	}
	
	public String getTarget() {
		return _Target;
	}

	public void setTarget(String target) {
		_Target = target;
	}

	/**
	 * Returns a copy so callers cannot change the stored argument list. setTargetArgs copies its
	 * input for the same reason.
	 */
	public List<String> getTargetArgs() {
		return new ArrayList<String>(_TargetArgs);
	}

	public void setTargetArgs(List<String> args) {
		_TargetArgs = new ArrayList<String>(args);
	}

	public int getRetryMax() {
		return _Retry_Max;
	}

	public void setRetryMax(int retryMax) {
		_Retry_Max = retryMax;
	}

	public long getRetryDelay() {
		return _Retry_Delay;
	}

	public void setRetryDelay(long retryDelay) {
		_Retry_Delay = retryDelay;
	}

	abstract public void connect() throws IOException;

	abstract public void disconnect() throws IOException;

	abstract public boolean isConnected();
	
	public boolean checkUpdate() throws IOException,
			InterruptedException {
		// Performs a full listing, with its retries and shell, only to test for emptiness;
		// executeUpdate lists again.
		if(getUpdateFiles().isEmpty()){
			return false;
		} else {
			return true;
		}
	}

	public void executeUpdate() throws IOException,
			InterruptedException {
		Set<? extends UpdateFile> updateFiles = getUpdateFiles();
		for (UpdateFile updatefile : updateFiles) {
			transfer(updatefile);
		}
	}


	public void transfer(UpdateFile file) throws IOException,
			InterruptedException {
		transfer(file, _InstallPath);
	}
	
	public void transfer(UpdateFile file, File installDir)
			throws IOException, InterruptedException {
		transfer(file, installDir, _Retry_Max);
	}

	public void transfer(UpdateFile file, File installDir, int retry_Max)
			throws IOException, InterruptedException {
		transfer(file, installDir, retry_Max, _Retry_Delay);
	}
	
	/**
	 * Downloads remote into installDir at its relative path, retrying connect and download
	 * together. It then swaps the result in place of any existing file. Throws IOException when
	 * the retries run out or the final rename fails.
	 */
	public void transfer(UpdateFile remote, File installDir, int retry_Max, long delay)
			throws IOException, InterruptedException {
		int retry = 0;
        File local = new File(installDir, remote.getPath());
        // Rejects relative paths that resolve outside installDir, such as ones climbing up with
        // .., before anything is created on disk.
        checkInsideDirectory(installDir, local);
        local.getParentFile().mkdirs();

        // The temp file sits in the target's own directory so the later renameTo stays on one file
        // system. deleteOnExit removes it if it is still there when the JVM exits.
        File transfer = File.createTempFile("transfer", null, local.getParentFile());
        transfer.deleteOnExit();
        
        while (true)
        {
            try
            {
            	// A failure in either connect or doTransfer counts as one failed attempt, and the
            	// finally below disconnects after every attempt, whether it succeeded or failed.
            	connect();
                doTransfer(remote, transfer);
                break;
            }
            catch (IOException e)
            {
            	// The shell is opened only on the first failure; setMessage then waits until the
            	// shell actually exists.
            	if(!accessMng.isOpen()){
            		accessMng.open();
            		accessMng.setMessage("업데이트 서버 연결에 실패했습니다...");
            	}
            	// With retry_Max 2 and delay 2000, a persistent failure makes three attempts with
            	// two 2-second sleeps between them, and the third IOException is rethrown.
            	if (retry >= retry_Max) {
            		accessMng.close();
            		throw e;
            	}
            	Thread.sleep(delay);
                retry++;
                accessMng.setMessage(String.format("업데이트 서버 연결에 실패했습니다...\n재시도 %d / %d...", retry, retry_Max));
                _Logger.log(Level.WARNING, String.format("transfer failed. retry %d of %d...", retry, retry_Max));
            }
            finally
            {
                disconnect();
            }
        }
        // Covers the case where earlier attempts failed and a later one succeeded, leaving the
        // shell open.
        if (accessMng.isOpen()) {
        	accessMng.close();
        }
        
        // replace original file

        File backupFile = new File(local.getParentFile(), local.getName() + ".bak");
        // A backup left from an earlier run is removed first so the move of the current file to
        // .bak does not meet an existing file.
        if (backupFile.exists())
        {
            boolean deleteOldBackup = backupFile.delete();
            if (!deleteOldBackup) throw new IOException("fail to delete old backup file.");
        }
        
        boolean create = !local.exists();
        boolean originRename = false;
        
        if (!create)
        {
            Files.move(local.toPath(), backupFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            originRename = true;
        }
        
        if (create || originRename)
        {
            // transfer to original
            
            boolean transferRename = transfer.renameTo(local);
            // success
            if (transferRename)
            {
                // Stamps the file with the server's date so isUpdated compares against that value
                // on the next run.
                boolean setLastModified = local.setLastModified(remote.getDate());
                if (!setLastModified)
                {
                	_Logger.log(Level.WARNING, "fail to change modification time.");
                }
                
                // A newly created file has no backup, so create skips the delete.
                boolean backupDelete = create || backupFile.delete();
                if (!backupDelete)
                {
                	_Logger.log(Level.WARNING, "fail to delete backup file.");
                }
                
                return;
            }
            
            // rollback original file on fail

            if (originRename)
            {
                // Reached only when renameTo failed. The original is moved back from .bak, a
                // failed move back is only logged, and the exception below is still thrown.
                boolean rollback = backupFile.renameTo(local);
                if (!rollback)
                {
                	String msg = String.format("fail to rollback update file: %s", local.getAbsolutePath());
                	_Logger.log(Level.SEVERE, msg);
                }
            }
        }
        else
        {
            throw new IOException("fail to create file or rename original file: " + local.getAbsolutePath());
        }

        // throw exception on fail
        
        throw new IOException("fail to rename update file: " + local.getAbsolutePath());
		
	}

    /**
     * Canonicalizes both paths, resolving .. and symbolic links, and accepts only files strictly
     * below the base; the base itself is refused. A null base stands for the current working
     * directory.
     */
    private static void checkInsideDirectory(File baseDir, File file) throws IOException {
        File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
        File target = file.getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("update file path is outside the install directory: " + file.getPath());
        }
    }

    abstract protected void doTransfer(UpdateFile remote, File local) throws IOException;

    /**
     * 해당 서버 URI 에서 업데이트 가능한 목록을 리턴한다.
     * @throws IOException
     */
    abstract protected Set<? extends UpdateFile> doGetUpdateFiles(boolean clean)
            throws IOException;

    public Set<? extends UpdateFile> getUpdateFiles() throws IOException, InterruptedException {
        return getUpdateFiles(_Retry_Max);
    }

    public Set<? extends UpdateFile> getUpdateFiles(int retry_Max) throws IOException, InterruptedException {
        return getUpdateFiles(retry_Max, _Retry_Delay);
    }

    public Set<? extends UpdateFile> getUpdateFiles(int retry_Max, long delay) throws IOException, InterruptedException {
        return getUpdateFiles(retry_Max, delay, false);
    }
    
    /**
     * The connecting shell opens before the first attempt and closes as soon as connect succeeds.
     * An IOException from doGetUpdateFiles is retried like a failed connect, and disconnect still
     * runs after the return.
     */
    public Set<? extends UpdateFile> getUpdateFiles(int retry_Max, long delay, boolean clean) throws IOException, InterruptedException {
        int retry = 0;
		accessMng.open();
		accessMng.setMessage("업데이트 서버에 연결 중입니다...");
		while (true) {
			try {
				connect();
				accessMng.close();
				return doGetUpdateFiles(clean);
			} catch (IOException e) {
			    if (retry < retry_Max) {
			        Thread.sleep(delay);
			        retry++;
			        if (!accessMng.isOpen()) {
			        	accessMng.open();
			        }
					accessMng.setMessage(String.format("업데이트 서버 연결에 실패했습니다...\n재시도 %d / %d...", retry, retry_Max));
			        _Logger.log(Level.WARNING,
			                String.format("GetUpdateFiles failed. retry %d of %d...", retry, retry_Max));
			    } else {
					accessMng.close();
			        throw e;
			    }
            } finally {
                disconnect();
            }
        }
    }

    /**
     * File.lastModified returns 0 for a missing file, so when no local copy exists, any entry with
     * a positive date counts as updated.
     */
    protected boolean isUpdated(UpdateFile updateFile)
    {
        File localFile = new File(_InstallPath, updateFile.getPath());
        return updateFile.getDate() > localFile.lastModified();
    }
    
	public void runTarget() throws IOException {
		// The target path is joined as a string, so _Target may name a file in a subdirectory; the
		// program starts in the folder that holds it.
		File targetFile = new File(_InstallPath + File.separator + _Target);
		File workingDir = targetFile.getParentFile();
		
		ArrayList<String> commands = new ArrayList<String>(_TargetArgs);
		// The executable goes first and the stored arguments follow in their order. start()
		// returns without waiting for the child process.
		commands.add(0, targetFile.getAbsolutePath());
		
		ProcessBuilder builder = new ProcessBuilder(commands);
		builder.directory(workingDir);
		builder.start();
	}
    
    /**
     * Reads the install location from a fixed system-wide preferences node. When none is stored, a
     * folder under the user's home is chosen and written back so later runs reuse it. A failed
     * flush is only logged, and the default is still returned.
     */
    protected File getInstallDirectory() {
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
                Logger.getLogger(getClass().getPackage().getName()).log(
                        Level.WARNING, "Fail to flush install location.", e);
            }
        }
        return new File(path);
    }
	
}
