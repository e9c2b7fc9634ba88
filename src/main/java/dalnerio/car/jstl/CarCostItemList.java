/*
 * Loads every row of oa_car_costitem in displayorder and exposes the rows as CarCostItemList.
 * Before the rows are taken, it makes sure the four system items named by the COST_ constants
 * exist. Because AddSystemItem(ds) inserts missing items into the same DataStore_2 and writes them
 * back before getData is called, newly created system items already appear in the list.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class CarCostItemList {
	public ArrayList CarCostItemList;
	public static String COST_JYL="加油量(升)";
	public static String COST_JYJE="加油金额(元)";
	public static String COST_WXF="维修/保养费";
	public static String COST_GQF="过桥/过路费";
 
    private User user;
    private HttpServletRequest request;

 
	public CarCostItemList(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
		      
			String ssql="select  *  from oa_car_costitem   "
			    +"  order by  displayorder";
			DataStore_2 ds=DataStoreFactory.newDataStore(con,ssql);
			ds.retrieve();
			AddSystemItem(ds);
			
			CarCostItemList=ds.getData();
		}
		catch(Exception e){	}
		finally{dbf.ReleaseConnection(con);}
	}
	public void AddSystemItem(DataStore_2 ds){
		// The update target must be set before any row is inserted, so that ds.update can write
		// the new rows back to oa_car_costitem.
		ds.setUpdateProperty("oa_car_costitem", "id", "*|~id","id");
		AddSystemItem(ds,COST_JYL);
		AddSystemItem(ds,COST_JYJE);
		AddSystemItem(ds,COST_WXF);
		AddSystemItem(ds,COST_GQF);
		ds.update(true);
	}
	public void AddSystemItem(DataStore_2 ds,String name){
		// An item counts as present only when both the name matches and systemitem is 1, so a
		// non-system item with the same name does not stop the insert.
		String fs=" ( name==\""+name+"\")  && (systemitem==1)";
		if(ds.find(fs,0,9999)>=0)return;
		
		int row=ds.insertRow(9999);
		ds.setValue(row, "name",name);
		ds.setValue(row, "systemitem",1d);
	}
}
