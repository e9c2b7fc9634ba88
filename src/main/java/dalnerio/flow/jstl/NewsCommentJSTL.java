/*
 * Loads one comment from news_critique that matches both the request's id and newsid, escapes its
 * content, and exposes the row as Info. When nothing matches, a blank row with id 0 is added so
 * that Info still exists.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class NewsCommentJSTL
{
        //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;
    public HashMap Info;
    public int ID;
    public int NewsID;

    public NewsCommentJSTL(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);

       DBF dbf = DBF.getInstance();
       Connection con = null;
        try
        {
            con = dbf.getConnection();

             // Both values default to 0 when absent. A zero id normally finds no row and leads to
             // the blank comment below.
             ID= FF.GetIntFromRequest(req,"id",0);
             NewsID = FF.GetIntFromRequest(req,"newsid",0);
             // Both conditions must hold, so an id that belongs to another news item yields the
             // blank row, not that comment.
             DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from news_critique "
                    + "  where news_id=" + NewsID
                    + "  and id=" + String.valueOf(ID)
            );
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);
                ds.setValue(0, "id", 0.0);
            }
            String content = ds.getString(0, "content");
            // The escaped text replaces the stored content in the row, so Info carries only the
            // Escape.escape form.
            content = Escape.escape(content);
            ds.setValue(0, "content", content);
            Info = (HashMap)ds.getData().get(0);

        }
        catch(Exception e)
        {
        }
        finally
        {
           dbf.ReleaseConnection(con);
        }


    }
}
