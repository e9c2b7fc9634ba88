/*
 * Renders a hierarchical code table as a dTree script. The constructor looks up the oa_code
 * configuration row given by tableid, takes its table name and display name, and checks that the
 * table exists. It then writes a root node, followed by every class row (isleaf=0), loaded in one
 * query and walked in memory by parentid. Any exception, including the two explicit checks,
 * replaces TreeHTML with a script that writes the message in red.
 */
package dalnerio.code.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class TreeCodeClassTree {
	private User	                        user;
	private HttpServletRequest request;
	// 本人可访问的组织机构
	private String	                      userGroupHTML	= "";
	// 代码迭代页面链接
	private String	                      iframeSrc       = "treecode_list_frame.jsp";
	// 代码树的页面代码
	public String	                        TreeHTML        = "";
	//代码表对应表
	public String                         tableName       ="";
	//代码名称
	public String                         codeName        ="";
	//代码配置记录
	public int                            tableID;
	public TreeCodeClassTree(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		tableID=FF.GetIntFromRequest(request, "tableid", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select * from oa_code  where id="+tableID);
			ds.retrieve();
			if(ds.getRowCount() ==0)
				throw new Exception("代码配置不存在");
			tableName=ds.getString(0,"tablename");
			codeName=ds.getString(0,"name");
			if(!FF.tableExists(con, tableName))
				throw new Exception("代码表尚未创建，请先进行表结构及编辑界面的设计");
			TreeHTML = BuildTreeHTML(con);
		}
		catch (Exception e)
		{
			TreeHTML ="document.write('<font color=red>"+e.getMessage()+"</font>');";
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	private String BuildTreeHTML(Connection con)
	{
		StringBuffer html = new StringBuffer(1024);
		// The tree's JavaScript variable is named after the table and aliased as d, so the
		// following lines and the root's expand, collapse and menu links can call d.
		html.append("var  "+tableName+"  = new dTree('"+tableName+"','tree/');\n");
		html.append("var  d ="+tableName+" ;\n");
		//显示所有无上级的下级项
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select count(*) from "+tableName+" where isleaf=1 and (parentid=''  or parentid is null)  ");
		ds.retrieve();
		String leafCount="";
		int lc = ds.getInt(0,0);
		if(lc >0)
			leafCount="<font color=red>(<font color=blue>" +
			lc +
			"</font>)</font>";
		html.append("d.add('root',-1,'"+codeName+leafCount+"&nbsp;&nbsp;&nbsp;&nbsp;"
						+"<A href=\"javascript: d.openAll();\"><img src=\"image/expand.gif\"  align=\"bottom\"   title=\"展开\"></A> "
						+" <A href=\"javascript: d.closeAll();\"><img src=\"image/collpesc.gif\" align=\"bottom\" title=\"收拢\"></A>"
						+" <A href=\"javascript: showMenu();\"><img src=\"image/menu.gif\" align=\"bottom\" title=\"操作菜单\"></A>  '" +
						" ,'" +
						iframeSrc + "?tableid=" +tableID+
						"&pid=" +
						"','','listFrame','','',true,'"+
						"<classname>根目录</classname>" +
						"'" +
						" );\n");
		// 先根遍历
		String sql="select  id ,  parentid , internalcode , classname , classcode ,hasleaf  , parentpath from "
						+ tableName+  
						"   where  isleaf=0   order by parentid, internalcode";
		DataStore_2 tds = DataStoreFactory.newDataStore(con, sql);
		tds.retrieve();
		BuildTreeHTML(html, "", "root", con,tds);
		html.append("document.write(d);\n");
		return html.toString();
	}
	/*
	 * 先根遍历构造代码树
	 *@param con 数据库连接
	 */
	public void BuildTreeHTML(StringBuffer html, String pid, String pnode, Connection con, DataStore_2 ds)
	{
		// Each call scans every row and keeps those whose parentid equals pid, so no further
		// queries are needed. The cost is one full scan per visited class: with 100 class rows, up
		// to 101 calls each scan 100 rows.
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			// 父ID
			String thispid = ds.getString(i, "parentid");
			if(!thispid.equals(pid))
				continue;
			// 该代码分类ID
			String id = ds.getString(i, "id");
			// 被添加到父节点的节点标识
			String node = id;
			
			String leafCount="";
			// hasleaf is shown in parentheses after the class name when it is above zero.
			int lc = ds.getInt(i,"hasleaf");
			String tag=buildTag(ds,i);
			if(lc >0)
				leafCount="<font color=red>(<font color=blue>" +
				lc +
				"</font>)</font>";
			html.append("d.add('" + node+ "','" + pnode +"','[<font color=green>"+ds.getString(i,"internalcode")+"</font>] "+ds.getString(i,"classname")+leafCount+"','"
							+iframeSrc + "?tableid="+tableID+"&pid=" + String.valueOf(id) +"','','listFrame'  " +
							",'image/folderclosed.gif','image/folderopened.gif' " +
							", false, '"+tag+"')     ;\n");
			BuildTreeHTML(html, id, node, con,ds);
		}
	}
	/**
	 * 为树节点构造附加属性标签
	 */
	public String buildTag(DataStore_2 ds, int row)
	{
		StringBuffer sb=new StringBuffer(1024);
		buildTag(sb,ds,row,"internalcode"); 
		buildTag(sb,ds,row,"classcode"); 
		buildTag(sb,ds,row,"classname"); 
		buildTag(sb,ds,row,"parentpath"); 
		return sb.toString(); 
	}
	
	/**
	 * Only the value goes through Escape.escape, and the column name is written as given.
	 */
	public void buildTag(StringBuffer sb,DataStore_2 ds, int row,String col)
	{
		sb.append("<").append(col).append(">")
			.append(Escape.escape(ds.getString(row,col))).append("</").append(col).append(">");
	}
}
