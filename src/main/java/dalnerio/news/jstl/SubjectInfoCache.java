/*
 * Keeps shared static caches for news subjects: a config table of news_subject rows keyed by id,
 * rendered breadcrumb-path and subtree HTML, and per-subject custom layout content, each loaded
 * lazily from the database on first use. Page-facing getters resolve a subject id from a literal
 * or from request parameters, borrow a pooled connection from DBF, build HTML by walking
 * news_subject through its pid links, and release the connection in finally. When a subject's
 * content changes, the clear methods remove list entries from NewsUtil.newsCache for that subject
 * and every ancestor, plus several page-level caches. Upload size and type limits are found by
 * climbing from a subject through its parents until a non-empty value appears.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.util.FF;

//新闻系统栏目通用缓存类。
public class SubjectInfoCache {
    
    //for  SubjectInfo
    public static Hashtable subjectId2NameMap = new Hashtable();//缓存栏目的名称。
    /**
     * Filled by getSubjectPath; emptied on each config refresh.
     */
    public static Hashtable subjectId2PathMap = new Hashtable();//缓存栏目的“所在位置”。
    /**
     * Read and filled by getSubjectSubTree, so a subtree stays cached until
     * refreshSubjectConfigCache clears it.
     */
    public static Hashtable subjectId2SubTreeMap = new Hashtable();//缓存栏目的子栏目树。
    
    //栏目的样式和其它配置的总配置选项 
    private static Hashtable subjectId2Config = null;     

    /*
     * 同一时间只允许一个刷新操作，
     * 其余调用等待其完成后直接返回。
     * */
    private static volatile boolean refreshIng  = false;
    //栏目号到栏目定制版面内容的缓存，键为空串时是默认内容。
    public static Hashtable subjectCustomContnetMap = null;

    //读取当前栏目的配置。
    public static HashMap getSubjectConfig(Connection con , int subjectid){
        // A null table means it was never loaded or a refresh has reset it; without a connection
        // the caller gets null instead of a load attempt.
        if(subjectId2Config == null ){
            if(con==null) return null;
            refreshSubjectConfigCache(con);
        }
        // Keys are id strings, so the int is converted; an unknown id yields null.
        return (HashMap) subjectId2Config.get(String.valueOf(subjectid) );
    }
    
    //刷新栏目配置缓存。
    public static void refreshSubjectConfigCache(Connection con) {
        if(con==null) return ;
        try{
            // A caller that arrives during a running refresh polls once a second until the flag
            // drops and returns without loading again.
            if(refreshIng ){
                while(refreshIng){
                    FF.log("已经在缓存栏目，等待它完成。");
                    Thread.sleep(1000);
                }
                return ;
            }else{
                refreshIng = true;
            }  
            // Clearing the HTML maps forces paths and subtrees to be rebuilt against the new
            // config on their next request.
            subjectId2NameMap.clear();
            subjectId2PathMap.clear();
            subjectId2SubTreeMap.clear();
            // While the reload runs, getSubjectConfig sees null and calls refresh, which waits on
            // the flag and then reads the finished table.
            subjectId2Config = null;//总配置选项表格也需要重置。

            DataStore_2 ds = DataStoreFactory
                    .newDataStore(con , "select  *  from news_subject ");
           int n = ds.retrieve();
           for(int i=0; i<n ; i++){
               // Rows with an empty revertbutton get default comment-button HTML, so every cached
               // config has a label to render.
               if(ds.getString(i, "revertbutton").equals("") ){
                   ds.setValue(i, "revertbutton", "<span style='font-size:16px'>【发表评论】</span>");
               }
           }
          ArrayList data = ds.getData();         
            Hashtable ht = new Hashtable();
            for(int i=0; i<data.size(); i++){                
                HashMap map = (HashMap)data.get(i);
                // Each row map is stored under its id string; if two rows share an id, the later
                // one wins.
                ht.put(map.get("id").toString(), map );              
            }              
            // The table is published only after it is fully built, so readers never see a partly
            // filled table.
            subjectId2Config = ht;
        }catch (Exception e) {
            FF.log("在缓存栏目信息时发生意外");
            FF.log(e.getMessage());
        }
        // Reached after the catch as well, so a failed load still releases waiting callers, though
        // the table then stays null.
        refreshIng = false;
    }    
    //当某一个栏目中有数据内容发生变化时，清新内存里的对应栏目数据集。
    //onlyStyle  指定只清除某一个样式的输出
    public static void clearNewsListCacheOfSubjectAndItsParents(Connection con ,
            int subjectid , String onlyStyle){
      // Passing an empty where keeps the "default" style in the set removed at every level.
      clearNewsListCacheOfSubjectAndItsParents(con , subjectid,onlyStyle,"");
      NewsHome.clearSideBarHTMLCache();
      NewsHome.clearMainBodyHTMLCache();
      NewsUtil.clearNewsHTMLCache();
      NewsHome.clearAllNewsCache();
      MoveShow.clearMoveShowNewsCache(subjectid);
      // The move-show and popup caches are cleared both for this subject and for key 0.
      MoveShow.clearMoveShowNewsCache(0);
      PopupNews.clearPopupShowNewsCache(subjectid);
      PopupNews.clearPopupShowNewsCache(0);
    }
    //当某一个栏目中有数据内容发生变化时，清新内存里的对应栏目数据集。
    public static void clearNewsListCacheOfSubjectAndItsParents(Connection con ,
            int subjectid , String onlyStyle  ,String where){
        
        // Group codes come from rows whose userid is 0; each code forms part of a cached list key.
        DataStore_2 ds = DataStoreFactory.newDataStore(con , 
                "select distinct groupcode from oa_mygroup where userid=0 and (not groupcode   is null)");
        ds.retrieve();
        ArrayList  gl = new ArrayList();//组分类
        int n = ds.getRowCount();
        int i ;
        for(i=0; i<n; i++){
            gl.add( ds.getString(i, "groupcode") );
        }
        // "all" is added so the list cached for every group is dropped as well.
        gl.add("all");//全部组。
  
        //风格分类
        ArrayList sl = new ArrayList();
        // An empty onlyStyle means every style configured for the subject, filtered by where;
        // "default" is added only when where is empty.
        if(onlyStyle.equals("")){
            ds.setSelect("select  code  from news_subject_style where subject_id="+ subjectid);       
            ds.retrieve(where);
            n = ds.getRowCount();
            for(i=0; i<n; i++){
                sl.add( ds.getString(i, "code") );
            }
            if(where.equals("") )   sl.add("default");//默认。          
        }else{
            sl.add(onlyStyle);
        }
        
        for(int k=0; k<gl.size(); k++){
        for(int h=0; h<sl.size(); h++){
        String groupcode = (String)gl.get(k);               
        String style = (String)sl.get(h);        
        // For subject 12, group "all" and style "default" the key is
        // "subjectNewsList_12_all_default", with "_navigatehtml" and "_rowcount" variants removed
        // next to it.
        String key = "subjectNewsList_"+ subjectid + "_"+groupcode+"_"+  style ;      
        String key2 = key + "_navigatehtml" ;
        String key3 = key + "_rowcount" ;       
        NewsUtil.newsCache.removeEntry(key);
        NewsUtil.newsCache.removeEntry(key2);
        NewsUtil.newsCache.removeEntry(key3);
        }}
        
        //相关目录的旧版本也要清除！
        String oldKey = "oldSubjectList_"+subjectid;
        NewsUtil.newsCache.removeEntry(oldKey);
        
        // Recurses to the parent with an empty onlyStyle, so ancestors lose every style even when
        // only one was named here; it stops at a pid of 0 or less.
        int pid = FF.GetIntFromSQL(con, "select  pid from news_subject  where  id="+ subjectid );
        if(pid>0){
            clearNewsListCacheOfSubjectAndItsParents(con , pid , "" ,where);
        }
        //有关联的新闻首页缓存对象
        NewsUtil.newsCache.removeEntry(NewsUtil.key_todayupdatednews);
        NewsUtil.newsCache.removeEntry(NewsUtil.key_homeCache);
    }    
    
    /*不会缓存最后累计的栏目名称，所以每一次还是可以从数据库里取回变化后的栏目。*/
     public static String getSubjectName(HttpServletRequest req , String subjectID){
      // On failure the exception message is returned in place of a name.
      String ret = "" ;         
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try{
          int  sid = 0;
          // "url" reads the subjectid parameter, then falls back to id; both default to -1.
          if(subjectID.equalsIgnoreCase("url")){
              sid = FF.GetIntFromRequest(req, "subjectid" , -1);
              if(sid == -1){
                  sid = FF.GetIntFromRequest(req, "id" , -1);
              }
          }else{
              sid = FF.String2Int(subjectID);
          }
          String key = String.valueOf(sid);    
          con = dbf.getConnection();
          String name =  FF.GetStringFromSQL(con ,
                  "select name from news_subject where id="+ sid) ;       
          // The map is written, but each call still queries the database, so a renamed subject
          // shows at once.
          subjectId2NameMap.put(key, name);
          return name;     
      }catch(Exception e){
          ret = e.getMessage();
      }finally{
          dbf.ReleaseConnection(con);
      }       
      return ret;
  }
  
   /*不会缓存最后累计的栏目路径，所以每一次还是可以从数据库里取回变化的路径。*/
    public static String getSubjectPath(HttpServletRequest req , String subjectID){
       String ret = "" ;        
       DBF dbf = DBF.getInstance();
       Connection con = null;
       try{
           int  sid = 0;
           if(subjectID.equalsIgnoreCase("url")){
               sid = FF.GetIntFromRequest(req, "subjectid" , -1);
               if(sid == -1){
                   sid = FF.GetIntFromRequest(req, "id" , -1);
               }
           }else{
               sid = FF.String2Int(subjectID);
           }
           String key = String.valueOf(sid);   
           con = dbf.getConnection();
           // Each call rebuilds the path from the database; the map entry is only written here,
           // never read.
           String route = BuildSubjectRouteHTML(con , sid);
           subjectId2PathMap.put(key, route);
           return route;       
       }catch(Exception e){
           ret = e.getMessage();
       }finally{
           dbf.ReleaseConnection(con);
       }       
       return ret;
   }
    
    /**
     * JSP页面调用：得到某个“栏目的全部子树”
     * @param req
     * @param subjectID "url" 则代表subjectid或id号可以从请求参数里分析出来，或是直接是指定确定的栏目号。
     */
     public static String getSubjectSubTree(HttpServletRequest req , String subjectID){
       String ret = "" ;        
       DBF dbf = DBF.getInstance();
       Connection con = null;
       try{
           int  sid = 0;
           if(subjectID.equalsIgnoreCase("url")){
               sid = FF.GetIntFromRequest(req, "subjectid" , -1);
               if(sid == -1){
                   sid = FF.GetIntFromRequest(req, "id" , -1);
               }
           }else{
               sid = FF.String2Int(subjectID);
           }
           String key = String.valueOf(sid);  
           // The cache is checked before a connection is taken, so a hit costs no database access.
           if(subjectId2SubTreeMap.containsKey(key)  ){
               return (String)subjectId2SubTreeMap.get(key);
           }         
           con = dbf.getConnection();
           HashMap subjectConfig = getSubjectConfig(con , sid);
           // A subtreeflatstyle of 0, or none in the config, selects the dTree script; any other
           // value selects flat tables styled by subtreeflatcss.
           boolean  showAsTree =  FF.getIntFromMap(subjectConfig, "subtreeflatstyle", 0)  == 0;
           String css =  FF.getStringFromMap(subjectConfig, "subtreeflatcss", "");
           // An onlyonelevel of 1 limits output to direct children.
           boolean  onlyOneLevel = FF.getIntFromMap(subjectConfig, "onlyonelevel", 0) == 1;
           String route = BuildSubjectTreeHTML(con , sid
                   ,css ,showAsTree,onlyOneLevel) ;          
           // Tree mode always emits a script wrapper, so only flat mode with no visible children
           // produces an empty string and this notification.
           if(route.equals("")) {//没有子栏目时通知页面。
               route = "<script> try{ thisSubjectHasNotSub();}catch(err){} </script>" ;
           }
           subjectId2SubTreeMap.put(key, route);
           return route;      
       }catch(Exception e){
           ret = e.getMessage();
       }finally{
           dbf.ReleaseConnection(con);
       }       
       return ret;
   }

    

      /*
     * 取得一个子栏目的根目录栏目号。
     * */
     public static int getRootId(Connection con,  int id){
       // Climbs through pid until it reaches a top-level subject (pid 0) or one in the course
       // category. For example, 30 with pid 12, and 12 with pid 0, returns 12. The subject row
       // must exist.
       DataStore_2 ds = DataStoreFactory
               .newDataStore(con, "select   pid , category  from news_subject where id= "+ id);
        ds.retrieve();
        int pid = ds.getInt(0, "pid");
        String category = ds.getString(0, "category");
       if(pid==0 ||  category.equals(Admin_Subject.CS_CATEGORY_COURSE) ){
           return id;//得到根节点。  
       }       
       return getRootId(con, pid);
       
   }
                                 
    /*构建某一个栏目的所在路径html，即从顶至下。
      */
     public static String BuildSubjectRouteHTML(Connection con ,  int id){
        // Recursion bottoms out at id 0 with the home link, and each level on the way back appends
        // a separator and its own link.
        if(id==0){//已经达到了栏目根目录。           
            return "<a class=subjectroute href='index.jsp'>首页</a>" ;
        }
       
        DataStore_2 ds = DataStoreFactory
                .newDataStore(con, "select id, name , pid ,category from news_subject where id="+ String.valueOf(id));
        ds.retrieve();
        if(ds.getRowCount()==1){           
            // A course-category subject stops the upward walk, so its path starts at itself
            // without the home link. Subject 12 with pid 0 yields the home link, then "》", then
            // the link to 12. A missing row contributes "".
            return    ( ds.getString(0,"category").equals("course")?"" :
                BuildSubjectRouteHTML(con , ds.getInt(0,"pid")
        )) + "&nbsp;<span class=subjectroute>》</span>&nbsp;<a class=subjectroute "+
            "href='subject.jsp?subjectid="+ String.valueOf(id) +"'>"+ ds.getString(0 ,"name")+"</a>" ;                
        }  
        return "";
    }    
     
     /*将栏目树转为HTML文本
       //showAsTree   是否显示为我们常见的树样式
       //css  当需要被显示为平面样式时用到
      */
      public static String BuildSubjectTreeHTML(Connection con , 
              int SubjectID ,String css , boolean showAsTree ,boolean onlyOneLevel){
          String jumpURL = "subject.jsp"; 
          StringBuffer html = new StringBuffer(1024); 
          // In tree mode a dTree script is opened with a root node 0 that carries expand/collapse
          // links, plus a home node.
          if(showAsTree){
              html.append("<script language='javascript'>\n" ); 
              html.append("var subject_"+SubjectID+" = new dTree('subject_"+
                      SubjectID+"','tree/');\n");//树节点集合 
              html.append("var  d= subject_"+SubjectID+" ;\n");           
              //js部分有操作树的全部展开和收拢
              html.append("d.add(0,-1,'子栏目导航&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"javascript: d.openAll();\">" +
                      "<img src=\"image/expand.gif\"  title=\"展开功能树\"></A>  " +
                      "<A href=\"javascript: d.closeAll();\"><img src=\"image/collpesc.gif\" title=\"收拢功能树\"></A> ');\n");                      
              html.append("d.add('home',0,'首页','index.jsp','','_self');\n");  
              
          }                      
          // The subject itself must have showorder above 0; otherwise only the script wrapper, if
          // any, is returned.
          DataStore_2 ds = DataStoreFactory
                  .newDataStore(con, 
                  "select id , pid , name from news_subject where" +
                  "  id="+ SubjectID +" and showorder>0 order by  showorder asc");
          ds.retrieve();
          if(ds.getRowCount()==1){
              int id = ds.getInt(0 , "id");
              String node = String.valueOf(id);
              if(showAsTree){
                  // In tree mode the subject becomes a child of root node 0; flat mode never shows
                  // the subject itself, only its descendants.
                  html.append("d.add("+ node +
                  ",0,'"+ ds.getString(0 ,"name") + "','"+ jumpURL+"?subjectid="+
                  String.valueOf(id) +"','"+ ds.getString(0 ,"name")+ "','_self');\n");                         
              }            
              // Descendants start at level 0, which sets the flat-mode indent and the css level
              // number.
              BuildSubjectTreeHTML(con , html,  id , 
              node , jumpURL , css,showAsTree,0,onlyOneLevel) ;          
          }
          if(showAsTree){
             html.append("document.write(d);\n");             
             html.append("</script>\n");     
          }
          return html.toString();           
      }       
      /*构建某一个栏目的孩子结点html，深度优先。
       递归方法   
      */
      public static void BuildSubjectTreeHTML(Connection con , 
              StringBuffer html , int pid , String pnode  ,  String jumpURL ,
              String css , boolean showAsTree , int level , boolean onlyOneLevel){          
          // Depth-first, with one query per visited node. Only enabled children with showorder
          // above 0 appear, in showorder order.
          DataStore_2 ds = DataStoreFactory
          .newDataStore(con , "select id, pid , name  from  news_subject  " +
          " where   showorder>0  and  disabled=0" +   
          " and pid="+ pid +" order by  showorder asc");
          ds.retrieve();  
          // "@" in css becomes the 1-based depth, so "font-size:@em" at level 0 gives
          // "font-size:1em".
          String thisCSS =   FF.replaceAll(css ,"@", String.valueOf(level + 1) );//@表示用层级号来填   
          for(int i=0 ; i<ds.getRowCount(); i++){
              int id = ds.getInt(i,"id");
              String node = String.valueOf(id);          
              if(showAsTree){
                  html.append("d.add("+ node +
                  ","+ String.valueOf(pid) +",'"+ ds.getString(i,"name") + "','"+ jumpURL+"?subjectid="+
                  String.valueOf(id) +"','"+ ds.getString(i,"name")+ "','_self');\n");                
              }else{               
                  // Flat mode indents 24px per level, so a level 2 row gets a 48px spacer.
                  html.append("<table border=0 cellspacing=0 cellpadding=0 " +
                          "width=100%><tr><td><div  style='width:"+(24*level) +"px;'></div></td>"+
                          "<td width=100% align=left style=\""+thisCSS+"\">" +
                          "<a  href='"+ jumpURL+"?subjectid="+  
                  +  id + "' >" +  ds.getString(i ,"name") +"</a></td></tr></table>");              
               }       
              // Without the one-level limit, each child's own subtree is emitted right after it.
              if(!onlyOneLevel)                 BuildSubjectTreeHTML(con , html, 
                      id ,node , jumpURL  , css,showAsTree ,level+1,onlyOneLevel);       
          }      
      }     
      /*允许自子向父逐级寻找上传文件大小的控制。*/
      public static int getMaxUploadFileSize(int subjectID){      
          DBF dbf = DBF.getInstance();
          Connection con = null;
          try{
              con = dbf.getConnection();
              DataStore_2 ds = DataStoreFactory.newDataStore(con, 
                      "select id, pid ,uploadfilesize   from news_subject"); 
              // The statement is a template; each retrieve applies a new id filter to it.
              ds.retrieve( "  id="+ subjectID );
              int  ret = ds.getInt(0, "uploadfilesize");
              // A size of 0 means unset, so the loop moves to the parent row. For example, subject
              // 30 with 0 and its parent 12 with 2048 gives 2048.
              while(subjectID >0 &&  ret ==0 ){
                  subjectID = ds.getInt(0, "pid");
                  ds.retrieve( "  id="+ subjectID );
                  ret = ds.getInt(0, "uploadfilesize");
              } 
              return  ret ;  
          }catch(Exception e){
              e.printStackTrace();
          }finally{
              dbf.ReleaseConnection(con);
          }
          // Reached only when an exception was caught; 0 then means no limit was found.
          return 0;
      }
      /*允许自子向父逐级寻找上传文件类型的控制。*/
      public static String getUploadFileType(int subjectID){      
          DBF dbf = DBF.getInstance();
          Connection con = null;
          try{
              con = dbf.getConnection();
              DataStore_2 ds = DataStoreFactory.newDataStore(con, 
                      "select id, pid ,uploadfiletype   from news_subject"); 
              ds.retrieve( "  id="+ subjectID );
              // Trimmed, so a value of only spaces counts as unset and the parent is tried.
              String ret = ds.getString(0, "uploadfiletype").trim();
              while(subjectID >0 &&  ret.equals("") ){
                  subjectID = ds.getInt(0, "pid");
                  ds.retrieve( "  id="+ subjectID );
                  ret = ds.getString(0, "uploadfiletype").trim();
              } 
              return  ret ;  
          }catch(Exception e){
              e.printStackTrace();
          }finally{
              dbf.ReleaseConnection(con);
          }
          return "";
      }
      
      public static  String getSubjectCustomContent(Connection con , int subjectid){
          // The content table is loaded on first use from the connection passed in.
          if (subjectCustomContnetMap == null) {
              reloadSubjectCustomContent(con);
          }
          String key = subjectid + "";
          if (subjectCustomContnetMap.containsKey(key)) {
              return (String) subjectCustomContnetMap.get(key);
          }
          //没有此栏目的对象，则取默认
          String ret = (String) subjectCustomContnetMap.get("");
          if (ret == null) {
              ret = "";
          }
          return ret;
      }
      
      //是否是栏目自定义内容，
      //如是，则返回该自定义的栏目号
      public static  String isSubjectCustomContent(String title){
          // Returns the digits between 栏目 and 定制版面, or null when the title lacks that pattern.
          // Since the digits are optional, "栏目定制版面" yields "".
          RE re = new RE("栏目([0-9]*)定制版面");
          if (!re.match(title)) {
              return null;
          }
          String subjectid = title.substring(re.getParenStart(1), re.getParenEnd(1)) ;
          return subjectid;
      }
      
      //栏目定制版面修改后，更新缓存中的内容。
      //栏目号不大于0时作为默认内容。
      public static void setSubjectCustomContent(int  subjectid, String content){
          // Updates are ignored until the table has been loaded, so a later load reads the current
          // rows.
          if (subjectCustomContnetMap == null) {
              return ;
          }
          String key = String.valueOf(subjectid);
          // A subject id of 0 or less is stored under the empty key, which acts as the default
          // content.
          if(subjectid <= 0){
              key = "";
          }
          subjectCustomContnetMap.put(key, content);
      }
      
      private static void reloadSubjectCustomContent(Connection con
              ){
          DataStore_2 ds = DataStoreFactory
                    .newDataStore(con , "select  content , title from news_news ");
           // Only news titles ending with 定制版面 are read; the regex then keeps those with the full
           // 栏目…定制版面 form.
           ds.retrieve(" title  like  '%定制版面' " );
           subjectCustomContnetMap = new Hashtable();
           RE re = new RE("栏目([0-9]*)定制版面");
           for (int i = 0; i < ds.getRowCount(); i++) {
               String t =  ds.getString(i, "title");
               if(re.match(t)){
                   // A title with no digits is stored under "", which is the same default key
                   // setSubjectCustomContent uses. Rows with the same id overwrite earlier ones.
                   String subjectid = t.substring(re.getParenStart(1), re.getParenEnd(1)) ;
                   String content =  ds.getString(i, "content");
                   subjectCustomContnetMap.put(subjectid, content);
               }
           }
      }
      
      
      
    /**
     * Demonstrates the title parsing: "栏目67定制版面" prints 67.
     */
    public static void main(String[] args) {
        String t = "栏目67定制版面";
        RE re = new RE("栏目([0-9]*)定制版面");
        if(re.match(t)){
            String subjectid = t.substring(re.getParenStart(1), re.getParenEnd(1)) ;
            System.out.println(subjectid);
        }
    }

    
}
