/*
 * Sends a plain text message to one user through the messaging platform's API and returns the raw
 * response body.
 */
package weixin;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

public class WX_UTIL {
	/**
	 * Looks up the user's stored wx_openid and sends the message to it.
	 */
	public static String sendMessage(int userid,String msg){
		String openid=User.getUserInfo(userid,"wx_openid");
		String ret=sendMessage(openid,msg);
		return ret;
	}
	public static String sendMessage(String openID,String msg){		
		String access_token = WX.getAccessToken();
		String url=WX.api()+"/cgi-bin/message/custom/send?access_token="+access_token;
		JSONObject data=new JSONObject();
		// The message text is sent both as Content and inside the text object.
		data.put("touser", openID);
		data.put("Content", msg);
		data.put("msgtype", "text");
		JSONObject text=new JSONObject();
		text.put("content", msg);
		data.put("text",text);
		String ret=FF.postStringToURL(url, data.toString(), "UTF-8", false);
		return ret;  
	}
}
