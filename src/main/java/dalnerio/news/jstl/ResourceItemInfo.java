/*
 * Loads the oa_resource row named by the request's "id" for an edit page, together with the name
 * of the class named by "pid". When no row has that id, a blank row is inserted with pid and
 * no=9999 as defaults for a new item. The first row's map is exposed as Info. Any exception is
 * swallowed, so Info stays null when loading fails.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ResourceItemInfo {

  private User user;
  private HttpServletRequest request;

  public int ID;//资源ID
  public int pID;//类ID
  public String name;
  public String className="";

  /**
   * Column-to-value map of the single loaded or defaulted row, taken as element 0 of getData().
   */
  public HashMap Info;

  

  public ResourceItemInfo(HttpServletRequest req) {

    this.request=req; 
    this.user=User.getUserFromRequest( req  );
    
    this.ID=FF.GetIntFromRequest(req,"id",0);
    this.pID=FF.GetIntFromRequest(req,"pid",0);

  DBF dbf = DBF.getInstance();Connection con = null;
  try {
    con = dbf.getConnection();
    DataStore_2 tds=DataStoreFactory.newDataStore(con,"select  name   from oa_resource  where    id=" + pID);tds.retrieve();
    // Read from row 0 without a row-count check.
    className=tds.getString(0, "name");
    tds=null;

     DataStore_2 ds = DataStoreFactory.newDataStore(con,"select *  from oa_resource  where    id=" + ID );ds.retrieve();

     // No row for the id, which includes the default id 0, so a new entry is prepared under class
     // pID with no 9999.
     if(ds.getRowCount()==0) {
       ds.insertRow(0);
       ds.setValue(0,"pid", pID);
       ds.setValue(0,"no", 9999.0);
     }


     ArrayList ret=ds.getData();
     this.Info=(HashMap)ret.get(0); 
    
    
  } catch(Exception e) {
  }finally{
    dbf.ReleaseConnection(con);
  }


  
  }
 

}
