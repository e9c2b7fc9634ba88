/*
 * Builds one page of a bill list for a JSP view, leaving the results in public fields. The
 * constructor reads the request parameters and loads the bill's row from oa_bill. It then reads
 * the form configuration to build the column display strings and the select list, and queries the
 * bill table over a second connection, one page at a time. The WHERE clause joins the output of
 * buildCondition, buildWhere and buildUserRight with "and". Exceptions are only logged, so fields
 * keep whatever values they had reached, and both connections are released in finally.
 */
package dalnerio.bill.jstl;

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

public class BillList {

	private User user;
	private HttpServletRequest request;
	
	public int billID;
	public String billName;
	public String tableName;
	public String billType;
	public String billTypeName = ""; //查询条件一下单据类型
	public String columns = "";
	
	public String dsn = "";
	
	public String key;
	public String condition = "";
	
	public int templateid = 0;
	
	/**
	 * PageNo counts from 1 and CountPerPage is fixed at 50; PageCount is recomputed after the
	 * query.
	 */
	public int PageNo = 1;
	public int PageCount = 1;
	public int CountPerPage = 50;
	public String dataScript = "";
	public int 	RowCount = 0;
	/**
	 * dbRowCount is the number of rows matching the WHERE in the database, while RowCount is the
	 * number of rows loaded for the current page.
	 */
	public int 	dbRowCount = 0;
	public String smartQuery = "";
	public String smartQueryTip = "";
	public String NavigateHTML = "";
	
	public int ColumnCount = 0;
	public String columnLabels = "";
	public String columnWidths = "";
	public String columnAlighs = "";
	public String columnEdits = "";
	public String columnSorts = "";
	public String columnColors = "";
	
	public String errorInfo = "";
	
	public boolean ViewPublic=false;
	public boolean EditPublic=false;
	public boolean DeletePublic=false;
	
	public boolean defaultToday=true; //默认显示当天
	
	@SuppressWarnings("unchecked")
	public BillList(HttpServletRequest req, HttpServletResponse res)
	{
		request = req;
		user = User.getUserFromRequest(req);
		
		billID = FF.GetIntFromRequest(req,"id",0);
		billType = FF.GetStringFromRequest(req,"billtype","");
		key = FF.GetStringFromRequest(req,"key","");
		
		PageNo = FF.GetIntFromRequest(req,"page",1);
		condition = FF.GetStringFromRequest(req,"condition","");
		
		DBF dbf = DBF.getInstance();
		
		Connection con = null;
		Connection billCon = null;
		try
		{
			con = dbf.getConnection();
		
			// Only row 0 of the result is read, so the values for the bill come from the first
			// matching oa_bill row.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *    from oa_bill    where  id="+String.valueOf(billID));
			ds.retrieve();
			
			billName = ds.getString(0,"name");
			templateid = ds.getInt(0,"template_id");
			
			// A flag is set only when its column equals 1; ViewPublic is then also forced on
			// whenever EditPublic is set.
			ViewPublic = ds.getInt(0, "viewpublic")==1;
			EditPublic = ds.getInt(0, "editpublic")==1;
			DeletePublic = ds.getInt(0, "deletepublic")==1;
			//编辑时必然查看
			if (EditPublic)
				ViewPublic = true;
			
			defaultToday = ds.getInt(0,"defaulttoday")==1;
			
			// Every configuration read below (columns, edit styles, scripts, bill types) uses this
			// flow definition directory.
			String path = FF.getFlowDefineDir(request, user.getUnit(), templateid);
			
			//1: 从配置文件得到要显示的字段列表			
			ArrayList columnNameList = new ArrayList();
			HashMap colName2Element = new HashMap();
			
			HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path,con,colName2Element, columnNameList,"");
			tableName  = tableInfo.get("tablename").toString();
			
			smartQuery  = tableInfo.get("smartquery").toString();
			smartQueryTip  = tableInfo.get("smartquerytip").toString();
			
			billTypeName = "";
			if (!billType.equals(""))
			{
				HashMap map = FF.getBillTypeDDLBMap(request, res, path, tableName);
				billTypeName = (String)map.get(billType);
			}
			
			//2. 从配置文件得到相关显示风格，即有的列需要下拉选择
			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);
			//3. 从配置文件得到处理脚本列表
			HashMap config = BillUtil.getConfig(path, tableName, columnNameList, editStyleMap);
			
			//4 组装相关的要显示的工作表列名，标题，宽度等
			ColumnCount = columnNameList.size();
			
			StringBuffer sb = new StringBuffer(1024);
			StringBuffer sbLabel = new StringBuffer(1024);
			StringBuffer sbWidth = new StringBuffer(1024);
			StringBuffer sbAlign = new StringBuffer(1024);
			StringBuffer sbEdit = new StringBuffer(1024);
			StringBuffer sbSort = new StringBuffer(1024);		
			StringBuffer sbColor = new StringBuffer(1024);
			
