/*
 * Gathers what a hot-point map page needs for the record in the id parameter. That is a background
 * image path relative to the app root, the hot-point JSON text and, when runTask is set, the
 * result of running the record's code through FlowEngine.runTask. Files are looked up under
 * AppRoot/mapshow/ plus the id. Exceptions outside the task call leave the fields at whatever was
 * set so far.
 */
package dalnerio.mapshow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class MapShowHotPoint {
	private User user;
	private HttpServletRequest request ;
	public String background="";
	public String points;
	public String taskReturn="";
	
	public MapShowHotPoint( HttpServletRequest  req,boolean runTask )  {
		request = req;
		user = User.getUserFromRequest(req);
		int id =FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
		String path = System_BaseInfo.AppRoot	+"/mapshow/"+id;
		FF.MkDirs(path);
		String[] types ={"jpg","png","gif","bmp"};
		// Extensions are checked in the listed order and the loop stops at the first hit, so jpg
		// is preferred over png; with no hit, background stays empty.
		for(int i=0;i<types.length ; i++) {
			
			if (FF.fileExists(path+"/background."+types[i])) {
				this.background="mapshow/"+id+"/background."+types[i];
				break;
			}
		}
		this.points = FF.ReadFile(path+"/hotpoint.json");
		// An empty read becomes [] so the page gets an array literal rather than an empty string.
		if(this.points.equals("")) {
			points="[]";
		}
				

		if(runTask) {
		//开始执行自定义函数
		String code=FF.GetStringFromSQL(  con , "select code from oa_mapshow where id="+id);
		// The task runs only when asked and when the record has a non-empty code. A null result
		// becomes an empty string, and a task error is printed while taskReturn stays empty.
		if(!code.equals("")) {
			// The request's query string is passed to the task as a JSON object of parameters.
			JSONObject queryParam =new JSONObject( FF.QueryString2JSON(request));
			try {
				Object v = FlowEngine.runTask(code, queryParam, req);
				if(v==null) v="";
				this.taskReturn= v.toString();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
		
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
		
	}


   
   
   
  }
