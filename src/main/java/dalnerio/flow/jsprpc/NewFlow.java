/*
 * Servlet that logs a user in from request parameters, creates a new work item for a given flow
 * and redirects the browser to that item's draft step page. Users presenting the single sign-on
 * hash are first mapped to their local account through news_user.ssoname. POST is handled exactly
 * like GET. Any error is written back to the response as plain text.
 */
package dalnerio.flow.jsprpc;

import IM.util.Escape;
import IM.util.Tools;

import sollevex.RPCParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.Login;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;
import dalnerio.util.SMD5;

public class NewFlow extends HttpServlet{
 
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
      DBF dbf = DBF.getInstance();  
      Connection con = null;
      try
      {
    	  con = dbf.getConnection();
    	  String username  = FF.GetStringFromRequest(req, "s1" , "");
    	  String password  = FF.GetStringFromRequest(req, "s2" , "");
    	  FF.GetStringFromRequest(req, "id" , "");
    	  //单点登录校验值：MD5(s1 + "在线协同" + 当天日期yyyyMMdd)
    	  String md5 = SMD5.MD5(username + "在线协同" + FF.Get_yyyyMMdd_Date(new Date()));
    	   // A matching hash means s1 is a single sign-on name; otherwise s1 and s2 go to
    	   // Login.Validate as typed.
    	   if (md5.equals(password))
    	   {
    		   //查询构造用户名称和密码
    		   DataStore_2 ds = DataStoreFactory.newDataStore(con , "select name , password from news_user where ssoname='"+username.replace("'", "''")+"'");
       	  		ds.retrieve();
        	  	
        	  	// Only an unambiguous match (exactly one row) swaps in the stored user name and
        	  	// password.
        	  	if (ds.getRowCount()==1)
        	  	{
        	  		username = ds.getString(0 , "name");
        	  		password = ds.getString(0 , "password");
        	  	}
    	   }
    	   
    	   // Login.Validate returns an empty string on success; any other code is treated as an
    	   // invalid user.
    	   String errorCode = Login.Validate( username  ,  password , password ,	req, res, this.getServletContext() , ""); 
    	   
    	   if ( !errorCode.equals("")) throw new Exception( "非法用户");
    	    
    	   int owner =  User.UserName2ID(username);
     
    	   
    	   //获得模板id
    	   int flowid = FF.GetIntFromRequest(req, "flowid"  ,  0);
    	   
    	   int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);
    	   
    	   // A flow id with no template, including the default 0, cannot start a work item.
    	   if (templateid <= 0)
    		   throw new Exception("指定的flowid不是合法的工作流程类型");
    	   
    	   String subject = FF.GetStringFromRequest(req, "subject"  ,  "");
    	   String querymobile = FF.GetStringFromRequest(req, "querymobile"  ,  "");
    	   
    	   int level = FF.GetIntFromRequest(req, "level"  , 0);
    	   
    	   // Only levels 0 and 1 are allowed; anything else, e.g. 5 or -1, becomes 0.
    	   if (level>1 || level<0) level = 0;
    	   
    	   String rq = FF.GetStringFromRequest(req, "date"  , "");
    	   // An unreadable or missing yyyyMMdd date falls back to today and is then reformatted to
    	   // the same pattern.
    	   Date d = FF.yyyyMMdd2Date(rq, new Date());
    	   rq = FF.Get_yyyyMMdd_Date(d);
    	   String guid = DataStoreFactory.newGUID();
    	   
    	  
    	   RPCParameter p = new RPCParameter();
    	   p.put("flowid" , flowid);
    	   
    	   p.put("templateid" , templateid);
    	   p.put("owner" , owner);
    	   p.put("subject"  , subject);
    	   p.put("querymobile" , querymobile);
    	   p.put("guid"  ,guid);
    	   p.put("level" , level);
    	   p.put("rq" , rq);
    	  
    	   
    
    	   //创建工作  
    	   RPCParameter ret = LoadFlowFormConfig.CreateWork(req, p, con);
    	   
    	   // The new work item's id comes back as id in the result; a failed creation surfaces
    	   // ErrorText.
    	   if (!ret.Success) throw new Exception(ret.ErrorText);
    	   
    	   int workid = ret.get("id" , 0);
    	   
    	   // The redirect passes the owner id encrypted and the target page escaped, opening the
    	   // new work item as a draft.
    	   String s = "dalnerio.Login?userid="+Tools.EncryptString(owner+"","ENCRYPTION_KEY_PLACEHOLDER")+
    	   "&to="+  Escape.escape("flow_stepframe.jsp?id="+workid+"&toolbar=0&action=step&moreaction=mydraft");
    	   
    	   res.sendRedirect(s);

      	
      }
      catch(Exception e)
      {
    	  // The error text is written raw to the response, which is then closed.
    	  dbf.ReleaseConnection(con);
    	  OutputStream out = res.getOutputStream();
    	  out.write(("错误："+e.getMessage()).getBytes());
    	  out.flush();
    	  out.close();
      } 
      finally
      {
    	  dbf.ReleaseConnection(con); 
      }
    }
 
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    { 
    	// POST requests take the same path as GET.
    	doGet(req,res);
    }

}
