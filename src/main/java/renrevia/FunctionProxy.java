/*
 * Runs a named server-side script function on behalf of a client. execute reads an encrypted
 * template id and the client's temporary GUID, decrypts the id and passes it to $execute. $execute
 * allows only function names found in the template's server function list from FormCache, then
 * calls FF.runFunction with the "functionProxyOnServer" entry point. Any exception is returned as
 * {success:false, message}.
 */
package renrevia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

public class FunctionProxy extends RPCBase {
	/**
	 * 执行一个代理function
	 * param
	 * 	authorizationURL     (加密的)
	 * 	authorizationTemplate (加密的   用于安全检查的模板编号)
	 * 	currentGUID				客户端记录运行脚本的临时GUID
	 *  function				要执行的函数名称
	 *  arguments				参数
	 */
	public JSONObject execute(JSONObject param){
		User.getUserFromRequest(request);
		try{
			String authorizationURL=param.getString("authorizationURL","");
			String authorizationTemplate=param.getString("authorizationTemplate","");
			// The emptiness check runs on the still-encrypted value, before decryption.
			if(authorizationTemplate.equals("")) throw new Exception("authorizationTemplate不合法，非法访问");
			authorizationURL=FF.DecryptString(authorizationURL);
			authorizationTemplate=FF.DecryptString(authorizationTemplate);

			String currentGUID=param.getString("currentGUID","",true);//用户的临时GUID

			// The decrypted template id serves both as the template and as the script id.
			return $execute(param,authorizationTemplate,currentGUID);
		}catch(Exception e){
			JSONObject ret=new JSONObject();
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		}
	}

	public JSONObject $execute(JSONObject param,String templateid,String currentGUID)throws Exception{
		//先来检查脚本是否得到授权
		ArrayList<String> functionListOnServer=new JSONArray(FormCache.getCacheForFunctionListOnServer(templateid)).toArrayList();
		JSONObject ret=new JSONObject("{success:true,message:\"\"}");

		//检查服务端中是否有这个同名的function
		String funcName=param.getString("function","");
		// funcName must appear in the server list; the empty default name passes only if "" is
		// listed.
		if(functionListOnServer.contains(funcName)==false) throw new Exception(funcName+"在服务端脚本中不存在");
		String funcParam=param.getString("arguments","");

		String scriptID=templateid;
		Object v=FF.runFunction(scriptID, "functionProxyOnServer",
					new JSONArray().put(funcName).put(funcParam),
					request,response,currentGUID,templateid);

		// A null result becomes a JSON text with a null value, so returnValue always holds a
		// string.
		if(v==null) v="{\"value\":null}";
		ret.put("returnValue", v.toString());
		return ret;
	}
}
