/*
 * Fetches one page of messages from oa_message, filtered by a condition passed in by the caller,
 * and prepares them for display. Each row's body is cut after any leading style block, and a blank
 * sender is labelled as the system. The occur_time column is filled with a formatted occurtime.
 * The total count, the page's rows and the paging markup are left in public fields, and errors are
 * swallowed.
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

public class MessageSearch {

	private User	user;
	private HttpServletRequest request;

	private int pageIndex;
	private int pageCount;

	
	public ArrayList msgInfo;
	public int MsgCountOfThisPage;

	public int Count;

	public String pageNavigateHTML;

	

	/**
	 * Uses 100 messages per page.
	 */
	public MessageSearch(HttpServletRequest req , String where, String url) {
		this(req,where,url,100);
	}

	public MessageSearch(HttpServletRequest req , String where, String url, int pc) {
		request =req;
		user =User.getUserFromRequest(req);


		pageIndex =  1;

		// The page parameter is honoured only when no action is given; any action resets to page
		// 1.
		String s = FF.GetStringFromRequest(request,"action","");
		if (s.equals("")){
			pageIndex = FF.GetIntFromRequest(request,"page", 1);
		}


		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con = dbf.getConnection();

			String sql="select    sendername as send_man ,    receivername  as receive_man ,   "+
					" occurtime, '' as occur_time, body , hadread, id  "+
							 " from oa_message  order by  occurdate desc ,  occurtime asc ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);

			ds.ignoreTopRow(( pageIndex-1)*pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve(where);
			Count = ds.getDBRowCount();
			int PageCount = (ds.getDBRowCount() - 1) / pc + 1;

			// An empty page, such as one past the end, falls back to the last page; with no
			// matching messages PageCount is 1, so page 1 is read again.
			if (ds.getRowCount()==0){
				pageIndex =PageCount ;
				ds.ignoreTopRow(( pageIndex-1)*pc);
				ds.retrieve(where);
			}
			for (int i=0; i< ds.getRowCount() ; i++){

				String t =ds.getString(i,"body");
				// Everything up to and including the first </style> is dropped, but only when the
				// tag does not start at position 0.
				int p =t.indexOf("</style>");
				if (p>0){
					t= t.substring(p+"</style>".length(),t.length());
					ds.setValue(i,"body",t);
				}
				// A sender that is empty or exactly [] is shown as the system label.
				if ( ds.getString(i,"send_man").equals("") || ds.getString(i,"send_man").equals("[]")){
					ds.setValue(i,"send_man","系统");
				}
				ds.setValue(i,"occur_time",FF.Get_yyyyMMdd_HHmm_FormatedDate(  ds.getValue(i,"occurtime") ) ); 
			}

			MsgCountOfThisPage = ds.getRowCount();
			msgInfo = ds.getData();

			
			// Picks ? or & depending on whether the url already contains .jsp?, so that further
			// parameters can follow it.
			if (url.indexOf(".jsp?")<0){
				url =url+"?";
			}else {
				url =url+"&";
			}
			pageNavigateHTML = FF.BuildPageNavigateHTML(pageIndex,pc,PageCount,url);


		}catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
