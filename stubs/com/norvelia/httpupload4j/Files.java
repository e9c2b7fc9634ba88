/*
 * Stand-in for com.norvelia.httpupload4j.Files of the renamed third-party upload library (not
 * served): the files of one upload, in the order the form sent them.
 */
package com.norvelia.httpupload4j;

import java.util.ArrayList;

public class Files {

	private final ArrayList<File> list = new ArrayList<File>();

	void add(File f) {
		list.add(f);
	}

	public int getCount() {
		return list.size();
	}

	public File getFile(int index) {
		return list.get(index);
	}
}
