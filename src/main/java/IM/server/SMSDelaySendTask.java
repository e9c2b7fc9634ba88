/*
 * Timer task that sends the scheduled SMS messages due in the current minute. It reads the
 * oa_sms_delaysend rows whose date and time match now and hands each one to SMSPool on a pooled
 * connection that is released afterwards.
 */
package IM.server;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.util.FF;

public class SMSDelaySendTask extends TimerTask {

	@Override
	public void run() {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			if (con == null) {
				return;
			}

			SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
			Date now = new Date();
			// The date and time become integers; for example, a run at 09:05 gives t = 905. Rows
			// match only if they are stored in the same yyyyMMdd and HHmm form, and a row is
			// picked up only by a run within its exact minute.
			int d = FF.String2Int(SDF.format(now));
			SDF = new SimpleDateFormat("HHmm");
			int t = FF.String2Int(SDF.format(now));

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from oa_sms_delaysend");
			int n = ds.retrieve("  sendondate=" + d
					+ " and sendontime = " + t);
			for (int i = 0; i < n; i++) {
				FF.log("定时发送 :" + ds.getString(i, "totel")
						+ ds.getString(i, "sms"));
				SMSPool.newSendTask(con, new SMSMsg(ds.getInt(i, "sendid"),
						1, ds.getString(i, "totel"), ds
								.getString(i, "sms"), ds.getInt(i, "maxlen"),
						ds.getString(i, "signature"), "", "", ""));
			}
		} catch (Exception e) {
			// Any exception stops the remaining rows of this run, and the finally block still
			// releases the connection.
			FF.log(e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
