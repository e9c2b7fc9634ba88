/*
 * Sends one SMS through a modem on a serial port, using AT commands in PDU mode. The constructor
 * finds the named COM port. Send opens the port and starts a receiver thread that runs run. It
 * then writes each command and blocks on writeLock until readData reports a modem reply or ten
 * seconds pass. serialEvent sets a data-available flag and wakes the receiver through readLock.
 * readData splits the incoming text into lines and publishes recognized replies in the static
 * LastReturn. Whatever the result, Send logs it, stops the receiver and closes the port.
 */
package sms;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import dalnerio.util.FF;

public class SMSSend implements SerialPortEventListener, CommPortOwnershipListener, Runnable {
    static final String ERROR = "ERROR";
    static final String OK = "OK";
    /**
     * Prompt the modem sends, with no line break, when it is ready for the message body. readData
     * matches it only when the whole pending buffer equals it.
     */
    static final String CONTINUE = "> ";

    /**
     * Monitor that the serial event thread notifies to wake the receiver thread in run. readData
     * always runs while this monitor is held.
     */
    Object readLock = new Object();
    /**
     * Monitor that Send waits on after each command, and that readData notifies when it recognizes
     * a reply. Send holds it for the whole exchange; wait releases it so the reader can enter and
     * notify.
     */
    Object writeLock = new Object();
    /**
     * Last recognized modem reply. Being static, it is shared by all instances, and it keeps its
     * previous value when a wait times out with no reply.
     */
    static String LastReturn = ERROR;

    CommPortIdentifier portId;
    protected SerialPort port = null;
    /**
     * True between OpenPort and ClosePort. The receiver loop and readData both stop once it turns
     * false.
     */
    protected boolean open = false;
    protected boolean waiting = false;
    protected InputStream in;
    protected OutputStream out;
    protected OutputStream outSave;
    /**
     * Collects received text across reads until a CRLF completes a line.
     */
    StringBuffer sb = new StringBuffer(4096);
    /**
     * Set by serialEvent and cleared only after readData drains the stream. A notification that
     * arrives while run is not waiting is therefore still picked up when the five-second wait
     * times out.
     */
    private boolean DA = false; // data available
    Thread receiver = null;
    /**
     * Passed to the SMS log as the sending number.
     */
    private String thisMobileNumber = "";

    /**
     * Scans the port identifiers for the one named COM followed by the number; for example,
     * comPort 4 matches COM4. Failures are only logged, and the object is still built.
     */
    public SMSSend(int comPort, String tel) {
        thisMobileNumber = tel;
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        if (ports == null) {
            FF.log("没有发现可用的串口");
            return;
        }
        while (ports.hasMoreElements()) {
            portId = (CommPortIdentifier) ports.nextElement();
            if (portId.getName().equals("COM" + comPort)) {
                break;
            }
        }
        if (portId == null) {
            FF.log("没有发现可用的串口");
            return;
        }
        // When the loop ends without a match, portId still holds the last port listed, so the name
        // is checked again to tell the two cases apart.
        if (!portId.getName().equals("COM" + comPort)) {
            FF.log("找不到指定的串口");
            return;
        }
    }

