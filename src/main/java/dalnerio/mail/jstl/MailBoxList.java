/*
 * Loads the mailbox rows of one mail account, chosen by the accounts request parameter, in
 * displayorder, together with the account's name. If the lookup fails the exception is swallowed
 * and MailboxList and AccountsName stay null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MailBoxList {

	private User	user;
	private HttpServletRequest request;

	public int AccountsID;
	public String AccountsName;

	public ArrayList MailboxList;

	public MailBoxList(HttpServletRequest req) {
		request =req;
		user =User.getUserFromRequest(req);

		// Defaults to 0 when the parameter is missing.
		AccountsID = FF.GetIntFromRequest(req,"accounts",0);

		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  * from wise_mail_mailbox   "+
					" where  accountsid= "+String.valueOf(AccountsID)+
					"  order by displayorder");
			ds.retrieve();
			AccountsName =GetAccountsName(con,AccountsID);
			MailboxList =ds.getData();

		}catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Returns the name only when exactly one account row matches the id; zero or several rows give
	 * an empty string.
	 */
	public static String GetAccountsName(Connection con, int id){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  name from wise_mail_accounts  where id="+String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount()==1){
			return ds.getString(0,"name");
		}else {
			return "";
		}
	}


    
}
