/*
 * Builds the month-calendar data for one user's entries in oa_ldxc, for a mobile page. The
 * constructor reads the target date from the request and works out the year, month and day to
 * show. It then sets the caption, the shown date and the first days of the neighbouring months.
 * Last, it counts the user's rows per date within that month into existData. All results are left
 * in public fields for the page to read after construction. Any exception during the database work
 * is swallowed, leaving the fields at their defaults, and the connection is released in the
 * finally block.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LDXC_List_mobile {

	private User user;
	private HttpServletRequest request;

	public int CountPerPage ;

	public String TipInfo ;

	public int PageNo ;
	public int RowCount;

	public String key;

	public ArrayList Infos;

	public String NavigateHTML;

	
	public String rq ;
	
	public boolean newPermit;
	public boolean editPermit;

    public ArrayList weekDays; //当前显示的7 天共一周的数据;
	public String priorWeek;   //显示上一周的日期
	public String nextWeek;	   //显示下一周的日期

	public String priorMonthFirstDay; //返回上月第一天
	public String nextMonthFirstDay; //返回下月第一天

	//当月有记录的日期（day）及其记录数（c）

	public ArrayList existData;
    public String thisDay;
    
	public int Year ;

	public int Month ;	

	public int Day;

	public String GroupHTML ;

	public String UserHTML ;

	public int GroupID ;

	public int UserID ;

	public boolean isLeader ;


	public int worklogrightmode ;

	/**
	 * Delegates with needAllUser set to false.
	 */
	public LDXC_List_mobile(HttpServletRequest req) {
		this(req,false);
	}

	public LDXC_List_mobile(HttpServletRequest req, boolean needAllUser) {

		CountPerPage =50;

		TipInfo ="";

		PageNo =1;

		newPermit =false;
		editPermit =false;

		weekDays =new ArrayList();
		priorWeek ="";
		nextWeek ="";

		priorMonthFirstDay ="";
		nextMonthFirstDay ="";

		existData =new ArrayList();
		thisDay = "";
		GroupHTML ="";

		UserHTML ="";

		GroupID =0;

		UserID =0;

		isLeader =false;



		request = req;

		// Read from the global configuration map, falling back to 1 when the key is absent.
		worklogrightmode = FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig,"worklogrightmode",1);
		request.getQueryString();
		
		thisDay = FF.Get_yyyyMMdd_Date(new Date());

		user = User.getUserFromRequest(req);
		int userid = user.getId();
		DateTool dt = new DateTool();
		FF.GetStringFromRequest(req, "searchtype", "date");
		FF.GetStringFromRequest(req, "myself", "");
		key = FF.GetStringFromRequest(req, "key","");
		key =key.trim();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The rq parameter is a yyyyMMdd date string and defaults to today; it seeds the year,
			// month and day below.
			Date today = dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",dt.date2yyyymmdd(new Date())));
			
			
			Calendar cal = Calendar.getInstance();			
			cal.setTime(today);
			// Explicit year, month and day parameters override the matching parts of rq; Calendar
			// months are zero-based, hence the +1 for Month.
			Year = FF.GetIntFromRequest(request, "year", cal.get(Calendar.YEAR));
			Month = FF.GetIntFromRequest(request, "month", cal.get(Calendar.MONTH)+1);
			Day = FF.GetIntFromRequest(request,"day",cal.get(Calendar.DAY_OF_MONTH));
			
			TipInfo =Year+"年"+Month+"月";
			
		 
			// GregorianCalendar also takes a zero-based month, so Month 3 becomes index 2 here.
			GregorianCalendar gc=new GregorianCalendar(Year, Month-1,Day);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
			String t=sdf.format(gc.getTime());
			rq = t ;
			// Both neighbour dates come from the first of the shown month shifted by one month, so
			// the requested day never affects them.
			priorMonthFirstDay = dt.date2yyyymmdd(dt.nextDate(dt.createDate(Year,Month,1),-1,"month"));
			
			nextMonthFirstDay =  dt.date2yyyymmdd(dt.nextDate(dt.createDate(Year,Month,1),1,"month"));
			Date thisMonthFirstDay=dt.createDate(Year,Month,1);

			
			//返回当月存在数据的一些信息:
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select rq ,count(*) as c  from oa_ldxc  where " +
							DBFunction.dbf_plus(con," ryid ","'|'")+"   like '%|"+userid+"|%'" +
							"  and  rq>='"+FF.Get_yyyyMMdd_Date(thisMonthFirstDay)+"' and rq<'"+nextMonthFirstDay+"'  group by rq ");

			// The month range is half-open, from the first day inclusive to nextMonthFirstDay
			// exclusive, and a row counts only when the user id appears framed as |id| in the
			// expression built from ryid and '|'.
			int n = ds.retrieve();
			FF.log(ds.getSelectLastRetrieved());
			
			for (int i = 0; i < n; i++) {
				HashMap map = new HashMap();
				// Only the day of month is kept, since every row falls in the shown month; c is
				// the number of entries on that date.
				map.put("day", dt.getDayOfMonth(ds.getDate(i, "rq")));
				map.put("c",ds.getInt(i,"c"));
				existData.add(map);
			}

		}catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
