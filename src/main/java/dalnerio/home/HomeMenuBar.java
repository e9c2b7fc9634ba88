/*
 * String-in, XML-fragment-out actions that edit menu bar entries in oa_menubar: set an entry's
 * subject, add, delete, reorder within a bmid and unit, and remove an entry's uploaded images.
 * Each action opens a connection, does its work and releases the connection in finally. It replies
 * <ok>true</ok> on success, or <ok>false</ok> with the exception message in <error>. Successful
 * actions clear the menu bar cache so later reads see the change.
 */
package dalnerio.home;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class HomeMenuBar extends RemoteScripting
{
	public void log(String msg)
	{}
	
	/**
	 * Clears the menu bar cache for whatever function name is passed.
	 */
	public void afterCall(String funcname)
	{
		NewsUtil.clearMenuBarCache();
	}
	
	public String setMenuSubjectId(String id,String subjectid)
	{
		User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret ="";
		try
		{
			con = dbf.getConnection();
			// Both values are parsed as long, so a non-numeric id or subject id throws and the
			// caller gets <ok>false</ok> with the parse error.
			String sql = "update oa_menubar set subjectid="+Long.parseLong(subjectid)+"  where id="+Long.parseLong(id);
			FF.SafeExecute(con, sql);
			NewsUtil.clearMenuBarCache();
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * 功能：新建菜单条
	 */
	public String New(String bmid)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret ="";
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_menubar");
			// A single new row at index 0, so the values below all address that row.
			ds.insertRow(0);
			ds.setUpdateProperty("oa_menubar", "id", "*|~id", "id");
			ds.setValue(0, "displayorder", 99999.0);  //从小到大
			// Starts with subject id 0; setMenuSubjectId stores a real one later.
			ds.setValue(0, "subjectid", 0.0);
			ds.setValue(0, "unit",user.getUnit());
			ds.setValue(0, "bmid",bmid);
			// A failed update is turned into an exception so it takes the same error reply path.
			if (ds.update(true))
			{
				NewsUtil.clearMenuBarCache();
				ret = "<ok>true</ok>";
			}	
			else
			{
				throw new Exception(ds.getError().getMessage());
			}
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * 功能：删除
	 */
	public String Delete(String id)
	{	
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			String sql = " delete  ";
			// Only the row is removed; image files for this id are removed separately by
			// DeleteImage.
			sql+="from oa_menubar  where id="+Long.parseLong(id);	
			FF.SafeExecute(con, sql);
			NewsUtil.clearMenuBarCache();
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}   
	
	/**
	 * 功能：删除图片
	 */
	public String DeleteImage(String state,String id)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			String uploadRoot = System_BaseInfo.getUploadParentPath();
			// State "2" selects the focus image and any other state the normal one, matching the
			// names HomeMenuBarList.menuBarImgURL looks up.
			String t = state.equals("2") ? "focus" : "normal";
			String f = "upload/menuitem_"+Long.parseLong(id)+"_"+t;
			String ff = uploadRoot+"/"+f;
			String[] ext = {".gif",".jpg",".png",".swf"};
			// All four extensions are tried because the stored image may have any of them.
			for (int i=0;i<ext.length;i++)
			{
				FF.DeleteFile(ff+ext[i]);
			}
			NewsUtil.clearMenuBarCache();
			ret = "<ok>true</ok>";
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * 功能：序号上下移动
	 */
	public String ResetOrder(String id,String move , String bmid)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		User user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			String sql = "select * from oa_menubar      order by displayorder";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve("  bmid= "+Long.parseLong(bmid)+"  and  unit="+user.getUnit());
			ds.setUpdateProperty("oa_menubar", "id", "*", "id");
			// Orders are first rewritten to 0..n-1 in the current order, so gaps and large values
			// such as a new row's 99999 disappear, and the moves below can use row indices as
			// order values.
			for (int i=0;i<ds.getRowCount();i++)
				ds.setValue(i, "displayorder", i);   
			int rc = ds.getRowCount();
			// fr is the entry's row index among this bmid and unit only.
			int fr = ds.find(" id=="+id, 0, 999999);
			if (fr<0)
				throw new Exception("该项目已经不存在。");
			// Up at the first row or down at the last row only renumbers, and so does an unknown
			// move value.
			if (move.equals("up") && fr>0)
			{
				ds.setValue(fr-1, "displayorder", fr);
				ds.setValue(fr, "displayorder", fr-1);
			}
			if (move.equals("down") && (fr+1)<rc)
			{
				ds.setValue(fr+1, "displayorder", fr);
				ds.setValue(fr, "displayorder", fr+1);
			}
			
			// Top: with 4 rows and fr=2, the entry gets 0 and rows 0 and 1 get 1 and 2.
			if (move.equals("top"))
			{
				ds.setValue(fr, "displayorder", 0.0);  
				for (int i=0;i<fr;i++)
					ds.setValue(i, "displayorder", i+1);  
			}
			// Bottom: with 4 rows and fr=1, the entry gets 3 and rows 2 and 3 get 1 and 2.
			if (move.equals("bottom"))
			{
				ds.setValue(fr, "displayorder", rc-1);  
				for (int i=fr+1;i<rc;i++)
					ds.setValue(i, "displayorder", i-1);  
			}
			// The whole renumbered set is written back in one update.
			if (ds.update(true))
			{
				NewsUtil.clearMenuBarCache();
				ret = "<ok>true</ok>";
			}	
			else
			{
				throw new Exception(ds.getError().getMessage());
			}
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
