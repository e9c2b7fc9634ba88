package sms;

/**
 * What ReadSerial reads from a serial port, kept until SerialBean.ReadPort takes it.
 */
public class SerialBuffer {

	private final StringBuffer content = new StringBuffer();

	/** The longest a read waits for the characters it asks for. */
	private static final long WAIT_MS = 10000;

	public synchronized void PutChar(int c) {
		if (c < 0)
			return;
		content.append((char) c);
		notifyAll();
	}

	/** Takes length characters, or what has come when WAIT_MS pass without that many. */
	public synchronized String GetMsg(int length) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (content.length() < length) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		int n = Math.min(length, content.length());
		String ret = content.substring(0, n);
		content.delete(0, n);
		return ret;
	}
}
