/*
 * A RemoteCaller subclass whose handlers each take and return an RPCParameter. Save writes posted
 * image bytes as a PNG under the upload path in a wiseim/yyyy/MM/dd/ folder and returns the
 * relative name. getFlowCount collects a user's per-category flow counts and an inner-mail count
 * into one map under "count". Both handlers report errors through Success and ErrorText on the
 * returned RPCParameter instead of throwing.
 */
package dalnerio.flow.sollevex;

import IM.client.FlowConst;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.impl.DataStoreFactory;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.flow.jstl.FlowCount;
import dalnerio.mail.jstl.InnerMailNeedReceiveCount;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

@SuppressWarnings("serial")
public class ChatDrawSave extends RemoteCaller{
	//将传入的图片数据按日期目录保存为PNG，返回相对文件名
    public RPCParameter Save(RPCParameter param)
    {
      RPCParameter ret=new RPCParameter();
      DBF dbf=DBF.getInstance();
      Connection con=null;
      try{
        con=dbf.getConnection();
        // A fresh GUID names the file, so several saves in one day do not collide.
        String filename=DataStoreFactory.newGUID();
        Object v=param.get("img");
        // Without an img value nothing is written, and the bare GUID is still returned with
        // Success true.
        if (v!=null){
          // img must hold a byte array; any other type throws ClassCastException, which is
          // reported through ErrorText.
          byte[] b=(byte[])v;
          SimpleDateFormat sdf2=new SimpleDateFormat("yyyy/MM/dd/");
          String subDir=sdf2.format(new Date());

          // The date folder is created first, because FileOutputStream cannot create missing
          // directories.
          FF.MkDirs(ConfigPath.getUploadPath()+File.separator+"wiseim/"+subDir);

          FileOutputStream fos=new FileOutputStream(new File(ConfigPath.getUploadPath()+File.separator+"wiseim/"+subDir,filename+".png"));
          fos.write(b);
          fos.close();

          // The returned name is the date folder plus the GUID, without ".png", for example
          // "<yyyy>/<MM>/<dd>/<guid>".
          filename=subDir+filename;
        }
        ret.put("filename",filename);
        ret.Success=true;
      }catch(Exception e){
    	ret.Success=false;
    	FF.log(e.getMessage());
        ret.ErrorText=e.getMessage();
      }finally{
        // The connection is released in finally on both paths, even though Save does not use it
        // for any query.
        dbf.ReleaseConnection(con);
      }
      return ret;
    }
    @SuppressWarnings("deprecation")
	public RPCParameter getFlowCount(RPCParameter param)
    {
      RPCParameter ret=new RPCParameter();
      try{
        // userid defaults to 0 when the parameter is missing.
        int userid=param.get("userid",0);
        HashMap map=new HashMap();
        // FlowCount is built from the base info of the servlet request; its Count_* fields are
        // copied into the map under the FlowConst action keys.
        FlowCount fc=new FlowCount(System_BaseInfo.getInstance((HttpServletRequest)param.request()),userid,false);

		map.put(FlowConst.Action_MyDraft,fc.Count_MyDraft);//1
		map.put(FlowConst.Action_MyFlowing,fc.Count_MyFlowing);//2
		map.put(FlowConst.Action_MyEnd,fc.Count_MyEnd);//3

		map.put(FlowConst.Action_ToDo,fc.Count_ToDo);//4
		map.put(FlowConst.Action_ToDo_normal,fc.Count_ToDo_normal);//5
		map.put(FlowConst.Action_ToDo_onlyim,fc.Count_ToDo_onlyim);//6
		map.put(FlowConst.Action_ToDo_tf2006list,fc.Count_ToDo_tf2006list);//7

		map.put(FlowConst.Action_ICommitNotReceived,fc.Count_ICommitNotReceived);//8
		map.put(FlowConst.Action_NotArrive,fc.Count_NotArrive);//9
		map.put(FlowConst.Action_DoneDoing,fc.Count_DoneDoing);//10
		map.put(FlowConst.Action_DoneEnd,fc.Count_DoneEnd);//11

		map.put(FlowConst.Action_Postil,fc.Count_Postil);//12
		map.put(FlowConst.Action_ToPostil,fc.Count_ToPostil);//13

		map.put(FlowConst.Action_DelegateApply,fc.Count_DelegateApply);//14
		map.put(FlowConst.Action_MyDelegateApply,fc.Count_MyDelegateApply);//15

		map.put(FlowConst.Action_ToReceive,fc.Count_ToReceive);//16
		map.put(FlowConst.Action_UntreadToMe,fc.Count_UntreadToMe);//17
		map.put(FlowConst.Action_IUntreaded,fc.Count_IUntreaded);//18

		map.put(FlowConst.Action_DeferApply,fc.Count_DeferApply);//19
		map.put(FlowConst.Action_MyDeferApply,fc.Count_MyDeferApply);//20
		// The mail count is stored under the literal key "内部邮件" instead of a FlowConst action, so
		// clients must look it up by that string.
		map.put("内部邮件",new Integer(InnerMailNeedReceiveCount.getMailCount(userid)));//21
        ret.put("count",map);

		ret.Success=true;
      }catch(Exception e){
    	ret.Success=false;
    	FF.log(e.getMessage());
        ret.ErrorText=e.getMessage();
      }
      return ret;
    }
}
