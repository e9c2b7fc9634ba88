/*
 * Builds one page of the user's recycle bin, merging deleted received mails with deleted sent
 * mails and drafts. A UNION of the two sources, each narrowed by its own keyword filter, is
 * wrapped in a per-user database view that is dropped and recreated on every construction. The
 * view is then paged and ordered like the inbox list. Results are left in info, dataScript and
 * NavigateHTML, and any exception is only logged.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class InnerMailRecycleList {
    private User user;
    private HttpServletRequest request;
    public String key;
    public String escapedKey;
    public int PageNo=1;
    public int PageCount=1;
    /**
     * Unlike the inbox list, the page size is not read from the request and stays 20.
     */
    public int CountPerPage=20;
    public String dataScript="";
    public int RowCount=0;
    public int dbRowCount=0;
    public String NavigateHTML="";
 
     public ArrayList info  ;
    public String orderBy="oa_mail_send.emldate";// emldate
    public String orderType="desc";
    public InnerMailRecycleList(HttpServletRequest req){
        request=req;
        user=User.getUserFromRequest(req);
        key=FF.GetStringFromRequest(req,"key","");
        escapedKey=FF.GetStringFromRequest(req,"escapedkey","");
        if(key.equals("")){
            key=new String(Base32Coder.decode(escapedKey));
        }else{
            escapedKey= Base32Coder.encode(key.getBytes());
        }
        
        PageNo=FF.GetIntFromRequest(req,"page",1);
         
        // The default sort column rq is the view's name for the mail date.
        orderBy= FF.GetStringFromRequest(req, "orderby", "rq");
		orderType=FF.GetStringFromRequest(req, "ordertype", "desc");
		//排序字段和方向只允许安全的取值
		if (orderBy==null || !orderBy.matches("[A-Za-z0-9_.]+")) orderBy="rq";
		if (!"asc".equalsIgnoreCase(orderType)) orderType="desc";
        
 
  
	 
	   
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
		  con = dbf.getConnection();
        
          // First half of the union: deleted received mails, labelled with a fixed source text, a
          // view page, and a record key made from a table prefix plus the row id.
          String sql="select  oa_mail_receive.attachmentcount , oa_mail_receive.emltitle    ,   '收件箱'  as s_comfrom, oa_mail_send.emldate ,'innermail_new_view.jsp' as viewurl, "
             +DBFunction.dbf_plus(con," 'oa_mail_receive-'  ","  cast( oa_mail_receive.id as varchar(30)) ")
             +"  ,  oa_mail_receive.id , oa_mail_receive.isreceipt   from oa_mail_receive , "+
                "  news_user  ,  oa_mail_send  "+
                "  where  oa_mail_send.id= oa_mail_receive.mailid   and  oa_mail_receive.fromuser=news_user.id  and  oa_mail_receive.userid="+user.getId()+" and oa_mail_receive.deleteflag=1    ";

 
		    
		    String where;
			where=InnerMailReceiveList.buildWhere(key);
			// The keyword terms are joined with or, so the parentheses keep them from binding to
			// the surrounding and conditions.
			if(!where.equals("")) sql+=" and ("+where+") ";
        
			// Both selects yield eight columns in the same order. UNION also removes duplicate
			// rows.
			sql+="  union";
		  //发件箱及草稿数据
			sql+="  select   oa_mail_send.attachmentcount , oa_mail_send.emltitle,  "+
			"  case when hadsend=1 then '发件箱' else  '草稿'  end  , oa_mail_send.emldate ,'innermail_new_view_iw.jsp' as viewurl,"+
			DBFunction.dbf_plus(con,"  'oa_mail_send-'  ","  cast( oa_mail_send.id as varchar(30)) ") +
			"    , oa_mail_send.id , 0  from oa_mail_send   "+ 
            " where   userid="+user.getId()+" and deleteflag=1  ";
			
			where=InnerMailDraftList.buildWhere(key);
			if(!where.equals("")) sql+=" and ("+where+") ";

			// Each user gets their own view name, for example v_mail_57 for user 57, so concurrent
			// requests by the same user share one view.
			String vName="v_mail_"+user.getId();
			// The view's column list renames by position: the prefixed text key becomes id and the
			// numeric row id becomes recordid.
			sql="create view "+vName+" (  attachmentcount , emltitle , comfrom , rq ,viewurl,id , recordid , isreceipt ) as " +sql;

			FF.log(sql);
 
		    // Dropping first lets the following create succeed when the view already exists. The
		    // drop, create and select must run in this order.
		    FF.SafeExecute(con,"drop view  "+vName);
		    FF.SafeExecute(con,sql);
		        
		     
			//end 创建视图
		    
		       DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  "+vName+".*  , '' as s_senddate   from " +
                   vName+" order by  "+orderBy+" "+orderType) ;
               ds.ignoreTopRow((PageNo-1)*CountPerPage);
               ds.setOnceRetrieveCount(CountPerPage);
         
               ds.retrieve();
               dbRowCount=ds.getDBRowCount();
               // Same ceiling division as the inbox: at least 1 page, and an out-of-range page is
               // clamped before fetching again.
               PageCount=(dbRowCount-1)/CountPerPage+1;
               if(PageNo>PageCount){
                   PageNo=PageCount;
                   ds.ignoreTopRow((PageNo-1)*CountPerPage);
                   ds.retrieve();
               }
               RowCount=ds.getRowCount();
               for(int i=0;i<RowCount;i++){
                 // Fills the empty s_senddate slot from rq and escapes the title for HTML.
                 ds.setValue(i,"s_senddate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getDate(i,"rq")));
                 ds.setValue(i,"emltitle", escapeHtml(ds.getString(i,"emltitle")));
            
               }
		
   	        ArrayList columnNameList = new ArrayList(); columnNameList.add("attachmentcount");  columnNameList.add("emltitle");   columnNameList.add("comfrom");  columnNameList.add("rq");
			info =ds.getData();
	  	    dataScript = BillUtil.BuildDataScript(req, user.getUnit(), ds, "mygrid", null, columnNameList, true);
			String func="  gotopage ";
		    NavigateHTML=FF.BuildPageNavigateHTML2(PageNo,CountPerPage,PageCount,func);
 

		}catch(Exception e) {
			FF.log(e.getMessage());
		} finally {
 			dbf.ReleaseConnection(con);
		}  
    }
    /**
     * Same five-character entity escaping as the inbox list; null is passed through unchanged.
     */
    private static String escapeHtml(String s){
        if (s==null) return null;
        StringBuffer sb=new StringBuffer(s.length()+16);
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            switch(c){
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
    
 
     
}
