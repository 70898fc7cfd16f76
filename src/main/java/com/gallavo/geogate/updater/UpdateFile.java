/*
 * Describes one server file: a path relative to the install directory, a remote reference, a size,
 * and a modification time in epoch milliseconds. The size is UNKNOWN_SIZE when not known.
 * Instances sort by path alone.
 */
package com.gallavo.geogate.updater;

public class UpdateFile implements Comparable<UpdateFile> {

	public static final long UNKNOWN_SIZE = -1L;
	
	private String _Path;
	
	private String _Remote;
	
	private long _Size = UNKNOWN_SIZE;

	private long _Date = 0L;
	
	public UpdateFile(String path, String remote) {
		super();
		_Path = path;
		_Remote = remote;
	}

	public String getPath() {
		return _Path;
	}

	public void setPath(String path) {
		_Path = path;
	}

    public String getRemote()
    {
        return _Remote;
    }

    public void setRemote(String remote)
    {
        _Remote = remote;
    }
	
    public long getSize()
	{
		return _Size;
	}

	public void setSize(long size)
	{
		_Size = size;
	}

	public long getDate()
	{
		return _Date;
	}

	public void setDate(long date)
	{
		_Date = date;
	}

	@Override
	public String toString()
	{
		return _Path;
	}

	@Override
	public int compareTo(UpdateFile o)
	{
		// Because only the path is compared, two entries with the same path count as equal in
		// sorted sets.
		return _Path.compareTo(o._Path);
	}
	
}
