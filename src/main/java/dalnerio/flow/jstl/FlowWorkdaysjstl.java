/*
 * Gathers two lists for one work item (request id) in one flow (request flowid). Info and Count
 * hold the work's processing steps with node name, executor name and needed-days data, ordered by
 * commit date. Info2 and Count2 hold the flow's type_=2 nodes, overlaid with any needed-days
 * values recorded for this work. One DataStore serves both queries, so the first result must be
 * copied out before setSelect replaces its query.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowWorkdaysjstl
{

    private User user;
    private int UserID;
        private javax.servlet.http.HttpServletRequest request;
    public ArrayList Info;
    public ArrayList Info2;
    public int Count;
    public int Count2;
    public int ID;
    public int FlowID;
    public FlowWorkdaysjstl(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);
        UserID = user.getId();
        ID = FF.GetIntFromRequest(req,"id",-1);
        FlowID = FF.GetIntFromRequest(req,"flowid",-1);


        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            // The left joins keep a step even when its flow node or executor row no longer exists,
            // so the step still appears with empty names.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                     "select a.name  as  nodename"
                    +" , b.id , b.executorid, c.name as username  "
                    +",b.needdays , b.needdayslog  "//工作日志
                    +" from oa_mywork_process  b "
                    +" left join oa_flow_node a on(a.guid=b.nodeguid) "
                    //左连用户表看是否被删除(准备显示的时候不同)
                    +"  left join news_user c on ( c.id = b.executorid) "
                    +"  where workid="+String.valueOf(ID)
                    +"  order by b.commitdate"
                    );
            ds.retrieve();

            // Info and Count are taken here because setSelect and the second retrieve below
            // replace the rows held by ds.
            Info = ds.getSafeData();
            Count = ds.getRowCount();

            //随时联系日志
            ds.setSelect("select    name  nodename  , needdays, guid , ''  as  log  "
                +" from  oa_flow_node "
                +" where type_=2 and flowid="+FlowID);
            ds.retrieve();
            DataStore_2 ds2 = DataStoreFactory.newDataStore(con,"select  *  from  oa_mywork_needdays   where workid="+ID);
            ds2.retrieve();
            for(int i=0;i<ds.getRowCount();i++)
            {
                String guid  = ds.getString(i,"guid");
                // find searches rows 0 through 9999 of ds2 for the first record of this node. A
                // node without a record keeps the needdays from oa_flow_node and an empty log.
                int fr = ds2.find(" nodeguid==\""+guid+"\"",0,9999);
                if(fr>=0)
                {
                    ds.setValue(i,"needdays", ds2.getInt(fr,"needdays"));
                    ds.setValue(i,"log", ds2.getString(fr,"needdayslog"));
                }

            }

            Info2 = ds.getSafeData();
            Count2 = ds.getRowCount();

        }
        catch(Exception e)
        {
        }
        finally
        {
           dbf.ReleaseConnection(con);
        }


    }
   /**
    * The shared pattern renders a timestamp as year.month.day followed by hour:minute.
    */
   public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");

}
