/*
 * Loads one document template by the request's id for an edit page, or a blank row of type free
 * when no row matches. In the default mode it keeps an escaped copy of the stored content in
 * htmlSource. It then replaces content with a sanitized version before Info is taken from the row.
 * It also builds the class-selection options, either for the public classes or for the user's own.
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

public class DocTemplate
{
 private User user;
 private HttpServletRequest request;
 public HashMap Info;
 public int ID;
 public String groupTreeHTML;
 public String htmlSource = "";


 public DocTemplate(HttpServletRequest req)
 {
  request = req;
  user = User.getUserFromRequest(req);

  ID = FF.GetIntFromRequest(req, "id", -1);

  int sourceMode = FF.GetIntFromRequest(req, "sourceedit", 0);

  DBF dbf = DBF.getInstance();
  Connection con = null;

  try
  {
   con = dbf.getConnection();

   String sql = "select  *   from oa_document_template  where id=" + String.valueOf(ID);

   DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
   ds.retrieve();

   // An id with no row, such as the default -1, gets a fresh row, so Info is still filled.
   if (ds.getRowCount() == 0)
   {
    ds.insertRow(0);
    ds.setValue(0, "type_", "free");
   }

   if (sourceMode == 0)
   {
    String content = ds.getString(0, "content");
    //进行html字符串转换
    htmlSource = jun.db.util.Escape.escape(content);
    content = FF.SafeHTMLSource(req, content, false);
    ds.setValue(0, "content", content);

   }
   ArrayList ret = ds.getSafeData();
   Info = (HashMap) ret.get(0);

   String ownerID;
   String s=FF.GetStringFromRequest(req,"owner","public");
   // Any owner value other than public, compared without case, selects the user's own classes.
   if(s.equalsIgnoreCase("public"))
    ownerID="0";
   else
     ownerID=String.valueOf(user.getId());


   this.groupTreeHTML = DocTemplateClassInfo.BuildGroupTreeHTML(-1,con,ownerID);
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
