/*
 * Works out the requesting user's role for the flow report page and prepares the page's default
 * values. The constructor checks the user's login name against the system's flow manager list; if
 * it is absent, it asks which groups the user is a master of and sets either isLeader or
 * isNormalUser. It then fills the date range from the request, or from a 30-day default, and
 * builds the group-code dropdown on one connection, which is released in finally. The static
 * select builders are also called by other pages with their own connection.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FlowReport {
//报表
	
	public User user;
	private int UserID;
	public String rq1,rq2;
	
	public String AllFlowListSelectHTML="";
	public String AllGroupCodeSelectHTML="";
	
	public boolean canDoIt=false,isLeader=false,isNormalUser=false;
	public String  bmidlist="" ,bmmclist="",bmmclist2="";
	public String userhtml = "";
	
	public FlowReport(HttpServletRequest req){
		user=User.getUserFromRequest(req);
		UserID=user.getId();
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			//1. 是否分管理员
			String username = " "+user.getName()+" ";
			if(System_BaseInfo.getInstance(req).FlowManagerList.indexOf(username)<0){
				this.canDoIt=false;
				//2.是否部门主管
				String sql="select   id, name from oa_mygroup where id in ( select group_id   from  oa_group_master  where user_id="+user.getId()+")" ;
				
				DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
				ds.retrieve();
				for(int i=0;i<ds.getRowCount();i++){
					// bmidlist keeps a leading comma, so ids 3 and 7 give ",3,7"; bmmclist puts
					// <br> only between names, and bmmclist2 puts &nbsp; before every name.
					bmidlist += "," + ds.getString(i,"id");
					bmmclist += (bmmclist.equals("") ? "" : "<br>")+ds.getString(i,"name");
					bmmclist2 += "&nbsp;"+ds.getString(i,"name");
				}
				//1.是主管
				if(ds.getRowCount()>0){
					this.isLeader=true;
				}
				//2.用户自己
				else {
					this.isLeader=false;
					this.isNormalUser=true;
					
					// username is reused here as the display text "ShowName[login]" for the single
					// disabled, pre-checked user checkbox.
					username = user.getShowName()+"[" +user.getName() +"]";//显示用户的帐号
					userhtml="<input type='checkbox'   checked  disabled  value="+user.getId()+"  id=userinfo>"+username+"<br>";
				}
				
			}else{
				this.canDoIt=true;
			}
			
			
			
			
			
			Date d=new Date();
			String Today = FF.Get_yyyyMMdd_Date(d);
			// A request value is used when present; otherwise rq2 is today and rq1 is 30 days
			// earlier.
			this.rq2 = FF.GetStringFromRequest(req,"rq2",Today);
			this.rq1 = FF.GetStringFromRequest(req,"rq1",FF.Get_yyyyMMdd_Date(FF.NextDay(d,-30))  ); 

			
			this.AllGroupCodeSelectHTML=GetAllGroupCodeSelectHTML(con,user.getUnit(),"groupcode");
			
		}catch(Exception e){
		}finally{
			dbf.ReleaseConnection(con);
		}
		
	}
	
	
	/**
	 * Builds a select of the unit's flows, ordered by type and then display order. The first
	 * option has value 0 and a blank label, and flow names are written into the HTML as stored.
	 */
	public static String GetAllFlowListSelectHTML(Connection con,int unit,String htmlTagID){
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id , name from oa_flow where unit="+unit+"  order by typeid asc ,  displayorder asc" );
        ds.retrieve();
        StringBuffer sb=new StringBuffer(1024);
        sb.append("<span class='selectspan' >");
        sb.append("<select class='flatselect'  id='"+htmlTagID+"'   name='"+htmlTagID+"'   style='font-size:12px' >");

        sb.append("<option value='0'>&nbsp;</option>");
        for (  int i = 0; i < ds.getRowCount(); i++) {
        	String name=ds.getString(i,"name") ;
        	sb.append("<option value='"+ds.getString(i,"id")+"'>"+name+"</option>");
        }
        sb.append("</select>");
        sb.append("</span>");
        return sb.toString();
	}
	
	/**
	 * Grouping by groupcode gives one option per distinct code. Each code goes through
	 * FF.SafeHTMLSource and is used as both value and label, and codes that are blank after
	 * trimming are skipped.
	 */
	public static String GetAllGroupCodeSelectHTML(Connection con,int unit,String htmlTagID){
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  groupcode from oa_mygroup where unit="+unit+" group by groupcode  order by groupcode asc  " );
        ds.retrieve();
        StringBuffer sb=new StringBuffer(1024);
        sb.append("<span class='selectspan' >");
        sb.append("<select class='flatselect'  id='"+htmlTagID+"'   name='"+htmlTagID+"'   style='font-size:12px' >");

        sb.append("<option value='0'>&nbsp;</option>");
        for (  int i = 0; i < ds.getRowCount(); i++) {
        	String name= FF.SafeHTMLSource(null,ds.getString(i,"groupcode") , true) ;
        	if(!name.trim().equals(""))sb.append("<option value='"+name+"'>"+name+"</option>");
        }
        sb.append("</select>");
        sb.append("</span>");
        return sb.toString();
	}
}
