/*
 * Serves remote-scripting calls that set up and run a one-way sync of users and departments from a
 * table in another database into the local news_user, oa_mygroup and oa_myfriend tables, plus a
 * call that stores four policy settings. Test and Import both first save the given dsn and table
 * name under the oa\\importuser config keys on the default connection, and only then open the
 * named source. Import upserts Person rows into news_user, rebuilds memberships in oa_myfriend,
 * upserts Department rows into oa_mygroup, deletes local rows missing from the source and then
 * rebuilds UserAndGroupCache. Test, Import and Policy each return <ok>true</ok>, or <ok>false</ok>
 * followed by an <error> element holding the exception message.
 */
package dalnerio.home;

import System.WiseScript;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.FF;

public class ImportUser  extends RemoteScripting
{

	/**
	 * Set from the current request at the start of Test, Import and Policy.
	 */
	private   User user;



	// Logging is disabled for this class
	@Override
	public void log ( String t )
	{
	}
	
	/**
	 * Checks that the source can be read. The config keys are written before the check, so they
	 * change even when the check fails. After setOnceRetrieveCount(1), the check passes only when
	 * getRowCount is exactly 1, so an empty table fails with the same message as a wrong one.
	 */
	public String Test(String dsn,String table)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User.getUserFromRequest(this);
		try
		{

			con=dbf.getConnection(-1);
			WiseScript.SetScript(con,"wise_config","oa\\importuser\\dsn", dsn);
			WiseScript.SetScript(con,"wise_config","oa\\importuser\\table",table);


			// Released here because con is reused for the source connection. The finally block
			// then releases whatever con holds, which is null if the source could not be opened.
			dbf.ReleaseConnection(con);
			
			con=dbf.getConnection(dsn);
			if(con==null)
				throw new Exception("无法连接指定的数据库");
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  * from "+table);
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			if(ds.getRowCount()!=1)
				throw new Exception("指定的表不正确");

			ret="<ok>true</ok>";

		}

