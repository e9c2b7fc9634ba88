/*
 * Builds HTML select markup for food categories and a message about the meal-ordering time window.
 * The two select builders both begin with an "all" option, then add one option per category:
 * foodCategoryHTML reads the categories from a text file under the application root, and
 * todayFoodCategoryHTML queries them from the database. Both return an empty string if anything
 * throws. isLocked compares the current time with the start and end times loaded from
 * System_BaseInfo.
 */
package dalnerio.food.jstl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FoodUtil {

	
	public static String foodCategoryHTML(HttpServletRequest req ,String tagName) {
		BufferedReader br = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<span class='selectspan' ><select    id='" + tagName + "'   name='" + tagName
					+ "'    style='font-size:12px' >");

			// The category file holds one category per line; its charset is detected from the file
			// itself before the reader opens, so lines decode with the file's own encoding.
			String path = FF.GetAppRootRealPath(req) + "/data/foodtype.txt";
			String charsetName = DataStoreFactory.charsetDetect(path);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), charsetName));
			String data = null;
			sb.append("<option value='全部' >" + "全部" + "</option>");
			while ((data = br.readLine()) != null) {
				data = data.trim();
				// Lines that are blank or only whitespace produce no option.
				if (data.equals("")) {
					continue;
				}
				sb.append("<option value='" + data + "'   >" + data + "</option>");
			}

			sb.append("</select></span>");
			return sb.toString();

		} catch (Exception e) {

		} finally {
			// The reader is closed on both success and failure, and errors from close are ignored.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached only after an exception above, so a failure yields an empty string rather than
		// partial markup.
		return "";
	}

	
	public static String todayFoodCategoryHTML(HttpServletRequest req,Connection con ,String tagName) {
		BufferedReader br = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<span class='selectspan' ><select    id='" + tagName + "'   name='" + tagName
					+ "'    style='font-size:12px' >");

			sb.append("<option value='全部' >" + "全部" + "</option>");
			String data = null;
			// Lists the categories of foods on today's menu by joining oa_foodtoday to oa_foodlist
			// on the food id; distinct gives each category once. The connection belongs to the
			// caller and is not closed here.
			DataStore_2 ds  = DataStoreFactory.newDataStore(con, "select  distinct b.category from oa_foodtoday a , oa_foodlist b where a.foodid=b.id " );
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++){
				data=ds.getString(i, "category");
				if(data.equals(""))
					continue;
				sb.append("<option value='" + data + "'   >" + data + "</option>");
			} 
		 

			sb.append("</select></span>");
			return sb.toString();

		} catch (Exception e) {

		}
		return "";
	}
	 
	public static  String isLocked( HttpServletRequest req){
		Date now=new java.util.Date();
		System_BaseInfo gInfo=System_BaseInfo.getInstance(req);
		// The configured times must be loaded before the dc_* fields are read below.
		gInfo.LoadDCTime(req);	//载入点餐的时间	
		DateTool dt=new DateTool();
		int y=dt.getYear(now);
		int m=dt.getMonth(now);
		int d=dt.getDayOfMonth(now);

		// The window runs from today's date at the configured start hour and minute to the end
		// hour and minute, with seconds set to zero.
		Date d1=dt.createDate(String.valueOf(y), String.valueOf(m), String.valueOf(d), String.valueOf(gInfo.dc_sh), String.valueOf(gInfo.dc_sm), "0");
		Date d2=dt.createDate(String.valueOf(y), String.valueOf(m), String.valueOf(d), String.valueOf(gInfo.dc_eh), String.valueOf(gInfo.dc_em), "0");
		// Both bounds are exclusive. Example: with a window of 10:00–11:30, 10:15 gets the
		// ordering-time message, while exactly 10:00 or 11:45 gets the time-passed message.
		if(now.after(d1) && now.before(d2)) return "订餐时间： "+gInfo.dc_sh+" 时 "+gInfo.dc_sm+" 分到 "+gInfo.dc_eh+" 时 "+gInfo.dc_em+" 分";
		else return "点餐时间已过，请在 "+gInfo.dc_sh+" 时 "+gInfo.dc_sm+" 分到 "+gInfo.dc_eh+" 时 "+gInfo.dc_em+" 分之间点菜或修改份数";
	}
}
