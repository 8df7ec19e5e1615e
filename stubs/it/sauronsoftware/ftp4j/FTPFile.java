// Stand-in for ftp4j's FTPFile (it.sauronsoftware.ftp4j), written over commons-net: one entry of
// FTPClient.list, made from a commons-net FTPFile.
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private final String name;
	private final long size;
	private final int type;
	private final Date modifiedDate;

	FTPFile(String name, long size, int type, Date modifiedDate) {
		this.name = name;
		this.size = size;
		this.type = type;
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	/** Size in bytes, -1 when the listing does not give it. */
	public long getSize() {
		return size;
	}

	/** One of TYPE_FILE, TYPE_DIRECTORY, TYPE_LINK. */
	public int getType() {
		return type;
	}

	/** Last modification date, null when the listing does not give it. */
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public String toString() {
		return "FTPFile [name=" + name + ", type=" + type + ", size=" + size
				+ ", modifiedDate=" + modifiedDate + "]";
	}
}
