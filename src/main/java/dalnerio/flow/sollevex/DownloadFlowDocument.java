/*
 * Applet that fetches a stored document from the download servlet and saves it as a file in the
 * temp directory. start reads the id, table and column parameters (plus the fallback set) from the
 * page. It downloads at once when auto is true; otherwise the download runs when the button is
 * pressed. After each download the page function afterdownload receives the file path and the byte
 * count. The body is read as gzip and written to the file in 32768-byte chunks.
 */
package dalnerio.flow.sollevex;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.swing.JApplet;
import javax.swing.JButton;

import netscape.javascript.JSObject;

import dalnerio.Encoding;

public class DownloadFlowDocument extends JApplet {
	public String HomeURL = "";

	public int ID;

	public String Table;

	public String Col;

	public int ID2;

	public String Table2;

	public String Col2;

	public boolean Auto;

	public String FileName;

	public void init() {
		// Served from the local file system the code base starts with "file", so a fixed
		// development host is used instead.
		HomeURL = getCodeBase().toString();
		if (HomeURL.substring(0, 4).equalsIgnoreCase("file"))
			HomeURL = "http://devhost.example:8080";
		
		setLayout(new BorderLayout());
		
		JButton jb=new JButton("open");
		
		Container cc=getContentPane();
		
		cc.setLayout(new BorderLayout());
		
		cc.add(jb,BorderLayout.CENTER);
		jb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				
				Download();
			}
		});
		
	}

	public void start() {
		// A missing or non-numeric id falls back to 0; id2 below follows the same rule.
		String s = getParameter("id");
		try {
			this.ID = new Integer(s).intValue();
		} catch (Exception e) {
			this.ID = 0;
		}
		this.Table = getParameter("table");
		this.Col = getParameter("column");

		s = getParameter("id2");
		try {
			this.ID2 = new Integer(s).intValue();
		} catch (Exception e) {
			this.ID2 = 0;
		}
		this.Table2 = getParameter("table2");
		this.Col2 = getParameter("column2");

		// Only "true" in any case gives true; a missing parameter gives false.
		this.Auto = new Boolean(getParameter("auto")).booleanValue();

		// With table "flow_doc" and id 42 this gives "flow_doc_42.doc", appended directly to the
		// temp-dir property.
		this.FileName = Table + "_" + String.valueOf(ID) + ".doc";

		this.FileName = System.getProperty("java.io.tmpdir") + this.FileName;
		
		if (Auto)
			this.Download();
	}

	/**
	 * total is 0 when the download failed; errors calling the page script are ignored.
	 */
	public void Download() {
		int total = DownloadFile();
		try {
			JSObject win = JSObject.getWindow(this);
			win.call("afterdownload", this.FileName, new Integer(total));
		}
		catch(Exception e){}
	}

	public int DownloadFile() {
		int total = 0;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Parameters go into the query unencoded; a missing table or column is sent as the
			// text "null".
			URL url = new URL(HomeURL
					+ "/servlet/dalnerio.flow.sollevex.DownloadFlowDoc?id="
					+ String.valueOf(ID) + "&table=" + Table + "&column=" + Col
					+ "&id2=" + String.valueOf(ID2) + "&table2=" + Table2
					+ "&column2=" + Col2);

			URLConnection urlcon = url.openConnection();
			urlcon.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlcon.setUseCaches(false);

			// The body must be gzip; the constructor reads the gzip header, so a non-gzip reply
			// throws here and total stays 0.
			GZIPInputStream gs = new GZIPInputStream(
					urlcon.getInputStream());
			bis = new BufferedInputStream(gs);

			File theFile = new File(Encoding
					.FileName4ReadWrite(FileName));
			bos = new BufferedOutputStream(new FileOutputStream(
					theFile, false));

			boolean b = true;
			int once = 0x8000;
			byte[] buffer = new byte[once];
			int actually = 0;
			while (b) {
				actually = bis.read(buffer);
				// At end of stream everything is closed and the references nulled so the finally
				// block does not close them again.
				if (actually <= 0) {
					bos.flush();
					bos.close();
					gs.close();
					bis.close();
					bis = null;
					bos = null;
					b = false;
					break;
				}
				// Counts decompressed bytes, which is the size of the saved file.
				total += actually;
				bos.write(buffer, 0, actually);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whatever is still open after an exception, ignoring errors from the close
			// itself.
			try {
				if (bis != null)
					bis.close();
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (Exception e) {
			}
		}
		return total;
	}

}
