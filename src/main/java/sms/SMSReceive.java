/*
 * Reads incoming messages from a GSM modem on a serial port. Receive opens the port, starts this
 * object's run loop on a second thread and writes AT commands. serialEvent wakes run through
 * readLock. readData splits the input into lines in dataList; on an OK, ERROR or "> " line it
 * stores that line in LastReturn and wakes Receive through writeLock. Each listed message is
 * logged, handed to an SMSService thread and then deleted from the modem, after which the port is
 * closed. dataList and LastReturn are static, so all instances share them.
 */
package sms;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import dalnerio.util.FF;

/**
 * 通过javax.comm串口接口从短信猫接收短信
 */

public class SMSReceive implements SerialPortEventListener,
        CommPortOwnershipListener, Runnable
{
    /**
     * Set for the whole of Receive and cleared by ClosePort. It is volatile so that other threads
     * see the change.
     */
    public static volatile boolean isReceiving = false;

    /**
     * Status lines that end a modem command. "> " is the prompt a modem gives when it waits for
     * message text.
     */
    static final String ERROR = "ERROR", OK = "OK", CONTINUE =
            "> ";
    /**
     * readLock pairs serialEvent with run. writeLock pairs readData with Receive while Receive
     * waits for a command's reply.
     */
    Object readLock = new Object();
    Object writeLock = new Object();

    /**
     * Holds the last status line read. A wait that times out leaves the value from the previous
     * reply; the first value is ERROR.
     */
    static String LastReturn = SMSReceive.ERROR;
    /**
     * Every line read since Receive last cleared the list, in the order it arrived.
     */
    static ArrayList dataList = new ArrayList();

    /**
     * Command patterns: "?1", "#1" or "?2", each optionally followed by "#digits" groups; "?3" or
     * "?9" followed by one number; and "#3" followed by three numbers.
     */
    static String Reg_QueryMyWorkToReceive = "\\?(1)(#([0-9]*))*";
    static String Reg_ReceiveMyWork = "#(1)(#([0-9]*))*";
    static String Reg_QueryMyWorkToDo = "\\?(2)(#([0-9]*))*";
    static String Reg_QueryOneWorkToDo = "\\?3#([0-9]+)";
    static String Reg_QueryOneWorkState = "\\?9#([0-9]+)";
    static String Reg_DoMyWork = "#3#([0-9]+)#([0-9]+)#([0-9]+)";

    CommPortIdentifier portId;
    protected SerialPort port = null;
    protected volatile boolean open = false;
    protected volatile boolean waiting = false;
    protected volatile boolean over = false;
    protected InputStream in;
    protected OutputStream out;
    /**
     * Keeps a partial line between reads until its CRLF arrives.
     */
    StringBuffer sb = new StringBuffer(4096);
    private String appRoot;

    /**
     * Set by serialEvent when data arrives and cleared by readData once the input is drained.
     */
    private boolean DA = false;

    Thread receiver = null;
    private String thisMobileNumber = "";

    /**
     * Looks for a port named "COM" plus the given number. If none matches, the loop leaves portId
     * at the last port listed, or null, so the name is checked again below. A failure is only
     * logged.
     */
    public SMSReceive(int comPort, String tel, String approot)
    {
        thisMobileNumber = tel;
        appRoot = approot;
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        if (ports == null)
        {
            FF.log("没有发现可用的串口");
            return;
        }

        while (ports.hasMoreElements())
        {
            portId = (CommPortIdentifier) ports.nextElement();
            if (portId.getName().equals("COM" + comPort))
            {
                break;
            }
        }
        if (portId == null || !portId.getName().equals("COM" + comPort))
        {
            FF.log("找不到指定的串口");
            return;
        }
    }

    /**
     * Opens the port with a 2-second timeout, gets its streams, sets 9600 baud with 8 data bits, 1
     * stop bit and no parity, and registers this object for port events. A failure to set the
     * parameters returns false; any other exception sets waiting and still returns true.
     */
    private boolean OpenPort()
    {
        portId.addPortOwnershipListener(this);
        try
        {
            port = (SerialPort) portId.open("wise", 2000);
            if (port == null)
            {
                FF.log("无法连接到" + portId.getName());
                return false;
            }
            open = true;
            waiting = false;
            try
            {
                in = port.getInputStream();
            }
            catch (Exception e)
            {
                FF.log("无法读取串口");
            }
            try
            {
                out = port.getOutputStream();
            }
            catch (Exception e)
            {
                FF.log("无法打开输入流");
            }
            try
            {
                port.setSerialPortParams(9600, SerialPort.DATABITS_8,
                                         SerialPort.STOPBITS_1,
                                         SerialPort.PARITY_NONE);

            }
            catch (Exception e)
            {
                return false;
            }

            try
            {
                port.addEventListener(this);
            }
            catch (Exception tmle)
            {
                tmle.printStackTrace();
            }

            port.notifyOnCTS(true);
            port.notifyOnDSR(true);
            port.notifyOnRingIndicator(true);
            port.notifyOnCarrierDetect(true);
            port.notifyOnOverrunError(true);
            port.notifyOnParityError(true);
            port.notifyOnFramingError(true);
            port.notifyOnBreakInterrupt(true);
            port.notifyOnDataAvailable(true);
            port.notifyOnOutputEmpty(true);

            return true;
        }
        catch (Exception e)
        {
            waiting = true;
            return true;
        }
    }

    /**
     * Clearing open and setting over stops both the run loop and readData. The exceptions from
     * each close step are ignored, so the result is always true.
     */
    private boolean ClosePort()
    {
        try
        {
            isReceiving = false;
            open = false;
            over = true;
            port.removeEventListener();
            portId.removePortOwnershipListener(this);
            try
            {
                in.close();
            }
            catch (Exception e)
            {}

            try
            {
                out.close();
            }
            catch (Exception e)
            {}

            port.close();
            port = null;
        }
        catch (Exception e)
        {}

        return true;
    }

    /**
     * 收取短信的所有处理
     * 先打开串口
     * 然后调用另外一个线程读取串口
     * 以后把命令发送到短信猫中
     * 通过run调整，然后将dataList中得到的结果进行分析
     * 分析完后删除这次收到的数据
     * 再发送新的命令
     *
     */
    public boolean Receive()
    {
        // over is reset before the reader starts, so that run does not exit at once.
        isReceiving = true;
        over = false;
        boolean ret = false;

        OpenPort();
        // Receive holds writeLock the whole time. Each wait releases it, so readData can enter and
        // notify when a status line arrives. A wait also ends after 5 seconds when no reply comes.
        synchronized (writeLock)
        {
            try
            {
                FF.log("接收短信");
                dataList.clear();

                receiver = new Thread(this);
                receiver.start();

                //发送握手信号
                WritePort("AT\r");
                writeLock.wait(5000);

                if (LastReturn.equals(ERROR))
                {
                    throw new Exception("握手失败。");
                }

                // AT+CMGL=4 lists all messages in PDU mode. If it does not return OK, the
                // text-mode form with "ALL" is tried.
                WritePort("AT+CMGL=4\r");
                writeLock.wait(5000);

                FF.log(LastReturn);

                if (!LastReturn.equals(OK))
                {
                    WritePort("AT+CMGL=\"ALL\"\r");
                    writeLock.wait(5000);

                    if (!LastReturn.equals(OK))
                    {
                        throw new Exception("接收失败。");
                    }
                }

                ArrayList deleteIndexList = new ArrayList();

                int smsindex = 0;
                // dataList holds raw lines, and a +CMGL header gives the storage index of the
                // message that follows it. For "+CMGL: 3,0,,24" the text between ':' and the first
                // ',' is " 3", which gives 3.
                for (int i = 0; i < dataList.size(); i++)
                {
                    String s = (String) dataList.get(i);
                    if (s.trim().startsWith("+CMGL"))
                    {
                        int k = s.indexOf(':');
                        int m = s.indexOf(',');
                        smsindex = Integer.parseInt(s.substring(k + 1, m).trim());
                    }
                    // Only lines with this prefix are parsed as messages, each with the index from
                    // the latest header. If parsing fails, the message is skipped and not deleted.
                    // Once it is parsed, it is queued for deletion even if Execute then throws.
                    if (s.startsWith("089168"))
                    {
                        SMSParser p = null;
                        try
                        {
                            p = new SMSParser(s, smsindex);
                            // Inserting at the front makes the deletions run in the reverse of the
                            // order the messages were read.
                            deleteIndexList.add(0, new Integer(smsindex));
                            Execute(p);
                        }
                        catch (Exception ee)
                        {}
                    }
                }

                //删除所有获取的Message
                for (int i = 0; i < deleteIndexList.size(); i++)
                {
                    // A delete that does not return OK aborts the remaining deletes, and Receive
                    // returns false.
                    int di = ( (Integer) deleteIndexList.get(i)).intValue();
                    WritePort("AT+CMGD=" + di + "\r");
                    writeLock.wait(5000);

                    if (!LastReturn.equals(OK))
                    {
                        throw new Exception("删除第" + di + "个短信失败。");
                    }
                }

                ret = true;
            }
            catch (Exception e)
            {
                FF.log("错误" + e.getMessage());
                ret = false;
            }
            finally
            {
                // The reader is interrupted, and Receive waits until it has ended before ClosePort
                // closes the streams.
                receiver.interrupt();

                while (receiver.isAlive())
                {
                    sleep(100);
                }
                ClosePort();
            }
        }

        return ret;
    }

    private void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e)
        {}
    }

    /**
     * Only event type 1 is handled. DA is set before the notify, so if run is not waiting the
     * notify is lost, but run still sees the flag once its 5-second wait times out.
     */
    public void serialEvent(SerialPortEvent ev)
    {
        if (port == null)
        {
            return;
        }
        switch (ev.getEventType())
        {
            case 1: // SerialPortEvent.DATA_AVAILABLE
                DA = true;
                synchronized (readLock)
                {
                    readLock.notify();
                }
                break;
        }
    }

    public void ownershipChange(int ownershipEvent)
    {}

    public void run()
    {
        // Wakes on a notify or every 5 seconds, and reads only when DA is set. It ends when over
        // is set, when open is cleared or when the thread is interrupted.
        while (open) // loop and receive until COM Port closes
            try
            {
                synchronized (readLock)
                {
                    readLock.wait(5000);
                    if (DA)
                    {
                        readData();
                    }
                    if (over)
                    {
                        return;
                    }
                }
            }
            catch (InterruptedException e)
            {
                FF.log("读取线程终止");
                return;
            }
            catch (Exception e)
            {}
    }

    /**使用sb来拼接字符，然后按行拆分处理*/
    public void readData()
    {
        // Reads until no bytes are available and decodes them with the platform's default charset.
        // Each CRLF-terminated line is cut from sb and added to dataList untrimmed. Its trimmed,
        // upper-case form is compared with the status replies, so input "ok\r\n" stores "ok" and
        // sets LastReturn to "OK".
        byte[] buffer = new byte[2048];

        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }

        try
        {
            while (open && in.available() > 0)
            {
                int bytes = in.read(buffer);
                if (bytes > 0)
                {
                    sb.append(new String(buffer, 0, bytes));

                    while (true)
                    {
                        int p = sb.indexOf("\r\n");
                        if (p < 0)
                        {
                            break;
                        }
                        if (p >= 0)
                        {
                            String s = sb.substring(0, p);

                            sb = sb.delete(0, p + 2);
                            dataList.add(s);
                            s = s.trim().toUpperCase();

                            if (s.equals(ERROR) || s.equals(OK) ||
                                s.equals(CONTINUE))
                            {
                                LastReturn = s;
                                synchronized (writeLock)
                                {
                                    writeLock.notify();
                                }
                            }
                        }
                    }
                }
            }
            // Cleared only after the input is drained. An exception skips this line and leaves DA
            // set, so the next wake reads again.
            DA = false;
        }
        catch (Exception ex)
        {
            FF.log(port.getName() + ": 无法读取");
        }
    }

    /**
     * Each character is cast to a byte, which keeps only its low 8 bits and is enough for ASCII AT
     * commands. Write errors are ignored.
     */
    public void WritePort(String Msg)
    {
        try
        {
            for (int i = 0; i < Msg.length(); i++)
            {
                out.write( (byte) Msg.charAt(i));
            }
        }
        catch (Exception e)
        {}
    }

    public static void main(String[] argc)
    {
        System.exit(0);
    }

    /**
     * Logs the message as received, then processes it on a new thread, so Receive goes on without
     * waiting.
     */
    public void Execute(SMSParser p)
    {
        SMSLog(p);
        SMS_Service(p);
    }

    public void SMSLog(SMSParser p)
    {
        SMSLog.newLog(0, "", p.text, p.originator,"接收", true);
    }

    public void SMS_Service(SMSParser p)
    {
        SMSService s = new SMSService(p.text, p.originator, p.recipient, appRoot);
        Thread t = new Thread(s);
        t.start();
    }
}
