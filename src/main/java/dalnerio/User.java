/*
 * Keeps a process-wide, in-memory copy of every news_user row and of each user's role ids in
 * static volatile maps, and wraps the user stored in the HTTP session. RefreshUserInfo fills new
 * local maps from the database and then assigns them to the static fields together. The
 * delayRefreshUserInfo overloads run that rebuild at once when the delay is 0, or schedule it on
 * one shared Timer otherwise, and most static lookups force an immediate rebuild while the cache
 * is still null. getUserFromRequest resolves the session user from a
 * dalnerio_userid/dalnerio_token pair, from container single sign-on or from a particular host,
 * and otherwise falls back to a guest with id -9999. The remaining methods run SQL for
 * departments, leaders, workmates, today's work state and desktop settings, build HTML select
 * lists, and check permissions by passing getRoleList results to RBAC_cache.
 */
package dalnerio;

import IM.server.PushServer;
import IM.server.Server;
import IM.util.ZDataParser;

import System.WiseScript;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.RBAC.RBAC_cache;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.mail.jstl.SystemFavoriteRBAC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.mail.rpc.Admin_System_User;
import dalnerio.util.FF;
import dalnerio.workday.jstl.AttendanceReport;

/**
 * 系统用户，对用户信息的封装。
 */
public class User
{
	/**
	 * Host name of this machine, looked up once by getUserFromRequest and kept for the life of the
	 * process; it becomes "" when the lookup throws.
	 */
	private static String localHost = null;
	/**
	 * Id given to guest users; several methods below also compare against the literal -9999, so
	 * changing it here alone would split the two.
	 */
	public static final int UnloginUserID = -9999;
	public static String TIP_CANTUSEOA = "报歉，系统未对您开放。";
	public static String TIP_NORIGHT = "抱歉，你无此权限。";
	public static String TIP_LOGINTIMEOUT = "请注意您可能没有登录，或者登录已超时，请重新登录。";
	/**
	 * Identity fields are fixed by the constructor; only Unit can change later, through setUnit.
	 */
	private final int ID;
	private int Unit;
	private final int Role;
	private final String Name;
	private final String ShowName;
	/**
	 * 0 means "not resolved yet"; getCurrentGroupId(Connection) fills it on first use and then
	 * keeps it for this User object.
	 */
	private int currentGroupId = 0;
	/**
	 * When set, this value replaces the cached wx_openid in getOpenID; setting it back to null
	 * restores the cached value.
	 */
	private String openID;
	private final String RootName;
	private final String LocalPath;
	private boolean canViewAllSubject = false;
	private String MailAccounts;
	private boolean canUseOA = true;
	/**
	 * Static, so the entry for a user id outlives any one User object; keyed by Integer user id.
	 */
	private static HashMap lastUploadFileNameMap = new HashMap();

	/**
	 * One Hashtable per news_user row, with lowercased column names and null values replaced by
	 * "". It stays null until the first refresh, and the lookups below treat null as "cache not
	 * loaded".
	 */
	public static volatile Vector userInfo = null;
	/**
	 * These index maps all point at the same row Hashtables as userInfo, so an in-place change
	 * made through setUserInfo shows up in every map. When two rows share a key, the later row
	 * overwrites the earlier one.
	 */
	public static volatile Hashtable userNameMap2Info = null;
	public static volatile Hashtable userIdMap2Info = null;
	public static volatile Hashtable userSSONameMap2Info = null;
	public static volatile Hashtable userWXOpenIDMap2Info = null;
	public static volatile Hashtable userQYWXIDMap2Info = null;
	public static volatile Hashtable userUsbkeyMap2Info = null;

	/**
	 * Maps an Integer user id to an ArrayList of Integer role ids taken from oa_user_role.
	 */
	public static volatile Hashtable userIdMapRole = null;
	/**
	 * True while RefreshUserInfo is rebuilding; a second caller waits on it instead of starting
	 * another rebuild.
	 */
	public static volatile boolean refreshIng = false;

	public static HashMap DATA = new HashMap();

	/**
	 * Optional filter: when it is non-empty, the instance getRoleList returns only the roles also
	 * listed here.
	 */
	public ArrayList limitRoleIDList = new ArrayList();
	/**
	 * Replaced on every delayed refresh, which cancels any refresh still pending. Calls at t=0s
	 * and t=1s with a 2-second delay therefore give a single rebuild, at t=3s.
	 */
	private static Timer timer = new Timer();
	/**
	 * Delay in seconds used by the overloads that take no delay.
	 */
	public static int DELAY_SECOND_REFRESHUSER = 2;

	public static void delayRefreshUserInfo()
	{
		// Uses the default delay and does not rebuild the flat user/group info.
		User.delayRefreshUserInfo(DELAY_SECOND_REFRESHUSER);
	}

	/**
	 * Same default delay; the flag is passed on so the scheduled run also calls
	 * UserAndGroupCache.rebuildUserGroupFlatInfo.
	 */
	public static void delayRefreshUserInfo(boolean needRebuildFlatGroupUserInfo)
	{
		User.delayRefreshUserInfo(DELAY_SECOND_REFRESHUSER, needRebuildFlatGroupUserInfo);
	}

	public static void delayRefreshUserInfo(int delay)
	{
		delayRefreshUserInfo(delay, false);
	}

