/*
 * Empties workflow data tables. run first exports the database through DBExport. It then truncates
 * the fixed oa_mywork tables and each table-type datasource named in the db.xml of flow templates
 * that oa_flow still references, sending progress tips to the user as server feedback actions.
 * Clear is the entry point: a static isRunning flag makes it return at once while a run is marked
 * as in progress. The connection is released to DBF after the truncations.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;

import java.io.File;
import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class DBClear implements Ilog {

  
  /**
   * Static, so the flag is shared by every instance and by the static Clear check.
   */
  private static boolean isRunning = false;
  private String RootPath = "";
  private String AppRootPath ="";
  private User user = null;
  private Connection con;
  
  public static boolean isRunning(){
    return isRunning;
  }
  
  private DBClear(Connection con,User user,String rootPath,String appRootPath){
    this.con = con;
    this.RootPath = rootPath;
    // Adds a slash so RootPath ends with a separator whichever separator style the path uses.
    if( !(RootPath.endsWith("/") || RootPath.endsWith("\\") )){
      RootPath+="/";
    }
    this.AppRootPath = appRootPath;
    this.user = user;
  }
  
  public static void Clear(Connection con,User user,String appRootPath){
    if(isRunning){
      return;
    }
    String path = MyDir.GetUserRootPath(user);
    DBClear clear = new DBClear(con,user,path,appRootPath);
    clear.run();
  }
  
  public String buildClearCallbackAction(String info){
    // Wraps the escaped text in the OptimizeInfo action format sent to the user's client.
    String t = "<action>OptimizeInfo</action><info>"+Escape.escape( info )+"</info>";
    return t;
  }
  
  public void Tip(String s){
    Server.SystemFeedbackAction(user.getId(), buildClearCallbackAction(s));
  }
  
  public void run(){     
     isRunning = true;
     try{
       String path = user.getFileRoot();
       // The export runs before any truncation; if it throws, the truncations are skipped and the
       // error text is sent as a tip.
       DBExport export = new DBExport(user,path,System_BaseInfo.AppRoot);
       export.run();
    try{
      clear(con, "oa_mywork");
      clear(con, "oa_mywork_attachment");
      clear(con, "oa_mywork_defer");
      clear(con, "oa_mywork_delegateapply");
      clear(con, "oa_mywork_delegatehistory");
      clear(con, "oa_mywork_needdays");
      clear(con,"oa_mywork_pass");
      clear(con,"oa_mywork_postil");
      clear(con, "oa_mywork_process");
      clear(con, "oa_mywork_withdraw");
      //基于工作流表单配置
      clearFlowData(con);
      
    }catch(Exception e){
      
    } 
    finally{
        // Releases the connection after the truncations, whether or not they failed.
        DBF dbf = DBF.getInstance();
        dbf.ReleaseConnection(con);
    }

    
    }catch(Exception e){
      String tip = e.getMessage();
       // An exception without a message still produces a visible tip.
       if(tip == null){
         tip = "<span>错误</span>";
       }
       Tip( tip );
    }   
    // The flag is reset and the final tip is sent on both the success and the error path.
    isRunning = false;
    Tip( "<font  color=blue>数据清理结束。</font>"  );
  }
 
  public void clear(Connection con,String table){
    Tip( "<br><span>正在清除："+table+"</span><br>" );
    FF.SafeExecute(con,  " truncate table " + table);
  }
  
  public void clearFlowData(Connection con){
    String tablename = "";
    String xmlfile = "";
    try{
      String flowRootPath = this.AppRootPath + "/flowform";
      File flowDir = new File( flowRootPath );
      if(flowDir == null){
        return;
      }
      String[] flowdirs = flowDir.list();
      // Only subdirectories whose names are canonical integers count as units, for example "12"
      // passes but "012" fails because String.valueOf(12) is "12".
      for(  int k = 0 ; k < flowdirs.length ; k++ ){
         File tf = new File( flowRootPath , flowdirs[k] );
         if (!tf.isDirectory()){
           continue;
         }
         String unit = flowdirs[k];
         int u = FF.String2Int( unit);
         if(!String.valueOf(u).equals(unit)){
            continue;
         }
         // Template folders are listed under LoadFlowFormConfig.getFlowFormRoot(), not under
         // flowRootPath, which is used only to find the unit names.
         String flowPath = LoadFlowFormConfig.getFlowFormRoot() +"/"+ unit ;
         File subDir = new File( flowPath );
         if(subDir == null){
           continue;
         }
         String[] dirs = subDir.list();     
         if(dirs == null){
           continue;
         }
         int template_id = 0;
         for(int i=0;i<dirs.length;i++){          
           template_id = FF.String2Int( dirs[i]);           
           // Templates with no oa_flow row of ttype 2 are skipped, so their tables are left
           // intact.
           if(!useredByFlow(con, template_id)){
             continue;
           }           
                      
           // A template without a readable db.xml returns null and is skipped.
           xmlfile =  subDir+"/"+dirs[i]+"/db.xml";
           byte[] db = FF.readBytesFromFile( xmlfile );
           if(db == null){continue;}
           // Parse errors for one template are caught below, so the loop goes on to the next
           // template.
           try{
             KXML xml = KXML.newInstance(db ) ;
             Document document = new Document();
             document.parse(xml);
             
             Element[] dsc  = document.getRootElement().getElements("datasource");
             
             for(int fi =0 ; fi < dsc.length ; fi ++){
               Element e = dsc[fi];
               String name = e.getAttributeValue("name", "");
               String type = e.getAttributeValue("type", "table");
               // Only datasources of type table are cleared, and that type applies when the
               // attribute is absent.
               if(type.equalsIgnoreCase("table")){
                 Element tableE = e.getElement("table");
                 tablename = tableE.getAttributeValue("name", "");
             
                 clear(con, tablename );
               }
             }
           }catch(Exception tt){
             
           }
           
         } 
         
      }

    }catch(Exception e){
      System.out.print(xmlfile + "清除工作流表："+tablename+"数据时发生错误"+":");
      FF.log( e.getMessage() );
    }
  }
  
  /**
   * True when at least one oa_flow row with ttype 2 uses this template_id.
   */
  public static boolean useredByFlow(Connection con,int template_id){     
     DataStore_2 ds = DataStoreFactory.newDataStore(con,
       "select  id , name  from oa_flow where ttype=2 and template_id="+template_id);
     ds.retrieve();
     if(ds.getRowCount()>0){
       return true;
     }else{
       return false;
     }       
  }
}
