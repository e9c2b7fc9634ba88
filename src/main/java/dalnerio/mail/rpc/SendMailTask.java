/*
 * Timer task that asks the web server's inner-mail servlet to send one mail by id, then cancels
 * itself.
 */
package dalnerio.mail.rpc;

import java.util.TimerTask;

import dalnerio.util.FF;

class SendMailTask extends TimerTask {
	int ID;

	/**
	 * 发送邮件，负责转变成给web服务器发送请求
	 * @param mailID 邮件ID
	 */
	public SendMailTask(int mailID) {
		ID = mailID;
	}

	public void run() {
		FF.log("如果websphere做了单点登录控制，可能无法成功");
		FF.runService("servlet/dalnerio.service.Service_SendInnerMail?id=" + ID);
		cancel();
	}
}
