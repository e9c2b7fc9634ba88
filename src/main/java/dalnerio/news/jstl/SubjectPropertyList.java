/*
 * Converts each entry of a subject's property configuration array, scoped by the session user's
 * unit and the subjectid parameter, into a HashMap list for a page.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SubjectPropertyList {
   
    public ArrayList  list;   
    
    /**
     * JSTL 属性对应的配置选项属性。 
     */
    public SubjectPropertyList(HttpServletRequest req) {
        // The user comes straight from the session attribute "user"; its unit selects the
        // configuration.
        User user = (User)req.getSession().getAttribute("user");
        int unit = user.getUnit();        
        int subjectid = FF.GetIntFromRequest(req, "subjectid", 0);

        DBF dbf = DBF.getInstance();  
        Connection con = null;
        try{
            con = dbf.getConnection();    
            
            // The list is created only after a connection is obtained, so a failure there leaves
            // it null, while a later failure leaves it partly filled.
            list = new ArrayList();
            JSONArray ja = NewsUtil.getSubjectPropertyConfig(con, unit , subjectid);
            for(int i=0; i<ja.length(); i++){
                 JSONObject item = ja.getJSONObject(i);
                 HashMap map = FF.json2map(item);
                 list.add( map );
            }            
        }catch (Exception e) {      
        }finally{
            dbf.ReleaseConnection(con);
        }
    }
    
  }
