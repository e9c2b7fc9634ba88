/*
 * Server-side remote-scripting methods that maintain rows of oa_document_template and return small
 * XML-style strings such as <ok>true</ok> or <ok>false</ok><error>…</error>. Each method takes a
 * pooled connection from DBF, validates any numeric id text with Long.parseLong, and releases the
 * connection in finally, so every failure is caught and reported in the reply. Edit also turns the
 * template content into a JSP under the web application root through LayoutCompiler before saving
 * the row, and Dump is a standalone helper that gathers form field ids from a DOM tree.
 */
package dalnerio.mail.rpc;

import java.io.File;
import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import org.apache.regexp.RE;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

//系统级的模板管理。详细信息管理。
public class Admin_System_template_detail extends RemoteScripting {

	/**
	 * The empty body discards every message passed to log by this class.
	 */
	@Override
	public void log(String msg) {
	};

	/**
	 * Inserts a template with type "free" and forwhat 2.0; an empty classid is stored as 0, and a
	 * non-numeric classid throws NumberFormatException, which comes back as an error reply.
	 */
	public String AddFriend(String classid, String name) {

		User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		if (classid.equals("")) {
			classid = "0";
		}

		try {
			// classid 必须是数字
			Long.parseLong(classid);

			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select * from oa_document_template  where  class_id="
									+ String.valueOf(classid) + "  and   name='"
									+ name.replace("'", "''") + "'");

			ds.retrieve();

			// The add is refused only when the lookup by class and name returns exactly one row.
			if (ds.getRowCount() == 1) {
				throw new Exception("该模板已经存在");
			}

			// The same DataStore is reused: it is pointed at the whole table with id as key, and
			// insertRow(0) puts the new row at index 0 so the setValue calls below address it.
			ds.setSelect("select * from oa_document_template");
			ds.setUpdateProperty("oa_document_template", "id",
					"*|~id", "id");

			ds.insertRow(0);
			ds.setValue(0, "class_id", classid);
			ds.setValue(0, "name", name);
			ds.setValue(0, "type_", "free");
			ds.setValue(0, "forwhat", 2.0);

			boolean b = ds.update(true);

			// update returns false rather than throwing, so the DataStore's error is rethrown to
			// end up in the error reply.
			if (!b) {
				throw new Exception(ds.getError().getMessage());
			}

			return "<ok>true</ok>";

		} catch (Exception ee) {
			return "<ok>false</ok><error>" + ee.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * Builds the JSP base name: id 12 with an empty name gives "$12", and name "news" gives
	 * "$news"; the name is trimmed only for the emptiness test.
	 */
	public static String autoCreateJspName(int id, String name) {
		if (name.trim().equals("")) {
			return "$" + id;
		}

		return "$" + name;
	}

	
	/**
	 * Order matters: name and jspname are validated, the row is loaded, the content is normalised
	 * and compiled to a JSP file, and only then are the fields written back, so a failed compile
	 * leaves the row unchanged.
	 */
	public String Edit(String id, String classid, String name, String type_,
			String content, String jspname, String forwhat) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con = null;
		String tip="";
		// An empty id becomes -1 so the numeric check passes and the later lookup by id decides
		// whether the row exists; an empty classid is stored as -1.
		if (id.equals("")) {
			id = "-1";
		}

		if (classid.equals("")) {
			classid = "-1";
		}

		try {
			// id 必须是数字
			Long.parseLong(id);

			con = dbf.getConnection();

			name = name.trim();
			jspname = jspname.trim();

			if (name.equals("")) {
				throw new Exception("名称不能为空。");
			}

			// Spaces are checked after trimming, so only inner spaces are rejected.
			if (name.indexOf(" ") >= 0) {
				throw new Exception("名称不能有空格。");
			}

			// id<> excludes the template being edited, so keeping its own name is allowed.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id  from oa_document_template   where    id<>"
							+ id + " and  name='" + name.replace("'", "''") + "'");
			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("名称已经存在.");
			}

			jspname = jspname.trim();

			// jspname is optional; when it is given it must be unused by other rows and also pass
			// FF.isValidName.
			if (!jspname.equals("")) {
				ds.setSelect("select  id  from oa_document_template   where    id<>"
						+ id + " and  jspname='" + jspname.replace("'", "''") + "'");
				ds.retrieve();
				if (ds.getRowCount() > 0) {
					throw new Exception("英文名称已经存在.");
				}
				if (!FF.isValidName(jspname)) {
					throw new Exception("英文名称不合法，必须是以字母开头，并由字母数字及下划线组成的字符串");
				}
			}

