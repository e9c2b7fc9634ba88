/*
 * Reads the whole request body as UTF-8 and runs the flow task whose code is held in the session
 * attribute "rowdata_code", passing the body under the key "rawdata". GET and POST both go through
 * doGetOrPost, which prints the task's result, or the exception message if anything throws.
 */
package dalnerio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.flow.engine.FlowEngine;

/**
 * 获取原始报文，交给会话中指定的任务执行
 */
public class rawdata_runtask extends HttpServlet {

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
		PrintWriter writer = response.getWriter();
		Object t;
		try {
			// If the session attribute is missing, toString throws and the catch prints the
			// exception's message, or an empty string when it has none.
			String taskCode = request.getSession().getAttribute("rowdata_code").toString();
			InputStream in = request.getInputStream();
			String raw_data = "";
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			// The body is copied in 4 KB chunks until read returns -1, so it is decoded only after
			// it has been read completely.
			while ((len = in.read(b)) != -1) {
				bao.write(b, 0, len);
			}
			bao.flush();
			bao.close();
			in.close();

			raw_data = bao.toString("UTF-8");
			JSONObject queryParam = new JSONObject();
			queryParam.put("rawdata", raw_data);
			t = FlowEngine.runTask(taskCode, queryParam, request);
		} catch (Exception e) {
			e.printStackTrace();
			t = e.getMessage();
		}
		if (t == null) {
			t = "";
		}
		writer.print(t);
	}
}
