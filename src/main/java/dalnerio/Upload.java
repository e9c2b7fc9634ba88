/*
 * Receives multipart form posts. A first pass collects the form fields, which are lower-cased into
 * a map. A second pass checks each file and stores it under a root chosen by the topath prefix.
 * After that it logs a row in news_upload and writes a page whose onload calls the parent window's
 * callbackseturl with the URL and the escaped original name. Any error stops the remaining files
 * and writes an alert script instead. While the request runs, a FileUploadGuage sits in the
 * session attribute "guage", and the finally block clears it.
 */
package dalnerio;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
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
import jun.db.util.Escape;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload_my.FileUploadGuage;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.FF;

public class Upload extends HttpServlet {

    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops base
     * /srv/app from matching /srv/app2. Example: /srv/app/../etc becomes /srv/etc and fails. A
     * null base is treated as "", the current directory.
     */
    private static boolean isWithinDir(String baseDir, String dir) throws IOException {
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        String target = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
           IOException
    {

		FF.setResponseContentType(response);
    	FileUploadGuage fug = new FileUploadGuage() ;
    	request.getSession().setAttribute("guage",fug) ;
        User user = User.getUserFromRequest(request) ;
        PrintWriter out;

        out = response.getWriter();

        try
        {
           
            DiskFileUpload fu = new DiskFileUpload();
            // 设置最大文件尺寸
            fu.setSizeMax(System_BaseInfo.getInstance(request).MaxFileSize*1024*1024); 
            // 设置缓冲区大小，这里是4kb
            fu.setSizeThreshold(4096);
            //设置临时目录
            fu.setRepositoryPath("");
            
            
            // All parts are parsed at once, so fields such as topath are known before any file is
            // handled, whatever order the form sends them in.
            List fileItems = fu.parseRequest(request);
            Iterator iter = fileItems.iterator();
            HashMap colValue = new HashMap() ;
            while (iter.hasNext())
            {
            	FileItem item = (FileItem) iter.next();
            	
                if (item.isFormField())
                {
                	String name = item.getFieldName().toLowerCase();
                	
                	// The field's bytes, read as ISO-8859-1, are decoded again as UTF-8, which
                	// turns UTF-8 text parsed as Latin-1 back into the correct characters.
                	String value = new String(item.getString().getBytes("iso-8859-1"),"UTF-8") ;
                	if(value==null) value = "" ;
                	// Later fields with the same lower-cased name overwrite earlier ones.
                	colValue.put(name,value) ;
                }
            }
       		boolean noRename = false ;
       		if(colValue.containsKey("norename")) {
       			noRename = colValue.get("norename").toString().equals("1") ;
       		}
       		String toPath = (String)colValue.get("topath") ;
       		boolean needCheckType = false ;
       		if(colValue.containsKey("needchecktype")) {
       			needCheckType = colValue.get("needchecktype").toString().equals("1") ;
       		}

       		boolean needCheckSize = false ;
       		if(colValue.containsKey("needchecksize")) {
       			needCheckSize = colValue.get("needchecksize").toString().equals("1") ;
       		}

       		int subjectID = -1 ;
       		if(colValue.containsKey("subjectid")) {
       			// A non-numeric subjectid throws NumberFormatException, which the outer catch
       			// turns into an alert.
       			subjectID = Integer.valueOf( colValue.get("subjectid").toString()).intValue() ;
       		}
       		
       		
       		int maxSize = 99999999 ;
       		String canUploadFileType = "";
       		if(needCheckSize) {
       			maxSize = SubjectInfoCache.getMaxUploadFileSize(subjectID) ;
       		}
       		if(needCheckType) {
       			canUploadFileType = SubjectInfoCache.getUploadFileType(subjectID).toLowerCase() ;
       		}

            iter = fileItems.iterator() ;
    		String[] errorType = {
    				".cgi", //cgi脚本文件
    				".asp", //aspx动态网页，或ASP动态网页 
    				".jsp", //jsp动态网页 
    		};
    		
    		//处理上传的文件
            while (iter.hasNext())
            {
            	FileItem item = (FileItem) iter.next();
            	// 忽略简单form字段而不是上传域的信息
            	if(item.isFormField()) {
                	continue ;
                }
                String name = item.getName();
                long size = item.getSize();
                if(needCheckSize) {
                	// maxSize is in megabytes: a limit of 5 rejects files over 5 * 1024 * 1024 =
                	// 5242880 bytes.
                	if(size > maxSize*1024*1024) {
            			throw new IOException(name+": 文件不允许超过"+maxSize+"M") ;
                	}
                }
                // Skips file inputs left empty, which have no name and size 0.
                if((name==null||name.equals(""))&& size == 0) continue ;
                
                int temp;
            	
            	for(temp=0;temp<errorType.length;temp++){
            		// Suffixes are compared against the lower-cased full name, so "A.JSP" is also
            		// refused.
            		if(name.toLowerCase().endsWith(errorType[temp])){
            			throw new IOException(" 不允许上传此类型的文件");
            		}
            	}

            	if(needCheckType&&!canUploadFileType.equals("")) {
                    int dp = name.lastIndexOf(".");
                    if (dp < 0) {
                        dp = name.lastIndexOf("?");
                    }
                    // dp <= 0 also refuses names that start with the dot, such as ".txt".
                    if(dp<=0) throw new IOException("不允许上传无类型的文件") ;

                    String t = name.toLowerCase() ;
                    String fileType = t.substring(dp+1,t.length()).toLowerCase() ;
                    // The allowed list is space-separated. Padding both sides with spaces forces
                    // whole-word matches: with "jpg png", "png" passes but "pn" does not.
                    if((" "+canUploadFileType+" ").indexOf(" "+fileType+" ")<0) {
            			throw new IOException("不允许上传类型为"+fileType+"的文件");
                    }
            	}

    			try {
		            String newFileName = name;
		            FF.log("上传的文件是："+name) ;
		            FF.log("操作系统的文件编码："+System.getProperty("file.encoding")) ;
		            FF.log("上传的文件是："+new String(newFileName.getBytes(),System.getProperty("file.encoding"))) ;
		            // Cuts off any client path, whether it uses backslashes or slashes, leaving
		            // only the file name.
		            int sepPos = newFileName.lastIndexOf("\\");

		            //把路径去掉，只要文件名称
		            if (sepPos >= 0) newFileName = newFileName.substring(sepPos + 1);
		            sepPos = newFileName.lastIndexOf("/");
		            if (sepPos >= 0) newFileName = newFileName.substring(sepPos + 1);
		            
		            // 原文件名转义后回传给页面
		            String oldFileName = Escape.escape(newFileName) ;
		            String extName = "" ;
		            // extName keeps its dot. pp > 0 leaves names that start with a dot with no
		            // extension.
		            int pp = newFileName.lastIndexOf(".") ;
					if(pp>0) {
						extName = newFileName.substring(pp,newFileName.length()) ;
						newFileName = newFileName.substring(0,pp) ;
					}
					// The original base name is kept only when norename is 1 and the user's role
					// is 1; otherwise a new GUID replaces it.
					if(!noRename || user.getRole()!=1) {
			            newFileName = DataStoreFactory.newGUID() ;
		            }
		            
		            String myReceivedFileDir = "" ;
		            String serverURL = "" ;
		            if(toPath.startsWith("{webroot}")) {
		            	// Strips the 9-character "{webroot}" prefix and makes sure the path ends
		            	// with a separator before joining it to AppRoot.
		            	toPath = toPath.substring(9) ;
		            	if(!toPath.endsWith(File.separator)&&
		            		!toPath.endsWith("/")) {
		            		toPath+= "/" ;
		            	}
		            	
		            	myReceivedFileDir = System_BaseInfo.AppRoot+toPath ;
		            	if(!isWithinDir(System_BaseInfo.AppRoot, myReceivedFileDir)) {
		            		throw new IOException("不允许的上传路径") ;
		            	}
			            String tf = newFileName;
						int fi = 0 ;
						// Adds a counter until the name is free: if report.pdf exists it tries
						// report-1.pdf, then report-2.pdf.
						while(FF.fileExists(myReceivedFileDir+tf+extName)) {
							fi++ ;
							tf = newFileName+"-"+fi ;
						}
						newFileName = tf ;
						serverURL = System_BaseInfo.getInstance(request).AppSubPath + toPath + newFileName + extName ;
		            }
		            else if(toPath.startsWith("{flowformroot}")) {
		            	// Strips the 14-character "{flowformroot}" prefix; the rest matches the
		            	// webroot branch, but the root is the flow form root.
		            	toPath = toPath.substring(14) ;
		            	if(!toPath.endsWith(File.separator)&&
		            		!toPath.endsWith("/")) {
		            		toPath+= "/" ;
		            	}
		            	
		            	myReceivedFileDir = LoadFlowFormConfig.getFlowFormRoot()+toPath ;
		            	if(!isWithinDir(LoadFlowFormConfig.getFlowFormRoot(), myReceivedFileDir)) {
		            		throw new IOException("不允许的上传路径") ;
		            	}
			            String tf = newFileName;
						int fi = 0 ;
						while(FF.fileExists(myReceivedFileDir+tf+extName)) {
							fi++ ;
							tf = newFileName+"-"+fi ;
						}
						newFileName = tf ;
						String ffrp = System_BaseInfo.GetFlowFormSubPath().trim() ;
						serverURL = System_BaseInfo.getInstance(request).AppSubPath + "/flowform"+ ffrp + toPath + newFileName + extName ;
		            }
		            else { 
		            	SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/");
			            //news/subject_<id>/yyyy/MM/dd/
			            String subDir = "news/subject_"+subjectID+"/"+sdf2.format(new Date());
			            myReceivedFileDir = ConfigPath.getUploadPath() + File.separator + subDir ;
			            String tf = newFileName;
						int fi = 0 ;
						while(FF.fileExists(myReceivedFileDir+tf+extName)) {
							fi++ ;
							tf = newFileName+"-"+fi ;
						}
						newFileName = tf ;
						serverURL = System_BaseInfo.getInstance(request).AppSubPath+"/upload/"+subDir+newFileName+extName ;
		            }

		            
		            // Directories are created before the write, because item.write does not create
		            // them.
		            FF.MkDirs(myReceivedFileDir) ;
		            
		            item.write(new File(myReceivedFileDir + newFileName + extName));
		            user.setLastUploadFileName(serverURL) ;

		            //记录上传日志
		    		DBF	dbf = DBF.getInstance() ;
		    		Connection con = null ;
		    		try {
		    			con = dbf.getConnection();
			            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from news_upload");
			            ds.setUpdateProperty("news_upload","id","*|~id","id") ;
			            ds.insertRow(0) ;
			            ds.setValue(0,"user_id",user.getId()) ;
			            ds.setValue(0,"uploaddate", new java.util.Date()) ;
			            ds.setValue(0,"oldfilename",name) ;
			            ds.setValue(0,"newfilename",serverURL) ;
			            ds.setValue(0,"filesize",size) ;
			            ds.update(true) ;
		    		}
		    		catch(Exception e){}
		    		finally {
		    			dbf.ReleaseConnection(con);
		    		}

            		out.write("<html><head>") ;
            		out.write("<meta http-equiv=\"Content-Language\" content=\"UTF-8\">") ;
            		out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">") ;
            		out.write("</head>");
            		// 页面加载完成后回调父窗口，传回文件地址和原文件名
            		out.write("<script language=\"javascript\">\n") ;
            		out.write(" window.onload = function()\n");
            		out.write("{\n") ;
            		// Passes the public URL and the escaped original name to the parent page.
            		out.write("\twindow.parent.callbackseturl (\""+serverURL+"\",\""+oldFileName+"\") ;\n") ;
            		out.write("}\n") ;
            		out.write("</script>") ;
            		out.write("</html> ") ;

    			}
    			catch(Exception e) {
    				// Rethrows so the outer catch writes the error page.
    				throw e ;
    			}
    		}
        }
        catch (Exception e)
        {
        	// Escapes "<" in the exception text shown on the page.
        	out.println(e.toString().replace("<", "&lt;")) ;
        	out.write("<script language=\"javascript\">\n") ;
    		out.write(" window.onload = function()\n");
			out.write("{\n") ;
			// 转义消息中的引号等字符，避免破坏脚本
			String msg = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") ;
    		out.write("alert('"+msg+"');") ;
			out.write("}\n") ;
    		out.write("</script>") ;
        }
        finally {
        	// Removes the progress object from the session whether the upload succeeded or failed.
        	request.getSession().setAttribute("guage",null) ;
        }
        out.flush();
        out.close();

    }
}
