/*
 * Loads the news_topic rows for the requesting user's unit, ordered by displayorder, into the
 * public topicList as the list DataStore_2.getData returns. It uses the default connection and
 * releases it in finally. topicList stays null if the user lookup or the query throws.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class TopicList
{
	private User user;
	private HttpServletRequest request;

	public ArrayList topicList;


	public TopicList(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(  
					con, "select  *  from news_topic     order by displayorder");
			ds.retrieve("unit=" + user.getUnit());
			topicList=ds.getData();
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		} 
	}

}
