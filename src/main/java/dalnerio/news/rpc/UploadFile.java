/*
 * Stores each uploaded file under the configured upload root in a yyyy/MM/dd/ folder, named by a
 * new GUID plus the original extension. It then redirects to uploadFile.jsp, passing the file's
 * URL and any error message as query parameters. As in the document upload, a FileUploadGuage is
 * placed in the session as the parser's progress listener.
 */
package dalnerio.news.rpc;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload_my.FileUploadGuage;

import dalnerio.ConfigPath;
import dalnerio.util.FF;

@SuppressWarnings({"unused","unchecked","deprecation"})

public class UploadFile  {


  private static final String CONTENT_TYPE = "text/html; charset=UTF-8";


  public UploadFile() {
  }

  public static void doPost(HttpServletRequest request ,HttpServletResponse response) throws ServletException, IOException {

    request.setCharacterEncoding("UTF-8");
    FF.setResponseContentType(response);
    FileUploadGuage fug=new FileUploadGuage();
    request.getSession().setAttribute("guage",fug);
    String newFileName="";
    String ext="";
    String uploadRoot="";
    String uploadPath="";
    String srcUrl="";
    String error="";
    response.getWriter();
    try {

      DiskFileUpload fu=new DiskFileUpload();
       // Same limits as the document upload: 50 MB per request and a 4096-byte in-memory threshold
       // per item.
       fu.setSizeMax(50*1024*1024);
       fu.setSizeThreshold(4096);

       fu.setRepositoryPath("");
       fu.setProgressListener(fug);
       List fileItems=fu.parseRequest(request);

       Iterator iter=fileItems.iterator();
	     while (iter.hasNext()){
	        FileItem item=(FileItem)iter.next();
	       if (!item.isFormField()){
	          String  name=item.getName();
            long size=item.getSize();
            if ((name==null||name.equals(""))&&size==0){continue;}
            ext="";
            // Takes the extension after the last dot, so "report.final.pdf" gives "pdf"; a name
            // without a dot gives "", and the stored name then ends in a bare dot.
            int p=name.lastIndexOf(".");
            if (p>=0) ext=name.substring(p+1);


              String guid= DataStoreFactory.newGUID() ;

              newFileName = guid+"."+ext;
              SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/");
              String subDir = sdf2.format(new Date());

              uploadRoot = ConfigPath.getUploadPath();
              uploadPath = uploadRoot + "/" + subDir;
              FF.MkDirs(uploadPath);
              String fullName = uploadPath + newFileName;
              // Removes any existing file at the generated path before the item is written there.
              FF.DeleteFile(fullName);
              item.write(new File(fullName));

              newFileName = "upload" + "/" + subDir + newFileName;
              String subpath=request.getContextPath();

              if(subpath.equals("/")){subpath="";}
              // srcUrl is overwritten for each item, so with several files the redirect carries
              // only the last stored file's URL.
              srcUrl=subpath+"/"+newFileName;



     }






        }

    } catch (Exception e) {
        // Any failure, including an oversize request, is reported through the error parameter
        // rather than in the response body.
        error=e.getMessage();

     }
     try
     {
        // Both values are URL-encoded as UTF-8; when no file was stored, urlonserver is empty.
        String url="uploadFile.jsp?urlonserver="+URLEncoder.encode(srcUrl,"UTF-8")+"&error="+URLEncoder.encode(error,"UTF-8");
        response.sendRedirect(url);
     }
     catch(Exception e){
     }


  }




}
