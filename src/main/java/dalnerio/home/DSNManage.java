/*
 * Remote-scripting handlers that create, rename, re-describe and delete rows of the oa_dsn table.
 * Each returns ok true, or ok false with the error message. Each takes a pooled connection and
 * builds SQL with quoted values. The finally block releases the connection on every path,
 * including the early return from the catch.
 */
package dalnerio.home;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class DSNManage extends RemoteScripting
{
private User user;

public DSNManage()
{

}

public void log(String msg){
}

//转义SQL字符串中的单引号
private static String sqlQuote(String s){
	// Doubling single quotes keeps a value like O'Neil as O''Neil inside a quoted SQL literal;
	// null passes through unchanged.
	return s==null?null:s.replace("'","''");
}


public String New(String name,String bz){
	String ret="";
	DBF dbf=DBF.getInstance();
	Connection con=null;

	user=User.getUserFromRequest(this);
	try{			
		con=dbf.getConnection();
		// A null name throws here and is reported through the catch as ok false.
		name=name.trim();
		//保证唯一性
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from oa_dsn  where  name='"+sqlQuote(name)+"'");
		ds.retrieve();
		if (ds.getRowCount()==1)throw new Exception("该数据源已经存在。");
		
		//开始新建
		ds.setSelect("select * from oa_dsn");
		// The store is set to write back to oa_dsn keyed on id before the new row is inserted with
		// a fresh GUID.
		ds.setUpdateProperty("oa_dsn","id","*","id");

		ds.insertRow(0);
		ds.setValue(0,"name",name);
		ds.setValue(0,"bz",bz);
		ds.setValue(0,"id",DataStoreFactory.newGUID());
		if (!ds.update(true))throw new Exception(ds.getError().getMessage());
		 
		
	}catch(Exception e){	
		ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
		return ret;

		
	}finally{
		dbf.ReleaseConnection(con);
	}
	ret= "<ok>true</ok>";
	return ret;
}


public String Rename(String id,String name){
	String ret="";
	DBF dbf=DBF.getInstance();
	Connection con=null;

	user=User.getUserFromRequest(this);
	try{			
		con=dbf.getConnection();
		name=name.trim();
		//保证唯一性
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from oa_dsn where     id<> '"+sqlQuote(id)+"'  and name='"+sqlQuote(name)+"'");
		ds.retrieve();
		if (ds.getRowCount()==1)throw new Exception("该名称的数据源已经存在。");
		
		ds.setSelect("select * from oa_dsn");
		ds.setUpdateProperty("oa_dsn","id","*","id");

		// The same store is reused: its select now reads all columns and is filtered to the single
		// row with this id.
		ds.retrieve("id ='"+sqlQuote(id)+"'");
		if (ds.getRowCount()!=1)throw new Exception("该数据源已经不存在。");
		ds.setValue(0,"name",name);
		if (!ds.update(true))throw new Exception(ds.getError().getMessage());
		 
		
	}catch(Exception e){	
		ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
		return ret;

		
	}finally{
		dbf.ReleaseConnection(con);
	}
	ret= "<ok>true</ok>";
	return ret;
}

public String RenameBZ(String id ,String bz){
	String ret="";
	DBF dbf=DBF.getInstance();
	Connection con=null;

	user=User.getUserFromRequest(this);
	try{			
		con=dbf.getConnection();
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_dsn");

		ds.setSelect("select * from oa_dsn");
		ds.setUpdateProperty("oa_dsn","id","*","id");

		// An unknown id yields zero rows and a 'no longer exists' error instead of an update.
		ds.retrieve("id ='"+sqlQuote(id)+"'");
		if (ds.getRowCount()!=1)throw new Exception("该数据源已经不存在。");
		ds.setValue(0,"bz",bz);
		
		if (!ds.update(true))throw new Exception(ds.getError().getMessage());
		 
		
	}catch(Exception e){	
		ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
		return ret;
		
	}finally{
		dbf.ReleaseConnection(con);
	}
	ret= "<ok>true</ok>";
	return ret;
}


public String Delete(String id){
	
	String ret="";
	DBF dbf=DBF.getInstance();
	Connection con=null;
	user=User.getUserFromRequest(this);
	try{			
		con=dbf.getConnection();
		//删除该数据源
		FF.SafeExecute(con," delete  from oa_dsn  where id='"+sqlQuote(id)+"'");

		
	}catch(Exception e){	
		ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
		return ret;
		
	}finally{
		dbf.ReleaseConnection(con);
	}
	ret= "<ok>true</ok>";
	return ret;
}

}
