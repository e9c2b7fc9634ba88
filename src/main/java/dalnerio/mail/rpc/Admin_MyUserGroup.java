/*
 * Remote-scripting calls that let the signed-in user keep private contact groups in oa_mygroup and
 * fill them with members in oa_myfriend. Each database call takes a pooled connection from DBF,
 * builds SQL with ids passed through sqlInt and names passed through sqlQuote, and gives the
 * connection back in a finally block. Replies are tag fragments such as <ok>true</ok><id>…</id>,
 * or <ok>false</ok><error>…</error> when an exception is caught, so callers test the ok tag
 * instead of catching errors. setPrivateGroupUserList reuses AddSubGroup and reads its reply with
 * ZDataParser. The list calls turn rows into a script for a grid named mygrid.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.Escape;
import jun.db.util.ZDataParser;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.util.FF;

public class Admin_MyUserGroup extends RemoteScripting{
   public  void log(String s){}
   
   //doubles single quotes so the value is safe inside an SQL string literal
   private static String sqlQuote(String s){
	   // For example O'Neil becomes O''Neil; null passes through as null.
	   return s==null ? null : s.replace("'","''");
   }
   
   //parses a numeric id before it is placed in an SQL statement
   private static String sqlInt(String s){
	   // Surrounding spaces are trimmed and the number printed again, so " 42 " becomes 42. Text
	   // that is not a whole number throws NumberFormatException, which the callers' catch blocks
	   // turn into an error reply.
	   return String.valueOf(Long.parseLong(s.trim()));
   }
   
   /**
    * Creates a group under parent pid for the current user and replies with its new id; an empty
    * pid means top level (0).
    */
   public String AddSubGroup(String pid,String name){
	   User user=User.getUserFromRequest(this);
	   DBF  dbf=DBF.getInstance();
	   Connection con=null;
	   if (pid.equals("")) pid="0";
	   try{
	     pid=sqlInt(pid);
	     // The user with id 0 may not own groups; this check runs before a connection is taken.
	     if (user.getId()==0){
	    	 throw  new Exception("超级管理员不允许设置自己的联系人");
	     }
	     con=dbf.getConnection();
	     DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mygroup  where  pid="+pid+" and  userid="+ String.valueOf(user.getId())+"  and   name='"+sqlQuote(name)+"'");
	   	 ds.retrieve();
	   	 // A group with the same name under the same parent for this user blocks the add.
	   	 if (ds.getRowCount()==1){
	   		 throw  new Exception("该分组名称已经存在，不允许在同一级别下增加同名的分组");
	   	 }
	   	 
	   	 ds.setSelect("select  max(no ) from  oa_mygroup  where  userid="+ String.valueOf(user.getId())+"  and  pid ="+pid);
	   	 ds.retrieve();
	   		  // New groups sort after their siblings: with siblings numbered 10 and 20, max(no) is
	   		  // 20 and the new group gets 30.
	   		  int showorder=ds.getInt(0,0)+10; //新增的就排在最后面。
	   		  
	   	 // The same datastore is pointed at the whole table and given its update target before the
	   	 // new row is inserted.
	   	 ds.setSelect("select * from oa_mygroup");	  
	   	 ds.setUpdateProperty("oa_mygroup","id","*","id");
	   	 ds.insertRow(0);
	   	 String kk="oa_mygroup.id";	   	
		    // The id is drawn from the sequence named oa_mygroup.id after both initialisation
		    // calls, one seeded from the table's smallest id; it is set on the row explicitly and
		    // echoed in the reply.
		    Sequence.InitNegativeSequence(con,kk,"select min(id) from oa_mygroup");
		    Sequence.InitNegativeSequence(con,kk,"0");
		    int id=Sequence.NextNegativeSequence(con,kk);	   		  
	   		 ds.setValue(0,"id", id);	
	   		 ds.setValue(0,"pid",pid);
		     ds.setValue(0,"userid",user.getId());
		     ds.setValue(0,"name",name);
		     ds.setValue(0,"no",showorder);
		     ds.setValue(0,"unit",user.getUnit());
		     // update(true) returns false on failure, and its error message becomes the reply's
		     // error text.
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
    * Renames or moves group id and sets its order no; an empty id becomes -1 and an empty pid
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
		   // Empty names and names holding an ASCII space are rejected before any query runs.
		   if (name.equals("")) throw  new Exception ("名称不能为空。");					    
					    if (name.indexOf(" ")>=0) throw  new  Exception("名称不能有空格。");
					    
			        id=sqlInt(id);
			        pid=sqlInt(pid);
			        // Leaving out the group's own id lets a save that keeps the same name pass,
			        // while a sibling with that name blocks it.
			        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from oa_mygroup   where  pid="+pid+" and userid="+String.valueOf(user.getId())+"   and  id<>"+id+" and  name='"+sqlQuote(name)+"'");
				 	 ds.retrieve();
				 	 if (ds.getRowCount()>0)	 			 					 	  
				 		  throw  new Exception("名称已经存在."); 				 	 			 		  
				  
			        
			        ds.setSelect("select  *  from oa_mygroup   where id="+id);
			        ds.retrieve();
			        // No row means the group was removed meanwhile, which is reported as an error
			        // instead of an update.
			        if (ds.getRowCount()==0)
			        	 throw  new Exception("已经被删除了");
			       
					    ds.setUpdateProperty("oa_mygroup","id","*","id");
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
    * Deletes a group only when no oa_myfriend row points to it; the count query's single cell
    * holds the member total.
    */
   public String Delete(String id){
	   DBF  dbf=DBF.getInstance();
	   User.getUserFromRequest(this);
	   Connection con=null;
	   if (id.equals("")) id="-1";
	   try{	 
		   con=dbf.getConnection();
		   id=sqlInt(id);
		   DataStore_2  ds=DataStoreFactory.newDataStore(con,"select  count(id)    from oa_myfriend   where group_id="+id);
		 	 ds.retrieve();
		 	 if (ds.getInt(0,0)>0)	 			 					 	  
		 		  throw  new Exception("该分组下已经存在联系人，不允许删除."); 	 
		 
		   
		 	 FF.SafeExecute(con,"delete from oa_mygroup   where id="+id);  
		 		  
		  String ret="<ok>true</ok>";
		  return  ret;
		 	 			 					 	     	   
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
   /**
    * Lists the group's members with script mode on.
    */
   public String GetPrivateGroupUserList(String groupid){
	   User user=User.getUserFromRequest(this);
	   return GetPrivateGroupUserList(request(), user, groupid, true);
	   
   }
   
   public String GetPrivateGroupUserList(String groupid,String scriptMode){
	   User user=User.getUserFromRequest(this);
	   // Only the exact text true turns script mode on; any other value, including True, turns it
	   // off.
	   return GetPrivateGroupUserList(request(), user, groupid, scriptMode.equals("true"));
	   
   }
   
   /**
    * Joins news_user to oa_myfriend on the group to get each member's id, name and display name,
    * then hands the rows with the column order showname, name, id to BillUtil.BuildDataScript. The
    * script is passed through Escape.escape before it is wrapped in the script tag.
    */
   public static String  GetPrivateGroupUserList(HttpServletRequest req ,User  user,String groupid ,boolean scriptMode){
	   DBF  dbf=DBF.getInstance();
	   Connection con=null;
	   try{
		   con=dbf.getConnection();   
		   groupid=sqlInt(groupid);
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  a.id ,  a.name , a.showname  from news_user a ,  oa_myfriend  b  where  b.group_id="+groupid+ " and a.id=b.user_id ");
		   ds.retrieve();
		   ArrayList columnNameList=new ArrayList();
		   columnNameList.add("showname");
		   columnNameList.add("name");
		   columnNameList.add("id");
		   
		   String dataScript=BillUtil.BuildDataScript(req, user.getUnit() ,ds, "mygrid",null, columnNameList ,scriptMode);
		   dataScript=Escape.escape(dataScript);
		   String ret="<ok>true</ok><script>"+dataScript+"</script>";
		   
		   return ret;
		   
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>"; 
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
   
   /**
    * Turns a space-separated list of user names into grid rows. The query below is never
    * retrieved, so the rows are only those added in the loop, with ids and display names from
    * User.UserName2ID and User.UserName2ShowName.
    */
   public String buildUserList(String userList){
	   DBF  dbf=DBF.getInstance();
	   User user=User.getUserFromRequest(this);
	   Connection con=null;
	   try{
		   con=dbf.getConnection();   
		   DataStore_2  ds=DataStoreFactory.newDataStore(con,"select  id ,   name ,  showname  from news_user  ");
		   String sendto ;
		   sendto=userList;
		   // This lets both kinds of space separate names.
		   sendto=sendto.replaceAll("\u3000"," "); //full-width space
		   StringTokenizer stk=new StringTokenizer(sendto," ");		
		   while(stk.hasMoreElements()){
			   
       			   String name=(String)stk.nextElement();
       			   name=name.trim();
       			   if (name.equals("")) continue;
       			   // Text from the first [ on is dropped: alice[Sales] gives alice, and in alice
       			   // [Sales] the second token cuts to empty and is skipped.
       			   int p=name.indexOf("[");
       			   if (p>=0){
       				  name=name.substring(0,p).trim();
       			   }
       			   if (name.equals("")) continue;
       			   int toid=User.UserName2ID(name);       			    
       			    
    			    String showName= User.UserName2ShowName(name);
    			    int row =ds.insertRow(9999);
    			    ds.setValue(row,"id", toid);
    			    ds.setValue(row,"name", name);
    			    ds.setValue(row,"showname", showName);
    			    
		   }
		   
		   ArrayList columnNameList=new ArrayList();
		   columnNameList.add("showname");
		   columnNameList.add("name");
		   columnNameList.add("id");
		   
		   String dataScript=BillUtil.BuildDataScript(request(), user.getUnit() ,ds, "mygrid", null, columnNameList ,true);
		   dataScript=Escape.escape(dataScript);
		   String ret="<ok>true</ok><script>"+dataScript+"</script>";		   
		   return ret;	   
		   
	   }catch(Exception e){
		   return "<ok>false</ok><error>"+e.getMessage()+"</error>";
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }

   /**
    * Replaces the member list of a group with the comma-separated user ids, creating the group
    * first when groupid is 0.
    */
   public String  setPrivateGroupUserList(String groupid ,String groupname ,String ids){
	   DBF  dbf=DBF.getInstance();
	   User user=User.getUserFromRequest(this);
	   Connection con=null;
	   try{ 
		   con=dbf.getConnection();
		   // A new top-level group is made through AddSubGroup. Its reply is parsed, a false ok
		   // becomes an exception, and the id tag becomes the group id.
		   if (FF.String2Int(groupid)==0){
			   String  ret1=AddSubGroup("0", groupname);
			   ZDataParser zdp= new ZDataParser(ret1);
			   if (zdp.get("ok","true").equals("false")){
				  throw new  Exception(zdp.get("error","")); 
			   }
			   groupid=zdp.get("id","0");
		   }
		   
		   groupid=sqlInt(groupid);
		   DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_myfriend  where group_id="+groupid);
		   ds.retrieve();			   			   
		   ds.setUpdateProperty( "oa_myfriend","id","*|~id","id");
		   // Every current member row is marked for deletion from the last index down, and the
		   // deletes and the inserts below are written together by one update.
		   for (int i=ds.getRowCount()-1;i>=0;i--)
			   ds.deleteRow(i);
		   
		   
		   StringTokenizer stk=new StringTokenizer(ids,",");
		   while(stk.hasMoreElements()){
			   String user_id=((String)stk.nextToken()).trim();
			   if (user_id.equals("")) continue;
			   user_id=sqlInt(user_id);
			   // An id already added is skipped, so "5, 7,5,," gives rows for 5 and 7 only. Blank
			   // entries are skipped, and a non-numeric id ends the call with an error.
			   if (ds.find(" user_id=="+user_id,0,99999)>=0) continue;
			    int row=ds.insertRow(0);
			    ds.setValue(row,"group_id",groupid);
			    ds.setValue(row,"user_id",user_id);
			    ds.setValue(row,"displayorder",99.0);    				    			    
		   }
		   if(!ds.update(true)){		    	 
			   throw new Exception(ds.getError().getMessage());		    	 
		   }
		   
		   // When the list produced no members, the group itself is removed, limited to groups
		   // owned by this user.
		   if (ds.getRowCount()==0)
		    	FF.SafeExecute(con, " delete from oa_mygroup where userid="+user.getId()+"  and  id="+groupid);
		   String ret="<ok>true</ok><id>"+groupid+"</id><name>"+groupname+"</name>";
		   return ret;
		   
	   }catch(Exception e){
		    return "<ok>false</ok><error>"+e.getMessage()+"</error>";	    	
	   }finally{
		   dbf.ReleaseConnection(con);
	   }
   }
   
}
