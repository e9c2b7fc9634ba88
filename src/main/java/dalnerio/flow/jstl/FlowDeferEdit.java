/*
 * Loads one deferral record from oa_defer for an edit page and exposes its fields and ready-made
 * HTML select markup as public fields for the page to read. The record must belong to the current
 * user as applicant or assessor; if no row matches, a default new row is built instead. All work
 * happens in the constructor on one pooled connection, which is released in finally. If anything
 * throws, the constructor returns early, so fields not yet set keep their defaults. The static
 * GetFlowHTML is also used by FlowDelegateEdit, and the node list comes from
 * FlowDelegateEdit.GetNodeHTML.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowDeferEdit {

	private User user;
	private int UserID;
	private HttpServletRequest request;
	
	public HashMap Info;
	public int ID;
	public String FlowHTML;
	public String NodeHTML;
	public int FlowID;
	public int FlowCount;
	public String StartDate="";
	public String EndDate="";
	public int StartHour=8;
	public int EndHour=17;
	
	public String LeaderSELECTHTML;
	
	
	 public FlowDeferEdit(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		 this.UserID = user.getId();
		 
		 // The id is -1 when the request has none. Because the query also requires the current
		 // user to be applicant or assessor, another user's id returns zero rows and ends up in
		 // the default-row branch below.
		 this.ID=FF.GetIntFromRequest(req,"id",-1);
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
		         con = dbf.getConnection();
		         DataStore_2 ds=null;
		         ds = DataStoreFactory.newDataStore(con, "Select  a.*  ,"
						+ DBFunction.dbf_plus(con, " b.showname ", "'[' ", "b.name", "']' ")
						+"  as username_from ,"
						+ DBFunction.dbf_plus(con, "  d.showname", "'['","d.name","']' ")
						+" as  username_assess   "
						+" from oa_defer a  left join news_user  b on ( a.userid_from = b.id )   "
						+" left join news_user  d on ( a.userid_assess = d.id )     where "
						+ " ( userid_from="+user.getId()+"  or userid_assess="+user.getId()+" )  and   a.id="+String.valueOf(ID));
				
		        ds.retrieve();
		        
		    	// No matching row means a new request. The placeholder row has id -1, the current
		    	// user as applicant with a "showname[name]" label, one defer day, state 0 and no
		    	// assessor (-1).
		    	if (ds.getRowCount()==0){
		    	   	ds.insertRow(0);
		    		ds.setValue(0, "id", Double.valueOf(-1));
		    		ds.setValue(0, "id", Double.valueOf(-1));
		    		ds.setValue(0, "userid_from",user.getId());
		    		ds.setValue(0, "username_from",user.getShowName()+"["+user.getName()+"]");
		    		ds.setValue(0, "deferdays",Double.valueOf(1));
		    		ds.setValue(0, "content","");
		    		ds.setValue(0, "state",Double.valueOf(0));
		    		ds.setValue(0, "userid_assess",Double.valueOf(-1));
		    
		    	}
		    
		      
		    	// Info is row 0 as a map, so it holds the same columns whether the row was loaded
		    	// or built above.
		    	this.Info = (HashMap) ds.getSafeData().get(0);
		    	this.FlowID = ds.getInt(0, "flowid");
		
		    
		    	this.FlowHTML = GetFlowHTML(con, user);
		    	this.NodeHTML = FlowDelegateEdit.GetNodeHTML(con, this.FlowID , user);
		    
		    	// For a new row the dates are absent. The null checks then keep the default hours
		    	// 8 and 17, and the date strings come from passing null to FF.Get_yyyyMMdd_Date.
		    	Date d1 = (Date) ds.getDate(0, "startdate" );
		    	Date d2 = (Date ) ds.getDate(0, "enddate" );
		    
		    	this.StartDate = FF.Get_yyyyMMdd_Date( d1 );
		    	this.EndDate = FF.Get_yyyyMMdd_Date( d2 );
		    
		    	if ( d1 != null ){
		    	   	Calendar cal = Calendar.getInstance();
		    	   	cal.setTime( d1 );
		    	   
		    		this.StartHour = cal.get(Calendar.HOUR_OF_DAY);
		    	}
		    	if ( d2 != null ){
		    	   	Calendar cal = Calendar.getInstance();
		    	   	cal.setTime( d2 );
		    		this.EndHour = cal.get(Calendar.HOUR_OF_DAY);
		    	}
		    
		        
		    	// When an assessor is set but is not among the user's leaders, an option for that
		    	// assessor is inserted before the closing select tag so the stored value still
		    	// appears in the list. For example, assessor 57 gives "<option value= '57' >" plus
		    	// the full name, then "</select>".
		    	this.LeaderSELECTHTML = user.GetAllMyLeaderSELECTHTML(con, "userid_assess");
		    	int userid_assess = ds.getInt(0, "userid_assess");
		    
		    	if (userid_assess != -1 ){
		    		String s = this.LeaderSELECTHTML;
		    		StringBuffer tsb = new StringBuffer(1024);
		   
		    		//如果不在部门领导中，也需要找到。
		    		if (  s.indexOf( "value='" + userid_assess + "'" ) < 0 ){
		    			tsb.append("<option value= '" + userid_assess + "'  >"
		    					+ User.UserID2FullName( userid_assess ) + "</option>" );
		    		}
		   
		    		tsb.append("</select>");
		    		s = s.replaceAll( "</select>" , tsb.toString() );
		    		this.LeaderSELECTHTML = s;
		    	}
		 
		 } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
		 
		 
	 }
	 
	 /**
	  * Builds a select named flowid that calls ReloadNode() on change. It holds the flow tree
	  * options for the user's unit, then a final option with value -1 labelled as all work types.
	  */
	 public static String GetFlowHTML(Connection con, User user){

		String name = "flowid";
	
			StringBuffer sb = new StringBuffer(1024);
			sb.append("<span class='selectspan' ><select class='flatselect'  id='"
					+ name + "'   name='" + name + "'   onChange='ReloadNode()'   "
					+ "style='font-size:12px' >");
	
			sb.append(FlowTemplate2.BuildFlowTreeHTML(con,user.getUnit()));
			 
			sb.append( "<option value='-1'  value2='"
					+"所有工作类型"+"'   "
					+ ">"+"所有工作类型"+"</option>");
		
			sb.append("</select></span>");
	
			return sb.toString();

	 }
	
}
