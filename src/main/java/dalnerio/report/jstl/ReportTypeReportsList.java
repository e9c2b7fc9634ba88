/*
 * Reads a type id from the request and resolves its path with ReportConfigInfo.GetPath. It then
 * turns the name and id of every report with that typeid into script through FF.BuildDataScript,
 * with RowCount giving the number of rows. The connection is released in finally.
 */
package dalnerio.report.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ReportTypeReportsList 
{
  private User          user;
  private HttpServletRequest  request;
  
  public  int     			class_id;				//目录ID
  public  HashMap     	    docInfo;
  public  String        	classPath ;			    //目录路径
  public  String        	userListTextFile;
  public  String            dataScript = "";
  public  int               RowCount;
 
  public ReportTypeReportsList(HttpServletRequest req) 
  {
    request        = req;
    user           = User.getUserFromRequest(request);
    
    // A missing id defaults to 0, which gives the path "/" and lists reports whose typeid is 0.
    class_id       = FF.GetIntFromRequest(request,"id",0);
    
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
      
        /* 读取路径 */
        classPath = ReportConfigInfo.GetPath(class_id ,con);
        
         /* 报表列表脚本 */
         DataStore_2 ds = DataStoreFactory.newDataStore(con ,
            "select  name , id    from  oa_report  where typeid=" 
                  +String.valueOf(class_id));
         
          ds.retrieve();
          // RowCount is set before the script is built, so it can hold a value even when
          // BuildDataScript fails.
          this.RowCount=ds.getRowCount();
          
         // dataScript starts as "", so it stays empty if anything fails before this line.
         dataScript = FF.BuildDataScript(ds);
       
      return;
      
    }catch(Exception ex){
      // Errors return quietly, and classPath or dataScript may be left unset or empty.
      return ;
    }finally{
      dbf.ReleaseConnection(con);
    } 
  }

  
}
