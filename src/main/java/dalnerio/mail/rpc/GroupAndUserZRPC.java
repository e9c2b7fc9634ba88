/*
 * Two JSON remote calls that resolve ids to display text: a group id to its full path and a user
 * id to the user's full name. Each reply starts with success true and an empty message, and an
 * exception switches it to success false with the exception's message. An id of 0 returns an empty
 * string without any lookup.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.System_GroupInfo;

public class GroupAndUserZRPC extends ZRPC{
	public JSONObject getGroupFullName(JSONObject p){
		DBF dbf = DBF.getInstance();
		Connection con = null   ;
		JSONObject ret = null ;
		try{
			con = dbf.getConnection();
			ret = new JSONObject("{success:true , message:''}");
			int groupid =p.getInt("groupid") ;
			String path = "" ;
			if(groupid != 0)path = System_GroupInfo.GetPath(groupid, con);
			ret.put("path",path);
			
		}catch(Exception ex){
			ret.put("success",false);
			ret.put("message", ex.getMessage());
		}finally{
			// The pooled connection is returned even when GetPath throws.
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	public JSONObject getUserFullName(JSONObject p){
		DBF.getInstance();
		JSONObject ret = null ;
		try{
			ret = new JSONObject("{success:true , message:''}");
			int userid =p.getInt("userid") ;
			String name = "" ;
			if(userid != 0)name = User.UserID2FullName(userid);
			ret.put("name",name);
			
		}catch(Exception ex){
			ret.put("success",false);
			ret.put("message", ex.getMessage());
		}
		return ret;
	}

}
