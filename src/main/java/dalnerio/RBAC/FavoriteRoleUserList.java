/*
 * Collects the roles in the user's unit that hold a grant on one resource, and the users assigned
 * to those roles. The constructor first walks the role tree through BuildRoleInfo, which fills
 * roleList, roleCode and the id list in sb. It then queries user-role pairs and user rows with
 * that list, and attaches each user's role letters under "roles". BuildRoleInfo must run before
 * both queries because they read sb and roleCode.
 */
package dalnerio.RBAC;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FavoriteRoleUserList
{
	private User user;
	private HttpServletRequest request;
	/**
	 * One map per matched role, holding id, name, bz and code, in depth-first tree order.
	 */
	public ArrayList<HashMap> roleList = new ArrayList<HashMap>();
	public ArrayList userList;
	/**
	 * Ids of matched roles, each followed by a comma, spliced into both IN clauses.
	 */
	public StringBuffer sb = new StringBuffer();
	/**
	 * Maps a role id to its letter code, which is read back when building each user's role list.
	 */
	public HashMap<Integer,String> roleCode = new HashMap<Integer,String>();
	int root=0;
	
	public FavoriteRoleUserList(HttpServletRequest req,String resType,int resourceid)
	{
		this.request = req;
		this.user = User.getUserFromRequest(request);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		String sql;
		DataStore_2 ds;
		try
		{
			con=dbf.getConnection();

			BuildRoleInfo(0,con,user.getUnit(),resType,resourceid);
			// Closes the trailing comma so the IN list is well formed; with no matched roles the
			// list reads just 0.
			sb.append("0");
			
			sql = " select distinct userid , roleid  from oa_user_role where roleid in (" + sb.toString() + " )  "
				+ " order by  userid ";
			ds=DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			HashMap<Integer,ArrayList<String>> userRole = new HashMap<Integer,ArrayList<String>>();
			int userid;
			int roleid;
			ArrayList<String> list;
			String code;
			HashMap map;
			// Groups letter codes per user; for example, user 7 found in the roles coded A and C
			// gets [A, C].
			for(int i=0;i<ds.getRowCount();i++)
			{
				userid = ds.getInt(i,"userid");
				roleid = ds.getInt(i,"roleid");
				if (userRole.containsKey(userid))
				{
					list = userRole.get(userid);
				}
				else
				{
					list = new ArrayList<String>();
					userRole.put(userid, list);
				}
				code = roleCode.get(roleid);
				list.add(code);
			}
			
			sql = "select a.id , a.name ,a.showname , b.name as groupname , 0 as fz   from news_user a left join oa_mygroup b  on (a.groupid=b.id)  where  a.id in (select userid from oa_user_role where roleid in (" + sb.toString() + " )) "
				+ " order by  b.name , a.name ";
			ds=DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			String lastBM = "";
			String bm;
			// Rows are ordered by group name, so fz becomes 1 on the first row and on each row
			// whose group differs from the previous row, marking where a new group starts.
			for(int i=0;i<ds.getRowCount();i++)
			{
				if (i==0)
				{
					ds.setValue(i, "fz", 1.0);
					lastBM = ds.getString(i,"groupname");
				}
				else
				{
					bm = ds.getString(i,"groupname");
					if (!lastBM.equals(bm))
					{
						ds.setValue(i, "fz", 1.0);
						lastBM =bm;
					}
				}
			}
			userList = ds.getData();
		
			for(int i=0;i<userList.size();i++)
			{
				map = (HashMap)userList.get(i);
				userid = FF.getIntFromMap(map, "id", 0);
				// Attaches the codes gathered above; a user with no entry in userRole gets null.
				map.put("roles", userRole.get(userid));
			}
			
		}
		catch(Exception ex)
		{
			// on error the lists keep whatever was filled so far
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * Walks depth-first over roles whose parent is pid, filtered to the user's unit and ordered by
	 * no. A role matches if its grant state is 3 (marked 继承) or if it is on commission. Its
	 * children are searched whether or not it matched.
	 */
	public void BuildRoleInfo(int pid,Connection con,int unit,String resType,int resourceid)
	{
		String sql="select * from oa_role " 
			+ "  where "
			+ " pid="+String.valueOf(pid)+ "  order by no";
		DataStore_2 ds=DataStoreFactory.newDataStore(con, sql);
		int id;
		
		ds.retrieve(" unit="+user.getUnit());
		HashMap map;
		RBAC_cache cache = RBAC_cache.getInstance(con, unit);
		String code;
		for(int i=0;i<ds.getRowCount();i++)
		{
			id= ds.getInt(i,"id");
			map = new HashMap();
			
			if (cache.getGrantState(id, resType, resourceid , 0) == 3)
			{
				map.put("id", id);
				map.put("name", ds.getString(i,"name"));
				map.put("bz", "继承");
				// Letters follow match order: the first matched role gets A (char 65), the second
				// gets B.
				code = new StringBuilder().append((char)(65+roleList.size())).toString();
				roleCode.put(id, code);
				map.put("code", code);
				sb.append(id).append(",");
				roleList.add(map);
			}
			else if (cache.onCommission(id, resType, resourceid , 0, null))
			{
				map.put("id", id);
				map.put("name", ds.getString(i,"name"));
				map.put("bz", "");
				code = new StringBuilder().append((char)(65+roleList.size())).toString();
				roleCode.put(id, code);
				map.put("code", code);
				sb.append(id).append(",");
				roleList.add(map);
			}
			// Recursion starts at pid 0 from the constructor and ends at roles with no children.
			BuildRoleInfo(id,con,unit,resType,resourceid);
		}
	}

}
