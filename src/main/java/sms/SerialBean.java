package sms;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import dalnerio.util.FF;

/**
 * A serial port (COM&lt;n&gt;, 9600 8N1) to write AT commands to and read the answers from; a
 * ReadSerial thread puts what the port sends into a SerialBuffer.
 */
public class SerialBean {

	private final String portName;

	private SerialPort serialPort = null;

	private OutputStream out = null;

	private SerialBuffer buffer = null;

	public SerialBean(int portID) {
		portName = "COM" + portID;
	}

	/** Opens the port; true when it is open. */
	public boolean Initialize() {
		try {
			CommPortIdentifier portId = null;
			for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e != null && e.hasMoreElements();) {
				CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
				if (id.getName().equals(portName)) {
					portId = id;
					break;
				}
			}
			if (portId == null) {
				FF.log("找不到指定的串口" + portName);
				return false;
			}
			serialPort = (SerialPort) (Object) portId.open("Serial_Communication", 2000);
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			InputStream in = serialPort.getInputStream();
			out = serialPort.getOutputStream();
			buffer = new SerialBuffer();
			ReadSerial reader = new ReadSerial(buffer, in);
			reader.setDaemon(true);
			reader.start();
			return true;
		} catch (Exception e) {
			FF.log("无法打开串口" + portName + "：" + e.getMessage());
			ClosePort();
			return false;
		}
	}

	/** The next length characters the port sent (fewer if they do not come in time). */
	public String ReadPort(int length) {
		if (buffer == null)
			return "";
		return buffer.GetMsg(length);
	}

	public void WritePort(String msg) {
		if (out == null)
			return;
		try {
			for (int i = 0; i < msg.length(); i++)
				out.write(msg.charAt(i));
			out.flush();
		} catch (Exception e) {
			FF.log("写串口" + portName + "出错：" + e.getMessage());
		}
	}

	public void ClosePort() {
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
		out = null;
	}
}
