/*
 * Saves and loads print page settings for one template sheet through WiseScript entries in
 * wise_config. The full config JSON is shared under a key built from the template id and sheet
 * guid. The printer device name is kept under that key extended with the server-side address and
 * the user name, so each user can pick a printer, and loadPrintConfig merges the two back
 * together. Both methods return success true, or false with the exception message.
 */
package renrevia;

import System.WiseScript;

import java.sql.Connection;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;


public class PageSetup extends RPCBase
{
	public JSONObject savePrintConfig(JSONObject param)
	{
		JSONObject ret=new JSONObject("{success:true}");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		User user=User.getUserFromRequest(request);
		try
		{
			TimeStamp ts=new TimeStamp(true);
			con=dbf.getConnection();
			
			String templateid=param.getString("templateid", "",true);
			String newQueryId=param.getString("newQueryId", "",true);
			// The template id arrives encrypted and is decrypted with newQueryId as the key.
			templateid=FF.DecryptString(templateid, newQueryId);
			String sheetguid=param.getString("sheetguid","",true);
			String configs=param.getString("config","");
			JSONObject js=new JSONObject(configs);
			String printerDeviceName=js.getString("printerDeviceName","");
			WiseScript.SetScript(con, "wise_config", "pagesetup-"+templateid+"-"+sheetguid,configs);
			
			// getLocalAddr is the address of the server interface that took the request, not the
			// client's address.
			WiseScript.SetScript(con, "wise_config", "pagesetup-"+templateid+"-"+sheetguid+"-"+request.getLocalAddr()+"-"+user.getName(),printerDeviceName);
			
		}
		catch(Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally 
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public JSONObject loadPrintConfig(JSONObject param)
	{
		JSONObject ret=new JSONObject("{success:true}");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		User user=User.getUserFromRequest(request);
		try
		{
			TimeStamp ts=new TimeStamp(true);
			con=dbf.getConnection();
			String templateid=param.getString("templateid", "");
			String newQueryId=param.getString("newQueryId", "",true);
			templateid=FF.DecryptString(templateid, newQueryId);
			// If decryption yields an empty id, the plain templateId parameter is used instead.
			if(templateid.equals(""))
				templateid=param.getString("templateId","");
			String sheetguid=param.getString("sheetguid","",true);
			String configs=WiseScript.GetScript(con, "wise_config", "pagesetup-"+templateid+"-"+sheetguid);
			JSONObject js= new JSONObject(configs)  ;
			String printerDeviceName=WiseScript.GetScript(con, "wise_config", "pagesetup-"+templateid+"-"+sheetguid+"-"+request.getLocalAddr()+"-"+user.getName());
			js.put("printerDeviceName", printerDeviceName);
			ret.put("config", js.toString());
		}
		catch(Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally 
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
}
