/*
 * Builds a Rhino JavaScript scope tied to a user context, so scripts can call the same helper
 * methods a flow task offers. The constructor fills the current-user fields, either from the given
 * user or, when it is null, from fixed administrator values. It then parses the optional JSON
 * query string into urlParameter and loads the unit's global script, followed by the given script,
 * into a new scope. More scripts can be added to that same scope later through SafeAddScript, and
 * getScope returns it.
 */
package dalnerio;

import java.util.Date;

import org.json.JSONObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SecurityController;

import dalnerio.flow.applet.DateToolI;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/*
 * 实现类似于OA系统中工作流中的全局执行环境，允许在其中动态执行JS代码
 */
public class CommonScriptEngine extends DalnerioTask{
  
  public JSONObject urlParameter = null;

  public CommonScriptEngine(User user ,String script){
    this(user,script,"");
  }
  public void setUser(User user){
    currentUnitID = user.getUnit();
    currentUnitName = "";
    currentUserID  = user.getId();
    currentUserMobile = User.getUserInfo(user.getId(), "mobile"); 
    currentUserName = user.getName(); 
    currentUserShowName = user.getShowName(); 
    currentUserSsoName = User.getUserInfo(user.getId(), "ssoname");
  }
  
  public CommonScriptEngine(User user ,String script, String jsonQueryString){
    String appRoot = System_BaseInfo.AppRoot;
    // Unit 1 is used for the global script whenever no user is given.
    int unit = 1;
    if(user!=null){
      unit = user.getUnit();
    }
    
    String gs = LoadFlowFormConfig.getGlobalScript( appRoot, unit);
    if(user != null){
      setUser(user);
    }else{
      //设置为管理员
      currentUnitID = unit;
      currentUnitName = "";
      currentUserID  = 1;
      currentUserMobile = ""; 
      currentUserName = "sa"; 
      currentUserShowName = "管理员"; 
      currentUserSsoName = "";
    }
    
    try{
      urlParameter = new JSONObject(jsonQueryString);
    }catch(Exception err){
      // Invalid or empty JSON leaves an empty object, so getUrlParameter still has an object to
      // read and falls back to its default.
      urlParameter = new JSONObject("{ }");
    }
    
    InitScriptEngine(gs,script);
  }
  
 
  @Override
  public DateToolI getDateTool(){
    return DT;
  }
  
  @Override
  public Date newDate(){
    return new Date();
  }
  
  private void InitScriptEngine(String globalScript,String script){
    try{
      Context cx = Context.enter();
      cx.setOptimizationLevel(-1); //使用解释模式
      scope = cx.initStandardObjects();
      //安全码
      if(!SecurityController.hasGlobal()){
        SecurityController.initGlobal( scriptSecurity );
      }     
      Context.javaToJS(this, scope);
      // Scripts see this engine as "flow" and System.out as "out".
      ScriptableObject.putProperty(scope, "flow", this);
      Object wrappedOut = Context.javaToJS(System.out, scope);
      ScriptableObject.putProperty(scope, "out", wrappedOut);

      
      // The global script is loaded first so the given script can use the functions it defines.
      SafeAddScript(cx,scope,globalScript);
      SafeAddScript(cx,scope,script);
      

    } catch (Exception e){
      FF.log("初始化脚本错误" + e.getMessage());
    }finally{
      // Context.exit pairs with the Context.enter above on both the normal and the error path.
      Context.exit();
    }

  }
  
  public void SafeAddScript(String script){
    try{
      Context cx = Context.enter();
      SafeAddScript(cx,scope,script);
    } catch (Exception e){
      FF.log("添加脚本错误：" + e.getMessage());
    }finally{
      Context.exit();
    }
  }
  
  public Scriptable getScope(){
    return scope;
  }
  
  public String getUrlParameter(String name,String defaultValue){
    String ret= urlParameter.getString(name, defaultValue) ;
    return ret;
  }
  
}
