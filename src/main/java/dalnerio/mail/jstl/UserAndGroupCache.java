/*
 * Keeps one cache object per unit in a static Hashtable. Each object holds that unit's
 * user-and-group tree text in memory and mirrors it to a file under the file root's /cache
 * directory. Clearing a cache empties its map, deletes the tree cache files and schedules a
 * delayed InitCache rebuild on a shared static Timer. Separately, rebuildUserGroupFlatInfo
 * flattens a unit's shared group hierarchy into oa_group_user rows: one row per group plus one row
 * per user that the group contains, directly or through subgroups.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.flow.jstl.FlowTreeList;
import dalnerio.util.FF;

public class UserAndGroupCache
{
	/**
	 * Shared by all instances. notifyUserGroupFlatInfoNeedRebuild replaces it on every call, so
	 * only the most recent scheduled rebuild stays pending.
	 */
	private static Timer timer = new Timer();

	private static Hashtable map = new Hashtable(); // 保存所有单位的Cache实例，便于一次性处理所有单位

	/**
	 * For example, unit 5 maps to "/cache/userAndGroupTreeForWiseIMCache_5.txt", which starts with
	 * the prefix that clearUserHelpCache matches when deleting files.
	 */
	private static final String getUserAndGroupTreeForWiseIMCacheFile(int unit)
	{
		return "/cache/userAndGroupTreeForWiseIMCache_" + unit + ".txt";
	}

	// 用户和组的树内容表
	private HashMap userAndGroupTreeForWiseIMCacheMap = new HashMap();

	private int UNIT;

	private UserAndGroupCache(int unit)
	{
		this.UNIT = unit;
	}

	public static void initCache()
	{
		Thread t = new Thread(new InitCache());
		t.start();
	}
	
	public static void resetAllCache()
	{
		Iterator it = map.values().iterator();

		while (it.hasNext())
		{
			UserAndGroupCache uc = (UserAndGroupCache) it.next();
			uc.clearAllCache();
		}
	}
 
	/**
	 * The key is the unit boxed as an Integer. The first call for a unit creates and registers the
	 * instance, and later calls return that same object.
	 */
	public static UserAndGroupCache getInstance(int unit)
	{
		if (map.containsKey(new Integer(unit)))
			return (UserAndGroupCache) map.get(new Integer(unit));
		else
		{
			UserAndGroupCache c = new UserAndGroupCache(unit);
			map.put(new Integer(unit), c);
			return c;
		}
	}

	/**
	 * 首先清掉静态内存中的内容，然后删除文件
	 */
	public synchronized void clearAllCache()
	{
		// Also clears the SystemFavorite and FlowTreeList caches. Their clear calls take no unit,
		// so that part is not limited to this instance's unit.
		this.clearUserHelpCache();
		SystemFavorite.clearAllSysFavoriteForUser();
		FlowTreeList.clearAllFlowTreeCacheForUser();
	}

	public synchronized void clearUserHelpCache()
	{
		// 删除和人员，组，有关的缓存数据
		userAndGroupTreeForWiseIMCacheMap.clear();

		// Every file with the tree-cache prefix is deleted, so clearing one unit's instance
		// removes the cached files of all units. Only this instance's in-memory map is emptied.
		String r = System_BaseInfo.GetFileRoot() + "/cache/";
		File subFile = new File(r);
		if (subFile != null)
		{
			String[] files = subFile.list();

			for (int i = 0; files != null && i < files.length; i++)
			{
				String f = files[i];
				if (f.startsWith("userAndGroupTreeForWiseIMCache_"))
					FF.DeleteFile(r + f);
			}
		}
		
		// Clearing always ends by scheduling a rebuild of the group/user information.
		notifyUserGroupFlatInfoNeedRebuild();
	}

	/**
	 * 一分钟后重建UserAndGroup信息，期间再次调用会取消之前的计划并重新计时
	 */
	public synchronized void notifyUserGroupFlatInfoNeedRebuild()
	{
		int sec = 60;
		FF.log("人员部门信息将在" + (new Date()) + "后" + sec + "秒后开始重建");
		// Cancelling the old Timer drops its pending task, and a cancelled Timer cannot schedule
		// again, so a new one is created. The 60-second delay is passed to schedule as 60000 ms,
		// and InitCache(true) then runs on the Timer's own thread.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				System.out.println("执行initcache");
				InitCache ic = new InitCache(true);
				ic.run();
			}
		}, sec * 1000);
	}

	/**
	 * Recursively collects the user ids of a group and of all its subgroups (oa_mygroup, userid 0,
	 * same unit) without duplicates. Direct members come first in displayorder, followed by
	 * subgroup members in "no" order. map memoises each group's list, and the empty list is stored
	 * before querying, so a repeated group returns the list built so far. directlyMap marks
	 * "group_user" TRUE for direct members and FALSE for users reached only through a subgroup.
	 * Group 0 yields an empty list. Example: group 3 holds user 8, and its subgroup 4 holds users
	 * 8 and 9; group 3 gets [8, 9], with "3_8" TRUE and "3_9" FALSE.
	 */
	public static ArrayList getAllUserOfGroup(
			Connection con, int unit, int groupID, HashMap map, HashMap directlyMap)
	{
		ArrayList idList = new ArrayList();
		if (groupID == 0)
			return (idList);

		if (map.containsKey(new Integer(groupID)))
			return (ArrayList) map.get((new Integer(groupID)));
		else
			map.put(new Integer(groupID), idList);
		 
		DataStore_2 ds = DataStoreFactory.newDataStore(  
				con, "select  user_id " + " from  oa_myfriend "
						+ "    where   " + " group_id= "
						+ String.valueOf(groupID) + " order by displayorder asc");
		ds.retrieve();
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			Integer ID = new Integer(ds.getInt(i, "user_id"));
			if (!idList.contains(ID))
			{
				idList.add(ID);
				directlyMap.put(groupID + "_" + ID.toString(), Boolean.TRUE);
			}
		}

		// The same DataStore is reused with a new select, because the direct-member rows have
		// already been read into idList.
		ds.setSelect("select"
				+ "  id "
				+ " from oa_mygroup  where userid=0  and  unit="
				+ unit
				+ "  and  pid="
				+ groupID + "  order by no");
		ds.retrieve();
		n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			ArrayList subIdList = getAllUserOfGroup(
					con, unit, ds.getInt(i, "id"), map, directlyMap);
			for (int si = 0; si < subIdList.size(); si++)
			{
				Integer ID = (Integer) subIdList.get(si);
				if (!idList.contains(ID))
				{
					idList.add(ID);
					directlyMap.put(groupID + "_" + ID.toString(), Boolean.FALSE);
				}
			}
		}

		return (idList);
	}

	/**
	 * Rebuilds oa_group_user for one unit. It walks the unit's group tree from root 0 into an
	 * in-memory store over oa_group_user_tmp and numbers the rows. It then replaces the unit's tmp
	 * rows with them, copies them into oa_group_user in place of the unit's old rows, and
	 * recreates the (groupid, userid) index. The method is synchronized on the class, so two
	 * rebuilds never interleave.
	 */
	public static synchronized void rebuildUserGroupFlatInfo(Connection con, int unit)
	{
		long t = System.currentTimeMillis();
		DataStore_2 ds = DataStoreFactory.newDataStore(  
				con, "select * from oa_group_user_tmp");
		ds.setUpdateProperty("oa_group_user_tmp", "id", "*", "id");
		// Null pids become 0 so that top-level groups match the pid=0 query the walk starts from.
		FF.SafeExecute(con, "update oa_mygroup set pid=0 where pid is null");

		FF.log("重建部门用户对应信息" + (new Date()));

		ds.reset();
		HashMap map = new HashMap();
		HashMap directlyMap = new HashMap();

		rebuildUserGroupFlatInfo(ds, con, unit, 0, "", 0, map, directlyMap);

		// The memo maps are only needed during the walk.
		map.clear();
		directlyMap.clear();

		int n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			// Ids are unit*100000 + row number, so unit 3's first row gets 300001. Ids stay
			// distinct across units only while a unit has fewer than 100000 rows.
			ds.setValue(i, "id", (unit * 100000) + (i + 1));
		}

		ds.saveAsTxt("c:/a.txt");
		FF.log("重建部门用户对应信息整理完成，开始保存" + (new Date()));

		// 开始保存
		 
		ArrayList sqlList = new ArrayList();

		// The unit's old tmp rows are deleted before ds.update inserts the new ones. If the update
		// fails, the error is logged and the copy below still runs.
		FF.SafeExecute(
				con, "delete from oa_group_user_tmp  where unit="
						+ unit, true);
		if (!ds.update( true))
		{
			FF.log("rebuildUserGroupFlatInfo发生意外："
					+ ds.getError().getMessage());
		} 

		FF.log("重建部门用户插入正式表开始" + (new Date()));

		// Both statements go to FF.SafeExecute together: the unit's old rows are deleted and then
		// refilled from the tmp table.
		sqlList.add("delete from oa_group_user  where unit=" + unit);
		sqlList.add("insert into  oa_group_user ( "
				+ " id, unit,groupid, groupcode, userid, level_,directly, no, isgroup) "
				+ "select "
				+ " id, unit,groupid, groupcode, userid, level_,directly, no, isgroup from  oa_group_user_tmp  where unit="
				+ unit);
		FF.SafeExecute(con, sqlList, true);

		FF.SafeExecute(con, "drop index  oa_group_user.di_oa_group_user_1");
		FF.SafeExecute(con, "create index  di_oa_group_user_1 on oa_group_user( groupid , userid)");

		FF.log("重建部门用户对应信息结束：耗时：" + (System.currentTimeMillis() - t));

	}

	/**
	 * 这个函数只能被上面这个rebuildUserGroupFlatInfo函数调用 参数map是用来保存某部门中含有哪些人，这个map一旦算过就不能随便删除，因为本方法是递归
	 */
	private static void rebuildUserGroupFlatInfo(DataStore_2 bmry, Connection con,
			int unit, int groupID, String groupCode, int level, HashMap map,
			HashMap directlyMap)
	{
		// For each group other than the root, writes a header row (userid -1, isgroup 1), then one
		// row per user from getAllUserOfGroup with directly set to 1 or 0 from directlyMap. "no"
		// is the row count after insertion, so rows are numbered 1, 2, 3 in walk order. Root 0
		// gets no rows of its own, so its children start at level 1.
		if (groupID != 0)
		{
			ArrayList idList = getAllUserOfGroup(
					con, unit, groupID, map, directlyMap);

			int row = bmry.insertRow(bmry.getRowCount());
			bmry.setValue(row, "unit", unit);
			bmry.setValue(row, "groupid", groupID);
			bmry.setValue(row, "level_", level);
			bmry.setValue(row, "no", bmry.getRowCount());
			bmry.setValue(row, "userid", -1.0);
			bmry.setValue(row, "directly", 0.0);
			bmry.setValue(row, "isgroup", 1.0);
			bmry.setValue(row, "groupcode", groupCode);

			for (int i = 0; i < idList.size(); i++)
			{
				row = bmry.insertRow(bmry.getRowCount());
				bmry.setValue(row, "unit", unit);
				bmry.setValue(row, "groupid", groupID);
				bmry.setValue(row, "level_", level);
				bmry.setValue(row, "no", bmry.getRowCount());
				int userid = ((Integer) idList.get(i)).intValue();
				bmry.setValue(row, "userid", userid);
				bmry.setValue(
						row,
						"directly",
						((Boolean) directlyMap.get(groupID + "_" + userid)).booleanValue() ? 1
								: 0);
				bmry.setValue(row, "isgroup", 0.0);
				bmry.setValue(row, "groupcode", groupCode);
			}
		}

		DataStore_2 ds = DataStoreFactory.newDataStore(  
				con, "select"
						+ "  *"
						+ " from oa_mygroup  where userid=0  and  unit="
						+ unit + "    and  pid=" + groupID + "  order by no");
		ds.retrieve();
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			// Recurses depth-first into each child group, passing the child's own groupcode and
			// level+1.
			rebuildUserGroupFlatInfo(
					bmry, con, unit, ds.getInt(i, "id"), ds
							.getString(i, "groupcode"), level + 1, map, directlyMap);
		}
	}

	/**
	 * Memory is checked first. An empty string held in the map counts as missing and triggers a
	 * fresh file read, and whatever that read returns, even empty, is then stored.
	 */
	public synchronized String getUserAndGroupTreeForWiseIMCache(int unit)
	{
		if (userAndGroupTreeForWiseIMCacheMap.containsKey(String.valueOf(unit)))
		{
			String t = (String) userAndGroupTreeForWiseIMCacheMap
					.get(String.valueOf(unit));
			if (t.length() > 0)
				return t;
		}

		String cacheFile = System_BaseInfo.GetFileRoot()
				+ getUserAndGroupTreeForWiseIMCacheFile(unit);
		String t = FF.ReadFile(cacheFile);

		userAndGroupTreeForWiseIMCacheMap.put(String.valueOf(unit), t);
		return t;
	}

	/**
	 * Updates the map and overwrites this unit's cache file, so a cleared map can be refilled from
	 * the file by getUserAndGroupTreeForWiseIMCache.
	 */
	public synchronized void setUserAndGroupTreeForWiseIMCache(int unit,
			String userAndGroupTreeForWiseIMCache)
	{
		userAndGroupTreeForWiseIMCacheMap.put(String.valueOf(unit),
				userAndGroupTreeForWiseIMCache);

		String cacheFile = System_BaseInfo.GetFileRoot()
				+ getUserAndGroupTreeForWiseIMCacheFile(unit);
		FF.SaveToFile(cacheFile, userAndGroupTreeForWiseIMCache);
	}
}
