/*
 * Reads the group definitions saved for one data source of a form template and returns them, with
 * their count, in a JSON reply.
 */
package dalnerio.report.rpc;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

/**
 * 
 *用于读取报表配置数据， 如分组函数名称列表
 * */ 
public class ReportUtil extends ZRPC
{
	public ReportUtil() {
	}
	/**
	 * 
	 * 获得分组函数命名列表
	 * */
	public JSONObject getReportGroupDefineNameList(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			String templateID = p.getString("templateid", "");
			String dsn = p.getString("dsn", "");
			// Resolves the template folder for the user's unit. Its group.json maps each data
			// source name to an array, and a missing name gives an empty array with count 0.
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateID, MyFile.FORM);
			String fileName = path + "/group.json";
			JSONObject js = new JSONObject(FF.ReadFile(fileName));//读取列表
			JSONArray ja = js.getJSONArray(dsn, null);//读取分组信息
			if(ja==null)
				ja = new JSONArray();
			ret.put("count", ja.length());
			ret.put("defines", ja);
		} catch (Exception e) {
			// Any exception sets success to false and puts the exception message in message.
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
