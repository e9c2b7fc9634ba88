/*
 * Reports the progress of a background mail download for one account each time a page polls it. A
 * static map keyed by the account id string holds one ReceiveMail per account across all requests.
 * The first poll creates and starts its thread, and later polls copy its counters, current sender,
 * subject and status flags into public fields. Once the receiver reports Completed the entry is
 * removed, so the next poll for that account starts a fresh download.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.util.ReceiveMail;

public class MailReceive {

	private User	user;
	private HttpServletRequest request;

	public String MailBoxName;
	public int AccountsID;

	public int MailCount;
	public int CurrentMailIndex;
	public int Percent;

	public String ComeFrom;
	public String Subject;

	public int CompletePercent;
	public boolean Completed;
	public boolean Error;
	public String Info;



	
	ReceiveMail receiver;
	/**
	 * Shared by every instance; this is how separate requests find the same running receiver.
	 */
	private static HashMap threadMap =new HashMap();

	public MailReceive(HttpServletRequest req) {
		request =req;
		user =User.getUserFromRequest(req);

		AccountsID = FF.GetIntFromRequest(req,"accounts",0);

		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con = dbf.getConnection();

			ReceiveMail receiver =FindReceiver(AccountsID);
			MailCount =receiver.MailCount ;
			CurrentMailIndex =receiver.CurrentIndex;
			Percent =receiver.GetCompletePercent();
			CompletePercent =receiver.GetCompletePercent();
			ComeFrom =receiver.ComeFrom;
			Subject = receiver.Subject;
			Completed = receiver.Completed;
			Error = receiver.Error;
			Info = receiver.Info;
			if (receiver.Completed){
				threadMap.remove(String.valueOf(AccountsID));
			}

		}catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}
	}


    /**
     * Returns the receiver already registered for the account, or creates one, registers it under
     * the account id and starts it on a new thread.
     */
    private ReceiveMail FindReceiver(int aid){
		String k =String.valueOf(aid);
		ReceiveMail receiver;
		if (threadMap.containsKey(k)){
			receiver = (ReceiveMail)threadMap.get(k);
		}else {
			receiver =new ReceiveMail(aid,user);
			Thread t=new Thread(receiver);
			threadMap.put(k,receiver);
			t.start();
		}
		return receiver;



	}




}
