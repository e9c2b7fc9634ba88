/*
 * Builds the same dTree script as the type-only tree, but it repairs the data first and hangs each
 * oa_mapshow record under its type as a leaf. Before building, the constructor sets typeid to 0 on
 * any record whose type no longer exists, so those records appear under the root. It also collects
 * codes used by more than one record into errorInfo. The walk emits folder nodes for the types,
 * then leaf nodes for the records of each level. One pooled connection serves all steps and is
 * released in finally.
 */
package dalnerio.mapshow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MapShowClass2 {
	private User user;
	private 	HttpServletRequest request ;
	private 	String userGroupHTML="";
	private   String iframeSrc ;
	public  String TreeHTML ;
	/**
	 * Empty unless duplicate codes are found. It then holds those codes, each followed by a space,
	 * and then the uniqueness warning. For example, codes A1 and B2 used twice each give "A1 B2 "
	 * plus the warning.
	 */
	public  String errorInfo ="";
	public   MapShowClass2( HttpServletRequest  req,    String url )  {
		request = req;
		user = User.getUserFromRequest(req);
		iframeSrc= url; 
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			//先做数据处理；
			
			//自动处理错误的数据
			String sql=" update  oa_mapshow  set typeid=0  where typeid not in (select id from oa_mapshowtype) ";
			// Runs before the tree is built, so records of deleted types are picked up by the leaf
			// pass for pid 0 under root.
			FF.SafeExecute(con, sql);
			
			
			// The code is not null filter means records without a code never count as duplicates.
			DataStore_2 errDs=DataStoreFactory.newDataStore(con,  " select code , count(*) from  oa_mapshow where code is not null"+
		     " group by code having count(*)>1");
			errDs.retrieve();
			StringBuffer sb =new StringBuffer();
			for (int i=0;i<errDs.getRowCount();i++){
			 	sb.append(errDs.getString(i,"code") +" ");
			}
			if (sb.length()>0){
				errorInfo=sb.toString()+"这些代码重复定义了，请保证基图展示代码定义的唯一性";
			}
			
			 
			
			
			
			// Built after the repair so the leaves reflect the updated typeid values.
			TreeHTML=BuildTreeHTML( con );
		 
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
	}
	
	
	int root = 0;
	private String BuildTreeHTML( Connection con ) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		html.append("d.add('root',-1,'根目录','" + this.iframeSrc+"?id="+"0"  +"','','system_template' );\n");
		BuildTreeHTML(html, root,"root",  con);
		html.append("document.write(d);\n");
		return html.toString();
	}

	public void BuildTreeHTML(StringBuffer html, int pid,String pnode,
			 Connection con) {
		String sql = "select * from oa_mapshowtype   where  pid="+String.valueOf(pid)+"  order by no";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		ds.retrieve(" unit="+this.user.getUnit());
		for	(int i=0;i< ds.getRowCount();i++) {
			   int id = ds.getInt(i, "id");
				String node = "item_"+String.valueOf(id) ;
		   	// Unlike the plain tree, type nodes pass closed and open folder images as the last two
		   	// arguments.
		   	html.append("d.add('" + node + "','" + pnode + "','" + nodeText(ds.getString(i, "name"))+"','"+this.iframeSrc+"?id="+String.valueOf(id)  +"','','system_template' ," +
		   			"'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
		   	
			BuildTreeHTML(html, id,node,	 con);
		}
		// Called after the child types, so under each node its subtypes come first and its own
		// records last. With pid 0 it puts records whose typeid is 0 directly under root.
		AddLeaf( html, pid,pnode, con);
	}
	
	/**
	 * Adds the records whose typeid equals classid as leaves named bill_ plus the id, ordered by
	 * displayorder. Their links point to system_mapshow_set.jsp with the record id instead of to
	 * iframeSrc.
	 */
	private void AddLeaf( StringBuffer html,int classid, String pnode  ,Connection con ) {
		String sql = "select  id , name  from oa_mapshow  where typeid="+String.valueOf(classid)+"  order by displayorder  asc ";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		ds.retrieve();
		for	(int i=0;i< ds.getRowCount();i++) {
			   int id = ds.getInt(i, "id");
			  	String  node = "bill_"+String.valueOf(id) ;
		   	html.append("d.add('" + node + "','" + pnode + "','" + nodeText(ds.getString(i, "name"))+"','system_mapshow_set.jsp?id="+String.valueOf(id)   +"','','system_template' ,'image/bdmgr.gif' )     ;\n");
		   	
		}		
	}

	/**
	 * Escapes a name the same way as the other tree builder. For example a<b becomes a&lt;b, and a
	 * backslash is doubled so it survives the JS string.
	 */
	private static String nodeText(String s) {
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
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
