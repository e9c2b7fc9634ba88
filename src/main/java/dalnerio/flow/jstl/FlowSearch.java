/*
 * Runs the paged work search page and builds its filter dropdowns. The constructor reads the
 * filters from the request: page, a date range in yyyy.MM.dd that defaults to today through seven
 * days ahead, group, user, flow, keyword and a scope code called onlymine. GetMasteredGroup runs
 * first because it may replace a zero GroupID with the first mastered group, and both the user
 * dropdown and the group-scope query read GroupID afterwards. The query joins oa_mywork to
 * oa_flow, adds a date and unit clause, a scope clause chosen by OnlyMine and an optional keyword
 * clause, and retrieves one page unless noaction is 1.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.mail.jstl.MastedGroupList;
import dalnerio.mail.jstl.MyLogSearch;
import dalnerio.util.FF;

public class FlowSearch {
    public int PageNo=1,CountPerPage=15;
    public String NavigateHTML; //分页条HTML
    private User user ;
    private HttpServletRequest request;
    public ArrayList GroupList;
    public String rq1,rq2  ;
    public  int GroupID;
    public  int UserID;
    public  int FlowID;
    
    public  int GroupCount; //组数量
    public String GroupHTML,UserHTML; //select
    public  int OnlyMine;
    public ArrayList Info ;
    public String allHTML; //显示完整信息
    public String key="";
    public String AllFlowListSelectHTML ="";
    
    
    public FlowSearch(HttpServletRequest req){
    	this.request=req;
    	user=User.getUserFromRequest(req);
    	this.PageNo = FF.GetIntFromRequest(req,"page" , PageNo );
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    	this.rq1 = FF.GetStringFromRequest( req,"rq1",sdf.format( new Date() ) );
		this.rq2 = FF.GetStringFromRequest( req,"rq2",sdf.format(FF.NextDay( new Date(),7) ) );
		this.GroupID=FF.GetIntFromRequest(req,"select_group",0);
		// UserID -1 means every user of the selected group; other values pick one user.
		UserID=FF.GetIntFromRequest(req,"select_user",-1);   //用户,-1.表示 全选
		 FlowID=FF.GetIntFromRequest(req,"flowid",0);
		this.key = FF.GetStringFromRequest(req,"key","").trim(); //关键字
		 
		// OnlyMine defaults to 1: 1 limits results to the user's own works, 2 to a group or one of
		// its users, and 3 to flows marked public.
		this.OnlyMine=FF.GetIntFromRequest(req,"onlymine",1); //默认只查自已的
		 
		DataStore_2 ds;
		DBF dbf=DBF.getInstance();
		 Connection con=null;
			
		try{
			con=dbf.getConnection();
		 
			// Must precede the next line: when select_group was missing, GroupID becomes the first
			// mastered group's id here.
			this.GroupHTML=GetMasteredGroup(con,user);
			this.    UserHTML=MyLogSearch.GetMasteredGroupUser(con,this.GroupID);
			
			this.AllFlowListSelectHTML=FlowReport.GetAllFlowListSelectHTML(con,user.getUnit(),"flowid");
			
			
			//只要发文或处文有一个在范围内
			String rqWhere = "";
			// Doubling single quotes keeps each date inside its SQL literal; a'b becomes a''b.
			String safeRq1 = rq1.replace("'", "''");
			String safeRq2 = rq2.replace("'", "''");
			// A work matches if either its rq or its processdate falls within the range; both
			// bounds are inclusive.
			rqWhere="  ( (  rq >='"+safeRq1+"' and rq<='"+safeRq2+"' ) or   (  processdate >='"+safeRq1+"'  and processdate <='"+safeRq2+"' )) ";
			if(FlowID>0){
				 rqWhere +="  and ( flowid="+FlowID+") ";
			}
			// Every query is limited to the current user's unit, whatever the scope.
			rqWhere +="  and ( oa_mywork.unit=" +user.getUnit()+") ";
	        String sql="  select  oa_mywork.id , oa_mywork.subject , "+ 
	        "  \t   ''   as s_rq,     ''  as  s_processdate,   oa_mywork.state  ,oa_mywork.flowid ,oa_mywork.rq , oa_mywork.processdate , " +
	        "oa_flow.name  flowname , oa_mywork.lasttip "+ 
	        " FROM oa_mywork  left join oa_flow on( oa_mywork.flowid= oa_flow.id)     ";
	       
	    
	        //1条件：个人范围内       ==  只要这个工作当了我的执行者之一或者操作过此工作，
	        if(OnlyMine==1){

	        	// "Mine" means the user is one of the work's executors, or has delegated the work
	        	// to someone else.
	        	sql+=
	     "  WHERE "+rqWhere+
		"  and  ( exists ( select id from oa_mywork_process where workid=oa_mywork.id and "+
		"     oa_mywork_process.executorid="+  String.valueOf(user.getId()) +
		" )  "+
		 "       or  exists ( select id from oa_mywork_delegatehistory where workid=oa_mywork.id and "+
		 "        oa_mywork_delegatehistory.userid_from="+String.valueOf(user.getId()) +
		" ) "+
		 " ) ";
	        }
	        //2条件：部室范围内    ==  只要这个工作当了我的执行者之一或者操作过此工作，我跟这个人属于同一个 部室
	        if(OnlyMine==2){
	        	
		        // With no single user picked, the executor or delegator may be any member of the
		        // selected group in oa_myfriend.
		        if(this.UserID==-1){
		        	sql+=
		     "  WHERE "+rqWhere+
			"  and  ( exists ( select id from oa_mywork_process where workid=oa_mywork.id and "+
			"     oa_mywork_process.executorid  in (select user_id from oa_myfriend where group_id="+String.valueOf(this.GroupID)+" )     )  "+
			 "       or  exists ( select id from oa_mywork_delegatehistory where workid=oa_mywork.id and "+
			 "        oa_mywork_delegatehistory.userid_from   in (select user_id from oa_myfriend where group_id="+String.valueOf(this.GroupID)+" )    ) "+
			 " ) ";
		        }else{
		        	sql+=
		     "  WHERE  "+rqWhere+
			"  and  ( exists ( select id from oa_mywork_process where workid=oa_mywork.id and "+
			"     oa_mywork_process.executorid="+String.valueOf(this.UserID)+" )  "+
			 "       or  exists ( select id from oa_mywork_delegatehistory where workid=oa_mywork.id and "+
			 "        oa_mywork_delegatehistory.userid_from="+String.valueOf(this.UserID)+" ) "+
			 " ) ";
		        }
	        }
	        //3条件：全体范围内
	        if(OnlyMine==3){
	        	// Scope 3 needs no user link at all; only the flow's viewpublic flag decides.
	        	sql+=
	     "  WHERE  "+rqWhere+
		"  and  ( exists ( select id from oa_flow  where "+
		  " oa_flow.viewpublic=1 and oa_flow.id=oa_mywork.flowid"+
		" )) ";
	        }
	        //**************************** 针对 关键字  进行的查询 ************************************
	        if(this.key.length()>0){
				 // The keyword clause is added with "and" after the scope clause; an empty result
				 // from BuildKeyWhere adds nothing.
				 String t =BuildKeyWhere(key );
				 if(t.length()>0){
				   sql+=" and (   "+t+"  ) ";
				 }
	        }
	        // Newest rq first; works with the same rq are ordered by earliest processdate.
	        sql+="   order by  rq desc , processdate asc";
	        ds=DataStoreFactory.newDataStore(con,sql);
	          
	        int ActionCode=FF.GetIntFromRequest(request,"noaction",0);
	        // With noaction=1, only the dropdowns are built and no rows are fetched, so Info and
	        // NavigateHTML stay null.
	        if(ActionCode!=1){
				try{
					int pc = this.CountPerPage;
					// The query skips (PageNo-1)*15 rows and fetches 15: page 2 covers rows 16 to
					// 30.
					ds.ignoreTopRow( ( this.PageNo-1) * pc);
					ds.setOnceRetrieveCount( pc );
					ds.retrieve();
					
					
					// Page count rounds up, and an empty result still gives 1 page.
					int PageCount = ( ds.getDBRowCount()-1)/pc  + 1;
					for (  int i = 0; i < ds.getRowCount(); i++) {
							
							Date rq=ds.getDate(i, "rq") ;
		                    ds.setValue(i,"s_rq",FF.Get_yyyyMMdd_Date(rq));
		                    
		                    rq=ds.getDate(i, "processdate") ;
		                    ds.setValue(i,"s_processdate",FF.Get_yyyyMMdd_Date(rq));
					}			
					this.Info = ds.getData();
		            String func ="  gotopage ";
					this.NavigateHTML=FF.BuildPageNavigateHTML2(PageNo,pc, PageCount, func);
			
				    
				}catch(Exception e1){
				} 
	        }
                
		}catch(Exception e){
		}finally{
			dbf.ReleaseConnection(con);
		}
    }
    /**
     * Uses the "oa_mywork." column prefix, matching the aliasing in the search query.
     */
    public static String BuildKeyWhere(String key){
    	return  BuildKeyWhere("oa_mywork." ,  key)  ;
    }
 
    /**
     * Builds an OR chain. If the whole key is an integer in canonical form, an id test comes
     * first. Each space-separated token then adds three LIKE tests on subject, content and
     * searchkeys. Key "12" gives "( oa_mywork.id=12) or ... subject like '%12%' or ... searchkeys
     * like '%12%'", with the trailing "or" removed. Key "12 abc" fails the integer parse, so only
     * the LIKE tests for "12" and "abc" remain.
     */
    public static String BuildKeyWhere(String prefix,String key){
		StringBuffer sb =new StringBuffer(1024);
		  try    { 
			  Integer I=new Integer(key);
			  // The round-trip check drops forms like "007" or "+5", whose parsed values print as
			  // "7" and "5".
			  if(I.toString().equals(key))sb.append("( "+prefix+"id="+key+")  or"); 
		  } catch(Exception ignore)   { }
		  
		 StringTokenizer sk = new StringTokenizer( key ," ") ;
		 while(sk.hasMoreTokens()){
			 String k=(String)sk.nextToken();
			 if(k.trim().length()==0)continue;
			 // 单引号转义，防止拼入 SQL 时出错
			 String safeKey=k.replace("'", "''");
			  sb.append(
			 "   "+prefix+"subject like  '%"+safeKey+"%'    or    "+prefix+"content  like '%"+safeKey+"%'  "+ 
			 "    or    "+prefix+"searchkeys  like '%"+safeKey+"%'     or");
		 }
		 String ret= sb.toString();
		 // Every appended piece ends in "or", so the last one is cut; an empty or all-blank key
		 // returns "".
		 if(ret.endsWith("or"))ret=ret.substring(0,ret.length()-2);
		 return ret;
	 }
    /**
     * Builds the group select from the groups the user masters and sets GroupCount to their
     * number. An option is marked when its id equals GroupID, or when it is the first option and
     * GroupID was 0. Because GroupID is set to the first row's id in that case, later rows are
     * compared against that id. value2 holds the lowercase first-spell label of the name for the
     * page script.
     */
    private String GetMasteredGroup(Connection con , User user ){
        StringBuffer sb=new StringBuffer(1024);
        sb.append("<span class='selectspan' >");
        sb.append("<select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'   style='font-size:12px' >");
        
        DataStore_2 ds=DataStoreFactory.newDataStore(con,MastedGroupList.GetMyMasteredGroupSQL(user));
        ds.retrieve();
        GroupCount=ds.getRowCount();
        for (  int i = 0; i < ds.getRowCount(); i++) {
        	String check=( (i==0&&GroupID==0) ||  GroupID==ds.getInt(i,"id") ? " checked " : "");
        	if(GroupID==0)GroupID=ds.getInt(i,"id");
        	String name= ds.getString(i,"name") ;
        	String label=CnToSpell.getFirstSpell(name).toLowerCase();
        	sb.append("<option value='"+ds.getString(i,"id")+"'  value2='"+label+"'  "+check+">"+name+"</option>");
        }
        sb.append("</select>");
        sb.append("</span>");
        return sb.toString();
    }
    /**
     * Returns the group's name only when exactly one row matches; otherwise it returns "".
     */
    public static String GroupID2Name(Connection con,int id){
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select name  from oa_mygroup  where id="+String.valueOf(id));
        ds.retrieve(); 
        if(ds.getRowCount()==1)return ds.getString(0,"name");
        return "";
    }
}
