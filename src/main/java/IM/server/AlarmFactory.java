/*
 * Servlet that looks up the schedule alarms marked for chat delivery for one user at one date,
 * hour and minute, and sends them back as a gzip-compressed, Java-serialized HashMap. The map
 * always holds "ErrorCode" and "ErrorText", and it holds "data" only when the query succeeded. A
 * client must unwrap the reply with GZIPInputStream and then ObjectInputStream. POST requests are
 * handled exactly like GET.
 */
package IM.server;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AlarmFactory extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		User.getUserFromRequest(req);
		// Created before the try so that the finally block can always serialize a reply, even when
		// the lookup fails.
		HashMap cfg = new HashMap();
		try {

			con = dbf.getConnection();
	

			// Each parameter falls back to the given default when it is absent from the request.
			String date = FF.GetStringFromRequest(req, "date", "2004");
			String hour = FF.GetStringFromRequest(req, "hour", "1");
			String minute = FF.GetStringFromRequest(req, "minute", "1");
			String userid = FF.GetStringFromRequest(req, "userid", "-1");

			// only integers and a quoted date reach the query
			userid = String.valueOf(Integer.parseInt(userid.trim()));
			// Integer.parseInt throws NumberFormatException on input such as "1a"; the catch turns
			// that into ErrorCode -1 with the exception message.
			hour = String.valueOf(Integer.parseInt(hour.trim()));
			minute = String.valueOf(Integer.parseInt(minute.trim()));
			// Doubling single quotes keeps the date inside its SQL literal, so O'x becomes O''x.
			date = date.replace("'", "''");

			// With userid 5, date 2004-01-02, hour 9 and minute 30, the query ends with
			// "user_id=5) and alarm_date='2004-01-02' and beginhour=9 and beginminute=30)".
			String sql = "select * from oa_schedule_alarm  where  ";
			sql += " ( bychat=1) and  (  ";
			sql += "   (   user_id="+ userid +") and  alarm_date='"+ date +"' ";
			sql += " and beginhour="+ hour +"  and  beginminute="+ minute +")" ;

			DataStore_2 ds = DataStoreFactory.newDataStore( con,  sql);
			ds.retrieve();

			ArrayList data = ds.getData();
			cfg.put("data", data);
			cfg.put("ErrorCode", new Integer("0"));
			cfg.put("ErrorText", "Successful");

		} catch (Exception cee) {

			cfg.put("ErrorCode", new Integer("-1"));
			cfg.put("ErrorText", cee.getMessage());

		} finally {

			// Runs on success and on failure, so the client always receives a map.
			dbf.ReleaseConnection(con);
	
			GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
			ObjectOutputStream os = new ObjectOutputStream(gos);
			os.writeObject(cfg);
			// The object bytes must be flushed into the gzip stream before close writes the gzip
			// trailer; without that trailer the client cannot finish decompressing.
			os.flush();
			gos.close();			
		}

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		doGet(req, res);
	}
}
