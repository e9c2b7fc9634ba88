/*
 * On each timer run, passes a new SMSMsg with the text 接收 to the SMSManage given at construction.
 */
package sms;

import java.util.TimerTask;

public class SMSReceiveTask extends TimerTask
{
    public SMSReceiveTask(SMSManage sm)
    {
        this.manage = sm;
    }

    SMSManage manage;

    @Override
    public void run()
    {
        manage.newSendTask(new SMSMsg(0, 1, "接收", ""));
    }


}
