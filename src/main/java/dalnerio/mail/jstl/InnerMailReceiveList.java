/*
 * Builds one page of the current user's inbox from request parameters and exposes the result
 * through public fields read after construction. The constructor first stamps every
 * not-yet-received row for the user as received. It then runs the joined query from buildSQL,
 * narrowed by the keyword filter from buildWhere, and pages and orders it. Each row is decorated
 * with escaped titles, unread markers and formatted dates before the grid script and page
 * navigation are built. The static buildSQL and buildWhere are also called from other mail lists.
 * Any exception is only logged, so fields keep whatever values were already set.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class InnerMailReceiveList {
    private User user;
    private HttpServletRequest request;
    /**
     * key is the plain search text and escapedKey its Base32 form; the constructor fills whichever
     * one the request lacks.
     */
    public String key;
    public String escapedKey;
    public int PageNo=1;
    public int PageCount=1;
    public int CountPerPage=20;
    public String dataScript="";
    public int RowCount=0;
    public int dbRowCount=0;
    public String NavigateHTML="";
    /**
     * 1 restricts the list to unread mails (hadread=0); any other value shows all.
     */
    public int onlyNewMail=0;
    public ArrayList info  ;
    public String orderBy="oa_mail_send.emldate";// emldate
    public String orderType="desc";
    public InnerMailReceiveList(HttpServletRequest req){
        request=req;
        user=User.getUserFromRequest(req);
        key=FF.GetStringFromRequest(req,"key","");
        escapedKey=FF.GetStringFromRequest(req,"escapedkey","");
        // With no plain key, the Base32 parameter is decoded; otherwise the key is re-encoded with
        // the platform default charset so both fields describe the same text.
        if(key.equals("")){
            key=new String(Base32Coder.decode(escapedKey));
        }else{
            escapedKey= Base32Coder.encode(key.getBytes());
        }
        
        PageNo=FF.GetIntFromRequest(req,"page",1);
        CountPerPage=FF.GetIntFromRequest(req,"countperpage",CountPerPage);
        onlyNewMail=FF.GetIntFromRequest(req,"onlynewmail",0);
        orderBy= FF.GetStringFromRequest(req, "orderby", "oa_mail_send.emldate");
		orderType=FF.GetStringFromRequest(req, "ordertype", "desc");
		//排序字段和方向只允许安全的取值
		if (orderBy==null || !orderBy.matches("[A-Za-z0-9_.]+")) orderBy="oa_mail_send.emldate";
		if (!"asc".equalsIgnoreCase(orderType)) orderType="desc";
        
 
        //执行查询时先把未读取的邮件标志
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
		  con = dbf.getConnection();
       

		  //先把新邮件标志
 
		  DataStore_2 ds=DataStoreFactory.newDataStore(con,
								   "select * from oa_mail_receive where userid="+user.getId()+" and hadreceive=0");
		  ds.retrieve();
		  // Updates go to oa_mail_receive keyed by id, so update(true) writes the changed
		  // hadreceive and receivetime back for every retrieved row, all with the same timestamp.
		  ds.setUpdateProperty("oa_mail_receive", "id", "*|~id", "id");
		  Date now=new Date();
		  for(int i=0;i<ds.getRowCount();i++){
   		   	 ds.setValue(i,"hadreceive",1.0D);
   		   	 ds.setValue(i,"receivetime",now);
   		  }
 		  ds.update(true);
          //end

		  String sql=buildSQL(con,user)+"   order by  oa_mail_receive.totopdate desc, oa_mail_receive.hadread asc, "+orderBy+" "+orderType;
 
          ds=DataStoreFactory.newDataStore(con,sql);
          // Skips the rows of earlier pages; page 3 at 20 per page skips 40 rows and fetches at
          // most 20.
          ds.ignoreTopRow((PageNo-1)*CountPerPage);
          ds.setOnceRetrieveCount(CountPerPage);
  
		  String where=buildWhere(key);
		  // The unread condition is ANDed onto the whole keyword clause, whose terms are
		  // themselves joined with or.
		  if (onlyNewMail==1) where=FF.appendWhere(where," hadread=0","and");

          FF.log(where);
		  ds.retrieve(where);
          dbRowCount=ds.getDBRowCount();
		 
		  // Ceiling division: 45 rows at 20 per page gives 44/20+1 = 3 pages, and 0 rows gives
		  // -1/20+1 = 1 page, so PageCount is at least 1.
		  PageCount=(dbRowCount-1)/CountPerPage+1;
		  // A page past the end is pulled back to the last page and the data is fetched again with
		  // the new offset.
		  if(PageNo>PageCount){
			  PageNo=PageCount;
			  ds.ignoreTopRow((PageNo-1)*CountPerPage);
			  ds.retrieve(where);
		  }
		  
		   RowCount=ds.getRowCount();
			// Only these columns are handed to BuildDataScript for the grid.
			ArrayList columnNameList = new ArrayList(); columnNameList.add("attachmentcount");  columnNameList.add("emltitle");   columnNameList.add("fromusername");  columnNameList.add("s_senddate");
		   columnNameList.add("receivetime");   columnNameList.add("id");
		   for(int i=0;i<ds.getRowCount();i++){
			   // The title is escaped before the bold tags are added, so the only markup in
			   // emltitle is what this loop inserts.
			   ds.setValue(i,"emltitle",escapeHtml(ds.getString(i,"emltitle")));
			   if (ds.getInt(i,"hadread")==0) {
				   ds.setValue(i,"s_hadread","<img src='image/littleball.gif'  title='尚未阅读的新邮件' align=absmiddle>");
				   ds.setValue(i,"s_hadread2","[<font color=red>新</font>]");
				   ds.setValue(i,"emltitle","<b>"+ds.getString(i,"emltitle")+"</b>");
			   } 
			   ds.setValue(i,"s_type","");
			   if (ds.getInt(i,"isreceipt")==1 ){
                ds.setValue(i,"s_type","<img src='image/button1.gif' align=absmiddle>");
			   }
			   // The placeholder columns from buildSQL receive the long and short forms of the
			   // send date.
			   ds.setValue(i,"s_senddate",FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getDate(i,"emldate")));
			   ds.setValue(i,"s_senddate_short",FF.Get_MMdd_HHmm_FormatedDate(ds.getDate(i,"emldate")));

		   }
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
    public static String buildSQL(Connection con,User user){
        return buildSQL(con,user.getId());
    }
    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null is
     * passed through unchanged.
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
    /**
     * Returns the base query without ORDER BY: it joins receive, user and send rows for one user
     * and excludes deleted ones. The empty-string columns reserve slots that the caller fills per
     * row. On SQL Server, READPAST makes the read skip rows locked by other transactions.
     */
    public static String buildSQL(Connection con,int userid){
        String WITH_READPAST="";
        if (DBFunction.isSqlServer(con)){
            WITH_READPAST=" WITH(READPAST) ";
        }
         
		    String sql =
                "select  oa_mail_receive.*  , ''  as s_hadread,''  as s_hadread2, '' as  s_type ,  news_user.showname   as fromusername , oa_mail_send.emldate , ''  as s_senddate ,''  as s_senddate_short from oa_mail_receive "+WITH_READPAST+"  , "+
                "  news_user  ,  oa_mail_send  "+
                "  where  oa_mail_send.id= oa_mail_receive.mailid   and  oa_mail_receive.fromuser=news_user.id  and  oa_mail_receive.userid="+userid+" and oa_mail_receive.deleteflag=0  ";
   
      return sql;
    }
    /**
     * Splits the key on whitespace and turns each token into a condition, joining the conditions
     * with or. "budget plan" yields two LIKE groups, one per word. A blank key returns an empty
     * string so callers can skip the filter.
     */
    public static String buildWhere(String key){
        

		key=key.trim();
		if (key.equals("")) {
			 return "" ; 
		}

		 //替换所有的空白
         key=FF.removeMoreSpace(key);
		
		StringTokenizer stk = new StringTokenizer(key, " ");
		ArrayList keyList = new ArrayList();
		while (stk.hasMoreElements()) {
			String t = stk.nextToken().trim();
			if (t.equals("")) {
				continue;
			}
			keyList.add(t);
		}
		
 
		String where="";
		for(int i=0;i<keyList.size();i++){
				String k=(String)keyList.get(i);
				java.util.Date d=null;
				try {
					// Any token that ObjectTool can convert to a date becomes a date condition; a
					// failed conversion falls through to the text search.
					d = (java.util.Date)ObjectTool.ChangeType(k,"java.util.Date");
				} catch (Exception e) { 
					d=null;
				}
				if (d!=null){
					// The date condition spans the whole calendar day, from the date itself up to
					// 23:59:59.
					String sd=FF.Get_yyyyMMdd_Date(d);
					where=FF.appendWhere(where," ( oa_mail_send.emldate>='"+sd+"' and oa_mail_send.emldate<='"+sd+" 23:59:59' )"," or ");
					 
				}else{
					//转义单引号
					k=k.replace("'","''");
					where=FF.appendWhere(where," ( oa_mail_send.emltitle like '%"+k+"%'  " +
							" or  oa_mail_send.emlbody like '%"+k+"%'   "+
							" or news_user.showname  like '%"+k+"%'   "+
							" or news_user.name  like '%"+k+"%' " +  
							" ) "," or ");
				}
		}
		return where;
		
    }
}
