package jun.db.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of rows of a DataStore_2 (the primary buffer, the filtered-out rows or the deleted rows).
 * Rows and columns are counted from 0.
 */
public class DataBuffer implements Serializable {

	private static final long serialVersionUID = 1L;

	final ArrayList<DsRow> rows = new ArrayList<DsRow>();
	private final DataStore_2 owner;

	DataBuffer(DataStore_2 owner) {
		this.owner = owner;
	}

	int getRowCount() {
		return rows.size();
	}

	/** The row, or null when row is out of range. */
	public DsRow getRow(int row) {
		if (row < 0 || row >= rows.size())
			return null;
		return rows.get(row);
	}

	/** Status of one item: 0 not modified, 1 modified, 2 new (nothing set), 3 new and set; -1 if there is no such item. */
	public int getItemStatus(int row, String column) {
		return getItemStatus(row, owner.col2Index(column));
	}

	public int getItemStatus(int row, int column) {
		DsRow r = getRow(row);
		if (r == null || column < 0)
			return -1;
		return r.getItem(column);
	}

	/** Sets the status of one item; 1 or 3 make update() write the column. */
	public void setItemStatus(int row, int column, int status) {
		DsRow r = getRow(row);
		if (r == null || column < 0)
			return;
		r.ensure(column + 1);
		r.itemStatus[column] = status;
		if (status == DsRow.DATA_MODIFIED && r.rowStatus == DsRow.NOT_MODIFIED)
			r.rowStatus = DsRow.DATA_MODIFIED;
		if ((status == DsRow.NEW_MODIFIED || status == DsRow.DATA_MODIFIED) && r.rowStatus == DsRow.NEW)
			r.rowStatus = DsRow.NEW_MODIFIED;
	}
}
