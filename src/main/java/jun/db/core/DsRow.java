package jun.db.core;

import java.io.Serializable;

/**
 * One row of a DataStore_2 buffer: the current values, the values as retrieved, the status of each
 * item and of the row. Statuses: 0 not modified, 1 modified, 2 new (inserted, nothing set),
 * 3 new and modified. update() inserts rows of status 3, updates rows of status 1 and deletes
 * retrieved rows that deleteRow moved to the delete buffer.
 */
public class DsRow implements Serializable {

	private static final long serialVersionUID = 1L;

	static final int NOT_MODIFIED = 0;
	static final int DATA_MODIFIED = 1;
	static final int NEW = 2;
	static final int NEW_MODIFIED = 3;

	Object[] data;
	Object[] original;
	int[] itemStatus;
	int rowStatus;

	DsRow(int columnCount, int status) {
		data = new Object[columnCount];
		original = new Object[columnCount];
		itemStatus = new int[columnCount];
		rowStatus = status;
		if (status == NEW || status == NEW_MODIFIED)
			java.util.Arrays.fill(itemStatus, NEW);
	}

	public int getRowStatus() {
		return rowStatus;
	}

	/**
	 * Sets the status of the row; 3 (new and modified) makes update() insert it, 0 makes it count as
	 * unchanged.
	 */
	public void setRowStatus(int status) {
		rowStatus = status;
		if (status == NOT_MODIFIED) {
			for (int i = 0; i < itemStatus.length; i++)
				itemStatus[i] = NOT_MODIFIED;
		}
	}

	/** Makes room for n columns. */
	void ensure(int n) {
		if (data.length >= n)
			return;
		Object[] d = new Object[n];
		Object[] o = new Object[n];
		int[] s = new int[n];
		System.arraycopy(data, 0, d, 0, data.length);
		System.arraycopy(original, 0, o, 0, original.length);
		System.arraycopy(itemStatus, 0, s, 0, itemStatus.length);
		if (rowStatus == NEW || rowStatus == NEW_MODIFIED)
			for (int i = itemStatus.length; i < n; i++)
				s[i] = NEW;
		data = d;
		original = o;
		itemStatus = s;
	}

	Object get(int c) {
		return c < data.length ? data[c] : null;
	}

	Object getOriginal(int c) {
		return c < original.length ? original[c] : null;
	}

	int getItem(int c) {
		if (c < itemStatus.length)
			return itemStatus[c];
		return (rowStatus == NEW || rowStatus == NEW_MODIFIED) ? NEW : NOT_MODIFIED;
	}

	/** A copy with its own arrays (DataStore_2.clone). */
	DsRow copy() {
		DsRow r = new DsRow(0, rowStatus);
		r.data = data.clone();
		r.original = original.clone();
		r.itemStatus = itemStatus.clone();
		return r;
	}

	/** Accepts the current values as the stored ones. */
	void accept() {
		if (rowStatus == NEW)
			return;
		for (int i = 0; i < data.length; i++) {
			original[i] = data[i];
			itemStatus[i] = NOT_MODIFIED;
		}
		rowStatus = NOT_MODIFIED;
	}
}
