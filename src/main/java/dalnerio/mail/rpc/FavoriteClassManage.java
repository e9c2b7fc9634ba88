/*
 * Remote-callable methods that manage a user's tree of favorite classes in oa_favorite_class and
 * the favorite entries in oa_favorite. Each database method gets a connection from DBF, runs its
 * queries and releases the connection in a finally block. It returns a fragment starting with
 * <ok>true</ok>, or <ok>false</ok><error>message</error> when any exception occurs. The static
 * overloads take a connection from the caller, so they can run on a connection that is already
 * open. Ids pass through numericId before they are joined into SQL text.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FavoriteClassManage extends RemoteScripting{

	private User user;
	
	
	/**
	 * Discards log messages, because the body is empty.
	 */
	@Override
	public void log(String msg) {

	}
	/**
	 * Converts any exception, including a non-numeric pid, into the error fragment, with the
	 * exception message as the error text.
	 */
	public String AddSubGroup(String pid,String name)
	{
		User user=User.getUserFromRequest(this);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		String ret;
		
		// An empty pid means the top level, stored as parent 0.
		if(pid.equals(""))
			pid="0";
		
			try
			{
			  con=dbf.getConnection();
			  ret=AddSubGroup(con,pid,name,user);
			}
			catch (Exception ee)
			{
				ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";				
			}
			finally
			{
				dbf.ReleaseConnection(con);
			}
			
			return ret;
	}
	/**
	 * Rejects a duplicate sibling name for this user, then inserts the row with a show order 10
	 * past the largest no under the same pid. It re-reads the row to return its generated id. For
	 * example, siblings numbered 10 and 20 give the new row 30. The max is taken over every row
	 * with that pid, not just this user's.
	 */
	public static String  AddSubGroup(Connection con,String pid,String name,User user) throws Exception
	{
		String ret;
		DataStore_2 ds;
		
		// Repeated here so that callers of this static method get the same default.
		if(pid.equals(""))
			pid="0";
		pid=numericId(pid);
		  // Single quotes are doubled for the SQL literal, so O'Neil becomes O''Neil.
		  ds=DataStoreFactory.newDataStore(con,"select * from "+" oa_favorite_class  where "+
		             "  pid="+pid+" and "+
		             " owner="+user.getId()+" and "+
		             "     name='"+name.replace("'","''")+"'");
		  ds.retrieve();
		  
		  if (ds.getRowCount()==1)
		  {
			  throw new Exception("\u8be5\u540d\u79f0\u5df2\u7ecf\u5b58\u5728");			  
		  }			  
		  
		  ds.setSelect("select  max(no ) from  "+ " oa_favorite_class  where   pid ="+pid);
		  ds.retrieve();
		  int showorder=ds.getInt(0,0)+10;
		  
		  ds.setSelect("select * from oa_favorite_class");
		  ds.setUpdateProperty("oa_favorite_class","id","*|~id","id");
		  // The new row sits at index 0, so every setValue below targets row 0.
		  ds.insertRow(0);
		  ds.setValue(0,"pid",pid);
		  ds.setValue(0,"owner",user.getId());
		  ds.setValue(0,"name",name);
		  ds.setValue(0,"no",showorder);
		  if (!ds.update(true))
			  throw new Exception(ds.getError().getMessage());
		
		  // Reloads the inserted row by pid, owner and name to read its generated id.
		  ds.retrieve("    pid="+pid+
		  " and  owner="+user.getId()+"   and  name='"+name.replace("'","''")+"'");
		  if (ds.getRowCount()!=1)
		  {			  
			  throw new Exception("\u51fa\u73b0\u610f\u5916");
		  }			
		  else
		  {
			  ret="<ok>true</ok><id>"+ds.getString(0,"id")+"</id>";
		  }
		  return ret;
		  
	}
	
	
	/**
	 * Moves, renames or reorders a class. An empty id becomes -1, which matches no row, so the
	 * call ends with the already-deleted error.
	 */
	public String Edit(String id,String pid,String name,String no)
	{

		DBF dbf=DBF.getInstance();
		User user=User.getUserFromRequest(this);
		Connection con=null;
		DataStore_2 ds;
		String ret;
		
		if(id.equals("")) id="-1";
		if(pid.equals("")) pid="0";
		
		try
		{
		  // Parsing happens inside the try, so a malformed id or pid yields the error fragment.
		  id=numericId(id);
		  pid=numericId(pid);
		  con=dbf.getConnection();
		  if (name.equals(""))
		  {
			  throw new Exception("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002");
		  }
		  // Only the plain space character is checked; tabs and other whitespace pass.
		  if (name.indexOf(" ")>=0)
		  {
			  throw new Exception ("\u540d\u79f0\u4e0d\u80fd\u6709\u7a7a\u683c\u3002");			  		  				  
		  }
	  
		  // The id<>id clause excludes the row itself, so saving a class under its unchanged name
		  // passes the duplicate check.
		  ds=DataStoreFactory.newDataStore(con,"select "+
		         " id "+
		         " from "+
		         " oa_favorite_class "+
		         "  where "+
		         "  pid="+pid+
		         " and "+
		         "  owner= "+user.getId()+
		         " and "+
		         "    id<>"+id+
		         " and "+
		         "  name='"+name.replace("'","''")+"'");
		  	ds.retrieve();
		  	if (ds.getRowCount()>0)
		  	{
			  throw new Exception("\u540d\u79f0\u5df2\u7ecf\u5b58\u5728.");
		  	}		  

			 ds.setSelect("select "+			  
				  " *" +			  
				  " from "+
				  		  " oa_favorite_class "+
				  		  "   where id="+id);
			  ds.retrieve();
			  // No row for the id means the class is gone, so the update is not attempted.
			  if (ds.getRowCount()==0)
			  {
				  throw new Exception("\u5df2\u7ecf\u88ab\u5220\u9664\u4e86");				  
			  }				  
			  
			  
			  ds.setUpdateProperty("oa_favorite_class","id","*","id");
			  ds.setValue(0,"name",name);
   			  ds.setValue(0,"pid",pid);
			  ds.setValue(0,"no",no);
					  
			  if (!ds.update(true))
			  {				 
				throw new Exception(ds.getError().getMessage());
					  
			  }				
			  
		    // The name is echoed back exactly as received.
		    ret="<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
		}
		catch(Exception ee)
		{			
			ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

  /**
   * Refuses to delete a class while any oa_favorite row still has it as class_id.
   */
  public String Delete(String id)
  {
  	DBF dbf=DBF.getInstance();
  	User.getUserFromRequest(this);
		Connection con=null;
		DataStore_2 ds;
		String ret;
		
		if(id.equals(""))
			id="-1";
		try
		{
		  id=numericId(id);
		  con=dbf.getConnection();
		  ds=DataStoreFactory.newDataStore(con,"select  count(id)    from oa_favorite     where class_id="+id);
		  ds.retrieve();
		  if(ds.getInt(0,0)>0)
		  {
		     throw new Exception("\u8be5\u76ee\u5f55\u4e0b\u5df2\u7ecf\u5b58\u5728\u5730\u5740\u6536\u85cf\uff0c\u4e0d\u5141\u8bb8\u5220\u9664.");
		  }				
		  FF.SafeExecute(con,"delete from oa_favorite_class   where id="+id);
		  ret="<ok>true</ok>";
		}
		catch(Exception ee)
		{
			ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
  }
  /**
   * Deletes only favorites shared with user_id 0 or owned by the caller. It still reports true
   * when no row matched.
   */
  public String DeleteFavorite(String id)
  {
  	User user=User.getUserFromRequest(this);
  	DBF dbf=DBF.getInstance();
  	Connection con=null;
  	String ret;
  	try
  	{
  		id=numericId(id);
  		con=dbf.getConnection();
  		FF.SafeExecute(con,"delete from oa_favorite "+
  				" where "+
  				" (user_id=0 or user_id="+String.valueOf(user.getId())+" ) "+
  				" and "+
  				" id="+id);
  		ret="<ok>true</ok>";
  	}
  	catch(Exception ee)
  	{
  		ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";
  	}
  	finally
  	{
  		dbf.ReleaseConnection(con);
  	}
  	return ret;
  }
  /**
   * The static overload catches its own exceptions, so this catch only sees a failure to get a
   * connection.
   */
  public String EditFavorite(String id,String class_id, String name, 
  		String url, String no, String target)
  {
  	DBF dbf=DBF.getInstance();
  	Connection con=null;
  	String ret;
  	
  	try
  	{
  	  con=dbf.getConnection();
  	  ret=EditFavorite(request(),con,id,class_id, name,url,no,target);
  	}
  	catch(Exception ee)
  	{
  		ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";
  	}
  	finally
  	{
  		dbf.ReleaseConnection(con);
  	}
  	return ret;
  }
  /**
   * Insert-or-update keyed by id. When no row has the id, a new row is created and filled with the
   * same values.
   */
  public static String EditFavorite(HttpServletRequest request,Connection con,String id,String class_id, String name, 
	  		String url, String no, String target)
  {
	  User user=User.getUserFromRequest(request);
	  String ret;
	  try
	  {
		  // Blank names and urls are rejected after trimming, so " " counts as empty.
		  if (name.trim().equals(""))
		  {
			  throw new Exception("\u8bf7\u8f93\u5165\u540d\u79f0");
		  }
		  if (url.trim().equals(""))
		  {
			  throw new Exception("\u8bf7\u8f93\u5165\u5730\u5740");
		  }
		  id=numericId(id);
		  DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_favorite  ");
		  ds.setUpdateProperty("oa_favorite","id","*|~id","id");
		  ds.retrieve("id="+id);
		  // no existing row for this id: create a new favorite
		  if(ds.getRowCount()==0)
			  ds.insertRow(0);
		  
		  // Owner and unit are always overwritten with the caller's, even on an existing row.
		  ds.setValue(0,"user_id",user.getId());
		  ds.setValue(0,"unit",user.getUnit());
		  ds.setValue(0,"name",name);
		  ds.setValue(0,"url",url);
		 
		  ds.setValue(0,"no",no);
		  ds.setValue(0,"class_id",class_id);
		  ds.setValue(0, "target", target);
		  if (!ds.update(true))
		  {
			  throw new Exception(ds.getError().getMessage());
		  }
		  else
		  {
			
	      ret="<ok>true</ok>";
		  }
	  }
	  catch (Exception ee)
	  {
	    ret="<ok>false</ok><error>"+ee.getMessage()+"</error>";
	  }
  	
  	return ret;
  }
  /**
   * Normalises an id by parsing it as a long, so " 0012 " becomes "12". Empty, non-digit or
   * out-of-range input throws NumberFormatException.
   */
  private static String numericId(String value) throws NumberFormatException
  {
	  return String.valueOf(Long.parseLong(value.trim()));
  }
  /**
   * Deletes any gif, jpg, png or bmp icon stored for this favorite under the caller's unit folder,
   * for example .../upload/favorite/url/3/42.png. It reports true whether or not a file existed.
   */
  public String setDefaultIcon(String id)
  {
	  User user=User.getUserFromRequest(this);
	  String nf=System_BaseInfo.getUploadParentPath()+"/upload/favorite/url/"+user.getUnit()+"/"+id;
	  FF.DeleteFile(nf+".gif");
	  FF.DeleteFile(nf+".jpg");
	  FF.DeleteFile(nf+".png");
	  FF.DeleteFile(nf+".bmp");
	  return "<ok>true</ok>";
  }
}
