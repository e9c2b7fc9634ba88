/*
 * Reads every row of the oa_dsn table, either into a public list for the page or into an HTML
 * select element. The select starts with a 'default' option for the local database. It then has
 * one option per named oa_dsn row and one per Proxool connection-pool alias.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.logicalcobwebs.proxool.ProxoolFacade;

import dalnerio.DBF;
import dalnerio.User;

public class DSNList
{
private User user;
private HttpServletRequest request;
public ArrayList dsnList;

public DSNList(HttpServletRequest req)
{
	request=req;
	user=User.getUserFromRequest(req);
	DBF dbf=DBF.getInstance();
	Connection con=null;

	try{
		con=dbf.getConnection();
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_dsn   ");
		ds.retrieve();
		// dsnList stays null if getting the connection or running the query throws, since the
		// catch does nothing.
		dsnList=ds.getData();
		
		
	}catch(Exception e){	
		
		

		
	}finally{
		dbf.ReleaseConnection(con);
	}
}

public static String DSNHTML (Connection con,String tagName )
{
	StringBuffer sb=new StringBuffer(1024);
    	DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_dsn   ");
    	ds.retrieve();
    	sb.append(" <select  class=textbox  id='"+tagName+"'   name='"+tagName+"'    style='font-size:12px' >");
    sb.append("<option value='default'    >本数据库</option>");
    	for(int  i=0;i<ds.getRowCount();i++){
    	    	String name=ds.getString(i,"name");
    		// Rows with an empty name get no option.
    		if(name.equals(""))continue;
    	    	String bz=ds.getString(i,"bz");	    		     
    		sb.append("<option value='"+name+"'    >[ "+name+" ] "+bz +"</option>");
    	
        }
        //加入本地别名数据源
        String[] aliases=ProxoolFacade.getAliases();
        boolean exists=false;
        for(int  i=0;i<aliases.length;i++){
    	    	sb.append("<option value='"+aliases[i]+"'    >[ "+aliases[i]+" ] </option>");
    	  
        }
    		
	sb.append("</select> ");
		
	return sb.toString();
	

		
}

public static String DSNHTML (String tagName )
{
	DBF dbf=DBF.getInstance();
	Connection con=null;
	try{
		con=dbf.getConnection();
	    	// The finally block still releases the connection after the markup is returned. Any
	    	// exception yields an empty string instead of markup.
	    	return	 DSNHTML(con,tagName);
	

	}catch(Exception e){
		return "";
	}finally{
		dbf.ReleaseConnection(con);
	}

}
}
