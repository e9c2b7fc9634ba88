/*
 * Accepts a multipart upload of Word documents, stores each one under a dated folder with a
 * generated name, and converts it to HTML by running a script through wscript. It then returns the
 * HTML to the parent page as an escaped JavaScript string argument. doPost registers a
 * FileUploadGuage in the session as the parser's progress listener for the length of the request
 * and clears it in finally. The conversion uses a copy of WEB-INF/Doc2HTML.vbs with this upload's
 * GUID and folder substituted in, and waits by polling for the output file. Doc2HTML drives Word
 * directly over COM through JACOB and is not invoked by doPost.
 */
package dalnerio.news.rpc;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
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
import dalnerio.util.Escape;
import dalnerio.util.FF;

@SuppressWarnings({"unused","unchecked","deprecation"})

public class UploadDoc  {


  private static final String CONTENT_TYPE = "text/html; charset=UTF-8";


  public UploadDoc() {
  }

  public static void doPost(HttpServletRequest request ,HttpServletResponse response) throws ServletException, IOException {

    request.setCharacterEncoding("UTF-8");
    FF.setResponseContentType(response);
    FileUploadGuage fug=new FileUploadGuage();
    // Publishing the listener under "guage" lets other requests in the same session read progress
    // while parseRequest runs; the finally block removes it again.
    request.getSession().setAttribute("guage",fug);
    PrintWriter out = response.getWriter();
    String newFileName="";
    String docFile="";
    String htmlFile="";
    String guid="";
    String guid2="";
    String html="";
    String uploadRoot="";
    String uploadPath="";
    String srcUrl="";
    try {

      DiskFileUpload fu=new DiskFileUpload();
       // Requests above 50 MB (52,428,800 bytes) are rejected by the parser and end in the outer
       // catch; items above 4096 bytes are buffered on disk rather than in memory.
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
            // Skips file inputs the user left empty, meaning no name and zero bytes; a named but
            // empty file is still processed.
            if ((name==null||name.equals(""))&&size==0){continue;}
            try{


              guid= DataStoreFactory.newGUID() ;
              // guid2 serves only as a temporary marker for the two-pass rewrite of the HTML
              // below.
              guid2= DataStoreFactory.newGUID() ;
              newFileName = guid+".doc";
              SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/");
              String subDir = sdf2.format(new Date());

              uploadRoot = ConfigPath.getUploadPath();
              uploadPath = uploadRoot + "/" + subDir;
              FF.MkDirs(uploadPath);
              String fullName = uploadPath + newFileName;
              docFile=fullName;
              // Swaps the trailing "doc" for "htm", so .../abc.doc becomes .../abc.htm; this is
              // the path polled for and read after the script runs.
              htmlFile=docFile.substring(0,docFile.length()-3)+"htm";
              FF.DeleteFile(fullName);
              item.write(new File(fullName));

              newFileName = "upload" + "/" + subDir + newFileName;
              String subpath=request.getContextPath();

              // Avoids a doubled slash when the context path is "/"; with context "/news", srcUrl
              // becomes "/news/upload/" followed by the yyyy/MM/dd/ folder.
              if(subpath.equals("/")){subpath="";}
              srcUrl=subpath+"/"+"upload"+"/"+subDir;

              // Platform separators are used only for substitution into the script; uploadRoot and
              // subDir keep forward slashes in the paths built below.
              uploadPath=FF.replaceAll(uploadPath,"/",File.separator);
              String script=FF.ReadFile(FF.GetAppRootRealPath(request) +"/WEB-INF/Doc2HTML.vbs");

              script=FF.replaceAll(script,"guid",guid);
              // The template's "guid" and "@" markers become this upload's GUID and folder before
              // the filled-in script is written into the day folder.
              script=FF.replaceAll(script,"@",uploadPath);

              FF.SaveToFile(uploadRoot+"/"+subDir+"Doc2HTML.vbs",script);

              Thread.sleep(100);
              ExecuteCMD cmd=new ExecuteCMD();
              String cmds="wscript.exe "+ uploadRoot+"/"+subDir+"Doc2HTML.vbs";
                FF.log("开始执行"+cmds);
              // The code does not wait on the wscript process itself; readiness is judged only by
              // the HTML file appearing.
              cmd.execute(cmds);
                FF.log("检查执行结果");
               Thread.sleep(200);
               // wait for the script to produce the HTML file
               for(int i=0;i<100;i++){
                 // Polls at most 100 times at 100 ms intervals, so after roughly 10 s (plus the
                 // earlier 300 ms of sleeps) reading goes ahead whether or not the file exists.
                 FF.log("检测HTML 是否生成"+new Date());
                 Thread.sleep(100);
                 if(FF.fileExists(htmlFile)){break;}
               }
               html=FF.ReadFile(htmlFile);
               // An empty result is replaced by a fixed message, so the callback always receives
               // non-empty text.
               if(html.equals("")){html="无法转换";}
               // Rewrites each GUID reference to srcUrl+guid in two passes through guid2, so
               // neither pass searches for text that its own replacement contains; relative
               // resource paths starting with the GUID then resolve under the upload URL.
               html=FF.replaceAll(html,guid,guid2);
               html=FF.replaceAll(html,guid2,srcUrl+guid);

                  // The escaped HTML is embedded in the double-quoted JavaScript literal passed to
                  // the parent window's callback_newsdoc on load.
                  html=Escape.escape(html);
                            out.write("<html><head>");
                            out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">");
                      out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");

                            out.write("</head>");
                      out.write("<script language=\"javascript\">\n");
                      out.write(" window.onload = function()\n");
                      out.write("{\n");
                      out.write( "	window.parent.callback_newsdoc  (\""+html+"\") ;\n");
                      out.write("}\n");
                      out.write("</script>");
                            out.write("</html> ");




            }

            catch (Exception e) {
              // A failure on one file writes the exception and an alert of its message; the loop
              // then continues with the next item.
              out.println(e);
                      out.write("<script language=\"javascript\">\n");
                      out.write(" window.onload = function()\n");
                      out.write("{\n"+"alert('"+e.getMessage()+"');" );
                      out.write("}\n");
                      out.write("</script>");
            }


          }

        }



     }
     catch(Exception e){
       out.println(e);


     }finally{
      request.getSession().setAttribute("guage",null);

    }

    out.flush();
    out.close();



  }



	// Opens docfile in a hidden Word instance with two positional flags, saves it to htmlfile via
	// SaveAs with format code 10, and closes it without saving changes. Quit runs in finally, so
	// the Word instance is released even when opening or saving fails; the exception is printed
	// and rethrown.
	public static void Doc2HTML(String docfile,String htmlfile) throws Exception  {
		ActiveXComponent app=new ActiveXComponent("Word.Application");
		try{

                 app.setProperty("Visible",new Variant(false));
			    Dispatch	docs=app.getProperty("Documents").toDispatch();
				Dispatch doc=Dispatch.invoke(docs,"Open", Dispatch.Method,new Object[] {docfile,new Variant(false),new Variant(true)}, new int[1]).toDispatch();
                Dispatch.invoke(doc,"SaveAs", Dispatch.Method,new Object[] {htmlfile,new Variant(10)}, new int[1]);
				Variant f=new Variant(false);
				Dispatch.call(doc,"Close",new Object[]{f});

		}

		catch (Exception e) {
			e.printStackTrace();
                        throw e;
		}finally{
		app.invoke("Quit", new Variant[]{});

                }

	}

}
