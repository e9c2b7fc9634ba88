/*
 * Handles JSON-parameter string operations: unpacking a zip into a directory, attaching a stored
 * file to a bill or to a work item, downloading a URL to disk, and sending a QYWX message. Each
 * instance method parses its JSON text argument and calls a static worker in this class or another
 * module. unZipTo, downloadFile and the two attachment methods return an empty string on success
 * and a message otherwise. downloadFile relies on downLoadFromUrl, which reads the whole HTTP body
 * into memory through readInputStream before writing it to the file in one step.
 */
package dalnerio.flow.sollevex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import belnotor.QYWX;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.bill.rpc.UploadBillAttaichment;
import dalnerio.flow.jsprpc.SaveMyWork;
import dalnerio.util.FF;

@SuppressWarnings("serial")
public class CallByJS2 {
	public String unZipTo(String param) {
		JSONObject js = new JSONObject(param);
		String zipFile = js.getString("zipfile", "");
		String dir = js.getString("path", "");
		String filename = js.getString("file", "");
		try {
			try {
				// Errors from unzip are caught here and only printed, so the method still reaches
				// the empty-string return.
				unzip(zipFile, dir, filename);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Every file entry is written to the same path, outputDirectory/rename, after any existing
	 * file there is deleted. With several file entries, only the last entry's bytes remain.
	 * Directory entries become subdirectories.
	 */
	public static void unzip(String zipFileName, String outputDirectory, String rename) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(Encoding.FileName4ReadWrite(zipFileName)));
		ZipEntry z = in.getNextEntry();
		while (z != null) {
			System.out.println("unziping " + z.getName());
			File f = new File(outputDirectory);
			// mkdir creates only a single level and is repeated for each entry; an existing
			// directory is left as it is.
			f.mkdir();
			if (!z.isDirectory()) {
				FF.DeleteFile(outputDirectory + File.separator + rename);
				f = new File(Encoding.FileName4ReadWrite(outputDirectory + File.separator + rename));
				f.createNewFile();//创建新的文件名
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				int b;
				// Bytes are copied one at a time from the current entry; read returns -1 at the
				// end of that entry, not at the end of the archive.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				out.close();
			} else {
				String name = z.getName();
				// Drops the trailing "/" that marks a zip directory entry, so "img/" becomes
				// "img".
				name = name.substring(0, name.length() - 1);
				System.out.println("name " + name);
				f = new File(Encoding.FileName4ReadWrite(outputDirectory + File.separator + name));
				f.mkdir();
				System.out.println("mkdir " + outputDirectory + File.separator + name);
			}
			z = in.getNextEntry();
		}
		in.close();
	}

	public String addAttachmentToBill(String param) {
		JSONObject js = new JSONObject(param);
		int UserID = js.getInt("userid", 0);
		String filename = js.getString("file", "");
		// originName is the text after the last "/" or platform separator. For example,
		// "a/b/c.pdf" gives "c.pdf". A name with neither separator keeps the whole string, because
		// lastIndexOf returns -1 and -1+1 is 0.
		String originName = filename.substring(Math.max(filename.lastIndexOf("/"), filename.lastIndexOf(File.separator))+1);
		String billTableName = js.getString("table", "");
		String WorkGUID = js.getString("id", "");

		DBF dbf=DBF.getInstance();
		try {
			Connection con = dbf.getConnection();
			JSONObject ret = new JSONObject(UploadBillAttaichment.newAttachmentForBillToSave(UserID,filename,originName,con,
					billTableName,WorkGUID,false,false));
			// A reply without a success flag counts as success; only an explicit false returns the
			// helper's message.
			if(ret.getBoolean("success", true)) {
				return "";
			}
			else {
				return ret.getString("message");
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	public String addAttachmentToFlow(String param) {
		JSONObject js = new JSONObject(param);
		int UserID = js.getInt("userid", 0);
		String filename = js.getString("file", "");
		String originName = filename.substring(Math.max(filename.lastIndexOf("/"), filename.lastIndexOf(File.separator))+1);
		String WorkGUID = js.getString("id", "");

		DBF dbf=DBF.getInstance();
		try {
			Connection con = dbf.getConnection();
			// The work id is looked up by GUID. Single quotes are doubled so the GUID stays inside
			// the SQL string literal.
			int workid = FF.GetIntFromSQL(con, "select id from oa_mywork where guid='"+WorkGUID.replace("'", "''")+"'");
			JSONObject ret = new JSONObject(SaveMyWork.newAttachmentForWorkToSave(UserID,filename,originName,con,workid,
					WorkGUID,false,false,""));
			if(ret.getBoolean("success", true)) {
				return "";
			}
			else {
				return ret.getString("message");
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}


	public String downloadFile(String param) {
		JSONObject js = new JSONObject(param);
		String url = js.getString("url", "");
		String path = js.getString("path", "");
		// The target directory tree is created before the download, so downLoadFromUrl writes to
		// path/file inside an existing directory.
		FF.MkDirs(path);
		String filename = js.getString("file", "");
		try {
			downLoadFromUrl(url, filename, path);
		}catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

    public String sendQYWX(String param)
    {
    	JSONObject js=new JSONObject(param);
    	int userid=js.getInt("userid", 0);
    	String info=js.getString("info", "");
    	// userid defaults to 0 and info to an empty string. QYWX.sendMessage's result is returned
    	// as it is.
    	return QYWX.sendMessage(userid, info);
    }

    public static void downLoadFromUrl(String urlStr, String fileName, String savePath) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        //设置超时间为3秒
        conn.setConnectTimeout(3 * 1000);
        //防止屏蔽程序抓取而返回403错误
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        //得到输入流
        InputStream inputStream = conn.getInputStream();
        //获取字节数组
        byte[] getData = readInputStream(inputStream);
        //文件保存位置
        File saveDir = new File(savePath);
        // mkdir creates only the last directory level; downloadFile has already called FF.MkDirs
        // for deeper paths.
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        // The file name is joined to the directory path with the platform separator, and any
        // existing file is overwritten.
        File file = new File(saveDir + File.separator + fileName);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(getData);
        if (fos != null) {
            fos.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        System.out.println("info:" + url + " download success");
    }


    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each read adds at most 1024 bytes to the buffer, so a 2500-byte body needs at least
        // three reads before read returns -1.
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }
}
