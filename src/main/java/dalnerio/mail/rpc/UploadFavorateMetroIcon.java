/*
 * Servlet that stores an uploaded image as the icon of one oa_favorite_metro entry. It parses the
 * multipart request with a 1 MB limit and reads the form fields upload_id, upload_type_ and
 * upload_ref_id. Each non-empty file is written to <upload root>/favorite/metro/<id><extension>,
 * and the row's wiseoalastmodifydate is updated. It then calls
 * SystemFavorite.clearAllSysFavoriteForUser. Finally it returns an HTML page whose onload script
 * redirects to system_favorite_metro.jsp with type_ and ref_id. A FileUploadGuage sits in the
 * session under "guage" while the request runs, and the finally block resets it.
 */
package dalnerio.mail.rpc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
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
import dalnerio.mail.jstl.SystemFavorite;
import dalnerio.util.FF;

public class UploadFavorateMetroIcon extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

    //Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        FF.setResponseContentType(response);

        // Registered as the upload's progress listener below, so it tracks this request's parsing.
        FileUploadGuage fug = new FileUploadGuage();
        request.getSession().setAttribute("guage", fug);

        User.getUserFromRequest(request);

        Connection con = null;
        PrintWriter out = response.getWriter();
        try {
            DBF dbf = DBF.getInstance();
            con = dbf.getConnection();
            DiskFileUpload fu = new DiskFileUpload();
            fu.setProgressListener(fug);
            // maximum size before a FileUploadException will be thrown
            fu.setSizeMax(1048576);
            // maximum size that will be stored in memory
            fu.setSizeThreshold(4096);
            // the location for saving data that is larger than getSizeThreshold()
            fu.setRepositoryPath("");

        /*fileItems 是上传的内容,Iterator返回 上传内容信息 的遍历器*/

            List fileItems = fu.parseRequest(request);
            Iterator iter = fileItems.iterator();

            //先取出来表单的其他字段.
            HashMap colValue = new HashMap();
            // Fields are gathered in a first pass because the file part may come before upload_id
            // in the request, and writing the file needs the id.
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();

                if (item.isFormField()) {
                    // Names are lower-cased, so the lookups below match fields in any letter case.
                    String name = item.getFieldName().toLowerCase();
                    String value = item.getString();
                    if (value == null) {
                        value = "";
                    }
                    colValue.put(name, value);
                }
            }

            // A missing field yields a NullPointerException here; the outer catch prints it and no
            // redirect page is sent.
            String id = colValue.get("upload_id").toString();
            String type_ = colValue.get("upload_type_").toString();
            String ref_id = colValue.get("upload_ref_id").toString();

            //处理 Item
            iter = fileItems.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();

                if (item.isFormField()) {
                    continue;
                }
                String name = item.getName();
                long size = item.getSize();

                // Skips file inputs that were left empty in the form.
                if ((name == null || name.equals("")) && size == 0) {
                    continue;
                }

                try {
                    // Strips any directory prefix using the server's File.separator. For example,
                    // "a/b/Logo.PNG" becomes "Logo.PNG" where the separator is '/'.
                    int p = name.lastIndexOf(File.separator);
                    if (p >= 0) {
                        name = name.substring(p + 1);
                    }

                    String newFileName = name;
                    // Keeps only the lower-cased extension with its dot, so "Logo.PNG" gives
                    // ".png". A name with no dot, or with its only dot first as in ".png", gives
                    // "", and the file is saved with no extension.
                    int pp = newFileName.lastIndexOf(".");
                    if (pp > 0) {
                        newFileName = newFileName.substring(pp, newFileName.length()).toLowerCase();
                    }
                    else {
                        newFileName = "";
                    }

                    String uploadRoot = ConfigPath.getUploadPath();
                    String nf = uploadRoot + "/favorite/metro/";
                    FF.MkDirs(nf);

                    nf += id;

                    // Removes an earlier icon with any of these four extensions, so at most one of
                    // them remains for the id.
                    FF.DeleteFile(nf + ".gif");
                    FF.DeleteFile(nf + ".jpg");
                    FF.DeleteFile(nf + ".png");
                    FF.DeleteFile(nf + ".bmp");

                    // For id 42 and ".png", the target is <upload root>/favorite/metro/42.png.
                    newFileName = nf + newFileName;
                    item.write(new File(newFileName));

                    DataStore_2 ds = DataStoreFactory.newDataStore(con,
                        "select * from  oa_favorite_metro");
                    ds.setUpdateProperty("oa_favorite_metro", "id", "*", "id");
                    // Touches the modify date of the favorite's own row after the file is written.
                    ds.retrieve(" id=" + id);
                    ds.setValue(0, "wiseoalastmodifydate", new java.util.Date());
                    ds.update(true);

                }
                catch (Exception e) {
                    // A failure on one file reports the exception text and an alert script, then
                    // continues with the next file; the redirect page is still sent afterwards.
                    out.println(e);
                    out.write("<script language=\"javascript\">\n");
                    out.write(" window.onload = function()\n");
                    out.write("{\n" + "alert('" + e.getMessage() + "');");
                    out.write("}\n");
                    out.write("</script>");
                }
            }
            // Runs once after all files, whether or not individual files failed.
            SystemFavorite.clearAllSysFavoriteForUser();
            out.write("<html><head>");
            out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
            out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            out.write("</head>");
            out.write("<script language=\"javascript\">\n");
            out.write(" window.onload = function()\n");
            out.write("{\n");
            out.write("\twindow.location.href='../system_favorite_metro.jsp?tab=tab_img&type_=" + type_ + "&ref_id=" + ref_id + "'    ;\n");
            out.write("}\n");
            out.write("</script>");
            out.write("</html> ");
        }
        catch (Exception e) {
            out.println(e);
        }
        finally {
            // Runs on success and on failure, releasing the connection and removing the progress
            // object from the session.
            DBF.getInstance().ReleaseConnection(con);
            request.getSession().setAttribute("guage", null);
        }
        out.flush();
        out.close();
    }
}
