/*
 * Loads one report row, joined to its template's name, for the request's "id" parameter and
 * exposes it as a map in groupInfo. When no report matches, a blank row with id 0, pid 0 and an
 * empty name stands in for it. It then resolves the slash-separated path of the report's type by
 * walking parent links, and builds an HTML option list of every type reachable from pid 0. One
 * connection is shared by all of these queries and is released in finally, even when an exception
 * cuts the constructor short and leaves later fields unset.
 */
package dalnerio.report.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ReportConfigInfo 
{
  private User          user;
  private HttpServletRequest  request;
  
  public  int   			groupID;		
  public  HashMap     	    groupInfo;  
  public  String        	groupPath ;	
  public  String        	groupTreeHTML;  

  
  public ReportConfigInfo(HttpServletRequest req) 
  {
    request        = req;
    user           = User.getUserFromRequest(request);
    
    /* 初始化请求参数 */
    groupID        = FF.GetIntFromRequest(request,"id",0);
    
    /* 初始化数据对象 */
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
      DataStore_2 ds = DataStoreFactory.newDataStore(con ,
      	"select  a.*  ,  b.name as  template_name      " 
      + "from oa_report a  left join oa_workbook_template  b on ( a.template_id =b.id )      "
      + "where    a.id="+String.valueOf(groupID));
      ds.retrieve();
      // A blank row keeps row 0 present, so the getData, typeid reads and path lookup below still
      // have a row to work on for a new report.
      if(ds.getRowCount()==0)
      {
        /* 空白记录 */
        ds.insertRow(0);
        ds.setValue(0 ,"id"        ,0.0);
        ds.setValue(0 ,"pid"       ,0.0);
        ds.setValue(0 ,"name"      ,"");
      }
      ArrayList ret = ds.getData();
      // getData yields one map per row, and only the first row, the report itself, is kept.
      groupInfo = (HashMap)ret.get(0);
      
      /* 读取路径 */
      groupPath = GetPath(ds.getInt(0,"typeid") ,con);
      
      /* 构建树形列表 */
      groupTreeHTML = BuildGroupTreeHTML(ds.getInt(0,"typeid"), con);
      return;
    
    }catch(Exception ex){
      // Any failure returns quietly, so the fields not yet assigned keep their defaults.
      return;
      
    }finally{
      dbf.ReleaseConnection(con);
    } 
  
  }
  
  
  
  /**
   * Builds the path by recursing to the parent until a type with pid 0 is reached. For example,
   * type 5 "Sales" with pid 2, whose parent "Finance" has pid 0, gives GetPath(2) + "/Sales" =
   * "/Finance/Sales".
   */
  public static String GetPath(int id ,Connection con)
  {
    if(id==0){
      return    "/" ;
    }
    DataStore_2 ds = DataStoreFactory.newDataStore(con ,
     "select id, pid , name  from oa_reporttype   where id="+String.valueOf(id));

    ds.retrieve();
    // An id with no row adds an empty prefix, so the path starts at the first ancestor that
    // exists.
    if(ds.getRowCount()==0)
    {
      return    "" ;
    }
    if(ds.getInt(0 ,"pid")!=0)
      return    GetPath(ds.getInt(0 ,"pid") ,con) + "/" + ds.getString(0 ,"name");
    
    return    "/" + ds.getString(0 ,"name");
  }
  
  /**
   * The list always begins with a value-0 option, followed by the whole type tree starting from
   * pid 0.
   */
  public static String  BuildGroupTreeHTML( int exceptID, Connection con)
  {    
 
    return "<option value=\"0\">无类别</option>\n"
         + BuildGroupTreetHTML(0,0,"&nbsp;", con);
  }
  
  /**
   * Emits each child option, then its subtree depth first, with siblings ordered by no. preLine
   * grows one connector per level. With root children A and B, where A has a single child C, the
   * output is "&nbsp;├&nbsp;A", "&nbsp;│&nbsp;└&nbsp;C", "&nbsp;└&nbsp;B".
   */
  public static String BuildGroupTreetHTML(int pid, int level, String preLine, Connection con)
  {    
    DataStore_2 ds = DataStoreFactory.newDataStore(con ,
     "select   id, name  from oa_reporttype   where  pid="+String.valueOf(pid) + " order by no  asc");

    /* 检索数据库 */
    ds.retrieve();
    
    /* 构建HTML */
    StringBuffer  html = new StringBuffer(1024);
    String        line  = "├&nbsp;";
    String        subLine = "│&nbsp;";
    int     n = ds.getRowCount();
    for(int i=0;i<n; i++){
      int     id = ds.getInt(i, "id");
      line  = "├&nbsp;";
      subLine = "│&nbsp;";
      // The last sibling closes its branch with └, and its children get blank padding instead of a
      // │ rail.
      if(i==n-1)        {
        line = "└&nbsp;";
        subLine = "&nbsp;&nbsp;";
      }
      html.append("<option value=\"" + String.valueOf(id) + "\">" 
              + preLine + line + escapeHtml(ds.getString(i, "name"))
              + "</option>\n");
      html.append(BuildGroupTreetHTML(id, level+1, preLine + subLine, con));
    }
    return html.toString();
  }
  
  /**
   * Null becomes an empty string, and the five markup and quote characters become entities so a
   * type name cannot break the option markup.
   */
  private static String escapeHtml(String s)
  {
    if(s==null)
      return "";
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for(int i=0;i<s.length();i++){
      char c = s.charAt(i);
      switch(c){
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
  
 
}
