/*
 * Builds, in its constructor, the delegation records for the user in the request by joining
 * oa_delegate with user, flow and node names. The action parameter picks the filter: empty lists
 * delegations the user created, "assess" lists those awaiting this user's decision with state 0,
 * and "assess2" lists those already decided. Both assess filters keep only rows whose end date is
 * not before today. Each row gets formatted dates and fallback names, and pending rows of type_ 2
 * get an HTML picker. The rows end up in Info; if any step throws, Info stays null.
 */
package dalnerio.flow.jstl;

import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowDelegateList
{
    /**
     * Date-only pattern, shared by all instances, used to build today's cutoff for the enddate
     * filters.
     */
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
    private User u;
    private int UserID;
    private HttpServletRequest request;
    public java.util.ArrayList Info;
    public String Action = "";
    
    /**
     * Values of the action request parameter that switch the WHERE clause; any other value adds no
     * filter of its own.
     */
    public static String Action_Assess  = "assess";
    public static String Action_Assess2 = "assess2";
    
    
    
    public FlowDelegateList(HttpServletRequest req)
    {
        request = req;
        u = User.getUserFromRequest(req);
        UserID = u.getId();
        Action = FF.GetStringFromRequest(req, "action", "");
        String id = FF.GetStringFromRequest(req, "id", "");

        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try
        {
            con = dbf.getConnection();
            // s_startdate and s_enddate are selected as empty columns so the loop below has
            // columns to write the formatted dates into.
            String sql = "Select  a.*  , b.showname  as   username_from , c.showname   as username_to   , d.name  as flowname ,e.name  as  nodename , f.showname   as  username_assess ,   ''  as s_startdate ,   '' as s_enddate      from oa_delegate a  left join news_user  b on ( a.userid_from = b.id )  left join news_user  c on ( a.userid_to = c.id )   left join news_user  f on ( a.userid_assess = f.id )   left join oa_flow d   on ( a.flowid = d.id )   left join oa_flow_node e   on ( a.nodeguid = e.guid )       where  ";
            if (Action.equals("")) sql += "  a.userid_from=" + UserID;
            if (Action.equals(Action_Assess))  sql += "   a.enddate>='" + SDF.format(new java.util.Date()) + "'   and   a.userid_assess = " + UserID +"  and a.state=0 ";
            if (Action.equals(Action_Assess2)) sql += "   a.enddate>='" + SDF.format(new java.util.Date()) + "'   and   a.userid_assess = " + UserID +"  and a.state<>0 ";

            
            // only a numeric id may reach the SQL text
            if (!id.equals("")) sql+=" and a.id="+Integer.parseInt(id.trim()) ;
            
            sql+="  order by a.startdate desc ";
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            FF.log(ds.getSelect());

            ds.retrieve();
            for (int i = 0; i < ds.getRowCount(); i++)
            {
                // A nodeguid of -1 or a flowid of -1 means the delegation covers every step or
                // every flow, so the join finds no name and a fixed label is written instead.
                if (ds.getString(i,"nodeguid").equals("-1")) ds.setValue(i, "nodename", "所有步骤");
                if (ds.getInt(i,"flowid")==-1) ds.setValue(i, "flowname", "所有工作类型");
                
                // Reformats the raw start and end values into the display columns and leaves the
                // original columns untouched.
                ds.setValue(i,"s_startdate", FF.Get_yyyyMMdd_HH_FormatedDate(ds.getValue(i,"startdate")));
                ds.setValue(i,"s_enddate", FF.Get_yyyyMMdd_HH_FormatedDate(ds.getValue(i,"enddate")));

                
            	// For a pending type_ 2 row on the assess page, username_to becomes a select named
            	// userid_to_<id> listing the delegator's workmates. It also gets an "other" button
            	// that calls chooseUser(id) and a script that sets the select to -1, so nobody is
            	// preselected.
            	if (Action.equals(Action_Assess)
                     && ds.getInt(i,"state")==0&&ds.getInt(i,"type_")==2) {
                    String WorkmateSELECTHTML = User.GetAllMyWorkmateSELECTHTML(con, "userid_to_" + ds.getInt(i,"id"), false, ds.getInt(i,"userid_from"));
                    
                    ds.setValue(i,"username_to", WorkmateSELECTHTML 
                    		   + "<span class='asbutton' onclick='chooseUser(" + ds.getInt(i,"id") + ");'>其他人</span>"
                               + "<script> document.getElementById('userid_to_" + ds.getInt(i,"id") + "').value=-1;</script>"); 		
                }
            }
            // Info holds the processed rows and is only assigned after every row has been handled.
            Info = ds.getData();
        }
        catch (Exception e)
        {
            ;
        }
        finally
        {
            // Runs even when the query or a parse fails, so the pooled connection is always
            // returned.
            dbf.ReleaseConnection(con);
        }
    }
}
