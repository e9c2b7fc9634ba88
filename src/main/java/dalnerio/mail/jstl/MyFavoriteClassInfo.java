/*
 * Prepares an edit form for one favourite class chosen by the request parameter id, 0 by default.
 * It loads that row into groupInfo, or a blank row with id 0, pid 0, the current user as owner and
 * an empty name when none exists; computes the class's slash path through GetPath; and renders the
 * user's classes as indented option elements through BuildGroupTreeHTML. On a database exception
 * the remaining fields stay null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MyFavoriteClassInfo {
    private User user;
    private HttpServletRequest request;
    public int groupID;
    public HashMap groupInfo;
    public String groupPath;
    public String groupTreeHTML;
   
    public MyFavoriteClassInfo(HttpServletRequest req){
        request=req;
        user= User.getUserFromRequest(req);
        groupID=FF.GetIntFromRequest(req,"id",0);
       
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory
                .newDataStore(
                        con,
                        "select *  from oa_favorite_class  where    id="+groupID
                );
            ds.retrieve();
            if(ds.getRowCount()==0){
                ds.insertRow(0);
                ds.setValue(0,"id",0.0);
                ds.setValue(0,"pid",0.0);
                ds.setValue(0,"owner",user.getId());
                ds.setValue(0,"name","");
            }
            ArrayList ret=ds.getData();
            // Only the first row of the data is kept, cast to a HashMap of column values.
            groupInfo=(HashMap)(ret.get(0));
            
            groupPath=GetPath(groupID,con);
            groupTreeHTML=BuildGroupTreeHTML(groupID,con,user.getId());
           
        } catch (Exception e) {
            return;
        } finally {
            dbf.ReleaseConnection(con);
        }
        
        
    }
    /**
     * Walks up the pid chain: for class 5 "b" with pid 3 and class 3 "a" with pid 0, the result is
     * "/a/b". Id 0 gives "/", and a missing row gives "", so a missing ancestor drops that part of
     * the path.
     */
    public static String GetPath(int id,Connection con){
        if(id==0)
            return "/";
        DataStore_2 ds = DataStoreFactory
        .newDataStore(
                con,
                "select id, pid , name  from oa_favorite_class   where id="+id
        );
        
        ds.retrieve();
        if(ds.getRowCount()==0){
           return "";
        }
        if(ds.getInt(0,"pid")!=0){
            return GetPath(ds.getInt(0,"pid"),con)+"/"+ds.getString(0,"name");
        }else{
            return "/"+ds.getString(0,"name");
        }
    }
    
    public static String BuildGroupTreeHTML(int exceptID,Connection con,int unit){
        // The fixed top-level option with value 0 comes first; the rest starts at pid 0 with one
        // &nbsp; of indentation.
        return "<option value=\"0\">顶级分类</option>\n"+BuildGroupTreetHTML(0,0,"&nbsp;",exceptID,con,unit);
    }
    public static String BuildGroupTreetHTML(int pid,int level,String preLine,int exceptID,Connection con,int userid){
        DataStore_2 ds = DataStoreFactory
        .newDataStore(
                con,
                "select   id, name  from oa_favorite_class   where    id<>"+exceptID+"   and   owner="+userid+" and " +
                        "  pid="+pid+" order by no  asc"
        );
        ds.retrieve();
        
        
        
        StringBuffer html=new StringBuffer(1024);
        int n=ds.getRowCount();
        for(int i=0;i<n;i++){
            int id=ds.getInt(i,"id");
            String line="├&nbsp;";
            String subLine="│&nbsp;";
            // The last sibling gets the corner connector and passes blank indentation to its
            // children; earlier siblings pass a vertical bar, so their line continues past their
            // subtrees.
            if(i==(n-1)){
                line="└&nbsp;";
                subLine="&nbsp;&nbsp;";
            }
            html.append("<option value=\""+id+"\">"+preLine+line+FF.SafeHTMLSource(null, ds.getString(i,"name"), false)+"</option>\n");
            
            html.append(BuildGroupTreetHTML(id,level+1,preLine+subLine,exceptID,con,userid));
        }
        
        return html.toString();
    }
   
}
