/*
 * Loads one type row, chosen by the id request parameter, for an edit form, together with its
 * slash path and an HTML option list of types to pick as parent. When no row matches, a blank row
 * is inserted into the data store with id 0, pid 0, the user's unit and an empty name, so
 * groupInfo still gets a map. The option list covers only the user's unit. It leaves out the
 * edited type and its whole subtree, because the recursion never reaches the children of an
 * excluded row. The connection is released in finally.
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

public class MapShowClassInfo {
	private User user;
	private HttpServletRequest request ;
	
	public int groupID;
	public HashMap groupInfo;
	public String groupPath;
	public String groupTreeHTML;
	
	
	public MapShowClassInfo( HttpServletRequest  req )  {
		request = req;
		user = User.getUserFromRequest(req);
		groupID =FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select *  from oa_mapshowtype  where    id="+String.valueOf(groupID));
			ds.retrieve();
			if (ds.getRowCount()==0) {
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "unit", user.getUnit());
				ds.setValue(0, "name", "");
			 
			}
			ArrayList ret=ds.getData();
			this.groupInfo = (HashMap)(ret.get(0));
			this.groupPath = GetPath(  groupID, con);
			this.groupTreeHTML= BuildGroupTreeHTML(groupID  , con,user.getUnit());
			
			
			
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
		
	}
	/**
	 * Recurses up through pid to a type with pid 0, then appends names on the way back. For
	 * example, type 5 named B under type 2 named A, where A has pid 0, gives /A/B. Id 0 gives /,
	 * and an id with no row gives an empty string, so a missing ancestor cuts the path at that
	 * point: a child under it yields just /name.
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
	
	public static String BuildGroupTreeHTML( int exceptID, Connection con,int unit) {
		// The fixed first option has value 0, the pid used by top-level types, and indentation
		// starts with one &nbsp;.
		return "<option value=\"0\">顶级分类</option>\n"+BuildGroupTreetHTML(0,0,"&nbsp;",exceptID,  con,unit);
	}

	
	/**
	 * Emits one option per child of pid, ordered by no, with tree lines in the label. Each row but
	 * the last gets ├ and the last gets └, while the prefix handed to the children gains │ or
	 * plain spaces. For example, root children A and B render as &nbsp;├&nbsp;A and
	 * &nbsp;└&nbsp;B, and B's own children are prefixed &nbsp;&nbsp;&nbsp;.
	 */
	public static String BuildGroupTreetHTML(int pid, int level,String preLine,int exceptID, Connection con,int unit) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id, name  from oa_mapshowtype   where    id<>"+String.valueOf(exceptID)
			 +"   and   unit="+String.valueOf(unit)+" and   pid="+String.valueOf(pid) +" order by no  asc"   );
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
		   			preLine+subLine, exceptID,   con,  unit) ) ;
		}
		return html.toString();
	}	

	/**
	 * Turns the five HTML specials into entities so names render as text inside an option. A null
	 * name prints as null.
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
