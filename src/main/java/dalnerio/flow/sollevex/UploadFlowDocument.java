/*
 * A browser applet shows a single save button that uploads a local document file to the
 * UploadFlowDoc servlet. init fixes the server base URL, and start reads the id, table and column
 * applet parameters to build the temp-file path. A button click calls the page's beforeupload
 * JavaScript, streams the file gzip-compressed to the servlet, reads back the gzip-compressed
 * serialized RPCParameter, and passes Success and ErrorText to the page's afterupload function.
 */
package dalnerio.flow.sollevex;

import sollevex.RPCParameter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JApplet;
import javax.swing.JButton;

import netscape.javascript.JSObject;

import dalnerio.util.FF;

/**
 * <p>Title: 简单客户端上传</p>
 */

public class UploadFlowDocument extends JApplet {
	public String HomeURL = "";
	public int ID;
	public String Table;
	public String Col;
	public String FileName;

	@Override
	public void init() {
		HomeURL = this.getCodeBase().toString(); 
		// When the applet is loaded from a file: URL there is no server code base, so requests go
		// to a fixed server address instead.
		if (HomeURL.substring(0, 4).equalsIgnoreCase("file"))
			HomeURL = "http://devhost.example:8080";
		setLayout(new BorderLayout()); 
		JButton jb = new JButton("保  存");
		jb.setFont(new Font("宋体", 0, 12));
		Container cc = this.getContentPane();
		cc.setLayout(new BorderLayout());
		cc.add(jb, BorderLayout.CENTER);
		jb.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Upload();
			}
		});
	}

	@Override
	public void start() {
		String s=this.getParameter("id"); 
		// A missing or empty id becomes "0", and a non-numeric id also falls back to 0 in the
		// catch block.
		if(s==null||s.equals("")) s="0";
		try{
		ID = new Integer(s); 
		}catch(Exception e){
			ID=0;
		}
		Table = this.getParameter("table");
		Col = this.getParameter("column"); 
		// The file name comes from the table and id, for example table "docs" and id 42 give
		// "docs_42.doc". It is appended directly to java.io.tmpdir.
		FileName=Table+"_"+String.valueOf(ID)+".doc";
		FileName=System.getProperty("java.io.tmpdir")+FileName;
	}

	//点击保存按钮的响应函数
	public void Upload() {
		try {
			JSObject win = JSObject.getWindow(this);
			// Failures in the page callbacks are only logged, so the upload still runs and its
			// result is still reported.
			win.call("beforeupload", "");
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
		RPCParameter ret = this.UploadFile();
		try {
			JSObject win = JSObject.getWindow(this);
			win.call("afterupload", ret.Success,ret.ErrorText);
		} catch (Exception e) {
			FF.log(e.getMessage());
		}
	}
	
	//实施保存
	public RPCParameter UploadFile() { 
		RPCParameter ret = new RPCParameter();
		try { 
			URL url = new URL(HomeURL
					+ "/servlet/dalnerio.flow.sollevex.UploadFlowDoc?id="
					+ String.valueOf(this.ID) + "&table=" + this.Table
					+ "&column=" + this.Col);
			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlcon.setDoOutput(true);
			urlcon.setUseCaches(false);
			// The file is sent gzip-compressed in 32 KB chunks, with table and column placed in
			// the query string as plain text.
			GZIPOutputStream gos = new GZIPOutputStream(urlcon
					.getOutputStream());
			BufferedOutputStream bos = new BufferedOutputStream(gos);

			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(FileName));
			int once = 1024 * 32;
			byte[] buffer = new byte[once];
			int actually = 0;
			while ((actually = bis.read(buffer)) > 0) { 
				bos.write(buffer, 0, actually);
			}
			bis.close();
			bos.flush();
			// Closing the output stream finishes the gzip data and the request body. This must
			// happen before getInputStream, or the response cannot be read.
			bos.close(); 
			//返回响应
			GZIPInputStream gs=new GZIPInputStream(urlcon.getInputStream()); 
			ObjectInputStream p = new ObjectInputStream(new BufferedInputStream(gs));
			ret= (RPCParameter)p.readObject();
			p.close(); 
			
		} catch (Exception e) {
			// On any I/O or deserialization error the fresh RPCParameter is returned with Success
			// false and the exception message.
			ret.Success=false;
			ret.ErrorText=e.getMessage();
		}
		return ret;
	}
}
