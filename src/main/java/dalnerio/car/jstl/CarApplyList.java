/*
 * Lists car-use applications from the first application table for one view chosen by the request's
 * action, and exposes them to the page as a data script. The constructor picks the caption and the
 * SQL for the action. The two reviewing views redirect away unless the user's name is in the
 * configured assessor list. Each row's comment and purpose go through Escape.escape, and start and
 * end times are formatted into placeholder columns before FF.BuildDataScript serialises the rows.
 */
package dalnerio.car.jstl;

import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class CarApplyList {
	
	 
	private User user;
	public  int UserID;
	private HttpServletRequest  request;
	
	//字符串定义
	

	public static String Action_Wait   ="wait";
	public static String Action_Pass   ="pass";
	public static String Action_Refuse ="refuse";
	public static String Action_Assess ="assess";
	public static String  Action_ReAssess ="redo";
	
	
	
	public  String dataScript="";
	
	
	public int RowCount;
	
	 /**
	  * Holds one of the Action_* values and defaults to wait. The wait, pass and refuse views list
	  * the user's own applications with state 0, 1 and -1, assess lists every state-0 application
	  * and redo lists every one whose state is not 0.
	  */
	 public String Action;
	 
	 public String Caption;

	
	
	public CarApplyList(HttpServletRequest req, HttpServletResponse res ){
		
		 this.request=req;
		 user  = User.getUserFromRequest(req);
		 UserID= user.getId(); 
		 
		
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
			con = dbf.getConnection();
            
			Action=FF.GetStringFromRequest(req,"action", Action_Wait)  ;
			
			Caption=this.GetCaption(Action);
			
			//权限
			boolean passable =Action.equals( Action_Assess) 
			|| Action.equals(Action_ReAssess) ; 
			if (passable){
				String userlist=System_BaseInfo.getInstance(req).CarAssessUserNameList;  
				// The name is searched with a space on each side, but unlike the padding in
				// CarApplyInfo2 the list itself is not padded, so it needs spaces around every
				// name, including the first and last. After the redirect, the return leaves
				// dataScript empty and RowCount at 0.
				if ( userlist.indexOf(" "+user.getName()+" ")<0){
					
					String info="报歉，你无此权限。";
					 
					
					res.sendRedirect("SystemTip.jsp?info="+URLEncoder.encode(info,"UTF-8"));
					return;
				}
			}
			
			String sql=this.GetSQL(Action);
 
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql );
			ds.retrieve();
			
			RowCount= ds.getRowCount();
			for (int i=0;i< RowCount;i++) {
				
				String comment = ds.getString(i, "comment_");
				comment=Escape.escape(comment);
				ds.setValue(i, "comment_",comment);
				
				
				String forwhat = ds.getString(i, "forwhat");
				forwhat=Escape.escape(forwhat);
				ds.setValue(i, "forwhat",forwhat);
				
				
				// The query returns raw times as starttime_ and endtime_ alongside empty starttime
				// and endtime columns, which receive the formatted text here.
				ds.setValue(i, "starttime",  FF.Get_yyyyMMdd_HHmm_FormatedDate( ds.getValue(i, "starttime_") ));
				ds.setValue(i, "endtime",  FF.Get_yyyyMMdd_HHmm_FormatedDate( ds.getValue(i, "endtime_") ));
				 
				 
			}
			
			
			dataScript = FF.BuildDataScript(ds);
			

 		}catch(Exception e){ 
			
		}finally{
 	        dbf.ReleaseConnection(con);
		}
	}


	
	
	/**
	 * Any unknown action gives an empty caption, and assess reuses the wait caption.
	 */
	public String GetCaption(String action){
		
		if (action.equals(Action_Wait) ) {
			return "等待批复的用车申请"   ;
		}else if (action.equals(Action_Pass) ) {
			return "已经批准的用车申请";
		}else if (action.equals(Action_Refuse) ) {
			return "没有批准的用车申请";	
		}else if (action.equals(Action_Assess) ) {
			return "等待批复的用车申请";
		}else if (action.equals(Action_ReAssess) ) {
			return "重新批复用车申请";
		} 
		
		return "";
	}
	
	
	public String GetSQL(String action){
		
		SimpleDateFormat      SDF = new SimpleDateFormat( "yyyy.MM.dd" );
		SDF.format(new Date());
		
 	
		 String  ret=" Select " +
			 " b.name as username ,"+
			 " a.whouse , " +
			 " a.starttime  as starttime_ " +
			 " ,"+
			 " ' ' as  starttime ," +
			 
			 " a.endtime  as endtime_ ,"+
			 " ''   as  endtime  ," +
			 " a.forwhat , a.no ,a.driver ,a.comment_  , a.id , a.state "+
			
			" from  oa_car_apply  a "+
			
	         " left join news_user b on"+
	         "( a.user_id=b.id) "+
		
		" ";
		
		
		 // An action matching none of these branches gets no where clause, so the query spans
		 // every application.
		 if (action.equals(Action_Wait) ) {
			 ret+=" where  "+
		
			  "  a.user_id="+UserID+
			 " and a.state=0 "; 
			 
		}else if (action.equals(Action_Pass) ) {
			
			 ret+="  where "+
			
			  " a.user_id="+UserID +
			  " and a.state=1 "; 
			
		}else if (action.equals(Action_Refuse) ) {
			 ret+="  where  "+
			 
			  " a.user_id="+UserID+
			  " and a.state=-1 ";
			 
		}else if (action.equals(Action_Assess) ) {
			 ret+="  where  "+
			
			  " a.state=0 " ;
			 
		}else if (action.equals(Action_ReAssess) ) {
			ret+="  where  "+
			
			  " a.state<>0 " ;
		}
			 
		

		 
 		
		 return ret;
	}

	 

}
