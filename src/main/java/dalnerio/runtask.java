/*
 * Runs a flow task and writes its result as text, with CORS headers that allow any origin.
 * runTaskWithURLParameter has two input modes. A POST with rawdata unset or "true" sends the raw
 * body and all headers to FlowEngine.runTask. Otherwise the query string, multipart form fields
 * and request parameters are merged into one JSON object, and the task name comes from "task" or
 * from "taskid".
 */
package dalnerio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

import dalnerio.flow.engine.FlowEngine;
import dalnerio.util.FF;

/**
 * 将获取到的所有参数包装成JSON，并直接运行，返回执行的结果
 */
public class runtask extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGetOrPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGetOrPost(request, response);
	}

	/** 执行命令，并输出执行结果 */
	public static void doGetOrPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The character encoding must be set before any parameter is read, or parameters are
		// decoded with the container's default.
		request.setCharacterEncoding("UTF-8");
		// 允许跨域
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "*");
		response.setHeader("Access-Control-Max-Age", "36000");
		response.setHeader("Access-Control-Allow-Headers", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");

		FF.setResponseContentType(response);
		PrintWriter writer = response.getWriter();
		writer.write(runTaskWithURLParameter(request, response));
	}

	/**
	 * 从获得task，从url中获得参数，并直接运行
	 */
	public static String runTaskWithURLParameter(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Object t = "";
		Enumeration hn = request.getHeaderNames();
		JSONObject header = new JSONObject();
		String taskInHead = "";
		// Every header is copied into the JSON. A header named exactly "task" (compared with
		// equals) is kept as the fallback task name for raw mode.
		while (hn.hasMoreElements()) {
			String head = hn.nextElement().toString();
			String v = request.getHeader(head);
			FF.log("head:" + head + " =" + v);
			if (head.equals("task")) {
				taskInHead = v;
			}
			header.put(head, v);
		}

		// Because the default is "true", every POST is handled in raw mode unless rawdata has some
		// other value. GET always uses parameter mode.
		String rawdata = FF.GetStringFromRequest(request, "rawdata", "true");
		if (rawdata.equals("true") && request.getMethod().equalsIgnoreCase("POST")) {
			InputStream in = request.getInputStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			while (true) {
				int len = in.read(b);
				if (len == -1) {
					break;
				}
				bao.write(b, 0, len);
			}
			bao.flush();
			bao.close();
			in.close();
			String html = bao.toString("UTF-8");
			FF.log(html);

			// A "task" request parameter takes priority over the "task" header.
			String task = FF.GetStringFromRequest(request, "task", taskInHead);
			JSONObject queryParam = new JSONObject();
			queryParam.put("rawdata", html);
			queryParam.put("header", header);
			try {
				t = FlowEngine.runTask(task, queryParam, request);
			} catch (Exception e) {
				e.printStackTrace();
				t = e.getMessage();
			}
			if (t == null) {
				t = "";
			}
			return t.toString();
		}
		User user = User.getUserFromRequest(request);
		JSONObject queryParam = new JSONObject(FF.QueryString2JSON(request));
		Map<String, String[]> params = request.getParameterMap();

		String contentType = request.getHeader("content-type");
		if (contentType == null) {
			contentType = "";
		}
		// Only multipart form fields are added, and file items are ignored. A parse failure is
		// swallowed, so the request continues with the other parameters.
		if (contentType.indexOf("multipart/form-data") >= 0) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				List items = upload.parseRequest(request);
				Map<String, String> m = new HashMap<String, String>();
				for (Object object : items) {
					if (object instanceof FileItem) {
						FileItem fileItem = (FileItem) object;
						if (fileItem.isFormField()) {
							String key = fileItem.getFieldName();
							String value = fileItem.getString("utf-8");
							FF.log(key + " = " + value);
							queryParam.put(key, value);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// The parameter map is applied last, so it overrides keys of the same name from the query
		// string or the form fields. A key with several values keeps only its last value.
		for (String key : params.keySet()) {
			String[] values = params.get(key);
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				FF.log(key + " = " + value);
				queryParam.put(key, value);
			}
		}
		String task = queryParam.getString("task", "");

		// taskid is used only for a user whose id is non-negative and only when task is empty. For
		// example, taskid=15 becomes the task "id=15".
		if (user.getId() >= 0) {
			int taskID = queryParam.getInt("taskid", 0);
			if (task.equals("") && taskID > 0) {
				task = "id=" + taskID;
			}
		}
		try {
			t = FlowEngine.runTask(task, queryParam, request);
		} catch (Exception e) {
			e.printStackTrace();
			t = e.getMessage();
		}
		System.out.println(t);
		// A null result or a null exception message is returned as an empty string.
		if (t == null) {
			t = "";
		}
		return t.toString();
	}
}
