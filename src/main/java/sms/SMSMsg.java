/*
 * Data holder for one queued SMS: sender, recipient, text, split length, signature and
 * scheduled-send fields. All fields are public and read directly by SMSManage.
 */
package sms;

/**
 * SMSMsg，短信变量
 */
public class SMSMsg{

    public int senderId; //发信人ID
    public int senderUnit; 
    public String TO; //接收方
    public String msg; //内容
    public String serviceTel = ""; 
    public int maxLen = 0; //最大长度
    public String smsSign=""; // 短信签名
    public String sendOnDate =""; // 定时发送日期
    public String sendOnHour =""; // 定时发送小时
    public String sendOnMinute =""; // 定时发送分钟
    
    private SMSMsg(){}
    
    public SMSMsg(int sender, int unit, String towho, String s){
    	// Defaults to 70 characters per piece, with no signature and no schedule.
    	this(sender,unit,towho,s,70,"","","","");
    }
    
    public SMSMsg(int sender, int unit, String towho, String s,int maxLen_,
    		String smsSign_,String sendOnDate_,String sendOnHour_,String sendOnMinute_){
        senderId = sender;
        senderUnit = unit;
        this.TO = towho;
        // Strips a leading "+" and then "086", so "+08613500001234" becomes "13500001234"; any
        // other prefix is kept.
        if (this.TO.startsWith("+")) this.TO = this.TO.substring(1);
        if (this.TO.startsWith("086")) this.TO = this.TO.substring(3);
        msg = s;
        this.maxLen = maxLen_;
        this.smsSign = smsSign_;
//      定时发送
		this.sendOnDate=sendOnDate_;
		this.sendOnHour=sendOnHour_;
		this.sendOnMinute=sendOnMinute_;

    }
}
