/*
 * Loads one relation entry for a form template. Before reading the file, it fills dbsHTML with the
 * data-source select and workSheetHTML from the template folder. It then takes the entry in the
 * folder's relative.xml whose id equals the request parameter "id2". It copies that entry's
 * worksheet, col, datasource, connection, comment and sql text into public fields, and each "copy"
 * child into copyTo. The fields keep their defaults in four cases: workSheetHTML is empty, the
 * file is empty or unreadable, the root is missing, or no entry matches.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.home.DSNList;
import dalnerio.util.FF;

/**
 * 本类封装 关联配置信息
 * 关联配置从模板目录下的 relative.xml 中按 id 读取，
 * 包括 数据源、连接、sql 以及 若干 copy 列映射（from -> to）。
 */
public class RelativeInfo
{
	private User user;
	private javax.servlet.http.HttpServletRequest request;
	public String worksheet = "";
	public String workSheetHTML = "";
	public String templateid = "";
	public String ttype = "";
	public String id = "";
	public String col = "";
	public String datasource = "";
	public String connection = "";
	public String sql = "";
	public String bz = "";

	public String dbsHTML = "";
	public ArrayList copyTo = new ArrayList();

	public RelativeInfo( javax.servlet.http.HttpServletRequest req , String ttype_ , String templateid_ )
	{
		request = req;
		user = User.getUserFromRequest(request);
		templateid = templateid_;
		ttype = ttype_;
		// A missing or empty id2 is replaced by a fresh GUID, so the caller always has an id to
		// save under. With a fresh value, the search below normally finds nothing and the fields
		// stay empty.
		id = FF.GetStringFromRequest(request, "id2",
				DataStoreFactory.newGUID());
		if (id.equals(""))
			id = DataStoreFactory.newGUID();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			dbsHTML = DSNList.DSNHTML(con, "connection") ;
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),
					templateid, ttype);
			workSheetHTML = AutoCompleteInfo.getWorkSheetHTML( path );
			if( workSheetHTML.equals("") )
				return ;
			byte[] ui = FF.readBytesFromFile(path + "/relative.xml");
			if (ui.length == 0)
				return;
			KXML xml = KXML.newInstance(ui);
			Document document = new Document();
			document.parse(xml);
			Element root = document.getRootElement();
			if( root==null)
				return ;
			Element[] acs = root.getElements("relative");
			Element thisAc = null;
			// Only the first entry with a matching id is used.
			for (int ai = 0; ai < acs.length; ai++)
			{
				Element ac = acs[ai];
				String aid = ac.getAttributeValue("id", "");
				if (aid.equals(id))
				{
					thisAc = ac;
					break;
				}
			}
			if (thisAc == null)
				return;
			this.worksheet=thisAc.getAttributeValue("worksheet", "");
			this.col=thisAc.getAttributeValue("col", "");
			this.datasource=thisAc.getAttributeValue("datasource", "");
			// Falls back to "default", the value DSNHTML gives its built-in first option.
			this.connection=thisAc.getAttributeValue("connection", "default");
			this.bz=thisAc.getAttributeValue("comment", "");
			Element sqlE=thisAc.getElement("sql");
			if( sqlE!=null )
				this.sql=sqlE.getText();
			Element[] cts = thisAc.getElements("copy");
			for (int ci = 0; ci < cts.length; ci++)
			{
				Element ct = cts[ci];
				HashMap map = new HashMap();
				map.put("from", ct.getAttributeValue("from", ""));
				// The "to" attribute is stored under the key "tocol", so page code must read
				// tocol, not to.
				map.put("tocol", ct.getAttributeValue("to", ""));
				map.put("datasource", ct.getAttributeValue("datasource", ""));
				this.copyTo.add(map);
			}
			
		}
		catch (Exception e)
		{
			FF.log(e);
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
}
