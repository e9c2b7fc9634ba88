/*
 * Servlet that copies database tables from a JNDI data source into a local HSQL connection,
 * exports that database as a string, and returns results as a gzip-compressed Java object stream.
 * The table parameter lists names separated by '|', each paired by position with a key from
 * primarykey. An empty table parameter selects a fixed set of system tables. Each export is kept
 * in the static CFG map under the raw table parameter, and a later request with cache=true can be
 * answered from it.
 */
package System;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.hsql143.jdbcConnection;

import dalnerio.util.FF;

public class TransferTable extends HttpServlet {

	/**
	 * Holds exports keyed by table parameter plus ErrorCode and ErrorText entries; being static,
	 * its entries persist across requests and are shared by all of them.
	 */
	static HashMap CFG = new HashMap();
	static final String SystemStaticData = "@SystemStaticData";

	@Override
	public void doGet(HttpServletRequest req,HttpServletResponse res) throws  ServletException,IOException {

		Connection con = null;
		DataSource _pool = null;
		
		req.setCharacterEncoding("UTF-8");

		String table      = req.getParameter("table");
		String primaryKey = req.getParameter("primarykey");
		if ("".equals(table)) table = SystemStaticData;
		if (primaryKey == "") primaryKey = "";

		String DATASOURCE_NAME = req.getParameter("datasource");
		
		String cache = req.getParameter("cache");
		if (cache  == null) cache="false";
		// Only an exact "true" uses the cache; a hit writes just the stored export, not the whole
		// map, and returns before any connection is opened.
		if (cache.equals("true")){
		    if ( CFG.containsKey(table) ){
	            GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(res.getOutputStream()));
	    		ObjectOutputStream os = new ObjectOutputStream(gos);
	    		os.writeObject(CFG.get(table));
	    		os.flush();
	    		gos.close();
	    		return;
	        }
		}

