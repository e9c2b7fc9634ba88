/*
 * Searches a code table for a keyword and renders one page of matches as checkboxes with clickable
 * labels, plus page navigation. The request supplies key, table and page, and optionally a
 * Base32-encoded extra condition that is joined with "and". An empty key gives empty HTML and runs
 * no query. Matches are ordered by classcode and then classname, 50 per page.
 */
package dalnerio.code.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class TreeCodeHelpByKey {
	private User	                        user;
	private HttpServletRequest request;
	public String	                        key;
	public String	                        HTML;
	public String                         table       ="";
	public int                            PageNo          =1;
	public int                            PageCount	      =1;
	public int                            CountPerPage    =50;
	public String                         NavigateHTML    ="";
	public TreeCodeHelpByKey(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		key=FF.GetStringFromRequest(request, "key","");
		table=FF.GetStringFromRequest(request, "table", "");
		PageNo 	        =FF.GetIntFromRequest(req,"page",1);
		String codeWhere=FF.GetStringFromRequest(req,"codewhere","");
		if(!codeWhere.equals(""))
		{
			// The extra condition arrives Base32-encoded and is decoded to text before it is
			// appended to the keyword filter.
			codeWhere=new String(Base32Coder.decode(codeWhere));
		}
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		try
		{
			con = dbf.getConnection();
			if(key.equals(""))
				HTML="";
			else
			{
				String sql="select  id , classcode , classname    from  "+table+"   order by  classcode , classname ";
				DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
				// 转义单引号，防止拼入条件的关键字破坏SQL
				String likeKey=key.replace("'", "''");
				String Where="  classcode  like  '%"+likeKey+"%'   "+
								"or  classname  like  '%"+likeKey+"%' " +
								"  or shortcut   like  '%"+likeKey+"%'   ";
				Where=FF.appendWhere(Where,codeWhere,"and");
				// Skips the rows of the earlier pages and reads one page. For example, page 3
				// skips 100 rows and reads matches 101 to 150.
				ds.ignoreTopRow((PageNo-1)*CountPerPage);
				ds.setOnceRetrieveCount(CountPerPage);
				ds.retrieve(Where);
				// Ceiling division over the total match count: 101 matches give 100/50+1 = 3
				// pages, 100 give 2, and 0 give -1/50+1 = 1, because Java integer division
				// truncates toward zero.
				PageCount =  (ds.getDBRowCount() - 1) / this.CountPerPage +1;
				StringBuffer html=new StringBuffer(1024);
				for(int i=0;i<ds.getRowCount();i++)
				{
					String id=ds.getString(i,"id");
					String code=ds.getString(i,"classcode");
					String name=ds.getString(i,"classname");
					// id, name and code are packed as tagged text and passed through
					// SafeHTMLSource. The result is used both as the checkbox value and as the
					// argument to Select.
					String value="<id>"+id+"</id><classname>" +
									name+"</classname><classcode>" +
									code+"</classcode>";
					//洗白特殊字符
					value=FF.SafeHTMLSource(this.request,value,true) ;
					html.append("<input type='checkbox'  id=userid    value='"+value+"' >"+
									"<span style='color:blue; cursor:hand;' onclick='Select(\""+value+"\");'   class='imagebutton'>"+
									"<font color='green'>"+"["+code+"]"+"</font>"+
									name+
									" </span><br>");
				}
				//以下是分页代码
				HTML=html.toString();
				String func = "" +
				"  gotopage ";
				NavigateHTML = FF.BuildPageNavigateHTML2(PageNo, CountPerPage,5, PageCount,func);
				// Navigation is placed above and below the list only when there is more than one
				// page.
				if (PageCount > 1)
					HTML = NavigateHTML + "<br>"+ HTML+ " <br>"+ NavigateHTML;
				// This check comes last, so an empty page, such as one past the end, replaces
				// everything, navigation included, with the no-data message.
				if(ds.getRowCount()==0)
					HTML="没有搜索到满足条件的数据";
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
}
