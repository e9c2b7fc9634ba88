/*
 * Handles remote calls that create, rename, delete and reorder rows of oa_unit and edit the
 * name/value properties stored for each unit in oa_unit_property. Every instance method answers
 * with the same "<ok>true</ok>" or "<ok>false</ok><error>…</error>" fragment and releases its DBF
 * connection in finally. Property values are also kept in the static infoMap cache. EditProperty
 * and DeleteProperty change the cache before writing the table, and getUnitProperty reads the
 * cache before falling back to the table.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class UnitManage extends RemoteScripting {

	private User user;
    
    public void log(String msg)
    {
    }
    
    public String New (String name)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
			
		try
		{	
		   con=dbf.getConnection();
	
						  
		   //check exist
		   name=name.trim();
		   // The name is trimmed before both the duplicate check and the insert, so names
		   // differing only by surrounding spaces count as the same.
		   DataStore_2 ds=DataStoreFactory.newDataStore(con," select id from oa_unit "+
		   "  where   "+
		
		   " name='"+name.replace("'","''")+"'");
		   ds.retrieve();
		   
		   if(ds.getRowCount()==1) throw new Exception("该核算单位已经存在。");
		   
				 
		   // Reuses the same store with a full-table select so the new row can be inserted and
		   // saved.
		   ds.setSelect("select * from oa_unit");
		   
		   ds.setUpdateProperty("oa_unit","id","*","id");
	
		   
		  
		   // Prepares the oa_unit.id sequence from the current maximum id before taking the next
		   // value below.
		   Sequence.InitSequence(con,"oa_unit.id"," select max(id) from oa_unit ");
		  
		   ds.insertRow(0);
			
		   ds.setValue(0,"name",name);
		   // Current time in milliseconds as the sort key. This is far above the 0..n-1 values
		   // ResetOrder writes, so a new unit sorts last.
		   ds.setValue(0,"no",new Date().getTime());
		   ds.setValue(0,"id",Sequence.NextSequence(con,"oa_unit.id"));
		   		   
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
    
    
    public String Rename (String id,String name)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
			
		try
		{	
		   con=dbf.getConnection();
	
						  
		   //check exist
		   name=name.trim();
		   // A non-numeric id throws NumberFormatException here, which the catch returns as an
		   // error fragment.
		   int unitId=Integer.parseInt(id.trim());
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from oa_unit where     "+
		   "  id<> "+unitId+" "+
		   "  and name='"+name.replace("'","''")+"'");
		   ds.retrieve();
		   
		   if(ds.getRowCount()==1) throw new Exception("该名称的核算单位已经存在。");
		   
		   ds.setSelect("select * from oa_unit");
		   
		   ds.setUpdateProperty("oa_unit","id","*","id");
	
		   
		   ds.retrieve("id ="+unitId);
		   
		   // Fails when the unit was removed since the page loaded.
		   if(ds.getRowCount()!=1) throw new Exception("该核算单位已经不存在。");
		   
		   ds.setValue(0,"name",name);
		   		   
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
    
    public String Delete (String id)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
			
		try
		{	
		   con=dbf.getConnection();
		   
		   // Unit 1 is protected from deletion. A non-numeric id throws here and is reported as an
		   // error.
		   if(new Integer(id).intValue()==1) throw new Exception("此核算单位不允许删除。");
		   
		   DataStore_2 ds=DataStoreFactory.newDataStore(con," select   id from news_user "+
		   "  where unit="+id);
		   
		   // Only whether any user still belongs to this unit matters, so a single row is enough.
		   ds.setOnceRetrieveCount(1);
		   ds.retrieve();
		   
		   if(ds.getRowCount()>0) throw new Exception("该核算单位已经启用，请先修改用户所属的核算单位为其它的核算单位。");
						  				 
		   FF.SafeExecute(con," delete  from oa_unit "+
				   "  where id="+id);  			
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
			// Same renumber-then-move scheme as the shortcut reorder, applied to the no column of
			// all units.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_unit    "+
  			  "  order by no");
			
			ds.retrieve();
			
			ds.setUpdateProperty("oa_unit","id","*","id");
							
			
			for(int i=0;i<ds.getRowCount();i++)
			{
				ds.setValue(i,"no",i);
			}
			
			int rc=ds.getRowCount();
			
			// id is compared unquoted because unit ids are numeric.
			int fr=ds.find(" id=="+id,0,999999);
			
			if(fr<0) throw new Exception("该名称的核算单位已经不存在。");
			
			if(move.equals("up") && fr>0 )
			{
				ds.setValue(fr-1,"no",fr);
				ds.setValue(fr,"no",fr-1);
			}
			
			if(move.equals("down") && fr+1<rc )
			{
				ds.setValue(fr+1,"no",fr);
				ds.setValue(fr,"no",fr+1);
			}
			
			if(move.equals("top"))
			{
				// Example with fr=2: row 2 gets 0 and rows 0 and 1 become 1 and 2.
				ds.setValue(fr,"no",0.0);
				for(int i=0;i<fr;i++)
				{
					ds.setValue(i,"no",i+1);
				}
			}
			
			if(move.equals("bottom"))
			{
				// Example with rc=4 and fr=1: row 1 gets 3 and rows 2 and 3 become 1 and 2.
				ds.setValue(fr,"no",rc-1);
				for(int i=fr+1;i<rc;i++)
				{
					ds.setValue(i,"no",i-1);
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
    
    public String EditProperty (String unitid,String id,String name,String value,String bz)
	{
		
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
			try
			{
			  con=dbf.getConnection();
			  name=name.trim();
			   
			  DataStore_2 ds=DataStoreFactory.newDataStore(con," select *  from oa_unit_property "+
			    "   where  unit="+Integer.parseInt(unitid.trim())+
			    "   and   id<> '"+String.valueOf(id).replace("'","''")+"' "+
				"   and name='"+name.replace("'","''")+"'");
				
			  ds.retrieve();
			  if(ds.getRowCount()==1) throw new Exception("该名称的属性已经存在。");
			  
			  ds.setSelect("select * from oa_unit_property");
			  ds.setUpdateProperty("oa_unit_property","id","*","id");
		
			  
			  ds.retrieve("id ='"+String.valueOf(id).replace("'","''")+"'");
				
			  // No exact match means a new property is created. It gets a fresh GUID rather than
			  // the id passed in.
			  if(ds.getRowCount()!=1)
			  {
				  ds.insertRow(0);
				  ds.setValue(0,"id",DataStoreFactory.newGUID());
				  ds.setValue(0,"unit",unitid);
			  }
			  
			  
			  ds.setValue(0,"name",name);
			  ds.setValue(0,"value",value);
			  ds.setValue(0,"bz",bz);
			  
			   
			  // The cache is written before the database update, so it holds the new value even if
			  // update() then fails. Hashtable rejects null values, so a null value throws here
			  // and is reported as an error.
			  resetUnitProperty(FF.String2Int(unitid), name, value);
			  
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
    
    public String DeleteProperty(String id)
	{
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con =null;
		user=User.getUserFromRequest(this);
			
		try
		{	
		   con=dbf.getConnection();
		   
		   DataStore_2 ds =DataStoreFactory.newDataStore(con,"select * from oa_unit_property  where id='"+String.valueOf(id).replace("'","''")+"'");
		   ds.retrieve();
		   
		   // The row is read first because the cache entry is keyed by unit and property name, not
		   // by id.
		   String name=ds.getString(0,"name");
		   int unit=ds.getInt(0, "unit");
		   
		   removeUnitProperty(unit, name);
		   
		   FF.SafeExecute(con," delete  from oa_unit_property "+
				   "  where id='"+String.valueOf(id).replace("'","''")+"'");
				  				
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
    
    /**
     * Shared by all instances and threads. It maps a unit id (as Integer) to a Hashtable of
     * property name to value.
     */
    public static Hashtable infoMap =new Hashtable();
    
    
    /**
     * Creates the per-unit map on first use, then stores or replaces the property's value.
     */
    public static void resetUnitProperty(int unit,String property,String value)
    {
    	Hashtable map=null;
    	if(infoMap.containsKey(new Integer(unit)))
    	{
    		map=(Hashtable)infoMap.get(new Integer(unit));  		
    	}
    	else
    	{
    		map=new Hashtable(); 
    		infoMap.put(new Integer(unit), map);
    	}
    	
    	map.put(property, value);
    	
    }
    
    /**
     * Does nothing when the unit has no cached map.
     */
    public static void removeUnitProperty(int unit,String property)
    {
    	Hashtable map=null;
    	if(infoMap.containsKey(new Integer(unit)))
    	{
    		map=(Hashtable)infoMap.get(new Integer(unit));
    		map.remove(property);
    	}
    	
    }
    
    /**
     * Returns the cached value when present. Otherwise it queries oa_unit_property and returns the
     * stored value, or "" when no row exists or the query fails.
     */
    public static String getUnitProperty(int unit,String property)
    {
    	
    	Hashtable map=null;
    	if(infoMap.containsKey(new Integer(unit)))
    	{
    		map=(Hashtable)infoMap.get(new Integer(unit));
    		if(map.containsKey(property)) return (String)map.get(property);
    		
    	}
    	    	
    	DBF dbf=DBF.getInstance();
		Connection con =null;
		String ret="";
		try
		{	
		   con=dbf.getConnection();
		   
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select value from oa_unit_property where  unit="+unit+
				" and name='"+String.valueOf(property).replace("'","''")+"'");
		   
		   ds.retrieve();
		   if(ds.getRowCount()>0) ret=ds.getString(0,"value");
		   
		   // The fetched value is cached only when the unit has no map yet. Once a unit's map
		   // exists, a property missing from it is queried on every call.
		   if(infoMap.containsKey(new Integer(unit)))
	    	{
	    		map=(Hashtable)infoMap.get(new Integer(unit));
	  
	    	} 
	    	else
	    	{
	    		map=new Hashtable(); 
	    		map.put(property, ret);
	    		infoMap.put(new Integer(unit), map);
	    	}
		  
		}
	    
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
    	
    	return ret;
    	
    }
  
    
}
