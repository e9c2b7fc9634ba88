/*
 * Stand-in for com.norvelia.httpupload4j.SmartUpload, a renamed copy of a third-party upload
 * library (not served; the project tree has only its SmartUploadException). upload(request) reads
 * a multipart request with the served commons-fileupload; getFiles() then gives the files sent,
 * getRequest() the form fields, getHttpRequest() the servlet request itself.
 */
package com.norvelia.httpupload4j;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {

	private HttpServletRequest httpRequest;
	private final Files files = new Files();
	private final Request request = new Request();

	public SmartUpload() {
	}

	/** Reads the request's form fields and files (field values and names as the request's encoding, UTF-8 if it has none). */
	public void upload(HttpServletRequest req) throws SmartUploadException {
		httpRequest = req;
		String enc = req.getCharacterEncoding() == null ? "UTF-8" : req.getCharacterEncoding();
		if (!ServletFileUpload.isMultipartContent(req))
			throw new SmartUploadException("not a multipart/form-data request");
		ServletFileUpload up = new ServletFileUpload(new DiskFileItemFactory());
		up.setHeaderEncoding(enc);
		try {
			List<FileItem> items = up.parseRequest(req);
			for (FileItem it : items) {
				if (it.isFormField())
					request.add(it.getFieldName(), it.getString(enc));
				else
					files.add(new File(it));
			}
		} catch (Exception e) {
			throw new SmartUploadException(e.getMessage());
		}
	}

	public Files getFiles() {
		return files;
	}

	public Request getRequest() {
		return request;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}
}
