/*
 * Servlet that imports contacts from an uploaded text file into the requesting user's addressbook.
 * Each non-empty file part is saved as a uniquely named .txt file under <upload root>/temp/<user
 * id>/. It is loaded with importTxtFile into name, tel, email and im columns, then merged into the
 * user's addressbook rows by exact name. Matching rows are updated in place, unmatched names get
 * new rows, and all changes are saved in one update. The temp file is then deleted, and the
 * response page's onload script redirects to addressbook.jsp. A FileUploadGuage sits in the
 * session under "guage" while the request runs.
 */
package dalnerio.mail.rpc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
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
import dalnerio.util.FF;

public class UploadLinkMan extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

    //Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        FF.setResponseContentType(response);

        FileUploadGuage fug = new FileUploadGuage();
        request.getSession().setAttribute("guage", fug);

        User user = User.getUserFromRequest(request);
        // Used for the per-user temp directory; the user object also fills user_id on every merged
        // row.
        int userid = user.getId();

        PrintWriter out = response.getWriter();
        try {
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
            // Form fields are ignored; only file parts are imported.
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();

                if (item.isFormField()) {
                    continue;
                }
                String name = item.getName();
                long size = item.getSize();

                if ((name == null || name.equals("")) && size == 0) {
                    continue;
                }

                try {

                    int p = name.lastIndexOf(File.separator);
                    if (p >= 0) {
                        name = name.substring(p + 1);
                    }

                    String uploadRoot = ConfigPath.getUploadPath();
                    String path = uploadRoot + "/temp/" + userid + "/";

                    FF.MkDirs(path);
                    // A fresh GUID per file keeps uploads from the same user in separate temp
                    // files.
                    String newFileName = path + jun.db.impl.DataStoreFactory.newGUID() + ".txt";
                    FF.DeleteFile(newFileName);
                    item.write(new File(newFileName));

                    // Each file gets its own connection, which the inner finally releases before
                    // the next file is handled.
                    DBF dbf = DBF.getInstance();
                    Connection con = null;
                    try {
                        con = dbf.getConnection();
                        // The select list defines the columns that importTxtFile fills from the
                        // text file.
                        DataStore_2 dsImport = DataStoreFactory.newDataStore(con,
                            "select  name, tel , email, im   from addressbook ");
                        dsImport.importTxtFile(newFileName);

                        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                            "select  *  from  addressbook ");
                        ds.setUpdateProperty("addressbook", "id", "*|~id", "id");
                        // Limits the rows to the current user, so a name match can only hit that
                        // user's contacts.
                        ds.retrieve("user_id=" + String.valueOf(user.getId()));

                        int row;
                        for (int i = 0; i < dsImport.getRowCount(); i++) {
                            String s = dsImport.getString(i, "name");
                            // Matches on exact name. A negative result means no contact exists
                            // yet, so a new row is inserted and its index used. The search is
                            // repeated on every pass, so rows shifted by insertRow(0) do not leave
                            // stale indices.
                            row = ds.find(" name==\"" + s + "\"", 0, 99999999);
                            if (row < 0) {
                                row = ds.insertRow(0);
                            }

                            ds.setValue(row, "name", s);
                            // For tel, email and im, the imported value and the row's current
                            // value both go to FF.isnull.
                            ds.setValue(row, "tel", FF.isnull(dsImport.getString(i, "tel"), ds.getString(row, "tel")));
                            ds.setValue(row, "email", FF.isnull(dsImport.getString(i, "email"), ds.getString(row, "email")));
                            ds.setValue(row, "im", FF.isnull(dsImport.getString(i, "im"), ds.getString(row, "im")));
                            ds.setValue(row, "black", ds.getInt(row, "black"));
                            ds.setValue(row, "user_id", user.getId());
                            ds.setValue(row, "firstchar", FF.GetFirstPY(s));
                        }
                        // One update saves all merged rows. If it fails, the exception skips the
                        // delete below, so the temp file stays on disk.
                        if (!ds.update(true)) {
                            throw new Exception(ds.getError().getMessage());
                        }
                        FF.DeleteFile(newFileName);
                    }
                    catch (Exception e) {
                        // Re-thrown so the per-file handler below reports it while the finally
                        // block still releases the connection.
                        throw e;
                    }
                    finally {
                        dbf.ReleaseConnection(con);
                    }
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
            out.write("<html><head>");
            out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
            out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            out.write("</head>");
            out.write("<script language=\"javascript\">\n");
            out.write(" window.onload = function()\n");
            out.write("{\n");
            out.write("\twindow.location.href=('../addressbook.jsp' )   ;\n");
            out.write("}\n");
            out.write("</script>");
            out.write("</html> ");
        }
        catch (Exception e) {
            // Errors from parseRequest, including a request over 1048576 bytes, land here; only
            // the exception text is printed and no redirect is sent.
            out.println(e);
        }
        finally {
            // Only the progress object needs resetting here, because each file's connection was
            // released in its own finally.
            request.getSession().setAttribute("guage", null);
        }
        out.flush();
        out.close();
    }
}