			ds.setSelect("select  *  from oa_document_template   where id="
					+ id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			// The update key is set only after the row is known to exist; row 0 is the loaded
			// template.
			ds.setUpdateProperty("oa_document_template", "id",
					"*", "id");
			ds.setValue(0, "name", name);

			content = content.trim();
			// Repeats until no match is left because adjacent markers share a percent sign:
			// "%A0%A0%" becomes "%20%A0%" in the first pass and "%20%20%" in the second.
			RE re = new RE("[%]A0[%]");
			while (re.match(content)) {
				content = content.replaceAll("[%]A0[%]", "%20%");
			}

			// A trailing "%A0" has no closing percent sign, so the regex misses it and it is
			// handled here.
			if (content.endsWith("%A0")) {
				content = content.substring(0, content.length() - 3) + "%20";
			}

			// After unescaping, full-width spaces become ASCII spaces and the _fckxhtmljob="1"
			// attribute is removed.
			content = Escape.unescape(content);
			content = content.replaceAll("　", " ");
			content = FF.replaceAll(content, "_fckxhtmljob=\"1\"", "");

			//把JSP 代码输出到Web文件夹
			String rootPath = FF.GetAppRootRealPath(request());

			// 将页面控制语法编译成java语法
			LayoutCompiler.init(request());
			// For id 12 and jspname "news", fileName is "$news" and htmlFile is "news".
			String fileName = autoCreateJspName(FF.String2Int(id), jspname);
			
			//判断是否存在 该文件名称
			String htmlFile=fileName.substring(1);
			// When news.htm exists in the root, that file is compiled instead of the submitted
			// content, and the tip explains this to the caller; both branches write the same
			// "$news.jsp".
			if(FF.fileExists(rootPath+File.separator+htmlFile+".htm")){
				tip="因为存在名为"+htmlFile+".htm的文件，因此系统并不编译当前模板的内容，而是转向编译"+htmlFile+".htm 文件并生成"+fileName+".jsp";
				String source=FF.ReadFile(rootPath+"/"+htmlFile+".htm");
				source = LayoutCompiler.compile(source, user.getUnit(), name);
				String jspFile=autoCreateJspName(0,htmlFile)+".jsp";
				String toFile = rootPath+File.separator+jspFile;
				FF.SaveToFile(toFile, source);
			}else{
				String toFile = rootPath+File.separator+fileName+".jsp";
				String source=content;
				source = LayoutCompiler.compile(source, user.getUnit(), name);
				FF.SaveToFile(toFile, source);
			}
			
			// Absolute URL paths are removed only from the stored copy; the JSP was already
			// written from the content before this step.
			content = FF.removeAbsoluteURLPath(request(), content);
			ds.setValue(0, "content", content);
			ds.setValue(0, "class_id", classid);
			ds.setValue(0, "type_", type_);
			ds.setValue(0, "jspname", jspname);
			ds.setValue(0, "forwhat", forwhat);

			boolean b = ds.update(true);

			if (!b) {
				throw new Exception(ds.getError().getMessage());
			}

			return "<ok>true</ok><id>" + id + "</id><name>" + name
					+ "</name><tip>"+Escape.escape(tip)+"</tip>";

		} catch (Exception ee) {
			return "<ok>false</ok><error>" + ee.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * Walks the tree depth first and appends the lower-cased, trimmed id of each input, textarea
	 * or select element to cols, followed by a space; an id is skipped when cols already contains
	 * a space followed by it.
	 */
	public static void Dump(Node html, StringBuffer cols) {
		String name = html.getNodeName().toLowerCase();
		if (name.equals("input") || name.equals("textarea")
				|| name.equals("select")) {
			NamedNodeMap attris = html.getAttributes();
			for (int i = 0; i < attris.getLength(); i++) {

				Node attr = attris.item(i);
				if (attr.getNodeName().toLowerCase().equals("id")) {
					String col = attr.getNodeValue().trim().toLowerCase();
					if (cols.indexOf(" " + col) < 0) {
						cols.append(col);
						cols.append(" ");
					}
				}
			}
		}

		NodeList list = html.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			Dump(node, cols);
		}
	}

	
	/**
	 * Deletes the row by id and reports true once FF.SafeExecute returns without throwing.
	 */
	public String Delete(String id) {

		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		if (id.equals("")) {
			id = "-1";
		}
		try {
			// id 必须是数字
			Long.parseLong(id);

			con = dbf.getConnection();
			con.createStatement();

			FF.SafeExecute(con,
					"delete from oa_document_template   where   id=" + id);

			return "<ok>true</ok>";
		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * Unlike the other methods, replies with the bare content text on success and the bare
	 * exception message on failure, with no ok or error wrapper.
	 */
	public String Load(String id) {
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		if (id.equals("")) {
			id = "-1";
		}
		try {
			// id 必须是数字
			Long.parseLong(id);

			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select content  from oa_document_template   where    id="
									+ id);
			ds.retrieve();

			if (ds.getRowCount() == 0) {
				throw new Exception("该模板可能已经被删除了");
			}

			return ds.getString(0, "content");

		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	
}
