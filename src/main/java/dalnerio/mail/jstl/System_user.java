/*
 * Builds one page of the user list for the admin screen. The "firstchar" parameter chooses the
 * selection: a letter, defaulting to "a", or one of the keywords key, freeze, all, grouproot or
 * other. A scope based on the viewer's rights and an optional "key" text filter are added as a
 * where clause. The page is then fetched, clamped to the last page and exposed with counts, page
 * navigation HTML and A–Z index links.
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

public class System_user{
	private User user;
	private HttpServletRequest request;
	public ArrayList Info;
	public String dataScript="";
	public int RowCount;
	public int dbRowCount;
	public String IndexHTML;
	public String UnitTip;
	public int PageNo=1;
	/**
	 * Default page size, which "countperpage" can override.
	 */
	public int CountPerPage = 51;
	public String key = "";
	public String NavigateHTML="";
	public String firstChar="";
	public System_user(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		firstChar = FF.GetStringFromRequest(req,"firstchar","");
		key = FF.GetStringFromRequest(req,"key", "");
		CountPerPage =FF.GetIntFromRequest(req,"countperpage",CountPerPage) ;
		PageNo = Math.max(1, FF.GetIntFromRequest(req,"page",1));
		if (firstChar==null)firstChar="";
		if (firstChar.equals(""))firstChar="a";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The letter is lowercased and apostrophes are doubled. A user matches on the first
			// character of either the name or the display name.
			String sql="select   name ,showname , state, oa, freezed, id  from news_user  where name_firstchar='"+firstChar.toLowerCase().replace("'","''")+"'"+"   or  showname_firstchar like '"+firstChar.toLowerCase().replace("'","''")+"'   order by name";
			// The keyword selections return only name, showname and id.
			if (firstChar.equals("key"))sql="select   name ,showname , id  from news_user   order by name";
			if (firstChar.equals("freeze"))sql="select   name ,showname , id  from news_user  where freezed=1  order by name"; 
			if (firstChar.equals("all"))sql="select   name ,showname , id  from news_user     order by name";
			if (firstChar.equals("grouproot"))sql="select   name ,showname , id  from news_user where grouproot>0     order by name";
			// "other" keeps users whose name and display name both begin outside a–z.
			if (firstChar.equals("other")) sql = "select   name ,showname , id  from news_user " +
					" where not  (name_firstchar   in  ('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' ) ) " +
							" and  not  (showname_firstchar   in  ('a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' ) )" +
							" order by name"; 
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			String where="";
			// Unit managers see everyone. Others are limited to their unit, but a user whose role
			// is not 1 and who has a group root is limited instead to the users they registered.
			if (!user.canManageUnit()){
				UnitTip = System_BaseInfo.getUnitName(con,user.getUnit());
				where ="unit="+ user.getUnit();
				if (user.getRole()!=1){
					int gr = FF.String2Int(User.getUserInfo(user.getId(),"grouproot"));
					if (gr > 0){
						UnitTip = "我的群组";
						where =" registerby ="+user.getId();
					}
				}
			}else{
				UnitTip = "所有";
				where="";
			}
 			// The text search is joined to the scope with "and".
 			if (key.length() > 0){
				String safeKey = key.replace("'","''");
				where = FF.appendWhere(where," name like '%"+ safeKey +"%' or showname like '%"+ safeKey +"%' ","and");
			}
			int pc = CountPerPage;
			// Skips the rows of earlier pages and fetches at most one page.
			ds.ignoreTopRow((PageNo-1)*pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve(where);
			dbRowCount = ds.getDBRowCount();
			// For example, 120 rows at 51 per page gives 119/51 + 1 = 3 pages. Zero rows gives
			// -1/51 + 1 = 1, because integer division truncates toward zero. A page size of 0
			// throws here, and the catch leaves the list unset.
			int PageCount = (((dbRowCount - 1) / pc) + 1);
			// A page past the end is moved to the last page and fetched again.
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo-1)*pc);
				ds.retrieve(where);
			}
			RowCount = ds.getRowCount();
			Info = ds.getData();
			String func="  gotopage ";
			 NavigateHTML = FF.BuildPageNavigateHTML2(PageNo, pc,PageCount, func);
			 StringBuffer html = new StringBuffer(1024);
			 // The links carry uppercase letters, which the constructor lowercases for the query.
			 for ( int i =0;i < 26;i++){
				 char c =(char)('A'+i);
				 html.append("<a href='system_user.jsp?firstchar=");
				 html.append(c);
				 html.append("'>");
				 html.append(c);
				 html.append("</a>&nbsp;");
			 }
			 IndexHTML=html.toString();
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
 
	}
}
