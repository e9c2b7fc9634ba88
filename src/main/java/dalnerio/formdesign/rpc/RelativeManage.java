/*
 * Remote-scripting handlers that add, list and delete relative entries in a template's
 * relative.xml, finding the file through LoadFlowFormConfig.getTemplatePath with the requesting
 * user's unit. Save and Delete parse the file, change the element tree, and write it back by
 * deleting the file and creating it again as UTF-8. getAllRelativeHTML renders the entries as an
 * HTML table whose rows call viewRelative, editRelative and deleteRelative by id. Results are
 * returned as an ok element, with an error element carrying the exception message on failure.
 */
package dalnerio.formdesign.rpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.StringTokenizer;

import jun.db.util.Escape;

import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

/**
 * 数据关联配置（relative.xml）的维护
 */
public class RelativeManage extends RemoteScripting {
	/**
	 * Overridden with an empty body, so messages passed to log are dropped.
	 */
	@Override
	public void log(String msg) {
	}

	/**
	 * 新增或替换一条数据关联配置，保存到模板目录下的relative.xml
	 */
	public String Save(HashMap param) {
		String id = getSafeString(param, "id");
		String templateid = getSafeString(param, "template");
		String ttype = getSafeString(param, "ttype");
		// An empty ttype falls back to MyFile.FORM, which is also the only ttype that demands role
		// 1 below.
		if (ttype.equals("")) ttype = MyFile.FORM;
		String bz = getSafeString(param, "bz");
		 
		String datasource = getSafeString(param, "dsn");
		String worksheet = getSafeString(param, "worksheet");
		String col = getSafeString(param, "columnlist");
		String connection = getSafeString(param, "connection");
		String sql = getSafeString(param, "sql");
		String relative = getSafeString(param, "relative");
		
		DBF dbf = DBF.getInstance();
		User user=User.getUserFromRequest(this);
		 
		Connection con = null;
		String ret;
		try {
			// Checks run in this order, and the message of the first one that fails becomes the
			// error text.
			if (ttype.equals(MyFile.FORM)&&user.getRole() != 1) throw new Exception("你无此权限");

			if (bz.trim().equals("")) {
				throw new Exception("请输入说明");
			}
			if (datasource.equals("")) {
				throw new Exception("请指定数据源 ");
			}
			if (col.equals("")) {
				throw new Exception("请指定字段");
			}

			if (sql.trim().equals("")) {
				throw new Exception("请定义SQL语句");
			}

			// The name script skips the check; any other name must yield a connection from DBF,
			// which is only tested here and released in finally.
			if (!connection.equals("script")) {
				// 数据库连接有效性检测
				con = dbf.getConnection(connection);
				if (con == null) throw new Exception("指定的数据源不合法");
			}
			String path =LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			String fileName=path+"/relative.xml";
			
			byte[] bs = FF.readBytesFromFile(fileName);
			
			Document document = new Document();
			Element root = null;
			boolean needWriteHead=false;
			// If the file cannot be parsed, a fresh document with an empty workbook root is built,
			// and needWriteHead makes the writer emit an XML declaration.
			try {
				KXML xml = KXML.newInstance(bs);
				document.parse(xml);
				root = document.getRootElement();
			}catch (Exception e) {
				root=new Element();
				root.setName("workbook");
				document.addChild(4,root);				
				needWriteHead=true;
			}
			
			Element[] acs = root.getElements("relative");
			Element thisAc=null;
			// An entry with the same id is updated in place, otherwise a new relative element is
			// appended; if ids repeat, the first match is used.
			for (int ai = 0; ai < acs.length; ai++) {
				Element ac = acs[ai];
				String aid = ac.getAttributeValue("id", "");
				if (aid.equals(id)){
					thisAc=ac;
					break;
				}
			}
			
			if (thisAc==null){
				thisAc=new Element();
				thisAc.setName("relative");
				root.addChild(4,thisAc);
			}
			
			thisAc.setValue("id",id);
			thisAc.setValue("datasource",datasource);
			thisAc.setValue("comment",bz);
			thisAc.setValue("col",col);
			thisAc.setValue("worksheet",worksheet);
			thisAc.setValue("connection",connection);
			thisAc.setValue("clearifnodata","true");
			// Children are removed from the last index down so the remaining indexes stay valid,
			// dropping the old sql and copy elements before they are rebuilt.
			for (int i=thisAc.getChildCount()-1;i>=0;i--){
				thisAc.removeChild(i);
			} 

			Element sqlE=new Element();
			sqlE.setName("sql");
			sqlE.addChild(128,sql);
			thisAc.addChild(4,sqlE);
			
			
			// relative is a semicolon-separated list of entries, each holding from, datasource and
			// to separated by spaces: "a ds1 b;c ds2 d" yields copy elements (a, ds1, b) and (c,
			// ds2, d). Entries with fewer than three words are skipped, and the to part keeps any
			// further spaces.
			StringTokenizer stk=new StringTokenizer(relative,";");
			while (stk.hasMoreElements()){
				String t=stk.nextToken().trim();
				if (t.equals("")) continue;
				
				int p=t.indexOf(" ");
				if (p<0) continue;
				String from=t.substring(0,p).trim();
				t=t.substring(p+1).trim();
				
				p=t.indexOf(" ");
				if (p<0) continue;
				String dsn=t.substring(0,p).trim();
				String to=t.substring(p+1).trim();
				
				Element copyE=new Element();
				copyE.setName("copy");
				copyE.setValue("from",from);
				copyE.setValue("to",to);
				copyE.setValue("datasource",dsn);
				
				thisAc.addChild(4,copyE);
			}
			
			StringWriter sw = new StringWriter();
			XmlWriter xw = new XmlWriter(sw);		
			
			if (needWriteHead){
				xw.writeLegacy(32,"xml version=\"1.0\" encoding=\"UTF-8\"");
			}
			
			document.write(xw);
			FF.DeleteFile(fileName);			
			FileOutputStream fos=new FileOutputStream(new File(fileName));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();fos.close();
			
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Returns the entry list as escaped HTML; any failure, including an unreadable file, still
	 * reports ok true with an escaped &nbsp; as the body.
	 */
	public String getAllRelativeHTML(String ttype,String templateid) {
		String ret;
		User user=User.getUserFromRequest(this);
		try {
			String path =LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			String fileName=path+"/relative.xml";
			byte[] bs = FF.readBytesFromFile(fileName);
			Document document = new Document();
			KXML xml = KXML.newInstance(bs);
			document.parse(xml);
			
			String html=Escape.escape(getAllRelativeHTML(document));		
			ret = "<ok>true</ok><html>" + html + "</html>";
		}catch (Exception e){		
			String html=Escape.escape("&nbsp;");		
			ret = "<ok>true</ok><html>" + html + "</html>";
		}
		return ret;
	}

	/**
	 * For each relative element in document order, adds a row showing its comment plus a one-pixel
	 * separator row; with no entries the result is an empty table.
	 */
	public static String getAllRelativeHTML(Document doc) {
		StringBuffer sb = new StringBuffer(1024);
		Element root = doc.getRootElement();

		Element[] acs = root.getElements("relative");

		sb.append("<table  width='100%' border=0 cellspacing=0 cellpadding=2>");
		for (int ai = 0; ai < acs.length; ai++) {
			Element ac = acs[ai];
			String name = ac.getAttributeValue("comment", "");
			String id = ac.getAttributeValue("id", "");
			sb.append("<tr onmouseover=' this.style.backgroundColor=\"#efefff\";'  onmouseout=' this.style.backgroundColor=\"white\";'>")
					.append("<td nowrap width='90%' style='cursor:hand' onclick='viewRelative(\"" + id + "\");'><img src='image/bullet.gif' align='absmiddle'>").append(name).append("</td> ")
					.append("<td nowrap><span class='asbutton'  onclick='editRelative(\"" + id + "\");'>修改</span></td>")
					.append("<td nowrap><span class='asbutton'  onclick='deleteRelative(\"" + id + "\");'>删除</span></td></tr>");
			sb.append("<tr><td height=1 bgcolor='#efefff' colspan=3></td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	
	/**
	 * 删除指定id的数据关联配置
	 */
	public String Delete(String ttype,String templateid, String id) {
		// Reports ok true even when no entry has the id, in which case the file is rewritten with
		// unchanged content.
		String ret="";
		DBF.getInstance();
		User user=User.getUserFromRequest(this);
		try {
			String path =LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
			String fileName=path+"/relative.xml";
			byte[] bs = FF.readBytesFromFile(fileName);
			Document document = new Document();
			Element root = null;
			try {
				KXML xml = KXML.newInstance(bs);
				document.parse(xml);
				root = document.getRootElement();
			}catch (Exception e) {
				// Any read or parse failure is reported as the configuration file no longer
				// existing.
				throw new Exception("配置文件已经不存在。");
			}
			
			Element[] acs = root.getElements("relative");
			Element thisAc=null;
			for (int i = 0; i < acs.length; i++) {
				Element ac = acs[i];
				String aid = ac.getAttributeValue("id", "");
				if (aid.equals(id)){
					// acs只含relative元素，需按子节点位置删除
					for (int j = root.getChildCount() - 1; j >= 0; j--) {
						// Identity comparison finds that exact element; only the first relative
						// with the id is removed.
						if (root.getChild(j) == ac) {
							root.removeChild(j);
							break;
						}
					}
					break;
				}
			}
			
			StringWriter sw = new StringWriter();
			XmlWriter xw = new XmlWriter(sw);		
			document.write(xw);
			
			FF.DeleteFile(fileName);			
			FileOutputStream fos=new FileOutputStream(new File(fileName));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();fos.close();
			
			ret = "<ok>true</ok>";
		}catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		return ret;
	}
	 
}
