/*
 * Warms per-unit caches as a Runnable. For each unit in oa_unit it builds the RBAC permission
 * cache and the user/department tree XML. When constructed with true, it also rebuilds the flat
 * user-group info. It uses one connection, requested with a 60*60 argument and released in
 * finally, and an exception stops the units still left.
 */
package dalnerio.mail.jstl;

import IM.server.ServerTool;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.util.FF;

class InitCache implements Runnable {
	/**
	 * Set only by the constructor; the no-argument form leaves it false.
	 */
	boolean rebuildFlatUserInfo = false;

	public InitCache() {
		this(false);
	}

	public InitCache(boolean rebuildFlatUserInfo_) {
		this.rebuildFlatUserInfo = rebuildFlatUserInfo_;
	}

	public void run() {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		 
		try {
			con = dbf.getConnection( 60 * 60  );
			if( con == null ) return  ; // no database connection, nothing to cache
			
			String sql = "select id ,name  from oa_unit";
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con , sql);
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				FF.log("initcache:"+ i);
				int unit = ds.getInt(i, "id");
				String name = ds.getString(i, "name");
				FF.log("缓存"+name+"权限校验信息");
				RBAC_cache.getInstance(con , unit);
				
				FF.log("缓存"+name+"部门用户信息树");
				ServerTool.GetUserXML(con, "systemuser", 0, unit, 0, "");
				
				if (this.rebuildFlatUserInfo) {
					FF.log("重建部门人员平面信息");
					UserAndGroupCache.rebuildUserGroupFlatInfo(con, unit);
				} 
				
				FF.log("UserAndGroupCache.InitCache 缓存结束 ");
			}
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		} 
	}
}
