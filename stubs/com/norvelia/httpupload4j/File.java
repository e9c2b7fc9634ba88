/*
 * Stand-in for com.norvelia.httpupload4j.File of the renamed third-party upload library (not
 * served): one file of an upload, kept by the served commons-fileupload.
 */
package com.norvelia.httpupload4j;

import java.io.IOException;

import org.apache.commons.fileupload.FileItem;

public class File {

	private final FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** The name the browser sent (some browsers send the whole client path). */
	public String getFileName() {
		return item.getName() == null ? "" : item.getName();
	}

	/** The part of the file name after its last dot, "" when it has none. */
	public String getFileExt() {
		String n = getFileName();
		int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
		int dot = n.lastIndexOf('.');
		return dot > slash ? n.substring(dot + 1) : "";
	}

	public int getSize() {
		return (int) item.getSize();
	}

	/** True for a file field the user left empty. */
	public boolean isMissing() {
		return getFileName().length() == 0 && item.getSize() == 0;
	}

	/** Saves the file to path, a path on the server's disk (the callers pass 2, a physical path). */
	public void saveAs(String path, int option) throws IOException {
		try {
			item.write(new java.io.File(path));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
