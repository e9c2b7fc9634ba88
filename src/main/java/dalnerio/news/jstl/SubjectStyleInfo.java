/*
 * Loads one news_subject_style row, chosen by the request parameter "id", into the public
 * StyleInfo map, along with that id in StyleID. When no row matches, a row of default values is
 * built in memory instead, using the request's "subjectid" as its subject, so StyleInfo still
 * holds a full set of display settings. The database connection is taken from DBF and handed back
 * in the finally block on every path.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SubjectStyleInfo {
	private User user;
	private HttpServletRequest request;
	public int StyleID;
	public HashMap StyleInfo;
	
	public SubjectStyleInfo(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		// A missing or unparsable "id" or "subjectid" parameter becomes 0 through the default
		// argument.
		StyleID = FF.GetIntFromRequest(req, "id", 0);
		int SubjectID = FF.GetIntFromRequest(req, "subjectid", 0);
		
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select *  from news_subject_style  where  id=" + StyleID);

			ds.retrieve();
			if (  ds.getRowCount()==0  ){ //模拟出一条数据出来
				// The filled-in row exists only in the datastore's memory; no update is called, so
				// the table itself is left unchanged.
				ds.insertRow(0);	
				ds.setValue(0, "id", 0d);
				ds.setValue(0, "subject_id", SubjectID);
				ds.setValue(0, "ispublic", 1d);
				ds.setValue(0, "picturelist", 0d);
				ds.setValue(0, "showonepicture", 0d);
				ds.setValue(0, "showrowcount", 10d);
				ds.setValue(0, "showcolcount", 1d);
				ds.setValue(0, "rowheight", 18d);
				ds.setValue(0, "itemimg", 1d);
				ds.setValue(0, "roll", 0d);
				ds.setValue(0, "rolldir", "up");
				ds.setValue(0, "showasimgloop", 0d);
				ds.setValue(0, "showaslist", 0d);
				ds.setValue(0, "showtopdetail", 0d);
				ds.setValue(0, "showstyle", 0d);		
				ds.setValue(0, "showtree", 1d);		
				ds.setValue(0, "directone", 0d);		
				ds.setValue(0, "marqueespeed2", 50d);	
				ds.setValue(0, "imgwidth", 0d);		
				ds.setValue(0, "imgheight", 0d);		
				ds.setValue(0, "summarylen", 0d);		
				ds.setValue(0, "showdate", 1d);		
				ds.setValue(0, "titlelen", 40d);		
				ds.setValue(0, "showiconsignbeforetitle", 1d);					
			}
			ArrayList ret = ds.getData();
			// StyleInfo is the first row's column map; if anything before this line throws, the
			// exception is swallowed and StyleInfo stays null.
			this.StyleInfo =(HashMap) ret.get(0);
						
		} catch (Exception e) {
		}  finally {
			dbf.ReleaseConnection(con);
		}		
	}
}
