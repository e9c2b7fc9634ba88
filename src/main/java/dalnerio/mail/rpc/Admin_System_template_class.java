/*
 * Remote-scripting calls that keep a tree of template classes in oa_document_class, shared by a
 * unit or private to one user. AddSubGroup has two forms: an instance form that manages the
 * connection and turns exceptions into an error reply, and a static form that works on a caller's
 * connection and throws instead. Edit and Delete follow the same pattern: take a DBF connection,
 * check, write, reply with ok or error tags, and release the connection in finally.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public  class Admin_System_template_class  extends RemoteScripting{
    public  void log(String s){}
   
   //doubles single quotes so the value is safe inside an SQL string literal
   private static String sqlQuote(String s){
	   return s==null ? null : s.replace("'","''");
   }
   
   //parses a numeric id before it is placed in an SQL statement
   private static String sqlInt(String s){
	   return String.valueOf(Long.parseLong(s.trim()));
   }
   
   /**
    * Opens a connection for the static AddSubGroup and returns its reply unchanged.
    */
   public String AddSubGroup(String pid,String name ,String owner){
	   User user=User.getUserFromRequest(this);
	   String  userid="0";
	   if (owner.equals("private"))
		   userid=String.valueOf(user.getId())	;   
	   	   
	   DBF  dbf=DBF.getInstance();
	   Connection con=null;
	   if (pid.equals("")) pid="0";
	   try{
	     con=dbf.getConnection();
	     String ret=AddSubGroup(con,pid,name, owner,user);
	     		   		  
	   		return ret;
	     
	   }catch(Exception e){
	    	return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
   /**
    * An owner of private files the class under the current user's id; any other owner value gives
    * userid 0.
    */
   public static String  AddSubGroup(Connection con ,String pid,String name ,String owner ,User  user)throws  Exception{
	   String  userid="0";
	   if (owner.equals("private"))
		   userid=String.valueOf(user.getId())	;  
	   
	   if (pid.equals("")) pid="0";
	     pid=sqlInt(pid);
	     DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_document_class  where  pid="+pid+" and  unit="+user.getUnit()+"  and userid="+ userid+"  and   name='"+sqlQuote(name)+"'");
	   	 ds.retrieve();
	   	 // A same-named class in this unit, under this owner and parent, blocks the add.
	   	 if (ds.getRowCount()==1){
	   		 throw  new Exception("该名称已经存在");
	   	 }
	   	 
	   	 ds.setSelect("select  max(no ) from  oa_document_class  where  userid="+ userid+"  and  pid ="+pid);
	   	 ds.retrieve();
	   		  // The new class goes last: a sibling maximum of 20 gives 30.
	   		  int showorder=ds.getInt(0,0)+10; //新增的就排在最后面。
	   		  
	   	 ds.setSelect("select * from oa_document_class");	  
	   	 // No id is set on the new row here; the row is read back after the update to learn its
	   	 // id.
	   	 ds.setUpdateProperty("oa_document_class","id","*|~id","id");
	   	 ds.insertRow(0);
	   	    		  
	   		 ds.setValue(0,"pid",pid);
		     ds.setValue(0,"userid",userid);
		     ds.setValue(0,"name",name);		     
		     ds.setValue(0,"unit",user.getUnit());
		     ds.setValue(0,"no",showorder);
		     if(!ds.update(true))
	       		 throw new  Exception(ds.getError().getMessage());		     
		     
		     // The row is found again by owner, parent and name. Anything other than exactly one
		     // match raises an error, and one match supplies the id in the reply.
		     ds.retrieve("   userid="+userid+"  and  pid="+pid+" and  name='"+sqlQuote(name)+"'");
   		     if (ds.getRowCount()!=1)
   		    	 throw  new  Exception("出现意外");
   		     
		   		String ret="<ok>true</ok><id>"+ds.getString(0,"id")+"</id>";  		   		  
		   		return ret;
	   
   }
   
   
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
			        // Uniqueness here is checked among the unit's classes under the same parent,
			        // not per owner, and the edited class is left out by its id.
			        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from oa_document_class   where    pid="+pid+" and  unit="+user.getUnit()+"  and     id<>"+id+" and  name='"+sqlQuote(name)+"'");
				 	 ds.retrieve();
				 	 if (ds.getRowCount()>0)	 			 					 	  
				 		  throw  new Exception("名称已经存在."); 				 	 			 		  
				  
			        
			        ds.setSelect("select  *  from oa_document_class   where id="+id);
			        ds.retrieve();
			        // A missing row is reported as already deleted.
			        if (ds.getRowCount()==0)
			        	 throw  new Exception("已经被删除了");
			       
					    ds.setUpdateProperty("oa_document_class","id","*","id");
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
   
   public String Delete(String id){
	   DBF  dbf=DBF.getInstance();
	   User.getUserFromRequest(this);
	   Connection con=null;
	   if (id.equals("")) id="-1";
	   try{	 
		   con=dbf.getConnection();
		   id=sqlInt(id);
		   // A class that any template in oa_document_template points to cannot be deleted.
		   DataStore_2  ds=DataStoreFactory.newDataStore(con,"select  count(id)    from oa_document_template   where class_id="+id);
		 	 ds.retrieve();
		 	 if (ds.getInt(0,0)>0)	 			 					 	  
		 		  throw  new Exception("该分类下已经存在模板，不允许删除."); 	 
		 
		   
		 	 FF.SafeExecute(con,"delete from oa_document_class   where id="+id);  
		 		  
		  String ret="<ok>true</ok>";
		  return  ret;
		 	 			 					 	     	   
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
}
