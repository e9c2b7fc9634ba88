package dalnerio.mail.jstl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The part of the organisation a user may see when picking users and groups. A user who manages
 * a group (news_user.grouproot &gt; 0) and is not an administrator (role_ 1) sees that group and
 * what is under it only; anybody else sees everything.
 */
public class UserHelp {

	/** The id of the group the user is limited to, 0 when not limited. */
	public static int getGroupRootIdOfUser(Connection con, int userid) {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("select grouproot, role_ from news_user where id=?");
			ps.setInt(1, userid);
			ResultSet rs = ps.executeQuery();
			int root = 0;
			if (rs.next() && rs.getInt(2) != 1)
				root = rs.getInt(1);
			rs.close();
			return root > 0 ? root : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * "_" followed by the id of the group the user is limited to; only "_" when not limited.
	 */
	public static String getGroupRootOfUser(Connection con, int userid) {
		int root = getGroupRootIdOfUser(con, userid);
		return root > 0 ? "_" + root : "_";
	}

	/**
	 * A condition on news_user keeping the users of the group the user is limited to and of its
	 * sub-groups (oa_group_user); "" when not limited.
	 */
	public static String getGroupLimitWhere(Connection con, int userid) {
		int root = getGroupRootIdOfUser(con, userid);
		if (root <= 0)
			return "";
		return " news_user.id in ( select userid from oa_group_user where isgroup=0 and groupid=" + root + " ) ";
	}
}
