/*
 * Handles internal mail: saving or sending an outgoing mail posted as a multipart form, storing
 * its attachments, copying a sent mail into one receive row per recipient, and the delete, restore
 * and pin actions on drafts, sent mail and received mail. SaveOrSend parses the form, writes the
 * oa_mail_send row, stores each uploaded file through SaveFileToDB, and calls sendMail when the
 * action is "send". sendDraft also reaches sendMail, for drafts that were saved earlier. The
 * instance methods find the user from the current request and return small XML-like fragments that
 * start with an ok element. afterCall then asks the chat server to refresh that user's mail view,
 * and delayed mail is scheduled on one shared static Timer.
 */
package dalnerio.mail.rpc;

import IM.client.ChatApplet;
import IM.server.Server;
import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

/*
 * 系统内部邮件数据处理及相关操作
 */
public class InnerMailManage extends RemoteScripting
{
	/**
	 * One static Timer runs every delayed send that sendMail schedules, so scheduled sends outlive
	 * the request. The no-argument constructor makes its thread a non-daemon thread.
	 */
	static private Timer timer = new Timer( );
	
	/**
	 * Instance logging does nothing; the static methods log through FF.log instead.
	 */
	public void log(String msg)
	{
	}

	/**
	 * Writes or updates the oa_mail_send row for the form's guid, stores the uploaded files as
	 * attachments, updates the attachment count, and sends when dosomething is "send". Nothing is
	 * returned; the result string is written into an HTML page whose onload hands it to
	 * window.parent.callback, the way a form posted into a frame reports back.
	 */
	static public void SaveOrSend(HttpServletRequest request, HttpServletResponse response)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);

		PrintWriter out = null;
		try
		{
			request.setCharacterEncoding("UTF-8");
			FF.setResponseContentType(response);
			out = response.getWriter();

			// A negative user id means no logged-in user, so the request stops here with a
			// login-expired message.
			if (user.getId() < 0)
				throw new Exception("登录已过期，请重新登录。");

			DiskFileUpload fu = new DiskFileUpload();
			// MaxFileSize is counted in megabytes; for example 10 gives 10 * 1024 * 1024 =
			// 10485760 bytes as the limit for the whole request.
			fu.setSizeMax(System_BaseInfo.getInstance(request).MaxFileSize * 1024 * 1024);
			// Items of up to 4096 bytes stay in memory; larger ones are buffered through the
			// repository path.
			fu.setSizeThreshold(4096);
			fu.setRepositoryPath("");
			// Parsing uses up the request body, so the item list is kept and walked twice: first
			// for form fields, later for files.
			List fileItems = fu.parseRequest(request);
			Iterator iter = fileItems.iterator();
			HashMap param = new HashMap();

			String errorType[] = { "" };

			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if (item.isFormField())
				{
					// Field names are lowercased, so every later lookup uses lowercase keys such
					// as "emltitle".
					String name = item.getFieldName().toLowerCase();
					// getString decodes with ISO-8859-1 by default, so turning the text back into
					// those bytes and decoding them as UTF-8 recovers the submitted text.
					String value = new String(item.getString().getBytes("iso-8859-1"), "UTF-8");

					if (value == null)
						value = "";
					FF.log(name + "= " + value);
					param.put(name, value);
				}
			}
			con = dbf.getConnection();

			// id comes from the form and is replaced only when the mail row is new.
			String id = (String) param.get("id");
			String guid = (String) param.get("guid");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from  oa_mail_send");

			// The guid identifies the mail across repeated saves. When no row matches, this is the
			// first save: a row is inserted at position 0, and isnew marks that the generated id
			// must be read back.
			ds.retrieve("guid='" + sqlText(guid) + "'");
			boolean isnew = false;
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				isnew = true;
			}

			String Action = (String) param.get("dosomething");

			ds.setUpdateProperty("oa_mail_send", "id", "*|~id", "id");
			ds.setValue(0, "guid", param.get("guid"));
			ds.setValue(0, "hadsend", param.get("hadsend"));
			ds.setValue(0, "needreceipt", 0);
			ds.setValue(0, "userid", user.getId());
			// Checkbox fields count only by presence: a missing field stores 0, and any value
			// stores 1.
			ds.setValue(0, "delaysend", (param.get("delaysend")==null)?0: 1);
			ds.setValue(0, "needsendsms", (param.get("needsendsms") == null) ? 0 : 1);

			ds.setValue(0, "delaysendtime", param.get("delaysendtime"));
			ds.setValue(0, "delaysendhour", param.get("delaysendhour"));
			ds.setValue(0, "delaysendminute", param.get("delaysendminute"));

			ds.setValue(0, "emltitle", param.get("emltitle"));
			ds.setValue(0, "sendto", param.get("sendto"));
			ds.setValue(0, "cc", param.get("cc"));
			
			// To and cc names are joined with a space, and full-width spaces are turned into ASCII
			// spaces so both kinds separate names.
			String sendto = ds.getString(0, "sendto") + " " + ds.getString(0, "cc");
			sendto = sendto.replaceAll("　", " ");
			StringTokenizer stk = new StringTokenizer(sendto, " ");
			StringBuffer sb = new StringBuffer(1024);
		    int receiverCount = 0;
			while (stk.hasMoreElements())
			{
				String name = (String) stk.nextElement();
				name = name.trim();
				// Text from the first bracket on is dropped, so "abc[x]" becomes "abc".
				int p = name.indexOf("[");
				if (p >= 0)
					name = name.substring(0, p).trim();

				if (name.equals(""))
					continue;

				if (sb.length() > 0)
					sb.append(",");

				// Users whose state field is "0" are left out of the display list and of the
				// recipient count.
				if (User.getUserInfo(User.UserName2ID(name), "state").equals("0"))
					continue;

				String showname = User.UserName2ShowName(name);
				// When the lookup gives the system placeholder as the display name, the login name
				// is shown instead.
				if (showname.equals("系统"))
					showname = name;

				sb.append(showname);
				// receiverCount is checked against the limit only when the mail is sent, not when
				// it is saved.
				receiverCount++;

			}

			ds.setValue(0, "sendtoccshowname", sb.toString());

			ds.setValue(0, "deleteflag", param.get("deleteflag"));
			ds.setValue(0, "emldate", new Date());

			// The delayed time is built from the delaysendtime date plus the hour and minute
			// fields, with seconds set to 0; hour 9 and minute 30 give 09:30:00 on that day. A
			// time already in the past fails the save before anything is written.
			if (ds.getInt(0, "delaysend") == 1)
			{
				DateTool dt = new DateTool();
				Date d = dt.yyyyMMdd2Date(ds.getString(0, "delaysendtime"));
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);

				cal.set(Calendar.HOUR_OF_DAY, ds.getInt(0, "delaysendhour"));
				cal.set(Calendar.MINUTE, ds.getInt(0, "delaysendminute"));
				cal.set(Calendar.SECOND, 0);

				d = cal.getTime();
				if (d.before(new Date()))
				{
					throw new Exception("延迟发送的时间不能比当前时间还要早，请重新设置。");
				}
			}

			
			String emlbody = (String) param.get("emlbody");
			emlbody = FF.removeAbsoluteURLPath(request, emlbody);
			
			int attachmentcount = 0;
			ds.setValue(0, "emlbody", emlbody);

			// This first update gives a new mail its generated id before any attachment rows refer
			// to it.
			if (ds.update(true) == false)
			{
				throw new Exception(ds.getError().getMessage());
			}

			if (isnew)
			{
				// The row is read again by guid so that the id generated by the database is
				// available.
				ds.retrieve(" guid='" + sqlText(guid) + "'");
				id = ds.getString(0, "id");
			}

			String tip = "";
			
			// 处理附件。
			iter = fileItems.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if (item.isFormField() == false)
				{
					String name = item.getName();
					long size = item.getSize();
					
					FF.log("邮件附件：" + name);

					// A file input left empty arrives with no name and size 0, and is skipped.
					if ((name == null || name.equals("")) && size == 0)
						continue;
					// The client may send a full path, so anything up to the last backslash or
					// slash is removed; "C:\docs\a.txt" becomes "a.txt".
					int p = name.lastIndexOf("\\");
					if (p >= 0)
						name = name.substring(p + 1);
					p = name.lastIndexOf("/");
					if (p >= 0)
						name = name.substring(p + 1);

					FF.log("整理后的邮件附件名称：" + name);
					
					String newFileName = name;
					// Only the extension is kept: "report.pdf" gives ".pdf". A name with no dot,
					// or whose only dot is at position 0 such as ".profile", gets no extension. A
					// new GUID is put in front of the extension.
					int pp = newFileName.lastIndexOf(".");
					if (pp > 0)
						newFileName = newFileName.substring(pp, newFileName.length());
					else
						newFileName = "";

					newFileName = DataStoreFactory.newGUID() + newFileName;

					// The upload is written to a temporary file under the upload path first.
					// SaveFileToDB then reads it or copies it, and it is deleted afterwards.
					String tempFile = ConfigPath.getUploadPath() + File.separator + newFileName;
					FF.log("附件先保存到临时目录：" + tempFile);
					String tf = Encoding.FileName4ReadWrite(tempFile);
					FF.log("附件先保存到临时目录：" + tf);
					
					File fh = new File(tf);
					FF.log("开始写文件");
					
					
					item.write(fh);
					

					FF.log("写文件完成");

					// A GlobalConfig value of 1 stores the file content in the database; any other
					// value, or no value, copies the file into the mail's attachment directory.
					boolean innermailattachmentsavetodb = FF.getIntFromMap(System_BaseInfo
							.getInstance(request).GlobalConfig, "innermailattachmentsavetodb", 0) == 1;

					SaveFileToDB(tempFile, name, con, guid, FF.String2Int(id), user.getId(),
							innermailattachmentsavetodb);

					fh.delete();
				}
			}

			
			// Attachment rows for this guid that still have no mail_id are linked to the current
			// id.
			FF.SafeExecute(con, "update oa_innermail_attachment set mail_id= " + sqlNumber(id)
					+ " where mail_guid='" + sqlText(guid) + "' and mail_id is null ");

			// The count covers every attachment stored under this guid, including those from
			// earlier saves, not just the files in this request.
			attachmentcount += FF.GetIntFromSQL(con,
					"select count(id) from oa_innermail_attachment where mail_guid='" + sqlText(guid)
							+ "'");

			// A count of zero is stored as an empty string.
			ds.setValue(0, "attachmentcount", attachmentcount == 0 ? "" : String
					.valueOf(attachmentcount));

			// This second update saves the attachment count.
			if (ds.update(true) == false)
			{
				throw new Exception(ds.getError().getMessage());
			}

			if (Action.equals("send"))
			{
				// The limit is checked after the mail has been saved, so a send over 80 recipients
				// leaves the mail stored and returns an error.
				int maxReceiverCount = 80;
				if (receiverCount > maxReceiverCount)
				{
					throw new Exception("邮件接收人不能超过" + maxReceiverCount + "人。");
				}
				
				// tip is sendMail's success text, or the scheduled-time message for a delayed
				// send.
				tip = sendMail(con, FF.String2Int(id));
			}

			ret = "<ok>true</ok><id>" + id + "</id><tip>" + tip + "</tip>";
			ret += "<action>" + Action + "</action>";
		} catch (Exception e)
		{
			// Any exception, including the checks above, becomes an ok=false result that carries
			// the exception message.
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
		}

		out.write("<html><head>");
		out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
		out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		out.write("</head>");

		out.write("<script language=\"javascript\">\n");
		out.write(" window.onload = function()\n");
		out.write("{\n");
		// ret is placed inside a double-quoted JavaScript string literal that is passed to the
		// parent frame's callback.
		out.write("\twindow.parent.callback  (\"" + ret + "\") ;\n");
		out.write("}\n");
		out.write("</script>");
		out.write("</html> ");
	}

	/**
	 * Inserts one oa_innermail_attachment row for a file already on disk. The content is either
	 * gzip-compressed and Base64-encoded into the content column (islink 0), or the file is copied
	 * into the mail's directory (islink 1). When the method returns, it returns true; database and
	 * copy errors outside the compression block are thrown to the caller.
	 */
	static public boolean SaveFileToDB(String file, String originName, Connection con,
			String mailGUID, int mailID, int UserID, boolean saveToDB) throws Exception
	{
		FF.log("保存附件：" + file);
		
		// A mailID of 0 means the caller did not have the id, so it is looked up in oa_mail_send
		// by guid.
		if (mailID == 0)
			mailID = FF.GetIntFromSQL(con, "select id from  oa_mail_send where  guid='" + sqlText(mailGUID)
					+ "'");

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from  oa_innermail_attachment");

		ds.setUpdateProperty("oa_innermail_attachment", "id", "*|~id", "id");
		ds.insertRow(0);

		ds.setValue(0, "mail_guid", mailGUID);
		ds.setValue(0, "mail_id", mailID);
		ds.setValue(0, "userid", UserID);
		// The display order is the number of attachments already stored for the guid plus one;
		// with two already stored, the new one gets 3.
		ds.setValue(0, "displayorder", FF.GetIntFromSQL(con, "select count(id) from oa_innermail_attachment  where "
						+ " mail_guid='" + sqlText(mailGUID) + "' ") + 1);
		ds.setValue(0, "name", originName);

		// The text after the last dot is lowercased, so "Photo.JPG" gives "jpg". A name without a
		// dot leaves filetype unset.
		int p = originName.lastIndexOf(".");
		if (p >= 0)
		{
			try
			{
				String t = originName.substring(p + 1, originName.length()).toLowerCase();
				ds.setValue(0, "filetype", t);
			} catch (Exception e)
			{
			}
		}

		if (saveToDB)
		{

			// If reading or compressing fails, the error is swallowed and the row is still
			// inserted, without content.
			try
			{
				// 再读文件并做压缩
				ByteArrayOutputStream bo = new ByteArrayOutputStream();

				// Bytes go through the buffer, then gzip, then the byte array. Closing bos also
				// closes the gzip stream, which writes its trailer, so toByteArray must come after
				// the close.
				GZIPOutputStream gos = new GZIPOutputStream(bo);
				BufferedOutputStream bos = new BufferedOutputStream(gos);
				File f = new File(Encoding.FileName4ReadWrite(file));

				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));

				// The file is read in chunks of 32768 bytes.
				int once = 32768;
				byte buffer[] = new byte[once];
				int actually = 0;

				while ((actually = bis.read(buffer)) > 0)
					bos.write(buffer, 0, actually);

				bis.close();
				bos.flush();
				bos.close();

				// Base64 turns the compressed binary into text for the content column.
				String content = new String(Base64Coder.encode(bo.toByteArray()));

				ds.setValue(0, "islink", 0);
				ds.setValue(0, "content", content);
			} catch (Exception e)
			{
			}

		} else
		{
			// The directory comes from FlowEngine for this mail id and is created when missing;
			// the file keeps its original name inside it.
			String dir = FlowEngine.getInnerMailAttachmentPath(mailID);
			FF.log("邮件附件保存到：" + dir);
			FF.MkDirs(dir);
			DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(file)), new File(Encoding
					.FileName4ReadWrite(dir), Encoding.FileName4ReadWrite(originName)));
			// content is cleared, and islink 1 marks the row as pointing to a file on disk.
			ds.clearValue(0, "content");
			ds.setValue(0, "islink", 1);
		}
		ds.setValue(0, "deleteflag", 0);
		ds.update(true);
		return true;
	}

	/**
	 * Walks the DOM tree depth first. For each "a" element, it appends the link text and then the
	 * trimmed, lowercased href to attachments, so even positions hold names and odd positions hold
	 * URLs.
	 */
	static public void Dump(Node html, ArrayList attachments)
	{
		String name = html.getNodeName();
		name = name.toLowerCase();

		if (name.equals("a"))
		{
			String aname = html.getChildNodes().item(0).getNodeValue();
			if (aname == null)
				aname = "";
			try
			{
				// The link text is decoded again from ISO-8859-1 bytes as UTF-8. If that fails,
				// the word for "attachment" is used.
				aname = new String(aname.getBytes("ISO-8859-1"), "UTF-8");
			} catch (Exception e)
			{
				aname = "附件";
			}

			NamedNodeMap attris = html.getAttributes();
			for (int i = 0; i < attris.getLength(); i++)
			{
				Node attr = attris.item(i);
				if (attr.getNodeName().toLowerCase().equals("href"))
				{
					String url = attr.getNodeValue().trim().toLowerCase();

					// Links with an empty href add nothing to the list.
					if (!url.equals(""))
					{
						attachments.add(aname);
						attachments.add(url);
					}
				}
			}
		}

		NodeList list = html.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			Dump(node, attachments);
		}
	}

	/**
	 * Deletes one attachment only after checking that it exists and that the current user uploaded
	 * it. The delete statement also filters by userid.
	 */
	public String DeleteAttachment(String id)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  userid   from oa_innermail_attachment  where id=" + sqlNumber(id));
			ds.retrieve();

			if (ds.getRowCount() == 0)
				throw new Exception("该附件已经不存在。");

			if (ds.getInt(0, "userid") != user.getId())
				throw new Exception("不是您上传的附件不允许删除。");

			con.createStatement();
			FF
					.SafeExecute(con,
							"delete oa_innermail_attachment  where userid=" + user.getId()
									+ " and id=" + sqlNumber(id));

			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Flag 1 is a soft delete: it sets deleteflag and deletedate, so the draft moves to the
	 * recycle bin.
	 */
	public String deleteDraft(String ids)
	{
		return $deleteDraft(ids, 1);
	}

	/**
	 * Flag 2 physically deletes the draft row and its attachment rows.
	 */
	public String deleteDraftDownright(String ids)
	{
		return $deleteDraft(ids, 2);
	}

	/**
	 * ids is a comma-separated list. okids gathers each non-empty id that was handled, whether or
	 * not a row matched, and the finally block appends it even after an error, so the caller sees
	 * the ids handled up to that point.
	 */
	public String $deleteDraft(String ids, int flag)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();
			// Today's date as an int from FF.Get_yyyyMMdd_DateInt, stored in deletedate.
			int deleteDate = FF.Get_yyyyMMdd_DateInt(new java.util.Date());

			StringTokenizer stk = new StringTokenizer(ids, ",");
			while (stk.hasMoreElements())
			{
				String id = (String) stk.nextElement();
				id = id.trim();
				if (id.equals(""))
					continue;

				if (flag == 1)
				{
					FF.SafeExecute(con, "update oa_mail_send  set   deletedate=" + deleteDate
							+ " , deleteflag=" + flag + " where " + " userid=" + user.getId()
							+ "  and id= " + sqlNumber(id));
				} else
				{
					// The guid is read before anything is deleted, because attachments are keyed
					// by mail_guid, not by id.
					String guid = FF.GetStringFromSQL(con,
							"select guid from oa_mail_send where id=" + sqlNumber(id));
					FF.SafeExecute(con,
							"delete from  oa_innermail_attachment   where " + " userid="
									+ user.getId() + "  and mail_guid = '" + sqlText(guid) + "'");

					FF.SafeExecute(con, "delete from  oa_mail_send   where " + " userid="
							+ user.getId() + "  and id= " + sqlNumber(id));
				}

				if (okids.equals(""))
					okids = id;
				else
					okids = okids + "," + id;
			}

			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);

			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}

	public String deleteReceivedMail(String ids)
	{
		return $deleteReceivedMail(ids, 1);
	}

	public String deleteReceivedMailDownright(String ids)
	{
		return $deleteReceivedMail(ids, 2);
	}

	/**
	 * Marks the user's received mail with the given flag. "all" applies it to every received row
	 * of the user; otherwise it goes id by id from the comma-separated list.
	 */
	private String $deleteReceivedMail(String ids, int flag)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();
			int deleteDate = FF.Get_yyyyMMdd_DateInt(new java.util.Date());

			if (!ids.equals("all"))
			{
				StringTokenizer stk = new StringTokenizer(ids, ",");
				while (stk.hasMoreElements())
				{
					String id = (String) stk.nextElement();
					id = id.trim();
					if (id.equals(""))
						continue;

					FF.SafeExecute(con, "update oa_mail_receive  set  deletedate=" + deleteDate
							+ " ,  deleteflag=" + flag + " where" + " userid=" + user.getId()
							+ "  and id= " + sqlNumber(id));

					if (okids.equals(""))
						okids = id;
					else
						okids = okids + "," + id;
				}
			} else
			{
				FF.SafeExecute(con, "update oa_mail_receive  set   deletedate=" + deleteDate
						+ " , deleteflag=" + flag + " where " + " userid=" + user.getId());
			}

			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}
	
	/**
	 * Pins a received mail by setting totopdate to now when v is "1", and clears it for any other
	 * value. okids is never filled, so the ids element is always empty.
	 */
	public String totop(String id,String v)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mail_receive  ");
			ds.setUpdateProperty("oa_mail_receive", "id", "*|~id", "id");
			
			ds.retrieve("id=" + sqlNumber(id) + " and userid=" + user.getId());
			if (ds.getRowCount() == 0)
				throw new Exception("该邮件已经不存在。");
			ds.setValue(0, "totopdate", (v.equals("1"))?new Date():null);
			
			if (ds.update(true) == false)
			{
				throw new Exception(ds.getError().getMessage());
			}
			
			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}
	
	
	/**
	 * Pins or unpins a mail in oa_mail_send the same way totop does for received mail.
	 */
	public String totopIW(String id,String v)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_mail_send  ");
			ds.setUpdateProperty("oa_mail_send", "id", "*|~id", "id");
			
			ds.retrieve("id=" + sqlNumber(id) + " and userid=" + user.getId());
			if (ds.getRowCount() == 0)
				throw new Exception("该邮件已经不存在。");
			ds.setValue(0, "totopdate", (v.equals("1"))?new Date():null);
			
			if (ds.update(true) == false)
			{
				throw new Exception(ds.getError().getMessage());
			}
			
			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}

	/**
	 * Sends the listed drafts. Ids that do not belong to the current user are skipped silently. An
	 * exception from sendMail, such as a mail already sent, ends the loop, but ids sent before it
	 * are still reported.
	 */
	public String sendDraft(String ids)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;

		String okids = "";
		User user = User.getUserFromRequest(this);
		try
		{
			con = dbf.getConnection();

			StringTokenizer stk = new StringTokenizer(ids, ",");
			while (stk.hasMoreElements())
			{
				String id = (String) stk.nextElement();
				id = id.trim();
				if (id.equals(""))
					continue;

				int mailID = FF.String2Int(id);
				if (FF.GetIntFromSQL(con, "select count(id) from oa_mail_send where id=" + mailID
						+ " and userid=" + user.getId()) <= 0)
					continue;

				sendMail(con, mailID);

				if (okids.equals(""))
				{
					okids = id;
				} else
				{
					okids = okids + "," + id;
				}
			}
			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);

			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}

	/**
	 * Loads the mail and refuses a second send. When the delayed time is still ahead, it schedules
	 * the send. Otherwise it creates the receive rows, marks the mail as sent in one transaction,
	 * and then notifies the recipients.
	 */
	static public String sendMail(Connection con, int mailID) throws Exception
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from oa_mail_send where id= " + mailID);

		ds.retrieve();
		ds.setUpdateProperty("oa_mail_send", "id", "*|~id", "id");

		String emlTitle = ds.getString(0, "emltitle");
		int sendUserId = ds.getInt(0, "userid");
		int needReceipt = ds.getInt(0, "needreceipt");
		int needSendSMS = ds.getInt(0, "needsendsms");

		int attachmentcount = ds.getInt(0, "attachmentcount");
		boolean deleteAfterSend = ds.getInt(0, "deleteaftersend") == 1;

		// dsTo is never retrieved before the inserts, so it holds only the rows added in this
		// call, and the duplicate check looks only at those.
		DataStore_2 dsTo = DataStoreFactory.newDataStore(con, "select * from oa_mail_receive  ");
		dsTo.setUpdateProperty("oa_mail_receive", "id", "*|~id", "id");

		if (ds.getInt(0, "hadsend") == 1)
			throw new Exception("邮件已经发送了，不允许重复发送。");

		if (ds.getInt(0, "delaysend") == 1)
		{
			DateTool dt = new DateTool();
			Date d = dt.yyyyMMdd2Date(ds.getString(0, "delaysendtime"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			cal.set(Calendar.HOUR_OF_DAY, ds.getInt(0, "delaysendhour"));
			cal.set(Calendar.MINUTE, ds.getInt(0, "delaysendminute"));
			cal.set(Calendar.SECOND, 0);

			d = cal.getTime();

			// Once the delayed time has been reached, the method goes on and sends immediately.
			if (d.after(new Date()))
			{
				SendMailTask task = new SendMailTask(mailID);
				// The task first runs at d and then repeats every 1000000 ms (about 16.7 minutes)
				// on the shared timer until it is cancelled.
				timer.scheduleAtFixedRate(task, d, 1000000);
				
				return "邮件将在" + FF.Get_yyyyMMdd_HHmm_FormatedDate(d) + "被发送。"; 
			}
		}

		// A " ^ " token separates to from cc; every name after it gets iscc = 1.
		String sendto = ds.getString(0, "sendto") + " ^ " + ds.getString(0, "cc");
		sendto = sendto.replaceAll("　", " ");
		StringTokenizer stk = new StringTokenizer(sendto, " ");

		int sendorder = 0;
		int iscc = 0;
		while (stk.hasMoreElements())
		{
			String name = (String) stk.nextElement();
			name = name.trim();
			if (name.equals(""))
				continue;

			if (name.equals("^"))
			{
				iscc = 1;
				continue;
			}

			int p = name.indexOf("[");
			if (p >= 0)
				name = name.substring(0, p).trim();

			if (name.equals(""))
				continue;

			// A name that is not a login name is looked up by showname in news_user. When neither
			// lookup finds a user, the name is logged and skipped.
			int toid =  User.UserName2ID(name);

			if (toid < 0)
			{
				 toid = FF.GetIntFromSQL( con," select id from news_user where showname='" + sqlText(name) + "'");
				if (toid <= 0)
				{
					FF.log(name + "不存在");
					continue;
				}
			}

			// sendorder grows before the duplicate check, so repeats use up numbers: for "a b a",
			// a gets 1, b gets 2, and the second a is skipped after taking 3.
			sendorder++;

			// A user listed in both to and cc keeps only the first row, which is the to row.
			if (dsTo.find("userid==" + toid, 0, 99999) >= 0) 
				continue;

			int row = dsTo.insertRow(9999);
			dsTo.setValue(row, "hadreceive", 0);
			dsTo.setValue(row, "hadread", 0);
			dsTo.setValue(row, "sendorder", sendorder);
			dsTo.setValue(row, "iscc", iscc);
			dsTo.setValue(row, "userid", toid);
			dsTo.setValue(row, "mailid", mailID);
			dsTo.setValue(row, "emltitle", emlTitle);
			dsTo.setValue(row, "fromuser", sendUserId);
			dsTo.setValue(row, "isreceipt", 0);
			dsTo.setValue(row, "needreceipt", needReceipt);
			dsTo.setValue(row, "deleteafterread", deleteAfterSend ? 1 : 0);
			if (attachmentcount > 0)
				dsTo.setValue(row, "attachmentcount", attachmentcount);

			dsTo.setValue(row, "deleteflag", 0);
			// With SMS switched on, each new recipient row also triggers sendSMS2 with the mail
			// title.
			if (needSendSMS == 1)
			{
				LoadFlowFormConfig.sendSMS2(emlTitle, toid);
			}
		}

		// 标记邮件为已发送
		ds.setValue(0, "hadsend", 1);
		if (deleteAfterSend)
			ds.setValue(0, "deleteflag", 1);

		ds.setValue(0, "emldate", new Date());

		// Auto-commit is saved, turned off, and restored on every path, so the receive rows and
		// the sent flag are committed together or rolled back together.
		boolean b = con.getAutoCommit();
		DBF dbf = DBF.getInstance();
		dbf.setAutoCommit(con, false);
		if (dsTo.update(true) == false)
		{
			dbf.rollback(con);
			dbf.setAutoCommit(con, b);
			throw new Exception(ds.getError().getMessage());
		}

		if (ds.update(true) == false)
		{
			dbf.rollback(con);
			dbf.setAutoCommit(con, b);
			throw new Exception(ds.getError().getMessage());
		}

		dbf.commit(con);
		dbf.setAutoCommit(con, b);

		// 通知接受者

		dsTo.retrieve(" mailid=" + mailID + " and hadread=0");
		for (int i = 0; i < dsTo.getRowCount(); i++)
		{
			int toid = dsTo.getInt(i, "userid");
			int receiveid = dsTo.getInt(i, "id");
			Server.SystemFeedbackMessage(toid, null, "新邮件：<a href='innermail_new_view.jsp?id=" + receiveid
					+ "'>" + emlTitle + "</a>");
			Server.SystemFeedbackAction(toid, ChatApplet.ACTION_RefreshMail);
		}

		ds = null;
		dsTo = null;

		return "邮件发送成功";

	}

	public String deleteSendOkMail(String ids)
	{
		return $deleteSendOkMail(ids, 1);
	}

	public String deleteSendOkMailDownright(String ids)
	{
		return $deleteSendOkMail(ids, 2);
	}

	/**
	 * Marks the user's sent mail with the given flag, either for the listed ids or, with "all",
	 * for every oa_mail_send row of the user.
	 */
	private String $deleteSendOkMail(String ids, int flag)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();
			int deleteDate = FF.Get_yyyyMMdd_DateInt(new java.util.Date());

			if (!ids.equals("all"))
			{
				StringTokenizer stk = new StringTokenizer(ids, ",");
				while (stk.hasMoreElements())
				{
					String id = (String) stk.nextElement();
					id = id.trim();
					if (id.equals(""))
						continue;

					FF.SafeExecute(con, "update oa_mail_send  set  deletedate=" + deleteDate
							+ " ,  deleteflag=" + flag + " where" + " userid=" + user.getId()
							+ "  and id= " + sqlNumber(id));

					if (okids.equals(""))
						okids = id;
					else
						okids = okids + "," + id;
				}
			} else
			{
				FF.SafeExecute(con, "update oa_mail_send  set   deletedate=" + deleteDate
						+ " , deleteflag=" + flag + " where " + " userid=" + user.getId());
			}

			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}

	public String deleteRecycleMailDownright(String ids)
	{
		return $deleteRecycleMailDownright(ids, 2);
	}

	public String restoreRecycleMail(String ids)
	{
		return $deleteRecycleMailDownright(ids, 0);
	}

	/**
	 * Flag 2 marks recycle-bin rows as deleted for good, and flag 0 restores them with a null
	 * deletedate. Each id has the form "table-recordid", split at the first dash; an id without a
	 * dash makes substring throw, which ends the call with an error result.
	 */
	private String $deleteRecycleMailDownright(String ids, int flag)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(this);

		String okids = "";
		try
		{
			con = dbf.getConnection();

			String deleteDate = FF.Get_yyyyMMdd_DateInt(new java.util.Date()) + "";

			if (flag == 0)
				deleteDate = "null";

			if (!ids.equals("all"))
			{
				StringTokenizer stk = new StringTokenizer(ids, ",");
				while (stk.hasMoreElements())
				{
					String id = (String) stk.nextElement();
					id = id.trim();
					if (id.equals(""))
						continue;
					
					int p = id.indexOf("-");
					String table = id.substring(0,p);
					String recordID = id.substring(p + 1,id.length());

					// 表名只允许由字母、数字和下划线组成
					if (!table.matches("\\w+"))
						continue;
					
					FF.SafeExecute(con, "update " + table + "  set   deletedate=" + deleteDate + " , deleteflag="
							+ flag + " where " + " userid=" + user.getId() + "  and id= "
							+ sqlNumber(recordID));

					if (okids.equals(""))
						okids = id;
					else
						okids = okids + "," + id;
				}
			} else
			{
				// With "all", only rows currently in the recycle bin (deleteflag 1) are changed,
				// in both the sent and received tables.
				FF.SafeExecute(con, "update   oa_mail_send   set  deletedate=" + deleteDate + " , deleteflag="
						+ flag + " where  deleteflag=1 and  userid=" + user.getId());

				FF.SafeExecute(con, "update   oa_mail_receive   set  deletedate=" + deleteDate
						+ " ,  deleteflag=" + flag + " where  deleteflag=1 and   userid=" + user.getId());
			}

			
			ret = "<ok>true</ok>";
		} catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally
		{
			dbf.ReleaseConnection(con);
			ret += "<ids>" + okids + "</ids>";
		}

		return ret;
	}

	/**
	 * Runs after each remote call and pushes a mail-refresh action to the current user's chat
	 * client; funcname is not used.
	 */
	public void afterCall(String funcname)
	{
		User user = User.getUserFromRequest(request());
		Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshMail);
	}

	// 转义单引号，用于拼接到 SQL 字符串常量中
	static private String sqlText(String s)
	{
		// For example, O'Neil becomes O''Neil, and null stays null.
		return s == null ? null : s.replace("'", "''");
	}

	// 只有纯整数才原样拼接到 SQL 中，否则按 null 处理
	static private String sqlNumber(String s)
	{
		// " 42 " gives "42". "4a" or null gives the SQL keyword null, so a comparison such as id =
		// null matches no rows.
		return s != null && s.trim().matches("-?\\d+") ? s.trim() : "null";
	}
}
