/*
 * Serves the logged-in user's internal mail as JSON: getMailCount returns per-folder totals, and
 * getMailList returns one page of rows for the inbox, outbox, draft or trash box. Both methods
 * take a pooled connection from DBF, find the user from the request, and release the connection in
 * finally. On any exception they set success to false, put the exception text in message, and
 * still return the object. Paging is cursor-like: the caller sends ignore (rows already shown),
 * the reply returns ignore plus the rows fetched, and nomore turns true once a page comes back
 * empty.
 */
package weixin;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.InnerMailDraftList;
import dalnerio.mail.jstl.InnerMailReceiveList;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class MyMail extends ZRPC{

	/**
	 * Replaces the five HTML-special characters with entities and turns null into an empty string,
	 * e.g. a<b&'c' becomes a&lt;b&amp;&#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Each counter is one count(*) query filtered by the current user id.
	 */
	public JSONObject getMailCount(JSONObject params) {
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int userid = user.getId();
			
			// inbox2 counts only unread, undeleted received mail, while inbox1 counts every
			// undeleted received mail, so inbox2 is never larger than inbox1.
			ret.put("inbox2", FF.GetIntFromSQL(con, " select count(*) from oa_mail_receive where userid="+userid+" and hadread=0 and  deleteflag=0"));
			ret.put("inbox1", FF.GetIntFromSQL(con, " select count(*) from oa_mail_receive  where userid="+userid+" and deleteflag=0"));
			ret.put("outbox", FF.GetIntFromSQL(con, " select count(*) from oa_mail_send where userid="+userid+" and hadsend=1  and deleteflag=0"));
			ret.put("draft", FF.GetIntFromSQL(con, " select count(*) from oa_mail_send where userid="+userid+" and hadsend=0  and deleteflag=0"));
			// Trash sums deleted rows from both tables, e.g. 3 deleted received mails plus 2
			// deleted sent or draft mails gives 5.
			ret.put("trash", FF.GetIntFromSQL(con, " select count(*) from oa_mail_receive where userid="+userid+"    and deleteflag=1")
							+
							FF.GetIntFromSQL(con, " select count(*) from oa_mail_send where userid="+userid+"    and deleteflag=1")
					);
			
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}		
	}	
	
	public JSONObject getMailList(JSONObject params) {
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		JSONArray ja=new JSONArray();
		ret.put("items", ja);
		try {
			con = dbf.getConnection();
			
			// ignore has no default, unlike once, which falls back to a page size of 10.
			int ignore = params.getInt("ignore");
			int once = params.getInt("once", 10);
			int userid = user.getId();
			
			String box = params.getString("box","");
			String key = params.getString("key","");
			String where="";
			if(!key.equals("")){
				// quotes are doubled so the search text stays inside the SQL literal
				where=FF.appendWhere(where, "oa_mail_receive.emltitle like '%"+key.replace("'", "''")+"%'", "and");
			}
			// Before listing, received rows not yet processed are stamped as received.
			if(box.equals("inbox")){

				//# 如果hadreceive==0说明没有处理
				DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mail_receive where userid="+user.getId()+" and hadreceive=0");
				ds.retrieve();
				
				// Lets ds.update write the changed values back to oa_mail_receive, keyed by id.
				ds.setUpdateProperty("oa_mail_receive", "id", "*|~id", "id");
				
				Date now=new Date();
				// Every stamped row gets the same receivetime, and hadreceive becomes 1, so later
				// calls find nothing left to stamp.
				for(int i=0;i<ds.getRowCount();++i){
					ds.setValue(i, "hadreceive", 1.0);
					ds.setValue(i, "receivetime", now);
				}
				ds.update(true);
			

				String orderBy=FF.GetStringFromRequest(request, "orderby", "oa_mail_send.emldate");
				String orderType=FF.GetStringFromRequest(request, "ordertype", "desc");
				// only plain column names and sort words may reach the order by clause
				if(orderBy==null || !orderBy.matches("[\\w.]+")){
					orderBy="oa_mail_send.emldate";
				}
				if(orderType==null || !orderType.matches("\\w+")){
					orderType="desc";
				}
				
				// Pinned mail comes first (totopdate desc), then unread before read (hadread asc),
				// then the caller's sort column and direction.
				String sql = InnerMailReceiveList.buildSQL(con, user)+
						"   order by  oa_mail_receive.totopdate desc, oa_mail_receive.hadread asc, "+orderBy+" "+orderType;
				  
				ds = DataStoreFactory.newDataStore(con, sql);
				ds.ignoreTopRow(ignore);
				ds.setOnceRetrieveCount(once);
				// The key filter is applied here, and n counts the rows fetched for this page.
				int n=ds.retrieve(where);
				

				for(int i=0;i<ds.getRowCount();++i){
					// The title is escaped before the bold tags are added, so only the markup
					// added here reaches the page as HTML.
					String title = escapeHtml(ds.getString(i, "emltitle"));
					ds.setValue(i, "emltitle", title);
					// An unread row gets a new-mail icon, a red marker and a bold title.
					if(ds.getInt(i, "hadread")==0){
						ds.setValue(i, "s_hadread", "<img src='image/littleball.gif'  title='尚未阅读的新邮件' align=absmiddle>");
						ds.setValue(i, "s_hadread2", "[<font color=red>新</font>]");
						ds.setValue(i, "emltitle", "<b>"+title+"</b>");			
					}
					
					// s_type is cleared first and is only given the receipt icon when isreceipt is
					// 1.
					ds.setValue(i, "s_type", "");
					
					if(ds.getInt(i, "isreceipt")==1){
						ds.setValue(i, "s_type", "<img src='image/button1.gif' align=absmiddle>");							
					}								
					

					ds.setValue(i, "s_senddate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getDate(i, "emldate"))  );
					ds.setValue(i, "s_senddate_short", FF.Get_MMdd_HHmm_FormatedDate(ds.getDate(i, "emldate"))  );	

					JSONObject info=ds.getJSON(i, true);
					info.put("sender_user_image", MyselfInfo.getImg(request, userid));
					ja.put(info);
				}
				// ph is a fresh GUID on every reply.
				ret.put("ph", DataStoreFactory.newGUID());
				ret.put("ignore", ignore+n);
				ret.put("nomore", (n==0));

				ret.put("noExpertLink", false);

			}

			if(box.equals("outbox")||box.equals("draft")){
				//发件箱只取已发送的邮件，草稿箱只取未发送的
				String orderBy="oa_mail_send.emldate";
				String orderType="desc";
				// The query only limits the rows to this user's undeleted mail, and the sent or
				// unsent condition is added through where.
				String sql="select  oa_mail_send.*  ,  ''  as s_delaysend  , '' as c_emldate   from oa_mail_send   "+(" where  userid="+user.getId())+
							" and deleteflag=0  order by totopdate desc, hadsend asc,  "+orderBy+" "+orderType;
				DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
				// Drafts use isnull(hadsend,0)=0, so a row whose hadsend is null also counts as
				// unsent.
				if(box.equals("outbox")){
					where=FF.appendWhere(where, " oa_mail_send.hadsend=1", "and");
				}else{
					where=FF.appendWhere(where, " isnull(oa_mail_send.hadsend,0)=0", "and");
				}
				ds.ignoreTopRow(ignore);
				ds.setOnceRetrieveCount(once);
				int n=ds.retrieve(where);
				

				for(int i=0;i<ds.getRowCount();++i){
					if(ds.getInt(i, "delaysend")==1){
						// The delay text is not zero-padded, e.g. hour 9 and minute 5 give "9时5分".
						String t = ds.getString(i, "delaysendtime")+"日"+ds.getInt(i, "delaysendhour")+"时"+ds.getInt(i, "delaysendminute")+"分";
						ds.setValue(i, "s_delaysend", "&nbsp;&nbsp;<img src='image/SEND13-16.gif' align=absmiddle>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;邮件将在"+t+"被发送");
					}
					ds.setValue(i, "c_emldate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, "emldate")));

					JSONObject info=ds.getJSON(i, true);
					ja.put(info);
				}

				ret.put("ph", DataStoreFactory.newGUID());
				ret.put("ignore", ignore+n);
				ret.put("nomore", (n==0));

				ret.put("noExpertLink", false);

			}
			
			if(box.equals("trash")){

				// The first half of the union lists deleted received mail, joined to its send row
				// for the date and to news_user for the sender.
				String sql="select  oa_mail_receive.attachmentcount , oa_mail_receive.emltitle    "	
						+",   '收件箱'  as s_comfrom, oa_mail_send.emldate ,"
					+"'innermail_new_view.jsp' as viewurl, "+DBFunction.dbf_plus(con, " 'oa_mail_receive-'  ","  cast( oa_mail_receive.id as varchar(30)) ")
					+"  ,  "
					+"oa_mail_receive.id , oa_mail_receive.isreceipt   "
					+ "from oa_mail_receive , "
					+ "  news_user  ,  oa_mail_send  "
					+ "  where  oa_mail_send.id= oa_mail_receive.mailid   and  oa_mail_receive.fromuser=news_user.id  "
					+"and  oa_mail_receive.userid="+user.getId()+" and oa_mail_receive.deleteflag=1    ";		
				
				
				where=InnerMailReceiveList.buildWhere(key);
				if(!where.equals("")){
					sql+=" and ("+where+") ";
				}				
				
				// The second half lists deleted sent mail and drafts, labelled by hadsend, with
				// isreceipt fixed at 0 so both halves have the same columns.
				sql+=" "
					+" union "
					+" select   oa_mail_send.attachmentcount , oa_mail_send.emltitle,  "
					+"  case when hadsend=1 then '发件箱' else  '草稿'  end  , oa_mail_send.emldate ,"
					+"'innermail_new_view_iw.jsp' as viewurl,"
					+""+DBFunction.dbf_plus(con, "  'oa_mail_send-'  ","  cast( oa_mail_send.id as varchar(30)) ")+
					  "    , oa_mail_send.id , 0  from oa_mail_send   "

					+ " where   userid="+user.getId()+" and deleteflag=1  ";				
				
				where = InnerMailDraftList.buildWhere(key);
				if(!where.equals("")){
					sql+=" and ("+where+") ";
				}				
				
				// Each user gets a separate view name, and the view is rebuilt on every call so
				// that it carries the current search filter.
				String vName ="v_mail_"+user.getId();

				// The column list renames the fields: the prefixed key becomes id, the numeric id
				// becomes recordid, and emldate becomes rq.
				sql="create view "+vName+" (  attachmentcount , emltitle , comfrom , rq ,viewurl,id , recordid , isreceipt ) as "+sql;
				FF.log(sql);
				// The old view is dropped first, since create view fails if a view with that name
				// already exists.
				FF.SafeExecute(con, "drop view  "+vName);
				FF.SafeExecute(con,	 sql );
				
				String orderBy="rq";
				String orderType="desc";
				// The trash page is sorted newest first on rq, with ds paging it like the other
				// boxes.
				DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  "+vName+".*  , '' as s_senddate   from "+vName+" order by  "+orderBy+" "+orderType);
				ds.ignoreTopRow(ignore);
				ds.setOnceRetrieveCount(once);
				int n=ds.retrieve(where);
				

				for(int i=0;i<ds.getRowCount();++i){
					ds.setValue(i, "s_senddate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getDate(i, "rq"))  );		
					JSONObject info=ds.getJSON(i, true);
					ja.put(info);
				}
				ret.put("ph", DataStoreFactory.newGUID());
				ret.put("ignore", ignore+n);
				ret.put("nomore", (n==0));

				ret.put("noExpertLink", false);
				
				return ret;
			}
			
			// Any box value other than the four handled above returns success with an empty items
			// array.
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}		
	}	
}
