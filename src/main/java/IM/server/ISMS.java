/*
 * Contract for an SMS sender: send a message and report its service name.
 */
package IM.server;

import sms.SMSMsg;

public interface ISMS {
	boolean send(SMSMsg msg)throws Exception;
	String getServiceName();
}
