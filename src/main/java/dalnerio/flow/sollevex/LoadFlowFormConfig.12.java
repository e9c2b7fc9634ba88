package dalnerio.flow.sollevex;

import System.WiseScript;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import flow.ZDataParser;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import org.json.JSONObject;

import dalnerio.AutoBackupTask;
import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.WiseFilter;
import dalnerio.flow.engine.im.IMFlow;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.ImportTF2006Flow;
import dalnerio.flow.jsprpc.SaveAttachment;
import dalnerio.flow.jsprpc.SaveMyWork;
import dalnerio.flow.jsprpc.WorkToExcel;
import dalnerio.mail.rpc.Admin_MyUser;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.mail.rpc.Admin_System_User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.FF;
import dalnerio.workday.jstl.WorkDay;

public class LoadFlowFormConfig extends RemoteCaller{

   public RPCParameter setConfig(RPCParameter parameter) {
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String name = parameter.get("name", "");
            String value = parameter.get("value", "");
            name = "自定义设置->" + name;
            WiseScript.SetScript(con,"wise_config",name,value);
            ret.Success = true;
        } catch (Exception e) {
            ret.Success = false;
            ret.ErrorText = e.getMessage();
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

   public RPCParameter getConfig(RPCParameter parameter) {
      RPCParameter ret = new RPCParameter();
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try {
          con = dbf.getConnection();
          String name = parameter.get("name", "");
          name = "自定义设置->" + name;
          String value=WiseScript.GetScript(con,"wise_config",name);
          ret.put("value", value);
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
          return ret;
      } finally {
          dbf.ReleaseConnection(con);
      }
      return ret;
  }

  public RPCParameter deleteConfig(RPCParameter parameter) {
     RPCParameter ret = new RPCParameter();
     ret.Success = true;
     String name = parameter.get("name", "");
     deleteConfig(name);
     return ret;
 }

  public static void deleteConfig(String name) {
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         name = "自定义设置->" + name;
         WiseScript.deleteScript(con,"wise_config",name);
     } catch (Exception e) {
         return;
     } finally {
         dbf.ReleaseConnection(con);
     }
 }

    //获取服务器时间
  public RPCParameter getServerDate(RPCParameter parameter) {
      RPCParameter ret = new RPCParameter();
      try {
          ret.put("serverdate",new Date());
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
      }
      return ret;
  }        

  public RPCParameter databaseBackup(RPCParameter p){
        databaseBackup();
        return p;
  }

