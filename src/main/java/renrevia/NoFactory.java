/*
 * Builds a bill number by filling brace blocks in a pattern. When a date column is named, y, m and
 * d blocks get the bill date's year, month and day. Then digit blocks get sequence numbers, each
 * scoped per year (2), per month (3), per day (4) or over the whole table (1), and each is the
 * current maximum of the number column plus one. Errors come back as the returned string, not as
 * exceptions.
 */
package renrevia;

import java.sql.Connection;
import java.util.Date;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;


public class NoFactory 
{
	public static String newBillNo(String dsn,
			String tableName,String col,String pattern,
			String billDateCol,
			Date billDate,
			String where
			)
	{
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try
		{
			con=dbf.getConnection(dsn);
			if(con==null)
				return dsn+"不是合法的数据库连接名";
			// A null bill date means the current date.
			if(billDate==null)
				billDate=new Date();
			if(billDateCol==null)
				billDateCol="";
			StringBuilder sb=new StringBuilder(100);
			DateTool dt=new DateTool();
			int y=dt.getYear(billDate);
			int m=dt.getMonth(billDate);
			int d=dt.getDayOfMonth(billDate);
			pattern=FF.replaceAll(pattern, "'", "");
			// With no pattern left after stripping quotes, one eight-digit whole-table counter is
			// used.
			if(pattern.equals(""))
				pattern="{11111111}";
			if(!billDateCol.equals(""))
			{
				pattern=parseYear(pattern, billDateCol, y);
				pattern=parseMonth(pattern,billDateCol,m);
				pattern=parseDay(pattern,billDateCol,d);
			}
			pattern=parseYearNo(con,tableName,col,y,pattern,billDateCol,where);
			pattern=parseMonthNo(con,tableName,col,y,m,pattern,billDateCol,where);
			pattern=parseDayNo(con,tableName,col,y,m,d,pattern,billDateCol,where);
			pattern=parseAllNo(con,tableName,col,pattern,billDateCol,where);
			return pattern;
		}catch(Exception e)
		{
			return e.getMessage();
		}
		finally {
			dbf.ReleaseConnection(con);
		} 
	}
	public static String parseYear(String pattern,String billDateCol,int y)
	{
		return parseDate(pattern,"y",billDateCol,y);
	}

	public static  String parseMonth(String pattern,String billDateCol,int m)
	{
		return parseDate(pattern,"m",billDateCol,m);
	}

	public static  String parseDay(String pattern,String billDateCol,int d)
	{
		return parseDate(pattern,"d",billDateCol,d);
	}
	
	// replaces each {mask...} block with v, zero-padded to the block's width
	public static String parseDate(String pattern,String mask,String billDateCol,int v)
	{
		// The group is the run of mask letters, so its length is the block width, and start-1 and
		// end+1 drop the braces as well: A{mm} with v=5 becomes A05. Each pass removes one block,
		// which ends the loop.
		RE r=new RE("[{]("+mask+"+)[}]");
		while(r.match(pattern))
		{
			int start=r.getParenStart(1);
			int end=r.getParenEnd(1);
			int len=end-start;
			pattern=pattern.substring(0,start-1)+
			FF.right("0000000000"+v, len)+
			pattern.substring(end+1);
		}
		return pattern;
	}
	
	public static String parseYearNo(Connection con,String tableName,String col,int y,String pattern,
			String billDateCol,String where)
	{
		// Text bounds run from the first day of the year to the first day of the next year, and
		// parseDateNo keeps the upper bound exclusive.
		String rq1=FF.right("0000"+y, 4)+".01.01";
		String rq2=FF.right("0000"+(y+1), 4)+".01.01";
		return parseDateNo(con,tableName,col,rq1,rq2,pattern,"2",billDateCol,where);
	}

	public static String parseMonthNo(Connection con,String tableName,String col,int y,int m,String pattern,
			String billDateCol,String where)
	{
		DateTool dt=new DateTool();
		String rq1=FF.Get_yyyyMMdd_Date(dt.createDate(y, m, 1));
		String rq2=FF.Get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y, m, 1), 1,"month"));
		return parseDateNo(con,tableName,col,rq1,rq2,pattern,"3",billDateCol,where);
	}

	public static String parseDayNo(Connection con,String tableName,String col,int y,int m,int d,String pattern,
			String billDateCol,String where)
	{
		DateTool dt=new DateTool();
		String rq1=FF.Get_yyyyMMdd_Date(dt.createDate(y, m, d));
		String rq2=FF.Get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y, m, d), 1,"day"));
		return parseDateNo(con,tableName,col,rq1,rq2,pattern,"4",billDateCol,where);
	}
	
	public static String parseAllNo(Connection con,String tableName,String col,String pattern,
			String billDateCol,String where)
	{
		// Null bounds skip the date filter.
		return parseDateNo(con,tableName,col,null,null,pattern,"1",billDateCol,where);
	}

	// replaces each {mask...} block with the next sequence number, based on the current maximum in the table
	public static String parseDateNo(Connection con,String tableName,String col,
			String rq1,String rq2,
			String pattern,
			String mask,
			String billDateCol,
			String where)
	{
		// Only stored numbers as long as the brace-free pattern count toward the maximum.
		String t=pattern;
		t=FF.replaceAll(t, "\\{", "");
		t=FF.replaceAll(t, "\\}", "");
		String sql=" select max("+col+") "+
			" from "+tableName+
			" where "+DBFunction.dbf_len(con)+"("+col+") ="+DBFunction.dbf_len(con)+"('"+t+"') ";
		// The date range applies only when both bounds and a date column exist.
		if(rq1!=null&&rq2!=null&&!billDateCol.equals(""))
			sql=sql+" and     "+
			billDateCol+">='"+rq1+"'  and  "+
			billDateCol+"<'"+rq2+"'    ";
		// where must not be null, and when it is not blank it is joined with and.
		if(!where.trim().equals(""))
			sql+=" and "+where;
		FF.log(sql);
		RE r=new RE("[{]("+mask+"+)[}]");
		while(r.match(pattern))
		{
			int start=r.getParenStart(1);
			int end=r.getParenEnd(1);
			int len=end-start;
			String no=FF.GetStringFromSQL(con, sql);
			// When no row matches, the block becomes all zeros of the block width. Otherwise the
			// block's digits are cut from the maximum, with start-1 allowing for the opening brace
			// that stored numbers lack.
			if(no.equals(""))
				no=FF.right("0000000000000000000000000000000000000", len);
			else
				no=no.substring(start-1,end-1);
			// FF.stringInc advances the digits before they replace the block.
			no=FF.stringInc(no);
			pattern=pattern.substring(0,start-1)+
			no+
			pattern.substring(end+1);
		}
		return pattern;
	}
	 

	
	
}
