/*
 * Remote-call handlers for a web client that link accounts to messaging-platform IDs, build
 * payment orders, refund them and edit the caller's profile. Each public method takes a JSON
 * parameter object and returns a JSON reply that starts as success true, an empty message and
 * errorcode 0. The request, response and servletContext they read come from ZRPC. Each method
 * releases a pooled connection in a finally block. Any exception is turned into success false with
 * the exception's text as the message, so callers must check the flag rather than expect an error.
 */
package weixin;

import com.mysql.jdbc.util.Base64Decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import dalnerio.DBF;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.Login;
import dalnerio.SMSValidate;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.Tools;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class WX_RPC extends ZRPC{
	// escapes a value for use inside a quoted SQL string literal
	private static String sqlText(String s){
		if(s==null)return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Links the platform openid to an account only after the supplied username and password log in
	 * successfully.
	 */
	public JSONObject bindUser(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			String username=params.getString("username","");
			String password=params.getString("password","");
			String openid=params.getString("openid","");
			String certCode=params.getString("certcode");
			String sessionCertCode=(String)request.getSession().getAttribute("certCode");
			if(sessionCertCode==null)sessionCertCode="";
			// The captcha is only checked when the global setting loginneedvalidatecode is 1; the
			// comparison ignores case, and a missing session value counts as empty.
			if(FF.getIntFromMap(System_BaseInfo.getInstance(request).GlobalConfig, "loginneedvalidatecode", 0)==1){
				if(!certCode.equalsIgnoreCase(sessionCertCode)){
					// errorcode is set before throwing so the catch block keeps -1 and the client
					// can tell a captcha failure from a login failure.
					ret.put("errorcode",-1);
					throw new Exception("验证码错误");
				}
			}
			
			// An empty string means the login passed; any other return is the error text shown to
			// the user.
			String pass=Login.Validate(username,password,password,request,response,servletContext,"");
			if(!pass.equals("")){
				throw new Exception(pass);
			}

			// The database row is written first, then the in-memory user cache is patched and
			// refreshed so later lookups see the new openid without a reload.
			FF.SafeExecute(con, "update news_user set wx_openid='"+sqlText(openid)+"'  where  name='"+sqlText(username)+"' ");
			User.setUserInfo(User.UserName2ID(username), "wx_openid", openid);
			User.RefreshUserInfo(con);
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * Same flow as bindUser, but the ID is stored in the wx_id column instead of wx_openid.
	 */
	public JSONObject bindUser_QYWX(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			String username=params.getString("username","");
			String password=params.getString("password","");
			String userid=params.getString("userid","");
			String certCode=params.getString("certcode");
			String sessionCertCode=(String)request.getSession().getAttribute("certCode");
			if(sessionCertCode==null)sessionCertCode="";
			if(FF.getIntFromMap(System_BaseInfo.getInstance(request).GlobalConfig, "loginneedvalidatecode", 0)==1){
				if(!certCode.equalsIgnoreCase(sessionCertCode)){
					ret.put("errorcode",-1);
					throw new Exception("验证码错误");
				}
			}
			
			String pass=Login.Validate(username,password,password,request,response,servletContext,"");
			if(!pass.equals("")){
				throw new Exception(pass);
			}

			FF.SafeExecute(con, "update news_user set wx_id='"+sqlText(userid)+"'  where  name='"+sqlText(username)+"' ");
			User.setUserInfo(User.UserName2ID(username), "wx_id", userid);
			User.RefreshUserInfo(con);
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}	
	/**
	 * Refunds the full amount of one order and records the gateway's answer on the order row.
	 */
	public JSONObject refund(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			String id=params.getString("id","");
			User user=User.getUserFromRequest(request);
			String openId=user.getOpenID();
			// The query matches both the order id and the caller's openid, so an order belonging
			// to another user is reported as not found.
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select * from wx_order where id='"+sqlText(id)+"' and openid='"+sqlText(openId)+"'" );
			// Marks the row as updatable by id so the refund fields set below can be saved with
			// ds.update.
			ds.setUpdateProperty("wx_order", "id", "*", "id");
			ds.retrieve();
			if(ds.getRowCount()==0){
				throw new Exception("订单找不到了");
			}
			// A sorted map keeps the keys in alphabetical order, which is the order createSign and
			// map2xml see them in.
			SortedMap<String, String> packageParams=new TreeMap<String, String>();
			packageParams.put("appid", System_BaseInfo.wx_appid);
			packageParams.put("mch_id", System_BaseInfo.wx_partner);
			packageParams.put("nonce_str", FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date())+FF.buildRandom(4));
			packageParams.put("transaction_id", ds.getString(0, "transaction_id"));   //订单
			// The refund number is the trade number with a "tk" prefix, so each order maps to one
			// refund number.
			packageParams.put("out_refund_no", "tk"+ds.getString(0, "out_trade_no"));  //退款单号 
			packageParams.put("total_fee", ds.getString(0, "total_fee")+""); //订单总金额，单位为分，只能为整数
			// refund_fee is set to total_fee, so the refund always covers the whole order.
			packageParams.put("refund_fee", ds.getString(0, "total_fee"));    //退款 
			packageParams.put("op_user_id", System_BaseInfo.wx_partner);
			// The signature is computed over every other field before sign itself is added.
			String sign=WX_Pay.createSign(packageParams, System_BaseInfo.wx_partner_key);
			packageParams.put("sign", sign);
					
			// The merchant's PKCS12 client certificate is loaded with the merchant id as its
			// password; the same password unlocks the key material for the TLS context.
			KeyStore keyStore  = KeyStore.getInstance("PKCS12");   
			String pwd=System_BaseInfo.wx_partner;
			FileInputStream instream = new FileInputStream(new File(System_BaseInfo.AppRoot+"/WEB-INF/weixin/apiclient_cert.p12"));   
			try { 
			    keyStore.load(instream, pwd.toCharArray());   
			} catch (Exception e1) {   
				e1.printStackTrace();
			} finally {   
			    instream.close();   
			}   
		    SSLContext sslcontext = SSLContexts.custom().loadKeyMaterial(keyStore, pwd.toCharArray()).build();   
		    // Allow TLSv1 protocol only   
		    SSLConnectionSocketFactory sslsf =    new SSLConnectionSocketFactory(   
		            sslcontext,   
		            new String[] { "TLSv1" },   
		            null,   
		            SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);   
		    CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();

			// The sorted parameters are wrapped in a single xml root element and posted; the reply
			// is XML too.
			String xml="<xml>"+FF.map2xml(packageParams,"")+"</xml>";
			String url=WX_Pay.mchApi()+"/secapi/pay/refund";
			HttpPost httpost = new HttpPost(url);   
		    httpost.setEntity(new StringEntity(xml, "UTF-8"));   
		    HttpResponse response = httpclient.execute(httpost);   
		    xml=EntityUtils.toString(response.getEntity(), "UTF-8");
			
			FF.log(xml);
			String jsonStr=Tools.xml2json(xml);
			JSONObject js=new JSONObject(jsonStr);
			// The reply is converted to JSON, and its fields sit under the "xml" root.
			JSONObject result=js.getJSONObject("xml",null);
			String return_code=result.getString("return_code","");
			// On SUCCESS the result code, error description, refund id and current time are
			// stored. Otherwise only the result code and return_msg are kept, and return_msg goes
			// into the error-description column.
			if(return_code.equalsIgnoreCase("SUCCESS")){
				ds.setValue(0, "refund_result_code", result.getString("result_code",""));  //退款状态
				ds.setValue(0, "refund_err_code_des", result.getString("err_code_des",""));//错误信息
				ds.setValue(0, "refund_id", result.getString("refund_id",""));  //微信交易号 
				ds.setValue(0, "refund_date", new Date());
				
			}else{
				ds.setValue(0, "refund_result_code", result.getString("result_code",""));  //退款状态
				ds.setValue(0, "refund_err_code_des", result.getString("return_msg",""));//错误信息
			}
			// A failed save is raised as an exception, so the reply reports failure even when the
			// gateway accepted the refund.
			if(!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
			FF.log(result.toString());
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * Builds the client-side payment parameters for a new order with a unique trade number.
	 */
	public JSONObject buildOrderParam(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			String body=params.getString("body","");
			String detail=params.getString("detail","");
			String attach=params.getString("attach","");
			int money=params.getInt("money",0);
			String dateText=FF.date2String(new Date(), "yyMMdd");
			String key="wx_order_"+dateText;
			int xh= Sequence.NextSequence(con,key);
			// Trade number is yyMMdd, then the daily sequence zero-padded to 10 digits, then 4
			// random characters; sequence 42 gives the middle part 0000000042. Because the
			// sequence key includes the date, each day has its own counter.
			String  out_trade_no=dateText+FF.right("0000000000"+xh,10)+FF.buildRandom(4); 
			String parm=WX_Pay.unifiedOrder(request, response, out_trade_no, body, detail, attach, money, 30);
			ret.put("param", new JSONObject(parm));
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * Changes the caller's mobile number; the update runs only if the SMS code check returns
	 * without throwing.
	 */
	public JSONObject setMobile(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			String mobile=params.getString("mobile","");
			String code=params.getString("code","");
			SMSValidate.smsCodeIsValid(mobile,code);
			User u=User.getUserFromRequest(request);
			FF.SafeExecute(con, "update news_user set mobile='"+sqlText(mobile)+"' where id="+u.getId());
			User.setUserInfo(u.getId(), "mobile", mobile);
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}	
	/**
	 * Changing the password needs both the old password and an SMS code sent to the mobile number
	 * already on file.
	 */
	public JSONObject setPWD(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		User u=User.getUserFromRequest(request);
		try{
			String mobile=User.getMobile(u.getId());
			con=dbf.getConnection();
			String pwd=params.getString("pwd","");
			String pwd0=params.getString("pwd0","");
			String oldPWD=User.getUserInfo(u.getId(),"password");
			// The old password is accepted whether the stored value is the plain text or its MD5
			// hash.
			if(pwd0.equals(oldPWD)||FF.MD5(pwd0).equals(oldPWD));else throw new Exception("原密码错误");
			String code=params.getString("code","");
			SMSValidate.smsCodeIsValid(mobile,code);
			// The new password is stored as its MD5 hash, both in the table and in the cached user
			// info.
			pwd=FF.MD5(pwd);
			FF.SafeExecute(con, "update news_user set password='"+pwd+"' where id="+u.getId());
			User.setUserInfo(u.getId(), "password", pwd);
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}	
	/**
	 * Saves an uploaded avatar sent as base64 text, optionally with a data-URL header.
	 */
	public JSONObject setPhoto(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		User u=User.getUserFromRequest(request);
		try{
			String data=params.getString("photo","");
			// Everything up to the first comma is dropped; with no comma indexOf gives -1 and
			// substring(0) keeps the whole string.
			int p=data.indexOf(",");
			data=data.substring(p+1);
			byte[] arr = data.getBytes();    
			byte[] buf=Base64Decoder.decode(arr,0,arr.length);
			int userid=u.getId();
			// Avatars are grouped 10000 users per folder; user 123456 is written to
			// upload/userface/12/123456.jpg.
			int dirNo=userid/10000;
			String dirPath="upload/userface/"+dirNo;
				
		
			String filePath=System_BaseInfo.getUploadParentPath()+"/"+dirPath;
			FF.MkDirs(filePath);
			String file=filePath+"/"+userid+".jpg";
			FileOutputStream os=new FileOutputStream(file);
			os.write(buf);
			os.close();
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
	}
	/**
	 * Lists users matching freezed=0, state=1 and oa=1, sorted by display name, each with its
	 * avatar URL.
	 */
	public JSONObject getAllUser(JSONObject params){
		JSONObject ret=new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf=DBF.getInstance();
		Connection con=null;	
		try{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select id , name , showname from news_user where freezed=0 and state=1 and oa =1 order by showname");
			int count=ds.retrieve();
			JSONArray ja=new JSONArray();
			ret.put("items", ja);
			for(int i=0;i<count;i++){
				JSONObject one=new JSONObject();
				one.put("id", ds.getInt(i, "id"));
				one.put("name", ds.getString(i, "name"));
				one.put("showname", ds.getString(i, "showname"));
				one.put("user_image", MyselfInfo.getImg(request, ds.getInt(i, "id")));
				ja.put(one);
			}
		}catch(Exception e){
			ret.put("success",false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}		
		return ret;
		
	}
}
