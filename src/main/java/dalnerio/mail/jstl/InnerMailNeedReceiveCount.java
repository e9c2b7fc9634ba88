package dalnerio.mail.jstl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import dalnerio.DBF;

/**
 * How many inner mails wait for a user: delivered to the inbox (oa_mail_receive) and not yet
 * received, i.e. the inbox has not been opened since they came.
 */
public class InnerMailNeedReceiveCount {

	public static int getMailCount(int userid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			PreparedStatement ps = con.prepareStatement(
					"select count(*) from oa_mail_receive where userid=? and hadreceive=0 and deleteflag=0");
			try {
				ps.setInt(1, userid);
				ResultSet rs = ps.executeQuery();
				int n = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				return n;
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			return 0;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
