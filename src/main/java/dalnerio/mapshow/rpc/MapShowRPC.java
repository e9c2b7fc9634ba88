/*
 * Writes a map show's hotpoint definition to disk: the "hotpoint" array from the request is
 * pretty-printed with a 4-space indent and saved as hotpoint.json under AppRoot/mapshow/<id>,
 * creating the directory first. The reply starts as success true with errorcode 0, and any
 * exception switches success to false and puts its message in message.
 */
package dalnerio.mapshow.rpc;

import java.sql.Connection;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class MapShowRPC   extends ZRPC{  
	public JSONObject saveHotPointDefine(JSONObject p) { 
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}") ;
		DBF dbf = DBF.getInstance();  
		User.getUserFromRequest(request);  
		Connection con = null;
		try {
			con = dbf.getConnection();
			// An absent id falls back to 0, which sends the file to the mapshow/0 folder.
			int id=p.getInt("id",0);
			String hotpoint=p.getJSONArray("hotpoint").toString(4);
			String path=System_BaseInfo.AppRoot+"/mapshow/"+id;
			FF.MkDirs(path);
			FF.SaveToFile(path+"/hotpoint.json", hotpoint);
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message" ,  e.getMessage()  );
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
