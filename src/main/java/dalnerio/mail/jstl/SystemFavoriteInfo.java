/*
 * Loads one system favorite row for its edit form, keyed by the request's id, or prepares a
 * default row for a new entry in the class given by classid. The row becomes the Info map with
 * c_img set from getImg. The class path and the group tree HTML are filled from
 * SystemFavoriteClassInfo on the same connection.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteInfo {
	private User user;
	private HttpServletRequest request;
	public int groupID;
	public HashMap Info;
	public String groupPath;
	public String groupTreeHTML;
	public int ID;
	public  SystemFavoriteInfo (HttpServletRequest req){
		request = req;
		user = User.getUserFromRequest(req);
		groupID = FF.GetIntFromRequest(req , "classid" , 0);
		ID = FF.GetIntFromRequest(req , "id" , 0);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		try{
			con = dbf.getConnection();
			String sql = "select  oa_favorite_sys.* , ''  as c_img  from oa_favorite_sys  where    id="+String.valueOf(ID);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
			if (ds.getRowCount()==0){
				ds.insertRow(0);
				ds.setValue(0,"id", 0.0);
				ds.setValue(0,"class_id", groupID);
				// A new row is placed 10 after the class's current highest no, so a maximum of 30
				// gives 40.
				ds.setValue(0,"no", 10+FF.GetIntFromSQL(con, "select max(no) from  oa_favorite_sys where class_id="+groupID));
				ds.setValue(0,"target", "mainFrame");
			}
			// For a new row id is 0, so the lookup checks files named 0 with each extension.
			String img = getImg(request,user.getUnit(),ds.getInt(0,"id"));
			ds.setValue(0,"c_img", img);
			ArrayList ret = ds.getData() ;
			Info = (HashMap)ret.get(0);
			this.groupPath = SystemFavoriteClassInfo.GetPath(groupID,con);
			this.groupTreeHTML = SystemFavoriteClassInfo.BuildGroupTreeHTML(-1,con,user.getUnit());
		}catch(Exception e){
			
		}finally{
			dbf.ReleaseConnection(con);	
		}
	}
	
	/**
	 * Creates the unit folder if needed and tries gif, jpg, png and bmp in that order, returning
	 * the first match as a web-relative path. Unit 3, id 42, with only 42.png present, gives
	 * upload/favorite/url/3/42.png; with no match it gives image/item.gif.
	 */
	public static String getImg(HttpServletRequest request,int unit,int id){
		String path =  System_BaseInfo.getUploadParentPath() + "/upload/favorite/url/" + unit;
		FF.MkDirs(path);
		if (FF.fileExists(path + "/" + id + ".gif")) return "upload/favorite/url/"+ unit + "/" + id + ".gif";
		if (FF.fileExists(path + "/" + id + ".jpg")) return "upload/favorite/url/"+ unit + "/" + id + ".jpg";
		if (FF.fileExists(path + "/" + id + ".png")) return "upload/favorite/url/"+ unit + "/" + id + ".png";
		if (FF.fileExists(path + "/" + id + ".bmp")) return "upload/favorite/url/"+ unit + "/" + id + ".bmp";
		
		return "image/item.gif";

	}	
}
