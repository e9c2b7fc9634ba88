/*
 * Checks the car jobs through the admin and sa clients of OfficeJobs. The first kind of
 * application is saved, handled by sa, shown and deleted. The second kind is numbered per day and
 * assessed. The car, driver, cost item, cost and mileage lists are read back from rows written
 * straight into the tables. Class setup inserts two cars with their two drivers and calls
 * SetCarManager, so every test sees the same fleet.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cars: applications and their handling, drivers, cars, costs and cost items, mileage (dalnerio.car). */
public class CarJobsTest extends OfficeJobs {

	@BeforeClass
	public static void carsAndDrivers() throws Exception {
		// no job of the program writes these tables: their pages edited them directly
		exec("insert into oa_car(unit,groupid,no,type_,model,driver,state,displayorder) values(1,0,'浙A12345','轿车','帕萨特','zhang','可用',1)",
				"insert into oa_car(unit,groupid,no,type_,model,driver,state,displayorder) values(1,0,'浙A67890','面包车','金杯','li','可用',2)",
				"insert into oa_car_driver(unit,name,showname,driveage,displayorder) values(1,'zhang','张师傅',10,1)",
				"insert into oa_car_driver(unit,name,showname,driveage,displayorder) values(1,'li','李师傅',5,2)");
		// SetCarManager gets sa three times and admin once; the tests below expect sa to handle
		// the first kind of application and to be allowed to assess the second kind.
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetCarManager", "sa", "sa", "sa", "admin");
	}

	@Test
	public void applicationIsSavedApprovedShownAndDeleted() throws Exception {
		String m = "dalnerio.car.rpc.CarApplyManage";
		// Id '-1' asks Edit for a new row, and the reply carries the new id in an id tag that the
		// later calls reuse. Application b omits whouse and driver, and it is still accepted.
		String a = admin.call(m, "Edit", "{id:'-1',user_id:'0',no:'浙A12345',whouse:'市区',forwhat:'开会',driver:'zhang',applydate:'2026.03.01 08:00',starttime:'2026.03.02 09:00',endtime:'2026.03.02 12:00'}");
		String b = admin.call(m, "Edit", "{id:'-1',user_id:'0',no:'浙A67890',forwhat:'送货',applydate:'2026.03.01 08:00',starttime:'2026.03.03 13:00',endtime:'2026.03.03 17:00'}");
		assertTrue(a + b, a.startsWith("<ok>true</ok><id>") && b.startsWith("<ok>true</ok><id>"));
		// Editing an existing application as sa with state 1 and a comment answers with the same
		// id, not a new one.
		assertEquals("<ok>true</ok><id>" + tag(a, "id") + "</id>", sa.call(m, "Edit", "{id:'" + tag(a, "id") + "',state:'1',comment_:'同意'}"));
		String info = field(admin.bean("dalnerio.car.jstl.CarApplyInfo", "id", tag(a, "id")), "Info");
		assertTrue(info, info.contains("state=1") && info.contains("s_starttime=2026.03.02 09:00"));
		assertEquals("<ok>true</ok>", admin.call(m, "Delete", tag(b, "id")));
		assertEquals("0", sql("select count(*) from oa_car_apply where id=" + tag(b, "id")));
		// A non-numeric id fails in the number parse, and the parse exception's message comes back
		// unchanged as the error text.
		assertEquals("<ok>false</ok><error>For input string: \"x\"</error>", admin.call(m, "Delete", "x"));
	}

