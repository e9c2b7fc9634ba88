/*
 * Builds the JavaScript for an MzTreeView tree of cph values, grouped either by oa_mygroup rows
 * (type "bm", the default) or by pm for one wtdw's shipments dated today (type "wtdw"). Each build
 * writes a header and a root node, then group nodes, then leaf nodes whose keys start with a group
 * node id, and ends with document.write of the tree. The constructor takes one pooled connection,
 * stores the script in TreeHTML and releases the connection in the finally block.
 */
package gps;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

@SuppressWarnings("unused")
public class GPS_SelectCPH {
    private User user;
    private HttpServletRequest request;
    public String TreeHTML;
    public int limitUnit = 0;
    public String moreInfo = "";
    public String moreCol = "";

    public GPS_SelectCPH(HttpServletRequest req, boolean showNoLower0) {
        this.request = req;
        this.user = User.getUserFromRequest(req);
        String type=FF.GetStringFromRequest(req, "type", "bm");
        // The parameter read here is the one named by type, e.g. with type=wtdw, param holds the
        // value of the wtdw request parameter.
        String param=FF.GetStringFromRequest(req, type, "");
        
        this.moreInfo = FF.GetStringFromRequest(this.request, "moreinfo", "");
        // moreCol is the moreinfo text with a leading comma, and stays empty when moreinfo is
        // absent.
        if (moreInfo.length() > 0) {
            moreCol = "," + moreInfo;
        }

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // A type other than bm or wtdw leaves TreeHTML null; so does any exception, because
            // the catch returns before TreeHTML is set while finally still releases the
            // connection.
            if(type.equals("bm")){
                TreeHTML =BuildTreeHTML(con, this.moreInfo, this.moreCol, this.user, showNoLower0);
            }
            if(type.equals("wtdw")){
                TreeHTML =BuildTreeHTML_WTDW(con,param);
            }
        } catch (Exception ex) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
            con = null;
        }
    }

    /**
     * The result is script text, not markup: the header and root come first, then group nodes and
     * vehicle leaves from the two helpers, then the document.write call.
     */
    public static String BuildTreeHTML(Connection con, String moreInfo, String moreCol, User user, boolean showNoLower0) {
        int unit = user.getUnit();
        StringBuffer html = new StringBuffer(1024);
        html.append("var tree = new MzTreeView('tree');\n");
        html.append("tree.icons['group']  = 'folder.gif';\n");
        html.append(" tree.setIconPath('fasttree/'); \n");

        String root = "sysroot";
        html.append("tree.nodes['root_" + root + "'] = 'text:按部门选择车牌号：; data:type:group';\n");

        BuildTreeHTML(html, root, con);
        AddDoc(html,con);

        html.append("  document.write(tree.toString());\n");
        return html.toString();
    }

    /**
     * Only groups whose id appears as ssgs in hq_hw_clzy get a node. Each key is the parent id, an
     * underscore and the node id, so group id 5 under sysroot gives 'sysroot_g5', and g5 is the id
     * the leaves must use as their parent.
     */
    public static void BuildTreeHTML(StringBuffer html, String rootNode, Connection con) {
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id, name  from  oa_mygroup  where id in ( select distinct ssgs from hq_hw_clzy ) " 
                +"   order by name");
        ds.retrieve();
        for (int i = 0, j = ds.getRowCount(); i < j; i++) {
            int id=ds.getInt(i,"id");
            String node = "g"+String.valueOf(id);
            html.append("tree.nodes['" + rootNode + "_" + node + "'] = 'text:" + ds.getString(i,"name") + "; icon:group;  checked:false; groupid:" + ds.getString(i,"id") + "; type:group'  ;\n");
        }
    }

    /**
     * Adds one leaf per hq_hw_clzy row that has both ssgs and cph, ordered by cph.
     */
    private static void AddDoc(StringBuffer html,Connection con) {
        String sql = " select ssgs , cph  from hq_hw_clzy where cph is not null  and ssgs is not null order by cph";

        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++) {
            String name=FF.Escape(ds.getString(i,"cph"));
            int ssgs=ds.getInt(i,"ssgs");
            String node=name;
            // pnode rebuilds the group node id, so a row with ssgs 5 and cph X gets the key 'g5_X'
            // and hangs under group g5.
            String pnode="g"+ssgs;
            // The Java text \\\' emits \' into the script, so the id passed to Select stays quoted
            // inside the single-quoted node string, e.g. method:Select( \'g5_X\' ).
            String select="method:Select( \\\'"+pnode+"_"+node+"\\\'   );  checked:false; ";
            html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:" + name
                       + "; " + select
                       + " type:user ; userid:" + name
                       + "; username:" + name
                       +"; showname:"+"车牌号："+name+"<br>';\n");
        }
    }
    
    /**
     * Same layout as BuildTreeHTML, but the groups are pm values and the leaves are ch entries for
     * the given wtdw.
     */
    public static String BuildTreeHTML_WTDW(Connection con, String wtdw) {
        StringBuffer html = new StringBuffer(1024);
        html.append("var tree = new MzTreeView('tree');\n");
        html.append("tree.icons['group']  = 'folder.gif';\n");
        html.append(" tree.setIconPath('fasttree/'); \n");

        String root = "sysroot";
        html.append("tree.nodes['root_" + root + "'] = 'text:按运输产品选择车牌号：; data:type:group';\n");

        BuildTreeHTML_WTDW(html, root, con,wtdw);
        AddDoc_WTDW(html,con,wtdw);

        html.append("  document.write(tree.toString());\n");
        return html.toString();
    }
    /**
     * Returns the base query shared by both WTDW builders: distinct ch, pm, jsy and yyy for the
     * wtdw, with ydzt 1 and fyrq from today up to but not including tomorrow, both as yyyyMMdd
     * strings. It has no ORDER BY, so callers can wrap it or append one.
     */
    private static String getSQL_WTDW(Connection con, String wtdw) {
        String rq1=FF.Get_yyyyMMdd_Date(new Date());
        DateTool dt=new DateTool();
        String rq2=FF.Get_yyyyMMdd_Date(dt.nextDate(new Date(),1));
        // double single quotes so the value stays inside the SQL literal
        String safeWtdw = wtdw == null ? null : wtdw.replace("'", "''");
                
        String sql="select distinct b.ch,e.pm,c.name jsy,d.name yyy from flow_wlyx a,flow_wlyx_fyd b,news_user c,news_user d,bi_wl_whpjbxx e "
                   +" where e.id=a.pm and b.jsry=c.id and b.yyry=d.id and a.id=b.gguid and a.wtdw='"+safeWtdw+"' and b.ydzt=1 and fyrq>='"+rq1+"'  and fyrq<'"+rq2+"'   ";
        FF.log(sql);
        return sql;
    }
    public static void BuildTreeHTML_WTDW(StringBuffer html, String rootNode, Connection con,String wtdw) {
        // Wraps the base query as a derived table so each pm appears once, sorted; the group node
        // id is "pm" followed by the pm value.
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  distinct pm from (  "+getSQL_WTDW(con,wtdw)+" ) temp order by pm ");
        ds.retrieve();
       
        for (int i = 0, j = ds.getRowCount(); i < j; i++) {
            String node = "pm"+ds.getString(i,"pm");
            html.append("tree.nodes['" + rootNode + "_" + node + "'] = 'text:" + ds.getString(i,"pm") + "; icon:group; checked:false;  groupid:" + ds.getString(i,"pm") + "; type:group'  ;\n");
        }
    }

    private static void AddDoc_WTDW(StringBuffer html,Connection con,String wtdw) {
        String sql = getSQL_WTDW(con,wtdw);

        // Ordering is appended here because the base query has none, so rows come sorted by pm and
        // then ch.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql+" order by e.pm , b.ch" );
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++) {
            String ch=FF.Escape(ds.getString(i, "ch"));
            String pm=FF.Escape(ds.getString(i, "pm"));
            String jsy=FF.Escape(ds.getString(i, "jsy"));
            String yyy=FF.Escape(ds.getString(i, "yyy"));

            // Appending the row index keeps keys distinct when one ch appears in several rows,
            // e.g. ch A1 at rows 3 and 4 gives A13 and A14; userid and username still carry the
            // plain ch.
            String node=ch+i;
            // pnode mirrors the pm group node id, so each leaf hangs under its pm group.
            String pnode="pm"+pm;
            String select="method:Select( \\\'"+pnode+"_"+node+"\\\'   );  checked:false; ";
            html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:" + ch+"("+jsy+","+yyy+")"
                       + "; "+select
                       + " type:user ; userid:" + ch
                       + "; username:" + ch
                       +"; showname:"+"产品："+pm+"<br>驾驶员："+jsy+"<br>押运员："+yyy+"';\n");
        }
    }
}
