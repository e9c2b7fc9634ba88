/*
 * Serves a file named by an encrypted "file" parameter in two ways. The constructor reads it for
 * display, checks read rights on its parent folder, turns line breaks into <br> for plain text and
 * escapes the result. toPDF writes the content into a temporary HTML file, runs kno2doc.bat
 * against that file's URL to produce the requested type, streams the output as a download and
 * deletes both temporary files. isReadAllowed lets toPDF check rights before doing any work.
 */
package dalnerio.mail.jstl;

import IM.server.Server;
import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.netdisk.NetDisk;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class MyKNOEdit
{

	private User user;

	private javax.servlet.http.HttpServletRequest request;

	public String FileName;

	public String FileContent;

	public String ParentPath;

	public String showName;

	public boolean isNetPathFile = true;

	public MyKNOEdit(HttpServletRequest req, boolean getContent)
	{
		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();

			String rootPath = MyDir.GetUserRootPath(user);

			String FullPath = FF.GetStringFromRequest(req, "file", "");

			String preFix = "";

			if (FullPath.equals(""))
			{
				throw new Exception("必须提供参数");
			}

			preFix = FullPath.substring(0, MyDir.mine.length());
			FullPath = FullPath.substring(MyDir.mine.length());
			FullPath = Tools.DecryptString(FullPath, MyDir.key);

			this.FileName = FullPath;

			// isNetPathFile is true only when the stripped prefix equals MyDir.netRoot.
			this.isNetPathFile = preFix.equals(MyDir.netRoot);

			File file = new File(this.FileName);
			String Name = file.getName();

			System.out.println(file.getPath());
			// Parent folder is the name minus the file name and one separator, e.g. "/r/u/a.kno"
			// gives "/r/u".
			String path = this.FileName.substring(0, this.FileName.length() - Name.length() - 1);
			// Assumes FileName starts with the user's root path, e.g. root "/r/u" and
			// "/r/u/d/a.kno" give "/d/a.kno".
			showName = this.FileName.substring(rootPath.length());
			// Re-encrypts the parent with the same prefix, so it has the same form as the "file"
			// parameter.
			this.ParentPath = preFix + Tools.EncryptString(path, MyDir.key);

			// Rights are checked on the parent folder, not the file; on denial a fixed message
			// replaces the content and is still processed below.
			if (!NetDisk.readAllowed(con, user, path))
			{
				FileContent = "无权访问";
			}
			else
			{
				FileContent = FF.ReadFile(this.FileName);
			}

			// Content without a <body> tag is treated as plain text, and its line breaks become
			// <br>; the carriage-return-plus-newline pattern runs before the bare-newline one.
			if (FileContent.indexOf("<body>") < 0)
			{
				FileContent = FF.replaceAll(FileContent, "\\r\\n", "<br>");
				FileContent = FF.replaceAll(FileContent, "\\n", "<br>");
			}

			FileContent = Escape.escape(FileContent);

		}
		catch (Exception e)
		{

		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public static void toPDF(HttpServletRequest req, HttpServletResponse res)
	{
		User user = User.getUserFromRequest(req);

		String type = FF.GetStringFromRequest(req, "type", "doc");

		// type 会拼入命令行，只接受字母和数字
		if (type == null || !type.matches("[A-Za-z0-9]+"))
		{
			type = "doc";
		}

		String FullPath = FF.GetStringFromRequest(req, "file", "");

		String preFix = FullPath.substring(0, MyDir.mine.length());
		FullPath = FullPath.substring(MyDir.mine.length());

		String FileName = Tools.DecryptString(FullPath, MyDir.key);

		File file = new File(FileName);

		String name = file.getName();

		String path = FileName.substring(0, FileName.length() - name.length() - 1);
		// Drops the last four characters, a dot and three-letter extension, e.g. "note.kno"
		// becomes "note", so the download is named "note." plus type.
		name = name.substring(0, name.length() - 4);

		// Checked before any file is written, so a denied request creates no temporary files and
		// leaves the response empty.
		if (!isReadAllowed(user, path))
		{
			return;
		}

		String source = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"
				+ FF.ReadFile(FileName) + "</body></html>";

		String guid = DataStoreFactory.newGUID();

		FF.MkDirs(System_BaseInfo.AppRoot + "/temp/");
		String sFile = System_BaseInfo.AppRoot + "/temp/" + guid + ".htm";
		FF.SaveToFile(sFile, source);

		// The converter is given the temporary HTML as a URL under the home URL and writes dFile,
		// whose extension is the requested type.
		String sUrl = Server.getHomeURL() + "temp/" + guid + ".htm";

		String dFile = System_BaseInfo.AppRoot + "/temp/" + guid + "" + "." + type;

		FF.DeleteFile(dFile);

		String command = System_BaseInfo.AppRoot + "/kno2doc.bat  " + sUrl + "  " + dFile + " " + type;

		try
		{
			Process child = Runtime.getRuntime().exec(command);
			// 读完命令输出，再等待命令执行完成
			InputStream in = child.getInputStream();
			int c;
			while ((c = in.read()) != -1)
			{
			}
			in.close();
			try
			{
				child.waitFor();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			System.out.println("done");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		DBF dbf = DBF.getInstance();
		Connection con = null;

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try
		{
			con = dbf.getConnection();

			// Rights are checked again here; a denial throws, skipping the stream while finally
			// still removes the temporary files.
			if (!NetDisk.readAllowed(con, user, path))
			{
				throw new Exception("无权访问");
			}

			FF.setResponseCharacterEncoding(req, res, "UTF-8");

			String mimeType = "APPLICATION/OCTET-STREAM";

			res.setContentType(mimeType);

			String filename = URLEncoder.encode(name + "." + type, "UTF-8");

			res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

			fis = new FileInputStream(dFile);
			bis = new BufferedInputStream(fis);
			bos = new BufferedOutputStream(res.getOutputStream());
			int once = 32 * 1024;
			byte[] buffer = new byte[once];
			int actually = 0;
			// Copies in 32 KB chunks until read returns nothing more.
			while ((actually = bis.read(buffer)) > 0)
			{
				bos.write(buffer, 0, actually);
			}
			bis.close();
			bos.flush();
			bos.close();
			// Nulling the streams keeps finally from closing them a second time.
			bis = null;
			bos = null;
		}
		catch (Exception e)
		{

		}
		finally
		{
			FF.DeleteFile(sFile);
			FF.DeleteFile(dFile);
			dbf.ReleaseConnection(con);
			try
			{
				if (bis != null)
					bis.close();
				if (bos != null)
				{
					bos.flush();
					bos.close();
				}

			}
			catch (Exception e)
			{

			}
		}

	}

	/**
	 * Uses its own connection so toPDF can check rights before the main block opens one; any
	 * exception counts as no access.
	 */
	private static boolean isReadAllowed(User user, String path)
	{
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			return NetDisk.readAllowed(con, user, path);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

}
