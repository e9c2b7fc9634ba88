/*
 * Servlet that recomputes the first-letter index columns for every row of news_user and then sends
 * the browser back to the user list page. GET and POST are handled the same way.
 */
package dalnerio;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class RebuildNameIndex extends HttpServlet
{

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException
   {
      doPost(req, res);
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException
   {
      req.setCharacterEncoding("UTF-8");
      DBF dbf;
      Connection con = null;
      dbf = DBF.getInstance();
      try
      {
         con = dbf.getConnection();
         DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  * from news_user");
         ds.setUpdateProperty("news_user", "id", "*|~id", "id");
         ds.retrieve();
         // For each row, FF.GetFirstPY turns name into name_firstchar and showname into
         // showname_firstchar. All changes go out in the single update after the loop.
         for(int i=0;i<ds.getRowCount();i++)
         {
            String s=ds.getString(i, "name");
            s=FF.GetFirstPY(s);
            ds.setValue(i, "name_firstchar", s);
            s=ds.getString(i, "showname");
            s=FF.GetFirstPY(s);
            ds.setValue(i, "showname_firstchar", s);
         }
         ds.update(true);
      }
      catch (Exception ex)
      {
         // errors are ignored; the user is redirected back to the list anyway
      }
      finally
      {
         dbf.ReleaseConnection(con);
         // The redirect sits in finally, so it is sent whether or not the rebuild succeeded.
         res.sendRedirect("../system_user.jsp");
      }
   }

}
