/*
 * Remote-callable operations that add, rename or move, and delete flow categories in the
 * oa_flowtype table, with name checks scoped to the requesting user's unit. Each public method
 * takes a pooled connection, validates, writes, and answers with a small XML-like fragment holding
 * <ok> plus an id or an error message, releasing the connection in finally. The afterCall override
 * clears the user's flow tree cache so later listings show the change.
 */
package dalnerio.flow.jsprpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.jstl.FlowTreeList;
import dalnerio.util.FF;

public class FlowTypeManage extends RemoteScripting {
	private User user;
	@Override
	public void log(String funcName) {
	}
	@Override
	public void afterCall(String funcName) {
		FlowTreeList.clearAllFlowTreeCacheForUser();
	}

	// Escapes single quotes for use inside a quoted SQL string literal.
	private static String quote(String s){
		return s.replace("'", "''");
	}

	// Accepts only integer values for unquoted SQL number positions.
	private static String number(String s){
		return String.valueOf(Long.parseLong(s.trim()));
	}
	
	public String AddSubGroup(String pid,String name){
		User user = User.getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		// An empty parent id means the top level, stored as 0.
		if(pid.equals("")) pid="0";
		try {
			con=dbf.getConnection();
			return AddSubGroup(con,pid,name,user);
			
		} catch (Exception e) {
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		} finally{
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * Unlike the instance form, this reports failures by throwing, and the caller owns the
	 * connection.
	 */
	public static String AddSubGroup(final Connection con,String pid,String name,User user) throws Exception{
		if(pid.equals("")) pid="0";
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_flowtype  where  pid="+number(pid)+" and unit="+user.getUnit()+" and     name='"+quote(name)+"'");
		ds.retrieve();
		if(ds.getRowCount()==1){
			throw new Exception("该名称已经存在");
		}
		
		// The next sort number is the parent's highest no plus 10, counted across all units; a
		// highest of 30 gives 40.
		ds.setSelect("select  max(no ) from  oa_flowtype  where   pid ="+number(pid));
		ds.retrieve();
		int showorder=ds.getInt(0, 0)+10;
		
		ds.setSelect("select * from oa_flowtype");
		ds.setUpdateProperty("oa_flowtype", "id", "*|~id", "id");
		
		ds.insertRow(0);
		
		ds.setValue(0, "pid", pid);
		ds.setValue(0,"unit",user.getUnit());
		ds.setValue(0, "name", name);
		ds.setValue(0, "no", showorder);
		
		if(!ds.update(true)){
			throw new Exception(ds.getError().getMessage());
		}
			
		// Reads the new row back by parent, unit and name to learn its id; any count other than
		// one is an error.
		ds.retrieve("   "+" pid="+number(pid)+" and  unit="+user.getUnit() + "   and  name='"+quote(name)+"'");
		if(ds.getRowCount()!=1){
			throw new Exception("出现意外");
		}
					
		return "<ok>true</ok><id>"+ds.getString(0, "id")+"</id>";
		
	}
	public String Edit(String id,String pid,String name,String no ){
		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		// An empty id becomes -1, which matches no row, so the lookup below reports the category
		// as already deleted.
		if(id.equals("")) id="-1";
		if(pid.equals("")) pid="0";
		try {
			con=dbf.getConnection();
			if(name.equals("")) 
				throw new Exception("名称不能为空。");
			if(name.indexOf(" ")>=0)
				throw new Exception("名称不能有空格。");

			// id<> excludes the edited row itself, so keeping the same name is allowed.
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  id  from oa_flowtype   where  pid="+number(pid)+" and  unit= " +user.getUnit()+" and     id<>" +number(id)+" and  name='"+quote(name)+"'");
			ds.retrieve();
			if(ds.getRowCount()>0){
				throw new Exception("名称已经存在.");
			}
			
			
			ds.setSelect("select  *  from oa_flowtype   where id="+number(id));
			ds.retrieve();
			if(ds.getRowCount()==0) {
				throw new Exception("已经被删除了");
				
			}
			
			ds.setUpdateProperty("oa_flowtype", "id", "*", "id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "no", no);
			
			if(!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
				
			}
			return "<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
		} catch (Exception e) {
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		} finally{
			dbf.ReleaseConnection(con);
		}
	}
	
	public String Delete(String id){
	
		DBF dbf=DBF.getInstance();
		@SuppressWarnings("unused")
		User user =User.getUserFromRequest(this);
		Connection con=null;
		
		if(id.equals("")) id="-1";
		try {
			con=dbf.getConnection();
			
			// Deletion is refused while any flow definition still refers to this category through
			// typeid.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,  "select  count(id)    from oa_flow    where typeid="+number(id));
			ds.retrieve();
			if(ds.getInt(0, 0)>0){
				throw new Exception("该分类下已经存在工作流定义，不允许删除.");
			}
			FF.SafeExecute(con, "delete from oa_flowtype   where id="+number(id));
			return "<ok>true</ok>";
		} catch (Exception e) {
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		} finally{
			dbf.ReleaseConnection(con);
		}
	}
	

}
