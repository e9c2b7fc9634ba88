/*
 * Creates, renames, deletes and reorders mailbox rows in wise_mail_mailbox, replying with an
 * XML-like ok/error string. Each method borrows a connection from DBF and releases it in finally,
 * even on failure. Rows are read and written through a DataStore_2. Every id taken from the
 * request goes through toId before it is placed into SQL.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class MailBoxManage extends RemoteScripting {

	private User user;

	public void log(String msg) {

	}

	/**
	 * Trims, then parses as a long, so a non-numeric id throws and comes back as an error reply,
	 * and only a number is concatenated into SQL.
	 */
	private static long toId(String s) {
		return Long.parseLong(s.trim());
	}

	/**
	 * The name check covers the whole table, not only the given account.
	 */
	public String New(String AccountsID, String name) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			name = name.trim();
			// quotes are doubled so the name stays a single SQL literal
			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select id from wise_mail_mailbox where name='" + name.replace("'", "''")
							+ "'");
			ds.retrieve();
			if (ds.getRowCount() == 1)
				throw new Exception("该邮箱已经存在。");

			// The same store is reused for the insert: the select switches to all columns and
			// updates target the table keyed by id.
			ds.setSelect("select * from wise_mail_mailbox");
			ds.setUpdateProperty("wise_mail_mailbox", "id", "*", "id");
			ds.insertRow(0);

			// Seeds the id sequence from the highest existing id plus 10; the isnull wrapper turns
			// an empty table into 0+10.
			Sequence.InitSequence(con, "wise_mail_mailbox.id", "select  "
					+ DBFunction.dbf_isnull(con)
					+ "( max(id),0) +10  from wise_mail_mailbox");
			int id = Sequence.NextSequence(con, "wise_mail_mailbox.id");

			ds.setValue(0, "id", id);
			ds.setValue(0, "name", name);
			// 99999 makes the new mailbox sort after the existing ones until ResetOrder renumbers
			// them.
			ds.setValue(0, "displayorder", 99999.0);
			ds.setValue(0, "accountsid", AccountsID);

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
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
			name = name.trim();

			// quotes are doubled so the name stays a single SQL literal
			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select id from wise_mail_mailbox where  id<> " + toId(id)
							+ "  and name='" + name.replace("'", "''") + "'");
			ds.retrieve();
			if (ds.getRowCount() == 1)
				throw new Exception("该名称的邮箱已经存在。");

			ds.setSelect("select * from wise_mail_mailbox");
			ds.setUpdateProperty("wise_mail_mailbox", "id", "*", "id");
			// Re-reads just the target row; a mailbox deleted in the meantime gives zero rows and
			// an error reply.
			ds.retrieve("id =" + toId(id));
			if (ds.getRowCount() != 1)
				throw new Exception("该邮箱已经不存在。");

			ds.setValue(0, "name", name);
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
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

			long mailboxId = toId(id);
			// A mailbox is deleted only when no mail row still points to it.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select count(id) from wise_mail_eml where mailbox_id=" + mailboxId);
			ds.retrieve();
			if (ds.getInt(0, 0) > 0)
				throw new Exception("该邮箱中已经有邮件，请先将邮件删除或移动。");

			FF.SafeExecute(con, " delete  from wise_mail_mailbox  where id="+ mailboxId);
			ret = "<ok>true</ok>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Loads the account's mailboxes in display order, renumbers them 0..n-1, then moves the target
	 * row. For example, with A,B,C,D and "top" on C (fr 2), C gets 0, A gets 1, B gets 2 and D
	 * keeps 3. With "bottom" on B (fr 1), B gets 3, C gets 1 and D gets 2.
	 */
	public String ResetOrder(String AccountsID,String id, String move) {
	  String ret = "";
	  DBF dbf = DBF.getInstance();
	  Connection con = null;
	  this.user = User.getUserFromRequest(this);
	  try {
	    con = dbf.getConnection();
	    DataStore_2 ds = DataStoreFactory
	        .newDataStore(
	              con,
	                "select * from wise_mail_mailbox where  accountsid= "+toId(AccountsID)+"  order by displayorder");
	    ds.retrieve();
	    ds.setUpdateProperty("wise_mail_mailbox", "id", "*", "id");
	    for (int i = 0; i < ds.getRowCount(); i++) {
	      // Renumbering first gives row index and display order the same value, which the move
	      // steps below rely on.
	      ds.setValue(i, "displayorder", i);
	    }

	    int rc = ds.getRowCount();
	    int fr = ds.find(" id==" + toId(id), 0, 999999);
	    if (fr < 0)
	        throw new Exception("该名称的邮箱已经存在。");

	    // "up" on the first row and "down" on the last are ignored. Any other move value only
	    // saves the renumbering.
	    if (move.equals("up") && fr > 0) {
	      ds.setValue(fr - 1, "displayorder", fr);
	      ds.setValue(fr, "displayorder", fr - 1);
	    }

	    if (move.equals("down") && fr + 1 < rc) {
	      ds.setValue(fr + 1, "displayorder", fr);
	      ds.setValue(fr, "displayorder", fr + 1);
	    }

	    if (move.equals("top")) {
	       ds.setValue(fr, "displayorder", 0.0);
	       for (int i = 0; i < fr; i++)
	         ds.setValue(i, "displayorder", i + 1);
	    }

	    if (move.equals("bottom")) {
	       ds.setValue(fr, "displayorder", rc - 1);
	       for (int i = fr + 1; i < rc; i++)
	         ds.setValue(i, "displayorder", i - 1);
	    }

	    if (!ds.update(true))
	       throw new Exception(ds.getError().getMessage());

	    ret = "<ok>true</ok>";
	  } catch (Exception e) {
	      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
	  } finally {
	      dbf.ReleaseConnection(con);
	  }

	  return ret;
	}
}
