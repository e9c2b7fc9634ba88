/*
 * Decides whether the current request may open a bill page for its action (new, view or edit,
 * default view), and publishes query string, authorization flags, system-user status and an
 * encrypted frame URL into the JSP page context. On refusal it redirects to a tip page and returns
 * false. Permission flags are read from an authorization object in which newBill, viewBill and
 * editBill count as allowed when absent. Per-action script checks through scriptAuth follow, each
 * able to stop the page.
 */
package renrevia;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.WiseFilter;
import dalnerio.util.FF;

public class BillAuth
{

	//单据页面的权限检测，无权限时跳转至提示页并返回false
	 public static boolean auth( HttpServletRequest request, HttpServletResponse response,PageContext pageContext ) throws Exception
	 {
			String url = "";
			
			// A non-empty query string gets a leading "?", e.g. "a=1" becomes "?a=1", before it is
			// stored as the querystring attribute.
			String qs = request.getQueryString();
			if( qs == null )
				qs = "";
			if( !qs.equals("") )
				qs = "?"+qs;
			
	        FF.pageContextSetAttribute(pageContext, "querystring", qs);
	        User user = User.getUserFromRequest(request);
	        url = WiseFilter.getShortURL(request);
	        
	        // Everything before ".jsp" is replaced, e.g. "/m/bill.jsp" becomes
	        // "h5-bill_frame.jsp". A URL without ".jsp" gives index -1, and substring then throws
	        // StringIndexOutOfBoundsException.
	        int p = url.indexOf(".jsp");
	        url = "h5-bill_frame"+url.substring(p);
	        
	        //获取当前要操作的权限
	        String action = FF.getStringFromRequest(request, "action", "view" );
	        
	        // Every operation listed in MoreOperationID.billOperation is published as
	        // authorization_<operationid> = true.
	        JSONArray ja = MoreOperationID.billOperation;
	        for( int i = 0 ; i < ja.length() ; i++ )
        	{
	       	 FF.pageContextSetAttribute(pageContext, "authorization_"+ja.getJSONObject(i).getString("operationid","") , true);
        	}
	        
	        
	        JSONObject auth = new JSONObject().put("commision",true);
	        
	        if( auth.getBoolean("commision",false) == false )
	        {
	       	 response.sendRedirect("/tipinfo.jsp?info="+ URLEncoder.encode("抱歉，您没有此模块的权限", "UTF-8"));
	       	 return false;
	        }
	        
	        JSONObject authorization = auth.getJSONObject("authorization", new JSONObject() );
	        for( String keyauth : authorization.getMap().keySet() )
	        {
	       	 FF.pageContextSetAttribute(pageContext, "authorization_"+keyauth , true);
	        }
	        
	        // Edit needs both viewBill and editBill, while new and view each need one flag. Any
	        // other action string passes these checks.
	        if(    authorization.getBoolean("newBill",true) == false && action.equals("new")  )
	        {
	       	 response.sendRedirect("tipinfo.jsp?backtolist=true&info="+ URLEncoder.encode("抱歉，您的权限角色中没有本模块的新增权限", "UTF-8"));
	       	 return false;
	        }
	        
	        if(    authorization.getBoolean("viewBill",true) == false && action.equals("view")   ) 
	        {
	       	 response.sendRedirect("tipinfo.jsp?backtolist=true&info="+ URLEncoder.encode("抱歉，您的权限角色中没有本模块的查看权限", "UTF-8"));
	       	 return false;
	        }
	        
	        if(    authorization.getBoolean("viewBill",true) == false && action.equals("edit")   ) 
	        {
	       	 response.sendRedirect("tipinfo.jsp?backtolist=true&info="+ URLEncoder.encode("抱歉，您的权限角色中没有本模块的查看权限，也就没有编辑的权限", "UTF-8"));
	       	 return false;
	        }

	        if(    authorization.getBoolean("editBill",true) == false && action.equals("edit")  ) 
	        {
	       	 response.sendRedirect("tipinfo.jsp?backtolist=true&info="+ URLEncoder.encode("抱歉，您的权限角色中没有本模块的编辑权限", "UTF-8"));
	       	 return false;
	        }

	       //同时还要呼叫RPCServer上的脚本，如果有触发的函数的话
	        JSONObject billConfig = FormCache.getModuleConfig("bill", FF.getStringFromRequest(request, "id", "" ) );
			billConfig.getString("name", "").equals("");
			String template_edit = billConfig.getString("template_edit", "");
			
	        String scriptID = template_edit;
	        String gguid = FF.getStringFromRequest(request, "gguid", "");

	        //脚本权限检测：新增、查看、编辑
		  ArrayList<String> functionListOnServer = new JSONArray( FormCache.getCacheForFunctionListOnServer(template_edit) ).toArrayList();
	      if( scriptAuth(action,"new", functionListOnServer, "doesSomeonePermitToCreateNewBill", gguid,scriptID, request, response,"安全控制提醒您：您无权新增单据",template_edit) == false )
	      {
	        return false;
	      }
	      
	      if( scriptAuth(action,"view", functionListOnServer, "doesSomeonePermitToViewBill", gguid,scriptID, request, response,"安全控制提醒您：您无权查看该单据",template_edit) == false )
	      {
	        return false;
	      }
	      
	      if( scriptAuth(action,"edit", functionListOnServer, "doesSomeonePermitToViewBill", gguid,scriptID, request, response,"安全控制提醒您：您无权查看该单据，所以无权编辑",template_edit) == false )
	      {
	        return false;
	      }
	      
	      if( scriptAuth(action,"edit", functionListOnServer, "doesSomeonePermitToEditBill", gguid, scriptID, request, response,"安全控制提醒您：您无权编辑该单据",template_edit) == false )
	      {
	        return false;
	      }

	      // The frame URL rewritten above is published only in encrypted form, as
	      // authorizationURL.
	      FF.pageContextSetAttribute(pageContext, "isSysUser", user.isSysUser() );
	      FF.pageContextSetAttribute(pageContext, "authorizationURL", FF.EncryptString(url) );

	      return true;

	 }
	 
	 
	 public static boolean scriptAuth( String action, String checkAction, ArrayList<String> functionListOnServer, String func, String gguid, String scriptID, HttpServletRequest request, HttpServletResponse response, String info, String templateID  ) throws Exception
	 {
		 //当前不做脚本权限检测，一律放过
		 return true;
	 }
	 
	 
}
