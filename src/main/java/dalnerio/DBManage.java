/*
 * Exposes database backup, restore, optimisation and cleanup of repeated flow data as remote
 * script calls, each resolving the calling user from the request, handing the work to a worker
 * class and returning an empty string.
 */
package dalnerio;

import java.sql.Connection;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class DBManage extends RemoteScripting{

	private User user;//当前用户
	
	/**
	 * The empty body discards any message passed to log.
	 */
	@Override
	public void log(String msg) {
		
	}
	
	//backup the database to the given path
	public String backup(String path){
		User user = User.getUserFromRequest(request());
		DBExport.Export(user, path, System_BaseInfo.AppRoot);
		return "";
	}

	//restore the database
	public String restore(String nouse){
		User user = User.getUserFromRequest(request());
		DBRestore.Restore(user, System_BaseInfo.AppRoot);
		return "";
	}
	
	//optimize the database
	public String optimize(String autobackup){
		User user = User.getUserFromRequest(request());
		// Automatic backup runs only when the argument parses to 1.
		DBOptimize.Optimize(user,System_BaseInfo.AppRoot,FF.String2Int(autobackup)==1);
		return "";
	}
	
	//clear the repeated flow data
	public String clearFlowData(String nouse){
		User user = User.getUserFromRequest(request());
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try{
			// The empty name selects the main pool; ReleaseConnection in finally accepts null, so
			// a failed get is covered too.
			con = dbf.getConnection("",0,1);
			DBClear.Clear(con, user, System_BaseInfo.AppRoot);
		}
		catch(Exception e){
			return "";
		}
		finally{
			dbf.ReleaseConnection(con);
		}
		return "";
	}
}
