/*
 * Create, edit and delete handlers for rows of the oa_mapshow table, each answering with an
 * XML-like fragment holding an <ok> flag and, on failure, the exception message inside <error>.
 * Each handler borrows a connection from the DBF singleton and releases it in finally, whether the
 * work succeeded or threw. New and Delete read the requesting user into the instance field user
 * before using it, while Edit reads the user and discards it.
 */
package dalnerio.mapshow.rpc;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class MapShowManage extends RemoteScripting { 
	private User user;  
	@Override
	public void log(String msg) {}
	/**
	 * Rejects a name that, once trimmed, already matches an existing row, then inserts a row with
	 * typeid, the caller's unit and a displayorder of 99999.0; returns "<ok>true</ok>" or the
	 * failure fragment.
	 */
	public String New(String typeid ,String name  ) {
		String ret = "" ;
		DBF dbf = DBF.getInstance(); 
		Connection con = null;
		user = User.getUserFromRequest(request());
		try {
			con = dbf.getConnection();
			name=name.trim(); 
			// Single quotes are doubled so that a name such as O'Neil becomes O''Neil inside the
			// SQL literal.
			DataStore_2 ds=DataStoreFactory.newDataStore( con,  "select id from oa_mapshow where name='"+name.replace("'", "''")+"'");
			ds.retrieve( );
			// The check trips only when exactly one row matches the name.
			if(ds.getRowCount()==1)				 throw new Exception("\u8be5\u57fa\u56fe\u5c55\u793a\u5df2\u7ecf\u5b58\u5728\u3002");
			ds.setSelect( "select * from oa_mapshow" );
			ds.setUpdateProperty( "oa_mapshow", "id" , "*|~id", "id" );
			ds.insertRow( 0 );
			ds.setValue( 0 , "name",   name );
			ds.setValue( 0 , "typeid",   typeid ); 
			ds.setValue( 0 , "displayorder",   99999.0 );
			ds.setValue( 0 , "unit",   user.getUnit()  );
			if(!ds.update( true )) throw new Exception( ds.getError( ).getMessage( )  );	 
		} catch (Exception e) {
			ret ="<ok>false</ok><error>" + e.getMessage()  + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		ret ="<ok>true</ok>";
		return ret;
	}
		/**
		 * Validates the code and name, makes sure no other row already uses the name, then loads
		 * row id and writes back every parameter whose key is a column name; returns the id and
		 * name on success.
		 */
		public String Edit(final HashMap param ) {  
			DBF dbf = DBF.getInstance();
 
			User.getUserFromRequest( request());
			Connection con = null; 
				try {
					con = dbf.getConnection(); 
					int id =  getSafeInt(param, "id") ;
					String name  = getSafeString( param ,"name");
					String code = getSafeString(param , "code");
					// A code counts as lowercase when lowercasing leaves it unchanged, so "Road_1"
					// is rejected and "road_1" passes.
					if(!code.toLowerCase().equals(code)) throw new Exception("\u8868\u7684\u540d\u79f0\u5fc5\u987b\u662f\u5c0f\u5199\u3002");
					
					if(name.equals("")) throw new Exception("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002");
					if(name.indexOf(" ")>=0) throw new Exception("\u540d\u79f0\u4e0d\u80fd\u6709\u7a7a\u683c\u3002"); 
					if(!FF.isValidName(code)) throw new Exception("\u4ee3\u7801\u5fc5\u987b\u662f\u7531\u5b57\u6bcd\u5f00\u5934\uff0c\u5e76\u7531\u5b57\u6bcd\uff0c\u6570\u5b57\u6216\u4e0b\u5212\u7ebf\u7ec4\u6210\u7684\u5b57\u7b26\u4e32");
					DataStore_2 ds=DataStoreFactory.newDataStore( con,  "select  id  from oa_mapshow   where     id<>" + id 
							+ " and  name='" + name.replace("'", "''") + "'" );
					ds.retrieve();
					if(ds.getRowCount()>0)  			throw new Exception("\u540d\u79f0\u5df2\u7ecf\u5b58\u5728.");
					ds.setSelect("select  *  from oa_mapshow    where id="+ id);
					ds.retrieve();
					// No row for the id means it was removed after the form was opened, so nothing
					// is updated.
					if(ds.getRowCount()==0)    throw new Exception("\u5df2\u7ecf\u88ab\u5220\u9664\u4e86");
					ds.setUpdateProperty("oa_mapshow", "id", "*", "id");
					// copy every request parameter that matches a column of the row
					Iterator it= param.keySet().iterator( );
					while(it.hasNext()) {
						String col=(String)it.next( ); 
						// col2Index returns a negative value for keys that are not columns, and
						// those keys are skipped.
						if(ds.col2Index(col)<0) continue;
						ds.setValue(0, col, param.get(col));
					}
					if(!ds.update( true )) throw new Exception( ds.getError( ).getMessage( ));
					return "<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
				} catch (Exception e) {
					return "<ok>false</ok><error>" + e.getMessage( )  +"</error>"  ;
				} finally {
					dbf.ReleaseConnection(con);
				}
	    } 
	/**
	 * Only a user whose role is 1 may delete, and the id is normalised through toId before it is
	 * placed in the SQL.
	 */
	public String Delete(String   id ) {
		String ret = "" ;
		DBF dbf = DBF.getInstance(); 
		Connection con = null;
		user = User.getUserFromRequest(request());
		try {
			con = dbf.getConnection(); 
			if(user.getRole()!=1) throw new Exception("\u4f60\u65e0\u6743\u64cd\u4f5c"); 
			id = toId(id);
			con.createStatement( );
			FF.SafeExecute( con,  " delete  from oa_mapshow  where id=" +id); 
		} catch (Exception e) {
			ret ="<ok>false</ok><error>" + e.getMessage()  + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		ret ="<ok>true</ok>";
		return ret;
	}
	/**
	 * Trims and parses as a long, so " 042 " becomes "42"; a non-numeric value throws
	 * NumberFormatException, which the callers turn into an <error> reply.
	 */
	private static String toId(String value) {
		return String.valueOf(Long.parseLong(value.trim()));
	}
}
