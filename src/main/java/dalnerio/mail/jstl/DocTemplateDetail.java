/*
 * Lists the templates of one class for a detail page. It reads the class id from the request and
 * resolves the class's slash path through DocTemplateClassInfo.GetPath. It then turns the matching
 * template names and ids into a script string, along with a row count.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class DocTemplateDetail
{
 private User user;
 private HttpServletRequest request;

 public int class_id;
 public String classPath;
 public HashMap docInfo;
 public String userListTextFile;
 public String dataScript = "";

 public int RowCount;

 public DocTemplateDetail(HttpServletRequest req)
 {
  request = req;

  user = User.getUserFromRequest(req);

  // A missing id means class 0, whose path is /.
  class_id = FF.GetIntFromRequest(req , "id" , 0);


  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();

   classPath = DocTemplateClassInfo.GetPath(class_id , con);

   DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , id    from  oa_document_template where class_id="+String.valueOf(class_id));
   ds.retrieve();

   // RowCount and the script both come from the same retrieved rows.
   RowCount = ds.getRowCount();
   
   dataScript = FF.BuildDataScript(ds);
  }
  catch (Exception e)
  {
  }
  finally
  {
   dbf.ReleaseConnection(con);
  }
 }


}
