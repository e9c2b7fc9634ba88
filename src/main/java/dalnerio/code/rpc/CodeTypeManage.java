/*
 * Manages the oa_codetype table, a per-unit tree of code categories linked by pid, for remote
 * scripting calls. Each public method takes a pooled connection from DBF, does its checks and
 * writes, and releases the connection in finally. It returns an XML-like fragment that starts with
 * <ok>true</ok>, or <ok>false</ok><error>message</error> when any exception occurs. AddSubGroup
 * has a static overload that takes the caller's connection and user; the instance method only
 * supplies these two.
 */
package dalnerio.code.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class CodeTypeManage extends RemoteScripting {
	private User user;

	public void log(String s) {
	}
	//=====================================================================
	public String AddSubGroup( String pid,  String name)   {  // 添加新代码类别子类
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		// An empty parent id means a top-level category, stored as pid 0.
		if( pid.equals(""))
			pid = "0";
		String ret;
		try{
			con = dbf.getConnection();
			ret= AddSubGroup( con,  pid,   name,   user);
		    }catch(Exception e) {
		    	// Any failure, such as a bad id, a duplicate name or an update error, is turned
		    	// into a failure fragment instead of being thrown to the caller.
		    	ret =("<ok>false</ok><error>"  + e.getMessage()   + "</error>");
		    }finally{
		    			dbf.ReleaseConnection(con );
		    			}
		 return ret;//返回结果	 
	}
	/**
	 * Parses to long and back, so " 007 " becomes "7" and the value can be put straight into SQL.
	 * Non-numeric text throws NumberFormatException, which the callers' catch blocks report as an
	 * error fragment.
	 */
	private static String toId(String s) throws NumberFormatException {
		return String.valueOf(Long.parseLong(s.trim()));
	}
	public  static String AddSubGroup( Connection con, String pid,  String name,  User user)  throws Exception   {  // 添加新代码类别子类
		if( pid.equals(""))
			pid = "0";
		pid = toId(pid);
		String sqlName = name.replace("'", "''"); // 转义单引号后再拼入SQL
		// The duplicate check only compares names under the same parent within the user's unit.
		DataStore_2 ds = DataStoreFactory.newDataStore(con ,"select * from oa_codetype  where  pid="  +  pid  +   " and unit=" + user.getUnit() + " and     name='" +  sqlName  +"'"  );
		ds.retrieve();
		if( ds.getRowCount() ==1)
			throw new Exception( "该名称已经存在");
		// Sibling order is spaced by 10. For example, if the siblings have no values 10, 20 and
		// 30, max is 30 and the new row gets 40.
		ds.setSelect("select  max(no ) from  oa_codetype  where   pid =" + pid );
		ds.retrieve();
		int showorder = ds.getInt( 0, 0)+10;
		ds.setSelect("select * from oa_codetype" );
		ds.setUpdateProperty("oa_codetype","id","*|~id","id");
		ds.insertRow( 0);
		ds.setValue( 0, "pid",  pid);
		ds.setValue( 0, "unit",  user.getUnit()  );
		ds.setValue( 0, "name",  name);
		ds.setValue( 0, "no",  showorder );
		if( ! ds.update(true) )
			throw new Exception( ds.getError().getMessage());
		// The insert does not hand back the generated id, so the row is read again by parent, unit
		// and name to learn it.
		ds.retrieve("    pid=" +pid +  " and  unit=" +  user.getUnit() + "   and  name='" +  sqlName + "'" );
		if( ds.getRowCount() !=1)
			throw new Exception("出现意外");
		String ret = "<ok>true</ok><id>" + ds.getString( 0, "id") +"</id>" ;
		return  ret ;//返回结果	
	}
	public String   Edit(String id, String pid,String name , String no) {   // 修改名称、上级和顺序
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con = null;
		// An empty id becomes -1, which matches no row, so the call fails later with the
		// already-deleted message.
		if( id.equals("")) id = "-1";
		if( pid.equals("")) pid = "0";
		String ret;
		try{
			con = dbf.getConnection();
			id = toId(id);
			pid = toId(pid);
			if (name.equals(""))
				throw new Exception("名称不能为空。");
			// Any space in the name is rejected, so "a b" fails here before any query runs.
			if (name.indexOf(" ") >= 0)
			throw new Exception("名称不能有空格。");
			String sqlName = name.replace("'", "''"); // 转义单引号后再拼入SQL
			// The id<>id condition excludes the row being edited, so saving a row under its
			// current name does not count as a duplicate.
			DataStore_2 ds = DataStoreFactory.newDataStore(con ,"select  id  from oa_codetype   where  pid=" + pid +  " and  unit= " + user.getUnit()  +" and     id<>" + id +  " and  name='" +  sqlName + "'" );
			ds.retrieve();
			if( ds.getRowCount() > 0) throw  new Exception("名称已经存在.") ;
	
			ds.setSelect("select  *  from oa_codetype   where id=" + id);
			ds.retrieve();
			// The row may have been removed since the client loaded it, so the update is refused.
			if( ds.getRowCount() == 0) throw  new Exception("已经被删除了") ;
			ds.setUpdateProperty("oa_codetype", "id" , "*","id" );
			ds.setValue( 0, "name",   name);
			ds.setValue( 0, "pid",  pid);
			// The order value is written as the client sent it and is not parsed here.
			ds.setValue( 0,"no", no);
			if( ! ds.update(true)) 
				throw new Exception( ds.getError().getMessage()) ;
			ret= "<ok>true</ok>" + "<id>" +id  + "</id>"+ "<name>" +name  + "</name>";//返回结果	
		    }catch(Exception e) {
		    			ret = ("<ok>false</ok><error>" + e.getMessage() + "</error>");
		    }finally{
		    			dbf.ReleaseConnection(con );
		    			}
		 return ret; 
	}
	//=====================================================================
  public String  Delete( String id)    {   // 删除代码类别
	  DBF dbf = DBF.getInstance();
	  User.getUserFromRequest(this);
	  Connection con = null;
	  if( id.equals("")) id =  "-1";
	  String ret ;
	  try{
		  con = dbf.getConnection();		  
		  id = toId(id);
		  // Deletion is refused while any oa_code row still points to this category through
		  // typeid.
		  DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  count(id)    from oa_code    where typeid=" + id );
		  ds.retrieve();
		  if( ds.getInt(0,0) > 0 )
			  throw new Exception( "该分类下已经存在代码定义，不允许删除.");
		  FF.SafeExecute( con,  "delete from oa_codetype   where id=" +  id);
		  ret ="<ok>true</ok>";

	   }catch(Exception e) {
		   ret =("<ok>false</ok><error>"  + e.getMessage()   + "</error>");
 
	   }finally{
		  dbf.ReleaseConnection(con );
	     }
	  	return ret;  
  }
	  


}
