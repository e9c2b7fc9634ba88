/*
 * Recomputes, row by row in Java, the elapsed working days and on-time status of open rows
 * (state=0) in oa_mywork and oa_mywork_process, and expands group ids into a user id list. Each
 * recompute method reads matching rows in batches of 1000, computes values with
 * FE_Util.getWorkDays and FE_Util.WorkOnTimeTest, and writes each batch back with update(true).
 * Its guard flags are separate static fields from those of StatisticsUtil, so a run in one class
 * does not block the other.
 */
package dalnerio.flow.statistics;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.flow.engine.FE_Util;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class StatisticsUtil_old {
	public static volatile boolean UnOverStatistics_doing=false;
	public static volatile boolean UnOverStatistics2_doing=false;
	
	public static boolean  UnOverStatistics(Connection con,int unit)
	{
		if (UnOverStatistics_doing){
			FF.log("正在做UnOverStatistics，不允许也不需要重复执行。");
			return true;
		}
		UnOverStatistics_doing=true;
		boolean  b=true;
		
		try{
			TimeMark tm=new TimeMark();
			tm.stamp("计算未办结工作效率开始");
			
			int lastStatisticsDateInt =FF.Get_yyyyMMdd_DateInt(new Date());
			/**
			 * 更新未办结工作列表中的实际工作日
			 */
			DataStore_2 dsUnOver=DataStoreFactory.newDataStore(con," select  id ,rq, rateddays , realdays, ontime , " +
					" laststatisticsdate, laststatisticsdateint " +
					" from oa_mywork where   state=0  and unit= "+unit + "  and " + DBFunction.dbf_isnull(con) +"( laststatisticsdateint,0) <"
					+ String.valueOf(lastStatisticsDateInt)
			);
			// The filter treats a null laststatisticsdateint as 0 and keeps only rows of the given
			// unit.
			FF.log(dsUnOver.getSelect());
			
			dsUnOver.setUpdateProperty("oa_mywork", "id", "*", "id");
			dsUnOver.setOnceRetrieveCount(1000);
			HashMap cache=new HashMap();
			
			// Each batch stamps laststatisticsdateint with today, so rows written back no longer
			// match the select; the loop ends only when a retrieve returns no rows.
			while(true){
				/**
				 * 一次读取1000项未办结的工作，在循环中处理完毕
				 */
				dsUnOver.retrieve();
				if (dsUnOver.getRowCount()==0) break;
				
				// Time is stripped from today before it goes to getWorkDays and into
				// laststatisticsdate.
				Date today=FF.NoTimeDate(new Date());
				FF.log("计算"+dsUnOver.getRowCount()+"项工作的效率");
				for (int i=0; i<dsUnOver.getRowCount(); i++){
					int rateddays=dsUnOver.getInt(i, "rateddays");//规定天数
					
					// One cache map is handed to every getWorkDays call of the run and cleared
					// after the loop.
					int realdays=FE_Util.getWorkDays(con,today,dsUnOver.getDate(i, "rq"),unit,cache);
					int ontime=FE_Util.WorkOnTimeTest(rateddays,realdays);
					
					dsUnOver.setValue(i, "realdays", realdays);
					dsUnOver.setValue(i, "ontime", ontime);
					dsUnOver.setValue(i, "laststatisticsdate", today);
					dsUnOver.setValue(i, "laststatisticsdateint", lastStatisticsDateInt);
				}
				
				// b holds the result of the last batch's update; a failure is logged and the loop
				// goes on to the next retrieve.
				b=dsUnOver.update(true);
				if (!b)  FF.log("在计算未办结工作的效率时发生错误："+dsUnOver.getError().getMessage());
			}
			
			cache.clear();
			tm.stamp("计算未办结工作效率完成");
		}
		finally
		{
			UnOverStatistics_doing=false;
		}
		
		return b;
	}
	
	
	public static boolean  UnOverStatistics2(Connection con,int unit)
	{

		if (UnOverStatistics2_doing){
			FF.log("正在做UnOverStatistics2，不允许也不需要重复执行。");
			return true;
		}
		UnOverStatistics2_doing=true;
		boolean  b=true;
		
		try{
			TimeMark tm=new TimeMark();
			tm.stamp("计算个人未办结工作效率开始");
			
			int lastStatisticsDateInt =FF.Get_yyyyMMdd_DateInt(new Date());
			
			/**
			 * 更新未办结工作列表中的实际工作日
			 */
			DataStore_2 dsUnOver=DataStoreFactory.newDataStore(con," select  id ," +
					"commitdate, rateddays , needdays , realdays, ontime , " +
					" laststatisticsdate, laststatisticsdateint " +
					" from oa_mywork_process  " +
					" where   state=0      and " + DBFunction.dbf_isnull(con) +"( laststatisticsdateint,0) <"
					+ String.valueOf(lastStatisticsDateInt)
					);
			// This select has no unit filter; unit is only passed on to getWorkDays.
			FF.log(dsUnOver.getSelect());
			
			dsUnOver.setOnceRetrieveCount(1000);
			HashMap cache=new HashMap();
			
			while(true){
				/**
				 * 一次读取1000项未办结的工作，在循环中处理完毕
				 */
				dsUnOver.retrieve();
				if (dsUnOver.getRowCount()==0) break;
				
				FF.log("计算"+dsUnOver.getRowCount()+"项工作的效率");
				dsUnOver.setUpdateProperty("oa_mywork_process", "id", "*", "id");
				Date today=FF.NoTimeDate(new Date());
				for (int i=0; i<dsUnOver.getRowCount(); i++){
					int needdays=dsUnOver.getInt(i, "needdays");//规定天数
					Date commitDate=dsUnOver.getDate(i, "commitdate");
					// A null commitdate is logged and replaced by the current time before
					// getWorkDays is called.
					if (commitDate==null) {
						FF.log("StatisticsUtil.UnOverStatistics2 中数据有误, commitDate is null ");
						commitDate=new Date();
					}
					int realdays=FE_Util.getWorkDays(con,today,commitDate,unit,cache);
					// The on-time test uses needdays rather than rateddays.
					int ontime=FE_Util.WorkOnTimeTest(needdays,realdays);
					
					dsUnOver.setValue(i, "realdays", realdays);
					dsUnOver.setValue(i, "ontime", ontime);
					dsUnOver.setValue(i, "laststatisticsdate", today);
					dsUnOver.setValue(i, "laststatisticsdateint", lastStatisticsDateInt);
				}
				
				b=dsUnOver.update(true);
				if (!b) FF.log("在按人员统计，计算未办结工作的效率时发生错误："+dsUnOver.getError().getMessage());
			}
			
			cache.clear();
			tm.stamp("计算个人未办结受理步骤的工作效率完成");
		}
		finally
		{
			UnOverStatistics2_doing=false;
		}
		
		return b;
	}
	
	/**
	 * Returns "" for blank input, otherwise the ids of non-group members (isgroup=0) of the listed
	 * groups, each with a leading comma.
	 */
	public static String getGroupUserList(Connection con, String groupids) {
		if (groupids.trim().equals("")) return "";
		// the group ids are written into the SQL text, so only a list of numbers is accepted
		if (!isIdList(groupids)) throw new IllegalArgumentException("invalid group id list");
		
		StringBuffer  sb=new StringBuffer(1024);
		// groupids follows a literal 0, so it is expected to start with a comma; ",4,9" gives "in
		// ( 0,4,9 )".
		DataStore_2    ds=DataStoreFactory.newDataStore(con," select   userid    from oa_group_user   where    groupid  in ( 0" + groupids+" )  and  isgroup=0  ");
		ds.retrieve();
		for (int i=0; i<ds.getRowCount() ; i++){
			sb.append(",").append(ds.getString(i, "userid"));
		}
		return sb.toString();
	}
	
	/**
	 * Empty pieces from leading or doubled commas are skipped; every other piece must be an
	 * integer, optionally negative.
	 */
	private static boolean isIdList(String ids) {
		for (String id : ids.split(",")){
			String t=id.trim();
			if (t.length()>0 && !t.matches("-?\\d+")) return false;
		}
		return true;
	}
}
