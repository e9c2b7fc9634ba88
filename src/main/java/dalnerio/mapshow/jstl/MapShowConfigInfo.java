/*
 * Loads one oa_mapshow record, chosen by the id request parameter, for its settings form, together
 * with the slash path of its type and an option list of types to choose from. A missing record
 * becomes a blank row with id 0, pid 0 and an empty name, so billInfo still holds a map. The path
 * and the option list come from the record's typeid, not from its id. The option list has no unit
 * or exclusion condition, so it spans every type reachable from pid 0.
 */
package dalnerio.mapshow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MapShowConfigInfo {
	private User user;
	private HttpServletRequest request ;

	public int billID;
	public HashMap billInfo;
	public String billPath;
	public String groupTreeHTML;
	public int templateid=0;
	public String ddlbNameListHTML ="";
	public ArrayList billFlowList ;
	
	
	public MapShowConfigInfo( HttpServletRequest  req )  {
		request = req;
		user = User.getUserFromRequest(req);
		user.getUnit();
		billID =FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  *    from oa_mapshow    where  id="+String.valueOf(billID));
			ds.retrieve();
			if (ds.getRowCount()==0) {
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "name", "");
			 
			}
			ArrayList ret=ds.getData();
			this.billInfo = (HashMap)(ret.get(0));
			this.billPath = GetPath(  ds.getInt(0, "typeid"), con);
			this.groupTreeHTML= BuildGroupTreeHTML(  ds.getInt(0, "typeid")  , con);
			
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
		
	}
	/**
	 * Same path walk as the type editor. For example, type C with pid 4 under D with pid 0 gives
	 * /D/C; id 0 gives /, and a missing row gives an empty string.
	 */
	public static  String GetPath(int id   , Connection con) {
		if (id==0) return "/";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id, pid , name  from oa_mapshowtype   where id="+String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount()==0) return "";
			if(ds.getInt(0, "pid")!=0) {
				return GetPath( ds.getInt(0, "pid"), con) +"/"+ds.getString(0, "name");
			}else {
				return "/"+ds.getString(0, "name") ;
			}
	}	
	
	public static String BuildGroupTreeHTML( int exceptID, Connection con) {
		// The first option, value 0, matches records whose typeid is 0, the value orphaned records
		// are reset to.
		return "<option value=\"0\">无类别</option>\n"+BuildGroupTreetHTML(0,0,"&nbsp;",  con);
	}

	
	/**
	 * Draws the same ├, └ and │ lines as the type editor's list, but without unit or id
	 * conditions. Each call returns its whole subtree, so the result for pid 0 is the full list.
	 */
	public static String BuildGroupTreetHTML(int pid, int level,String preLine,Connection con) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id, name  from oa_mapshowtype   where  pid="+String.valueOf(pid) +" order by no  asc"   );
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int n=ds.getRowCount() ;
		for	(int i=0;i< n;i++) {
		   	int id = ds.getInt(i, "id");
		   	String line ="├&nbsp;";
		   	String subLine="│&nbsp;";
		   	if (i==n-1) {
		   		line = "└&nbsp;";   	
		   		subLine="&nbsp;&nbsp;";
		   	}
		   	
		   	html.append("<option value=\""+String.valueOf(id)+"\">" + preLine+line+htmlText(ds.getString(i, "name"))+"</option>\n" );
		   	html.append(BuildGroupTreetHTML(id, level+1,
		   			preLine+subLine,    con) ) ;
		}
		return html.toString();
	}	

	/**
	 * Turns the five HTML specials into entities; for example a name with a quote such as "X"
	 * becomes &quot;X&quot;.
	 */
	private static String htmlText(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}





   
   
   
  }
