/*
 * Builds one page of the current user's outgoing inner mails for a grid. The constructor reads a
 * search key, the page number and a sort checked against a whitelist, then queries oa_mail_send
 * with paging and the filter from buildWhere plus an optional hadsend condition. It clamps the
 * page to the last one, fills display columns for delayed sending and the formatted date, and
 * produces the grid data script and the page navigation HTML.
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
import dalnerio.util.FF;

public class InnerMailDraftList {
	
	private User user ;
	private HttpServletRequest request ;
	
	public String key ;
	/**
	 * Base32 form of key, so a search can pass through page links; whichever of the two the
	 * request supplies, the other is derived from it.
	 */
	public String escapedKey ;
	
	public int PageNo = 1 ;
	public int PageCount = 1 ;
	public int CountPerPage = 20 ;
	
	public String dataScript = "";
	public int RowCount = 0;
	public int dbRowCount = 0;
	public String NavigateHTML ="" ;
	public ArrayList info ;
	
	public String orderBy = "emldate";
	public String orderType = "desc"; 
	
	public InnerMailDraftList( HttpServletRequest req , int hadsend ){
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		key = FF.GetStringFromRequest(req, "key" , "");
		escapedKey= FF.GetStringFromRequest(req, "escapedkey" , "");
		// A non-empty key wins; escapedKey is decoded only when key is absent.
		if( key.equals("")) {
			key = new String( Base32Coder.decode( escapedKey ) );
		}else{
			escapedKey = Base32Coder.encode(key.getBytes());
		}
		
		PageNo = FF.GetIntFromRequest(req, "page" , 1 );
		
		this.orderBy = FF.GetStringFromRequest(req, "orderby" , "oa_mail_send.emldate" );
		this.orderType= FF.GetStringFromRequest(req, "ordertype" , "desc"); 
		// only plain column names and sort directions may go into the order by clause
		if( this.orderBy == null || !this.orderBy.matches("[A-Za-z0-9_.]+") ) {
			this.orderBy = "oa_mail_send.emldate" ;
		}
		if( this.orderType == null || !( this.orderType.equalsIgnoreCase("asc") || this.orderType.equalsIgnoreCase("desc") ) ) {
			this.orderType = "desc" ;
		}
		
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql = "select  oa_mail_send.*  ,  ''  as s_delaysend  , '' as c_emldate   from oa_mail_send " +
					"   where  userid=" + user.getId() +  " and deleteflag=0  order by totopdate desc, hadsend asc,  "+orderBy +" " + orderType ;
			FF.log(sql);
		    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
		    // Skips (PageNo-1)*CountPerPage rows and fetches at most CountPerPage, so page 3 skips
		    // 40 rows and reads up to 20.
		    ds.ignoreTopRow((this.PageNo - 1) * this.CountPerPage);
		    ds.setOnceRetrieveCount(this.CountPerPage);
		    
		    String where = buildWhere( this.key) ;
		    // A hadsend of 0 or 1 adds an exact filter; any larger value lists both states.
		    if( hadsend <=1 ){
		    	where = FF.appendWhere(where, " hadsend="+hadsend , "and" );
		    }
		    FF.log(where);
		    ds.retrieve(where);
		    this.dbRowCount = ds.getDBRowCount();
		    
		    // Ceiling division by truncation: 41 rows give 40/20+1 = 3 pages, 40 rows give 2, and
		    // 0 rows give -1/20+1 = 1.
		    this.PageCount = ((this.dbRowCount - 1) / this.CountPerPage + 1);
		    
		    // A page past the end is clamped and the query is rerun with the new offset, so page 9
		    // of 3 rereads page 3.
		    if (this.PageNo > this.PageCount) {
		      this.PageNo = this.PageCount;
		      ds.ignoreTopRow((this.PageNo - 1) * this.CountPerPage);
		      ds.retrieve(where);
		    }
		    this.RowCount = ds.getRowCount();
		    
		    // s_delaysend and c_emldate are the blank columns added in the select; here they are
		    // filled with the delayed-send notice and the formatted date.
		    for( int i=0; i<ds.getRowCount(); i++ ){
		    	if( ds.getInt(i, "delaysend")==1 ){
		    		String t = ds.getString(i, "delaysendtime") +"日" 
		    				+ ds.getInt(i, "delaysendhour")  +"时"
		    				+ ds.getInt(i, "delaysendminute")  +"分" ; 
		    		ds.setValue(i, "s_delaysend", "&nbsp;&nbsp;<img src='image/SEND13-16.gif' align=absmiddle>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;邮件将在"+t+"被发送" ); 
		    	}
		    	ds.setValue(i, "c_emldate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, "emldate") ));
		    }
		    
		    ArrayList columnNameList = new ArrayList();
		    columnNameList.add("attachmentcount");
		    columnNameList.add("emltitle");
		    // Grid columns in display order; the delayed-send column appears only for hadsend 0.
		    if( hadsend == 0) {
		    	columnNameList.add("s_delaysend");
		    }
		    columnNameList.add("sendto");
		    columnNameList.add("emldate");
		    columnNameList.add("id");
		    
			this.info = ds.getData() ; 
		    this.dataScript = BillUtil.BuildDataScript(req, user.getUnit(), ds, "mygrid", null,  columnNameList , true );   
		    
			String func = "  gotopage " ; 
			NavigateHTML = FF.BuildPageNavigateHTML2(this.PageNo, this.CountPerPage, this.PageCount, func) ;
		} catch (Exception ex) { 
			FF.log( ex.getMessage()  );
		} finally {
		    dbf.ReleaseConnection(con);
		} 
	}
	
	/**
	 * Returns "" for a blank key, meaning no filter. Otherwise it splits the key into
	 * space-separated words and joins one condition per word with or. A word that converts to a
	 * Date matches emldate over that whole day up to 23:59:59, and any other word is matched with
	 * like against title, body and recipient.
	 */
	public static String buildWhere( String key ){
		key = key.trim();
		if( key.equals(""))
			return "" ;
		else{
			// The full-width space becomes an ASCII space, then runs of spaces are collapsed,
			// longest first, before tokenizing.
			key = key.replaceAll("　", " ");
			key = key.replaceAll("                ", " ");
			key = key.replaceAll("               ", " ");
			key = key.replaceAll("              ", " ");
			key = key.replaceAll("             ", " ");
			key = key.replaceAll("            ", " ");
			key = key.replaceAll("           ", " ");
			key = key.replaceAll("          ", " ");
			key = key.replaceAll("         ", " ");
			key = key.replaceAll("        ", " ");
			key = key.replaceAll("       ", " ");
			key = key.replaceAll("      ", " ");
			key = key.replaceAll("     ", " ");
			key = key.replaceAll("    ", " ");
			key = key.replaceAll("   ", " ");
			key = key.replaceAll("  ", " ");
			key = key.replaceAll(" ", " ");
			StringTokenizer stk = new StringTokenizer(key, " ");
			ArrayList keyList = new ArrayList();
			while (stk.hasMoreElements()) {
				String t = stk.nextToken().trim();
				if (t.equals("")) continue;
					keyList.add(t);
			}
			String where = "";
			for (int i = 0; i < keyList.size(); i++) {
				String k = (String)keyList.get(i);
			
				Date d = null;
				try{
					d = (Date) ObjectTool.ChangeType(k, "java.util.Date") ;
				}catch(Exception ex){
					d = null ;
				}
				
				if (d != null) {
					String sd = FF.Get_yyyyMMdd_Date(d);
					where = FF.appendWhere(where, " ( emldate>='"+ sd +"' and emldate<='"+sd+" 23:59:59' )", " or " );
				}else{
					// single quotes are doubled so the keyword stays inside the SQL literal
					String ek = k.replace("'", "''") ;
					where = FF.appendWhere(where, " ( emltitle like '%"+ek +"%'   or  emlbody like '%"+ek+"%'  or sendto  like '%"+ek+"%'  ) ", " or "  );
				}
			}
			return where ;
		}
	}
}
