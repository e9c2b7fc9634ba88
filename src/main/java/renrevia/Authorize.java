/*
 * Answers URL authorization queries with success, commision true and an empty authorization
 * object, whatever the parameters are. If reading or decrypting them throws, the reply carries
 * only success true, with neither commision nor authorization.
 */
package renrevia;

import org.json.JSONObject;

import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

/**
 * URL授权配置（简化版：总是返回已授权）
 */
public class Authorize extends RPCBase{
   
	public JSONObject getURLAuthorizeConfig(JSONObject param) {
		JSONObject ret = new JSONObject().put("success", true);
		 
		try {
			String authorizationURL = param.getString("authorizationURL", "",true);
			String AuthorizationTarget = param.getString("AuthorizationTarget", "",true);
			String secret =FF.DecryptString(authorizationURL);
			TimeStamp ts = new TimeStamp(true);
			ret.put("commision", true);
			JSONObject authorization=new JSONObject();
			ret.put("authorization", authorization );
		} catch (Exception e) {
		}
		return ret;
	}

}
