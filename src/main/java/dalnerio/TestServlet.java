/*
 * Answers every GET with a fixed short UTF-8 text, so a request shows whether the servlet
 * responds.
 */
package dalnerio;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.util.FF;

public class TestServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";
	protected void doGet(HttpServletRequest req,HttpServletResponse response)throws ServletException, IOException {
		
		response.setContentType(CONTENT_TYPE);
		FF.setResponseContentType(response) ;
		PrintWriter out = response.getWriter();
		
		out.write("测试成功。") ;
        out.flush();
        out.close();
	}
}
