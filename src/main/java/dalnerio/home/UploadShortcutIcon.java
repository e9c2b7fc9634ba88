/*
 * Handles a multipart POST that sets the image of one oa_shortcut row. The form fields are read
 * first because the file pass needs the id. Each non-empty file part is then saved in a dated
 * folder as the id plus its extension, and that path is written to the row's img column. The
 * browser is redirected to the shortcut list afterward, whether or not the save succeeded.
 */
package dalnerio.home;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload_my.FileUploadGuage;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class UploadShortcutIcon extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");

		FF.setResponseContentType(response);
		// The gauge is the upload's progress listener and sits in the session under "guage" while
		// parsing runs.
		FileUploadGuage fug = new FileUploadGuage();
		request.getSession().setAttribute("guage", fug);

		User user = User.getUserFromRequest(request);
		NewsHome.initMainBodyAndSideBarCacheRefreshPeriod();
		NewsUtil.clearMenuBarCache();

		try
		{
			DiskFileUpload fu = new DiskFileUpload();
			fu.setProgressListener(fug);
			// if the file is smaller than the memory threshold it is kept in
			// memory, otherwise it is written to a temp file
			// maximum file size to be uploaded.
			fu.setSizeMax(1024 * 1024);
			// maximum size that will be stored in memory
			fu.setSizeThreshold(4096);
			// the location for saving data that is larger than
			// getSizeThreshold()
			fu.setRepositoryPath("");

			List fileItems = fu.parseRequest(request);
			Iterator iter = fileItems.iterator();
			// Field names are lower-cased, so "ID" and "id" both land under "id". A repeated field
			// keeps its last value.
			HashMap<String, String> colValue = new HashMap<String, String>();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();

				if (item.isFormField())
				{
					String name = item.getFieldName().toLowerCase();
					String value = item.getString();
					if (value == null)
						value = "";
					colValue.put(name, value);
				}
			}

			// A request with no id field throws here, which skips all saving and goes straight to
			// the redirect.
			String id = colValue.get("id").toString();

			DBF dbf = DBF.getInstance();
			Connection con = null;
			iter = fileItems.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();

				if (item.isFormField())
					continue;
				String name = item.getName();
				long size = item.getSize();
				// Skips file inputs that were left empty.
				if ((name == null || name.equals("")) && size == 0)
					continue;

				try
				{
					// strip the client-side directory (e.g. c:\tmp\1.doc) to
					// get the bare file name

					int p = name.lastIndexOf("\\");
					if (p >= 0)
						name = name.substring(p + 1);
					p = name.lastIndexOf("/");
					if (p >= 0)
						name = name.substring(p + 1);

					String newFileName = name;
					// Keeps only the extension, dot included: "logo.png" gives ".png". A name with
					// no dot, or whose only dot is first (as in ".png"), gives an empty extension.
					int pp = newFileName.lastIndexOf(".");
					if (pp > 0)
					{
						newFileName = newFileName.substring(pp,
								newFileName.length());
					}
					else
					{
						newFileName = "";
					}

					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/");
					String subDir = sdf2.format(new Date());

					FF.MkDirs(ConfigPath.getUploadPath() + File.separator
							+ subDir);
					// For id 7 and "logo.png", the file goes to "yyyy/MM/dd/7.png" under the
					// upload path. The column value adds the "upload/" prefix to that path.
					newFileName = subDir + id + newFileName;
					item.write(new File(ConfigPath.getUploadPath()
							+ File.separator + newFileName));
					newFileName = "upload/" + newFileName;

					try
					{
						con = dbf.getConnection();
						DataStore_2 ds = DataStoreFactory.newDataStore(con,
								"select * from oa_shortcut    ");

						ds.setUpdateProperty("oa_shortcut", "id", "*", "id");
						// Quotes in the id are doubled so it stays inside the string literal. With
						// several file parts, each one writes img again and the last one remains.
						ds.retrieve(" id='" + id.replace("'", "''") + "'");
						ds.setValue(0, "img", newFileName);
						if (!ds.update(true))
						{
							throw new Exception(ds.getError().getMessage());
						}

					}
					catch (Exception e)
					{

					}
					finally
					{
						// Released per file even when the update fails, and a failing file does
						// not stop the loop from reaching the next one.
						dbf.ReleaseConnection(con);
					}
				}
				catch (Exception e)
				{

				}
			}

		}
		catch (Exception e)
		{
		}
		finally
		{
			// Removing the gauge in finally keeps it out of the session after a failed parse as
			// well.
			request.getSession().setAttribute("guage", null);
		}

		response.sendRedirect(System_BaseInfo.getInstance(request).AppSubPath
				+ "/shortcutlist.jsp");

	}

}
