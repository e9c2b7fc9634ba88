/*
 * Serves remote calls from the canteen pages that maintain the dish list (oa_foodlist), today's
 * menu (oa_foodtoday) and the day's orders (oa_foodorder). Each public method takes a pooled
 * connection from DBF, validates input, reads or writes through DataStore_2 or FF.SafeExecute, and
 * releases the connection in finally. Every outcome is reported as a string fragment:
 * "<ok>true</ok>" on success, or "<ok>false</ok><error>message</error>" when any exception is
 * thrown. Orders and menu edits are keyed by the current day's integer from FF.Get_yyyyMMdd_Int,
 * and FoodUtil.isLocked decides whether the ordering window has closed.
 */
package dalnerio.food.jsprpc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.food.jstl.FoodUtil;
import dalnerio.util.FF;

public class FoodEdit extends RemoteScripting {

	/**
	 * Discards every message passed to log.
	 */
	@Override
	public void log(String msg) {
	}

	/**
	 * Every caller-supplied value that is concatenated into SQL passes through here, so text that
	 * is not a number throws before any statement runs and ends up in the error reply. For
	 * example, " 12 " becomes "12" and "1e3" becomes "1000".
	 */
	private static String number(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * An id of "0" creates a new dish, and any other id updates the existing row. The name must be
	 * non-empty and contain no spaces, must be unique across other rows, and a real category is
	 * required.
	 */
	public String Edit(HashMap param) {
		String id = getSafeString(param, "id");
		String name = getSafeString(param, "name");
		String category = getSafeString(param, "category");
		String sql;
		DBF dbf = DBF.getInstance();
		User user = (User) User.getUserFromRequest(this);
		String ret;
		Connection con = null;
		DataStore_2 ds;
		// An empty id becomes -1, which matches no row, so the call ends with the "deleted by
		// others" error rather than creating a dish.
		if (id.equals("")) {
			id = "-1";
		}

		try {
			con = dbf.getConnection();
			if (name.equals("")) {
				throw new Exception("名称不能为空。");
			}
			if (name.indexOf(" ") >= 0) {
				throw new Exception("名称不能有空格。");
			}

			if (category.equals("") || category.equals("全部")) {
				throw new Exception("请选择类型。");
			}

			// The id<> clause excludes the row being edited, so saving a dish under its own
			// unchanged name is not reported as a duplicate.
			sql = "select  id  from oa_foodlist ";
			sql += "  where id<>" + number(id) + " and  name='" + name.replace("'", "''") + "'";
			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("名称已经存在.");
			}
			sql = "select  *  from  oa_foodlist  ";
			sql += "  where id=" + number(id);
			ds.setSelect(sql);
			ds.retrieve();

			// Creation is decided by the raw string "0". The select just above found no row, so
			// the new row is inserted at index 0 with an id from the sequence, which is seeded
			// from max(id), plus the user's unit and a placeholder image.
			if (id.equals("0")) {
				Sequence.InitSequence(con, "oa_foodlist.id",
						"select max(id) from oa_foodlist");
				id = String
						.valueOf(Sequence.NextSequence(con, "oa_foodlist.id"));
				ds.insertRow(0);
				ds.setValue(0, "id", id);
				ds.setValue(0, "unit", user.getUnit());
				ds.setValue(0, "img", "image/notexists.jpg");
			}

			// For an update, an empty result means the row vanished after the page loaded.
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被其它人删除了。");
			}
			// The update property is set after the retrieve and before update so the store writes
			// back to oa_foodlist keyed on id.
			ds.setUpdateProperty("oa_foodlist", "id", "*", "id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "category", category);
			ds.setValue(0, "price", getSafeString(param, "price"));
			ds.setValue(0, "material", getSafeString(param, "material"));
			ds.setValue(0, "feature", getSafeString(param, "feature"));
			ds.setValue(0, "process", getSafeString(param, "process"));
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok><id>" + id + "</id><name>" + name + "</name>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Removes the dish row unconditionally, with no check against today's menu or orders.
	 */
	public String Delete(String id) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		User.getUserFromRequest(this);

		try {
			con = dbf.getConnection();
			FF.SafeExecute(con, "delete from oa_foodlist    where  id="
					+ number(id));
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Puts a dish on today's menu, copying its current list price. A dish already on the menu is
	 * rejected with its name in the message.
	 */
	public String AddToToday(String foodid) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		DataStore_2 ds;
		String sql;
		String id;
		User user = (User) User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			sql = "select  name , price from oa_foodlist where id=" + number(foodid);

			ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			if (ds.getRowCount() == 0) {
				throw new Exception("指定的菜肴已经不存在。");
			}
			String name = ds.getString(0, "name");
			double price = ds.getDouble(0, "price");

			// The menu row is retrieved filtered by foodid. An empty result both proves the dish
			// is absent and leaves an empty store to insert into.
			ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_foodtoday ");
			ds.retrieve(" foodid=" + number(foodid));
			if (ds.getRowCount() > 0) {
				throw new Exception(name + "已在今日菜单中。");
			}
			ds.setUpdateProperty("oa_foodtoday", "id", "*", "id");
			ds.insertRow(0);
			Sequence.InitSequence(con, "oa_foodtoday.id",
					"select max(id) from oa_foodtoday");
			id = String
					.valueOf(Sequence.NextSequence(con, "oa_foodtoday.id"));
			ds.setValue(0, "id", id);
			ds.setValue(0, "unit", user.getUnit());
			ds.setValue(0, "foodid", foodid);
			// A new menu entry starts with display order 0.
			ds.setValue(0, "displayorder", 0.0);
			ds.setValue(0, "price", price);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Refuses removal when today's orders for the dish sum above zero. For example, 3 portions
	 * booked gives the "already booked 3 portions" error.
	 */
	public String removeFromTodayList(String foodid) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		User.getUserFromRequest(this);

		try {
			con = dbf.getConnection();

			int n = FF.GetIntFromSQL(
					con,
					" select  sum(ordercount)  from oa_foodorder"
							+ " where  rq= " + FF.Get_yyyyMMdd_Int(new java.util.Date())
							+ "  and foodid=" + number(foodid));

			if (n > 0) {
				throw new Exception("该菜肴已经被预定了" + n + "份，不允许从今日菜单中移除。");
			}

			FF.SafeExecute(con,
					"delete from oa_foodtoday    where  foodid=" + number(foodid));
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Writes the given flag onto every order of the current day at once.
	 */
	public String setFlag(String flag) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		User.getUserFromRequest(this);

		try {
			con = dbf.getConnection();
			int rq = FF.Get_yyyyMMdd_Int(new java.util.Date());
			FF.SafeExecute(
					con,
					"update    oa_foodorder    set  flag=" + number(flag)
							+ " where   rq= " + rq);

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * Changes the price on today's menu and on today's orders for that dish, so existing orders
	 * are charged the new price.
	 */
	public String setPrice(String foodid, String price) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		User.getUserFromRequest(this);

		try {
			con = dbf.getConnection();
			int rq = FF.Get_yyyyMMdd_Int(new java.util.Date());

			// 已过点菜时间时，修改菜肴价格前判断是否已经被预定
			String tip = FoodUtil.isLocked(this.request());
			// The order check runs only when the lock tip reports that the time has passed. While
			// ordering is still open, the price changes freely.
			if (tip.indexOf("时间已过") > 0) {
				int n = FF.GetIntFromSQL(con, " select  sum(ordercount)  from oa_foodorder where  rq=  " + rq + "   and foodid=" + number(foodid));
				if (n > 0) {
					throw new Exception("该菜肴已经被预定了" + n + "份，不允许修改菜肴价格，请在明天点菜前再修改菜价。");
				}
			}

			FF.SafeExecute(con, "update    oa_foodtoday   set price="
					+ number(price) + " where  foodid=" + number(foodid));

			FF.SafeExecute(con, "update    oa_foodorder    set price=" + number(price) + " where  foodid=" + number(foodid)
					+ " and  rq= " + rq);

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * The id is the oa_foodtoday row id, not the dish id. Repeated calls for the same user, day,
	 * dish and way of eating add one portion to a single order row instead of creating new rows.
	 */
	public String order(String id, String howtoeat) {
		DBF dbf = DBF.getInstance();
		User user = (User) User.getUserFromRequest(this);
		String ret;
		Connection con = null;
		DataStore_2 ds;
		String sid;
		int foodid;
		double price;

		try {
			con = dbf.getConnection();
			int rq = FF.Get_yyyyMMdd_Int(new java.util.Date());

			// 判断点菜时间
			String tip = FoodUtil.isLocked(this.request());
			if (tip.indexOf("时间已过") > 0) {
				throw new Exception(tip);
			}

			// 判断是否设置好办公室电话或移动电话
			String tel = User.getUserInfo(user.getId(), "mobile") + User.getUserInfo(user.getId(), "officetel");
			// Mobile and office numbers are concatenated, so either one being filled in is enough.
			if (tel.trim().length() == 0) {
				throw new Exception("您需要在设置好办公室电话或移动电话后才允许点菜。");
			}

			ds = DataStoreFactory.newDataStore(con, "select  *   from oa_foodtoday where id=" + number(id));

			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("指定的菜肴已经不存在。");
			}
			foodid = ds.getInt(0, "foodid");
			price = ds.getDouble(0, "price");

			// The menu price can be overridden by the named task. A non-null result is converted
			// to Double and replaces it, and null keeps the menu price.
			HashMap currentUserInfo = LoadFlowFormConfig.buildUserInfo(this.request());
			int delayMS = 0;
			String taskCode = "dalnerio_system_get_foot_price";
			JSONObject js = new JSONObject();
			js.put("foodid", foodid);
			String args = js.toString();
			Object v = LoadFlowFormConfig.runTask(taskCode, args, "",
					currentUserInfo, delayMS);
			if (v != null) {
				price = (Double) ObjectTool.ChangeType(v, "java.lang.Double");
			}

			// The same store is reused for oa_foodorder. The select and update target are switched
			// before the filtered retrieve.
			ds.setSelect("select * from oa_foodorder");
			ds.setUpdateProperty("oa_foodorder", "id", "*", "id");
			ds.retrieve(" userid=" + user.getId() + " and rq=" + rq
					+ "  and foodid=" + foodid + "  and howtoeat=" + number(howtoeat)
					+ "");

			// No matching row means a new order with count 1 and flag 0, keyed by day.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				Sequence.InitSequence(con, "oa_foodorder.id",
						"select max(id) from oa_foodorder");
				sid = String.valueOf(Sequence.NextSequence(con,
						"oa_foodorder.id"));
				ds.setValue(0, "id", sid);
				ds.setValue(0, "userid", user.getId());
				ds.setValue(0, "foodid", foodid);
				ds.setValue(0, "ordercount", 1.0);
				ds.setValue(0, "price", price);
				ds.setValue(0, "howtoeat", howtoeat);
				ds.setValue(0, "rq", rq);
				ds.setValue(0, "flag", 0.0);
			} else {
				// An existing order is incremented and its price refreshed to the current one, so
				// a price change applies to the whole count.
				ds.setValue(0, "ordercount", ds.getInt(0, "ordercount") + 1);
				ds.setValue(0, "price", price);
			}

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

	/**
	 * After the lock check, a count that FF.String2Int turns into 0 deletes the order row, and any
	 * other count replaces ordercount directly.
	 */
	public String setOrderCount(String id, String count) {
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null;
		User.getUserFromRequest(this);

		try {
			con = dbf.getConnection();
			FF.Get_yyyyMMdd_Int(new java.util.Date());
			// 判断点菜时间
			String tip = FoodUtil.isLocked(this.request());
			if (tip.indexOf("时间已过") > 0) {
				throw new Exception(tip);
			}
			if (FF.String2Int(count) == 0) {
				FF.SafeExecute(con, "delete    oa_foodorder    where  id=" + number(id));
			} else {
				FF.SafeExecute(con,
						"update    oa_foodorder    set  ordercount=" + number(count)
								+ " where  id=" + number(id));
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return (ret);
	}

}
