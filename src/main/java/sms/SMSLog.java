/*
 * Buffers SMS log records in a static thread-safe queue and writes them to the oa_sms table later.
 * newLog can be called from any thread and adds one HashMap per message. persistance(Connection)
 * drains the queue, inserting each record through a data store on the given connection, updating a
 * store on a per-sender connection, and lowering the sender's smscount. As a TimerTask, run calls
 * the no-argument persistance, which passes a servlet path to FF.runService.
 */
package sms;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.util.FF;

public class SMSLog extends TimerTask {

	/**
	 * Holds raw HashMaps keyed by column name and is shared by every caller and instance.
	 */
	static private ConcurrentLinkedQueue logCache = new ConcurrentLinkedQueue();
	
	static public void newLog(int senderID, String strNumber,String strSMScontent,String thisMobileNumber,String summary,boolean success) {
		HashMap map = new HashMap();
		map.put("userid",new Integer(senderID));
		map.put("sender",thisMobileNumber);
		map.put("receiver",strNumber);
		map.put("rq",new Date());
		map.put("content",strSMScontent);
		map.put("summary",summary);
		// type_ is always 2, and success is stored as 1 or 0 rather than a boolean.
		map.put("type_",new Integer(2));
		map.put("success",new Integer( (success) ? 1 : 0));
		
		logCache.add(map);
	}

	public void run() {
		persistance();
	}

	public static void persistance() {
		FF.runService("servlet/dalnerio.service.Service_SMSLog");
	}
	
	public static void persistance(Connection oaCon) {
		// Caches one connection per sender ID string, so several records from the same sender
		// reuse it; the finally block closes them all.
		HashMap conPool = new HashMap();
		
		try{
			DataStore_2 gds = DataStoreFactory.newDataStore(oaCon,"select * from oa_sms");
			gds.setUpdateProperty("oa_sms","id","*|~id","id");
			DBF dbf=DBF.getInstance();
				// Polls until the queue is empty, so records added while draining are written in
				// the same pass.
				for(;;) {
					HashMap logData = (HashMap)logCache.poll();
					if (logData==null) break;
					String senderID = logData.get("userid").toString(); 
					Connection con = null;
					if (conPool.containsKey(senderID)){
						con = (Connection)conPool.get(senderID); 
					}else{
						int userid = FF.String2Int(senderID);
						con = dbf.getH2Connection(userid);
						
						conPool.put(senderID,con);	
					}
					
					DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_sms");
					ds.setUpdateProperty("oa_sms","id","*","id");
					insertLog(gds,logData,oaCon,senderID);
					ds.update(true);
					gds.update(true);				
					// The SQL lowers the sender's smscount by one and never below zero, because of
					// the smscount>0 condition.
					FF.SafeExecute(oaCon," update news_user"+
						"  set smscount = smscount -1 where smscount>0 and id="+senderID);
					ds=null;
				}
		}catch(Exception e) {	
			FF.log("保存对话记录时出错");
		}
		finally {
			// Close failures are ignored so every pooled connection still gets closed; oaCon
			// belongs to the caller and stays open.
			Iterator it = conPool.values().iterator();
			
			while (it.hasNext()){
				Connection con = (Connection)it.next();
				try{
					con.close();
				}catch (Exception ee){
				}
			}
		}
	}

	private static void insertLog(DataStore_2 ds, HashMap logData, Connection con, String senderID) {
		// Inserts at row 0 and takes the id from the oa_sms.id sequence on the same connection;
		// newLog never sets "comment", so that column gets null.
		int row = ds.insertRow(0);
		ds.setValue(row, "id", Sequence.NextSequence(con,"oa_sms.id"));
		ds.setValue(row, "userid", senderID);
		ds.setValue(row, "sender", logData.get("sender"));
		ds.setValue(row, "receiver", logData.get("receiver"));
		ds.setValue(row, "rq", logData.get("rq"));
		ds.setValue(row, "content", logData.get("content"));
		ds.setValue(row, "summary", logData.get("summary"));
		ds.setValue(row, "comment", logData.get("comment"));
		ds.setValue(row, "type_", logData.get("type_"));
		ds.setValue(row, "success", logData.get("success"));
		
	}

}
