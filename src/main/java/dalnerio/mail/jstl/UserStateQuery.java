/*
 * Looks up users for a user-state listing, by first letter or by a free-text key. It exposes the
 * rows, their count and a unit label. A given key replaces the letter query. Users who cannot
 * manage units see only their own unit.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserStateQuery {

	private User user;
	private HttpServletRequest request;
	public ArrayList info;
  public int RowCount;
	public String IndexHTML;
  public String   UnitTip;

	public UserStateQuery(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
    String firstChar=FF.GetStringFromRequest(req,"firstchar","");
    String key=FF.GetStringFromRequest(req,"key","");

    if (firstChar==null) firstChar="";
    // Without a firstchar parameter the list starts at a.
    if (firstChar.equals("")) firstChar="a";

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql="select   name ,showname , id , workstate  from news_user  where name_firstchar='"+firstChar.toLowerCase().replace("'", "''")+"'   "+
          "or  showname_firstchar like '"+firstChar.toLowerCase().replace("'", "''")+"'   "+
					"order by name";
			// "other" selects users whose name and showname both begin outside a to z.
			if (firstChar.equals("other")) {
				sql="select   name ,showname , id  , workstate  from news_user  where not  (name_firstchar   in  ('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' ) )  "+
						"and  not  (showname_firstchar   in  ('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' ) ) "+
						"order by name";
			}
			// A non-empty key overrides both letter queries and matches substrings of name or
			// showname, with no order by clause.
			if (!key.equals("")) {
				sql="select   name ,showname , id  , workstate  from news_user  where name like '%"+key.replace("'", "''")+"%' or showname like '%"+key.replace("'", "''")+"%' ";
			}

			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			// UnitTip holds the unit's name for restricted users and a fixed all-units label
			// otherwise.
			if (!user.canManageUnit()) {
          UnitTip=System_BaseInfo.getUnitName(con,user.getUnit());
          ds.retrieve("unit="+user.getUnit());
      }
      else {
          UnitTip="所有";
          ds.retrieve();
      }
      RowCount=ds.getRowCount();
			info=ds.getData();

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
