/*
 * Maintains a tree of oa_mapshowtype categories linked through pid, with 0 standing for the root
 * and sibling names scoped to the user's unit. The public handlers borrow a connection, normalise
 * ids with toId and reply with XML-like <ok>/<error> fragments. The static AddSubGroup does the
 * actual insert on a connection it is given, so callers that already hold a connection can reuse
 * it. Delete refuses to remove a category while any oa_code row refers to it through typeid.
 */
package dalnerio.mapshow.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class MapShowTypeManage extends RemoteScripting { 
	private User user;  
	@Override
	public void log(String msg) {}
	/**
	 * An empty pid means the root, 0; any exception from the static overload becomes the failure
	 * fragment.
	 */
	public String AddSubGroup(String pid, String name  ) {
		User user=User.getUserFromRequest( request()); 
		DBF dbf = DBF.getInstance();
		String ret;
		Connection con = null; 
		if(pid.equals("")) pid = "0";
		try { 
			con = dbf.getConnection(); 
			ret=AddSubGroup(con,  pid ,  name ,  user); 
		} catch (Exception e) { 
			ret ="<ok>false</ok><error>" + e.getMessage()  + "</error>"; 
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * Rejects a name already used by a sibling under the same pid and unit, inserts the row, then
	 * reads it back to report the generated id.
	 */
	static public String AddSubGroup(Connection con,String pid,String name, User user) throws Exception { 
		if(pid.equals("")) pid = "0"; 
		pid = toId(pid);
		
		DataStore_2 ds=DataStoreFactory.newDataStore(con, 
				"select * from oa_mapshowtype  where  pid="+pid+" and unit="+ 
				user.getUnit()+     " and     name='"+name.replace("'", "''")+"'"); 
		ds.retrieve( );
		if(ds.getRowCount()==1) throw new Exception("\u8be5\u540d\u79f0\u5df2\u7ecf\u5b58\u5728"); 
		// new entry is placed after the current last sibling
		ds.setSelect( "select  max(no ) from  oa_mapshowtype  where   pid ="+pid );
		ds.retrieve();
		// The new entry's order is the siblings' highest no plus 10, so with siblings at 10 and 30
		// it gets 40.
		int showorder=ds.getInt( 0 , 0 )+10;
		
		ds.setSelect( "select * from oa_mapshowtype" );
		ds.setUpdateProperty( "oa_mapshowtype", "id" , "*|~id", "id" );
		ds.insertRow( 0 );
		ds.setValue( 0 , "pid",   pid );
		ds.setValue( 0 , "unit",   user.getUnit()  );
		ds.setValue( 0, "name", name );
		ds.setValue( 0, "no", showorder );
		if(!ds.update( true )) throw new Exception( ds.getError( ).getMessage( )  );	 
		
		// The row is looked up again by pid, unit and name to obtain its generated id; anything
		// other than exactly one match raises an error.
		ds.retrieve("    pid="+pid+ " and  unit="+user.getUnit() +"   and  name='"+name.replace("'", "''")+"'"); 
		if(ds.getRowCount()!=1)throw new Exception("\u51fa\u73b0\u610f\u5916");
		String ret = "<ok>true</ok><id>"+ds.getString( 0 , "id"  )+"</id>" ; 
		return ret;
	}
	/**
	 * Empty id becomes -1, so the parse succeeds but the row lookup finds nothing and reports
	 * removal. The name must be non-empty, contain no spaces and be unique among siblings under
	 * the target pid in the user's unit, excluding the row itself. The no value is written as
	 * given.
	 */
	public String Edit(   String   id , String pid , final String  name, final String  no   ) {
		DBF dbf = DBF.getInstance(); 
		User user=User.getUserFromRequest( request()); 
		Connection con = null; 
		if(id.equals("")) id = "-1";
		if(pid.equals("")) pid = "0"; 
		try {
			con = dbf.getConnection(); 
			id = toId(id);
			pid = toId(pid);
			if(name.equals("")) throw new Exception("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002");
			if(name.indexOf(" ")>=0) throw new Exception("\u540d\u79f0\u4e0d\u80fd\u6709\u7a7a\u683c\u3002"); 
			DataStore_2 ds=DataStoreFactory.newDataStore( con,  
					"select  id  from oa_mapshowtype   where  pid="+pid+" and  unit= "+user.getUnit()+" and     id<>" + id 
					+ " and  name='" + name.replace("'", "''") + "'" );
			ds.retrieve();
			if(ds.getRowCount()>0)  			throw new Exception("\u540d\u79f0\u5df2\u7ecf\u5b58\u5728.");
			ds.setSelect("select  *  from oa_mapshowtype   where id="+ id);
			ds.retrieve();
			if(ds.getRowCount()==0)    throw new Exception("\u5df2\u7ecf\u88ab\u5220\u9664\u4e86");
			ds.setUpdateProperty("oa_mapshowtype", "id", "*", "id");
			ds.setValue( 0, "name", name );
			ds.setValue( 0, "pid", pid );
			ds.setValue(0, "no", no);
			if(!ds.update( true )) throw new Exception( ds.getError( ).getMessage( ));
			return "<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage( )  +"</error>"  ;
		} finally {
			dbf.ReleaseConnection(con);
		}
	    } 
	public String Delete(String   id ) {
		DBF dbf = DBF.getInstance(); 
		User.getUserFromRequest( request());
		Connection con = null;

		// Empty id becomes -1 so toId can parse it; no category is expected to have that id.
		if(id.equals("")) id = "-1"; 
		try {
			con = dbf.getConnection();  
			id = toId(id);
			// A category still referenced by any oa_code row through typeid is kept, and the
			// caller receives an error instead.
			DataStore_2 ds=DataStoreFactory.newDataStore( con, "select  count(id)    from oa_code    where typeid="+id);
			ds.retrieve();
			if(ds.getInt(0, 0)>0) throw new Exception("\u8be5\u5206\u7c7b\u4e0b\u5df2\u7ecf\u5b58\u5728\u57fa\u56fe\u5c55\u793a\u5b9a\u4e49\uff0c\u4e0d\u5141\u8bb8\u5220\u9664."); 
			FF.SafeExecute( con,  "delete from oa_mapshowtype   where id=" +id); 
		} catch (Exception e) {
			return  "<ok>false</ok><error>" + e.getMessage()  + "</error>"  ;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "<ok>true</ok>";
	}
	private static String toId(String value) {
		return String.valueOf(Long.parseLong(value.trim()));
	}
}
