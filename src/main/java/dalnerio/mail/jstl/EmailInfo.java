/*
 * Loads one stored mail of the current user into public fields that a page reads after
 * construction. The constructor does all the work. It reads the request parameters and queries the
 * message row. When no row exists, it inserts a blank one, which may be prefilled from a log
 * entry. It then derives a display body and an escaped body, loads the attachment id/name pairs
 * through the same data store, and, only for the "view" action, builds the navigation markup with
 * GetNavigateHTML on the same connection, which is released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class EmailInfo {
	private User user;
	private HttpServletRequest  request ;

	public int accountsID ;
	public String accountsName ;
	public String mailID ;
	public int MailBoxID ;
	
	/**
	 * Column-to-value map of row 0 of the message query; its emlbody entry holds the escaped body,
	 * not the stored text.
	 */
	public HashMap Info ;
	public ArrayList AttachmentInfo ;
	public int AttachmentCount ;
	public String NavigateHTML ;
	public String ToWho ;
	/**
	 * Body as stored, with plain-text mail rewritten for HTML display; it stays "" if an exception
	 * occurs before it is assigned.
	 */
	public String unEscapedBody="";
	
	public EmailInfo(HttpServletRequest req){
		this(req ,  "");
	}
	
	public EmailInfo(HttpServletRequest req, String action) {
		request = req;
		this.user = User.getUserFromRequest(req) ;

		accountsID = FF.GetIntFromRequest(request, "accounts", 0) ;
		MailBoxID  = FF.GetIntFromRequest(request, "mailbox", 0) ;
		mailID = FF.GetStringFromRequest(request, "id", "") ;
		ToWho = Escape.unescape( FF.GetStringFromRequest(request,"to","") ) ; 
		
		DBF dbf =  DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql = "select *  from wise_mail_eml  " +
					" where user_id="+user.getId() + "   and accounts_id="+accountsID +"  and  id='"+ escapeSql(mailID) +"'" ;
			DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
			ds.retrieve() ;
			// When nothing matches, an empty row is added at index 0, so the later reads of row 0
			// and getData().get(0) still find a row.
			if( ds.getRowCount()==0 ){
				ds.insertRow(0);
				
				int fromlogid = FF.GetIntFromRequest(req, "fromlogid", 0);
				if( fromlogid > 0 ){
					String t = FF.GetStringFromSQL(con, "select log from oa_mylog where id="+ fromlogid  + " and user_id="+ user.getId()  );
					ds.setValue(0, "emlbody", t );
					
					t = FF.GetStringFromSQL(con, "select  title  from oa_mylog where id="+ fromlogid  + " and user_id="+ user.getId()  );
					ds.setValue(0, "emltitle", t ); 
				}
			}
			
			accountsName  = FF.GetStringFromSQL(con, "select name from wise_mail_accounts where id="+ accountsID );
			
			String emlbody = ds.getString(0, "emlbody") ;
			unEscapedBody = emlbody ;
			// Only mail with ishtml 0 has its line-break sequences rewritten to end as <br>; HTML
			// bodies keep their own markup.
			if (ds.getInt(0, "ishtml")==0){
				unEscapedBody = FF.replaceAll(unEscapedBody, "\\r\\n", "\n");
				unEscapedBody = FF.replaceAll(unEscapedBody, "\\n", "<br>");
			}
			
			emlbody = Escape.escape(emlbody);
			ds.setValue(0, "emlbody", emlbody);
			
			ArrayList ret = ds.getData() ;
			Info= (HashMap) ret.get(0);
			
			// The same store is pointed at the attachment table, so Info must be taken before this
			// retrieve replaces the rows; the count that retrieve returns becomes AttachmentCount.
			ds.setSelect("select id , name from wise_mail_attachment ");
			AttachmentCount = ds.retrieve( "mail_id='"+ escapeSql(mailID) +"'") ;
			AttachmentInfo = ds.getData() ;
			
			if( action.equals("view")) {
				NavigateHTML = GetNavigateHTML( con, mailID) ;
			}
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql( String s ) {
		return s == null ? null : s.replace("'", "''") ;
	}
	
	/**
	 * Lists the ids of the account's mails in the current mailbox, newest first, and locates
	 * mailID among them. It then emits a previous button for the row above, a next button for the
	 * row below and a delete button that carries the next id. It returns "" when the mail is not
	 * in that list.
	 */
	public String GetNavigateHTML( Connection con , String mailID ) {
	    DataStore_2 ds =  DataStoreFactory.newDataStore(con , "select  id " + "   from wise_mail_eml where accounts_id=" + accountsID +" and mailbox_id=" + MailBoxID  + " order by emldatetime desc" ) ;
	    ds.retrieve() ;
	    
	    String fs = " id == \""+mailID +"\"  " ;
	    int fr = ds.find(fs, 0, 9999999 );
	    if( fr < 0 ) return "" ;
	    
	    StringBuffer sb = new StringBuffer(1024);
	    
	    if( fr > 0 ) {
	        sb.append( "<span class=asbutton onclick=\' JumpTo( \""+ds.getString(fr-1, "id") + "\"  ) ;'><img src='image/previous.gif' align='absmiddle'>上一封</span>&nbsp;&nbsp;  "  );
	    }
	    // Stays "" when the mail is last in the list, so DeleteMail receives an empty next id.
	    String nextMailID = "" ;
	    if( fr +1  < ds.getRowCount()) {
	        nextMailID = ds.getString(fr+1, "id")  ;
	        sb.append( "<span class=asbutton onclick=\' JumpTo( \""+ds.getString(fr+1, "id") + "\"  ) ;'><img src='image/next.gif' align='absmiddle'>下一封</span>&nbsp;&nbsp;   "   );
	    }
	    
	    sb.append( "<span class=asbutton onclick=\' DeleteMail( "+ String.valueOf(MailBoxID) +" , \""+ mailID +"\", \""+ nextMailID + "\"  ) ;'  title='邮件删除后自动跳到下一封'><img src='image/mailbox_6.gif' align='absmiddle'>删除</span>&nbsp;&nbsp;   "   );
	    
	    return sb.toString() ;
	}
}
