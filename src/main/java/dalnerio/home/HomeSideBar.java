/*
 * Server-side calls that edit the home-page sidebar: where it shows for a unit and department, and
 * the items stored in oa_head_sidebar. Each public call takes a connection from DBF, does its
 * work, clears the NewsHome sidebar HTML cache so the next render sees the change, and releases
 * the connection in finally. Results return as "<ok>true</ok>", or as "<ok>false</ok>" plus an
 * "<error>" element holding the exception message. The three-argument NewItem leaves the
 * connection to its caller.
 */
package dalnerio.home;

import System.WiseScript;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.FF;

public class HomeSideBar extends RemoteScripting
{
	/**
	 * Empty body, so messages passed here are dropped.
	 */
	@Override
	public void log(String msg)
	{

	}

	/**
	 * When the base class invokes this hook, NewsHome resets its main-body and sidebar cache
	 * refresh period.
	 */
	@Override
	public void afterCall(String funcname)
	{

		NewsHome.initMainBodyAndSideBarCacheRefreshPeriod();

	}


	/**
	 * Saves the placement under a key built from unit and department, then mirrors it into
	 * System_BaseInfo: "none" hides the sidebar, "right" puts it on the right, any other value on
	 * the left.
	 */
	public String ShowOn(String where, String bm)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		int Unit = user.getUnit();
		// Unit 5 with bm "3" gives key "5\oa\sidebaronwhere3"; unit 0 with bm "0" gives
		// "oa\sidebaronwhere".
		String unit = Unit + "\\";
		if (Unit == 0)
			unit = "";
		// Parsed before bm is blanked below, so the System_BaseInfo calls still get the numeric
		// id.
		int bmid = FF.String2Int(bm);

		String ret;
		try
		{
			con = dbf.getConnection();
			if (bm.equals("0"))
				bm = "";

			WiseScript.SetScript(con, "wise_config", unit + "oa\\sidebaronwhere" + bm, where);

			String leftbar = where;
			if (leftbar.equals("none"))
			{
				System_BaseInfo.getInstance(request()).setShowSideBar(bmid, false);
			} else
			{
				System_BaseInfo.getInstance(request()).setShowSideBar(bmid, true);
				System_BaseInfo.getInstance(request()).setSideBarOnLeft(bmid, !leftbar.equals("right"));
			}
			NewsHome.clearSideBarHTMLCache();

			ret = "<ok>true</ok>";

		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Supplies its own connection to the overload below and returns connection errors in the same
	 * format.
	 */
	public String NewItem(HashMap param)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try
		{
			con = dbf.getConnection();
			ret = NewItem(con, param, user);
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			
			dbf.ReleaseConnection(con);
		}
		
		return ret;
	}

	public String NewItem(Connection con, HashMap param, User user)
	{

		String ret;

		try
		{

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  * from oa_head_sidebar   ");

			int id = FF.String2Int((String) param.get("id"));

			ds.retrieve("id" + "=" + id);

			// An id matching no row gets a fresh blank row, so this call both creates and edits
			// items.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
			}
			ds.setUpdateProperty("oa_head_sidebar", "id", "*|~id", "id");
			// Set before the copy loop, so a "bmid" key in param overrides this default of 0.
			ds.setValue(0, "bmid", 0d);

			for (Iterator<String> it = param.keySet().iterator(); it.hasNext();)
			{
				String col = it.next();
				// Keys that are not columns are skipped instead of failing the update.
				if (ds.col2Index(col) < 0)
					continue;
				ds.setValue(0, col, param.get(col));
			}

			// A zero order places the item after all others: a table-wide maximum of 7 gives 8.
			if (ds.getInt(0, "displayorder") == 0)
			{
				ds.setValue(0, "displayorder",
						FF.GetIntFromSQL(con, "select max( displayorder) from oa_head_sidebar  ") + 1);
			}

			// Set after the copy loop, so the unit always comes from the user, never from param.
			ds.setValue(0, "unit", user.getUnit());

			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}
			NewsHome.clearSideBarHTMLCache();

