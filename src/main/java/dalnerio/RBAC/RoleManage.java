/*
 * Remote-callable role operations (add, edit, delete, clone) that each borrow a connection, run
 * their checks and writes, and return a small fragment: <ok>true</ok> with optional id and name,
 * or <ok>false</ok><error>message</error> built from any exception caught. Ids arrive as text and
 * are normalized through sqlInt before they go into SQL, and names are quoted through sqlText.
 * afterCall, invoked with the called function's name, schedules a delayed reset of the permission
 * cache for the caller's unit, both on this server and through a remote service.
 */
package dalnerio.RBAC;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.util.Date;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * 角色管理：新增、编辑、删除、克隆角色
 * 每次调用后延时清理权限缓存
 */
public class RoleManage extends RemoteScripting {
	private  User user;

	public void afterCall(String funcname) {
		// The unit is copied into a final local because the task runs 10000 ms later, outside the
		// request. The task is registered under the key "service_Reset_RBAC_cache".
		final User user = User.getUserFromRequest(this);
		final int unit=user.getUnit();
		DelayRun.delayRun("service_Reset_RBAC_cache",new TimerTask() {
			public void run() {
				//清理本服务器缓存
				RBAC_cache.service_clearCache(unit);
				//清理远程服务缓存
				FF.runService("service_Reset_RBAC_cache.jsp?unit="+unit);
			}
		},10000);
	}

	public void log(String msg) {
	}

	//SQL 字符串中的单引号转义
	private static String sqlText(String s) {
		// Doubles single quotes, so a'b becomes a''b inside a quoted SQL literal; null is returned
		// as null.
		return s == null ? null : s.replace("'", "''");
	}

	//SQL 中的数值编号
	private static String sqlInt(String s) {
		// Parses the text as a long and prints it back, so " 12 " becomes "12". Non-numeric text
		// throws NumberFormatException, which the callers' catch blocks turn into an error
		// fragment.
		return String.valueOf(Long.parseLong(s.trim()));
	}

	/**
	 * Wraps the static overload with connection handling; an empty pid means top level (0).
	 */
	public String AddSubGroup(String pid,String name ){		
		  User user = User.getUserFromRequest(this);
		  DBF dbf=DBF.getInstance();
	      Connection con=null;	 
	      String ret;
	      if(pid.equals("")) pid="0";
	      try {	  	    	  
	  	      con=dbf.getConnection();
              ret= AddSubGroup(con,pid,name, user);
	      } catch(Exception e) {
	    	  ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
	      } finally {
	    	  dbf.ReleaseConnection(con);
	      }
	      return ret;
	}
	
	public static String AddSubGroup(Connection con,String pid,String name,User user) throws Exception{
            if(pid.equals("")) pid="0";
            // The duplicate-name check, scoped to the unit, throws only when the lookup returns
            // exactly one row.
            pid=sqlInt(pid);
		      //判断名称重复
		      DataStore_2 ds =  DataStoreFactory.newDataStore(con,
		                 "select * from oa_role  where   unit="+user.getUnit()+" and     name='"+sqlText(name)+"'");
		      ds.retrieve();
		      if (ds.getRowCount()==1) {
		    	  throw new Exception("该角色名称已经存在");
		      }
		      //取排序号
		      ds.setSelect("select  max(no ) from  oa_role  where   pid ="+pid);
		      ds.retrieve();
		      // The new sort number is the siblings' largest no plus 10; siblings at 10 and 20
		      // give 30.
		      int showorder = ds.getInt(0,0)+10;
		      
		      //新增
		      ds.setSelect("select * from oa_role");
		      // The store now writes to oa_role keyed by id. No id is set on the new row, so it is
		      // read back after the update.
		      ds.setUpdateProperty("oa_role", "id", "*|~id", "id");
		      ds.insertRow(0);
		      ds.setValue(0,"pid",pid);
		      ds.setValue(0,"unit",user.getUnit());
		      ds.setValue(0,"name",name);
		      ds.setValue(0,"no",showorder);
		      if(!ds.update(true)) {
		    	  throw new Exception(ds.getError().getMessage()); 
		      }
		      //获得返回新增的ID
		      ds.retrieve("    pid="+pid+" and  unit="+user.getUnit()+"   and  name='"+sqlText(name)+"'") ;
		      if (ds.getRowCount()!=1) throw new Exception("出现意外");
		      String ret="<ok>true</ok><id>"+ds.getString(0,"id")+"</id>";
		      return ret;
	}
	public String Edit(String id ,String pid,String name,String no,String summary ) {
		DBF dbf=DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con=null;
		// An empty id becomes -1, which matches no row, so the call ends with the "already
		// deleted" error.
		if(id.equals("")) id="-1";
		if(pid.equals("")) pid="0";
		String ret; 
		try{
			  con=dbf.getConnection();
			  id=sqlInt(id);
			  pid=sqlInt(pid);
			  if (name.equals("")) throw new Exception("角色名称不能为空。");
			  if (name.indexOf(" ")>=0) throw new Exception("角色名称不能有空格。");
		      //判断名称重复
		      DataStore_2 ds =  DataStoreFactory.newDataStore(con,
		                 "select  id  from oa_role   where   unit= "+user.getUnit()+" and     id<>"+id+" and  name='"+sqlText(name)+"'");
		      ds.retrieve();
		      if(ds.getRowCount()>0) throw new Exception("角色名称已经存在.");
		      //编辑
		      ds.setSelect("select  *  from oa_role   where id="+id);
		      ds.retrieve();
		      if (ds.getRowCount()==0) throw new Exception("已经被删除了");
		      ds.setUpdateProperty("oa_role", "id", "*|~id", "id");
		      ds.setValue(0,"name",name);
		      ds.setValue(0,"pid",pid);
		      ds.setValue(0,"no",no);
		      ds.setValue(0,"summary",summary);
              // Runs after the setValue calls so that isModified sees a changed pid. When the
              // global setting "flatrole" (default 1) is 1, moving a role under a nonzero parent
              // is refused, while moving it to top level (0) is allowed.
              if( ds.isModified(0,"pid") && FF.String2Int(pid)!=0 &&
            	  FF.getIntFromMap(System_BaseInfo.getInstance(request()).GlobalConfig, "flatrole", 1)==1) {
            	  throw new Exception("系统设置成角色需平台化（禁止继承），上级角色只能保持现状，或改成“顶级角色”。如果的确需要修改继承关系，请在杂项设置中取消角色平面化的选项");
              }
		      if(!ds.update(true)) {
		    	  throw new Exception(ds.getError().getMessage()); 
		      }
		       ret="<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
		  } catch (Exception e) {
	    	  ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  }finally{
			  dbf.ReleaseConnection(con);
		  }
		  return ret;
	}
	  
