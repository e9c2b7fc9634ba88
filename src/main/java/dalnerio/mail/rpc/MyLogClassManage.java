/*
 * Creates, renames, deletes, publishes and reorders rows of oa_mylog_class for the caller's unit.
 * Each public method reads the user from the request and borrows a connection from DBF, which the
 * finally block returns. Each method replies with a fragment: <ok>true</ok>, or
 * <ok>false</ok><error>message</error> when any step throws. The field user is shared and is
 * overwritten at the start of every call.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class MyLogClassManage extends RemoteScripting {
	private User user ;
	public void log(String s){}
	/**
	 * Trims the name, rejects it if the unit already has a class with that name, then reuses the
	 * same DataStore to insert one public row.
	 */
	public String New(String name)
	{

		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User. getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			name=name.trim();
	            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from oa_mylog_class where  unit="+user.getUnit() 
	            	   +"  and  name='"+name.replace("'","''")+"'");
	            ds.retrieve();
	            // Only a result of exactly one matching row counts as a duplicate.
	            if(ds.getRowCount()==1) throw new Exception("该日志类型已经存在。");
	            // The query is widened to all columns so that the inserted row carries every
	            // column of the table.
	            ds.setSelect("select * from oa_mylog_class");
	            ds.setUpdateProperty("oa_mylog_class","id", "*|~id", "id");
	            ds.insertRow(0);
	            ds.setValue(0,"name",name);
	            // 99999 sorts the new class after existing ones until ResetOrder renumbers the
	            // unit's classes to 0..n-1.
	            ds.setValue(0,"displayorder",99999d);
	            ds.setValue(0,"unit",user.getUnit());
	            ds.setValue(0,"ispublic",1d);
		    if(ds.update(true)==false)
	                 throw new Exception(ds.getError().getMessage());
		}
	      catch(Exception e)
		{  ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret;
		}
	  finally
		{dbf.ReleaseConnection(con);}
		ret="<ok>true</ok>";
		return ret;
	}
	
	/**
	 * The duplicate check excludes the row being renamed (id<>), so giving a class its current
	 * name passes. A non-numeric id throws inside the try and comes back as an error fragment.
	 */
	public String Rename(String id,String name)
	{

		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User. getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			name=name.trim();
            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from oa_mylog_class where   unit="+user.getUnit()+" and   id<> " 
		           +Integer.parseInt(id.trim())+"  and name='"+name.replace("'","''")+"'");
            ds.retrieve();
            if(ds.getRowCount()==1) throw new Exception("该名称的日志类型已经存在。");
            ds.setSelect("select * from oa_mylog_class");
            ds.setUpdateProperty("oa_mylog_class","id", "*", "id");
            // Reloads the DataStore with only the target row; zero rows means the class was
            // deleted in the meantime.
            ds.retrieve("id ="+Integer.parseInt(id.trim()));
            if(ds.getRowCount()!=1) throw new Exception("该日志类型已经不存在。");
            ds.setValue(0,"name",name);
            if(ds.update(true)==false)
                     throw new Exception(ds.getError().getMessage());
		}
	    catch(Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  return ret;
		}
		finally
		{ dbf.ReleaseConnection(con);}
		ret="<ok>true</ok>";
		return ret;
	}	
	
	
	/**
	 * Both arguments are parsed as integers before the update runs, so any non-integer input ends
	 * in the error fragment.
	 */
	public String SetIsPublic(String id,String ispublic)
	{

		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User. getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			FF.SafeExecute(con,"update oa_mylog_class  set  ispublic = "+Integer.parseInt(ispublic.trim())+"  where  id="+Integer.parseInt(id.trim()));
		}
	    catch(Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  return ret;
		}
		finally
		{ dbf.ReleaseConnection(con);}
		ret="<ok>true</ok>";
		return ret;
	}	
	
	
	

	/**
	 * Refuses to delete while any oa_mylog row still references the class; the check needs only to
	 * know that one such row exists.
	 */
	public String Delete(String id)
	{

		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User. getUserFromRequest(this);
		try {
			con=dbf.getConnection();
            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select   id from oa_mylog   where class_id="+Integer.parseInt(id.trim()));
            ds.setOnceRetrieveCount(1);
            ds.retrieve();
            if(ds.getRowCount()>0) throw new Exception("该日志类型中已经有日志，请先修改这些日志的日志类型。");
            FF.SafeExecute(con," delete  from oa_mylog_class  where id="+Integer.parseInt(id.trim()));
		}
	    catch(Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  return ret;
		}
		finally
		{ dbf.ReleaseConnection(con);}
		ret="<ok>true</ok>";
		return ret;
	}	
	
	/**
	 * Loads the unit's classes by displayorder and first renumbers them 0..n-1, which removes gaps
	 * and ties. It then moves row fr. For rows A,B,C, "up" on C (fr=2) gives A0 C1 B2, "top" on C
	 * gives C0 A1 B2, and "bottom" on A gives B0 C1 A2. An unknown move value, or "up" on the
	 * first row, saves only the renumbering.
	 */
	public String ResetOrder(String id,String move)
	{

		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		user=User. getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			
            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mylog_class    where unit="+user.getUnit()+"  order by displayorder");
            ds.retrieve();
            ds.setUpdateProperty("oa_mylog_class","id", "*", "id");
            for(int i=0;i<ds.getRowCount();i++)
            {
            	ds.setValue(i,"displayorder",i);
            }
            int rc=ds.getRowCount();
            // Searches rows 0..999999 for the id and returns the row index, or a negative value
            // when none matches.
            int fr=ds.find(" id=="+id, 0, 999999);
            if(fr<0) throw new Exception("该名称的日志类型已经不存在。");
            if(move.equals("up")&&(fr>0))
            {
              ds.setValue(fr-1,"displayorder",fr);
              ds.setValue(fr,"displayorder",fr-1);
            }
            if(move.equals("down")&&(fr+1<rc))
            {
               ds.setValue(fr+1,"displayorder",fr);
               ds.setValue(fr,"displayorder",fr+1);
            }
            if(move.equals("top"))
              {
            	ds.setValue(fr,"displayorder",0d);
            	for(int i=0;i<fr;i++)
            		ds.setValue(i,"displayorder",i+1);
            }
            if(move.equals("bottom"))
            {
              ds.setValue(fr,"displayorder",rc-1);
              for(int i=fr+1;i<rc;i++)
                     ds.setValue(i,"displayorder",i-1);
           }
            // A single update saves every displayorder value that was changed above.
            if(ds.update(true)==false)
                 throw new Exception(ds.getError().getMessage());
		}
	    catch(Exception e)
		{
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		  return ret;
		}
		finally
		{ dbf.ReleaseConnection(con);}
		ret="<ok>true</ok>";
		return ret;
	}
	
}
