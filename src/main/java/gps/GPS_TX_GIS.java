/*
 * Builds MzTreeView script for a three-level tree: gcxm_project rows, the gcxm_unit rows under
 * them and the gcxm_part rows under those units, optionally narrowed by a search key from the
 * request. Each node id is a prefix plus encoded text joined by "@" to its parent's id, so a
 * child's key is derived from the same columns as its parent's node id. The constructor reads key
 * and type (default 2), builds the tree on one connection and leaves TreeHTML null on failure.
 */
package gps;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

@SuppressWarnings("unused")
public class GPS_TX_GIS {
    private User user;
    private HttpServletRequest request;
    public String TreeHTML;
    public String key="";
    public int type=1;

    public GPS_TX_GIS(HttpServletRequest req) {
        this.request = req;
        this.user = User.getUserFromRequest(req);
        this.key = FF.GetStringFromRequest(this.request, "key", "");
        
        // With type 2 every node gets checked:false; any other value omits it.
        this.type = FF.GetIntFromRequest(this.request, "type", 2);
        
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            TreeHTML =BuildTreeHTML(con, this.key,this.type);
        } catch (Exception ex) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
            con = null;
        }
    }

    /**
     * The three levels are built in order (project, unit, part), and each runs its own query with
     * the same key.
     */
    public static String BuildTreeHTML(Connection con, String key,int type) {
        
        StringBuffer html = new StringBuffer(1024);
        html.append("var tree = new MzTreeView('tree');\n");
        html.append("tree.icons['group']  = 'folder.gif';\n");
        html.append(" tree.setIconPath('fasttree/'); \n");

        String root = "sysroot";
        html.append("tree.nodes['root_" + root + "'] = 'text:项目：; data:type:group';\n");

        Build_项目_HTML(html, root, con,key,type);
        Build_分部工程_HTML(html, con,key,type);
        Build_工程_HTML(html,con,key,type);

        html.append("  document.write(tree.toString());\n");
        return html.toString();
    }

    public static void Build_项目_HTML(StringBuffer html, String rootNode, Connection con, String key,int type) {
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id,xmmc from  gcxm_project order by billdate desc "); 
            
        // key is a local copy, so doubling quotes below does not affect the next builder, which
        // escapes the caller's original text itself.
        String where="";
        // With a key, a project is kept if its xmmc contains the key or if any unit or part under
        // that project name matches, so the ancestors of a match stay visible. With an empty key,
        // where stays empty and all projects are listed, newest billdate first.
        if(!key.equals("")){
            // double single quotes so the search text stays inside the SQL literal
            key = key.replace("'", "''");
            where =  "xmmc like '%" + key + "%'    ";
            where = FF.appendWhere(where," xmmc in (select  project from  gcxm_unit where  billno like '%" + key + "%'  or   unitname like '%" + key + "%' )  "," or ");
            where = FF.appendWhere(where," xmmc in (select  project from  gcxm_part where  project like '%"+key+"%'  or  fbgcbh like '%" + key + "%'  or   billno like '%" + key 
                    + "%'   or   part like '%" + key + "%'  )"," or ");
        }
        ds.retrieve(where);
        
        for (int i = 0, j = ds.getRowCount(); i < j; i++) {            
            String xmmc=ds.getString(i,"xmmc");
            // The id is built from the encoded xmmc bytes, so units that name the same project
            // produce the same parent id; both ends call getBytes with the platform charset.
            String node = "xm" + Base32Coder.encode(xmmc.getBytes());
            String id="xm"+ds.getString(i,"id");
            // groupid carries the row id with the level prefix (xm, fb or gc), separate from the
            // name-based node id.
            html.append("tree.nodes['" + rootNode + "_" + node + "'] = 'text:" + ds.getString(i,"xmmc") + "; icon:group;"+(type==2?"checked:false;":"")+"groupid:" + id + "; type:group'  ;\n");
        }
    }
    public static void Build_分部工程_HTML(StringBuffer html, Connection con,String key,int type) {
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id,project,billno,unitname   from  gcxm_unit  order by project,billno,unitname  "); 
        String where="";
        // A unit matches on its own columns, or when some part with the same project and with
        // fbgcbh equal to the unit's billno matches, which keeps units above matching parts.
        if(!key.equals("")){
            // double single quotes so the search text stays inside the SQL literal
            key = key.replace("'", "''");
            where =  "project like '%" + key + "%'  or  billno like '%" +key+ "%'  or   unitname like '%" + key + "%'   ";
            where = FF.appendWhere(where," exists   (select  b.id from  gcxm_part b where (gcxm_unit.project=b.project and gcxm_unit.billno=b.fbgcbh) and    (b.project like '%"+key+"%'  or  b.fbgcbh like '%" + key + "%'  or   b.billno like '%" + key 
                    + "%'   or   b.part like '%" + key + "%')  )"," or ");
        }
        ds.retrieve(where);
        
        for (int i = 0, j = ds.getRowCount(); i < j; i++) {
            
            String xmmc=ds.getString(i,"project");
            String pNode = "xm" + Base32Coder.encode(xmmc.getBytes());
            String billno=ds.getString(i,"billno");
            String unitname=ds.getString(i,"unitname");
            // The unit id ends with its parent's id: billno B under project P gives 'fb' + enc(B)
            // + '@xm' + enc(P), so equal billno values in different projects stay distinct.
            String node = "fb" + Base32Coder.encode(billno.getBytes()) + "@" + pNode;
            String id="fb"+ds.getString(i,"id");
            
            html.append("tree.nodes['" + pNode + "_" + node + "'] = 'text:" + billno + "; icon:group;"+(type==2?"checked:false;":"")+"groupid:" + id + "; type:group'  ;\n");
        }
    }
    public static void Build_工程_HTML(StringBuffer html,  Connection con,String key,int type) {
        DataStore_2 ds=DataStoreFactory.newDataStore(con
            ,"select id,project,fbgcbh,billno ,part  from gcxm_part " 
            +"   order by project,fbgcbh,billno  ");
        String where="";
        // Parts match only on their own columns; the project and unit filters also accept rows
        // that have a matching part, so a listed part's unit and project are listed whenever those
        // rows exist.
        if(!key.equals("")){
            // double single quotes so the search text stays inside the SQL literal
            key = key.replace("'", "''");
            where =  "project like '%" + key + "%'  or  fbgcbh like '%" + key + "%'  or   billno like '%" + key 
                        + "%'   or   part like '%" + key + "%'  ";
        }
        ds.retrieve(where);
        
        for (int i = 0, j = ds.getRowCount(); i < j; i++) {
            String xmmc=ds.getString(i,"project");
            String fbgcbh=ds.getString(i,"fbgcbh");
            // pNode is rebuilt from project and fbgcbh exactly as the unit node id was built from
            // project and billno, so a part attaches to the unit whose billno equals its fbgcbh.
            String pNode = "fb" + Base32Coder.encode(fbgcbh.getBytes()) + "@xm" + Base32Coder.encode(xmmc.getBytes());
            String billno=ds.getString(i,"billno");
            String part=ds.getString(i,"part");
            String node = "gc" + Base32Coder.encode(billno.getBytes())+ "@" + pNode;
            String id="gc"+ds.getString(i,"id");
            
            html.append("tree.nodes['" + pNode + "_" + node + "'] = 'text:" + billno + "; icon:group;"+(type==2?"checked:false;":"")+"groupid:" + id + "; type:group'  ;\n");
        }
    }
}
