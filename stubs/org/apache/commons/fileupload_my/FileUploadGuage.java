/*
 * Stand-in for org.apache.commons.fileupload_my.FileUploadGuage of the project's modified
 * commons-fileupload (not served): the progress of one multipart upload, kept in the session as
 * "guage" for the page that polls it. It is a ProgressListener of the served commons-fileupload,
 * so an upload object it is handed to (setProgressListener) keeps it up to date while it reads the
 * request.
 */
package org.apache.commons.fileupload_my;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.ProgressListener;

public class FileUploadGuage implements ProgressListener, Serializable {

	private static final long serialVersionUID = 1L;

	private volatile long hadread = 0;
	private volatile long total = -1;
	private volatile int items = 0;

	public FileUploadGuage() {
	}

	/** The guage of the upload running in this request's session; a new, empty one if none runs. */
	public static FileUploadGuage getGuage(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		Object o = session == null ? null : session.getAttribute("guage");
		return o instanceof FileUploadGuage ? (FileUploadGuage) o : new FileUploadGuage();
	}

	public void update(long bytesRead, long contentLength, int item) {
		hadread = bytesRead;
		total = contentLength;
		items = item;
	}

	/** Bytes read so far. */
	public long getHadread() {
		return hadread;
	}

	/** Bytes the request holds, -1 while unknown. */
	public long getTotal() {
		return total;
	}

	/** 0 to 100. */
	public int getPercent() {
		long t = total;
		if (t <= 0)
			return 0;
		return (int) Math.min(100, hadread * 100 / t);
	}

	/** A line for the page: how much of how much has been read. */
	public String getTip() {
		long t = total;
		if (t <= 0 && hadread == 0)
			return "";
		return "已上传 " + kb(hadread) + (t > 0 ? " / " + kb(t) + " (" + getPercent() + "%)" : "")
				+ (items > 0 ? "，第 " + items + " 项" : "");
	}

	private static String kb(long bytes) {
		return (bytes + 1023) / 1024 + "KB";
	}
}