			ArrayList removeList = new ArrayList();
			//配置中指定但实际字段中不存在的列只记录错误，不参与显示
			for (int i = 0; i < ColumnCount; i++)
			{
				String col = (String)columnNameList.get(i);
				Element colE = (Element)colName2Element.get(col);
				// A configured column with no matching element adds a message to errorInfo and
				// gets no label, width or other entry.
				if (colE == null)
				{
					errorInfo += "列表显示中指定的"+col+"不存在";
					FF.log("指定的"+col+"不存在");
				}
				else
				{					
					// Only elements named "column" go into the select list; other elements still
					// get a label, width, alignment, sort and color.
					if (colE.getName().equals("column"))
						sb.append(col).append(",");
					
					sbLabel.append(colE.getAttributeValue("label",col));
					sbWidth.append(BillUtil.calculateWidth(colE));
					sbAlign.append(BillUtil.getAlign(col,config,BillUtil.autoAlign(colE)));
					sbEdit.append("ro");
					sbSort.append(BillUtil.autoSort(col, colE, config));
					//sbColor的处理
					if (i%2==0)
						sbColor.append("#f7f7f7");
					else
						sbColor.append("#ffffff");	
					
					if (i!= ColumnCount-1)
					{
						sbLabel.append(",");
						sbWidth.append(",");
						sbAlign.append(",");
						sbEdit.append(",");
						sbSort.append(",");
						sbColor.append(",");
					}
					
				}
			}
			
			columnLabels = sbLabel.toString();
			columnWidths = sbWidth.toString();
			columnAlighs = sbAlign.toString();
			columnEdits = sbEdit.toString();
			columnSorts = sbSort.toString();
			columnColors = sbColor.toString();
			
			//组装select sql	
			sb.delete(sb.length()-1, sb.length());
			// The id column is fetched even when the configuration does not display it.
			if (!columnNameList.contains("id"))
				sb.append(",id ");
			
			//排序用到的列也要查出
			String orderBy = tableInfo.get("orderby").toString();
			// Extracts bare column names from the ORDER BY text so they are selected too. For
			// example, "billdate desc, billno" yields billdate and billno, and any name not in the
			// display list is appended.
			String[] orderByCols = orderBy.split(",",1000);
			for (int oi = 0;oi<orderByCols.length;oi++)
			{
				String t=orderByCols[oi].trim();
				if (!t.equals(""))
				{
					int p =t.indexOf(" ");
					if (p>0)
						t = t.substring(0,p).trim();
					if (!columnNameList.contains(t))
					{
						sb.append(","+t);
					}
				}
			}
			
			columns = sb.toString();
			
			String sql = " select  "+columns+" from "+tableName;
			FF.log("单据列表："+sql);
			
			//检查并升级
			BillManage.checkTableIndexAndUpgrade(con,tableName);
			
			//当前处理库
			dsn = tableInfo.get("connection").toString();
			String primaryKey = tableInfo.get("primarykey").toString();
			
			// Bill rows live in the database named by the configuration's "connection" entry, and
			// text is converted from charset sC to tC.
			billCon = dbf.getConnection(dsn);	
			String sC = tableInfo.get("charset").toString();
			String tC = tableInfo.get("tocharset").toString();
			int timeout = DBF.getConnectMaximumActiveTime("");
			ds = DataStoreFactory.newDataStore(billCon, sql+" order by "+orderBy, sC,tC, timeout);
			
			//老的单据列表中没有needexport字段的处理
			if (ds.getColumnProperty("needexport") ==null)
			{
				FF.SafeExecute(billCon, "alter table "+tableName+" add needexport int null");
				FF.SafeExecute(billCon, "update  "+tableName+"   set  needexport =1 where  needexport is  null");				
			}
			
			//设置computer列
			LoadFlowFormConfig.createComputer(ds, (Element)tableInfo.get("table-element"));
				
			// Paging skips the earlier pages' rows and fetches one page. For example, page 3 skips
			// 100 rows and loads rows 101 to 150.
			ds.ignoreTopRow( (PageNo-1)*CountPerPage);
			ds.setOnceRetrieveCount(CountPerPage);
			
			String where = "";
			where = FF.appendWhere(where,buildCondition(ds,condition),"and");
			where = FF.appendWhere(where,buildWhere(key,smartQuery, where,defaultToday),"and");
			where = FF.appendWhere(where,buildUserRight(con, user),"and");
			
			// The value -999999 marks a missing or non-numeric billtype parameter, and in that
			// case no billtype filter is added.
			int billtype = FF.GetIntFromRequest(request, "billtype", -999999);
			if (billtype!=-999999)
				where = FF.appendWhere(where,(" billtype="+billtype),"and");
				
			ds.retrieve(where);
			
			dbRowCount = ds.getDBRowCount();
			// This is integer ceiling division. 0 rows gives (-1)/50 = 0, so 1 page; 50 rows gives
			// 1 page; 51 rows gives 2 pages.
			PageCount = (dbRowCount-1)/CountPerPage +1;
			// When the requested page is past the end, the last page is loaded again with the same
			// WHERE.
			if (PageNo>PageCount) // After Delete the data of last page
			{
				PageNo = PageCount;
				ds.ignoreTopRow( (PageNo-1)*CountPerPage);
				ds.retrieve(where);
			}	
				
