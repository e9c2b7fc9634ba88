/*
 * Prepares one page of a user's stored mails from a single account and mailbox, plus the toolbar
 * and paging markup, for the mail list page. The constructor reads account, mailbox, search key
 * and page from the request and builds a query limited to the current user. It adds the optional
 * keyword filter from BuildWhere, fetches one page of CountPerPage rows and pulls the page number
 * back to the last page when needed. The rows are turned into a script string by
 * FF.BuildDataScript, and BuildToolbarHTML picks buttons by mailbox id. Database errors are
 * swallowed, leaving the fields unset.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MailList {

	private User	user;
	private HttpServletRequest request;

	/**
	 * Page size used both for the row window and for the page count.
	 */
	public int CountPerPage =20;


	public String MailBoxName;
	public int AccountsID;
	public int MailBoxID;
	public int PageNo =1;

	public String dataScript ="";
	public int RowCount;

	public String NavigateHTML;
	public String ToolbarHTML;

	public String key;

	public MailList(HttpServletRequest req) {
		request =req;
		user =User.getUserFromRequest(req);

		AccountsID = FF.GetIntFromRequest(req,"accounts",0);
		MailBoxID = FF.GetIntFromRequest(req,"mailbox",0);

		key = FF.GetStringFromRequest(req,"key","");
		PageNo =FF.GetIntFromRequest(req,"page",1);


		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con = dbf.getConnection();

			// Ids 1 to 6 map to fixed system mailbox names without a query; other ids are looked
			// up.
			MailBoxName =GetMailBoxName(con,MailBoxID);

			String sql ="select   attachments_count, emladdress,emltitle ,   " +
					" cast(    emldatetime  as varchar(16) )  as rq  , id , accounts_id , mailbox_id  from  " +
					" wise_mail_eml   where  user_id="+String.valueOf(user.getId())+
					"  and  accounts_id= "+String.valueOf(AccountsID)+
					"  and  mailbox_id="+String.valueOf(MailBoxID)+
					"  order by emldatetime desc";
					


			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);


			String where =BuildWhere(con,key);

			int pc =CountPerPage;
			// Skips the rows of earlier pages: page 3 with 20 per page starts after row 40.
			ds.ignoreTopRow(( PageNo-1)*pc);
            ds.setOnceRetrieveCount(pc);
			ds.retrieve(where);
			// Integer division over the full matching row count: 45 rows give (44)/20+1 = 3 pages,
			// and 0 rows give (-1)/20+1 = 1, because Java truncates -1/20 to 0.
			int PageCount = (ds.getDBRowCount() - 1) / pc + 1;

			// A page number past the end is pulled back to the last page and that page is fetched
			// again.
			if ( PageNo > PageCount){
				PageNo =PageCount;
				ds.ignoreTopRow(( PageNo-1)*pc);
				ds.retrieve();
			}
			
			RowCount =ds.getRowCount();
			dataScript=FF.BuildDataScript(ds);

			// Base link for the page navigation; it keeps account and mailbox but not the search
			// key.
			String url ="maillist.jsp?accounts="+String.valueOf(AccountsID)+"&mailbox="+
			String.valueOf(MailBoxID);
			
			NavigateHTML = FF.BuildPageNavigateHTML(  PageNo,  pc,  PageCount,  url);

			ToolbarHTML = BuildToolbarHTML(con,AccountsID,MailBoxID);



		}catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}
	}


	/**
	 * The key is trimmed first; a blank key gives an empty string, otherwise the condition matches
	 * the key anywhere in address, title or body, with it's becoming it''s inside each literal.
	 */
	public String BuildWhere(Connection con, String key){

		key =key.trim();
		if (key.length()==0){
			return "";
		}
		// escape single quotes so the search text stays inside the SQL literal
		key =key.replace("'", "''");
		StringBuffer sb =new StringBuffer(1024);
		sb.append(" emladdress like '%"+key+"%'  or   "+
				"emltitle like '%"+key+"%'   "+
				" or   emlbody like '%"+key+"%'      ");

		
		return sb.toString();		
	}

    /**
     * Mailboxes 1 and 2 get reply, forward, delete and clear; 3 gets send; 4 gets resend plus
     * clear all; 5 and 6 get reply, delete, clear and clear all; any other id gets only reply.
     * View, edit and the move control are then appended for every mailbox.
     */
    public String BuildToolbarHTML(Connection con,int AccountsID, int MailBoxID){


		StringBuffer sb =new StringBuffer(1024);

		switch (MailBoxID){
			case 1 :
				AddToolFeedback(sb,AccountsID,MailBoxID);
                AddToolSendTo(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);

			break;            
			case 2 :				
				AddToolFeedback(sb,AccountsID,MailBoxID);
                AddToolSendTo(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);
			break;
			case 3 :				
				AddToolSend(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);
			break;
			case 4 :
				AddToolReSend(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);
				AddToolClearAll(sb,AccountsID,MailBoxID);

			break;
			case 5 :				
				AddToolFeedback(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);
				AddToolClearAll(sb,AccountsID,MailBoxID);

			break;
			case 6 :				
				AddToolFeedback(sb,AccountsID,MailBoxID);
				AddToolDelete(sb,AccountsID,MailBoxID);
				AddToolClear(sb,AccountsID,MailBoxID);
				AddToolClearAll(sb,AccountsID,MailBoxID);
			break;
			default :
				AddToolFeedback(sb,AccountsID,MailBoxID);
            break;
		}
        AddToolView(sb,AccountsID,MailBoxID);
		AddToolEdit(sb,AccountsID,MailBoxID);
        AddToolMove(con,sb,AccountsID,MailBoxID);


		return sb.toString();
	}

    /**
     * Each AddTool method appends one clickable span whose onclick calls a page-side script
     * function; the markup itself carries no mail id.
     */
    public void AddToolView(StringBuffer sb, int AccountsID, int MailBoxID){

		sb.append("<span class='asbutton' onclick='ViewMail();'><img src='image/Envelope.gif'  align='absmiddle'>查看</span>&nbsp&nbsp;");

	}
	
	public void AddToolEdit(StringBuffer sb, int AccountsID, int MailBoxID){

		sb.append("<span class='asbutton' onclick='EditMail();'><img src='image/edit2.gif'  align='absmiddle'>修改</span>&nbsp&nbsp;");

	}		

	public void AddToolFeedback(StringBuffer sb, int AccountsID, int MailBoxID){
		String title="给他/她回信";
		sb.append("<span class='asbutton' onclick='FeedbackMail();' title='"+title+"'><img src='image/mailbox_1.gif'  align='absmiddle'>回复</span>&nbsp&nbsp;");
	}

    /**
     * Forwarding calls the same EditMail handler as the edit button.
     */
    public void AddToolSendTo(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton'  onclick='EditMail();'><img src='image/sendto.gif'  align='absmiddle'>转发</span>&nbsp&nbsp;");
	}
 
	public void AddToolSend(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton'  onclick='SendMail();'><img src='image/SEND.gif'  align='absmiddle'>发送</span>&nbsp&nbsp;");
	}

	public void AddToolReSend(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton' onclick='SendMail();'><img src='image/s_newmail.gif'  align='absmiddle'>再次发送</span>&nbsp&nbsp;");
	}

    /**
     * Links to mailbox.jsp for the given account.
     */
    public void AddToolNewMailBox(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton' onclick='navigate(\"mailbox.jsp?accounts="+
		   String.valueOf(AccountsID)+
		   "\");'><img src='image/filemanage.gif'  align='absmiddle'>邮箱管理</span>&nbsp&nbsp;");
	}




	public void AddToolDelete(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton' onclick='DeleteMail();'><img src='image/mailbox_6.gif'  align='absmiddle'>删除</span>&nbsp;&nbsp;");
	}

	public void AddToolClear(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton'  onclick='ClearMail();'><img src='image/erase.gif'  align='absmiddle'>清空</span>&nbsp;&nbsp;");
	}

	public void AddToolClearAll(StringBuffer sb, int AccountsID, int MailBoxID){
		sb.append("<span class='asbutton'  onclick='ClearAllMail();'><img src='image/del16.gif'  align='absmiddle'>全清</span>&nbsp;&nbsp;");
	}


    /**
     * The select first lists the six fixed system mailboxes with values 1 to 6, matching
     * GetMailBoxName, then the account's own mailboxes in displayorder with their database ids as
     * values.
     */
    public void AddToolMove(Connection con, StringBuffer sb, int AccountsID, int MailBoxID){

		sb.append("<span class='asbutton'  onclick='MoveMail();'><img src='image/ic_forea.gif'  align='absmiddle'>移动到</span> ");
		sb.append("<span class='selectspan' ><select class='flatselect'  id='movetomailbox'   style='font-size:12px' >");
		
		sb.append("<option value='1'>收件箱</option>");
		sb.append("<option value='2'>已执行邮件</option>");
		sb.append("<option value='3'>发件箱</option>");
		sb.append("<option value='4'>已发送邮件</option>");
		sb.append("<option value='5'>垃圾邮件</option>");
		sb.append("<option value='6'>废件箱</option>");
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id, name from wise_mail_mailbox where accountsid="+String.valueOf(AccountsID)+" order by displayorder");

		ds.retrieve();
		for (int i=0;i<ds.getRowCount(); i++){
			sb.append("<option value='"+ds.getString(i,"id")+"'>"+ds.getString(i,"name")+"</option>");
		}
		sb.append("</select></span>");

	}

	/**
	 * Ids 1 to 6 index the fixed array at id-1, so id 3 gives s[2]; any other id is read from
	 * wise_mail_mailbox and yields an empty string unless exactly one row matches.
	 */
	public static String GetMailBoxName(Connection con, int id){

		String[] s =new String[6];
		s[0]="收件箱";
		s[1]="已执行邮件";
		s[2]="发件箱";
		s[3]="已发送邮件";
		s[4]="垃圾邮件";
		s[5]="废件箱";
		if ( id>=1 && id<=6){

			return s[ id-1];
		}else {
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  name from wise_mail_mailbox where id="+String.valueOf(id));
			ds.retrieve();
			if (ds.getRowCount()==1){
				return ds.getString(0,"name");
			}else {
				return "";
			}
		}


	}


}
