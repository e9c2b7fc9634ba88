/*
 * Writes a complete dTree script of the report type hierarchy with reports as leaves. Every type
 * reachable from pid 0 becomes a folder node linking to url?id=<type id>. Under each folder its
 * reports follow as leaves linking to report_set.jsp?id=<report id>, and all links target the
 * system_template frame. Types are limited to the user's unit, while the report query selects by
 * typeid alone. On any exception TreeHTML stays null and the connection is still released.
 */
package dalnerio.report.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ReportTypeClass2
{
  private User          user;
  private HttpServletRequest  request;
  private String        userGroupHTML = "";
  private String        iframeSrc;
  public  String        TreeHTML;               //树形列表脚本
  int        root           = 0;

  public ReportTypeClass2(HttpServletRequest req, String url)
  {
    /* 初始化环境对象 */
    request = req;
    user    = User.getUserFromRequest(request);
    // Each folder link appends "?id=" directly to this base url.
    iframeSrc = url;

    /* 构建树形列表脚本 */
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
      TreeHTML = BuildTreeHTML(con);
    }
    catch(Exception ex){
      ;
    }
    finally{
      dbf.ReleaseConnection(con);
    }
  }

  private String BuildTreeHTML(Connection con)
  {
    StringBuffer  html = new StringBuffer(1024);
    /* 构建树形结构 */
    html.append("d = new dTree('d','tree/');\n");
    // The root node has parent -1 and links with id=0.
    html.append("d.add('root',-1,'根目录','" + iframeSrc +"?id=0','','system_template' );\n");    // 设置根节点

    // Reports whose typeid is 0 are added directly under root, after all top-level folders.
    BuildTreeHTML(html, root, "root", con);
    html.append("document.write(d);\n");
    return    html.toString();
  }



  /**
   * For each child type of pid it adds the folder node and recurses into it. The reports of pid
   * itself are added only after all of its subfolders, so reports always appear below the folders
   * at the same level.
   */
  public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con)
  {
    /* 检索下级分类 */
    String    sql ;
     sql ="select * from oa_reporttype   "
               + "where  pid="+String.valueOf(pid)
               + "  order by no" ;



    DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);

    /* 检索数据库 */
    ds.retrieve(" unit="+user.getUnit());

    /* 构建HTML */
    for(int i=0;i<ds.getRowCount(); i++)
    {
      int     id    = ds.getInt(i, "id");
      String    node   = "item_" + String.valueOf(id);
      // The last two arguments are the closed and open folder icons.
      html.append("d.add('"  + node
              + "','"        + pnode
              + "','"        + escapeScriptText(ds.getString(i, "name"))
              + "','"
              + iframeSrc
              + "?id=" +  String.valueOf(id)
              + "','','system_template' "
                 + ",'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
      /* 递归构建子目录 */
      BuildTreeHTML(html, id, node, con);
    }
    /* 列出当前目录下的报表 */
     AddLeaf(html ,pid ,pnode ,con);
  }

  /**
   * Adds each report whose typeid equals classid, in displayorder order. Reports get "report_"
   * node ids, so they cannot clash with folder ids.
   */
  private void  AddLeaf(StringBuffer html, int classid, String pnode, Connection con)
  {
    /* 检索数据库 */
    String sql = "select  id , name  from oa_report"
                  + "  where typeid=" + String.valueOf(classid)
                  + "  order by displayorder  asc ";

    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();

    /* 构建HTML */
    for(int i=0;i<ds.getRowCount(); i++)
    {
      int     id    = ds.getInt(i, "id");
      // A report and a type with the same number still get distinct node ids, for example report_3
      // and item_3.
      String    node   = "report_" + String.valueOf(id);
      html.append("d.add('"  + node
              + "','"        + pnode
              + "','"        + escapeScriptText(ds.getString(i, "name"))
              + "','report_set.jsp?id=" + String.valueOf(id)
              + "','','system_template' "
              + ",'image/bdmgr.gif' )     ;\n");

    }
  }

  /**
   * Escapes markup characters into entities, and backslashes and line breaks into script escapes,
   * so names stay inside one-line single-quoted script strings.
   */
  private static String escapeScriptText(String s)
  {
    if(s==null)
      return "";
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for(int i=0;i<s.length();i++){
      char c = s.charAt(i);
      switch(c){
        case '&':      sb.append("&amp;");  break;
        case '<':      sb.append("&lt;");   break;
        case '>':      sb.append("&gt;");   break;
        case '"':      sb.append("&quot;"); break;
        case '\'':     sb.append("&#39;");  break;
        case '\\':     sb.append("\\\\");   break;
        case '\n':     sb.append("\\n");    break;
        case '\r':     sb.append("\\r");    break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default:       sb.append(c);
      }
    }
    return sb.toString();
  }

}
