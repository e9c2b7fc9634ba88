/*
 * Dispatches JSON RPC calls named by the classname, methodname and parameter request parameters.
 * The class must be a ZRPC subclass. It is created through its no-argument constructor, and init
 * gives it the request, response and servlet context before the public method that takes a single
 * JSONObject is invoked reflectively. The result is returned as text; a null result becomes a
 * success object, and any exception becomes {success:false, message}. Successful calls are
 * recorded through RpcCallLog.
 */
package dalnerio;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.util.FF;

public class ZRPC {
  private final static String CONTENT_TYPE = "text/html;charset=UTF-8";

  public javax.servlet.http.HttpServletRequest request;
  public javax.servlet.http.HttpServletResponse response;
  public javax.servlet.ServletContext servletContext;
  /**
   * When a JSONObject result carries a non-empty string under this key, dispatch returns just that
   * string instead of the whole JSON text.
   */
  public static String flatReturn="wisesoftoa_only_return_flat_string";//如果只想返回一个近似的text，就返回这个字符串
  //classname,methodname,parameter
  public ZRPC() {
  }

    /**
     * dispatch calls this reflectively before the target method, so subclasses can use these
     * fields inside it.
     */
    public void init(HttpServletRequest req , HttpServletResponse res , ServletContext sc)
    {
      request = req;
      response = res;
      servletContext = sc;
    }

  public static String dispatch(HttpServletRequest req,
			 HttpServletResponse res,
			 ServletContext sc) {
      String className="";
      String methodName="";
      String paramString="";
      try
	{
        req.setCharacterEncoding("UTF-8");
        className = req.getParameter("classname");
  	    methodName = req.getParameter("methodname");
  	    paramString = req.getParameter("parameter");
	}catch( Exception e )
	{
	    // Resets the parameter string to empty when reading the request fails.
	    paramString="";
	}

	User user = User.getUserFromRequest(req);
	JSONObject param=null;
	Object ret = null;
	try
	{
         param = new JSONObject( paramString );
    }catch( Exception e )
    {
    	// An unparseable parameter is handed to the method as null.
    	param = null;
    }

	try
	{
		// Loads without initializing the class, so static initializers do not run before the
		// subclass check below.
		Class c = Class.forName( className , false , ZRPC.class.getClassLoader() );
		// Only ZRPC subclasses can be invoked.
		if( !ZRPC.class.isAssignableFrom( c ) )
		{
			throw new Exception( className + " 不是可调用的RPC类" );
		}
		Object rpc = c.newInstance();
		c.getMethod("init" , new Class[]{ HttpServletRequest.class , HttpServletResponse.class , ServletContext.class}).invoke( rpc ,
		new Object[]{req , res , sc});

		Class[] paracs = new Class[1];
		paracs[0] = org.json.JSONObject.class;

		Object[] params = new Object[1];
		params[0] = param;

		// The method must be public and take exactly one JSONObject.
		Method m =c.getMethod( methodName , paracs );
		ret = m.invoke(  rpc , params   );
		if( ret == null )
		{
			ret  = new JSONObject();
			((JSONObject)ret).put( "success" , true );
			((JSONObject)ret).put( "message" , "" );
		}
		// Only calls that complete without an exception reach this log.
		RpcCallLog(req , c.getName() , methodName , param.toString() , user.getName() );
	}catch( Exception e )
	{
		FF.log(e.getMessage());
		ret  = new JSONObject();
		try
		{
			((JSONObject)ret).put( "success" , false );
			((JSONObject)ret).put( "message" , e.getMessage() );
		}catch( Exception e2 )
		{

		}
	}
	try
    {
      res.setContentType(CONTENT_TYPE);
      String t = "";
      if( ret instanceof  JSONObject) {
        t = ( (JSONObject) ret).getString(flatReturn, "");
      }
      // Without a flat string, the whole result's toString is returned.
      if( t.equals("") )
	      t = ret.toString() ;
      return t;
    }catch( Exception e )
	{
    	((JSONObject)ret).put( "success" , false );
		((JSONObject)ret).put( "message" , e.getMessage() );
		return ret.toString();
	}
  }

	/**
	   * 记录一次调用
	   * @param classname String
	   * @param param String
	   * @param username String
	   */
      public static void RpcCallLog( HttpServletRequest request  , String classname , String funcname , String param , String username) throws Exception
      {
        // One log entry per call; the parameter text is cut to its first 200 characters.
        HashMap  log = new HashMap( );
        log.put("address"  ,  request.getRemoteAddr() );
        log.put( "classname" , classname+"."+funcname );
        log.put( "parameter" , param.length()>200?param.substring(0 , 200):param   );
        log.put( "calldate" , new java.util.Date() );
        log.put( "username" , username );
        RemoteScriptingLog.newLog( log );
      }

}
