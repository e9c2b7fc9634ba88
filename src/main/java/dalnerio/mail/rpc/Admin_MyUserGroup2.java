/*
 * Remote-scripting calls to add, edit and delete a user's groups in oa_mygroup2, whose members
 * live in oa_myfriend2. Each call takes a DBF connection, releases it in finally, and answers with
 * an ok tag plus an id, or with an error tag carrying the message of any caught exception. Numeric
 * inputs go through sqlInt and names go through sqlQuote before they enter SQL text.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class Admin_MyUserGroup2 extends RemoteScripting{
   public  void log(String s){}
   
   //doubles single quotes so the value is safe inside an SQL string literal
   private static String sqlQuote(String s){
	   return s==null ? null : s.replace("'","''");
   }
   
   //parses a numeric id before it is placed in an SQL statement
   private static String sqlInt(String s){
	   // " 7" becomes 7; non-numeric text throws and is reported as an error reply.
	   return String.valueOf(Long.parseLong(s.trim()));
   }
   
   /**
    * Adds a group under pid (empty means 0) for the current user, who may not be user 0.
    */
   public String AddSubGroup(String pid,String name){
	   User user=User.getUserFromRequest(this);
	   DBF  dbf=DBF.getInstance();
	   Connection con=null;
	   if (pid.equals("")) pid="0";
	   try{
	     pid=sqlInt(pid);
	     if (user.getId()==0){
	    	 throw  new Exception("超级管理员不允许设置自己的联系人");
	     }
	     con=dbf.getConnection();
	     DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mygroup2  where  pid="+pid+" and  userid="+ String.valueOf(user.getId())+"  and   name='"+sqlQuote(name)+"'");
	   	 ds.retrieve();
	   	 // A group of this user with the same name under the same parent blocks the add.
	   	 if (ds.getRowCount()==1){
	   		 throw  new Exception("该名称已经存在");
	   	 }
	   	 
	   	 ds.setSelect("select  max(no ) from  oa_mygroup2  where  userid="+ String.valueOf(user.getId())+"  and  pid ="+pid);
	   	 ds.retrieve();
	   		  // The new group is placed after its siblings: a max(no) of 40 gives the new group
	   		  // 50.
	   		  int showorder=ds.getInt(0,0)+10; //新增的就排在最后面。
	   		  
	   	 ds.setSelect("select * from oa_mygroup2");	  
	   	 ds.setUpdateProperty("oa_mygroup2","id","*","id");
	   	 ds.insertRow(0);
	   	 String kk="oa_mygroup2.id";	   	
		    // The new id comes from the sequence named oa_mygroup2.id, initialised from the
		    // table's smallest id and from 0 before the next value is taken.
		    Sequence.InitNegativeSequence(con,kk,"select min(id) from oa_mygroup2");
		    Sequence.InitNegativeSequence(con,kk,"0");
		    int id=Sequence.NextNegativeSequence(con,kk);	   		  
	   		 ds.setValue(0,"id", id);	
	   		 ds.setValue(0,"pid",pid);
		     ds.setValue(0,"userid",user.getId());
		     ds.setValue(0,"name",name);
		     ds.setValue(0,"no",showorder);
		     ds.setValue(0,"unit",user.getUnit());
		     if(!ds.update(true))
	       		 throw new  Exception(ds.getError().getMessage());		     
		   		String ret="<ok>true</ok><id>"+id+"</id>";  		   		  
		   		return ret;
	     
	   }catch(Exception e){
	    	return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   /**
    * Changes the name, parent and order of one group; an empty id becomes -1 and an empty pid
    * becomes 0.
    */
   public String   Edit(String id,String pid,String name,String no){
	   DBF  dbf=DBF.getInstance();
	   User user=User.getUserFromRequest(this);
	   Connection con=null;
	   if (id.equals("")) id="-1";
	   if (pid.equals("")) pid="0";
	   try{	 
		   con=dbf.getConnection();   
		   if (name.equals("")) throw  new Exception ("名称不能为空。");					    
					    if (name.indexOf(" ")>=0) throw  new  Exception("名称不能有空格。");
					    
			        id=sqlInt(id);
			        pid=sqlInt(pid);
			        // Another group of this user with the same name under the same parent blocks
			        // the edit; the group itself is left out by its id.
			        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from oa_mygroup2   where  pid="+pid+" and userid="+String.valueOf(user.getId())+"   and  id<>"+id+" and  name='"+sqlQuote(name)+"'");
				 	 ds.retrieve();
				 	 if (ds.getRowCount()>0)	 			 					 	  
				 		  throw  new Exception("名称已经存在."); 				 	 			 		  
				  
			        
			        ds.setSelect("select  *  from oa_mygroup2   where id="+id);
			        ds.retrieve();
			        // A missing row is reported as already deleted instead of being updated.
			        if (ds.getRowCount()==0)
			        	 throw  new Exception("已经被删除了");
			       
					    ds.setUpdateProperty("oa_mygroup2","id","*","id");
		    			ds.setValue(0,"name",name);
		    			ds.setValue(0,"no",no);
		    			ds.setValue(0,"pid",pid);
		    			ds.setValue(0,"no",no);
		    			if(!ds.update(true))
		    				throw new  Exception(ds.getError().getMessage());
		    			 String ret="<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";
	    				    return ret; 		    			
	    			
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
	   
   }
   
   /**
    * Deletion is refused while any oa_myfriend2 row still names this group.
    */
   public String Delete(String id){
	   DBF  dbf=DBF.getInstance();
	   User.getUserFromRequest(this);
	   Connection con=null;
	   if (id.equals("")) id="-1";
	   try{	 
		   con=dbf.getConnection();
		   id=sqlInt(id);
		   DataStore_2  ds=DataStoreFactory.newDataStore(con,"select  count(id)    from oa_myfriend2   where group_id="+id);
		 	 ds.retrieve();
		 	 if (ds.getInt(0,0)>0)	 			 					 	  
		 		  throw  new Exception("该分组下已经存在联系人，不允许删除."); 	 
		 
		   
		 	 FF.SafeExecute(con,"delete from oa_mygroup2   where id="+id);  
		 		  
		  String ret="<ok>true</ok>";
		  return  ret;
		 	 			 					 	     	   
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
}
