/*
 * Handles operations that each take a JSON text argument and return a string. Each public method
 * parses its parameter with JSONObject, uses a default for any missing key, and passes the values
 * to a helper such as RoleRightManage, DirZip, RPC, FF, SmsDemo or WX_UTIL. dirZip, saveAsImage
 * and smsCode return an empty string on success and the exception message on failure. getAllRole
 * and grantOrRevokeRoleToUser return JSON text. The methods share no instance state, so they can
 * be called in any order. Only smsCode leaves background work behind: a delivery-detail query that
 * runs after it has returned.
 */
package dalnerio.flow.sollevex;

import IM.server.Server;

import sollevex.RPC;
import sollevex.RPCParameter;

import com.aliyuncs.dysmsapi.model.v20170525.QuerySendDetailsResponse;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;

import excel.core.impl.DelayRun;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import test.SmsDemo;

import weixin.WX_UTIL;

import dalnerio.DBF;
import dalnerio.RBAC.RoleRightManage;
import dalnerio.DalnerioTask;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

@SuppressWarnings("serial")
public class CallByJS {
	/**
	 * 给用户授权或取消授权。如果对一个已经有授予的权限再次授权也算成功
	 * @param param
	 * {userid:0,roleid:0,state:0}
	 * state=1表示授权，state=0表示取消授权
	 * @return {success:true|false,message:'如果是false则返回错误信息'}
	 */
	public String grantOrRevokeRoleToUser(String param){
		// Each missing key defaults to 0. The JSON result of setUserRole is returned unchanged as
		// text.
		JSONObject js=new JSONObject(param);
		int userid=js.getInt("userid", 0);
		int roleid=js.getInt("roleid", 0);
		int state=js.getInt("state", 0);
		JSONObject ret=RoleRightManage.setUserRole(userid, roleid, state);
		return ret.toString();
	}
	/**
	 * 取出所有的角色ID
	 * @param param
	 * @return [id1,id2,id3,...]
	 */
	public String getAllRole(String param){
		DBF dbf=DBF.getInstance();
		Connection con=null;
		// The finally block releases the connection whether the query succeeds or fails; if
		// getConnection itself throws, con is still null when it is released.
		try{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select id from oa_role");
			// retrieve returns the row count n, and each row's id is then read by its index; a
			// table with no rows gives "[]".
			int n=ds.retrieve();
			JSONArray ja=new JSONArray();
			for(int i=0;i<n;i++){
				ja.put(ds.getInt(i, "id"));
			}
			return ja.toString();
		}catch(Exception e){
			FF.log(e);
			return "[]";
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * @param param
	 * {zipfile:'要生成的ZIP文件名',dir:'要打包的目录'}
	 * @return
	 */
	public String dirZip(String param){
		JSONObject js=new JSONObject(param);
		// Both keys default to an empty string, which is passed on to DirZip.zip as is.
		String zipFile=js.getString("zipfile", "");
		String dir=js.getString("dir", "");
		try {
			DirZip.zip(zipFile, dir);
		} catch (Exception e) {
			// The exception message becomes the result; reaching the end means success and returns
			// an empty string.
			return e.getMessage();
		}
		return "";
	}
	/**
	 * @param param
	 * {remote:'要远程运行脚本的地址',script:'要提交的脚本',run:'运行的函数'}
	 * @return 返回字符串
	 */
	public String remoteRunScript(String param){
		JSONObject js=new JSONObject(param);
		String remote=js.getString("remote", "");
		String script=js.getString("script", "");
		String run=js.getString("run", "");

        try {
        	RPCParameter p=new RPCParameter();
        	// This server's home URL is sent to the remote side under the key "client", together
        	// with the script and the function name.
        	String client=Server.getHomeURL();
        	p.put("client", client);
        	p.put("script", script);
        	p.put("run", run);

        	if (!remote.endsWith("/")){
    			remote+="/";
    		}
        	// remoteScriptRun is invoked on the remote servlet; its "ret" value is returned, or an
        	// empty string when the reply has none.
        	p=RPC.Call(remote+"servlet/dalnerio.flow.sollevex.ExtendedFunction", "remoteScriptRun", p);
        	return p.get("ret", "");
        }catch(Exception e){
        	FF.log(e.getMessage());
        	return e.getMessage();
        }
	}
    /**
     * @param param
     * {url:'url地址',charset:'提交编码UTF-8,GB2312,GBK......',
     *  data:'post提交的字符串',needBase64Encode:true|false}
     * needBase64Encode表示是否将提交的内容编码BASE64
     * @return 提交后返回的字符串
     */
    public String postStringToURL(String param){
        JSONObject js=new JSONObject(param);
        String surl=js.getString("url", "");
        // The charset defaults to UTF-8, and data is Base64-encoded only when needBase64Encode is
        // true.
        String charset=js.getString("charset", "UTF-8");
        String data=js.getString("data","");
        boolean needBase64Encode=js.getBoolean("needBase64Encode", false);
        try{
        	return FF.postStringToURL(surl, data, charset, needBase64Encode);
        }catch(Exception e){
        	FF.log(e.getMessage());
        	return e.getMessage();
        }
    }
    /**
     * 将$#{image}#$格式的BASE64码保存为JPG文件
     * @param param
     * {file:'',type:'jpg|png',data:'$#{image}#$开头的BAES64码字符串'}
     * @return 字符串
     */
    public String saveAsImage(String param){
        JSONObject js=new JSONObject(param);
        String file=js.getString("file", "");
        String type=js.getString("type", "jpg");
        String data=js.getString("data", ""); //"$#{image}#$"
        try{
          // The prefix is removed by its length alone (11 characters). A data string shorter than
          // that makes substring throw, and the catch returns the exception message.
          data=data.substring("$#{image}#$".length());
          byte[] b=Base64Coder.decode(data.toCharArray());
          // An empty decode result counts as failure, so the method returns the message "error".
          if (b.length==0) throw new Exception("error");
          // FileOutputStream creates the file or overwrites an existing one at the given path.
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(file)));
		  bos.write(b);
		  bos.flush();
		  bos.close();
        }catch(Exception e){
        	FF.log(e.getMessage());
        	return e.getMessage();
        }
        return "";
    }
    /**
     * 发送短信验证
     * @param param
     * {tel:'手机号码',info:'包括一个{code}变量的字符串',
     * sign:'短信签名',template:'模板'}
     * 如{tel:'13900000000',info:'您的验证码是{code}，请保管好不要提供给别人。',
     * sign:'示例签名',template:'SMS_00000000'}
     * @return 字符串--空字符串表示成功，其它表示失败原因
     */
    public String smsCode(String param){
    	JSONObject js=new JSONObject(param);
        FF.log(" smsCode:  "+param.toString());
        String tel=js.getString("tel", "");
        String info=js.getString("info", "");
        String signName=js.getString("sign", "");
        String templateid=js.getString("template", "");
        try{
        	// Both credentials are read with DalnerioTask.$getUnitProperty using the first
        	// argument 1.
        	String accessKeyId=DalnerioTask.$getUnitProperty(1, "sms-accessKeyId");
        	String accessKeySecret=DalnerioTask.$getUnitProperty(1, "sms-accessKeySecret");

        	FF.log(accessKeyId);

	      	// response must be final for the anonymous TimerTask below to read it. accessKeyId and
	      	// accessKeySecret are effectively final, so the task can use them too.
	      	final SendSmsResponse response=SmsDemo.sendSms(tel,info,accessKeyId,accessKeySecret,signName,templateid);

	      	FF.log("短信接口返回的数据----------------");
	      	FF.log("Code=" + response.getCode());
	      	FF.log("Message=" + response.getMessage());
	      	FF.log("RequestId=" + response.getRequestId());
	      	FF.log("BizId=" + response.getBizId());

	      	// 延迟3秒后查询发送明细
	      	DelayRun.delayRun("sms-code"+DataStoreFactory.newGUID(), new TimerTask() {
				@Override
				public void run() {
					try {
						// Details are queried only when the send code equals "OK"; any other code,
						// including null, makes the task do nothing.
						if (response.getCode() != null && response.getCode().equals("OK")) {
						 //请求成功
		    			QuerySendDetailsResponse querySendDetailsResponse = SmsDemo.querySendDetails(accessKeyId,accessKeySecret,response.getBizId());
		    			FF.log("短信明细查询接口返回数据----------------");
		    			FF.log("Code=" + querySendDetailsResponse.getCode());
		    			FF.log("Message=" + querySendDetailsResponse.getMessage());
		    			// i only numbers the detail records in the log output.
		    			int i = 0;
		    			for(QuerySendDetailsResponse.SmsSendDetailDTO smsSendDetailDTO : querySendDetailsResponse.getSmsSendDetailDTOs())
					      {
					       FF.log("SmsSendDetailDTO["+i+"]:");
					       FF.log("Content=" + smsSendDetailDTO.getContent());
					       FF.log("ErrCode=" + smsSendDetailDTO.getErrCode());
					       FF.log("OutId=" + smsSendDetailDTO.getOutId());
					       FF.log("PhoneNum=" + smsSendDetailDTO.getPhoneNum());
					       FF.log("ReceiveDate=" + smsSendDetailDTO.getReceiveDate());
					       FF.log("SendDate=" + smsSendDetailDTO.getSendDate());
					       FF.log("SendStatus=" + smsSendDetailDTO.getSendStatus());
					       FF.log("Template=" + smsSendDetailDTO.getTemplateCode());
					       i++;
					      }
					      FF.log("TotalCount=" + querySendDetailsResponse.getTotalCount());
					      FF.log("RequestId=" + querySendDetailsResponse.getRequestId());
						 }
					} catch (Exception e) {
						e.printStackTrace();
						FF.log(FF.exceptionMessage(e));
					}
				}
			}, 3000);


		}catch (Exception e) {
        	FF.log(e.getMessage());
        	return e.getMessage();
        }
		// An empty string is returned once the send call and the scheduling have succeeded, before
		// any delivery result is known.
		return "";
    }

    /**
     * 发送微信消息
     * @return String 空字符表示成功，其它表示错误内容
     */
    public String sendMessage(String param){
    	JSONObject js=new JSONObject(param);
    	// userid defaults to 0 and message to an empty string. The result string from
    	// WX_UTIL.sendMessage is passed back unchanged.
    	int userid=js.getInt("userid", 0);
    	String msg=js.getString("message", "");
    	return WX_UTIL.sendMessage(userid, msg);
    }
}
