/*
 * Loads the oa_car row whose id comes from the request into Info for the car form, and builds the
 * group select option for the car's groupid. When no row matches, including the default id of -1,
 * a row with id -1 and default type_ and state values is inserted. This means a new car form
 * starts with those values filled in.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.util.FF;

public class CarInfo {

	public String groupTreeHTML;
	public HashMap Info;
	public int ID;
	public static SimpleDateFormat SDF=new SimpleDateFormat("yyyy.MM.dd HH:mm");
	private User user;
	private int UserID;
	private HttpServletRequest request;
 
	public CarInfo(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		UserID=user.getId();
		
		ID=FF.GetIntFromRequest(request,"id",-1); 
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{ 
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con,
			"Select *   from oa_car  where  id="+String.valueOf(ID));
	        ds.retrieve();
	        if(ds.getRowCount()==0){
	        	 ds.insertRow(0);
	        	 ds.setValue(0, "id",-1d	);
	        	 // These defaults apply only to a new car; an existing row keeps its stored
	        	 // values.
	        	 ds.setValue(0,"type_","轿车");
	 	        ds.setValue(0,"state","可用"); 
	        }			
	        Info=(HashMap) ds.getSafeData().get(0);
			// The group option is built from the groupid of the row actually placed in Info.
			groupTreeHTML=BuildSimpleGroupTreeHTML(ds.getInt(0,"groupid"),con);			 
		}catch(Exception e){	}finally{dbf.ReleaseConnection(con);}
	} 
	
	 
	
	/**
	 * Returns a single preselected option for group gid. Group 0 gets a fixed label for having no
	 * group, and any other id shows the path from System_GroupInfo.GetPath. The value is always
	 * the numeric gid.
	 */
	public static String BuildSimpleGroupTreeHTML(int gid, Connection con) {
		String pname="";
		if(gid==0) pname="无所属部门";
		else pname=System_GroupInfo.GetPath(gid, con);
		return "<option value=\""+gid+"\" selected >"+pname+"</option>";
	}
}
