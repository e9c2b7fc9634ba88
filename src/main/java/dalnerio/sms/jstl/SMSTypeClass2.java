/*
 * Builds dTree JavaScript that shows SMS categories from oa_smstype as folders and services from
 * oa_sms_service as leaves. The constructor borrows a DBF connection, has BuildTreeHTML write the
 * root node and recurse from pid 0, stores the script in TreeHTML and releases the connection in
 * finally. Any exception is swallowed, which leaves TreeHTML null.
 */
package dalnerio.sms.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class SMSTypeClass2
{
    private User user;
    private HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc;
    public String TreeHTML;
    /**
     * Parent id of the top-level categories; it matches the root node's own link, which uses id=0.
     */
    int root=0;
    public SMSTypeClass2(HttpServletRequest req , String url)
    {
        this.request=req;
        this.user=User.getUserFromRequest(req);
        iframeSrc=url;
        DBF dbf= DBF.getInstance ();
        Connection con= null;
        try
        {
            con= dbf.getConnection();
            TreeHTML=BuildTreeHTML( con );
        }
        catch ( Exception ex )  {   return;}
        finally
        {
            dbf.ReleaseConnection(con);
        }

    }



    private String BuildTreeHTML( Connection con )
    {
        StringBuffer html= new StringBuffer(1024);
        // Every later line calls add on the variable d created here, and the last line writes d
        // into the page.
        html.append("d = new dTree('d','tree/');\n");
         html.append( "d.add('root',-1,'根目录','"+iframeSrc+"?id=0','','system_template' );\n" );

        BuildTreeHTML(html, root , "root",con );
        html.append("document.write(d);\n");
        return html.toString();
    }

    //无法处理循环指向的情况
    public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con )
    {
        String sql= "select * from oa_smstype   where  pid="+ String.valueOf( pid)+"  order by no";
        DataStore_2 ds= DataStoreFactory.newDataStore (con , sql);
        ds.retrieve(" unit="+ user.getUnit() );
        for ( int i=0; i<ds.getRowCount (); i++)
        {
            int id=ds.getInt(i, "id");
            // The prefixes keep category and service node ids apart: category 5 becomes item_5
            // while service 5 becomes sms_5.
            String node="item_"+  String.valueOf( id);
            html.append("d.add('"+node+"','"+ pnode+"','"+ ds.getString (i, "name")+"','"+ iframeSrc+"?id="+ String.valueOf(id)+"','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
            BuildTreeHTML(html, id, node , con);
            AddLeaf(html, id, node, con);
        }
        // Services whose typeid equals pid are appended after all subcategories, so for pid 0 they
        // hang directly under the root node.
        AddLeaf(html, pid, pnode, con);
    }

    private void AddLeaf( StringBuffer html ,int classid, String pnode, Connection con)
    {
        String sql="select  id , name  from oa_sms_service  where typeid="+ String.valueOf( classid)+"  order by displayorder  asc ";
        DataStore_2 ds= DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        for (int i = 0;i< ds.getRowCount(); i++)
        {
            int id = ds.getInt(i, "id");
            String node="sms_"+ String.valueOf( id);
            // Service leaves link to the fixed settings page, not to the URL given to the
            // constructor.
            html.append("d.add('"+ node+"','"+ pnode+"','"+ ds.getString(i, "name")+"','system_sms_service_set.jsp?id="+ String.valueOf(id)+"','','system_template' ,'image/bdmgr.gif' )     ;\n");
        }
    }


}
