/*
 * Loads the tile settings row in oa_favorite_metro for the item named by the request's type_ and
 * ref_id, creating it on first use, and exposes it as the info map with c_img set to an icon URL.
 * A new row gets default layout, size and visibility values, plus the no copied from the table
 * that type_ names. It is saved and then read back before the icon is resolved. The getImg
 * overloads and getRandomIcon are also called statically to pick tile images.
 */
package dalnerio.mail.jstl;

import excel.jep.function.VBScript.Round;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteMetro {
	private User user;
	private HttpServletRequest request;
	public String type_ = "";
	public int ref_id = 0;
	public HashMap info;
	public  SystemFavoriteMetro (HttpServletRequest req){
		request = req;
		user = User.getUserFromRequest(req);
		type_ = FF.GetStringFromRequest(req , "type_" , "");
		ref_id = FF.GetIntFromRequest(req , "ref_id" , 0);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		try{
			con = dbf.getConnection();
			String sql = "select  oa_favorite_metro.*, ' '  as c_img  from  oa_favorite_metro  ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			// type_ comes from the request: quote it for the filter
			String quotedType = FF.replaceAll(type_, "'", "''");
			ds.retrieve(" type_='"+quotedType+"' and ref_id="+String.valueOf(ref_id));
			FF.log(ds.getSelectLastRetrieved());
			// Sets where saves go, oa_favorite_metro keyed on id; the ds.update call in the insert
			// branch relies on this.
			ds.setUpdateProperty("oa_favorite_metro", "id", "*|~id|~c_img", "id");
			if (ds.getRowCount()==0){
				ds.insertRow(0);
				ds.setValue(0,"type_", type_);
				ds.setValue(0,"ref_id", ref_id);
				ds.setValue(0,"layout", 0.0);
				ds.setValue(0,"bgcolor", "随机");
				ds.setValue(0,"rowspan", 1.0);
				ds.setValue(0,"colspan", 1.0);
				ds.setValue(0,"formobile", 0.0);
				ds.setValue(0,"titlevisible", 1.0);
				ds.setValue(0,"wiseoalastmodifydate", new Date());
				String table = type_;
				// type_ names the source table; only plain identifiers are queried
				int no = table.matches("[A-Za-z0-9_]+") ? FF.GetIntFromSQL(con, "select  no  from  "+table+" where id="+String.valueOf(ref_id)) : 0;
				ds.setValue(0,"no", no);
				ds.update(true);
				// Reads the saved row back so row 0 carries the id the database stored, which
				// getImg needs next.
				ds.retrieve(" type_='"+quotedType+"' and ref_id="+String.valueOf(ref_id));
			}
			String img = getImg(request,ds.getInt(0,"id"),ds.getDate(0,"wiseoalastmodifydate"),false);
			ds.setValue(0,"c_img", img);
			info = (HashMap)ds.getData().get(0);
		}catch(Exception e){
			
		}finally{
			dbf.ReleaseConnection(con);	
		}
	}
	
	/**
	 * The four-argument form always falls back to a random icon, so isFolder only matters through
	 * the five-argument form with random false.
	 */
	public static String getImg(HttpServletRequest request,int id, Date lastUpdateDate,boolean isFolder){
		return getImg(request, id, lastUpdateDate, isFolder,true );
	}
	public static String getImg(HttpServletRequest request,int id, Date lastUpdateDate,boolean isFolder,boolean random){
		if (lastUpdateDate==null) lastUpdateDate = new Date();
		// The ver query key changes whenever the modify date does, so an updated image is fetched
		// again. Id 7 with 7.jpg and a date of 1000 ms gives upload/favorite/metro/7.jpg?ver=1000.
		// A null date uses the current time.
		String key = "ver="+String.valueOf(lastUpdateDate.getTime());
		String path =  System_BaseInfo.getUploadParentPath() + "/upload/favorite/metro";
		FF.MkDirs(path);
		if (FF.fileExists(path + "/" + id + ".gif")) {
			return "upload/favorite/metro/"+ id + ".gif?"+key;
		}
		if (FF.fileExists(path + "/" + id + ".jpg")) {
			return "upload/favorite/metro/"+ id + ".jpg?"+key;
		}
		if (FF.fileExists(path + "/" + id + ".png")) {
			return "upload/favorite/metro/"+ id + ".png?"+key;
		}
		if (FF.fileExists(path + "/" + id + ".bmp")) {
			return "upload/favorite/metro/"+ id + ".bmp?"+key;
		}
		if (random){
			return getRandomIcon();
		}else{
			if (isFolder){
				return "image/appicon/64px/folder.png";
			}else{
				return "image/appicon/64px/document_64px.png";
			}
		}

	}	
	
	/**
	 * Holds the file names in the white 64x64 metro icon folder; they are listed on the first call
	 * and kept from then on.
	 */
	public static String[] icons = null;
	public static String getRandomIcon(){
		if (icons==null){
			String path =System_BaseInfo.AppRoot + "/image/metro/white/64x64";
			File file = new File(path);
			icons = file.list();
		}
		int n=icons.length;
		// Scales random() to the range 0..n-1 and rounds it. With 5 icons, 0.6 becomes 2.4, which
		// gives index 2. The two clamps keep the index inside the array.
		int i = (int) Round.round(Math.random() * (n-1),0 );
		if (i<0) i = 0;
		if (i>=n) i=n-1;
		return "image/metro/white/64x64/"+icons[i];
	}
}
