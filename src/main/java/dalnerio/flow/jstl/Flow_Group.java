/*
 * Builds a dTree script of the unit's shared groups (oa_mygroup rows with userid 0), each with a
 * checkbox named depart_ plus the group id, for choosing which groups a flow is linked to. The
 * constructor first loads the flow's oa_flow_executor rows. The recursive builder then ticks every
 * box whose group id appears among them. The flow name comes from FlowUtil.getFlowName. GroupHTML
 * stays "" if anything throws.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class Flow_Group
{
    private User user;
    private HttpServletRequest request;

    //生成dTree的树型Javascript的HTML字符串
    public String GroupHTML = "";
    
    public int FlowID;
    public String FlowName;

    /**
     * Must be filled before BuildGroupHTML runs, since every node looks itself up here to decide
     * whether its box starts checked.
     */
    private DataStore_2 flowGroupDS;    //该流程已关联的部门

    public Flow_Group(HttpServletRequest req)
    {
        request = req;
        user = User.getUserFromRequest(req);
        FlowID = FF.GetIntFromRequest(req,"id",0);

    
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            flowGroupDS = DataStoreFactory.newDataStore(con,
                   "select * from oa_flow_executor "
                   +" where flowid="+String.valueOf(FlowID)
                   );
            flowGroupDS.retrieve();

             FlowName = FlowUtil.getFlowName(con,FlowID);

            GroupHTML = BuildGroupHTML(con);

        }
        catch(Exception e)
        {
        }
        finally
        {
           dbf.ReleaseConnection(con);
        }

    }



     private String BuildGroupHTML(Connection con )
     {
         StringBuffer html = new StringBuffer(1024);
         html.append("d = new dTree('d','tree/');\n");
         // The root node carries no link or checkbox, only its label.
         html.append("d.add('root',-1,'" + "根目录"+ "' );\n");
         BuildGroupHTML(html, 0,"root" , con  );
         html.append("document.write(d);\n");
         return html.toString();
     }

     /**
      * Appends each group under pid, ordered by no, and recurses into its subgroups before the
      * next sibling, so the script lists groups depth-first.
      */
     public void BuildGroupHTML(StringBuffer html, int pid, String pnode
            , Connection con )
     {
           DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mygroup  where  unit="+user.getUnit()
                   +" and userid=0 "
                   +" and  pid="+ String.valueOf(pid)+"  order by no");

            ds.retrieve();
            for(int i=0;i<ds.getRowCount();i++)
            {
                int id = ds.getInt(i,"id");
                String node = "item_"+String.valueOf(id);

                // Example: if an executor row has groupid 12, the search finds it (fr >= 0), and
                // group 12's checkbox gets " checked ".
                int fr =flowGroupDS.find(" groupid ==" +String.valueOf(id) ,0,99999);
                String checked = fr >=0 ? " checked " : "";
                String t = "<input  type=\"checkbox\""
                + "  id=\"depart_"+String.valueOf(id)+"\""
                + "   name=\"depart_"+String.valueOf(id)+"\""
                + "  " + checked + " >";//如果原来选中 ，就缺省选中

               // The checkbox markup is placed inside the node text just before the group name, so
               // dTree shows it next to the label.
               html.append("d.add('").append(node).append("','").append(pnode).append("','").append(t).append  ( ds.getString(i,"name")  ).append("' )     ;\n");
               BuildGroupHTML(html,id,node, con );   //加入子节点
           }
     }

}
