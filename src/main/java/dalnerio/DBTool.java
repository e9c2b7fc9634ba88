/*
 * Copies the rows of one table matching a where clause from one database pool into another table,
 * going through a temporary export directory.
 */
package dalnerio;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class DBTool{
	public static void backupTable(String dbpool1,String table1,String where,String dbpool2,String table2,HttpServletRequest request){
		JSONObject ret=new JSONObject("{success:true}");
		try{
		// The directory is named by the current time in milliseconds under datamining and is
		// deleted only when both export and import finish without an exception.
		String path=System_BaseInfo.GetFileRoot()+"/datamining/"+System.currentTimeMillis()+"/";
		FF.MkDirs(path);
		LoadFlowFormConfig.exportData(dbpool1, path, "select * from "+table1+" where "+where, table2, "id", true, "", "");				
		LoadFlowFormConfig.importTableSafely(dbpool2, path, table2, "id", "", true, "", 0, 0, null, 0, -4);
		FF.DelTree(path);
		}catch(Exception e){
			ret.put("success", false);	
			ret.put("message", e.getMessage());
		}
	}
	
	
}