			ret = "<ok>true</ok>" ;
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		
		return ret;
	}

	public String Delete(String id)
	{

		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			// ids are numeric; parsing keeps request text out of the SQL
			int itemId = FF.String2Int(id);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_head_sidebar  where id=" + itemId);
			ds.retrieve();
			// Anything but exactly one row aborts with a "no longer exists" error before any
			// delete.
			if (ds.getRowCount() != 1)
			{
				throw new Exception("已经不存在");
			}
			String it = ds.getString(0, "itemtype");
			if (it.equals("link"))
			{
				String file = ds.getString(0, "link_img");

				File f = new File(FF.getAppRealPath(getServletContext(), "")
						+ "/" + file);
				// File.delete signals failure by returning false, which is unchecked, so a missing
				// file never stops the row delete.
				try
				{
					f.delete();
				}
				catch (Exception e)
				{
					;
				}

			}

			if (it.equals("picture"))
			{
				String file = ds.getString(0, "picture");
				File f = new File(FF.getAppRealPath(getServletContext(), "")
						+ "/" + file);
				try
				{
					f.delete();
				}
				catch (Exception e)
				{
					;
				}
			}

			con.createStatement();
			FF.SafeExecute(con,
					" delete  from oa_head_sidebar  where id=" + itemId);

			NewsHome.clearSideBarHTMLCache();

			ret = "<ok>true</ok>";

		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public String ResetOrder(String id, String move, String bmid)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		User user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_head_sidebar   "
							+ "   order by displayorder");
			ds.retrieve("bmid=" + FF.String2Int(bmid) + "   and " + " unit"
					+ "=" + user.getUnit());
			ds.setUpdateProperty("oa_head_sidebar", "id", "*", "id");

			// Renumbers rows 0..n-1 in current order first, so stored gaps or ties don't matter
			// and row index equals position.
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ds.setValue(i, "displayorder", i);
			}

			int rc = ds.getRowCount();
			int fr = ds.find(" id==" + FF.String2Int(id), 0, 999999);
			if (fr < 0)
			{

				throw new Exception("该项目已经不存在。");
			}
			// Up and down swap values with the neighbour and do nothing at the list edge.
			if (move.equals("up"))
			{
				if (fr > 0)
				{
					ds.setValue(fr - 1, "displayorder", fr);
					ds.setValue(fr, "displayorder", fr - 1);
				}
			}
			if (move.equals("down"))
			{
				if (fr + 1 < rc)
				{
					ds.setValue(fr + 1, "displayorder", fr);
					ds.setValue(fr, "displayorder", fr + 1);
				}
			}

			// Top gives the item 0 and shifts earlier rows down: four rows, fr 2, rows 0 and 1
			// become 1 and 2.
			if (move.equals("top"))
			{
				ds.setValue(fr, "displayorder", 0d);

				for (int i = 0; i < fr; i++)
				{
					ds.setValue(i, "displayorder", i + 1);
				}
			}

			// Bottom gives the item rc-1 and shifts later rows up: four rows, fr 1, rows 2 and 3
			// become 1 and 2.
			if (move.equals("bottom"))
			{
				ds.setValue(fr, "displayorder", rc - 1);

				for (int i = fr + 1; i < rc; i++)
				{
					ds.setValue(i, "displayorder", i - 1);
				}
			}
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}

			NewsHome.clearSideBarHTMLCache();

			ret = "<ok>true</ok>";

		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";

		}
		finally
		{
			
			dbf.ReleaseConnection(con);
		}
		return ret;

	}

	/**
	 * After saving the box, clears the sidebar cache and the news-list cache of the item's subject
	 * and its parents.
	 */
	public String SetBox(String id, String boxid)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		User.getUserFromRequest(this);

		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_head_sidebar   where id=" + FF.String2Int(id));
			ds.retrieve();
			if (ds.getRowCount() != 1)
			{
				throw new Exception("数据无法取出");
			}
			ds.setUpdateProperty("oa_head_sidebar", "id", "*", "id");
			ds.setValue(0, "box", boxid);

			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}

			NewsHome.clearSideBarHTMLCache();
			int subject_id = ds.getInt(0, "subject_id");
			SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, subject_id,
					"");

			ret = "<ok>true</ok>";

		}
		catch (Exception e)
		{
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
