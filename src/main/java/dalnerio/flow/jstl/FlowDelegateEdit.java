/*
 * Loads one delegation record from oa_delegate by the request id, or a default new record when
 * none matches. It exposes the fields plus HTML selects for flow, node, assessor and delegate for
 * an edit page. Unlike FlowDeferEdit, the query filters only by id, not by the current user. The
 * flow select is shared with FlowDeferEdit, and the static GetNodeHTML is used by that class too.
 * One pooled connection is released in finally, and an exception ends the constructor early.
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
import dalnerio.flow.applet.CnToSpell;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowDelegateEdit {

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
	public String WorkmateSELECTHTML;
	
	 public FlowDelegateEdit(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		 this.UserID = user.getId();
		 
		 // The id is -1 when absent; that matches no row and leads to the default record.
		 this.ID=FF.GetIntFromRequest(req,"id",-1);
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
		         con = dbf.getConnection();
		         DataStore_2 ds=null;
		         // Each of the three user joins yields a "showname[name]" label, the same format
		         // the default row builds for username_from.
		         ds = DataStoreFactory.newDataStore(con,"Select  a.*  , "
		        	+DBFunction.dbf_plus(con,"b.showname","'['","b.name","']' ")
		          	+"  as username_from , "
		          	+ DBFunction.dbf_plus(con,"c.showname","'['","c.name","']' ")
		          	+"  as username_to  , "
		        	+DBFunction.dbf_plus(con,"d.showname","'['","d.name","']' ")
		          	+"  as username_assess   "
		          	+" from oa_delegate a  left join news_user  b on ( a.userid_from = b.id )   "
		          	+"left join news_user  c on ( a.userid_to = c.id )   "
		          	+"left join news_user  d on ( a.userid_assess = d.id )     where a.id="+String.valueOf(ID));
		        ds.retrieve();
		        
		    	// The default delegation has type_ 1, state 0, the current user as delegator, and
		    	// no delegate, assessor or flow (-1). Its nodeguid is "-1", which matches the
		    	// all-steps option in GetNodeHTML.
		    	if (ds.getRowCount()==0){
		    	   	ds.insertRow(0);
		    		ds.setValue(0, "id", Double.valueOf(-1));
		    		
		    		ds.setValue(0, "id", Double.valueOf(-1));
		    		ds.setValue(0, "userid_from",user.getId());
		    		ds.setValue(0, "username_from",user.getShowName()+"["+user.getName()+"]");
		    		ds.setValue(0, "content","");
		    		ds.setValue(0, "state",Double.valueOf(0));
		    		ds.setValue(0, "type_",Double.valueOf(1));
		    
		    		ds.setValue(0, "userid_to",Double.valueOf(-1)); 
		    		ds.setValue(0, "userid_assess",Double.valueOf(-1));
		    		ds.setValue(0, "flowid",Double.valueOf(-1));
		    		ds.setValue(0, "nodeguid","-1");
		    	}
		    
		       
		    
		    	Info = (HashMap)ds.getSafeData().get(0);
		    	// FlowID decides which nodes GetNodeHTML lists. For a new record it is -1, so the
		    	// node query asks for flowid=-1.
		    	this.FlowID = ds.getInt(0, "flowid");
		
		    
		    	this.FlowHTML = GetFlowHTML(con, user);
		    	this.NodeHTML = GetNodeHTML(con, FlowID , user);
		    
		    	// A missing date leaves StartHour at 8 or EndHour at 17. Otherwise the hour of day
		    	// is taken, e.g. a start at 14:30 gives StartHour 14.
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
		    
		        
		    	// The stored assessor gets an extra option when it is not in the leader list, so
		    	// the saved value stays selectable.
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
		    
		        
		    	// The delegate select gets the same treatment as the assessor select above. A
		    	// stored userid_to missing from the workmate list is added as an option before the
		    	// closing tag.
		    	this.WorkmateSELECTHTML = user.GetAllMyWorkmateSELECTHTML(con, "userid_to" ,false);
		    	int userid_to = ds.getInt(0, "userid_to");
		    
		    	if (userid_to != -1 ){
		    		String s = this.WorkmateSELECTHTML;
		    		StringBuffer tsb = new StringBuffer(1024);

		    		
		    		if (  s.indexOf( "value='" + userid_to + "'" ) < 0 ){
		    			tsb.append("<option value= '" + userid_to + "'  >"
		    					+ User.UserID2FullName( userid_to ) + "</option>" );
		    		}
				   
				   
		    		tsb.append("</select>");
		    		s = s.replaceAll( "</select>" , tsb.toString() );
		    		this.WorkmateSELECTHTML = s;
		    	} 
		 
		 } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
		 
		 
	 }
	 
	 /**
	  * Reuses FlowDeferEdit's builder, so both edit pages render the same flow select named
	  * flowid.
	  */
	 private String GetFlowHTML(Connection con, User user){
		 return FlowDeferEdit.GetFlowHTML(con, user);
	 }
	 
	/**
	 * Builds a select named nodeguid with the type_ 2 nodes of the given flow, followed by a final
	 * option with value -1 labelled as all steps. Each node option carries value2, the lowercased
	 * first letters from CnToSpell.getFirstSpell of the node name.
	 */
	public static String GetNodeHTML(Connection con, int flowid , User user){

		String name = "nodeguid";

		StringBuffer sb = new StringBuffer(1024);
		sb.append("<span class='selectspan' ><select class='flatselect'  id='"
				+ name + "'   name='" + name + "'   "
				+ "style='font-size:12px' >");
		
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, 
		 " select  guid ,  name   from oa_flow_node "
		 + " where       type_=" + 2 + "   and  flowid="+ String.valueOf(flowid) );
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {
		  String check = "" ;
		  // Only the first node option gets the checked attribute. With no nodes, only the
		  // all-steps option is written.
		  if ( i == 0 ) check = " checked ";
		  String name_ = ds.getString(i, "name");
		  
		  String value2 = CnToSpell.getFirstSpell( name_ ).toLowerCase() ;
		  sb.append("<option value='" + ds.getString(i, "guid")
		    + "'    value2='" + value2 + "'     " + check + ">" + name_ + "</option>");

		}
		
		  sb.append("<option value='" + "-1"
				    + "' "
				    + ">" + "所有步骤" + "</option>");

		sb.append("</select></span>");

		return sb.toString();

	}
	
}
