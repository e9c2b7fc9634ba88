/*
 * Builds the dTree script for the bill-type admin page, listing categories and, under each one,
 * the bills it holds. Before building, it moves bills whose typeid matches no oa_billtype row to
 * typeid 0. It also collects table names used by more than one bill into errorInfo. Within each
 * category, subcategories come first and its bills after. Exceptions are swallowed, so TreeHTML
 * can stay null.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class BillTypeClass2 {
	private User user;

	private HttpServletRequest request;
	private String userGroupHTML = "";
	private String iframeSrc;
	public String TreeHTML;
	/**
	 * Names of duplicated tables followed by a warning; empty when no tablename appears more than
	 * once.
	 */
	public String errorInfo="";

	int root = 0;

	public BillTypeClass2(HttpServletRequest req, String url) {
		this.request = req;
		user = User.getUserFromRequest(req);
		iframeSrc = url;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// bills whose category no longer exists are moved to the top level
			FF.SafeExecute(con," update  oa_bill  set typeid=0  where typeid not in (select id from oa_billtype) ");
			
			// Null tablenames are excluded, so bills without a table never count as duplicates.
			DataStore_2 errDs=DataStoreFactory.newDataStore(con, " select tablename , count(*) from  oa_bill where tablename is not null group by tablename having count(*)>1" );
			errDs.retrieve();
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<errDs.getRowCount();i++){
				sb.append(errDs.getString(i, "tablename")).append(" ");
			}
			// Every name found adds text, so a non-empty buffer means at least one duplicate
			// table.
			if(sb.length()>0){
				errorInfo=sb.toString()+"这些表重复定义了，请保证单据表定义的唯一性";
			}
			
			
			TreeHTML = BuildTreeHTML(con);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildTreeHTML(Connection con) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");

		html.append("d.add('root',-1,'根目录','" + iframeSrc + "?id=0','','system_template' );\n");

		BuildTreeHTML(html, root, "root", con);
		html.append("document.write(d);\n");
		return html.toString();
	}

	public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con) {
		String name;

		String sql = "select * from oa_billtype   where  pid=" + String.valueOf(pid) + "  order by no";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve(" unit=" + user.getUnit());

		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node = "item_" + String.valueOf(id);
			name = ds.getString(i, "name");
			html.append("d.add('" + node + "','" + pnode + "','" + escapeName(name) + "','" + iframeSrc + "?id=" + String.valueOf(id)
					+ "','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
			// the recursive call already adds the bills of this category
			BuildTreeHTML(html, id, node, con);
		}
		// Runs after the loop, so the bills of pid come after all of its subcategories. For pid 0
		// this places bills with typeid 0 directly under root, including those reassigned in the
		// constructor.
		this.AddLeaf(html, pid, pnode, con);
	}

	/**
	 * Adds one node per bill of the category, ordered by displayorder. Bill node ids are bill_
	 * plus the bill id, so they never clash with item_ category ids. Each bill links to
	 * system_bill_set.jsp rather than iframeSrc, and unlike categories, bills are not filtered by
	 * unit.
	 */
	private void AddLeaf(StringBuffer html, int classid, String pnode, Connection con) {
		String name;

		String sql = "select  id , name  from oa_bill  where typeid=" + String.valueOf(classid)
				+ "  order by displayorder  asc ";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node = "bill_" + String.valueOf(id);
			name = ds.getString(i, "name");
			html.append("d.add('" + node + "','" + pnode + "','" + escapeName(name) + "','system_bill_set.jsp?id="
					+ String.valueOf(id) + "','','system_template' ,'image/bdmgr.gif' )     ;\n");

		}
	}

	/**
	 * Same escaping as in BillTypeClass: entities for markup characters and quotes, and JavaScript
	 * escapes for backslash and line breaks.
	 */
	private static String escapeName(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
