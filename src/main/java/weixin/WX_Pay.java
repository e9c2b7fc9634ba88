/*
 * Builds WeChat Pay JSAPI orders. unifiedOrder assembles and signs the unified-order parameters
 * and posts them as XML through applyUnifiedOrderNo to obtain a prepay_id. It then builds and
 * signs the parameter set that page script passes to the payment call. On success, the order
 * parameters, prepay_id and pay request are queued to WX_OrderSave for storage; on failure, the
 * user is redirected to an info page. createSign produces the MD5 signature over the sorted
 * non-empty parameters plus the merchant key.
 */
package weixin;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.Tools;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class WX_Pay {
	/** The WeChat payment API host: mchapi in the [weixin] section of wise.ini. */
	public static String mchApi() {
		return new INIFile(ConfigPath.getWiseINIFileName()).getStringProperty("weixin", "mchapi", "https://api.mch.weixin.qq.com");
	}

	/**
	 * 微信支付统一下单
	 * @param request
	 * @param response
	 * @param out_trade_no 商户系统内部的订单号
	 * @param body 商品描述
	 * @param detail 商品详情
	 * @param attach 附加数据
	 * @param finalmoney 支付金额
	 * @param expiresMinutes 订单有效期为多少分钟（最少5分钟）
	 * @return 支付请求参数（JSON），供js里调用支付；失败时跳转提示页并返回空串
	 * @throws Exception
	 */
	public static String unifiedOrder(HttpServletRequest request , HttpServletResponse response , String out_trade_no , String body , String detail , String attach , int finalmoney , int expiresMinutes) throws Exception{
		// Values below 5 are raised to 5, so 2 becomes 5 and 30 stays 30. time_expire is set that
		// many minutes after now.
		expiresMinutes = Math.max(5, expiresMinutes);
		User user = User.getUserFromRequest(request);
		String userId = user.getId() + "";
		String openId = user.getOpenID();
		// A negative user id sends an empty openid, which createSign then leaves out of the
		// signature.
		if(user.getId() < 0){
			openId = "";
		}
		//商户号
		String mch_id = System_BaseInfo.wx_partner;
		//随机数 ：由日期时间+4位随机数
		String nonce_str = FF.Get_yyyyMMddHHmmss_noDotFormatedString( new Date() )+FF.buildRandom(4);
		//客户端IP
		String spbill_create_ip = request.getRemoteAddr();
		
		String NOTIFY_URL = new StringBuilder("http://") .append(  System_BaseInfo.wx_domain).append("/weixin_notify").toString();
		
		// TreeMap keeps the keys in ascending order, and createSign relies on that order to build
		// the string it signs.
		SortedMap<String,String> packageParams = new TreeMap<String,String>();
		packageParams.put("appid", System_BaseInfo.wx_appid);
		packageParams.put("mch_id", mch_id);
		packageParams.put("nonce_str", nonce_str);		
		packageParams.put("body", body);
		packageParams.put("detail", detail);
		packageParams.put("attach", attach);
		packageParams.put("out_trade_no", out_trade_no);
		packageParams.put("total_fee", finalmoney+"");
		packageParams.put("spbill_create_ip", spbill_create_ip);
		packageParams.put("notify_url", NOTIFY_URL);
		packageParams.put("trade_type", "JSAPI");
		
		packageParams.put("time_start", FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date()));
		packageParams.put("time_expire", FF.Get_yyyyMMddHHmmss_noDotFormatedString( new DateTool().nextDate(new Date(), expiresMinutes, "minute") ));
		packageParams.put("openid", openId);
		// The signature is computed before sign is added, and createSign skips a sign key in any
		// case.
		String sign = createSign(packageParams, System_BaseInfo.wx_partner_key);		
		packageParams.put("sign", sign);
		String xml = "<xml>"+FF.map2xml(packageParams, "body,detail,attac")+"</xml>";
		System.out.println(xml);	
		try{
			
			String prepay_id = applyUnifiedOrderNo(xml);
			
			 // This second map uses the camel-case names of the browser pay request, and its own
			 // signature goes into paySign. timeStamp is in whole seconds, so 1234567 ms gives
			 // 1234.
			 SortedMap<String, String> finalpackage = new TreeMap<String, String>();	
			 finalpackage.put("appId", System_BaseInfo.wx_appid);
			 finalpackage.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
			 finalpackage.put("nonceStr", nonce_str);
			 finalpackage.put("package", "prepay_id="+prepay_id);	
			 finalpackage.put("signType" , "MD5");
			 JSONObject js = FF.map2JSONObject(finalpackage);			 			 		
			 js.put( "paySign", createSign(finalpackage, System_BaseInfo.wx_partner_key));
			 String ret = js.toString();			 
			 // prepay_id, payrequest, the type tag and userid are added after both signatures were
			 // computed, so they never enter a signature. The whole map is then queued for
			 // insertion into wx_order.
			 packageParams.put("prepay_id" , prepay_id);//对应记录到字段prepay_id
			 packageParams.put("payrequest" , ret);//存入payrequest
			 //本次请求需要保存的数据			 
			 packageParams.put("dalnerio_data_type" , "order");
			 packageParams.put("userid" , userId);
			 WX_OrderSave.newLog(packageParams);
			return ret;
		}catch(Exception ee){
			request.setAttribute("info", ee.getMessage());
			request.setAttribute("title", "提示");
			String path =(String) request.getSession().getAttribute("wiseoaappsubpath");
			response.sendRedirect(  path +"/wx_info.jsp" );
			return "";
		}
		
	}
	
	/**
	 * 申请统一的预支付订单号
	 */
	public static String  applyUnifiedOrderNo(String xmlParam)throws Exception{
		 // The XML is posted as a UTF-8 body, and the XML reply is converted to JSON before its
		 // xml element is read.
		 String url = mchApi() + "/pay/unifiedorder";
		 HttpPost httpost = new HttpPost(url);		
		 CloseableHttpClient httpclient = HttpClients.createDefault();
		 httpost.setEntity( new StringEntity(xmlParam , "UTF-8"));	
		 HttpResponse response = httpclient.execute(httpost);
		 String xml  =  EntityUtils.toString(response.getEntity(), "UTF-8");
		 String jsonStr = Tools.xml2json(xml);
		 JSONObject js = new JSONObject(jsonStr);
		 JSONObject result = js.getJSONObject("xml" , null);
		 String prepay_id = "";
		 // A non-SUCCESS return_code throws return_msg, and a non-SUCCESS result_code throws with
		 // that code. Only when both are SUCCESS is prepay_id returned, and it may be empty.
		 if(result.getString("return_code", "").equalsIgnoreCase("SUCCESS")){
			 String result_code = result.getString("result_code", "");
			 if(result_code.equalsIgnoreCase("SUCCESS")){
				 prepay_id = result.getString("prepay_id", "");
				 return prepay_id;
			 }else{
				 throw new Exception("获取预支付订单失败："+result_code);
			 }
		 }else{
			 throw new Exception(result.getString("return_msg", ""));
		 }		 
	}
	 @SuppressWarnings("unchecked")
	 public static String createSign(SortedMap<String,String> packageParams,String partner_key) {
			StringBuffer sb = new StringBuffer();
			Set es = packageParams.entrySet();
			Iterator it = es.iterator();
			while(it.hasNext()) {
			   Map.Entry entry = (Map.Entry)it.next();
			   String k = (String) entry.getKey();
			   String v = (String) entry.getValue();
			   // Entries are joined in key order as k=v&, skipping null or empty values and the
			   // keys sign and key. Then key=partner_key is appended and the uppercased MD5 is
			   // returned. For example, {a=1, b=, c=3} with key K signs a=1&c=3&key=K.
			   if(null != v && !"".equals(v) 
					   && !"sign".equals(k) && !"key".equals(k)) {
			    sb.append(k + "=" + v + "&");
			   }
			  }
			  sb.append("key=" + partner_key);
			  String sign = FF.MD5(sb.toString(), "UTF-8").toUpperCase();
			  return sign;

	    }
}
