/*
 * Builds the HTML record of one workflow work item and returns it in a small tag envelope with an
 * ok flag. getProcessHTML loads the work row and the flow's node guids into instance fields. It
 * then calls ProcessHistory, which writes a status banner, a step table merged with withdraw
 * records, a nested-table diagram from the recursive GetProcessHTML, and the defer and delegation
 * logs. DispatchHistory then appends the review records. The later methods read fields that
 * getProcessHTML sets (UserID, ThisWorkID, FlowID, work state, end node guid), so getProcessHTML
 * has to run first on an instance. Box and TitleBand are static, loaded while still null and then
 * shared by all instances.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FE_UI_ProcessInfo
{

  /**
   * The pattern gives year.month.day then hour:minute on a 24-hour clock; only yyyyMMddHHmm uses
   * it, for review commit times.
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
  private static String Box = null;  //外框
  private static String TitleBand = null;  // 模板名 == title.template

  private static final String nodeBand = "<table border=0  cellpadding= 0  cellspacing=1   class= flownodebandmain><tr><td class=flownodeband2  ><table border=0  width='100%'><tr><td><img src='@icon'></td><td align='center' nowrap>@title</td><td width='90%'></td></tr></table></td></tr></table>";

  private static final String TipIMG = "<img src='image/icon4.gif' width='16' height='16' align='absmiddle'>";
  
  private User user;
  /**
   * Taken from the request's user in getProcessHTML and compared with executor and sender ids to
   * decide which rows and buttons the viewer gets.
   */
  public int UserID=0;
  public int UNIT=0;
  /**
   * Both come from the work row; FlowID then selects the flow's start, end and first-step guids
   * and the view-permission checks.
   */
  public int FlowID = 0;
  public int TemplateID=0;

  private static String HLINE = "<hr size=1 color='#DBDBAC'>";

  /**
   * Only read in GetProcessHTML: when true, the end node keeps its ordinary step text instead of
   * the whole-work summary.
   */
  public boolean isNoFlowWork = false;
  public int NoFlow = 0;
  public int TType = 2; //工作的类型

  /**
   * Filled through FlowUtil from FlowID; GetProcessHTML compares each node's nodeguid with the end
   * guid to detect the finishing step.
   */
  public String ThisFlowStartNodeGuid = "";
  public String ThisFlowEndNodeGuid = "";
  public String ThisFlowFirstStepGUID = "";
  public int ThisWorkRatedDays = 0;
  public java.util.Date ThisWorkStartRQ;
  public String LastState = "";
  /**
   * Work state from oa_mywork.state; ProcessHistory reads 1 as finished, -1 as stopped and 0 as in
   * progress.
   */
  public int ThisThisWorkState;
  /**
   * Creator of the work; as the owner, this user may undo the finished state when the global
   * option allows it.
   */
  public int ThisWorkOwner = 0;
  public int ThisWorkID = 0;
  public String ThisWorkGuid = "";

  /**
   * Holds the modify-log rows of every process of this work, loaded once in getProcessHTML;
   * getModifyLog narrows it in memory per process guid.
   */
  private DataStore_2 ModifyLogDS;  
  public int needValidateEdgeCount = 100;
  public StringBuffer needValidateEdgeHTML = new StringBuffer(1024);
  
  /**
   * Starts as view; DispatchHistory switches it to postil when the current user is executor of a
   * review row in state 0 or 1, and nothing here switches it back.
   */
  public String GuessDoSomething = "view";
  public ArrayList preComment = null;
  public int preCommentCount = 0;
  
  /**
   * Set at the start of getProcessHTML so the request of the current call is kept on the instance.
   */
  HttpServletRequest request;	
     
  /**
   * Returns the escaped page wrapped as ok true plus html, or ok false with the exception message
   * when anything throws; the connection is released in finally on both paths.
   */
  public String getProcessHTML(HttpServletRequest request, int ThisWorkID) {
	  String ret = "";
	  
	  this.request = request;  
	  TimeMark tm=new TimeMark(false);	  
	  user = User.getUserFromRequest(request);
	  UserID = user.getId();
	  UNIT = user.getUnit();
	  this.ThisWorkID = ThisWorkID;
	  
	  // A null check on a static field, so the first request that reaches here fixes both
	  // templates for every later call.
	  if (Box == null)
	      Box = FF.GetTemplateFileHTML(request, "roundrectangle2.htm");

	  if (TitleBand == null)
	      TitleBand = FF.GetTemplateFileHTML(request, "template/title.template");		

	  tm.stamp("取模板数据");
	  
	  DBF dbf = DBF.getInstance();	  
	  Connection con = null;
	  try {								
			con   =  dbf.getConnection();
			 // Only row 0 is read below, so the id is expected to select exactly one work row.
			 DataStore_2 ds = DataStoreFactory.newDataStore(con , "Select *   from oa_mywork where id=" +ThisWorkID);
				ds.retrieve();

				int ThisWorkRatedDays = ds.getInt(0, "rateddays");
				java.util.Date ThisWorkStartRQ = ds.getDate(0, "rq");
				FlowID = ds.getInt(0, "flowid");
				TemplateID = ds.getInt(0, "templateid");
				ThisFlowFirstStepGUID = FlowUtil.GetFlowFirstStepGUID( con , FlowID);
				ThisThisWorkState = ds.getInt(0, "state");
				LastState = ds.getString(0, "lasttip");
				ThisWorkOwner = ds.getInt(0, "userid");
				this.ThisWorkGuid = ds.getString(0, "guid");
				this.ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID( con  , FlowID);
				this.ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID( con  , FlowID);
				this.ThisWorkRatedDays = ds.getInt(0, "rateddays");
				this.ThisWorkStartRQ  = ds.getDate(0, "rq");
				
				
				// The base select covers the whole modify-log table; the retrieve condition then
				// limits it to rows whose refguid is a process guid of this work.
				this.ModifyLogDS = DataStoreFactory.newDataStore( con   , "select * from oa_modifylog");
				this.ModifyLogDS.retrieve("  refguid in ( select guid from oa_mywork_process where workid="+ThisWorkID +" )");

				
				StringBuffer sb = new StringBuffer(1024);
				
				// Shared by the whole recursive diagram walk: each process guid is drawn in full
				// once, and later visits become a link to it.
				java.util.HashMap alreadyShow = new java.util.HashMap();

				tm.stamp("准备基础数据");
				// History is written before the review table, so the page shows the steps first
				// and the review records at the end.
				ProcessHistory(  request , con , sb , alreadyShow );
				tm.stamp("生成处理历史OK");
				DispatchHistory( con , sb); //分发历史
				tm.stamp("生成分发历史OK");			
				
				String html = Escape.escape(sb.toString());				
				ret =   "<ok>true</ok><html>"+html+"</html>" ;				
		} catch (Exception e) {
			// Any exception from loading or rendering becomes an error envelope carrying only its
			// message; the finally block still releases the connection before this value is
			// returned.
			ret =   "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
	  return ret;
  }
  
    /**
     * Appends the work's review records, oldest commit first, and appends nothing when there are
     * none. The buttons depend on the viewer: the sender of an unhandled row can withdraw it, its
     * executor can review it, and the executor of a reviewed row can cancel the review.
     */
    public void  DispatchHistory(   Connection con , StringBuffer sb  )
    { 
        DataStore_2 ds=DataStoreFactory.newDataStore( con , "select  *  from oa_mywork_postil    where   workid="+ThisWorkID+"  order by  commitdate asc");
        ds.retrieve();

        if (ds.getRowCount() == 0) return;

        sb.append("<div ><span class='asbutton' onclick=\"ShowHideObject('dispatchlist');\"><img src='image/tip.jpg' align='absmiddle'>相关的批阅记录：</span></div>");
        
        // The empty display value leaves the list visible at first; ShowHideObject toggles it by
        // the dispatchlist id.
        sb.append("<div id=dispatchlist   style='display:'><table class=flownodebandmain border=0 cellpadding=2 cellspacing=1 >");
        sb.append("<tr><td  class=flowhistorytitle>谁</td><td class=flowhistorytitle>在何时</td><td  class=flowhistorytitle>在哪个步骤中</td><td  class=flowhistorytitle>递交给谁</td><td  class=flowhistorytitle>办理意见</td><td  class=flowhistorytitle>受理状态</td><td  class=flowhistorytitle>操作</td></tr>");


        for (int i=0; i<ds.getRowCount(); i++)
        {
            sb.append( "<tr>" );

            sb.append("<td  bgcolor=white>");
            
            int userID_From = ds.getInt(i, "userid_from");
            String fromUserName = User.UserID2FullName( userID_From );
            sb.append( fromUserName);
            sb.append("</td>");

            sb.append("<td nowrap  bgcolor=white>");
            // A null commitdate leaves the cell empty; a non-null value is cast to java.util.Date,
            // so any other type would throw ClassCastException and end the whole render in the
            // error envelope.
            Object obj = ds.getValue(i, "commitdate");
            if (obj != null)
            {
                java.util.Date cd = (java.util.Date) obj;
                sb.append ( yyyyMMddHHmm( cd ) );
            }
            sb.append( "</td>" );

            sb.append("<td  bgcolor=white>");
            sb.append( FlowUtil.GUID2NodeName( con , ds.getString(i, "nodeguid")) );
            sb.append( "</td >");

            sb.append("<td  bgcolor=white>");
            int executorid = ds.getInt(i, "executorid");
            String toUserName = User.UserID2FullName( executorid);
            sb.append(  toUserName  );
            sb.append( "</td>");

            sb.append("<td  bgcolor=white>");
            sb.append( ds.getString(i, "content") );
            sb.append("</td >");

            sb.append("<td  bgcolor=white>");
            // Every state other than 1 reads as not yet handled, but the buttons below appear only
            // for exactly 0 or 1.
            int state = ds.getInt(i, "state");  //0未处理 1已阅
            sb.append( state == 1 ? "已阅" : "尚未处理");
            sb.append("</td >");

            sb.append("<td  bgcolor=white>");
            // The checks are independent, so a user who is both sender and executor of an
            // unhandled row gets both the withdraw and the review button.
            if (userID_From==this.UserID && state==0)
                sb.append("&nbsp;<input type='button'  style='font-size:12px'   onclick='Undispatch(" + ds.getString(i, "id") +");'  value='撤回'>");            
            
            if (executorid == this.UserID && state==0)
            {
                sb.append("&nbsp;<input type='button'  style='font-size:12px'  onclick='Postil("+ ds.getString(i, "id") +");' value='批阅'>");
                GuessDoSomething = "postil";
            }

            if (executorid == this.UserID && state==1)
            {
                sb.append("&nbsp;<input type='button'  style='font-size:12px'   onclick='UnPostil(" + ds.getString(i, "id") +");'  value='取消批阅'>"); 
                GuessDoSomething = "postil";
            }            
            sb.append("</td >");
            sb.append("</tr >");
        }
        sb.append("</table></div><br><br><br><br>");
    }
    
	

  /**
   * Returns a take-over button bound to processID when FE_Util.isCanTakeOver allows it for the
   * node, otherwise an empty string.
   */
  public String buildTakeOver(   Connection con    ,int processID , String nodeguid)
  {
      StringBuffer sb = new StringBuffer();

      if (FE_Util.isCanTakeOver( con  , nodeguid)) {
          String html = "<input type='button' value='接管' onclick='takeOver("+processID+");'  class='cb_flow asbutton' >";
          return html;
      } else
          return "";        
  }

  /**
   * 生成工作的处理历史、执行过程图示、延期日志和委托办理日志的html，追加到 sb 中。
   */
  public void ProcessHistory(HttpServletRequest request , Connection con  , StringBuffer sb ,java.util.HashMap alreadyShow)
  {
            TimeMark tm=new TimeMark(false);
            
            User user = User.getUserFromRequest(request);
						
            StringBuffer ProcessTemp=new   StringBuffer(1024);
                        
            // 放宽权限 , 如果是步骤负责人，可以查看该工作的全部环节            
            boolean canViewAllAnswer = FF.GetIntFromSQL(con, "select id from oa_mywork_process where workid="+this.ThisWorkID+" and nodeguid in (select guid from oa_flow_node where flowid="+this.FlowID+" and canviewallanswer=1)" + " and executorid="+this.UserID) > 0;   
            // Each later check runs only while the flag is still false, so the first grant wins:
            // step lead on a canviewallanswer node, then a public flow, then the flow's extra
            // viewer list including the user, then its viewer script for this work.
            if ( ! canViewAllAnswer  &&  FlowUtil.GetFlowIsViewPublic(con , FlowID))  canViewAllAnswer = true;
						if ( ! canViewAllAnswer && FlowUtil.MoreCanViewIncludeMe(con , FlowID , UserID)  )  canViewAllAnswer = true;
						if ( ! canViewAllAnswer &&  FlowUtil.MoreCanViewWithScript(con , FlowID , UserID , this.ThisWorkID )  )  canViewAllAnswer = true;
            
            
            // The first-step row; its guid later roots the diagram walk, and an empty result ends
            // the method before anything is appended.
            DataStore_2 ds=DataStoreFactory.newDataStore( con , "select guid  , processdate  from oa_mywork_process where  isfirst=1 and  workid="+this.ThisWorkID);
            ds.retrieve();
            if (ds.getRowCount() == 0) return;
						
            String t = nodeBand;
            t = t.replaceAll("@icon",  "image/bag.gif"  );

            // Undoing the finished state needs workcanunover equal to 1 in the global config. The
            // work owner may then undo it, and so may any user who was userid_from of a pass into
            // a state 3 process of this work.
            if (ThisThisWorkState ==1 ){
            		boolean canUnOver=false;
            		boolean workPermitUnover = FF.getIntFromMap(System_BaseInfo.getInstance(request).GlobalConfig , "workcanunover" , 1) == 1;
            		if (workPermitUnover){ //如果工作 允许被取消完成
									canUnOver = this.ThisWorkOwner== UserID; //是工作的创建者
									if(!canUnOver){
										canUnOver = FF.GetIntFromSQL(con, " select userid_from  from oa_mywork_pass where  process_guid_to in(  select guid from oa_mywork_process where workid="+this.ThisWorkID+"  and state=3) and userid_from="+this.UserID) > 0;  
									}
            		}else{
            			canUnOver=false;
            		}
            		
            		
                if (canUnOver)
                {                	
                    t = t.replaceAll( "@title" , "工作已经完成&nbsp <input type='button'  style='cursor:hand ; font-size:12px' onclick='UnOver( "+ this.ThisWorkID +");' value='退回'>" );
                }
                else{
                	if(workPermitUnover){
                		t=t.replaceAll( "@title" , "工作已经完成(<font color=red>可以由起草人或最后提交到结束的操作员来取消工作的结束状态</font>)" );
                	}else{
                	    t=t.replaceAll( "@title" , "工作已经完成(<font color=blue class=asbutton onclick='alert(\"请系统管理员在杂项设置中启用选项：工作结束后允许起草人或最后的结束人来取消结束\")'>如何取消结束</font>)" );
                	}                	
                    
                }
            }

            // State -1 gets a fixed stopped title with no undo option.
            if (ThisThisWorkState ==-1 )
                t  = t.replaceAll( "@title" , "工作已经中止" );


            if (ThisThisWorkState ==0 )
            {
                // Text longer than 40 characters is split once at character 40; e.g. 50 characters
                // become 40, a <br>, then 10. Longer text still gets only one break.
                if (LastState.length()>40.0)
                    LastState = LastState.substring(0,40) + "<br>" + LastState.substring(40);
                // String.replaceAll treats $ and backslash in the replacement as group syntax, so
                // LastState containing them is not copied literally.
                t  = t.replaceAll(  "@title" ,LastState );
            }

						// For a state other than 1, -1 or 0, no branch filled it, so the banner
						// still shows the literal @title placeholder.
						sb .append(t);
            sb.append("<br>");

            // Deadline lines only for in-progress works with a positive rating. realdays comes
            // from FE_Util.getWorkDays between now and the start date for the user's unit, and the
            // deadline from FE_Util.getNextWorkDay, counting rateddays from the start. An ontime
            // result of 2 adds the overdue warning.
            if (ThisThisWorkState ==0 && ThisWorkRatedDays>0 )
            {
                sb.append( "工作额定"+ThisWorkRatedDays+"个工作日。");

                int realdays = FE_Util.getWorkDays(con,  new java.util.Date() , ThisWorkStartRQ , user.getUnit() ) ;  // 工作 实际天数
                sb.append("已经受理了" + realdays+"个工作日。") ;
                
                int ontime  = FE_Util.WorkOnTimeTest( ThisWorkRatedDays, realdays);
                java.util.Date enddate  = FE_Util.getNextWorkDay(con , ThisWorkStartRQ  ,ThisWorkRatedDays , user.getUnit());
                String endtip = FF.Get_yyyyMMdd_Date( enddate );
                sb.append("最迟请于<font color=red>"+endtip+"</font>日将本工作完成。");


                if (ontime  ==2)
                    sb.append("<br><font color=red size=2>工作已逾期，请尽快受理。</font>");

            }


            // The status image is generated only when the file at
            // FE_Util.getWorkProcessImageFile's path is absent, so an existing image is reused as
            // it is.
            if ( ! FF.fileExists( FE_Util.getWorkProcessImageFile( ThisWorkID ) ) )
            {
                //生成图形化流程
                FE_Util.createWorkFlowProcessStatusImage(con , ThisWorkID);
            }

            FF.fileExists( FE_Util.getWorkProcessImageFile( ThisWorkID ) );



            sb.append("<div style='overflow:auto;'><table width='100%'  class=flownodebandmain2 border=0 cellpadding=2 cellspacing=1>");
						
            sb.append("<tr><td class=flowhistorytitle nowrap>工作环节</td><td class=flowhistorytitle>受理人</td><td class=flowhistorytitle>启动/接收时间</td><td class=flowhistorytitle>受理状态</td><td class=flowhistorytitle nowrap>完成时间</td><td class=flowhistorytitle nowrap>额定<br>工作日</td><td class=flowhistorytitle nowrap>申请延<br>期天数</td><td class=flowhistorytitle nowrap>实际<br>用时</td><td class=flowhistorytitle nowrap>工作效率</td></tr>");           
            
						
						tm.stamp("准备");
						
						
						// processtype 1 marks step rows; the withdraw query below uses 2 so the
						// loop can tell the merged rows apart.
						String tpSQL="  select guid, 1 as processtype ,  id, isfirst,nodeguid,state,executorid,executorid_origin,owner_id,commitdate  ,processdate ,rateddays ,needdays,realdays ,ontime,  content ,newsanswer  from oa_mywork_process   where workid="+ThisWorkID;
            DataStore_2 dsHistory=DataStoreFactory.newDataStore( con , tpSQL );
            dsHistory.retrieve();
						FF.log(dsHistory.getSelectLastRetrieved());					
            
						//退回历史
						DataStore_2 dsHistory2=DataStoreFactory.newDataStore( con , " select '' as guid, 2 as processtype , id , null,null,null,null,null,null, withdrawdate as commitdate , withdrawdate as processdate , null,null,null,null,summary as content ,null  from oa_mywork_withdraw  where workid="+this.ThisWorkID);
						dsHistory2.retrieve();
						// 合并退回记录，并按时间排序
						dsHistory.retrieve(dsHistory2.getData(), true);
						// Sorting by commitdate places each withdraw between the steps by time; id
						// settles rows with equal times.
						dsHistory.setOrderBy("commitdate asc , id asc");
						dsHistory.sort();
						
						// Created without a retrieve here; it is retrieved again for each visible
						// step with a process_guid condition.
						DataStore_2 dsExplain=DataStoreFactory.newDataStore( con , " select  *     from oa_mywork_explain  where workid="+this.ThisWorkID);
						
            for ( int i=0; i<dsHistory.getRowCount(); i++)
            {
            	if(dsHistory.getInt(i , "processtype") == 1	){
	                int processID = dsHistory.getInt(i , "id");
									tm.stamp(String.valueOf(processID));
	                int state = dsHistory.getInt(i , "state");
	                String nodeguid = dsHistory.getString(i, "nodeguid");
	
	                // A step row is shown to all viewers when it is the first step, to full
	                // viewers, and to its own executor; any other step adds nothing to the table.
	                if ( dsHistory.getInt(i, "isfirst")==1 || canViewAllAnswer || (this.UserID==dsHistory.getInt(i, "executorid"))) //放宽 查看权限 , 步骤的负责人
	                {
	                
		                // A non-end step (state not 3) takes two table rows, this one and an
		                // opinion row, which is why the node cell spans two rows.
		                sb.append("<tr>");
		
		                //工作环节
		                sb.append( new StringBuilder().append( "<td  nowrap align='center' bgcolor=white " ).append( ( state == 3 ? "" : " rowspan=2" ) ).append( "  title='受理记录ID=" + processID + "'>" ).append(   FlowUtil.GUID2NodeName2( con , nodeguid ) ).append( "</td>" ).toString() );
		
		
		                //tip 4: 承接关系
		                int executorid = dsHistory.getInt(i, "executorid");
		                int executorid_origin = dsHistory.getInt(i, "executorid_origin");
		                int owner_id = dsHistory.getInt(i, "owner_id");
		
		                sb.append("<td bgcolor=white>");
		
		                if (state==3)  //工作结束
		                    sb.append("&nbsp;");
		                else
		                {
		                    // Equal executor and origin means no hand-off. Otherwise owner_id
		                    // decides the wording: an owner other than the origin reads as
		                    // assigned, the origin itself as delegated.
		                    if (executorid == executorid_origin)
		                        sb.append( User.UserID2FullName(executorid));
		                    else
		                    {
		                        sb.append("最初由"+User.UserID2FullName(executorid_origin)+"受理");
		                        if (owner_id != executorid_origin)
		                            sb.append("<br>后来指派给"+User.UserID2FullName(executorid)+"受理");
		                        else
		                            sb.append("<br>后来委托给"+User.UserID2FullName(executorid)+"受理");
		                    }
		                }
		
		                sb.append("</td>");
		
		                //6.2 tip :启动/接收时间
		                if (state !=3)
		                {
		                    // End rows (state 3) get an empty start cell instead of a time.
		                    sb.append("<td bgcolor=white  align='center'>" );
		                    sb.append( FF.Get_yyyyMMdd_HHmm_FormatedDate(dsHistory.getValue(i , "commitdate")) ).append("&nbsp;</td>");
		                }
		                else
		                    sb.append("<td bgcolor=white  align='center'>&nbsp;</td>");
		
		
		
		
		                //tip 6: 受理状态
		                if (state==0) sb.append( "<td bgcolor=white nowrap><img src='image/flow2.gif' align='absmiddle'>" ).append("正在受理</td>" );
		                // Each known state adds one status cell; a state outside 0, 1, -1, -2 and
		                // 3 adds no status cell.
		                if (state==1) sb.append( "<td bgcolor=white nowrap><img src='image/ok.gif' align='absmiddle'>" ).append("受理完成</td>" );
		                if (state==-1) sb.append( "<td bgcolor=white nowrap><img src='image/lock.gif' align='absmiddle'>" ).append("中止受理</td>" );
		                if (state==-2) sb.append( "<td bgcolor=white nowrap><img src='image/lock.gif' align='absmiddle'>" ).append("退回给上一步</td>" );
		                if (state==3)  sb.append("<td bgcolor=white nowrap><img src='image/q3.gif' align='absmiddle'>").append("工作结束</td>" );
		
		                //tip 7 ,操作 , 仅正在受理的步骤，才显示
		                if (state==0 )
		                {
		                    // The action cell appears only for a step still in state 0. Take-over
		                    // is offered only while the work itself is in progress and someone
		                    // other than the viewer holds the step; other states show the process
		                    // date instead.
		                    sb.append( "<td bgcolor=white nowrap> " );
		                    if (ThisThisWorkState ==0)
		                    {
		                        if (executorid != user.getId()) // 不是自己在受理，则判断是否可以接管
		                            sb.append( buildTakeOver(con   ,processID ,  nodeguid ) );
		                    }
		                    sb.append("</td>" );
		                }
		                else
		                    sb.append("<td bgcolor='white'   align='center'>"+FF.Get_yyyyMMdd_HHmm_FormatedDate( ( dsHistory.getValue(i , "processdate")))+"&nbsp;</td>" );
		
		                //tip 8:额定工作日
		                if (state != 3)
		                {
		                    // The delay column shows needdays minus rateddays; e.g. needdays 7 and
		                    // rateddays 5 give 2. End rows skip all of this and get four empty
		                    // cells in the else branch.
		                    sb.append("<td bgcolor='white' align='center'>" ).append( dsHistory.getString(i , "rateddays")).append("&nbsp;</td>");
		
		                    //tip 8:申请延期 天数
		                    sb.append("<td bgcolor='white' align='center'>"+  String.valueOf( dsHistory.getInt(i , "needdays")- dsHistory.getInt(i , "rateddays")  )+"&nbsp;</td>");
		
		                    //tip 9:实际用时
		                    sb.append("<td bgcolor='white' align='center'>"+dsHistory.getInt(i , "realdays")+"&nbsp;</td>");
		
		                    //tip 10:工作效率： 逾期完成  或  按时完成  或 提前完成
		                    {
		                        // ontime 0 gives a blank cell. Otherwise the wording depends on
		                        // whether the step is done (state 1) or open (state 0). For any
		                        // other step state with a nonzero ontime, no efficiency cell is
		                        // written.
		                        int ontime = dsHistory.getInt(i , "ontime");
		
		                        if (ontime==0)
		                            sb.append("<td bgcolor=white> &nbsp;</td>");
		                        
		                        if ( state==1 ){
		                        		//已经完成
			                        	if (ontime==1)
			                            sb.append("<td bgcolor=white> 按时完成</td>" );
			                        if (ontime==2)
			                            sb.append("<td bgcolor=white> 逾期完成</td>" );
			                        if (ontime==3)
			                            sb.append("<td bgcolor=white> 提前完成</td>" );
		                        		
		                        }
		                        
		                        if ( state==0 ){
		                        		//未完成
			                        	if (ontime==1)
			                            sb.append("<td bgcolor=white> 受理中</td>" );
			                        if (ontime==2)
			                            sb.append("<td bgcolor=white> 未完成且已逾期</td>" );
			                        if (ontime==3)
			                            sb.append("<td bgcolor=white> 未完成但尚在期限内</td>" );
			                     }
		                    }
		                     sb.append("</tr>");
		
		                    //第二行
		                    String pz = dsHistory.getString(i, "content");
		                    // The opinion row spans 8 columns beneath the first cell, which is
		                    // covered by the rowspan above.
		                    sb.append("<tr><td bgcolor=white  colspan=8>").append("办理意见："+pz );
		                    
		                    // Each appeal on this step is listed, and its reply is added only when
		                    // that appeal's state is 1.
		                    dsExplain.retrieve(" process_guid='"+dsHistory.getString(i, "guid")+"'");
		                    FF.log(dsExplain.getSelectLastRetrieved());
		                    if (dsExplain.getRowCount()>0){
		                    	for ( int ei=0; ei<dsExplain.getRowCount(); ei++) {
		                    		sb.append("<br><b>").append(User.UserID2ShowName(dsExplain.getInt(ei, "userid_from"))+"申述："+"</b>" ).append( dsExplain.getString(ei, "info") );
		                        if(dsExplain.getInt(ei, "state")==1){
		                        	sb.append("<br><b>").append(User.UserID2ShowName(dsExplain.getInt(ei, "executorid"))+"回复："+"</b>" ).append( dsExplain.getString(ei, "content") );
		                        }		                        
		                    	}
		                    }  
		                    
		
		                    String newsanswer =  dsHistory.getString(i, "newsanswer");
		                    // A non-empty answer goes into a hidden container keyed by the process
		                    // id. A viewer without full view who is not the executor still gets
		                    // the expandable block, but with a no-permission notice in place of
		                    // the text.
		                    if (!newsanswer.equals(""))
		                    {
		                        if (!canViewAllAnswer && dsHistory.getInt(i, "executorid") != UserID)
		                        {
		                            newsanswer = "您无权查看此内容";
		                        }
		                        sb.append("<div><hr size=1><b>").append(  "问题解答："+"<span style='color:blue;' class=asbutton onclick='showHideAnswer(\"answer_container_"+dsHistory.getString(i, "id")+"\" , this);'>[点击展开]</span>&nbsp;&nbsp;<span style='color:blue; display:none;' id=cb_copy_answer_container_"+dsHistory.getString(i, "id")+" class=asbutton onclick='copyAnswer(\"answer_container_"+dsHistory.getString(i, "id")+"\" );'>[复制]</span></b>" ).append( "</div><div style='display:none' id=answer_container_"+dsHistory.getString(i, "id")+">" ).append( newsanswer ).append("</div>");
		                    }
		
		
		                    sb.append("</td></tr>");
		                }
		                else{
		                    // End-step padding after the completion time cell, so the row closes
		                    // without an opinion row.
		                    sb.append("<td bgcolor='white' align='center'>&nbsp;</td>");
		                    sb.append("<td bgcolor='white' align='center'>&nbsp;</td>");
		                    sb.append("<td bgcolor='white' align='center'>&nbsp;</td>");
		                    sb.append("<td bgcolor=white>&nbsp;</td>");
		                    sb.append("</tr>");
		
		                }                
		                
		                
	              }              

            	}else{	            		
	               // Withdraw rows show only their summary in one wide cell, whatever the viewer's
	               // permissions.
	               sb.append( "<tr><td  nowrap align='center' bgcolor=white >退回</td><td  nowrap align='center' bgcolor=white colspan=10 style='text-align:left;'>" );
	               sb.append("<img src='image/mailbox_2.gif' align='absmiddle'><font color=blue>" ).append( dsHistory.getString(i, "content") ).append("</td></tr>");	            		
            	}
            }
            sb.append( "</table></div>" );
            

						
						tm.stamp("图形显示");	
						
            //图形化显示
            t = TitleBand;
            // The diagram section starts hidden and is toggled by ShowHideGraphProcess.
            t = t.replaceAll("@icon",  "image/bag.gif"  );
            t = t.replaceAll("@title",  "<span class='asbutton' onclick='ShowHideGraphProcess();'>执行过程图示</span>");
            
            sb.append( t );
            sb.append("<div  id=flowgraphprocess align=center  style='display:none; overflow:auto;'>");
            // ds still holds the first-step row, so the walk starts at the first process guid and
            // uses the alreadyShow map from getProcessHTML.
            sb.append( GetProcessHTML( con  ,ds.getString(0, "guid"), Box , alreadyShow));
            sb.append( "</div>" );
	            

            tm.stamp("图形显示OK");
            
            //展开延期记录
            DataStore_2 dsDefer = DataStoreFactory.newDataStore(con ,  "select * from oa_mywork_defer  where  state=1 and workid="+this.ThisWorkID+"  order by applydate asc");
            // Only rows with state=1 are listed, oldest application first and dated by assessdate;
            // with none the section is left out.
            dsDefer.retrieve();
            if (dsDefer.getRowCount()>0)
            {
                sb.append("<br>" );
                t = TitleBand;
                t = t.replaceAll("@icon",  "image/bag.gif"  );
                t = t.replaceAll("@title",  "<span class='asbutton' onclick=\"ShowHideObject('deferhistorylist');\">延期日志：</span><br>"  );
                sb.append( t );
                sb.append( "<p id=deferhistorylist  style='display:'>");
                for (int i=0; i<dsDefer.getRowCount(); i++)
                {
                    sb.append("<img src='image/mailbox_2.gif' align='absmiddle'><font color=blue>" ).append( FF.Get_yyyyMMdd_HHmm_FormatedDate(dsDefer.getValue(i, "assessdate")) ).append( "</font><br>").append( dsDefer.getString(i, "summary" )).append("<br>" );
                }
                sb.append("</p>" );
            }

            tm.stamp("延期OK");
            
            //展开委托记录
            DataStore_2 dsDelegate = DataStoreFactory.newDataStore(con,  "select * from oa_mywork_delegatehistory  where workid="+this.ThisWorkID+"  order by delegatedate asc");
            // Delegation entries are ordered by delegatedate and, unlike the defer list, start
            // hidden.
            dsDelegate.retrieve();
            if (dsDelegate.getRowCount()>0)
            {
                sb.append("<br>" );
                t = TitleBand;
                t = t.replaceAll("@icon", "image/bag.gif"  );
                t = t.replaceAll("@title", "<span class='asbutton' onclick=\"ShowHideObject('delegatelist');\">委托办理日志：</span><br>" );
                sb.append( t );
                sb.append( "<p id=delegatelist  style='display:none'>");
                for (int i=0; i<dsDelegate.getRowCount(); i++)
                {
                    sb.append("<img src='image/mailbox_2.gif' align='absmiddle'><font color=blue>" ).append( FF.Get_yyyyMMdd_HHmm_FormatedDate(dsDelegate.getValue(i, "delegatedate")) ).append("</font><br>" ).append( dsDelegate.getString(i, "tip" )).append("<br>");
                }
                sb.append("</p>" );
            }

            tm.stamp("委托OK");

  }

  /**
   * 作用：递归生成执行过程图示的html代码（以嵌套表格表示）
   * @return String
   */
  private String GetProcessHTML(Connection con ,   String guid , String box , java.util.HashMap alreadyShow)
  {
 	  TimeMark tm =new TimeMark(false);  
      // Each node starts from a copy of the box template; the first @title is replaced (6
      // characters) and then the first @body (5 characters).
      StringBuffer html = new StringBuffer(box);


      DataStore_2 ds=DataStoreFactory.newDataStore(con , "select  *  from oa_mywork_process      where  guid='"+guid+"'" );
      ds.retrieve();

      String title="" ;

      // A guid with no process row contributes an empty string to its parent's cell.
      if (ds.getRowCount() == 0)
        {
            html.delete(0,html.length());
            html.append("<table align=center border=0 cellpadding=0  cellspace=0><tr><td>");
            html.append(  " <span>等待处理中，在相关工作递交到这里后才能继续执行。</span></td></tr></table>" );
            return "";
        }

        title = title + FlowUtil.GUID2NodeName( con ,ds.getString(0, "nodeguid"));

        // A guid already drawn becomes an anchor link to processinfo_ plus the guid instead of
        // being expanded again.
        if (alreadyShow.containsKey(guid)) //已经有过
        {
            html.delete(0,html.length());
            html.append("<table align=center border=0 cellpadding=0  cellspace=0><tr><td>");
            html.append(  " <a href='#processinfo_"+guid+"'>" +title+"</a> </td></tr></table>" );
            return html.toString();
        }
        // The guid is marked before its children are walked, so a pass leading back to an ancestor
        // meets the link branch and the recursion stops.
        alreadyShow.put(guid , new Integer(1));


        int id = ds.getInt(0, "id");
        int state = ds.getInt(0, "state");
        int received = ds.getInt(0, "received");

        int p = html.indexOf("@title");

        if (state==0)  title = "<img src='image/flow2.gif' align='absmiddle'  title='id="+id+"'>"+ title;

        if (state==1)  title = "<img src='image/ok.gif' align='absmiddle'  title='id="+id+"'>"+ title;

        if (state==-1)
        {
            title = "<img src='image/lock.gif' align='absmiddle'  title='id="+id+"'>"+ title;
        }

        if (state==3)        	
            title = "<img src='image/q3.gif' align='absmiddle'  title='id="+id+"'>"+ title;	
			
			// The executor's full name becomes the tooltip around the state icon and node name.
			title = "<span title='"+User.UserID2FullName(ds.getInt(0, "executorid"))+"'>"+title+"</span>";
      if (p>=0)  html.replace(p, p + 6,  title);


  //取得审批内容
        StringBuffer body1 = new StringBuffer(1024);
        
        int  rateddays = ds.getInt(0, "rateddays");
        int  needdays = ds.getInt(0, "needdays");
        int  realdays = ds.getInt(0, "realdays");

        //根据状态，取得备注
        //tip 0，等待
        if (state==0)
        {
            body1.append("等待"+User.UserID2FullName(ds.getInt(0, "executorid"))+"办理<br>");            
            body1.append("额定为"+rateddays+"个工作日<br>");
            // The delay is shown only when the two differ; e.g. rateddays 5 and needdays 8 print
            // 3.
            if (needdays!=rateddays)
                body1.append("申请延期"+(needdays - rateddays)+"个工作日<br>");            
            body1.append("<br>等待办理：已等待"+ FF.TimeBetweenTwoDate(ds.getDate(0, "commitdate") , new java.util.Date())+ "");
        }

        //tip 1，已处理
        if (state==1)
        {
            body1.append(User.UserID2FullName(ds.getInt(0, "executorid")));
						
						String t =ds.getString(0, "processdate");  
						// Only the first 16 characters of the processdate text are kept; shorter
						// text is left as it is.
						if( t.length() >= 16)
							t = t.substring(0, 16);
            body1.append("在" + t + "完成了处理<br>");

            body1.append("额定为"+rateddays+"个工作日<br>");
            if (needdays!=rateddays)
                body1.append("申请延期"+(needdays - rateddays)+"个工作日<br>");

            body1.append("实际使用了：");
            // A realdays of 0 or less falls back to the elapsed time between the commit and
            // process dates.
            if (realdays>0 )
                body1.append(realdays+"个工作日<br>");
            else
                body1.append(FF.TimeBetweenTwoDate(ds.getDate(0, "commitdate") , ds.getDate(0, "processdate"))+"<br>") ;

            body1.append( "工作效率："+FlowUtil.WorkOnTime( ds.getInt(0, "ontime")) );
        }

        if (state==-1)
        {
            body1.append(User.UserID2FullName(ds.getInt(0, "executorid")));
            body1.append("在" + ds.getString(0, "processdate") + "终止了工作");
        }

        // For the end node, everything written above is replaced with the whole-work summary read
        // from oa_mywork.
        if (ds.getString(0, "nodeguid").equals(ThisFlowEndNodeGuid) && !this.isNoFlowWork)  //如果代表是 结束
        {
            body1.delete(0,body1.length());
            body1.append("本工作于"+ ds.getString(0, "processdate") +"正式完成，总共历时："   );

            DataStore_2 dsWork = DataStoreFactory.newDataStore(con , "select rateddays , needdays , realdays ,ontime from oa_mywork where id="+ThisWorkID );
            dsWork.retrieve();
            body1.append(dsWork.getInt(0, "realdays") + "个工作日，<br>"  );
            body1.append( "工作效率："+FlowUtil.WorkOnTime( dsWork.getInt(0, "ontime") ) +""     );
        }


        String content = ds.getString(0, "content");
        // The opinion is added after any end-node summary, so it survives that replacement.
        if (!content.equals(""))
            body1.append( "<br>办理意见："+ content );

        //修改@body部分数据
        p = html.indexOf("@body");
        if (p>=0)  html.replace(p, p + 5,  body1.toString());


        //有无子流程
        ds.setSelect("select   process_guid_to  ,id from oa_mywork_pass  where process_guid_from ='"+guid+"'");
        ds.retrieve();

        int rc = ds.getRowCount();
       
         // With rc branches, the node's cell spans rc columns over one arrow cell per branch and
         // one child cell per branch; e.g. rc 3 gives colspan=3, three arrows and three child
         // cells. With 0 or 1 branches there is no colspan.
         html.insert(0,"<table width=250 align=center border=0 cellpadding=0  cellspace=0><tr><td "  +  (rc > 1? " colspan="+rc : "")   + ">" );
        
         html.append("</td></tr><tr>"  );
         for (int i=0; i<rc; i++)
         html.append("<td  align='center'><img  src='image/next.gif'  border=0  title='id="+ds.getInt(i, "id")+"' ></td> ");        
         html.append("</tr><tr>");        
        //下面的子过程
        
        tm.stamp( guid+"  图形显示OK"); 
        
        // Each child is rendered by the same method, so the nesting depth follows the pass chain
        // until a row is missing or a guid has already been shown.
        for ( int i=0; i<rc; i++)
        {
            html.append("<td  align='center'  valign='top'>" );
            html.append(  GetProcessHTML(con , ds.getString(i, "process_guid_to"),  box ,  alreadyShow)  );
            html.append("</td> ");
        }
        
        html.append("</tr></table>");
       

        return html.toString();
  }



  /**
   * 作用：取得修改日志（每条以<br>分隔）
   * @param ProcessGUID String
   * @return String
   */
  private String getModifyLog(String ProcessGUID)
  {
    // Works only after getProcessHTML has loaded ModifyLogDS. The filter and sort change that
    // shared store in place. Each entry is prefixed with <br>, so the result is empty or begins
    // with a break.
    this.ModifyLogDS.setFilterBy(  " refguid==\""+ ProcessGUID+"\"" );
    this.ModifyLogDS.filter();
    this.ModifyLogDS.setOrderBy(" logdate asc");
    this.ModifyLogDS.sort();

    StringBuffer sb  = new StringBuffer(1024);
    for (int i=0; i<this.ModifyLogDS.getRowCount(); i++)
        sb.append( "<br>" + this.ModifyLogDS.getString(i, "loginfo"  )  );

    return sb.toString();
  }

  /**
   * Returns an empty string for null; otherwise formats with the shared SDF pattern.
   */
  private	static String  yyyyMMddHHmm( java.util.Date d ){
		if( d == null) return "";
		return	SDF.format( d ) ;
	}
	

}
