/*
 * Wraps the arguments of one data export in a Callable so the export can run as a separate task,
 * for example on an executor. The constructor only stores its arguments. call passes them
 * unchanged, in the same order, to LoadFlowFormConfig.$exportData and returns that method's string
 * result.
 */
package dalnerio.flow.sollevex;

import java.util.concurrent.Callable;

import dalnerio.Ilog;
import dalnerio.DalnerioTask;

class FutureExportData implements Callable {
	
	String dbpool;

	String path;

	String sql;

	String newTableName;

	String pk;

	boolean forceToLower;

	String logFile;

	Ilog log;

	int exportrowcountonce;

	DalnerioTask task;

	String columndefine;

	int timeoutOnce;
	
	int sleepOnce;
	
	public FutureExportData(String dbpool, String path, String sql,
			String newTableName, String pk, boolean forceToLower,
			String logFile, Ilog log, int exportrowcountonce, int timeoutOnce,int sleepOnce,
			String columndefine, DalnerioTask task) {
		this.dbpool = dbpool;
		this.path = path;
		this.sql = sql;
		this.newTableName = newTableName;
		this.pk = pk;
		this.forceToLower = forceToLower;
		this.logFile = logFile;
		this.log = log;
		this.exportrowcountonce = exportrowcountonce;
		this.timeoutOnce = timeoutOnce;
		this.sleepOnce=sleepOnce;
		this.columndefine = columndefine;
		this.task = task;
	}

	/**
	 * Any exception from the export propagates to whoever retrieves the result.
	 */
	public Object call() throws Exception {
		String exportRet = LoadFlowFormConfig.$exportData(dbpool, path, sql, newTableName,
				pk, forceToLower, logFile, log, exportrowcountonce, timeoutOnce,sleepOnce,
				columndefine, task);
		return exportRet;
	}
	
}
