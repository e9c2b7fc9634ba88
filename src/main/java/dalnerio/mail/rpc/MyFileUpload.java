/*
 * Handles a multipart upload into a folder named by an encrypted path. The form is parsed once,
 * the topath field is decrypted into a directory, and each file part is written there under a name
 * that does not overwrite an existing file. A FileUploadGuage progress listener sits in the
 * session under guage during the request and is cleared again in finally, on success or error. The
 * request always ends with a redirect to netdisklist.jsp carrying the original encrypted path,
 * plus an errorinfo message when an exception escapes.
 */
package dalnerio.mail.rpc;

import IM.util.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload_my.FileUploadGuage;

import dalnerio.User;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;

public class MyFileUpload extends HttpServlet 
{
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {

		
		User.getUserFromRequest(request);

	    FileUploadGuage fug=new FileUploadGuage();
		
		request.getSession().setAttribute("guage", fug);
		
		String ToPath="";
		
		try

		{
            Thread.sleep(1000); //等待浏览器正确设置进度条

			DiskFileUpload fu = new DiskFileUpload();
			fu.setProgressListener(fug);

			// MaxFileSize is in megabytes, so a value of 10 gives 10*1024*1024 = 10485760 bytes as
			// the request limit.
			fu.setSizeMax(System_BaseInfo.getInstance(request).MaxFileSize*1024*1024);// 设置允许用户上传文件大小,MaxFileSize单位为MB

			fu.setSizeThreshold(4096);// 设置最多只允许在内存中存储的数据,单位:字节

			fu.setRepositoryPath("");// 设置一旦文件大小超过getSizeThreshold()的值时数据存放在硬盘的目录
			
			List fileItems = fu.parseRequest(request);// 得到所有的文件,包括表单字段


			String value;
			Iterator iter = fileItems.iterator();

			HashMap colValue=new HashMap();
			
			String ss="*"; //所有类型
			String errorType[] ={ss}; //不允许上传的文件(夹)类型
			
			while (iter.hasNext()) {

				FileItem item = (FileItem) iter.next();

				if (item.isFormField()) { //表单字段
						
						String name = item.getFieldName().toLowerCase();

						// Field text is re-read as UTF-8 from its ISO-8859-1 bytes, turning UTF-8
						// sent by the browser back into proper characters.
						value=new String(item.getString().getBytes("iso-8859-1"),"UTF-8");

                        if(value==null) value="";

						colValue.put(name, value);

				}

			}

			// Without a topath field ToPath is null, the substring below throws, and the catch
			// redirects with path=null.
			ToPath=(String)colValue.get("topath");
			
			String FullPath=ToPath;
			
			// The value must start with MyDir.mine; the rest is ciphertext, decrypted with
			// MyDir.key.
			FullPath=FullPath.substring(MyDir.mine.length()); //去掉mine
			
			FullPath=Tools.DecryptString(FullPath,MyDir.key); //解密出完整路径
			
			if(!FullPath.endsWith(File.separator))
			{
				FullPath+=File.separator; //要保持有一个\
			}
			
			
			iter = fileItems.iterator();
			while (iter.hasNext()) {

				FileItem item = (FileItem) iter.next();

				// 如果不是表单字段数据的话就执行下面的语句

				if (!item.isFormField()) {

					// 得到文件名
					String name = item.getName();
					
					long size=item.getSize();
											
					//当没有选中上传文件时，也会返回一个FileItem对象，但它的文件名为空串，而文件大小是0
					
					if(((name==null || name.equals(""))) &&  size==0)
					{
						continue;
					}

					
					// Browsers may send a full client path. For example, C:\docs\a.txt becomes
					// a.txt after the backslash cut, and the slash cut handles the other path
					// style.
					int p = name.lastIndexOf("\\");// 去掉路径部分
					if (p >= 0) {
						name = name.substring(p + 1);
					}
					p = name.lastIndexOf("/");
					if (p >= 0) {
						name = name.substring(p + 1);
					}
					
					// 检查类型

					for (int temp = 0; temp < errorType.length; temp++) {

						// The only listed type is *, so only names ending in an asterisk are
						// rejected. The IOException leaves both loops and reaches the outer catch,
						// so later files are not written.
						if (name.endsWith(errorType[temp])) {

							throw new IOException(name + ": 类型的文件不允许上传");

						}

					}

					try

					{

						String newFileName=FullPath+name;

						File f=null;
						
						int i=0;
						
						// Tries the plain name first, then the same name with a fixed prefix and a
						// counter. If a.txt exists, the next try is prefix1a.txt, then
						// prefix2a.txt, until a free name is found.
						while(true)
						{
							f = new File(newFileName);

							i++;
							
							if (!f.exists()) break;
							
							newFileName=FullPath+"上传"+String.valueOf(i)+name;
						}

						f=null;
						
						File fh=new File(newFileName);

						item.write(fh);
						
					} catch (Exception e) {
						// A failed write clears the gauge but does not stop the loop; the
						// remaining files are still written and the redirect carries no error.
						request.getSession().setAttribute("guage", null);
					}

				}

			}

            
			Thread.sleep(1);
			response.sendRedirect("../netdisklist.jsp?path="+ToPath);
			
			return;

		}

		catch (Exception e)

		{
            
			String s=e.getMessage();
			
			if(s==null)s="";
			
			  request.getSession().setAttribute("guage", null);
			  response.sendRedirect("../netdisklist.jsp?path="+ToPath+"&errorinfo="+ URLEncoder.encode("文件上传发生错误"+s,"UTF-8"));

		}
		finally
		{
			request.getSession().setAttribute("guage", null);
		}

	}
}
