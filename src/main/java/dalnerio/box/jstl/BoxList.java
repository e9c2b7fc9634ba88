/*
 * Loads the current user's unit's oa_box rows in id order into ItemList. Each entry is a map
 * holding the box id and its config-mode HTML from BoxOneInfo.BuildBoxHTML.
 */
package dalnerio.box.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class BoxList {
	public BoxList(HttpServletRequest req) {		
		
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();	
		Connection con = null;
		try {			
			con = dbf.getConnection();			
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from    oa_box    order by id");		
			ds.retrieve("unit=" + user.getUnit());
			ItemList=new ArrayList();
			for(int i=0;i<ds.getRowCount();i++){
				HashMap map=new HashMap();
				map.put("id", ds.getString(i,"id"));		
				map.put("html", BoxOneInfo.BuildBoxHTML(req,con,ds,i,true,user.getUnit()));
				ItemList.add(map);
			}		
			
						
		} catch (Exception e) {
			// On any failure the constructor returns early, leaving ItemList null or only partly
			// filled.
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}	
	}
	
	public ArrayList ItemList;

}
