/*
 * Builds dTree d.add script lines for the reports of the current user's unit, shown as a folder
 * tree. It first collects the visible report ids, plus the types holding them and all of their
 * ancestors, into SQL "in" lists. It then walks types from pid 0, keeping only those lists, so
 * only folders that lead to a visible report appear. Folders become nodes with folder icons, and
 * reports become leaves that open system_report.jsp in mainFrame. The script only calls d.add, so
 * a tree object named d must exist wherever it runs.
 */
package dalnerio.report.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ReportTreeList 
{
  private User          user;
  private HttpServletRequest  request;
  public  String        TreeHTML;               //树形列表脚本
  /**
   * A root of 0 means the walk starts from top-level types, whose pid is 0.
   */
  int        root           = 0;
  /**
   * allTypes and allreports hold SQL lists such as "(-1,7,9)". The leading -1 keeps the list valid
   * when nothing is found.
   */
  private	String allTypes;
  private String allreports;
  /**
   * Holds the number of reports visible to the user's unit.
   */
  public int   			Count;
   
  public ReportTreeList(HttpServletRequest req) 
  {
    /* 初始化环境对象 */
    request = req;
    user    = User.getUserFromRequest(request);
    
    /* 构建树形列表脚本 */
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
       /* 检索数据 */
       DataStore_2 ds = DataStoreFactory.newDataStore(con ,
           "select id , typeid from oa_report where " + GetreportRightWhere(user));
       // The rows come from the unit condition built by GetreportRightWhere.
       ds.retrieve();
       Count=ds.getRowCount();
           ArrayList    typeList   = new    ArrayList();
           StringBuffer    sb    = new    StringBuffer(1024); 
          // For example, reports 7 and 9 produce "(-1,7,9)".
          sb.append("(-1");
          for(int i=0 ;i<ds.getRowCount(); i++){
            int    typeid = ds.getInt(i ,"typeid");           
       	    // Each report's type and all of its ancestor types are added to typeList, so folders
       	    // above a visible report stay in the tree.
       	    this.GetTypeID(con ,typeid ,typeList);         
         sb.append(",").append(ds.getInt(i ,"id"));
          }
          sb.append(")");
          this.allreports    = sb.toString();            

          // The buffer is cleared and reused for the type list.
          sb.delete(0 ,sb.length());
          sb.append("(-1");
          for(int i=0 ;i<typeList.size(); i++){
       	    sb.append(",").       append(typeList.get(i));
          }
          sb.append(")");
          this.allTypes      = sb.toString();
         
          // Must run after allTypes and allreports are set, because both tree queries embed them.
          TreeHTML = BuildTreeHTML(con);
          
          
    }
    catch(Exception ex){
      // Failures are swallowed. TreeHTML then stays null, while Count may already be set.
      ;
    }
    finally{            
      dbf.ReleaseConnection(con);
    }
  }
  
  /**
   * Walks up the pid chain from typeid, adding each id to list. It stops at an id already listed,
   * at a lookup that does not return exactly one row, or at pid 0. With type 5 (pid 2) and type 2
   * (pid 0), the list gets 5 and then 2, and a second report in type 5 stops at once.
   */
  public void    GetTypeID(Connection con ,int typeid ,ArrayList list)
  {
    if(list.contains(new Integer(typeid)))
       return;

    list.add(new Integer(typeid));

    DataStore_2 ds  = DataStoreFactory.newDataStore(con ,
    "select   pid from oa_reporttype  where   id="+typeid);
    ds.retrieve();
    if(ds.getRowCount()!=1)
       return;

    if(ds.getInt(0 ,"pid")==0)
       return;

    GetTypeID(con ,ds.getInt(0 ,"pid") ,list);

  }
  
  /**
   * Top-level folders and reports attach to the parent node name "myreportview".
   */
  private String BuildTreeHTML(Connection con)
  {    
    StringBuffer  html = new StringBuffer(1024);
    /* 构建树形结构 */
    
    BuildTreeHTML(html, root, "myreportview", con);
    return    html.toString();
  }



  /**
   * For each child type it adds the folder node and recurses into that folder, which lists the
   * folder's reports. Reports of pid itself come after all of its folders, which at pid 0 puts
   * them at the top level.
   */
  public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con)
  {
    /* 检索下级分类 */
    String    sql ;
     sql ="select * from oa_reporttype   " 
               + "where  pid="+String.valueOf(pid)+"  and  id in "+this.allTypes
               + " order by no" ;

     
 
    // The retrieve call also passes the user's unit as a condition, so only that unit's types are
    // listed.
    DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);

    /* 检索数据库 */
    ds.retrieve(" unit="+user.getUnit());
    
    /* 构建HTML */
    for(int i=0;i<ds.getRowCount(); i++)
    {
      int     id    = ds.getInt(i, "id");
      // Folders use "item_" ids and reports use "report_" ids, so a type and a report with the
      // same number get different node ids.
      String    node   = "item_" + String.valueOf(id);
      html.append("d.add('"  + node 
              + "','"        + pnode
              + "','"        + escapeScriptText(ds.getString(i, "name")) 
              + "','','',''"
              + " ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
      
      /* 递归构建子目录 */
      BuildTreeHTML(html, id, node, con);
    }
    /* 列出当前目录下的报表 */
     AddLeaf(html ,pid ,pnode ,con);
  }




  /**
   * Lists the reports of classid that are also in allreports, ordered by displayorder.
   */
  private void  AddLeaf(StringBuffer html, int classid, String pnode, Connection con)
  {
    /* 检索数据库 */
    String sql = "select  id , name  from oa_report" 
                  + "  where typeid=" + String.valueOf(classid) 
                  + "  and  id in "+this.allreports
                  + "   order by displayorder  asc ";

    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();
    
    /* 构建HTML */
    for(int i=0;i<ds.getRowCount(); i++)
    {
      int     id    = ds.getInt(i, "id");
      String    node   = "report_" + String.valueOf(id);
      // The escaped name is used twice, as the span title and as its text.
      html.append("d.add('"  + node 
              + "','"        + pnode
              + "','<span title="+'\"'+escapeScriptText(ds.getString(i, "name"))+'\"'+">"
              + escapeScriptText(ds.getString(i, "name")) +"</span>"
              + "','system_report.jsp?id=" + String.valueOf(id)
              + "','','mainFrame'"
              + " ,'image/bdmgr.gif' )     ;\n");
              
    }
  }

  public  static  String GetreportRightWhere(User usr)
  {
    String   rightWhere ;
    rightWhere ="  unit="+usr.getUnit();
    return  rightWhere;
  }

  /**
   * Besides the HTML entities, escapes backslash, CR, LF and the two Unicode line separators, so a
   * name stays inside a single-quoted script string on one line. For example, a'b followed by a
   * newline becomes a&#39;b\n.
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
