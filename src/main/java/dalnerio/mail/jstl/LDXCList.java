/*
 * Prepares a week view and the group and user pickers for a schedule page. The constructor
 * resolves a reference date from request parameters and lists that week's seven days from Monday
 * to Sunday with weekday labels. It also records the neighbouring week dates and builds HTML
 * select boxes for groups and users. Static helpers build a user select for a group, a keyword
 * condition over work logs, and a comma-led list of workmate ids.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.engine.FE_Util;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.util.FF;

public class LDXCList {
	private User    user;
	private HttpServletRequest request;
	public int CountPerPage=50;
	public  String  TipInfo="";
    public int PageNo=1;
    public int RowCount;
	public String key;
	public ArrayList Infos;
	public String NavigateHTML ;
	public String rq=""; 
	public boolean newPermit=false;
	public boolean editPermit=false;
	//本周七天的日期和星期
	public ArrayList weekDays=new ArrayList();
	public String priorWeek="";
	public String nextWeek="";
	public String priorDay="";
	public String nextDay="";
	
	public String thisDay="";
	private int worklogdays=0;//之前n天
	private int worklogdays2=0;//之后n天
	
	public String GroupHTML="";
	public String UserHTML="";
	public int GroupID=0;
	public int UserID=0;
	/**
	 * Set by GetMasteredGroup: true when the user masters at least one group, or always in the
	 * admin branch.
	 */
	public boolean isLeader=false;//是否小组长或者管理员
	public int worklogrightmode;//查看日志的权限模式
	public LDXCList(HttpServletRequest req){
	 this(req,false);
	}
	public LDXCList(HttpServletRequest req,boolean needAllUser){
		   request=req;
		   String queryString = request.getQueryString();
          if (queryString == null) {
            queryString = "searchtype=";//本周
          }
		  if (!queryString.equals("")) {
			queryString = "?" + queryString;
          }  
		  thisDay=FF.Get_yyyyMMdd_Date(new java.util.Date());
		  user=User.getUserFromRequest(req);
		  GregorianCalendar gc;
		  DateTool dt=new DateTool();
		  // Only the value "week" triggers the date calculations below.
		  String searchType=FF.GetStringFromRequest(req,"searchtype","week");

		  
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();
				
			  FE_Util.getPriorWorkDay(con,new Date(),worklogdays,user.getUnit());
			  FE_Util.getNextWorkDay(con,new Date(),worklogdays2,user.getUnit());
 
				// UserID is read first because the default GroupID is that user's own group.
				UserID=FF.GetIntFromRequest(req,"select_user",0);
				GroupID=FF.GetIntFromRequest(req,"select_group",FF.String2Int(User.getUserInfo(UserID,"groupid")));
			  
 
				// logAdmin is passed as true, so from this constructor GetMasteredGroup always
				// takes the branch that lists the full group tree.
				GroupHTML=GetMasteredGroup(con,user,GroupID,true);
				UserHTML=GetMasteredGroupUser(con,GroupID,UserID,false,true);

			String sql=" select   oa_ldxc.*  , " + 
				"  ''  as showrq"+ 
				"    , 0 as weekday"+ 
 
				"    from oa_ldxc"+
				"    order by rq desc ";
 
			   
             String where="";
			 if (searchType.equals("week")){
               // In week mode the page size is raised so the whole week fits on one page.
               this.CountPerPage=9999;
			   Date today =dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",dt.date2yyyymmdd(new java.util.Date())));
			   Calendar today2=Calendar.getInstance();
			   today2.setTime(today);
			   
				//读取电子日期控件的参数
				int Year = FF.GetIntFromRequest(request, "year", today2.get(Calendar.YEAR));
				// The request month is 1-based and is converted to the 0-based month that
				// GregorianCalendar expects.
				int Month = FF.GetIntFromRequest(request, "month", today2.get(Calendar.MONTH)+1);
				int Day = FF.GetIntFromRequest(request, "day", today2.get(Calendar.DAY_OF_MONTH)); 
				//计算用户选择的时间
			  gc = new GregorianCalendar(Year, Month-1, Day);
			   
			   
			   
               // An rq parameter wins over year/month/day, because the date from gc is used only
               // as the default.
               Date rq=dt.yyyyMMdd2Date(FF.GetStringFromRequest(req,"rq",FF.Get_yyyyMMdd_Date(gc.getTime())));
               thisDay=dt.date2yyyymmdd(rq);
               int weekday=dt.getDayOfWeek(rq);//1.一 2.二 3.三...7日
               dt.getWeekOfYear(rq);
         
               // Steps back weekday-1 days to reach Monday; a Thursday (weekday 4) moves back 3
               // days. d2 is the Monday seven days later.
               Date d1=dt.nextDate(rq,-weekday+1);
               Date d2=dt.nextDate(d1,7);//下一周
               String xts[]=new String[]{"一","二","三","四","五","六","日"};
          	   for(int i=0;i<7;i++){
         	        HashMap map=new HashMap();
        		    map.put("rq",dt.date2yyyymmdd(dt.nextDate(d1,i)));
        		    map.put("xq",xts[i]);        		     
         		    weekDays.add(map);
         	   }
               // priorWeek is the Sunday just before d1, and nextWeek is the following Monday.
               priorWeek=dt.date2yyyymmdd(dt.nextDate(d1,-1));
               nextWeek=dt.date2yyyymmdd(dt.nextDate(d1,7));
         			 
               
            
         			 where =FF.appendWhere(where,"   rq>='"+dt.date2yyyymmdd(d1)+"'  and rq<='"+dt.date2yyyymmdd(d2)+" 23:59:59'  ","and");

			 }

	     }catch(Exception e) {
			//出错时保持默认值
		} finally {
 			dbf.ReleaseConnection(con);
 		}   
	}
	/**
	 * The GroupID parameter shadows the field of the same name, so the assignment inside the loop
	 * changes only the local value. The non-admin branch ensures the selected group is present,
	 * and when GroupID is 0 it selects the first row. The admin branch renders the full group tree
	 * instead.
	 */
	private String GetMasteredGroup(Connection con,User user,int GroupID,boolean logAdmin){

			StringBuffer sb=new StringBuffer(1024);
			DataStore_2 ds=DataStoreFactory.newDataStore(con,MastedGroupList.GetMyMasteredGroupSQL(user));
			ds.retrieve(); 

			isLeader=ds.getRowCount()>0;
			if (logAdmin==false && (isLeader==false || worklogrightmode!=2)){
			//非日志管理员
					if (ds.find(" id=="+GroupID,0,9999)<0){
						//选中的小组不在被管理的小组中，补上该小组
						int row=ds.insertRow(999);
						ds.setValue(row,"id",GroupID);
						ds.setValue(row,"name",FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+GroupID));
					}
					 sb.append("<span class='selectspan' ><select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'    >");
					 
					for(int i=0;i<ds.getRowCount();i++){
						String check=(i==0 && GroupID==0) || (GroupID==ds.getInt(i,"id"))?" selected ":"";
						if (GroupID==0){
							//自动选定第一行
							GroupID=ds.getInt(i,"id");
						}
						String name=ds.getString(i,"name");
					 	// The py attribute holds the lowercased first-letter spelling of the name
					 	// from CnToSpell.
					 	String py = CnToSpell.getFirstSpell(name).toLowerCase();
						sb.append("<option value='"+ds.getString(i,"id")+"'  py='"+ py + "'  "+check+">"+name+"</option>");
	  
					}
					sb.append("</select></span>");
					return sb.toString();
			}else{
				//日志管理员：列出全部小组
				int rootGroupID = 0;
				isLeader=true;
				String s=Admin_System_Group.BuildGroupTreeHTML(0,con,user,  rootGroupID, " id>0");
				s="<span class='selectspan' ><select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'    >" +
						s+"</select></span>";
					return s;
			}
	
     }
	 /**
	  * Lists the distinct users in the group whose worklog is 1, sorted by display name. With
	  * needAllUser, an "all" option with value -1 comes first and is selected when UserID is
	  * negative. Without it, the first user is selected when UserID is 0.
	  */
	 public static String GetMasteredGroupUser(Connection con,int GroupID,int UserID,boolean disabled,boolean needAllUser){

			StringBuffer sb=new StringBuffer(1024);
			sb.append("<span class='selectspan' ><select class='flatselect'  id='select_user'    name='select_user'  "+(disabled?" disabled=true":"")+" onChange='ReloadLog()'  >");

			DataStore_2 ds=DataStoreFactory.newDataStore(con
		            ," select   distinct  a.showname  , a.id "+    		       
  				    "   from news_user a , oa_group_user  b "+
 				    " where a.worklog=1 and a.id=b.userid and b.groupid="+GroupID+"  order by a.showname  asc");
			ds.retrieve(); 
			if (needAllUser){
				sb.append("<option value='-1'   "+(UserID<0?" selected ":"")+"   >全部</option>");
			}
			for(int i=0;i<ds.getRowCount();i++){
				String check=(!needAllUser && i==0 && UserID==0) || (ds.getInt(i,"id")==UserID)?" selected ":"";
				String name=ds.getString(i,"showname");
			 	String py = CnToSpell.getFirstSpell(name).toLowerCase();
				sb.append("<option value='"+ds.getString(i,"id")+"'    py='"+ py+"'     "+check+">"+name+"</option>");
  
			}
			
			
			sb.append("</select></span>");
			return sb.toString();
	 
     }
	 public String buildKeyWhere(String key){
 
		 // A blank key yields " 1=2", which matches no rows; InnerMailReceiveList.buildWhere
		 // returns an empty filter instead.
		 if (key.equals("")) return " 1=2";
		 key=key.replaceAll("　"," ");
         // Runs of spaces are replaced longest first, so a run of 20 spaces shrinks to one space
         // plus four, and then to two.
         key=key.replaceAll("                "," ");
         key=key.replaceAll("               "," ");
         key=key.replaceAll("              "," ");
         key=key.replaceAll("             "," ");
         key=key.replaceAll("            "," ");
         key=key.replaceAll("           "," ");
         key=key.replaceAll("          "," ");
         key=key.replaceAll("         "," ");
         key=key.replaceAll("        "," ");
         key=key.replaceAll("       "," ");
         key=key.replaceAll("      "," ");
         key=key.replaceAll("     "," ");
         key=key.replaceAll("    "," ");
         key=key.replaceAll("   "," ");
         key=key.replaceAll("  "," ");
         key=key.replaceAll(" "," ");
         StringTokenizer stk=new StringTokenizer(key," ");
          ArrayList keyList=new ArrayList();
          while(stk.hasMoreElements()){
              String t=stk.nextToken().trim();
              if (t.equals("")) continue;
              keyList.add(t);
          }         
             String where="";
		    for(int i=0;i<keyList.size();i++){
    		    String akey=(String)keyList.get(i);
    		    //转义单引号
    		    akey=akey.replace("'","''");
    		    where=FF.appendWhere(where,"  oa_worklog.log  like '%"+akey+"%'  or  oa_worklog.title  like '%"+akey+"%' ","or");

  			}
 		 
		 return where;
	 }
		
	 

	    /**
	     * Returns every user who shares a group with the given user, counting only groups whose
	     * userid is 0. The given user is therefore included. Each id is prefixed by a comma, for
	     * example ",3,8", and the result is empty when nothing matches.
	     */
	    public static String getAllWorkmateID(Connection con,int userid) {
	       
	       String sql=      "select distinct   user_id  from oa_myfriend   where  group_id in "+
	       "  (\tselect group_id   from  oa_myfriend a "+
	       	"\t, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  "+userid+")" ;
	       
	       DataStore_2  ds=DataStoreFactory.newDataStore(con,sql );
	       ds.retrieve();
	       StringBuffer sb=new StringBuffer();
	       for(int i=0;i<ds.getRowCount();i++){
		         sb.append(",");
		         sb.append(ds.getInt(i,"user_id"));
	        	}
	       ds=null;
	         return sb.toString();
	}


 
}
