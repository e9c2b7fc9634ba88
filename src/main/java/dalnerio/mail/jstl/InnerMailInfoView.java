package dalnerio.mail.jstl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * One inner mail the user of the request received (request parameter receivedmailid, the id in
 * oa_mail_receive). Info holds the columns of the mail (oa_mail_send: emltitle, emlbody, userid
 * the sender, ...) and mailguid, its guid; it stays empty when the mail is not the user's.
 */
public class InnerMailInfoView {

	public HashMap Info = new HashMap();

	public InnerMailInfoView(HttpServletRequest request) {
		User user = User.getUserFromRequest(request);
		int receivedMailId = FF.GetIntFromRequest(request, "receivedmailid", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			PreparedStatement ps = con.prepareStatement("select oa_mail_send.* from oa_mail_send, oa_mail_receive "
					+ " where oa_mail_send.id = oa_mail_receive.mailid and oa_mail_receive.id=? and oa_mail_receive.userid=?");
			try {
				ps.setInt(1, receivedMailId);
				ps.setInt(2, user.getId());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object v = rs.getObject(i);
						if (v instanceof java.sql.Clob)
							v = rs.getString(i);
						Info.put(md.getColumnLabel(i).toLowerCase(), v == null ? "" : v);
					}
					Info.put("mailguid", Info.get("guid"));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			FF.log(e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
