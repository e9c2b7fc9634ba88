/*
 * Undoes the completion of a work item. It finds the work's step in state 3, refuses if the flow
 * forbids undoing, and lets the form's server-side script veto the action. Every pass into that
 * step is then sent back through FE_Untread.Untread in one shared transaction. After the commit,
 * it runs the script's after hook, reports the state change as unover, and alarms and refreshes
 * each distinct sender.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;
import IM.util.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.mozilla.javascript.Context;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.RhinoTools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class FE_UnOver
{
     public static String UnOver(HttpServletRequest request, HttpServletResponse response,String id,String why)
      {
         DBF dbf=DBF.getInstance();
         User user=User.getUserFromRequest(request);
         Connection con=null;
         try
         {
             con=dbf.getConnection();
             // only a numeric id may reach the SQL text
             id=String.valueOf(Integer.parseInt(id));
             int unit = user.getUnit();
             // Here id is a work id, not a step id; only the first step in state 3 is used.
             DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  guid , flowid, workid  from oa_mywork_process   where workid="+id+"  and state=3 ");
             ds.retrieve();
             if(ds.getRowCount()==0) throw new Exception("无法找到指定的工作。请重新打开本工作查看当前受理情况后再决定做什么。");
           
             
              int workid=ds.getInt(0,"workid");
              int flowid=ds.getInt(0,"flowid");
              String processGuid = ds.getString(0,"guid");
              
              // A nounover value of 1 on the flow blocks the action before any script runs or
              // anything changes.
              if(FF.GetIntFromSQL(con,"select nounover from oa_flow where id="+flowid) == 1) throw new Exception("本流程被设置为禁止撤销，请联系管理员");
            

              // The same data store is reused for the passes that lead into the finished step;
              // their rows drive the loop below.
              ds.setSelect("select id , userid_from  from oa_mywork_pass where  process_guid_to='"+processGuid+"'");
        	  ds.retrieve();
              
          	FlowScriptEngineOnServer fse =null;
          	int templateID = FlowUtil.getTemplateIDOfFlow(con,flowid);
			String tableName = FlowUtil.getMasterTableofFlow(con, flowid);
			String path = LoadFlowFormConfig.getTemplatePath(unit,templateID+"",MyFile.FORM);
			String flowformScript =FF.ReadFile(path+"/script.js");
			String workGuid = FF.GetStringFromSQL(con, "select guid from oa_mywork where id="+ workid);
			
			// The engine is built from the template's script.js, so the before and after hooks run
			// against this work.
			fse = new FlowScriptEngineOnServer(User.getUserFromRequest(request), workid, workGuid, flowformScript);
			
			
			TimeMark tm = new TimeMark(true);
			tm.stamp("　脚本引擎初始化成功，准备执行beforeUnOverWork　");

			String funcName = "beforeUnOverWork";
			Object p[] = {};
			tm.stamp("执行beforerUnOverWork");
			Object fret =fse.RunScript(funcName, p , 300);

			boolean canUnOver = true;
			// A non-null script result is converted from its JavaScript form to a string; if the
			// conversion fails, its message becomes the result, which then blocks the action.
			if (fret != null) {
				try {
					Context cx = Context.enter();
					fret = RhinoTools.jsToJava(fret, cx);
					fret = fret.toString();
				} 
				catch(Exception e)
				{
					FF.log("beforerUnOverWork脚本异常:");
					FF.log(e.getMessage());
					fret = e.getMessage();
				}
				finally
				{
					Context.exit();
				}
			}
			else
			 {
				fret = "";
			 }

			// Any non-empty string vetoes the action before the transaction starts; a null result
			// counts as empty.
			if (!fret.equals(""))
				throw new Exception((String)fret);
            
			// From here on, Untread runs on this connection with auto-commit off, so all
			// send-backs commit or roll back together.
			dbf.setAutoCommit(con,false);
			ArrayList userIdList = new ArrayList();
            for(int i= 0;i < ds.getRowCount();i++){
            	int passID = ds.getInt(i, "id");
            	// Each sender is kept once: for senders 7, 7 and 9 the list becomes 7 and 9, so
            	// each gets one alarm.
            	if(!userIdList.contains(new Integer(ds.getInt(i,"userid_from"))))
            	userIdList.add(new Integer(ds.getInt(i,"userid_from")));
            	String ret1 = FE_Untread.Untread(request, response, String.valueOf(passID) , why,user,con,true,"");
            	
            	ZDataParser zdp = new ZDataParser(ret1);
            	// Untread reports failure through its XML reply rather than an exception, so a
            	// false ok is turned into an exception to trigger the rollback.
            	if(zdp.get("ok","false").equals("false"))
            		throw new Exception(zdp.get("error",""));
            }             
            dbf.commit(con);
            
            // The after hook runs only once the commit has succeeded; a failure from here on still
            // returns ok false, but the committed send-backs stay.
            funcName = "afterUnOverWork";
			Object p1[] = {};
			fse.RunScript(funcName, p1 , 300);
			tm.stamp("执行afterUnOverWork");
			
			
			
			FlowEngine.dalnerio_system_work_or_bill_state_change(request,tableName,workGuid,"unover");
			
			
            String subject=FE_Util.getMyWorkSubject(con,workid);
            for(int i=0;i<userIdList.size();i++){
			int userid_from=0;
			userid_from = (Integer)userIdList.get(i);
			FE_Util.SendAlarmInfoAndMail(user.getId(),user.getName(),con,userid_from ,"<a  target='_blank' href='flow_step.jsp?id="+workid+"&toolbar=0&action=step'>"+subject+"</a>","被" + user.getShowName() +"退回");
			
 			Server.SystemFeedbackAction(userid_from,user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
            }
             return "<ok>true</ok>";
         }
         catch(Exception e)
         {
        	 dbf.rollback(con);
             return  "<ok>false</ok><error>"+e.getMessage()+"</error>";
         }
         finally
         {
             dbf.ReleaseConnection(con);
         }
      }
	

}
