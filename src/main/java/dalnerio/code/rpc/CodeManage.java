/*
 * Remote-scripting endpoints that manage code-table definitions in oa_code and their owners in
 * oa_code_owner. Each call takes a connection from DBF, returns it in finally, and reports through
 * an XML fragment. Success is "<ok>true</ok>" and failure is
 * "<ok>false</ok><error>message</error>", with the exception message inserted. Delete, AddOwner,
 * RemoveOwner and CreateTable run only for a user whose role is 1. CreateTable turns an existing
 * definition into a workbook template with a db.xml generated from template/treecode.xml.
 */
package dalnerio.code.rpc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.util.FF;

public  class CodeManage  extends   RemoteScripting 
{

private User user;

/**
 * Discards every message.
 */
public void log( String msg )
{
}



/**
 * Creates a definition with the trimmed name, the given type and the caller's unit, after checking
 * by name for an existing one.
 */
public  String   New( String  typeid  , String name )
{
String  ret="";

DBF dbf = DBF.getInstance();
Connection con = null;
user =   User.getUserFromRequest( this );

try
{
con = dbf.getConnection();
name = name.trim();
DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_code where name='" + name.replace("'", "''") +"'");
ds.retrieve();
if( ds.getRowCount() == 1 ) throw new Exception( "该代码已经存在。");

ds.setSelect("select * from oa_code");
ds.setUpdateProperty("oa_code", "id", "*|~id","id");
// The new row gets displayorder 99999 and is saved in a single update call; a failed update
// surfaces the data store's error message.
ds.insertRow( 0 );
ds.setValue(0, "name", name);
ds.setValue(0, "typeid", typeid);
ds.setValue(0, "displayorder" ,99999d);
ds.setValue(0 , "unit" ,  user.getUnit() );

boolean bOK = ds.update(true );
if(! bOK  ) {
throw new Exception( ds.getError().getMessage());
}

ret = "<ok>true</ok>";
}catch(Exception e )
{
ret = "<ok>false</ok><error>"+ e.getMessage() + "</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}



/**
 * Updates one definition from a parameter map. The name must be non-empty and contain no space,
 * and the table name must pass FF.isValidName.
 */
public  String   Edit(  HashMap  param  )
{
String ret = "";
DBF dbf = DBF.getInstance();
User.getUserFromRequest( this );
Connection con = null;

try
{
con = dbf.getConnection();
int id = getSafeInt(param, "id" );
String name = getSafeString(param ,  "name");
String tablename = getSafeString(param ,  "tablename");
if( name.equals( "") ) throw new Exception( "名称不能为空。");
if( name.indexOf(" ") >= 0  ) throw new Exception("名称不能有空格。");

if( ! FF.isValidName( tablename) )
{
 throw new Exception("表名称必须是由字母开头，并由字母，数字或下划线组成的字符串");
}

// The uniqueness check excludes the row being edited, so saving a definition under its own name
// succeeds.
DataStore_2 ds = DataStoreFactory.newDataStore(con,"select "+
" id "+
" from oa_code "+
" where "+
"    id<>" +id + " and "+
" name='"+ name.replace("'", "''") +"'");

ds.retrieve();
if( ds.getRowCount() > 0 ) throw new Exception("名称已经存在.");
ds.setSelect("select "+
" * "+
" from oa_code "+
" where "+
"id="+ id );
ds.retrieve();
if( ds.getRowCount() == 0 ) throw new Exception("已经被删除了");
ds.setUpdateProperty("oa_code", "id", "*","id");
// Every map key that matches a column of oa_code is written to the row; keys with no matching
// column are ignored.
Iterator it = param.keySet().iterator();
while( it.hasNext() )
{
String col = (String) it.next();
if( ds.col2Index(col) < 0 )  continue;
ds.setValue(0 , col , param.get(col) );
}

boolean bOK = ds.update(true );
if(! bOK  ) {
throw new Exception( ds.getError().getMessage());
}
ret = "<ok>true</ok>"+
"<id>"+ id +"</id>"+
"<name>"+name +"</name>";

}catch(Exception e)
{
ret = "<ok>false</ok><error>"+ e.getMessage() + "</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}




/**
 * Removes the definition and then its owner links. A non-numeric id makes parseInt throw, so
 * nothing is deleted.
 */
public  String   Delete(  String  id  )
{
String ret = "";
DBF dbf = DBF.getInstance();
Connection con = null;
user =   User.getUserFromRequest( this );
try
{
con = dbf.getConnection();
if( user.getRole()  !=1 ) throw new Exception("你无权操作");
int codeId = Integer.parseInt( id.trim() );
con.createStatement();
FF.SafeExecute(con, " delete  from oa_code  where id=" + codeId);
FF.SafeExecute(con, " delete  from oa_code_owner  where code_id=" + codeId);
ret = "<ok>true</ok>";
}catch(Exception e )
{
ret = "<ok>false</ok><error>"+ e.getMessage() + "</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}




/**
 * Stores a template id on an existing definition and fails when the row is gone.
 */
public  String   SetTemplate(  String  id  , String  templateID )
{
String ret = "";
DBF dbf = DBF.getInstance();
Connection con = null;
user =   User.getUserFromRequest( this );

try
{
con = dbf.getConnection();
int codeId = Integer.parseInt( id.trim() );
DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_code  ");
ds.retrieve("id=" + codeId );
ds.setUpdateProperty("oa_code", "id", "*","id");
int rc = ds.getRowCount();
if( rc  == 0) throw new Exception("该代码已经不存在。");
ds.setValue( 0 , "template_id" ,templateID );

boolean bOK = ds.update(true );
if(! bOK  ) {
throw new Exception( ds.getError().getMessage());
}

ret = "<ok>true</ok>";


}catch(Exception e )
{
ret = "<ok>false</ok><error>"+ e.getMessage() + "</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}



/**
 * Adds owner rows for each comma-separated user id. Blank tokens are skipped, and users already
 * linked to the code are left alone.
 */
public  String  AddOwner( String  codeID , String  userids) 
{
User user =   User.getUserFromRequest( this );
DBF dbf = DBF.getInstance();
Connection con = null;
String ret = "";

try
{
con = dbf.getConnection();
if( user.getRole()  !=1 ) throw new Exception("您无权操作");

DataStore_2 ds = DataStoreFactory.newDataStore(con,  "select * from oa_code_owner");
ds.setUpdateProperty("oa_code_owner", "id", "*|~id","id");
ds.retrieve(" code_id="+ Integer.parseInt( codeID.trim() ));

StringTokenizer stk = new StringTokenizer(userids , "," );
while( stk.hasMoreTokens() )
{
String t = stk.nextToken().trim();
if( t.equals("") ) continue;
int  p = ds.find(" user_id=="+ Integer.parseInt( t ) , 0,ds.getRowCount());
if( p >=0 ) continue ;
int row =ds.insertRow( 0 );
ds.setValue( row , "code_id" , codeID );
ds.setValue( row , "user_id" , t);
}

// Rows are saved in one update after all tokens are parsed, so a non-numeric user id throws before
// anything is written.
boolean bOK = ds.update(true);
if(! bOK  ) {
throw new Exception( ds.getError().getMessage());
}
ret = "<ok>true</ok>";
}catch(Exception e)
{
ret = "<ok>false</ok><error>"+ e.getMessage()+"</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}

return ret ;
}




/**
 * Turns "3, 5" into ",3,5" and an empty or null string into "". Every token must parse as an int
 * or NumberFormatException is thrown.
 */
private static String toIdList( String ids )
{
StringBuffer sb = new StringBuffer();
StringTokenizer stk = new StringTokenizer( ids == null ? "" : ids , "," );
while( stk.hasMoreTokens() )
{
String t = stk.nextToken().trim();
if( t.equals("") ) continue;
sb.append(",").append( Integer.parseInt( t ) );
}
return sb.toString();
}

public  String  RemoveOwner( String  codeID , String ids) 
{
User user =   User.getUserFromRequest( this );
DBF dbf = DBF.getInstance();
Connection con = null;
String ret = "";
try
{
con = dbf.getConnection();
if( user.getRole()  !=1 ) throw new Exception("您无权操作");
// The leading 0 keeps the IN list non-empty: no ids gives "in ( 0)" and "3,5" gives "in ( 0,3,5)".
FF.SafeExecute( con ,  "  delete from oa_code_owner  where code_id= "+ Integer.parseInt( codeID.trim() ) +"  and   id in  ( 0"+  toIdList( ids )  + ")");
ret = "<ok>true</ok>";
}catch(Exception e)
{
ret = "<ok>false</ok><error>"+ e.getMessage()+"</error>";
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}




public String CreateTable( String id )
{
String ret = "";
DBF dbf = DBF.getInstance();
Connection con = null;
user =   User.getUserFromRequest( this );
try
{
con = dbf.getConnection();
if( user.getRole()  !=1 ) throw new Exception("你无权操作");

DataStore_2 ds = DataStoreFactory.newDataStore( con ,"select  *  from oa_code   where     id="+ Integer.parseInt( id.trim() ));
ds.retrieve();
if( ds.getRowCount() !=1 ) throw new Exception("代码设置已经不存在.");
ds.setUpdateProperty( "oa_code", "id", "*","id");

int classid = ds.getInt(0 , "typeid");
String name = ds.getString( 0 , "name" );
String tablename = ds.getString( 0 , "tablename" ).trim();
if( ! FF.isValidName( tablename)  )
{
 throw new Exception("表名称必须是由字母开头，并由字母，数字或下划线组成的字符串");
}

// collect the code type names from this type up to the root
ArrayList  path =  new  ArrayList();
DataStore_2 tds = DataStoreFactory.newDataStore(con, "select  id , name , pid from  oa_codetype ");
// Walks pid links in oa_codetype until a non-positive id, so path lists type names from this type
// up to the root.
while( classid > 0 )
{
tds.retrieve("id="+ classid );
path.add(  tds.getString( 0 , "name" ));
classid = tds.getInt(0,"pid" );
}

// The collected type path determines the template type under which the new workbook is created.
int templateClassid = ImportZipFlow.buildTemplateTypePath(con , path , user.getUnit() );
 
int workbookid = ImportZipFlow.newWorkbookDefine( con , name ,  "" , templateClassid );
 
ds.setValue(0 ,"template_id" , workbookid );
boolean bOK = ds.update( true );
if(!  bOK )
{
throw new Exception( ds.getError().getMessage() );
}

String templatePath = LoadFlowFormConfig.getTemplatePath(user.getUnit() , workbookid + "","form");
FF.MkDirs(templatePath);
String dbxml = FF.ReadFile( FF.GetAppRootRealPath( request() ) +"/template/treecode.xml");
dbxml = dbxml.replaceAll("@1", tablename);
dbxml = dbxml.replaceAll("@2", name);
FF.SaveToFile( templatePath , "db.xml" ,dbxml );
ret = "<ok>true</ok>";
}catch(Exception e)
{
ret = "<ok>false</ok><error>"+ e.getMessage()  + "</error>" ;
}finally{
dbf.ReleaseConnection( con);
con = null;
}
return ret;
}

}
