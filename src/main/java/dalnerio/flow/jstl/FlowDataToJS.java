/*
 * Loads every flow definition together with its type name, ordered by flow type number and then
 * display order. It fills template_name and template_type from the document or workbook template
 * tables according to each flow's ttype. The rows are exposed as flowList; if anything fails
 * before the end, flowList stays null and the connection is still released.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowDataToJS {

 private  User user;
 private  HttpServletRequest request ;
 public   ArrayList  flowList;

 public FlowDataToJS(HttpServletRequest req  ){

    request = req;
    user    = User.getUserFromRequest(req);

    DBF dbf = DBF.getInstance();
    Connection con = null;
    try {
       con=dbf.getConnection();
       // template_name and template_type are selected as empty placeholders so the loop below can
       // fill them. The left join keeps flows that have no type.
       DataStore_2 ds = DataStoreFactory.newDataStore( con , "select  a.* ,   '' as template_name   ,  '' as  template_type , c.name  as  typename  from oa_flow a "
                                   + "    left join oa_flowtype  c on (a.typeid =c.id)     order by  c.no ,  a.displayorder");
       ds.retrieve();

       DataStore_2 dsDocTemplate = DataStoreFactory.newDataStore( con , "select   id, name from  oa_document_template ");
       dsDocTemplate.retrieve();
       DataStore_2 dsWorkBookTemplate = DataStoreFactory.newDataStore( con , "select   id, name from  oa_workbook_template ");
       dsWorkBookTemplate.retrieve();

       // A ttype of 1 looks up a document template and 2 a workbook template. A missing template
       // (find below 0) or any other ttype leaves both placeholders empty.
       for( int i=0;i<ds.getRowCount();i++){

         int ttype = ds.getInt(i,"ttype");
         int templateid = ds.getInt(i,   "template_id" );
         if( ttype ==1 ){   //文档
          // The expression " id==N" is searched across rows 0 to 999999, and the index of the
          // first matching row, or a negative value, is returned.
          int fr = dsDocTemplate.find(new StringBuilder().append(" id==").append(templateid).toString(),0,999999);
          if( fr>=0){
             ds.setValue(i, "template_name", dsDocTemplate.getString(fr,"name")  );
             ds.setValue(i, "template_type", dsDocTemplate.getString(fr,"type_")  );
          }
         }

         if( ttype ==2 ){   //数据表
          int fr = dsWorkBookTemplate.find(new StringBuilder().append(" id==").append(templateid).toString(),0,999999);
          if( fr>=0){
             ds.setValue(i, "template_name", dsWorkBookTemplate.getString(fr,"name")  );
             ds.setValue(i, "template_type", "database" );
          }
         }
       }
       
       flowList = ds.getData();

    }catch(Exception e){        }
    finally{
       dbf.ReleaseConnection(con);
    }
 }


}
