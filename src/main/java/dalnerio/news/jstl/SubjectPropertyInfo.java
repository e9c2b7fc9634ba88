/*
 * Finds one named property in a subject's property configuration, a JSON array scoped by the
 * user's unit and the subject id, and turns that entry into a map for a page. The property and
 * subject come from request parameters. It also loads the data dictionary dropdown HTML for the
 * unit.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class SubjectPropertyInfo {

    //当前用户信息。
    private User  user ;
    
    public  String  propertyName ;
   
    public HashMap propertyInfo;  
    
    public String ddlbHTML = "";//数据字典下拉框
    
    /*按请求参数 property 和 subjectid 取得指定属性的配置。
     */
    public SubjectPropertyInfo(HttpServletRequest req ) {
        user = User.getUserFromRequest(req);
        int unit = user.getUnit() ;  
        propertyName = FF.GetStringFromRequest(req, "property", "");
        int subjectID = FF.GetIntFromRequest(req, "subjectid", 0);
        DBF dbf = DBF.getInstance();  
        Connection con = null;
        try{
            JSONArray ja =  NewsUtil.getSubjectPropertyConfig(con,unit, subjectID) ;  
            for(int i=0; i<ja.length(); i++){                               
                 JSONObject item = ja.getJSONObject(i);
                 // The first entry whose name matches the property parameter is used; later
                 // duplicates are ignored.
                 if( !item.getString("name", "").equals(propertyName)  ){
                     continue;
                 }  
                 propertyInfo = FF.json2map(item);
                 break;              
            }        
            // With no match the page still gets a map, holding only the subject id as a string.
            if(propertyInfo==null){
                propertyInfo = new HashMap();
                propertyInfo.put("subjectid",  subjectID +"");
            }
            // Exceptions are caught silently, so an error before this line leaves ddlbHTML as "".
            ddlbHTML = LoadFlowFormConfig.LoadDBLBNameList(req , unit);     
        }catch (Exception e) {      
        }finally{
            dbf.ReleaseConnection(con);
        }
    }  
    
  }
