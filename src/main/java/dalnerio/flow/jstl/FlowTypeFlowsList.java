/*
 * Lists the flows filed directly under the category named by the request's id, for a data grid on
 * a page. It gets the category's path from FlowConfigInfo.GetPath and reads name and id from
 * oa_flow for that typeid. FF.BuildDataScript turns the rows into a script string. If any step
 * throws, fields set before the failure keep their values, and the rest stay at their defaults (""
 * for dataScript, 0 for RowCount).
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowTypeFlowsList
{

    //当前用户
    private User user;
    private javax.servlet.http.HttpServletRequest request;

    //文件分类ID
    public int class_id;

    //分类的详细信息，进一步处理由JSP完成
    public HashMap docInfo;

    //当前分类所隶属的目录
    public String classPath;


    public String userListTextFile;

    //页面上的DataGrid的数据
    public String dataScript = "";
    public int RowCount;
    public FlowTypeFlowsList(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);
        // A missing id gives 0, so the flows with typeid 0 are listed.
        class_id= FF.GetIntFromRequest(req,"id",0);

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            classPath = FlowConfigInfo.GetPath(class_id,con);
            DataStore_2 ds = DataStoreFactory.newDataStore(con
                   ,"select  name , id    from  oa_flow  where typeid="+String.valueOf(class_id));
            ds.retrieve();
            // RowCount is set before the script is built, so a failure inside BuildDataScript
            // leaves a non-zero count with dataScript still "".
            RowCount = ds.getRowCount();
            dataScript = FF.BuildDataScript(ds);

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
