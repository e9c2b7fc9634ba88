/*
 * Loads one report type for the request's "id" parameter. When no type matches, a blank row with
 * id 0, pid 0, the user's unit and an empty name stands in for it. It also resolves the type's
 * slash-separated path and builds an option list of the unit's types for picking a parent. Leaving
 * the type itself out of the list query also drops its whole subtree, so the type cannot be placed
 * under itself or any of its descendants. One connection serves all queries and is released in
 * finally.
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

public class ReportTypeClassInfo 
{
  private User          user;
  private HttpServletRequest  request;
  
  public  int   			groupID;			// 目录ID
  public  HashMap     	    groupInfo;          // 目录记录
  public  String        	groupPath ;			// 目录路径
  public  String        	groupTreeHTML ;     // 子树形
 
  public ReportTypeClassInfo(HttpServletRequest req) 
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
        "select *  from oa_reporttype  where    id="+String.valueOf(groupID));
      ds.retrieve();
      // A blank row keeps row 0 present for the getData call below when the type is new.
      if(ds.getRowCount()==0)
      {
        /* 空白记录 */
        ds.insertRow(0);
        ds.setValue(0 ,"id"        ,0.0);
        ds.setValue(0 ,"pid"       ,0.0);
        // The blank row is pre-set to the user's unit.
        ds.setValue(0 ,"unit"      ,user.getUnit());
        ds.setValue(0 ,"name"      ,"");
      }
      ArrayList ret = ds.getData();
      // Only the first row's map is kept as the type record.
      groupInfo = (HashMap)ret.get(0);
      
      /* 读取路径 */
      groupPath = GetPath(groupID, con);
      
      // The type's own id is passed as the excluded id.
      groupTreeHTML = BuildGroupTreeHTML(groupID, con ,user.getUnit());
     
    
    }catch(Exception ex){
      // Failures are swallowed, so fields not yet assigned keep their defaults.
      ;
    }finally{
      dbf.ReleaseConnection(con);
    } 
  
  }
  
  
  
  /**
   * Recurses up the parents until reaching pid 0. For example, type 8 "Q1" with pid 3, whose
   * parent "Monthly" has pid 0, gives "/Monthly/Q1". Id 0 gives "/", and a missing id gives "".
   */
  public static String GetPath(int id ,Connection con)
  {
    if(id==0)
      return    "/" ;

    DataStore_2 ds = DataStoreFactory.newDataStore(con ,
            "select id, pid , name  from oa_reporttype   where id="+String.valueOf(id));

    ds.retrieve();
    if(ds.getRowCount()==0)
      return    "" ;

    if(ds.getInt(0 ,"pid")!=0)
      return    GetPath(ds.getInt(0 ,"pid") ,con) + "/" + ds.getString(0 ,"name");

    return    "/" + ds.getString(0 ,"name");
  }
  
  /**
   * The list always begins with a value-0 top-level option.
   */
  public static String  BuildGroupTreeHTML( int exceptID, Connection con , int unit)
  {    

    return "<option value=\"0\">顶级分类</option>\n"
         + BuildGroupTreetHTML(0,0,"&nbsp;",exceptID, con ,unit);
  }



  /**
   * Adds each child option of pid, then its subtree depth first, with siblings ordered by no.
   * preLine grows one connector per level: ├ and │ for inner siblings, └ and blank padding for the
   * last one.
   */
  public static String BuildGroupTreetHTML(int pid, int level, String preLine, int exceptID, Connection con ,int unit)
  {
    // Because exceptID is filtered out here, the recursion never visits it and so never reaches
    // any of its descendants. With types 1 > 2 > 3 and exceptID 2, only type 1 is listed.
    DataStore_2 ds = DataStoreFactory.newDataStore(con ,
     "select   id, name  from oa_reporttype   where    id<>"+String.valueOf(exceptID) +
     "   and   unit="+unit+" and   pid="+
     String.valueOf(pid) + " order by no  asc");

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
      if(i==n-1)        {
        line = "└&nbsp;";
        subLine = "&nbsp;&nbsp;";
      }
      html.append("<option value=\"" + String.valueOf(id) + "\">"
              + preLine + line + escapeHtml(ds.getString(i, "name"))
              + "</option>\n");
      html.append(BuildGroupTreetHTML(id, level+1, preLine + subLine, exceptID, con ,unit));
    }
    return html.toString();
  }
  
  /**
   * Null becomes an empty string, and the five markup and quote characters become entities for
   * safe use as option text.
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
