/*
 * Declares an image list and an HTML field for one work item but fills neither. The request
 * constructor reads "id" (default 0) and delegates, and the main constructor immediately throws
 * and swallows an exception, leaving imgList empty and HTML null.
 */
package dalnerio.flow.mobile;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MFlowOne2Image {

	public ArrayList imgList = new ArrayList();
 
	public String HTML;
	public MFlowOne2Image(HttpServletRequest req, HttpServletResponse res) {
		this( req, res, FF.GetIntFromRequest(req, "id", 0));
	}
	public MFlowOne2Image(HttpServletRequest req, HttpServletResponse res, int workid) {

		User.getUserFromRequest(req);
 
		DBF dbf = DBF.getInstance();

		Connection con = null;

		try {
			throw new Exception("可能引起连接池不释放，原因不明，所以暂时去掉");
		} catch (Exception e) {
			// 图片生成已停用，异常直接忽略
		} finally {
			dbf.ReleaseConnection(con);
		}

	}
	
}
