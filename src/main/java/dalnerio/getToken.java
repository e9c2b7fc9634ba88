/*
 * A servlet that issues short-lived tokens for third-party sign-on. The client posts a JSON body
 * with username, appid and key. The pair is checked against the sso_login flag and the
 * sso_login_config list. The username can be remapped by the dalnerio_system_usermap task and must
 * exist. A userid and token are then issued and recorded in three static tables keyed by userid. A
 * background timer sweeps every minute and drops tokens issued more than 60 minutes earlier.
 */
package dalnerio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.flow.applet.DateTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class getToken  extends HttpServlet {
  //dalnerio_userid=xxx&dalnerio_token=eee 方式访问某些业务的服务端时，判断用户是否存在，和此id对应的是哪个用户
  public static Hashtable<String,String> useridMap2Username = new Hashtable<String,String>();
  /**
   * The sweep's removal from this table is what expires a token.
   */
  public static Hashtable<String,String> useridMap2Token = new Hashtable<String,String>();
  /**
   * Issue time per userid; the sweep removes only the token, and this entry and the username entry
   * are overwritten on the next issue.
   */
  public static Hashtable<String,Date> useridMap2Date = new Hashtable<String,Date>();

  /**
   * Supplies the two random longs mixed into each token.
   */
  private static final SecureRandom tokenRandom = new SecureRandom();

  public getToken() {
  }

  /**
   * Starts the sweep when the class loads: first run after 1000 ms, then every 60,000 ms, on a
   * non-daemon Timer.
   */
  static
  {
    Timer timer  = new Timer();
    final DateTool dt = new DateTool();
    timer.scheduleAtFixedRate( new TimerTask(){
      public void run()
      {
        //每分钟清理超过60分钟的token
        FF.log("清理以token方式登录的过期token");
        Date now= new Date();
        // Cutoff is 60 minutes before now; a token issued at 10:00 is dropped by the first sweep
        // after 11:00.
        Date t = dt.nextDate(now , -60 ,  "minute" );
        Iterator it = useridMap2Date.keySet().iterator();
        while( it.hasNext() )
        {
          String userid =(String) it.next();
          Date d = useridMap2Date.get(userid);
          if( dt.isBeforeDate(d , t ) )
          {
          if( useridMap2Token.containsKey(userid) )
          { 
            FF.log( userid+"/"+ useridMap2Username.get( userid ) +"过期" );
            useridMap2Token.remove( userid  );
          }
          }
        }
      }
    } , 1000 , 1*60*1000 );
  }
  protected void doGet(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
      IOException {
    doGetOrPost(request,response);
  }
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException,
      IOException {
    doGetOrPost(request,response);
  }

  public static void doGetOrPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException,
      IOException {
     FF.setResponseContentType(response);
     PrintWriter writer = response.getWriter();
     try
     {
        // Reads the whole body in 4096-byte chunks and decodes it as UTF-8 JSON.
        java.io.InputStream in = request.getInputStream();
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int len;(len = in.read(b)) != -1;) {
             bao.write(b, 0, len);
        }
        bao.flush();
        bao.close();
        in.close();

       String html = bao.toString("UTF-8");
       JSONObject queryParam = new JSONObject( html );
       String  username = queryParam.getString("username" , "" );
       String appid = queryParam.getString("appid" , "");
       String key = queryParam.getString("key" , "");

       // A missing or zero sso_login setting rejects every request.
       if( FF.getIntFromMap( System_BaseInfo.getInstance( request ).GlobalConfig, "sso_login",0	)==0  )
       {
          throw new Exception("系统未开放第三方登录验证");
       }

       String s = FF.getStringFromMap(System_BaseInfo.getInstance(request).
                               GlobalConfig, "sso_login_config", "");
       // sso_login_config is a JSON array of {appid, key} objects; any entry matching both values
       // accepts the request.
       JSONArray ja = new JSONArray( s );
       boolean ok = false;
       for( int i = 0 ; i < ja.length() ; i++ )
       {
    	  if( ja.getJSONObject(i).getString("appid" , "").equals(appid)  &&  ja.getJSONObject(i).getString("key" , "").equals(key)  )
    	  {
    		  ok=true;
    	  }
       }
       if( !ok )
       {
          throw new Exception("appid 或 key 不合法");
       }
       HashMap  currentUserInfo = LoadFlowFormConfig.buildUserInfo( request );
	   int delayMS = 0;
       JSONObject js = new JSONObject();
       String taskCode="dalnerio_system_usermap";
       String args="";
	   js.put( "username" , username );
	   args = js.toString();
	   // The task may return a replacement username; a null result keeps the one sent.
	   Object v =
	      LoadFlowFormConfig.
	      runTask( taskCode , args ,
		      "" , currentUserInfo , delayMS );
       if( v!=null )
       {
       	  username = v.toString();
       }
       // A negative id means the user is unknown or disabled.
       if( User.UserName2ID(username)<0 )
       {
       	  throw new Exception(username+"不存在，或已禁用" );
       }
       // The userid depends only on username, appid and key, so a repeat request gets the same id
       // and replaces its earlier token.
       String userid = FF.MD5( username+appid+key);
       // The token hashes the userid, the current timestamp and two random longs.
       String token = FF.MD5( userid+FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date())+tokenRandom.nextLong()+tokenRandom.nextLong() );
       useridMap2Username.put( userid ,  username );
       useridMap2Token.put( userid , token );
       useridMap2Date.put( userid , new Date()  );
       JSONObject ret = new JSONObject();
       ret.put( "dalnerio_userid"	, userid );
       ret.put( "dalnerio_token"	, token );
       writer.print(ret.toString());

     }catch( Exception e )
     {
       // Errors are written as the bare exception message, not as JSON.
       writer.print(e.getMessage() );
     }
  }
}
