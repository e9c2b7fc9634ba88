/*
 * Builds SQL fragments for each database vendor and reads view metadata, classifying the
 * connection by the prefix of its JDBC driver name. Each isX call reads connection metadata again.
 * When the driver name cannot be read it is empty, every check fails, and most helpers fall back
 * to the SQL Server form. getViewSyntax dispatches to per-vendor readers that return an empty
 * string on any failure.
 */
package dalnerio.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

/**
 * DataBase Independent Function
 */
public class DBFunction {
	public static String getDriverName(Connection con){
		 String drv="";
		 try
		 {
			 // Any failure, including a null connection, leaves the empty string.
			 drv=con.getMetaData().getDriverName();
		} catch ( Exception e) {
		}
		return drv;
	}
	
	public static boolean isOracle(Connection con) {
		return getDriverName(con).startsWith("Oracle");
	}
	
	public static boolean isMySQL(Connection con) {
		return getDriverName(con).startsWith("MySQL");
	}	
	
	public static boolean isH2(Connection con) {
		return getDriverName(con).startsWith("H2");
	}

	public static boolean isSybase(Connection con) {
		return getDriverName(con).startsWith("jConnect");
	}	
    
	public static boolean isSqlServer(Connection con) {
		 String drv=getDriverName(con);
		 if ((drv.startsWith("SQLServer"))||(drv.startsWith("jTDS")))
			 return true;
		 else 
			 return false;
	}
	
	public static boolean isPostgres(Connection con) {
		 String drv=getDriverName(con);
		 return drv.startsWith("PostgreSQL");
	}

	//获得字符串长度
	public static String dbf_len(Connection con){
		if (isOracle(con))
			return "length";
		else if (isPostgres(con))
			return "length";
		else if (isH2(con))
			return "length";
		else
		 return "len";
	}
	
	//获得日期相差的天数
	public static String dbf_daysBetween(Connection con,String smallDateCol,String bigDateCol){
		// Oracle, Postgres and H2 subtract the columns directly; anything else gets a day count
		// from datediff, e.g. (a, b) gives datediff( d, a,b ).
		if (isOracle(con))
			return  bigDateCol + "  - "+smallDateCol;
		else if (isPostgres(con))
			return  bigDateCol + "  - "+smallDateCol;
		else if (isH2(con))
			return  bigDateCol + "  - "+smallDateCol;
		else
		 return "  datediff( d,  "  +smallDateCol+","+bigDateCol+" )";
	}
	

	//获得当前日期
	public static String dbf_getDate(Connection con ){
		if (isOracle(con))
			return  "sysdate";
		else if (isPostgres(con))
			return  "sysdate";
		else if (isH2(con))
			return  "sysdate";
		else if (isMySQL(con))
			return  "sysdate";
		else
		 return "getDate()";
	}
	
	/**
	 * 提供第一个参数是否为null的备选value
	 * @param con
	 * @return
	 */
	public static String dbf_isnull(Connection con){
		// Returns the same function name as dbf_nvl for every driver.
		if (isOracle(con))
			return "nvl";
		else if (isPostgres(con))
			return "COALESCE";
		else if (isH2(con))
			return "ifnull";
		else if (isMySQL(con))
			return "ifnull";
		else
			return "isnull";
	}
	
	/**
	 * nvl(Oracle), COALESCE(Postgres), ifnull(H2, MySql), isnull(其他)
	 * @param con
	 * @return
	 */
	public static String dbf_nvl(Connection con){
		if (isOracle(con))
			return "nvl";
		else if (isPostgres(con))
			return "COALESCE";
		else if (isH2(con))
			return "ifnull";
		else if (isMySQL(con))
			return "ifnull";
		else
			return "isnull";
	}
	
