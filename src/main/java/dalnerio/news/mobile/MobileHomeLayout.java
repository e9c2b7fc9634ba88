/*
 * Builds HTML for a mobile home page. The constructor resolves the user from the request and
 * renders the main body into homeHTML through NewsHome. Two static helpers supply a background
 * colour picked from a fixed list and a select element of mobile screen groups. Each method that
 * reads the database borrows a connection from DBF and hands it back in a finally block.
 */
package dalnerio.news.mobile;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class MobileHomeLayout {
    private User user;

    private HttpServletRequest request;
    public String homeHTML;
	public MobileHomeLayout(HttpServletRequest req)
	{
        request = req;
        user = User.getUserFromRequest(req);
        
        
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// On any exception the stack trace is printed and homeHTML stays null, so readers of
			// the field must handle a missing body.
			homeHTML =  NewsHome.BuildMainBodyHTML("MobileBodyHTML_", "mobile", request, user, con, 
				       +            1, 0, false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	
	public static String randomBGColor()
	{
		ArrayList<String> bgcolor = new ArrayList<String>();
		bgcolor.add("#409da5");
		bgcolor.add("#4849a6");
		bgcolor.add("#cd432d");
		bgcolor.add("#da8515");
		bgcolor.add("#7d9f2a");
		bgcolor.add("#672c9b");
		bgcolor.add("#621354");
		bgcolor.add("#03417a");
		bgcolor.add("#008040");
		
		int i = (int)(Math.random() * (bgcolor.size()-1));
		// The two clamps keep the index within the list bounds before get is called.
		if (i < 0) i = 0;
		if (i >= bgcolor.size()) i = bgcolor.size() -1;
		
		return bgcolor.get(i);
	}
	
	public static String buildIconGroupSelect(String id)
	{
		StringBuffer sb = new StringBuffer();
				
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			// Only top-level rows (pid=0) flagged formobile with a positive no are listed, ordered
			// by no. If an exception occurs midway, the markup already appended is still returned,
			// possibly without its closing tag.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_metroscreen where pid=0 and formobile=1 and no>0 order by no ");
			int n = ds.retrieve();
			
			sb.append("<select id=" + id + " name=" + id + " >");
			
			for (int i = 0; i< n; i++)
			{
				sb.append("<option value=\"" +ds.getString(i,"id") +"\">" + ds.getString(i,"name") + "</option>");
			}
			
			sb.append("</select>");			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
		
		
		return sb.toString();
	}
	
}
