/*
 * Builds the dTree script for task management, with category folders, each category's tasks as
 * leaves, and a search box in the root label. It also reads the auto-reset hour and minute from an
 * INI file into sh and sm. The request parameter keys, when not empty, limits which tasks AddLeaf
 * lists to those whose name, code or script contains it. The tree is built before the INI is read,
 * so a failure while building leaves sh and sm at their defaults.
 */
package dalnerio.task.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class TaskTypeClass2
{
    private User user ;
    private HttpServletRequest request;
    private String userGroupHTML = "";
    private String iframeSrc;
    public String TreeHTML;
    /**
     * Defaults 12 and 0 survive only if something throws before the INI read; a present file with
     * a missing key yields the string "0" instead.
     */
    public int sh=12;
    public int sm=0;
    int root=0;
    /**
     * Search text from the request; the empty string is what AddLeaf tests to skip filtering.
     */
    public String keys="";
    public TaskTypeClass2(HttpServletRequest req,String url)
    {
        request = req;
        user = User.getUserFromRequest(req);
        iframeSrc = url;
        keys=FF.GetStringFromRequest(req,"keys","");
        DBF dbf = DBF.getInstance() ;
        Connection con = null;
        try
        {
            con =  dbf.getConnection();
            // Any exception here also skips the INI read below, so sh stays 12 and sm stays 0.
            TreeHTML=BuildTreeHTML(con);
            String iniFile = ConfigPath.getResetTaskINIFileName();
            INIFile ini = new INIFile(iniFile);
            sh = FF.String2Int(ini.getStringProperty("AutoResetTask","hour","0"));
            sm = FF.String2Int(ini.getStringProperty("AutoResetTask","minute","0"));

        }
        catch (Exception e)
        {
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }


    private String BuildTreeHTML(Connection con)
    {
        StringBuffer html = new StringBuffer(1024);
        html.append("d = new dTree('d','tree/');\n");
        // search text is echoed inside a JS string and an HTML attribute, so it is entity-escaped
        String shownKeys = this.keys == null ? null : this.keys.replace("&","&amp;").replace("\"","&quot;").replace("'","&#39;").replace("<","&lt;").replace(">","&gt;").replace("\\","&#92;");
        // The root label holds expand-all and collapse-all links and a text input preset with the
        // escaped search text. Pressing Enter (keyCode 13) or clicking the search icon calls
        // filterTask(), which the page must define.
        html.append("d.add('root',-1,'根目录&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: d.openAll();\"><img border=0 src=\"image/expand.gif\"  align=\"absmiddle\"   title=\"展开树\"></A><A href=\"javascript: d.closeAll();\"><img border=0 src=\"image/collpesc.gif\" align=\"absmiddle\" title=\"收拢功能树\"></a><input type=text size=20 style=\"height:19px;\" id=key value=\"" + shownKeys + "\" title=\"将在任务名称，代码及脚本中匹配此处内容\"  onkeyup=\"if(event.keyCode==13) filterTask();\" ><img class=asbutton  border=0 src=\"image/search16.gif\" onclick=\" filterTask();\"  >" + "','" + iframeSrc  + "?id=0','','system_template' );\n");
        BuildTreeHTML(html, root, "root",con);
        html.append("document.write(d);\n");
        return (html.toString());
    }

    public  void BuildTreeHTML(StringBuffer html, int pid, String pnode,Connection con)
    {
        String sql="select * from oa_tasktype   where  pid=" + String.valueOf(pid) + "  order by no";
        DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
        ds.retrieve(" unit=" + user.getUnit());
        for(int i=0;i<ds.getRowCount();i++)
        {
            int id=ds.getInt(i,"id");
            String node="item_"+String.valueOf(id);
            // Category nodes get closed and open folder icons, which set them apart from the task
            // leaves added by AddLeaf.
            html.append("d.add('" + node + "','"	+ pnode + "','"	+ ds.getString(i,"name") + "','" + iframeSrc + "?id="+ String.valueOf(id)+ "','','system_template' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");

            BuildTreeHTML(html, id, node,con);
            AddLeaf(html,id,node,con);
        }
        // After the child categories, the tasks whose typeid equals pid go under pnode; at the top
        // level (pid 0) they hang directly under root.
        AddLeaf(html,pid,pnode,con);
    }

    private void AddLeaf(StringBuffer html,int classid,String pnode,Connection con)
    {
        // Only the columns needed for the leaf label and icon are selected.
        String sql="select  id , name ,disabled ,fh,fm,frequence,frequenceunit , runonstartup   from oa_task  where typeid=" + String.valueOf(classid) + "  order by displayorder  asc ";
        DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
        if(keys.equals(""))
            ds.retrieve();
        else
        {
            // quotes are doubled so the search text stays inside the SQL literal
            String sqlKeys = this.keys.replace("'","''");
            // A task matches if any of name, code or taskscript contains the text.
            ds.retrieve(" name like '%" +sqlKeys+"%' or code  like '%" +sqlKeys+"%'  or taskscript  like '%" +sqlKeys+"%'   ");
        }
        for(int i=0;i<ds.getRowCount();i++)
        {
            int id=ds.getInt(i,"id");
            String node="task_"+String.valueOf(id);
            // frequenceunit is a number of seconds: 1, 60 and 3600 pick the seconds, minutes and
            // hours suffix; any other value leaves the suffix empty.
            int fu=ds.getInt(i,"frequenceunit");
            String fus="";
            if(fu==1 )
                fus="秒";
            if(fu==60)
                fus="分";
            if(fu==3600)
                fus="小时";
            int runonstartup=ds.getInt(i,"runonstartup");
            String img="bdmgr.gif";
            if(runonstartup==1)
                img="star5.gif";
            // Checked last, so a disabled task shows the warning icon even if it also runs on
            // startup.
            if(ds.getInt(i,"disabled")==1)
                img="warning.gif";
            // The label is an optional red disabled marker, then the name, then either a startup
            // tag or "fh:fm/frequence" plus the unit. For example fh=2, fm=5, frequence=30 with
            // unit 60 gives "2:5/30" and the minutes suffix, with the minutes not zero-padded.
            // Leaves link to task_set.jsp instead of the page passed in.
            html.append("d.add('" + node + "','"	+ pnode + "','"	+ (ds.getInt(i,"disabled")==1?"<font color=red>[停用]</font>":"")+ds.getString(i,"name")  +"<font color=blue>["+  (runonstartup==1?"<span title=\"应用服务器启动时运行一次\">startup</span>]": (ds.getInt(i,"fh") + ":" + ds.getInt(i,"fm") + "</font>/<font color=green>" +  ds.getInt(i,"frequence") + fus+"]") ) +"</font>"    +  "','task_set.jsp?id="+ String.valueOf(id)+ "','','system_template' ,'image/"+img+"' )     ;\n");
        }

    }
}
