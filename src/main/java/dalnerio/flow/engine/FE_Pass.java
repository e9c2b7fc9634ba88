/*
 * Signs a user for a work handoff and, when the target node's conditions hold, creates the next
 * work process task. The caller owns the Connection, and failures are thrown instead of being
 * returned as an error fragment. The pass row is marked received. The source process then gets the
 * receive time, the working days it took and an on-time flag. FlowUtil.ConditionPass decides
 * whether FE_Util.CreateWorkProcessTask builds the new task, whose id is added to the reply.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.flow.engine.ui.FlowUtil;

public class FE_Pass {
	public static String ReceivePass(String passid,Connection con,int userid, int unit) throws Exception{
		String ret="";
		//只接受数字标识
		passid = String.valueOf(Long.parseLong(passid.trim()));
		DataStore_2 dsPass =DataStoreFactory.newDataStore(con,"select  *  from oa_mywork_pass   where    id="+passid);
		// The first retrieve looks only at passes that are not yet received.
		dsPass.retrieve("state<>1 ");
		if(dsPass.getRowCount()==0)
		{
			//测试是否早已经被签收过了。
			dsPass.retrieve("state=1 ");
			// A pass that was already signed is answered as success with its process_guid_to, so a
			// repeated sign does not fail.
			if(dsPass.getRowCount()==1)
			{
				ret="<ok>true</ok><processid>"+dsPass.getString(0, "process_guid_to")+"</processid>";
				return ret;
			}
			else
				throw new Exception("签收失败，可能是原因是该递交在您做签收时已经被递交人收回");
		}
		int executorid = dsPass.getInt(0, "userid_to");
		int owner_id=dsPass.getInt(0,"owner_id");
		String nodeguid_to=dsPass.getString(0,"nodeguid_to");
		dsPass.setUpdateProperty("oa_mywork_pass", "id", "*", "id");
		//默认没有直接代办人，有的话是直接代办人
		dsPass.setValue(0, "relayreceive", 0);
		dsPass.setValue(0, "removed", 1);
		// When someone other than the addressee signs, their id goes into relayreceive and removed
		// stays 0. When the addressee signs, relayreceive is 0 and removed is 1.
		if (executorid != userid) {
			dsPass.setValue(0, "relayreceive", userid);
			dsPass.setValue(0, "removed", 0);
		}
		dsPass.setValue(0, "state", 1);
		java.util.Date receiveDate = new java.util.Date();
		dsPass.setValue(0, "receivedate", receiveDate);

		if (!dsPass.update(true))
			throw new Exception(dsPass.getError().getMessage());

		//处理另外一些相关内容
		String process_guid_from=dsPass.getString(0,"process_guid_from");
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  *  from oa_mywork_process   where  workid="
						+ dsPass.getString(0, "workid") + "  and guid='"+process_guid_from+"'");

		ds.setUpdateProperty("oa_mywork_process", "id", "*", "id");
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			throw new Exception("接收递交时发现源处理信息已经被删除了");
		} 
		//设置处理信息
		ds.setValue(0, "processdate", receiveDate);
		int needdays = ds.getInt(0, "needdays");
		// The working days run from the source's commit date to this receive time and are counted
		// for the given unit.
		int dodays = FE_Util.getWorkDays(con, receiveDate,
				ds.getDate(0, "commitdate"), unit);
		ds.setValue(0, "realdays", dodays);
		ds.setValue(0, "ontime", FE_Util.WorkOnTimeTest(needdays, dodays));
		if (!ds.update(true))
			throw new Exception(ds.getError().getMessage());
		//创建工作处理对象。
		//开始进行流转处理。
		int workid=ds.getInt(0, "workid");
		int flowid=ds.getInt(0, "flowid");
		//测试是否符合转出条件的内容
		StringBuffer reason=new StringBuffer(1024);
		// executorid is the pass's addressee, not the signer, so the condition check and any new
		// task use the addressee even when someone else signed.
		boolean b = FlowUtil.ConditionPass(con,workid, flowid,
				executorid,nodeguid_to,reason);
		if (b) {
			//该传递接收之后，形成处理对象。
			int processID=FE_Util.CreateWorkProcessTask(con,workid,flowid,executorid,owner_id,nodeguid_to);
			//返回新建处理对象的标识
			ret+="<processid>"+processID+"</processid>";
		} 
		// The ok tag is put in front, so the reply is "<ok>true</ok>" followed by the processid
		// only when a task was created.
		ret="<ok>true</ok>"+ret;
		return ret;
	}
}