	public static void realDoRefreshUserInfo(boolean groupuserNeedRefresh)
	{
		// Takes a pooled connection, reloads the caches, then clears the system favorites and, if
		// asked, rebuilds the flat user/group info. Any exception is discarded here, and
		// ReleaseConnection in finally is reached even if getConnection threw and con is still
		// null.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			RefreshUserInfo(con);
			// Runs only after RefreshUserInfo has returned, so it sees the newly published maps.
			SystemFavoriteRBAC.clearAllSysFavoriteForUser();
			if (groupuserNeedRefresh)
			{
				UserAndGroupCache.rebuildUserGroupFlatInfo(con, 1);
			}
		} catch (Exception ex)
		{
			
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public static void delayRefreshUserInfo(int delay, boolean needRebuildFlatGroupUserInfo)
	{
		// A delay of 0 runs the rebuild synchronously on the calling thread, which is how the
		// lookups below fill an empty cache before they read it. It then calls FF.runService with
		// the same query suffix the timed path uses.
		if (delay == 0)
		{
			realDoRefreshUserInfo(needRebuildFlatGroupUserInfo);
			FF.runService("service_RefreshUserInfo.jsp" + (needRebuildFlatGroupUserInfo ? "?groupuser=1" : ""));
			return;
		}
		FF.log("人员信息将在" + new java.util.Date() + "后" + delay + "秒后开始重新缓存");
		// A cancelled java.util.Timer accepts no new tasks, so a fresh Timer must be made after
		// cancel; cancelling drops any refresh that was still waiting.
		timer.cancel();
		timer = new Timer();
		// Copied to a final local so the anonymous TimerTask can capture it.
		final boolean fb = needRebuildFlatGroupUserInfo;
		// The delay is given in seconds and converted to milliseconds, so a delay of 2 schedules
		// the task 2000 ms from now.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				realDoRefreshUserInfo(fb);
				FF.runService("service_RefreshUserInfo.jsp"
						+ (fb ? "?groupuser=1" : ""));
			}
		} , delay * 1000);
	}

	public static void RefreshUserInfo(Connection con)
	{
		// If another thread is already rebuilding, poll once a second until it finishes, then
		// return without rebuilding and rely on that thread's result.
		if (refreshIng)
		{
			while (refreshIng)
			{
				FF.log("已经在缓存用户信息，等待它完成。");
				try
				{
					Thread.sleep(1000);
				} catch (Exception ex1)
				{
				}
			}
			return;
		}
		// The new data is built in locals so readers keep using the old, complete maps until the
		// swap below.
		Vector l_userInfo = new Vector();
		Hashtable l_userNameMap2Info = new Hashtable();
		Hashtable l_userIdMap2Info = new Hashtable();
		Hashtable l_userSSONameMap2Info = new Hashtable();
		Hashtable l_userWXOpenIDMap2Info = new Hashtable();
		Hashtable l_userQYWXIDMap2Info = new Hashtable();
		Hashtable l_userUsbkeyMap2Info = new Hashtable();
		Hashtable l_userIdMapRole = new Hashtable();
		try
		{
			refreshIng = true;
			int i;
			String name;
			String ssoname;
			String wx_openid;
			String wx_id;
			String usbkey;
			// Before loading, delete group-master, group-member and friend rows whose user id no
			// longer exists in news_user.
			FF.SafeExecute(con,"delete from oa_group_master where not exists ( select id from news_user where id=oa_group_master.user_id)");
			FF.SafeExecute(con,"delete from oa_group_user where not exists ( select id from news_user where id=oa_group_user.userid)");
			FF.SafeExecute(con,"delete from oa_myfriend where not exists ( select id from news_user where id=oa_myfriend.user_id)");
			FF.SafeExecute(con,"delete from oa_myfriend2 where not exists ( select id from news_user where id=oa_myfriend2.user_id)");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, 	
					"select  *  from news_user ");
			ds.retrieve();
			l_userInfo.clear();
			Hashtable rowData = null;
			FF.log("缓存用户信息：" + ds.getRowCount() + "位用户。");
			for (i = 0; i < ds.getRowCount(); i++)
			{
				rowData = new Hashtable();
				l_userInfo.add(rowData);
				// Every column is copied under its lowercased name, and a null value is stored as
				// "", so getUserInfo returns "" rather than null for a column that exists.
				for (int j = 0; j < ds.getColumnCount(); j++)
				{
					Object v = ds.getValue(i, j);
					if (v == null)
					{
						v = "";
					}
					rowData.put(ds.getColumnName(j).toLowerCase(), v);
				}
				int id = ds.getInt(i, "id");
				name = ds.getString(i, "name");
				ssoname = ds.getString(i, "ssoname");
				wx_openid = ds.getString(i, "wx_openid");
				wx_id = ds.getString(i, "wx_id");
				usbkey = ds.getString(i, "usbkey");
				
				// Name, ssoname and usbkey are indexed even when they are empty, so blank values
				// all share the key "" and the last such row wins. The two WeChat ids are indexed
				// only when non-empty.
				l_userNameMap2Info.put(name, rowData);
				l_userIdMap2Info.put(new Integer(id), rowData);
				l_userSSONameMap2Info.put(ssoname, rowData);
				if (!wx_openid.equals(""))
				{
					l_userWXOpenIDMap2Info.put(wx_openid, rowData);
				}
				if (!wx_id.equals(""))
				{
					l_userQYWXIDMap2Info.put(wx_id, rowData);
				}
				l_userUsbkeyMap2Info.put(usbkey, rowData);
			}
			FF.log("缓存角色信息");

			// The same DataStore is reused with a new select for the role table; the rows come
			// ordered by userid.
			ds.setSelect("select  *  from oa_user_role order by userid ");
			ds.retrieve();
			for (i = 0; i < ds.getRowCount(); i++)
			{
				Integer userid = new Integer(ds.getInt(i, "userid"));
				ArrayList list;
				// Groups role ids per user: rows (5,2) and (5,7) give 5 -> [2, 7].
				if (l_userIdMapRole.containsKey(userid))
				{
					list = (ArrayList) l_userIdMapRole.get(userid);
				} else
				{
					list = new ArrayList();
					l_userIdMapRole.put(userid, list);
				}
				list.add(new Integer(ds.getInt(i, "roleid")));
			}
		} catch (Exception e)
		{
			FF.log("在缓存用户信息时发生意外");
			FF.log(e.getMessage());
		}
	
		// Each static field is a separate volatile write; a reader running between these
		// assignments can see new maps next to old ones.
		userInfo = l_userInfo;
		userNameMap2Info = l_userNameMap2Info;
		userIdMap2Info = l_userIdMap2Info;
		userSSONameMap2Info = l_userSSONameMap2Info;
		userWXOpenIDMap2Info = l_userWXOpenIDMap2Info;
		userQYWXIDMap2Info = l_userQYWXIDMap2Info;
		userUsbkeyMap2Info = l_userUsbkeyMap2Info;
		userIdMapRole = l_userIdMapRole;

		FF.log("缓存用户信息完成");
		// Cleared only after the swap, so threads waiting in the loop above return once the new
		// maps are in place.
		refreshIng = false;
	}
	public static void setUserInfo(int userid, String col, int value)
	{
		// Changes only the in-memory row, which every index map shares. An unknown user id is
		// ignored. The column name is not lowercased here, so it must be given in lowercase for
		// getUserInfo to read it back.
		Hashtable data = (Hashtable) userIdMap2Info.get(new Integer(userid));
		if (data == null)
		{
			return;
		}
		data.put(col, new Integer(value));
	}
	public static void setUserInfo(int userid, String col, Object value)
	{
		// Object variant of the method above, with the same lookup, the same silent return for
		// unknown ids and the same case rule for col.
		Hashtable data = (Hashtable) userIdMap2Info.get(new Integer(userid));
		if (data == null)
		{
			return;
		}
		data.put(col, value);
	}
	/**
	 * 当userInfo==null时，强制先刷新用户。
	 */
	public static String getUserInfo(int userid, String col)
	{
		// If nothing is cached yet, rebuilds synchronously first. The column name is lowercased,
		// and "" is returned for an unknown user, a missing column or a null value.
		if (userInfo == null)
		{
			delayRefreshUserInfo(0); 
		}
		col = col.toLowerCase();
		Hashtable data = (Hashtable) userIdMap2Info.get(new Integer(userid));
		if (data == null)
		{
			return "";
		}
		if (data.containsKey(col))
		{
			Object v = data.get(col);
			if (v == null)
			{
				return "";
			} else
			{
				return v.toString();
			}
		} else
		{
			return "";
		}
	}

	public static Hashtable getUserInfoMap(String username)
	{
		// Tries the cached keys in a fixed order: login name, ssoname, usbkey, WeChat openid, then
		// the wx_id map. The first hit wins and null comes back when none matches, so a value that
		// is one user's name and another user's ssoname resolves to the first user.
		if (userInfo == null)
		{
			delayRefreshUserInfo(0);
		}
		if (userNameMap2Info == null)
		{
			int i = 1;
		}
		Hashtable data = (Hashtable) userNameMap2Info.get(username);
		if (data == null)
		{
			data = (Hashtable) userSSONameMap2Info.get(username);
		}
		if (data == null)
		{
			data = (Hashtable) userUsbkeyMap2Info.get(username);
		}
		if (data == null)
		{
			data = (Hashtable) userWXOpenIDMap2Info.get(username);
		}
		if (data == null)
		{
			data = (Hashtable) userQYWXIDMap2Info.get(username);
		}
		return data;
	}
	
	public static String getUserInfo(String username, String col)
	{
		// Same lookup order as getUserInfoMap except that the wx_id map is not tried; it returns
		// "" in the same cases as getUserInfo(int, String).
		if (userInfo == null)
		{
			delayRefreshUserInfo(0);
		}
		col = col.toLowerCase();
		if (userNameMap2Info == null)
		{
			int i = 1;
		}

		Hashtable data = (Hashtable) userNameMap2Info.get(username);
		if (data == null)
		{
			data = (Hashtable) userSSONameMap2Info.get(username);
		}
		if (data == null)
		{
			data = (Hashtable) userUsbkeyMap2Info.get(username);
		}
		if (data == null)
		{
			data = (Hashtable) userWXOpenIDMap2Info.get(username);
		}
		if (data == null)
		{
			return "";
		}

		if (data.containsKey(col))
		{
			Object v = data.get(col);
			if (v == null)
			{
				return "";
			} else
			{
				return v.toString();
			}
		} else
		{
			return "";
		}
	}

	public ZDataParser property = new ZDataParser();
	public User(int id, int unit, String name, String showname, int role,
			String root, String localPath, int allsubject, String mail,
			boolean oa)
	{
		// Only allsubject == 1 grants viewing of all subjects; every other value leaves it false.
		this.ID = id;
		this.Name = name;
		this.ShowName = showname;
		this.Role = role;
		this.Unit = unit;
		this.RootName = root;
		this.LocalPath = localPath;
		this.canViewAllSubject = allsubject == 1;
		this.MailAccounts = mail;
		this.canUseOA = oa;
	}

	public ArrayList getRoleList()
	{
		// Loads the cache if needed and treats a user with no roles as an empty list. With
		// limitRoleIDList empty, the cached list itself is returned; otherwise a copy is filtered,
		// so roles [2, 7, 9] with limit [7] give [7].
		if (userIdMapRole == null)
		{
			rightCheckLog("需要刷新用户信息");
			delayRefreshUserInfo(0);
		}
		ArrayList roleList = (ArrayList) userIdMapRole.get(new Integer(ID));

		if (roleList == null)
		{
			roleList = new ArrayList();
		}
		if (limitRoleIDList.size() == 0)
		{
			return roleList;
		}

		ArrayList list = new ArrayList();
		list.addAll(roleList);
		list.retainAll(limitRoleIDList);

		return list;

	}

	public static ArrayList getRoleList(int userid)
	{
		// Unfiltered static form: it ignores any limitRoleIDList and returns the cached list, or a
		// new empty list.
		if (userIdMapRole == null)
		{
			rightCheckLog("需要刷新用户信息");
			delayRefreshUserInfo(0);
		}
		ArrayList roleList = (ArrayList) userIdMapRole.get(new Integer(userid));
		if (roleList == null)
		{
			roleList = new ArrayList();
		}
		return roleList;
	}

	public boolean getCanUseOA()
	{
		return canUseOA;
	}

	public boolean canManageUnit()
	{
		// True only when the cached unitmanage column converts to 1 through FF.String2Int.
		if (FF.String2Int(getUserInfo(ID, "unitmanage")) == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public int getId()
	{
		return ID;
	}

	public int getUnit()
	{
		// A unit of 0 or below falls back to the server's default unit.
		if (Unit > 0)
		{
			return Unit;
		} else
		{
			return Server.getDefaultUnit();
		}
	}
	public void setUnit(int unit)
	{
		Unit = unit;
	}

	public String getShowName()
	{
		return ShowName;
	}

	public int getRole()
	{
		return Role;
	}

	public String getName()
	{
		return Name;
	}

	public String getRootName()
	{
		return RootName;
	}

	public String getLocalPath()
	{
		return LocalPath;
	}

	public String getMailAccounts()
	{
		return MailAccounts;
	}

	public static User getUserFromRequest(RemoteScripting rs)
	{
		// Delegates to the request form, which accepts third-party ids but passes no
		// ServletContext, so the single-sign-on branch below is skipped.
		return getUserFromRequest(rs.request());
	}
	public static User getUserFromRequest(HttpServletRequest request)
	{
		return getUserFromRequest(request, null, true);
	}

	public static User getUserFromRequest(HttpServletRequest request,
			ServletContext sc,boolean acceptThirdID)
	{
		// With no request at all, a User with id 1, role 1 and OA access is built and returned
		// without being stored anywhere.
		if (request == null)
		{
			return new User(1, 1, "sa", "管理员", 1, "", "", 1, "", true);
		}

		HttpSession session = request.getSession();
		User ret = null;
		try
		{
			// A failed cast or lookup is swallowed and leaves ret null.
			ret = (User) session.getAttribute("user");
		} catch (Exception e)
		{
		}
		String qs = request.getQueryString();
		if (qs == null)
		{
			qs = "";
		}

		// 对于携带Token的访问，例如在企业微信中访问应用，则按新的用户来确定，而不再沿用当前用户。
		if (acceptThirdID && qs.indexOf("dalnerio_userid") >= 0)
		{
			// The id/token pair must match getToken.useridMap2Token. On a match, the user name
			// comes from useridMap2Username, and Login.Validate runs with the cached password only
			// when the session holds no user or a user with a different name. Any other token
			// clears the session user.
			String userid = FF.GetStringFromRequest(request, "dalnerio_userid", "");
			String token = FF.GetStringFromRequest(request, "dalnerio_token","");
			String name = "";
			String password = "";
			boolean ok = false;
			if (getToken.useridMap2Token.containsKey(userid)&& getToken.useridMap2Token.get(userid).equals(token))
			{
				ok = true;
				name = getToken.useridMap2Username.get(userid);

				if (ret == null || !ret.getName().equals(name))
				{
					password = User.getUserInfo(name, "password");
					Login.Validate(name, password, "", request, null, request.getServletContext(),"");
				}
			}

			if (!ok)
			{
				session.setAttribute("user", null);
			}

		}
		
		try
		{
			// Read again because Login.Validate or the token branch may have replaced or cleared
			// the session user.
			ret = (User) session.getAttribute("user");
		} catch (Exception e)
		{
		}
		// The context path is stored in the session on every call; "/" becomes "", and a null path
		// is logged and replaced with "dalnerio".
		String subpath = request.getContextPath();
		if (subpath == null)
		{
			FF.log("异常, User.getUserFromRequest函数中 request.getContextPath() ==null ");
			subpath = "dalnerio";
		}
		if (subpath.equals("/"))
		{
			subpath = "";
		}
		request.getSession().setAttribute("wiseoaappsubpath", subpath);
		
		if (ret == null)
		{
			// Resolved once per process; a failed lookup leaves "", which matches no host name.
			if (localHost == null)
			{
				try
				{
					localHost = InetAddress.getLocalHost().getHostName();
				} catch (Exception ex)
				{
					localHost = "";
				}
			}
			// Container single sign-on applies only when a principal is present and a
			// ServletContext was supplied. The remote user name is mapped through the cached
			// news_user rows, and a name not found there gives a guest user.
			if (request.getUserPrincipal() != null && sc != null)
			{
				FF.log("使用单点登录校验");
				
				String remoteUser = request.getRemoteUser();
				FF.log(" remoteUser =" + remoteUser);

				if (remoteUser != null)
				{
					int UserID = UserName2ID(remoteUser);
					if (UserID >= 0)
					{
						// Unit, showname, role_, allgroup, email and oa all come from the cached
						// row; only oa equal to "1" grants OA access.
						int vest_unit = FF.String2Int(User.getUserInfo(remoteUser, "unit"));
							
						ret = new User(UserID, vest_unit, remoteUser, User.getUserInfo(remoteUser, "showname").toString(),
								FF.String2Int(User.getUserInfo(remoteUser, "role_").toString()),
								request.getContextPath(),
								FF.getAppRealPath(sc, "/"),
								FF.String2Int(User.getUserInfo(remoteUser, "allgroup").toString()),
								User.getUserInfo(remoteUser, "email").toString(),
								User.getUserInfo(remoteUser, "oa").toString().equals("1"));
					} else
					{
						ret = new User(UnloginUserID, Server.getDefaultUnit(),	"nobody", "游客", 0, "", "", 0, "", false);
					}	
				}
			}
			else if (localHost.equals("devbox.example"))
			{
				//特定计算机直接是admin
				ret = new User(1, 1, "sa", "管理员", 1, "", "", 1, "admin@mail.example", true);
				// On one hard-coded host name, an unauthenticated request gets a user with id 1
				// and role 1, and the session also gets the gb_dontusefastupload flag.
				request.getSession().setAttribute("gb_dontusefastupload", true);
			} else
			{
				//都不满足，则是游客帐号
				ret = new User(UnloginUserID, Server.getDefaultUnit(),"nobody", "游客", 0, "", "", 0, "",	false);
			}
			if (session != null)
			{
				session.setAttribute("user", ret);
				// 8 * 60 * 60 = 28800 seconds, so the session expires after eight idle hours.
				session.setMaxInactiveInterval(8 * 60 * 60);
			}
		}
		
		return ret;
	}

	public boolean CanViewAllNews()
	{
		return this.canViewAllSubject;
	}

	public static void Logout(HttpSession session)
	{
		// Only clears the session attribute; the next getUserFromRequest call then builds a new
		// user, such as the guest.
		session.setAttribute("user", null);
	}

	public static String UserID2FullName(int UserID)
	{
		// The guest id and -1 get fixed labels. Otherwise the result is "showname(name)", or just
		// showname when the two are equal: showname A with name a gives "A(a)".
		if (UserID == -9999)
		{
			return "游客";
		}
		if (UserID == -1)
		{
			return "系统";
		}

		String sn = UserID2ShowName(UserID);
		String n = UserID2Name(UserID);
		if (sn.equals(n))
		{
			return sn;
		}
		return sn + "(" + n + ")";
	}

	public static String UserID2Name(int id)
	{
		if (id == -9999)
		{
			return "游客";
		}
		if (id == -1)
		{
			return "系统";
		}

		// Reads the cache first and queries news_user only when the cache yields "", which happens
		// for an unknown id or a blank name.
		String ret = User.getUserInfo(id, "name");
		if (ret.equals(""))
		{
			ret = FF.GetStringFromSQL("select name from news_user where id="+id);
		}
		return ret;
	}

	public static String UserID2ShowName(int id)
	{
		if (id == -9999)
		{
			return "游客";
		}
		if (id == -1)
		{
			return "系统";
		}
		// Same two-step lookup as UserID2Name, for the showname column.
		String ret = User.getUserInfo(id, "showname");
		if (ret.equals(""))
		{
			ret = FF.GetStringFromSQL("select showname from news_user where id="+id);
		}
		return ret;
	}

	public static String UserName2ShowName(String name)
	{
		// Scans userInfo in row order instead of using the name index, and returns the same label
		// used for id -1 when no row matches.
		if (userInfo == null)
		{
			delayRefreshUserInfo(0);
		}
		for (int i = 0; i < userInfo.size(); i++)
		{
			Hashtable data = (Hashtable) userInfo.get(i);
			if (data.get("name").toString().equals(name))
			{
				return data.get("showname").toString();
			}
		}
		return "系统";
	}

	public static String getMobile(int id)
	{
		// Reads the cached mobile column; an unknown id gives "".
		return getUserInfo(id, "mobile");
	}

	public static int getLastUnit(Connection con, int id)
	{
		DataStore_2 dsUser = DataStoreFactory.newDataStore(con,
				"select lastunit  from news_user where id="
						+ String.valueOf(id));
		dsUser.retrieve();
		// Any row count other than exactly one gives 0.
		if (dsUser.getRowCount() == 1)
		{
			return dsUser.getInt(0, "lastunit");
		} else
		{
			return 0;
		}
	}

	public static int getSMSCount(int id, Connection con)
	{
		// A failing query gives 0 as well, so 0 cannot tell "no messages" apart from an error.
		int ret = 0;
		try
		{
			ret = FF.GetIntFromSQL(con, "select smscount from news_user where id="+ id);
		} catch (Exception e)
		{
			ret = 0;
		}
		return ret;
	}

	public static HashMap Unit2FlowSMS = new HashMap();

	public static void setSystemCanSendFlowSMS(int unit, boolean b)
	{
		// Stores a per-unit Boolean in the static map; PermitReceiveSMS below reads
		// System_BaseInfo rather than this map.
		Unit2FlowSMS.put(new Integer(unit), new Boolean(b));
	}

	public static boolean PermitReceiveSMS(int id, boolean isSystemSimulate,
			boolean isFlowSMS, int unit)
	{
		// Simulated sends read receivesms2 instead of receivesms. A unit of 0 is derived from the
		// user. Flow messages are refused first if the unit disallows them; otherwise the user's
		// own column must convert to 1.
		String col = "receivesms";
		if (isSystemSimulate)
		{
			col = "receivesms2";
		}
		if (unit == 0)
		{
			unit = UserID2UnitID(id);
		}
		if (isFlowSMS)
		{
			if (!System_BaseInfo.getInstance(unit).isSystemCanSendFlowSMS(unit))
			{
				return false;
			}
		}
		if (FF.String2Int(User.getUserInfo(id, col)) == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean ExistsUser(Connection con, int id)
	{
		DataStore_2 dsUser = DataStoreFactory.newDataStore(con,
				"select name  from news_user where id="
						+ String.valueOf(id));
		dsUser.retrieve();
		// True for one or more rows with that id.
		if (dsUser.getRowCount() > 0)
		{
			return true;
		} else
		{
			return false;
		}

	}

	public static boolean ExistsUser(Connection con, String name)
	{
		DataStore_2 dsUser = DataStoreFactory.newDataStore(con,
				"select name  from news_user where name='" + String.valueOf(name).replace("'", "''") + "'");
		dsUser.retrieve();

		if (dsUser.getRowCount() > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}


	public static int UserName2ID(String name)
	{
		if (userInfo == null)
		{
			// Linear scan for an exact name match; -1 means not found, which getUserFromRequest
			// checks with >= 0.
			delayRefreshUserInfo(0);
		}
		for (int i = 0; i < userInfo.size(); i++)
		{
			Hashtable data = (Hashtable) userInfo.get(i);
			if (data.get("name").toString().equals(name))
			{
				return ((Number) data.get("id")).intValue();
			}
		}
		return -1;
	}

	public static int UserID2UnitID(int userid)
	{
		if (userInfo == null)
		{
			delayRefreshUserInfo(0);
		}
		// The guest id and any user whose cached unit converts to 0 both fall back to the default
		// unit.
		if (userid == -9999)
		{
			return Server.getDefaultUnit();
		}
		int ret = FF.String2Int(User.getUserInfo(userid, "unit"));
		if (ret == 0)
		{
			ret = Server.getDefaultUnit();
		}
		return ret;
	}

	public static int SSOName2ID(String name)
	{
		if (userInfo == null)
		{
			delayRefreshUserInfo(0);
		}
		// Returns the id of the first row, in cache order, whose ssoname equals the argument
		// exactly, or -1 if there is none.
		for (int i = 0; i < userInfo.size(); i++)
		{
			Hashtable data = (Hashtable) userInfo.get(i);
			if (data.get("ssoname").toString().equals(name))
			{
				return ((Number) data.get("id")).intValue();
			}
		}
		return -1;
	}

	public static String ID2SSOName(Connection con, int id)
	{
		DataStore_2 dsUser = DataStoreFactory.newDataStore(con,"select  ssoname  from news_user where id= " + id);
		dsUser.retrieve();
		// "" unless exactly one row has that id.
		if (dsUser.getRowCount() != 1)
		{
			return "";
		} else
		{
			return dsUser.getString(0, "ssoname");
		}
	}

	public static int Mobile2ID(Connection con, String mobile)
	{
		// A leading +86 country prefix is stripped before the match, so "+86" followed by digits
		// is looked up as the digits alone. Zero or several matching rows give -1.
		if (mobile.startsWith("+86"))
		{
			mobile = mobile.substring(3, mobile.length());
		}

		DataStore_2 dsUser = DataStoreFactory.newDataStore(con, "select id from news_user where mobile='" + mobile.replace("'", "''") + "'");
		dsUser.retrieve();
		if (dsUser.getRowCount() != 1)
		{
			return -1;
		} else
		{
			return dsUser.getInt(0, "id");
		}
	}
	public static boolean SomeoneIsMasterOfOtherOne(Connection con,
			int SomeOne, int OtherOne)
	{
		// True when SomeOne is a master (oa_group_master) of any group that has OtherOne as a
		// member (oa_group_user).
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select count(*) from oa_group_user  a  , oa_group_master b "
						+ " where	a.groupid = b.group_id and b.user_id= "
						+ SomeOne + " and a.userid=" + OtherOne);
		ds.retrieve();
		if (ds.getInt(0, 0) > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}
	public static boolean SomeoneIsMappedMasterOfOtherOne(Connection con,
			int SomeOne, int OtherOne, int typeid)
	{
		// Like SomeoneIsMasterOfOtherOne, but mastership is read from oa_group_master_map and
		// restricted to the given typeid.
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select count(*)  from oa_group_user   where userid="
								+ OtherOne
								+ "  "
								+ "and  exists ( select *  from oa_group_master_map  "
								+ "  where user_id=" + SomeOne + "  and typeid="
								+ typeid + " and group_id= oa_group_user.groupid) ");
		ds.retrieve();
		if (ds.getInt(0, 0) > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}
	public static boolean SomeoneIsDirectMasterOfOtherOne(Connection con,
			int SomeOne, int OtherOne)
	{
		// Uses the oa_myfriend/oa_mygroup membership tables instead: true when OtherOne is listed
		// in an oa_mygroup group mastered by SomeOne.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				" select id from oa_myfriend where user_id="
						+ String.valueOf(OtherOne)
						+ " and group_id in ("
						+ "				select  id   from oa_mygroup   "
						+ "			 where exists ( select id from oa_group_master       "
						+ "	      where  oa_group_master.group_id= oa_mygroup.id and    "
						+ "		oa_group_master.user_id=" + String.valueOf(SomeOne)
						+ ")  )  ");

		ds.retrieve();
		if (ds.getRowCount() > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean SomeoneIsWorkmateOfOtherOne(Connection con,
			int SomeOne, int OtherOne)
	{
		// True when SomeOne shares at least one public group (oa_mygroup.userid = 0) with
		// OtherOne; a user in any public group counts as their own workmate.
		String sql = "select  b.id    from oa_myfriend  a , news_user b  where b.id="
				+ String.valueOf(SomeOne)
				+ " and a.user_id=b.id and a.group_id in  "
				+ " (	select group_id   from  oa_myfriend a 	, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  "
				+ String.valueOf(OtherOne) + ")";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();

		if (ds.getRowCount() > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static int[] getAllUnitBelongTo(Connection con, int userid)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, 
				"select distinct unit from oa_mygroup where userid=0 and exists ( select id from oa_myfriend where user_id="
						+ userid + " and group_id= oa_mygroup.id)");
		ds.retrieve();
		// The array always has at least one slot; a user in no public group gets {1}, the default
		// unit.
		int[] ret = new int[Math.max(1, ds.getRowCount())];
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			ret[i] = ds.getInt(i, "unit");
		}
		if (ds.getRowCount() == 0)
		{
			ret[0] = 1;// 默认返回单位1。
		}
		return ret;
	}

	public DataStore_2 GetAttendanceConfig(Connection con)
	{
		return GetAttendanceConfig(con, ID);
	}

	public static DataStore_2 GetAttendanceConfig(Connection con, int userid)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, 
				"select * from oa_attendance_type where id= (select attendance from news_user where id="
						+ userid + " )");
		ds.retrieve();
		if (ds.getRowCount() == 0)
		{
			// When the user has no attendance type, an empty row is inserted so callers can always
			// read row 0.
			ds.insertRow(0);
		}
		return ds;
	}

	public String GetAllMyLeaderSELECTHTML(Connection con, String tagName)
	{
		// Climbs the department tree. Each round lists the current groups (t) and their parents
		// (t2), then looks for masters of t. The first level that has masters fills the options
		// and stops. Example: user in group 12 with pid 3 and no master for 12, so the next round
		// uses id in (3).
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<span class='selectspan' ><select class='flatselect'  id='"
				+ tagName + "'   name='" + tagName + "'   " + " style='font-size:12px' >");

		String groupWhere = "  id in ( select group_id from  oa_myfriend a , oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id="
				+ ID + ")";

		DataStore_2 tds = DataStoreFactory.newDataStore(con,
				"select id ,pid  from oa_mygroup ");

		while (true)
		{
			// retrieve with a where clause returns the row count used as gn.
			int gn = tds.retrieve(groupWhere);
			String t = "";
			String t2 = "";
			for (int gi = 0; gi < gn; gi++)
			{
				if (t.equals(""))
				{
					t = tds.getString(gi, "id");
				} else
				{
					t = t + "," + tds.getString(gi, "id");
				}

				if (t2.equals(""))
				{
					t2 = tds.getString(gi, "pid");
				} else
				{
					t2 = t2 + "," + tds.getString(gi, "pid");
				}
			}

			// The next round's filter is set before the exit checks, so it always points at the
			// parents of this round's groups.
			groupWhere = "  id in ( " + t2 + ")";

			if (t.equals(""))
			{
				break; // 空跳出循环！
			}
			String sql = "select  distinct b.id , b.name  ,b.showname from oa_group_master a , news_user b where a.user_id=b.id and a.group_id in   ( "
					+ t + ")";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				String name = ds.getString(i, "name");
				if (name.equals(""))
				{
					continue; // 名称为空的帐号不显示。
				}
				String showname = ds.getString(i, "showname") + "["
						+ ds.getString(i, "name") + "]";
				String id = ds.getString(i, "id");
				// tagName, id, name and showname go into the HTML as-is, without escaping.
				sb.append("<option value='" + id + "'  value2='" + name + "'   >"
						+ showname + "</option>");
			}
			if (ds.getRowCount() > 0)
			{
				break; // 证明已经找到了，则不再去找整个上级。
			}
			if (t2.equals(""))
			{
				break; // 完事了，根部了，也没找到
			}
		}
		sb.append("</select></span>");
		return sb.toString();
	}

	public String GetAllMyWorkmateSELECTHTML(Connection con, String tagName)
	{
		return GetAllMyWorkmateSELECTHTML(con, tagName, true, ID);
	}

	public String GetAllMyWorkmateSELECTHTML(Connection con, String tagName, boolean includeSelf)
	{
		return GetAllMyWorkmateSELECTHTML(con, tagName, includeSelf, ID);
	}

	public static String GetAllMyWorkmateSELECTHTML(Connection con, String tagName, int ID)
	{
		return GetAllMyWorkmateSELECTHTML(con, tagName, true, ID);
	}
	public static String GetAllMyWorkmateSELECTHTML(Connection con, String tagName, boolean includeSelf, int ID)
	{
		// Distinct members of every public group that ID belongs to. ID itself is labelled with a
		// fixed self label and is left out when includeSelf is false.
		String sql = "select distinct  b.id , b.name ,b.showname  from oa_myfriend  a , news_user b  where a.user_id=b.id and a.group_id in   "
				+ "(	select group_id   from  oa_myfriend a 	, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  "
				+ ID + ")";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<span  class='selectspan' ><select class='flatselect'     id='"
						+ tagName + "'   name='" + tagName + "'   "
						+ " style='font-size:12px' >");
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			String name = ds.getString(i, "name");
			String showname = ds.getString(i, "showname") + "["
					+ ds.getString(i, "name") + "]";
			int id = ds.getInt(i, "id");
			if (id == ID)
			{
				showname = "我自己";
			}
			if (id != ID || includeSelf)
			{
				sb.append("<option value='" + id + "'  value2='" + name + "'   >"
						+ showname + "</option>");
			}

		}
		sb.append("</select></span>");
		return sb.toString();
	}

	//获取自己的所有下属ID
	public static String getAllunderlingID(Connection con, int userid)
	{
		// Each member of a group this user masters is prefixed with a comma, so users 5 and 8 give
		// ",5,8"; no subordinates give "".
		String sql = "select  distinct userid from  oa_group_user  where groupid  in (  select  group_id  from oa_group_master where user_id="
				+ userid + " ) ";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			sb.append(",").append(ds.getInt(i, "userid"));
		}
		ds = null;
		return sb.toString();
	}

	/**
	 * @return 返回值不带最后的<br>
	 */
	public static String GetWorkState(int UserID, int unit, Connection con)
	{
		// The unit argument is not used; both overloads give the same result.
		String ret = "";
		ret = GetWorkState(con, UserID);
		return ret;
	}

	public static String GetWorkState(int UserID, Connection con)
	{
		String ret = "";
		ret = GetWorkState(con, UserID);
		return ret;
	}

	public static boolean autoLoadIM(HttpServletRequest req, int UserID, Connection con)
	{
		boolean ret = true;
		// Delegates to MyselfInfo.autoLoadIM with the arguments reordered.
		ret = MyselfInfo.autoLoadIM(req, con, UserID);
		return ret;
	}

	public String getPwd()
	{
		// Returns the password column from the in-memory cache, not from the database.
		return getUserInfo(ID, "password");
	}

	public static String GetWorkState(Connection con, int UserID)
	{
		// Today's date in yyyy.MM.dd form must match the rq and run_date values. Each entry starts
		// with SIGN, which begins with <br>, so the text starts with a <br> and never ends with
		// one, as the javadoc above the overloads says.
		String SIGN = "<br>" + "<img src=\"image/bullet.gif\" align=\"absmiddle\">";
		StringBuffer ret = new StringBuffer(1024);
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
		String Today = SDF.format(new Date());

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"Select *    from oa_attendance   where userid="
						+ UserID + " and  rq='" + Today + "'");
		ds.retrieve();

		DataStore_2 dsOut = DataStoreFactory.newDataStore(con, "select * from oa_out");
		int state;
		StringBuffer sb = new StringBuffer(10);
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			int aid = ds.getInt(i, "id");
			// For each of today's attendance rows, the oa_out rows are reloaded filtered by aid,
			// and only state 1 entries are listed.
			dsOut.retrieve("aid=" + aid);
			for (int k = 0; k < dsOut.getRowCount(); k++)
			{
				state = dsOut.getInt(k, "state");
				if (state == 1)
				{ //外出
					ret.append(SIGN).append(
							"在" + dsOut.getString(k, "sh") + ":"
									+ dsOut.getString(k, "sm") + "外出，在"
									+ dsOut.getString(k, "eh") + ":"
									+ dsOut.getString(k, "em")
									+ "时回来。在此期间："
									+ dsOut.getString(k, "comment_"));
				}
			}
		}
		// isQJorCC is asked twice for today: type 1 for leave, then type 2 for a business trip.
		boolean qj = AttendanceReport.isQJorCC(null, con, UserID, Today, 1);
		if (qj)
		{
			ret.append(SIGN).append("今日请假了。");
		}
		boolean cc = AttendanceReport.isQJorCC(null, con, UserID, Today, 2);
		if (cc)
		{
			ret.append(SIGN).append("今日出差了。");
		}

		String sql = "select name , rq_hour , rq_minute ,auto_feedback_info  from oa_schedule  where is_public_colleague=1 and guid in (  select  guid  from oa_schedule_run where  user_id="
				+ UserID + " and  run_date='" + Today + "' )  order by rq_hour , rq_minute  ";
		ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++)
		{
			String info = ds.getString(i, "auto_feedback_info");
			// A blank auto-feedback text falls back to the schedule name. Hour and minute are
			// appended as plain ints, so hour 9 minute 5 prints as 9:5.
			if (info.trim().equals(""))
			{
				info = ds.getString(i, "name");
			}
			ret.append(SIGN).append("在").append(ds.getInt(i, "rq_hour")).append(":").append(ds.getInt(i, "rq_minute")).append(" ").append(info);
		}

		return ret.toString();
	}

	public int getDefaultPaneOnDesktop(Connection con)
	{
		int ret = 5;
		ret = getDefaultPaneOnDesktop(con, getId());
		return ret;
	}

	public static int getDefaultPaneOnDesktop(Connection con, int userid)
	{
		int DefaultPane = 5;
		// Stored in wise_config under DefaultPaneOnDesktop\ plus the user id; an empty or
		// non-numeric value gives pane 5.
		String name = "DefaultPaneOnDesktop\\" + userid;

		String s = WiseScript.GetScript(con, "wise_config", name);
		if (s.equals(""))
		{
			s = "5";
		}
		try
		{
			DefaultPane = new Integer(s).intValue();
		} catch (Exception e)
		{
			DefaultPane = 5;
		}
		return DefaultPane;
	}

	public static String getDesktopUrl(Connection con, int userid, int unitid)
	{
		// An empty per-user setting falls back to the unit's defaultDesktop.
		String name = "DesktopURL\\" + userid;

		String s = WiseScript.GetScript(con, "wise_config", name);
		if (s.equals(""))
		{
			s = System_BaseInfo.getInstance(unitid).defaultDesktop;
		}
		return s;
	}

	public static void setDesktopUrl(Connection con, int userid, String url)
	{
		WiseScript.SetScript(con, "wise_config", "DesktopURL\\" + userid, url);
	}

	public static void setDefaultPaneOnDesktop(Connection con, int userid, int n)
	{
		// Values outside 1 to 5 are stored as 5, so 7 is saved as 5.
		if (n < 1 || n > 5)
		{
			n = 5;
		}
		WiseScript.SetScript(con, "wise_config", "DefaultPaneOnDesktop\\" + userid, String.valueOf(n));
	}

	public String getLastUploadFileName()
	{
		// null when no file name has been recorded for this user id in this process.
		return (String) lastUploadFileNameMap.get(new Integer(ID));
	}

	public void setLastUploadFileName(String lastUploadFileName)
	{
		lastUploadFileNameMap.put(new Integer(ID), lastUploadFileName);
	}

	public static void setLastUploadFileName(int userid, String lastUploadFileName)
	{
		lastUploadFileNameMap.put(new Integer(userid), lastUploadFileName);
	}

	public static int getDepartmentIdOfSomeone(int userid)
	{
		// A positive cached groupid wins. Otherwise the smallest positive public group the user
		// belongs to within their own unit is used.
		int gid = FF.String2Int(getUserInfo(userid, "groupid"));
		if (gid > 0)
		{
			return gid;
		}

		String sql = "select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " ) ";

		return FF.GetIntFromSQL("", sql);
	}

	public static int getDepartmentIdOfSomeone(Connection con, int userid)
	{
		// Same rule as the overload above, with the query run on the given connection.
		int gid = FF.String2Int(getUserInfo(userid, "groupid"));
		if (gid > 0)
		{
			return gid;
		}

		String sql = "select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " ) ";

		return FF.GetIntFromSQL(con, sql);
	}

	public static String getDepartmentNameOfSomeone(Connection con, int userid)
	{
		String sql = "select name from oa_mygroup where id = ( select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " ) )";
		// The smallest-id query is built first and replaced when the cached groupid is positive,
		// matching getDepartmentIdOfSomeone.
		int gid = FF.String2Int(getUserInfo(userid, "groupid"));
		if (gid > 0)
		{
			sql = "select name from oa_mygroup where id =" + gid; // 特权部门
		}

		return FF.GetStringFromSQL(con, sql);
	}
	
	public static String getDepartmentNameOfSomeone(int userid)
	{
		String sql = "select name from oa_mygroup where id = ( select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " ) )";
		// Same selection as the Connection overload, with the query string passed to
		// FF.GetStringFromSQL along with "".
		int gid = FF.String2Int(getUserInfo(userid, "groupid"));
		if (gid > 0)
		{
			sql = "select name from oa_mygroup where id =" + gid; // 特权部门
		}

		return FF.GetStringFromSQL("", sql);
	}

	public static String getDepartmentCodeOfSomeone(int userid)
	{
		String sql = "select code from oa_mygroup where id = ( select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " ) )";
		// Same selection again, reading the code column instead of name.
		int gid = FF.String2Int(getUserInfo(userid, "groupid"));
		if (gid > 0)
		{
			sql = "select code  from oa_mygroup where id =" + gid;
		} // 特权部门

		return FF.GetStringFromSQL("", sql);
	}

	public String getFileRoot()
	{
		return MyDir.GetUserRootPath(this);
	}

	public int getCurrentGroupId()
	{
		return 0;
	}

	public String getCurrentGroupName()
	{
		return "";
	}

	public int getCurrentGroupId(Connection con)
	{
		// Resolved once and then reused while this User object lives, which lasts as long as it
		// stays in the session.
		if (currentGroupId != 0)
		{
			return currentGroupId;
		}

		currentGroupId = getDefaultGroupId(con);

		return currentGroupId;
	}

	/**
	 * 获取默认的GroupId，如不存在或已失效，则取所属部门中id最大的一个并保存
	 */
	public int getDefaultGroupId(Connection con)
	{
		// The saved id (key DefaultGroupId/ plus the user id, with a forward slash unlike the
		// desktop keys) is returned only while the user is still in that public group. Otherwise
		// the highest group id the user belongs to is chosen.
		int ret = 0;
		
		
		String s = WiseScript.GetScript(con, "wise_config", "DefaultGroupId/" + ID);
		if (!s.equals(""))
		{ //有预设值时，则检查用户是否仍属于该部门
			ret = FF.String2Int(s);
			if (ret != 0)
			{
				DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , name from oa_mygroup where id=" + ret + "  and userid=0"
						+ " and id  in ( select  group_id  from  oa_myfriend where user_id=" + ID + ") " + " ");
				ds.retrieve();
				if (ds.getRowCount() == 1)
				{
					return ret;
				}
			}
		}

		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , name from oa_mygroup where userid=0 and id  in"
				+ " ( select  group_id  from  oa_myfriend where user_id=" + ID + ") " + "	 order by id desc  ");

		ds.retrieve();
		// Row 0 holds the largest id because of the descending order, and it is written back so
		// later calls take the first branch.
		ret = ds.getInt(0, "id");

		//初始化完成
		WiseScript.SetScript(con, "wise_config", "DefaultGroupId/" + ID, String.valueOf(ret));
		return ret;
	}

	public String getDefaultGroupIdHTML(Connection con)
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("<select id= userDefaultGroupId  class=textbox>");
		// Runs first, so building this list may also write the default group to wise_config. That
		// id is then marked selected.
		int defaultGroupId = getDefaultGroupId(con);

		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id , name from oa_mygroup where userid=0"
				+ " and id  in ( select  group_id  from  oa_myfriend where user_id=" + ID + ") " + "	 ");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			int id = ds.getInt(i, "id");
			// Each option shows the group's relative full name, passed through FF.SafeHTMLSource
			// before it is inserted.
			String name = FF.SafeHTMLSource(null, LoadFlowFormConfig.getRelativeFullName(con, id), false);
			String selected = "";
			if (id == defaultGroupId)
			{
				selected = "  selected ";
			}
			sb.append("<option  value='" + id + "'  " + selected + ">" + name + "</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}

	public String getCurrentGroupFullName(Connection con)
	{
		if (currentGroupId == 0)
		{
			// Fills currentGroupId through getCurrentGroupId(Connection) when it is still 0, since
			// the full name is looked up by that field.
			getCurrentGroupId(con);
		}
		int ret = 0;
		//获取现在所在部门的全称。
		return LoadFlowFormConfig.getRelativeFullName(con, currentGroupId);
	}

	public String getCurrentGroupName(Connection con)
	{
		if (currentGroupId == 0)
		{
			// Same lazy fill as getCurrentGroupFullName; the name comes from row 0 of oa_mygroup.
			getCurrentGroupId(con);
		}
		int ret = 0;
		//获取现在所在部门的名称。
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select name from oa_mygroup where id=" + currentGroupId);
		ds.retrieve();

		return ds.getString(0, "name");
	}

	public void setCurrentGroupId(int currentGroupId)
	{
		this.currentGroupId = currentGroupId;
	}

	public void setDefaultGroupId(int groupId, Connection con)
	{
		// Only the stored default changes; a currentGroupId already cached in this object stays as
		// it is.
		WiseScript.SetScript(con, "wise_config", "DefaultGroupId/" + ID, String.valueOf(groupId));
	}

	public boolean isShowMyInfoCenter()
	{
		return User.getUserInfo(ID, "showmyinfocenter").equals("1");
	}
	public boolean isSysUser()
	{
		// Role 1 is treated as a system user, the same role the built-in id-1 users get in
		// getUserFromRequest.
		if(getRole()==1)
			return true;
		return false;
	}
	public boolean isShowMyFile()
	{
		return User.getUserInfo(ID, "showmyfile").equals("1");
	}

	public String getGroupCode(Connection con)
	{
		return groupCodeOfSomeone(con, ID);
	}

	public static String groupCodeOfSomeone(Connection con, int userid)
	{
		// Unlike the department methods, the cached groupid is ignored here; the code always comes
		// from the smallest positive public group in the user's unit.
		String sql = " select  groupcode from oa_mygroup where id=(select  min(oa_mygroup.id)  from oa_mygroup ,oa_myfriend , news_user   "
				+ " where  ( oa_myfriend.group_id= oa_mygroup.id  and oa_myfriend.user_id=  news_user.id   and oa_mygroup.userid=0  and oa_mygroup.unit= news_user.unit   "
				+ " and oa_mygroup.id>0  and news_user.id= " + userid + " )) ";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

		ds.retrieve();
		return ds.getString(0, "groupcode");
	}

	public static ArrayList getMasteLeadersOfSomeone(Connection con, int userid)
	{
		ArrayList ret = new ArrayList();
		// Returns at most one user, the first ismaster = 1 master found. A positive department
		// with no master stops after one query, and only negative ids move on to their pid and
		// repeat until gid becomes 0.
		int gid = getDepartmentIdOfSomeone(con, userid);
		DataStore_2 tds = DataStoreFactory.newDataStore();
		tds.setConnection(con);
		while (gid != 0)
		{
			String sql = "select  user_id  from oa_group_master where  ismaster =1 and group_id=    " + gid;
			tds.setSelect(sql);
			tds.retrieve();
			if (tds.getRowCount() > 0)
			{
				int id = tds.getInt(0, "user_id");
				if (!ret.contains(new Integer(id)))
				{
					ret.add(new Integer(id));
				}
				break;
			}

			if (gid >= 0)
			{
				break;
			}
			gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id="
					+ gid);
		}
		return ret;
	}

	public static ArrayList getOtherLeadersOfSomeone(Connection con, int userid)
	{
		ArrayList ret = new ArrayList();
		// Same walk as getMasteLeadersOfSomeone, matching masters with ismaster = 0 instead.
		int gid = getDepartmentIdOfSomeone(con, userid);
		DataStore_2 tds = DataStoreFactory.newDataStore();
		tds.setConnection(con);
		while (gid != 0)
		{
			String sql = "select  user_id  from oa_group_master where  ismaster =0 and group_id=    " + gid;
			tds.setSelect(sql);
			tds.retrieve();
			if (tds.getRowCount() > 0)
			{
				int id = tds.getInt(0, "user_id");
				if (!ret.contains(new Integer(id)))
				{
					ret.add(new Integer(id));
				}
				break;
			}

			if (gid >= 0)
			{
				break;
			}
			gid = FF.GetIntFromSQL(con, " select pid from oa_mygroup where id="
					+ gid);
		}
		return ret;
	}

	public static String getIdDir(int userid)
	{
		// Buckets users into folders of 1000 by integer division: 12345 gives "12".
		int n = userid / 1000;
		return String.valueOf(n);
	}

	public boolean getIsTeacher()
	{
		return User.getUserInfo(ID, "isteacher").toString().equals("1");
	}

	public boolean urlOnCommission(String resourcetype, int resourceid, int operationid)
	{
		// Uses the raw Unit field for the RBAC cache, not getUnit's default-unit fallback. It is
		// true as soon as any role is granted the resource/operation pair.
		RBAC_cache cache = RBAC_cache.getInstance(null, Unit);

		ArrayList roleidlist = getRoleList();
		if (roleidlist == null)
		{
			return false;
		}
		rightCheckLog("userid=" + ID + "角色个数：" + roleidlist.size());
		for (int i = 0; i < roleidlist.size(); i++)
		{
			int roleid = ((Integer) roleidlist.get(i)).intValue();

			rightCheckLog("userid=" + ID + "被分配了角色：" + roleid);
			if (cache.onCommission(roleid, resourcetype, resourceid, operationid,null, null, 0))
			{
				return true;
			}
		}
		rightCheckLog("userid=" + ID + "没有 resourceid=：" + resourceid + " operationid= " + operationid + "的权限");
		return false;
	}

	public boolean onCommission(String resourceName)
	{
		return onCommission(resourceName, false, null, 0);
	}

	public boolean onCommission(String resourceName, boolean isFlowRight,String dependResourceName, int dependOperationId)
	{
		RBAC_cache cache = RBAC_cache.getInstance(null, Unit);
		// A resource name the cache maps to id 0 is allowed outright. For flow rights, the
		// dependency is dropped and only pseudo-role 0 is checked instead of the user's roles.
		int resID = cache.rbacResourceName2Id(null, resourceName);
		if (resID == 0)
		{
			return true;
		}

		ArrayList roleidlist = null;
		if (isFlowRight)
		{
			dependResourceName = null;
			roleidlist = new ArrayList();
			roleidlist.add(new Integer(0));
		} else
		{
			roleidlist = getRoleList();
		}

		if (roleidlist == null)
		{
			return false;
		}

		String resourcetype = "url";
		int operationid = 0;
		for (int i = 0; i < roleidlist.size(); i++)
		{
			int roleid = ((Integer) roleidlist.get(i)).intValue();
			if (cache.onCommission(roleid, resourcetype, resID, operationid, null, dependResourceName, dependOperationId))
			{
				return true;
			}
		}
		return false;
	}

	public static ArrayList getUserGroupInfoList(Connection con, int userid)
	{
		// Public groups the user belongs to, highest id first. Negative ids have their name
		// replaced by the relative full name, and every row gets fullname from
		// System_GroupInfo.GetPath.
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select id , name,code , '' as fullname  from oa_mygroup where  userid=0 "
								+ " and id  in ( select  group_id  from  oa_myfriend where user_id="
								+ userid + ")  "
								+ "	 order by id desc");
		ds.retrieve();
		int groupCount = ds.getRowCount();
		for (int i = 0; i < groupCount; i++)
		{
			int id = ds.getInt(i, "id");
			if (id < 0)
			{
				// 特权部门，名称取相对全称
				ds.setValue(i, "name", LoadFlowFormConfig.getRelativeFullName(con, id));
			}
			ds.setValue(i, "fullname", System_GroupInfo.GetPath(id, con));
		}

		return ds.getData();
	}

	public static void rightCheckLog(String info)
	{
		// Does nothing unless FF.log2sa is set; the text is then pushed to user id 1 through
		// PushServer.
		if (FF.log2sa)
		{
			PushServer.sendMessage(1, "", info);
		}
	}
	/**
	 * 每1万人一个目录，存放头像
	 */
	public static String getWX_headimageFilePath(int id)
	{
		// Folders hold 10000 ids each: id 23456 goes to folder 2 as 23456.png. The folder is
		// created on every call, whether or not the file exists.
		int n = id / 10000;
		String t = "upload/weixin_headimage/" + n;
		String path = System_BaseInfo.getUploadParentPath() + "/" + t;
		FF.MkDirs(path);
		return path + "/" + id + ".png";
	}
	/**
	 * 注意，是URL哦！
	 */
	public static String getWX_headimageFileURL(int id)
	{
		// Returns a path relative to the upload parent when the image exists, otherwise the
		// placeholder image path; this also creates the folder.
		int n = id / 10000;
		String t = "upload/weixin_headimage/" + n;
		String path = System_BaseInfo.getUploadParentPath() + "/" + t;
		FF.MkDirs(path);
		if (FF.fileExists(path + "/" + id + ".png"))
		{
			return t + "/" + id + ".png";
		}
		else
		{
			return  "image/nophoto.gif";
		}
	}
	public String getOpenID()
	{
		// the openid bound to this user (news_user.wx_openid) unless one was set on this session
		return openID != null ? openID : getUserInfo(ID, "wx_openid");
	}
	public void setOpenID(String openID)
	{
		// Stored only on this object, which is kept in the session, and overrides the cached
		// openid until set to null.
		this.openID = openID;
	}
	
	/**
	 * 自动注册以微信openid为名称的人员
	 * @return 出错信息，成功时为空
	 */
	public static String autoRegistWXUser(String openid, String nickname)
	{
		// The openid serves as both login name and wx_openid, the password is a fresh GUID, the
		// user goes into unit 1 with role_ 0, and the reply from Admin_System_User.Edit is parsed
		// for its ok and error fields.
		HashMap param = new HashMap();
		param.put("name", openid);
		param.put("showname", nickname);
		param.put("wx_openid", openid);
		param.put("wx_nickname", nickname);
		param.put("role_", "0");
		param.put("state", "1");
		param.put("allgroup", "1");
		param.put("oa", "1");
		param.put("freezed", "0");
		param.put("nickname", nickname);
		param.put("unit", "1");
		param.put("registerby", "1");
		param.put("password", DataStoreFactory.newGUID());
		String s = Admin_System_User.Edit(param, 1,1, true, true);
		
		ZDataParser zdp = new ZDataParser(s);
		if (!zdp.get("ok", false))
		{
			return zdp.get("error", "");
		}
		
		return "";
	}

}
