/*
 * Builds the same per-day, per-car HTML usage table as the report above, but from oa_car_apply2,
 * all inside the constructor, leaving the markup in allHTML. Cars from oa_car give the columns.
 * For each day from rq1 to rq2 and each car, the applications whose use date is that day and whose
 * carno text contains the car number are listed, showing applicant, date, time of day, reason,
 * destination and driver. A per-car map counts the listed rows and fills the final totals row, and
 * the connection is released in finally.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CarUseReport2
{
	/**
	 * SDF formats the day key for the use_rq bounds, and SDF2 formats the MM.dd label in the first
	 * column.
	 */
	public static SimpleDateFormat SDF=new SimpleDateFormat("yyyy.MM.dd"); 
	public static SimpleDateFormat SDF2=new SimpleDateFormat("MM.dd"); 
	public static String SIGN="<br><img src='image/bullet.gif' align='absmiddle'>" ;
	private User user;
	private HttpServletRequest request;
	public String rq1,rq2;
	public ArrayList Info;
	public String allHTML;
	
	public CarUseReport2(HttpServletRequest req) 
	{
			request=req;
			user=User.getUserFromRequest(req);
		
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
			// The range comes from the request parameters rq1 and rq2, with fallbacks formatted as
			// yyyy.MM.dd.
			rq1=FF.GetStringFromRequest(req,"rq1",sdf.format(FF.NextDay(new Date(),-30)));
			rq2=FF.GetStringFromRequest(req,"rq2",sdf.format(new Date()));
			
			DBF dbf=DBF.getInstance();			
			Connection con=null;
			try {
					con=dbf.getConnection();
					String td="";
					HashMap CarUseTimes=new HashMap();
					StringBuffer html=new StringBuffer(1024);
					html.append(" <table   border='1' align='center' cellpadding='3' cellspacing='0'  bordercolorlight='#999999' bordercolordark='#FFFFFF' style='font-size:16px'>");
					html.append("<tr  height=20 bgcolor='#f0f0f0'>");
					html.append("<td align='center'>日期</td>");
					
					// The header text fills the first column, and the no column drives both the
					// counter keys and the carno match. Later loops reuse this row order so that
					// the cells stay aligned.
					DataStore_2 dsCar=DataStoreFactory.newDataStore(con,"select  no+' '+model , no from oa_car");
					
					dsCar.retrieve();
					for(int i=0;i<dsCar.getRowCount();i++)
					{
						 String t=dsCar.getString(i,0); 						 
						 html.append("<td align='center'>"+t+"</td>");	
						 // Counters start at zero, so the update below can unbox them for every
						 // car.
						 CarUseTimes.put(dsCar.getString(i,"no"),new Integer(0));
					}
					html.append("</tr>");
					
					// This query has no state filter, so every application on a matching day is
					// listed and counted, whatever its approval status.
					DataStore_2 dsCI=DataStoreFactory.newDataStore(con,"select * from oa_car_apply2  ");
					Date d1=FF.yyyyMMdd2Date(rq1,null);
					Date d2=FF.yyyyMMdd2Date(rq2,null);
							
					// The range is inclusive. The loop stops only once d1 passes d2, so equal
					// bounds give one day row.
					while(d1.after(d2)==false)				
					{
							 td=	SDF.format(d1);
							 html.append("<tr>");
							 html.append("<td align='center'>"+SDF2.format(d1)+"</td>");					 
							 for(int i=0;i<dsCar.getRowCount();i++)
							{
								
								 String carno=dsCar.getString(i,"no"); 
								 // carno is matched with a contains pattern, so an application
								 // whose carno text names several cars is listed and counted under
								 // each of them.
								 dsCI.retrieve("  carno like '%"+carno+"%' and  use_rq>='"+td+"'  and use_rq<='"+td+" 23:59:59'");
								 StringBuffer sb=new StringBuffer(1024);
								 for(int k=0;k<dsCI.getRowCount();k++)
								 {
								 		sb.append(SIGN);																							
										sb.append(User.UserID2ShowName(dsCI.getInt(k,"userid"))).append("于");
										
										
								 		sb.append(FF.Get_MMdd_FormatedDate(dsCI.getValue(k,"use_rq")));
								 		
								 		// use_sd selects the time-of-day label: 1 morning, 2
								 		// afternoon, 3 whole day. Any other value adds no label.
								 		int use_sd=dsCI.getInt(k,"use_sd");
								 		if(use_sd==1) sb.append("上午");
								 		if(use_sd==2) sb.append("下午");
								 		if(use_sd==3) sb.append("全天");
								 		
								 		sb.append("因");
								 		sb.append(dsCI.getString(k,"forwhat"));								 		
								 		sb.append("到");								 		
								 		sb.append(dsCI.getString(k,"towhere"));
								 		sb.append("，司机是");
								 		sb.append(dsCI.getString(k,"driver"));
								 		
								 }
								 // Empty cells get a non-breaking space so that they still draw.
								 if(dsCI.getRowCount()==0) sb.append("&nbsp;");
								 html.append("<td valign='top'>"+sb.toString()+"</td>");								  								 
								 
								 // Adds the day's row count. Two matches on one day plus one on
								 // another gives a total of 3.
								 CarUseTimes.put(carno, new Integer(((Integer)CarUseTimes.get(carno)).intValue()+dsCI.getRowCount()));
							}					
							html.append("</tr>");
							
							d1=FF.NextDay(d1,1);
					}
							 // Totals row, in header car order.
							 html.append("<tr  height=20 bgcolor='#f0f0f0'>");
							 html.append("<td align='center'>出车次数</td>");					 
							 for(int i=0;i<dsCar.getRowCount();i++)
							{
								
								 String carno=dsCar.getString(i,"no"); 
								
								 html.append("<td align='center'>"+CarUseTimes.get(carno).toString()+"</td>");	
									
							}					
							html.append("</tr>");
					
																		
					html.append("</table>");
					allHTML=html.toString();
			}			
			catch(Exception e)
			{						
			}				
			finally 
			{
				dbf.ReleaseConnection(con);
			}
	}
	
}