		Connection hsqlCon = null;
		try {

			String driver  ="org.hsql143.jdbcDriver";
			String url = "jdbc:HypersonicSQL:.";
			Class.forName(driver);
			hsqlCon = DriverManager.getConnection(url, "sa", "");

			Context  env=(Context)(new InitialContext()).lookup("java:comp/env");
			// The datasource name is resolved under java:comp/env; a failed lookup lands in the
			// catch, which records the message in CFG.
			_pool=(DataSource)env.lookup(DATASOURCE_NAME);
			if (_pool == null) throw new Exception(DATASOURCE_NAME+"' is an unknown DataSource");
			con = _pool.getConnection();
			if (con == null) throw new Exception("数据库连接为null");

			if (!table.equals(SystemStaticData))
			{
			    ArrayList tableList = new ArrayList();
			    ArrayList pkList = new ArrayList();

			    StringTokenizer stk = new StringTokenizer(table,"|");
			    while (stk.hasMoreTokens()){
			        String t = stk.nextToken().trim();
			        if (!t.equals("")) tableList.add(t);
			    }
			    stk = new StringTokenizer(primaryKey,"|");
			    while (stk.hasMoreTokens()){
			        String t = stk.nextToken().trim();
			        if (!t.equals("")) pkList.add (t);
			    }

			    for (int i = 0 ; i < tableList.size() ; i++) 
			    {
			        String tn = (String)tableList.get(i);
			        // Keys pair with tables by position, after blank tokens are dropped; tables
			        // past the end of the key list use "id", e.g. table=a|b with primarykey=k
			        // gives a keyed on k and b keyed on id.
			        String pk = "id";
			        if ( i < pkList.size() )
			            pk = (String)pkList.get(i);
			        // Tables the source does not report are skipped, and CopyTable's result is
			        // ignored, so one failed copy does not stop the loop.
			        if (isExistingTable(con,tn))
			            CopyTable(con,hsqlCon,tn,pk);	
			    }
			    tableList = null;
			    pkList = null;
			}
			else
			{
			    // Every system table is copied with key id and without the existence check used
			    // for named tables.
			    CopyTable(con,hsqlCon,"wise_table","id");
			    CopyTable(con,hsqlCon,"wise_column","id");
			    CopyTable(con,hsqlCon,"wise_config","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_date","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_ddlb","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_ddlb_detail","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_edit","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_float","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_sql2ddlb","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_sql2ddlb_detail","id");
			    CopyTable(con,hsqlCon,"wise_editstyle_sqlddlb","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_archive_right","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_basic_right","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_billto_right","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_extend_right","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_flow_right","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_privilege","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_querywhere","id");
			    CopyTable(con,hsqlCon,"wise_user_bill_view_edit_right","id");
			    CopyTable(con,hsqlCon,"wise_user_config","id");		
			    CopyTable(con,hsqlCon,"wise_treecode_user_right","id");		

			    CopyTable(con,hsqlCon,"wise_colref","id");
			    CopyTable(con,hsqlCon,"wise_colref2","id");
			    CopyTable(con,hsqlCon,"wise_colref3","id");			
			    Create_v_wise_colref_info(con,hsqlCon);
			}

			// Storing under the raw parameter lets the identical string with cache=true hit this
			// entry later.
			CFG.put(table,((jdbcConnection)hsqlCon).ExportToString());
		} catch (Exception cee) {
			CFG.put("ErrorCode",new Integer("-1"));
			CFG.put("ErrorText",cee.getMessage());
		} finally {
			//close the connection
			try {
				if (con != null)
					con.close();
				if (hsqlCon != null)
					hsqlCon.close();
				CFG.put("ErrorText","Successful");
				// The whole CFG map, including exports from earlier requests, is serialized;
				// closing the gzip stream writes its trailer.
				GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(res.getOutputStream()));
				ObjectOutputStream os = new ObjectOutputStream(gos);
				os.writeObject(CFG);
				os.flush();
				gos.close();
			} catch (SQLException cee) {
			}
		}

	}
	
	/**
	 * Reads every row of table from scon, recreates the table on dcon from the data store's create
	 * syntax, and inserts all rows, returning true on success. Any exception, including a failed
	 * update, makes it return false.
	 */
	boolean CopyTable(Connection scon,Connection dcon,String table,String primaryKey)
	{
	    Date dt1 = new Date();

	    DataStore_2 ds = DataStoreFactory.newDataStore();
	    ds.setConnection(scon);
	    ds.setSelect("select * from " + table);
	    ds.retrieve();
	    ds.setUpdatable(true);
	    ds.setUpdatableTable(table);
	    ds.setPrimaryKey(primaryKey);
	    ds.setUpdatableColumns("*");
	    ds.setUpdateWhereClauseColumns(primaryKey);
	    String sql = "";
	    try
	    {
	        sql = ds.getCreateTableSyntax();
	        try {
	        // Dropping first lets a repeat copy replace an earlier one; any error from the drop is
	        // ignored so a missing table does not end the copy.
	        FF.SafeExecute( dcon , "drop table " + table );
	        }catch(Exception dt){}
	        FF.SafeExecute( dcon , sql );
	        ds.setConnection(dcon);
	        
	        // mark every row as new so update() inserts it into the target connection
	        for (int i = 0 ; i < ds.getRowCount() ; i++)
	            ds.getPrimaryBuffer().getRow(i).setRowStatus(3);
	        if ( !ds.update(true) ) throw new Exception("CopyTable函数中，" + table + "更新失败");
	        
	        Date dt2 = new Date();
	        long msec = dt2.getTime() - dt1.getTime();
	        FF.log("CopyTable   " + table + " 记录数：" + new Integer(ds.getRowCount()).toString() +"   耗时：" + new Long(msec).toString() +"毫秒");

	        return true;
	    }
	    catch (Exception e)
	    {
	        return false;

	    }
	}

	void Create_v_wise_colref_info(Connection scon,Connection con)
	{
	}

	/**
	 * Splits an optional schema prefix at the last dot, e.g. "hr.emp" gives schema hr and table
	 * emp. Because databases store names in different case, getTables is queried with the name as
	 * given, upper-cased and lower-cased; a row matches when its name equals tableName ignoring
	 * case and, if a schema was given, its schema or catalog equals it.
	 */
	private static boolean isExistingTable(Connection con,String name) throws SQLException
	{
	    DatabaseMetaData md = con.getMetaData();
	    String schema = null;
	    String tableName = name;
	    int dot = name.lastIndexOf('.');
	    // A leading dot, as in ".emp", gives index 0, so the whole string is kept as the table
	    // name.
	    if (dot > 0) {
	        schema = name.substring(0,dot);
	        tableName = name.substring(dot + 1);
	    }
	    String[] variants = { tableName, tableName.toUpperCase(), tableName.toLowerCase() };
	    for (int i = 0 ; i < variants.length ; i++) {
	        ResultSet rs = md.getTables(null,null,variants[i],null);
	        try {
	            while (rs.next()) {
	                if (!tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) continue;
	                if (schema == null
	                        || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))
	                        || schema.equalsIgnoreCase(rs.getString("TABLE_CAT")))
	                    return true;
	            }
	        } finally {
	            // The finally releases each result set even when a match returns early.
	            rs.close();
	        }
	    }
	    return false;
	}
}