    /**
     * Opens the port with a 2000 ms timeout, gets its streams, sets 9600 baud, 8 data bits, 1 stop
     * bit and no parity, and registers this object for serial events. It returns false when open
     * yields null or the parameters can't be set. When open itself throws, it sets waiting and
     * returns true.
     */
    private boolean OpenPort() {
        portId.addPortOwnershipListener(this);
        try {
            port = (SerialPort) (Object) portId.open("wise", 2000);
            if (port == null) {
                FF.log("无法连接到" + portId.getName());
                return false;
            }
            open = true;
            waiting = false;
            try {
                in = port.getInputStream();
            } catch (Exception e) {
                FF.log("无法读取串口");
            }

            try {
                out = port.getOutputStream();
            } catch (Exception e) {
                FF.log("无法打开输入流");
            }
            try {
                port.setSerialPortParams(9600, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (Exception e) {
                return false;
            }

            try {
                port.addEventListener(this);
            } catch (Exception tmle) {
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
            // Of all the notifications enabled here, only data-available has an effect;
            // serialEvent ignores the others.
            port.notifyOnDataAvailable(true);
            port.notifyOnOutputEmpty(true);
            return true;
        } catch (Exception e) {
            waiting = true;
            return true;
        }
    }

    /**
     * Returns at once if the port is not open, so repeated calls are harmless. Clearing open first
     * lets the receiver loop and readData stop. Errors when closing the streams are ignored, so
     * the port is still closed and released.
     */
    private boolean ClosePort() {
        if (!open) return true;
        open = false;

        port.removeEventListener();
        portId.removePortOwnershipListener(this);
        try {
            in.close();
        } catch (Exception e) {}
        try {
            out.close();
        } catch (Exception e) {}
        port.close();
        port = null;
        return true;
    }

    /**
     * Runs the exchange AT, AT+CMGF=0, AT+CMGS=length, then the PDU, waiting up to 10 s for a
     * reply after each step. Any exception is logged and recorded as a failed send, so the result
     * is true only when every checked reply passed. Holding writeLock serializes concurrent
     * callers.
     */
    public boolean Send(int senderID, String strCenterNumber, String strNumber, String strSMScontent) {
        boolean ret = false;
        this.OpenPort();
        synchronized (writeLock) {
            try {
                FF.log(strSMScontent);
                System.out.println(strSMScontent);
                // The receiver must be running before the first command is written, so that the
                // reply to AT is not missed.
                receiver = new Thread(this);
                receiver.start();
                WritePort("AT\r"); // send with carriage return at the end of command

                writeLock.wait(10000); // wait for the reader thread to report a response
                // A timed-out wait leaves LastReturn unchanged, so this check sees whatever the
                // previous reply was.
                if (LastReturn.equals(ERROR)) {
                    throw new Exception("握手失败。");
                }
                WritePort("AT+CMGF=0\r"); // set PDU mode
                writeLock.wait(10000); // wait for the reader thread to report a response
                String t = PDU.smsEncode(strCenterNumber, strNumber, strSMScontent);

                // n is half the length of t, counted from the first case-insensitive match of the
                // marker to the end. For example, 60 characters with the marker at index 18 give
                // (60-18)/2 = 21. Without the marker, indexOf returns -1 and n becomes
                // (length+1)/2.
                int n = (t.length() - t.toUpperCase().indexOf("11000D91")) / 2;
                WritePort("AT+CMGS=" + n + "\r");
                writeLock.wait(10000); // wait for the reader thread to report a response
                // The PDU is written only after readData has seen the bare prompt.
                if (!LastReturn.equals(CONTINUE)) {
                    throw new Exception("发送长度失败。");
                }
                WritePort(t);
                writeLock.wait(10000); // wait for the reader thread to report a response
                if (LastReturn.equals(ERROR)) {
                    throw new Exception("发送失败。");
                }
                SMSLog(senderID, strNumber, strSMScontent, thisMobileNumber, true);
                ret = true;
            } catch (Exception e) {
                FF.log("错误" + e.getMessage());
                SMSLog(senderID, strNumber, strSMScontent, thisMobileNumber, false);
                ret = false;
            } finally {
                // The interrupt wakes the receiver from readLock.wait so that run returns. Polling
                // until the thread has died ensures no read is still in progress when ClosePort
                // closes the streams.
                receiver.interrupt();
                while (receiver.isAlive()) {
                    sleep(100);
                }
                ClosePort();
            }
            return ret;
        }
    }

    /**
     * Sleep helper that ignores interruption.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    /**
     * Records the outcome through SMSLog.newLog, with a fixed direction label.
     */
    public static void SMSLog(int senderID, String strNumber, String strSMScontent, String thisMobileNumber,
            boolean success) {
        SMSLog.newLog(senderID, strNumber, strSMScontent, thisMobileNumber, "发送", success);
    }

    /**
     * Runs on the serial event thread. Events that arrive after ClosePort has cleared port are
     * ignored, and of the enabled events only DATA_AVAILABLE does anything.
     */
    public void serialEvent(SerialPortEvent ev) {
        if (port == null) return;
        switch (ev.getEventType()) {
        case SerialPortEvent.CTS:
            break;
        case SerialPortEvent.DSR:
            break;
        case SerialPortEvent.RI:
        case SerialPortEvent.CD:
            break;
        case SerialPortEvent.OE:
        case SerialPortEvent.PE:
        case SerialPortEvent.FE:
        case SerialPortEvent.BI:
            break;
        case SerialPortEvent.DATA_AVAILABLE:
            DA = true;
            synchronized (readLock) {
                readLock.notify();
            }
            break;
        }
    }

    public void ownershipChange(int event) {
    }

    /**
     * Receiver loop started by Send. Each pass waits on readLock for at most five seconds and
     * reads when DA is set. It ends when open turns false or the thread is interrupted; any other
     * exception is swallowed and the loop continues.
     */
    public void run() {
        while (open) {
            try {
                synchronized (readLock) {
                    readLock.wait(5000);
                    if (DA) {
                        readData();
                    }
                }
            } catch (InterruptedException e) {
                FF.log("读取线程终止");
                return;
            } catch (Exception e) {}
        }
    }

    /**
     * Drains the input stream into sb, then cuts off complete CRLF-terminated lines one by one. A
     * line that, trimmed and upper-cased, equals ERROR, OK or > becomes LastReturn and wakes Send;
     * other lines are dropped. For example, AT CR CR LF OK CR LF gives a discarded echo line AT,
     * then OK.
     */
    public void readData() {
        byte[] buffer = new byte[2048];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        int bytes = 0;
        try {
            while (open && in.available() > 0) {
                bytes = in.read(buffer);
                if (bytes > 0) {
                    sb.append(new String(buffer, 0, bytes));
                    while (true) {
                        int p = sb.indexOf("\r\n");
                        if (p < 0) {
                            // Text with no line break is kept for the next read. The one exception
                            // is the prompt, which is consumed and reported at once.
                            if (sb.toString().equals(CONTINUE)) {
                                sb.delete(0, sb.length());
                                LastReturn = CONTINUE;
                                synchronized (writeLock) {
                                    writeLock.notify(); // raise event
                                }
                            }
                            break;
                        }
                        if (p >= 0) {
                            String s = sb.substring(0, p);
                            // Removes the line together with its CRLF.
                            sb = sb.delete(0, p + 2);
                            s = s.trim().toUpperCase();
                            if (s.equals(ERROR) || s.equals(OK) || s.equals(">")) {
                                LastReturn = s;
                                synchronized (writeLock) {
                                    writeLock.notify(); // raise event
                                }
                            }
                        }
                    }
                }
            }
            // DA is cleared only after the stream reports nothing left to read.
            DA = false;
        } catch (Exception ex) {
            FF.log(port.getName() + ": 无法读取");
        }
    }

    /**
     * Writes each character as one byte; OutputStream.write(int) sends only the low 8 bits. Write
     * errors are ignored.
     */
    public void WritePort(String Msg) {
        try {
            for (int i = 0; i < Msg.length(); i++)
                out.write(Msg.charAt(i));
        } catch (Exception e) {}
    }

    /**
     * Manual check. It decodes two byte arrays with the charset named UNICODE, prints both strings
     * and whether they are equal, then sends a test message through COM4 and exits.
     */
    public static void main(String[] argc) {
        byte[] b = new byte[] { (byte) 0xff, (byte) 0xfe, 0x61, 0x00, 0x62, 0x00, 0x63, 0x00,
            (byte) 0x4b, (byte) 0x6d, (byte) 0xd5, (byte) 0x8b };

        byte[] b2 = new byte[] { (byte) -2, (byte) -1, (byte) 0, (byte) 97, (byte) 0, (byte) 98, (byte) 0, (byte) 99, (byte) 109, (byte) 75, (byte) -117, (byte) -43 };
        try {
            String s1 = new String(b, "UNICODE");
            System.out.println(s1);
            String s2 = new String(b2, "UNICODE");
            System.out.println(s2);

            System.out.println(s1.equals(s2));
        } catch (Exception e) {}
        SMSSend s = new SMSSend(4, "");
        s.Send(0, "13800571500", "13500000000", "abc测试");
        System.exit(0);
    }

}