		catch(Exception e)
		{
			ret="<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);

		}
		return ret;
	}
	/**
	 * The three upserts run in a fixed order. Users and memberships use the Person rows, and only
	 * after that is ds switched to Department rows. Each update is written before the next step
	 * starts, so a failure part way leaves the earlier tables already changed.
	 */
	public String Import(String dsn,String table)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		Connection con2=null;
		user=User.getUserFromRequest(this);
		try
		{

			con=dbf.getConnection(-1);

			WiseScript.SetScript(con,"wise_config","oa\\importuser\\dsn", dsn);
			WiseScript.SetScript(con,"wise_config","oa\\importuser\\table",table);

			con2=dbf.getConnection(dsn,-1,3);
			if(con2==null)
				throw new Exception("无法连接指定的数据库");
			// Source rows whose coldn matches any of these LIKE patterns are left out of the whole
			// import. As a result, matching users and departments are neither created nor kept,
			// and the delete passes below remove their local copies.
			DataStore_2 ds=DataStoreFactory.newDataStore(con2,"select  * from "+table+
					" where  Not"+
					" (coldn Like '%上城,%' Or coldn Like '%下城,%' Or coldn Like '%拱墅,%' Or coldn Like '%江干,%' Or " +
					" coldn Like '%西湖,%' Or coldn Like '%开发区,%' Or coldn Like '%滨江,%' Or coldn Like '%临安,%' Or coldn Like '%萧山,%' Or coldn Like '%余杭,%' Or " +
					" coldn Like '%富阳,%' Or coldn Like '%桐庐,%' Or coldn Like '%建德,%' Or coldn Like '%淳安,%' Or coldn Like '%名胜区,%' ) ");
			// Narrows ds to Person rows. If there are none, the method stops before any local
			// table is touched, apart from the config keys written above.
			ds.retrieve("CLASS_NAME='Person'");
			if(ds.getRowCount()==0)
				throw new Exception("指定的表不正确");	
			
			// Loads every news_user row with id as the update key, so the edits, inserts and
			// deletes below are written back together by update(true).
			DataStore_2 userDs=DataStoreFactory.newDataStore(con,"select  * from news_user");
			userDs.setUpdateProperty("news_user", "id", "*", "id");
			userDs.retrieve();
			for(int i=0;i<ds.getRowCount();i++)
			{
				// The source COLID is used directly as the local id, which is how later runs match
				// the same person again.
				int id=ds.getInt(i, "COLID");
				// Rows with a blank login name are skipped here, but they still stay in ds. So a
				// local user whose source row has a blank name is neither updated nor deleted.
				String name=ds.getString(i, "COLLOGINNAME").trim();
				if(name.equals(""))
					continue;
				int fr=userDs.find(" id=="+id, 0, 99999);
				if(fr>=0)
				{
					// An existing user only has name, showname, password, the first-character
					// fields and the usb fields refreshed. Columns such as state, role_ and
					// freezed keep their local values.
					FF.log(name + "已经存在，同步姓名和密码");
					userDs.setValue(fr, "name", name);
					userDs.setValue(fr, "showname", ds.getString(i, "COLNAME"));
					userDs.setValue(fr, "password", ds.getString(i, "COLPASSWORD"));
					userDs.setValue(fr, "name_firstchar", FF.GetFirstPY(name));
					userDs.setValue(fr, "showname_firstchar", FF.GetFirstPY(ds.getString(i, "COLNAME")));
					userDs.setValue(fr, "usbmode",  ds.getString(i, "COLUSBMODE"));
					userDs.setValue(fr, "usbkey", ds.getString(i, "COLUSBKEY"));
				}
				else
				{
					FF.log(name + "是新用户");
					// A new user is appended with fixed defaults: unit 1, state 1, oa 1,
					// attendance 1, and 0 for role_, allgroup, freezed and unitmanage.
					fr=userDs.insertRow(99999);
					userDs.setValue(fr, "id", id);
					userDs.setValue(fr, "unit", 1.0);
					userDs.setValue(fr, "name", name);
					userDs.setValue(fr, "password",  ds.getString(i, "COLPASSWORD"));
					userDs.setValue(fr, "showname", ds.getString(i, "COLNAME"));
					userDs.setValue(fr, "role_",0.0);
					userDs.setValue(fr, "state", 1.0);
					userDs.setValue(fr, "allgroup", 0.0);
					userDs.setValue(fr, "name_firstchar", FF.GetFirstPY(name));
					userDs.setValue(fr, "showname_firstchar", FF.GetFirstPY(ds.getString(i, "COLNAME")));
					userDs.setValue(fr, "freezed", 0.0);
					userDs.setValue(fr, "oa", 1.0);
					userDs.setValue(fr, "attendance", 1.0);
					userDs.setValue(fr, "unitmanage", 0.0);
					userDs.setValue(fr, "usbmode",  ds.getString(i, "COLUSBMODE"));
					userDs.setValue(fr, "usbkey", ds.getString(i, "COLUSBKEY"));
				}
			}
			
			// Walks backward so that deleteRow does not shift rows not yet visited. Ids of 1 or
			// less are always kept. For local ids 1, 5 and 7 where only 5 is in the source, only 7
			// is deleted.
			for(int i=userDs.getRowCount()-1;i>=0;i--)
			{
				FF.log("检测是否需要删除用户，第" + i +"行");
				int id=userDs.getInt(i, "id");
				if(id<=1)
					continue;
				int fr=ds.find(" COLID=="+id, 0, 99999);
				if(fr<0)
				{
					userDs.deleteRow(i);
				}
			}
			// On failure the store's error message is added to the thrown message, and the steps
			// below do not run.
			if(!userDs.update(true))
			{
				throw new Exception("导入用户时发生错误："+userDs.getError().getMessage());
			}
			FF.log(" 人员导入完成=========");
			
			// Clears membership rows whose group belongs to a group with userid 0. Imported
			// departments are given userid 0 below, so every import rebuilds their memberships
			// from scratch.
			FF.SafeExecute(con, "delete   from oa_myfriend where group_id>0 and  group_id in (select id  from oa_mygroup where userid=0 )");
			// This store is never retrieved, so it holds only the rows inserted below.
			DataStore_2 friendDs=DataStoreFactory.newDataStore(con,"select  * from oa_myfriend ");
			friendDs.setUpdateProperty("oa_myfriend", "id", "*|~id", "id");
			// Adds one membership per Person row, blank login names included. COLPARENTID becomes
			// group_id and COLSEQUENCE becomes displayorder.
			for(int i=0;i<ds.getRowCount();i++)
			{
				int row=friendDs.insertRow(9999);
				int userid=ds.getInt(i, "COLID");
				int groupid=ds.getInt(i,"COLPARENTID");
				friendDs.setValue(row,"user_id",userid);
				friendDs.setValue(row,"group_id",groupid);
				friendDs.setValue(row,"displayorder",ds.getString(i,"COLSEQUENCE"));
			}
			if(!friendDs.update(true))
			{
				throw new Exception("导入用户部门关系时发生错误："+friendDs.getError().getMessage());
			}
			
			// From here on ds holds Department rows under the same coldn filter. The department
			// delete pass below checks against this set.
			ds.retrieve("CLASS_NAME='Department'");
			
			DataStore_2 bmDs=DataStoreFactory.newDataStore(con,"select  * from oa_mygroup ");
			bmDs.setUpdateProperty("oa_mygroup", "id", "*", "id");
			bmDs.retrieve();
			// Imported departments get userid 0, which ties them to the membership cleanup at the
			// start of the next run.
			for(int i=0;i<ds.getRowCount();i++)
			{
				int id=ds.getInt(i, "COLID");
				String name=ds.getString(i, "COLNAME");
				int fr=bmDs.find(" id=="+id, 0, 99999);
				if(fr>=0)
				{
					FF.log(name + "已经存在");
					bmDs.setValue(fr, "name", name);
					bmDs.setValue(fr, "no", ds.getString(i, "COLSEQUENCE"));
					bmDs.setValue(fr, "pid", ds.getString(i, "COLPARENTID"));
					bmDs.setValue(fr,"userid",0.0);
				}
				else
				{
						FF.log(name + "是新部门");
						fr=bmDs.insertRow(99999);
						bmDs.setValue(fr, "id", id);
						bmDs.setValue(fr, "name", name);
						bmDs.setValue(fr, "no", ds.getString(i, "COLSEQUENCE"));
						bmDs.setValue(fr, "unit",1.0);
						bmDs.setValue(fr,"userid",0.0);
						bmDs.setValue(fr, "pid",ds.getString(i, "COLPARENTID"));
				}
				// pid is read back from bmDs so that updated and new rows go through the same
				// parent check. For example, a pid of 42 with no Department COLID 42 is reset to
				// 0.
				int pid=bmDs.getInt(fr, "pid");
				int pfr=ds.find("COLID=="+pid, 0, 99999);
				if(pfr<0)
				{
					//父亲行不存在，请改pid为0
					bmDs.setValue(fr, "pid", 0.0);
				}
			}
			
			// Walks backward for safe deleteRow. Any oa_mygroup row with an id above 0 and no
			// matching Department COLID is deleted, whatever its userid.
			for(int i=bmDs.getRowCount()-1;i>=0;i--)
			{
				FF.log("检测是否需要删除部门，第" + i +"行");
				int id=bmDs.getInt(i, "id");
				if(id<=0)
					continue;
				int fr=ds.find(" COLID=="+id, 0, 99999);
				if(fr<0)
				{
					bmDs.deleteRow(i);
				}
			}
						
			if(!bmDs.update(true))
			{
				throw new Exception("导入部门时发生错误："+bmDs.getError().getMessage());
			}
			FF.log("导入完成，重建缓存信息");
			// Runs only after all three updates have succeeded.
			UserAndGroupCache.initCache();
			FF.log("导入结束===================");

			ret="<ok>true</ok>";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret="<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			// Both connections are released on every path. Either one may still be null if the
			// failure came before it was opened.
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(con2);
		}
		return ret;
	}

	
	/**
	 * Stores the four values unchanged as config entries, then calls UserPolicy.reInit.
	 */
	public String  Policy(String canManageGroup,String canManageVirtualGroup,String canManageUser,String canRegisterUser)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User.getUserFromRequest(this);
		try
		{

			con=dbf.getConnection();
			WiseScript.SetScript(con,"wise_config","oa\\canManageGroup", canManageGroup);
			WiseScript.SetScript(con,"wise_config","oa\\canManageVirtualGroup",canManageVirtualGroup);
			WiseScript.SetScript(con,"wise_config","oa\\canManageUser", canManageUser);
			WiseScript.SetScript(con,"wise_config","oa\\canRegisterUser", canRegisterUser);

			UserPolicy.reInit();

			ret="<ok>true</ok>";

		}

		catch(Exception e)
		{
			ret="<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);

		}
		return ret;

	}

}
