/*
 * Handles a request to push a file to exactly one receiver without waiting for acceptance. The
 * sender is acknowledged first, then a dated folder in the receiver's storage is chosen, and an
 * AutoReceiveFileTask writes the file into it. The receiver then gets both the original payload
 * and a notice linking to the folder. If isWithin rejects the name, the method returns after the
 * acknowledgement and the receiver gets nothing.
 */
package IM.server.process;

import IM.client.Message;
import IM.server.AutoReceiveFileTask;
import IM.server.Server;
import IM.server.ServerAction;
import IM.util.Tools;
import IM.util.ZDataParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.mina.protocol.ProtocolSession;

import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.util.FF;

public class CMD_AutoSendFileRequest extends MessageProcess
{
	
	
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
	
		// Any receiver count other than one is dropped without a reply.
		if (m.msgReceiver.size() != 1)
		{
			return;
		}
		Integer receiverID = (Integer)m.msgReceiver.get(0);
		ProtocolSession receiverSession = server.ID2Session(receiverID);
		
		

		ArrayList towhom =  new ArrayList();
		towhom.add(receiverID);
		// Saved because m.msgBody is later replaced by the notice text, while message 380 must
		// still carry the original payload.
		String oldMsgBody = m.msgBody;
		server.sendMessage(from, new Message(Message.Process370AutoSendFileResponse, m.msgSender, towhom, oldMsgBody, m.msgTag));

		ZDataParser zdp = new ZDataParser(m.msgBody);

		String guid = zdp.get("guid", "");
		int fileSize = zdp.get("filesize", 1);
		String filename = zdp.get("filename", "");
		String homeURL = zdp.get("homeurl", "");
		
		//以下是创建自动接收文件Task
		String rootPath = MyDir.GetUserRootPath(receiverID);
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
		// The last folder level is the time to the minute, so two files from one sender within the
		// same minute share a folder.
		String receivedFileDir = rootPath + File.separator + "我接收到的文件" + File.separator + User.UserID2FullName(m.msgSender) + "传送给我的文件" + File.separator + SDF.format(new Date());
             	
        if (!isWithin(receivedFileDir, filename))
        {
        	return;
        }
             	
        FF.MkDirs(receivedFileDir); //创建目录
        
        AutoReceiveFileTask task = new AutoReceiveFileTask(guid, receivedFileDir  + File.separator + filename, fileSize, homeURL);
		task.start();
	
		String fileURL;
		try
		{
			fileURL = "netdisk.jsp?path=" + MyDir.mine + Tools.EncryptString(receivedFileDir,MyDir.key) + "&focus=" + Tools.EncryptString(filename,MyDir.key);

			m.msgBody =User.UserID2FullName(m.msgSender) + "给您发送文件<b><font color=red><a target='_blank'  title='点击文件名进入相应目录' href='"+fileURL+"'>" + filename + "</a></font></b>，请注意查收";
			// m itself is handed over, so its body must already hold the notice.
			ServerAction.BackgroundProcess(2, new Object[]{m,receiverID,false} );

			//发送给接收者
			ArrayList comefrom =  new ArrayList();
			comefrom.add(new Integer(m.msgSender));
			server.sendMessage(receiverSession,  new Message(Message.Process380AutoSendFileRequestInjectMessage, 0, comefrom, oldMsgBody, m.msgTag));
			server.sendMessage(receiverSession,  new Message(Message.Process110NormalMesaage, 0, comefrom, m.msgBody, m.msgTag));
		} catch (Exception e)
		{}
	}

	/**
	 * Resolves both paths canonically first. With dir "/r/a": "x.txt" gives "/r/a/x.txt" (true),
	 * "../b.txt" gives "/r/b.txt" (false), and "" gives "/r/a", which lacks the trailing separator
	 * (false). Adding the separator keeps a sibling like "/r/ab" from matching, and an IOException
	 * counts as outside.
	 */
	private static boolean isWithin(String dir, String name)
	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}

}
