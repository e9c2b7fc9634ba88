/*
 * A background thread drains a shared queue of order maps into the wx_order table. Any caller adds
 * a map through newLog. The thread polls the queue, inserts a new row for maps tagged "order", and
 * for "order-callback" maps writes the payment result onto the row with the same out_trade_no. It
 * holds a database connection only while the queue has work and returns it when the queue is
 * empty. Setting stop makes the thread exit the next time it finds the queue empty.
 */
package weixin;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.util.FF;

/*
 * 保存支付订单信息到数据库中
 */
public class WX_OrderSave extends Thread {
	
/**
 * 是否中止程序
 */
public static boolean stop = false;
	
	//日志缓存
	private static ConcurrentLinkedQueue<Map> cache =new ConcurrentLinkedQueue<Map>();

	//保存一条新的日志到缓存集合中
	public static void newLog(Map log){
		// ConcurrentLinkedQueue lets request threads add entries while this thread polls them,
		// with no extra locking.
		cache.add(log);
	}

	@Override
	public void run() {
		DataStore_2 logDs = null;
		Connection con = null;
		DBF dbf = DBF.getInstance();
		try{
			while (true) {
				Map logData = cache.poll();
				// When the queue is empty, the connection goes back to the pool and the loop
				// sleeps 100 ms before polling again. stop is checked only here, so entries
				// already queued are written before the thread exits.
				if(logData == null){
					if(stop){
						break;
					}
					dbf.ReleaseConnection(con);
					con = null;
					Thread.sleep(100);
				}else{
					if(con == null){
						con = dbf.getConnection();
						// If no connection can be obtained, the thread ends and any later entries
						// remain in the queue.
						if(con == null){
							return;
						}
					}
					String type = FF.getStringFromMap(logData, "dalnerio_data_type", "");					
					// The DataStore is created once and reused. setConnection rebinds it on every
					// entry because the connection may have been released and reacquired since the
					// last one.
					if(logDs == null){
						logDs = DataStoreFactory.newDataStore(con, "select * from wx_order");						
						logDs.setUpdateProperty("wx_order", "id", "*", "id");
					}
					logDs.setConnection(con);
					if(type.equals("order")){
						int row = logDs.insertRow(0);
						logDs.setValue(0 , "id" , DataStoreFactory.newGUID());
						// Every map entry becomes a column value, so the keys must be wx_order
						// column names. Both keys and values are cast to String, and a
						// ClassCastException would reach the outer catch and end the thread.
						Set es = logData.entrySet();
						Iterator it = es.iterator();
						while(it.hasNext()) {
						   Map.Entry entry = (Map.Entry)it.next();
						   String k = (String) entry.getKey();
						   String v = (String) entry.getValue();
						   logDs.setValue(row, k, v);
						}	
						if(!logDs.update(true)){
							FF.log(new StringBuilder("新下单保存失败：数据是：").append( FF.map2JSONObject(logData).toString()  ).append("\n 错误原因是：").append(logDs.getError().getMessage()).toString());
						}
					}
					
					if(type.equals("order-callback")){
						String result_code = FF.getStringFromMap(logData, "return_code", "");
						// Only callbacks whose return_code is SUCCESS are applied, and the
						// result_code they store may still be a failure code.
						if(result_code.equalsIgnoreCase("SUCCESS")){
							String out_trade_no = FF.getStringFromMap(logData, "out_trade_no", "");
							//单引号转义，防止SQL注入
							logDs.retrieve(new StringBuilder(" out_trade_no='").append(String.valueOf(out_trade_no).replace("'", "''")).append("' ").toString());
							// Exactly one matching order is required; zero or several matches only
							// write a log message.
							if(logDs.getRowCount() == 1){
								logDs.setValue(0 , "result_code" , FF.getStringFromMap(logData, "result_code", "")); 
								logDs.setValue(0 , "err_code" , FF.getStringFromMap(logData, "err_code", "")); 
								logDs.setValue(0 , "err_code_des" , FF.getStringFromMap(logData, "err_code_des", "")); 
								logDs.setValue(0 , "time_end" , FF.getStringFromMap(logData, "time_end", "")); 
								logDs.setValue(0 , "transaction_id" , FF.getStringFromMap(logData, "transaction_id", "")); 
								logDs.setValue(0 , "xml_payresult" , FF.getStringFromMap(logData, "xml_payresult", "")); 
								if(!logDs.update(true)){
									FF.log(new StringBuilder("支付回更新失败：数据是：").append( FF.map2JSONObject(logData).toString()  ).append("\n 错误原因是：").append(logDs.getError().getMessage()).toString());
								}
							}else{
								FF.log(new StringBuilder("微信订单：out_trade_no=").append( out_trade_no ).append("在本地系统中wx_order中不存在，无法更新支付结果信息").toString());
							}
						}
					}
				}
			}
		}catch(Exception ee){
			// Any exception ends the loop, and with it the thread.
			ee.printStackTrace();
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

}
