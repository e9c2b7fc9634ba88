/*
 * Loads one schedule, identified by the guid request parameter, together with its item rows, for a
 * form. Info holds the schedule row as a map. When no row matches, a new row preset with
 * visibility, alarm-repeat and chat-alarm defaults is used instead. itemList holds the existing
 * items ordered by showorder, followed by five blank rows for new entries.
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

public class ScheduleInfo
{
    private User   user;
    private HttpServletRequest request;
    public HashMap Info;
    public ArrayList itemList;
    
    public String   GUID;
    
    public ScheduleInfo(HttpServletRequest req)
    {
        this.request = req;
        user = User.getUserFromRequest(req);
        
        // An absent parameter yields an empty guid, which matches no schedule and so takes the
        // new-schedule branch.
        String s = FF.GetStringFromRequest(req, "guid","");
        
        if(s==null)
            s="";
        
        GUID = s;
        
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            
            // Single quotes in the guid are doubled inside the literal.
            String sql = "select  *   from oa_schedule  where guid='"
                    + this.GUID.replace("'", "''") + "'";
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            
            //modify data type
            for(int i=0;i<ds.getColumnCount();i++)
            {
                // Columns whose uniform data type is 4 give an empty string instead of null.
                if(ds.getColumnProperty(i).getUniformDataType()==4)
                {
                    ds.getColumnProperty(i).setValueInsteadOfNull("");
                }
            }
            
            // No matching schedule means a new one: a blank row is inserted so Info still has row
            // 0 with these defaults.
            if(ds.getRowCount()==0)
            {
                ds.insertRow(0);
                
                ds.setValue(0, "is_public_tomaster", 1.0);
                ds.setValue(0, "is_public_colleague", 1.0);
                
                ds.setValue(0, "alarm_repeat_maxtimes", 0.0);
                ds.setValue(0, "alarm_repeat_maxtimes2", 0.0);
                
                ds.setValue(0, "alarm_by_chat", 1.0);
                ds.setValue(0, "alarm_by_chat2", 1.0);
            }
            
            // Takes the first row as a map for the page.
            Info=(HashMap)ds.getSafeData().get(0);
            
            //计划内容
            ds.setSelect( "select * from oa_schedule_item where  guid='"+GUID.replace("'", "''")+"' order by showorder asc " );
            ds.retrieve();
            {
                //缺省5行
                int itemCount=5;
                
                for(int i=0;i<itemCount;i++)
                {
                    // Each blank row's showorder comes from the returned row index plus one. For
                    // example, with three loaded items, blank rows at indexes 3 to 7 get showorder
                    // 4 to 8.
                    int row=ds.insertRow(999);
                    ds.setValue(row, "showorder", row+1);
                }
                
            }
            
            // The list holds the loaded items followed by the five blank rows.
            this.itemList=ds.getData();
            
        } catch (Exception e)
        {
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }
}