  public static void databaseBackup(){
      Thread t = new Thread() {
          public void run() {
              AutoBackupTask at = new AutoBackupTask();
              at.run();
          }
      };
      t.start();
  }
   public RPCParameter createNews(RPCParameter p) {
      RPCParameter ret = new RPCParameter();

      try {
          int userid=p.get("userid", 0);
          String title=p.get("title", "");
          String rq = p.get("rq", "");
          int subjectId = p.get("subjectId", 0);
          int topicId = p.get("topicId", 0);
          boolean canRevert=p.get("canRevert", false);
          String content=p.get("content","");
          String tag=p.get("tag", "");

          int id = NewsUtil.createNews(userid, title, rq, subjectId, topicId, canRevert, content, tag);
          ret.put("id",id);
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
      }
      return ret;
  }
 public RPCParameter someUserOfDepartment(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     

     DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                 con = dbf.getConnection();
                 int gwid =p.get("gwid",0);
                 int bmid = p.get("bmid", 0);
                 String groupCode=p.get("groupCode", "");
                 ArrayList toList = new ArrayList();
                 FlowUtil.addSomeUserToList(con, gwid,bmid,groupCode, toList);
                 String t="";
                 for(int i=0;i<toList.size();i ++){
                     if(t.equals("")){
                         t=String.valueOf( ((Integer)toList.get(i)).intValue());
                     }else{
                         t=t+","+String.valueOf( ((Integer)toList.get(i)).intValue());
                     }
                 }
                 
                 ret.put("ids",t);
                 ret.Success = true;

             } catch (Exception e) {
                 ret.Success = false;
                 ret.ErrorText = e.getMessage();
                 return ret;
             } finally {
                 dbf.ReleaseConnection(con);
             }
             return ret;

 }

 public RPCParameter todayIsHoliday(RPCParameter p){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                    con = dbf.getConnection();
                    boolean b=WorkDay.IsRestDay(con, FF.Get_yyyyMMdd_Date(new Date()));
                    ret.put("isholiday",b);
                    ret.Success = true;
		} catch (Exception e) {
                    ret.Success = false;
                    ret.ErrorText = e.getMessage();
                    return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
     return ret;
 }

 public RPCParameter billRightPermit(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ret = billRightPermit(con,p);
     } catch (Exception e) {
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 public static RPCParameter billRightPermit(Connection con,RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     
     int userid = p.get("userid", 0);
     if(userid==1){
         ret.put("permit",true);
         ret.Success = true;
         return ret;
     }
     
     String doWhat = p.get("dowhat", "");
     String tableName=p.get("tablename", "");
     String guid=p.get("id", "");
     boolean ViewPublic=false;
     DataStore_2 ds = DataStoreFactory.newDataStore(con,
     		"select  *    from oa_bill    where  tablename='"+tableName.replace("'", "''")+"'");
     ds.retrieve();
     if(ds.getRowCount()==0){
         ret.put("permit",false);
         ret.Success = true;
         return ret;
     }
     ViewPublic=ds.getInt(0,"viewpublic")==1;
     boolean EditPublic=ds.getInt(0,"editpublic")==1;
     boolean DeletePublic=ds.getInt(0,"deletepublic")==1;
     boolean ObsoletePublic=ds.getInt(0,"obsoletepublic")==1;
     if(EditPublic)ViewPublic=true;

     ds.setSelect(" select * from "+tableName+"  where  id='"+guid.replace("'", "''")+"'");
     ds.retrieve();

     int billOwner=ds.getInt(0,"userid");
     boolean b=true;
     if(doWhat.equalsIgnoreCase("view")){
         if(ViewPublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }

      if(doWhat.equalsIgnoreCase("edit")){
         if(EditPublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      if(doWhat.equalsIgnoreCase("delete")){
         if(DeletePublic){
             b=true;
         }else if(billOwner==userid || userid==1){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      if(doWhat.equalsIgnoreCase("obsolete")){
         if(ObsoletePublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      if(doWhat.equalsIgnoreCase("verify")){
          b=true;
      }
     ret.put("permit",b);
     ret.Success = true;
     return ret;
 }
 public RPCParameter theStepisOnlyOneCandidate(RPCParameter p){
        HttpServletRequest request = (HttpServletRequest) p.request();
        int workid = p.get("workid", 0);
        String nodeguid = p.get("nodeguid", "");
        int priorStepUserId = p.get("priorStepUserId",1);
        int priorStepUserGroup = p.get("priorStepUserGroup", 0);
        return theStepisOnlyOneCandidate(User.getUserFromRequest(request), workid, priorStepUserId,priorStepUserGroup, nodeguid);
 }

 public static RPCParameter theStepisOnlyOneCandidate(User user,int workid,int priorStepUserId,int priorStepUserGroup,String nodeguid){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ret.put("yes",IMFlow.theStepisOnlyOneCandidate(user,con, workid, priorStepUserId,priorStepUserGroup,nodeguid));
         ret.Success = true;
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;

 }

 public RPCParameter importTF2006Flow(RPCParameter p){
        HttpServletRequest request = (HttpServletRequest) p.request();
        int spdxbm = p.get("spdxbm", 0);
        int lch = p.get("lch", 0);
        int nodeid = p.get("nodeid", 0);
        int unit = p.get("unit", 0);
        return importTF2006Flow(request,unit,spdxbm,lch,nodeid);
 }

 public static RPCParameter importTF2006Flow(HttpServletRequest request,int toUnit ,int spdxbm,int lch,int nodeid){
     RPCParameter ret = new RPCParameter();

     try {
         JSONObject json = ImportTF2006Flow.importTF2006Flow(1,toUnit,spdxbm,lch,nodeid,request);
         ret.put("flowid",json.get("flowid","-1"));
         ret.Success=json.getBoolean("success",false);
         ret.ErrorText=json.getString("message", "");

     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
     }
     return ret;

 }

 public RPCParameter newUser(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     int toUnit=p.get("unit",0);
     String name=p.get("name","");
     String showName=p.get("showName","");
     String ssoname=p.get("ssoname","");
     String password=p.get("password","");
     int freezed=p.get("freezed", 1);
     int oa=p.get("oa", 0);
    ZDataParser zdp=Admin_System_User.newUser(toUnit, name, showName, ssoname, password, freezed, oa);
     ret.Success=zdp.get("ok", "").equals("true");
     ret.ErrorText=zdp.get("error", "");
     ret.put("userid",zdp.get("id", -9999));
     return ret;
 }

 public RPCParameter newGroup(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     int toUnit=p.get("unit",0);

    int parentGroupId=p.get("parentGroupId", 0);
     String name=p.get("name","");
    String code=p.get("code","");
    String unitCode=p.get("unitCode","");
     boolean realGroup=p.get("realGroup", true);

      DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ZDataParser zdp=new ZDataParser(Admin_System_Group.newGroup(con,toUnit, parentGroupId+"", name, code, unitCode, realGroup));
         ret.Success=zdp.get("ok", "").equals("true");
         ret.ErrorText=zdp.get("error", "");
         ret.put("groupid",zdp.get("id", -9999));
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }
 
 public RPCParameter addUserToGroup(RPCParameter p){
    RPCParameter ret = new RPCParameter();
     int userid=p.get("userid", 0);
    int groupid=p.get("groupid",0);
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ret.Success=Admin_MyUser.AddFriend(con, userid, groupid);
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 public RPCParameter readDataFromExcel(RPCParameter p){
              HashMap map = (HashMap)p.get("map");
                byte []  excelFileData=(byte[])p.get("excel");
       RPCParameter ret= WorkToExcel.readDataFromExcel(map, excelFileData);
      return ret;

 }

 public RPCParameter onCommission(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     HttpServletRequest request = (HttpServletRequest) p.request();
     User user = User.getUserFromRequest(request);

     try {
         String url = p.get("url", "");
         int operationid = p.get("operationid", 0);
         ret.put("permit", WiseFilter.urlOnCommision(user, url,operationid));
         ret.Success = true;
     } catch (Exception e) {
         FF.log("onCommission 发生错误： " + e.getMessage());
         e.printStackTrace();
         ret.Success = false;
         ret.ErrorText = e.getMessage();
     }
     return ret;

 }

 public RPCParameter clearNewsListCacheOfSubjectAndItsParents (RPCParameter p){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         int subjectid=p.get("subjectid", 0);
         SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,subjectid,"");
         ret.Success = true;
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 //拍照上传
 public RPCParameter saveCamera(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                    con = dbf.getConnection();
                    int workid=p.get("workid",0);
                    int UserID=p.get("userid",0);
                    String fileName=p.get("filename","");
                    String GUID=FF.GetStringFromSQL(con,"select guid from oa_mywork where id="+workid);

                    byte[] bs = (byte[]) p.get("bytes");
                    String tempFile=ConfigPath.getUploadPath()+File.separator+ DataStoreFactory.newGUID()+".jpg";
                   FileOutputStream fos=new FileOutputStream(tempFile);
                   fos.write(bs);
                   fos.close();

                    String data="";
                    int attachmentID=FF.GetIntFromSQL(con,
                                        "select  id  from  oa_mywork_attachment  where workid="+workid+" and name='"+fileName.replace("'", "''")+"'");
                    if(attachmentID>0){
                     data= SaveAttachment.modifyAttachmentForWorkToSave(tempFile, fileName, con, attachmentID+"", false, true);

                  }else{
                      data= SaveMyWork.newAttachmentForWorkToSave(UserID, 
                                        tempFile,
                                        		fileName,
                                        		con,
                                        		workid,
                                        		GUID,
                                        		false,
                                        		true,"照片");

                    }
                    FF.DeleteFile(tempFile);
                    ret.Success =true;
                    ret.put("data",data);
		} catch (Exception e) {
                    FF.log("saveCamera 发生错误： " + e.getMessage());
                 ret.Success = false;
                 ret.ErrorText=e.getMessage();
                 return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

         return ret;
 }

 public RPCParameter RemoteSavePhoto(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
          con = dbf.getConnection();
          String id = p.get("id", "");
          String name = p.get("name", "");
          String photo = p.get("photo", "");
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_user_photo");
          ds.setUpdateProperty("oa_user_photo", "id", "*", "id");
          ds.retrieve("id='" + id.replace("'", "''") + "'");
          if(ds.getRowCount() == 0)
          {
             ds.insertRow(0);
          }
          ds.setValue(0, "id", id);
          ds.setValue(0, "name", name);
          ds.setValue(0, "photo", photo);
          if(!ds.update(true))
          {
             throw new Exception(ds.getError().getMessage());
          }
        ret.Success = true;
      } catch (Exception ex) {
          ret.Success = false;
          ret.ErrorText=ex.getMessage();
      }finally {
			dbf.ReleaseConnection(con);
      }
          return ret;
 }

 //发短信
 public RPCParameter RemoteSendSMS(RPCParameter p){
          RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
          con = dbf.getConnection("jdbc/fpyz");
          String tel = p.get("tel", "");
          String info = p.get("info", "");
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from TMessageSend");
          ds.setUpdateProperty("TMessageSend", "FID", "*|~FID", "FID");
          ds.insertRow(0);
          ds.setValue(0, "FReceivePhone", tel);
          ds.setValue(0, "FSendPhone", "示例单位身份证验证");
          ds.setValue(0, "FSendContent", info);
          if(!ds.update(true))
          {
             throw new Exception(ds.getError().getMessage());
          }
          ret.Success = true;
      } catch (Exception ex) {
          ret.Success = false;
          ret.ErrorText=ex.getMessage();
      }finally {
			dbf.ReleaseConnection(con);
      }
          return ret;
 }

 public RPCParameter getSQLFromTemplate(RPCParameter p){

     HttpServletRequest request = (HttpServletRequest) p.request();
     int unit=p.get("unit", 1);
     String templateid=p.get("templateid", "");
     String queryName=p.get("queryName","");
     boolean format=p.get("formatit", true);
     return getSQLFromTemplate(request, unit, templateid, queryName, format);
 }
 
}
