/*
 * RPC methods that maintain news_topic rows for the requesting user's unit: create, rename, set
 * ispublic, delete, reorder, and replace a topic's news_topic_usergroup links. Every public method
 * follows one pattern. It borrows a connection from DBF, does its work, and returns
 * "<ok>true</ok>" or "<ok>false</ok><error>message</error>". The finally block releases the
 * connection. Exceptions never escape; their message becomes the error fragment. Most methods
 * refresh the user field from the request first and use its unit to scope lookups.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class TopicManage extends RemoteScripting {
	private User user;

	/**
	 * Discards every message.
	 */
	@Override
	public void log(String msg) {
	}

	/**
	 * Normalises a numeric id by parsing it as a long, so " 0042 " becomes "42". Empty or
	 * non-numeric text throws NumberFormatException, which the callers report as an error
	 * fragment.
	 */
	private static String toId(String s) {
		return String.valueOf(Long.parseLong(s.trim()));
	}

	public String New(String name) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			name = name.trim();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select id from news_topic where  unit="
							+ this.user.getUnit() + "  and  name='" + name.replace("'", "''")
							+ "'");
			ds.retrieve();
			// One matching row means the trimmed name is already used in this unit, so nothing is
			// inserted.
			if (ds.getRowCount() == 1) {
				throw new Exception("该专题已经存在。");
			}
			// Reuses the same store for the insert; setUpdateProperty names the table and key so
			// update(true) writes the new row.
			ds.setSelect("select * from news_topic");
			ds.setUpdateProperty("news_topic", "id", "*", "id");
			ds.insertRow(0);
			ds.setValue(0, "name", name);
			// 99999 sorts a new topic after those that ResetOrder numbered 0..n-1, until the next
			// reorder renumbers it.
			ds.setValue(0, "displayorder", 99999.0);
			ds.setValue(0, "unit", this.user.getUnit());
			ds.setValue(0, "ispublic", 1.0);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String Rename(String id, String name) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			id = toId(id);
			name = name.trim();
			// Excludes the topic's own id, so renaming a topic to its current name passes the
			// check.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select id from news_topic where   unit="
							+ this.user.getUnit()
							+ " and   id<> " + id + "  and name='" + name.replace("'", "''")
							+ "'");
			ds.retrieve();
			if (ds.getRowCount() == 1) {
				throw new Exception("该名称的专题已经存在。");
			}
			ds.setSelect("select * from news_topic");
			ds.setUpdateProperty("news_topic", "id", "*", "id");
			ds.retrieve("id =" + id);
			// Zero rows means the id no longer exists, and the rename is reported as an error.
			if (ds.getRowCount() != 1) {
				throw new Exception("该专题已经不存在。");
			}
			ds.setValue(0, "name", name);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String SetIsPublic(String id, String ispublic) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			id = toId(id);
			// Round-trips through BigDecimal, so " 1 " becomes "1"; non-numeric input throws
			// before any SQL runs.
			ispublic = new java.math.BigDecimal(ispublic.trim()).toPlainString();
			FF
					.SafeExecute(con, "update news_topic  set  ispublic = "
							+ ispublic + "  where  id=" + id);
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String Delete(String id) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			id = toId(id);

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select   id from news_news   where topic_id="
									+ id);
			// Only whether any news row points at the topic matters, so a single row is enough.
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("该专题中已经有新闻，请先修改这些新闻的专题。");
			}
			FF.SafeExecute(con, " delete  from news_topic  where id=" + id);
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String ResetOrder(String id, String move) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			id = toId(id);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from news_topic    where unit="
							+ this.user.getUnit() + "  order by displayorder");
			ds.retrieve();
			ds.setUpdateProperty("news_topic", "id", "*", "id");
			// Renumbers every topic of the unit 0..n-1 in current order before moving, so gaps and
			// the 99999 default from New collapse into contiguous positions.
			for (int i = 0; i < ds.getRowCount(); i++) {
				ds.setValue(i, "displayorder", i);
			}
			int rc = ds.getRowCount();
			// fr is the row index, which after renumbering equals the topic's position.
			int fr = ds.find(" id==" + id, 0, 999999);
			if (fr < 0) {
				throw new Exception("该名称的专题已经不存在。");
			}
			// Swaps with the neighbour above. With 4 topics and fr=2, row 1 becomes 2 and row 2
			// becomes 1; fr=0 changes nothing.
			if (move.equals("up")) {
				if (fr > 0) {
					ds.setValue(fr - 1, "displayorder", fr);
					ds.setValue(fr, "displayorder", fr - 1);
				}
			}
			if (move.equals("down")) {
				if (fr + 1 < rc) {
					ds.setValue(fr + 1, "displayorder", fr);
					ds.setValue(fr, "displayorder", fr + 1);
				}
			}
			// The topic takes 0 and rows 0..fr-1 shift to 1..fr. With fr=2, rows 0,1,2 become
			// 1,2,0.
			if (move.equals("top")) {
				ds.setValue(fr, "displayorder", 0.0);
				for (int i = 0; i < fr; i++) {
					ds.setValue(i, "displayorder", i + 1);
				}
			}
			// The topic takes rc-1 and later rows shift down by one. With rc=4 and fr=1, rows
			// 1,2,3 become 3,1,2.
			if (move.equals("bottom")) {
				ds.setValue(fr, "displayorder", rc - 1);
				for (int i = fr + 1; i < rc; i++) {
					ds.setValue(i, "displayorder", i - 1);
				}
			}
			// An unrecognised move value still saves the renumbering done above.
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Unlike the other methods, this does not refresh the user field from the request.
	 */
	public String SetDepartment(HashMap data) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String id = String.valueOf(this.getSafeInt(data, "id"));
			// Clears all existing group links first, so after the loop the links equal exactly the
			// keys whose value is 1.
			FF.SafeExecute(con,
					"delete from news_topic_usergroup where  topic_id=" + id);
			Iterator it = data.keySet().iterator();
			while (it.hasNext()) {
				String k = (String) it.next();
				if (k.indexOf("depart_") < 0) {
					continue;
				}
				// Parsing through Integer makes "01" count as "1". A non-numeric value throws,
				// ending the loop after the delete and any earlier inserts have run.
				String v = String.valueOf((new Integer((String) data.get(k)))
						.intValue());
				// Drops the first seven characters, so a key "depart_15" yields group id 15.
				k = toId(k.substring(7, k.length()));
				if (v.equals("1")) {
					FF
							.SafeExecute(con,
									"insert into news_topic_usergroup ( topic_id, group_id) values ("
											+ id + "," + k + ")");
				}
			}
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
