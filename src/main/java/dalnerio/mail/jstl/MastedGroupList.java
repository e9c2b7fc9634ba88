/*
 * Lists the id and name of every group the current user is recorded as a master of, using the
 * query built by GetMyMasteredGroupSQL. On a database error GroupList stays null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class MastedGroupList {

	private User	user;
	private HttpServletRequest request;

	public ArrayList GroupList;

	public MastedGroupList(HttpServletRequest req) {
		request =req;

		user =User.getUserFromRequest(req);

		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,GetMyMasteredGroupSQL(user));

			ds.retrieve();
			GroupList =ds.getData();

		}catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

 /**
  * A group qualifies when at least one oa_group_master row links its id to the user's id; the
  * EXISTS subquery keeps several such rows from repeating the group.
  */
 public static String GetMyMasteredGroupSQL(User user){

		return "select  id , name from oa_mygroup    where exists ( select id from oa_group_master "+
			"             where  oa_group_master.group_id= oa_mygroup.id and oa_group_master.user_id="+
			String.valueOf( user.getId() )+")" ;
		
	}





}
