/*
 * Single worker thread that handles SMS jobs one after another. Callers enqueue SMSMsg objects
 * with newSendTask, and run takes them one at a time, either starting an SMSReceive when the
 * recipient is the receive marker or splitting the text and sending each piece. The constructor
 * also schedules an SMSReceiveTask on a daemon Timer at an interval read from the INI file. Center
 * number, port and own number are set at construction and shared by every send.
 */
package sms;

import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import dalnerio.ConfigPath;
import dalnerio.util.INIFile;

/** 
 *内部接口，实现一个SMS发送服务类
 */
public class SMSManage extends Thread{
    private LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private String CenterNumber="";
    int portNumber=4;
    public  String TelNo="";
	public SMSReceiveTask receiveTask;
	public Timer timer = null;
	public String appRoot;
    
    
	/** 
	 *外部接口，新建一个SMSManage对象
	 * @param strCenterNumber 短信中心号码
	 * @param port 串口
	 * @param tel 本硬件代表的号码
	 */
    public SMSManage(String strCenterNumber,int port,String tel,String approot){
    	this.appRoot = approot;
    	this.TelNo = tel;
         setCenterNumber(strCenterNumber);
         setPortNumber(port);
         receiveTask = new SMSReceiveTask(this);
      	 timer = new Timer(true); //新建一个定时器，用来定时收信
   	     String iniFile = ConfigPath.getWiseINIFileName();
   	     INIFile ini = new INIFile(iniFile);
   	     // Interval in seconds from the SMS section, 3600 by default; the first run comes after 10
   	     // s, then every 3,600,000 ms by default.
   	     int receiveSMSFrequence = ini.getIntProperty("SMS","receivefrequence",3600);
	     timer.schedule(receiveTask,(long)10000,receiveSMSFrequence*1000);
    }
     
    
    /**
     * 将短信方案发送到队列，队列将自动把短信发出去
	 * @param msg
     * @return 发送成功与否
      */
    public boolean newSendTask(SMSMsg msg){
    	 try{
    		 // The queue is unbounded, so put does not wait; false comes only from an exception
    		 // such as an interrupt.
    		 queue.put(msg);
    		 return true;
    	 }catch(Exception e){
    		 return false;
    	 }
    }
    

    public void setCenterNumber(String number){
        CenterNumber = number;
    }
   
    public void setPortNumber(int pn){
        portNumber = pn;
    }
   
    
    public void run(){
        try{
            while(true){
                SMSMsg msg = (SMSMsg)queue.take();
                // A TO of "接收" marks a receive request rather than a phone number.
                if (msg.TO.equals("接收")) { // 收信
                	// If a receive is already running, run returns, and this thread takes no
                	// further messages.
                	if (SMSReceive.isReceiving) return;
					SMSReceive s = new SMSReceive(
           			 this.portNumber,TelNo,appRoot);
           			s.Receive();
                }
                else {
                	Send(msg);        		                
                }
            	// Pauses one second after each task before taking the next.
            	sleep(1000l);
            }
        }catch(InterruptedException ex){ex.printStackTrace();}
    }

    //队列中有任务返回1，否则返回0
    public int getTaskCount(){
        return queue.isEmpty() ? 0 : 1;
    }
    
    public String[] SplitSMS(String s,int MaxLenPerSMS){
    	if (MaxLenPerSMS==0) {
    		String ret[] = new String[1]; 
    		ret[0] = s;
    		return ret;
    	}
    	
    	// Ceiling division: length 150 with limit 70 gives 2, and the remainder of 10 raises it to
    	// 3 pieces of 70, 70 and 10 characters; an empty string gives no pieces, so nothing is
    	// sent.
    	int n = (int)s.length() / MaxLenPerSMS;
    	if (s.length() - n * MaxLenPerSMS > 0) n = n+1;
    	String ret[] = new String[n];
    	for(int i=0;i<n;i++){
    		ret[i] = s.substring(i * MaxLenPerSMS, Math.min(s.length(),(i+1)*MaxLenPerSMS)); 
    	}
    	return ret;
    }


	//统一发送通道
	public void Send(SMSMsg msg){	
		if (msg.TO.trim().equals("")) return;
		
		// The signature is appended before splitting, so it counts toward the limit and may be cut
		// across pieces.
		String[] s = SplitSMS(msg.msg+msg.smsSign,msg.maxLen);
		for(int i=0; i< s.length; i++){
			// Each piece gets its own SMSSend on the configured port and is sent in order.
			SMSSend sms = new SMSSend(
					this.portNumber, 
					TelNo);
				boolean ok = false;
				ok = sms.Send(msg.senderId,CenterNumber,msg.TO,s[i]);
		}
	}
    
    
	public void AddLogInfo(String s){
	}
     
    
}
