/*
 * Relays a file offer to each listed receiver, with one outcome per receiver. A locked receiver
 * yields a refusal notice to the sender, and an online receiver gets the offer unchanged. For an
 * offline receiver, the sender gets message 250 echoing the request, and an AutoReceiveFileTask
 * fetches the file into a dated folder under the receiver's storage. A notice linking to that
 * folder then goes to ServerAction.BackgroundProcess, and the sender is told the receiver is
 * offline. isWithin gates only the folder creation and the task.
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

public class CMD_SendFile extends MessageProcess
{
	@Override
	public void process(Server server ,ProtocolSession from, Message m)
	{	
		
		
		String fileCommandTip="";
		ZDataParser dp = null ;
		Integer myID = null;
		ProtocolSession oldSession = null;
		ArrayList  TO= null;
		
		Integer senderID = new Integer(m.msgSender);
		
		for (int i = 0 ;i < m.msgReceiver.size() ; i++)
		{
			Integer receiverID = (Integer)m.msgReceiver.get(i) ;
			int id_to = receiverID.intValue();
										  
			//如果发送方被锁定了，不允许联系任何人
			if (server.isLocking(senderID))
			{
			    // 给自己发一个消息警告一下
				server.sendMessage(from, new Message(Message.Process100AddFriendNotOnLine, id_to, null, "无法与您交流，因为您现在被禁止与任何人交流，可能的原因是您正在参加某场考试。", m.msgTag));
			    return;
			}
			
			//如果接收方被锁定了，不允许联系任何人
			if (server.isLocking(id_to))
			{
			    // 给自己发一个消息警告一下
				server.sendMessage(from, new Message(Message.Process100AddFriendNotOnLine, id_to, null, "无法与您交流，因为他被禁止与任何人交流，可能的原因是他正在参加某场考试。", m.msgTag));
			}
			else
			{
			
				ProtocolSession receiverSession = server.ID2Session(receiverID);
				if (receiverSession == null)
				{
					//如果对方已经不在线了，发给对方的文件就自动转存一份到对方的知识库中
					ArrayList towhom =  new ArrayList();
					towhom.add(receiverID);
					server.sendMessage(from, new Message(Message.Process250SendToFriendsFileNotOnLine, m.msgSender, towhom, m.msgBody, m.msgTag));
					//以下设法建立一个自动的接收任务
					ZDataParser zdp = new ZDataParser(m.msgBody);

					String guid = zdp.get("guid", "");
					int fileSize = zdp.get("filesize", 1);
					String filename = zdp.get("filename", "");
					String homeURL = zdp.get("homeurl", "");
					
					//以下是创建自动接收文件Task
					String rootPath = MyDir.GetUserRootPath(receiverID);
					SimpleDateFormat SDF = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
					// The final level is the current time to the minute, so sends within one
					// minute from the same sender share a folder.
					String receivedFileDir = rootPath + File.separator + "我接收到的文件" + File.separator + User.UserID2FullName(m.msgSender) + "传送给我的文件" + File.separator + SDF.format(new Date());
			             	
			        // A name that resolves outside the dated folder skips creating the folder and
			        // starting the task.
			        if (isWithin(receivedFileDir, filename))
			        {
				        FF.MkDirs(receivedFileDir); //创建目录
				        
				        AutoReceiveFileTask task = new AutoReceiveFileTask(guid, receivedFileDir + File.separator + filename, fileSize, homeURL);
						task.start();
			        }
		

					String fileURL;

					try
					{
						fileURL = "netdisk.jsp?path=" + MyDir.mine + Tools.EncryptString(receivedFileDir,MyDir.key) + "&focus=" + Tools.EncryptString(filename,MyDir.key);

						// The body is replaced before the call because m itself is what
						// BackgroundProcess receives.
						m.msgBody =User.UserID2FullName(m.msgSender) + "给您发送文件<b><font color=red><a target='_blank'  title='点击文件名进入相应目录' href='"+fileURL+"'>" + filename + "</a></font></b>，请注意查收";						
						ServerAction.BackgroundProcess(2, new Object[]{m,receiverID,false} );
						
					} catch (Exception e)
					{}
					//顺便发送给发送者一个对方不在线的消息
					server.sendMessage(from, new Message(Message.Process100AddFriendNotOnLine, receiverID.intValue(), null, "不在线，无法接收文件。您发送的文件将被自动转发到他/她的知识库中，当他/她上线时，会看到相应的留言。", m.msgTag));				
				}
				else
				{
					//		转发给对方
					ArrayList comefrom =  new ArrayList();
					comefrom.add(new Integer(m.msgSender));
					server.sendMessage(receiverSession, new Message(m.msgType, 0, comefrom, m.msgBody, m.msgTag));				

				}
			}
		}

	}

	/**
	 * Compares canonical paths: with dir "/r/a", "x.txt" is inside but "../b.txt" ("/r/b.txt") and
	 * "" ("/r/a" without the trailing separator) are not, and an IOException counts as outside.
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
