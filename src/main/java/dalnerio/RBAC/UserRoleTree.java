/*
 * Builds the JavaScript that draws a dTree of the roles in the current user's unit, with one
 * checkbox per role that is checked when the user named by the "userid" request parameter already
 * holds that role. The constructor loads that user's role ids into a map and, for group managers,
 * loads the manager's own role ids as a limit. It then calls the private builder, which writes the
 * tree header and footer around the recursive builder that walks oa_role by pid. The output is
 * stored in TreeHTML, which stays null if any step throws.
 */
package dalnerio.RBAC;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserRoleTree {
    private User user;
    private HttpServletRequest request;
    private String userGroupHTML="";
    private String iframeSrc;
    public String TreeHTML;
    /**
     * Parent id of top-level roles, where the recursion starts.
     */
    int root=0;
    
    public UserRoleTree(HttpServletRequest req){
        request = req;
        // A missing "userid" parameter gives 0, so the map then holds whatever rows match
        // userid=0.
        int userid = FF.GetIntFromRequest(req,"userid",0); 
        user = User.getUserFromRequest(req);
         DBF dbf = DBF.getInstance(); 
        Connection con = null;
        try{
            con = dbf.getConnection();

            // Keys are role ids as strings and the value is only a presence marker; the builder
            // tests containsKey(""+id).
            HashMap map=new HashMap();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_user_role");
            ds.retrieve(" userid="+userid);
            for(int i=0;i<ds.getRowCount();i++){
                map.put(ds.getString(i,"roleid"),"1");
            }
            ArrayList roleLimit=null;
            // A positive grouproot with a role other than 1 limits the assignable roles to the
            // current user's own roles, which are read with the same data store under a new
            // filter; otherwise roleLimit stays null and every role is offered.
            int grouproot = FF.String2Int(User.getUserInfo(user.getId(),"grouproot"));
            if(grouproot>0&&user.getRole()!=1){
                roleLimit=new ArrayList();
                ds.retrieve("userid="+user.getId());
                for(int i=0;i<ds.getRowCount();i++){
                    roleLimit.add(new Integer(ds.getInt(i,"roleid")));
                }
            }
            TreeHTML = this.BuildTreeHTML(con,map, user.getUnit(),roleLimit,user.getShowName());
        }catch(Exception e){
            // on failure the tree is left unset
        }finally{
             dbf.ReleaseConnection(con);
        }
    }

    private String BuildTreeHTML(Connection con,HashMap map, int unit,ArrayList roleLimit,String managerName) {

        StringBuffer html = new StringBuffer(1024);
        html.append("userRoleTree = new dTree('userRoleTree','tree/');\n");
        html.append("userRoleTree.add('root',-1,'角色树','','','' );\n");
        // The recursion starts at pid 0 and hangs top-level roles under the 'root' node added
        // above.
        BuildTreeHTML(html,unit, root, "root",con,map,roleLimit,managerName);
        html.append("document.write(userRoleTree);\n");
        html.append("userRoleTree.SelectNode('root');");
        html.append("userRoleTree.openAll();");
        return html.toString();
    }

    /**
     * Each call lists the unit's roles whose pid equals pid, ordered by no, and emits one add()
     * per role with pnode as parent. It then recurses with the role's id and "item_<id>", so every
     * child line follows its parent's line, depth first.
     */
    public void BuildTreeHTML(StringBuffer html,int unit, int pid, String pnode,Connection con,HashMap map,ArrayList roleLimit,String managerName){

        String sql = "select * from oa_role   where  pid=" + String.valueOf(pid) + "  order by no";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve(" unit="+unit);
        for (int i = 0; i < ds.getRowCount(); i++) {
            int id = ds.getInt(i,"id");
            String node = "item_" + String.valueOf(id);
            String name = "<input type=\"checkbox\"  value=\""+id + "\"  onclick=\"grantRole( this, "+id+");\"  "+
                   (map.containsKey(""+id)?"checked":"")+" >" +
                    ds.getString(i,"name");
            // A role missing from roleLimit gets a span label in place of the checkbox, so it
            // cannot be granted from this tree.
            if(roleLimit!=null){
               if( !roleLimit.contains(new Integer(id))){
                    name = "<span title=\""+managerName+"做为群组管理员，他自己并不具有本角色，所以也无法为他人分配本角色\">[<font color=red>禁用</font>]"+
                            ds.getString(i,"name")+"</span>";
               }
            }
            html.append("userRoleTree.add('" + node + "','" + pnode + "','" +name+ "','','','' )     ;\n");
            BuildTreeHTML(html,unit, id, node,con,map,roleLimit,managerName);
        }
    }

 }