	/**
	 * @return + 或者 ||
	 */
	public static String dbf_plus1(Connection con){
		if ((isOracle(con))||(isPostgres(con))||(isH2(con)))
			return "||";
		else
			return "+";
	}
	
	

	
	/**
	 * Joins at least two expressions with the current dialect's operator. For (con, "a", "b", "c")
	 * it gives a+b+c on SQL Server or Sybase, a||b||c on Oracle, Postgres or H2, and concat(a,b,c)
	 * on MySQL. Any other driver yields an empty string.
	 */
	public static String dbf_plus(Connection con,String s1,String s2,String ...strs){
		ArrayList<String> list = new ArrayList<String>();
		list.add(s1);
		list.add(s2);
		for (String str:strs ) {
			list.add(str);
		}
		
		StringBuffer sb = new StringBuffer(1024);		
		
		// The three branches are separate ifs, but their driver prefixes are distinct, so at most
		// one of them writes to the buffer.
		if ((isSqlServer(con)) || (isSybase(con)))
		{
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i));
				if (i < list.size() - 1)
					sb.append("+");
				}

		}
		
		if (isOracle(con) || isPostgres(con) || isH2(con) )
		{
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i));
				if (i < list.size() - 1)
					sb.append("||");
				}
		}
		

		if (isMySQL(con))
		{
			sb.append("concat(");
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i));
				if (i < list.size() - 1)
					sb.append(",");
			}
			sb.append(")");
		}
		
		return sb.toString();

	}
	

	
	
	/**
	 * 获得数据库中的视图
	 */
	public static String[] getViews(Connection con,String TABLE_SCHEM){
	      // Collects view names from every schema, printing each metadata row to standard output
	      // while scanning. It keeps only names whose schema equals the given one or dbo, ignoring
	      // case.
	      ArrayList views = new ArrayList();

		  try {
			DatabaseMetaData databaseMetaData =con.getMetaData();
			ResultSet rs = databaseMetaData.getTables(null,null, "%", new String[]{"VIEW"});
			  ResultSetMetaData rsm = rs.getMetaData(); //输出元数据
			  while(rs.next()){
			   for(int i=1;i<rsm.getColumnCount()+1; i++){
			    System.out.print(rsm.getColumnLabel(i)+"="); //输出列名(或别名)
			    System.out.print(rs.getObject(i)); //输出内容，注意 getObject方法
			    System.out.print("    "+rs.getString("TABLE_SCHEM"));
			    System.out.print("\t");
			   }
			   System.out.println();
			   if ((rs.getString("TABLE_SCHEM").equalsIgnoreCase(TABLE_SCHEM))||
				   (rs.getString("TABLE_SCHEM").equalsIgnoreCase("dbo")))
			   views.add( rs.getString("TABLE_NAME"));
			   
			  }
			  
			  String[] ret = new String[views.size()];
			  views.toArray(ret);
				return ret;
		} catch (Exception e) {
		}
		
		// Any exception, such as a null TABLE_SCHEM value, discards the collected names and yields
		// an empty array.
		return new String[0];
	}
	
	/**
	 * 获得视图定义
	 */
	public static String getViewSyntax(Connection con,String viewName){
		// Only H2, SQL Server and Oracle are handled; other drivers print a message and get an
		// empty string.
		if (isH2(con))
		return 	getViewSyntaxH2(con,viewName);
		if (isSqlServer(con))
			return 	getViewSyntaxSqlServer(con,viewName);
		if (isOracle(con))
			return 	getViewSyntaxOracle(con,viewName);
		
		System.out.println("DBFunction.getViewSyntax\u3000没有对本数据库类型做处理");
		return "";
	}
	
	
	/**
	 * 获得视图定义
	 */
	private static String getViewSyntaxH2(Connection con,String viewName){
		try {
			DatabaseMetaData databaseMetaData =con.getMetaData();
			// Matches any schema and uses the view name as a pattern; the first match's SQL column
			// is taken as the definition.
			ResultSet rs = databaseMetaData.getTables(null,"%", viewName, new String[]{"VIEW"});
			if (!rs.next())
			    return "";
			return rs.getString("SQL");
 
		} catch (Exception e) {
		}
		
		return "";
	}

	/**
	 * 获得视图定义
	 */
	private static String getViewSyntaxSqlServer(Connection con,String viewName){
		      try {
				// The definition text is stored across syscomments rows, and concatenating them in
				// number order rebuilds it.
				DataStore_2 ds = DataStoreFactory.newDataStore(con,"select text from dbo.syscomments where id=  (select id from sysobjects where name='"+viewName.replace("'", "''")+"')  order by number ");
				ds.retrieve();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < ds.getRowCount(); i++) {
					sb.append(ds.getString(i, "text"));
				}
				return sb.toString();
		      } catch (Exception e) {
			}
			  return "";
	}
	
	/**
	 * 获得视图定义
	 */
	private static String getViewSyntaxOracle(Connection con,String viewName){
	      try
			  {
			  	// The name is uppercased because Oracle stores unquoted identifiers in upper case;
			  	// any failure returns an empty string.
			  	DataStore_2 ds=DataStoreFactory.newDataStore(con,"select text  from user_views  where view_name='"+viewName.toUpperCase().replace("'", "''")+"' ");
			  	ds.retrieve();
			  	return ds.getString(0,"text");
		     } 
	      catch (Exception e) {
		
			}
			  return "";
	}
}
