/*
 * Servlet that hands out one queued block per request for a guid, as a gzip reply starting with a
 * 4-byte tag. "wait" means the queue is missing or empty, and "erro" means the block file is gone.
 * "over" means the end marker was reached, and the guid's entry is then removed. "data" is
 * followed by the block bytes. A block that is polled from the queue is deleted from disk after it
 * is sent. AutoReceiveFileTask.run2 reads these replies.
 */
package IM.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.User;
import dalnerio.util.FF;

public class FileSniffer extends HttpServlet {
	public HttpServletRequest request;
    public HttpServletResponse response;
    
	public void doGet(HttpServletRequest req,HttpServletResponse res)throws IOException,ServletException {

		response = res;
        request = req;
        
        GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
        BufferedOutputStream bos = new BufferedOutputStream(gos);	
        
		int once = 1024 *64;
		byte[] buffer = new byte[once];
		
		try{
			
			 User.getUserFromRequest(req);
			 String guid = FF.GetStringFromRequest(req, "guid", "");
			 
			 if(!FileBlockManage.FileBufferMap.containsKey(guid)){
				 bos.write("wait".getBytes());
				 // The empty exception jumps past the rest of the method; the empty catch ignores
				 // it and the finally sends the tag.
				 throw(new Exception(""));
			 }
				
			 ConcurrentLinkedQueue qf = ((FileBlockQueue)FileBlockManage.FileBufferMap.get(guid)).queue;
			 
			 FileBlock fb =(FileBlock)qf.poll();
			 
			 if(fb == null){
				 bos.write("wait".getBytes());
				 throw(new Exception(""));
			 }
		
			 File theFile = new File(fb.blockFileName);
			 if(!theFile.exists()){
				 bos.write("erro".getBytes());
				 throw(new Exception(""));
			 }
				FileInputStream fis = new FileInputStream(theFile);
			
			  // "over" defaults to 1, so a header without that key is sent as the end marker.
			  if(fb.zdp.get("over", 1)!=1){
				  bos.write("data".getBytes());
					int actually = 0;
					int hadRead = 0;
						
					while((actually = fis.read(buffer)) > 0) {
						bos.write(buffer, 0, actually);
					}
				}else{
					bos.write("over".getBytes());
				}
				
				fis.close();
				
				FF.DeleteFile(fb.blockFileName);
				if (fb.zdp.get("over", 1) == 1)
					FileBlockManage.FileBufferMap.remove(guid);
				
		}catch(Exception e){
		}finally {
	
			// Closing the buffered stream also closes the gzip stream, which writes the trailer
			// the reader needs.
			bos.flush();bos.close();
		
		}
		
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {

		doGet(req, res);

	}
	
}
