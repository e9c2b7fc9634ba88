/*
 * Serves remote calls that create, edit, copy and delete rows of the oa_box table, whose columns
 * hold the image paths, colours and sizes of a box frame. Each edit method takes the user from the
 * request, borrows a connection from DBF, reduces the id to digits, drops that box's cached HTML
 * for the user's unit, loads the single row, changes a column and writes it back with
 * update(true). After a successful write it clears the news cache. Every call answers with a
 * fragment such as <ok>true</ok> or <ok>false</ok><error>text</error>, and the connection is
 * released in finally on both paths.
 */
package dalnerio.box.rpc;

import java.io.File;
import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.box.jstl.BoxOneInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.util.FF;

public class BoxManage extends RemoteScripting
{

	/**
	 * The empty body discards every message passed to log on this class.
	 */
	@Override
	public void log(String m)
	{

	}

	public BoxManage()
	{

	}

	/**
	 * Adds one row for the caller's unit, filled from MakeDefaultBox. No existing row is read to
	 * build it.
	 */
	public  String NewBox(String cloneFromid)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			// Names oa_box and its id column as the target of the later update call. Every method
			// in this class that saves through a data store repeats this setup.
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			MakeDefaultBox(ds, user.getUnit());

			// update reports failure by returning false, so the store's error message is turned
			// into an exception and the catch builds the error reply.
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			// Returning here still runs the finally block, so the connection is released before
			// the error reply leaves.
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}


		return ret;
	}

	/**
	 * Inserts a new first row into the given store and fills it with the default frame. Images
	 * point under /box/0/, and the body image is the word none. Numbers are passed as doubles,
	 * such as 24.0 for the head height. The caller must run update to save the row.
	 */
	public static void MakeDefaultBox(DataStore_2 ds, int unit)
	{
		// Every setValue below writes row index 0, which is the new row only because it is
		// inserted at position 0.
		ds.insertRow(0);

		ds.setValue(0, "name", "新边框");
		ds.setValue(0, "headlefttop", "/box/0/headlefttop.gif");
		ds.setValue(0, "headtop", "/box/0/headtop.gif");
		ds.setValue(0, "headrighttop", "/box/0/headrighttop.gif");
		ds.setValue(0, "headleft", "/box/0/headleft.gif");
		ds.setValue(0, "headbody", "/box/0/headbody.gif");
		ds.setValue(0, "headbodyrepeat", "repeat");
		ds.setValue(0, "headbodybgcolor", "#e0e0e0");

		ds.setValue(0, "icon", "/box/0/icon.gif");

		ds.setValue(0, "showtitle", 1.0);
		ds.setValue(0, "headmore", "/box/0/headmore.gif");

		ds.setValue(0, "headright", "/box/0/headright.gif");

		ds.setValue(0, "headheight", 24.0);

		ds.setValue(0, "mainleft", "/box/0/mainleft.gif");
		ds.setValue(0, "mainbody", "none");
		ds.setValue(0, "mainbodyrepeat", "repeat");
		ds.setValue(0, "mainbodybgcolor", "#ffffff");
		ds.setValue(0, "mainright", "/box/0/mainright.gif");

		ds.setValue(0, "mainleftbottom", "/box/0/mainleftbottom.gif");
		ds.setValue(0, "mainbottom", "/box/0/mainbottom.gif");
		ds.setValue(0, "mainrightbottom", "/box/0/mainrightbottom.gif");
		ds.setValue(0, "unit", unit);
	}

	/**
	 * Replaces the html column of one box with the trimmed text.
	 */
	public  String setHTML(String id, String html)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));
			
			// The cached box HTML is dropped before the row is even loaded, so it is cleared
			// whether or not the later steps succeed.
			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			// Loads only the row matching the numeric id. A row count of zero means the id no
			// longer exists, and the method ends with the error reply.
			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			html = html.trim();
		    ds.setValue(0,"html",html);
		   

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			// Reached only after update succeeded, so a failed write leaves the news cache alone.
			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Points one image column back at its default file. For example, col headtop becomes
	 * /box/0/headtop.gif, which matches the value MakeDefaultBox writes.
	 */
	public  String RestoreDefault(String id, String col)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));

			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			ds.setValue(0, col, "/box/0/" + col + ".gif");
			
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Sets the named column to none, the same marker MakeDefaultBox uses for an empty body image.
	 */
	public  String Clear(String id, String col)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));
			
			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			ds.setValue(0, col, "none");
			
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Copies a box row through the status markings below. The source row is unchanged, so neither
	 * the box HTML cache nor the news cache is cleared here.
	 */
	public  String Clone(String id)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			// mark the row and all its items with status 3 so the update writes a copy
			ds.getPrimaryBuffer().getRow(0).setRowStatus(3);
			// Marks every column of row 0, not only the row, so that each value is included in the
			// written copy.
			for (int i = 0; i < ds.getColumnCount(); i++)
			{
				ds.getPrimaryBuffer().setItemStatus(0 , i , 3);
			}
			
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			ret = "<ok>true</ok>";
		}catch(Exception e )
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Sets the head height in pixels and also stamps the row with the caller's unit.
	 */
	public  String SetHeadHeight(String id, String h)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));

			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			// A non-numeric h throws NumberFormatException, which the catch turns into the error
			// reply.
			int n = (new Integer(h)).intValue();
			// Caps the height from above only. For example, 1200 is stored as 800, while 30 or a
			// negative value is stored unchanged.
			if (n > 800)
				n = 800;

			ds.setValue(0, "headheight", n);
			ds.setValue(0,"unit",user.getUnit());
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Stores v exactly as received, whereas MakeDefaultBox writes 1.0 into the same column.
	 */
	public  String SetShowTitle(String id, String v)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));

			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			ds.setValue(0, "showtitle", v);
			ds.setValue(0,"unit",user.getUnit());

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Writes the value v into whichever column col names and stamps the caller's unit.
	 */
	public  String SetBGColor(String id, String col, String v)
	{
		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret = "";
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));

			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());

			DataStore_2 ds  = DataStoreFactory.newDataStore(con,
					"select  *  from  oa_box  ");
			ds.setUpdateProperty("oa_box", "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			if (ds.getRowCount() == 0)
				throw new Exception("数据已经不存在。");

			ds.setValue(0, col, v);
			ds.setValue(0,"unit",user.getUnit());
			
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			NewsHome.clearAllNewsCache();

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Deletes a box only when nothing refers to it. Each check that finds a row ends the call with
	 * the error reply before the delete runs.
	 */
	public  String Delete(String id)
	{
		String ret = "";

		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request());
		try
		{
			con = dbf.getConnection();

			// ids are embedded in SQL, so accept only numbers
			id = String.valueOf(Long.parseLong(id.trim()));
			
			BoxOneInfo.clearBoxHTML(FF.String2Int(id),user.getUnit());
		     
			
			// A box counts as used if any oa_mainbody row holds its id in box1, box2 or box3.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select id  from oa_mainbody  where box1=" + id
							+ " or box2=" + id + " or box3=" + id);
			ds.retrieve();
			if (ds.getRowCount() > 0)
			{
				throw new Exception("已经被使用，不允许删除");
			}

			// Reuses the same data store with a new query to check sidebar rows that name the box.
			ds.setSelect("select id  from oa_head_sidebar   where box ="+ id);
			ds.retrieve();
			if (ds.getRowCount() > 0)
			{
				throw new Exception("已经被使用，不允许删除");
			}
			con.createStatement();
			// Runs only after both reference checks returned no rows.
			FF.SafeExecute(con, " delete  from oa_box  where id=" + id);

			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+ e.getMessage()+ "</error>";
			return ret;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
		
	}

	/**
	 * Deletes the file behind one item of an already-loaded row. cn is appended to the column
	 * names, so cn 2 reads itemtype2 and then link_img2 or picture2. A link and a picture type
	 * each map to their own column.
	 */
	void deletefile(DataStore_2 ds, String cn)
	{
		String it = ds.getString(0, "itemtype" + cn);
		if (it.equals("link"))
		{
			String file = ds.getString(0, "link_img" + cn);
			// Builds the path by joining the application root with the stored relative path.
			File f = new File(FF.getAppRealPath(getServletContext(),"") + "/" + file);
			try
			{
				// A false return from delete is ignored, and any exception is swallowed, so a
				// missing file leaves no trace.
				f.delete();
			}
			catch (Exception e)
			{
			}
		}
		if (it.equals("picture"))
		{
			String file = ds.getString(0, "picture" + cn);
			File f = new File(FF.getAppRealPath(getServletContext(),"")+"/" + file);
			try
			{
				f.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

}
