/*
 * Builds one page of a bill list grid from request parameters. It reads the bill's flags from
 * oa_bill and loads column and table configuration from the template's flow-definition directory
 * through BillUtil. It turns that configuration into comma-separated strings (labels, widths,
 * alignments, sort types, colors) and a data script for a client grid named "mygrid". The rows are
 * read over a second connection named by the table config's "connection" value. Their where clause
 * combines the encoded condition parameter, the search key or smart query, the user's visibility
 * rule and an optional billtype. Both connections are released in finally, and any exception is
 * logged and ends the build early.
 */
package dalnerio.code.jstl;

import IM.util.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.bill.rpc.BillManage;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class CodeListGridHTMLBuild
{
 private User user; 
 private HttpServletRequest request;
 public int tableID;
 public String billName;
 public String tableName;  
 
 public String billType;
 public String billTypeName="";
 public String columns="";
 public String dsn="";
 
 public String key; 
 public String condition="";
 public int templateid=0;
 public int PageNo=1;
 public int PageCount=1;
 /**
  * Rows per page. It is used for the offset, the fetch limit and the page count, and is not read
  * from the request.
  */
 public int CountPerPage=50;

 public String dataScript="";
 public int RowCount=0;
 /**
  * dbRowCount is the total number of matching rows from getDBRowCount, while RowCount is the
  * number of rows actually fetched for this page.
  */
 public int dbRowCount=0;
 public String smartQuery="";
 public String smartQueryTip="";
 public String NavigateHTML="";
 
 public int   ColumnCount=0;
 public String columnLabels="";
 public String columnWidths="";
 public String columnAlighs="";
 public String columnEdits="";
 public String columnSorts="";
 public String columnColors="";
 public String errorInfo="";
 
 public boolean ViewPublic=false;
 public boolean EditPublic=false;
 public boolean DeletePublic=false;
 public boolean defaultToday=true;
	   
	public CodeListGridHTMLBuild(HttpServletRequest req,HttpServletResponse res)
	{		
		request=req;		
	    user=User.getUserFromRequest(request);
		tableID=FF.GetIntFromRequest(request,"tableid",0);
		billType=FF.GetStringFromRequest(request,"billtype","");
		key=FF.GetStringFromRequest(request,"key","");	
		PageNo=FF.GetIntFromRequest(request,"page",1);
		condition=FF.GetStringFromRequest(request,"condition","");	
		
		DBF dbf = DBF.getInstance();
		Connection con=null;
		Connection billCon=null;
		
		try
		{
	    con = dbf.getConnection();		
	    DataStore_2 ds=DataStoreFactory.newDataStore (con,"select  *    from oa_bill    where  id="+String.valueOf(tableID));
	    ds.retrieve();	   
	    this.billName=ds.getString(0,"name");	      	   
	    this.templateid=ds.getInt(0,"template_id");	        
	    this.ViewPublic=ds.getInt(0,"viewpublic")==1;
	    this.EditPublic=ds.getInt(0,"editpublic")==1;
	    this.DeletePublic=ds.getInt(0,"deletepublic")==1;
	    // An edit-public bill is treated as view-public too, so buildUserRight adds no owner
	    // filter for it.
	    if(this.EditPublic) ViewPublic=true;
	    this.defaultToday=ds.getInt(0,"defaulttoday")==1;    
		String path=FF.getFlowDefineDir(request,user.getUnit(),this.templateid); 
		
	    ArrayList columnNameList=new ArrayList();		    
	    HashMap colName2Element=new HashMap();
	    HashMap tableInfo=BillUtil.getColumnListAndTableInfo(path,con,colName2Element,columnNameList,"");
	    tableName=tableInfo.get("tablename").toString();    
	    this.smartQuery=tableInfo.get("smartquery").toString();
	    this.smartQueryTip=tableInfo.get("smartquerytip").toString();
	    
	    billTypeName="";
	    if(!this.billType.equals("")) 
	    {
	    	// The display name is looked up by the billtype string in the map from
	    	// FF.getBillTypeDDLBMap; a missing key leaves billTypeName null.
	    	HashMap map=FF.getBillTypeDDLBMap(request,res,path,this.tableName);
	    	this.billTypeName=(String)map.get(this.billType);
	    }
		
		  HashMap editStyleMap=BillUtil.getEditStyleConfig(path);
	        HashMap config = BillUtil.getConfig(path,tableName,columnNameList,editStyleMap);
	        
			ColumnCount=columnNameList.size(); 		
			StringBuffer sb=new StringBuffer(1024);
		    
			StringBuffer sbLabel=new StringBuffer(1024);
			StringBuffer sbWidth=new StringBuffer(1024);
			StringBuffer sbAlign=new StringBuffer(1024);
			StringBuffer sbEdit=new StringBuffer(1024);
			StringBuffer sbSort=new StringBuffer(1024);
			StringBuffer sbColor=new StringBuffer(1024);
			ArrayList errorList=new ArrayList();

			// Columns with no config element are skipped and reported in errorInfo. Only elements
			// named "column" go into the select list, but every configured column gets a label,
			// width, alignment, edit type and sort entry.
			for(int i=0;i<ColumnCount;i++)
			{				
				String col=(String)columnNameList.get(i);
				Element colE=(Element)colName2Element.get(col);
				if(colE==null)
				{
					this.errorInfo+="列表显示中指定的"+col+"不存在";
					FF.log("指定的"+col+"不存在");
					continue;
				}
				
				if(colE.getName().equals("column")) sb.append(col+",");
				
				sbLabel.append(colE.getAttributeValue("label",col));
				sbWidth.append(BillUtil.calculateWidth(colE));
				sbAlign.append(BillUtil.getAlign(col,config,BillUtil.autoAlign(colE)));
				sbEdit.append("ro");
				sbSort.append(BillUtil.autoSort(col,colE,config));	
		             
				// Background colors alternate by position in columnNameList: even indexes get
				// #f7f7f7, odd ones #ffffff.
				if(i%2==0) sbColor.append("#f7f7f7");
		           else    sbColor.append("#ffffff");
				if(i!=ColumnCount-1) {sbLabel.append(",");sbWidth.append(",");sbAlign.append(",");sbEdit.append(",");
		           sbSort.append(",");sbColor.append(",");}
		          }
			
		          columnLabels=sbLabel.toString();
		          columnWidths=sbWidth.toString();
		          columnAlighs=sbAlign.toString();
		          columnEdits=sbEdit.toString();
		          columnSorts=sbSort.toString();
		          columnColors=sbColor.toString();
		         
		          // Removes the trailing comma left by the loop. If no "column" element was
		          // appended, sb is empty, delete(-1,0) throws, and the catch ends the build.
		          sb.delete(sb.length()-1,sb.length());
		          
			  if(!columnNameList.contains("id"))
					 sb.append(",id ");
		          
		          // Each order-by entry is cut at its first space ("billdate desc" becomes
		          // "billdate"), and names not among the configured columns are appended to the
		          // select list. The split limit keeps trailing empty pieces, which the empty
		          // check skips.
		          String  orderBy=tableInfo.get("orderby").toString();
		          String[] orderByCols=orderBy.split(",",1000);
		          for(int oi=0;oi<orderByCols.length;oi++)
		          {
		        	String t=orderByCols[oi].trim();
	            	if(t.equals("")) continue;
	            	int p=t.indexOf(" ");
	            	if(p>0) t=t.substring(0,p).trim();
	            	// 如果配置文件里面不存在，就添加进去
	            	if(!columnNameList.contains(t))	            	
	            		sb.append(","+t);
		          }	
		          
	         this.columns=sb.toString();	
	         String sql=" select  "+this.columns+" from "+this.tableName;	
	         FF.log("单据列表："+sql);
	         BillManage.checkTableIndexAndUpgrade(con, this.tableName);
	         //换到 利用工作流的con
	        
	        this.dsn=tableInfo.get("connection").toString(); 
	        String primarykey=tableInfo.get("primarykey").toString(); 
	        // Bill rows are read through the connection for the configured dsn, converting from
	        // "charset" to "tocharset", while con stays in use for the oa_bill and configuration
	        // lookups.
	        billCon=dbf.getConnection(this.dsn); 
	        String sC=tableInfo.get("charset").toString(); 
	        String tC=tableInfo.get("tocharset").toString(); 	  
	        
	        int timeout=DBF.getConnectMaximumActiveTime("");        
	        ds=DataStoreFactory.newDataStore (billCon,sql+" order by "+orderBy,sC,tC,timeout); 
	        
	        // When the data store has no property for needexport, the column is added to the bill
	        // table and its null values are set to 1.
	        if(ds.getColumnProperty("needexport")==null)
	      	 {
	      		 FF.SafeExecute(billCon,"alter table "+this.tableName+" add needexport int null");
	      		 FF.SafeExecute(billCon,"update  "+this.tableName+"   set  needexport =1 where  needexport is  null");
	      	 }
	        
	        LoadFlowFormConfig.createComputer(ds,(Element)tableInfo.get("table-element"));
	        
	        // Skips the rows before the requested page and fetches at most CountPerPage; page 3 at
	        // 50 per page skips 100 rows.
	        ds.ignoreTopRow((PageNo-1)*CountPerPage);
	        ds.setOnceRetrieveCount(CountPerPage);
	        
	        // Filters are combined in a fixed order. buildWhere receives the where built from the
	        // condition so far, so a non-empty condition suppresses its default-today and date-key
	        // filters.
	        String where="";
	        where=FF.appendWhere(where,buildCondition(ds,this.condition),"and");
	        where=FF.appendWhere(where,buildWhere(this.key,this.smartQuery,where,this.defaultToday),"and");
		      where=FF.appendWhere(where,buildUserRight(con,user),"and");  
		      
		      // -999999 marks an absent billtype parameter; only a present one adds a billtype
		      // equality filter.
		      int billtype=FF.GetIntFromRequest(request,"billtype",-999999); 
			      if(billtype!=-999999)			      	
			        where=FF.appendWhere(where," billtype="+billtype,"and");  
		      
	        ds.retrieve(where);
	        this.dbRowCount=ds.getDBRowCount();
	 		  // Integer division gives the page count. For example, 120 rows gives 119/50+1 = 3
	 		  // pages, and 0 rows gives -1/50+1 = 1 because division truncates toward zero. A
	 		  // request past the last page is clamped and fetched again with the new offset.
	 		  this.PageCount=(this.dbRowCount-1)/this.CountPerPage+1;		
	 		  if(this.PageNo>this.PageCount) 
	 		  {
	 			  this.PageNo=this.PageCount;
	 			  ds.ignoreTopRow((PageNo-1)*CountPerPage);
	 			  ds.retrieve(where);
	 		  }
	 		  this.RowCount=ds.getRowCount();	 	
	        dataScript=BillUtil.BuildDataScript(req,user.getUnit(),ds,"mygrid",config,columnNameList,true);
	 		  String func="  gotopage ";	  
	 		  this.NavigateHTML=FF.BuildPageNavigateHTML2(this.PageNo,this.CountPerPage,this.PageCount,func);                        
		} 
		catch (Exception e) { FF.log(e.getMessage());}
		finally { dbf.ReleaseConnection(con);dbf.ReleaseConnection(billCon); }
		}
	
	
	/**
	 * Returns no filter for role 1 or for view-public bills. Otherwise it limits rows to the
	 * user's own and to those of users in groups where oa_group_master lists this user.
	 */
	String buildUserRight(Connection con,User user)
	{		
		  if(user.getRole()==1) return "";   		  
		  if(this.ViewPublic) return "";
		  int userid=user.getId();	
		  StringBuffer sb=new StringBuffer();
		  sb.append(" (  userid= " + userid + "   or  userid in ( select  a.userid    from  oa_group_user a ,   oa_group_master b ");
		  sb.append("  where a.groupid= b.group_id and b.user_id="+userid + ") ) ");		
		  return sb.toString();
	}
	
	
	
	
	
	
	/**
	 * Handles three cases. An empty key gives a billdate >= today filter, but only when no other
	 * filter exists and defaultToday is set. Without a smart query, and with no existing filter, a
	 * key that ObjectTool.ChangeType turns into a Date gives a billdate filter; a key that fails
	 * conversion gives a billno match, using LIKE when it contains %. With a smart query, the key
	 * is split into words that fill its placeholders.
	 */
	String buildWhere(String key,String smartQuery,String existsWhere,boolean defaultToday)
	{
		key=key.trim();
		smartQuery=smartQuery.trim();
		if(key.equals(""))
		{
			if(existsWhere.equals("")&&defaultToday)
			{
			 Date d=new Date(); String t=FF.Get_yyyyMMdd_Date(d);
			 return " billdate>='"+t+"'";
			}
			return "";
		}
		if(smartQuery.equals(""))
		{ 
			try
			{			
			   if(!existsWhere.equals("")) return "";
			 
				Date d=(Date)ObjectTool.ChangeType(key,"java.util.Date");			
				String t=FF.Get_yyyyMMdd_Date(d);
				return " billdate >='"+t+"' ";
			}
			catch(Exception e)
			{
				// quotes are doubled so the key stays inside the SQL literal
				String safeKey=key.replace("'","''");
				if(safeKey.indexOf("%")>=0) return " billno like '"+safeKey+"' ";
				else return "billno = '"+safeKey+"'";
			}			
		}
				
		// Normalizes separators before tokenizing: the ideographic space becomes an ASCII space
		// and runs of spaces are shortened, so the tokenizer splits on single spaces.
		key=key.replaceAll("　"," ");
		key=key.replaceAll("                "," ");
		key=key.replaceAll("               "," ");
		key=key.replaceAll("              "," ");
		key=key.replaceAll("             "," ");
		key=key.replaceAll("            "," ");
		key=key.replaceAll("           "," ");
		key=key.replaceAll("          "," ");
		key=key.replaceAll("         "," ");
		key=key.replaceAll("        "," ");
		key=key.replaceAll("       "," ");
		key=key.replaceAll("      "," ");
		key=key.replaceAll("     "," ");
		key=key.replaceAll("    "," ");
		key=key.replaceAll("   "," ");
		key=key.replaceAll("  "," ");
		key=key.replaceAll(" "," ");
		StringTokenizer stk=new StringTokenizer(key," ");
		ArrayList keyList=new ArrayList();
		while(stk.hasMoreElements())
		{
			String t=stk.nextToken().trim();
			if(t.equals("")) continue;
			// Quotes in each word are doubled, as in the billno case, before the word is placed
			// into the query.
			keyList.add(t.replace("'","''"));		
		}
		
		// Fills placeholders by position. For words [a, b, c], "@@@1" becomes a and "@@@2" becomes
		// b. Then every remaining "@@@", including the start of an unfilled "@@@3", becomes a.
		for(int i=1;i<keyList.size();i++)
			  smartQuery=smartQuery.replaceAll("@@@"+i,(String)keyList.get(i-1));
		
		smartQuery=smartQuery.replaceAll("@@@",(String)keyList.get(0));
		return smartQuery;
	}
	
	/**
	 * Unescapes the condition and reads rowcount rows of r{i}c0..c3 (column, operator, value,
	 * logic). Each row is turned into SQL by ds.assembleRetrieve and joined using the previous
	 * row's logic, so the first row joins with "and" and a row's c3 decides how the next row
	 * attaches. A condition without rowcount yields "".
	 */
	String buildCondition(DataStore_2 ds,String condition)
	{
		String where="";
		condition=Escape.unescape(condition);
		ZDataParser zdp=new ZDataParser(condition);
		int count=zdp.get("rowcount",0);
		String priorLogic="and";
		for(int i=0;i<count;i++)
		{
			String col=zdp.get("r"+i+"c0","");
    		String op=zdp.get("r"+i+"c1","");
    		String value=zdp.get("r"+i+"c2","");
    		String logic=zdp.get("r"+i+"c3","");
    		String w=ds.assembleRetrieve(col,op,value);
    		where=FF.appendWhere(where,w,priorLogic);
    		priorLogic=logic;
		}
		return where;
	}
	 
}