			RowCount = ds.getRowCount();
			//同时生成脚本化的数据供ZGrid使用
			dataScript = BillUtil.BuildDataScript(req, user.getUnit(), ds, "mygrid", config, columnNameList, true);
			
			String func ="  gotopage ";

			NavigateHTML = FF.BuildPageNavigateHTML2(PageNo,CountPerPage, PageCount,func);
		}
		catch (Exception e)
		{
			FF.log(e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}
	}
	
	/**
	 * Returns "" (no restriction) for role 1 or when ViewPublic is set. Otherwise it limits rows
	 * to the user's own, plus those of members of groups where the user is recorded in
	 * oa_group_master.
	 */
	String buildUserRight(Connection con, User user)
	{
		//管理员无限制
		if (user.getRole() ==1)
			return "";
		//公共view时可以看全部
		if (ViewPublic)
			return "";
		
		int userid = user.getId();
		StringBuffer sb = new StringBuffer();
		//自己的/属于自己的组的
		sb.append( " (  userid= "+userid
				+"   or  userid in ( select  a.userid    from  oa_group_user a , "
				+"  oa_group_master b "
				+"  where a.groupid= b.group_id and b.user_id="+userid
				+")" 
				+" ) ");
				
		return sb.toString();
	}
	
	/**
	 * With an empty key, rows are limited to today only when no other filter exists and
	 * defaultToday is set. Without a smartQuery template, the key is read as a date (only when no
	 * other filter exists) and otherwise as a bill number. With a template, the tokens of the key
	 * are substituted into it.
	 */
	String buildWhere(String key, String smartQuery, String existsWhere,boolean defaultToday)
	{
		key = key.trim();
		smartQuery = smartQuery.trim();
		if (key.equals(""))
		{
			if (existsWhere.equals("")&&defaultToday)
			{
				//缺省只显示当天的
				return " billdate>='"+FF.Get_yyyyMMdd_Date(new java.util.Date())+"'";
			}
			else
				return "";
		}
		if (smartQuery.equals(""))
		{
			try
			{
				if (!existsWhere.equals(""))
					return "";
					
				Date d= (Date)ObjectTool.ChangeType(key,"java.util.Date");
				String t = FF.Get_yyyyMMdd_Date(d);
				return " billdate >='" +t+"' ";
			}
			catch (Exception e)
			{
				//是个字符串
				String safeKey = key.replace("'", "''");
				// A key containing % is matched with LIKE; otherwise it must equal billno exactly.
				// Single quotes are doubled in both cases.
				if (key.indexOf("%")>=0)
					return " billno like '"+safeKey+"' ";
				else
					return "billno = '"+safeKey+"'";
			}
		}
		
		//全角空格视为分隔符
		key  =key.replaceAll("\u3000", " ");
	
		// Splits the key on spaces, with full-width spaces already turned into spaces, and doubles
		// the single quotes in each token.
		StringTokenizer stk = new StringTokenizer(key," ");
		
		ArrayList keyList = new ArrayList();
		while (stk.hasMoreElements())
		{
			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			keyList.add(t.replace("'", "''"));
		}
		
		// Numbered placeholders are replaced before the bare @@@, so that @@@1 is not broken by an
		// earlier replacement. For example, key "A B C" turns @@@1 into A, @@@2 into B and the
		// remaining @@@ into A.
		for (int i=1;i<keyList.size();i++)
		{
			smartQuery = smartQuery.replaceAll("@@@"+i, (String)keyList.get(i-1));  
		}
		
		smartQuery = smartQuery.replaceAll("@@@",(String)keyList.get(0));
		
		return smartQuery;
	}
	
	/**
	 * The unescaped condition holds rowcount plus cells rNc0 to rNc3 (column, operator, value,
	 * logic) for each row N. Each row's logic joins it to the next row, and the first row is
	 * joined with "and". For example, if row 0 has logic "or", the result is w0 or w1.
	 */
	String buildCondition(DataStore_2 ds, String condition)
	{
		String where = "";
		
		condition = Escape.unescape(condition);
		ZDataParser zdp = new ZDataParser(condition);
	
		int count = zdp.get("rowcount",0);
		
		String priorLogic = "and";
		for ( int i=0; i<count;i++)
		{
			String col = zdp.get("r"+i+"c0","");
			String op = zdp.get("r"+i+"c1","");
			String value = zdp.get("r"+i+"c2","");
			String logic = zdp.get("r"+i+"c3","");
			
			String w= ds.assembleRetrieve(col,op,value);
			
			where = FF.appendWhere(where,w,priorLogic);
			
			priorLogic = "or".equalsIgnoreCase(logic.trim()) ? "or" : "and";
		}
		return where;
	}
}
