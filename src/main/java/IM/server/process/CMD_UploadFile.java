/*
 * Stores an uploaded chunk by decoding the Base64 body and appending it to a fixed aa.zip in a
 * received-files folder under the sender's root path. Append mode lets successive messages build
 * up one file. Any exception is caught and ignored, with no reply to the client.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.Server;
import IM.util.Base64Coder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.mina.protocol.ProtocolSession;

import dalnerio.mail.jstl.MyDir;
import dalnerio.util.FF;

public class CMD_UploadFile extends MessageProcess{
	public void process(Server server, ProtocolSession from, Message m) {
		try {
			String rootPath=MyDir.GetUserRootPath(m.msgSender);
		    String myReceivedFileDir=rootPath+File.separator+"我接收到的文件";
		    FF.MkDirs(myReceivedFileDir);
		    String fileName=myReceivedFileDir+File.separator+"aa.zip";
		    byte[] b=Base64Coder.decode(m.msgBody.toCharArray());
		    File file=new File(fileName);
		    BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file,true));
		    bos.write(b);
		    bos.flush();
		    bos.close();
		
		} catch (Exception e) {
		}
	}
}
