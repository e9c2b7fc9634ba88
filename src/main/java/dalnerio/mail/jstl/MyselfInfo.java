/*
 * Loads the current user's desktop settings from their news_user row and related helpers into
 * public fields that templates read. The constructor opens one connection and fills the flags, the
 * raw row map, the face image path, the default pane and the desktop URL, then releases the
 * connection. An exception stops the filling, leaving the later fields at their initial values.
 */
package dalnerio.mail.jstl;

import System.WiseScript;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * Settings of the current user, used in templates as:
 *  #$myself.DefaultPane
 *  #$myself.DesktopUrl
 *  #$myself.autoLoadIM
 *  #$myself.showMyInfoCenter
 *  #$myself.showMyFile
 *  #$myself.myFace
 */
public class MyselfInfo {
  public User user;
  private HttpServletRequest request;

  public HashMap Info;
  
  public int DefaultPane;
  public String DesktopUrl = "";
  public boolean autoLoadIM = true;
  public boolean showMyInfoCenter = true;
  public boolean showMyFile = true;
  public boolean autofullscreen =false;
  public String myFace = "";
  
  public MyselfInfo(HttpServletRequest req){
    request=req;
    user=User.getUserFromRequest(req);
    
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try{
      con = dbf.getConnection();
      
      String sql = "select  *   from  news_user   where id="+String.valueOf(user.getId());
      DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
      ds.retrieve();
      
      autoLoadIM = autoLoadIM(req, con, user.getId());
      
      // Each flag is true only when its column holds exactly 1.
      showMyInfoCenter = ds.getInt(0,"showmyinfocenter")==1;
      showMyFile = ds.getInt(0,"showmyfile")==1;
      autofullscreen = ds.getInt(0,"autofullscreen")==1;

      if(ds.getRowCount()==0){
        ds.insertRow(0);
      }
      // Info is the first row's map, taken from an inserted empty row when the query found none.
      Info = ((HashMap)  ds.getSafeData().get(0));

      myFace = getImg( request, user.getId() );

      DefaultPane = User.getDefaultPaneOnDesktop(con, user.getId());
      DesktopUrl = User.getDesktopUrl(con, user.getId(), user.getUnit());
    }
    catch (Exception e){
    }
    finally{
      dbf.ReleaseConnection(con);
    }
  }

  /**
   * A per-user script value overrides the global imautostart setting: an empty value falls back to
   * the global flag, otherwise only "1" means true.
   */
  public static boolean autoLoadIM(HttpServletRequest req, Connection con, int userid){
    boolean b = FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig, "imautostart", 0)==1;
    String s = WiseScript.GetScript(con, "wise_config", String.valueOf(userid)+"/autoloadim" );
    if(s.equals("")) return b;
    return s.equals("1");
  }

  /**
   * Users are bucketed into folders of 10000 ids, so id 23456 looks in upload/userface/2. The gif,
   * jpg, png and bmp files are tried in that order; if none exists, the default image path is
   * returned.
   */
  public static String getImg(HttpServletRequest request,int id){
    int n = id/10000;
    String d="";
    String t=   "upload/userface/"+n;
    String path = System_BaseInfo.getUploadParentPath() + "/" + t;
    FF.MkDirs(path);
    if( FF.fileExists( path + "/" + id + ".gif" ) ){
      return t + "/" + id + ".gif?tm="+d;
    }
    else if( FF.fileExists( path + "/" + id + ".jpg" ) ){
      return t + "/" + id + ".jpg?tm="+d;
    }
    else if( FF.fileExists( path + "/" + id + ".png" ) ){
      return t + "/" + id + ".png?tm="+d;
    }
    else if( FF.fileExists( path + "/" + id + ".bmp" ) ){
      return t + "/" + id + ".bmp?tm="+d;
    }
    else{
      return "image/nophoto.gif";
    }
  }

  

}