	public String Delete(String id){
		  DBF dbf=DBF.getInstance();
		  Connection con=null;
		  if(id.equals("")) id="-1";
		  String ret; 
		  try{
		      con=dbf.getConnection(); 
		      id=sqlInt(id);
		       //是否有子角色
		      int n=FF.GetIntFromSQL(con,"select count(*) from oa_role where pid="+id);
		      if (n>0) throw new Exception("该角色下已经存在子角色定义，不允许删除.");
		      //是否已经授予用户
		      n=FF.GetIntFromSQL(con,"select count(*) from oa_user_role where roleid="+id);
		      if (n>0) throw new Exception("该角色已经分配给用户，不允许删除.");		       //删除
		      FF.SafeExecute(con,"delete from oa_role   where id="+id);
		      FF.SafeExecute(con,"delete from oa_role_right   where roleid="+id);
		       ret="<ok>true</ok>";
		  } catch (Exception e) {
	    	  ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  }finally{
			  dbf.ReleaseConnection(con);
		  }
		  return ret;
	}
	
	/**
	 * Copies pid, unit, no and summary into a new row named after the source plus "-克隆" and a
	 * yyyyMMddHHmmss timestamp. It looks the new row up by that name to get its id, then copies
	 * every oa_role_right row of the source onto the new id and saves them in one update.
	 */
	public String Clone(String id) {   //名称，汇总，排序，权限
		DBF dbf=DBF.getInstance();
		Connection con=null;
		if(id.equals("")) id="-1";
		String ret; 
		try{
		      con=dbf.getConnection();
		      id=sqlInt(id);
		      DataStore_2 ds1=DataStoreFactory.newDataStore(con,"select  *  from oa_role ");
		      ds1.retrieve("id="+id);
		      
		      DataStore_2 ds2=DataStoreFactory.newDataStore(con,"select * from oa_role");
		      ds2.setUpdateProperty("oa_role", "id", "*|~id", "id");
		      ds2.insertRow(0);
		      String newName=ds1.getString(0,"name")+"-克隆"+FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date());
		      ds2.setValue(0,"name",newName);
		      ds2.setValue(0,"pid",ds1.getInt(0,"pid"));
		      ds2.setValue(0,"unit",ds1.getInt(0,"unit"));
		      ds2.setValue(0,"no",ds1.getInt(0,"no"));
		      ds2.setValue(0,"summary",ds1.getString(0,"summary"));
		      if(!ds2.update(true)) {
		    	  throw new Exception(ds2.getError().getMessage()); 
		      }
		      ds2.retrieve("name='"+sqlText(newName)+"'") ;
		      int newid=ds2.getInt(0,"id");

		      ds1.setSelect("select * from oa_role_right where roleid="+id);
		      ds1.retrieve();
		      ds2.setSelect("select * from oa_role_right");
		      ds2.setUpdateProperty("oa_role_right", "id", "*|~id", "id");
		      for(int i=0;i<ds1.getRowCount();i++) {
		    	  // insertRow returns the index of the new row, and that index is used for the
		    	  // values that follow.
		    	  int row=ds2.insertRow(0);
		    	  ds2.setValue(row, "roleid", newid);
		    	  ds2.setValue(row, "resourcetype", ds1.getString(i, "resourcetype"));
		    	  ds2.setValue(row, "resourceid", ds1.getInt(i, "resourceid"));
		    	  ds2.setValue(row, "operationid", ds1.getInt(i, "operationid"));
		    	  ds2.setValue(row, "grantstate", ds1.getInt(i, "grantstate"));
		      }
		      if(!ds2.update(true)) {
		    	  throw new Exception(ds2.getError().getMessage()); 
		      }
		       ret="<ok>true</ok>";
		  } catch (Exception e) {
	    	  ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  }finally{
			  dbf.ReleaseConnection(con);
		  }
		  return ret;
	}	
}
