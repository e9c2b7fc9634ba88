/*
 * Builds an HTML table of cost totals per car between rq1 and rq2, which default to 30 days ago
 * through today. Each cost item gets one column, and extra columns show distance driven and a
 * per-100 figure. Cost items are read first to build the header cells and a pivot query with one
 * costN sum column per item. The grouped per-car rows are then retrieved for the date range. For
 * each car, getNearestMile gives the readings nearest to the two dates. Row and column totals are
 * collected into a final subtotal row, and the markup is stored in allHTML.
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

public class CarCostReport {
	public String allHTML;
	
	public String rq1;
	public String rq2;
	public ArrayList Info;

    private User user;
    private HttpServletRequest request;
 
	public CarCostReport(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		// Dates are kept as yyyy.MM.dd strings and compared against rq in SQL exactly as received.
		SimpleDateFormat  sdf=new SimpleDateFormat  ("yyyy.MM.dd");		
		rq1=FF.GetStringFromRequest(request,"rq1",sdf.format(FF.NextDay(new Date(),-30)));
		rq2=FF.GetStringFromRequest(request,"rq2",sdf.format(new Date()));

		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			String sql="\tselect  no  ";
			
			StringBuffer head=new StringBuffer(1024);
        	head.append(" <table   border='1' align='center' cellpadding='3' cellspacing='0'  bordercolorlight='#999999' bordercolordark='#FFFFFF' style='font-size:16px'>");
            head.append("<tr  height=20 bgcolor='#f0f0f0'>");
            head.append("<td align='center'>车牌号</td>");
            head.append("<td align='center'>行驶里程</td>");
            head.append("<td align='center'>油耗/百公里</td>");
            DataStore_2 dsCI=DataStoreFactory.newDataStore(con,"select id,name from oa_car_costitem order by displayorder");
            dsCI.retrieve();
            int yhindex=0;
            HashMap  sum=new HashMap ();

            for(int i=0;i<dsCI.getRowCount();i++){
               	// The sum map is keyed by column index and holds each cost column's running total,
               	// starting at 0.
               	sum.put(new Integer(i),new Double(0) );
            	int costid=dsCI.getInt(i,"id");
            	String costName=dsCI.getString(i,"name");
            	head.append("<td align='center'>"+htmlEscape(costName)+"</td>");            	
            	// yhindex records the column of the COST_JYL item; if no item has that name, it
            	// stays 0 and the first column is used.
            	if(costName.equals(CarCostItemList.COST_JYL)) yhindex=i;
            	
            	// For example, an item at index 2 with id 7 adds cost2 = the sum of sl over rows
            	// whose costid is 7.
            	sql+=", cost"+i+"=  sum(case costid when "+costid+" then sl else 0 end ) ";
            	
            }
            head.append("<td align='center'>合计</td>");
            head.append("</tr>");
			sql+="  from oa_car_cost group by no ";
			
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
			//按日期范围检索
			ds.retrieve("  rq>='"+sqlEscape(rq1)+"' and rq<='"+sqlEscape(rq2)+"' ");
			int nchj=0;
			double fyzj=0;

			for(int i=0;i<ds.getRowCount();i++){
				head.append("<tr  height=20>");
				String no=ds.getString(i, "no");
				int n1=getNearestMile(con, no,rq1);
				int n2=getNearestMile(con, no,rq2);
 				// abs makes the result independent of which reading is larger. A car with no
 				// readings gets 0 from both lookups, so its distance is 0.
 				int nc=Math.abs(n2-n1);
				nchj+=nc;
				head.append("<td align='center'>"+htmlEscape(no)+"</td>");
				head.append("<td align='right'>"+nc+"</td>");
				// A distance of 0 leaves the cell blank and avoids dividing by zero. Otherwise,
				// for example, 45 in the yhindex column over 600 gives 100*45/600 = 7.5, which is
				// shown as 7.
				if(nc==0) head.append("<td align='right'>&nbsp;</td>") ;
				else head.append("<td align='right'>"+(int)(100*ds.getDouble(i, "cost"+yhindex)/nc)+"</td>") ;

				int fyhj=0;
				for(int k=0;k<dsCI.getRowCount();k++){
	       			double fy=ds.getDouble(i, "cost"+k);
	       			sum.put(new Integer(k),new Double(((Double)sum.get(new Integer(k))).doubleValue()+fy) );

					// Every column goes into its column total, but the yhindex column is left out
					// of the row total.
					if(k!=yhindex) fyhj+=fy;
					if(fy==0) head.append("<td align='right'>&nbsp;</td>") ;
					else head.append("<td align='right'>"+fy+"</td>") ;
				}
				// fyzj accumulates the row totals, so the last cell of the subtotal row excludes
				// the yhindex column just as each row does.
				fyzj+=fyhj;
				if(fyhj==0) head.append("<td align='right'>&nbsp;</td>") ;
				else head.append("<td align='right'>"+fyhj+"</td>") ;
				head.append("</tr>");
			}
			//总计
			head.append("<tr bgcolor='#f0f0f0' height=20>");
			head.append("<td align='center'>小计</td>");
			head.append("<td align='right'>"+nchj+"</td>");
			// The per-100 column has no subtotal and is left blank.
			head.append("<td align='center'>&nbsp;</td>");
			for(int k=0;k<dsCI.getRowCount();k++){
    			double fysum=((Double)sum.get(new Integer(k))).doubleValue();
				if(fysum==0) head.append("<td align='right'>&nbsp;</td>") ;
				else head.append("<td align='right'>"+fysum+"</td>") ;
			}
			head.append("<td align='right'>"+fyzj+"</td>");
			head.append("</tr>");
			
			head.append("</table>");
			allHTML=head.toString();
		}
		catch(Exception e){	}
		finally{dbf.ReleaseConnection(con);}
	}
	
	/**
	 * Returns the mile value of the car's reading whose rq is the fewest days from the given date,
	 * using SQL Server's Datediff in days. Readings on either side of the date count equally. It
	 * returns 0 when the car has no readings, and if several readings tie, the first returned row
	 * is used.
	 */
	public int getNearestMile(Connection con,String no,String rq){
        DataStore_2 ds=DataStoreFactory.newDataStore(con,
          "select mile  from oa_car_milimeter where no='"+sqlEscape(no)+"' and "
            + " abs(Datediff( d,rq ,'"+sqlEscape(rq)+"'   ))"
           + "=( select  min(abs( Datediff( d,rq ,'"+sqlEscape(rq)+"'   )))  "
           + "   from oa_car_milimeter where no='"+sqlEscape(no)+"' ) "
           );
        ds.retrieve();
        if(ds.getRowCount()>0) return ds.getInt(0,0);
        else return 0;
	}

	// 转义SQL字符串常量中的单引号
	private static String sqlEscape(String s){
		if(s==null) return null;
		// Doubling single quotes keeps the value inside a quoted SQL string literal.
		return s.replace("'", "''");
	}

	// 转义HTML文本中的特殊字符
	private static String htmlEscape(String s){
		// A null input is returned as null.
		if(s==null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
