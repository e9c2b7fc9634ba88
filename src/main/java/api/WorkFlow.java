/*
 * Serves the mobile workflow API over POST: the body is read fully as UTF-8 JSON, and the action
 * query parameter, a comma-separated list, chooses which API_ handlers run against that same JSON.
 * Each handler's result is stored in the reply under its action name, so getWorkCount,getWorkList
 * returns both. The reply starts with success and message and is written in the finally block,
 * even when reading or parsing the body fails. getUserId resolves the caller for the handlers,
 * preferring the session user.
 */
package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

public class WorkFlow extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Cross-origin headers allow any origin, method and header, so browser pages on other
		// hosts can reach this servlet.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "*");
		response.setHeader("Access-Control-Max-Age", "36000");
		response.setHeader("Access-Control-Allow-Headers", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");

		PrintWriter writer = response.getWriter();
		JSONObject ret=new JSONObject().put("success",true  ) .put("message","");
 
		try{
			Object t="";
			JSONObject queryParam=null;//JSON 格式的查询参数
			InputStream in = request.getInputStream();    
	        ByteArrayOutputStream bao=new ByteArrayOutputStream();
	        byte[] buf = new byte[4096];
	        // Reads until read returns -1, copying only len bytes of each 4096-byte chunk so a
	        // short last read adds no stale bytes.
	        for(;;) {
	            int len = in.read(buf);
	            if(len==-1) {
	                break;
	            }
	            bao.write(buf, 0, len);
	        }
	        bao.flush();
	        bao.close();
	        in.close();
	        
	        String html=bao.toString("UTF-8");
	        
	        FF.log(html);
	        
	        // An empty or non-JSON body throws here, leaving success false with the parser's
	        // message and no action run.
	        JSONObject js=new JSONObject(html);
	        String token=js.getString("token","");
	        
			//token 认证 未完成
	         
	        String actionList=FF.GetStringFromRequest(request, "action", "");
	        
	        // Actions run in listed order and are compared exactly, so a space after a comma or an
	        // unknown name adds no entry; a repeated name runs twice and its later result replaces
	        // the earlier one.
	        String [] actions=actionList.split(",");
	        // An exception escaping a handler stops the remaining actions, while results already
	        // stored stay in the reply beside success false.
	        for (int i = 0; i < actions.length; i++) {
				
	        	String action=actions[i];
	    		if (action.equals("getWorkCount"))  ret.put(action,  API_getWorkCount   . run(js,request));
	    		if (action.equals("getWorkList"))  ret.put(action,  API_getWorkList   . run(js,request));
	    		if (action.equals("getWorkCountByFlowType"))  ret.put(action,  API_getWorkCountByFlowType   . run(js,request));
	    		if (action.equals("getWorkCountByComeFrom"))  ret.put(action,  API_getWorkCountByComeFrom   . run(js,request));
	    		
	    		//表单辅助信息
	    		if (action.equals("getFormDefine"))  ret.put(action,  API_getFormDefine   . run(js,request));
	    		
	    		//数据操作
	    		if (action.equals("dataSave"))  ret.put(action,  API_dataSave . run(js,request));
	    		if (action.equals("getDetailData"))  ret.put(action,  API_getTableData . run(js,request));

	    		if (action.equals("deleteWork"))  ret.put(action,  API_deleteWork . run(js,request));
	    		if (action.equals("deleteDetailData"))  ret.put(action,  API_deleteDetailData . run(js,request));
	    		
	    		//流程管理辅助
	    		if (action.equals("getFlowTypeList"))  ret.put(action,  API_getFlowTypeList . run(js,request));
	    		if (action.equals("getWorkProcessHistory"))  ret.put(action,  API_getWorkProcessHistory . run(js,request));
	    		if (action.equals("getWorkNextStep"))  ret.put(action,  API_getWorkNextStep. run(js,request));
	    		if (action.equals("getWorkNextStepUserList"))  ret.put(action,  API_getWorkNextStepUserList . run(js,request));
	    		if (action.equals("workPassToNext"))  ret.put(action,  API_workPassToNext . run(js,request));
	    		if (action.equals("workPassToNext2"))  ret.put(action,  API_workPassToNext2 . run(js,request));
	    		
	    		if (action.equals("getUserList"))  ret.put(action,  API_getUserList . run(js,request));
	    		
	    		if (action.equals("getWorkUntreadList"))  ret.put(action,  API_getWorkUntreadList. run(js,request));
	    		if (action.equals("workUntreadTo"))  ret.put(action,  API_workUntreadTo. run(js,request));
	    		
	    		if (action.equals("getWorkAttachmentList"))  ret.put(action,  API_getWorkAttachmentList. run(js,request));
	    		if (action.equals("deleteWorkAttachment"))  ret.put(action,  API_deleteWorkAttachment. run(js,request));
	    		
	    		if (action.equals("autoComplete"))  ret.put(action,  API_autoComplete. run(js,request));
	    		if (action.equals("relative"))  ret.put(action,  API_relative. run(js,request));
	    		
	    		if (action.equals("getWorkNextStepAndUser"))  ret.put(action,  API_getWorkNextStepAndUser. run(js,request));
	    		if (action.equals("getFreeSubmitList"))  ret.put(action,  API_getFreeSubmitList. run(js,request));
			}
	        
	        
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			writer.write(ret.toString());
		}//end finaly 
		
		return;
	}//end method
	


	 
	/**
	 * 获取用户ID  token的认证等 暂做简单处理
	 * @param param 传入参数
	 * @param request 
	 * @return
	 */
	public static int getUserId(JSONObject param, HttpServletRequest request){
		
		// A session user with a positive id wins; otherwise the userid field of the request JSON
		// is used, or 0 when it is absent.
		User user = User.getUserFromRequest(request);
		if (user.getId()>0) 	return user.getId();
		
		int userid=param.getInt("userid",0);
		return userid;
	}
}
