/*
 * Handles remote calls that create or edit, delete and reorder rows of oa_shortcut belonging to
 * the current user. Edit, Delete and ResetOrder each resolve the user from the request, borrow a
 * connection from DBF and release it in finally. They answer with a fragment: "<ok>true</ok>" on
 * success, or "<ok>false</ok><error>message</error>" when any exception is caught. The user field
 * is overwritten on every one of these calls.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class ShortcutManage extends RemoteScripting {

	private User user;
    
    public void log(String msg)
    {
    	
    }
    

    public String  Edit (HashMap param)
    {
    	String ret="";
    	DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
		try
		{
			con=dbf.getConnection();
					  
			// The base select has no filter; retrieve below appends the id condition.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_shortcut    ");
			String id=getSafeString(param,"id");
						
			// Configures update() to write rows back to oa_shortcut with id as the key column.
			ds.setUpdateProperty("oa_shortcut","id","*","id");

			// Single quotes in id are doubled so the value stays inside one SQL string literal.
			ds.retrieve(" id='"+String.valueOf(id).replace("'","''")+"'");
			
			// An unknown or empty id yields no row, so an empty row is inserted and the edit
			// becomes an insert. Either way, row 0 is the target.
			if(ds.getRowCount()==0) ds.insertRow(0); 
						
			Iterator it=param.keySet().iterator();
			
			while(it.hasNext())
			{
				String col=(String)it.next();
				// Parameter keys that are not columns of oa_shortcut are skipped, so extra request
				// fields are ignored.
				if(ds.col2Index(col)<0) continue;
				ds.setValue(0,col,param.get(col));
				
			}		
			// A new row that received no id from the parameters gets a fresh GUID as its key.
			if(ds.getString(0,"id").equals("")) ds.setValue(0,"id",DataStoreFactory.newGUID());
			
			// Set after the copy loop, so a user_id sent in the parameters is replaced by the
			// caller's own id.
			ds.setValue(0,"user_id",user.getId());
				
					
			if (ds.update(true))
			{
				ret="<ok>true</ok>";
			}
			else
			{
				// Turns a failed save into an exception, so the catch below reports the store's
				// error message.
				throw new Exception(ds.getError().getMessage());
			}
		}
		catch (Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	  return ret;
      
    }
    
    public String Delete (String id)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
			
		try
		{	
		   con=dbf.getConnection();
				
		   // The user_id condition limits the delete to the caller's own shortcut. The result is
		   // true once this returns without throwing, and the affected row count is not checked.
		   FF.SafeExecute(con," delete  from oa_shortcut "+
				   "  where id='"+String.valueOf(id).replace("'","''")+"' "+
				   "  and  user_id="+user.getId());
				  				
		   ret="<ok>true</ok>";
		}
	    
		catch (Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	   return ret;

	}
    
    public String ResetOrder(String id, String move)
  	{
  		String ret="";
  		DBF dbf=DBF.getInstance();
  		Connection con =null;
  		user=User.getUserFromRequest(this);
  		try
  		{
  			con=dbf.getConnection();
  			// Loads only this user's shortcuts in their current display order.
  			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_shortcut    "+
  				  "  where user_id="+user.getId()+" "+
    			  "  order by displayorder");
  			ds.retrieve();
  			
  			ds.setUpdateProperty("oa_shortcut","id","*","id");
  							
  			
  			// Renumbers displayorder to 0..n-1 first, so the swaps below work on contiguous
  			// positions even if stored values had gaps or duplicates.
  			for(int i=0;i<ds.getRowCount();i++)
  			{
  				ds.setValue(i,"displayorder",i);
  			}
  			
  			int rc=ds.getRowCount();
  			
  			// Returns the row index of the shortcut, searching up to row 999999, or a negative
  			// value when it is absent.
  			int fr=ds.find(" id==\""+id+"\"",0,999999);
  			
  			if(fr<0) throw new Exception("已经不存在。");
  			
  			// Swaps positions with the row above. For example, with fr=2 row 1 becomes 2 and row 2
  			// becomes 1. At the top edge nothing moves, but the renumbering is still saved.
  			if(move.equals("up") && fr>0 )
  			{
  				ds.setValue(fr-1,"displayorder",fr);
  				ds.setValue(fr,"displayorder",fr-1);
  			}
  			
  			if(move.equals("down") && fr+1<rc )
  			{
  				ds.setValue(fr+1,"displayorder",fr);
  				ds.setValue(fr,"displayorder",fr+1);
  			}
  			
  			// Example with fr=2: row 2 becomes 0 and rows 0 and 1 shift to 1 and 2.
  			if(move.equals("top"))
  			{
  				ds.setValue(fr,"displayorder",0.0);
  				for(int i=0;i<fr;i++)
  				{
  					ds.setValue(i,"displayorder",i+1);
  				}
  			}
  			
  			// Example with rc=4 and fr=1: row 1 becomes 3 and rows 2 and 3 shift to 1 and 2. An
  			// unrecognised move value saves only the renumbering.
  			if(move.equals("bottom"))
  			{
  				ds.setValue(fr,"displayorder",rc-1);
  				for(int i=fr+1;i<rc;i++)
  				{
  					ds.setValue(i,"displayorder",i-1);
  				}
  			}
  			
  			
  			
  			if (ds.update(true))
  			{
  				ret="<ok>true</ok>";
  			}
  			else
  			{
  				throw new Exception(ds.getError().getMessage());
  			}
  		  				
  		}
  		
  		catch (Exception e)
  		{
  			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
  		}
  		finally
  		{
  			dbf.ReleaseConnection(con);
  		}
  	  return ret;
  		
  	}
    
}
