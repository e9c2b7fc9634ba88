/*
 * Collects the tasks of one category for a list page: the category's path, the row count, and a
 * data script of the task names and ids built by FF.BuildDataScript. The category comes from the
 * request parameter id, with 0 as the default. Any exception is swallowed and the connection is
 * released in finally, so fields not reached keep their initial values.
 */
package dalnerio.task.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class TaskTypeTasksList
{
    private User user;
    private HttpServletRequest request;
    public int class_id;
    public HashMap docInfo;
    public String classPath;
    public String userListTextFile;
    /**
     * Stays "" if any step throws before the script is built.
     */
    public String dataScript = "";
    public int RowCount ;
    public TaskTypeTasksList(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);
        class_id = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            classPath = TaskConfigInfo.GetPath(class_id, con);
            DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  name , id    from  oa_task  where typeid=" + String.valueOf(class_id));
            ds.retrieve();
            this.RowCount=ds.getRowCount();
            // RowCount is set first, so a failure in BuildDataScript leaves a nonzero count next
            // to an empty dataScript.
            dataScript=FF.BuildDataScript(ds);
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
