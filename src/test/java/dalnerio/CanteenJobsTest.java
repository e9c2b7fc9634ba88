/*
 * Drives the canteen jobs end to end through the admin client and helpers inherited from
 * OfficeJobs. Two foods are created, put on today's menu, ordered, read back through the report
 * beans, and then taken off the menu. Class setup first sets the ordering time range, so the order
 * calls are accepted. Ids needed between calls are read back with sql, and every check compares
 * the exact XML or field text the call answers.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.util.FF;

/** Canteen: foods, today's menu, orders and the reports (dalnerio.food). */
public class CanteenJobsTest extends OfficeJobs {

	static final String EDIT = "dalnerio.food.jsprpc.FoodEdit";

	@BeforeClass
	public static void orderTimeAndPhone() throws Exception {
		// SetDCTime gets the hour and minute pairs 0:00 and 23:59; the order calls in the test
		// expect to fall inside this range whatever the clock shows.
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetDCTime", "0", "0", "23", "59");
	}

	/**
	 * Creates a food through FoodEdit.Edit with id '0' and returns the id tag of the reply. The
	 * assert message is the whole reply, so a refusal shows its error text.
	 */
	static String newFood(String name, String category, String price) throws Exception {
		String r = admin.call(EDIT, "Edit", "{id:'0',name:'" + name + "',category:'" + category + "',price:'" + price + "'}");
		assertTrue(r, r.startsWith("<ok>true</ok>"));
		return tag(r, "id");
	}

	@Test
	public void foodsGoOnTodaysMenuAndAreOrderedAndReported() throws Exception {
		String pork = newFood("红烧肉", "荤菜", "12.5"), greens = newFood("炒青菜", "素菜", "4");
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", admin.call(EDIT, "Edit", "{id:'0',name:'',category:'素菜'}"));
		assertEquals("<ok>false</ok><error>名称已经存在.</error>", admin.call(EDIT, "Edit", "{id:'0',name:'炒青菜',category:'素菜'}"));
		assertTrue(field(admin.bean("dalnerio.food.jstl.FoodList"), "categoryHTML").contains("<option value='汤'"));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "AddToToday", pork));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "AddToToday", greens));
		assertEquals("<ok>false</ok><error>炒青菜已在今日菜单中。</error>", admin.call(EDIT, "AddToToday", greens));
		assertTrue(field(admin.bean("dalnerio.food.jstl.FoodTodayList"), "foodList").contains("name=红烧肉"));

		// The menu row id differs from the food id: order takes the oa_foodtoday id, while
		// AddToToday, removeFromTodayList and setPrice take the food id.
		String porkToday = sql("select id from oa_foodtoday where foodid=" + pork);
		String greensToday = sql("select id from oa_foodtoday where foodid=" + greens);
		exec("update news_user set mobile=null, officetel=null where id=0");
		assertEquals("<ok>false</ok><error>您需要在设置好办公室电话或移动电话后才允许点菜。</error>", admin.call(EDIT, "order", porkToday, "1"));
		exec("update news_user set mobile='13800000000' where id=0");
		assertEquals("<ok>true</ok>", admin.call(EDIT, "order", porkToday, "1"));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "order", porkToday, "1"));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "order", greensToday, "2"));
		String mine = admin.bean("dalnerio.food.jstl.FoodMyOrderList");
		assertEquals("3", field(mine, "orderCount"));
		// The two pork orders add up to 2 portions at 12.5, and greens count once at 4, giving 25
		// + 4 = 29.00 across three portions in all.
		assertEquals("29.00", field(mine, "totalCost"));
		assertEquals("3", field(admin.bean("dalnerio.food.jstl.FoodReportByFood"), "totalCount"));
		assertTrue(field(admin.bean("dalnerio.food.jstl.FoodReportByUser"), "info").contains("ordercount=3, cost=29.0"));
		assertEquals("3", field(admin.bean("dalnerio.food.jstl.FoodReportDetail"), "sum_sl"));

		// an ordered food stays on today's menu; an order of 0 portions is taken back
		assertEquals("<ok>false</ok><error>该菜肴已经被预定了2份，不允许从今日菜单中移除。</error>",
				admin.call(EDIT, "removeFromTodayList", pork));
		// Setting the greens order to 0 takes it back, so greens may leave the menu on the next
		// call, while pork, with 2 portions ordered, was refused above.
		String greensOrder = sql("select id from oa_foodorder where foodid=" + greens);
		assertEquals("<ok>true</ok>", admin.call(EDIT, "setOrderCount", greensOrder, "0"));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "removeFromTodayList", greens));
		assertEquals("<ok>true</ok>", admin.call(EDIT, "setPrice", pork, "13"));
		// setPrice also reprices the existing pork order dated today, with the date given as a
		// yyyyMMdd integer, so that row now reads 13.00 instead of 12.50.
		assertEquals("13.00", sql("select price from oa_foodorder where foodid=" + pork + " and rq=" + FF.Get_yyyyMMdd_Int(new java.util.Date())));
	}
}
