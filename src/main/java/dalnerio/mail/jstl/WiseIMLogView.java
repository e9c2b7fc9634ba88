/*
 * Builds one page of the IM message log for display. The constructor reads the 1-based "page"
 * request parameter and queries log rows joined to user names, newest first. It skips the rows of
 * earlier pages, then fills in sender names and formatted times. It exposes the rows, the total
 * count and the navigation HTML as public fields. Any exception leaves these at their defaults,
 * and the connection is released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class WiseIMLogView {
	private User user;
	private HttpServletRequest request;
	//页码，从1开始
	private int pageIndex;

	//页面数量
	private int pageCount;

	public ArrayList msgInfo;
	//页面记录条数
	public int MsgCountOfThisPage;

	//消息总条数
	public int Count;

	//导航条代码
	public String pageNavigateHTML;

	//每页显示的日志数量
	int pageSize = 50;
	

	public WiseIMLogView(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		pageIndex = FF.GetIntFromRequest(request,"page",1);  //page from 1
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		try
		{
			con = dbf.getConnection();

			// The sender column is built as showname followed by the bracketed login name;
			// dbf_plus produces the concatenation for the connection's database.
			String sql = "select "+DBFunction.dbf_plus(con,"b.showname","'['","b.name","']' ")+ " as send_man , ";
				   // occur_time is selected as an empty placeholder so the loop below has a column
				   // to write the formatted time into.
				   sql += "   occurtime, '' as occur_time,";
				   sql += " a.info , a.address  ,a.userid  , a.id ";
			       sql += "  from  oa_wiseim_log  a    ";
			       sql += "  left join  news_user  b  on (    a.userid=b.id  )   order by a.id desc  ";
		 
			   DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
		 // Page 3 with pageSize 50 skips 100 rows and then retrieves the next 50.
		 ds.ignoreTopRow((pageIndex - 1) * pageSize);
			  ds.setOnceRetrieveCount(pageSize);
			 
			ds.retrieve();
			SimpleDateFormat SDF = new SimpleDateFormat ("yyyy.MM.dd hh:mm:ss"); 
			for (int i = 0; i < ds.getRowCount() ; i++) {
				// userid 为 0 的记录由服务器发出
				if(ds.getInt(i,"userid")==0){
					ds.setValue(i,"send_man","消息服务器");
				}
				ds.setValue(i,"occur_time",SDF.format(ds.getValue(i,"occurtime"))  );
			 	 
			} 

			   msgInfo =	ds.getData();
				Count  =  ds .getDBRowCount();
				// Ceiling division: 120 rows gives 119/50+1 = 3 pages, and 0 rows gives 1 page
				// because -1/50 truncates to 0.
				int PageCount =   (ds.getDBRowCount()-1)/ pageSize+1;
				String url = "system_wiseim_log.jsp?nouse=1";

				pageNavigateHTML =  FF.BuildPageNavigateHTML(pageIndex, pageSize, PageCount, url);

		} 
		catch(Exception e)
		{			
		} 
		finally
		{
			dbf.ReleaseConnection(con);
		}
		
	}

}
