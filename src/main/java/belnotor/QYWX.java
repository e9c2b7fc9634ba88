/*
 * Connects the application to the enterprise WeChat API. login redirects the browser to OAuth
 * authorization. getQYWX_UserInfo exchanges the returned code for user data, and sendMessage posts
 * a text message to the user's bound WeChat id. All API calls share one static access token:
 * getAccessToken fetches it through refreshAccessToken the first time, using the corp id and
 * secret from System_BaseInfo. Once the token is non-empty it is reused as is, and only a direct
 * refreshAccessToken call replaces it. The API host is read again from wise.ini on each call
 * through api().
 */
package belnotor;

import java.util.Timer;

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
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class QYWX {
  /**
   * The true argument runs the timer on a daemon thread, so it does not keep the JVM alive at
   * shutdown.
   */
  public static Timer timer = new Timer(true);
  /**
   * Cached token shared by every API call; an empty string means it has not been fetched yet or
   * the last fetch returned no token.
   */
  private static String qywx_access_token="";
  /** The enterprise WeChat API host: qyapi in the [weixin] section of wise.ini. */
  public static String api(){
    // The INI file is read on each call, and the default host is used when the key is absent.
    return new INIFile(ConfigPath.getWiseINIFileName()).getStringProperty("weixin", "qyapi", "https://qyapi.weixin.qq.com");
  }
  public static void refreshAccessToken(){
    // Without both a corp id and a secret there is nothing to request, so the cached token is left
    // unchanged.
    if (System_BaseInfo.qywx_cropid.equals("")){
      return;
    }
    if (System_BaseInfo.qywx_secret.equals("")){
      return;
    }
    String url = api()+"/cgi-bin/gettoken?corpid="+System_BaseInfo.qywx_cropid+"&corpsecret="+System_BaseInfo.qywx_secret;
    JSONObject ret = new JSONObject(FF.getStringFromURL(url, "UTF-8"));
    FF.log(ret.getString("errmsg", ""));
    // A response without access_token stores "", so the next getAccessToken call tries again.
    qywx_access_token = ret.getString("access_token", "");
    int expires_in = ret.getInt("expires_in", 0);
  }
  public static String getAccessToken(){
    // A non-empty cached token is returned without contacting the API.
    if (!qywx_access_token.equals("")){
      return qywx_access_token;
    }
    // Even after the refresh the result can still be "", for example when the corp id or secret is
    // not configured.
    refreshAccessToken();    
    return qywx_access_token;
  }
  
  public static void login(HttpServletRequest request, HttpServletResponse response)throws Exception{
    String appid = System_BaseInfo.qywx_cropid;
    // The jump page on the configured domain receives the authorization code that getQYWX_UserInfo
    // later exchanges.
    String redirect_uri = "http://"+System_BaseInfo.qywx_domain+"/qywxjump.jsp";
    String agentid = System_BaseInfo.qywx_agentid;
    String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid="+appid+"&redirect_uri="+redirect_uri+"&response_type=code&scope=snsapi_userinfo&agentid="+agentid+"&state=#wechat_redirect";
    response.sendRedirect(url);
  }
  
  public static JSONObject getQYWX_UserInfo(String code){ 
    // The code "test" returns a fixed UserId without fetching a token or making any network call.
    if(code.equals("test")){
      //当为本地测试时，绑定了微信为这个id
      JSONObject js = new JSONObject("");
      js.put("UserId","testuser");     
      return js;
    }
    String ACCESS_TOKEN = getAccessToken();
    String url=api()+"/cgi-bin/user/getuserinfo?access_token="+ACCESS_TOKEN+"&code="+code;
    FF.log("getuserinfo code="+code);
    String parm=FF.getStringFromURL(url,"UTF-8");
    
    // API errors come back as errcode fields in this object rather than as exceptions, so callers
    // must check the fields shown below.
    JSONObject js = new JSONObject(parm);
    return js;
    /*
    {
      "UserId":"userid",
      "DeviceId":"deviceid1",非必返
      "OpenId":"OPENID", 非企业用户获取不到UserId后会返回OpenId
      "errcode": 0,
      
    }
    */
  }
  
  /**
   * Returns the raw API response body, a fixed message when the user has no bound WeChat id, or
   * the exception message on failure; the token is fetched before the binding check.
   */
  public static String sendMessage(int userid, String msg){
    try{   
      String ACCESS_TOKEN = getAccessToken();
      
      String url=api()+"/cgi-bin/message/send?access_token="+ACCESS_TOKEN;
      
      
      JSONObject js = new JSONObject();
      // The recipient is the user's wx_id field; when it is empty the method returns before any
      // HTTP request is made.
      String touser = User.getUserInfo(userid, "wx_id");
      if(touser.equals("")){
        return "没有绑定微信号";
      }
      js.put("touser",touser);
      js.put("msgtype","text");
      js.put("agentid",System_BaseInfo.qywx_agentid);
      js.put("safe","0");
      
      JSONObject content = new JSONObject();
      content.put("content", msg);      
      js.put("text", content);
      

      String parm=js.toString();
      
      HttpPost httpost = new HttpPost(url);
      CloseableHttpClient httpclient = HttpClients.createDefault();
      // The body is encoded as UTF-8 so that Chinese message text reaches the API intact.
      httpost.setEntity(new StringEntity(parm, "UTF-8"));
      HttpResponse response = httpclient.execute(httpost);
      String s=EntityUtils.toString(response.getEntity(), "UTF-8");
      
    /*
    {
    "errcode": 0,
    "errmsg": "ok",
    "invaliduser":"UserID1|UserID2|UserID3",
    "invalidparty":"PartyID1|PartyID2",
    "invalidtag":"TagID1 | TagID2"
    }
    */
      return s;
    }catch(Exception e){
      // Failures are reported through the same return value as a normal API response.
      return e.getMessage();
    }
  }
}
