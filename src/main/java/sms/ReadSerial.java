/*
 * Background thread that reads the stream one byte at a time without end and hands each value to
 * the buffer's PutChar; an IOException ends the thread.
 */
package sms;

import java.io.IOException;
import java.io.InputStream;

public class ReadSerial extends Thread{

	private SerialBuffer ComBuffer;
	private InputStream ComPort;
	public ReadSerial(SerialBuffer SB,InputStream Port)
	{ComBuffer =SB;
	ComPort = Port;
	}

	public void run()
    {
		try
        {
		    while(true)//新开一个线程循环读，不断的将读到的串口数据丢给缓冲区
		     {int c=ComPort.read();
			   ComBuffer.PutChar(c);
			     }
        	}catch(IOException e)
	    {
			return;}
   }
}
