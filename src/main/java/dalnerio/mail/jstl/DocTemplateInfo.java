/*
 * Loads one document template by the request's id for a view page. It also builds the slash path
 * of the template's class and the option list of all public classes (owner 0, none excluded).
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class DocTemplateInfo
{
 private User user;
 private HttpServletRequest request;

 public int ID;

 public HashMap Info;
 public String groupPath;
 public String groupTreeHTML;

 public DocTemplateInfo(HttpServletRequest req)
 {
  request = req;

  user = User.getUserFromRequest(req);

  ID = FF.GetIntFromRequest(req , "id" , 0);

  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();

   DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_document_template  where    id=" + ID);
   ds.retrieve();

   // No placeholder row is inserted here, so this relies on the id naming an existing template.
   // The class path comes from that row's class_id.
   ArrayList ret = ds.getData();
   this.Info = (HashMap) ret.get(0);

   int groupID=ds.getInt(0,"class_id");
   this.groupPath = DocTemplateClassInfo.GetPath(groupID , con);
   this.groupTreeHTML = DocTemplateClassInfo.BuildGroupTreeHTML(-1,con,"0");
   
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