	@Test
	public void applicationsOfADayAreNumberedInTurnAndAssessed() throws Exception {
		String m = "dalnerio.car.rpc.CarApplyManage2";
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		// A CarApplyInfo2 with no id shows the defaults a new form starts with: one user and eight
		// hours of use.
		String fresh = field(admin.bean("dalnerio.car.jstl.CarApplyInfo2"), "Info");
		assertTrue(fresh, fresh.contains("user_count=1") && fresh.contains("use_hour=8"));
		assertEquals("<ok>true</ok>", admin.call(m, "Edit", "{id:'',rq:'" + today + " 10:00',use_rq:'2026.03.05',use_sd:'1',carno:'浙A12345',driver:'zhang',forwhat:'开会',towhere:'杭州',user_count:'3'}"));
		assertEquals("<ok>true</ok>", admin.call(m, "Edit", "{id:'',rq:'" + today + " 10:05',use_rq:'2026.03.06',use_sd:'3',carno:'浙A67890',driver:'li',forwhat:'送货',towhere:'宁波'}"));
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The number is the day as yyyyMMdd plus a two-digit running count taken from rq. The
		// check expects these to be the first two applications saved today, so they get 01 and 02
		// in save order.
		assertEquals(day + "01", sql("select no from oa_car_apply2 where use_rq='2026.03.05'"));
		assertEquals(day + "02", sql("select no from oa_car_apply2 where use_rq='2026.03.06'"));

		String id = sql("select id from oa_car_apply2 where use_rq='2026.03.05'");
		// canAssess2 is read as sa for the saved row, before sa sets assess2 on it.
		String byAssessor = field(sa.bean("dalnerio.car.jstl.CarApplyInfo2", "id", id), "canAssess2");
		assertEquals("true", byAssessor);
		assertEquals("<ok>true</ok>", sa.call(m, "Edit", "{id:'" + id + "',assess2:'1'}"));
		String list = field(admin.bean("dalnerio.car.jstl.CarApplyList2", "all", "1"), "Info");
		// The all=1 list shows the assess flags and records user id 1 as the step-2 assessor. The
		// s_rq field keeps the time given in rq.
		assertTrue(list, list.contains("assess2=1, assess3=0, userid_assess1=, userid_assess2=1") && list.contains("s_rq=" + today + " 10:00"));
		assertEquals("<ok>true</ok>", admin.call(m, "Delete", id));
		assertEquals("0", sql("select count(*) from oa_car_apply2 where id='" + id + "'"));
	}

	@Test
	public void carsDriversCostItemsCostsAndMileageAreListed() throws Exception {
		assertTrue(field(admin.bean("dalnerio.car.jstl.CarList"), "dataScript").contains("\"浙A67890\",\"金杯\""));
		assertTrue(field(admin.bean("dalnerio.car.jstl.CarDriverList"), "RowCount").equals("2"));
		String carId = sql("select id from oa_car where no='浙A12345'");
		assertTrue(field(admin.bean("dalnerio.car.jstl.CarInfo", "id", carId), "Info").contains("model=帕萨特"));
		String driverId = sql("select id from oa_car_driver where name='li'");
		assertTrue(field(admin.bean("dalnerio.car.jstl.CarDriverInfo", "id", driverId), "Info").contains("showname=李师傅"));
		// the four system cost items are added once
		admin.bean("dalnerio.car.jstl.CarCostItemList");
		String items = field(admin.bean("dalnerio.car.jstl.CarCostItemList"), "CarCostItemList");
		// Splitting on 'name=' gives one more piece than there are items, which is why one is
		// subtracted.
		assertEquals(items, 4, items.split("name=").length - 1);
		String oil = sql("select id from oa_car_costitem where name='加油量(升)'");
		// The cost row refers to the oil item by the id looked up just above. The two mileage rows
		// belong to the same car, and the next two checks read them back.
		exec("insert into oa_car_cost(no,costid,rq,sl,comment_) values('浙A12345'," + oil + ",'2026.03.10',40,'')",
				"insert into oa_car_milimeter(no,rq,mile) values('浙A12345','2026.03.01',10000)",
				"insert into oa_car_milimeter(no,rq,mile) values('浙A12345','2026.03.15',10500)");
		// The cost list joins the cost item, so it shows the item's name rather than its id, and
		// it shows the quantity as text.
		assertTrue(field(admin.bean("dalnerio.car.jstl.CarCostList"), "dataScript").contains("\"浙A12345\",\"2026.03.10\",\"加油量(升)\",\"40\""));
		assertEquals("2", field(admin.bean("dalnerio.car.jstl.CarMileList"), "RowCount"));
	}
}
