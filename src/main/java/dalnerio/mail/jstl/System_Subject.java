/*
 * Builds the JavaScript for a MzTreeView tree of news subjects under a chosen root, but only for
 * permitted users. The constructor reads rootid and sets rightPass, and only then calls
 * BuildSubjectHTML. SubjectHTML therefore stays "" when the check fails or a step throws.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class System_Subject {

	private User user;

	private HttpServletRequest request;

	public String SubjectHTML = "";

	public boolean rightPass = false;

	public System_Subject(HttpServletRequest req) {
		this.request = req;
		this.user = User.getUserFromRequest(req);

		int rootid = FF.GetIntFromRequest(req, "rootid", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Root 0 is the whole tree and needs role 1. Any other root passes when
			// edu_course_teacher links this user to that course id.
			if (rootid == 0) {
				rightPass = (user.getRole() == 1);
			} else {
				rightPass = (FF
						.GetIntFromSQL(con,
								"select count(id) from edu_course_teacher  where  courseid="
										+ rootid + "  and userid="
										+ this.user.getId()) > 0);
			}
			if (this.rightPass) {
				this.SubjectHTML = BuildSubjectHTML(con, rootid);
			}

		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	private String BuildSubjectHTML(Connection con, int root) {
		StringBuffer html = new StringBuffer(1024);
		String rootName = "根目录";

		if (root != 0) {
			rootName = NewsUtil.SubjectID2Name(con, root);
		}

		html.append("var tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append(" tree.setIconPath('fasttree/'); \n");
		// Node keys pair a parent id with a node id. The root's key ends in its own id, so a
		// subject whose pid equals root names it as parent, as in "12_40" under root 12.
		html.append("tree.nodes['root_" + root + "'] = 'text:" + rootName
				+ ";method:gotourl(" + root + ");';\n");

		String sql = "select  id , pid , name ,category, showorder ,disabled  from news_subject  where id<>"
				+ root + " and unit=" + user.getUnit();

		// A non-zero root narrows the list to the ids NewsUtil.BuildSubjectIDList returns; the
		// root row itself is always excluded by id<>root.
		if (root != 0) {
			String ids = NewsUtil.BuildSubjectIDList(con, root);
			sql += " and  id  in (" + ids + ")";
		}
		sql += "  order by showorder asc";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {

			int id = ds.getInt(i, "id");
			int pid = ds.getInt(i, "pid");
			String node = String.valueOf(id);
			String pnode = String.valueOf(pid);
			if (pid == root) {
				pnode = String.valueOf(root);
			}

			html.append("tree.nodes['"
					+ pnode
					+ "_"
					+ node
					+ "'] = 'text:"
					+ buildPrefix(ds.getString(i, "category"), ds.getInt(i,
							"showorder"), ds.getInt(i, "disabled"))
					+ FF.SafeHTMLSource(request, ds.getString(i, "name"), true)
					+ "; icon:group; method:gotourl(" + id + ");'  ;\n");

		}

		html.append("  document.write(tree.toString());\n");

		return html.toString();

	}

	/**
	 * Tags come in a fixed order: course category, then hidden for a negative showorder, then
	 * disabled for 1. A course with showorder -1 and disabled 1 gets all three.
	 */
	public static String buildPrefix(String category, int showorder,
			int disabled) {
		StringBuffer sb = new StringBuffer();
		if (category.equals(Admin_Subject.CS_CATEGORY_COURSE)) {
			sb.append("<font color=blue>[课程]</font>");
		}
		if (showorder < 0) {
			sb.append("<font color=#00ba00>[隐藏]</font>");
		}
		if (disabled == 1) {
			sb.append("<font color=red>[禁用]</font>");
		}
		return sb.toString();
	}

}
