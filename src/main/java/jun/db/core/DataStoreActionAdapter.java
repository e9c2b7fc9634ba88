package jun.db.core;

/**
 * Listener of a DataStore_2 (ds.getEvent().addDataStoreEventListener(...)); every method does
 * nothing until a subclass overrides it.
 */
public class DataStoreActionAdapter {

	/**
	 * Gives the value of an inner parameter of the SELECT (written :name or :{expression}); null
	 * means this listener does not know it.
	 */
	public String parseInnerParameter(String parameterName) {
		return null;
	}

	/** Called with each statement before the DataStore runs it. */
	public void sqlPreview(String sql) {
	}

	/**
	 * Called after a retrieve with the number of rows it read; withLastSelect is true when the rows
	 * came from the result set of the previous retrieve (retrieveOnceMore).
	 */
	public void retrieveEnd(int rowCount, boolean withLastSelect) {
	}

	/** Called when a statement fails, with the database's error code and message. */
	public void onError(int code, String description) {
	}
}
