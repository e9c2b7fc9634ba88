/*
 * Builds a table that counts each user's log entries per log class over a date range, for the
 * current user and their underlings. The constructor reads the classes and writes a header row. It
 * then runs the grouped count once per user, fills that user's row, and adds into a totals row
 * appended last. Every row has LC+2 cells: label at 0, classes at 1..LC, subtotal at LC+1.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MylogReport {
  private User user;
  private HttpServletRequest request;

  /**
   * Report rows: the header, one row per user, then totals; user cells are Strings, while total
   * cells are Integers.
   */
  public ArrayList info = new ArrayList();

  public String classHTML;

  public ArrayList reports = new ArrayList();
  public String rq1;
  public String rq2;
  
  public MylogReport(HttpServletRequest req){
    request=req;
    user=User.getUserFromRequest(req);
    
    FF.GetIntFromRequest(req, "id", 0);
    
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
      String sql;
      DataStore_2 ds , ds1, dsUser;
      
      sql ="select * from oa_mylog_class";
      ds1 = DataStoreFactory.newDataStore(con,sql);
      ds1.retrieve();
      
      ArrayList list = new ArrayList();
      String h;
      h="姓名";
      list.add(h);
      // built-in classes that are not stored in oa_mylog_class
      int row = ds1.insertRow(0);
      ds1.setValue(row, "id", 0.0);
      ds1.setValue(row, "name", "自由日志");
      
      row = ds1.insertRow(1);
      ds1.setValue(row, "id", -1.0);
      ds1.setValue(row, "name", "学习心得");
      
      // Includes the two built-ins, so three stored classes give LC 5 and rows of 7 cells.
      int LC = ds1.getRowCount();
      for(int i=0;i<LC;i++){
        h=ds1.getString(i,"name");
        list.add(h);
      }
      h="小计";
      list.add(h);
      info.add(list);
      
      String now = FF.Get_yyyyMMdd_Date(new Date());
      rq1 = FF.GetStringFromRequest(req, "rq1",now);
      rq2 = FF.GetStringFromRequest(req, "rq2",now);

      // Appending 23:59:59 makes the whole rq2 day count; the doubled quotes keep the values
      // inside the SQL literals.
      sql= " select     class_id  ,  count(*)   as cc  from  oa_mylog   where       rq>='"+String.valueOf(rq1).replace("'", "''")+"'  and rq<='"+String.valueOf(rq2).replace("'", "''")+" 23:59:59'   "+
          "   group by  class_id  ";

      list = new ArrayList();
      h="合计";
      list.add(h);
      for(int i=0;i<LC+1;i++){
        list.add(new Integer(0));
      }
      
      ds = DataStoreFactory.newDataStore(con,sql);
      
      sql = "select id , showname from news_user where id in  "+
          " ( "+user.getId()+User.getAllunderlingID(con,user.getId())+") order by showname asc";
      dsUser = DataStoreFactory.newDataStore(con,sql); 
      dsUser.retrieve();
      for(int i=0;i<dsUser.getRowCount();i++){
        int userid = dsUser.getInt(i,"id");
        String showname = dsUser.getString(i,"showname");
        ArrayList alist = new ArrayList();
        alist.add(showname);
        for(int k=0;k<LC+1;k++){
          alist.add("");}
        // Re-runs the grouped count with a user_id condition, giving this user's entries per
        // class_id.
        ds.retrieve(" user_id="+userid);
        int totalc=0;
        for(int j=0;j<ds.getRowCount();j++){
          int class_id = ds.getInt(j,"class_id");
          int cc = ds.getInt(j,"cc");
          totalc += cc;
          // The class's ds1 row plus one is its column, so built-in id 0 at row 0 fills column 1.
          int k = ds1.find(" id=="+class_id,0,9999 );
          alist.set(k+1, String.valueOf(cc));
          
          list.set(k+1, new Integer(((Integer)list.get(k+1)).intValue()+cc));
        }
        // A user without entries keeps an empty subtotal, while the totals row still adds zero.
        if(totalc>0) alist.set(LC+1  , String.valueOf(totalc));
        list.set(LC+1, new Integer(((Integer)list.get(LC+1)).intValue()+totalc));
        info.add(alist);
      }
      info.add(list);
    }
    catch (Exception e){
    }
    finally{
      dbf.ReleaseConnection(con);
    }
  }

  
}
